/*
 * Runs SAMLProcessor end to end against the IdentityProvider test double, with the key stores that
 * SAMLExample loads. One processor and its keys are set up once and shared by every test. A helper
 * builds a signed request with ID "_req1", the identity provider answers it, and
 * parseAuthnResponse reads the answer under an SPConfiguration. The rejection tests change one
 * piece of XML or configuration, then check the exact exception class and a fragment of its
 * message.
 */
package com.galtenex.am.saml.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.saml.AuthnRequest;
import com.galtenex.am.saml.AuthnResponse;
import com.galtenex.am.saml.SAMLException;
import com.galtenex.am.saml.example.SAMLExample;
import com.galtenex.am.saml.sp.IDPConfiguration;
import com.galtenex.am.saml.sp.SPConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterOutputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import idp.IdentityProvider;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SAMLProcessorTest {

    /**
     * The issuer the IdentityProvider is built with and that config() registers; the
     * unknown-issuer test changes only the configured side.
     */
    private static final String IDP = "https://idp.example";
    private static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String DSIG_NS = XMLSignature.XMLNS;
    /**
     * Order matters: the deflate test compares the i-th AuthnContextClassRef with the i-th entry,
     * and assertAlice expects the response's context to be the first entry.
     */
    private static final List<String> CONTEXTS = Arrays.asList(
        "urn:oasis:names:tc:SAML:2.0:ac:classes:X509", "urn:oasis:names:tc:SAML:2.0:ac:classes:Password");

    /**
     * Static and shared across tests, so tests must not change them; initialize() is called on the
     * processor before any request is generated or response parsed.
     */
    private static SAMLProcessor sp;
    private static KeyPair spKeys;
    private static KeyPair idpKeys;
    private static Certificate spCert;

    @BeforeClass
    public static void initialize() throws Exception {
        sp = new SAMLProcessor();
        sp.initialize();
        spKeys = SAMLExample.loadKeyPair("sp");
        idpKeys = SAMLExample.loadKeyPair("idp");
        spCert = SAMLExample.loadCertificate("sp");
    }

    /**
     * Namespace awareness is required, because otherwise getLocalName returns null and the
     * getElementsByTagNameNS lookups find nothing.
     */
    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static String request(List<String> authnContexts) throws SAMLException {
        return sp.generateAuthnRequest("_req1", "https://sp.example", "https://sp.example/acs", "Test SP", spKeys,
            spCert, "https://idp.example/sso", authnContexts, Boolean.TRUE).getSamlRequest();
    }

    /**
     * The tests pass null as encryptFor for a plain assertion and the SP's public key for an
     * encrypted one.
     */
    private static String answer(PublicKey encryptFor, DateTime issueInstant) throws Exception {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("mail", "alice@example.com");
        attributes.put("role", "admin");
        return new IdentityProvider(IDP, idpKeys.getPrivate())
            .answer(request(CONTEXTS), "alice", attributes, encryptFor, issueInstant);
    }

    /**
     * Lets each rejection test vary the window, the registered issuer or the key on its own.
     * config() gives the passing default of a 300-second window with the real issuer and key.
     */
    private static SPConfiguration config(int windowSecs, String issuer, PublicKey idpKey) {
        return new SPConfiguration("https://sp.example", "https://sp.example/acs", spKeys, windowSecs,
            new IDPConfiguration(issuer, idpKey));
    }

    private static SPConfiguration config() {
        return config(300, IDP, idpKeys.getPublic());
    }

    /**
     * The exact class is compared, so a subclass or a parent SAMLException fails the assertion.
     * Any other exception propagates and fails the test. fail throws, so the trailing return is
     * never reached.
     */
    private static String rejected(Class<? extends SAMLException> expected, String response, SPConfiguration config)
            throws Exception {
        try {
            sp.parseAuthnResponse(response, config);
        } catch (SAMLException e) {
            assertEquals(expected, e.getClass());
            return e.getMessage();
        }
        fail("accepted");
        return null;
    }

    @Test
    public void signedRequestXmlValidatesWithItsCertificate() throws Exception {
        // This seven-argument overload returns the request XML directly rather than an
        // AuthnRequest.
        String xml = sp.generateAuthnRequest("_req1", "https://sp.example", "https://sp.example/acs", "Test SP",
            spKeys, spCert, Boolean.TRUE);
        Element root = parse(xml).getDocumentElement();
        assertEquals("AuthnRequest", root.getLocalName());
        assertEquals("_req1", root.getAttribute("ID"));
        assertEquals("https://sp.example/acs", root.getAttribute("AssertionConsumerServiceURL"));
        assertEquals("Test SP", root.getAttribute("ProviderName"));
        assertEquals("https://sp.example", root.getElementsByTagNameNS(SAML_NS, "Issuer").item(0).getTextContent());
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified",
            ((Element) root.getElementsByTagNameNS("*", "NameIDPolicy").item(0)).getAttribute("Format"));

        NodeList signatures = root.getElementsByTagNameNS(DSIG_NS, "Signature");
        assertEquals(1, signatures.getLength());
        // The single signature must sit immediately after Issuer.
        assertEquals("Issuer", signatures.item(0).getPreviousSibling().getLocalName());
        // No key is passed in; the standard API hands the signature's KeyInfo to
        // SAMLProcessor.X509KeySelector, which supplies the key.
        DOMValidateContext context = new DOMValidateContext(new SAMLProcessor.X509KeySelector(), signatures.item(0));
        // Switches off the JDK's secure-validation restrictions for this check only.
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // A parsed DOM marks no attribute as an ID, so ID is registered here to let a
        // same-document reference to it resolve; without this, validation cannot dereference the
        // signed element.
        context.setIdAttributeNS(root, null, "ID");
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));

        // No signature appears if either the flag is FALSE or the key pair and certificate are
        // null.
        String unsigned = sp.generateAuthnRequest("_req2", "https://sp.example", "https://sp.example/acs", "Test SP",
            spKeys, spCert, Boolean.FALSE);
        assertFalse(unsigned.contains("Signature"));
        assertFalse(sp.generateAuthnRequest("_req3", "https://sp.example", "https://sp.example/acs", "Test SP",
            null, null, Boolean.TRUE).contains("Signature"));
    }

    @Test
    public void requestObjectListsContextsAndDeflates() throws Exception {
        AuthnRequest request = sp.generateAuthnRequest("_req4", "https://sp.example", "https://sp.example/acs",
            "Test SP", spKeys, spCert, "https://idp.example/sso", CONTEXTS, Boolean.FALSE);
        assertEquals("_req4", request.getRequestId());
        assertEquals("https://idp.example/sso", request.getSsoUrl());
        NodeList refs = parse(request.getSamlRequest()).getElementsByTagNameNS(SAML_NS, "AuthnContextClassRef");
        assertEquals(CONTEXTS.size(), refs.getLength());
        for (int i = 0; i < refs.getLength(); i++) {
            assertEquals(CONTEXTS.get(i), refs.item(i).getTextContent());
            assertEquals("RequestedAuthnContext", refs.item(i).getParentNode().getLocalName());
        }
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        // Inflater(true) reads raw DEFLATE without a zlib header, matching the nowrap Deflater in
        // SAMLUtil.deflate. The round trip must reproduce the XML exactly.
        try (InflaterOutputStream out = new InflaterOutputStream(inflated, new java.util.zip.Inflater(true))) {
            out.write(Base64.getDecoder().decode(request.getDeflatedRequest()));
        }
        assertEquals(request.getSamlRequest(), inflated.toString("UTF-8"));

        // With null contexts, no RequestedAuthnContext element is written.
        assertFalse(sp.generateAuthnRequest("_req5", "https://sp.example", "https://sp.example/acs", "Test SP",
            spKeys, spCert, null, null, Boolean.FALSE).getSamlRequest().contains("RequestedAuthnContext"));
    }

    private static void assertAlice(AuthnResponse response, String xml) {
        // The response id must appear as an ID attribute in the raw XML, and the assertion id must
        // be a different, underscore-prefixed value.
        assertTrue(xml.contains("ID=\"" + response.getResponseId() + "\""));
        assertTrue(response.getAssertionId().startsWith("_"));
        assertFalse(response.getAssertionId().equals(response.getResponseId()));
        assertEquals("_req1", response.getRequestId());
        assertEquals(IDP, response.getIssuer());
        assertEquals("alice", response.getUserIdentity());
        assertEquals(CONTEXTS.get(0), response.getAuthnContext());
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("mail", "alice@example.com");
        attributes.put("role", "admin");
        assertEquals(attributes, response.getAttributes());
    }

    @Test
    public void parsesSignedResponseWithPlainAssertion() throws Exception {
        // Five seconds in the past lies inside the default 300-second window, and the stored time
        // must equal the issue instant to the millisecond.
        DateTime issued = new DateTime().minusSeconds(5);
        String xml = answer(null, issued);
        AuthnResponse response = sp.parseAuthnResponse(xml, config());
        assertAlice(response, xml);
        assertEquals(issued.getMillis(), response.getAssertionTime());
    }

    @Test
    public void parsesSignedResponseWithEncryptedAssertion() throws Exception {
        String xml = answer(spKeys.getPublic(), new DateTime());
        assertTrue(xml.contains("EncryptedAssertion"));
        // The user name is absent from the raw XML, so "alice" can only come from decrypting the
        // assertion.
        assertFalse(xml.contains("alice"));
        assertAlice(sp.parseAuthnResponse(xml, config()), xml);
    }

    @Test
    public void rejectsUnsignedTamperedOrForeignSignatures() throws Exception {
        String xml = answer(null, new DateTime());
        Class<SAMLException.SignatureValidationException> invalid = SAMLException.SignatureValidationException.class;
        // (?s) lets . cross newlines, and the greedy match strips the whole signature. The next
        // two cases change signed content after signing, then check a valid response against the
        // SP's key instead of the identity provider's.
        rejected(invalid, xml.replaceAll("(?s)<ds:Signature.*</ds:Signature>", ""), config());
        rejected(invalid, xml.replace(">alice<", ">mallory<"), config());
        rejected(invalid, xml, config(300, IDP, spKeys.getPublic()));
    }

    @Test
    public void rejectsUnknownIssuerAndMissingAssertion() throws Exception {
        String xml = answer(null, new DateTime());
        Class<SAMLException.InvalidResponseException> invalid = SAMLException.InvalidResponseException.class;
        assertTrue(rejected(invalid, xml, config(300, "https://other.example", idpKeys.getPublic()))
            .contains("is not registered"));
        assertTrue(rejected(invalid, xml.replaceAll("(?s)<saml2:Assertion .*</saml2:Assertion>", ""), config())
            .contains("does not contain an assertion"));
    }

    @Test
    public void rejectsAssertionMeantForAnotherServiceProvider() throws Exception {
        // The identity provider answers a request issued by another SP, whose audience and ACS
        // differ from config(). The second case keeps the right audience but registers a different
        // ACS, so the recipient check fails.
        String otherRequest = sp.generateAuthnRequest("_req6", "https://other-sp.example",
            "https://other-sp.example/acs", "Other SP", spKeys, spCert, Boolean.FALSE);
        String xml = new IdentityProvider(IDP, idpKeys.getPrivate())
            .answer(otherRequest, "alice", new LinkedHashMap<String, String>(), null, new DateTime());
        Class<SAMLException.InvalidResponseException> invalid = SAMLException.InvalidResponseException.class;
        assertTrue(rejected(invalid, xml, config()).contains("audience"));
        assertTrue(rejected(invalid, answer(null, new DateTime()), new SPConfiguration("https://sp.example",
            "https://sp.example/other-acs", spKeys, 300, new IDPConfiguration(IDP, idpKeys.getPublic())))
            .contains("recipient"));
    }

    @Test
    public void rejectsTimesOutsideTheirBounds() throws Exception {
        // The issue instant is ten minutes old. With a 600-second setting it fails on issue time;
        // with 3600 it passes that check and the test expects an expiry rejection instead. The
        // last case shows a future instant is bounded too.
        String xml = answer(null, new DateTime().minusMinutes(10));
        Class<SAMLException.InvalidTimeException> invalid = SAMLException.InvalidTimeException.class;
        assertTrue(rejected(invalid, xml, config(600, IDP, idpKeys.getPublic())).contains("issue time"));
        assertTrue(rejected(invalid, xml, config(3600, IDP, idpKeys.getPublic())).contains("expired"));
        assertTrue(rejected(invalid, answer(null, new DateTime().plusMinutes(10)), config(600, IDP,
            idpKeys.getPublic())).contains("issue time"));
    }
}
