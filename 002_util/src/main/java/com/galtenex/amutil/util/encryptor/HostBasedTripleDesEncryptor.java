package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.IEncryptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host-Based 3DES Encryptor
 * 
 *  <p>Title: HostBasedTripleDesEncryptor</p>
 *
 */
public class HostBasedTripleDesEncryptor extends TripleDesEncryptor implements IEncryptor {

  public HostBasedTripleDesEncryptor() {
      super();
  }
  
  /**
   * Add Agent IP address as default salt in addition to the parent's default salt
   */
  protected String getDefaultUserSalt() {
      try {
          // Use the agent IP address from the thread context if set, else the local host address
          String agentIp = getThreadProperty("agentIpAddr");
          if (agentIp == null || agentIp.length() == 0) {
              agentIp = InetAddress.getLocalHost().getHostAddress();
          }

          // The salt becomes "NoSalt||" plus the address, so 3DES values are tied to that address.
          return super.getDefaultUserSalt() + "||" + agentIp;
      } catch (UnknownHostException ex) {
          return super.getDefaultUserSalt();
      }
  }
  
  /**
   * No user salt is accepted, so the console menu offers no salt options.
   */
  public boolean isUserSaltSupported() {
      return false;
  }

}
