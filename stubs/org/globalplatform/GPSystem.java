/*
 * Stand-in for the GlobalPlatform card API's org.globalplatform.GPSystem, which no registry serves:
 * hands out the card Security Domain's secure channel.
 */
package org.globalplatform;

public final class GPSystem {
	private static final SecurityDomainChannel SECURITY_DOMAIN_CHANNEL = new SecurityDomainChannel();

	private GPSystem() {
	}

	/** The Security Domain's channel, with no session open: the applet asks at every SELECT. */
	public static SecureChannel getSecureChannel() {
		SECURITY_DOMAIN_CHANNEL.resetSecurity();
		return SECURITY_DOMAIN_CHANNEL;
	}
}
