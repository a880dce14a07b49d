// Stand-in for a RADIUS client library: hides a User-Password the way RFC 2865 section 5.2 says
// (XOR with MD5 of the shared secret and the request authenticator, 16 bytes at a time).
package com.theorem.radius3;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class RADIUSEncrypt {

    private RADIUSEncrypt() {
    }

    public static byte[] encrypt(byte[] password, byte[] secret, byte[] requestAuthenticator) {
        int len = Math.max(16, (password.length + 15) / 16 * 16);
        if (len > 128) {
            throw new IllegalArgumentException("Password longer than 128 bytes");
        }
        byte[] padded = new byte[len];
        System.arraycopy(password, 0, padded, 0, password.length);
        byte[] out = new byte[len];
        byte[] previous = requestAuthenticator;
        try {
            for (int i = 0; i < len; i += 16) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(secret);
                md5.update(previous);
                byte[] b = md5.digest();
                for (int j = 0; j < 16; j++) {
                    out[i + j] = (byte) (padded[i + j] ^ b[j]);
                }
                previous = java.util.Arrays.copyOfRange(out, i, i + 16);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
