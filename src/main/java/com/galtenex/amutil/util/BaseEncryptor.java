package com.galtenex.amutil.util;

import com.galtenex.amutil.util.encryptor.ClearTextEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Encryptors are found by reflection in ClearTextEncoder's package. Each needs a public
 * no-argument constructor, and its short name is its class name after that package.
 */
public abstract class BaseEncryptor implements IEncryptor {

	/**
	 * 
	 * @param inputBytes input byte array
	 * @return encrypted byte array
	 */
	@Override
	public abstract byte[] encrypt(byte[] inputBytes);

	/**
	 * 
	 * @param inputBytes input byte array
	 * @return decrypted byte array
	 */
	protected abstract byte[] decrypt(byte[] inputBytes);

	/**
	 * Encrypts the UTF-8 String data using this encryptor.  The encrypted
	 * data is then encoded using the Base64 algorithm.
	 * 
	 * @param inputString input string
	 * @return encrypted and encoded string (UTF-8 string on the encrypted and Base64 encoded byte array)
	 */
	@Override
	public String encryptAndEncode(String inputString) {
		try {
			// Text to bytes, then encrypt, then Base64 so the result is printable.
			// decodeAndDecrypt undoes these steps in reverse order.
			return EncodingUtil.toString(Base64.encode(encrypt(EncodingUtil.toBytes(inputString))));
		} catch (Exception e) {
			// Every failure, runtime ones included, reaches the caller as SecurityException.
			throw new SecurityException("Failed to encrypt passphrase, encryptorId=" + getEncryptorShortName() + 
					", cause=" + e.getMessage(), e);
		}
	}

	/**
	 * Decodes the data using the Base64 algorithm and then decrypt the
	 * decoded data using this encryptor.
	 * 
	 * @param inputString input string
	 * @return decrypted string
	 */
	protected String decodeAndDecrypt(String inputString) {
		try {
			return EncodingUtil.toString(decrypt(Base64.decode(EncodingUtil.toBytes(inputString))));
		} catch (Exception e) {
			throw new SecurityException("Failed to decrypt passphrase, encryptorId=" + getEncryptorShortName() + 
					", cause=" + e.getMessage(), e);
		}
	}

	static final Class CLEARTEXTENCODER_CLASS = ClearTextEncoder.class;
	static final String ENCRYPTOR_PACKAGE = ClassLoaderUtil.getPackageName(CLEARTEXTENCODER_CLASS);
	/**
	 * Computed once at class load. getEncryptorShortName cuts this many characters plus the dot
	 * from every class name.
	 */
	static final int STRING_LENGTH_OF_ENCRYPTOR_PACKAGE = ENCRYPTOR_PACKAGE.length();

	/**
	 * Sets this encryptor's user salt.
	 * 
	 * @param userSalt user salt
	 */
	@Override
	public void setUserSalt(String userSalt) {
		// no-op
	}

	/**
	 * Gets this encryptor's user salt.
	 * 
	 * @return null.
	 */
	@Override
	public String getUserSalt() {
		return null;
	}

	/**
	 * Gets the short name of this encryptor.
	 * 
	 * @return short name of this encryptor
	 */
	@Override
	public String getEncryptorShortName() {
		// Example: a class named ENCRYPTOR_PACKAGE + ".ROT13" gives "ROT13".
		return getClass().getName().substring(1 + STRING_LENGTH_OF_ENCRYPTOR_PACKAGE);
	}

	/**
	 * Gets this encryptor's id.  This format of the id is either name of the
	 * encryptor, or name followed by a colon, followed by a user salt specified
	 * for this encryptor.  The following is sample encryptor id:
	 * <pre>ROT13:a123#</pre>.
	 * 
	 * @return encryptor id.
	 */
	@Override
	public String getEncryptorId() {
		String userSalt = getUserSalt();
		String encryptorId = getEncryptorShortName();
		// An empty salt gives the bare short name, so no trailing colon is ever produced.
		if (userSalt != null && userSalt.length() > 0) {
			encryptorId += ":" + userSalt;
		}
		return encryptorId;
	}

	/**
	 * Gets a instance of <code>IEncryptor</code> subclass specified by
	 * the encryptor id.  The encryptor id is a String in <code>shortName</code>
	 * or of format <code>shortName:userSalt</code>.
	 * 
	 * @param encryptorId encryptor id
	 * @return a implementation of <code>IEncryptor</code>
	 * @throws SecurityException if failed to get an instance with the given encryptor id
	 */
	public static final IEncryptor getInstance(String encryptorId) {
		String classShortName = null, userSalt = null;
		StringTokenizer tokenizer = null;

		if (encryptorId != null && encryptorId.length() > 0) {
			// StringTokenizer skips empty tokens, so "ROT13::s" gives salt "s" and ":s" gives
			// class "s". Tokens after the second are ignored, so a salt cannot hold a colon.
			tokenizer = new StringTokenizer(encryptorId, ":");
			if (tokenizer.hasMoreTokens()) {
				classShortName = tokenizer.nextToken();
			}
			if (tokenizer.hasMoreTokens()) {
				userSalt = tokenizer.nextToken();
			}
		}

		// A null or empty id, or one of colons only, falls back to ClearTextEncoder.
		if (classShortName == null || classShortName.length() == 0) {
			classShortName = "ClearTextEncoder";
		}

		try {
			// A class that fails to load, lacks a public no-argument constructor or is not an
			// IEncryptor becomes SecurityException.
			IEncryptor encryptor = (IEncryptor)Class.forName(ENCRYPTOR_PACKAGE + '.' + classShortName).newInstance();
			encryptor.setUserSalt(userSalt);
			return encryptor;
		} catch (Exception e) {
			throw new SecurityException("Invalid encryptor id, encryptorId=" + encryptorId, e);
		}
	}

	/**
	 * Filled on the first successful call and returned as is by every later call, whatever loader
	 * they pass.
	 */
	static IEncryptor allEncryptors [] = null;

	/**
	 * Gets all encryptors available in the jar file of the encryptor package.
	 * 
	 * @param loader class loader
	 * @return array of <code>IEncryptor</code>
	 */
	public static final IEncryptor[] getAllEncryptors(ClassLoader loader) {
		if (allEncryptors != null) {
			return allEncryptors;
		}

		try {
			List encryptorList = new ArrayList();
			List list = ClassLoaderUtil.getClassesOfSamePackage(loader, CLEARTEXTENCODER_CLASS);
			if (list == null) {
				throw new IllegalStateException("Failed to get all encryptors, encryptor not loaded from jar file");
			}
			for (int i = 0; i < list.size(); i++) {
				String className = (String)list.get(i);
				// The abstract base is skipped because it cannot be instantiated.
				if (className.equals(BaseEncryptor.class.getName())) {
					continue;
				}
				Class clz = Class.forName(className);
				if (IEncryptor.class.isAssignableFrom(clz)) {
					encryptorList.add(clz.newInstance());
				}
			}
			allEncryptors = (IEncryptor[])encryptorList.toArray(new IEncryptor[0]);
			return allEncryptors;
		} catch (Exception e) {
			throw new SecurityException(e.getMessage(), e);
		}
	}

	/**
	 * Decrypts an encrypted and encoded keystore passphrase.  The
	 * keystore passphrase is in format <code>encryptorId:encryptedStringData</code>,
	 * e.g. <code>ROT13:JC13nwcl</code> and <code>Base64StringEncryptor:YWIxMjM=</code>.
	 * 
	 * @param singleFieldEncryptedKeystorePassphrase single-field encrypted keystore passphrase
	 * @return decrypted passphrase (clear text passphrase)
	 */
	public static String decryptPassphrase(String singleFieldEncryptedKeystorePassphrase) {
		String value = singleFieldEncryptedKeystorePassphrase;

		// A ClearTextEncoder value splits at the first colon, so the clear text may itself hold
		// colons. Other values split at the last colon, so the id may carry a salt:
		// "ROT13:a123#:JC13nwcl" gives "ROT13:a123#" and "JC13nwcl".
		int sep = value.startsWith(BaseEncryptor.CLEARTEXTENCODER_CLASS.getSimpleName()) ? value.indexOf(':') : value.lastIndexOf(':');
		// Both parts must be non-empty and the prefix must name an encryptor. Otherwise the whole
		// value is returned unchanged as clear text.
		if (sep > 0 && sep < value.length() - 1) {
			String encryptorId = value.substring(0, sep);
			String encryptedValue = value.substring(sep + 1);
			if (isValidEncryptorId(encryptorId)) {
				return BaseEncryptor.decryptPassphrase(encryptedValue, encryptorId);
			}
		}
		return value;
	}

	/**
	 * Decrypts clear text passphrase from an encrypted passphrase with the a specified
	 * encryptor id.
	 * 
	 * @param encryptedKeystorePassphrase encrypted keystore passphrase
	 * @param encryptorId encryptor id
	 * @return the decrypted passphrase
	 */
	public static String decryptPassphrase(String encryptedKeystorePassphrase, String encryptorId) {
		BaseEncryptor encryptor = (BaseEncryptor)BaseEncryptor.getInstance(encryptorId);
		// The cast requires the encryptor to extend BaseEncryptor, since decodeAndDecrypt is
		// defined only here.
		return encryptor.decodeAndDecrypt(encryptedKeystorePassphrase);
	}

	/**
	 * Checks if the specified encryptor id is valid.
	 * 
	 * @param encryptorId encryptor id
	 * @return true if this is a valid encryptor id; false otherwise
	 */
	public static boolean isValidEncryptorId(String encryptorId) {
		try {
			// Valid only means a class loaded and was instantiated. The instance is discarded.
			BaseEncryptor.getInstance(encryptorId);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each thread gets its own Properties, kept for the thread's life, so a reused thread still
	 * sees earlier settings until they are removed.
	 */
	private static ThreadLocal threadProperty = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return new Properties();
		}
	};
    
	public static void setThreadProperty(String name, String value) {
		((Properties)threadProperty.get()).setProperty(name, value);
	}

	public static void removeThreadProperty(String name) {
		((Properties)threadProperty.get()).remove(name);
	}

	public static String getThreadProperty(String name) {
		return ((Properties)threadProperty.get()).getProperty(name);
	}
	
}
