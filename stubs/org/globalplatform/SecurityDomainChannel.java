/*
 * Stand-in for the card Security Domain's secure channel, which the GlobalPlatform card hands out
 * through GPSystem.getSecureChannel(): session opening by INITIALIZE UPDATE and EXTERNAL
 * AUTHENTICATE, C-MAC and R-MAC, all with one two-key triple-DES key K (the GlobalPlatform test key)
 * and MAC = ISO/IEC 9797-1 MAC algorithm 3, padding method 2, zero ICV.
 */
package org.globalplatform;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;
import javacard.security.DESKey;
import javacard.security.KeyBuilder;
import javacard.security.RandomData;
import javacard.security.Signature;
import javacardx.crypto.Cipher;

public class SecurityDomainChannel implements SecureChannel {
	private static final byte[] KEY = { 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B,
			0x4C, 0x4D, 0x4E, 0x4F };
	private static final short MAC_LENGTH = 8;
	private static final short HEADER_LENGTH = 5;
	private static final byte SECURE_MESSAGING = 0x04;

	private final DESKey key = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
	private final Signature mac = Signature.getInstance(Signature.ALG_DES_MAC8_ISO9797_1_M2_ALG3, false);
	private final Cipher cipher = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);
	private final RandomData random = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);

	/** host challenge || card challenge || host challenge, so that both orders can be MACed in place */
	private final byte[] challenges = new byte[24];
	private final byte[] expected = new byte[MAC_LENGTH];
	private boolean challenged;
	private byte level;

	SecurityDomainChannel() {
		key.setKey(KEY, (short) 0);
	}

	public short processSecurity(APDU apdu) {
		byte[] buf = apdu.getBuffer();
		switch (buf[ISO7816.OFFSET_INS]) {
		case 0x50: // INITIALIZE UPDATE
			resetSecurity();
			apdu.setIncomingAndReceive();
			Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, challenges, (short) 0, MAC_LENGTH);
			Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, challenges, (short) 16, MAC_LENGTH);
			random.generateData(challenges, MAC_LENGTH, MAC_LENGTH);
			Util.arrayCopyNonAtomic(challenges, MAC_LENGTH, buf, ISO7816.OFFSET_CDATA, MAC_LENGTH);
			// The answer holds only the card challenge and cryptogram (16 bytes) and uses the
			// static key. A GlobalPlatform Security Domain also returns key diversification data
			// and key information, and uses derived session keys.
			sign(challenges, (short) 0, (short) 16, buf, (short) (ISO7816.OFFSET_CDATA + MAC_LENGTH));
			challenged = true;
			return 16;

		case (byte) 0x82: // EXTERNAL AUTHENTICATE
			if (!challenged)
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			byte requested = buf[ISO7816.OFFSET_P1];
			if ((requested & ~(C_MAC | R_MAC)) != 0)
				ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
			short len = (short) (ISO7816.OFFSET_CDATA + apdu.setIncomingAndReceive());
			sign(challenges, MAC_LENGTH, (short) 16, expected, (short) 0);
			if (!macMatches(buf, (short) 0, len)
					|| Util.arrayCompare(buf, ISO7816.OFFSET_CDATA, expected, (short) 0, MAC_LENGTH) != 0) {
				resetSecurity();
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			}
			challenged = false;
			level = (byte) (requested | AUTHENTICATED);
			return 0;

		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
			return 0;
		}
	}

	public short unwrap(byte[] buffer, short offset, short length) {
		if ((buffer[offset] & SECURE_MESSAGING) == 0) {
			if ((level & C_MAC) != 0)
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			return length;
		}
		if (!macMatches(buffer, offset, length))
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		buffer[offset] &= ~SECURE_MESSAGING;
		buffer[(short) (offset + ISO7816.OFFSET_LC)] -= MAC_LENGTH;
		return (short) (length - MAC_LENGTH);
	}

	public short wrap(byte[] buffer, short offset, short length) {
		if ((level & R_MAC) == 0)
			return length;
		// This stub's R-MAC covers only the response data, with the static key and no chaining. A
		// GlobalPlatform R-MAC also covers the command and chains across the session.
		sign(buffer, offset, length, buffer, (short) (offset + length));
		return (short) (length + MAC_LENGTH);
	}

	public short encryptData(byte[] buffer, short offset, short length) {
		return crypt(Cipher.MODE_ENCRYPT, buffer, offset, length);
	}

	public short decryptData(byte[] buffer, short offset, short length) {
		return crypt(Cipher.MODE_DECRYPT, buffer, offset, length);
	}

	public void resetSecurity() {
		challenged = false;
		level = 0;
	}

	public byte getSecurityLevel() {
		return level;
	}

	/** Whether the command (header, data, MAC) in buffer[offset, offset + length) ends with its MAC. */
	private boolean macMatches(byte[] buffer, short offset, short length) {
		if (length < (short) (HEADER_LENGTH + MAC_LENGTH))
			return false;
		short dataLength = (short) (length - MAC_LENGTH);
		mac.init(key, Signature.MODE_VERIFY);
		return mac.verify(buffer, offset, dataLength, buffer, (short) (offset + dataLength), MAC_LENGTH);
	}

	private void sign(byte[] in, short inOffset, short length, byte[] out, short outOffset) {
		mac.init(key, Signature.MODE_SIGN);
		mac.sign(in, inOffset, length, out, outOffset);
	}

	private short crypt(byte mode, byte[] buffer, short offset, short length) {
		if (length % 8 != 0)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		cipher.init(key, mode);
		cipher.doFinal(buffer, offset, length, buffer, offset);
		return length;
	}
}
