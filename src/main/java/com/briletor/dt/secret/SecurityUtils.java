package com.briletor.dt.secret;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the pair of AES ciphers that FileUtils uses for the saved user data. Both come from the
 * same key string, so data written with one can be read with the other.
 */
public class SecurityUtils {
	private static Cipher _encryptCipher;
	private static Cipher _decryptCipher;

	/**
	 * The SHA-256 digest of the key gives the AES key (first 16 bytes) and the IV (last 16 bytes).
	 */
	public static void createCiphers(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			SecretKeySpec keySpec = new SecretKeySpec(digest, 0, 16, "AES");
			IvParameterSpec iv = new IvParameterSpec(digest, 16, 16);
			_encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			_encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
			_decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			_decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Cipher getEncryptCipher() {
		return _encryptCipher;
	}

	public static Cipher getDecryptCipher() {
		return _decryptCipher;
	}
}
