/*
 * Builds a signed, base64-encoded SAML 2.0 response from a text template whose placeholder markers
 * are replaced with request data, fresh identifiers and UTC timestamps. The template, keys and
 * product home are static fields, so every instance shares whatever a setter last stored. When a
 * field is still null, the getters read the value from a file under the product home, so
 * setProductHome must run before any such read. getSAMLResponse fills the template, hands the text
 * to getSignedSAMLResponse, which inserts an enveloped XML signature into the Assertion, and then
 * base64-encodes the result.
 */
package com.calvodex.ads.fw.iamapps.handler.sso;

import com.calvodex.ads.fw.iamapps.interfaces.SSOSAMLValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SSOSAMLValidatorImpl.java Purpose of this class is to construct the SAML
 * Response.If SAMLRequest is valid and data exists.
 *
 */
public class SSOSAMLValidatorImpl implements SSOSAMLValidator {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Shared by all instances; a null here makes the getters build paths from this value, and
     * string concatenation then yields a path starting with "null".
     */
    private static String productHome = null;
    private static String responseTemplate = null;
    private static PrivateKey privateKey = null;
    private static PublicKey publicKey = null;

    /**
     * Method name: isValid 
     * Purpose : To check whether the saml request is valid.
     * @param samlRequest -  saml request.
     * @return validity of saml request.
     */
    public boolean isValid(String samlRequest) {
        // Rejects null, the literal text "null" and the empty string; whitespace such as " " still
        // counts as valid.
        return samlRequest != null && !samlRequest.equals("null") && !samlRequest.equals("");
    }

    /**
     * Method name: setResponseTemplate 
     * Purpose : To set the response template to be set to the set saml response template.
     * @param responseTemplate - saml response template.
     * @throws Exception 
     */
    public void setResponseTemplate(String responseTemplate) throws Exception {
			// Stored statically, so it replaces the template for every instance; while this stays
			// null, getSAMLResponseTemplate reads the template file on each call.
			SSOSAMLValidatorImpl.responseTemplate = responseTemplate;
    }

    /**
     * Method name: setResponseTemplate 
     * Purpose : To set the response template to be set to the set saml response template.
     * @param templateFile - file object from where saml response template retrieved.
     * @throws Exception 
     */
    public void setResponseTemplate(File templateFile) throws Exception {
        responseTemplate = SSOSAMLHandler.getFileAsString(templateFile);
    }

    /**
     * Method name: setPrivateKey 
     * Purpose : To set privateKey.
     * @param privateKey -  privateKey to be used for signing.
     */
    public void setPrivateKey(PrivateKey privateKey) {
			// A non-null key here is returned by both getPrivateKey overloads, so no key file is
			// read.
			SSOSAMLValidatorImpl.privateKey = privateKey;
    }

    /**
     * Method name: setPublicKey 
     * Purpose : To set publicKey.
     * @param publicKey publicKey to be set to public key variable.
     */
    public void setPublicKey(PublicKey publicKey) {
			// A non-null key here stops getPublicKey from reading the public key file.
			SSOSAMLValidatorImpl.publicKey = publicKey;
    }

    /**
     * Method name: setProductHome 
     * Purpose : To set product home.
     * @param productHome - the product  home, where the product is installed.
     */
    public void setProductHome(String productHome) {
			SSOSAMLValidatorImpl.productHome = productHome;
    }

    /**
     * Method name: getSAMLResponse 
     * Purpose : To get the saml response.
     * @param samlReqDoc - saml request document.
     * @param properties - attribute set.
     * @return base64 encoded signed saml response.
     * @throws Exception 
     */
    public String getSAMLResponse(Document samlReqDoc, JSONObject properties) throws Exception {

	// org.json getString throws when a key is absent, so a missing attribute aborts the response
	// before any signing.
	String userName = properties.getString("EMAIL_ID");
	String responseIssuer = properties.getString("SAML_RESPONSE_ISSUER");
	properties.getString("ID");
	String serviceurl = properties.getString("AssertionConsumerServiceURL");
	// Both identifiers are new for each call; the assertion identifier must match the signature
	// reference built later.
	SecureRandomIdentifierGenerator generator = new SecureRandomIdentifierGenerator();
	String responseId = generator.generateIdentifier().trim();
	String assertionId = generator.generateIdentifier().trim();
	String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	// The 'Z' in the pattern is literal text, which is correct only because the time is taken in
	// UTC; for example, issued at 10:00:00Z gives a NotOnOrAfter of 11:00:00Z, a one-hour window.
	DateTime curTime = new DateTime(DateTimeZone.UTC);
	String responseIssueInstant = curTime.toString(dateTimeFormat).trim();
	String responseNotbefore = curTime.toString(dateTimeFormat).trim();
	String responseNotOnorAfter = curTime.plusHours(1).toString(dateTimeFormat).trim();
	// replaceAll takes a regular expression, so the alternation puts the same instant in both the
	// IssueInstant and AuthnInstant markers.
	String samlResponse = getSAMLResponseTemplate().replaceAll("--IssueInstant--|--AuthnInstant--", responseIssueInstant);
	samlResponse = samlResponse.replaceAll("_ASSERTION_ID", assertionId);

	// Values from the request or properties pass through toXmlReplacement so they cannot break the
	// XML markup or be read as regex group references; the generated IDs and timestamps are
	// inserted as they are.
	samlResponse = samlResponse.replaceAll("_REQUEST_ID", toXmlReplacement(properties.getString("ID")));
	samlResponse = samlResponse.replaceAll("_RESPONSE_ID", responseId);
	samlResponse = samlResponse.replaceAll("_ISSUE_INSTANT", responseIssueInstant);
	samlResponse = samlResponse.replaceAll("_ISSUER", toXmlReplacement(responseIssuer));
	samlResponse = samlResponse.replaceAll("_NAMEID", toXmlReplacement(userName));
	samlResponse = samlResponse.replaceAll("_NOTBEFORE", responseNotbefore);
	samlResponse = samlResponse.replaceAll("_NOTONORAFTER", responseNotOnorAfter);
	samlResponse = samlResponse.replaceAll("_ACS_URL", toXmlReplacement(serviceurl));

	// The keys come from the static fields or the key files; the signer returns null when any step
	// fails.
	samlResponse = getSignedSAMLResponse(samlResponse, assertionId, getPrivateKey(), getPublicKey());
	LOGGER.log(Level.INFO, "SAML response generated with ID {0}", responseId);
	samlResponse = SSOSAMLHandler.base64Encode(samlResponse);
	return samlResponse;
    }
    
    /**
     * Escapes the five XML special characters, then quotes the result for use as a replaceAll
     * replacement. For example, a&b$1 becomes a&amp;b$1 in the output text, where without quoting
     * $1 would be read as a group reference.
     */
    private static String toXmlReplacement(String value) {
	StringBuilder sb = new StringBuilder(value.length());
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    switch (c) {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&apos;"); break;
		default: sb.append(c);
	    }
	}
	return Matcher.quoteReplacement(sb.toString());
    }

    /**
     * Method name: getSignedSAMLResponse 
     * Purpose : To get Signed SAML Response. 
     * @param samlResponse - saml response.
     * @param responseAssertionId - assertion id.
     * @param privateKey - private key used to sign.
     * @param publicKey - public key.
     * @return signed saml response, or null if signing fails.
     * @throws Exception 
     */
    public String getSignedSAMLResponse(String samlResponse, String responseAssertionId, PrivateKey privateKey, PublicKey publicKey) throws Exception {
	try {
	// The certificate is read from disk on every call and goes into KeyInfo, so the receiver gets
	// it alongside the signature.
	X509Certificate cert = get509Cert();
	XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
	ArrayList<Transform> transforms = new ArrayList<Transform>();
	// The enveloped transform leaves the signature element out of the digest it sits inside, and
	// exclusive canonicalization makes the digest independent of namespace declarations outside
	// the Assertion.
	transforms.add(sigFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
	transforms.add(sigFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
	// The "#id" URI must resolve to the Assertion's ID attribute; this works only once that
	// attribute is registered as an XML ID below.
	Reference ref = sigFactory.newReference("#" + responseAssertionId, sigFactory.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
	SignatureMethod signatureMethod = sigFactory.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
	CanonicalizationMethod canonicalizationMethod = sigFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null);
	SignedInfo signedInfo = sigFactory.newSignedInfo(canonicalizationMethod, signatureMethod, Collections.singletonList(ref));
	KeyInfoFactory keyInfoFactory = sigFactory.getKeyInfoFactory();
	final X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(cert));
	List keyInfoItems = new ArrayList();
	keyInfoItems.add(x509Data);
	final KeyInfo keyInfo = keyInfoFactory.newKeyInfo(keyInfoItems);
	// The response is parsed with JDOM and written back out as bytes, then parsed again as a W3C
	// DOM for the signing API.
	SAXBuilder builder = new SAXBuilder();
	org.jdom.Document doc = builder.build(new ByteArrayInputStream(samlResponse.getBytes("UTF-8")));
	org.jdom.Element docRootElement = doc.getRootElement();
	doc = docRootElement.getDocument();
	XMLOutputter xmlOutputter = new XMLOutputter();
	StringWriter elemStrWriter = new StringWriter();
	xmlOutputter.output(doc, elemStrWriter);
	byte[] xmlBytes = elemStrWriter.toString().getBytes("UTF-8");
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	// Namespace awareness is required; without it getElementsByTagNameNS finds no Assertion or
	// Subject.
	dbf.setNamespaceAware(true);
	org.w3c.dom.Element w3cElement = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes)).getDocumentElement();
	final String SAML_ASSERTION_NS_URI = "urn:oasis:names:tc:SAML:2.0:assertion";
	// The signature is placed inside the first Assertion; if there is none, the null parent makes
	// the constructor throw, and the catch below returns null.
	DOMSignContext dsc = new DOMSignContext(privateKey, w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Assertion").item(0));
	dsc.setDefaultNamespacePrefix("ds");
	Node xmlSigInsertionPoint = null;
	NodeList nodeList = w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Subject");
	// setNextSibling inserts the signature before the last Subject element; with no Subject,
	// item(-1) returns null and the signature is appended at the end of the Assertion.
	xmlSigInsertionPoint = nodeList.item(nodeList.getLength() - 1);
	dsc.setNextSibling(xmlSigInsertionPoint);
	org.w3c.dom.Element assertionElement = (org.w3c.dom.Element) w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Assertion").item(0);
	// ID is written again with the same value and marked as an XML ID, so the "#id" reference can
	// be resolved during signing.
	assertionElement.setAttributeNS(null, "ID", responseAssertionId);
	Attr idAttr = assertionElement.getAttributeNode("ID");
	assertionElement.setIdAttributeNode(idAttr, true);
	javax.xml.crypto.dsig.XMLSignature signature = sigFactory.newXMLSignature(signedInfo, keyInfo);
	// Computes the digest and signature value and inserts the ds-prefixed Signature element into
	// the DOM tree.
	signature.sign(dsc);
	DOMBuilder domBuilder = new DOMBuilder();
	// The signed DOM is turned back into JDOM; detach makes sure the element has no parent, which
	// setRootElement requires.
	org.jdom.Element signedElement = domBuilder.build(w3cElement);
	doc.setRootElement((org.jdom.Element) signedElement.detach());
	xmlOutputter = new XMLOutputter();
	samlResponse = xmlOutputter.outputString(doc);
	}
	catch(Exception ex) {
	    // Every failure, including XML parsing, key or certificate problems, is logged and turned
	    // into a null result instead of an exception.
	    LOGGER.log(Level.SEVERE, null, ex);
	    return null;
	}
	return samlResponse;
    }
    
    /**
     * Method name: get509Cert
     * Purpose : get X509 Certificate
     * @return X509Certificate
     */
    public static X509Certificate get509Cert() {
        FileInputStream is = null;
        try {
            is = new FileInputStream(productHome + File.separator + SSOSAMLConstants.X509_CERT_PATH);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(is);
            return (X509Certificate) cert;
        } catch (Exception e) {
            // On any failure the stack trace is printed and null is returned.
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Method name: getPublicKey
     * Purpose : get Public Key
     * @return PublicKey
     */
    public static PublicKey getPublicKey() {
	// A key loaded from the file is returned but not stored in the field, so each call reads the
	// file again while the field is null.
	if (publicKey == null) {
	    FileInputStream fis = null;
	    try {
		fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.PUBLIC_KEY_PATH);
		byte[] bytes = new byte[fis.available()];
		fis.read(bytes);
		String algorithm="RSA";
		// The file must hold a DER-encoded X.509 SubjectPublicKeyInfo for an RSA key.
		X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(bytes);
		KeyFactory factory = KeyFactory.getInstance(algorithm);
		return factory.generatePublic(pubSpec);
	    } catch (Exception e) {
		LOGGER.log(Level.WARNING, null, e);
		return null;
	    } finally {
		try {
		    if (fis != null) {
			fis.close();
		    }
		} catch (IOException ioe) {
		    // A failure to close is only logged, so it does not replace the key already being
		    // returned.
		    LOGGER.log(Level.WARNING, null, ioe);
		}
	    }
	}
	return publicKey;

    }

    /**
     * Method name: getPrivateKey
     * Purpose : get Private Key
     * @return privatkey
     */
    public static PrivateKey getPrivateKey() {
	// As with the public key, a loaded key is not cached, and any failure returns null after
	// logging.
	if (privateKey == null) {
	    FileInputStream fis = null;
	    try {
		fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.PRIVATE_KEY_PATH);
		byte[] bytes = new byte[fis.available()];
		fis.read(bytes);
		String algorithm="RSA";
		// The file must hold an unencrypted PKCS#8 DER RSA private key.
		PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(bytes);
		KeyFactory factory = KeyFactory.getInstance(algorithm);
		return factory.generatePrivate(privSpec);
	    } catch (Exception e) {
		LOGGER.log(Level.WARNING, null, e);
		return null;
	    } finally {
		try {
		    if (fis != null) {
			fis.close();
		    }
		} catch (IOException ioe) {
		    LOGGER.log(Level.WARNING, null, ioe);
		}
	    }
	}
	return privateKey;
    }

    /**
     * Method name: getSAMLResponseTemplate
     * Purpose : Method to get SAML Response Template
     */
    public static String getSAMLResponseTemplate() throws Exception {
	if (responseTemplate == null) {
	    // Read from the default template path on every call while no template has been set.
	    return SSOSAMLHandler.getFileAsString(new File(productHome + File.separator + SSOSAMLConstants.SAML_RESPONSE_TEMPLATE_PATH));
	}
	return responseTemplate;
    }
    

    /**
     * Picks the private key file by signature method: "SHA256" selects the SHA-256 key file, and
     * any other value uses the default key path. A key stored in the field is returned whatever
     * the method; a null method throws inside the try and yields null.
     */
    public static PrivateKey getPrivateKey(String shaMethod) {
        if (privateKey == null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.PRIVATE_KEY_PATH);
                if(shaMethod.equals("SHA256")){
                    // The default-path stream is closed before being replaced so that it is not
                    // left open; the finally block closes the second stream.
                    fis.close();
                    fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.SAML_PRIVATE_KEY256);
                }
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                String algorithm = "RSA";//No I18N
                PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(bytes);
                KeyFactory factory = KeyFactory.getInstance(algorithm);
                return factory.generatePrivate(privSpec);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, null, e);
                return null;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ioe) {
                    LOGGER.log(Level.WARNING, null, ioe);
                }
            }
        } else {
            return privateKey;
        }
    }
}
