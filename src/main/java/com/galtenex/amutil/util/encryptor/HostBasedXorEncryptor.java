package com.galtenex.amutil.util.encryptor;

import com.galtenex.amutil.util.BaseEncryptor;
import com.galtenex.amutil.util.CryptoUtil;
import com.galtenex.amutil.util.IEncryptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *  Internal class that encrypts everything using an XOR algorithm so that
 *  it cannot be easily read off the device.  The XOR'ed buffers can be
 *  un-XOR'ed in-code to retrieve the original clear text.
 *
 *  The XOR key is the SHA-1 digest of the userSalt.  When no userSalt is
 *  set, a default salt that includes the host's IP address is used, so the
 *  data cannot be decrypted on another host.
 *
 *  Because XOR encryption is trivially easy to break, this class is not a
 *  very effective obfuscator.  It is more practical to prevent casual users
 *  from viewing sensitive data at a glance.
 */
public class HostBasedXorEncryptor extends BaseEncryptor implements IEncryptor {
    
    /**
     * Null until setUserSalt runs; encrypt derives it lazily on first use.
     */
    private byte[] xorKey;
    private String userSalt;
    
    protected String getDefaultUserSalt() {
        try {
            String agentIp = getThreadProperty("agentIpAddr");
            if(null == agentIp || 0 == agentIp.length()) {
                agentIp = InetAddress.getLocalHost().getHostAddress();
            }
            // For example, "agent-one" gives "NoSalt||agent-one".
            return "NoSalt||" + agentIp;
        } catch(UnknownHostException ex) {
            return "NoSalt";
        }  
    }
    
    public byte[] encrypt(byte[] inputBytes) {
        // This could be throwable in theory, but practically it only
        // fails if xorKey is null, and that is protected against.
        
        if(xorKey == null) {
            // The key is fixed on first use, using the agent address current on this thread at
            // that moment.
            setUserSalt(userSalt);
        }
        byte[] outputBytes = new byte[inputBytes.length];
        
        for(int i = 0; i < inputBytes.length; ++i) {
            // The key repeats every key length; the SHA-1 digest is 20 bytes, so input byte 20
            // uses key byte 0.
            outputBytes[i] = (byte)(inputBytes[i] ^ xorKey[i%xorKey.length]);
        }
        
        return outputBytes;
    }
    
    /**
     * XOR with the same key twice returns the input.
     */
    protected byte[] decrypt(byte[] inputBytes) {
        // XOR is symmetric, so decryption is the same operation.
        
        return encrypt(inputBytes);
    }
    
    public boolean isUserSaltSupported() {
        return false;
    }
    
    public void setUserSalt(String userSalt) {
        // The raw argument is kept, so getUserSalt returns null or empty even when the default
        // salt made the key.
        this.userSalt = userSalt;
        try {
            if(null == userSalt || 0 == userSalt.length()) {
                // Reassigns only the parameter; the field keeps the caller's value.
                userSalt = getDefaultUserSalt();
            }
            xorKey = CryptoUtil.sha1Digest(userSalt);
        } catch(Exception e) {
            // Any digest failure surfaces as the unchecked SecurityException.
            throw new SecurityException(e.getMessage(), e);
        }        
    }
    
    public String getUserSalt() {
        return userSalt;
    }
}
