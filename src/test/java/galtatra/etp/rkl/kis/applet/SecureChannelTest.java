/*
 * Plays the terminal side of the Security Domain channel against a SimulatedCard, computing with
 * javax.crypto the same MAC the card stub uses. initializeUpdate sends the host challenge and
 * checks the card cryptogram. open then sends EXTERNAL AUTHENTICATE with a host cryptogram over
 * the card challenge followed by the host challenge. The call order matters: EXTERNAL AUTHENTICATE
 * needs a preceding INITIALIZE UPDATE, and a failed one clears it. After that, secured appends
 * C-MACs to CLA 84 commands, and checkRmac verifies and strips the R-MAC.
 */
package galtatra.etp.rkl.kis.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.licel.jcardsim.utils.ByteUtil;

/** The terminal's side of the Security Domain's channel, computed here with javax.crypto. */
public class SecureChannelTest {
	/**
	 * The same two-key triple-DES key as the card stub: bytes 0-7 are K1 and bytes 8-15 are K2.
	 */
	private static final byte[] KEY = ByteUtil.byteArray("404142434445464748494A4B4C4D4E4F");
	private static final byte[] HOST_CHALLENGE = ByteUtil.byteArray("1122334455667788");

	private final SimulatedCard card = new SimulatedCard();

	/** ISO/IEC 9797-1 MAC algorithm 3, padding method 2, zero ICV. */
	private static byte[] mac(byte[]... parts) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] part : parts)
			data.write(part);
		// For example, a 5-byte header plus 9 data bytes gives 14 bytes; 80 makes 15 and one zero
		// makes 16.
		data.write(0x80);
		while (data.size() % 8 != 0)
			data.write(0);
		// Single-DES CBC with K1 and a zero IV over all blocks; only the last block is then
		// decrypted with K2 and encrypted again with K1.
		Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
		byte[] chained = des.doFinal(data.toByteArray());
		Cipher last = Cipher.getInstance("DES/ECB/NoPadding");
		last.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, 8, 8, "DES"));
		byte[] block = last.doFinal(chained, chained.length - 8, 8);
		last.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, 0, 8, "DES"));
		return last.doFinal(block);
	}

	/** A command with CLA 84: its data followed by its C-MAC. */
	private String secured(int ins, int p1, int p2, String dataHex) throws Exception {
		byte[] data = ByteUtil.byteArray(dataHex);
		// Lc counts the 8 MAC bytes too, and the MAC covers this CLA 84 header; with 9 data bytes,
		// Lc is 0x11.
		byte[] header = { (byte) 0x84, (byte) ins, (byte) p1, (byte) p2, (byte) (data.length + 8) };
		return dataHex + ByteUtil.hexString(mac(header, data));
	}

	/** Response data less its R-MAC, once the R-MAC is checked. */
	private static byte[] checkRmac(byte[] response) throws Exception {
		// The R-MAC is the last 8 bytes and covers only the response data before it.
		byte[] data = Arrays.copyOf(response, response.length - 8);
		assertArrayEquals(mac(data), Arrays.copyOfRange(response, data.length, response.length));
		return data;
	}

	/** INITIALIZE UPDATE; returns the card challenge once the card cryptogram is checked. */
	private byte[] initializeUpdate() throws Exception {
		byte[] answer = card.ok(0x80, 0x50, 0x00, 0x00, ByteUtil.hexString(HOST_CHALLENGE));
		byte[] cardChallenge = Arrays.copyOf(answer, 8);
		// Card cryptogram = MAC(host challenge || card challenge).
		assertArrayEquals(mac(HOST_CHALLENGE, cardChallenge), Arrays.copyOfRange(answer, 8, 16));
		return cardChallenge;
	}

	private int externalAuthenticate(int level, byte[] hostCryptogram) throws Exception {
		return card.send(0x84, 0x82, level, 0x00, secured(0x82, level, 0, ByteUtil.hexString(hostCryptogram))).getSW();
	}

	private void open(int level) throws Exception {
		// The host cryptogram takes the challenges in the reverse order. Level 0x11 asks for C-MAC
		// and R-MAC; 0x01 asks for C-MAC only.
		assertEquals(0x9000, externalAuthenticate(level, mac(initializeUpdate(), HOST_CHALLENGE)));
	}

	@Test
	public void securedCommandsCarryCmacAndAnswerWithRmac() throws Exception {
		byte[] lengths = card.personalise();
		open(0x11);
		card.ok(0x84, 0xF0, 0x40, 0x03, secured(0xF0, 0x40, 3, ""));
		assertArrayEquals(lengths, checkRmac(card.ok(0x84, 0xAB, 0x00, 0x00, secured(0xAB, 0, 0, ""))));
		// Every command now needs its C-MAC, and every answer carries an R-MAC.
		assertEquals("0100", ByteUtil.hexString(checkRmac(card.ok(0x84, 0xAD, 0x00, 0x01, secured(0xAD, 0, 1, "0102")))));
		assertEquals(0x80, checkRmac(card.ok(0x84, 0xAD, 0x01, 0x00, secured(0xAD, 1, 0, "00000080"))).length);
	}

	@Test
	public void channelErrorsAreRefused() throws Exception {
		card.select();
		// EXTERNAL AUTHENTICATE without a preceding INITIALIZE UPDATE gives 6985.
		assertEquals(0x6985, externalAuthenticate(0x01, new byte[8]));
		initializeUpdate();
		// A wrong cryptogram gives 6982 and clears the challenge, so retrying gives 6985.
		assertEquals(0x6982, externalAuthenticate(0x01, new byte[8]));
		assertEquals(0x6985, externalAuthenticate(0x01, new byte[8]));

		open(0x01);
		// With C-MAC required, a plain CLA 80 command gives 6982.
		card.assertSw(0x6982, 0x80, 0xE2, 0x00, 0x00, "010106123456789012");
		// 18 data digits plus 16 MAC digits are 34; the two extra zero bytes shift the last eight
		// bytes, which the card takes as the MAC.
		String badMac = secured(0xE2, 0, 0, "010106123456789012").substring(0, 34) + "0000";
		card.assertSw(0x6982, 0x84, 0xE2, 0x00, 0x00, badMac);
		// A bad C-MAC does not close the session, so the correctly MACed command still succeeds.
		card.ok(0x84, 0xE2, 0x00, 0x00, secured(0xE2, 0, 0, "010106123456789012"));
	}
}
