// Stand-in for a RADIUS client library: text to bytes.
package com.theorem.radius3.radutil;

import java.nio.charset.StandardCharsets;

public final class Util {

    private Util() {
    }

    public static byte[] toUTF8(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}
