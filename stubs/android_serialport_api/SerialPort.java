/*
 * Stand-in for SerialPort of the outside library android_serialport_api, which no registry
 * serves and whose real form opens the port through a native library. This one does the same
 * work in plain Java: it opens the device node for reading and writing and sets the line raw at
 * the given baud rate with stty. Only the members that UART_Driver calls are here.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	/**
	 * flags are extra open flags; this stand-in opens the node blocking whatever they are.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// This stub throws at once without access. The library's class first tries to chmod the
		// node to 666 through su, and throws only if that fails.
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("no read/write access to " + device);
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
		Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo",
				String.valueOf(baudrate)).redirectErrorStream(true).start();
		int rc;
		try {
			rc = stty.waitFor();
		} catch (InterruptedException e) {
			rc = -1;
		}
		if (rc != 0) {
			close();
			throw new IOException("cannot set " + device + " to " + baudrate + " baud");
		}
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
