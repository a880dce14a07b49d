// Stand-in for the maker's framework crypto utilities: the process-wide text cipher, AES-256
// unless another EnDecrypt is installed.
package com.zoho.framework.utils.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class CryptoUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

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

    /** AES-GCM of the bytes: a random 12-byte IV followed by the sealed bytes (128-bit tag). */
    public static byte[] seal(Key key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = c.doFinal(plain);
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    /** The bytes that seal made, read from the offset of the data. */
    public static byte[] open(Key key, byte[] data, int offset) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, offset, 12));
        return c.doFinal(data, offset + 12, data.length - offset - 12);
    }
}
