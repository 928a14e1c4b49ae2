/*
 * Triple-DES encryptor whose key comes from the user salt, or from a default salt when none is
 * set. setUserSalt hashes the salt with SHA-1, copies the digest into a 24-byte template and
 * builds the key from it. encrypt and decrypt build the key on first use if no salt has been set
 * yet. Both run CBC with PKCS5 padding and the same fixed IV. Any crypto failure is rethrown as
 * SecurityException.
 */
package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.CryptoUtil;
import com.galtenex.amutil.util.IEncryptor;

import java.security.Key;

/**
 * 3DES Encryptor
 * 
 *  <p>Title: TripleDesEncryptor</p>
 *
 */
public class TripleDesEncryptor extends BaseEncryptor implements IEncryptor {

  // Internal state, for optimization 
  private String userSalt; // internal user-salt currently used
  /**
   * Bytes beyond the digest's length remain zero.
   */
  private byte[] keyTemplate; // internal key-template currently used

    /**
     * getDefaultUserSalt
     */
    protected String getDefaultUserSalt() {
        // Subclasses override this, and setKeyTemplate calls it through dynamic dispatch, so they
        // change the key used when no salt is set.
        return "NoSalt";
    }

    private Key key = null;
    
    /**
     * The same IV array is passed to both encrypt and decrypt, so decryption depends on these
     * exact bytes.
     */
    private byte[] defIvBytes = new byte[] { 3, 3, 3, 3, 3, 3, 3, 3 };

    public TripleDesEncryptor() {
        super();
    }

    public byte[] encrypt(byte[] inputBytes) {
        if (this.key == null) {
            // The key is still null before any salt is set; with a null salt this builds the key
            // from the default salt.
            setUserSalt(this.userSalt); // ensure set to default value
        }
        try {  
            return CryptoUtil.desEdeEncrypt(key, inputBytes, "DESede/CBC/PKCS5Padding", null, defIvBytes);
        } catch (Exception ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    protected byte[] decrypt(byte[] inputBytes) {
        if (this.key == null) {
            setUserSalt(this.userSalt); // ensure set to default value
        }
        try {  
            // A wrong key or damaged input that fails padding checks surfaces here as
            // SecurityException.
            return CryptoUtil.desEdeDecrypt(key, inputBytes, "DESede/CBC/PKCS5Padding", null, defIvBytes);
        } catch (Exception ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

    public void setUserSalt(String userSalt) {
        // The raw salt is stored, including null or empty, so getUserSalt never returns the
        // substituted default.
        this.userSalt = userSalt;
        this.setKeyTemplate(userSalt);
    }

    public String getUserSalt() {
        return this.userSalt;
    }

    public boolean isUserSaltSupported() {
        return true;
    }

    private void setKeyTemplate(String userSalt) {
        if (userSalt == null || userSalt.length() == 0) {
            // Null and empty both select the default salt.
            userSalt = getDefaultUserSalt();
        }
        try {
            byte[] digest = CryptoUtil.sha1Digest(userSalt);
            this.keyTemplate = new byte[24];
            // Copies the whole digest into the start of the template; a digest longer than 24
            // bytes would throw here, and the exception becomes a SecurityException.
            System.arraycopy(digest, 0, this.keyTemplate, 0, digest.length);

            // also regenerate a Key with potentially a new template
            this.key = CryptoUtil.desEdeTemplateToKey(this.keyTemplate, null);
        } catch (Exception ex) {
            throw new SecurityException(ex.getMessage(), ex);
        }
    }

}
