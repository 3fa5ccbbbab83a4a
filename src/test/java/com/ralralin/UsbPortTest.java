/*
 * Walks the USB port through its states under Robolectric and checks the status each one gives.
 * The states are no device, a device without permission, permission granted, detach, reattach and
 * release.
 */
package com.ralralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import chip.ChipStandIn;
import chip.ShadowChipUsbConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipUsbConnection.class)
public class UsbPortTest {

	@Test
	public void usbPort() {
		Context context = RuntimeEnvironment.getApplication();
		CryptoEngineUSB engine = new CryptoEngineUSB(context);
		// Status is 33029 with no device and 0 once one is plugged in, even without permission.
		// Open, though, gives 33028 until permission is granted.
		assertEquals(33029, engine.Dmt_Deivce_Status());

		UsbDevice device = ShadowChipUsbConnection.plugIn(context,
				new ChipStandIn(new byte[32], new byte[4], new byte[6]), false);
		assertEquals(0, engine.Dmt_Deivce_Status());
		assertEquals(33028, engine.Dmt_Open_Deivce());
		// The permission request's intent is immutable, as platforms from API 31 on demand.
		assertNotNull(PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
		// Granting permission through the UsbManager shadow lets the second open succeed.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		assertEquals(0, engine.Dmt_Open_Deivce());
		assertEquals(0, engine.Dmt_Com_Test());

		broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
		// After a detach broadcast, commands return 0x6c82 until the attach broadcast. They then
		// work again without a new open.
		assertEquals(0x6c82, engine.Dmt_Com_Test());
		broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
		assertEquals(0, engine.Dmt_Com_Test());

		assertEquals(0, engine.Dmt_Release_Deivce());
		assertEquals(0x6c82, engine.Dmt_Com_Test());
	}

	private static void broadcast(Context context, String action, UsbDevice device) {
		context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		// Broadcasts are delivered on the main looper, so it is idled for the receiver to run
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
