/*
 * Contract for turning a database password into its stored form and back; either method may throw.
 */
package com.calvodex.ads.fw.db.changedb.password;

public interface ChangeDBPasswordProvider 
{
	public String getEncryptedPassword(String plainText) throws Exception;
	public String getDecryptedPassword(String cipherText) throws Exception;
}
