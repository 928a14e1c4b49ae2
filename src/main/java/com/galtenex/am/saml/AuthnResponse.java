/*
 * Holds the values read from one identity provider's authentication response: its ids, issuer,
 * time, user, context and named attributes. Every field is final and set by the constructor,
 * except the attribute map, which starts empty and is filled afterwards.
 */
package com.galtenex.am.saml;

import java.util.HashMap;
import java.util.Map;

/**
 * What an identity provider's authentication response asserts of a user.
 */
public class AuthnResponse {

    private final String responseId;
    private final String assertionId;
    private final String requestId;
    private final String issuer;
    /**
     * Epoch milliseconds; the tests compare it with DateTime.getMillis() of the issue instant.
     */
    private final long assertionTime;
    private final String userIdentity;
    private final String authnContext;
    /**
     * The constructor takes no attributes, so entries can only be added through the live map that
     * getAttributes returns. As a HashMap it keeps no order, but Map.equals ignores order.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();

    public AuthnResponse(String responseId, String assertionId, String requestId, String issuer,
            long assertionTime, String userIdentity, String authnContext) {
        this.responseId = responseId;
        this.assertionId = assertionId;
        this.requestId = requestId;
        this.issuer = issuer;
        this.assertionTime = assertionTime;
        this.userIdentity = userIdentity;
        this.authnContext = authnContext;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getAssertionId() {
        return assertionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getIssuer() {
        return issuer;
    }

    public long getAssertionTime() {
        return assertionTime;
    }

    public String getUserIdentity() {
        return userIdentity;
    }

    public String getAuthnContext() {
        return authnContext;
    }

    /**
     * @return the assertion's attributes, by name
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
