/*
 * Implements a Java Card applet that sets up a GlobalPlatform secure channel, records a state
 * byte, stores a 6-byte PAN, generates a 2048-bit RSA key pair and signs data with it. process
 * masks the secure-messaging bit out of CLA and dispatches on INS; the state byte kept in
 * ProtectedEEPROM decides which commands may run. processSelect fetches the secure channel and
 * resets the session counters. Command data then passes through unwrapIncomingData, and most
 * responses go out through wrapAndSendData. Keys and signatures are too long for one response, so
 * clients read them back in chunks by giving a 2-byte offset and a 2-byte length.
 */
package galtatra.etp.rkl.kis.applet;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.KeyPair;
import javacard.security.MessageDigest;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

import javacardx.crypto.Cipher;

import org.globalplatform.GPSystem;
import org.globalplatform.SecureChannel;

import visa.openplatform.OPSystem;

public class KeyInjectionApplet extends Applet {
	static final byte FCI_TEMPLATE = (byte) 0x6f;
	static final byte AID_Tag = (byte) 0x84;
	static final byte Proprietary_Data_Template = (byte) 0xa5;

	private static final byte BITS_IN_BYTE = 8;

	private static final short CPLC_LENGTH = 4;

	private static final short DES2_SIZE_IN_BITS = 128;
	private static final short DES2_LENGTH = (short) (DES2_SIZE_IN_BITS / BITS_IN_BYTE);
	private static final short RSA_SIZE_IN_BITS = 2048;
	/**
	 * 2048 / 8 = 256 bytes, which is the modulus and signature length for this key size.
	 */
	private static final short RSA_LENGTH = (short) (RSA_SIZE_IN_BITS / BITS_IN_BYTE);

	private SecureChannel AppSecureChannel;

	private byte[] PAN;

	/**
	 * SignatureBuffer first accumulates message bytes across several commands and is then
	 * overwritten by the signature. SignatureBufferCurrentOffset[0] is its fill level and the read
	 * bound for apduGetSignature.
	 */
	MessageDigest SignatureDigest;
	private byte[] SignatureBuffer;
	private short[] SignatureBufferCurrentOffset;

	private Cipher RsaCipherPkcs;
	private KeyPair PermanentRsaPair;
	private byte[] rsaKeyBuffer;
	private byte[] workingBuffer;
	/**
	 * workingBufferLength[1] holds the digest length after a signature is made and signals that
	 * the next collection starts fresh. apduGetRsaKey checks workingBufferLength[0] before reading
	 * workingBuffer.
	 */
	private short[] workingBufferLength;

	/**
	 * Holds the state byte in which bit 0x01 enables key generation, bit 0x02 enables key reads
	 * and signing, and a set top bit blocks SELECT, set status and store data.
	 */
	ProtectedEEPROM EEPROM = new ProtectedEEPROM();

	protected KeyInjectionApplet(byte[] buffer, short offset, byte length) {
		PAN = new byte[6];

		SignatureDigest = MessageDigest.getInstance(MessageDigest.ALG_SHA, false);
		// The 512-byte capacity caps the message that can be collected for one signature; the
		// check before each append enforces it.
		SignatureBuffer = JCSystem.makeTransientByteArray((short) 512, JCSystem.CLEAR_ON_DESELECT);
		SignatureBufferCurrentOffset = JCSystem.makeTransientShortArray((short) 1, JCSystem.CLEAR_ON_DESELECT);

		RsaCipherPkcs = Cipher.getInstance(Cipher.ALG_RSA_PKCS1, false);
		// The pair is uninitialized until genKeyPair runs, so isInitialized checks on its keys
		// fail before key generation.
		PermanentRsaPair = new KeyPair(KeyPair.ALG_RSA, RSA_SIZE_IN_BITS);
		rsaKeyBuffer = JCSystem.makeTransientByteArray((short) 512, JCSystem.CLEAR_ON_DESELECT);
		workingBuffer = JCSystem.makeTransientByteArray((short) 1024, JCSystem.CLEAR_ON_DESELECT);
		workingBufferLength = JCSystem.makeTransientShortArray((short) 2, JCSystem.CLEAR_ON_DESELECT);

		// The install parameters begin with the AID length byte, followed by the AID bytes.
		register(buffer, (short) (offset + 1), buffer[offset]);
	}

	public static void install(byte bArray[], short bOffset, byte bLength) {
		new KeyInjectionApplet(bArray, bOffset, bLength);
	}

	public void process(APDU apdu) {
		byte appState = EEPROM.GetByte(EEPROM.AppState);
		if ((appState & 0x0f) < 0)
			ISOException.throwIt((short) 0x6500); // card is in error mode

		byte[] buffer = apdu.getBuffer();
		// Clearing bit 0x04 lets 0x84 (wrapped) match the 0x80 cases and 0x04 match the 0x00 case;
		// handlers that care re-read the raw CLA.
		byte cla = (byte) (buffer[ISO7816.OFFSET_CLA] & (~0x04));
		byte ins = buffer[ISO7816.OFFSET_INS];

		switch (cla) {

		case ISO7816.CLA_ISO7816:

			switch (ins) {
			case ISO7816.INS_SELECT:
				// As a sign-extended byte, ~0x7f keeps only the top bit, so this rejects any state
				// byte whose bit 0x80 is set.
				if ((appState & ~0x7f) != 0)
					ISOException.throwIt((short) 0x6283); // card is alive

				processSelect(apdu);
				break;
			default:
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
				break;
			}
			break;

		case (byte) 0x80:
			switch (ins) {
			case (byte) 0xf2: // get status
				apduGetStatus(apdu);
				break;

			case (byte) 0xf0: // set status
				if ((appState & ~0x7f) != 0)
					ISOException.throwIt((short) 0x6283); // card is alive
				apduSetStatus(apdu);
				break;

			case (byte) 0x50: // initialize update
				apduInitializeUpdate(apdu);
				break;

			case ISO7816.INS_EXTERNAL_AUTHENTICATE:
				apduExternalAuthenticate(apdu);
				break;

			case (byte) 0xe2: // store data
				if ((appState & ~0x7f) != 0)
					ISOException.throwIt((short) 0x6283); // card is alive
				apduStoreData(apdu);
				break;

			case (byte) 0xaa:
				// Key generation needs state bit 0x01, while key reads and signing need bit 0x02,
				// which only set status P2=3 sets.
				CheckAppState(appState, (byte) 0x01);
				CheckMediaInterface();
				apduGenerateRsaKey(apdu);
				break;
			case (byte) 0xab:
				CheckAppState(appState, (byte) 0x02);
				CheckMediaInterface();
				apduGetRsaKeySize(apdu);
				break;
			case (byte) 0xac:
				CheckAppState(appState, (byte) 0x02);
				CheckMediaInterface();
				apduGetRsaKey(apdu);
				break;
			case (byte) 0xad:
				CheckAppState(appState, (byte) 0x02);
				CheckMediaInterface();
				apduRsaSignature(apdu);
				break;

			default:
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
				break;
			}
			break;

		default:
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		}
	}

	public boolean select() {
		if ((EEPROM.GetByte(EEPROM.AppState) & 0) != 0) {
			if (null != AppSecureChannel) {
				AppSecureChannel.resetSecurity();
				AppSecureChannel = null;
			}
		}
		return true;
	}

	public void deselect() {
		if ((EEPROM.GetByte(EEPROM.AppState) & 0) != 0) {
			if (null != AppSecureChannel) {
				AppSecureChannel.resetSecurity();
				AppSecureChannel = null;
			}
		}
	}

	/**
	 * If the channel's security level has either of the two low bits set, Lc must be nonzero and
	 * the whole APDU is unwrapped in place. Otherwise plain data is received only when Lc is
	 * nonzero. It returns the data length, 0 when there is none, and relies on AppSecureChannel
	 * having been set by processSelect.
	 */
	private final short unwrapIncomingData(APDU apdu) {
		short bytesLeft = AppSecureChannel.getSecurityLevel();
		short dataLength = 0;

		byte[] buf = apdu.getBuffer();

		if ((bytesLeft & 0x03) != 0) {
			if (buf[ISO7816.OFFSET_LC] == 0)
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

			bytesLeft = apdu.setIncomingAndReceive();
			// unwrap returns the length of the APDU including its 5-byte header, so subtracting
			// OFFSET_CDATA leaves the length of the data alone.
			dataLength = (short) (AppSecureChannel.unwrap(buf, (short) 0, (short) (ISO7816.OFFSET_CDATA + bytesLeft))
					- ISO7816.OFFSET_CDATA);
		} else if (buf[ISO7816.OFFSET_LC] != 0)
			dataLength = apdu.setIncomingAndReceive();

		return dataLength;
	}

	private final short wrapAndSendData(APDU apdu, short offset, short length) {
		byte buf[] = apdu.getBuffer();

		// The response is wrapped only when response MAC or encryption is active; otherwise it is
		// sent unchanged.
		if ((AppSecureChannel.getSecurityLevel() & (SecureChannel.R_MAC | SecureChannel.R_ENCRYPTION)) != 0)
			length = AppSecureChannel.wrap(buf, offset, length);

		apdu.setOutgoingAndSend(offset, length);
		return length;
	}

	void processSelect(APDU apdu) {
		if (!selectingApplet())
			ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);

		// Resets the collection and signature counters so a new session cannot read data left from
		// the previous one.
		ClearVars();

		AppSecureChannel = GPSystem.getSecureChannel();

		// Consumes the SELECT data so the buffer can be overwritten with the FCI response.
		apdu.setIncomingAndReceive();

		byte[] buf = apdu.getBuffer();

		int offset = ISO7816.OFFSET_CDATA;
		// The AID is written 4 bytes past the data start to leave room for the 6F and 84 tags and
		// their lengths. For an 8-byte AID the response is 6F 0C 84 08, then the AID, then A5 00,
		// which is 14 bytes (6 + aidSize).
		short aidSize = JCSystem.getAID().getBytes(buf, (short) (offset + 4));

		buf[offset] = FCI_TEMPLATE;
		buf[++offset] = (byte) (4 + aidSize);

		buf[++offset] = AID_Tag;
		buf[++offset] = (byte) aidSize;
		offset += aidSize + 1;

		buf[offset] = Proprietary_Data_Template;
		buf[++offset] = 0;

		apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) (6 + aidSize));
	}

	void apduInitializeUpdate(APDU apdu) {
		// The secure channel parses the command itself; a nonzero result is the length of the
		// response it has left at OFFSET_CDATA.
		short len = AppSecureChannel.processSecurity(apdu);
		if (len != 0)
			apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
	}

	void apduExternalAuthenticate(APDU apdu) {
		short len = AppSecureChannel.processSecurity(apdu);
		if (len != 0)
			apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
	}

	void apduGetStatus(APDU apdu) {
		byte[] buf = apdu.getBuffer();

		// The raw CLA is checked here because process masked bit 0x04 only in its local copy.
		if (buf[ISO7816.OFFSET_CLA] == (byte) 0x84)
			unwrapIncomingData(apdu);

		buf[ISO7816.OFFSET_CDATA] = EEPROM.GetByte(EEPROM.AppState);
		apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) 1);
	}

	void apduSetStatus(APDU apdu) {
		byte[] buf = apdu.getBuffer();

		// The command must carry P1 0x40 and no data after unwrapping.
		if (buf[ISO7816.OFFSET_P1] != 0x40)
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);

		if (unwrapIncomingData(apdu) != 0)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		byte appState = EEPROM.GetByte(EEPROM.AppState);
		switch (buf[ISO7816.OFFSET_P2]) {
		// P2 0x01 is accepted only from state 0 and sets bit 0x01, which enables key generation.
		case 0x01:
			if (appState != 0)
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

			OPSystem.setCardContentState((byte) 0x0F);
			EEPROM.SetByte(EEPROM.AppState, (byte) (appState | 0x01));
			break;

		case 0x03:
			// P2 0x03 requires a generated key pair and sets bits 0x01 and 0x02, which enables key
			// reads and signing.
			if (!PermanentRsaPair.getPublic().isInitialized())
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

			OPSystem.setCardContentState((byte) 0x0F);
			EEPROM.SetByte(EEPROM.AppState, (byte) (appState | 0x01 | 0x02));
			break;

		default:
			ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}
	}

	private void apduStoreData(APDU apdu) {
		// The data is a sequence of records, each a 2-byte tag, a 1-byte length and a value. For
		// example, 01 01 06 followed by six bytes gives dgLen 6 and consumes 9 bytes.
		short dataLength = unwrapIncomingData(apdu);

		byte[] buf = apdu.getBuffer();

		byte[] src = buf;
		short srcOff = ISO7816.OFFSET_CDATA;
		short srcLen = dataLength;

		while (srcLen > 0) {
			short dgLen = retrieveNextDG(src, srcOff, srcLen);
			short consumed = (short) (3 + dgLen);

			// Only tag 0x0101 with exactly 6 value bytes is accepted and copied into PAN; any
			// other tag aborts the whole command.
			switch (Util.getShort(src, srcOff)) {
			case 0x0101:
				if (dgLen != 6)
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);

				Util.arrayCopyNonAtomic(src, (short) (srcOff + 2 + 1), PAN, (short) 0, dgLen);
				break;

			default:
				ISOException.throwIt((short) 0x9301); // Invalid DG
			}

			srcLen -= consumed;
			srcOff += consumed;
		}
	}

	/**
	 * Checks that the 3-byte header and the full value fit in the remaining length, then returns
	 * the value length, which is between 0 and 255.
	 */
	private short retrieveNextDG(byte[] buf, short offset, short length) {
		if (length < 3)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA); // Corrupted DG

		short dgSize = (short) (buf[(short) (offset + 2)] & 0xff);

		if (length < (short) (3 + dgSize))
			ISOException.throwIt(ISO7816.SW_WRONG_DATA); // Corrupted DG

		return dgSize;
	}

	private void apduGenerateRsaKey(APDU apdu) {
		unwrapIncomingData(apdu);

		byte[] buf = apdu.getBuffer();
		short len = 0;
		switch (buf[ISO7816.OFFSET_P1]) {
		case 0x00:
			len = GeneratePermanentRsaKey(apdu);
			break;

		default:
			ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}
		wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, len);
	}

	private void apduRsaSignature(APDU apdu) {
		unwrapIncomingData(apdu);

		byte[] buf = apdu.getBuffer();
		short len = 0;
		switch (buf[ISO7816.OFFSET_P1]) {
		case 0x00:
			len = apduGenerateRsaSignature(apdu);
			break;

		case 0x01:
			len = apduGetSignature(apdu);
			break;

		default:
			ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}

		wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, len);
	}

	private void apduGetRsaKeySize(APDU apdu) {
		unwrapIncomingData(apdu);

		byte[] buf = apdu.getBuffer();
		short len = 0;
		switch (buf[ISO7816.OFFSET_P1]) {
		case 0x00:
			len = GetPermanentRsaKeySize(apdu);
			break;

		default:
			ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}

		wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, len);
	}

	/**
	 * P2 0 only appends data. P2 1 appends, zero-pads to a multiple of 8, takes a SHA-1 digest and
	 * RSA-encrypts it with the private key. It returns 2 after signing, with the signature length
	 * at OFFSET_CDATA, and 0 otherwise.
	 */
	private short apduGenerateRsaSignature(APDU apdu) {
		if (!PermanentRsaPair.getPrivate().isInitialized())
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);

		byte[] buf = apdu.getBuffer();
		short len = 0;

		if (buf[ISO7816.OFFSET_CLA] == (byte) 0x84)
			len = unwrapIncomingData(apdu);
		else
			len = (short) (buf[ISO7816.OFFSET_LC] & 0xff);

		if (workingBufferLength[1] != 0) { // the buffer holds the last signature: start a new collection
			SignatureBufferCurrentOffset[0] = 0;
			workingBufferLength[1] = 0;
		}

		if (len > 0) {
			// The sum is compared as a short against the 512-byte capacity, so a message cannot
			// overflow the buffer.
			if ((short) (SignatureBufferCurrentOffset[0] + len) > (short) SignatureBuffer.length)
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, SignatureBuffer, SignatureBufferCurrentOffset[0], len);
			SignatureBufferCurrentOffset[0] += len;
		}

		len = 0;

		switch (buf[ISO7816.OFFSET_P2]) {
		case 0x00:
			break;

		case 0x01:
			// pad the collected data with zeros up to a multiple of 8 bytes
			byte r = (byte) ((0 - SignatureBufferCurrentOffset[0]) & (BITS_IN_BYTE - 1));
			// (BITS_IN_BYTE - 1) is used as the mask 7. For example, at offset 13, (0 - 13) & 7 =
			// 3, so three zeros pad the data to 16; at offset 16, r is 0 and nothing is added.
			if (r != 0) {
				Util.arrayFillNonAtomic(SignatureBuffer, SignatureBufferCurrentOffset[0], r, (byte) 0);
				SignatureBufferCurrentOffset[0] += r;
			}

			r = 0;

			RSAPrivateKey key = (RSAPrivateKey) PermanentRsaPair.getPrivate();

			try {
				// SHA-1 produces a 20-byte digest in workingBuffer; storing its length also marks
				// that SignatureBuffer will hold a signature.
				workingBufferLength[1] = SignatureDigest.doFinal(SignatureBuffer, (short) 0,
						SignatureBufferCurrentOffset[0], workingBuffer, (short) 0);
			} catch (CryptoException e) {
				// The status word is SW_UNKNOWN plus the CryptoException reason code.
				ISOException.throwIt((short) (ISO7816.SW_UNKNOWN + e.getReason()));
			}
			try {
				// PKCS#1 encryption with the private key over the bare digest yields the 256-byte
				// signature. That signature replaces the collected data, and the fill offset
				// becomes its length.
				RsaCipherPkcs.init(key, Cipher.MODE_ENCRYPT);
				SignatureBufferCurrentOffset[0] = RsaCipherPkcs.doFinal(workingBuffer, (short) 0, workingBufferLength[1],
						SignatureBuffer, (short) 0);
				Util.setShort(buf, ISO7816.OFFSET_CDATA, SignatureBufferCurrentOffset[0]); // Data length
				len += 2;
			} catch (CryptoException e) {
				ISOException.throwIt((short) (ISO7816.SW_UNKNOWN + e.getReason()));
			}

			break;

		default:
			ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}

		return len;
	}

	/**
	 * Replaces any previous key pair with a new one. The response is 6 bytes: the 2-byte lengths
	 * of the modulus, the public exponent and the private exponent. Each value is read into
	 * rsaKeyBuffer only to obtain its length.
	 */
	private short GeneratePermanentRsaKey(APDU apdu) {
		byte[] buf = apdu.getBuffer();
		short offset = 0;

		PermanentRsaPair.genKeyPair();
		RSAPublicKey pub = (RSAPublicKey) PermanentRsaPair.getPublic();
		RSAPrivateKey priv = (RSAPrivateKey) PermanentRsaPair.getPrivate();

		// MODULUS PART
		Util.setShort(buf, (short) (ISO7816.OFFSET_CDATA + offset), pub.getModulus(rsaKeyBuffer, (short) 0));
		offset += 2;

		// PUBLIC EXPONENT
		Util.setShort(buf, (short) (ISO7816.OFFSET_CDATA + offset), pub.getExponent(rsaKeyBuffer, (short) 0));
		offset += 2;

		// PRIVATE EXPONENT
		Util.setShort(buf, (short) (ISO7816.OFFSET_CDATA + offset),
				priv.getExponent(rsaKeyBuffer, (short) 0));
		offset += 2;

		return offset;
	}

	/**
	 * Uses the same 6-byte layout as GeneratePermanentRsaKey, but reports the lengths of the
	 * existing pair without generating a new one.
	 */
	private short GetPermanentRsaKeySize(APDU apdu) {
		byte[] buf = apdu.getBuffer();
		short offset = 0;

		RSAPublicKey pub = (RSAPublicKey) PermanentRsaPair.getPublic();
		RSAPrivateKey priv = (RSAPrivateKey) PermanentRsaPair.getPrivate();

		// MODULUS PART
		Util.setShort(buf, (short) (ISO7816.OFFSET_CDATA + offset), pub.getModulus(rsaKeyBuffer, (short) 0));
		offset += 2;

		// PUBLIC EXPONENT
		Util.setShort(buf, (short) (ISO7816.OFFSET_CDATA + offset), pub.getExponent(rsaKeyBuffer, (short) 0));
		offset += 2;

		// PRIVATE EXPONENT
		Util.setShort(buf, (short) (ISO7816.OFFSET_CDATA + offset),
				priv.getExponent(rsaKeyBuffer, (short) 0));
		offset += 2;

		return offset;
	}

	/**
	 * Requires exactly 4 data bytes, a 2-byte offset and a 2-byte length. P1 must be 0, and P2
	 * selects the modulus (0) or the public exponent (1).
	 */
	private void apduGetRsaKey(APDU apdu) {
		short len = unwrapIncomingData(apdu);
		// make all regular case checks
		byte[] buf = apdu.getBuffer();
		if (len != 4)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		KeyPair pair = null;
		switch (buf[ISO7816.OFFSET_P1]) {
		case 0:
			pair = PermanentRsaPair;
			break;

		default:
			ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}

		byte[] dataBuffer = null;
		short dataBufferLength = 0;

		RSAPublicKey key = (RSAPublicKey) pair.getPublic();
		switch (buf[ISO7816.OFFSET_P2]) {
		case 0x00:
			if (!key.isInitialized())
				ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
			dataBufferLength = key.getModulus(rsaKeyBuffer, (short) 0);
			dataBuffer = rsaKeyBuffer;
			break;

		case 0x01:
			if (!key.isInitialized())
				ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
			dataBufferLength = key.getExponent(rsaKeyBuffer, (short) 0);
			dataBuffer = rsaKeyBuffer;
			break;

		case 0x02:
			if (buf[ISO7816.OFFSET_P1] != 0x02)
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
			if (workingBufferLength[0] == 0)
				ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
			dataBufferLength = workingBufferLength[0];
			dataBuffer = workingBuffer;
			break;

		default:
			ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}

		short offset = Util.getShort(buf, ISO7816.OFFSET_CDATA);
		short length = Util.getShort(buf, (short) (ISO7816.OFFSET_CDATA + 2));

		// A chunk can be at most 255 bytes, so a 256-byte modulus takes two reads: offset 0 with
		// length 255, then offset 255 with length 1.
		if (length > 0xff || (short) (offset + length) > dataBufferLength)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA); // requested range out of bounds

		Util.arrayCopyNonAtomic(dataBuffer, offset, buf, ISO7816.OFFSET_CDATA, length);

		wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, length);
	}

	/**
	 * Uses the same 4-byte offset and length request as apduGetRsaKey, with P2 fixed at 0. The
	 * bound is the current fill level of SignatureBuffer, which after signing is the signature
	 * length.
	 */
	private short apduGetSignature(APDU apdu) {
		byte[] buf = apdu.getBuffer();

		short len = 0;

		if (buf[ISO7816.OFFSET_CLA] == (byte) 0x84)
			len = unwrapIncomingData(apdu);
		else
			len = (short) (buf[ISO7816.OFFSET_LC] & 0xff);

		if (len != 4)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		switch (buf[ISO7816.OFFSET_P2]) {
		case 0x00:
			break;

		default:
			ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}

		// A fill level of zero means nothing has been collected or signed in this session.
		if (SignatureBufferCurrentOffset[0] == 0)
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);

		short offset = Util.getShort(buf, ISO7816.OFFSET_CDATA);
		short length = Util.getShort(buf, (short) (ISO7816.OFFSET_CDATA + 2));

		if (length > 0xff || (short) (offset + length) > SignatureBufferCurrentOffset[0])
			ISOException.throwIt(ISO7816.SW_WRONG_DATA); // requested range out of bounds

		Util.arrayCopyNonAtomic(SignatureBuffer, offset, buf, ISO7816.OFFSET_CDATA, length);
		return length;
	}

	/**
	 * Resets only the counters; stale bytes in the transient buffers become unreachable because
	 * every read is bounded by these counters.
	 */
	private void ClearVars() {
		SignatureBufferCurrentOffset[0] = 0;
		workingBufferLength[0] = 0;
		workingBufferLength[1] = 0;
	}

	private void CheckMediaInterface() {
		// Keeps only the upper nibble of the protocol byte and allows only the media values 0 and
		// 0xA0.
		byte protoAndIface = (byte) (APDU.getProtocol() & ~0x0f);
		if (protoAndIface != 0 && protoAndIface != (byte) 0xa0)
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	}

	private void CheckAppState(byte from, byte to) {
		if ((from & ~0x7f) != 0)
			ISOException.throwIt((short) 0x6283); // card is alive

		// Throws unless at least one bit of the state byte matches the required mask.
		if ((from & to) == 0)
			ISOException.throwIt((short) 0x6500); // operation can't be performed in the appropriate state
	}
}
