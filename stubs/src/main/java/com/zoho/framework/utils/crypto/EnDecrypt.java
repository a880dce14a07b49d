// Stand-in for the maker's framework crypto utilities: a reversible text cipher.
package com.zoho.framework.utils.crypto;

public interface EnDecrypt {

    /** Encrypts with the installation's default key. */
    String encrypt(String plainText);

    /** Decrypts text made by {@link #encrypt(String)}. */
    String decrypt(String cipherText);

    /** Encrypts with a key derived from the given crypt tag. */
    String encrypt(String plainText, String cryptTag);

    /** Decrypts text made by {@link #encrypt(String, String)} with the same crypt tag. */
    String decrypt(String cipherText, String cryptTag);
}
