package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.IEncryptor;

/**
 *  <p>Title: ClearTextEncoder ("Clear" ==> cleartext, no encoding is needed)</p>
 *
 */
public class ClearTextEncoder extends BaseEncryptor implements IEncryptor {
  
  public ClearTextEncoder() {
    super();
  }
  
  public byte[] encrypt(byte inputBytes[]) {
    return inputBytes;  // just return the same input bytes 
  }

  protected byte[] decrypt(byte inputBytes[]) {
    return inputBytes;  // just return the same input bytes 
  }

  /**
   * Overridden so the string passes through with no encoding layer either. Null stays null.
   */
  public String encryptAndEncode(String inputString) {
    return inputString;
  }

  protected String decodeAndDecrypt(String inputString) {
    return inputString;
  }

  public boolean isUserSaltSupported() {
      return false;
  }


}
