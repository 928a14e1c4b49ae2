package com.galtenex.am.saml.sp;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

/**
 * A service provider's own name, assertion consumer service URL and keys, the identity providers it trusts and its
 * accepted assertion time window.
 */
public class SPConfiguration {

    private final String entityId;
    private final String assertionConsumerServiceURL;
    private final KeyPair keyPair;
    private final int assertionTimeWindowInSecs;
    /**
     * Keyed by exact, case-sensitive issuer. It is filled only in the constructor, so the trusted
     * set is fixed once built.
     */
    private final Map<String, IDPConfiguration> idpsByIssuer = new HashMap<String, IDPConfiguration>();

    /**
     * @param entityId the service provider's name, the issuer of its requests and the audience of its assertions
     * @param assertionConsumerServiceURL where the identity providers post their responses, the assertions' recipient
     * @param keyPair the service provider's key pair; its private key decrypts encrypted assertions
     * @param assertionTimeWindowInSecs the width of the window, centred on now, for an assertion's issue instant
     * @param idps the trusted identity providers
     */
    public SPConfiguration(String entityId, String assertionConsumerServiceURL, KeyPair keyPair,
            int assertionTimeWindowInSecs, IDPConfiguration... idps) {
        this.entityId = entityId;
        this.assertionConsumerServiceURL = assertionConsumerServiceURL;
        this.keyPair = keyPair;
        // Stored as given, with no check of sign or range.
        this.assertionTimeWindowInSecs = assertionTimeWindowInSecs;
        // A later provider with an issuer already seen replaces the earlier one. A null element
        // throws NullPointerException here.
        for (IDPConfiguration idp : idps) {
            idpsByIssuer.put(idp.getIssuer(), idp);
        }
    }

    public String getEntityId() {
        return entityId;
    }

    public String getAssertionConsumerServiceURL() {
        return assertionConsumerServiceURL;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public int getAssertionTimeWindowInSecs() {
        return assertionTimeWindowInSecs;
    }

    /**
     * @param issuer an identity provider's issuer name
     * @return that identity provider, or null if it is not registered
     */
    public IDPConfiguration getIDPByIssuer(String issuer) {
        return idpsByIssuer.get(issuer);
    }
}
