/*
 * Builds SAML 2.0 authentication requests and parses incoming SAML responses into AuthnResponse
 * values, using OpenSAML for the object model and the JSR 105 XML signature API for signing and
 * validation. Outgoing requests go createAuthnRequest → marshall → optional signSAMLObject →
 * string, and the second generateAuthnRequest also deflates that string. Incoming responses go
 * createSAMLObject → optional decryption → signature validation against the registered IdP key →
 * time, subject, audience and recipient checks → attribute extraction. All instance state is set
 * once by initialize, which must run before any other method. The only per-call state is a
 * thread-local DocumentBuilder that is reset on each use.
 */
package com.galtenex.am.saml.impl;

import com.galtenex.am.saml.AuthnResponse;
import com.galtenex.am.saml.SAMLException;
import com.galtenex.am.saml.sp.IDPConfiguration;
import com.galtenex.am.saml.sp.SPConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.jcp.xml.dsig.internal.dom.DOMKeyValue;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.keyinfo.KeyInfoGeneratorFactory;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.util.XMLHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds the OpenSAML factories, the signature factory and a namespace-aware parser factory, all
 * filled by initialize; until it runs they are null and every method that uses them fails.
 */
public class SAMLProcessor {

    private static final Logger log = LoggerFactory.getLogger(SAMLProcessor.class);

    /**
     * Looked up from the OpenSAML Configuration after bootstrap; sendSoap builds SOAP objects
     * through it.
     */
    private XMLObjectBuilderFactory builderFactory;

    private MarshallerFactory marshallerFactory;

    /**
     * Chooses an unmarshaller by element QName, so incoming XML is turned into typed SAML objects
     * such as Response.
     */
    private UnmarshallerFactory unmarshallerFactory;

    /**
     * Built from the JSR 105 provider class named by the jsr105Provider system property; it signs
     * requests and validates responses.
     */
    private XMLSignatureFactory signatureFactory;

    private DocumentBuilderFactory docBuilderFactory;

    /**
     * DocumentBuilder instances are not thread-safe, so each thread keeps its own, created lazily
     * by getDocBuilder.
     */
    private final ThreadLocal<DocumentBuilder> docBuilderTL = new ThreadLocal<DocumentBuilder>();


    /**
     * Subclasses call this once before generating or parsing messages; calling it again bootstraps
     * OpenSAML again and replaces every factory.
     */
    protected void initialize() {
        initializeOpenSAML();
    }

    private void initializeOpenSAML() {
        try {
            // Bootstrap must come first: it registers the builders, marshallers and unmarshallers
            // that the three Configuration lookups below return.
            DefaultBootstrap.bootstrap();

            this.builderFactory = Configuration.getBuilderFactory();
            this.marshallerFactory = Configuration.getMarshallerFactory();
            this.unmarshallerFactory = Configuration.getUnmarshallerFactory();

            // Namespace awareness is required because signatures are found with
            // getElementsByTagNameNS and unmarshallers are chosen by namespace-qualified names.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // SAML messages never carry a DOCTYPE; rejecting it blocks external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Together with the DOCTYPE ban this keeps the parser from pulling entity content into
            // the tree.
            factory.setExpandEntityReferences(false);
            this.docBuilderFactory = factory;

            // With no system property the default JDK reference implementation class is used; the
            // class is loaded reflectively and must have a public no-argument constructor.
            String providerName = System.getProperty("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
            this.signatureFactory = XMLSignatureFactory.getInstance("DOM",
                (Provider) Class.forName(providerName).newInstance());

        } catch (Exception e) {
            log.error("Failed to initialize SAMLService", e);
            // Any failure here, such as an unknown provider class or a parser that rejects the
            // feature, stops setup instead of leaving half-initialized fields.
            throw new RuntimeException("Failed to initialize SAMLService", e);
        }
    }

    /**
     * Returns only the request XML as a string; no requested authentication contexts are added.
     */
    protected String generateAuthnRequest(String requestId, String issuer, String acsUrl, String providerName,
            KeyPair spKeyPair, Certificate spCert, Boolean signingRequired) throws SAMLException {

        // construct authentication request XML
        AuthnRequest request = createAuthnRequest(requestId, issuer, acsUrl, providerName, spKeyPair, spCert, null);
        // signingRequired is unboxed here, so a null Boolean fails with a NullPointerException
        // rather than skipping the signature.
        return marshalAndSignAuthnRequest(request, spKeyPair, spCert, signingRequired);
    }
    /**
     * Same request as the string overload but with requested authentication contexts, wrapped
     * together with the deflated form, the SSO URL and the context list.
     */
    protected com.galtenex.am.saml.AuthnRequest generateAuthnRequest(String requestId, String issuer, String acsUrl,
            String providerName,KeyPair spKeyPair, Certificate spCert,String ssoUrl, List<String> authnContexts,Boolean signingRequired) throws SAMLException {

        //construct authentication request XML
        AuthnRequest request = createAuthnRequest(requestId,issuer,acsUrl,providerName,spKeyPair,spCert,authnContexts);
        String samlRequest = marshalAndSignAuthnRequest(request, spKeyPair, spCert, signingRequired);
        // The wrapper keeps both the plain XML and the result of SAMLUtil.deflate, so callers can
        // choose either encoding for the binding they use.
        return new com.galtenex.am.saml.AuthnRequest(requestId,samlRequest,SAMLUtil.deflate(samlRequest),ssoUrl,authnContexts);
    }

    /**
     * Checks run in a fixed order and the first failure throws: assertion present, issuer known,
     * signature covers response or assertion, issue time, subject, conditions time, audience,
     * recipient. Only then is the result built, so a returned value has passed all of them.
     */
    protected AuthnResponse parseAuthnResponse(String authnResponse, SPConfiguration spConfig)
        throws SAMLException.InvalidResponseException, SAMLException.InvalidTimeException,
        SAMLException.SignatureValidationException, SAMLException {

        // One timestamp is taken up front and used for both time checks, so they agree even if
        // processing is slow.
        DateTime now = new DateTime();
        // A non-Response root element fails this cast with ClassCastException, which is not one of
        // the declared SAMLExceptions.
        Response response = (Response) createSAMLObject(authnResponse);
        String responseId = response.getID();
        String requestId = response.getInResponseTo();
        Assertion assertion = null;
        // An encrypted assertion takes priority over plain ones; only the first of either list is
        // ever used, and decryption needs the SP key pair from spConfig.
        if (response.getEncryptedAssertions() != null && response.getEncryptedAssertions().size() > 0) {
            EncryptedAssertion enc = response.getEncryptedAssertions().get(0);
            // decrypt the SAML assertion
            assertion = decryptSAMLAssertion(spConfig.getKeyPair().getPrivate(), enc);
        } else {
            if (response.getAssertions() != null && !response.getAssertions().isEmpty()) {
                assertion = response.getAssertions().get(0);
            }
        }
        // This covers a response with empty assertion lists; a decryption failure surfaces earlier
        // as a RuntimeException.
        if (assertion == null) {
            throw new SAMLException.InvalidResponseException("Response does not contain an assertion");
        }

        // The response-level issuer wins; the assertion issuer is only a fallback when the
        // response has none.
        Issuer issuerObj = response.getIssuer();
        if (issuerObj == null) {
            issuerObj = assertion.getIssuer();
        }
        if (issuerObj == null) {
            throw new SAMLException.InvalidResponseException(
                "Issuer is required as part of the response or assertion");
        }

        // An Issuer element with an empty or missing value is rejected the same way as a missing
        // element.
        String issuer = issuerObj.getValue();
        if (issuer == null || issuer.length() == 0) {
            throw new SAMLException.InvalidResponseException(
                "Issuer is required as part of the response or assertion");
        }

        // The issuer string picks the IdP whose public key the signature must verify against; an
        // unregistered issuer never reaches signature checking.
        IDPConfiguration idp = spConfig.getIDPByIssuer(issuer);
        if (idp == null) {
            throw new SAMLException.InvalidResponseException("IdP, " + issuer + ", is not registered");
        }

        // Returns the IDs referenced by the first signature in the document, verified with this
        // IdP's key; a failed check throws or yields an empty set.
        Set<String> signedReferenceIds = validateSAMLObjectSignature(idp.getPublicKey(),
            response.getDOM().getOwnerDocument());
        // ensure the response OR assertion is signed by the trusted idp's certificate
        // start validating the response by verifying the signature
        // if the assertion is signed, signature can be verified using the trusted idp public key
        // if the assertion is not signed, ensure the response is signed using the trusted idp public key
        if (!isElementSigned(response.getDOM().getOwnerDocument(), signedReferenceIds, response.getDOM()) &&
            !isElementSigned(response.getDOM().getOwnerDocument(), signedReferenceIds, assertion.getDOM())) {
            // With an empty reference set both checks are false, so any signature that did not
            // fully validate ends here.
            throw new SAMLException.SignatureValidationException("Neither response nor assertion is signed");
        }

        // Issue instant is mandatory for the time check below, so its absence is a response error
        // rather than a skipped check.
        String assertionId = assertion.getID();
        if (assertion.getIssueInstant() == null) {
            throw new SAMLException.InvalidResponseException("assertion issue instant is required");
        }
        long assertionTime = assertion.getIssueInstant().getMillis();
        // The configured window is split evenly, half before and half after now; with a window of
        // 300 seconds each side gets 150, and with 301 integer division still gives 150.
        if (!SAMLUtil.isTimeWithinWindow(now, assertion.getIssueInstant(),
            spConfig.getAssertionTimeWindowInSecs() / 2, spConfig.getAssertionTimeWindowInSecs() / 2)) {
            throw new SAMLException.InvalidTimeException(
                "Assertion issue time is outside the acceptable range");
        }

        String userIdentity;
        try {
            // getSubject throws IllegalArgumentException or SAMLException; both are wrapped so
            // callers see one exception type for a bad subject.
            userIdentity = getSubject(assertion.getSubject());
        } catch (Exception e) {
            throw new SAMLException.InvalidResponseException("Failed to retrieve user identity", e);
        }

        Conditions conditions = assertion.getConditions();
        // Conditions are optional; when present, their NotBefore and NotOnOrAfter bounds are
        // checked against the same now used for the issue instant.
        if (conditions != null && !SAMLUtil.isTimeWithinRange(now, conditions.getNotBefore(),
            conditions.getNotOnOrAfter())) {
            throw new SAMLException.InvalidTimeException(
                "Assertion has expired. Assertion time condition specified by IdP cannot be fulfilled");
        }
        // the assertion must be meant for this service provider: named in each audience restriction, sent to its ACS
        if (conditions != null) {
            // Every restriction must list this SP's entity ID, while any one audience inside a
            // restriction suffices; with restrictions {X, sp} and {Y}, the second fails. No
            // restrictions at all means no audience check.
            for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
                boolean named = false;
                for (Audience audience : restriction.getAudiences()) {
                    // Compared with equals on the configured ID, so a null entity ID in spConfig
                    // would throw here.
                    named |= spConfig.getEntityId().equals(audience.getAudienceURI());
                }
                if (!named) {
                    throw new SAMLException.InvalidResponseException(
                        "Assertion audience does not include " + spConfig.getEntityId());
                }
            }
        }
        // getSubject has already rejected a null subject, so this call cannot hit a null subject
        // at this point.
        for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
            String recipient = confirmation.getSubjectConfirmationData() == null ? null
                : confirmation.getSubjectConfirmationData().getRecipient();
            // A confirmation without data or without a Recipient is accepted; only an explicit,
            // different recipient is rejected.
            if (recipient != null && !recipient.equals(spConfig.getAssertionConsumerServiceURL())) {
                throw new SAMLException.InvalidResponseException(
                    "Assertion recipient, " + recipient + ", is not this service provider");
            }
        }
        // Stays null when there is no AuthnStatement, no AuthnContext or no class reference; only
        // the first statement is read.
        String authnContext = null;
        //TODO:: handle multiple AuthnStatements
        AuthnStatement authnStatement = assertion.getAuthnStatements().isEmpty() ? null
            : assertion.getAuthnStatements().get(0);
        if (authnStatement != null
            && authnStatement.getAuthnContext() != null
            &&  authnStatement.getAuthnContext().getAuthnContextClassRef() != null) {
                authnContext = authnStatement.getAuthnContext().getAuthnContextClassRef().getAuthnContextClassRef();
        }
        // build the authentication response from the assertion
        AuthnResponse result = new AuthnResponse(responseId, assertionId, requestId, issuer, assertionTime,
                userIdentity, authnContext);
        // Attributes are merged after construction; see getAttributes for which values survive.
        result.getAttributes().putAll(getAttributes(assertion.getAttributeStatements()));
        return result;
    }

    /**
     * Builds a SOAP 1.1 Envelope whose Body holds the payload, using the builder factory filled by
     * initialize.
     */
    protected void sendSoap(XMLObject payload) {
        Envelope envelope = (Envelope) builderFactory.getBuilder(Envelope.DEFAULT_ELEMENT_NAME)
            .buildObject(Envelope.DEFAULT_ELEMENT_NAME);
        Body body = (Body) builderFactory.getBuilder(Body.DEFAULT_ELEMENT_NAME)
            .buildObject(Body.DEFAULT_ELEMENT_NAME);
        // The payload goes in as an unknown child, so any XMLObject type can be carried in the
        // body.
        body.getUnknownXMLObjects().add(payload);
        envelope.setBody(body);
    }

    /**
     * Marshalling must come first because it creates the DOM that both the signer and the
     * serializer work on.
     */
    private String marshalAndSignAuthnRequest(AuthnRequest request, KeyPair spKeyPair, Certificate spCert,
            boolean signingRequired) throws SAMLException {

        marshall(request);
        // A null key pair skips signing even when signingRequired is true, so the request is
        // returned unsigned.
        if (spKeyPair != null && signingRequired) {
            signSAMLObject(spKeyPair, spCert, request.getDOM());
        }

        // The string reflects the DOM after signing, including the moved Signature element.
        return XMLHelper.nodeToString(request.getDOM());
    }
    /**
     * Decrypts with the SP private key alone; the credential carries no certificate, and the
     * encrypted key is located through the EncryptedAssertion's own EncryptedKey children.
     */
    private Assertion decryptSAMLAssertion(PrivateKey privateKey, EncryptedAssertion encryptedAssertion) {

        BasicX509Credential decryptionCredential = new BasicX509Credential();
        decryptionCredential.setPrivateKey(privateKey);
        StaticKeyInfoCredentialResolver skicr = new StaticKeyInfoCredentialResolver(decryptionCredential);
        // The null first argument means no resolver for the data key's own KeyInfo, so the
        // symmetric key is only found by unwrapping an EncryptedKey with the private key.
        Decrypter decrypter = new Decrypter(null, skicr,
            new EncryptedElementTypeEncryptedKeyResolver());

        Assertion decryptedAssertion = null;
        try {
            // A DecryptionException, for example from a key that does not match, is logged and
            // rethrown unchecked, so parseAuthnResponse does not report it as a SAMLException.
            decryptedAssertion = decrypter.decrypt(encryptedAssertion);
        } catch (DecryptionException de) {
            log.error("Exception when encrypting assertion", de);
            throw new RuntimeException(de);
        }
        return decryptedAssertion;
    }

    /**
     * Builds an unsigned, unmarshalled request; spKeyPair and spCert play no part in building it.
     */
    private AuthnRequest createAuthnRequest(String requestId, String issuer, String acsUrl, String providerName, KeyPair spKeyPair, Certificate spCert,List<String> authnContexts) throws SAMLException {

        // create looks up the OpenSAML builder for the element name, so bootstrap must have run.
        AuthnRequest request = create(AuthnRequest.class, AuthnRequest.DEFAULT_ELEMENT_NAME);
        request.setID(requestId);
        DateTime now = new DateTime();
        request.setIssueInstant(now);
        request.setAssertionConsumerServiceURL(acsUrl);
        request.setProviderName(providerName);
        // Asks the IdP to return its response through the HTTP-POST binding to acsUrl.
        request.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        // IsPassive false lets the IdP interact with the user, for example to show a login page.
        request.setIsPassive(Boolean.FALSE);
        // set issuer
        Issuer samlIssuer = create(Issuer.class, Issuer.DEFAULT_ELEMENT_NAME);
        samlIssuer.setValue(issuer);
        request.setIssuer(samlIssuer);

        // set authn context expectations
        if (authnContexts != null && authnContexts.size() >0 )  {
            // Added only for a non-empty list; each string becomes one AuthnContextClassRef, kept
            // in list order.
            RequestedAuthnContext rac =  create(RequestedAuthnContext.class,RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
            for (String ac : authnContexts){
                AuthnContextClassRef classRef = create(AuthnContextClassRef.class,AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
                classRef.setAuthnContextClassRef(ac);
                rac.getAuthnContextClassRefs().add(classRef);
            }
            request.setRequestedAuthnContext(rac);
        }
        // set name id policy
        NameIDPolicy nameIdPolicy =  create(NameIDPolicy.class,NameIDPolicy.DEFAULT_ELEMENT_NAME);
        // The unspecified format leaves the NameID format of the returned subject to the IdP.
        nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        request.setNameIDPolicy(nameIdPolicy);

        return request;
    }

    /**
     * Process the attribute statements in the assertion. Non string-typed values will be ignored
     *
     * @param statements list of AttributeStatements
     * @return attributes as a map
     */
    private Map<String, String> getAttributes(List<AttributeStatement> statements) {

        // Attributes with the same name in later statements overwrite earlier ones, since
        // HashMap.put keeps the last value.
        Map<String, String> result = new HashMap<String, String>();
        for (AttributeStatement stmt : statements) {
            for (Attribute attr : stmt.getAttributes()) {
                // Attributes without values are skipped rather than stored as null.
                if (!attr.getAttributeValues().isEmpty()) {
                    try {
                        // Only the first value is read; for a multi-valued attribute the rest are
                        // dropped.
                        XMLObject value = attr.getAttributeValues().get(0);
                        if (value instanceof XSAny) {
                            result.put(attr.getName(), ((XSAny) value).getTextContent());
                        } else if (value instanceof XSString) {
                            // Values of any other XML type fall through both branches and the
                            // attribute is left out of the map.
                            result.put(attr.getName(), ((XSString) value).getValue());
                        }
                    } catch (Exception e) {
                        // A failure on one attribute is logged and skipped so the others are still
                        // collected.
                        log.warn("Exception occurred when retrieving attribute: " + attr.getName(), e);
                    }
                }
            }

        }
        return result;
    }

    /**
     * Retrieves the user identity within the subject
     *
     * @param subject name identifier within the subject
     * @return user identity
     * @throws SAMLException
     */
    private String getSubject(Subject subject) throws SAMLException {

        // The unchecked exception is wrapped by parseAuthnResponse into InvalidResponseException
        // along with the checked one below.
        if (subject == null) {
            throw new IllegalArgumentException("Subject is not specified");
        }

        String result = null;
        // Only NameID is read; a subject identified some other way leaves result null and fails
        // below.
        if (subject.getNameID() != null) {
            result = subject.getNameID().getValue();
        }

        // An empty NameID value is treated the same as a missing one.
        if (result == null || result.length() == 0) {
            throw new SAMLException("Subject is not specified properly");
        }

        return result;
    }

    /**
     * Reports whether element is a signed element itself or lies inside one; an empty ID set
     * returns false.
     */
    private boolean isElementSigned(Document ownerDocument, Set<String> signedReferenceIds, Element element) throws SAMLException.SignatureValidationException {

        try {
            for (String id : signedReferenceIds) {
                // Each reference ID is resolved in the document that holds the element; any
                // exception during the lookup or the position test is turned into
                // SignatureValidationException.
                Element el = ownerDocument.getElementById(id);
                // The position is the element relative to the signed node: zero means the same
                // node, and the CONTAINED_BY bit means element is a descendant of it.
                short position = el.compareDocumentPosition(element);
                // Returning on the first hit means one covering reference is enough; for a
                // response signed by ID, its assertion also passes as a descendant.
                if (position == 0 || (position & Node.DOCUMENT_POSITION_CONTAINED_BY) == Node.DOCUMENT_POSITION_CONTAINED_BY) {
                    return true; // found it - this element is signed
                }
            }
        } catch (Exception e) {
            log.error("Failed to check whether element is signed", e);
            throw new SAMLException.SignatureValidationException("Failed to check whether element is signed", e);
        }
        return false;
    }

    /**
     * Returns the same-document reference IDs of a fully valid signature; otherwise it throws or
     * returns an empty set.
     */
    private Set<String> validateSAMLObjectSignature(PublicKey key, Document ownerDocument)
        throws SAMLException.SignatureValidationException {

        try {
            // Searched across the whole document, so only the first Signature in document order is
            // validated, wherever it sits.
            NodeList nl = ownerDocument.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            if (nl.getLength() == 0) {
                throw new Exception("Cannot find Signature element");
            }

            // Passing the key directly means validation uses only the registered IdP key, never a
            // key carried in the message's KeyInfo.
            DOMValidateContext valContext = new DOMValidateContext(key, nl.item(0));
            XMLSignature signature = signatureFactory.unmarshalXMLSignature(valContext);

            // Core validity needs both the SignatureValue and every Reference digest to match.
            boolean coreValidity = signature.validate(valContext);
            if (coreValidity) {
                Set<String> referenceIds = new HashSet<String>();
                for (Object i : signature.getSignedInfo().getReferences()) {
                    Reference r = (Reference) i;
                    String uri = r.getURI();
                    // Only "#id" references become IDs, e.g. "#abc123" gives "abc123"; an empty
                    // URI or an external URI adds nothing.
                    if (uri != null && uri.startsWith("#")) {
                        referenceIds.add(uri.substring(1));
                    }
                }
                return referenceIds;
            }

            // Reached only on core failure, to log which part failed; the SignatureValue is
            // checked before the references.
            boolean sv = signature.getSignatureValue().validate(valContext);
            log.info("signature validation status: " + sv);
            if (!sv) {
                Iterator i = signature.getSignedInfo().getReferences().iterator();
                for (int j = 0; i.hasNext(); j++) {
                    boolean refValid = ((Reference) i.next()).validate(valContext);
                    if (!refValid) {
                        // The message names the index of the first reference whose digest does not
                        // match; the catch below wraps it.
                        throw new RuntimeException("ref[" + j + "] validity status: " + refValid);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to validate SAML object signature", e);
            // Every failure, including a missing Signature element, reaches callers as
            // SignatureValidationException.
            throw new SAMLException.SignatureValidationException(e);
        }

        // Reached when core validation failed without a thrown exception; callers then find no
        // element signed.
        return Collections.emptySet();
    }

    /**
     * JSR 105 key selector that takes the verification key from the KeyInfo of the signature
     * itself; parseAuthnResponse validates with a fixed IdP key instead.
     */
    protected static class X509KeySelector extends KeySelector {

        /**
         * Returns the first usable key in KeyInfo order; entries that are neither X509Data nor
         * DOMKeyValue are skipped.
         */
        public KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo,
            KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {

            // Items are tried in document order, and the first match ends the search.
            Iterator<XMLStructure> ki = keyInfo.getContent().iterator();
            while (ki.hasNext()) {
                XMLStructure info = ki.next();
                if (info instanceof X509Data) {
                    X509Data x509Data = (X509Data) info;
                    Iterator xi = x509Data.getContent().iterator();
                    while (xi.hasNext()) {
                        Object o = xi.next();
                        if (o instanceof X509Certificate) {
                            // A certificate whose key type does not match the signature method is
                            // passed over, and the search continues with later items.
                            final PublicKey key = ((X509Certificate) o).getPublicKey();
                            // make sure algorithm is compatible with method
                            if (algEquals(method.getAlgorithm(), key.getAlgorithm())) {
                                return new KeySelectorResult() {
                                    public Key getKey() {
                                        return key;
                                    }
                                };
                            }
                        }
                    }
                } else if (info instanceof DOMKeyValue) {
                    try {
                        // A KeyValue key is returned without the algorithm check applied to
                        // certificates.
                        final PublicKey pk = ((DOMKeyValue) info).getPublicKey();
                        return new KeySelectorResult() {
                            public Key getKey() {
                                return pk;
                            }
                        };
                    } catch (KeyException e) {
                        log.error("Failed to get public key", e);
                        // An unreadable KeyValue stops the search with an unchecked exception
                        // instead of trying later items.
                        throw new RuntimeException("Failed to get public key", e);
                    }
                }
            }

            // Reached when no entry gave a key, which makes signature validation fail.
            throw new KeySelectorException("No key found!");
        }

        /**
         * Only two pairs match, DSA with DSA_SHA1 and RSA with RSA_SHA1, compared
         * case-insensitively; "RSA" with the RSA_SHA256 URI returns false, as does any other key
         * type.
         */
        static boolean algEquals(String algURI, String algName) {

            if ((algName.equalsIgnoreCase("DSA") && algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1))
                || (algName.equalsIgnoreCase("RSA") && algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA1))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Encrypts the assertion for the holder of the private key matching publicKey: AES-128 for the
     * content, with that key wrapped by RSA-OAEP.
     */
    private EncryptedAssertion encryptSAMLAssertion(PublicKey publicKey, Assertion assertion) {

        EncryptionParameters encParams = new EncryptionParameters();
        // Sets the block cipher for the assertion content; OpenSAML generates the AES key for each
        // encryption.
        encParams.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);

        BasicX509Credential keyEncryptionCredential = new BasicX509Credential();
        keyEncryptionCredential.setPublicKey(publicKey);

        KeyEncryptionParameters kekParams = new KeyEncryptionParameters();
        kekParams.setEncryptionCredential(keyEncryptionCredential);
        kekParams.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
        // The global security configuration picks how the key encryption credential is described
        // in the EncryptedKey's KeyInfo.
        KeyInfoGeneratorFactory kigf = Configuration.getGlobalSecurityConfiguration()
            .getKeyInfoGeneratorManager().getDefaultManager().getFactory(keyEncryptionCredential);
        kekParams.setKeyInfoGenerator(kigf.newInstance());
        Encrypter samlEncrypter = new Encrypter(encParams, kekParams);
        // PEER places the EncryptedKey beside the EncryptedData inside the EncryptedAssertion
        // instead of nesting it in the data's KeyInfo.
        samlEncrypter.setKeyPlacement(Encrypter.KeyPlacement.PEER);
        EncryptedAssertion encryptedAssertion;
        try {
            // Any failure is logged and rethrown unchecked, so callers get no checked exception to
            // handle.
            encryptedAssertion = (EncryptedAssertion) samlEncrypter.encrypt(assertion);
        } catch (Exception e) {
            log.error("Exception when encrypting assertion", e);
            throw new RuntimeException(e);
        }

        return encryptedAssertion;
    }

    /**
     * Replaces the element's children, in place, with an EncryptedData that carries its own
     * wrapped key, keeping the element itself in the document.
     */
    private void encryptSAMLObject(PublicKey publicKey, Element object) {

        try {
            XMLCipher keyCipher;
            // The RSA-OAEP cipher only wraps the symmetric key; the content is encrypted by the
            // AES cipher below.
            keyCipher = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
            keyCipher.init(XMLCipher.WRAP_MODE, publicKey);

            String jceAlgorithmName = "AES";
            KeyGenerator keyGenerator = KeyGenerator.getInstance(jceAlgorithmName);
            // A fresh 128-bit key is generated on each call, so no two encryptions share a content
            // key.
            keyGenerator.init(128);
            Key symmetricKey = keyGenerator.generateKey();
            // The wrapped key is built as a node of the target element's document so it can be
            // inserted into that tree.
            EncryptedKey encKey = keyCipher.encryptKey(object.getOwnerDocument(), symmetricKey);
            XMLCipher dataCipher;
            dataCipher = XMLCipher.getInstance(XMLCipher.AES_128);
            dataCipher.init(XMLCipher.ENCRYPT_MODE, symmetricKey);
            // KeyInfo must be attached to the EncryptedData before doFinal, so the wrapped key is
            // written into the output.
            EncryptedData encData = dataCipher.getEncryptedData();
            KeyInfo keyInfo = new KeyInfo(object.getOwnerDocument());
            keyInfo.add(encKey);
            encData.setKeyInfo(keyInfo);
            // The true flag encrypts the element's content instead of the whole element.
            dataCipher.doFinal(object.getOwnerDocument(), object, true);
        } catch (Exception e) {
            log.error("Failed to encrypt SAML object", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Signs the element as an enveloped signature over its own ID, then moves the Signature to the
     * position the SAML schema expects.
     */
    private void signSAMLObject(KeyPair keyPair, Certificate certificate, Element object) {

        javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo;
        try {
            // The reference points at the element's ID attribute; an element without ID gives the
            // URI "#", which names no element.
            Reference ref = signatureFactory.newReference("#" + object.getAttribute("ID"),
                signatureFactory.newDigestMethod(DigestMethod.SHA1, null),
                Arrays.asList(
                    signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                    signatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE,
                        (TransformParameterSpec) null)), null, null);

            KeyInfoFactory kFactory = signatureFactory.getKeyInfoFactory();
            // if we have a dsa key
            SignatureMethod method;
            // The key type picks both the signature method and what KeyInfo carries: DSA keys
            // publish the raw public key, RSA keys publish the certificate.
            if (keyPair.getPublic() instanceof DSAPublicKey) {
                method = signatureFactory.newSignatureMethod(SignatureMethod.DSA_SHA1, null);
                // include public key
                keyInfo = kFactory.newKeyInfo(Collections.singletonList(kFactory.newKeyValue(keyPair.getPublic())));
            } else if (keyPair.getPublic() instanceof RSAPublicKey) {
                // include public key in x509data element
                method = signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
                // The certificate is only read here, so a null certificate with an RSA key reaches
                // the factory as a null list entry.
                keyInfo = kFactory.newKeyInfo(Collections.singletonList(kFactory.newX509Data(Collections.singletonList(certificate))));
            } else {
                // Other key types, such as EC, are rejected before any signing work happens.
                throw new RuntimeException("public key is not of a supported type, pubKey=" + keyPair.getPublic());
            }

            // the SignedInfo element is canonicalized with exclusive canonicalization
            SignedInfo si = signatureFactory.newSignedInfo(
                signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                method, Collections.singletonList(ref));

            XMLSignature signature = signatureFactory.newXMLSignature(si, keyInfo);

            // Giving the element as parent makes the signer append the Signature as the element's
            // last child.
            DOMSignContext signContext = new DOMSignContext(keyPair.getPrivate(), object);
            signContext.setDefaultNamespacePrefix("ds");
            // Signing needs the marshalled DOM of the element, which is why
            // marshalAndSignAuthnRequest marshals first.
            signature.sign(signContext);

            // Right after signing, the last child is the new Signature element, and the code below
            // relies on that.
            Node signatureElement = object.getLastChild();

            boolean foundIssuer = false;
            Node elementAfterIssuer = null;
            NodeList children = object.getChildNodes();
            // Finds the child node that directly follows the first Issuer element; that node may
            // be a text node as well as an element.
            for (int c = 0; c < children.getLength(); c++) {
                Node child = children.item(c);
                // Checked before the Issuer test so the loop stops at the node right after Issuer,
                // not at Issuer itself.
                if (foundIssuer) {
                    elementAfterIssuer = child;
                    break;
                }
                // Matched by local name only, so an Issuer in any namespace counts.
                if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getLocalName().equals("Issuer")) {
                    foundIssuer = true;
                }
            }

            // Example: children Issuer, NameIDPolicy, Signature become Issuer, Signature,
            // NameIDPolicy; if the Signature already follows Issuer nothing moves.
            if (foundIssuer) {
                // in order to maintain schema validity the signature must be placed after Issuer
                if (elementAfterIssuer != signatureElement) {
                    // Removing before inserting keeps the node from being referenced twice during
                    // the move, and the move does not change the enveloped digest.
                    object.removeChild(signatureElement);
                    object.insertBefore(signatureElement, elementAfterIssuer);
                }
            } else {
                // in order to maintain schema validity the signature must be the first child element of the object
                if (object.getFirstChild() != signatureElement) {
                    // Without an Issuer, the Signature becomes the very first child node, even
                    // ahead of any leading text.
                    object.removeChild(signatureElement);
                    object.insertBefore(signatureElement, object.getFirstChild());
                }
            }
        } catch (Exception e) {
            log.error("Failed to sign SAML object", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates an XMLObject from the given XML string
     *
     * @param xmlString XML in string format
     * @return corresponding XMLObject for the XML string
     */
    @SuppressWarnings("unchecked")
    private XMLObject createSAMLObject(String xmlString) {
        byte[] xmlBytes;
        try {
            // At debug level the whole incoming message is logged, including any assertion content
            // it carries.
            if (log.isDebugEnabled()) {
                log.debug("xmlString: " + xmlString);
            }
            // Encoding to UTF-8 bytes lets the parser read the bytes as UTF-8; this exception
            // cannot occur because every JVM supports UTF-8.
            xmlBytes = xmlString.getBytes("UTF-8");
            if (log.isDebugEnabled()) {
                log.debug("xmlBytes: " + xmlBytes.length);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Charset is not UTF-8", e);
        }


        try {
            // The thread-local builder carries the DOCTYPE and entity settings from
            // initializeOpenSAML.
            Document doc = getDocBuilder().parse(new ByteArrayInputStream(xmlBytes));
            // Parse and unmarshalling errors are both rethrown unchecked, so parseAuthnResponse
            // does not report malformed XML as a SAMLException.
            return fromElement(doc.getDocumentElement());
        } catch (Exception e) {
            log.error("Failed to parse XML string", e);
            throw new RuntimeException("Failed to parse XML string", e);
        }
    }

    /**
     * Constructs an XMLObject from the given Element
     *
     * @param element DOM element
     * @return corresponding XMLObject for the given element
     * @throws IOException
     * @throws UnmarshallingException
     * @throws SAXException
     */
    private XMLObject fromElement(Element element) throws IOException, UnmarshallingException, SAXException {
        // The unmarshaller is chosen from the element's own name; an element with no registered
        // unmarshaller makes getUnmarshaller return null and this call fail.
        return unmarshallerFactory.getUnmarshaller(element).unmarshall(element);
    }

    /**
     * Constructs an XMLObject from the given Element. Will use the given QName to find the unmarshaller
     *
     * @param targetElement name of the marshaller for this element. This can be different to element name such as anyType elements
     * @param element DOM element
     * @return corresponding XMLObject for the given element
     * @throws IOException
     * @throws UnmarshallingException
     * @throws SAXException
     */
    private XMLObject fromElement(QName targetElement, Element element) throws IOException,
        UnmarshallingException, SAXException {
        // Lets a caller unmarshal an element whose tag differs from its type, by naming the type's
        // QName explicitly.
        return unmarshallerFactory.getUnmarshaller(targetElement).unmarshall(element);
    }

    /**
     * Creates a SAML Object of the given class mapped to the target qName
     *
     * @param cls    class of the SAML object
     * @param qName qualified name
     * @param <T> SAML type
     * @return SAML object
     */
    private <T> T create(Class<T> cls, QName qName) {
        // Used for ordinary elements, whose builder and element name are the same.
        return create(cls, qName, qName);
    }

    /**
     *
     * Creates a SAML Object of the given class and uses the builder name to retrieve the builder
     * but use the target name for the object
     *
     * @param cls SAML object class
     * @param builderQName qName for the builder (use the corresponding type qname)
     * @param objectQName qName for the returned object
     * @param <T> SAML type
     * @return SAML object
     */
    @SuppressWarnings("unchecked")
    private <T> T create(Class<T> cls, QName builderQName, QName objectQName) {
        // The builder comes from the global Configuration rather than the builderFactory field;
        // the unchecked cast fails only when the built object is used as T.
        return (T) Configuration.getBuilderFactory().getBuilder(builderQName).buildObject(objectQName);
    }

    /**
     * Returns XMLObject as a DOM Document
     *
     * @param object XML object
     * @return object in DOM
     * @throws IOException
     * @throws MarshallingException
     * @throws javax.xml.transform.TransformerException
     */
    private Document asDOMDocument(XMLObject object) throws IOException, MarshallingException,
        TransformerException {

        // A fresh document from the thread-local builder, so the marshalled tree is not attached
        // to any other document.
        Document document = getDocBuilder().newDocument();
        Marshaller out = marshallerFactory.getMarshaller(object);
        out.marshall(object, document);

        return document;
    }

    private void marshall(XMLObject object) {
        // Marshalling stores the DOM in the object, which marshalAndSignAuthnRequest then reads
        // through getDOM.
        Marshaller out = marshallerFactory.getMarshaller(object);
        try {
            out.marshall(object);
        } catch (Exception e) {
            log.error("Failed to marshall object to XML", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Outputs the XMLObject as XML string
     *
     * @param object XML object
     * @return corresponding XML string
     */
    private String marshallToString(XMLObject object) {
        // Same marshalling as marshall, followed by serializing the resulting DOM.
        Marshaller out = marshallerFactory.getMarshaller(object);
        try {
            out.marshall(object);
        } catch (Exception e) {
            log.error("Failed to marshall object to XML", e);
            throw new RuntimeException(e);
        }
        // Serializes the object's DOM as it stands after marshalling.
        return XMLHelper.nodeToString(object.getDOM());
    }

    /**
     * Thread local implementation for the DocumentBuilder
     *
     * @return thread-local document builder
     */
    private DocumentBuilder getDocBuilder() {
        // The first call on each thread creates a builder from the shared factory; later calls on
        // that thread reuse it.
        DocumentBuilder docBuilder = docBuilderTL.get();
        if (docBuilder == null) {
            try {
                docBuilder = docBuilderFactory.newDocumentBuilder();
                docBuilderTL.set(docBuilder);
            } catch (ParserConfigurationException e) {
                throw new RuntimeException("Exception when creating new DocumentBuilder", e);
            }
        }
        // Reset clears state left by the previous parse, so a reused builder behaves like a new
        // one.
        docBuilder.reset();
        return docBuilder;
    }

}
