package com.ralralin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chip.ChipStandIn;
import chip.PtyLink;

@RunWith(RobolectricTestRunner.class)
public class UartPortTest {

	@Test
	public void uartPort() throws Exception {
		try (PtyLink line = new PtyLink(new ChipStandIn(UsbChipTest.SN, UsbChipTest.VERSION, UsbChipTest.BUILD))) {
			CryptoEngineUART engine = new CryptoEngineUART(line.path());
			assertEquals(0, engine.Dmt_Deivce_Status());
			// A path with no device gives 33029 from status, and unknownPathRefused shows the same
			// from open.
			assertEquals(33029, new CryptoEngineUART("/dev/ttyNoSuchLine").Dmt_Deivce_Status());
			assertEquals(0, engine.Dmt_Open_Deivce());
			byte[] sn = new byte[32];
			byte[] hash = new byte[32];
			assertEquals(0, engine.Dmt_Get_SN(sn));
			assertEquals(0, engine.Dmt_SM3_Hash("abc".getBytes(), 3, hash));
			assertArrayEquals(UsbChipTest.SN, sn);
			assertArrayEquals(ChipCommandsTest.ABC_SM3, hash);
			assertEquals(0, engine.Dmt_Release_Deivce());
			// After release a command returns 0x6c82, the status of a failed send.
			assertEquals(0x6c82, engine.Dmt_Com_Test());
		}
	}

	@Test
	public void unknownPathRefused() {
		assertEquals(33029, new CryptoEngineUART("/dev/ttyNoSuchLine").Dmt_Open_Deivce());
	}
}
