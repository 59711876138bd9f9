package ca.telsatra.snmp.Core;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES-CBC privacy of SNMPv3 scoped PDUs (RFC 3414, 8.1.1).
 * The key is the localized privacy key: bytes 0-7 are the DES key,
 * bytes 8-15 the pre-IV.
 */
public class Encryptor {
	byte[] data = null ;
	byte[] key = null ;
	int mode = 0 ;
	byte[] iv = null ;

	public Encryptor(byte[] data, byte[] key) {
		this.data = data ;
		this.key = key ;
	}

	// mode 0: encrypt, 1: decrypt; salt: the msgPrivacyParameters
	public void init(int mode, byte[] salt) {
		this.mode = mode ;
		iv = new byte[8] ;
		for (int i = 0 ; i < 8 ; i++) iv[i] = (byte)(key[8 + i] ^ salt[i]) ;
	}

	public byte[] doFinal() {
		byte[] input = data ;
		// encryption pads with zero bytes to a multiple of 8
		if (mode == 0) input = Arrays.copyOf(data, (data.length + 7) / 8 * 8) ;
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding") ;
			cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(iv)) ;
			return cipher.doFinal(input) ;
		} catch (GeneralSecurityException e) {
			System.err.println(" ex. : " + e) ;
			return new byte[0] ;
		}
	}
}
