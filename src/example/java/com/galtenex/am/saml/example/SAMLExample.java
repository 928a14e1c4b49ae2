package com.galtenex.am.saml.example;

import com.galtenex.am.saml.AuthnRequest;
import com.galtenex.am.saml.AuthnResponse;
import com.galtenex.am.saml.impl.SAMLProcessor;
import com.galtenex.am.saml.sp.IDPConfiguration;
import com.galtenex.am.saml.sp.SPConfiguration;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import idp.IdentityProvider;

import org.joda.time.DateTime;

/**
 * Example of a service provider built on SAMLProcessor: it signs an AuthnRequest, the stand-in identity
 * provider answers it, and the response is parsed and printed.
 */
public class SAMLExample extends SAMLProcessor {

    /** Password of the example's PKCS12 key stores, sp.p12 and idp.p12. */
    public static final char[] STORE_PASSWORD = "changeit".toCharArray();

    /**
     * Loads the certificate of a key store on the classpath; its alias is its name.
     *
     * @param name "sp" or "idp"
     * @return the certificate
     */
    public static Certificate loadCertificate(String name) throws Exception {
        return loadKeyStore(name).getCertificate(name);
    }

    /**
     * Loads the key pair of a key store on the classpath; its alias is its name.
     *
     * @param name "sp" or "idp"
     * @return the key pair
     */
    public static KeyPair loadKeyPair(String name) throws Exception {
        KeyStore store = loadKeyStore(name);
        // Both halves come from the entry under one alias, so the public key is the one in the
        // certificate. An entry holding no private key fails the cast.
        return new KeyPair(store.getCertificate(name).getPublicKey(), (PrivateKey) store.getKey(name, STORE_PASSWORD));
    }

    /**
     * Reads /<name>.p12 from the classpath root. A missing resource gives a null stream, which
     * KeyStore.load takes as a request for an empty store, so the failure shows up later as a null
     * certificate or key.
     */
    private static KeyStore loadKeyStore(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = SAMLExample.class.getResourceAsStream("/" + name + ".p12")) {
            store.load(in, STORE_PASSWORD);
        }
        return store;
    }

    public static void main(String[] args) throws Exception {
        KeyPair spKeys = loadKeyPair("sp");
        KeyPair idpKeys = loadKeyPair("idp");
        SAMLExample sp = new SAMLExample();
        // This must run before any request is built or response parsed, because it sets up the
        // OpenSAML and XML Signature factories.
        sp.initialize();

        // The request ID starts with an underscore because XML IDs may not start with a digit.
        // Signing is requested, so the XML carries an enveloped signature.
        AuthnRequest request = sp.generateAuthnRequest("_example-request", "https://sp.example/metadata",
            "https://sp.example/acs", "Example SP", spKeys, loadCertificate("sp"), "https://idp.example/sso",
            Arrays.asList("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"), Boolean.TRUE);
        System.out.println("AuthnRequest " + request.getRequestId() + " for " + request.getSsoUrl() + ":");
        System.out.println(request.getSamlRequest());

        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("mail", "alice@example.com");
        attributes.put("department", "Security");
        String answer = new IdentityProvider("https://idp.example", idpKeys.getPrivate())
            .answer(request.getSamlRequest(), "alice", attributes, spKeys.getPublic(), new DateTime());

        // parseAuthnResponse looks the IdP up by the issuer named in the response, and checks
        // audience and recipient against this configuration.
        SPConfiguration config = new SPConfiguration("https://sp.example/metadata", "https://sp.example/acs", spKeys,
            300, new IDPConfiguration("https://idp.example", idpKeys.getPublic()));
        AuthnResponse response = sp.parseAuthnResponse(answer, config);
        System.out.println("\nAuthnResponse:");
        System.out.println("  responseId:    " + response.getResponseId());
        System.out.println("  assertionId:   " + response.getAssertionId());
        System.out.println("  requestId:     " + response.getRequestId());
        System.out.println("  issuer:        " + response.getIssuer());
        // assertionTime is in epoch milliseconds.
        System.out.println("  assertionTime: " + new DateTime(response.getAssertionTime()));
        System.out.println("  userIdentity:  " + response.getUserIdentity());
        System.out.println("  authnContext:  " + response.getAuthnContext());
        System.out.println("  attributes:    " + response.getAttributes());
    }
}
