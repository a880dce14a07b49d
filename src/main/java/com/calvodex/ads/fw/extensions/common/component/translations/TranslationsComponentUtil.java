/*
 * Turns a Properties object into an in-memory input stream in properties-file format using
 * Properties.store. The given comment is written as a header line, followed by a timestamp
 * comment.
 */
package com.calvodex.ads.fw.extensions.common.component.translations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TranslationsComponentUtil {

    public static InputStream getInputStreamFromProperties(Properties properties, String comments)
            throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        properties.store(outputStream, comments);
        return new ByteArrayInputStream(outputStream.toByteArray());
    }
}
