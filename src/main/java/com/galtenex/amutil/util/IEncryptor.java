package com.galtenex.amutil.util;

/**
 * <p>Title: IEncryptor,Encryptor With Encoding</p>
 *
 * <p>Description: This interfaces represents an encryptor.</p>
 *
 */
public interface IEncryptor {

  /**
   * Whether module supports user-salt
   * 
   * @return boolean
   */
  public boolean isUserSaltSupported();
  
  /**
   * Encrypt the input bytes.
   *
   * @param inputBytes byte[]
   * @return byte[]
   */
  public byte[] encrypt(byte inputBytes[]);


  /**
   * Get the short name of the encryptor
   * 
   * @return String
   */
  public String getEncryptorShortName();
  
  /**
    * EncryptorId
    *
    * @return String
    */
   public String getEncryptorId();

   /**
    * Encrypt and encode the input string.
    * 
    * @param inputString String
    * @return String
    */
   public String encryptAndEncode(String inputString);

   /**
    * Set the user salt for the encryptor
    * 
    * @param userSalt String
    */
   public void setUserSalt(String userSalt);

   /**
    * Get the user-salt
    * 
    * @return String
    */
   public String getUserSalt();
   
}
