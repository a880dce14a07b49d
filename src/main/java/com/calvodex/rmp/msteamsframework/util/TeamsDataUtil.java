package com.calvodex.rmp.msteamsframework.util;

import com.microsoft.kiota.serialization.JsonSerializationWriter;
import com.microsoft.kiota.serialization.Parsable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Graph objects of Teams as JSON.
 */
public class TeamsDataUtil {

    /** The Graph object written as its Graph JSON. */
    public static JSONObject serializeResponseAndGetJSON(Parsable response) throws Exception {
        try (JsonSerializationWriter writer = new JsonSerializationWriter()) {
            // A null key writes the object as the root value rather than as a named property.
            writer.writeObjectValue(null, response);
            try (InputStream content = writer.getSerializedContent()) {
                // try-with-resources closes both the stream and the writer, also when parsing
                // throws.
                return new JSONObject(new String(content.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
