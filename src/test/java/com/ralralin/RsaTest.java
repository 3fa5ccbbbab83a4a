/*
 * Runs the chip's RSA commands in two ways. A key generated on the chip is exported and used for a
 * round trip. A 1024-bit key from the JDK is imported part by part, read back, and checked against
 * BigInteger arithmetic.
 */
package com.ralralin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class RsaTest extends UsbChipTest {

	@Test
	public void generatedKey() {
		byte[] n = new byte[128];
		int[] len = { 128 };
		byte[] input = new byte[128];
		// With byte 0 zero, the input stays below any 1024-bit modulus.
		input[5] = 0x42;
		input[127] = 0x07;
		byte[] cipher = new byte[128];
		byte[] back = new byte[128];
		// A KeyByteLen of 128 gives a 1024-bit modulus, whose top bit the bitLength check needs
		// set.
		assertEquals(0, engine.Dmt_Gen_RSAKey(128, 0, 0));
		assertEquals(0, engine.Dmt_Export_RSAKey(n, len, 0, 0));
		assertEquals(128, len[0]);
		assertEquals(1024, new BigInteger(1, n).bitLength());
		assertEquals(0, engine.Dmt_RSA_Crypto(cipher, input, 0, 0, 128));
		assertEquals(0, engine.Dmt_RSA_Crypto(back, cipher, 1, 0, 128));
		assertArrayEquals(input, back);
	}

	@Test
	public void importedKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		BigInteger modulus = pub.getModulus();
		// Modulus and private exponent are padded to 128 bytes, while the public exponent keeps
		// its minimal length.
		byte[][] parts = { BigIntegers.asUnsignedByteArray(128, modulus),
				BigIntegers.asUnsignedByteArray(pub.getPublicExponent()),
				BigIntegers.asUnsignedByteArray(128, ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent()) };
		for (int type = 0; type < parts.length; type++) {
			assertEquals(0, engine.Dmt_Import_RSAKey(parts[type], parts[type].length, type, 2));
		}
		for (int type = 0; type < parts.length; type++) {
			byte[] back = new byte[128];
			int[] len = { parts[type].length };
			assertEquals(0, engine.Dmt_Export_RSAKey(back, len, type, 2));
			assertArrayEquals(parts[type], Arrays.copyOf(back, len[0]));
		}
		byte[] input = BigIntegers.asUnsignedByteArray(128, BigInteger.valueOf(123456789));
		byte[] out = new byte[128];
		assertEquals(0, engine.Dmt_RSA_Crypto(out, input, 0, 2, 128));
		// Mode 0 must equal input raised to the public exponent mod n, so mode 0 uses the public
		// key.
		assertEquals(new BigInteger(1, input).modPow(pub.getPublicExponent(), modulus), new BigInteger(1, out));
	}
}
