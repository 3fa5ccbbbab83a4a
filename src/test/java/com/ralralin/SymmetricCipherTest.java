/*
 * Checks SM4, AES and SM1 on the chip. Each test loads a key into a slot, then encrypts and
 * decrypts, comparing with a known test vector where there is one and otherwise with a round trip.
 * Type 0 encrypts and type 1 decrypts throughout, and mode 0 takes a null icv.
 */
package com.ralralin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

public class SymmetricCipherTest extends UsbChipTest {
	static final byte[] ICV = DmtLog.hexToBytes("000102030405060708090a0b0c0d0e0f");

	@Test
	public void sm4() {
		byte[] key = DmtLog.hexToBytes("0123456789abcdeffedcba9876543210");
		byte[] ecb = new byte[16];
		assertEquals(0, engine.Dmt_Set_SymmetryMKey(1, key, 1));
		assertEquals(0, engine.Dmt_SM4_Crypto(1, 0, 0, null, key, 16, ecb));
		// The key encrypted under itself in mode 0 must give this known block.
		assertArrayEquals(DmtLog.hexToBytes("681edf34d206965e86b3e94f536e4246"), ecb);

		// The 32 bytes are the key then its ECB block, so two blocks pass through mode 1.
		byte[] plain = new byte[32];
		System.arraycopy(key, 0, plain, 0, 16);
		System.arraycopy(ecb, 0, plain, 16, 16);
		byte[] oneShot = new byte[32];
		byte[] streamed = new byte[32];
		byte[] out = new byte[16];
		assertEquals(0, engine.Dmt_SM4_Crypto(1, 0, 1, ICV, plain, 32, oneShot));
		assertEquals(0, engine.Dmt_SM4_Init(1, 0, 1, ICV));
		for (int i = 0; i < 32; i += 16) {
			// One 16-byte block per update must match the one-shot result, so the chip carries
			// state between updates until Final.
			assertEquals(0, engine.Dmt_SM4_Update(1, Arrays.copyOfRange(plain, i, i + 16), 16, out));
			System.arraycopy(out, 0, streamed, i, 16);
		}
		assertEquals(0, engine.Dmt_SM4_Final(1));
		assertArrayEquals(oneShot, streamed);
		byte[] back = new byte[32];
		assertEquals(0, engine.Dmt_SM4_Crypto(1, 1, 1, ICV, oneShot, 32, back));
		assertArrayEquals(plain, back);
	}

	@Test
	public void aes() {
		byte[] key = DmtLog.hexToBytes("000102030405060708090a0b0c0d0e0f");
		byte[] plain = DmtLog.hexToBytes("00112233445566778899aabbccddeeff");
		byte[] cipher = new byte[16];
		assertEquals(0, engine.Dmt_Set_IDEA_MKey(2, key, 16, 0));
		assertEquals(0, engine.Dmt_AES_Crypto(2, 0, 0, null, plain, 16, cipher));
		// AES-128 with key 000102…0f on 00112233…ff must give this known block.
		assertArrayEquals(DmtLog.hexToBytes("69c4e0d86a7b0430d8cdb78070b4c55a"), cipher);

		byte[] cfb = new byte[16];
		byte[] back = new byte[16];
		assertEquals(0, engine.Dmt_AES_Init(2, 0, 2, ICV));
		assertEquals(0, engine.Dmt_AES_Update(2, plain, 16, cfb));
		assertEquals(0, engine.Dmt_AES_Final(2));
		// Decryption needs its own Init with type 1 and the same ICV, because the Final above
		// closed the encryption context.
		assertEquals(0, engine.Dmt_AES_Init(2, 1, 2, ICV));
		assertEquals(0, engine.Dmt_AES_Update(2, cfb, 16, back));
		assertEquals(0, engine.Dmt_AES_Final(2));
		assertArrayEquals(plain, back);
		assertFalse(Arrays.equals(plain, cfb));
	}

	@Test
	public void sm1() {
		byte[] plain = "thirty-two bytes of SM1 plainTXT".getBytes();
		byte[] cipher = new byte[32];
		byte[] back = new byte[32];
		assertEquals(0, engine.Dmt_Set_SymmetryMKey(3, DmtLog.hexToBytes("fedcba98765432100123456789abcdef"), 0));
		assertEquals(0, engine.Dmt_SM1_Crypto(3, 0, 1, ICV, plain, 32, cipher));
		assertEquals(0, engine.Dmt_SM1_Init(3, 1, 1, ICV));
		assertEquals(0, engine.Dmt_SM1_Update(3, cipher, 32, back));
		assertEquals(0, engine.Dmt_SM1_Final(3));
		assertArrayEquals(plain, back);
		assertFalse(Arrays.equals(plain, cipher));
	}
}
