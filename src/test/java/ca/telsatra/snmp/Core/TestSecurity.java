/*
 * Answers every SecurityInterface lookup from constants. The authentication algorithm follows the
 * user name prefix, and each authentication key is the user name with "-key" appended. One mutable
 * privKey serves every user, so a test can replace it to make decryption fail.
 */
package ca.telsatra.snmp.Core;

import java.util.Hashtable;

//
// The tests' SecurityInterface: users "plain" (noAuth), "md5user" and
// "shauser" (auth), "privuser" (auth+priv); engine "engine1", boots 1, time 100.
//
class TestSecurity implements SecurityInterface {
	static final byte[] PRIV_KEY = "0123456789abcdef".getBytes();
	byte[] privKey = PRIV_KEY;
	/**
	 * Per-OID counters, kept for the lifetime of this instance.
	 */
	Hashtable<String, Integer> counters = new Hashtable<String, Integer>();

	static byte[] authKey(String user) {
		return (user + "-key").getBytes();
	}

	public int getAuthenticationAlgorithm(byte[] userName) {
		// Any name not starting with "md5" gets SHA, unknown users included.
		return new String(userName).startsWith("md5") ? MD5 : SHA;
	}

	public byte[] getAuthenticationPassword(byte[] userName) {
		return authKey(new String(userName));
	}

	public byte[] getEncryptionPassword(byte[] userName) {
		return privKey;
	}

	public long getEngineBoots() {
		return 1;
	}

	public byte[] getEngineID() {
		return "engine1".getBytes();
	}

	public long getEngineTime() {
		return 100;
	}

	public int getStats(String statsOID) {
		Integer n = counters.get(statsOID);
		// Increments before reading, so the first call for an OID returns 1, the second 2.
		counters.put(statsOID, n == null ? 1 : n + 1);
		return counters.get(statsOID);
	}

	public int getUserProfile(byte[] userName) {
		String user = new String(userName);
		if (user.equals("plain"))
			return VALID_USER;
		if (user.equals("md5user") || user.equals("shauser"))
			return VALID_USER | AUTH_REQUIRED;
		if (user.equals("privuser"))
			return VALID_USER | AUTH_REQUIRED | ENCRYPT_REQUIRED;
		// Unknown users get no profile bits at all, not even VALID_USER.
		return 0;
	}
}
