package com.galtenex.amutil.util;

import java.security.Provider;
import java.security.Security;

/**
 * Registers the SM crypto provider when it is on the classpath
 */
public class SMCryptoLoader {
    /**
     * To check if SM crypto provider is available
     *  
     * @return true if the SM classes are available
     */
    public static boolean hasSMSupport() {
        try {
            // Only the engine class is probed. Failures while registering the provider are
            // swallowed, so true does not prove registration succeeded.
            Class.forName("cn.wind.smjce.crypto.engines.SM4Engine");
            silentDynamicRegistrySecurityProvider("SM", "cn.wind.smjce.jce.provider.SMProvider");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static void silentDynamicRegistrySecurityProvider(String provider, String className) {
        try {
            // The provider is added only if none named "SM" is registered yet, so repeated calls
            // do not stack duplicates.
            if (provider == null || Security.getProvider(provider) == null) {
                Security.addProvider((Provider)Class.forName(className).newInstance());
            }
        }
        catch (Throwable t) {
        }
    }
}
