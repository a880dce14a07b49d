// Stand-in for the maker's community-server utilities: seals the request parameters sent to the
// community server (AES-256 with the crypt tag of the system property "community.crypt.tag", else
// the installation's default key) as URL-safe text, and opens them again.
package com.zoho.za.community.server.util;

import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class EncryptionUtil {

    private EncryptionUtil() {
    }

    public static String getEncryptedString(String plainText) {
        String hex = new EnDecryptAES256Impl().encrypt(plainText, System.getProperty("community.crypt.tag"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hex.getBytes(StandardCharsets.US_ASCII));
    }

    public static String getDecryptedString(String encrypted) {
        String hex = new String(Base64.getUrlDecoder().decode(encrypted), StandardCharsets.US_ASCII);
        return new EnDecryptAES256Impl().decrypt(hex, System.getProperty("community.crypt.tag"));
    }
}
