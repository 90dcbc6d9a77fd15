/*
 * Stand-in for the GlobalPlatform card API's org.globalplatform.SecureChannel, which no registry
 * serves: the calls and constants that this project uses.
 */
package org.globalplatform;

import javacard.framework.APDU;
import javacard.framework.Shareable;

public interface SecureChannel extends Shareable {
	byte C_MAC = (byte) 0x01;
	byte R_MAC = (byte) 0x10;
	byte R_ENCRYPTION = (byte) 0x20;
	byte AUTHENTICATED = (byte) 0x80;

	short processSecurity(APDU apdu);

	short wrap(byte[] buffer, short offset, short length);

	short unwrap(byte[] buffer, short offset, short length);

	short decryptData(byte[] buffer, short offset, short length);

	short encryptData(byte[] buffer, short offset, short length);

	void resetSecurity();

	byte getSecurityLevel();
}
