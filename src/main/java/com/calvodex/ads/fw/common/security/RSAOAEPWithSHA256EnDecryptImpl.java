/*
 * Hybrid encryption: each message gets a fresh 256-bit AES key and its text is sealed with
 * AES-GCM. That key is then wrapped with RSA-OAEP, using SHA-256 for both the digest and MGF1,
 * under the recipient's public key. Both pieces travel in one JSON object that is itself
 * Base64-encoded. decrypt reverses the steps: it decodes the JSON, unwraps the AES key with the
 * private key, then opens the GCM data. Algorithms are requested from the Bouncy Castle provider
 * registered in the static block, and failures are logged and yield null, or an empty JSON object
 * for key creation.
 */
package com.calvodex.ads.fw.common.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

public class RSAOAEPWithSHA256EnDecryptImpl implements ADSAsymmetricEnDecrypt {

    private static final String RSA_ALGORITHM = "RSA";
    /**
     * The explicit OAEPParameterSpec passed at init pins MGF1 to SHA-256; encrypt and decrypt must
     * use identical parameters or unwrapping fails.
     */
    private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final int AES_KEY_LENGTH = 256;
    private static final String PROVIDER = "BC";
    /**
     * JSON keys of the payload; renaming either one breaks decryption of payloads written before
     * the change.
     */
    private static final String DATA = "data";
    private static final String ECTAG = "encrypted_key";
    private static final Logger LOGGER = Logger.getLogger(RSAOAEPWithSHA256EnDecryptImpl.class.getName());

    private int keyLength = 4096;

    // Add Bouncy Castle provider
    static {
        // Runs once at class load, before any method can call getInstance with "BC", so those
        // lookups find the provider; adding a provider that is already installed changes nothing.
        Security.addProvider(new BouncyCastleProvider());
    }
    
    @Override
    public void init(JSONObject specification) throws Exception {
    	// getInt throws if KEY_LENGTH is missing or not convertible to an int.
    	setKeyLength(specification.getInt("KEY_LENGTH"));
    }
    
    private void setKeyLength(int keyLength){
    	this.keyLength = keyLength;
    }
    
    private int getKeyLength(){
    	return keyLength;
    }

    @Override    
    public String encrypt(String publicKeyStr, String plainText) {
        try {

            KeyGenerator keyGen = KeyGenerator.getInstance("AES",PROVIDER);
            keyGen.init(AES_KEY_LENGTH);
            // A new key on every call means two encryptions of the same text produce different
            // output.
            SecretKey aesKey = keyGen.generateKey();

            String aesEncrypted = aesencrypt(plainText, aesKey);

            Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION, PROVIDER);
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKeyStr));
            PublicKey publicKey = KeyFactory.getInstance(RSA_ALGORITHM, PROVIDER).generatePublic(pubKeySpec);

            rsaCipher.init(Cipher.WRAP_MODE, publicKey, oaepParams);
            // The wrapped key is as long as the RSA modulus before Base64, for example 512 bytes
            // for a 4096-bit key.
            String encryptedSalt = Base64.encodeBase64String(rsaCipher.wrap(aesKey));

            // Combine encrypted key and data into JSON
            JSONObject payload = new JSONObject();
            payload.put(ECTAG, encryptedSalt);
            payload.put(DATA, aesEncrypted);
            // Shape before the outer encoding is {"encrypted_key":"<Base64>","data":"<Base64>"};
            // the outer layer is URL-safe Base64 without padding, which decodeBase64 in decrypt
            // also accepts.
            return Base64.encodeBase64URLSafeString(payload.toString().getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Hybrid encryption failed: " + e.getMessage(),e);
            return null;
        }
    }

    @Override  
    public String decrypt(String privateKeyStr, String cipherString){
        try {
            // Decode JSON
            String encryptedJson = new String(Base64.decodeBase64(cipherString), StandardCharsets.UTF_8);
            JSONObject payload = new JSONObject(encryptedJson);
            String encryptedSalt = payload.getString(ECTAG);
            String cipherText = payload.getString(DATA);

            // RSA OAEP unwrap of the AES key
            Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION, PROVIDER);
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKeyStr));
            PrivateKey privateKey = KeyFactory.getInstance(RSA_ALGORITHM, PROVIDER).generatePrivate(privKeySpec);

            rsaCipher.init(Cipher.UNWRAP_MODE, privateKey, oaepParams);
            // A wrong private key or an altered wrapped key makes unwrap throw, which ends in the
            // null return.
            SecretKey aesKey = (SecretKey) rsaCipher.unwrap(Base64.decodeBase64(encryptedSalt),  "AES", Cipher.SECRET_KEY);

            // Decrypt AES
            return aesdecrypt(cipherText, aesKey);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Hybrid decryption failed: " + e.getMessage(), e);
            return null;
        }    
    }
    
    @Override
    public JSONObject createAsymmetricKeys(){
        JSONObject asymmetricKeys = new JSONObject();
        try{
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA_ALGORITHM,PROVIDER);
			keyPairGenerator.initialize(4096);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            asymmetricKeys.put("PUBLIC_KEY",Base64.encodeBase64String(keyPair.getPublic().getEncoded()));
            asymmetricKeys.put("PRIVATE_KEY",Base64.encodeBase64String(keyPair.getPrivate().getEncoded()));
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while generating RSA keys: " + e.getMessage(), e);
        }
        return asymmetricKeys;
    }
	
	private String aesdecrypt(String cipherText, SecretKey aesKey) throws Exception{
		
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
				
		// Input must follow the layout aesencrypt writes: a 12-byte IV, then the ciphertext with
		// the 16-byte tag appended; fewer than 12 bytes makes buffer.get throw
		// BufferUnderflowException.
		ByteBuffer buffer = ByteBuffer.wrap(Base64.decodeBase64(cipherText));
				
		byte[] ivBytes = new byte[12]; // GCM standard IV length is 12 bytes
		buffer.get(ivBytes);
		byte[] encryptedTextBytes = new byte[buffer.remaining()];
		buffer.get(encryptedTextBytes);
		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, ivBytes);
				
		cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmSpec);
		// doFinal checks the tag and throws AEADBadTagException if key, IV or data were altered,
		// so tampered input makes decrypt return null rather than garbled text.
		byte[] decryptedTextBytes = cipher.doFinal(encryptedTextBytes);
		return new String(decryptedTextBytes, StandardCharsets.UTF_8);
	}
	
	private String aesencrypt(String plainText, SecretKey aesKey) throws Exception{
		
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");

		byte[] ivBytes = new byte[12]; // GCM standard IV length is 12 bytes
		SecureRandom random = new SecureRandom();
		// The IV is random on each call and stored in front of the ciphertext so aesdecrypt can
		// read it back.
		random.nextBytes(ivBytes);
		GCMParameterSpec gcmSpec = new GCMParameterSpec(128, ivBytes);

		cipher.init(Cipher.ENCRYPT_MODE, aesKey, gcmSpec);
		cipher.getParameters();
		// GCM appends the 128-bit tag, so 5 plaintext bytes give 21 bytes here and 33 bytes once
		// the IV is prepended.
		byte[] encryptedTextBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

		// Output layout: IV followed by ciphertext and tag
		ByteBuffer byteBuffer = ByteBuffer.allocate(ivBytes.length + encryptedTextBytes.length);
		byteBuffer.put(ivBytes);
		byteBuffer.put(encryptedTextBytes);
		// Standard Base64 with padding, unlike the outer URL-safe encoding.
		return Base64.encodeBase64String(byteBuffer.array());
		
	}
	

}
