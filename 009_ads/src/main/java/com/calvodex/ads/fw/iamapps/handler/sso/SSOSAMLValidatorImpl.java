/*
 * Builds a base64-encoded, XML-signed SAML 2.0 response for a sign-on request, and loads the RSA
 * keys and X.509 certificate used to sign it. getSAMLResponse turns request and app properties
 * into parameters for SSOSAMLResponseBuilder, then passes the XML to getSignedSAMLResponse. That
 * method signs the Assertion and, when the app asks for it, calls getSignedSAMLMsg to sign the
 * whole Response as well; both ask getSignature for the signature description. Keys, certificate
 * and template come from static fields or from files under productHome, so setProductHome must run
 * before any lookup that reads a file, and all instances share these values.
 */
package com.calvodex.ads.fw.iamapps.handler.sso;

import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SSOSAMLValidator;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.json.JSONObject;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class SSOSAMLValidatorImpl.
 */
public class SSOSAMLValidatorImpl implements SSOSAMLValidator {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/** The product home. */
	private static String productHome = null;

	/** The response template. */
	private static String responseTemplate = null;

	/** The private key. */
	private static PrivateKey privateKey = null;

	/** The public key. */
	private static PublicKey publicKey = null;

	/**
	 * Checks if is valid.
	 *
	 * @param samlRequest
	 *            the saml request
	 * @return true, if is valid
	 */
	public boolean isValid(String samlRequest) {

		// The literal text "null" is rejected along with null and the empty string, since a
		// missing request parameter can arrive as that text.
		return (samlRequest != null && !samlRequest.equals("null") && !samlRequest.equals(""));
	}

	/**
	 * Sets the response template.
	 *
	 * @param responseTemplate
	 *            the new response template
	 * @throws Exception
	 *             the exception
	 */
	public void setResponseTemplate(String responseTemplate) throws Exception {
		// The fields are static, so this assignment through this changes the template for every
		// instance; getSAMLResponseTemplate then stops reading the template file.
		this.responseTemplate = responseTemplate;
	}

	/**
	 * Sets the response template.
	 *
	 * @param templateFile
	 *            the new response template
	 * @throws Exception
	 *             the exception
	 */
	public void setResponseTemplate(File templateFile) throws Exception {
		this.responseTemplate = SSOSAMLHandler.getFileAsString(templateFile);
	}

	/**
	 * Sets the private key.
	 *
	 * @param privateKey
	 *            the new private key
	 */
	public void setPrivateKey(PrivateKey privateKey) {
		// Once set, getPrivateKey returns this key for every shaMethod and no longer reads key
		// files.
		this.privateKey = privateKey;
	}

	/**
	 * Sets the public key.
	 *
	 * @param publicKey
	 *            the new public key
	 */
	public void setPublicKey(PublicKey publicKey) {
		// Once set, getPublicKey returns this key for every shaMethod and no longer reads key
		// files.
		this.publicKey = publicKey;
	}

	/**
	 * Sets the product home.
	 *
	 * @param productHome
	 *            the new product home
	 */
	public void setProductHome(String productHome) {
		// Base directory that get509Cert, getPublicKey, getPrivateKey and getSAMLResponseTemplate
		// put in front of their relative file paths.
		this.productHome = productHome;
	}

	/**
	 * Gets the SAML response.
	 *
	 * @param properties
	 *            the properties
	 * @return the SAML response
	 */
	public String getSAMLResponse(JSONObject properties) throws CertificateExpiredException, Exception {
		// An expired certificate is rethrown with a fixed message; any other failure prints the
		// stack trace and yields null instead of a response.
		try {
			String emailId = properties.optString("EMAIL_ID", null);
			String responseIssuer = properties.optString("SAML_RESPONSE_ISSUER", null);
			String serviceurl = null;
			String assertionURL =null;
			
 // The consumer URL and the audience fill in for each other. With only Audience set, both become
 // the Audience value and the ACS URL is also written back into properties. With only
 // AssertionConsumerServiceURL set, the audience takes that URL. With both set, each keeps its own
 // value.
 if (properties.has("AssertionConsumerServiceURL")) {
  serviceurl = properties.optString("AssertionConsumerServiceURL", null);
 }

 if (properties.has("Audience")) {
  assertionURL  = properties.optString("Audience", null);
  if (serviceurl == null) {
   serviceurl = assertionURL;
   properties.put("AssertionConsumerServiceURL", serviceurl);
  }
 } else if (serviceurl != null) {
  assertionURL = serviceurl;
 } 


			// The response and the assertion each get a separate random identifier; these become
			// the IDs that the two signature references point to.
			SecureRandomIdentifierGenerator generator = new SecureRandomIdentifierGenerator();
			String responseId = generator.generateIdentifier().trim();
			String assertionId = generator.generateIdentifier().trim();
			JSONObject samlResponseParams = new JSONObject();
			samlResponseParams.put("_ASSERTION_ID", assertionId);

			// _REQUEST_ID is added only when the incoming request carried an ID, so the builder
			// must cope with a missing key.
			if (properties.has("ID")) {
				samlResponseParams.put("_REQUEST_ID", properties.optString("ID", null));
			}

			samlResponseParams.put("_RESPONSE_ID", responseId);
			samlResponseParams.put("_ISSUER", responseIssuer);
			samlResponseParams.put("_NAMEID", emailId);
		
			  if (serviceurl != null) {
			   // Both URLs are URI-component encoded before they go into the template parameters.
			   serviceurl = StrUtil.encodeURIComponent(serviceurl);
			   samlResponseParams.put("_ACS_URL", serviceurl);
			  }
			  assertionURL = StrUtil.encodeURIComponent(assertionURL);
			  samlResponseParams.put("_ASSRTION_URL", assertionURL);
			  if (properties.has("AD_ATTRIB_DETAILS")) {
			   samlResponseParams.put("AD_ATTRIB_DETAILS", properties.getJSONArray("AD_ATTRIB_DETAILS"));
			  }			

			// The app's settings are looked up by provider name; SHA_METHOD picks the key,
			// certificate and digest, and SIGNED_SAML_RESPONSE decides whether the outer Response
			// is signed too.
			String samlResponse = SSOSAMLResponseBuilder.buildSAMLResponse(samlResponseParams);
			long appId = IAMAppHandler.getProviderId(properties.optString("ProviderName", null));
			JSONObject appProps = IAMAppHandler.getAppProps(appId);
			String shaMethod = appProps.optString("SHA_METHOD", null);
 // The office365 provider gets exclusive canonicalization without comments; every other provider
 // gets the WithComments variant. The same URI is used as a reference transform and as the
 // SignedInfo canonicalization method.
 String cnMethod = properties.optString("ProviderName").equals("office365") ? "http://www.w3.org/2001/10/xml-exc-c14n#" : "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
			// Boolean.valueOf is true only for the text "true" in any letter case, so an absent
			// setting or any other value leaves the Response unsigned.
			Boolean signedSAMLResponse = Boolean.valueOf(appProps.optString("SIGNED_SAML_RESPONSE", "false"));
			samlResponse = getSignedSAMLResponse(samlResponse, assertionId, responseId, getPrivateKey(shaMethod), getPublicKey(shaMethod), shaMethod, signedSAMLResponse, cnMethod);
			// The signed XML is base64 encoded as the last step, so the caller gets the encoded
			// form.
			samlResponse = SSOSAMLHandler.base64Encode(samlResponse);
			return samlResponse;
		} catch (CertificateExpiredException ce) {
			throw new CertificateExpiredException("Expired X-509 Certificate");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the XML signature for the element with the given ID.
	 *
	 * @return the XML signature
	 */
	private XMLSignature getSignature(String uniqueId, String shaMethod, String cnMethod) throws CertificateExpiredException {
		// Stays null if any step other than the expiry check fails; the caller's sign call then
		// fails, and its catch turns the result into null.
		XMLSignature signature = null;
		try {
			XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");

			X509Certificate cert = get509Cert(shaMethod);
			Date sysDate = new Date();
			Date certNotAfter = cert.getNotAfter();
			// Only the end of the certificate's validity is compared with the current time; a
			// certificate past its notAfter date stops signing with CertificateExpiredException.
			if (sysDate.compareTo(certNotAfter) > 0) {

				LOGGER.log(Level.INFO, "sysDate is after certNotAfter");

				throw new CertificateExpiredException("Expired X-509 Certificate");
			}
			ArrayList<Transform> transforms = new ArrayList<>();
			// The enveloped-signature transform removes the Signature element from the referenced
			// content before digesting, so the signature can sit inside the element it signs.
			// Canonicalization then follows.
			transforms.add(sigFactory.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null));
			transforms.add(sigFactory.newTransform(cnMethod, (TransformParameterSpec) null));

			String SHA = "http://www.w3.org/2000/09/xmldsig#sha1";
			String RSA_SHA = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			// Only the exact text "SHA256" selects SHA-256 digest and RSA-SHA256 signature URIs;
			// any other value keeps SHA-1 and RSA-SHA1.
			if (shaMethod.equals("SHA256")) {
				SHA = "http://www.w3.org/2001/04/xmlenc#sha256";
				RSA_SHA = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			}

			// The reference points at "#" plus the ID, so the signed element must have that ID
			// attribute registered as an ID before sign is called.
			Reference ref = sigFactory.newReference("#" + uniqueId, sigFactory.newDigestMethod(SHA, null), transforms, null, null);

			SignatureMethod signatureMethod = sigFactory.newSignatureMethod(RSA_SHA, null);
			CanonicalizationMethod canonicalizationMethod = sigFactory.newCanonicalizationMethod(cnMethod, (C14NMethodParameterSpec) null);

			SignedInfo signedInfo = sigFactory.newSignedInfo(canonicalizationMethod, signatureMethod, Collections.singletonList(ref));

			KeyInfoFactory keyInfoFactory = sigFactory.getKeyInfoFactory();
			// The certificate is embedded in KeyInfo so the receiver can take the verifying key
			// from the signature itself.
			X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(cert));
			List keyInfoItems = new ArrayList();
			keyInfoItems.add(x509Data);
			KeyInfo keyInfo = keyInfoFactory.newKeyInfo(keyInfoItems);

			signature = sigFactory.newXMLSignature(signedInfo, keyInfo);
		} catch (CertificateExpiredException ce) {
			throw new CertificateExpiredException("Expired X-509 Certificate");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return signature;

	}

	/**
	 * Gets the signed SAML response.
	 *
	 * @param samlResponse
	 *            the saml response
	 * @param responseAssertionId
	 *            the response assertion id
	 * @param privateKey
	 *            the private key
	 * @param publicKey
	 *            the public key
	 * @return the signed SAML response
	 */
	public String getSignedSAMLResponse(String samlResponse, String responseAssertionId, String responseId, PrivateKey privateKey, PublicKey publicKey, String shaMethod, boolean signedSAMLResponse, String cnMethod)
			throws CertificateExpiredException, Exception {
		try {
			SAXBuilder builder = new SAXBuilder();
			// DOCTYPE declarations are refused, so input with a DTD fails to parse and the method
			// returns null.
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			Document doc = builder.build(new ByteArrayInputStream(samlResponse.getBytes("UTF-8")));
			Element docRootElement = doc.getRootElement();
			doc = docRootElement.getDocument();
			XMLOutputter xmlOutputter = new XMLOutputter();
			StringWriter elemStrWriter = new StringWriter();
			xmlOutputter.output(doc, elemStrWriter);
			// The JDOM document is serialized and parsed again as a namespace-aware W3C DOM,
			// because the javax.xml.crypto signing API works only on W3C DOM nodes.
			byte[] xmlBytes = elemStrWriter.toString().getBytes("UTF-8");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			org.w3c.dom.Element w3cElement = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes)).getDocumentElement();

			String SAML_ASSERTION_NS_URI = "urn:oasis:names:tc:SAML:2.0:assertion";

			// The signature goes into the first saml:Assertion element; setting its next sibling
			// to the last saml:Subject places the Signature just before that Subject.
			DOMSignContext dsc = new DOMSignContext(privateKey, w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Assertion").item(0));
			dsc.setDefaultNamespacePrefix("ds");
			Node xmlSigInsertionPoint = null;
			NodeList nodeList = w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Subject");
			xmlSigInsertionPoint = nodeList.item(nodeList.getLength() - 1);
			dsc.setNextSibling(xmlSigInsertionPoint);

			org.w3c.dom.Element assertionElement = (org.w3c.dom.Element) w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Assertion").item(0);
			// The ID is overwritten with the generated assertion ID and marked as a DOM ID, which
			// lets the "#ID" reference resolve during signing.
			assertionElement.setAttributeNS(null, "ID", responseAssertionId);
			Attr idAttr = assertionElement.getAttributeNode("ID");
			assertionElement.setIdAttributeNode(idAttr, true);

			XMLSignature signature = getSignature(responseAssertionId, shaMethod, cnMethod);
			signature.sign(dsc);

			DOMBuilder domBuilder = new DOMBuilder();
			// The signed W3C tree is turned back into JDOM and set as the document root so
			// XMLOutputter can produce the string.
			org.jdom.Element signedElement = domBuilder.build(w3cElement);
			doc.setRootElement((org.jdom.Element) signedElement.detach());
			xmlOutputter = new XMLOutputter();
			samlResponse = xmlOutputter.outputString(doc);

			if (!signedSAMLResponse) {
				return samlResponse;
			}

			// The second signature covers the whole Response, including the Assertion signature
			// just added, so the Assertion has to be signed first.
			return getSignedSAMLMsg(samlResponse, responseId, privateKey, publicKey, shaMethod, cnMethod);
		} catch (CertificateExpiredException ce) {
			throw new CertificateExpiredException("Expired X-509 Certificate");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}

		return null;

	}

	public String getSignedSAMLMsg(String samlResponse, String responseId, PrivateKey privateKey, PublicKey publicKey, String shaMethod, String cnMethod) throws Exception {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			Document doc = builder.build(new ByteArrayInputStream(samlResponse.getBytes("UTF-8")));
			Element docRootElement = doc.getRootElement();
			doc = docRootElement.getDocument();
			XMLOutputter xmlOutputter = new XMLOutputter();
			StringWriter elemStrWriter = new StringWriter();
			xmlOutputter.output(doc, elemStrWriter);
			byte[] xmlBytes = elemStrWriter.toString().getBytes("UTF-8");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			org.w3c.dom.Element w3cElement = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes)).getDocumentElement();

			// This is the SAML protocol namespace, where the Response root and its Status element
			// live.
			String SAML_ASSERTION_NS_URI = "urn:oasis:names:tc:SAML:2.0:protocol";

			// The signature is placed in the root Response element, before the last samlp:Status.
			DOMSignContext dsc = new DOMSignContext(privateKey, w3cElement);
			dsc.setDefaultNamespacePrefix("ds");
			Node xmlSigInsertionPoint = null;
			NodeList nodeList = w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Status");
			xmlSigInsertionPoint = nodeList.item(nodeList.getLength() - 1);
			dsc.setNextSibling(xmlSigInsertionPoint);

			org.w3c.dom.Element assertionElement = w3cElement;
			// The root's ID is replaced with the response ID generated in getSAMLResponse,
			// matching the reference that getSignature builds.
			assertionElement.setAttributeNS(null, "ID", responseId);
			Attr idAttr = assertionElement.getAttributeNode("ID");
			assertionElement.setIdAttributeNode(idAttr, true);

			XMLSignature signature = getSignature(responseId, shaMethod, cnMethod);
			signature.sign(dsc);

			DOMBuilder domBuilder = new DOMBuilder();
			org.jdom.Element signedElement = domBuilder.build(w3cElement);
			doc.setRootElement((org.jdom.Element) signedElement.detach());
			xmlOutputter = new XMLOutputter();
			samlResponse = xmlOutputter.outputString(doc);

			return samlResponse;

		} catch (CertificateExpiredException ce) {
			throw new CertificateExpiredException("Expired X-509 Certificate");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}

		return null;
	}

	/**
	 * Gets the 509 cert.
	 *
	 * @return the 509 cert
	 */
	public static X509Certificate get509Cert(String shaMethod) {
		// The default certificate file is opened first; for "SHA256" that stream is closed and the
		// SHA-256 certificate file is opened instead.
		FileInputStream is = null;
		try {
			is = new FileInputStream(productHome + File.separator + SSOSAMLConstants.X509_CERT_PATH);
			if (shaMethod.equals("SHA256")) {
				is.close();
				is = new FileInputStream(productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_CERT256);
			}
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(is);
			return (X509Certificate) cert;
		} catch (Exception e) {
			// Any read or parse failure gives null, and getSignature then fails when it reads the
			// expiry date.
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Gets the public key.
	 *
	 * @return the public key
	 */
	public static PublicKey getPublicKey(String shaMethod) {
		// A key set through setPublicKey wins; otherwise the file is read again on every call,
		// because the loaded key is returned without being stored.
		if (publicKey == null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.PUBLIC_KEY_PATH);
				if (shaMethod.equals("SHA256")) {
					fis.close();
					fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_KEY256);
				}
				// The buffer is sized from available() and filled with one read, and the bytes
				// must be DER-encoded X.509 SubjectPublicKeyInfo for an RSA key.
				byte bytes[] = new byte[fis.available()];
				fis.read(bytes);

				String algorithm = "RSA";
				X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(bytes);
				KeyFactory factory = KeyFactory.getInstance(algorithm);
				return factory.generatePublic(pubSpec);
			} catch (Exception e) {
				// Failures are logged as warnings and give null rather than an exception.
				LOGGER.log(Level.WARNING, null, e);
				return null;
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException ioe) {
					LOGGER.log(Level.WARNING, null, ioe);
				}
			}
		} else
			return publicKey;
	}

	/**
	 * Gets the private key.
	 *
	 * @return the private key
	 */
	public static PrivateKey getPrivateKey(String shaMethod) {
		// Same lookup order as getPublicKey: a set key first, otherwise a fresh read of the SHA-1
		// or SHA-256 key file on each call.
		if (privateKey == null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.PRIVATE_KEY_PATH);
				if (shaMethod.equals("SHA256")) {
					fis.close();
					fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.SAML_PRIVATE_KEY256);
				}
				byte bytes[] = new byte[fis.available()];
				fis.read(bytes);
				String algorithm = "RSA";
				// The file must hold raw DER PKCS#8 bytes for an RSA private key; a missing file
				// or any other format is logged and yields null.
				PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(bytes);
				KeyFactory factory = KeyFactory.getInstance(algorithm);
				return factory.generatePrivate(privSpec);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, null, e);
				return null;
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException ioe) {
					LOGGER.log(Level.WARNING, null, ioe);
				}
			}
		} else
			return privateKey;
	}

	/**
	 * Gets the saml response template.
	 *
	 * @return the saml response template
	 */
	public static String getSAMLResponseTemplate() throws Exception {
		// Without a template set through setResponseTemplate, the template file is read again on
		// each call.
		if (responseTemplate == null) {
			return SSOSAMLHandler.getFileAsString(new File(productHome + File.separator + SSOSAMLConstants.SAML_RESPONSE_TEMPLATE_PATH));
		} else
			return responseTemplate;
	}

}
