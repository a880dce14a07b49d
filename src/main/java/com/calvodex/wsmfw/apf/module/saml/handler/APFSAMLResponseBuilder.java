/*
 * Builds a signed SAML 2.0 Response that carries one bearer assertion, using a JSON property bag
 * as input, and returns it Base64-encoded. getSAMLResponse turns the inputs into an
 * underscore-keyed JSONObject. buildSAMLResponse and buildSAMLAssertion turn that object into
 * OpenSAML objects and marshal them to an XML string. getSignedSAMLResponse then re-parses the
 * string, signs the Assertion and can pass the result to getSignedSAMLMsg to sign the whole
 * Response. Signing the Assertion first lets the outer Response signature cover the assertion's
 * signature, and reversing the order would invalidate the outer one. Most failures are logged and
 * become a null result, while an expired certificate is rethrown.
 */
package com.calvodex.wsmfw.apf.module.saml.handler;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.iamapps.server.APFAppResponseAttribute;
import com.calvodex.wsmfw.apf.module.saml.APFSAMLConstants;
import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLUtil;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.shibboleth.utilities.java.support.security.impl.RandomIdentifierGenerationStrategy;

import org.jdom2.Element;
import org.jdom2.input.DOMBuilder;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.core.config.InitializationException;
import com.calvodex.wsmfw.apf.module.saml.util.APFOpenSAMLInitializer;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml.saml2.core.impl.StatusMessageBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class APFSAMLResponseBuilder extends APFSAMLConstants
{
private static final Logger LOGGER = Logger.getLogger("IDMLogger");

static {
// A failure here is only logged, so the class still loads and later OpenSAML builder and
// marshaller lookups run without this initialisation having completed.
try {
APFOpenSAMLInitializer.initialize();
}
catch (InitializationException e) {
LOGGER.log(Level.SEVERE, "OpenSAML Initialization Failed", e);
}
}

/**
 * Reads EMAIL_ID, SAML_RESPONSE_ISSUER, AssertionConsumerServiceURL, Audience, ID,
 * USER_ATTRIB_DETAILS, NAMEID_FORMAT and SAML_RESPONSE_SESSION_NOTONORAFTER into a separate params
 * object for the builders. It then reads PRIVATE_KEY, SHA_METHOD, SIGNED_SAML_RESPONSE, CN_METHOD
 * and CERTIFICATE for signing. The result is the Base64 form of the signed XML, or null on any
 * failure other than an expired certificate.
 */
public static String getSAMLResponse(JSONObject samlProps) throws CertificateExpiredException, Exception {
try {
String emailId = samlProps.optString("EMAIL_ID", null);
String responseIssuer = samlProps.optString("SAML_RESPONSE_ISSUER", null);

String serviceurl = null;
String assertionURL = null;

if (samlProps.has("AssertionConsumerServiceURL")) {
	serviceurl = samlProps.optString("AssertionConsumerServiceURL", null);
    }

// Audience and ACS URL fall back to each other when only one is given
if (samlProps.has("Audience")) {
	assertionURL = samlProps.optString("Audience", null);
		if (serviceurl == null) {
			serviceurl = assertionURL;
			// The fallback is written back into the caller's samlProps. For example, with only
			// Audience "sp-entity", both the ACS URL and the audience become "sp-entity", and
			// samlProps gains AssertionConsumerServiceURL.
			samlProps.put("AssertionConsumerServiceURL", serviceurl);
		}
    } 
	else if (serviceurl != null) {
		assertionURL = serviceurl;
    }

// The response and the assertion get two separately generated random IDs. The assertion ID is
// later the signature target, and the response ID is reused as the session index.
final RandomIdentifierGenerationStrategy idGenerator = new RandomIdentifierGenerationStrategy();
final String responseId = idGenerator.generateIdentifier().trim();
final String assertionId = idGenerator.generateIdentifier().trim();
final JSONObject samlResponseParams = new JSONObject();

samlResponseParams.put("_ASSERTION_ID", assertionId);
// org.json removes a key when put is given null. An absent session setting therefore leaves no
// key, opt later returns null, and the session end defaults to the assertion expiry.
samlResponseParams.put("_SAML_RESPONSE_SESSION_NOTONORAFTER", samlProps.opt("SAML_RESPONSE_SESSION_NOTONORAFTER"));
if (samlProps.has("ID")) {
	samlResponseParams.put("_REQUEST_ID", samlProps.optString("ID", null));
    }

samlResponseParams.put("_RESPONSE_ID", responseId);
samlResponseParams.put("_ISSUER", responseIssuer);
samlResponseParams.put("_NAMEID", emailId);
if (serviceurl != null) {
		samlResponseParams.put("_ACS_URL", serviceurl);
    }

// The key is spelled exactly as buildSAMLAssertion reads it for the Audience URI, so both places
// must change together.
samlResponseParams.put("_ASSRTION_URL", assertionURL);

if (samlProps.has("USER_ATTRIB_DETAILS")) {
        samlResponseParams.put("USER_ATTRIB_DETAILS", samlProps.getJSONArray("USER_ATTRIB_DETAILS"));
    }

// putOpt skips a null value, so without NAMEID_FORMAT the assertion falls back to the emailAddress
// format.
samlResponseParams.putOpt("NAMEID_FORMAT", samlProps.opt("NAMEID_FORMAT"));
String samlResponse = buildSAMLResponse(samlResponseParams);
// SIGNED_SAML_RESPONSE is read with getBoolean, so a missing or non-boolean value throws
// JSONException, which the generic catch turns into a null result.
samlResponse = getSignedSAMLResponse(samlResponse, assertionId, responseId, APFSSOSAMLUtil.getPrivateKey(samlProps.optString("PRIVATE_KEY", null)), samlProps.optString("SHA_METHOD", null), samlProps.getBoolean("SIGNED_SAML_RESPONSE"), samlProps.optString("CN_METHOD", null), samlProps.optString("CERTIFICATE", null));
// The complete signed XML is logged at FINE before it is encoded.
LOGGER.log(Level.FINE, samlResponse);
samlResponse = APFSSOSAMLUtil.base64Encode(samlResponse);
return samlResponse;
}
catch (final CertificateExpiredException ce) {
// An expired certificate is rethrown with a fixed message, separating it from the null returned
// for every other failure.
throw new CertificateExpiredException("Expired X-509 Certificate");
}
catch (final Exception e) {
LOGGER.log(Level.SEVERE, "Exception occurred while setting SAML response :: " + e.getMessage(), e);
return null;
}
}

/**
 * Builds a successful Response with the issuer, the response ID, the optional InResponseTo, a
 * Destination set to the ACS URL and one assertion. It marshals the Response into a new DOM
 * Document and writes it out as a string through an identity Transformer.
 */
public static String buildSAMLResponse(final JSONObject samlResponseParams) throws Exception {
try {
final XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();
final Response samlResponse = (Response)builderFactory.getBuilder(Response.DEFAULT_ELEMENT_NAME).buildObject(Response.DEFAULT_ELEMENT_NAME);
final Issuer issuer = buildIssuer(samlResponseParams.optString("_ISSUER", null));
samlResponse.setIssuer(issuer);
samlResponse.setID(samlResponseParams.optString("_RESPONSE_ID", null));
if (samlResponseParams.has("_REQUEST_ID")) {
			samlResponse.setInResponseTo(samlResponseParams.optString("_REQUEST_ID", null));
    }
samlResponse.setDestination(samlResponseParams.optString("_ACS_URL", null));
samlResponse.setStatus(buildStatus("urn:oasis:names:tc:SAML:2.0:status:Success", null));
samlResponse.setVersion(SAMLVersion.VERSION_20);
// The same instant goes to the assertion, so both IssueInstants match and every validity window
// below is measured from it.
final Instant issueInstant = Instant.now();
samlResponse.setIssueInstant(issueInstant);
final Assertion assertion = buildSAMLAssertion(samlResponseParams, issueInstant);
samlResponse.getAssertions().add(assertion);
final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
final DocumentBuilder builder = factory.newDocumentBuilder();
final Document document = builder.newDocument();
final MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
final Marshaller marshaller = marshallerFactory.getMarshaller(samlResponse);
marshaller.marshall(samlResponse, document);
final Transformer transformer = TransformerFactory.newInstance().newTransformer();
final StringWriter stringWriter = new StringWriter();
final StreamResult streamResult = new StreamResult(stringWriter);
final DOMSource source = new DOMSource(document);
transformer.transform(source, streamResult);
stringWriter.close();
final String samlResponseXML = stringWriter.toString();
LOGGER.log(Level.INFO, "SAML response built, ID: " + samlResponse.getID());
return samlResponseXML;
}
catch (Exception e) {
LOGGER.log(Level.SEVERE, null, e);
LOGGER.log(Level.SEVERE, "Exception :: ", e);
return null;
}
}

/**
 * Builds the assertion with subject, authentication statement, optional attributes and conditions,
 * all timed from issueInstant. Any exception makes the result null.
 */
private static Assertion buildSAMLAssertion(final JSONObject samlResponseParams, final Instant issueInstant) throws Exception {
try {
final Assertion samlAssertion = new AssertionBuilder().buildObject();
samlAssertion.setID(samlResponseParams.optString("_ASSERTION_ID", null));
samlAssertion.setVersion(SAMLVersion.VERSION_20);
samlAssertion.setIssueInstant(issueInstant);	
// validity in hours
int timeToExpire = 2;
// A value in the params wins, and otherwise the product parameter is used. An empty or null value
// keeps the default of 2 hours, and a non-numeric value makes parseInt throw, so the result is
// null.
String responseExpireTime =  samlResponseParams.optString("SAML_RESPONSE_NOTONORAFTER", CommonUtil.getProductParamValue("SAML_RESPONSE_NOTONORAFTER"));

if (responseExpireTime != null && !responseExpireTime.equals("")) {
		timeToExpire = Integer.parseInt(responseExpireTime);
    }

// The expiry for "3" hours is 3*60*60*1000 = 10,800,000 ms. The same instant bounds both
// SubjectConfirmationData and Conditions.
Instant notOnOrAfter = issueInstant.plusMillis(timeToExpire * 60 * 60 * 1000L);
final Issuer issuer = buildIssuer(samlResponseParams.optString("_ISSUER", null));
samlAssertion.setIssuer(issuer);			
final Subject subject = new SubjectBuilder().buildObject();
final NameID nameId = new NameIDBuilder().buildObject();
nameId.setValue(samlResponseParams.optString("_NAMEID", null));
// Without an explicit format, the NameID is marked as an email address, matching EMAIL_ID as its
// value.
nameId.setFormat(samlResponseParams.optString("NAMEID_FORMAT", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"));					
subject.setNameID(nameId);					
final SubjectConfirmation subjectConfirmation = new SubjectConfirmationBuilder().buildObject();
// This is a bearer confirmation whose Recipient is the ACS URL, with InResponseTo added only when
// a request ID was supplied.
subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
final SubjectConfirmationData subjectConfirmationData = new SubjectConfirmationDataBuilder().buildObject();
subjectConfirmationData.setRecipient(samlResponseParams.optString("_ACS_URL", null));
subjectConfirmationData.setNotOnOrAfter(notOnOrAfter);
if (samlResponseParams.has("_REQUEST_ID")) {
	subjectConfirmationData.setInResponseTo(samlResponseParams.optString("_REQUEST_ID", null));
    }

subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);
subject.getSubjectConfirmations().add(subjectConfirmation);
samlAssertion.setSubject(subject);
final AuthnStatement authStmt = new AuthnStatementBuilder().buildObject();
authStmt.setAuthnInstant(Instant.now());
// The session index reuses the response ID and is not a separate identifier.
authStmt.setSessionIndex(samlResponseParams.optString("_RESPONSE_ID", null));

// session lifetime in days; -1 leaves it unbounded
Instant sessionNotOnAfter = notOnOrAfter;
	if (samlResponseParams.opt("_SAML_RESPONSE_SESSION_NOTONORAFTER") != null) {
		// getInt also accepts a numeric string. A value of 7 gives issueInstant plus 7 days, and
		// -1 leaves sessionNotOnAfter null, so SessionNotOnOrAfter is not set.
		int sessionNotOnAfterVal = samlResponseParams.getInt("_SAML_RESPONSE_SESSION_NOTONORAFTER");
		sessionNotOnAfter = null;
		if (sessionNotOnAfterVal != -1) {
			sessionNotOnAfter = issueInstant.plus(sessionNotOnAfterVal, ChronoUnit.DAYS);
			}
		}

	authStmt.setSessionNotOnOrAfter(sessionNotOnAfter);
	final AuthnContext authContext = new AuthnContextBuilder().buildObject();
	final AuthnContextClassRef authCtxClassRef = new AuthnContextClassRefBuilder().buildObject();
	authCtxClassRef.setURI("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
	authContext.setAuthnContextClassRef(authCtxClassRef);
	authStmt.setAuthnContext(authContext);
	samlAssertion.getAuthnStatements().add(authStmt);
	// The attribute statement is added only when the key exists, so an assertion with no user
	// attributes has none.
	if (samlResponseParams.has("USER_ATTRIB_DETAILS")) {
		samlAssertion.getAttributeStatements().add(buildAttributeStatement(samlResponseParams.getJSONArray("USER_ATTRIB_DETAILS")));
    }

	final AudienceRestriction audienceRestriction = new AudienceRestrictionBuilder().buildObject();
	final Audience audience = new AudienceBuilder().buildObject();
	audience.setURI(samlResponseParams.optString("_ASSRTION_URL", null));
	audienceRestriction.getAudiences().add(audience);
	final Conditions conditions = new ConditionsBuilder().buildObject();

	// allow three minutes of clock skew
	Instant notBeforeTime = issueInstant.minusMillis(180000L);
	conditions.setNotBefore(notBeforeTime);

	conditions.setNotOnOrAfter(notOnOrAfter);
	conditions.getAudienceRestrictions().add(audienceRestriction);
	samlAssertion.setConditions(conditions);
	return samlAssertion;
}
catch (Exception e) {
LOGGER.log(Level.SEVERE, null, e);
LOGGER.log(Level.SEVERE, "Exception :: ", e);
return null;
}
}

/**
 * Each call returns a new Issuer, because one OpenSAML object cannot be attached under two
 * parents, and the Response and the Assertion each need their own.
 */
public static Issuer buildIssuer(final String issuerURL) {
try {
final IssuerBuilder issuerBuilder = new IssuerBuilder();
final Issuer issuer = issuerBuilder.buildObject();
issuer.setValue(issuerURL);
return issuer;
}
catch (Exception e) {
LOGGER.log(Level.SEVERE, "Exception :: ", e);
return null;
}
}

/**
 * In the shown calls the message is null, so the Status holds only the Success code.
 */
private static Status buildStatus(final String successStatus, final String statusMsg) {
final Status status = new StatusBuilder().buildObject();
final StatusCode statusCode = new StatusCodeBuilder().buildObject();
statusCode.setValue(successStatus);
status.setStatusCode(statusCode);
if (statusMsg != null) {
final StatusMessage statusMessage = new StatusMessageBuilder().buildObject();
statusMessage.setValue(statusMsg);
status.setStatusMessage(statusMessage);
}
return status;
}

/**
 * Each array entry must be an object whose ATTRIB_VALUE is an APFAppResponseAttribute instance,
 * not plain JSON, because of the cast. A multi-valued attribute holds a JSONArray, and each of its
 * strings becomes a separate AttributeValue in array order. A null or wrongly typed value throws,
 * the error is logged and rethrown here, and buildSAMLAssertion then returns null.
 */
private static AttributeStatement buildAttributeStatement(final JSONArray userAttributes) throws Exception {
AttributeStatement attributeStmt = null;
try {
if (userAttributes != null) {					
attributeStmt = new AttributeStatementBuilder().buildObject();
for (int i = 0; i < userAttributes.length(); ++i) {
final Attribute attribute = new AttributeBuilder().buildObject();
final JSONObject userAttribute = userAttributes.getJSONObject(i);
final String attribName = userAttribute.optString("ATTRIB_NAME", null);
final Object attribValue = userAttribute.opt("ATTRIB_VALUE");
attribute.setName(attribName);
attribute.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified");

APFAppResponseAttribute attr = (APFAppResponseAttribute) attribValue;
if (attr.isMultiValued()) {
JSONArray attrArr = (JSONArray) attr.getAttribValue();
for (int j=0; j<attrArr.length(); j++) {
setSAMLAttributeValue(attribute, attrArr.getString(j));
}
}
else {
setSAMLAttributeValue(attribute, (String) attr.getAttribValue());
}
attributeStmt.getAttributes().add(attribute);
}
}
}
catch (Exception e) {
LOGGER.log(Level.SEVERE, "Exception :: ", e);
throw e;
}
return attributeStmt;
}
/**
 * Every value is emitted as an AttributeValue element typed xs:string through xsi:type.
 */
private static void setSAMLAttributeValue(final Attribute attribute,String attributeValue) {
final XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();
final XSStringBuilder stringBuilder = (XSStringBuilder)builderFactory.getBuilder(XSString.TYPE_NAME);
final XSString stringValue = stringBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
stringValue.setValue(attributeValue);
attribute.getAttributeValues().add(stringValue);
}

/**
 * Re-parses the XML string with JDOM and serialises it again. It then parses it with a
 * namespace-aware DOM parser, because getElementsByTagNameNS and XML Signature both need namespace
 * information. It signs the first Assertion with an enveloped signature and returns the compact
 * XML. When signedSAMLResponse is true, it also passes the XML to getSignedSAMLMsg to sign the
 * Response.
 */
public static String getSignedSAMLResponse(String samlResponse, String responseAssertionId, String responseId, PrivateKey privateKey, final String shaMethod, final boolean signedSAMLResponse, final String cnMethod, String certificate) throws CertificateExpiredException, Exception {
try {
final SAXBuilder builder = new SAXBuilder();
org.jdom2.Document doc = builder.build(new ByteArrayInputStream(samlResponse.getBytes()));
final Element docRootElement = doc.getRootElement();
doc = docRootElement.getDocument();
XMLOutputter xmlOutputter = new XMLOutputter();
final StringWriter elemStrWriter = new StringWriter();
xmlOutputter.output(doc, elemStrWriter);
final byte[] xmlBytes = elemStrWriter.toString().getBytes();
final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
dbf.setNamespaceAware(true);
final org.w3c.dom.Element w3cElement = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes)).getDocumentElement();
final String SAML_ASSERTION_NS_URI = "urn:oasis:names:tc:SAML:2.0:assertion";
DOMSignContext dsc = new DOMSignContext(privateKey, w3cElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0));				
dsc.setDefaultNamespacePrefix("ds");
// the assertion signature is placed just before the Subject element
Node xmlSigInsertionPoint = null;
final NodeList nodeList = w3cElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Subject");
// The built assertion has one Subject, so the last match is that one. With no match, item(-1)
// returns null and the signature is appended as the assertion's last child.
xmlSigInsertionPoint = nodeList.item(nodeList.getLength() - 1);
dsc.setNextSibling(xmlSigInsertionPoint);
final org.w3c.dom.Element assertionElement = (org.w3c.dom.Element)w3cElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
assertionElement.setAttributeNS(null, "ID", responseAssertionId);
final Attr idAttr = assertionElement.getAttributeNode("ID");
// Marking ID as an XML ID attribute lets ID-based lookup of responseAssertionId find this element
// during signing, which a same-document reference needs.
assertionElement.setIdAttributeNode(idAttr, true);
XMLSignature signature = APFSSOSAMLUtil.getSignature(responseAssertionId, shaMethod, cnMethod, certificate);
signature.sign(dsc);
final DOMBuilder domBuilder = new DOMBuilder();			
// The signed DOM is converted back to JDOM and installed as the document root, so the signature is
// kept when the document is written out.
final Element signedElement = domBuilder.build(w3cElement);			
doc.setRootElement(signedElement.detach());
final Format format = Format.getCompactFormat().setLineSeparator("\n");
xmlOutputter = new XMLOutputter(format);
samlResponse = xmlOutputter.outputString(doc);
// Without response signing, the result carries only the assertion signature.
if (!signedSAMLResponse) {
return samlResponse;
}
return getSignedSAMLMsg(samlResponse, responseId, privateKey, shaMethod, cnMethod, certificate);
}
catch (final CertificateExpiredException ce) {
throw new CertificateExpiredException("Expired X-509 Certificate");
}
catch (Exception ex) {
LOGGER.log(Level.SEVERE, null, ex);
return null;
}
}
/**
 * Signs the root Response element with the same parse pipeline and returns the compact serialised
 * XML, or null on failure. It must receive output that already has the assertion signed, so that
 * the outer signature covers it.
 */
public static String getSignedSAMLMsg(String samlResponse, String responseId, PrivateKey privateKey, final String shaMethod, final String cnMethod, String certificate) throws Exception {
try {
final SAXBuilder builder = new SAXBuilder();
org.jdom2.Document doc = builder.build(new ByteArrayInputStream(samlResponse.getBytes()));
final Element docRootElement = doc.getRootElement();
doc = docRootElement.getDocument();
XMLOutputter xmlOutputter = new XMLOutputter();
final StringWriter elemStrWriter = new StringWriter();
xmlOutputter.output(doc, elemStrWriter);
final byte[] xmlBytes = elemStrWriter.toString().getBytes();
final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
dbf.setNamespaceAware(true);
final org.w3c.dom.Element w3cElement = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes)).getDocumentElement();
final String SAML_ASSERTION_NS_URI = "urn:oasis:names:tc:SAML:2.0:protocol";
DOMSignContext dsc = new DOMSignContext(privateKey, w3cElement);
dsc.setDefaultNamespacePrefix("ds");
// the response signature is placed just before the Status element
Node xmlSigInsertionPoint = null;
final NodeList nodeList = w3cElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "Status");
// Inserting the signature before Status gives the order Issuer, Signature, Status, Assertion in
// the Response.
xmlSigInsertionPoint = nodeList.item(nodeList.getLength() - 1);
dsc.setNextSibling(xmlSigInsertionPoint);
org.w3c.dom.Element assertionElement = w3cElement;
// The root's ID is set to responseId and registered as an XML ID, so the signature reference for
// responseId resolves to the whole Response.
assertionElement.setAttributeNS(null, "ID", responseId);
final Attr idAttr = assertionElement.getAttributeNode("ID");
assertionElement.setIdAttributeNode(idAttr, true);
XMLSignature signature = APFSSOSAMLUtil.getSignature(responseId, shaMethod, cnMethod, certificate);
signature.sign(dsc);
DOMBuilder domBuilder = new DOMBuilder();
Element signedElement = domBuilder.build(w3cElement);
doc.setRootElement(signedElement.detach());
Format format = Format.getCompactFormat().setLineSeparator("\n");
xmlOutputter = new XMLOutputter(format);
samlResponse = xmlOutputter.outputString(doc);
return samlResponse;
}
catch (final CertificateExpiredException ce) {
throw new CertificateExpiredException("Expired X-509 Certificate");
}
catch (Exception ex) {
LOGGER.log(Level.SEVERE, null, ex);
return null;
}
}
}
