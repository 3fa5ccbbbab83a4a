/*
 * Stand-in for SerialPortFinder of the outside library android_serialport_api, which no registry
 * serves. It lists the device nodes of the system's tty drivers named in /proc/tty/drivers:
 * serial ports, and pseudo-terminal slaves, which stand in for them where a machine has no
 * serial line. Only the member that UART_Driver calls is here.
 */
package android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

	public String[] getAllDevicesPath() {
		List<String> paths = new ArrayList<String>();
		try (BufferedReader drivers = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
			String line;
			while ((line = drivers.readLine()) != null) {
				// name, node, major, minor range, type; a name may hold spaces, so count from the end
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 5) {
					continue;
				}
				String type = fields[fields.length - 1];
				if (type.equals("serial") || type.equals("pty:slave")) {
					addNodes(new File(fields[fields.length - 4]), paths);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return paths.toArray(new String[0]);
	}

	/**
	 * A directory node (/dev/pts) holds numbered devices; any other node is the prefix of its
	 * devices' names (/dev/ttyS gives /dev/ttyS0, /dev/ttyS1, ...).
	 */
	private static void addNodes(File node, List<String> paths) {
		File[] files = node.isDirectory() ? node.listFiles() : node.getParentFile().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			// The library's finder keeps every /dev entry whose path starts with the node,
			// directories too; here directories are skipped, and a directory node gives only its
			// numbered entries.
			if (node.isDirectory() ? name.matches("\\d+")
					: file.getPath().startsWith(node.getPath()) && !file.isDirectory()) {
				paths.add(file.getPath());
			}
		}
	}
}
