/*
 * Validates SAML 2.0 messages received from an identity provider and turns an accepted login
 * response into user details. Each request-handling method bootstraps OpenSAML, parses a request
 * parameter through getXMLObject and runs the OpenSAML schema validators. It then checks the SAML
 * configuration selected by the request's URL_CONFIG_ID attribute, including its AUTH_MODE_BIT
 * mask. Signatures are verified by validateSignature against the configured certificate, and
 * encrypted assertions are opened by decryptAssertion. Failures are raised as exceptions whose
 * messages are i18n keys, which the request-handling methods catch, log and store in the
 * statusMessage request attribute.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.validator.AssertionSchemaValidator;
import org.opensaml.saml2.core.validator.AuthnStatementSchemaValidator;
import org.opensaml.saml2.core.validator.ConditionsSpecValidator;
import org.opensaml.saml2.core.validator.LogoutRequestSchemaValidator;
import org.opensaml.saml2.core.validator.LogoutResponseSchemaValidator;
import org.opensaml.saml2.core.validator.ResponseSchemaValidator;
import org.opensaml.saml2.core.validator.StatusSchemaValidator;
import org.opensaml.saml2.core.validator.SubjectSchemaValidator;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.encryption.ChainingEncryptedKeyResolver;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class is responsible for validating the received SAML messages
 */
public class SAMLIDPMessageValidator {
	
	/**
	 * All logging in this class goes to the shared logger named ADSLogger.
	 */
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	
	/**
	 * This method is responsible for decrypting the received EncryptedAssertion message 
	 * @param encryptedAssertion Encrypted Assertion received from the IdP
	 * @param samlConfigDetails SAML configuration used to pick the decryption key
	 * @return Assertion Decrypted Assertion message
	 * @throws Exception Error while decrypting received assertion
	 */
	public static Assertion decryptAssertion(EncryptedAssertion encryptedAssertion, JSONObject samlConfigDetails) throws Exception {
		Assertion decryptedAssertion = null;
    	try {
    		PrivateKey privateKey = null;
    		String privateKeyStr = null;
    		// CA_SIGNED, compared ignoring case, selects the private key stored in the
    		// configuration; any other value, including a missing one, reads the self-signed
    		// encryption key from the file named by SP_SAML_ENC_PRIV_PEM.
    		if(samlConfigDetails.optString("ENCRYPTION_CERT_SELECTED").equalsIgnoreCase("CA_SIGNED")) {
    			privateKeyStr = samlConfigDetails.getString("CA_SIGNED_PRIVATE_KEY");
    		}else {
    			privateKeyStr = SAMLIDPUtil.getSelfSignedKeyFromFile(SSOSAMLConstants.SP_SAML_ENC_PRIV_PEM);
    		}
			
			privateKey = SAMLIDPUtil.getPrivateKey(privateKeyStr);
			BasicX509Credential decryptionCredential = new BasicX509Credential();
			decryptionCredential.setPrivateKey(privateKey);
			StaticKeyInfoCredentialResolver resolver = new StaticKeyInfoCredentialResolver(decryptionCredential);
			// The chain tries its resolvers in order until one finds the encrypted key: one
			// carried inline in the encrypted data's KeyInfo, then one placed in the
			// EncryptedAssertion element, then one referenced by a RetrievalMethod.
			ChainingEncryptedKeyResolver keyResolver = new ChainingEncryptedKeyResolver();
			keyResolver.getResolverChain().add(new InlineEncryptedKeyResolver());
			keyResolver.getResolverChain().add(new EncryptedElementTypeEncryptedKeyResolver());
			keyResolver.getResolverChain().add(new SimpleRetrievalMethodEncryptedKeyResolver());
			// No data-key resolver is passed, so the content key has to come from an encrypted key
			// unwrapped with the static private-key credential.
			Decrypter decrypter = new Decrypter(null, resolver, keyResolver);
			// Makes the decrypted assertion the root of its own new DOM document instead of
			// placing it inside the response's document.
			decrypter.setRootInNewDocument(true);
			decryptedAssertion = decrypter.decrypt(encryptedAssertion);
    	} catch (Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while decrypting the SAML Assertion :: " + e.getMessage());
    		throw new Exception("ads.login.common.error.saml_assertion_decryption_failed");
		}
    	return decryptedAssertion;
	}

	/**
	 * This method is responsible for validating the Signature of received SAML messages
	 * @param samlObject Signed SAML message
	 * @param samlConfigDetails SAML configuration holding the IdP certificate
	 * @throws SecurityException Unable to validate signature in received message
	 */
	public static void validateSignature(SignableXMLObject samlObject, JSONObject samlConfigDetails) throws SecurityException {
		BasicX509Credential credential = new BasicX509Credential();
		try {
			
		    // The configured certificate may be stored as a bare base64 body or as PEM. A bare
		    // body is wrapped in BEGIN and END CERTIFICATE lines; a PEM value gets a newline after
		    // its BEGIN line so CertificateFactory can read the header and the body apart.
		    String pubKey = samlConfigDetails.optString("PUBLIC_KEY", null);
		    if(!pubKey.contains("-----BEGIN CERTIFICATE-----")) {
		    	pubKey = "-----BEGIN CERTIFICATE-----\n" + pubKey + "-----END CERTIFICATE-----";
		    }else {
		    	pubKey = pubKey.replaceAll("-----BEGIN CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\n");
		    }
			
			byte[] certByte = pubKey.getBytes();
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			InputStream certInputStream = new ByteArrayInputStream(certByte);
	        Certificate certificate = certificateFactory.generateCertificate(certInputStream);
	        PublicKey publicKey = SAMLIDPUtil.getPublicKey(certificate.getPublicKey().getEncoded());
	        credential.setPublicKey(publicKey);

	        Signature signature = samlObject.getSignature();
	        String sigAlg = signature.getSignatureAlgorithm();
	        // When ASSERTION_SIG_ALG is configured, the signature's algorithm URI must equal the
	        // one SAMLIDPUtil maps that setting to; an empty or absent setting only logs and skips
	        // the comparison.
	        String configuredSigAlgo = samlConfigDetails.optString("ASSERTION_SIG_ALG");
	        if(configuredSigAlgo.length() > 0){
	        	String signatureAlgorithm = SAMLIDPUtil.getSigAlgStr(configuredSigAlgo);
	    		if(!sigAlg.equals(signatureAlgorithm)) {
	    			throw new Exception("ads.login.common.error.invalid_saml_signature_algorithm");
	    		}
			}else{
				LOGGER.log(Level.INFO, "Configured signature algorithm not found");
			}
	        
	        // The structural profile check on the Signature runs before the cryptographic check
	        // with the configured public key, and either one throwing ends in the catch below.
	        new SAMLSignatureProfileValidator().validate(signature);
	        SignatureValidator signatureValidator = new SignatureValidator(credential);
	        signatureValidator.validate(samlObject.getSignature());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage());
			throw new SecurityException("SAML Signature could not be validated");
		}
	}
	
	/**
	 * This method is responsible for extracting the parsed XML object of SAML Response/SAML Assertion/SAML LogoutRequest/SAML LogoutResponse
	 * @param samlXMLStr Encoded SAML XML Message from the IdP
	 * @return Object Parsed XML Object, or null if it could not be processed
	 */
	public static Object getXMLObject(String samlXMLStr) {
		// The unmarshaller lookup depends on the OpenSAML configuration loaded by
		// DefaultBootstrap.bootstrap(), which every caller in this class runs first. The object's
		// type follows the XML root element, so callers cast it to the message type they expect.
		try {
			String samlResponseStr = SAMLIDPUtil.decode(samlXMLStr);
			InputSource inputSource = new InputSource(new StringReader(samlResponseStr));
			DocumentBuilder builder = CommonUtil.getSecurityDocumentBuilder();
			Element element = builder.parse(inputSource).getDocumentElement();
			return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to process SAML request", e);
			return null;
		}
	}
	
	/**
	 * This method is responsible for validating the received SAML Response message from the IdP 
	 * @param request HTTP Servlet Request message from the IdP
	 * @return JSONObject User details taken from the SAML subject
	 * @throws Exception Error while validating the SAML Response message from the IdP
	 */
	public static JSONObject validateSAMLResponse(HttpServletRequest request) throws Exception {
		Response samlResponse = null;
		Assertion assertion = null;
		Subject samlSubject = null;
		Status status = null;
		StatusCode statusCode = null;
    	JSONObject userDetails = null;
    	String samlNameID = null;
    	String samlNameIDFormat = null;
    	String responseIssuerUrl = null;
    	// URL_CONFIG_ID, set on the request before this call, selects the issuer check and the
    	// SAML configuration used throughout.
    	String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");
		Long authConfigId = 0L;
		JSONObject samlConfigDetails = null;
    	
		try {
    		DefaultBootstrap.bootstrap();
    		samlResponse = (Response) getXMLObject(request.getParameter("SAMLResponse"));
    		
			// Only schema validation failures in this block become the generic
			// invalid_saml_response_or_assertion key; the specific keys thrown here are plain
			// Exceptions and pass straight to the outer catch.
			try {
				ResponseSchemaValidator responseSchemaValidator = new ResponseSchemaValidator();
				responseSchemaValidator.validate(samlResponse);

				// The issuer is checked against the URL configuration before that configuration's
				// SAML settings are loaded and used.
				responseIssuerUrl = samlResponse.getIssuer().getValue();
				if(!SAMLIDPAuthHandler.isValidIssuerUrl(responseIssuerUrl, urlConfigId)) {
					throw new Exception("ads.login.common.error.invalid_issuer_url_found");
				}
				samlConfigDetails = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
				authConfigId = samlConfigDetails.getLong("AUTH_CONFIG_ID");
				status = samlResponse.getStatus();
				StatusSchemaValidator statusSchemaValidator = new StatusSchemaValidator();
				statusSchemaValidator.validate(status);
				statusCode = status.getStatusCode();
				String statusMessage = statusCode.getValue();
				// Only the top-level Success status code is accepted; any other top-level code
				// rejects the response.
				if (!"urn:oasis:names:tc:SAML:2.0:status:Success".equals(statusMessage)) {
					throw new Exception("ads.login.common.error.saml_response_status_not_success");
				}

				// With SAML_ASSERTION_ENCRYPTED set, at least one EncryptedAssertion is required
				// and each is passed to decryptAssertion, while plain assertions are not
				// consulted. Without it, exactly one plain assertion is required: zero and two or
				// more both fail.
				if(samlConfigDetails.optBoolean("SAML_ASSERTION_ENCRYPTED", false)) {
					if(samlResponse.getEncryptedAssertions().size() > 0) {
						List<EncryptedAssertion> encryptedAssertions = samlResponse.getEncryptedAssertions();
						for(EncryptedAssertion encryptedAssertion : encryptedAssertions) {
							assertion = decryptAssertion(encryptedAssertion, samlConfigDetails);
						}
					} else {
						throw new Exception("ads.login.common.error.no_encrypted_assertion_found");
					}
				}else {
					if(samlResponse.getAssertions().size() > 0) {
						if(samlResponse.getAssertions().size() > 1) {
							throw new Exception("ads.login.common.error.invalid_assertion_count");
						}
						assertion = samlResponse.getAssertions().get(0);
					}else {
						throw new Exception("ads.login.common.error.no_assertion_found");
					}
				}
				// Runs on the assertion chosen above, decrypted or plain, before any of its fields
				// are read.
				AssertionSchemaValidator assertionschemaValidator = new AssertionSchemaValidator();
				assertionschemaValidator.validate(assertion);
			}catch (ValidationException ve) {
				LOGGER.log(Level.SEVERE, "EXCEPTION :: " + ve.getMessage());
				throw new Exception("ads.login.common.error.invalid_saml_response_or_assertion");
			}
			String assertionIssuerUrl = assertion.getIssuer().getValue();
			String requestID = (String) request.getSession().getAttribute(assertionIssuerUrl);
			
			// InResponseTo ties the response to a request this service sent; its absence marks an
			// IdP-initiated response.
			String inResponseTo = samlResponse.getInResponseTo();
			String authFlow = (String) request.getAttribute("AUTH_FLOW"); 
			// A missing RelayState becomes empty and a present one is decoded, so the auth mode
			// substring below always works on a non-null string.
			String relayState = request.getParameter("RelayState") != null ? request.getParameter("RelayState") : "";
			if(!"".equals(relayState)){
				relayState = SAMLIDPUtil.decode(relayState);
			}
	        
			// FACTOR_AUTHENTICATION refuses IdP-initiated responses and needs an InResponseTo that
			// SAMLIDPAuthHandler recognises. authFlow is used without a null check, so the
			// AUTH_FLOW request attribute must be set before this method runs.
			if(authFlow.equals("FACTOR_AUTHENTICATION")) {
				if(inResponseTo == null) {
					throw new Exception("ads.login.common.error.idp_initiated_saml");
				}
				if(!SAMLIDPAuthHandler.isInResponseToValid(inResponseTo)){
					throw new Exception("ads.login.common.error.invalid_saml_invalid_inresponseto");
				}
			}
				
			// SP_INITIATED_SAML_SSO is recorded only for a SAML_LOGIN flow that answers a request;
			// every other combination, factor authentication included, is stored in the session as
			// IdP-initiated.
			String samlFlow = "IDP_INITIATED_SAML_SSO";
			if(authFlow.equals("SAML_LOGIN") && inResponseTo != null){
				samlFlow = "SP_INITIATED_SAML_SSO"; 
			}
			
			request.getSession().setAttribute("SAML_FLOW", samlFlow);
			request.setAttribute("REQUEST_ID", inResponseTo);
			
			// Outside of a SAML login the requested auth mode is the last path segment of the relay state
			String authMode = "SAML_LOGIN".equals(authFlow) ? "LOGIN_AUTH" : relayState.substring(relayState.lastIndexOf("/")+1, relayState.length());
			
			// Example: a relay state ending in /MODE gives authMode MODE; one without a slash
			// gives lastIndexOf -1, so the whole string is used, and an empty one gives an empty
			// mode.
			long reqAuthBit = SAMLIDPAuthHandler.getAuthModeBitVsName(authMode);
			long assignedAuthBit = samlConfigDetails.getLong("AUTH_MODE_BIT");
			
			// Both flags are read as strings; a missing key, or any text other than true ignoring
			// case, leaves that signature requirement off.
			boolean isSAMLResSignForced = samlConfigDetails.has("SAML_RESPONSE_SIGNED")? Boolean.parseBoolean(samlConfigDetails.getString("SAML_RESPONSE_SIGNED")) : false;
			boolean isAssertionSignForced = samlConfigDetails.has("SAML_ASSERTION_SIGNED")? Boolean.parseBoolean(samlConfigDetails.getString("SAML_ASSERTION_SIGNED")) : false;
			boolean isSAMLResponseSigned = false;
			boolean isSAMLAssertionSigned = false;
			// The requested mode's bit must be wholly contained in the configured mask: with
			// reqAuthBit 4, a mask of 6 gives 4 & 6 = 4 and passes, while a mask of 3 gives 0 and
			// fails with invalid_saml_config_id_found.
			if((reqAuthBit & assignedAuthBit) == reqAuthBit) {
					
				// An empty configuration skips every remaining check and leaves samlSubject null,
				// so the method then returns null.
				if(samlConfigDetails.length() > 0) {
					try {
						// A present signature is always verified; the forced flags only decide
						// whether a missing one is an error. Whatever the flags, at least one of
						// the response and the assertion must carry a valid signature.
						if(samlResponse.isSigned()) {
							validateSignature(samlResponse, samlConfigDetails);
							isSAMLResponseSigned = true;
						}
						else if(isSAMLResSignForced) {
							throw new Exception("ads.login.common.error.no_signature_found_response");
						}
						
						if(assertion.isSigned()) {
							validateSignature(assertion, samlConfigDetails);
							isSAMLAssertionSigned = true;
						}
						else if(isAssertionSignForced) {
							throw new Exception("ads.login.common.error.no_signature_found_assertion");
						}
						if(!isSAMLResponseSigned && !isSAMLAssertionSigned) {
							throw new Exception("ads.login.common.error.no_signature_found_assertion");
						}
					} catch (SecurityException se) {
						throw new Exception("ads.login.common.error.invalid_saml_signature");
					}
					
					try {
						Conditions samlConditions = assertion.getConditions();
						DateTime notBefore = samlConditions.getNotBefore();
						DateTime notOnOrAfter = samlConditions.getNotOnOrAfter();
						TimeZone tz = TimeZone.getDefault();
						Date ndt = new Date(new Date().getTime() - tz.getRawOffset());
						// The validity window is compared against the current time in UTC.
						DateTime sysDateTime = new DateTime(DateTimeZone.UTC);
						
						// SAML_ADDITIONAL_SECONDS_TO_SERVER_TIME shifts that clock before both
						// window checks: with 30, the assertion passes when NotBefore is earlier
						// than now plus 30 s and NotOnOrAfter is later than now plus 30 s. A
						// negative value shifts it back; a non-numeric one throws
						// NumberFormatException, which is not a ValidationException and reaches
						// the outer catch.
						String seconds = SAMLIDPAuthHandler.getAuthConfigParamValue("SAML_ADDITIONAL_SECONDS_TO_SERVER_TIME", authConfigId);
						if(seconds != null) {
							sysDateTime = sysDateTime.plusSeconds(Integer.parseInt(seconds));
						}
						// NotBefore is optional and skipped when absent, but NotOnOrAfter is read
						// unconditionally, so an assertion must carry an expiry to be accepted.
						if(notBefore != null && !notBefore.isBefore(sysDateTime)) {
							throw new Exception("ads.login.common.error.incorrect_saml_assertion_notbefore");
						}
						if(!notOnOrAfter.isAfter(sysDateTime)) {
							throw new Exception("ads.login.common.error.incorrect_saml_assertion_notonorafter");
						}
						
						// The specification rules for Conditions run after the time window has
						// been checked here.
						ConditionsSpecValidator conditionsSpecValidator = new ConditionsSpecValidator();
						conditionsSpecValidator.validate(samlConditions);
						
						// The entity ID and ACS URL of this service provider both end with the SAML login path and this configuration's id
						String spUrlSuffix = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL") + "/" + urlConfigId;
						// Each AudienceRestriction must list at least one audience URI ending in
						// spUrlSuffix, and an assertion with no restrictions fails. Example: with
						// urlConfigId 7, an audience ending in the login path followed by /7
						// satisfies its restriction, but a second restriction listing only other
						// URIs turns isAudienceValid false for the whole assertion.
						boolean isAudienceValid = !samlConditions.getAudienceRestrictions().isEmpty();
						for(AudienceRestriction audienceRestriction : samlConditions.getAudienceRestrictions()) {
							boolean isAudienceFound = false;
							for(Audience audience : audienceRestriction.getAudiences()) {
								isAudienceFound = isAudienceFound || (audience.getAudienceURI() != null && audience.getAudienceURI().endsWith(spUrlSuffix));
							}
							isAudienceValid = isAudienceValid && isAudienceFound;
						}
						if(!isAudienceValid) {
							throw new Exception("ads.login.common.error.invalid_saml_audience");
						}
						
						Subject assertionSubject = assertion.getSubject();
						SubjectSchemaValidator subjectSchemaValidator = new SubjectSchemaValidator();
						subjectSchemaValidator.validate(assertionSubject);
						// Only a Recipient that is present and does not end in spUrlSuffix rejects
						// the assertion; confirmations without data or without a Recipient pass.
						for(SubjectConfirmation subjectConfirmation : assertionSubject.getSubjectConfirmations()) {
							SubjectConfirmationData subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();
							if(subjectConfirmationData != null && subjectConfirmationData.getRecipient() != null && !subjectConfirmationData.getRecipient().endsWith(spUrlSuffix)) {
								throw new Exception("ads.login.common.error.invalid_saml_subject_confirmation");
							}
						}
						
						// Only the first AuthnStatement is schema-validated; its SessionIndex is
						// read again in the finally block.
						AuthnStatement authnStatement = assertion.getAuthnStatements().get(0);
						AuthnStatementSchemaValidator authnStatementSchemaValidator = new AuthnStatementSchemaValidator();
						authnStatementSchemaValidator.validate(authnStatement);
						
						// samlSubject is set only after every check has passed, and the finally
						// block builds user details only when it is set, so any failure above
						// leads to a null return.
						samlSubject = assertionSubject;
						
					} catch (ValidationException ve) {
						LOGGER.log(Level.SEVERE, "EXCEPTION :: " + ve.getMessage());
						throw new Exception("ads.login.common.error.incorret_invalid_saml_subject");
					}
				}
			}
			else {
				throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
			}
		} catch (Exception e) {
			// The exception message is an i18n key: it is looked up for the log and stored as is
			// in statusMessage, and the method goes on to return whatever the finally block
			// builds.
			LOGGER.log(Level.SEVERE, "EXCEPTION while validating SAML Response "+I18N.getInstance().getBundle().getString(e.getMessage()), e);
			request.setAttribute("statusMessage", e.getMessage());
		}finally {
			// Runs on success and failure alike. Without a validated subject the name ID is empty
			// and userDetails stays null; otherwise it carries the NameID value under two keys,
			// its format and the first AuthnStatement's SessionIndex, and a failure while reading
			// them is thrown as the nameid-not-found key.
			try {
				samlNameID = samlSubject != null ? samlSubject.getNameID().getValue() : "";
				samlNameIDFormat = samlSubject != null ? samlSubject.getNameID().getFormat() : null;
	        	if(!"".equals(samlNameID)) {
	        		userDetails = new JSONObject();
	        		userDetails.put("userName", samlNameID);
	        		userDetails.put("SAML_SUBJECT", samlNameID);
	        		userDetails.put("SAML_NAMEID_FORMAT", samlNameIDFormat);
	        		userDetails.put("SAML_SESSION_INDEX", assertion.getAuthnStatements().get(0).getSessionIndex());
	        	}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage());
				throw new Exception("ads.login.common.error.saml_subject_nameid_not_found");
			}
		}
		return userDetails;
	}
	
	/**
	 * This method is responsible for validating the incoming SAML Logout Request from the IdP
	 * @param request HTTP Servlet Request message from the IdP
	 * @return boolean Flag indicating whether the validation is successful or not
	 * @throws Exception Error while validating the SAML Logout Request message 
	 */
	public static boolean isValidSAMLLogoutRequest(HttpServletRequest request) throws Exception {
		LogoutRequest logoutRequest = null;
		String reqId = "";
    	String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");
    	
    	try {
    		
    		// An unknown URL configuration returns false at once, without setting statusMessage.
    		if(!SAMLIDPAuthHandler.isValidUrlConfigId(urlConfigId)){
    			return false;
    		}
    		DefaultBootstrap.bootstrap();
    		logoutRequest = (LogoutRequest) getXMLObject(request.getParameter("SAMLRequest"));
    		
			
    		try {
				LogoutRequestSchemaValidator logoutRequestSchemaValidator = new LogoutRequestSchemaValidator();
				logoutRequestSchemaValidator.validate(logoutRequest);
			} catch (ValidationException ve) {
				LOGGER.log(Level.SEVERE, "EXCEPTION :: " + ve.getMessage(), ve);
				throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_request");
			}
			
			JSONObject samlConfig = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
			// The request ID is stored on the request before the mode and signature checks, so it
			// is available even when those checks fail.
			reqId = logoutRequest.getID();
			request.setAttribute("SAML_LOGOUT_REQUEST_ID", reqId);
			
			// Logout is allowed only when the configuration's AUTH_MODE_BIT contains the
			// LOGIN_AUTH bit, using the same containment test as the login response.
			long reqModeBit = SAMLIDPAuthHandler.getAuthModeBitVsName("LOGIN_AUTH");
			long assignedAuthBit = samlConfig.getLong("AUTH_MODE_BIT");
			if((reqModeBit & assignedAuthBit) != reqModeBit){
				throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
			}
			
			try {
				// An unsigned logout request passes this step; a signed one must verify against
				// the configured certificate.
				if(logoutRequest.isSigned()){
					validateSignature(logoutRequest, samlConfig);
				}
			} catch (SecurityException se) {
				throw new Exception("ads.login.common.error.invalid_saml_signature");
			}
			
			// Returns true only when the request's NameID equals the SAML_SUBJECT held in the
			// current session; a missing session subject or a different name gives false without a
			// status message.
			String samlSubjectSess = (String) request.getSession().getAttribute("SAML_SUBJECT");
			String samlSubject = logoutRequest.getNameID().getValue();
			
			if(samlSubjectSess != null && samlSubject != null && samlSubject.equals(samlSubjectSess)) {
				return true;
			}
		} catch (Exception e) {
    		LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
    		request.setAttribute("statusMessage", e.getMessage());
		}
		return false;
	}
	
	/**
	 * This method is responsible for validating the incoming SAML Logout Response from the IdP
	 * @param request HTTP Servlet Request message from the IdP
	 * @return boolean Flag indicating whether the validation is successful or not
	 * @throws Exception Error while validating the SAML Logout Response message
	 */
	public static boolean isValidSAMLLogoutResponse(HttpServletRequest request) throws Exception {
    	LogoutResponse logoutResponse = null;
    	Status status = null;
    	StatusCode statusCode = null;
    	String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");
    	
    	try {
    		
    		DefaultBootstrap.bootstrap();
    		logoutResponse = (LogoutResponse) getXMLObject(request.getParameter("SAMLResponse"));
    		// The stored logout request ID named by InResponseTo is deleted before any validation,
    		// so it is consumed whether or not this response is accepted.
    		String reqId = logoutResponse.getInResponseTo();
    		SAMLIDPAuthHandler.deleteSAMLLogoutRequestId(reqId);
    		try {
				LogoutResponseSchemaValidator logoutResponseSchemaValidator = new LogoutResponseSchemaValidator();
				logoutResponseSchemaValidator.validate(logoutResponse);
				
				status = logoutResponse.getStatus();
				StatusSchemaValidator statusSchemaValidator = new StatusSchemaValidator();
				statusSchemaValidator.validate(status);
				statusCode = status.getStatusCode();
				String statusMessage = statusCode.getValue();
				// As for login responses, only a top-level Success status is accepted.
				if (!"urn:oasis:names:tc:SAML:2.0:status:Success".equals(statusMessage)) {
					throw new Exception("ads.login.common.error.saml_response_status_not_success");
				}
			} catch (ValidationException ve) {
				LOGGER.log(Level.SEVERE, "EXCEPTION :: " + ve.getMessage(), ve);
				throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_response");
			}
			
			JSONObject samlConfig = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
			
			long reqModeBit = SAMLIDPAuthHandler.getAuthModeBitVsName("LOGIN_AUTH");
			long assignedAuthBit = samlConfig.getLong("AUTH_MODE_BIT");
			// The configuration must include the LOGIN_AUTH bit, as for logout requests.
			if((reqModeBit & assignedAuthBit) != reqModeBit){
				throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
			}
			
			try {
				// Signature verification applies only when the response is signed.
				if(logoutResponse.isSigned()){
					validateSignature(logoutResponse, samlConfig);
				}
			} catch (SecurityException se) {
				throw new Exception("ads.login.common.error.invalid_saml_signature");
			}
			
			// Reaching here means every check passed; any exception instead sets statusMessage and
			// returns false.
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "EXCEPTION :: " + e.getMessage(), e);
			request.setAttribute("statusMessage", e.getMessage());
	    	return false;
		}
	}
}
