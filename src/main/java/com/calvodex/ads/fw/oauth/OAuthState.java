/*
 * Carries a param and an optional reply URL through an OAuth round trip and can seal both into a
 * state string by RSA-encrypting them with a public key loaded from a certificate file.
 */
package com.calvodex.ads.fw.oauth;

import com.calvodex.ads.fw.common.util.AssertionUtil;
import com.calvodex.ads.fw.security.CipherUtil;

import java.security.PublicKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * OAuth state
 */
public class OAuthState {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private String param;
	private String replyUrl;

	public OAuthState() {
		this.param = null;
		this.replyUrl = null;
	}

	public OAuthState(String param) {
		this.param = param;
		this.replyUrl = null;
	}

	public OAuthState(String param, String replyUrl) {
		this.param = param;
		this.replyUrl = replyUrl;
	}

	/**
	 * Wraps the raw state as the param only, with no reply URL.
	 */
	public static OAuthState parse(String state) {
		return new OAuthState(state);
	}

	public String getParam() {
		return param;
	}

	public String toEncryptedState() throws Exception {

		AssertionUtil.isNotNull(this.replyUrl);

		// Joins the reply URL and the param with a single space, reply URL first.
		String state = replyUrl + " " + param;
		PublicKey publicKey = CipherUtil.getPublicKey("modernMailServerOAuthPublicKey.crt");
		return encrypt(state, publicKey);
	}

	/**
	 * Returns the URL-safe Base64 ciphertext, or null after logging if any cryptographic step
	 * throws.
	 */
	private static String encrypt(String plainText, PublicKey publicKey) {

		String cipherText = null;
		try {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			cipherText = Base64.encodeBase64URLSafeString(cipher.doFinal(plainText.getBytes("UTF-8")));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in RSA Encryption" + e.getMessage(), e);
		}

		return cipherText;
	}
}
