/*
 * Stand-in for a SAML 2.0 identity provider, a sign-in service that is not rebuilt here. It answers an
 * AuthnRequest made by SAMLProcessor with a signed Response holding one assertion, plain or encrypted for
 * the service provider. OpenSAML's builders and the JDK's javax.xml.crypto do the work.
 */
package idp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

public class IdentityProvider {

    /** How long an assertion's Conditions hold from its issue instant. */
    public static final int VALIDITY_SECS = 300;

    private final String issuer;
    private final PrivateKey signingKey;

    /**
     * @param issuer this identity provider's issuer name
     * @param signingKey the private key that signs its responses
     */
    public IdentityProvider(String issuer, PrivateKey signingKey) {
        this.issuer = issuer;
        this.signingKey = signingKey;
    }

    /**
     * Answers an authentication request. OpenSAML must be bootstrapped (SAMLProcessor.initialize does it).
     *
     * @param authnRequest the AuthnRequest XML
     * @param user the NameID of the signed-in user
     * @param attributes the attributes to assert; the first one's value is untyped, the others' are typed xs:string
     * @param spKey the service provider's public key to encrypt the assertion for, or null for a plain assertion
     * @param issueInstant when the response and assertion are issued
     * @return the signed Response XML
     */
    public String answer(String authnRequest, String user, Map<String, String> attributes, PublicKey spKey,
            DateTime issueInstant) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element requestElement = factory.newDocumentBuilder()
            .parse(new ByteArrayInputStream(authnRequest.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        AuthnRequest request = (AuthnRequest) Configuration.getUnmarshallerFactory().getUnmarshaller(requestElement)
            .unmarshall(requestElement);

        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(newId());
        assertion.setIssueInstant(issueInstant);
        assertion.setIssuer(issuer());

        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(user);
        subject.setNameID(nameId);
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        confirmationData.setRecipient(request.getAssertionConsumerServiceURL());
        confirmationData.setInResponseTo(request.getID());
        confirmationData.setNotOnOrAfter(issueInstant.plusSeconds(VALIDITY_SECS));
        confirmation.setSubjectConfirmationData(confirmationData);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);

        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(issueInstant);
        conditions.setNotOnOrAfter(issueInstant.plusSeconds(VALIDITY_SECS));
        AudienceRestriction audienceRestriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setAudienceURI(request.getIssuer().getValue());
        audienceRestriction.getAudiences().add(audience);
        conditions.getAudienceRestrictions().add(audienceRestriction);
        assertion.setConditions(conditions);

        AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authnStatement.setAuthnInstant(issueInstant);
        AuthnContext authnContext = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        classRef.setAuthnContextClassRef(request.getRequestedAuthnContext() != null
            ? request.getRequestedAuthnContext().getAuthnContextClassRefs().get(0).getAuthnContextClassRef()
            : AuthnContext.PPT_AUTHN_CTX);
        authnContext.setAuthnContextClassRef(classRef);
        authnStatement.setAuthnContext(authnContext);
        assertion.getAuthnStatements().add(authnStatement);

        AttributeStatement attributeStatement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setName(entry.getKey());
            XMLObject value;
            if (attributeStatement.getAttributes().isEmpty()) {
                value = build(XSAny.TYPE_NAME, AttributeValue.DEFAULT_ELEMENT_NAME);
                ((XSAny) value).setTextContent(entry.getValue());
            } else {
                value = Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                    .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                ((XSString) value).setValue(entry.getValue());
            }
            attribute.getAttributeValues().add(value);
            attributeStatement.getAttributes().add(attribute);
        }
        assertion.getAttributeStatements().add(attributeStatement);

        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setInResponseTo(request.getID());
        response.setIssueInstant(issueInstant);
        response.setDestination(request.getAssertionConsumerServiceURL());
        response.setIssuer(issuer());
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(StatusCode.SUCCESS_URI);
        status.setStatusCode(statusCode);
        response.setStatus(status);
        if (spKey == null) {
            response.getAssertions().add(assertion);
        } else {
            response.getEncryptedAssertions().add(encrypter(spKey).encrypt(assertion));
        }

        Element element = Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        sign(element, response.getIssuer().getDOM().getNextSibling());
        return XMLHelper.nodeToString(element);
    }

    private Issuer issuer() {
        Issuer result = build(Issuer.DEFAULT_ELEMENT_NAME);
        result.setValue(issuer);
        return result;
    }

    /** AES-128 for the assertion, its key wrapped with RSA-OAEP and placed beside the EncryptedData. */
    private static Encrypter encrypter(PublicKey spKey) {
        EncryptionParameters encParams = new EncryptionParameters();
        encParams.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
        BasicX509Credential kek = new BasicX509Credential();
        kek.setPublicKey(spKey);
        KeyEncryptionParameters kekParams = new KeyEncryptionParameters();
        kekParams.setEncryptionCredential(kek);
        kekParams.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
        Encrypter encrypter = new Encrypter(encParams, kekParams);
        encrypter.setKeyPlacement(Encrypter.KeyPlacement.PEER);
        return encrypter;
    }

    /** Enveloped RSA-SHA256 signature with SHA-256 digests, placed before nextSibling. */
    private void sign(Element element, org.w3c.dom.Node nextSibling) throws Exception {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + element.getAttribute("ID"),
            factory.newDigestMethod(DigestMethod.SHA256, null),
            Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
            null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
            factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
        DOMSignContext context = new DOMSignContext(signingKey, element, nextSibling);
        context.setDefaultNamespacePrefix("ds");
        factory.newXMLSignature(signedInfo, null).sign(context);
    }

    private static String newId() {
        return "_" + UUID.randomUUID();
    }

    private static <T> T build(QName name) {
        return build(name, name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(QName builderName, QName elementName) {
        return (T) Configuration.getBuilderFactory().getBuilder(builderName).buildObject(elementName);
    }
}
