/*
 * Checks DmtLog's day log file and its hex and byte helpers.
 */
package com.ralralin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * DmtLog takes its folder from the external storage when its class loads, and Robolectric makes
 * that storage anew for each test: the log file test runs first, in a JVM of its own (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DmtLogTest {

	@Test
	public void dayLogFile() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(),
				"DmtLog/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " Log.txt");
		DmtLog.CreatLog("title");
		DmtLog.CreatLog("another title");
		DmtLog.SaveLog("a line");
		List<String> lines = Files.readAllLines(log.toPath());
		// The second CreatLog writes nothing, leaving one title line. SaveLog prefixes its line
		// with the date and time.
		assertEquals(2, lines.size());
		assertEquals("title", lines.get(0));
		assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d a line"));
	}

	@Test
	public void hexHelpers() {
		assertEquals("000000ff", DmtLog.intToHexString(255));
		assertEquals("ffffffff", DmtLog.intToHexString(-1));
		// Only the low 16 bits are kept: 0x12345 gives 2345.
		assertEquals("2345", DmtLog.ShortToHexString(0x12345));
		// An odd trailing digit is dropped, so 0aff1 gives two bytes.
		assertArrayEquals(new byte[] { 10, -1 }, DmtLog.hexToBytes("0aff1"));
		assertNull(DmtLog.hexToBytes(""));
		assertEquals("0aff", DmtLog.bytesToHexString(new byte[] { 10, -1 }));
		assertEquals("0a", DmtLog.bytesToHexString(new byte[] { 10, -1 }, 1));
		// Asking for more bytes than the array holds gives null.
		assertNull(DmtLog.bytesToHexString(new byte[] { 10 }, 2));
		assertEquals(255, DmtLog.getUnsignedByte((byte) -1));
	}
}
