// Stand-in for the maker's framework crypto utilities: the older, 128-bit AES text cipher (see
// TextCipher).
package com.zoho.framework.utils.crypto;

public class EnDecryptImpl implements EnDecrypt {

    @Override
    public String encrypt(String plainText) {
        return TextCipher.encrypt(plainText, null, 128);
    }

    @Override
    public String decrypt(String cipherText) {
        return TextCipher.decrypt(cipherText, null, 128);
    }

    @Override
    public String encrypt(String plainText, String cryptTag) {
        return TextCipher.encrypt(plainText, cryptTag, 128);
    }

    @Override
    public String decrypt(String cipherText, String cryptTag) {
        return TextCipher.decrypt(cipherText, cryptTag, 128);
    }
}
