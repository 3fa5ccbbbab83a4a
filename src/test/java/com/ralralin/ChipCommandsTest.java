package com.ralralin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import java.util.Arrays;

import chip.ChipStandIn;

public class ChipCommandsTest extends UsbChipTest {
	/**
	 * SM3 digest of the three ASCII bytes abc; Sm2Test and UartPortTest reuse it.
	 */
	static final byte[] ABC_SM3 = DmtLog.hexToBytes(
			"66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");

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

	@Test
	public void randomNumbers() {
		byte[] first = new byte[24];
		byte[] second = new byte[24];
		assertEquals(0, engine.Dmt_Get_Random(first, 24));
		assertEquals(0, engine.Dmt_Get_PostedRandom(second, 24));
		// The two 24-byte draws must differ from each other and from all zeros.
		assertFalse(Arrays.equals(first, second));
		assertFalse(Arrays.equals(new byte[24], first));
	}

	@Test
	public void userIds() {
		byte[] id = "ALICE123@YAHOO.COM".getBytes();
		byte[] back = new byte[256];
		int[] len = new int[1];
		assertEquals(0, engine.Dmt_Import_ID(id, id.length, 2));
		assertEquals(0, engine.Dmt_Export_ID(back, len, 2));
		assertArrayEquals(id, Arrays.copyOf(back, len[0]));
	}

	@Test
	public void certificateData() {
		byte[] cert = new byte[1000];
		Arrays.fill(cert, (byte) 0x5c);
		byte[] back = new byte[1024];
		int[] len = new int[1];
		// 1000 bytes and slot 16 are the largest accepted, since CryptoEngineTest sees 1001 bytes
		// and slot 17 refused.
		assertEquals(0, engine.Dmt_Import_CertData(cert, cert.length, 16));
		assertEquals(0, engine.Dmt_Export_CertData(back, len, 16));
		assertArrayEquals(cert, Arrays.copyOf(back, len[0]));
	}

	@Test
	public void sm3Hash() {
		byte[] hash = new byte[32];
		assertEquals(0, engine.Dmt_SM3_Init());
		// Splitting abc over two updates must give the one-shot digest, so the chip keeps the
		// running context between calls.
		assertEquals(0, engine.Dmt_SM3_Update("a".getBytes(), 1));
		assertEquals(0, engine.Dmt_SM3_Update("bc".getBytes(), 2));
		assertEquals(0, engine.Dmt_SM3_Final(hash));
		assertArrayEquals(ABC_SM3, hash);
		hash = new byte[32];
		assertEquals(0, engine.Dmt_SM3_Hash("abc".getBytes(), 3, hash));
		assertArrayEquals(ABC_SM3, hash);
	}

	@Test
	public void sm3Hmac() {
		byte[] key = "a key of twenty-one b".getBytes();
		byte[] msg = "a message to authenticate, longer than a block? no, but enough".getBytes();
		HMac reference = new HMac(new SM3Digest());
		reference.init(new KeyParameter(key));
		reference.update(msg, 0, msg.length);
		byte[] expected = new byte[32];
		reference.doFinal(expected, 0);

		byte[] streamed = new byte[32];
		byte[] oneShot = new byte[32];
		assertEquals(0, engine.Dmt_SM3_HMAC_Init(key, key.length));
		// Splitting at byte 10 checks that HMAC state carries across updates.
		assertEquals(0, engine.Dmt_SM3_HMAC_Update(msg, 10));
		assertEquals(0, engine.Dmt_SM3_HMAC_Update(Arrays.copyOfRange(msg, 10, msg.length), msg.length - 10));
		assertEquals(0, engine.Dmt_SM3_HMAC_Final(streamed));
		assertEquals(0, engine.Dmt_SM3_Hmac(key, key.length, msg, msg.length, oneShot));
		assertArrayEquals(expected, streamed);
		assertArrayEquals(expected, oneShot);
	}

	@Test
	public void chipControl() {
		assertEquals(0, engine.Dmt_Return_Boot(0));
		assertEquals(0, engine.Dmt_Soft_Reset());
		assertEquals(0, engine.Dmt_Chip_Sleep());
		assertEquals(0, engine.Dmt_Issue_Config());
		assertEquals(0, engine.Dmt_Tear_Down(1));
	}

	@Test
	public void chipRefusalsPassedBack() {
		assertEquals(ChipStandIn.EMPTY_SLOT, engine.Dmt_SM3_Final(new byte[32]));
		assertEquals(0, engine.Dmt_SM3_HMAC_Init(new byte[16], 16));
		// The reset drops the HMAC context begun just above, so the next update meets EMPTY_SLOT.
		assertEquals(0, engine.Dmt_Soft_Reset());
		assertEquals(ChipStandIn.EMPTY_SLOT, engine.Dmt_SM3_HMAC_Update(new byte[16], 16));
		// KeyType 1 sends no AES flag
		assertEquals(ChipStandIn.BAD_ARGUMENT, engine.Dmt_Set_IDEA_MKey(0, new byte[16], 16, 1));
	}
}
