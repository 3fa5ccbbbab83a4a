/*
 * The UART side of the chip stand-in, for the tests and the README's example (the machine has no
 * serial line to the chip): a pseudo-terminal whose master side the chip stand-in holds, so that
 * its slave node (/dev/pts/N) is the serial line an app would name. It is opened with
 * posix_openpt through JNA. SerialPort and SerialPortFinder know nothing of it.
 */
package chip;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

public class PtyLink implements Closeable {
	private interface LibC extends Library {
		LibC C = Native.load("c", LibC.class);

		int posix_openpt(int flags);

		int grantpt(int fd);

		int unlockpt(int fd);

		String ptsname(int fd);

		int open(String path, int flags);

		long read(int fd, byte[] buf, long count);

		long write(int fd, byte[] buf, long count);

		int close(int fd);
	}

	private static final int O_RDWR = 02;
	private static final int O_NOCTTY = 0400;

	private final int master;
	/** Held open so that the master side does not hang up while no port has the line open. */
	private final int slave;
	private final String path;
	private final Thread chipSide;

	public PtyLink(ChipStandIn chip) throws IOException {
		master = LibC.C.posix_openpt(O_RDWR | O_NOCTTY);
		if (master < 0 || LibC.C.grantpt(master) != 0 || LibC.C.unlockpt(master) != 0) {
			throw new IOException("no pseudo-terminal");
		}
		path = LibC.C.ptsname(master);
		slave = LibC.C.open(path, O_RDWR | O_NOCTTY);
		chipSide = new Thread(() -> serve(chip), "chip on " + path);
		chipSide.setDaemon(true);
		chipSide.start();
	}

	/** The serial line's device node. */
	public String path() {
		return path;
	}

	private void serve(ChipStandIn chip) {
		byte[] buf = new byte[4096];
		long count;
		// read fails once no slave is open any more
		while ((count = LibC.C.read(master, buf, buf.length)) > 0) {
			byte[] reply = chip.feed(buf, 0, (int) count);
			for (int done = 0; done < reply.length;) {
				byte[] rest = Arrays.copyOfRange(reply, done, reply.length);
				long written = LibC.C.write(master, rest, rest.length);
				if (written < 0) {
					return;
				}
				done += (int) written;
			}
		}
	}

	/** Ends the chip's side; a port still open on the line keeps it, and the master, alive. */
	@Override
	public void close() {
		LibC.C.close(slave);
		try {
			chipSide.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!chipSide.isAlive()) {
			LibC.C.close(master);
		}
	}
}
