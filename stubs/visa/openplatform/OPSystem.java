/*
 * Stand-in for the Open Platform card API's visa.openplatform.OPSystem, which no registry serves:
 * keeps each applet's life-cycle state on the simulated card.
 */
package visa.openplatform;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javacard.framework.AID;
import javacard.framework.JCSystem;

public final class OPSystem {
	private static final Map<String, Byte> CARD_CONTENT_STATES = new HashMap<>();

	private OPSystem() {
	}

	/** Records the calling applet's life-cycle state. */
	public static boolean setCardContentState(byte state) {
		CARD_CONTENT_STATES.put(key(JCSystem.getAID()), state);
		return true;
	}

	/** The life-cycle state recorded for the applet of that AID, 0 if none was. */
	public static byte getCardContentState(AID aid) {
		return CARD_CONTENT_STATES.getOrDefault(key(aid), (byte) 0);
	}

	private static String key(AID aid) {
		byte[] bytes = new byte[16];
		return new String(bytes, 0, aid.getBytes(bytes, (short) 0), StandardCharsets.ISO_8859_1);
	}
}
