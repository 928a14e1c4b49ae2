package com.galtenex.amutil.util;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Cryptographic primitives used by the encryptors: digests, random bytes, PKCS#5 password-based
 * encryption (PBEWithMD5AndDES) and TripleDES.
 */
public class CryptoUtil {

	private static final String PBE_ALGORITHM = "PBEWithMD5AndDES";
	private static final int PBE_SALT_LENGTH = 8;
	private static final int PBE_ITERATION_COUNT = 1000;
	/**
	 * A single generator is shared by all callers.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptoUtil() {
	}

	/**
	 * Gets bytes from a secure random number generator.
	 * 
	 * @param length number of bytes
	 * @return random bytes
	 */
	public static byte[] getSecureRandomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Computes the SHA-1 digest of the UTF-8 bytes of a string.
	 * 
	 * @param input input string
	 * @return 20-byte digest
	 * @throws GeneralSecurityException if SHA-1 is not available
	 */
	public static byte[] sha1Digest(String input) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-1").digest(EncodingUtil.toBytes(input));
	}

	/**
	 * Makes a PBE key from a password.
	 * 
	 * @param pwd password
	 * @return PBE key
	 * @throws GeneralSecurityException if the key cannot be made
	 */
	public static Key pbeKeyFromPwd(char[] pwd) throws GeneralSecurityException {
		// The key spec holds only the password; the salt and iteration count are supplied when the
		// cipher is initialised.
		return SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(new PBEKeySpec(pwd));
	}

	/**
	 * Encrypts with a PBE key and a new random salt; the salt leads the output.
	 * 
	 * @param key PBE key
	 * @param input clear bytes
	 * @return salt followed by the encrypted bytes
	 * @throws GeneralSecurityException if encryption fails
	 */
	public static byte[] pbeEncrypt(Key key, byte[] input) throws GeneralSecurityException {
		// A new salt on each call means equal inputs encrypt differently. pbeDecrypt reads this
		// salt back from the first 8 bytes.
		byte[] salt = getSecureRandomBytes(PBE_SALT_LENGTH);
		Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, PBE_ITERATION_COUNT));
		byte[] encrypted = cipher.doFinal(input);
		// For example, 10 clear bytes pad to 16 encrypted bytes with the 8-byte DES block, giving
		// 24 output bytes.
		byte[] output = new byte[PBE_SALT_LENGTH + encrypted.length];
		System.arraycopy(salt, 0, output, 0, PBE_SALT_LENGTH);
		System.arraycopy(encrypted, 0, output, PBE_SALT_LENGTH, encrypted.length);
		return output;
	}

	/**
	 * Decrypts what {@link #pbeEncrypt(Key, byte[])} made with the same key.
	 * 
	 * @param key PBE key
	 * @param input salt followed by the encrypted bytes
	 * @return clear bytes
	 * @throws GeneralSecurityException if decryption fails
	 */
	public static byte[] pbeDecrypt(Key key, byte[] input) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
		byte[] salt = new byte[PBE_SALT_LENGTH];
		// Input shorter than 8 bytes makes arraycopy throw. The iteration count must be the same
		// 1000 as on encryption.
		System.arraycopy(input, 0, salt, 0, PBE_SALT_LENGTH);
		cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, PBE_ITERATION_COUNT));
		return cipher.doFinal(input, PBE_SALT_LENGTH, input.length - PBE_SALT_LENGTH);
	}

	/**
	 * Makes a TripleDES key from a 24-byte template.
	 * 
	 * @param template key bytes
	 * @param provider JCE provider name, or null for the default provider
	 * @return TripleDES key
	 * @throws GeneralSecurityException if the key cannot be made
	 */
	public static Key desEdeTemplateToKey(byte[] template, String provider) throws GeneralSecurityException {
		SecretKeyFactory factory = provider == null ? SecretKeyFactory.getInstance("DESede")
				: SecretKeyFactory.getInstance("DESede", provider);
		// DESedeKeySpec needs at least 24 bytes and uses the first 24.
		return factory.generateSecret(new DESedeKeySpec(template));
	}

	/**
	 * Encrypts with a TripleDES key.
	 * 
	 * @param key TripleDES key
	 * @param input clear bytes
	 * @param transformation cipher transformation, e.g. DESede/CBC/PKCS5Padding
	 * @param provider JCE provider name, or null for the default provider
	 * @param iv initialization vector
	 * @return encrypted bytes
	 * @throws GeneralSecurityException if encryption fails
	 */
	public static byte[] desEdeEncrypt(Key key, byte[] input, String transformation, String provider, byte[] iv)
			throws GeneralSecurityException {
		return desEde(Cipher.ENCRYPT_MODE, key, input, transformation, provider, iv);
	}

	/**
	 * Decrypts what {@link #desEdeEncrypt(Key, byte[], String, String, byte[])} made with the same arguments.
	 * 
	 * @return clear bytes
	 * @throws GeneralSecurityException if decryption fails
	 */
	public static byte[] desEdeDecrypt(Key key, byte[] input, String transformation, String provider, byte[] iv)
			throws GeneralSecurityException {
		return desEde(Cipher.DECRYPT_MODE, key, input, transformation, provider, iv);
	}

	private static byte[] desEde(int mode, Key key, byte[] input, String transformation, String provider, byte[] iv)
			throws GeneralSecurityException {
		Cipher cipher = provider == null ? Cipher.getInstance(transformation)
				: Cipher.getInstance(transformation, provider);
		// Decryption must use the same transformation, provider and IV as encryption.
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher.doFinal(input);
	}
}
