package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.CryptoUtil;
import com.galtenex.amutil.util.IEncryptor;

import java.security.Key;

/**
 *  IEncryptor implementation that uses a PBE (password-based encryption)
 *  mechanism to secure data.
 */
public class PbeEncryptor extends BaseEncryptor implements IEncryptor {
    
    private String userSalt;
    private char[] pbePwd;
    protected String getDefaultUserSalt() {
        return "NoPwd";
    }

    /**
     * Stays null until a salt is set or the first encrypt or decrypt builds it.
     */
    private Key pbeKey = null;
    
    public byte[] encrypt(byte[] inputBytes) {
        // This could be throwable in theory, but practically it only
        // fails if pbeKey is null, and that is protected against.
        
        if(pbeKey == null) {
            // A null salt here makes setPbePwd use the default password, while getUserSalt still
            // returns null.
            setUserSalt(userSalt);
        }
        try {
            return CryptoUtil.pbeEncrypt(pbeKey, inputBytes);
        } catch(Exception e) {
            // Checked crypto exceptions become unchecked SecurityException, keeping the cause.
            throw new SecurityException(e.getMessage(), e);
        }
    }
    
    protected byte[] decrypt(byte[] inputBytes) {
        // This could be throwable in theory, but practically it only
        // fails if pbeKey is null, and that is protected against.
        
        if(pbeKey == null) {
            setUserSalt(userSalt);
        }
        try {
            return CryptoUtil.pbeDecrypt(pbeKey, inputBytes);
        } catch(Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }
    
    public void setUserSalt(String userSalt) {
        this.userSalt = userSalt;
        // Rebuilds the key every time, so data encrypted under an earlier salt no longer decrypts
        // here.
        setPbePwd(userSalt);
    }
    
    public String getUserSalt() {
        return userSalt;
    }
    
    public boolean isUserSaltSupported() {
        return true;
    }
    
    private void setPbePwd(String userSalt) {
        // Null and empty salts both map to the same default password.
        if(null == userSalt || 0 == userSalt.length()) {
            userSalt = getDefaultUserSalt();
        }
        pbePwd = userSalt.toCharArray();
        
        try {
            pbeKey = CryptoUtil.pbeKeyFromPwd(pbePwd);
        } catch(Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }
    
}
