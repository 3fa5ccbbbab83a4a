/*
 * The chip stand-in, for the tests and the README's example: the device at the far end of both
 * ports. The chip is a device and is not rebuilt; this stands in for it so that the library's
 * code runs. It reads command frames as CryptoEngineProtocol writes them (head 0x3A, command,
 * two argument bytes, payload length, XOR of those six; then data and a CRC16 of the data),
 * checks head, XOR and CRC, and answers each command with a reply frame of the form that the
 * matching Dmt_Response_ parser reads: head 0x3B, the same command, status, payload length,
 * XOR; then data and CRC. Status 0 is success; a frame or argument it refuses gets one of the
 * nonzero statuses below and no data. Its answers are computed from what it is sent, with
 * BouncyCastle. Choices of its own:
 * - SM1 has no published implementation: SM4 is used in its place for SM1.
 * - RSA key parts by argument 2: 0 modulus N, 1 public exponent E, 2 private exponent D, 3 prime P.
 * - Serial number, firmware version and build are given when it is made.
 */
package chip;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ChipStandIn {
	public static final int BAD_HEAD = 0x6E01;
	public static final int BAD_XOR = 0x6E02;
	public static final int BAD_CRC = 0x6E03;
	public static final int UNKNOWN_COMMAND = 0x6D00;
	public static final int BAD_ARGUMENT = 0x6A80;
	public static final int EMPTY_SLOT = 0x6A82;
	public static final int VERIFY_FAILED = 0x6300;

	/** Streaming commands of the symmetric ciphers: init, update, final and crypto follow these. */
	private static final int SM4 = 0x15, SM1 = 0x19, AES = 0x35;

	private static final ECDomainParameters CURVE = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

	private final byte[] sn;
	private final byte[] firmwareVersion;
	private final byte[] firmwareBuild;
	private final SecureRandom random = new SecureRandom();
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();

	private final Map<Integer, byte[]> ids = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> certs = new HashMap<Integer, byte[]>();
	private final Map<Integer, ECPrivateKeyParameters> sm2Private = new HashMap<Integer, ECPrivateKeyParameters>();
	private final Map<Integer, ECPublicKeyParameters> sm2Public = new HashMap<Integer, ECPublicKeyParameters>();
	/** Keyed by cipher << 8 | slot. */
	private final Map<Integer, byte[]> symmetricKeys = new HashMap<Integer, byte[]>();
	private final Map<Integer, BlockCipher> cipherStreams = new HashMap<Integer, BlockCipher>();
	/** Per slot: N, E, D, P as big-endian bytes. */
	private final Map<Integer, byte[][]> rsaKeys = new HashMap<Integer, byte[][]>();
	private SM3Digest sm3Stream;
	private HMac hmacStream;

	private static class Refusal extends Exception {
		final int status;

		Refusal(int status) {
			this.status = status;
		}
	}

	public ChipStandIn(byte[] sn, byte[] firmwareVersion, byte[] firmwareBuild) {
		this.sn = sn.clone();
		this.firmwareVersion = firmwareVersion.clone();
		this.firmwareBuild = firmwareBuild.clone();
	}

	/**
	 * Takes bytes the host sent and returns the reply frames of the commands they complete,
	 * nothing while a frame is still partial.
	 */
	public synchronized byte[] feed(byte[] data, int off, int len) {
		input.write(data, off, len);
		byte[] in = input.toByteArray();
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		int pos = 0;
		while (in.length - pos >= 7) {
			int cmd = in[pos + 1] & 0xff;
			if (in[pos] != 0x3A || in[pos + 6] != xor(in, pos, 6)) {
				// the length can't be trusted: only the header is dropped
				reply(replies, cmd, in[pos] != 0x3A ? BAD_HEAD : BAD_XOR, null);
				pos += 7;
				continue;
			}
			int payload = (in[pos + 4] & 0xff) << 8 | in[pos + 5] & 0xff;
			if (in.length - pos < 7 + payload) {
				break;
			}
			byte[] body = Arrays.copyOfRange(in, pos + 7, pos + 7 + Math.max(payload - 2, 0));
			int crc = payload < 2 ? -1 : (in[pos + 5 + payload] & 0xff) << 8 | in[pos + 6 + payload] & 0xff;
			if (payload != 0 && crc != crc(body)) {
				reply(replies, cmd, BAD_CRC, null);
			} else {
				answer(replies, cmd, in[pos + 2] & 0xff, in[pos + 3] & 0xff, body);
			}
			pos += 7 + payload;
		}
		input.reset();
		input.write(in, pos, in.length - pos);
		return replies.toByteArray();
	}

	private void answer(ByteArrayOutputStream out, int cmd, int arg1, int arg2, byte[] data) {
		try {
			reply(out, cmd, 0, command(cmd, arg1, arg2, data));
		} catch (Refusal r) {
			reply(out, cmd, r.status, null);
		} catch (Exception e) {
			// a key, point or ciphertext that the crypto library rejects
			reply(out, cmd, BAD_ARGUMENT, null);
		}
	}

	/** Returns the reply data, or null for a reply without data. */
	private byte[] command(int cmd, int arg1, int arg2, byte[] data) throws Exception {
		switch (cmd) {
		case 0x01:
			return sn;
		case 0x05:
			return firmwareVersion;
		case 0x22:
			return firmwareBuild;
		case 0x02:
		case 0x1D:
			return randomBytes(arg1 << 8 | arg2);
		case 0x03: // return to boot
		case 0x27: // sleep
		case 0xFD: // issue config
		case 0xFA: // tear down
		case 0xFF: // com test
			return null;
		case 0x04: // soft reset
			sm3Stream = null;
			hmacStream = null;
			cipherStreams.clear();
			return null;

		case 0x0E:
			check(data.length >= 1 && data.length <= 64);
			ids.put(arg1, data);
			return null;
		case 0x0F:
			return withLength(present(ids.get(arg1)), 256);
		case 0x28:
			check(arg1 <= 16 && data.length >= 1 && data.length <= 1000);
			certs.put(arg1, data);
			return null;
		case 0x29:
			return withLength(present(certs.get(arg1)), 1024);

		case 0x10:
			sm3Stream = new SM3Digest();
			return null;
		case 0x11:
			present(sm3Stream).update(data, 0, data.length);
			return null;
		case 0x12: {
			byte[] hash = new byte[32];
			present(sm3Stream).doFinal(hash, 0);
			sm3Stream = null;
			return hash;
		}
		case 0x13: {
			SM3Digest digest = new SM3Digest();
			digest.update(data, 0, data.length);
			byte[] hash = new byte[32];
			digest.doFinal(hash, 0);
			return hash;
		}
		case 0x1E:
			hmacStream = new HMac(new SM3Digest());
			hmacStream.init(new KeyParameter(data));
			return null;
		case 0x1F:
			present(hmacStream).update(data, 0, data.length);
			return null;
		case 0x20: {
			byte[] mac = new byte[32];
			present(hmacStream).doFinal(mac, 0);
			hmacStream = null;
			return mac;
		}
		case 0x21: {
			// key length, key, message length, message
			int keyLen = (data[0] & 0xff) << 8 | data[1] & 0xff;
			int msgLen = (data[2 + keyLen] & 0xff) << 8 | data[3 + keyLen] & 0xff;
			check(4 + keyLen + msgLen == data.length);
			HMac hmac = new HMac(new SM3Digest());
			hmac.init(new KeyParameter(data, 2, keyLen));
			hmac.update(data, 4 + keyLen, msgLen);
			byte[] mac = new byte[32];
			hmac.doFinal(mac, 0);
			return mac;
		}

		case 0x14: // flag 0x5A an SM1 key, 0xA5 an SM4 key, in the slot of argument 2
			check((arg1 == 0x5A || arg1 == 0xA5) && data.length == 16);
			symmetricKeys.put((arg1 == 0x5A ? SM1 : SM4) << 8 | arg2, data);
			return null;
		case 0x34: // flag 0x5A an AES key
			check(arg1 == 0x5A && (data.length == 16 || data.length == 24 || data.length == 32));
			symmetricKeys.put(AES << 8 | arg2, data);
			return null;
		case SM4:
		case SM1:
		case AES:
			check(data.length == 16);
			cipherStreams.put(cmd << 8 | arg1 >> 4, cipher(cmd, arg1, arg2, data));
			return null;
		case SM4 + 1:
		case SM1 + 1:
		case AES + 1:
			return run(present(cipherStreams.get((cmd - 1) << 8 | arg1)), data);
		case SM4 + 2:
		case SM1 + 2:
		case AES + 2:
			present(cipherStreams.remove((cmd - 2) << 8 | arg1));
			return null;
		case SM4 + 3:
		case SM1 + 3:
		case AES + 3:
			return run(cipher(cmd - 3, arg1, arg2, Arrays.copyOf(data, 16)), data);

		case 0x06: {
			ECKeyPairGenerator generator = new ECKeyPairGenerator();
			generator.init(new ECKeyGenerationParameters(CURVE, random));
			AsymmetricCipherKeyPair pair = generator.generateKeyPair();
			sm2Private.put(sm2Slot(arg1), (ECPrivateKeyParameters) pair.getPrivate());
			sm2Public.put(arg1, (ECPublicKeyParameters) pair.getPublic());
			return null;
		}
		case 0x07:
			present(sm2Public.remove(sm2Slot(arg1)));
			sm2Private.remove(arg1);
			return null;
		case 0x26:
			check(data.length == 96);
			sm2Public.put(sm2Slot(arg1), publicKey(Arrays.copyOfRange(data, 32, 96)));
			sm2Private.put(arg1, new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOf(data, 32)), CURVE));
			return null;
		case 0x08:
			check(data.length == 64);
			sm2Public.put(sm2Slot(arg1), publicKey(data));
			sm2Private.remove(arg1);
			return null;
		case 0x09: {
			byte[] point = present(sm2Public.get(arg1)).getQ().getEncoded(false);
			return Arrays.copyOfRange(point, 1, point.length);
		}
		case 0x0A: {
			check(data.length > 0);
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(true, new ParametersWithRandom(present(sm2Public.get(arg1)), random));
			byte[] cipher = engine.processBlock(data, 0, data.length);
			// C1 goes without its 0x04 prefix
			return Arrays.copyOfRange(cipher, 1, cipher.length);
		}
		case 0x0B: {
			check(data.length > 96);
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, present(sm2Private.get(arg1)));
			byte[] cipher = new byte[data.length + 1];
			cipher[0] = 0x04;
			System.arraycopy(data, 0, cipher, 1, data.length);
			return engine.processBlock(cipher, 0, cipher.length);
		}
		case 0x0C: {
			SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
			signer.init(true, new ParametersWithID(
					new ParametersWithRandom(present(sm2Private.get(arg1)), random), present(ids.get(arg2))));
			signer.update(data, 0, data.length);
			return signer.generateSignature();
		}
		case 0x0D: {
			check(data.length > 64);
			SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
			signer.init(false, new ParametersWithID(present(sm2Public.get(arg1)), present(ids.get(arg2))));
			signer.update(data, 64, data.length - 64);
			verified(signer.verifySignature(Arrays.copyOf(data, 64)));
			return null;
		}
		case 0x23:
			check(data.length == 32);
			return signDigest(present(sm2Private.get(arg1)), new BigInteger(1, data));
		case 0x24:
			check(data.length == 96);
			verified(verifyDigest(present(sm2Public.get(arg1)), data));
			return null;
		case 0x25: {
			// agreed length, own pair, own temporary pair, own ID, the other's pair, the other's
			// temporary pair, the other's ID, mode (0 initiator, 1 responder)
			check(data.length == 8 && data[0] != 0 && data[7] >= 0 && data[7] <= 1);
			SM2KeyExchange exchange = new SM2KeyExchange();
			exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(data[7] == 0,
					present(sm2Private.get(data[1] & 0xff)), present(sm2Private.get(data[2] & 0xff))),
					present(ids.get(data[3] & 0xff))));
			return exchange.calculateKey((data[0] & 0xff) * 8, new ParametersWithID(
					new SM2KeyExchangePublicParameters(present(sm2Public.get(data[4] & 0xff)),
							present(sm2Public.get(data[5] & 0xff))), present(ids.get(data[6] & 0xff))));
		}

		case 0x30: {
			// key length in bytes, big-endian, then the public exponent, 4 bytes
			check(arg1 <= 2 && data.length == 6);
			int keyLen = (data[0] & 0xff) << 8 | data[1] & 0xff;
			byte[] exponent = Arrays.copyOfRange(data, 2, 6);
			RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
			generator.init(new RSAKeyGenerationParameters(new BigInteger(1, exponent), random, keyLen * 8, 80));
			RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters) generator.generateKeyPair().getPrivate();
			rsaKeys.put(arg1, new byte[][] { BigIntegers.asUnsignedByteArray(keyLen, key.getModulus()), exponent,
					BigIntegers.asUnsignedByteArray(keyLen, key.getExponent()),
					BigIntegers.asUnsignedByteArray(keyLen / 2, key.getP()) });
			return null;
		}
		case 0x31:
			check(arg1 <= 2 && arg2 <= 3 && data.length > 0);
			rsaKeys.computeIfAbsent(arg1, slot -> new byte[4][])[arg2] = data;
			return null;
		case 0x32:
			check(arg2 <= 3);
			return present(present(rsaKeys.get(arg1))[arg2]);
		case 0x33: {
			// mode 0 the public-key operation, 1 and 2 the private-key one
			check(arg2 <= 2);
			byte[][] key = present(rsaKeys.get(arg1));
			byte[] modulus = present(key[0]);
			check(data.length == modulus.length);
			BigInteger exponent = new BigInteger(1, present(key[arg2 == 0 ? 1 : 2]));
			return BigIntegers.asUnsignedByteArray(modulus.length,
					new BigInteger(1, data).modPow(exponent, new BigInteger(1, modulus)));
		}
		default:
			throw new Refusal(UNKNOWN_COMMAND);
		}
	}

	private byte[] randomBytes(int count) throws Refusal {
		check(count > 0);
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}

	/** Fixed-size data with the value at the front and its length in the last two bytes. */
	private static byte[] withLength(byte[] value, int size) {
		byte[] data = Arrays.copyOf(value, size);
		data[size - 2] = (byte) (value.length >> 8);
		data[size - 1] = (byte) value.length;
		return data;
	}

	/**
	 * cipherCmd is the cipher's init command; argument 1 holds the key slot in its high nibble and
	 * the direction in its low one (0 encrypt, 1 decrypt), argument 2 the mode (0 ECB, 1 CBC,
	 * 2 CFB, 3 OFB).
	 */
	private BlockCipher cipher(int cipherCmd, int arg1, int mode, byte[] icv) throws Refusal {
		byte[] key = present(symmetricKeys.get(cipherCmd << 8 | arg1 >> 4));
		int direction = arg1 & 0xF;
		check(direction <= 1 && mode <= 3);
		BlockCipher engine = cipherCmd == AES ? AESEngine.newInstance() : new SM4Engine();
		BlockCipher cipher = mode == 0 ? engine
				: mode == 1 ? CBCBlockCipher.newInstance(engine)
				: mode == 2 ? CFBBlockCipher.newInstance(engine, 128)
				: new OFBBlockCipher(engine, 128);
		CipherParameters params = new KeyParameter(key);
		cipher.init(direction == 0, mode == 0 ? params : new ParametersWithIV(params, icv));
		return cipher;
	}

	/** The data after its 16-byte ICV field, block by block; chaining carries on in cipher. */
	private static byte[] run(BlockCipher cipher, byte[] data) throws Refusal {
		check(data.length > 16 && data.length % 16 == 0);
		byte[] out = new byte[data.length - 16];
		for (int i = 0; i < out.length; i += 16) {
			cipher.processBlock(data, 16 + i, out, i);
		}
		return out;
	}

	private static int sm2Slot(int slot) throws Refusal {
		check(slot <= 5);
		return slot;
	}

	private static ECPublicKeyParameters publicKey(byte[] xy) {
		ECPoint point = CURVE.getCurve().createPoint(new BigInteger(1, Arrays.copyOf(xy, 32)),
				new BigInteger(1, Arrays.copyOfRange(xy, 32, 64)));
		return new ECPublicKeyParameters(point, CURVE);
	}

	/** SM2 signature r|s of e as it stands. */
	private byte[] signDigest(ECPrivateKeyParameters key, BigInteger e) {
		BigInteger n = CURVE.getN();
		BigInteger d = key.getD();
		BigInteger k;
		BigInteger r;
		BigInteger s;
		do {
			k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
			BigInteger x1 = CURVE.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			r = e.add(x1).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
		return org.bouncycastle.util.Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
	}

	/** data: r|s then the 32-byte e. */
	private static boolean verifyDigest(ECPublicKeyParameters key, byte[] data) {
		BigInteger n = CURVE.getN();
		BigInteger r = new BigInteger(1, Arrays.copyOf(data, 32));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(data, 32, 64));
		BigInteger t = r.add(s).mod(n);
		if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
			return false;
		}
		ECPoint p = ECAlgorithms.sumOfTwoMultiplies(CURVE.getG(), s, key.getQ(), t).normalize();
		BigInteger e = new BigInteger(1, Arrays.copyOfRange(data, 64, 96));
		return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}

	private static void check(boolean argumentsGood) throws Refusal {
		if (!argumentsGood) {
			throw new Refusal(BAD_ARGUMENT);
		}
	}

	private static void verified(boolean good) throws Refusal {
		if (!good) {
			throw new Refusal(VERIFY_FAILED);
		}
	}

	/** A slot or stream that must hold something: empty is refused. */
	private static <T> T present(T value) throws Refusal {
		if (value == null) {
			throw new Refusal(EMPTY_SLOT);
		}
		return value;
	}

	private static void reply(ByteArrayOutputStream out, int cmd, int status, byte[] data) {
		int payload = status == 0 && data != null ? data.length + 2 : 0;
		byte[] head = { 0x3B, (byte) cmd, (byte) (status >> 8), (byte) status, (byte) (payload >> 8), (byte) payload, 0 };
		head[6] = xor(head, 0, 6);
		out.write(head, 0, 7);
		if (payload > 0) {
			int crc = crc(data);
			out.write(data, 0, data.length);
			out.write(crc >> 8);
			out.write(crc);
		}
	}

	private static byte xor(byte[] buf, int off, int len) {
		byte x = 0;
		for (int i = off; i < off + len; i++) {
			x ^= buf[i];
		}
		return x;
	}

	/** The CRC16 of CryptoEngineProtocol: starts at 0x6363, one byte at a time. */
	private static int crc(byte[] data) {
		int crc = 0x6363;
		for (byte b : data) {
			int t = (b ^ crc) & 0xff;
			t = (t ^ t << 4) & 0xff;
			crc = crc >> 8 ^ t << 8 ^ t << 3 ^ t >> 4;
		}
		return crc;
	}
}
