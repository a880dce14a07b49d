// Stand-in for the maker's framework crypto utilities: the process-wide text cipher, AES-256
// unless another EnDecrypt is installed.
package com.zoho.framework.utils.crypto;

public final class CryptoUtil {

    private static volatile EnDecrypt instance = new EnDecryptAES256Impl();

    private CryptoUtil() {
    }

    public static void setEnDecryptInstance(EnDecrypt enDecrypt) {
        if (enDecrypt == null) {
            throw new IllegalArgumentException("EnDecrypt instance must not be null");
        }
        instance = enDecrypt;
    }

    public static String encrypt(String plainText) {
        return instance.encrypt(plainText);
    }

    public static String decrypt(String cipherText) {
        return instance.decrypt(cipherText);
    }

    public static String encrypt(String plainText, int algorithm) {
        return EnDecryptUtil.forAlgorithm(algorithm).encrypt(plainText);
    }

    public static String decrypt(String cipherText, int algorithm) {
        return EnDecryptUtil.forAlgorithm(algorithm).decrypt(cipherText);
    }

    public static String encrypt(String plainText, String cryptTag) {
        return instance.encrypt(plainText, cryptTag);
    }

    public static String decrypt(String cipherText, String cryptTag) {
        return instance.decrypt(cipherText, cryptTag);
    }
}
