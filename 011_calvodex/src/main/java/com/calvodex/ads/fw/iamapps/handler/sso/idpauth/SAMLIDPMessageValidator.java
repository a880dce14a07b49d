/*
 * Checks SAML messages that an identity provider sends to this service provider: login responses,
 * logout requests and logout responses. Each is read from a request parameter and parsed by
 * SAMLIDPUtil. validateSAMLResponse is the main path. It parses and structurally checks the
 * Response, takes one plain or decrypted Assertion through decryptAssertion, then checks issuers,
 * status, destination, auth mode, signatures via validateSignature, time conditions, audience and
 * bearer confirmation, and last replay through checkSAMLAssertionReplay. Per-URL configuration
 * comes from SAMLIDPAuthHandler as a JSONObject and decides which optional checks run. Failures
 * travel as exception messages, mostly resource-bundle keys; the three request-level methods log
 * them, store them in the request attribute statusMessage and return null or false instead of
 * throwing.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SAMLException;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.xmlsec.config.impl.JavaCryptoValidationInitializer;
import org.opensaml.xmlsec.encryption.EncryptedData;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.Decrypter;
import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

/**
 * Holds static methods only; the only shared state is the logger and the OpenSAML configuration
 * set up in the static block.
 */
public class SAMLIDPMessageValidator {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    // SAML Assertion replay protection configuration
    private static final long SAML_REPLAY_MAX_RETENTION_MILLIS = 86400000L; // 24HOURS

    static {
        // Runs once when the class loads, so OpenSAML's object providers and the Java crypto
        // capability check are ready before any parsing or crypto here. A failure is only logged,
        // so the class still loads and later calls fail on their own.
        try {
            InitializationService.initialize();
            JavaCryptoValidationInitializer javaCryptoValidationInitializer = new JavaCryptoValidationInitializer();
            javaCryptoValidationInitializer.init();
        } catch (InitializationException e) {
            LOGGER.log(Level.SEVERE, "OpenSAML Initialization Failed", e);
        }
    }

    /**
     * Decrypts an EncryptedAssertion with the SP private key. When ENCRYPTION_CERT_SELECTED is
     * CA_SIGNED (any case), the key is the CA_SIGNED_PRIVATE_KEY config value; otherwise it is the
     * self-signed key read from the SP encryption PEM file. Any failure, including a null
     * EncryptedData, is logged with its cause and rethrown as a plain Exception that carries only
     * the decryption-failed key.
     */
    public static Assertion decryptAssertion(EncryptedAssertion encryptedAssertion, JSONObject samlConfigDetails) throws Exception {

        try {
            EncryptedData encryptedData = encryptedAssertion.getEncryptedData();
            String privateKeyString = null;
            PrivateKey privateKey = null;
            if (samlConfigDetails.optString("ENCRYPTION_CERT_SELECTED").equalsIgnoreCase("CA_SIGNED")) {
                privateKeyString = samlConfigDetails.getString("CA_SIGNED_PRIVATE_KEY");
            } else {
                privateKeyString = SAMLIDPUtil.getSelfSignedKeyFromFile(SSOSAMLConstants.SP_SAML_ENC_PRIV_PEM);
            }
            privateKey = SAMLIDPUtil.getPrivateKey(privateKeyString);

            // The private key serves as the key-encryption key: it unwraps the EncryptedKey, and
            // the unwrapped key then decrypts the assertion data.
            BasicCredential decryptionCredential = new BasicCredential();
            decryptionCredential.setPrivateKey(privateKey);
            StaticKeyInfoCredentialResolver keyResolver = new StaticKeyInfoCredentialResolver(decryptionCredential);
            // The chain tries each resolver in turn to find the EncryptedKey: inside the
            // EncryptedData's KeyInfo, as a sibling under the EncryptedAssertion element, or
            // through a RetrievalMethod reference.
            List<EncryptedKeyResolver> resolvers = new ArrayList<>();
            resolvers.add(new InlineEncryptedKeyResolver());
            resolvers.add(new EncryptedElementTypeEncryptedKeyResolver());
            resolvers.add(new SimpleRetrievalMethodEncryptedKeyResolver());
            ChainingEncryptedKeyResolver keyChainResolver = new ChainingEncryptedKeyResolver(resolvers);

            // The null first argument gives no resolver for a direct data key, so decryption works
            // only through an EncryptedKey that keyResolver can unwrap.
            Decrypter decrypter = new Decrypter(null, keyResolver, keyChainResolver);
            // Makes the decrypted Assertion the root of its own DOM document instead of leaving it
            // attached to the Response's document, so its signature can be checked on that
            // standalone tree in validateSignature.
            decrypter.setRootInNewDocument(true);

            return (Assertion) decrypter.decryptData(Objects.requireNonNull(encryptedData));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while decrypting the SAML Assertion :: " + e.getMessage(), e);
            throw new Exception("ads.login.common.error.saml_assertion_decryption_failed");
        }
    }

    /**
     * Verifies an XML signature on a Response, Assertion or logout message against the IdP
     * certificate in the config's PUBLIC_KEY, which is parsed as a PEM X.509 certificate after
     * normalizePEM. Every failure, including a missing signature or an algorithm mismatch, is
     * logged and replaced by a SecurityException with a fixed English message; callers catch it
     * and map it to their own key.
     */
    public static void validateSignature(SignableSAMLObject samlObject, JSONObject samlConfigDetails) throws Exception {
        try {
            String pubKey = SAMLIDPUtil.normalizePEM(samlConfigDetails.optString("PUBLIC_KEY", null));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(pubKey.getBytes()));
            // Only the certificate's public key is used; SAMLIDPUtil.getPublicKey rebuilds it from
            // the encoded key bytes.
            PublicKey publicKey = SAMLIDPUtil.getPublicKey(cert.getPublicKey().getEncoded());
            BasicCredential credential = new BasicCredential(publicKey);

            org.opensaml.xmlsec.signature.Signature signature = samlObject.getSignature();
            if (signature == null) {
                throw new Exception("ads.login.common.error.invalid_saml_signature");
            }
            String signatureAlgorithm = signature.getSignatureAlgorithm();
            String configuredsignatureAlgorithm = samlConfigDetails.optString("ASSERTION_SIG_ALG");
            // The algorithm URI must match the configured one exactly, but only when
            // ASSERTION_SIG_ALG is set; when it is empty, any algorithm gets past this step and a
            // log line records it.
            if (configuredsignatureAlgorithm.length() > 0) {
                if (!signatureAlgorithm.equals(SAMLIDPUtil.getSigAlgStr(configuredsignatureAlgorithm))) {
                    throw new Exception("ads.login.common.error.invalid_saml_signature_algorithm");
                }
            } else {
                LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.validateSignature :: Configured signature algorithm not found");
            }

            // Profile validation runs first and checks the signature's structure, such as its
            // reference to the signed element, before the cryptographic check against the
            // credential.
            SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
            profileValidator.validate(signature);
            SignatureValidator.validate(signature, credential);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.validateSignature :: SAML Signature could not be validated " + e.getMessage(), e);
            throw new SecurityException("SAML Signature could not be validated");
        }
    }

    /**
     * Accepts an Issuer only when it is present with a non-empty value, carries either no Format
     * or the SAML entity format, and its value passes SAMLIDPAuthHandler.isValidIssuerUrl for this
     * URL config id; each failure raises the same invalid-issuer key.
     */
    private static void validateIssuer(Issuer issuer, String urlConfigId) throws Exception {
        if (issuer == null || StringUtil.isNullOrEmpty(issuer.getValue())) {
            throw new Exception("ads.login.common.error.invalid_issuer_url_found");
        } else {
            if (issuer.getFormat() != null && !"urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(issuer.getFormat())) {
                throw new Exception("ads.login.common.error.invalid_issuer_url_found");
            }
            if (!SAMLIDPAuthHandler.isValidIssuerUrl(issuer.getValue(), urlConfigId)) {
                throw new Exception("ads.login.common.error.invalid_issuer_url_found");
            }
        }
    }

    /**
     * Validates the SAMLResponse parameter for the URL config id held in the request attribute
     * URL_CONFIG_ID. It returns a JSONObject with userName, SAML_SUBJECT, SAML_NAMEID_FORMAT and
     * SAML_SESSION_INDEX, or null when any check fails. The session attribute SAML_FLOW and the
     * request attribute REQUEST_ID are set once the issuer and InResponseTo checks pass, and
     * statusMessage is set on failure. A failure while reading the NameID is rethrown instead of
     * being returned as null.
     */
    public static JSONObject validateSAMLResponse(HttpServletRequest request) throws Exception {
        Response samlResponse = null;
        Assertion assertion = null;
        Subject samlSubject = null;
        Status status = null;
        StatusCode statusCode = null;
        JSONObject userDetails = null;
        // Set true only after every check and the replay record succeed; the finally block reads
        // it to decide whether to build the result.
        boolean validated = false;
        String samlNameID = null;
        String samlNameIDFormat = null;
        String responseIssuerUrl = null;
        String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");
        // Stays 0 until the config is loaded; it selects the per-config
        // SAML_ADDITIONAL_SECONDS_TO_SERVER_TIME value used for the clock shift below.
        Long authConfigId = 0L;
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject samlConfigDetails = null;
        try {
            String samlResponseParam = request.getParameter("SAMLResponse");
            if(samlResponseParam == null || samlResponseParam.isEmpty()) {
                throw new Exception("ads.login.common.error.unable_to_validate_saml_response");
            }

            samlResponse = (Response) SAMLIDPUtil.getXMLObject(samlResponseParam);
            // This inner try turns a SAMLException from SAMLValidator's structural checks into one
            // generic invalid-response key; other exceptions keep their own keys.
            try {
                SAMLValidator.getInstance().validate(samlResponse, SAMLValidator.SAMLObjectType.RESPONSE);
                // The issuer is validated before the config is loaded, so a response from an
                // unaccepted issuer is rejected before any config details are read.
                validateIssuer(samlResponse.getIssuer(), urlConfigId);
                responseIssuerUrl = samlResponse.getIssuer().getValue();
                samlConfigDetails = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
                authConfigId = samlConfigDetails.getLong("AUTH_CONFIG_ID");
                status = samlResponse.getStatus();
                SAMLValidator.getInstance().validate(status, SAMLValidator.SAMLObjectType.STATUS);
                statusCode = status.getStatusCode();
                // Any top-level status other than Success rejects the response, whatever
                // second-level status it carries.
                if (!StatusCode.SUCCESS.equals(statusCode.getValue())) {
                    throw new Exception("ads.login.common.error.saml_response_status_not_success");
                }
                // Destination checking is on by default but applies only when the response carries
                // a Destination; an absent or empty one passes, and a present one must equal the
                // SP ACS URL exactly, case included.
                if (samlConfigDetails.optBoolean("SAML_DESTINATION_VALIDATION", true)) {
                    String destination = samlResponse.getDestination();
                    if (!StringUtil.isNullOrEmpty(destination)) {
                        String spAcsUrl = SAMLIDPAuthHandler.getSPACSUrl(request, urlConfigId);
                        if (!spAcsUrl.equals(destination)) {
                            LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.validateSAMLResponse :: SAML Response Destination [" + destination + "] does not match SP ACS URL [" + spAcsUrl + "]");
                            throw new Exception("ads.login.common.error.invalid_saml_destination");
                        }
                    }
                }
                // With SAML_ASSERTION_ENCRYPTED set, only EncryptedAssertions are read and any
                // plain Assertion is ignored; the else branch does the reverse.
                if (samlConfigDetails.optBoolean("SAML_ASSERTION_ENCRYPTED", false)) {
                    List<EncryptedAssertion> encryptedAssertions = samlResponse.getEncryptedAssertions();
                    if (encryptedAssertions.isEmpty()) {
                        throw new Exception("ads.login.common.error.no_encrypted_assertion_found");
                    }
                    if (samlConfigDetails.optBoolean("SAML_ENCRYPTED_ASSERTION_COUNT_CHECK", true) && encryptedAssertions.size() > 1) {
                        throw new Exception("ads.login.common.error.invalid_assertion_count");
                    }
                    // When the count check is turned off and several encrypted assertions arrive,
                    // the last one is used; with a single one, size minus 1 is index 0.
                    EncryptedAssertion encryptedAssertion = encryptedAssertions.get((encryptedAssertions.size() - 1));
                    assertion = decryptAssertion(encryptedAssertion, samlConfigDetails);
                } else {
                    // Unencrypted responses must carry exactly one Assertion, whatever the
                    // encrypted-count setting.
                    if (samlResponse.getAssertions().isEmpty()) {
                        throw new Exception("ads.login.common.error.no_assertion_found");
                    }
                    if (samlResponse.getAssertions().size() > 1) {
                        throw new Exception("ads.login.common.error.invalid_assertion_count");
                    }
                    assertion = samlResponse.getAssertions().get(0);
                }
                SAMLValidator.getInstance().validate(assertion, SAMLValidator.SAMLObjectType.ASSERTION);
            } catch (SAMLException se) {
                LOGGER.log(Level.SEVERE, "EXCEPTION :: " + se.getMessage());
                throw new Exception("ads.login.common.error.invalid_saml_response_or_assertion");
            }
            // The assertion's issuer must pass the same checks and also equal the Response issuer
            // exactly, so a response from one accepted IdP cannot wrap an assertion issued by
            // another.
            validateIssuer(assertion.getIssuer(), urlConfigId);
            String assertionIssuerUrl = assertion.getIssuer().getValue();
            if (!assertionIssuerUrl.equals(responseIssuerUrl)) {
                throw new Exception("ads.login.common.error.invalid_issuer_url_found");
            }
            // InResponseTo ties the response to an earlier request. For FACTOR_AUTHENTICATION it
            // is mandatory, so unsolicited responses are refused, and it must pass
            // SAMLIDPAuthHandler.isInResponseToValid.
            String inResponseTo = samlResponse.getInResponseTo();
            String authFlow = (String) request.getAttribute("AUTH_FLOW");
            // RelayState is decoded by SAMLIDPUtil.decode; a missing parameter becomes an empty
            // string, so the substring below never sees null.
            String relayState = request.getParameter("RelayState") != null ? SAMLIDPUtil.decode(request.getParameter("RelayState")) : "";
            if ("FACTOR_AUTHENTICATION".equals(authFlow)) {
                if (inResponseTo == null) {
                    throw new Exception("ads.login.common.error.idp_initiated_saml");
                }
                if (!SAMLIDPAuthHandler.isInResponseToValid(inResponseTo)) {
                    throw new Exception("ads.login.common.error.invalid_saml_invalid_inresponseto");
                }
            }
            // Only SAML_LOGIN with an InResponseTo counts as SP-initiated; every other case,
            // including FACTOR_AUTHENTICATION, is labelled IdP-initiated. The label is stored in
            // the session and also passed as the context recorded with the replay fingerprint.
            String samlFlow = "IDP_INITIATED_SAML_SSO";
            if ("SAML_LOGIN".equals(authFlow) && inResponseTo != null) {
                samlFlow = "SP_INITIATED_SAML_SSO";
            }
            request.getSession().setAttribute("SAML_FLOW", samlFlow);
            // REQUEST_ID is null for unsolicited responses.
            request.setAttribute("REQUEST_ID", inResponseTo);
            /*AuthMode Validation  */
            String authMode = "SAML_LOGIN".equals(authFlow) ? "LOGIN_AUTH" : relayState.substring((relayState.lastIndexOf("/") + 1));
            // For SAML_LOGIN the mode is LOGIN_AUTH; otherwise it is the RelayState text after the
            // last slash. For example, "x/y/MODE" gives "MODE", while a RelayState with no slash
            // is used whole, because lastIndexOf returns -1 and substring(0) keeps everything.
            long reqAuthBit = SAMLIDPAuthHandler.getAuthModeBitVsName(authMode);
            long assignedAuthBit = samlConfigDetails.getLong("AUTH_MODE_BIT");
            // Every bit of the requested mode must also be set in the config's AUTH_MODE_BIT. With
            // reqAuthBit 4 and assigned 6, 4 & 6 = 4 and the check passes; with assigned 3, 4 & 3
            // = 0 and it fails.
            if ((reqAuthBit & assignedAuthBit) != reqAuthBit) {
                throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
            }
            // These flags only make one particular signature mandatory; apart from them, at least
            // one of the Response or the Assertion must carry a valid signature.
            boolean isSAMLResSignForced = samlConfigDetails.optBoolean("SAML_RESPONSE_SIGNED", false);
            boolean isAssertionSignForced = samlConfigDetails.optBoolean("SAML_ASSERTION_SIGNED", false);
            boolean isSAMLResponseSigned = false;
            boolean isSAMLAssertionSigned = false;
            /* Signature Validation */
            if (samlConfigDetails.length() > 0) {
                    // Runs only when the config object has entries; an empty config skips every
                    // check from here on, leaves validated false, and the method returns null.
                    try {
                        // A present signature is always verified, whether or not it is required.
                        // An invalid one throws SecurityException, which is mapped to the
                        // invalid-signature key below; a missing required one reaches the outer
                        // catch with its own key.
                        if (samlResponse.isSigned()) {
                            validateSignature(samlResponse, samlConfigDetails);
                            isSAMLResponseSigned = true;
                        } else if (isSAMLResSignForced) {
                            throw new Exception("ads.login.common.error.no_signature_found_response");
                        }
                        if (assertion.isSigned()) {
                            validateSignature(assertion, samlConfigDetails);
                            isSAMLAssertionSigned = true;
                        } else if (isAssertionSignForced) {
                            throw new Exception("ads.login.common.error.no_signature_found_assertion");
                        }

                        // An unsigned response that wraps an unsigned assertion is rejected even
                        // when neither flag is set.
                        if (!isSAMLResponseSigned && !isSAMLAssertionSigned) {
                            throw new Exception("ads.login.common.error.no_signature_found_assertion");
                        }
                    } catch (SecurityException se) {
                        throw new Exception("ads.login.common.error.invalid_saml_signature");
                    }

                /* Conditions Validation */
                try {
                    // The time checks compare against the current UTC time, optionally shifted by
                    // the configured seconds; NotOnOrAfter is required because it is read without
                    // a null check, while NotBefore may be absent.
                    Conditions samlConditions = assertion.getConditions();
                    DateTime notBefore = samlConditions.getNotBefore() != null ? new DateTime(samlConditions.getNotBefore().toEpochMilli()) : null;
                    DateTime notOnOrAfter = new DateTime(samlConditions.getNotOnOrAfter().toEpochMilli());
                    DateTime sysDateTime = new DateTime(DateTimeZone.UTC);
                    // The configured value shifts the server clock. With "30", now is treated as
                    // 30 seconds later, so an assertion whose NotBefore is 20 seconds ahead of the
                    // server still passes. A negative value shifts the clock back, and non-numeric
                    // text makes parseInt throw, rejecting the response through the outer catch.
                    String seconds = SAMLIDPAuthHandler.getAuthConfigParamValue("SAML_ADDITIONAL_SECONDS_TO_SERVER_TIME", authConfigId);
                    if (seconds != null) {
                        sysDateTime = sysDateTime.plusSeconds(Integer.parseInt(seconds));
                    }
                    // A positive MAX_ALLOWED_CLOCK_SKEW_TIME, in minutes, caps the age of the
                    // Response IssueInstant. With 5, an instant 6 minutes before the shifted now
                    // fails and one 4 minutes before passes; 0 or the absent default of -1 turns
                    // the check off.
                    int maxAllowedClockSkewTime = samlConfigDetails.optInt("MAX_ALLOWED_CLOCK_SKEW_TIME", -1);
                    if (maxAllowedClockSkewTime > 0) {
                        DateTime responseIssueInstant = new DateTime(samlResponse.getIssueInstant().toEpochMilli());
                        if (responseIssueInstant.isBefore(sysDateTime.minusMinutes(maxAllowedClockSkewTime))) {
                            LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.validateSAMLResponse :: SAML Response IssueInstant too old [" + responseIssueInstant + "]");
                            throw new Exception("ads.login.common.error.invalid_saml_response_expired");
                        }
                    }
                    // Both bounds are strict, so a NotBefore equal to now fails, as does a
                    // NotOnOrAfter equal to now; these two messages are formatted with the product
                    // name rather than being bare keys.
                    if (notBefore != null && !notBefore.isBefore(sysDateTime)) {
                        throw new Exception(MessageFormat.format(rb.getString("ads.login.common.error.incorrect_saml_assertion_notbefore"), CommonUtil.getProductDisplayName()));
                    }
                    if (!notOnOrAfter.isAfter(sysDateTime)) {
                        throw new Exception(MessageFormat.format(rb.getString("ads.login.common.error.incorrect_saml_assertion_notonorafter"), CommonUtil.getProductDisplayName()));
                    }
                    SAMLValidator.getInstance().validate(samlConditions, SAMLValidator.SAMLObjectType.CONDITIONS);
                    /* AudienceRestriction Validation */
                    if (samlConfigDetails.optBoolean("SAML_AUDIENCE_VALIDATION", true)) {
                        // Audience checking is on by default. It passes when any Audience URI in
                        // any AudienceRestriction equals the SP entity id exactly, and it fails
                        // when the assertion has no AudienceRestriction at all.
                        String spEntityId = SAMLIDPAuthHandler.getSPEntityId(request, urlConfigId);
                        boolean audienceMatched = false;
                        for (AudienceRestriction audienceRestriction : samlConditions.getAudienceRestrictions()) {
                            for (Audience audience : audienceRestriction.getAudiences()) {
                                if (spEntityId.equals(audience.getURI())) {
                                    audienceMatched = true;
                                    // This break leaves only the inner loop; the flag test after
                                    // it leaves the outer one.
                                    break;
                                }
                            }
                            if (audienceMatched) {
                                break;
                            }
                        }
                        if (!audienceMatched) {
                            LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.validateSAMLResponse :: SAML AudienceRestriction does not match SP EntityID [" + spEntityId + "]");
                            throw new Exception("ads.login.common.error.invalid_saml_audience");
                        }
                    }
                    samlSubject = assertion.getSubject();
                    SAMLValidator.getInstance().validate(samlSubject, SAMLValidator.SAMLObjectType.SUBJECT);

                    if (samlConfigDetails.optBoolean("SAML_SUBJECT_CONFIRMATION_VALIDATION", true)) {
                        // At least one bearer SubjectConfirmation is needed whose data is absent,
                        // or whose Recipient is absent or equal to the ACS URL and whose
                        // NotOnOrAfter is absent or later than the shifted now; other confirmation
                        // methods are ignored.
                        String spAcsUrl = SAMLIDPAuthHandler.getSPACSUrl(request, urlConfigId);
                        boolean bearerConfirmed = false;
                        for (SubjectConfirmation subjectConfirmation : samlSubject.getSubjectConfirmations()) {
                            if ("urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(subjectConfirmation.getMethod())) {
                                SubjectConfirmationData scData = subjectConfirmation.getSubjectConfirmationData();
                                if ((scData == null)
                                        || ((scData.getRecipient() == null || spAcsUrl.equals(scData.getRecipient()))
                                                && (scData.getNotOnOrAfter() == null || new DateTime(scData.getNotOnOrAfter().toEpochMilli()).isAfter(sysDateTime)))) {
                                    bearerConfirmed = true;
                                    break;
                                }
                            }
                        }
                        if (!bearerConfirmed) {
                            LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.validateSAMLResponse :: No valid bearer SubjectConfirmation (Method/Recipient/NotOnOrAfter) for ACS [" + spAcsUrl + "]");
                            throw new Exception("ads.login.common.error.invalid_saml_subject_confirmation");
                        }
                    }
                    // Only the first AuthnStatement is validated; it is also where the session
                    // index returned in the finally block comes from.
                    AuthnStatement authnStatement = assertion.getAuthnStatements().get(0);
                    SAMLValidator.getInstance().validate(authnStatement, SAMLValidator.SAMLObjectType.AUTHN_STATEMENT);
                } catch (SAMLException se) {
                    LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.validateSAMLResponse :: Exception Occured at validating SAML Response " + se.getMessage(), se);
                    throw new Exception("ads.login.common.error.incorret_invalid_saml_subject");
                }
                try {
                    // Runs after every other check, so only a fully validated assertion's
                    // fingerprint is stored and a rejected response does not use up its assertion
                    // ID. A replay arrives as SecurityException and gets the generic
                    // invalid-response key.
                    checkSAMLAssertionReplay(assertion, samlFlow);
                } catch (SecurityException se) {
                    LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.validateSAMLResponse :: Exception Occured at validating SAML Response " + se.getMessage(), se);
                    throw new Exception("ads.login.common.error.invalid_saml_response_or_assertion");
                }

                validated = true;
            }
        } catch(Exception e) {
            // The exception message is looked up as a bundle key for the log and stored unchanged
            // as statusMessage; the exception is not rethrown, so the caller gets null.
            LOGGER.log(Level.SEVERE, "EXCEPTION while validating SAML Response " + I18N.getInstance().getBundle().getString(e.getMessage()), e);
            request.setAttribute("statusMessage", e.getMessage());
        } finally {
            try {
                // The result is built only after full validation and only when the NameID value is
                // non-empty. An empty value returns null, while a missing NameID throws here and,
                // unlike the checks above, reaches the caller as the nameid-not-found exception.
                samlNameID = validated ? samlSubject.getNameID().getValue() : null;
                samlNameIDFormat = validated ? samlSubject.getNameID().getFormat() : null;
                if (validated && samlNameID != null && !samlNameID.isEmpty()) {
                    userDetails = new JSONObject();
                    userDetails.put("userName", samlNameID);
                    userDetails.put("SAML_SUBJECT", samlNameID);
                    userDetails.put("SAML_NAMEID_FORMAT", samlNameIDFormat);
                    // userName and SAML_SUBJECT both hold the NameID value.
                    userDetails.put("SAML_SESSION_INDEX", assertion.getAuthnStatements().get(0).getSessionIndex());
                }
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.validateSAMLResponse :: Exception Occured at validating SAML Response " + e.getMessage(), e);
                throw new Exception("ads.login.common.error.saml_subject_nameid_not_found");
            }
        }
        return userDetails;
    }

    /**
     * Returns true only when the SAMLRequest parameter is a LogoutRequest that passes the
     * structural, auth-mode and optional signature checks and names the same subject as the
     * session's SAML_SUBJECT. An unknown config id or a subject mismatch returns false without
     * setting statusMessage; any other failure sets it.
     */
    public static boolean isValidSAMLLogoutRequest(HttpServletRequest request) throws Exception {
        String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");
        try {
            if (!SAMLIDPAuthHandler.isValidUrlConfigId(urlConfigId)) {
                return false;
            }
            String samlRequestParam = request.getParameter("SAMLRequest");
            if (samlRequestParam == null || samlRequestParam.isEmpty()) {
                throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_request");
            }
            LogoutRequest logoutRequest = (LogoutRequest) SAMLIDPUtil.getXMLObject(samlRequestParam);
            try {
                SAMLValidator.getInstance().validate(logoutRequest, SAMLValidator.SAMLObjectType.LOGOUT_REQUEST);
            } catch(SAMLException se) {
                LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.isValidSAMLLogoutRequest :: Exception Occured at validating SAML Response " + se.getMessage(), se);
                throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_request");
            }
            // ID, Issuer and NameID are required: the ID is stored for the caller as
            // SAML_LOGOUT_REQUEST_ID and the NameID is compared with the session below.
            if (logoutRequest.getID() == null || logoutRequest.getIssuer() == null || logoutRequest.getNameID() == null) {
                throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_request");
            }

            /*Validating AuthMode*/
            JSONObject samlConfig = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
            // This is set before the auth-mode check, so the attribute is present even when that
            // check or a later one fails.
            request.setAttribute("SAML_LOGOUT_REQUEST_ID", logoutRequest.getID());
            // Logout is always checked against the LOGIN_AUTH mode bit, whichever flow created the
            // session.
            long reqModeBit = SAMLIDPAuthHandler.getAuthModeBitVsName("LOGIN_AUTH");
            long assignedAuthBit = samlConfig.getLong("AUTH_MODE_BIT");
            if ((reqModeBit & assignedAuthBit) != reqModeBit) {
                throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
            }

            /*Validating Signature*/
            if (logoutRequest.isSigned()) {
                // Unsigned logout requests are accepted; a signature that is present must verify
                // against the configured certificate.
                try {
                    validateSignature(logoutRequest, samlConfig);
                } catch (SecurityException se) {
                    LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.isValidSAMLLogoutResponse :: Invalid SAML Signature " + se.getMessage(), se);
                    throw new Exception("ads.login.common.error.invalid_saml_signature");
                }
            }

            // The comparison is exact and case-sensitive; a session without SAML_SUBJECT, or a
            // different NameID, gives false.
            String samlSubjectSess = (String) request.getSession().getAttribute("SAML_SUBJECT");
            String samlSubject = logoutRequest.getNameID().getValue();
            if (samlSubjectSess == null || samlSubject == null || !samlSubjectSess.equals(samlSubject)) {
                return false;
            }
            return true;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.isValidSAMLLogoutResponse :: Exception Occured while validating SLO Request" + e.getMessage(), e);
            request.setAttribute("statusMessage", e.getMessage());
        }
        return false;
    }

    /**
     * Checks the SAMLResponse parameter as a logout response for the URL config in URL_CONFIG_ID.
     * It must parse as a LogoutResponse, pass structural validation with a Success status, match
     * the LOGIN_AUTH mode bit and, if signed, verify. On success the matching stored logout
     * request ID is deleted and true is returned; any failure sets statusMessage and returns
     * false.
     */
    public static boolean isValidSAMLLogoutResponse(HttpServletRequest request) throws Exception {
        String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");
        try {
            String samlResponseEncoded = request.getParameter("SAMLResponse");
            XMLObject xmlObject = (XMLObject) SAMLIDPUtil.getXMLObject(samlResponseEncoded);
            // The instanceof test gives a clear error, instead of a ClassCastException, when the
            // parameter holds some other SAML message.
            if (!(xmlObject instanceof LogoutResponse)) {
                LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.isValidSAMLLogoutResponse :: Invalid SAML Logout Response");
                throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_response");
            }
            LogoutResponse logoutResponse = (LogoutResponse) xmlObject;

            // The Success check sits inside this try, but its Exception is not a SAMLException, so
            // it goes straight to the outer catch with its own key.
            try {
                SAMLValidator.getInstance().validate(logoutResponse, SAMLValidator.SAMLObjectType.LOGOUT_RESPONSE);
                Status status = logoutResponse.getStatus();
                StatusCode statusCode = status.getStatusCode();
                String statusValue = statusCode.getValue();
                if (!StatusCode.SUCCESS.equals(statusValue)) {
                    throw new Exception("ads.login.common.error.saml_response_status_not_success");
                }
            } catch(SAMLException se) {
                LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.isValidSAMLLogoutResponse :: Invalid SAML Logout Response " + se.getMessage(), se);
                throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_response");
            }

            /*Validating AuthMode*/
            JSONObject samlConfig = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
            long reqModeBit = SAMLIDPAuthHandler.getAuthModeBitVsName("LOGIN_AUTH");
            long assignedAuthBit = samlConfig.getLong("AUTH_MODE_BIT");
            if ((reqModeBit & assignedAuthBit) != reqModeBit) {
                throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
            }

            /*Validating Signature*/
            try {
                // Unsigned logout responses are accepted; an invalid signature makes
                // validateSignature throw a SecurityException, which ends in the outer catch and a
                // false result.
                if (logoutResponse.isSigned()) {
                    validateSignature(logoutResponse, samlConfig);
                }
            } catch (SignatureException se) {
                throw new Exception("ads.login.common.error.invalid_saml_signature");
            }

            /*Removing LogoutRequestID*/
            if(logoutResponse.getInResponseTo() != null) {
                SAMLIDPAuthHandler.deleteSAMLLogoutRequestId(logoutResponse.getInResponseTo());
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SAMLIDPMessageValidator.isValidSAMLLogoutResponse :: Invalid SAML Signature " + e.getMessage(), e);
            request.setAttribute("statusMessage", e.getMessage());
        }
        return false;
    }

    /**
     * Rejects an assertion whose ID and issuer fingerprint was already consumed,
     * otherwise records the fingerprint until the assertion expires.
     */
    public static void checkSAMLAssertionReplay(Assertion assertion, String context) throws Exception {
        // A null Issuer throws NullPointerException here; in validateSAMLResponse the issuer has
        // already passed validateIssuer.
        String assertionId = assertion.getID();
        String issuer = Objects.requireNonNull(assertion.getIssuer()).getValue();
        // A missing ID or issuer value is handled like a replay: a SecurityException that the
        // caller maps to its generic key.
        if (StringUtil.isNullOrEmpty(assertionId) || StringUtil.isNullOrEmpty(issuer)) {
            throw new SecurityException("ads.login.common.error.invalid_saml_response_or_assertion");
        }
        // The separator keeps the parts apart, so ID "ab" with issuer "c" and ID "a" with issuer
        // "bc" give different inputs; the result is a 64-character SHA-256 hex string.
        String fingerprint = DigestUtils.sha256Hex(assertionId + "|" + issuer);
        // The lookup uses only the fingerprint, so an assertion consumed in either flow context is
        // rejected in the other as well.
        if (SAMLIDPAuthHandler.isConsumedSAMLAssertion(fingerprint)) {
            throw new SecurityException("ads.login.common.error.invalid_saml_response_or_assertion");
        }
        // NotOnOrAfter must be present; validateSAMLResponse has already read it in the conditions
        // check before calling here.
        long notOnOrAfter = Objects.requireNonNull(assertion.getConditions()).getNotOnOrAfter().toEpochMilli();
        // The fingerprint is kept until the assertion expires, at most 24 hours: a NotOnOrAfter 5
        // minutes ahead gives now plus 5 minutes, while one 3 days ahead is cut to now plus 24
        // hours.
        long expiryTime = Math.min(notOnOrAfter, System.currentTimeMillis() + SAML_REPLAY_MAX_RETENTION_MILLIS);
        // The context stored with the fingerprint records which SAML flow consumed the assertion.
        SAMLIDPAuthHandler.storeSamlAssertionFingerprint(fingerprint, context, expiryTime);
    }

}
