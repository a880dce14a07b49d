/*
 * Builds SAML 2.0 service-provider messages with OpenSAML: a login AuthnRequest that is deflated,
 * Base64-encoded and URL-encoded, an SP metadata EntityDescriptor, and LogoutRequest and
 * LogoutResponse messages that can carry an enveloped XML signature. The public generators read
 * their settings from a JSONObject and write their results back into that same object under fixed
 * keys, so a caller passes one configuration and then reads the outputs from it. Each message path
 * bootstraps OpenSAML, builds the objects, marshals them to DOM and serializes them with
 * XMLHelper. Signing goes through getSignedSAMLMsg, which reparses the XML, builds the signature
 * with getSignature and get509Cert, and serializes the result again. Most failures are logged or
 * printed inside the method that hit them and become null or partial output rather than a thrown
 * exception.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLConstants;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLValidatorImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Document;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.impl.RandomIdentifierGenerator;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.LogoutRequestBuilder;
import org.opensaml.saml2.core.impl.LogoutResponseBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.NameIDPolicyBuilder;
import org.opensaml.saml2.core.impl.RequestedAuthnContextBuilder;
import org.opensaml.saml2.core.impl.SessionIndexBuilder;
import org.opensaml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml2.core.impl.StatusMessageBuilder;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import org.opensaml.saml2.metadata.impl.EntityDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.KeyDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.NameIDFormatBuilder;
import org.opensaml.saml2.metadata.impl.SPSSODescriptorBuilder;
import org.opensaml.saml2.metadata.impl.SingleLogoutServiceBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.signature.impl.X509CertificateBuilder;
import org.opensaml.xml.signature.impl.X509DataBuilder;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAMLAuthnRequestBuilder {

	private final static Logger LOGGER = Logger.getLogger("ADSLogger");

	private XMLObjectBuilderFactory builderFactory;

	private static final String SAML2_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

	/**
	 * Takes the factory from OpenSAML's global Configuration at construction time; builders are
	 * registered there by DefaultBootstrap.bootstrap().
	 */
	public SAMLAuthnRequestBuilder() {
        builderFactory = Configuration.getBuilderFactory();
    }

	/**
	 * Returns nothing: the request ID goes into IDP_SAML_REQUEST_ID and the encoded request into
	 * IDP_SAML_LOGIN_REQUEST. On an exception the error is logged, and any key already written
	 * stays in the object.
	 */
	public static void generateSAMLRequest(JSONObject samlConfiguration) {

	     String samlRequest ="";
		try {

			// If generateAuthnRequest returns null, getID throws a NullPointerException that the
			// catch below handles, so neither key is written.
			AuthnRequest authnRequest = generateAuthnRequest(samlConfiguration);
			samlConfiguration.put("IDP_SAML_REQUEST_ID", authnRequest.getID());

			Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(authnRequest);
			Element authDOM = marshaller.marshall(authnRequest);
			StringWriter rspWrt = new StringWriter();
			XMLHelper.writeNode(authDOM, rspWrt);

			String messageXML = rspWrt.toString();
			LOGGER.log(Level.INFO,  messageXML);

			// The second argument (nowrap = true) makes the output raw DEFLATE with no zlib header
			// or checksum, which is the form the SAML HTTP-Redirect encoding uses. The first
			// argument is the compression level, so Deflater.DEFLATED (8) acts as level 8.
			Deflater deflater = new Deflater(Deflater.DEFLATED, true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater);
			// getBytes() uses the platform default charset.
			deflaterOutputStream.write(messageXML.getBytes());
			// close() must run before toByteArray() so the deflater finishes and flushes its last
			// block; reading the buffer earlier would give truncated data.
			deflaterOutputStream.close();

		    // DONT_BREAK_LINES keeps the Base64 text on one line, so no newline characters reach
		    // the URL-encoded value.
		    samlRequest = Base64.encodeBytes(byteArrayOutputStream.toByteArray(),Base64.DONT_BREAK_LINES);
		    LOGGER.log(Level.INFO,  samlRequest);

			// URL-encoding turns the Base64 characters '+', '/' and '=' into percent escapes, so
			// the value can go into a query string as is.
			samlConfiguration.put("IDP_SAML_LOGIN_REQUEST",URLEncoder.encode(samlRequest,"UTF-8"));

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
			e.printStackTrace();
		}

	}

	/**
	 * Builds an unsigned AuthnRequest from ACS_URL, LOGIN_URL and SP_ISSUER_URL. optString with a
	 * null default means a missing key leaves that field null. Any failure after bootstrap is
	 * logged and null is returned rather than thrown.
	 */
	public static AuthnRequest generateAuthnRequest(final JSONObject samlConfiguration) throws Exception {

		 try {
			 try {
					// Bootstrap runs on every call. Its failure is only printed, and building
					// continues.
					DefaultBootstrap.bootstrap();
				} catch (Exception e) {
					e.printStackTrace();
				}
			 final DateTime issueInstant = new DateTime();

		    RandomIdentifierGenerator random = new RandomIdentifierGenerator();

			AuthnRequestBuilder authnRequestBuilder = new AuthnRequestBuilder();


			AuthnRequest authnRequest = authnRequestBuilder.buildObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
			// A fresh random ID for each request; generateSAMLRequest copies it into
			// IDP_SAML_REQUEST_ID.
			String requestID = random.generateIdentifier();
			authnRequest.setID(requestID);
			authnRequest.setVersion(SAMLVersion.VERSION_20);
			authnRequest.setProviderName(CommonUtil.getProductName());
			// Asks the IdP to return its Response to the ACS URL by HTTP-POST, even though
			// generateSAMLRequest prepares the request itself as a deflated, URL-encoded value.
			authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
			authnRequest.setAssertionConsumerServiceURL(samlConfiguration.optString("ACS_URL", null));
			authnRequest.setIssueInstant(issueInstant);
			authnRequest.setDestination(samlConfiguration.optString("LOGIN_URL", null));
			authnRequest.setIssuer(generateIssuer(samlConfiguration.optString("SP_ISSUER_URL", null)));
			// Both helpers return null on failure; the request is then built without that element.
			authnRequest.setNameIDPolicy(generateNameIDPolicy());
			authnRequest.setRequestedAuthnContext(generateRequestedAuthnContext());


            return authnRequest;

	} catch (Exception e) {
		LOGGER.log(Level.SEVERE, null, e);
		e.printStackTrace();
	}
	    return null;
	}

	/**
	 * Builds an Issuer in entity format. A null URL gives an Issuer with no value.
	 */
	public static Issuer generateIssuer(String issuerURL) {

		 try {
          Issuer issuer = new IssuerBuilder().buildObject();

          issuer.setValue(issuerURL);
          issuer.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
	  return issuer;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
			e.printStackTrace();
		}
		 return null;
	}

	public static NameIDPolicy generateNameIDPolicy() {

		try {
			NameIDPolicy nameIDPolicy = new NameIDPolicyBuilder().buildObject();

	       // Requests the unspecified NameID format, and AllowCreate true lets the IdP create a
	       // new identifier for the user if needed.
	       nameIDPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
	       nameIDPolicy.setAllowCreate(Boolean.TRUE);

	       return nameIDPolicy;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
			e.printStackTrace();
		}
		return null;
	}

	public static RequestedAuthnContext generateRequestedAuthnContext() {
		try {
			AuthnContextClassRef authnContextClassRef = new AuthnContextClassRefBuilder()
					.buildObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
			authnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
			RequestedAuthnContext requestedAuthnContext = new RequestedAuthnContextBuilder().buildObject();
			// EXACT comparison asks the IdP to use precisely the PasswordProtectedTransport class
			// set above, not a stronger or weaker one.
			requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
			requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);

			return requestedAuthnContext;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Serializes the descriptor from generateEntityDescriptor into an XML string. If building or
	 * marshalling throws, the error is logged and null is returned.
	 */
	public static String generateSPMetaData(JSONObject spMetadata) {
		try {
			EntityDescriptor entityDescriptor = generateEntityDescriptor(spMetadata);

			Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(entityDescriptor);
			Element authDOM = marshaller.marshall(entityDescriptor);
			StringWriter rspWrt = new StringWriter();
			XMLHelper.writeNode(authDOM, rspWrt);

			return rspWrt.toString();

	} catch (Exception e) {
		LOGGER.log(Level.SEVERE, null, e);
	}
		return null;
	}
	/**
	 * Reads ENTITY_ID, LOGOUT_URL and ACS_URL, and checks whether SUPPORTED_KEYINFO is present.
	 * Returns null on any exception other than a bootstrap failure, which is only logged.
	 */
	public static EntityDescriptor generateEntityDescriptor (JSONObject spMetadata) {

		try {
			final DateTime issueInstant = new DateTime();
			try {
                DefaultBootstrap.bootstrap();		// Bootstrap
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, null, e);
            }

			org.opensaml.saml2.metadata.EntityDescriptor entityDescriptor =  new EntityDescriptorBuilder().buildObject();
			// validUntil is set to the creation time itself.
			entityDescriptor.setValidUntil(issueInstant);


			entityDescriptor.setEntityID(spMetadata.optString("ENTITY_ID", null));

			// Add SP info
		    SPSSODescriptorBuilder spssoDescrip = new SPSSODescriptorBuilder();
			SPSSODescriptor spssoDescriptor = spssoDescrip.buildObject();
			spssoDescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
			// Declares unsigned AuthnRequests and does not ask for signed assertions. Logout
			// messages are signed separately, controlled by IS_SIGNED_SAML_LOGOUT.
			spssoDescriptor.setAuthnRequestsSigned(false);
			spssoDescriptor.setWantAssertionsSigned(false);

			SingleLogoutServiceBuilder sloServ = new SingleLogoutServiceBuilder();
			SingleLogoutService sloService = sloServ.buildObject();
			// The logout endpoint is published with the HTTP-Redirect binding, while the ACS below
			// uses HTTP-POST.
			sloService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
			sloService.setLocation(spMetadata.optString("LOGOUT_URL", null));
			spssoDescriptor.getSingleLogoutServices().add(sloService);

			NameIDFormatBuilder nameID = new NameIDFormatBuilder();
			NameIDFormat nameIDFormat = nameID.buildObject();
			nameIDFormat.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
			spssoDescriptor.getNameIDFormats().add(nameIDFormat);

			AssertionConsumerServiceBuilder acsBuilder = new AssertionConsumerServiceBuilder();
			AssertionConsumerService assertionConService = acsBuilder.buildObject();
			assertionConService.setBinding(
					"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
			assertionConService.setLocation(spMetadata.optString("ACS_URL", null));
			// Index 0 is the index of the only ACS this metadata publishes.
			assertionConService.setIndex(0);
			spssoDescriptor.getAssertionConsumerServices().add(assertionConService);


			// Adding the key info.
			if(spMetadata.has("SUPPORTED_KEYINFO")) {
	        	KeyDescriptor keyDescriptor = new KeyDescriptorBuilder().buildObject();
	        	keyDescriptor.setUse(UsageType.SIGNING);
	        	// getKeyInfo returns an empty KeyInfo if the certificate file cannot be read, so a
	        	// KeyDescriptor without a certificate can still be added.
	        	keyDescriptor.setKeyInfo(getKeyInfo());
	        	spssoDescriptor.getKeyDescriptors().add(keyDescriptor);
			}
			entityDescriptor.getRoleDescriptors().add(spssoDescriptor);
			return entityDescriptor;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
		}
		return null;
	}
	/**
	 * Reads the PEM certificate under server.home and strips the armour lines and line breaks. The
	 * remaining Base64 body becomes the X509Certificate value. Errors are printed and the KeyInfo
	 * built so far is returned.
	 */
	private static KeyInfo getKeyInfo() throws CertificateExpiredException, Exception {
		KeyInfo keyInfo = new KeyInfoBuilder().buildObject();
		try {
			// If server.home is unset, string concatenation produces a path that starts with
			// "null".
			String productHome = System.getProperty("server.home");
			File certFile = new File(productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_CERT256);
			String certContent = SSOSAMLHandler.getFileAsString(certFile);
			certContent = certContent.replaceAll("-----BEGIN CERTIFICATE-----", "");
			certContent = certContent.replaceAll("-----END CERTIFICATE-----", "");
			// The bracket is a character class, so it removes '\n', '\r' and also any '|'
			// character.
			certContent = certContent.replaceAll("[\n|\r]", "");
			certContent = certContent.trim();
			org.opensaml.xml.signature.X509Certificate x509Certificate = new X509CertificateBuilder().buildObject();
			x509Certificate.setValue(certContent);
			X509Data x509Data = new X509DataBuilder().buildObject();
			x509Data.getX509Certificates().add(x509Certificate);
			keyInfo.getX509Datas().add(x509Data);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return keyInfo;
	}

	/**
	 * Reads LOGOUT_URL, SP_ISSUER_URL, SAML_SUBJECT, SAML_NAMEID_FORMAT, SAML_SESSION_INDEX and
	 * IS_SIGNED_SAML_LOGOUT. It writes SAML_LOGOUT_REQUEST_ID, IDP_SAML_REQUEST_SIGNATURE when
	 * signing, and IDP_SAML_LOGOUT_REQUEST. It always returns the object it was given; after a
	 * failure, the keys written before that point remain.
	 */
	public static JSONObject generateSAMLLogoutRequest(JSONObject samlConfiguration) throws Exception {

		try{
		try {
			DefaultBootstrap.bootstrap();
		} catch (Exception e) {
			e.printStackTrace();
		}
		final DateTime issueInstant = new DateTime();

	    RandomIdentifierGenerator random = new RandomIdentifierGenerator();

		String requestID = random.generateIdentifier();

		LogoutRequest logoutReq = new LogoutRequestBuilder().buildObject();
		logoutReq.setID(requestID);
		logoutReq.setVersion(SAMLVersion.VERSION_20);
		logoutReq.setIssueInstant(issueInstant);
		logoutReq.setDestination(samlConfiguration.optString("LOGOUT_URL", null));
		logoutReq.setIssuer(generateLogoutIssuer(samlConfiguration.optString("SP_ISSUER_URL", null)));
		logoutReq.setNameID(generateLogoutNameID(
				samlConfiguration.optString("SAML_SUBJECT", null),
				samlConfiguration.optString("SP_ISSUER_URL", null),
				samlConfiguration.optString("SAML_NAMEID_FORMAT", null)
				));
		// A missing SAML_SESSION_INDEX still adds a SessionIndex element, with a null value.
		logoutReq.getSessionIndexes().add(getLogoutSessionIndex(samlConfiguration.optString("SAML_SESSION_INDEX", null)));

		// Stored before marshalling and signing, so the ID is present even if a later step fails.
		samlConfiguration.put("SAML_LOGOUT_REQUEST_ID", requestID);


		Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(logoutReq);
		Element logoutDOM = marshaller.marshall(logoutReq);
		StringWriter rspWrt = new StringWriter();
		XMLHelper.writeNode(logoutDOM, rspWrt);

		String messageXML = rspWrt.toString();
		LOGGER.log(Level.INFO, messageXML);

		// Signing is on by default; only an explicit false skips it.
		if(samlConfiguration.optBoolean("IS_SIGNED_SAML_LOGOUT",true)) {
			SSOSAMLValidatorImpl validImpl = new SSOSAMLValidatorImpl();
			validImpl.setProductHome(System.getProperty("server.home"));
			// validImpl only receives the product home, and the key comes from the static
			// getPrivateKey.
			PrivateKey privateKey = SSOSAMLValidatorImpl.getPrivateKey("SHA256");
			// Naming "NameID" puts the Signature just before the NameID element, after Issuer,
			// which is where the SAML schema places it.
			String signedSAMLLogoutReq = getSignedSAMLMsg(
					messageXML, requestID,
					privateKey,"SHA256",
					"http://www.w3.org/2001/10/xml-exc-c14n#", "NameID");
			messageXML = signedSAMLLogoutReq;
			// This relies on the "ds" prefix set in getSignedSAMLMsg. If that method returned
			// null, indexOf throws, the catch below handles it, and IDP_SAML_LOGOUT_REQUEST is not
			// written.
			int indSubStr1 = messageXML.indexOf("<ds:SignatureValue>");
			int indSubStr2 = messageXML.indexOf("</ds:SignatureValue>");
			// "<ds:SignatureValue>" is 19 characters long, so +19 skips the opening tag and the
			// substring is the signature text alone.
			samlConfiguration.put("IDP_SAML_REQUEST_SIGNATURE", messageXML.substring(indSubStr1+19, indSubStr2));

			LOGGER.log(Level.INFO, signedSAMLLogoutReq);
		}
		// Whichever XML is current, signed or unsigned, is what gets encoded and stored.
		String encodedStr = SSOSAMLHandler.base64Encode(messageXML);
		LOGGER.log(Level.INFO, encodedStr);
		samlConfiguration.put("IDP_SAML_LOGOUT_REQUEST", encodedStr);

	} catch (Exception e) {
		e.printStackTrace();
	}
	return samlConfiguration;
	}


	/**
	 * Builds a LogoutResponse whose InResponseTo comes from SAML_LOGOUT_REQUEST_ID and whose
	 * status code comes from SAML_STATUS. When signing is on it is signed like the request, but no
	 * signature value is copied out. The result goes into IDP_SAML_LOGOUT_RESPONSE, and the same
	 * object is returned.
	 */
	public static JSONObject generateSAMLLogoutResponse(JSONObject samlConfiguration) throws Exception {

		try{
		try {
			DefaultBootstrap.bootstrap();
		} catch (Exception e) {
			e.printStackTrace();
		}
		final DateTime issueInstant = new DateTime();

	    RandomIdentifierGenerator random = new RandomIdentifierGenerator();

		String requestID = random.generateIdentifier();


		LogoutResponse logoutResponse = (new LogoutResponseBuilder()).buildObject();
		logoutResponse.setID(requestID);
		logoutResponse.setInResponseTo(samlConfiguration.optString("SAML_LOGOUT_REQUEST_ID", null));

		logoutResponse.setVersion(SAMLVersion.VERSION_20);
		logoutResponse.setIssueInstant(issueInstant);
		logoutResponse.setDestination(samlConfiguration.optString("LOGOUT_URL", null));

		logoutResponse.setIssuer(generateLogoutIssuer(samlConfiguration.optString("SP_ISSUER_URL", null)));
		// A null message means no StatusMessage element is added.
		logoutResponse.setStatus(generateLogoutStatus(samlConfiguration.optString("SAML_STATUS", null), null));


		Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(logoutResponse);
		Element logoutDOM = marshaller.marshall(logoutResponse);
		StringWriter rspWrt = new StringWriter();
		XMLHelper.writeNode(logoutDOM, rspWrt);

		String messageXML = rspWrt.toString();
		LOGGER.log(Level.INFO, messageXML);

		if(samlConfiguration.optBoolean("IS_SIGNED_SAML_LOGOUT",true)) {
			SSOSAMLValidatorImpl validImpl = new SSOSAMLValidatorImpl();
			validImpl.setProductHome(System.getProperty("server.home"));
			PrivateKey privateKey = SSOSAMLValidatorImpl.getPrivateKey("SHA256");
			String signedSAMLLogoutReq = getSignedSAMLMsg(
					messageXML, requestID,
					privateKey,"SHA256",
					"http://www.w3.org/2001/10/xml-exc-c14n#", "Status");
			messageXML = signedSAMLLogoutReq;

			LOGGER.log(Level.INFO, signedSAMLLogoutReq);
		}
		String encodedStr = SSOSAMLHandler.base64Encode(messageXML);
		LOGGER.log(Level.INFO, encodedStr);
		samlConfiguration.put("IDP_SAML_LOGOUT_RESPONSE", encodedStr);

	} catch (Exception e) {
		e.printStackTrace();
	}
	return samlConfiguration;
	}

	/**
	 * Unlike generateIssuer, this sets no Format. SAML treats an Issuer without a format as an
	 * entity identifier.
	 */
	private static Issuer generateLogoutIssuer(String issuerURL) throws Exception {
		try{
		Issuer issuer = new IssuerBuilder().buildObject();

        issuer.setValue(issuerURL);

        return issuer;
	} catch (Exception e) {
		e.printStackTrace();
	}

	return null;
}

	private static NameID generateLogoutNameID(String samlSubject, String issuerUrl, String nameIdFormat) throws Exception {

		try {
			NameID nameId = new NameIDBuilder().buildObject();

			// A missing SAML_NAMEID_FORMAT arrives as null, which also passes this check, so
			// setFormat(null) leaves the NameID with no format. Only an empty string skips the
			// call.
			if(!"".equals(nameIdFormat)) {
		    nameId.setFormat(nameIdFormat);
			}

	        nameId.setValue(samlSubject);

			return nameId;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
			e.printStackTrace();
		}
		return null;
	}

	private static SessionIndex getLogoutSessionIndex(String samlSessionIndex) throws Exception {

		try{
			SessionIndex sessionIndex = new SessionIndexBuilder().buildObject();
		    sessionIndex.setSessionIndex(samlSessionIndex);
             return sessionIndex;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * successStatus is used as the StatusCode value exactly as given. A null statusMsg leaves out
	 * the StatusMessage.
	 */
	private static Status generateLogoutStatus(String successStatus, String statusMsg) throws Exception{

		try {
			Status status = new StatusBuilder().buildObject();

			StatusCode statusCode = new StatusCodeBuilder().buildObject();
			statusCode.setValue(successStatus);
			status.setStatusCode(statusCode);

			if (statusMsg != null) {
				StatusMessage statMesssage = new StatusMessageBuilder().buildObject();
	            statMesssage.setMessage(statusMsg);
	            status.setStatusMessage(statMesssage);
			}

	    return status;

	} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Signs the SAML message with an enveloped XML signature.
	 */
	private static String getSignedSAMLMsg(String samlLogoutRequest, String responseId, PrivateKey privateKey,
			String shaMethod, String cnMethod, String elementName) throws CertificateExpiredException, Exception {
		// Create SAXBuilder to convert xml string to Document
		try {
			SAXBuilder builder = new SAXBuilder();
			// The JDOM round trip normalises the text before it is parsed as W3C DOM. doc is
			// reassigned to the same document it already holds.
			Document doc = builder.build(new ByteArrayInputStream(samlLogoutRequest.getBytes()));
			org.jdom.Element docRootElement = doc.getRootElement();
			doc = docRootElement.getDocument();
			// Output document to string
			XMLOutputter xmlOutputter = new XMLOutputter();
			StringWriter elemStrWriter = new StringWriter();
			xmlOutputter.output(doc, elemStrWriter);
			// The serialized text is turned into bytes with the platform default charset.
			byte[] xmlBytes = elemStrWriter.toString().getBytes();
			// Create w3c DOM element from string
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The XML signature API needs a namespace-aware DOM, and it also makes getPrefix
			// return the element's prefix.
			dbf.setNamespaceAware(true);
			Element w3cElement = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes))
					.getDocumentElement();
			// Sign document
			DOMSignContext dsc;
			dsc = new DOMSignContext(privateKey, w3cElement);
			// Every signature element gets the "ds" prefix; generateSAMLLogoutRequest depends on
			// this to find <ds:SignatureValue>.
			dsc.setDefaultNamespacePrefix("ds");
			// The signature is inserted before the last element with the given name
			Node xmlSigInsertionPoint = null;
			NodeList nodeList;

			String prefixName = w3cElement.getPrefix();
			if (elementName.equalsIgnoreCase("NameID")) {
				// NameID belongs to the assertion namespace, not the protocol one. For example, a
				// root of saml2p:LogoutRequest gives "saml2:NameID", while a root prefixed "samlp"
				// gives "saml:NameID".
				prefixName = ("samlp".equalsIgnoreCase(prefixName)) ? "saml" : "saml2";
			}
			// getElementsByTagName matches the qualified name literally, so an element with any
			// other prefix is not found.
			nodeList = w3cElement.getElementsByTagName(prefixName + ":" + elementName);
			// Using the last match picks the final element. With no match, the next sibling is
			// null and the Signature is appended as the root's last child.
			xmlSigInsertionPoint = (nodeList.getLength() > 0) ? nodeList.item(nodeList.getLength() - 1) : null;
			dsc.setNextSibling(xmlSigInsertionPoint);
			Element assertionElement = w3cElement;
			// Sets the root's ID to the given ID and marks that attribute as an ID type. Without
			// that, the parsed DOM has no schema to say ID is an identifier, and the Reference "#"
			// + ID could not be resolved during signing.
			assertionElement.setAttributeNS(null, "ID", responseId);
			Attr idAttr = assertionElement.getAttributeNode("ID");
			assertionElement.setIdAttributeNode(idAttr, true);
			XMLSignature signature = getSignature(responseId, shaMethod, cnMethod);
			// Computes the digest and signature and inserts the Signature element into w3cElement
			// in place.
			signature.sign(dsc);
			// Update original Document with signed xml document
			DOMBuilder domBuilder = new DOMBuilder();
			org.jdom.Element signedElement = domBuilder.build(w3cElement);
			// detach makes sure the converted element has no parent, which JDOM requires before it
			// can become a document's root.
			doc.setRootElement((org.jdom.Element) signedElement.detach());
			// convert document to string
			xmlOutputter = new XMLOutputter();
			samlLogoutRequest = xmlOutputter.outputString(doc);
			return samlLogoutRequest;
		} catch (CertificateExpiredException ce) {
			// An expired certificate is rethrown; any other error is logged and null is returned.
			throw new CertificateExpiredException("Expired X-509 Certificate");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * signature for the SAML Request
	 */
	private static XMLSignature getSignature(String uniqueId, String shaMethod, String cnMethod)
			throws CertificateExpiredException, Exception {
		// Stays null if a step other than the expiry check fails. signature.sign then throws in
		// getSignedSAMLMsg, and that method returns null.
		XMLSignature signature = null;
		try {
			XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
			// Create a Reference to the element carrying the given ID and
			// also specify the digest algorithm and signing algorithm.
			java.security.cert.X509Certificate cert = get509Cert(shaMethod);
			Date sysDate = new Date();
			Date certNotAfter = cert.getNotAfter();
			// A positive result means the current time is past notAfter. For example, a
			// certificate valid until yesterday gives 1 and is rejected.
			if (sysDate.compareTo(certNotAfter) > 0) {
				throw new CertificateExpiredException("Expired X-509 Certificate");
			}
			ArrayList<Transform> transforms = new ArrayList<Transform>();
			// The enveloped-signature transform leaves the Signature element out of the digest, so
			// inserting it does not change the signed content. The canonicalization transform is
			// applied after it.
			transforms.add(sigFactory.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
					(TransformParameterSpec) null));
			transforms.add(sigFactory.newTransform(cnMethod, (TransformParameterSpec) null));
			// Depending on whether SHA1 or SHA256 is requested,
			// generate Reference accordingly
			String SHA = "http://www.w3.org/2000/09/xmldsig#sha1";
			String RSA_SHA = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			// The match is exact and case-sensitive. "SHA256" selects SHA-256 and RSA-SHA256,
			// while any other value, including "sha256", keeps SHA-1.
			if (shaMethod.equals("SHA256")) {
				SHA = "http://www.w3.org/2001/04/xmlenc#sha256";
				RSA_SHA = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			}
			// The "#" reference points at the root element through the ID attribute registered in
			// getSignedSAMLMsg.
			Reference ref = sigFactory.newReference("#" + uniqueId, sigFactory.newDigestMethod(SHA, null), transforms,
					null, null);
			// Create the SignatureMethod for the SignedInfo. Use SHA256 for
			// certificate sha-256.
			SignatureMethod signatureMethod = sigFactory.newSignatureMethod(RSA_SHA, null);
			// Create the CanonicalizationMethod for the SignedInfo.
			CanonicalizationMethod canonicalizationMethod = sigFactory.newCanonicalizationMethod(cnMethod,
					(C14NMethodParameterSpec) null);
			SignedInfo signedInfo = sigFactory.newSignedInfo(canonicalizationMethod, signatureMethod,
					Collections.singletonList(ref));
			// Create the KeyInfo containing the X509Data.
			KeyInfoFactory keyInfoFactory = sigFactory.getKeyInfoFactory();
			javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo;
			javax.xml.crypto.dsig.keyinfo.X509Data x509Data;
			// Embeds the signing certificate in KeyInfo so the receiver can read the verifying key
			// from the message.
			x509Data = keyInfoFactory.newX509Data(Collections.singletonList(cert));
			List<javax.xml.crypto.XMLStructure> keyInfoItems = new ArrayList<javax.xml.crypto.XMLStructure>();
			keyInfoItems.add(x509Data);
			keyInfo = keyInfoFactory.newKeyInfo(keyInfoItems);
			signature = sigFactory.newXMLSignature(signedInfo, keyInfo);
		} catch (CertificateExpiredException ce) {
			throw new CertificateExpiredException("Expired X-509 Certificate");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signature;
	}

	/**
	 * Loads the X509 certificate from the product home.
	 */
	private static java.security.cert.X509Certificate get509Cert(String shaMethod) {
		// The certificate at X509_CERT_PATH is always opened first, even for "SHA256". If it is
		// missing, the call fails and returns null before the SHA-256 certificate is tried.
		String productHome = System.getProperty("server.home");
		FileInputStream is = null;
		try {
			is = new FileInputStream(productHome + File.separator + SSOSAMLConstants.X509_CERT_PATH);
			// For "SHA256" the first stream is closed and replaced with the SAML_PUBLIC_CERT256
			// file; any other value reads the X509_CERT_PATH file.
			if (shaMethod.equals("SHA256")) {
				is.close();
				is = new FileInputStream(productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_CERT256);
			}
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			java.security.cert.Certificate cert = cf.generateCertificate(is);
			// The cast holds because an X.509 CertificateFactory produces X509Certificate
			// instances.
			return (java.security.cert.X509Certificate) cert;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Closes whichever stream is current on both the success and the error path. A
				// close failure is only printed.
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

}
