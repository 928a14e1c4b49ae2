package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.CryptoUtil;
import com.galtenex.amutil.util.IEncryptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host-Based XOR Encryptor
 * 
 *  <p>Title: HostBasedXorEncryptor</p>
 *
 */
public class HostBasedXorEncryptor extends BaseEncryptor implements IEncryptor {
  
  // Internal state, for optimization 
  private byte[] xorKey; // internal xor-key currently used
  private String userSalt; // internal user-salt currently used
  
  /**
   * Add Agent IP address as default salt in addition to fixed string "NoSalt"
   */
  protected String getDefaultUserSalt() {
      try {
          // Use the agent IP address from the thread context if set, else the local host address
          String agentIp = getThreadProperty("agentIpAddr");
          if (agentIp == null || agentIp.length() == 0) {
              agentIp = InetAddress.getLocalHost().getHostAddress();
          }

          // Same shape as the other host-based encryptors, e.g. "NoSalt||" followed by the
          // address.
          return "NoSalt" + "||" + agentIp;
      } catch (UnknownHostException ex) {
          return "NoSalt";
      }
  }
  
  public byte[] encrypt(byte[] inputBytes) {
      if (this.xorKey == null) {
          // The key is built lazily. A null stored salt derives from the default.
          setUserSalt(this.userSalt); // ensure set to default value
      }

      byte[] outputBytes = new byte[inputBytes.length];
      for (int i = 0; i < inputBytes.length; i++) {
        // The digest is repeated cyclically, so byte i uses key byte i mod key length.
        outputBytes[i] = (byte)(inputBytes[i] ^ this.xorKey[i % this.xorKey.length]);
      }
      return outputBytes;
    }

    protected byte[] decrypt(byte[] inputBytes) {
        // Use same exact method and key to decrypt/encrypt (since it is xor)
        return encrypt(inputBytes);
    }

  public boolean isUserSaltSupported() {
      return false;
  }
  
  public void setUserSalt(String userSalt) {
      // The raw value, possibly null, is kept for getUserSalt, while the key may come from the
      // default.
      this.userSalt = userSalt;

      try {
          if (userSalt == null || userSalt.length() == 0) {
              userSalt = getDefaultUserSalt();
          }
          this.xorKey = CryptoUtil.sha1Digest(userSalt);
      } catch (Exception ex) {
          // Checked failures are rethrown unchecked so setUserSalt keeps the interface signature.
          throw new SecurityException(ex.getMessage(), ex);
      }
  }

  public String getUserSalt() {
      return this.userSalt;
  }
  

}
