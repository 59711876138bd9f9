/*
 * Checks Authenticator's HMAC digests against known test vectors, that the 12-byte SNMP digest is
 * their prefix, and what its main method prints.
 */
package ca.telsatra.snmp.Core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class AuthenticatorTest {

	static String hex(byte[] b) {
		// Pads to two hex digits per byte, so leading zero bytes are kept.
		return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
	}

	// RFC 2202 test case 1
	@Test
	public void digestsMatchTheRfc2202Vectors() {
		byte[] key = new byte[20];
		Arrays.fill(key, (byte) 0x0b);
		// MD5 takes the first 16 key bytes and SHA-1 all 20; doSnmpDigest keeps the first 12 bytes
		// of the full digest.
		Authenticator md5 = new Authenticator("MD5", Arrays.copyOf(key, 16));
		assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hex(md5.doFinal("Hi There".getBytes())));
		assertEquals("9294727a3638bb1c13f48ef8", hex(md5.doSnmpDigest("Hi There".getBytes())));
		Authenticator sha = new Authenticator("SHA-1", key);
		assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", hex(sha.doFinal("Hi There".getBytes())));
		assertEquals("b617318655057264e28bc0b6", hex(sha.doSnmpDigest("Hi There".getBytes())));
	}

	@Test
	public void mainPrintsBothDigestsOfItsArgument() {
		PrintStream stdout = System.out;
		// stdout is captured and restored in finally, so a failure in main does not leave it
		// redirected.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			Authenticator.main(new String[] {"message"});
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\n");
		assertEquals("digest length : 20", lines[0]);
		assertEquals(20, lines[1].trim().split(" ").length);
		assertEquals("digest length : 12", lines[2]);
		assertTrue(lines[1].startsWith(lines[3]));
	}
}
