/*
 * Declares the encryption contract that CipherUtil obtains from ADSObjectBuilder. CipherUtil calls
 * only the two-argument forms, passing a resolved secret.
 */
package com.calvodex.ads.fw.security;

public interface SecurityCipher {

    public String encrypt(String plainString) throws Exception;
	
    public String encrypt(String plainString, String secret) throws Exception;
	  
    public String decrypt(String cipherString) throws Exception;
	
    public String decrypt(String cipherString, String secret) throws Exception;
}
