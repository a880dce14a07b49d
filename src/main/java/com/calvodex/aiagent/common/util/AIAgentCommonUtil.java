package com.calvodex.aiagent.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stateless helpers; the Base64 strings from compressString are the only input decompressString
 * accepts.
 */
public class AIAgentCommonUtil {

    /**
     * Compresses the input string using GZIP and encodes it to a Base64 string for safe storage/transmission.
     * <p>
     * Compression helps reduce the storage footprint of large strings.
     * Base64 encoding ensures the binary compressed data is represented as a text string.
     * </p>
     * @param value The input string to compress (e.g., a long log message or data blob).
     * @return A Base64 encoded string containing the GZIP compressed data.
     * @throws RuntimeException If an I/O error occurs during compression.
     */
    public static String compressString(String value) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos)) {
                // A null value throws NullPointerException here, which is wrapped in the
                // RuntimeException below.
                gzipOutputStream.write(value.getBytes(StandardCharsets.UTF_8));
                // finish writes the GZIP trailer before the buffer is read; the bytes would be
                // truncated without it.
                gzipOutputStream.finish();
            }
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException("Error during String compression", e);
        }
    }

    /**
     * Decompresses a Base64 encoded string (previously compressed using GZIP) back to its original string format.
     * <p>
     * Decodes the Base64 string back to bytes and then decompresses those bytes using GZIP.
     * </p>
     * @implNote If compressedValue.isEmpty() will return empty string
     * @param compressedValue The Base64 encoded string containing the compressed data.
     * @return The original, decompressed string.
     * @throws RuntimeException If an I/O error occurs during decompression.
     */
    public static String decompressString(String compressedValue) {

        // Empty input short-circuits because an empty Base64 string decodes to no bytes, which
        // GZIPInputStream rejects; null is not caught here.
        if(compressedValue!=null && compressedValue.isEmpty()) {
            return "";
        }

        // Invalid Base64 throws IllegalArgumentException from here, outside the try, so it is not
        // wrapped.
        byte[] bytes = Base64.getDecoder().decode(compressedValue);
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            try (GZIPInputStream gzipInputStream = new GZIPInputStream(bais)) {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = gzipInputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    return baos.toString(StandardCharsets.UTF_8.toString());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Error during String decompression", e);
        }
    }
}
