package com.galtenex.am.saml.sp;

import java.security.PublicKey;

/**
 * An identity provider that a service provider trusts.
 */
public class IDPConfiguration {

    private final String issuer;
    private final PublicKey publicKey;

    /**
     * @param issuer the identity provider's issuer name
     * @param publicKey the key that checks the identity provider's signatures
     */
    public IDPConfiguration(String issuer, PublicKey publicKey) {
        // The issuer is the key SPConfiguration files this provider under, so it must match the
        // issuer in the provider's messages exactly.
        this.issuer = issuer;
        this.publicKey = publicKey;
    }

    public String getIssuer() {
        return issuer;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
