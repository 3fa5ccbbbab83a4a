package com.ralralin;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import chip.ChipStandIn;
import chip.ShadowChipUsbConnection;

/**
 * Base of the tests that run the chip's commands: the chip stand-in on the USB port, and an
 * engine made and opened as an app does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipUsbConnection.class)
public abstract class UsbChipTest {
	/**
	 * SN is exactly 32 bytes, the size of the buffer Dmt_Get_SN fills.
	 */
	static final byte[] SN = "SN-0123456789abcdef-0123456789ab".getBytes();
	static final byte[] VERSION = { 1, 2, 3, 4 };
	static final byte[] BUILD = "251215".getBytes();

	Context context;
	CryptoEngineUSB engine;

	@Before
	public void openEngine() {
		context = RuntimeEnvironment.getApplication();
		ShadowChipUsbConnection.plugIn(context, new ChipStandIn(SN, VERSION, BUILD), true);
		engine = new CryptoEngineUSB(context);
		org.junit.Assert.assertEquals(0, engine.Dmt_Open_Deivce());
	}

	@After
	public void releaseEngine() {
		engine.Dmt_Release_Deivce();
	}
}
