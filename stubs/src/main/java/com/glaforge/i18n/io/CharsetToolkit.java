// Stand-in for the charset-guessing toolkit: guesses the charset of the start of a file from its
// byte order mark (UTF-8, UTF-16LE, UTF-16BE), else UTF-8 when the bytes hold non-ASCII characters
// that are all valid UTF-8, else the platform's default charset (windows-1252 for bytes that are
// not valid UTF-8 when the default is UTF-8 itself).
package com.glaforge.i18n.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetToolkit {

    private CharsetToolkit() {
    }

    /** Guesses the charset of the first bufferLength bytes of the file. */
    public static Charset guessEncoding(File file, int bufferLength) throws IOException {
        byte[] buffer = new byte[bufferLength];
        int length = 0;
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while (length < bufferLength && (n = in.read(buffer, length, bufferLength - length)) > 0) {
                length += n;
            }
        }
        return guessEncoding(buffer, length, length == bufferLength);
    }

    private static Charset guessEncoding(byte[] b, int length, boolean truncated) {
        if (length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        if (length >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
            return StandardCharsets.UTF_16LE;
        }
        if (length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
            return StandardCharsets.UTF_16BE;
        }

        boolean highBitSeen = false;
        int i = 0;
        while (i < length) {
            int c = b[i] & 0xff;
            int following;
            if (c < 0x80) {
                i++;
                continue;
            } else if (c >= 0xC2 && c <= 0xDF) {
                following = 1;
            } else if (c >= 0xE0 && c <= 0xEF) {
                following = 2;
            } else if (c >= 0xF0 && c <= 0xF4) {
                following = 3;
            } else {
                return eightBitCharset();
            }
            highBitSeen = true;
            for (int k = 1; k <= following; k++) {
                if (i + k >= length) {
                    // A character cut off by the end of the buffer is no proof either way.
                    return truncated ? StandardCharsets.UTF_8 : eightBitCharset();
                }
                if ((b[i + k] & 0xC0) != 0x80) {
                    return eightBitCharset();
                }
            }
            i += following + 1;
        }
        return highBitSeen ? StandardCharsets.UTF_8 : Charset.defaultCharset();
    }

    /** For bytes that are not UTF-8: the default charset, unless that is UTF-8 too. */
    private static Charset eightBitCharset() {
        Charset defaultCharset = Charset.defaultCharset();
        return StandardCharsets.UTF_8.equals(defaultCharset) ? Charset.forName("windows-1252") : defaultCharset;
    }
}
