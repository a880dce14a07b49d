package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLConstants;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * Helpers of the SAML identity provider authentication: message decoding and the keys used to
 * check and decrypt what the identity provider sends.
 */
public class SAMLIDPUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * Base64-decodes a SAML message or RelayState and inflates it when it was deflated (redirect
	 * binding); a message that is not deflated (POST binding) is returned as decoded.
	 */
	public static String decode(String encodedString) {
		byte[] decoded = Base64.decodeBase64(encodedString);
		Inflater inflater = new Inflater(true);
		try {
			inflater.setInput(decoded);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[1024];
			while (!inflater.finished()) {
				int length = inflater.inflate(buffer);
				if (length == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("Incomplete deflated data");
				}
				outputStream.write(buffer, 0, length);
			}
			return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
		} catch (DataFormatException e) {
			LOGGER.log(Level.FINE, "SAML message is not deflated, returning the Base64 decoded string");
			return new String(decoded, StandardCharsets.UTF_8);
		} finally {
			inflater.end();
		}
	}

	/**
	 * RSA private key from a Base64 PKCS#8 key, such as the body of a PEM private key.
	 */
	public static PrivateKey getPrivateKey(String privateKeyString) throws Exception {
		byte[] keyBytes = Base64.decodeBase64(privateKeyString);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
	}

	/**
	 * RSA public key from its X.509 encoded form.
	 */
	public static PublicKey getPublicKey(byte[] encodedKey) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
	}

	/**
	 * Base64 body of a PEM file of the self signed keys, the path being relative to server.home;
	 * the BEGIN/END lines and line breaks are dropped.
	 */
	public static String getSelfSignedKeyFromFile(String relativePath) throws Exception {
		File file = new File(System.getProperty("server.home") + File.separator + relativePath);
		String pem = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
		return pem.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
	}

	/**
	 * XML signature algorithm URI of a configured signature algorithm (SHA1 or SHA256, as the SAML
	 * configuration stores it); any other value is returned as it is.
	 */
	public static String getSigAlgStr(String sigAlg) {
		if ("SHA256".equalsIgnoreCase(sigAlg)) {
			return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		} else if ("SHA1".equalsIgnoreCase(sigAlg)) {
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}
		return sigAlg;
	}

	/**
	 * Moves the SP signing certificates aside and generates new ones; throws when the generation
	 * fails.
	 */
	public static void generateNewCertificate() throws Exception {
		JSONObject result = SSOSAMLHandler.generateNewCertificate();
		if (!result.has("sSTATUS")) {
			throw new Exception("SAML signing certificate generation failed: " + result);
		}
	}

	/**
	 * Generates the self signed SP encryption certificate (SP_SAML_ENC_PUB_PEM) and its PKCS#8
	 * private key (SP_SAML_ENC_PRIV_PEM) with the bundled openssl, when the certificate is
	 * missing. Returns whether both files are there afterwards.
	 */
	public static boolean generateSPEncCertificate() {
		String productHome = System.getProperty("server.home");
		File publicCert = new File(productHome + File.separator + SSOSAMLConstants.SP_SAML_ENC_PUB_PEM);
		File privateKey = new File(productHome + File.separator + SSOSAMLConstants.SP_SAML_ENC_PRIV_PEM);
		if (!publicCert.exists()) {
			String opensslExe = productHome + File.separator + SSOSAMLConstants.OPENSSL_EXE_PATH;
			boolean isGenerated = CommonUtil.processCmd(new String[]{opensslExe, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-keyout", privateKey.getPath(), "-out", publicCert.getPath(), "-config", productHome + File.separator + SSOSAMLConstants.OPENSSL_CNF_PATH, "-days", "365", "-subj", "/CN=" + CommonUtil.getProductName() + "/OU=SSO"});
			LOGGER.log(Level.INFO, "SAML SP encryption certificate generated : " + isGenerated);
		}
		return publicCert.exists() && privateKey.exists();
	}

	/**
	 * Moves the SP encryption certificate and key into the backupcert folder and generates new
	 * ones; throws when the generation fails.
	 */
	public static void generateNewSPEncCertificate() throws Exception {
		String productHome = System.getProperty("server.home");
		File backupDir = new File(productHome + File.separator + "backupcert");
		if (!backupDir.exists() && !backupDir.mkdir()) {
			LOGGER.log(Level.INFO, "Creating new folder fails ");
		}
		for (String certFile : new String[]{SSOSAMLConstants.SP_SAML_ENC_PUB_PEM, SSOSAMLConstants.SP_SAML_ENC_PRIV_PEM}) {
			File file = new File(productHome + File.separator + certFile);
			if (file.exists() && !file.renameTo(new File(backupDir, file.getName()))) {
				LOGGER.log(Level.INFO, "Moving certificate file fails " + file.getName());
				file.delete();
			}
		}
		if (!generateSPEncCertificate()) {
			throw new Exception("SAML SP encryption certificate generation failed");
		}
	}

	/**
	 * Puts IS_SP_CERTIFICATE_EXPIRED of the default SP certificate of the given type (SIGNING: the
	 * SHA256 signing certificate, ENCRYPTION: the self signed encryption certificate) into
	 * certDetails. Nothing is put when the certificate cannot be read.
	 */
	public static void getDefaultCertificateDetails(JSONObject certDetails, String certType) {
		String certFile = "ENCRYPTION".equalsIgnoreCase(certType) ? SSOSAMLConstants.SP_SAML_ENC_PUB_PEM : SSOSAMLConstants.SAML_PUBLIC_CERT256;
		try (InputStream in = new FileInputStream(System.getProperty("server.home") + File.separator + certFile)) {
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			certDetails.put("IS_SP_CERTIFICATE_EXPIRED", certificate.getNotAfter().before(new Date()));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to read the SAML " + certType + " certificate", e);
		}
	}
}
