// Stand-in for the Duo web SDK's Base64 helper: standard Base64 on one line, as HTTP headers need.
package com.duosecurity.duoweb;

public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
