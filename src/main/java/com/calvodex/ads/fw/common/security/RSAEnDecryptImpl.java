/*
 * Plain RSA encryption, decryption and key-pair generation, with keys and texts carried as Base64
 * and the provider's default mode and padding. init must run before createAsymmetricKeys if a size
 * other than 2048 bits is wanted. encrypt expects the X.509 public key and decrypt the PKCS#8
 * private key that createAsymmetricKeys emits. Each operation logs its failure and returns null,
 * or an empty JSON object for key creation, instead of throwing.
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

    private static final Logger LOGGER = Logger.getLogger(RSAEnDecryptImpl.class.getName());
    private static final String RSA_ALGORITHM = "RSA";
    
    private int keyLength = 2048;
    
    @Override
    public void init(JSONObject specifiction) throws Exception {
    	// getInt throws if KEY_LENGTH is missing or not convertible to an int, and the 2048
    	// default then stays in place.
    	setKeyLength(specifiction.getInt("KEY_LENGTH"));
    }
    
    private void setKeyLength(int keyLength){
    	this.keyLength = keyLength;
    }
    
    private int getKeyLength(){
    	return keyLength;
    }
    
    
    @Override
    public String encrypt(String publicKey, String plainText) {
        String cipherText = null;
        try{
            Cipher cipher = Cipher.getInstance(RSA_ALGORITHM); // provider default mode and padding
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(spec));
            // RSA alone can only encrypt input smaller than the key modulus, so long text fails
            // here and the method returns null; the output uses the URL-safe alphabet without
            // padding.
            cipherText = Base64.encodeBase64URLSafeString(cipher.doFinal(plainText.getBytes("UTF-8")));
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in RSA Encryption: ", e);
        }
        return cipherText;
    }

    @Override
    public String decrypt(String privateKey, String cipherText) {
        String plainText = null;
        try{
            Cipher cipher = Cipher.getInstance(RSA_ALGORITHM); // provider default mode and padding
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePrivate(spec));
            // decodeBase64 accepts both the URL-safe output of encrypt and the standard alphabet.
            plainText = new String(cipher.doFinal(Base64.decodeBase64(cipherText)), "UTF-8");
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in RSA Decryption: ", e);
        }
        return plainText;
    }
    
	@Override
	public JSONObject createAsymmetricKeys(){
        JSONObject asymmetricKeys = new JSONObject();
        try{
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RSA_ALGORITHM);
            // keyLength is 2048 unless init set another value.
            keyGen.initialize(getKeyLength());
            KeyPair keyPair = keyGen.generateKeyPair();
            
            asymmetricKeys.put("PUBLIC_KEY",Base64.encodeBase64String(keyPair.getPublic().getEncoded()));
            asymmetricKeys.put("PRIVATE_KEY",Base64.encodeBase64String(keyPair.getPrivate().getEncoded()));
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while generating RSA Asymmetric Keys: ", e);
        }
        return asymmetricKeys;
	}
    
}
