/*
 * Encrypts and decrypts short strings with RSA using keys given as Base64 text, and generates key
 * pairs in that same form. init reads KEY_LENGTH from a JSON spec, which only affects
 * createAsymmetricKeys; without init the length stays 2048. Every operation catches its exceptions
 * and logs them, then returns null or, for key generation, an empty JSON object.
 */
package com.calvodex.ads.fw.common.security;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

@Deprecated
public class RSAEnDecryptImpl implements ADSAsymmetricEnDecrypt {
	private static Logger logger = Logger.getLogger(RSAEnDecryptImpl.class.getName());

	private static final String RSA_ALGORITHM = "RSA";
	private int keyLength = 2048;

	@Override
	public void init(JSONObject specifiction) throws Exception {
		setKeyLength(specifiction.getInt("KEY_LENGTH"));
	}

	private void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	private int getKeyLength() {
		return keyLength;
	}

	@Override
	public String encrypt(String publicKey, String plainText) {
		String cipherText = null;
		try {
			// The bare RSA transformation uses the provider's default mode and padding, so decrypt
			// depends on the same defaults. A plaintext too long for one RSA block makes doFinal
			// throw, and the method then returns null.
			Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
			KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(spec));
			// The output is URL-safe Base64 without padding; decodeBase64 in decrypt accepts that
			// alphabet as well as the standard one.
			cipherText = Base64.encodeBase64URLSafeString(cipher.doFinal(plainText.getBytes("UTF-8")));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in RSA Encryption" + e.getMessage(), e);
		}
		return cipherText;
	}

	@Override
	public String decrypt(String privateKey, String cipherText) {
		String plainText = null;
		try {
			Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
			KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePrivate(spec));
			plainText = new String(cipher.doFinal(Base64.decodeBase64(cipherText)), "UTF-8");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in RSA Decryption" + e.getMessage(), e);
		}
		return plainText;
	}

	@Override
	public JSONObject createAsymmetricKeys() {
		JSONObject asymmetricKeys = new JSONObject();
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RSA_ALGORITHM);
			keyGen.initialize(getKeyLength());
			KeyPair keyPair = keyGen.generateKeyPair();
			// The public key is X.509 encoded and the private key PKCS#8 encoded, matching the
			// specs that encrypt and decrypt rebuild them from.
			asymmetricKeys.put("PUBLIC_KEY",Base64.encodeBase64String((keyPair.getPublic().getEncoded())));
			asymmetricKeys.put("PRIVATE_KEY",Base64.encodeBase64String((keyPair.getPrivate().getEncoded())));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while generating RSA Asymmetric Keys" + e.getMessage(), e);
		}
		return asymmetricKeys;
	}
}
