// Stand-in for the maker's framework crypto utilities: the EnDecrypt of TextCipher with one AES key
// size (EnDecryptImpl 128 bits, EnDecryptAES256Impl 256 bits).
package com.zoho.framework.utils.crypto;

abstract class TextCipherEnDecrypt implements EnDecrypt {

    private final int keyBits;

    TextCipherEnDecrypt(int keyBits) {
        this.keyBits = keyBits;
    }

    @Override
    public String encrypt(String plainText) {
        return TextCipher.encrypt(plainText, null, keyBits);
    }

    @Override
    public String decrypt(String cipherText) {
        return TextCipher.decrypt(cipherText, null, keyBits);
    }

    @Override
    public String encrypt(String plainText, String cryptTag) {
        return TextCipher.encrypt(plainText, cryptTag, keyBits);
    }

    @Override
    public String decrypt(String cipherText, String cryptTag) {
        return TextCipher.decrypt(cipherText, cryptTag, keyBits);
    }
}
