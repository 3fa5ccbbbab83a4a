/*
 * The USB side of the chip stand-in, for the tests and the README's example (Robolectric, the
 * library's host, has no USB device). plugIn makes the chip's USB device (VID 0xff, PID 0x2047,
 * interface 0 with one bulk OUT and one bulk IN endpoint) and puts it in Robolectric's
 * UsbManager. This shadow of UsbDeviceConnection takes the place of Robolectric's own, which
 * only writes every bulk transfer into one pipe: bulk OUT transfers go to the chip stand-in's
 * input, bulk IN transfers read its output. Use it with @Config(shadows = ...).
 */
package chip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowChipUsbConnection extends ShadowUsbDeviceConnection {
	private static ChipStandIn chip;
	/** Reply bytes that the host has not read yet. */
	private static byte[] toHost = new byte[0];

	/**
	 * Attaches the chip's USB device, with or without the app's permission to open it.
	 */
	public static synchronized UsbDevice plugIn(Context context, ChipStandIn chipStandIn, boolean permitted) {
		chip = chipStandIn;
		toHost = new byte[0];
		UsbInterface usbInterface = new UsbInterface(0, 0, "chip", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02 | UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "chip", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xff, 0x2047, 0, 0, 0, "stand-in", "chip",
				"1.0", new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		synchronized (ShadowChipUsbConnection.class) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				byte[] reply = chip.feed(buffer, offset, length);
				byte[] pending = Arrays.copyOf(toHost, toHost.length + reply.length);
				System.arraycopy(reply, 0, pending, toHost.length, reply.length);
				toHost = pending;
				return length;
			}
			// The timeout goes unused: an IN transfer with no reply pending gives 0 at once,
			// whereas Android's bulkTransfer on a device waits up to the timeout and gives a
			// negative value when nothing arrives.
			int count = Math.min(length, toHost.length);
			System.arraycopy(toHost, 0, buffer, offset, count);
			toHost = Arrays.copyOfRange(toHost, count, toHost.length);
			return count;
		}
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}
}
