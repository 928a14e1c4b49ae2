package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.CryptoUtil;
import com.galtenex.amutil.util.IEncryptor;

import java.security.Key;

/**
 * PBE (PKCS#5) Encryptor
 * 
 * <p>Title: PbeEncryptor</p>
 *
 */
public class PbeEncryptor extends BaseEncryptor implements IEncryptor {
  
  // Internal state, for optimization 
  private String userSalt; // internal user-salt currently used
  private char[] pbePwd; // internal PBE pwd currently used
  
  /**
   * getDefaultUserSalt
   */
  protected String getDefaultUserSalt() {
      // Here the "salt" serves as the PBE password. Subclasses override this to extend it.
      return "NoPwd";
  }
  
  private Key pbeKey = null; 
  
  public PbeEncryptor() {
      super();
  }

  public byte[] encrypt(byte[] inputBytes) {
    // The key is built lazily on first use. A null stored salt falls back to the default.
    if (this.pbeKey == null) {
      setUserSalt(this.userSalt); // ensure set to default value
    }
    try {
      return CryptoUtil.pbeEncrypt(this.pbeKey, inputBytes);
    } catch (Exception ex) {
        throw new SecurityException(ex.getMessage(), ex);
    }
  }

  protected byte[] decrypt(byte[] inputBytes) {
    if (this.pbeKey == null) {
      setUserSalt(this.userSalt); // ensure set to default value
    }
    try {
      return CryptoUtil.pbeDecrypt(this.pbeKey, inputBytes);
    } catch (Exception ex) {
        throw new SecurityException(ex.getMessage(), ex);
    }
  }

  public void setUserSalt(String userSalt) {
      // Storing the salt and rebuilding the key together keeps pbeKey in step with getUserSalt.
      this.userSalt = userSalt;
      this.setPbePwd(userSalt);
  }

  public String getUserSalt() {
      return this.userSalt;
  }

  public boolean isUserSaltSupported() {
      return true;
  }

  private void setPbePwd(String userSalt) {
      // Null or empty means the default, which is read at key-build time, so overrides see their
      // current inputs.
      if (userSalt == null || userSalt.length() == 0) {
          userSalt = getDefaultUserSalt();
      }
      this.pbePwd = userSalt.toCharArray();
      // also regenerate a PBE-Key with potentially a new password
      try {
          // Every salt change regenerates the key, so values encrypted under the old salt need
          // that salt to decrypt.
          this.pbeKey = CryptoUtil.pbeKeyFromPwd(this.pbePwd);
      } catch (Exception ex) {
          throw new SecurityException(ex.getMessage(), ex);
      }
  }

}
