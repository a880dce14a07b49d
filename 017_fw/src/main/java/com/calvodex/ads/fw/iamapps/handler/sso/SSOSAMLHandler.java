/*
 * Server-side helpers for SAML single sign-on. An incoming SAMLRequest is Base64-decoded and, when
 * possible, raw-inflated; it is then parsed into a DOM and an OpenSAML AuthnRequest to extract the
 * consumer service URL and request ID. Building the SAMLResponse is handed to a provider-specific
 * SSOSAMLValidator class loaded by reflection. The bundled openssl executable is run to create the
 * RSA key pair and self-signed certificate and to read that certificate's fingerprint, with all
 * paths resolved against the server.home system property. getSAMLResponse expects a properties
 * object holding ProviderName and AssertionConsumerServiceURL.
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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.util.Base64;

public class SSOSAMLHandler {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Reads the whole file as UTF-8 in 8 KB chunks. read returns -1 at end of file, which ends the
     * loop.
     */
    public static String getFileAsString(File file) throws IOException {
        StringWriter content = new StringWriter();
        int readCount = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            char[] buf = new char[8*1024];
            while((readCount = reader.read(buf)) > 0) {
                content.write(buf, 0, readCount);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (content != null) {
                content.close();
            }
        }
        return content.toString();
    }
    
    /**
     * Returns null, after logging, when the string is not well-formed XML, so callers must handle
     * a null Document.
     */
    public static Document getStringAsDocument(String samlString) {
        DocumentBuilderFactory dbf;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // SAML messages need no DOCTYPE; refuse it to block external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // getBytes uses the platform default charset to turn the string back into bytes for
            // the parser.
            Document samlDocument =  dbf.newDocumentBuilder().parse(new ByteArrayInputStream(samlString.getBytes()));
            return samlDocument;
        } catch (SAXException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Handles both bindings: data that raw-inflates is returned as the inflated UTF-8 text, and
     * data that is not deflated makes inflate throw DataFormatException, so the plain decoded
     * bytes are returned instead. If Base64 decoding fails, decoded is null and setInput throws,
     * which is rethrown as a RuntimeException.
     */
    public static String decode(String encodedString) {
        try {
            byte[] decoded = base64Decode(encodedString);
            // Its deflated or not? Its better to check and skip.
            try {
                // The true argument selects raw DEFLATE with no zlib header or checksum, the form
                // used for deflated SAML requests.
                final Inflater inf = new Inflater(true);
                inf.setInput(decoded);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] message = new byte[1024];
                while (!inf.finished()) {
                    int resultLength = inf.inflate(message);
                    // Zero output while the inflater wants more input means the stream was
                    // truncated; the loop stops and returns whatever was inflated so far, instead
                    // of spinning forever.
                    if (resultLength == 0 && (inf.needsInput() || inf.needsDictionary())) {
                        break;
                    }
                    out.write(message, 0, resultLength);
                }
                inf.end();
                return new String(out.toByteArray(), "UTF-8");
            } catch (DataFormatException dfe) {
                LOGGER.log(Level.WARNING, "The SAMLRequest was not deflated. Hence returning the Base64Decoded string.");
                return new String(decoded);
            } 
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
     * wrapped input still decodes. Input it still rejects is logged and yields null.
     */
    public static byte[] base64Decode(String encodedString) {
        Base64.Decoder base64decoder = Base64.getMimeDecoder();
        try {
            return base64decoder.decode(encodedString);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }
    
    /**
     * Uses the basic encoder, so the output has no line breaks. Bytes come from the platform
     * default charset, and null content is logged and yields null.
     */
    public static String base64Encode(String content) {
        Base64.Encoder base64Encoder = Base64.getEncoder();
        try {
            return base64Encoder.encodeToString(content.getBytes());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }
    
    /**
     * Stores the consumer service URL as the SERVICE_URL request attribute and returns it with the
     * request ID under the AssertionConsumerServiceURL and ID keys. Any failure is logged, and the
     * returned object may then be empty.
     */
    public static JSONObject parseAuthnRequest(String samlRequest, HttpServletRequest request) {
        JSONObject issuerProps = new JSONObject();
        try {
            // parse the AuthnRequest
            ByteArrayInputStream is = new ByteArrayInputStream(samlRequest.getBytes());
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            // SAML messages need no DOCTYPE; refuse it to block external entities
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = docBuilder.parse(is);
            Element element = document.getDocumentElement();

            // OpenSAML's builder and unmarshaller registry must be initialised before the factory
            // can find an unmarshaller for the element; this runs on every call.
            DefaultBootstrap.bootstrap();
            UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
            Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
            XMLObject responseXmlObj = unmarshaller.unmarshall(element);
            // If the root element is another SAML type, this cast throws, and the catch below
            // returns the empty object.
            AuthnRequest samlRequestObject = (org.opensaml.saml2.core.AuthnRequest) responseXmlObj;

            // Get requestID
            String acsUrl = samlRequestObject.getAssertionConsumerServiceURL();
            request.setAttribute("SERVICE_URL", acsUrl);
            String requestId = samlRequestObject.getID();

            issuerProps.put(SSOSAMLConstants.CONSUMER_SERVICE_URL, acsUrl);
            issuerProps.put(SSOSAMLConstants.RANDOM_ID, requestId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured while parsing AuthnRequest");
        }
        return issuerProps;
    }
    
    /**
     * Runs openssl x509 -fingerprint on the public certificate and keeps only the last stdout
     * line, returning the text after the first '='. For example, "SHA1 Fingerprint=AB:CD" yields
     * "AB:CD". With no '=', indexOf gives -1, so the whole line is returned. No output or any
     * error gives null.
     */
    public static String getSAMLFingerPrint() {
        String productHome = System.getProperty("server.home");
        String opensslExe = productHome + File.separator + SSOSAMLConstants.OPENSSL_EXE_PATH;
        String rsaCert = productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_CERT;
        
        try {
            String line = null;
            // The argument array goes to openssl directly with no shell; only stdout is read.
            Process p = new ProcessBuilder(opensslExe, "x509","-noout","-in",rsaCert ,"-fingerprint").start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String message = null;
            while ((line = in.readLine()) != null) {
                message = line;
            }
            in.close();
            if(message == null) {
                return null;
            }
            return message.substring(message.indexOf('=') + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static Boolean isSSOModuleEnabled(String providerName) {
        return IAMAppHandler.isSSOModuleEnabled(providerName);
    }
    
    /**
     * Runs four openssl steps in order: a 2048-bit RSA PEM key, its public key in DER form, the
     * private key as unencrypted PKCS#8 DER, and a self-signed X.509 certificate valid for 365
     * days. Each step depends on the PEM key from the first.
     */
    public static String generateSAMLCertificates() {
        String result = "failure";
        String productHome = System.getProperty("server.home");
        try {
            String opensslExe = productHome + File.separator + SSOSAMLConstants.OPENSSL_EXE_PATH;
            String pemFile = productHome + File.separator + SSOSAMLConstants.SAML_PRIVATE_CERT;
            boolean isCertGenerated = false;
            LOGGER.log(Level.INFO, opensslExe);
            //generate RSAprivkey
            isCertGenerated = CommonUtil.processCmd(new String[]{opensslExe,"genrsa", "-out", pemFile, "2048"});

            //generate samlpublic.key
            isCertGenerated = isCertGenerated && CommonUtil.processCmd(new String[]{opensslExe,"rsa", "-in", pemFile,"-pubout", "-outform", "DER", "-out",
                    productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_KEY});

            //generate samlprivate.key
            isCertGenerated = isCertGenerated && CommonUtil.processCmd(new String[]{opensslExe,"pkcs8","-topk8","-inform","PEM","-outform","DER","-in",pemFile,
                                                            "-out",productHome + File.separator + SSOSAMLConstants.SAML_PRIVATE_KEY,"-nocrypt"});

            //generate rsacert.pem
            isCertGenerated = isCertGenerated && CommonUtil.processCmd(new String[]{opensslExe,"req","-new","-x509","-key",
                     pemFile , "-out", productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_CERT, "-config",productHome + File.separator + SSOSAMLConstants.OPENSSL_CNF_PATH, 
                     "-days", "365", "-subj", "\"/CN=ADSelfServicePlus /OU=SSO /O=ExampleCorp /L=Exampleville /ST=TN /C=IN\""});

            // The result stays "failure" unless all four commands succeed, and also when an
            // exception is thrown.
            if (isCertGenerated) {
                result = "success";
                LOGGER.log(Level.INFO, "SAMLPrivate key, Public key and Public certificates have been generated successfully");
            }
        } catch(Exception e) {
            LOGGER.log(Level.INFO, e.getMessage() + " occured at generateSAMLCertificates");
        }
        return result;
    }
    
     /**
     * Instantiate the provider specific SAMLValidation class
     * @param provider
     * @return SSOSAMLValidator object 
     */
    public static SSOSAMLValidator getProviderSAMLValidator(String provider) throws Exception {
        // Looks up the provider's configured validator class name under SAML_VALIDATOR.
        // newInstance needs a public no-argument constructor, and lookup or instantiation errors
        // propagate to the caller.
        String providerClass = IAMAppHandler.getClassLocation(provider, "SAML_VALIDATOR");
        Class classToInvoke = Class.forName(providerClass);
        return (SSOSAMLValidator)classToInvoke.newInstance();
    }
    
    /**
     * Resolves the validator from ProviderName and sets its product home before asking it for the
     * response text. getString throws if ProviderName or AssertionConsumerServiceURL is missing. A
     * request that fails to parse reaches the validator as a null Document.
     */
    public static JSONObject getSAMLResponse(String samlRequest, JSONObject properties) throws Exception {
        JSONObject resultResponse = null;
        Document samlReqDoc = getStringAsDocument(samlRequest);
        SSOSAMLValidator samlAuth = getProviderSAMLValidator(properties.getString(SSOSAMLConstants.PROVIDER_NAME));
        samlAuth.setProductHome(System.getProperty("server.home"));
        String samlResponse = samlAuth.getSAMLResponse(samlReqDoc, properties);
        resultResponse = new JSONObject();
        resultResponse.put("PROVIDER_NAME", properties.getString(SSOSAMLConstants.PROVIDER_NAME));
        resultResponse.put("SAML_RESPONSE", samlResponse);
        resultResponse.put("SERVICE_URL", properties.getString(SSOSAMLConstants.CONSUMER_SERVICE_URL));

        return resultResponse;
    }
    
    public static boolean isSSOModuleEnabledForPolicy(Long policyId, String providerName) {
        return IAMAppHandler.isSSOModuleEnabledForPolicy(policyId, providerName);
    }
    
    /**
     * Builds the three SSO endpoints by appending fixed paths to accessURL; a base of X gives
     * X/iamapps/ssologin. The fingerprint attribute is null when openssl produced no output.
     */
    public static void fillSAMLDetails(HttpServletRequest request, String accessURL) {
        request.setAttribute("SAML_FINGERPRINT", getSAMLFingerPrint());
        request.setAttribute("LOGIN_URL", accessURL + "/iamapps/ssologin");
        request.setAttribute("LOGOUT_URL", accessURL + "/iamapps/ssologout");
        request.setAttribute("ERROR_URL", accessURL + "/iamapps/ssohelp");
    }
    
    /**
     * Counts how many entries of IAMAppHandler.ssoApps have their SSO module enabled; zero when
     * none are.
     */
    public static int getSSOCount() {
        int count = 0;
        for (int i = 0; i < IAMAppHandler.ssoApps.length; i++) {
            if(isSSOModuleEnabled(IAMAppHandler.ssoApps[i])) {
                count ++;
            }
        }
        return count;
    }
}
