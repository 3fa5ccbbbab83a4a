/*
 * Runs the SM2 commands against Bouncy Castle's sm2p256v1 curve. Key slots are filled by
 * generation, by import of a pair or of a public key alone, and emptied by delete. Encryption,
 * signing of a message with a user ID or of a ready digest, and key exchange each end in a round
 * trip or a matching result.
 */
package com.ralralin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import chip.ChipStandIn;

public class Sm2Test extends UsbChipTest {
	static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

	/**
	 * Reads a 64-byte X-then-Y key as a curve point, which keySlots then checks with isValid.
	 */
	private static ECPoint point(byte[] xy) {
		return SM2.getCurve().createPoint(new BigInteger(1, Arrays.copyOf(xy, 32)),
				new BigInteger(1, Arrays.copyOfRange(xy, 32, 64)));
	}

	@Test
	public void keySlots() {
		byte[] pub = new byte[64];
		assertEquals(0, engine.Dmt_SM2_GenKeyPair(0));
		assertEquals(0, engine.Dmt_Export_SM2PubKey(pub, 0));
		assertTrue(point(pub).isValid());

		// d is drawn in [1, n-1]. Its public point is encoded uncompressed as one prefix byte then
		// 32-byte X and Y, and bytes 1 to 64 are what the chip takes.
		BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2.getN().subtract(BigInteger.ONE), new SecureRandom());
		byte[] encoded = SM2.getG().multiply(d).normalize().getEncoded(false);
		byte[] imported = Arrays.copyOfRange(encoded, 1, 65);
		assertEquals(0, engine.Dmt_Import_SM2KeyPair(BigIntegers.asUnsignedByteArray(32, d), imported, 1));
		assertEquals(0, engine.Dmt_Export_SM2PubKey(pub, 1));
		assertArrayEquals(imported, pub);
		// Slot 5 receives only the public half, yet exports it like a full pair.
		assertEquals(0, engine.Dmt_Import_SM2PubKey(imported, 5));
		assertEquals(0, engine.Dmt_Export_SM2PubKey(pub, 5));
		assertArrayEquals(imported, pub);

		assertEquals(0, engine.Dmt_SM2_DeleteKeyPair(1));
		assertEquals(ChipStandIn.EMPTY_SLOT, engine.Dmt_Export_SM2PubKey(pub, 1));
	}

	@Test
	public void encryption() {
		byte[] msg = "encrypt me, twenty-nine bytes".getBytes();
		// The ciphertext is 96 bytes longer than the message: 29 bytes here give 125.
		byte[] cipher = new byte[msg.length + 96];
		byte[] back = new byte[msg.length];
		assertEquals(0, engine.Dmt_SM2_GenKeyPair(2));
		assertEquals(0, engine.Dmt_SM2_Encrypt(cipher, msg, msg.length, 2));
		assertEquals(0, engine.Dmt_SM2_Decrypt(back, cipher, cipher.length, 2));
		assertArrayEquals(msg, back);
	}

	@Test
	public void signatures() {
		byte[] msg = "message".getBytes();
		byte[] other = "massage".getBytes();
		byte[] sig = new byte[64];
		assertEquals(0, engine.Dmt_SM2_GenKeyPair(3));
		assertEquals(0, engine.Dmt_Import_ID("1234567812345678".getBytes(), 16, 0));
		assertEquals(0, engine.Dmt_Import_ID("someone else".getBytes(), 12, 1));
		assertEquals(0, engine.Dmt_SM2_Sign(sig, msg, msg.length, 3, 0));
		assertEquals(0, engine.Dmt_SM2_Verify(sig, msg, msg.length, 3, 0));
		assertEquals(ChipStandIn.VERIFY_FAILED, engine.Dmt_SM2_Verify(sig, other, other.length, 3, 0));
		// The ID is part of what is signed, so verifying with ID slot 1 instead of 0 fails like a
		// changed message.
		assertEquals(ChipStandIn.VERIFY_FAILED, engine.Dmt_SM2_Verify(sig, msg, msg.length, 3, 1));

		byte[] digest = ChipCommandsTest.ABC_SM3;
		byte[] otherDigest = Arrays.copyOf(digest, 32);
		otherDigest[31] ^= 1;
		assertEquals(0, engine.Dmt_SM2_Sign_Digest(sig, digest, 3));
		assertEquals(0, engine.Dmt_SM2_Verify_Digest(sig, digest, 3));
		assertEquals(ChipStandIn.VERIFY_FAILED, engine.Dmt_SM2_Verify_Digest(sig, otherDigest, 3));
	}

	@Test
	public void keyExchange() {
		for (int slot = 0; slot < 4; slot++) {
			assertEquals(0, engine.Dmt_SM2_GenKeyPair(slot));
		}
		assertEquals(0, engine.Dmt_Import_ID("initiator".getBytes(), 9, 0));
		assertEquals(0, engine.Dmt_Import_ID("responder".getBytes(), 9, 1));
		byte[] initiator = new byte[200];
		byte[] responder = new byte[200];
		// Slots 0 and 1 are one side's long-term and temporary keys, and 2 and 3 the other's. The
		// responder call swaps them and sets Mode 1, and both sides get the same 200 bytes.
		assertEquals(0, engine.Dmt_SM2_KeyExchange(initiator, 200, 0, 1, 0, 2, 3, 1, 0));
		assertEquals(0, engine.Dmt_SM2_KeyExchange(responder, 200, 2, 3, 1, 0, 1, 0, 1));
		assertArrayEquals(initiator, responder);
		assertFalse(Arrays.equals(new byte[200], initiator));
	}
}
