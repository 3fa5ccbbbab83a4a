/*
 * Tests the engine's own checks, apart from any port. LoopEngine overrides the three transport
 * calls: each sent frame goes straight to a ChipStandIn, and the reply queues in fromChip for the
 * next receive. Its fields let a test count sent bytes, make a send or a receive fail, or flip one
 * bit of the next reply. Each test then checks which status every case returns.
 */
package com.ralralin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import chip.ChipStandIn;

/**
 * CryptoEngine's own checks, over a transport that hands frames straight to the chip stand-in
 * and can fail or spoil a reply on the test's word.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoEngineTest {

	/**
	 * fromChip decouples send from receive, and each receive takes exactly size bytes from its
	 * front.
	 */
	static class LoopEngine extends CryptoEngine {
		final ChipStandIn chip;
		byte[] fromChip = new byte[0];
		int sentBytes;
		int sendResult;
		int recvResult;
		/** Index of the next reply's byte to flip, or -1. */
		int spoil = -1;

		LoopEngine(ChipStandIn chip) {
			this.chip = chip;
		}

		@Override
		public int Dmt_Send_Data(byte[] txbuf, int size) {
			if (sendResult != 0) {
				return sendResult;
			}
			sentBytes += size;
			byte[] reply = chip.feed(txbuf, 0, size);
			// Requiring bytes keeps spoil armed when feed answers nothing yet, so the flip lands
			// on the next real reply. spoil then resets, so later calls run clean.
			if (reply.length > 0 && spoil >= 0) {
				reply[spoil] ^= 0x01;
				spoil = -1;
			}
			fromChip = Arrays.copyOf(fromChip, fromChip.length + reply.length);
			System.arraycopy(reply, 0, fromChip, fromChip.length - reply.length, reply.length);
			return 0;
		}

		@Override
		public int Dmt_Recv_Data(byte[] rxbuf, int size) {
			if (recvResult != 0) {
				return recvResult;
			}
			System.arraycopy(fromChip, 0, rxbuf, 0, size);
			fromChip = Arrays.copyOfRange(fromChip, size, fromChip.length);
			return 0;
		}

		@Override
		public int Dmt_Waiting_Complete() {
			return 0;
		}
	}

	private static LoopEngine engine(int snSize) {
		return new LoopEngine(new ChipStandIn(new byte[snSize], new byte[4], new byte[6]));
	}

	@Test
	public void argumentsRefusedBeforeAnythingIsSent() {
		LoopEngine e = engine(32);
		byte[] b = new byte[2048];
		assertEquals(0x6c85, e.Dmt_Get_Random(b, 0));
		assertEquals(0x6c85, e.Dmt_Get_PostedRandom(b, 0));
		assertEquals(0x6c85, e.Dmt_SM2_Encrypt(b, b, 0, 0));
		assertEquals(0x6c85, e.Dmt_SM2_Decrypt(b, b, 96, 0));
		assertEquals(0x6c85, e.Dmt_SM2_Sign(b, b, 0, 0, 0));
		assertEquals(0x6c85, e.Dmt_SM2_Verify(b, b, 0, 0, 0));
		assertEquals(0x6c85, e.Dmt_SM2_KeyExchange(b, 16, 0, 6, 0, 0, 0, 0, 0));
		assertEquals(0x6c85, e.Dmt_SM2_KeyExchange(b, 16, 0, 0, 0, 0, 0, 65, 0));
		assertEquals(0x6c85, e.Dmt_SM2_KeyExchange(b, 16, 0, 0, 0, 0, 0, 0, 2));
		assertEquals(0x6c85, e.Dmt_SM2_KeyExchange(b, 256, 0, 0, 0, 0, 0, 0, 0));
		assertEquals(0x6c85, e.Dmt_Import_ID(b, 65, 0));
		assertEquals(0x6c85, e.Dmt_Import_CertData(b, 1001, 0));
		assertEquals(0x6c85, e.Dmt_Import_CertData(b, 10, 17));
		assertEquals(0x6c85, e.Dmt_Export_CertData(b, null, 0));
		assertEquals(0x6c85, e.Dmt_SM3_Update(b, 0));
		assertEquals(0x6c85, e.Dmt_SM3_Hash(b, 0, b));
		assertEquals(0x6c85, e.Dmt_SM3_HMAC_Init(b, 0));
		assertEquals(0x6c85, e.Dmt_SM3_Hmac(b, 16, b, 0, b));
		assertEquals(0x6c85, e.Dmt_Set_SymmetryMKey(0, b, 2));
		assertEquals(0x6c85, e.Dmt_SM4_Init(6, 0, 0, b));
		assertEquals(0x6c85, e.Dmt_SM1_Init(0, 2, 0, b));
		assertEquals(0x6c85, e.Dmt_AES_Init(0, 0, 4, b));
		assertEquals(0x6c85, e.Dmt_SM4_Update(0, b, 15, b));
		assertEquals(0x6c85, e.Dmt_SM1_Crypto(0, 0, 1, b, b, 0, b));
		assertEquals(0x6c85, e.Dmt_AES_Final(6));
		assertEquals(0x6c85, e.Dmt_Set_IDEA_MKey(0, b, 16, 2));
		assertEquals(0x6c85, e.Dmt_Gen_RSAKey(128, 3, 0));
		assertEquals(0x6c85, e.Dmt_Import_RSAKey(b, 128, 0, 3));
		assertEquals(0x6c85, e.Dmt_Export_RSAKey(b, new int[] { 128 }, 0, 3));
		assertEquals(0x6c85, e.Dmt_RSA_Crypto(b, b, 3, 0, 128));
		assertEquals(0x6c85, e.Dmt_Tear_Down(2));
		// Every call above carries an out-of-range argument and must be refused with 0x6c85 before
		// reaching the transport.
		assertEquals(0, e.sentBytes);
	}

	@Test
	public void replyChecks() {
		LoopEngine e = engine(32);
		byte[] sn = new byte[32];
		int[] expected = { 0x8F01, 0x8F02, 0x8F05, 0x8F06 };
		// Flipping reply byte 0, 1, 6 or 7 gives 0x8F01, 0x8F02, 0x8F05 or 0x8F06 in turn, so each
		// of these reply checks has its own code.
		int[] spoiled = { 0, 1, 6, 7 };
		for (int i = 0; i < spoiled.length; i++) {
			e.spoil = spoiled[i];
			assertEquals(expected[i], e.Dmt_Get_SN(sn));
		}
		assertEquals(0x8F04, engine(31).Dmt_Get_SN(sn));
		// a status from the chip comes back as the call's result
		assertEquals(ChipStandIn.EMPTY_SLOT, e.Dmt_Export_ID(new byte[256], new int[1], 3));
		// The same engine still returns 0 after the spoiled replies and the refused export.
		assertEquals(0, e.Dmt_Get_SN(sn));
	}

	@Test
	public void transportFailures() {
		LoopEngine e = engine(32);
		// The transport's own value, 33026, is not passed through: a failed send gives 0x6c82 and
		// a failed receive 0x6c83.
		e.sendResult = 33026;
		assertEquals(0x6c82, e.Dmt_Get_SN(new byte[32]));
		e.sendResult = 0;
		e.recvResult = 33026;
		assertEquals(0x6c83, e.Dmt_Get_SN(new byte[32]));
	}
}
