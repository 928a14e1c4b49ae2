package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.CryptoUtil;
import com.galtenex.amutil.util.IEncryptor;

import java.security.Key;

/**
 *  Internal class that uses the TripleDES mechanism to secure data.
 */
public class TripleDesEncryptor extends BaseEncryptor implements IEncryptor {

    private String userSalt;
    private byte[] keyTemplate;
    protected String getDefaultUserSalt() {
        return "NoSalt";
    }
    
    private Key key = null;
    /**
     * Reused on every call so decrypt can reverse encrypt without storing an IV; 8 bytes matches
     * the DESede block size.
     */
    private byte[] defIvBytes = {0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03};
    
    public byte[] encrypt(byte[] inputBytes) {
        // This could be throwable in theory, but practically it only
        // fails if key is null, and that is protected against.
        
        if(key == null) {
            // A null salt falls back to the default key, while getUserSalt still returns null.
            setUserSalt(userSalt);
        }
        try {
            // PKCS5 padding makes output a multiple of 8 and 1 to 8 bytes longer; 13 bytes become
            // 16, 16 become 24.
            return CryptoUtil.desEdeEncrypt(key,
                                            inputBytes,
                                            "DESede/CBC/PKCS5Padding",
                                            null,
                                            defIvBytes);
        } catch(Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }
    
    protected byte[] decrypt(byte[] inputBytes) {
        // This could be throwable in theory, but practically it only
        // fails if key is null, and that is protected against.
        
        if(key == null) {
            setUserSalt(userSalt);
        }
        try {
            return CryptoUtil.desEdeDecrypt(key,
                                            inputBytes,
                                            "DESede/CBC/PKCS5Padding",
                                            null,
                                            defIvBytes);
        } catch(Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }
    
    public void setUserSalt(String userSalt) {
        this.userSalt = userSalt;
        // Replaces the key, so earlier ciphertext will not decrypt after a different salt.
        setKeyTemplate(userSalt);
    }
    
    public String getUserSalt() {
        return userSalt;
    }
    
    public boolean isUserSaltSupported() {
        return true;
    }
    
    private void setKeyTemplate(String userSalt) {
        if(null == userSalt || 0 == userSalt.length()) {
            userSalt = getDefaultUserSalt();
        }
        try {
            byte[] digest = CryptoUtil.sha1Digest(userSalt);
            // DESede takes 24 key bytes; a 20-byte SHA-1 digest leaves bytes 20 to 23 zero, and a
            // digest over 24 bytes makes arraycopy throw.
            keyTemplate = new byte[24];
            System.arraycopy(digest, 0, keyTemplate, 0, digest.length);
            key = CryptoUtil.desEdeTemplateToKey(keyTemplate, null);
        } catch(Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }
}
