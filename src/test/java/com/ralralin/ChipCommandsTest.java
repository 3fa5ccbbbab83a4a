package com.ralralin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChipCommandsTest extends UsbChipTest {

	@Test
	public void chipInformation() {
		byte[] sn = new byte[32];
		byte[] version = new byte[4];
		byte[] build = new byte[6];
		byte[] sdk = new byte[4];
		assertEquals(0, engine.Dmt_Get_SN(sn));
		assertEquals(0, engine.Dmt_Get_ChipFirmwareVersion(version));
		assertEquals(0, engine.Dmt_Get_ChipFirmwareBuild(build));
		assertEquals(0, engine.Dmt_Com_Test());
		assertEquals(0, engine.Dmt_Get_SDK_Version(sdk));
		assertArrayEquals(SN, sn);
		assertArrayEquals(VERSION, version);
		assertArrayEquals(BUILD, build);
		assertEquals("v1.1", new String(sdk));
	}
}
