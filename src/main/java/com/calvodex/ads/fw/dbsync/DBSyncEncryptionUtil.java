/*
 * Encrypts and decrypts the strings in the sync log and index files with AES in CBC mode and PKCS5
 * padding. The cipher text is encoded as Base64 so each record stays a single text line.
 */
package com.calvodex.ads.fw.dbsync;

import java.security.spec.AlgorithmParameterSpec;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class DBSyncEncryptionUtil 
{
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");

    /**
     * These bytes serve as both the key and the IV, so their length must be 16, which is the AES
     * IV size and a valid AES key length.
     */
    private static String password = "CHANGE_ME_16BYTE"; 
    private static SecretKeySpec key;  
    private static Cipher encryptionCypher; 
    private static Cipher decryptionCipher;
    
    static
    {
        // Both ciphers are created once and shared. If setup fails, the error is only printed and
        // later calls throw a NullPointerException.
        try 
        {
            key = new SecretKeySpec(password.getBytes(),"AES");
            AlgorithmParameterSpec  paramSpec = new IvParameterSpec(password.getBytes());
            encryptionCypher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptionCypher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            decryptionCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public static String getEncryptedString(String originalString)throws Exception
    {
        // doFinal completes a whole operation and resets the cipher to its initial IV, so every
        // line is encrypted independently and can be decrypted on its own.
        byte[] encryptedData = encryptionCypher.doFinal(originalString.getBytes());
        return new String(Base64.encodeBase64(encryptedData));
    }
    
    public static String getDecryptedString(String originalString)throws Exception
    {
        byte[] decodedData = Base64.decodeBase64(originalString.getBytes());
        byte[] decryptedData = decryptionCipher.doFinal(decodedData);
        return new String(decryptedData);
    }
}
