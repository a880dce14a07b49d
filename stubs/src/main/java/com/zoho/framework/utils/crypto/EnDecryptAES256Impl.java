// Stand-in for the maker's framework crypto utilities: AES-256 text cipher (see TextCipher).
package com.zoho.framework.utils.crypto;

public class EnDecryptAES256Impl implements EnDecrypt {

    @Override
    public String encrypt(String plainText) {
        return TextCipher.encrypt(plainText, null, 256);
    }

    @Override
    public String decrypt(String cipherText) {
        return TextCipher.decrypt(cipherText, null, 256);
    }

    @Override
    public String encrypt(String plainText, String cryptTag) {
        return TextCipher.encrypt(plainText, cryptTag, 256);
    }

    @Override
    public String decrypt(String cipherText, String cryptTag) {
        return TextCipher.decrypt(cipherText, cryptTag, 256);
    }
}
