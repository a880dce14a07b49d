/*
 * Encrypts and decrypts database passwords through CryptoUtil, passing null and empty strings
 * through unchanged in both directions.
 */
package com.calvodex.ads.fw.db.changedb.password;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class ADSChangeDBPasswordProvider implements ChangeDBPasswordProvider 
{

	@Override
	public String getEncryptedPassword(String plainText) throws Exception 
	{
		String encryptedPassword = plainText;
		// Null or empty input is returned as is, so CryptoUtil never sees it and callers get back
		// exactly what they passed.
		if((plainText != null) && (!plainText.equals(""))){
			encryptedPassword = CryptoUtil.encrypt(plainText);
		}
		return encryptedPassword;
	}

	@Override
	public String getDecryptedPassword(String cipherText) throws Exception 
	{
		String decryptedPassword = cipherText;
		if((cipherText!= null) && (!cipherText.equals(""))){
			decryptedPassword = CryptoUtil.decrypt(cipherText);
		}
		return decryptedPassword;
	}

}
