package com.calvodex.me.util;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

/**
 * Conversions between JSON arrays and Java arrays and lists.
 */
public class JSONArrayUtil {

    public static String[] toStringArray(JSONArray array) {
        // A null array gives an empty result; the length of 0 also keeps the loop from reading it.
        String[] values = new String[array == null ? 0 : array.length()];
        for (int index = 0; index < values.length; index++) {
            // JSON null entries become Java null rather than the text "null".
            values[index] = array.isNull(index) ? null : array.get(index).toString();
        }
        return values;
    }

    public static Long[] toLongArray(JSONArray array) {
        Long[] values = new Long[array == null ? 0 : array.length()];
        for (int index = 0; index < values.length; index++) {
            Object value = array.get(index);
            // Numbers are truncated by longValue() (2.9 gives 2); other values are parsed as text,
            // so a JSON null or non-integer text throws NumberFormatException.
            values[index] = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        return values;
    }

    public static int[] toIntArray(JSONArray array) {
        int[] values = new int[array == null ? 0 : array.length()];
        for (int index = 0; index < values.length; index++) {
            Object value = array.get(index);
            // intValue() truncates and can wrap: 3000000000 becomes -1294967296.
            values[index] = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        return values;
    }

    /** Each number taken as one byte (its low eight bits). */
    public static byte[] intArrayToByteArray(int[] values) {
        byte[] bytes = new byte[values == null ? 0 : values.length];
        for (int index = 0; index < bytes.length; index++) {
            // Examples: 200 becomes -56 and 256 becomes 0.
            bytes[index] = (byte) values[index];
        }
        return bytes;
    }

    /** The bytes as a JSON array of their values (-128..127). */
    public static JSONArray byteToJsonArray(byte[] bytes) {
        JSONArray array = new JSONArray();
        if (bytes != null) {
            for (byte b : bytes) {
                // Widening keeps the sign, so this reverses intArrayToByteArray only for values in
                // -128..127.
                array.put((int) b);
            }
        }
        return array;
    }

    /** The values of the array (or collection) as a JSON array. */
    public static JSONArray arrayToJsonArray(Object values) {
        JSONArray array = new JSONArray();
        // A value that is neither a collection nor an array, null included, gives an empty JSON
        // array. Primitive arrays work too: reflection boxes each element.
        if (values instanceof Collection) {
            for (Object value : (Collection) values) {
                array.put(value);
            }
        } else if (values != null && values.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(values);
            for (int index = 0; index < length; index++) {
                array.put(java.lang.reflect.Array.get(values, index));
            }
        }
        return array;
    }

    /** The values as a list; nested arrays and objects become lists and maps. */
    public static ArrayList jsonArrayToArrayList(JSONArray array) {
        // toList() turns JSON null entries into Java null as well.
        return array == null ? new ArrayList() : new ArrayList(array.toList());
    }

    /** The values as a list, nested arrays and objects kept as they are. */
    public static ArrayList toArrayList(JSONArray array) {
        ArrayList list = new ArrayList();
        for (int index = 0; array != null && index < array.length(); index++) {
            list.add(array.get(index));
        }
        return list;
    }

    /** A copy of the array without the entry at the index. */
    public static JSONArray remove(JSONArray array, int index) {
        // An index outside the array removes nothing, giving a plain copy. The copy is shallow:
        // nested arrays and objects are shared with the original.
        JSONArray copy = new JSONArray();
        for (int position = 0; array != null && position < array.length(); position++) {
            if (position != index) {
                copy.put(array.get(position));
            }
        }
        return copy;
    }
}
