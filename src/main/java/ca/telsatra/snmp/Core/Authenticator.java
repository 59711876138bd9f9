/*
 * Computes HMAC digests with MD5 or SHA-1 over a key padded to 64 bytes, and applies them to
 * encoded SNMP messages. The static entry point walks the BER bytes by hand with getHeaderLength
 * and getDataLength. It locates the version, the flags byte, the user name and the authentication
 * parameters field. It then either writes a 12-byte truncated digest into that field or checks the
 * field against a digest recomputed with the field zeroed. The key and algorithm come from the
 * arguments or, when absent, from a SecurityInterface queried by user name.
 */
package ca.telsatra.snmp.Core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HMAC based authentication of SNMPv3 messages.
 */
public class Authenticator {
	MessageDigest md = null ;
	byte[] extKey = null ;

	/**
	 * A key over 63 bytes leaves both the key block and the digest null. An unknown algorithm name
	 * leaves the digest null. Both cases are reported only on standard error.
	 */
	public Authenticator(String algorithm, byte[] key) {
		if (key.length > 63) {
			System.err.println(" key is too long.") ;
			return ;
		}
		extKey = new byte[64] ;
		for (int i = 16 ; i < 64 ; i++) extKey[i] = (byte) 0x00 ;
		for (int i = 0 ; i < key.length ; i++) extKey[i] = key[i] ;

		if (! algorithm.equals("MD5") && ! algorithm.equals("SHA-1") ) {
			System.err.println("algorithm " + algorithm + " is unknown.") ;
			return ;
		}
		try {
			md = MessageDigest.getInstance(algorithm);
		}catch ( NoSuchAlgorithmException e ) {
			System.err.println(" ex. : " + e) ;
			return ;
		}
	}

	/**
	 * Inner hash of (key XOR 0x36 block) followed by the message. Outer hash of (key XOR 0x5c
	 * block) followed by the inner digest. The result is 16 bytes for MD5 and 20 for SHA-1.
	 */
	public byte[] doFinal(byte[] message) {
		byte[] ipad = new byte[64] ;
		for(int i = 0 ; i < 64 ; i++) ipad[i] = (byte)0x36 ;

		byte[] k1 = new byte[64] ;
		for (int i = 0 ; i < 64 ; i++) {
			k1[i] = (byte)(ipad[i] ^ extKey[i]) ;
		}

		byte[] opad = new byte[64] ;
		for (int i = 0 ; i < 64 ; i++) opad[i] = (byte)0x5c;

		byte[] k2 = new byte[64] ;
		for (int i = 0 ; i < 64 ; i++) {
			k2[i] = (byte)(opad[i] ^ extKey[i]) ;
		}

		byte[] data = new byte[message.length + k1.length] ;
		for (int i = 0 ; i < message.length ; i++) data[i + k1.length] = message[i] ;
		for (int i = 0 ; i < k1.length ; i++) data[i] = k1[i] ;

		byte dig[] = getDigest(data);

		data = new byte[k2.length + dig.length] ;
		for (int i = 0 ; i < k2.length ; i++) data[i] = k2[i] ;
		for (int i = 0 ; i < dig.length ; i++) data[i + k2.length] = dig[i] ;

		dig = getDigest(data);

		return dig ;
	}

	/**
	 * Returns true without touching data for non-v3 messages or when the authentication flag is
	 * clear. With flagSignature set it signs in place over the authentication field. Otherwise it
	 * verifies, which leaves that field zeroed in data.
	 */
	public static boolean doSnmpAuthentication(byte[] data, boolean flagSignature, int authAlgorithm, byte[] key, SecurityInterface si) {
		int pos = 0 ;
		// Skips the outer message SEQUENCE header so pos points at the version INTEGER.
		pos += getHeaderLength(data,pos);

		int tmpPos = pos ;
		tmpPos += getHeaderLength(data,tmpPos) ;
		int versionEnd = tmpPos + getDataLength(data, pos) ;

		// only SNMPv3 messages are authenticated
		if (data[tmpPos] != AsnObject.SNMP_VERSION_3) {
			return true ;
		}

		tmpPos = versionEnd ;
		tmpPos += getHeaderLength(data,tmpPos) ;
		// globalDataEnd marks the end of the global data sequence, where the security parameters
		// start.
		int globalDataEnd = tmpPos + getDataLength(data,versionEnd) ;

		// skip msgID and msgMaxSize
		tmpPos += getHeaderLength(data,tmpPos) + getDataLength(data,tmpPos) ;
		tmpPos += getHeaderLength(data,tmpPos) + getDataLength(data,tmpPos) ;
		int msgFlagStart = tmpPos + getHeaderLength(data,tmpPos) ;

		int msgFlag = data[msgFlagStart] ;
		// Bit 0x01 of msgFlags is the authentication flag.
		if((msgFlag & 0x01) == 0) {
			return true ;
		}

		// Steps past the security parameters OCTET STRING header and the SEQUENCE header nested
		// inside it.
		tmpPos = globalDataEnd ;
		tmpPos += getHeaderLength(data,tmpPos) ;
		tmpPos += getHeaderLength(data,tmpPos) ;

		// skip engine ID, engine boots and engine time
		for (int i = 0 ; i < 3 ; i++) {
			tmpPos += getHeaderLength(data,tmpPos) + getDataLength(data,tmpPos) ;
		}

		int hdrLen = getHeaderLength(data,tmpPos) ;

		int usernameStart = tmpPos + hdrLen ;
		int userNameLen = getDataLength(data,tmpPos) ;

		byte[] userName = new byte[userNameLen] ;
		for (int i = 0 ; i<userNameLen ; i++) {
			userName[i] = data[usernameStart + i] ;
		}

		tmpPos = usernameStart + userNameLen ;

		hdrLen = getHeaderLength(data,tmpPos) ;

		// The authentication field follows the user name. Its declared length drives the copy
		// loops, so it must not exceed the 12-byte digest.
		int signatureStart = tmpPos + hdrLen ;
		int signatureLen = getDataLength(data,tmpPos) ;

		// Fails here only when no interface, key or algorithm is supplied at all.
		if (si == null && key == null && authAlgorithm == -1) {
			System.err.println("SecurityInterface implementation is missing.") ;
			return false ;
		}

		// UserBased Security
		if (key == null) key = si.getAuthenticationPassword(userName);

		byte[] computedDigest = null ;
		if (authAlgorithm == -1) authAlgorithm = si.getAuthenticationAlgorithm(userName) ;
		String algorithm = null ;
		// Any algorithm code other than MD5 selects SHA-1.
		if (authAlgorithm == SecurityInterface.MD5) algorithm = "MD5" ;
		else algorithm = "SHA-1" ;

		Authenticator authenticator = new Authenticator(algorithm, key);

		if (flagSignature) {
			byte[] signature = authenticator.doSnmpDigest(data) ;

			for (int i = 0 ; i < signatureLen ; i++) {
				data[signatureStart + i] = signature[i] ;
			}
			return true ;
		} else {
			byte[] digest = new byte[signatureLen] ;

			for (int i = 0 ; i < signatureLen ; i++) {
				digest[i] = data[signatureStart + i] ;
				// Zeroing the field before hashing reproduces the bytes that were hashed when the
				// message was signed.
				data[signatureStart + i] = (byte)0x00 ;
			}
			computedDigest = authenticator.doSnmpDigest(data) ;
			if (digest.length != computedDigest.length) {
				return false;
			}

			for (int i = 0 ; i < digest.length ; i++) {
				if (digest[i] != computedDigest[i]) {
					return false;
				}
			}
		}

		return true ;
	}

	/**
	 * Truncates the HMAC to its first 12 bytes, the size written into the authentication field.
	 */
	public byte[] doSnmpDigest(byte[] message) {
		byte d[] = doFinal(message) ;
		byte dig[] = new byte[12] ;
		for (int i = 0 ; i < 12 ; i++) dig[i] = d[i] ;
		return dig ;
	}

	/**
	 * pos is the tag byte, and the length starts at pos+1. In short form the length is the low 7
	 * bits. In long form the low 7 bits count the big-endian length bytes that follow. For
	 * example, 0x82 0x01 0x00 gives 256. Masking and re-adding 0x80 turns each signed byte into
	 * 0..255.
	 */
	public static int getDataLength(byte b[],int pos) {
		int len = 0;

		if ((b[pos + 1] & 0x80) != 0) {
			int a = b[pos + 1] & 0x7f;
			for (int i = 0 ; i < a ; i++) {
			int c1 = b[ pos + 2 + i ] & 0x7f ;
			if ((b[ pos + 2 + i ] & 0x80) != 0) {
				c1 += 0x80 ;
			}
			len = (len << 8) + c1 ;
			}
		} 
		else len = b[pos + 1] & 0x7f ;
		return len ;
	}

	private byte[] getDigest(byte[] message) {
		if(md == null) return null ;
		md.update(message) ;
		return md.digest() ;
	}

	/**
	 * Counts the tag byte plus the length bytes. Short form gives 2, and a first length byte of
	 * 0x80|n gives 2 + n. For example, 0x30 0x81 0x90 gives 3.
	 */
	public static int getHeaderLength(byte b[],int pos) {
		int len=0 ;
		int len1 = 0 ;
		if( (b[pos+1] & 0x80) != 0) len1 = (b[pos+1] & 0x7f) + 1 ;
		else len1 = 1 ;
		len = len1 + 1;
		return len ;
	}
	// for testing
	public static void main (String args[]) {
		// Prints the full HMAC and its 12-byte truncation for a fixed 64-character message or the
		// first argument.
		String msg = "4444567890123456789012345678901234567890123456789012345678901234" ;
		if (args.length > 0)     msg = args[0] ;

		byte[] key = new byte[22] ;

		Authenticator a = new Authenticator("SHA-1",key);

		byte[] d = a.doFinal(msg.getBytes()) ;
		System.out.println("digest length : " + d.length) ;
		print(d) ;

		byte[] dd = a.doSnmpDigest(msg.getBytes()) ;
		System.out.println("digest length : " + dd.length) ;
		print(dd) ;
	}

	static void print(byte d[]) {
		for (int i = 0 ; i < d.length ; i++){
			System.out.print(" " + d[i]) ;
		}
		System.out.println("") ;
	}
}
