package com.calvodex.ads.fw.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The product's default cipher (ENCRYPTION_PROVIDER_CLASS): AES-256 in GCM mode, with the key
 * derived from the secret by PBKDF2 (HMAC-SHA256) over a random salt. The result is Base64 of
 * salt (16 bytes), IV (12 bytes) and the authenticated cipher text. Without a secret, the
 * product's ADS_ENCRYPT_DECRYPT secret is used.
 */
public class AES256BlockCipher implements SecurityCipher {

    /**
     * This is the name the secret is looked up by, not the secret itself.
     */
    private static final String DEFAULT_SECRET_KEY = "ADS_ENCRYPT_DECRYPT";
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    /**
     * Every encrypt and decrypt runs 65536 PBKDF2 rounds, so each call pays for a full key
     * derivation.
     */
    private static final int ITERATIONS = 65536;

    private final SecureRandom random = new SecureRandom();

    @Override
    public String encrypt(String plainString) throws Exception {
        return encrypt(plainString, SecretHandler.getSecret(DEFAULT_SECRET_KEY));
    }

    @Override
    public String encrypt(String plainString, String secret) throws Exception {
        // A fresh salt and IV on every call gives a new key and nonce each time, so equal texts
        // encrypt differently and GCM never sees a repeated IV under one key.
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(secret, salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainString.getBytes(StandardCharsets.UTF_8));
        // Example: a 5-byte UTF-8 text gives 16 + 12 + 5 + 16 (tag) = 49 bytes, which is 68 Base64
        // characters.
        ByteBuffer out = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length);
        out.put(salt).put(iv).put(cipherText);
        return Base64.getEncoder().encodeToString(out.array());
    }

    @Override
    public String decrypt(String cipherString) throws Exception {
        return decrypt(cipherString, SecretHandler.getSecret(DEFAULT_SECRET_KEY));
    }

    /** Fails (javax.crypto.AEADBadTagException) when the text was not made with this secret. */
    @Override
    public String decrypt(String cipherString, String secret) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(cipherString));
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        // Input shorter than 28 bytes after Base64 decoding throws BufferUnderflowException here.
        in.get(salt).get(iv);
        byte[] cipherText = new byte[in.remaining()];
        in.get(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(secret, salt), new GCMParameterSpec(TAG_BITS, iv));
        // The tag is checked in doFinal, so altered text or a wrong secret fails here rather than
        // giving garbage.
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec deriveKey(String secret, byte[] salt) throws Exception {
        // A null secret is refused before the key factory sees it.
        if (secret == null) {
            throw new IllegalArgumentException("No encryption secret");
        }
        KeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
