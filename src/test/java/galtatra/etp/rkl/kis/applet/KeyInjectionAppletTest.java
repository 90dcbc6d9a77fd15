/*
 * Drives KeyInjectionApplet on a new jCardSim card per test, through SimulatedCard, and checks
 * response data and status words. The tests cover the SELECT answer, the life-cycle status read by
 * F2 and set by F0 (mirrored in the OPSystem stub), data groups sent by E2, RSA key generation
 * (AA), key lengths (AB), key reads (AC) and signing (AD). The remaining tests check that the
 * wrong state, parameters, lengths, class, instruction or interface are refused.
 */
package galtatra.etp.rkl.kis.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;

import org.junit.Test;

import com.licel.jcardsim.utils.ByteUtil;

import visa.openplatform.OPSystem;

public class KeyInjectionAppletTest {
	private final SimulatedCard card = new SimulatedCard();

	@Test
	public void selectAnswersFci() {
		// FCI template 6F of length 0A: tag 84 with the six AID bytes, then an empty A5; 2 + 6 + 2
		// = 10 bytes.
		assertEquals("6F0A8406" + SimulatedCard.AID_HEX + "A500", ByteUtil.hexString(card.select()));
	}

	@Test
	public void getStatusOfNewAppletIsZero() {
		card.select();
		// A newly installed applet reports life-cycle status 0 in a one-byte answer.
		assertArrayEquals(new byte[] { 0 }, card.ok(0x80, 0xF2, 0x00, 0x00, ""));
	}

	@Test
	public void setStatusMovesTheLifeCycle() {
		card.select();
		card.ok(0x80, 0xF0, 0x40, 0x01, "");
		assertArrayEquals(new byte[] { 1 }, card.ok(0x80, 0xF2, 0x00, 0x00, ""));
		// Applet status 01 shows up in the OPSystem stub as card content state 0x0F.
		assertEquals(0x0F, OPSystem.getCardContentState(SimulatedCard.AID));
		// The key pair is generated in state 01, before the move to 03; lifeCycleStateIsChecked
		// shows that moving from 00 straight to 03 is refused.
		card.ok(0x80, 0xAA, 0x00, 0x00, "");
		card.ok(0x80, 0xF0, 0x40, 0x03, "");
		assertArrayEquals(new byte[] { 3 }, card.ok(0x80, 0xF2, 0x00, 0x00, ""));
	}

	@Test
	public void storeDataTakesThePan() {
		card.select();
		// The length byte 06 matches the six value bytes that follow it; dataGroupsAreChecked
		// shows the mismatching forms.
		card.ok(0x80, 0xE2, 0x00, 0x00, "010106123456789012");
	}

	@Test
	public void generateRsaKeyAnswersTheLengths() {
		byte[] lengths = card.personalise();
		// Two-byte big-endian lengths: 0x0100 = 256 modulus bytes and 0x0003 exponent bytes, which
		// match the reads in getRsaKeyReadsModulusAndExponent.
		assertEquals("01000003", ByteUtil.hexString(lengths, 0, 4));
		int privateLength = ByteUtil.getShort(lengths, 4);
		// The third length varies with the generated key, so it is only bounded to (0xF0, 0x100].
		assertTrue(privateLength > 0xF0 && privateLength <= 0x100);
	}

	@Test
	public void getRsaKeySizeAnswersTheLengthsOfThePairOnTheCard() {
		byte[] lengths = card.personalise();
		assertArrayEquals(lengths, card.ok(0x80, 0xAB, 0x00, 0x00, ""));
	}

	@Test
	public void getRsaKeyReadsModulusAndExponent() {
		card.personalise();
		// P2 00 reads the modulus and P2 01 the exponent; read fetches at most 128 bytes per
		// command, so 256 bytes take two commands.
		byte[] modulus = card.read(0xAC, 0x00, 0x00, 256);
		assertEquals(2048, new BigInteger(1, modulus).bitLength());
		assertEquals("010001", ByteUtil.hexString(card.read(0xAC, 0x00, 0x01, 3)));
	}

	@Test
	public void rsaSignatureSignsTheSha1OfTheZeroPaddedData() throws Exception {
		card.personalise();
		String collected = "0102030405".repeat(26);
		// P2 00 only collects data; P2 01 adds its data, signs, and answers the 256-byte signature
		// length, 0x0100.
		card.ok(0x80, 0xAD, 0x00, 0x00, collected);
		assertEquals("0100", ByteUtil.hexString(card.ok(0x80, 0xAD, 0x00, 0x01, "060708090A")));
		byte[] signature = card.read(0xAD, 0x01, 0x00, 256);

		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, card.read(0xAC, 0x00, 0x00, 256)), new BigInteger(1, card.read(0xAC, 0x00, 0x01, 3))));
		// Decrypting with the public key under PKCS#1 padding yields the bare 20-byte SHA-1
		// digest, with no DigestInfo around it.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		// 130 collected bytes plus 5 final bytes make 135, and one 00 pads them to 136, a multiple
		// of 8.
		byte[] padded = ByteUtil.byteArray(collected + "060708090A00");
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(padded), rsa.doFinal(signature));

		// Collection starts again after a signature: these 8 bytes are signed alone and, already a
		// multiple of 8, get no padding.
		card.ok(0x80, 0xAD, 0x00, 0x01, "0102030405060708");
		byte[] next = rsa.doFinal(card.read(0xAD, 0x01, 0x00, 256));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(ByteUtil.byteArray("0102030405060708")), next);
	}

	@Test
	public void lifeCycleStateIsChecked() {
		card.select();
		// In state 00 the key commands give 6500, and a move to 03 gives 6985.
		card.assertSw(0x6500, 0x80, 0xAA, 0x00, 0x00, "");
		card.assertSw(0x6985, 0x80, 0xF0, 0x40, 0x03, "");
		card.ok(0x80, 0xF0, 0x40, 0x01, "");
		card.assertSw(0x6985, 0x80, 0xF0, 0x40, 0x01, "");
		// State 01 without a generated key: reading lengths, reading the key and signing all give
		// 6500.
		card.assertSw(0x6500, 0x80, 0xAB, 0x00, 0x00, "");
		card.assertSw(0x6500, 0x80, 0xAC, 0x00, 0x00, "00000010");
		card.assertSw(0x6500, 0x80, 0xAD, 0x00, 0x00, "");
	}

	@Test
	public void wrongParametersAreRefused() {
		card.personalise();
		// P1 other than 40 gives 6A86; the other bad P1/P2 values below give 6B00.
		card.assertSw(0x6A86, 0x80, 0xF0, 0x41, 0x01, "");
		card.assertSw(0x6B00, 0x80, 0xF0, 0x40, 0x02, "");
		card.assertSw(0x6B00, 0x80, 0xAA, 0x01, 0x00, "");
		card.assertSw(0x6B00, 0x80, 0xAB, 0x01, 0x00, "");
		card.assertSw(0x6B00, 0x80, 0xAC, 0x01, 0x00, "00000010");
		card.assertSw(0x6B00, 0x80, 0xAC, 0x00, 0x02, "00000010");
		card.assertSw(0x6B00, 0x80, 0xAD, 0x02, 0x00, "");
		card.assertSw(0x6B00, 0x80, 0xAD, 0x00, 0x02, "");
		card.assertSw(0x6B00, 0x80, 0xAD, 0x01, 0x01, "00000010");
	}

	@Test
	public void wrongLengthsAndRangesAreRefused() {
		card.personalise();
		card.assertSw(0x6700, 0x80, 0xF0, 0x40, 0x01, "00");
		card.assertSw(0x6700, 0x80, 0xAC, 0x00, 0x00, "000010");
		// Offset 0x00F0 plus 0x0020 bytes ends at 0x110, past the 256-byte modulus.
		card.assertSw(0x6A80, 0x80, 0xAC, 0x00, 0x00, "00F00020");
		// A single 256-byte read is refused, although it stays within the modulus.
		card.assertSw(0x6A80, 0x80, 0xAC, 0x00, 0x00, "00000100");
		// Reading a signature before any is made gives 6A82.
		card.assertSw(0x6A82, 0x80, 0xAD, 0x01, 0x00, "00000010");
		String block = "00".repeat(127);
		for (int i = 0; i < 4; i++)
			card.ok(0x80, 0xAD, 0x00, 0x00, block);
		// Four 127-byte chunks (508 bytes) fit; a fifth (635 bytes) is refused.
		card.assertSw(0x6700, 0x80, 0xAD, 0x00, 0x00, block);
		// Finishing with no data signs the 508 collected bytes.
		card.ok(0x80, 0xAD, 0x00, 0x01, "");
		card.assertSw(0x6700, 0x80, 0xAD, 0x01, 0x00, "000010");
		// 0x00F8 + 0x0010 = 0x108 runs past the 256-byte signature.
		card.assertSw(0x6A80, 0x80, 0xAD, 0x01, 0x00, "00F80010");
	}

	@Test
	public void dataGroupsAreChecked() {
		card.select();
		card.assertSw(0x9301, 0x80, 0xE2, 0x00, 0x00, "010206123456789012");
		card.assertSw(0x6A80, 0x80, 0xE2, 0x00, 0x00, "0101061234");
		card.assertSw(0x6A80, 0x80, 0xE2, 0x00, 0x00, "0101");
		card.assertSw(0x6A80, 0x80, 0xE2, 0x00, 0x00, "01010512345678");
	}

	@Test
	public void unknownClassAndInstructionAreRefused() {
		card.select();
		card.assertSw(0x6E00, 0x90, 0xF2, 0x00, 0x00, "");
		card.assertSw(0x6D00, 0x80, 0x10, 0x00, 0x00, "");
		// A CLA 00 command with an unhandled INS gives 6D00, not 6E00.
		card.assertSw(0x6D00, 0x00, 0xB0, 0x00, 0x00, "");
	}

	@Test
	public void contactlessInterfaceIsRefused() {
		card.select();
		card.ok(0x80, 0xF0, 0x40, 0x01, "");
		// Switching the simulator to contactless makes key generation give 6985, though state 01
		// allows it over contact.
		card.simulator.changeProtocol("T=CL,TYPE_A,T1");
		card.assertSw(0x6985, 0x80, 0xAA, 0x00, 0x00, "");
	}
}
