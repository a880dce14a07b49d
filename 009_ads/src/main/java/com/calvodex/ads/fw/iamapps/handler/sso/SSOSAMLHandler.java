/*
 * Provides SAML single sign-on support on the server side. It decodes and parses incoming SAML
 * AuthnRequests (Base64, then raw DEFLATE when present), works out which configured application
 * sent them, and decides whether a servlet request should be forwarded to the SAML authenticator.
 * It also creates RSA key pairs with self-signed X.509 certificates for SHA-1 and SHA-256 signing,
 * reports their fingerprints and expiry, backs them up before regeneration, and ships them to
 * other cluster nodes as maps of path to bytes. Shared state lives in files under the server.home
 * and server.dir system properties and in servlet request and session attributes such as
 * SAML_RESPONSE, RELAY_STATE and SERVICE_URL.
 */
package com.calvodex.ads.fw.iamapps.handler.sso;

import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SSOSAMLValidator;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.jgroups.Address;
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

public class SSOSAMLHandler {
	
	/**
	 * Named logger shared by every method here; the cluster methods at the end look it up again by
	 * the same name.
	 */
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	
	/**
	 * Reads the whole file as UTF-8 in 8 KB chunks. The loop stops when read returns -1 at end of
	 * file. IOException propagates to the caller, and the reader is closed in finally either way.
	 * Closing a StringWriter has no effect on toString, so the text is still returned.
	 */
	public static String getFileAsString(File file) throws IOException {
        StringWriter content = new StringWriter();
        int readCount = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            char[] buf = new char[8192];
            while ((readCount = reader.read(buf)) > 0) {
                content.write(buf, 0, readCount);
            }
        }
        finally {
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
	 * Builds a namespace-aware DOM from the string, which SAML needs to match the assertion
	 * namespace later. Any parse or configuration failure is logged and null is returned, so
	 * callers such as getProviderName hit an exception on the null document, which their own catch
	 * block handles.
	 */
	public static Document getStringAsDocument(String samlString) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Reject DOCTYPE declarations so external entities are never resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The string is turned into bytes with the platform default charset before parsing.
            Document samlDocument = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(samlString.getBytes()));
            return samlDocument;
        }
        catch (SAXException ex) {
          LOGGER.log(Level.SEVERE, null, ex);
        }
        catch (IOException ex) {
          LOGGER.log(Level.SEVERE, null, ex);
        }
        catch (ParserConfigurationException ex) {
          LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }
	
	/**
	 * Undoes the SAML redirect encoding: Base64 first, then raw DEFLATE with nowrap set to true,
	 * meaning no zlib header or checksum is expected. If the bytes are not deflate data, the
	 * DataFormatException branch returns the plain Base64-decoded text, as sent by a POST binding.
	 * Any other failure is rethrown unchecked, so callers' general catch blocks see it.
	 */
	public static String decode(String encodedString) {
		try {
			byte[] decoded = base64Decode(encodedString);
			try {
				Inflater inf = new Inflater(true);
				inf.setInput(decoded);
				// A single inflate call writes at most 2048 bytes into this buffer, and
				// resultLength is the count actually written, which bounds the string built below.
				byte message[] = new byte[2048];
				int resultLength = inf.inflate(message);
				// Releases the native zlib state held by the Inflater before the result is built.
				inf.end();
				return new String(message, 0 , resultLength , "UTF-8");
			}
			catch (DataFormatException dfe) {
				LOGGER.log(Level.WARNING, "The SAMLRequest was not deflated. Hence returning the Base64Decoded string.");
				// Built with the platform default charset, unlike the UTF-8 used for inflated
				// data.
				return new String(decoded);
			}
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Decodes with commons-codec. Any exception is logged at WARNING and null is returned instead
	 * of being thrown.
	 */
	public static byte[] base64Decode(String encodedString) {
		byte[] decodedString = null;
		try {
			decodedString = Base64.decodeBase64(encodedString);
		}
		catch (Exception ex) {
			  LOGGER.log(Level.WARNING,  null, ex);
		}
		return decodedString;
	}
	
	/**
	 * Encodes the platform-default-charset bytes of the text. A null argument throws inside the
	 * try, so the method logs it and returns null.
	 */
	public static String base64Encode(String content) {
		String encodedString = null;
		try {
			encodedString = Base64.encodeBase64String(content.getBytes());
		}
		catch (Exception ex) {
			  LOGGER.log(Level.WARNING,  null, ex);
		}
		return encodedString;
	}
	
	/**
	 * Turns a decoded AuthnRequest XML string into a JSON object with the keys Audience (the
	 * Issuer value), AssertionConsumerServiceURL and ID. OpenSAML is bootstrapped on every call
	 * because its unmarshaller factory is empty until then. The root element is unmarshalled and
	 * cast to AuthnRequest, so a different SAML root type throws. Every exception is logged, and
	 * whatever keys were already put are returned, possibly none.
	 */
	public static JSONObject parseAuthnRequest(String samlRequest, HttpServletRequest request, String providerName, String configId) {
	    JSONObject issuerProps = new JSONObject();
	    try {
			DefaultBootstrap.bootstrap();
			String acs_Url = null;
			String requestId = null;
			String audienceRestriction = null;
			ByteArrayInputStream is = new ByteArrayInputStream(samlRequest.getBytes());
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			// Reject DOCTYPE declarations so external entities are never resolved
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder;
			docBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.parse(is);
			Element element = document.getDocumentElement();
			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
			XMLObject responseXmlObj = unmarshaller.unmarshall(element);
			AuthnRequest samlRequestObject = (AuthnRequest) responseXmlObj;
			requestId = samlRequestObject.getID();
			acs_Url = samlRequestObject.getAssertionConsumerServiceURL();
			RequestAbstractType reqAbstType = (RequestAbstractType) responseXmlObj;
			// getIssuer returns null when the request has no Issuer element; the resulting
			// exception ends parsing here and leaves the object empty.
			audienceRestriction = reqAbstType.getIssuer().getValue();
			
			if (audienceRestriction != null && !(audienceRestriction.equals(""))) {
				issuerProps.put("Audience", audienceRestriction);
			}
			
			String configuredAcsUrl = IAMAppHandler.getACSUrl(providerName, configId);
			if (acs_Url == null || acs_Url.equals("")) {
				acs_Url = configuredAcsUrl;
			} else if (configuredAcsUrl != null && !configuredAcsUrl.equals("")
					&& !acs_Url.replaceAll(",", "").equals(configuredAcsUrl.replaceAll(",", ""))) {
				LOGGER.log(Level.WARNING, "AssertionConsumerServiceURL in AuthnRequest does not match the configured ACS URL : " + acs_Url);
				acs_Url = configuredAcsUrl;
			}
		
			// Commas are removed from whichever URL was chosen. If both the request and the
			// configuration gave none, acs_Url is null here, the call throws, and only Audience
			// may have been stored.
			acs_Url = acs_Url.replaceAll(",", "");
			// Side effect the caller relies on: SERVICE_URL is exposed as a request attribute, not
			// only in the returned JSON.
			request.setAttribute("SERVICE_URL", acs_Url);
		
			issuerProps.put("AssertionConsumerServiceURL", acs_Url);
			issuerProps.put("ID", requestId);
			LOGGER.log(Level.INFO,  "Audience_restriction : " + audienceRestriction + " Consumer_service : " + acs_Url);		
	    } catch (Exception e) {
	    	LOGGER.log(Level.WARNING,  "Exception occured while parsing AuthnRequest "+e.getMessage());
	    }
		return issuerProps;
	}
	
	/**
	 * Resolves certFile against server.home, loads it as an X.509 certificate and hashes its DER
	 * encoding with the named digest, such as SHA-1 or SHA-256. The hex is upper case and is then
	 * colon-separated. A missing file, bad certificate or unknown algorithm prints the stack trace
	 * and returns null.
	 */
	public static String getSAMLFingerPrint(String certFile, String shaMethod) {
		String productHome = System.getProperty("server.home");
		String rsaCert = productHome + File.separator + certFile;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(rsaCert);
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(fis);
			MessageDigest md = MessageDigest.getInstance(shaMethod);
			byte[] der = cert.getEncoded();
			md.update(der);
			byte[] digest = md.digest();
			String fingerPrint = DatatypeConverter.printHexBinary(digest);
			fingerPrint = getFormattedFingerPrint(fingerPrint);
			fis.close();
			return fingerPrint;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Inserts a colon after every two hex characters: "AB12CD" becomes "AB:12:CD". For odd-length
	 * input the last substring throws and the text built so far is returned, so "AB1" yields "AB".
	 * Empty or null input returns the empty string.
	 */
	public static String getFormattedFingerPrint(String fingerPrint) {
		String formattedFingerPrint ="";
		try {
			formattedFingerPrint= fingerPrint.substring(0,2);
			for(int i=2;i<fingerPrint.length();i+=2) {
				formattedFingerPrint= formattedFingerPrint+":"+fingerPrint.substring(i,i+2);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return formattedFingerPrint;
	}
	
	/**
	 * A null configId returns false without a lookup; getSSOCount and isValidToSAMLLogin pass
	 * lookup results here that may be null.
	 */
	public static Boolean isSSOModuleEnabled(String configId) {
	  if(configId == null){
	    return false;
	  }
	  return IAMAppHandler.isSSOModuleEnabled(configId);
	}
	
	/**
	 * Ensures both signing key sets exist under server.home. A node in a cluster whose primary is
	 * not active returns "cluster_admin_check_fail" and touches no files. Otherwise each set is
	 * generated only when its private key file is missing, so an existing private key keeps its
	 * public key and certificate unchanged. Afterwards, on an active cluster, the files are pushed
	 * to all nodes even when nothing was regenerated. The result is "success" or, on any
	 * exception, "failure".
	 */
	public static String generateSAMLCertificates() {
		String result = "success";
		String productHome = System.getProperty("server.home");
		FileOutputStream keyfos = null;
		try {
			if (ClusterUtil.isClusteringEnabled() && !ClusterUtil.isPrimaryNodeActive()) {
			  result = "cluster_admin_check_fail";
			} else {
            	 String pemFile = productHome + File.separator + SSOSAMLConstants.SAML_PRIVATE_CERT;
             	 LOGGER.log(Level.INFO,"Checking for SAML SSO Certificates, if not it will be generated...");
             	 boolean isCertGenerated = false;
             	 // Five entries per certificate: key size, signature algorithm, private key, public key, public cert
             	 String[] certDetails = {"1024", "SHA1withRSA", SSOSAMLConstants.SAML_PRIVATE_KEY, SSOSAMLConstants.SAML_PUBLIC_KEY, SSOSAMLConstants.SAML_PUBLIC_CERT, "2048", "SHA256withRSA", SSOSAMLConstants.SAML_PRIVATE_KEY256, SSOSAMLConstants.SAML_PUBLIC_KEY256, SSOSAMLConstants.SAML_PUBLIC_CERT256};
             	 File samlPrivateKey = null;
             	 // Each pass reads one five-entry block: i=0 uses indexes 0 to 4 (1024-bit,
             	 // SHA1withRSA); i=1 uses 5 to 9, so i*5+2 is 7, the 256 private key name.
             	 for (int i=0;i<2;i++) {
             		samlPrivateKey = new File(System.getProperty("server.home") + File.separator + certDetails[i*5 + 2]);
	         		if (!samlPrivateKey.exists()) {						
							// The certificate below is signed through the "BC" provider name,
							// which needs BouncyCastle registered. Security.addProvider returns -1
							// without adding when a provider of that name is already installed, so
							// repeat passes do not stack providers.
							Security.addProvider(new BouncyCastleProvider());
							KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
							keyGen.initialize(Integer.parseInt(certDetails[i*5 + 0]));
							KeyPair key = keyGen.generateKeyPair();
							RSAPrivateKey privateKey = (RSAPrivateKey) key.getPrivate();
							RSAPublicKey publickKey = (RSAPublicKey) key.getPublic();
							// getEncoded gives the PKCS#8 DER form of the private key and, for the
							// public key below, the X.509 SubjectPublicKeyInfo DER form; both are
							// written raw, not as PEM.
							byte[] privKey = privateKey.getEncoded();
							keyfos = new FileOutputStream(productHome + File.separator + certDetails[i*5 + 2]);
							keyfos.write(privKey);
							keyfos.close();
							byte[] pubKey = publickKey.getEncoded();
							keyfos = new FileOutputStream(productHome + File.separator + certDetails[i*5 + 3]);
							keyfos.write(pubKey);
							keyfos.close();
							X509V3CertificateGenerator x509Cert = getX509Cert(publickKey,(certDetails[i*5 + 1]));
							X509Certificate[] cert = new X509Certificate[1];
							// Signed with the new pair's own private key, so the certificate is
							// self-signed; issuer and subject are the same name from getX509Cert.
							cert[0] =  x509Cert.generate(privateKey, "BC");
							String rsaCert = productHome+File.separator+certDetails[i*5 + 4];
							// Only the certificate is written in PEM text form; getSAMLFingerPrint
							// later reads this file with CertificateFactory.
							PEMWriter pemWriter = new PEMWriter(new FileWriter(rsaCert));
							pemWriter.writeObject(cert[0]);
							pemWriter.close();	
							LOGGER.log(Level.INFO,"SAMLPrivate key, Public key and Public certificates have been generated successfully for "+certDetails[i*5 + 1]);
		         		} else {
		         			LOGGER.log(Level.INFO,"SAML Certificates are already generated for SSO with " +certDetails[i*5 + 1]);
		         		}
         		}		
			if (ClusterUtil.isClusteringEnabledAndActive()) {
               // A null address list is passed on to ClusterManager as the target list.
               updateSAMLCertificatesInCluster(null);
            }
         }
		} catch (Exception e) {
			result = "failure";
	   	    LOGGER.log(Level.INFO, e.getMessage()+" occured at generateSAMLCertificates");
		} finally {
			try {
				keyfos.close();
			} catch (Exception e) {
			   LOGGER.log(Level.INFO, e.getMessage()+" occured at generateSAMLCertificates");
			}
	    }
		return result;
	}
	
	/**
	 * Prepares an X.509 v3 generator for a self-signed certificate. Name parts come from the
	 * product's SAML certificate settings, with defaults for any missing key, and are laid out in
	 * the order CN, OU, O, L, ST, C for both issuer and subject. On an exception it is logged and
	 * the generator is returned with whatever was set so far, so the generate call in the caller
	 * fails instead.
	 */
	public static X509V3CertificateGenerator getX509Cert(RSAPublicKey publickKey, String rsaShaAlgorithm){
	    X509V3CertificateGenerator x509Cert = new X509V3CertificateGenerator();
	    try {
             ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
             JSONObject certDetails = dataProvider.getSAMLCertConfigDetails();
             Hashtable attrs = new Hashtable();
             Vector ordering = new Vector();
             ordering.add(X509Name.CN);
             ordering.add(X509Name.OU);
             ordering.add(X509Name.O);
             ordering.add(X509Name.L);
             ordering.add(X509Name.ST);
             ordering.add(X509Name.C);
             
             attrs.put(X509Name.CN, certDetails.optString("CN", CommonUtil.getProductTagName()));
             attrs.put(X509Name.OU, certDetails.optString("ORGANIZATIONALUNIT", "samlsso"));
             attrs.put(X509Name.O, certDetails.optString("ORGANIZATION", "ExampleOrg"));
             attrs.put(X509Name.L, certDetails.optString("CITY", "Chennai"));
             attrs.put(X509Name.ST, certDetails.optString("STATE", "TN"));
             attrs.put(X509Name.C, certDetails.optString("COUNTRYCODE", "IN"));
             
             X509Name issuerDN = new X509Name(ordering, attrs);
             X509Name subjectDN = new X509Name(ordering, attrs);
             Date validFrom = new Date();
             // Backdates the start by 10 * 60 * 1000 = 600000 ms, ten minutes, so a relying party
             // whose clock runs slightly behind still treats the certificate as valid.
             validFrom.setTime(validFrom.getTime() - (10 * 60 * 1000));
             Calendar cal = Calendar.getInstance();
             // End date is now plus VALIDITY years, one year when the setting is absent.
             cal.add(Calendar.YEAR, certDetails.optInt("VALIDITY", 1));
             Date validTo = new Date();
             validTo.setTime(cal.getTime().getTime());
             x509Cert.setSignatureAlgorithm(rsaShaAlgorithm);
             x509Cert.setIssuerDN(issuerDN);
             x509Cert.setSubjectDN(subjectDN);
             x509Cert.setPublicKey(publickKey);
             x509Cert.setNotBefore(validFrom);
             x509Cert.setNotAfter(validTo);
        
             // 128 random bits give a non-negative serial number, which X.509 requires to be
             // positive.
             x509Cert.setSerialNumber(new BigInteger(128, new Random()));			 
         } catch (Exception e) {
             LOGGER.log(Level.INFO, "Exception : " +e.getMessage());
         }
	    return x509Cert;
	}
	
	/**
	 * Writes a default CSV mapping SAML attribute names to directory attributes (mail, givenName,
	 * sn) under server.home/webapps/adssp/html, only when the file does not exist. An existing
	 * file is left untouched and "failure" is returned, since result changes only after a write.
	 */
	public static String generateSAMLResponseAttrib() {
		    String result = "failure";
		    String productHome = System.getProperty("server.home");
		    try {
			 	boolean isCSVGenerated = false;
			 	File samlResponseAttrib = new File(System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adssp" + File.separator +  "html" + File.separator + "samlResponseAttrib.csv");
			 	if (!samlResponseAttrib.exists()) {
				    PrintWriter pw = new PrintWriter(samlResponseAttrib);
				    pw.write("saml_attribute,ad_attribute\n");
				    pw.write("Email,mail\n");
				    pw.write("FirstName,givenName\n");
				    pw.write("LastName,sn\n");
				    pw.close();
					result = "success";
					LOGGER.log(Level.INFO,"SAMLResponseAttrib.csv generated successfully");
			 	} else {
			 		 LOGGER.log(Level.INFO,"SAMLResponseAttrib.csv already generated");
			 	}
			 } catch (Exception e) {
			   LOGGER.log(Level.INFO, e.getMessage()+" occured at generateSAMLResponseAttrib");
			}
			return result;
	}
	
	/**
	 * Forces fresh key sets: moving the old files away makes every private key missing, so
	 * generateSAMLCertificates recreates both sets. The backup is skipped under the same
	 * non-primary cluster condition that makes generation refuse. A "success" status is stored
	 * under sSTATUS, any other status under eSTATUS; an exception yields an empty object.
	 */
	public static JSONObject generateNewCertificate() {
		JSONObject result = new JSONObject();
		try {
			if (!(ClusterUtil.isClusteringEnabled() && !ClusterUtil.isPrimaryNodeActive())) {
				backupSAMLCertficates();
			}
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
	
	/**
	 * Moves the six key and certificate files from server.home into server.home/backupcert,
	 * creating that folder when needed.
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
                     	// Deleting after the rename means the original is gone whether or not the
                     	// move succeeded, which generateNewCertificate and updateSAMLCerts need
                     	// before rewriting.
                     	certFile.delete();
		}
	}
	
	/**
	 * Loads the validator class named by the provider's SAML_VALIDATOR entry and creates it
	 * through its no-argument constructor. Class loading, instantiation or cast failures propagate
	 * to the caller.
	 */
	public static SSOSAMLValidator getProviderSAMLValidator(String provider) throws Exception{
		String providerClass =  IAMAppHandler.getClassLocation(provider,"SAML_VALIDATOR");
		Class classToInvoke = Class.forName(providerClass);
		return (SSOSAMLValidator) classToInvoke.newInstance();
	}
	
	/**
	 * Asks the provider's validator to build the SAML response from the properties, as filled by
	 * parseAuthnRequest or getSAMLProps. A null response is treated as an expired signing
	 * certificate and surfaces as CertificateExpiredException. Other failures print a stack trace
	 * and return null. SERVICE_URL is copied from AssertionConsumerServiceURL.
	 */
	public static JSONObject getSAMLResponse(JSONObject properties) throws CertificateExpiredException, Exception {
		JSONObject resultResponse = null;
		try {
			SSOSAMLValidator samlAuth = getProviderSAMLValidator(properties.optString("ProviderName",null));
			samlAuth.setProductHome(System.getProperty("server.home"));
			String samlResponse = samlAuth.getSAMLResponse(properties);
			if (samlResponse == null) {
				  throw new CertificateExpiredException("Expired certificate");
			}
			resultResponse = new JSONObject();
			resultResponse.put("ProviderName", properties.optString("ProviderName", null));
			resultResponse.put("SAML_RESPONSE", samlResponse);
			resultResponse.put("SERVICE_URL", properties.optString("AssertionConsumerServiceURL", null));
		} catch (CertificateExpiredException ce) {
			throw new CertificateExpiredException("Expired Certificate");
		} catch(Exception e) {
		    e.printStackTrace();
		}
		return resultResponse;
	}
	
	public static boolean isSSOModuleEnabledForPolicy(Long policyId, String configId) {
		return IAMAppHandler.isSSOModuleEnabledForPolicy(policyId, configId);
	}
	
	public static String getAppConfigId(String providerName, String configIdentifier) {
		return IAMAppHandler.getAppConfigId(providerName, configIdentifier);
	}
	
	/**
	 * Same lookup with no configuration identifier.
	 */
	public static String getAppConfigId(String providerName) {
		return IAMAppHandler.getAppConfigId(providerName,null);
	}
	
	
	public static void fillSAMLDetails(HttpServletRequest request, String accessURL) {
	    if (accessURL.contains(":80")) {
		    accessURL = accessURL.replaceAll(":80(?![0-9])", "");
	    } else if (accessURL.contains(":443")) {
		    accessURL = accessURL.replaceAll(":443(?![0-9])", "");			
	    } 
	    accessURL = accessURL.toLowerCase();
		request.setAttribute("LOGIN_URL", accessURL + "/iamapps/ssologin");
		request.setAttribute("LOGOUT_URL", accessURL + "/iamapps/ssologout");
		request.setAttribute("ERROR_URL", accessURL + "/iamapps/ssohelp");
		request.setAttribute("CHANGE_PASSWORD_URL", accessURL + "/accounts/Reset");
		// getCertificateExpiry may generate the certificates as a side effect when the private key
		// file is absent.
		request.setAttribute("CERT_EXPIRY", getCertificateExpiry());
		request.setAttribute("IS_SSO_ENABLED",isSSOConfigured());
		request.setAttribute("SAML_FINGERPRINT",getSAMLFingerPrint(SSOSAMLConstants.SAML_PUBLIC_CERT, "SHA-1"));
		request.setAttribute("SAML_FINGERPRINT256",getSAMLFingerPrint(SSOSAMLConstants.SAML_PUBLIC_CERT256, "SHA-256"));
	}
	
	/**
	 * Counts SSO-enabled configurations, not applications: each key of an app's host JSON is a
	 * configId checked separately. Apps whose host details are null add nothing.
	 */
	public static int getSSOCount(){
		int count = 0;
		String []ssoApps = IAMAppHandler.getListOfSSOApps();
		for(int i=0; i < ssoApps.length; i++) {
			long appId =  IAMAppHandler.getProviderId(ssoApps[i]);
			String configId = null;
			JSONObject hostDetails = IAMAppHandler.getHosts(appId);
			if(hostDetails != null ) {
				for(Iterator hostIterator = hostDetails.keys();hostIterator.hasNext();) {
					configId = (String)hostIterator.next();
		 			if(isSSOModuleEnabled(configId)){
		 				count++;
		 			}
				}
			}
		}  
		return count;
	}
	
	public static boolean isSSOConfigured() {
		return IAMAppHandler.isSSOConfigured();
	}
	
	/**
	 * Takes the still-encoded SAMLRequest, decodes and parses it, and picks an issuer string: the
	 * ProviderName attribute, else the Issuer element, else the AssertionConsumerServiceURL
	 * attribute. The chosen string is mapped to a known provider key in lower case. Any failure,
	 * including a null document from getStringAsDocument, is logged and yields the value held so
	 * far, possibly the raw attribute or null.
	 */
	public static String getProviderName (String encodedSamlRequest) {
		String providerName = null;
		try {
			 String decodedSAMLRequest = decode(encodedSamlRequest);
			 Document samlReqDoc = getStringAsDocument(decodedSAMLRequest);
			 Element element = samlReqDoc.getDocumentElement();
			 providerName = element.getAttribute("ProviderName");
			 String samlIssuer = null;
			 String productURL = CommonUtil.getProductURL(CommonUtil.getProductName());
			 
			 //Use the ProviderName attribute when it is a single token
			 if(providerName != null && !providerName.equals("") && !providerName.contains(" ")) {
				  samlIssuer = providerName;
			   } else {
				//Otherwise take the Issuer element of the SAMLRequest
					 try{
						// item(0) is null when there is no Issuer element, and the exception is
						// caught here so samlIssuer stays null and the ACS fallback applies.
						samlIssuer = element.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").item(0).getTextContent();
					 } catch(Exception e){
						LOGGER.log(Level.INFO, e.getMessage());
					 }
				}
			 //Fall back to the ACS URL when the issuer is missing, empty or points to this product
			 if(samlIssuer == null || samlIssuer.contains(productURL) || samlIssuer.equals("")) {
				 // A DOM getAttribute returns an empty string, not null, when the attribute is
				 // missing.
				 samlIssuer = element.getAttribute("AssertionConsumerServiceURL");
			 }
			 LOGGER.log(Level.INFO, "Issuer provider info :" +samlIssuer);
		     providerName = getSupportedProviderName(samlIssuer);
		     LOGGER.log(Level.INFO, "Issuer provider key found as:" +providerName);
		}catch(Exception e) {
		   LOGGER.log(Level.WARNING, "Issue in fetching get provider name " +e.getMessage());
		}
		return providerName;
	}
	
	/**
	 * Strips an http or https scheme and asks IAMAppHandler to match the rest against known
	 * providers, using a stack of separator patterns whose top is "-" (pushed last); the dot is
	 * escaped because it is a regex. A match is returned in lower case. A null issuer or any
	 * failure returns null.
	 */
	public static String getSupportedProviderName(String samlIssuer) {
		String providerName = null;
		try {
			samlIssuer =  samlIssuer.replace("https://", "");
			samlIssuer =  samlIssuer.replace("http://", "");
			Stack patternStack = new Stack();
			patternStack.push("\\.");
			patternStack.push(":");
			patternStack.push("-");
			String supportedProviderName = IAMAppHandler.getProviderName(samlIssuer,patternStack);
			if (supportedProviderName == null) {
				return null;
			}
			providerName = supportedProviderName ;
			providerName = providerName.toLowerCase();
			return providerName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Decides whether a request is a SAML login and fills samlSSOAttribs with the app,
	 * configuration and FORWARD_URL to use. A path naming an app is handled as SP- or
	 * IdP-initiated for that app. A path without an app falls back to finding the provider from
	 * the SAML message or RelayState. It returns false when nothing matches or on any exception.
	 */
	public static Boolean isValidToSAMLLogin(HttpServletRequest request, JSONObject samlSSOAttribs) throws Exception {
		try {
			String servletPath = request != null ? request.getServletPath().toString() : null;
			String contextPath = request != null ? request.getContextPath().toString() : null;
			if (servletPath != null && !servletPath.equals("")) {
				String uri = request.getRequestURI();
				// Example: context "/ctx", servlet "/saml" and URI "/ctx/saml/app1/cfg2" leave
				// "app1/cfg2", giving app "app1" and configuration "cfg2". A URI without that
				// prefix, such as "/ctx/saml", stays whole and splits into "", "ctx", "saml", so
				// the app name is empty.
				String iamAppLocatePath = uri.replace(contextPath + servletPath + "/", "");
				String[] iamAppPathLocation = iamAppLocatePath.split("/");
				String iamAppName = iamAppPathLocation[0];
				// A single path segment has no index 1; the exception is caught below and the
				// method returns false.
				String iamAppConfId = iamAppPathLocation[1];
				LOGGER.log(Level.INFO, "SAMLSSO Login for " + iamAppName + " of configuration " + iamAppConfId);
				if (iamAppName != null && !iamAppName.equals("")) {
					iamAppName = StrUtil.queryEscape(iamAppName);
					if (IAMAppHandler.isSSOConfiguredForApp(iamAppName, iamAppConfId)) {
						// SAMLRequest and RelayState are copied into the session here, so a
						// request carrying SAMLRequest passes the session check just below.
						setRequestAttribs(request);
						String mTCall = "idpInitiatedSSO";
						String samlRequest = request.getParameter("SAMLRequest") != null ? request.getParameter("SAMLRequest") : null;
						// SP-initiated when the app is not flagged for IdP-initiated login or a
						// SAMLRequest is present; otherwise the IdP-initiated call is kept.
						if (!isIDPInitiateSSO(iamAppName) || samlRequest != null) {
							mTCall = "spInitiatedSSO";
							if (request.getSession().getAttribute("SAML_RESPONSE") == null) {
								return false;
							}
							String decodedSAMLRequest = decode(samlRequest);
							if (decodedSAMLRequest == null || decodedSAMLRequest.equals("")) {
								return false;
							}
						}
						samlSSOAttribs.put("APP_NAME", iamAppName);
						samlSSOAttribs.put("CONFIG_IDENTIFIER", iamAppConfId);
						samlSSOAttribs.put("SAML_SSO_LOGIN", true);
						samlSSOAttribs.put("APP_CONFIG_ID", getAppConfigId(iamAppName, iamAppConfId));
						samlSSOAttribs.put("FORWARD_URL", "/SSOSAMLAuthenticator.cc?mTCall="+mTCall);
						return true;
					}
				} else if (iamAppName == null || iamAppName.equals("")) {
					// The SAML message comes from the request parameter first, else from the
					// session's SAML_RESPONSE; RelayState comes from the parameter, else a request
					// attribute.
					String samlRequest = request.getParameter("SAMLRequest") != null ? request.getParameter("SAMLRequest") : (request.getSession().getAttribute("SAML_RESPONSE") != null ? (String)request.getSession().getAttribute("SAML_RESPONSE") : null);
					String relayState = request.getParameter("RelayState") != null ? request.getParameter("RelayState") : (request.getAttribute("RelayState") != null ? (String)request.getAttribute("RelayState") : null);
					if ( samlRequest == null && relayState == null) {
						return false;
					}
					String decodedSAMLRequest = decode(samlRequest);
					if (decodedSAMLRequest == null || decodedSAMLRequest.equals("")) {
						return false;
					}
					String providerName = getProviderName(samlRequest);
					String appConfigId = getAppConfigId(providerName);
					if (!isSSOModuleEnabled(appConfigId)) {
						// When the message's provider has no enabled SSO module, the RelayState
						// value is tried as an issuer instead; failing both returns false.
						providerName = getSupportedProviderName(relayState);
						appConfigId = getAppConfigId(providerName);
						if (!isSSOModuleEnabled(appConfigId)) {
							return false;
						}
					}
					// Stored as an empty string rather than null so the RELAY_STATE key is always
					// present in samlSSOAttribs.
					if(relayState == null){
						relayState = "";
					}
					samlSSOAttribs.put("SAML_SSO_LOGIN", true);
					samlSSOAttribs.put("SAML_RESPONSE", samlRequest);
					samlSSOAttribs.put("RELAY_STATE", relayState);
					samlSSOAttribs.put("APP_NAME", providerName);
					samlSSOAttribs.put("APP_CONFIG_ID", appConfigId);
					samlSSOAttribs.put("FORWARD_URL", "/SSOSAMLAuthenticator.cc?mTCall=unspecified");
					return true;
				}
				// Reached only when an app was named but has no SSO configuration for that
				// configuration identifier.
				LOGGER.log(Level.INFO, "SAMLSSOLogin is not enable for this provider : " + iamAppName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the array as name pairs, request parameter then session attribute: SAMLRequest is
	 * stored as SAML_RESPONSE and RelayState as RELAY_STATE. Missing parameters leave any earlier
	 * session values in place.
	 */
	public static void setRequestAttribs(HttpServletRequest request) {
		String[] requestParams = {"SAMLRequest", "SAML_RESPONSE", "RelayState", "RELAY_STATE"};
		for (int i=0;i<requestParams.length;i+=2) {
			String requestKey = requestParams[i];
			String requestValue = request.getParameter(requestKey) != null ? request.getParameter(requestKey) : null;
			if (requestValue != null) {
				request.getSession().setAttribute(requestParams[i+1], requestValue);
			}
		}
	}

	/**
	 * parseBoolean is true only for "true" in any case; a null or other value, or a lookup
	 * exception, gives false.
	 */
	public static boolean isIDPInitiateSSO(String appName) {
		try {
			return Boolean.parseBoolean(IAMAppHandler.getAppProperty(appName, "IS_IDP_INITIATED_FLOW"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Serialises the UUID to 16 bytes, big-endian from the two longs, then reverses the first
	 * three fields (4, 2 and 2 bytes) into little-endian order while the last 8 stay big-endian.
	 * Example: 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 aa bb cc
	 * dd ee ff.
	 */
	public static byte[] asByteArray(UUID uuid) {
     long msb = uuid.getMostSignificantBits();
     long lsb = uuid.getLeastSignificantBits();
     byte[] buffer = new byte[16];

     for (int i = 0; i < 8; i++) {
       buffer[i] = (byte) (msb >>> 8 * (7 - i));
     }

     byte temp = buffer[0];
     buffer[0] = buffer[3];
     buffer[3] = temp;

     temp = buffer[1];
     buffer[1] = buffer[2];
     buffer[2] = temp;

     temp = buffer[4];
     buffer[4] = buffer[5];
     buffer[5] = temp;

     temp = buffer[6];
     buffer[6] = buffer[7];
     buffer[7] = temp;

     for (int i = 8; i < 16; i++) {
       // Here 7 - i is negative, but Java masks a long shift distance to its low six bits: i=8
       // gives -8, taken as 56, the top byte; i=15 gives -64, taken as 0, the bottom byte. So lsb
       // is written big-endian too.
       buffer[i] = (byte) (lsb >>> 8 * (7 - i));
     }

     return buffer;
 	}
 	
    /**
     * Builds the same Audience and AssertionConsumerServiceURL keys as parseAuthnRequest, but from
     * stored configuration rather than an incoming request, and with no ID. It also sets
     * SERVICE_URL. A null ACS_URL throws before anything is put, so an empty object is returned.
     */
    public static JSONObject getSAMLProps(HttpServletRequest request, String configId) {
		JSONObject issuerProps = new JSONObject();
		String acs_Url = null;
		String audienceRestriction = null;
	    try{
			DefaultBootstrap.bootstrap();
			acs_Url = IAMAppHandler.getConfigParamValue("ACS_URL", configId);
			acs_Url = acs_Url.replaceAll(",", "");
			request.setAttribute("SERVICE_URL", acs_Url);
			audienceRestriction = IAMAppHandler.getConfigParamValue("ENTITY_ID", configId);
			issuerProps.put("Audience", audienceRestriction);	
			issuerProps.put("AssertionConsumerServiceURL", acs_Url);
			LOGGER.log(Level.INFO,  "Audience_restriction : "+audienceRestriction+" Consumer_service : "+acs_Url);
	     }catch (Exception ex) {
			ex.printStackTrace();
		}
		return issuerProps;
	}
	
	
	/**
	 * Returns VALID_CERT, CERT_EXPIRED or CERT_NOT_FOUND for the SHA-1 signing certificate. When
	 * the private key file is absent it generates certificates and, after success, checks again by
	 * calling itself.
	 */
	public static String getCertificateExpiry() {
		String certStatus = "VALID_CERT";
		try {
				String productHome = System.getProperty("server.home");
				File privateKeyFile = new File(productHome + File.separator + SSOSAMLConstants.PRIVATE_KEY_PATH);
				if (privateKeyFile.exists()) {
					SSOSAMLValidatorImpl samlAuth = new SSOSAMLValidatorImpl();
					samlAuth.setProductHome(System.getProperty("server.home"));
					X509Certificate cert = SSOSAMLValidatorImpl.get509Cert("SHA1");
					if(cert == null){
						return "CERT_NOT_FOUND";
					}
					Date sysDate = new Date();
					Date certNotAfter = cert.getNotAfter();
					// Expired only once the current time is strictly after notAfter; the exact
					// expiry instant still counts as valid.
					if (sysDate.compareTo(certNotAfter) > 0) {
						certStatus = "CERT_EXPIRED";
					}
				} else {
					String result = SSOSAMLHandler.generateSAMLCertificates();
					certStatus = result.equals("success") ? getCertificateExpiry() : "CERT_NOT_FOUND";
				}
		} catch (Exception e) {
		    LOGGER.log(Level.INFO, "Exception while getting certificate expiry date : " + e.getMessage());
		}
		return certStatus;
    }
    
    /**
     * Copies the six SAML session attributes into a JSON object, but only when the session has
     * SAML_SSO_LOGIN set; otherwise the object is empty. org.json drops a key put with a null
     * value, so missing attributes are simply absent. Any exception returns null.
     */
    public static JSONObject setSAMLReqProps(HttpServletRequest request) {
		JSONObject samlProps = new JSONObject();
		try {
			String[] samlPropName = {"SAML_SSO_LOGIN", "FORWARD_URL", "SAML_RESPONSE", "RELAY_STATE", "APP_NAME", "CONFIG_IDENTIFIER"};
			if (request.getSession().getAttribute("SAML_SSO_LOGIN") != null) {
				for (int i=0;i<samlPropName.length;i++) {
					samlProps.put(samlPropName[i], request.getSession().getAttribute(samlPropName[i]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return samlProps;
	 }
	 
	 /**
	  * Reads the six key and certificate files under server.dir into memory and sends them to
	  * cluster members as an UPDATE_SAML_CERTS message. Keys start with the file separator so a
	  * receiver can append them to its own server.dir, as updateSAMLCerts does. A missing file
	  * aborts before anything is sent, and the failure is only logged.
	  */
	 public static void updateSAMLCertificatesInCluster(List<Address> addresses) {
	 	FileInputStream fis = null;
	 	File file = null;
	 	byte[] bytes = null;
	 	try {
	 		HashMap<String, byte[]> files = new HashMap<>();
	 		String[] certFiles = {SSOSAMLConstants.SAML_PUBLIC_KEY, SSOSAMLConstants.SAML_PRIVATE_KEY, SSOSAMLConstants.SAML_PUBLIC_CERT, SSOSAMLConstants.SAML_PUBLIC_KEY256, SSOSAMLConstants.SAML_PRIVATE_KEY256, SSOSAMLConstants.SAML_PUBLIC_CERT256};
			for(int i = 0; i < certFiles.length; i++){
		 		file = new File(System.getProperty("server.dir") + File.separator + certFiles[i]);
		 		fis = new FileInputStream(file);
	 			// available() is used as the full size, and a single read fills the array for
	 			// these small local files.
	 			bytes = new byte[fis.available()];
	 			fis.read(bytes);
	 			files.put(File.separator + certFiles[i], bytes);
	 			fis.close();
	 		}	 
			HashMap<String, Object> data = new HashMap<>();
			data.put("OPERATION", "UPDATE_SAML_CERTS");
			data.put("FILES", files);
			ClusterManager.getInstance().sendMessage(data, addresses, -1L);
	 	} catch (Exception e) {
	 		Logger.getLogger("ADSLogger").log(Level.INFO, "", e);
	 	} finally {
	 		CommonUtil.closeSilently(fis);
	 	}
	 }
	 
	/**
	 * Receiving side of the cluster update: moves the current files into backupcert, then writes
	 * each received byte array to server.dir plus its key, for example a key of "/" plus a
	 * certificate name. Failures are logged and not rethrown.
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
}
