// Stand-in for the host framework's older password cipher, used for passwords written by earlier
// releases: here the framework's 128-bit text cipher (EnDecryptImpl). Text that is not its cipher
// text gives an IllegalArgumentException.
package com.zoho.mickey.crypto;

import com.zoho.framework.utils.crypto.EnDecryptImpl;

public final class DESUtil {

    private DESUtil() {
    }

    public static String encrypt(String plainText) {
        return new EnDecryptImpl().encrypt(plainText);
    }

    public static String decrypt(String cipherText) {
        return new EnDecryptImpl().decrypt(cipherText);
    }
}
