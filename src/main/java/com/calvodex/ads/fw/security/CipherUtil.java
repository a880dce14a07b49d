/*
 * Encrypts and decrypts strings with a pluggable SecurityCipher taken from ADSObjectBuilder, and
 * hashes files, streams and strings. Secrets are looked up by name through SecretHandler. When a
 * decrypt fails, it retries with the most recent key stored in the ADSSecretKeysHistory table.
 * Stream hashes read the whole input through a DigestInputStream and return zero-padded lowercase
 * hex, or null on any read error. Public keys are loaded from an RSA key file under
 * server.home/conf.
 */
package com.calvodex.ads.fw.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class CipherUtil {
   
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Secret name used by the one-argument encrypt and decrypt. The literal is the name passed to
     * SecretHandler, not the key itself.
     */
    public static final String ADS_ENCRYPT_DECRYPT = "ADS_ENCRYPT_DECRYPT";
	
    public static String encrypt(String plainText) throws Exception {
        String secret = ADS_ENCRYPT_DECRYPT;
        
        return encrypt(plainText, secret);
    }
    
    /**
     * plainText must not be null. An empty string is returned unchanged without touching the
     * provider. Otherwise the text is encrypted with the secret that SecretHandler resolves for
     * salt.
     */
    public static String encrypt(String plainText, String salt) throws Exception {
        
        if (!plainText.isEmpty()) {
            SecurityCipher securityCipher = ADSObjectBuilder.getInstance().getEncryptionProvider();

            String secretKey = SecretHandler.getSecret(salt);
            if (secretKey != null) {
                return securityCipher.encrypt(plainText, secretKey);
            }
        } else {
            return plainText;
        }
        // Reached only when SecretHandler returned no secret for salt, so the caller gets null
        // rather than an exception.
        return null;
    }
    
    public static String decrypt(String cipherText) throws Exception {
        String secret = ADS_ENCRYPT_DECRYPT;
        
        return decrypt(cipherText, secret);
    }
    
    /**
     * Mirrors encrypt: an empty cipherText comes back unchanged, and a missing secret gives null.
     * If the provider throws, decryption is retried once with the history key, and any failure in
     * that retry propagates to the caller.
     */
    public static String decrypt(String cipherText, String salt) throws Exception {

        if (!cipherText.isEmpty()) {
            String password = SecretHandler.getSecret(salt);
            SecurityCipher securityCipher = ADSObjectBuilder.getInstance().getEncryptionProvider();
            try {
                if (password != null) {
                    return securityCipher.decrypt(cipherText, password);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Decryption failed for "+salt+" due to this error :"+e.getMessage());
                logger.log(Level.INFO, "Try decrypt using old secret key.");
                String oldEncryptionKey = getLastEncryptionKey(salt);
                // If the history table has no entry for salt, the retry uses the current secret
                // again.
                password = oldEncryptionKey != null ? oldEncryptionKey : password;
                // A 16-character secret is decrypted directly with a local AES/CBC/PKCS5Padding
                // cipher over the Base64-decoded text. Secrets of any other length go back through
                // the provider with the chosen key.
                if (password.length() == 16) {
                    logger.log(Level.INFO, "Trying using old decrypt method ");
                    Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(), "AES");
                    AlgorithmParameterSpec paramSpec = new IvParameterSpec(password.getBytes());
                    decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
                    byte[] decodedData;
                    decodedData = Base64.decodeBase64(cipherText.getBytes());

                    byte[] decryptedData = decryptionCipher.doFinal(decodedData);
                    // The bytes are turned into text with the platform default charset, not a
                    // fixed encoding.
                    return new String(decryptedData);
                } else{
                    return securityCipher.decrypt(cipherText, password);
                }
            }
        } else {
            return cipherText;
        }
        // Reached only when SecretHandler returned no secret for salt.
        return null;
    }
	
    /**
     * Returns the SECRET_VALUE of the first ADSSecretKeysHistory row for this key, ordered by
     * LAST_UPDATE_TIME. Any failure, including no matching row, is logged and gives null.
     */
    private static String getLastEncryptionKey (String key) {
        String secretValue = null;
        try {
            String tableName = "ADSSecretKeysHistory";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SECRET_KEY"), key, 0);
            secretValue = (String) DBUtil.getFirstRow(tableName, "LAST_UPDATE_TIME", criteria, false).get("SECRET_VALUE");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getLastEncryptionKey()"+ e.getMessage());
        }
        return secretValue;
    }

    public static String getSHA2Sum(File file) throws IOException, BaseStatusCode {
        return getSHA2Sum(file,false);
    }

    /**
     * Unless the check is skipped, the path is first resolved through SecurityFileUtil against the
     * server.home directory. Errors from that step propagate, while open or read errors are
     * printed and give null.
     */
    public static String getSHA2Sum(File file,boolean skipHomeDirectoryWhitelistCheck) throws IOException, BaseStatusCode {
        if(!skipHomeDirectoryWhitelistCheck) {
            file = SecurityFileUtil.getFile(file.getPath(),System.getProperty("server.home") + File.separator);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return getSHA2Sum(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Consumes the stream to its end and closes it, so a caller cannot reuse it afterwards.
     */
    public static String getSHA2Sum(InputStream in) {
        DigestInputStream dis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            dis = new DigestInputStream(in, md);
            byte[] data = new byte[8192];
            // The loop body is empty because each read through the DigestInputStream already feeds
            // the bytes into md.
            while (dis.read(data) != -1) { }
            byte[] digest = md.digest();
            // Signum 1 keeps the digest positive. BigInteger drops leading zero nibbles, so a
            // digest starting with byte 0x0f yields 63 hex characters, and the loop below pads
            // that back to 64.
            BigInteger number = new BigInteger(1, digest);
            String hashtext = number.toString(16);
            while (hashtext.length() < 64) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }    
    
    
    /**
     * Hashes the bytes of input in the platform default charset and returns the digest as
     * lowercase hex.
     */
    public static String getSHA512Hash(String input) throws Exception {  

        // Static getInstance method is called with hashing SHA  
        MessageDigest md = MessageDigest.getInstance("SHA-512");  

        // digest() method called  
        // to calculate message digest of an input  
        // and return array of byte 
        byte[] messageDigest = md.digest(input.getBytes());  

        // Convert byte array into signum representation  
        BigInteger no = new BigInteger(1, messageDigest);  

        // Convert message digest into hex value  
        String hashtext = no.toString(16);  

        StringBuilder hashStringBuilder = new StringBuilder(hashtext);
        // Add preceding 0s up to a length of 2
        while (hashStringBuilder.length() < 2) {     
            hashStringBuilder.insert(0, "0");
        }  

        // return the HashText  
        hashtext = hashStringBuilder.toString();
        return hashtext;
    }  

    /**
     * Both the key and the message are encoded as UTF-8. The MAC is returned Base64-encoded, not
     * as hex.
     */
    public static String getHmacSHA256Hash(String message, String key) throws Exception {
        Mac sha256HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"),
                "HmacSHA256");
        sha256HMAC.init(secret_key);
        return Base64.encodeBase64String(sha256HMAC.doFinal(message
                .getBytes("UTF-8")));
    }

    /**
     * Reads fileName from server.home/conf and parses its bytes as an X.509-encoded RSA public
     * key. The stream is closed even when parsing throws, and that exception reaches the caller.
     */
    public static PublicKey getPublicKey(String fileName) throws Exception {
        FileInputStream inputStream = null;
        PublicKey publicKey = null;
        try {
            String keyFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + fileName;
            inputStream = new FileInputStream(keyFilePath);
            byte[] encodedPublicKey = new byte[inputStream.available()];
            inputStream.read(encodedPublicKey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            publicKey = keyFactory.generatePublic(keySpec);
        } finally {
            if (inputStream != null) { inputStream.close(); }
        }
        return publicKey;
    }

    /**
     * Unlike getSHA2Sum, the path is not resolved through SecurityFileUtil. Any failure is printed
     * and gives null.
     */
    public static String getMD5Sum(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return getMD5Sum(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns a 32-character lowercase hex MD5 of the whole stream, or null on error, and closes
     * the stream.
     */
    public static String getMD5Sum(InputStream in) {
        DigestInputStream dis = null;
        try {
            // Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Create DigestInputStream to read the input stream
            dis = new DigestInputStream(in, md);
            byte[] data = new byte[8192];

            //Read the input stream, if it's not read, digest will not be calculated
            while (dis.read(data) != -1) { }

            //Read the digest value
            byte[] digest = md.digest();

            //digest has the MD5. Convert it to a hex string.
            BigInteger number = new BigInteger(1, digest);
            String hashtext = number.toString(16);
            // Zero pad it to the full 32 chars.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
