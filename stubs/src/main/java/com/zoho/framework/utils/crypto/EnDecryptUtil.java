// Stand-in for the maker's framework crypto utilities: names of the cipher algorithms and their
// numbers (1 = the older cipher, EnDecryptImpl; 2 = AES-256, EnDecryptAES256Impl).
package com.zoho.framework.utils.crypto;

import java.util.Locale;

public final class EnDecryptUtil {

    public static final int ENDECRYPT = 1;
    public static final int AES256 = 2;

    private EnDecryptUtil() {
    }

    public static int getIntValueForAlgorithm(String algorithm) {
        if (algorithm == null || algorithm.trim().isEmpty()) {
            return AES256;
        }
        switch (algorithm.trim().toUpperCase(Locale.ROOT)) {
            case "AES256":
            case "AES-256":
            case "2":
                return AES256;
            case "ENDECRYPT":
            case "DES":
            case "AES128":
            case "1":
                return ENDECRYPT;
            default:
                throw new IllegalArgumentException("Unknown crypt algorithm: " + algorithm);
        }
    }

    static EnDecrypt forAlgorithm(int algorithm) {
        switch (algorithm) {
            case AES256:
                return new EnDecryptAES256Impl();
            case ENDECRYPT:
                return new EnDecryptImpl();
            default:
                throw new IllegalArgumentException("Unknown crypt algorithm number: " + algorithm);
        }
    }
}
