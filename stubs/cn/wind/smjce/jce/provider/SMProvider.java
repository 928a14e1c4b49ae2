/*
 * Stand-in for the "SM" JCE provider of the SM crypto library, which no registry serves.
 * It registers under the name "SM" and offers no algorithms.
 */
package cn.wind.smjce.jce.provider;

import java.security.Provider;

public class SMProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public SMProvider() {
        super("SM", "1.0", "Stand-in for the SM crypto provider");
    }
}
