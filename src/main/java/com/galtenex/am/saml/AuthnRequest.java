package com.galtenex.am.saml;

import java.util.List;

/**
 * An authentication request to send to an identity provider, in XML and in its HTTP-Redirect form.
 */
public class AuthnRequest {

    /**
     * This ID is written into the request. A response to it carries the same value in
     * InResponseTo.
     */
    private final String requestId;
    private final String samlRequest;
    private final String deflatedRequest;
    /**
     * This is where the request is sent. It is not written into the request XML.
     */
    private final String ssoUrl;
    /**
     * The list is kept as passed, so later changes to the caller's list show here.
     */
    private final List<String> authnContexts;

    public AuthnRequest(String requestId, String samlRequest, String deflatedRequest, String ssoUrl,
            List<String> authnContexts) {
        this.requestId = requestId;
        this.samlRequest = samlRequest;
        this.deflatedRequest = deflatedRequest;
        this.ssoUrl = ssoUrl;
        this.authnContexts = authnContexts;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * @return the request's XML
     */
    public String getSamlRequest() {
        return samlRequest;
    }

    /**
     * @return the request's XML deflated and Base64 encoded, for the HTTP-Redirect binding
     */
    public String getDeflatedRequest() {
        return deflatedRequest;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public List<String> getAuthnContexts() {
        return authnContexts;
    }
}
