package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.IEncryptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *  IEncryptor that uses the TRIPLEDES mechanism, but with a twist: it
 *  overrides the getDefaultUserSalt method from TripleDesEncryptor so that
 *  it will include the IP address of the current host as part of the salt
 *  string, thus creating an IEncryptor that is tied to the host on which it
 *  is being executed.
 *
 *  This takes effect unless the default userSalt is overridden.  When a
 *  custom salt is not set, persistent state cannot be decrypted on another
 *  host.
 */
public class HostBasedTripleDesEncryptor
                                   extends TripleDesEncryptor
                                   implements IEncryptor {

    protected String getDefaultUserSalt() {
        try {
            // A non-empty agentIpAddr thread property wins; null or empty falls back to the local
            // host address.
            String agentIp = getThreadProperty("agentIpAddr");
            if(null == agentIp || 0 == agentIp.length()) {
                agentIp = InetAddress.getLocalHost().getHostAddress();
            }
            // With default salt S and agent "agent-one" the salt becomes "S||agent-one", tying
            // keys to that address.
            return super.getDefaultUserSalt() + "||" + agentIp;
        } catch(UnknownHostException ex) {
            // An unresolvable local host falls back to the plain default salt, which is the same
            // on every host.
            return super.getDefaultUserSalt();
        }  
    }
    
    public boolean isUserSaltSupported() {
        return false;
    }
}
