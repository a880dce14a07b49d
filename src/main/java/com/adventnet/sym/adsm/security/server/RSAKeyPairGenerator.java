/*
 * Holds a single in-memory RSA key pair for the JVM, created on the first getInstance call. The
 * public key goes to clients as Base64. decrypt then reverses PKCS#1 RSA encryption done with that
 * key, and decryptWithPrivateKey does the same with any Base64 PKCS#8 private key supplied by the
 * caller.
 */
package com.adventnet.sym.adsm.security.server;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class RSAKeyPairGenerator {
	
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private static RSAKeyPairGenerator rsaKeyPairGenerator;
	private Logger keyPairGeneratorLogger = Logger.getLogger(RSAKeyPairGenerator.class.getName());
	
	private RSAKeyPairGenerator() throws Exception {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
    	// A new 1024-bit pair is generated each time the JVM starts. Nothing is persisted, so text
    	// encrypted with an earlier public key cannot be decrypted after a restart.
    	keyGen.initialize(1024);
    	KeyPair pair = keyGen.generateKeyPair();
    	this.privateKey = pair.getPrivate();
    	this.publicKey = pair.getPublic();
    	keyPairGeneratorLogger.log(Level.INFO, "RSA key pairs generated successfully");
	}
	
	public static RSAKeyPairGenerator getInstance() throws Exception {
		// Double-checked locking: the inner check stops two threads that both passed the outer
		// check from each creating a pair.
		if (rsaKeyPairGenerator == null) {
			synchronized (RSAKeyPairGenerator.class) {
				if (rsaKeyPairGenerator == null) {
					rsaKeyPairGenerator = new RSAKeyPairGenerator();
				}
			}
		}
		return rsaKeyPairGenerator;
	}
	
	public String getEncodedPublicKey() throws Exception {
		// For RSA, getEncoded yields the X.509 SubjectPublicKeyInfo form.
		return Base64.encodeBase64String(publicKey.getEncoded());
	}
	
	public String decrypt(String encryptedTxt) throws Exception {
		byte[] data = Base64.decodeBase64(encryptedTxt.getBytes());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // getBytes and new String both use the platform default charset. Failures propagate to the
        // caller, unlike decryptWithPrivateKey.
        return new String(cipher.doFinal(data));
	}

	public String getPrivateKey() throws Exception {
		// Returns the PKCS#8 encoding, which is the form decryptWithPrivateKey expects.
		return Base64.encodeBase64String(privateKey.getEncoded());
	}

	public String decryptWithPrivateKey(String key, String encryptedAuthToken) {
		try {
			byte[] data = Base64.decodeBase64(key.getBytes());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey prKey = kf.generatePrivate(new PKCS8EncodedKeySpec(data));
			data = Base64.decodeBase64(encryptedAuthToken.getBytes());
	        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	        cipher.init(Cipher.DECRYPT_MODE, prKey);
	        return new String(cipher.doFinal(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, including a malformed key or token, gives an empty string instead of an
		// exception.
		return "";
	}
	
}
