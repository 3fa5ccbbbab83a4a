import static org.junit.Assert.assertEquals;

import com.cryptosdk.CryptoEngineIntf;
import com.ralralin.CryptoEngineUART;
import com.ralralin.CryptoEngineUSB;
import com.ralralin.DmtLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import chip.ChipStandIn;
import chip.PtyLink;
import chip.ShadowChipUsbConnection;

/**
 * The library used as an app uses it, run under Robolectric, its host (README: "The example").
 * The host's part puts the chip stand-in on the USB port, or with port=uart at the far end of a
 * pseudo-terminal for the UART port; the rest is what an app's code would be.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipUsbConnection.class)
public class Example {

	@Test
	public void run() throws Exception {
		ChipStandIn chip = new ChipStandIn("EXAMPLE-STAND-IN-000000000000042".getBytes(), new byte[] { 1, 0, 2, 7 },
				"261215".getBytes());
		boolean uart = "uart".equals(System.getProperty("port"));
		// line stays null on USB, so every later use of it sits behind the uart flag.
		PtyLink line = uart ? new PtyLink(chip) : null;
		if (!uart) {
			// The last argument grants permission at once; UsbPortTest shows that without it
			// Dmt_Open_Deivce returns 33028.
			ShadowChipUsbConnection.plugIn(RuntimeEnvironment.getApplication(), chip, true);
		}

		// the app's part
		CryptoEngineIntf engine = uart ? new CryptoEngineUART(line.path())
				: new CryptoEngineUSB(RuntimeEnvironment.getApplication());
		// The message property must be set, since msg is built from it below.
		String message = System.getProperty("message");
		byte[] sn = new byte[32];
		byte[] version = new byte[4];
		byte[] random = new byte[16];
		byte[] hash = new byte[32];
		byte[] msg = message.getBytes(StandardCharsets.UTF_8);
		assertEquals("open", 0, engine.Dmt_Open_Deivce());
		assertEquals("serial number", 0, engine.Dmt_Get_SN(sn));
		assertEquals("firmware version", 0, engine.Dmt_Get_ChipFirmwareVersion(version));
		assertEquals("random", 0, engine.Dmt_Get_Random(random, 16));
		assertEquals("SM3", 0, engine.Dmt_SM3_Hash(msg, msg.length, hash));
		System.out.println("port:             " + (uart ? "UART " + line.path() : "USB"));
		System.out.println("serial number:    " + new String(sn, StandardCharsets.US_ASCII));
		System.out.println("firmware version: " + DmtLog.bytesToHexString(version));
		System.out.println("16 random bytes:  " + DmtLog.bytesToHexString(random));
		System.out.println("SM3(\"" + message + "\"): " + DmtLog.bytesToHexString(hash));
		engine.Dmt_Release_Deivce();

		if (uart) {
			line.close();
		}
	}
}
