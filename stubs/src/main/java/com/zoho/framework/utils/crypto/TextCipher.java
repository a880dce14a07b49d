// Stand-in for the maker's framework crypto utilities: AES-GCM over text, the key derived from a
// crypt tag with PBKDF2. Cipher text is hex of salt, IV and sealed bytes. The default crypt tag is
// the system property "crypt.tag", else a random one kept in <server.home>/conf/crypt.key.
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class TextCipher {

    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;
    private static final int ITERATIONS = 20000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String defaultTag;

    private TextCipher() {
    }

    static String encrypt(String plainText, String cryptTag, int keyBits) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] salt = new byte[SALT_LEN];
            RANDOM.nextBytes(salt);
            byte[] sealed = CryptoUtil.seal(key(cryptTag, salt, keyBits), plainText.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(salt) + HexFormat.of().formatHex(sealed);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    static String decrypt(String cipherText, String cryptTag, int keyBits) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] in = HexFormat.of().parseHex(cipherText.trim());
            if (in.length <= SALT_LEN + IV_LEN) {
                throw new IllegalArgumentException("Not a cipher text of this scheme");
            }
            byte[] salt = java.util.Arrays.copyOfRange(in, 0, SALT_LEN);
            byte[] plain = CryptoUtil.open(key(cryptTag, salt, keyBits), in, SALT_LEN);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Decryption failed: wrong key or not a cipher text of this scheme", e);
        }
    }

    private static SecretKeySpec key(String cryptTag, byte[] salt, int keyBits) throws GeneralSecurityException {
        String tag = cryptTag != null ? cryptTag : defaultTag();
        PBEKeySpec spec = new PBEKeySpec(tag.toCharArray(), salt, ITERATIONS, keyBits);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    static synchronized String defaultTag() {
        if (defaultTag != null) {
            return defaultTag;
        }
        String tag = System.getProperty("crypt.tag");
        if (tag == null || tag.isEmpty()) {
            File keyFile = new File(new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf"), "crypt.key");
            try {
                if (keyFile.isFile()) {
                    tag = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim();
                } else {
                    byte[] random = new byte[32];
                    RANDOM.nextBytes(random);
                    tag = HexFormat.of().formatHex(random);
                    Files.createDirectories(keyFile.getParentFile().toPath());
                    Files.write(keyFile.toPath(), tag.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read or create the key file " + keyFile, e);
            }
        }
        defaultTag = tag;
        return tag;
    }
}
