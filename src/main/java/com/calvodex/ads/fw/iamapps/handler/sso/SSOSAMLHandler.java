/*
 * Serves the identity-provider side of SAML single sign-on. An incoming SAMLRequest is
 * Base64-decoded and, when deflated, inflated by decode, then parsed with DOCTYPE declarations
 * refused. getProviderName turns the request into a provider key, parseAuthnRequest extracts the
 * request ID, issuer and consumer URL into JSON, and getSAMLResponse hands the parsed request to
 * the provider's SSOSAMLValidator, loaded by class name. The signing keys and certificates are
 * files under server.home, created and fingerprinted with the bundled openssl executable;
 * backupSAMLCertficates must run before regeneration, because generation skips a key set whose
 * private key file still exists.
 */
package com.calvodex.ads.fw.iamapps.handler.sso;

import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SSOSAMLValidator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import java.io.FileOutputStream;
import com.calvodex.ads.fw.util.FileUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SSOSAMLHandler {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Reads the whole file as UTF-8 in 8192-char chunks until read reports end of stream; closing
     * the StringWriter in finally leaves its buffer intact, so toString afterwards still returns
     * the text.
     */
    public static String getFileAsString(final File file) throws IOException {
        final StringWriter writer = new StringWriter();
        int readCount = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            final char[] buf = new char[8192];
            while ((readCount = reader.read(buf)) > 0) {
                writer.write(buf, 0, readCount);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
        return writer.toString();
    }

    /**
     * Namespace awareness is needed for the getElementsByTagNameNS lookup in getProviderName. The
     * string becomes bytes in the platform default charset, and any parse failure is logged and
     * yields null.
     */
    public static Document getStringAsDocument(final String samlString) {
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // SAML messages never carry a DOCTYPE; refusing it blocks external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document samlDocument = db.parse(new ByteArrayInputStream(samlString.getBytes()));
            return samlDocument;
        } catch (final SAXException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (final IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (final ParserConfigurationException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Covers both SAML bindings: Inflater(true) reads raw DEFLATE data without a zlib header, as
     * the HTTP-Redirect binding sends it, and a DataFormatException means plain Base64 as from
     * HTTP-POST, so the decoded bytes are returned as text in the default charset.
     */
    public static String decode(final String encodedString) {
        try {
            final byte[] decoded = base64Decode(encodedString);
            try {
                final Inflater inf = new Inflater(true);
                inf.setInput(decoded);
                final byte[] message = new byte[1024];
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (!inf.finished()) {
                    final int resultLength = inf.inflate(message);
                    // Stops when inflate yields nothing and needs more input or a dictionary, so
                    // truncated data ends the loop with partial output instead of spinning
                    // forever.
                    if (resultLength == 0 && (inf.needsInput() || inf.needsDictionary())) {
                        break;
                    }
                    out.write(message, 0, resultLength);
                }
                inf.end();
                return new String(out.toByteArray(), "UTF-8");
            } catch (final DataFormatException dfe) {
                LOGGER.log(Level.WARNING, "The SAMLRequest was not deflated. Hence returning the Base64Decoded string.");
                return new String(decoded);
            }
        } catch (final Exception e) {
            // Any other failure surfaces as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    public static byte[] base64Decode(final String encodedString) {
        try {
            return Base64.decodeBase64(encodedString);
        } catch (final Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            return null;
        }
    }

    public static String base64Encode(final String content) {
        try {
            return Base64.encodeBase64String(content.getBytes());
        } catch (final Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            return null;
        }
    }

    /**
     * Expects already-decoded XML. Everything is caught, so a parse error, a root that is not an
     * AuthnRequest, or a missing Issuer returns whatever keys were filled before the failure,
     * possibly none.
     */
    public static JSONObject parseAuthnRequest(final String samlRequest, final HttpServletRequest request, final String providerName) {
        final JSONObject issuerProps = new JSONObject();
        try {
            final ByteArrayInputStream is = new ByteArrayInputStream(samlRequest.getBytes());
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            // SAML messages never carry a DOCTYPE; refusing it blocks external entities
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            final Document document = docBuilder.parse(is);
            final Element element = document.getDocumentElement();
            // Bootstrap registers the OpenSAML unmarshallers and runs on every call; without it
            // the factory below has no unmarshaller for the request element.
            DefaultBootstrap.bootstrap();
            final UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
            final Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
            final XMLObject responseXmlObj = unmarshaller.unmarshall(element);
            final AuthnRequest samlRequestObject = (AuthnRequest) responseXmlObj;
            String acs_Url = null;
            String requestId = null;
            requestId = samlRequestObject.getID();
            acs_Url = samlRequestObject.getAssertionConsumerServiceURL();

            final RequestAbstractType reqAbstType = (RequestAbstractType) responseXmlObj;
            final String audienceRestriction = reqAbstType.getIssuer().getValue();

            if (audienceRestriction != null && !audienceRestriction.equals("")) {
                issuerProps.put(SSOSAMLConstants.AUDIENCE_RESTRICTION, audienceRestriction);
            }
            final String configuredAcsUrl = IAMAppHandler.getACSUrl(providerName);
            if (acs_Url == null || acs_Url.equals("") || (configuredAcsUrl != null && !configuredAcsUrl.equals("") && !configuredAcsUrl.replaceAll(",", "").equals(acs_Url.replaceAll(",", "")))) {
                acs_Url = configuredAcsUrl;
            }

			// If the chosen URL is null, this call throws and the result holds only the audience,
			// if one was found.
			acs_Url = acs_Url.replaceAll(",", "");
            request.setAttribute("SERVICE_URL", acs_Url);

            issuerProps.put(SSOSAMLConstants.CONSUMER_SERVICE_URL, acs_Url);
            issuerProps.put(SSOSAMLConstants.RANDOM_ID, requestId);
            LOGGER.log(Level.INFO, "Audience_restriction : " + audienceRestriction + " Consumer_service : " + acs_Url);

        } catch (final Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while parsing AuthnRequest " + e.getMessage());
        }
        return issuerProps;
    }

    /**
     * Runs openssl x509 on a certificate under server.home with the given digest flag, keeps only
     * the last line printed and returns the text after its first '='. A last line SHA1
     * Fingerprint=AB:CD returns AB:CD, while a line without '=' is returned whole because indexOf
     * gives -1. Null means no output or an error.
     */
    public static String getSAMLFingerPrint(final String certFile, final String shaMethod) {
        final String productHome = System.getProperty("server.home");
        final String opensslExe = productHome + File.separator + SSOSAMLConstants.OPENSSL_EXE_PATH;
        final String rsaCert = productHome + File.separator + certFile;
        try {
            String line = null;
            final Process p = new ProcessBuilder(opensslExe, "x509", shaMethod, "-noout", "-in", rsaCert, "-fingerprint").start();
            final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String message = null;
            while ((line = in.readLine()) != null) {
                message = line;
            }
            in.close();
            if (message == null) {
                return null;
            }
            return message.substring(message.indexOf('=') + 1);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Boolean isSSOModuleEnabled(final String providerName) {
        return IAMAppHandler.isSSOModuleEnabled(providerName);
    }

    /**
     * Creates up to two independent key sets, each only when its DER private key file is missing,
     * so an existing set is never overwritten here. The result is success if at least one set
     * finished all four openssl steps, and stays failure when both already existed.
     */
    public static String generateSAMLCertificates() {
        String result = "failure";
        final String productHome = System.getProperty("server.home");
        try {
            final String opensslExe = productHome + File.separator + SSOSAMLConstants.OPENSSL_EXE_PATH;
            final String pemFile = productHome + File.separator + SSOSAMLConstants.SAML_PRIVATE_CERT;
            LOGGER.log(Level.INFO, opensslExe);
            boolean isCertGenerated = false;
            // Two records of five fields read at offset i * 5: key size, public key, private key,
            // certificate, and the digest argument for the certificate request, empty for the
            // first set and -sha256 for the second; i = 1 reads indices 5 to 9.
            String[] certDetails = {"2048", SSOSAMLConstants.SAML_PUBLIC_KEY, SSOSAMLConstants.SAML_PRIVATE_KEY, SSOSAMLConstants.SAML_PUBLIC_CERT, "", "2048", SSOSAMLConstants.SAML_PUBLIC_KEY256, SSOSAMLConstants.SAML_PRIVATE_KEY256, SSOSAMLConstants.SAML_PUBLIC_CERT256, "-sha256"};
            File samlPrivateKey = null;
            for (int i = 0; i < 2; i++) {
                samlPrivateKey = new File(System.getProperty("server.home") + File.separator + certDetails[i * 5 + 2]);
                if (!samlPrivateKey.exists()) {
                    // The steps share the scratch PEM: genrsa creates it, the public key is
                    // exported as DER, the private key is converted to unencrypted PKCS#8 DER, and
                    // a self-signed certificate valid for 365 days is issued. The && chain skips
                    // every later step once one fails.
                    isCertGenerated = CommonUtil.processCmd(new String[]{opensslExe, "genrsa", "-out", pemFile, certDetails[i * 5 + 0]});
                    isCertGenerated = isCertGenerated && CommonUtil.processCmd(new String[]{opensslExe, "rsa", "-in", pemFile, "-pubout", "-outform", "DER", "-out", productHome + File.separator + certDetails[i * 5 + 1]});
                    isCertGenerated = isCertGenerated && CommonUtil.processCmd(new String[]{opensslExe, "pkcs8", "-topk8", "-inform", "PEM", "-outform", "DER", "-in", pemFile, "-out", productHome + File.separator + certDetails[i * 5 + 2], "-nocrypt"});
                    isCertGenerated = isCertGenerated && CommonUtil.processCmd(new String[]{opensslExe, "req", "-new", "-x509", certDetails[i * 5 + 4], "-key", pemFile, "-out", productHome + File.separator + certDetails[i * 5 + 3], "-config", productHome + File.separator + SSOSAMLConstants.OPENSSL_CNF_PATH, "-days", "365", "-subj", "\"/CN=ADSelfServicePlus /OU=SSO /O=ExampleOrg /L=Sampleton /ST=TN /C=IN\""});
                    if (isCertGenerated) {
                        result = "success";
                        LOGGER.log(Level.INFO, "SAMLPrivate key, Public key and Public certificates have been generated successfully-SHA1");
                    }
                } else {
                    LOGGER.log(Level.INFO, "SAML Certificates are already generated for SSO");
                }
            }
        } catch (final Exception e) {
            LOGGER.log(Level.INFO, e.getMessage() + " occured at generateSAMLCertificates");
        }
        return result;
    }

	public static JSONObject generateNewCertificate() {
		JSONObject result = new JSONObject();
		try {
			// Backing up first moves the six key files away, which is what makes
			// generateSAMLCertificates regenerate both sets. Status lands under sSTATUS on success
			// and eSTATUS otherwise; an exception leaves the object empty.
			backupSAMLCertficates();
			String res = generateSAMLCertificates();
			if(res.equals("success")){
				result.put("sSTATUS", res);
			} else {
				result.put("eSTATUS", res);
			}
			LOGGER.log(Level.INFO, "Re-Generating new certificate status " +result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    public static SSOSAMLValidator getProviderSAMLValidator(final String provider) throws Exception {
        // The class name comes from the provider's SAML_VALIDATOR entry; the class must be
        // loadable, implement SSOSAMLValidator and have an accessible no-argument constructor, or
        // this throws to the caller.
        final String providerClass = IAMAppHandler.getClassLocation(provider, "SAML_VALIDATOR");
        final Class classToInvoke = Class.forName(providerClass);
        final SSOSAMLValidator samlAuth = (SSOSAMLValidator) classToInvoke.newInstance();
        return samlAuth;
    }

    /**
     * properties must contain ProviderName and AssertionConsumerServiceURL, or getString throws;
     * parseAuthnRequest fills the consumer URL key but not the provider name.
     */
    public static JSONObject getSAMLResponse(final String samlRequest, final JSONObject properties) throws Exception {
        JSONObject resultResponse = null;
        final Document samlReqDoc = getStringAsDocument(samlRequest);
        final SSOSAMLValidator samlAuth = getProviderSAMLValidator(properties.getString(SSOSAMLConstants.PROVIDER_NAME));
        samlAuth.setProductHome(System.getProperty("server.home"));
        final String samlResponse = samlAuth.getSAMLResponse(samlReqDoc, properties);
        resultResponse = new JSONObject();
        resultResponse.put(SSOSAMLConstants.PROVIDER_NAME, properties.getString(SSOSAMLConstants.PROVIDER_NAME));
        resultResponse.put(SSOSAMLConstants.SAML_RESPONSE, samlResponse);
        resultResponse.put(SSOSAMLConstants.SERVICE_URL, properties.getString(SSOSAMLConstants.CONSUMER_SERVICE_URL));
        return resultResponse;
    }

    public static boolean isSSOModuleEnabledForPolicy(final Long policyId, final String providerName) {
        return IAMAppHandler.isSSOModuleEnabledForPolicy(policyId, providerName);
    }

    public static void fillSAMLDetails(final HttpServletRequest request, String accessURL) {
        request.setAttribute("SAML_FINGERPRINT", getSAMLFingerPrint(SSOSAMLConstants.SAML_PUBLIC_CERT, "-sha1"));
        request.setAttribute("SAML_FINGERPRINT256", getSAMLFingerPrint(SSOSAMLConstants.SAML_PUBLIC_CERT256, "-sha256"));
        if (accessURL.contains(":80")) {
            accessURL = accessURL.replaceAll(":80(?![0-9])", "");
        } else if (accessURL.contains(":443")) {
            accessURL = accessURL.replaceAll(":443(?![0-9])", "");
        }
        accessURL = accessURL.toLowerCase();
        request.setAttribute("LOGIN_URL", accessURL + "/iamapps/ssologin");
        request.setAttribute("LOGOUT_URL", accessURL + "/iamapps/ssologout");
        request.setAttribute("ERROR_URL", accessURL + "/iamapps/ssohelp");
    }

    public static int getSSOCount() {
        int count = 0;
        final String[] ssoApps = IAMAppHandler.getListOfSSOApps();
        for (int i = 0; i < ssoApps.length; i++) {
            if (isSSOModuleEnabled(ssoApps[i])) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks the identifier in this order: the ProviderName attribute unless empty or containing a
     * space, else the text of the first SAML assertion Issuer element; if that is empty, missing
     * or contains this product's own URL, the AssertionConsumerServiceURL attribute. DOM
     * getAttribute gives an empty string for a missing attribute, hence the empty checks.
     */
    public static String getProviderName(final String encodedSamlRequest) {
        Document samlReqDoc = null;
        Element element = null;
        String providerName = null;
        try {
            final String decodedSAMLRequest = decode(encodedSamlRequest);
            samlReqDoc = getStringAsDocument(decodedSAMLRequest);
            element = samlReqDoc.getDocumentElement();
            providerName = element.getAttribute("ProviderName");
            String samlIssuer = null;
            final String productURL = CommonUtil.getProductURL(CommonUtil.getProductName());
            if (providerName == null || providerName.equals("") || providerName.contains(" ")) {
                try {
                    samlIssuer = element.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").item(0).getTextContent();
                } catch (final Exception e) {
                    LOGGER.log(Level.INFO, e.getMessage());
                }
            } else {
                samlIssuer = providerName;
            }
            if (samlIssuer == null || samlIssuer.contains(productURL) || samlIssuer.equals("")) {
                samlIssuer = element.getAttribute("AssertionConsumerServiceURL");
            }
            LOGGER.log(Level.INFO, "Issuer provider info :" + samlIssuer);
            providerName = getSupportedProviderName(samlIssuer);
            LOGGER.log(Level.INFO, "Issuer provider key found as:" + providerName);
        } catch (final Exception e) {
            LOGGER.log(Level.WARNING, "Issue in fetching get provider name " + e.getMessage());
        }
        // After an error, the raw ProviderName attribute read earlier, or null, is returned
        // instead of a normalized key.
        return providerName;
    }

    public static String getSupportedProviderName(String samlIssuer) {
        String providerName = null;
        String supportedProviderName = null;
        try {
            samlIssuer = samlIssuer.replace("https://", "");
            samlIssuer = samlIssuer.replace("http://", "");
            final Stack patternStack = new Stack();
            patternStack.push("\\.");
            patternStack.push(":");
            patternStack.push("-");
            supportedProviderName = IAMAppHandler.getProviderName(samlIssuer, patternStack);
            if (supportedProviderName == null) {
                return null;
            }
            providerName = supportedProviderName;
            providerName = providerName.toLowerCase();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
        return providerName;
    }
	
	

	/**
	 * Each key of files is appended directly to the server.dir property, so it needs its own
	 * leading separator, and each value is the full file content. The six key files are moved to
	 * backupcert first; a write failure is logged and stops the remaining writes.
	 */
	public static void updateSAMLCerts(HashMap<String, byte[]> files){
		FileOutputStream fos = null;
		try {
			SSOSAMLHandler.backupSAMLCertficates();
			Set<String> paths = files.keySet();
			Iterator<String> pathsIter = paths.iterator();
			String path = "";
			while (pathsIter.hasNext()) {
				path = pathsIter.next();
				FileUtil.writeToFile(System.getProperty("server.dir") + path, files.get(path));
			}
		} catch (Exception e) {
			Logger.getLogger("ADSLogger").log(Level.INFO, "", e);
		} finally {
			CommonUtil.closeSilently(fos);
		}
	}

	/**
	 * Moves each of the six key and certificate files into server.home/backupcert under its own
	 * name. The delete runs whether or not the move succeeded, so afterwards none remains at its
	 * original path unless deletion also fails.
	 */
	private static void backupSAMLCertficates(){
		File file = new File(System.getProperty("server.home") + File.separator + "backupcert");
		if (!file.exists()) {
			if (file.mkdir()) {
				LOGGER.log(Level.INFO,"Create a new folder backupcert for old certificates ");
			} else {
				LOGGER.log(Level.INFO, "Creating new folder fails ");
			}
		}
		String[] certFiles = {SSOSAMLConstants.SAML_PUBLIC_KEY, SSOSAMLConstants.SAML_PRIVATE_KEY, SSOSAMLConstants.SAML_PUBLIC_CERT, SSOSAMLConstants.SAML_PUBLIC_KEY256, SSOSAMLConstants.SAML_PRIVATE_KEY256, SSOSAMLConstants.SAML_PUBLIC_CERT256};
		File certFile = null;
		for (int i=0;i<certFiles.length;i++) {
			certFile = new File(System.getProperty("server.home") + File.separator + certFiles[i]);
			if (certFile.renameTo(new File(System.getProperty("server.home") + File.separator + "backupcert" + File.separator + certFile.getName()))) {
				LOGGER.log(Level.INFO, "Moving older certificate file to backupcert  " + certFile.getName());
                     	} else {
                     		LOGGER.log(Level.INFO, "Moving certificate file fails " + certFile.getName());
                     	}
                     	certFile.delete();
		}
	}
}
