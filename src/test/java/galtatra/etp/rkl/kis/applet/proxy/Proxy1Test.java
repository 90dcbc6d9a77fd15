/*
 * Hands Proxy1 the stub Security Domain channel through setSIO. It then checks that encryptData
 * changes a 16-byte buffer in place and decryptData restores it, each returning the length.
 */
package galtatra.etp.rkl.kis.applet.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.globalplatform.GPSystem;
import org.junit.Test;

public class Proxy1Test {
	@Test
	public void callsReachTheSecurityDomainChannel() {
		Proxy1 proxy = new Proxy1();
		proxy.setSIO(GPSystem.getSecureChannel());

		byte[] data = "0123456789ABCDEF".getBytes();
		byte[] buffer = data.clone();
		assertEquals(16, proxy.encryptData(buffer, (short) 0, (short) 16));
		assertFalse(Arrays.equals(data, buffer));
		assertEquals(16, proxy.decryptData(buffer, (short) 0, (short) 16));
		assertArrayEquals(data, buffer);
	}
}
