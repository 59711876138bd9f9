/*
 * Lists the security data the SNMP core asks its host for. This covers the local engine ID, boots
 * and time, and, per user name, the authentication algorithm, the authentication and encryption
 * passwords and a profile code. It also covers a counter looked up by statistics OID.
 */
package ca.telsatra.snmp.Core;

public interface SecurityInterface {

	// authentication
	public static final int MD5 = 0;
	public static final int SHA = 1;

	// user profile description
	public static final int VALID_USER = 4;
	/**
	 * VALID_USER, AUTH_REQUIRED and ENCRYPT_REQUIRED take the distinct bit values 4, 1 and 2.
	 */
	public static final int AUTH_REQUIRED = 1;
	public static final int ENCRYPT_REQUIRED = 2;

	// USM standard statistics in usmStats table
	public static final String usmStatsUnsupportedSecLevels = "1.3.6.1.6.3.15.1.1.1";
	public static final String usmStatsNotInTimeWindows = "1.3.6.1.6.3.15.1.1.2";
	public static final String usmStatsUnknownUserNames = "1.3.6.1.6.3.15.1.1.3";
	public static final String usmStatsUnknownEngineIDs = "1.3.6.1.6.3.15.1.1.4";
	public static final String usmStatsWrongDigests = "1.3.6.1.6.3.15.1.1.5";
	public static final String usmStatsDecryptionErrors = "1.3.6.1.6.3.15.1.1.6";

	public int getAuthenticationAlgorithm(byte[] userName);

	public byte[] getAuthenticationPassword(byte[] userName);

	public byte[] getEncryptionPassword(byte[] userName);

	public long getEngineBoots();

	public byte[] getEngineID();

	public long getEngineTime();

	public int getStats(String statsOID);

	public int getUserProfile(byte[] userName);

}
