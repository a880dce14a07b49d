package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;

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
}
