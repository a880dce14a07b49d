package com.calvodex.ads.fw.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES/CBC encryption to and from Base64 text, keyed by a named secret from SecretHandler, plus MD5
 * hex sums.
 */
public class CipherUtil {

    /**
     * Secret name used by the one-argument encrypt and decrypt.
     */
    public static final String ADS_ENCRYPT_DECRYPT = "ADS_ENCRYPT_DECRYPT";

    /**
     * Encrypt the given plain text using AES algorithm with the default secret,
     * all error will be thrown to the caller function.
     *
     * @param plainText String
     * @return String
     * @throws Exception Error will be thrown to the caller function.
     */
    public static String encrypt(String plainText) throws Exception {

        // Default encryption is AES algorithm.
        return encrypt(plainText, ADS_ENCRYPT_DECRYPT);
    }

    /**
     * This method will encrypt a plain text value to ciphertext value with
     * AES algorithm and the named secret using which encryption key will be formed,
     * all error will be thrown to the caller function.
     *
     * @param plainText String
     * @param secretKeyName String
     * @return String
     * @throws Exception Error will be thrown to the caller function.
     */
    public static String encrypt(String plainText, String secretKeyName) throws Exception {

        // A new Cipher on each call, since a Cipher instance holds state between init and doFinal.
        final Cipher encryptionCypher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // Get the secret for the given name.
        final String password = SecretHandler.getSecret(secretKeyName);

        // Get the secretKey and paramSpec for generating the cypher.
        final SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(), "AES");
        // The secret's bytes serve as both key and IV, so only a secret of exactly 16 bytes works:
        // AES/CBC needs a 16-byte IV, and init throws for any other length.
        final AlgorithmParameterSpec paramSpec = new IvParameterSpec(password.getBytes());

        // Initialise the cypher with secret key.
        encryptionCypher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);

        // Encrypt the data using desired algorithm.
        final byte[] encryptedData = encryptionCypher.doFinal(plainText.getBytes());

        // Convert the binary value of encrypted data to string data using Base64 encoding.
        return new String(Base64.encodeBase64(encryptedData));
    }

    /**
     * Decrypt a cipher text to plain text with AES algorithm and default key will
     * be used. All error will be reflected to caller function.
     *
     * @param cypherText String
     * @return String
     * @throws Exception Error will be thrown to the caller function.
     */
    public static String decrypt(String cypherText) throws Exception {

        // Default encryption is AES algorithm.
        return decrypt(cypherText, ADS_ENCRYPT_DECRYPT);
    }

    /**
     * Decrypt a cipher text to plain text with AES algorithm and the named secret.
     * All error will be reflected to caller function.
     *
     * @param cipherText String
     * @param secretKeyName String
     * @return String
     * @throws Exception Error will be reflected to caller function.
     */
    public static String decrypt(String cipherText, String secretKeyName) throws Exception {

        final Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // Get the secret for the given name.
        final String password = SecretHandler.getSecret(secretKeyName);

        // Get the secretKey and paramSpec for generating the cypher.
        final SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(), "AES");
        // Must match encrypt: the same secret and the platform's default charset, or doFinal fails
        // on padding or returns different text.
        final AlgorithmParameterSpec paramSpec = new IvParameterSpec(password.getBytes());

        // Initialise the cypher with secret key.
        decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

        // Convert the Base64 string data back to the binary encrypted data.
        final byte[] decodeData = Base64.decodeBase64(cipherText.getBytes());

        // Decrypt the data using desired algorithm.
        final byte[] decryptedData = decryptionCipher.doFinal(decodeData);

        // Return the plain text value of binary data.
        return new String(decryptedData);
    }

    /**
     * Returns null if the file cannot be opened or read. The stream is always closed here.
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
     * Returns the 32-char lowercase hex MD5, or null on any error. Closing the digest stream also
     * closes the given stream.
     */
    public static String getMD5Sum(InputStream in) {
        DigestInputStream dis = null;
        try {
            // Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Create DigestInputStream to read the input stream
            dis = new DigestInputStream(in, md);
            byte[] data = new byte[dis.available()];

            //Read the input stream, if it's not read, digest will not be calculated
            dis.read(data);

            //Read the digest value
            byte[] digest = md.digest();

            //digest has the MD5. Convert it to a hex string.
            BigInteger number = new BigInteger(1, digest);
            // Signum 1 keeps a digest with its high bit set positive. Leading zero bytes are
            // dropped, e.g. a digest starting 0x0F yields 31 hex chars, padded below to 32.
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
