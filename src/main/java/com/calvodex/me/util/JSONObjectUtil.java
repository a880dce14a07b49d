package com.calvodex.me.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between JSON objects and maps (such as the documents of the search index), merging
 * and reading from files.
 */
public class JSONObjectUtil {

    /** The map's entries as they are, one level (nested maps stay maps). */
    public static JSONObject fromHashMapType1(Map map) {
        // org.json's put drops a key whose value is null, so JSONObject.NULL keeps such a key as a
        // JSON null.
        JSONObject object = new JSONObject();
        if (map != null) {
            for (Object key : map.keySet()) {
                Object value = map.get(key);
                object.put(String.valueOf(key), value == null ? JSONObject.NULL : value);
            }
        }
        return object;
    }

    /** The map with nested maps and lists turned into JSON objects and arrays. */
    public static JSONObject fromHashMapType2(Map map) {
        // The map constructor wraps nested maps and collections and skips entries whose value is
        // null.
        return map == null ? new JSONObject() : new JSONObject(map);
    }

    /** The object as a map, nested objects and arrays as maps and lists. */
    public static HashMap<String, Object> toHashMap(JSONObject object) {
        return object == null ? new HashMap<String, Object>() : new HashMap<String, Object>(object.toMap());
    }

    /** A JSON object of a JSON object, a map or JSON text; null stays null. */
    public static JSONObject toJsonObject(Object value) {
        // JSONObject.NULL counts as null here, so a JSON null field gives null rather than an
        // object.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        // Anything else is parsed as JSON text, which throws when the text is not an object.
        return new JSONObject(value.toString());
    }

    /** JSON text of a map or object. */
    public static String toJsonString(Object value) {
        if (value == null) {
            return "{}";
        }
        return value instanceof Map ? new JSONObject((Map) value).toString() : value.toString();
    }

    public static JSONObject parse(String text) {
        // Null or blank text gives an empty object instead of a parse error.
        return text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /**
     * The first object with the second merged in: nested objects are merged key by key, arrays
     * joined, other values of the second replace those of the first.
     */
    public static Object merge(JSONObject target, JSONObject source) {
        // The target is changed in place and returned; when either side is null the other is
        // returned, which may itself be null.
        if (target == null) {
            return source;
        }
        if (source == null) {
            return target;
        }
        for (String key : source.keySet()) {
            Object value = source.get(key);
            Object existing = target.opt(key);
            if (existing instanceof JSONObject && value instanceof JSONObject) {
                merge((JSONObject) existing, (JSONObject) value);
            } else if (existing instanceof JSONArray && value instanceof JSONArray) {
                // Arrays are appended without removing duplicates: [1,2] merged with [2] gives
                // [1,2,2].
                for (int index = 0; index < ((JSONArray) value).length(); index++) {
                    ((JSONArray) existing).put(((JSONArray) value).get(index));
                }
            } else {
                target.put(key, value);
            }
        }
        return target;
    }

    /** The JSON object a file holds. */
    public static JSONObject loadJSONObjectFromFile(String path) throws IOException {
        // The whole file is read as UTF-8 and must hold one JSON object.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }
}
