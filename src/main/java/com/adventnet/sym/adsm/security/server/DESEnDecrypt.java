package com.adventnet.sym.adsm.security.server;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Class to decrypt the DES Encrypted DATA.
 **/
@Deprecated
public class DESEnDecrypt
{        
    private final static Logger LOGGER = Logger.getLogger(DESEnDecrypt.class.getName());
    SecretKeyFactory desKeyFactory = null;
    SecretKey desSecretKey = null;


    /**
     *  Creates a new instance of DESEnDecrypt
     **/
    public DESEnDecrypt ()
    {
        this.initializeKey();
    }


    /**
     * Method to initialize DES Key
     **/
    private void initializeKey()
    {
        // If key generation fails, desSecretKey stays null and every later decrypt fails and
        // returns its input.
        try
        {
            DESKeySpec desKeySpec = new DESKeySpec ( "MLITE_ENCRYPT_DECRYPT".getBytes("UTF-8") );
            desKeyFactory = SecretKeyFactory.getInstance("DES");
            desSecretKey = desKeyFactory.generateSecret(desKeySpec);

        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Keygeneration failed" + e.getMessage());
        }

    }

    /**
     * Decrypted input string.
     **/
    public String decrypt( String cipherText )
    {
        try
        {
            // A fresh Cipher is created per call, so concurrent calls never share one.
            Cipher desCipher = Cipher.getInstance("DES"); //cipher is not thread safe
            desCipher.init(Cipher.DECRYPT_MODE, desSecretKey);
            byte[] dc = desCipher.doFinal(BASE16_DECODE(cipherText));
            String decryptedString = B2S(dc);
            return decryptedString;

        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Decryption failed" + e.getMessage());
            // On any failure, including a null result from BASE16_DECODE, callers get the
            // ciphertext back rather than an exception.
            return cipherText;
        }

    }

    /**
     * This method is to Convert given string into byte[]
     * Fails for the String with 10000 or more characters.
     **/
    protected static byte[] BASE16_DECODE(String b16str)
    {
        // Each pair of hex digits becomes one byte with the high digit first, so "4a" gives 0x4A =
        // 74. The input must have even length, otherwise the last charAt(i+1) throws.
        if ( b16str.length() < 10000 )
        {
            int len = b16str.length();
            byte[] out = new byte[ len/2 ];
            int temp = out.length;
           
            for ( int i = 0, j = 0; i < len; i += 2 )
            {
                int c1 = INT( b16str.charAt(i) );
                int c2 = INT( b16str.charAt(i+1) );
                int bt = ( c1 << 4 ) | c2;
                out [j++] = (byte) bt;
            }
            return out ;
        }
        else
        {
            LOGGER.log(Level.SEVERE, "Error : BASE16_DECODE input string is too large: " + b16str.length() );
            return null ; 
        }
	    
    }

    private static int INT ( char c )
    {
		// Upper and lower case hex digits are both accepted; any other character throws
		// NumberFormatException.
		return  Integer.decode("0x"+c);
    }

    /**
     * This method is to convert given byte into a String
     **/
    protected static String B2S(byte[] bytes)
    {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
