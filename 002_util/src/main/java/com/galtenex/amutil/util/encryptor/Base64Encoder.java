/*
 * Base64-only encryptor: encrypt and decrypt just delegate to Base64 encode and decode, with no
 * key and no user salt.
 */
package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.Base64;
import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.IEncryptor;

/**
 * Base64 Encoder
 * 
 *  <p>Title: Base64Encoder</p>
 *
 */
public final class Base64Encoder extends BaseEncryptor implements IEncryptor {

    public Base64Encoder() {
        super();
    }
 
  public byte[] encrypt(byte[] inputBytes) {
    return Base64.encode(inputBytes);
  }
 
  protected byte[] decrypt(byte[] inputBytes) {
    return Base64.decode(inputBytes);
  }
  
  /**
   * Returning false hides the salt options in the console menu.
   */
  public boolean isUserSaltSupported() {
      return false;
  }
 
}
