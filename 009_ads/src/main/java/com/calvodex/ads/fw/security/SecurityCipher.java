/*
 * Declares a two-way string cipher that encrypts text and decrypts it back.
 */
package com.calvodex.ads.fw.security;

public interface SecurityCipher {
    public String encrypt(String plainText);
    public String decrypt(String encryptedString);
}
