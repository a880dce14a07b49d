/*
 * Static helpers for org.json and Gson values: key lookup, building and merging arrays, lenient
 * parsing with fallbacks, reading and writing files, deep copying, in-place array edits and a
 * recursive schema check. The class holds no shared state, and each method works only on its
 * arguments. Several methods change a passed container in place instead of building a new one:
 * mergeJsonObjects, mergeJsonArrays, appendJSONArray, appendArrayOfObjects, removeElementFromArray
 * and reverseJSONArray. objectSchemaValidation and arraySchemaValidation call each other to walk
 * nested objects and arrays, and they throw an Exception with a readable message at the first
 * problem found.
 */
package com.calvodex.o365.server.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.o365.server.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minidev.json.parser.JSONParser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * Returned by getKey when no entry's value equals the searched value.
     */
    private static final Object NOT_FOUND = "NOT_FOUND";

    /**
     * Scans the keys in the object's iteration order and compares each stored value using its
     * equals method, so when several keys hold equal values, that order decides which key is
     * returned.
     */
    public static Object getKey(JSONObject object, Object value) {
        Iterator itr = object.keys();
        while (itr.hasNext()) {
            String key = itr.next().toString();
            if (object.opt(key).equals(value)) {
                return key;
            }
        }
        return NOT_FOUND;
    }

    /**
     * The return type is declared as Object although the result is always a new JSONArray of key
     * names, so callers such as objectSchemaValidation cast it back.
     */
    public static Object keys(JSONObject object) {
        JSONArray keysList = new JSONArray();
        Iterator itr = object.keys();
        while (itr.hasNext()) {
            keysList.put(itr.next().toString());
        }
        return keysList;
    }

    /**
     * The text counts as valid only when the JSONObject constructor accepts it; any exception
     * means invalid, so valid JSON array text still yields false.
     */
    public static boolean isValidJSONString(String jsonString) {
        boolean isValidJSONString = false;
        try {
            new JSONObject(jsonString);
            isValidJSONString = true;
        } catch (Exception e) {

        }
        return isValidJSONString;
    }

    public static JSONArray getJSONArrFromStringArr(String[] arr) {
        JSONArray jArr = new JSONArray();
        for (String item : arr) {
            jArr.put(item);
        }
        return jArr;
    }

    /**
     * Copies every entry of src into result and overwrites keys that result already has; result is
     * changed and returned. Example: merging {"a":2,"c":3} into {"a":1,"b":1} gives
     * {"a":2,"b":1,"c":3}.
     */
    public static JsonObject mergeJsonObjects(JsonObject result, JsonObject src) {

        for (Map.Entry<String, JsonElement> entry : src.entrySet()) {
            result.add(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Appends the elements of src to the end of result in order and keeps duplicates.
     */
    public static JsonArray mergeJsonArrays(JsonArray result, JsonArray src) {

        for (int i = 0; i < src.size(); i++) {
            result.add(src.get(i));
        }

        return result;
    }

    /**
     * Builds a new array of the elements of a for which hasObject reports them absent from b,
     * keeping a's order; neither input is changed.
     */
    public static JSONArray removeAll(JSONArray a, JSONArray b) {

        JSONArray result = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            if (!com.calvodex.ads.fw.common.util.JSONUtil.hasObject(b, a.opt(i))) {
                result.put(a.opt(i));
            }
        }

        return result;
    }

    /**
     * The separator goes only between elements: ["x",1,true] joined with "-" gives "x-1-true", and
     * an empty array gives "".
     */
    public static String joinWithSeparator(JSONArray src, String separator) throws JSONException {
        StringBuilder result = new StringBuilder();
        for (int i=0;i<src.length();i++) {
            if (i > 0) {
                result.append(separator);
            }
            result.append(src.get(i));
        }
        return result.toString();
    }

    /**
     * Tries three parses, each more lenient. First the strict org.json constructor. If that fails,
     * json-smart parses the text and org.json re-reads its string form. If that fails because the
     * result was not an array, the text is treated as a quoted, escaped string and parsed again.
     * Any other failure returns null.
     */
    public static JSONArray parseToJSONArray(String string) {
        try {
            return new JSONArray(string);
        } catch (JSONException je) {
            try {
                JSONParser parser = new JSONParser(); 
                return new JSONArray(String.valueOf(parser.parse(string)));
            } catch (Exception pe) {
                if (pe.getMessage().contains("A JSONArray text must start with '['")) {
                    try {
                        String unEscapedString = StringEscapeUtils.unescapeJava(string);
                        // Strips the surrounding quotes after unescaping: the characters "[\"a\"]"
                        // unescape to "["a"]" and become ["a"].
                        unEscapedString = unEscapedString.substring(1, unEscapedString.length() - 1);
                        JSONParser parser = new JSONParser();
                        return new JSONArray(String.valueOf(parser.parse(unEscapedString)));
                    } catch(Exception ex) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Uses the same strict-then-json-smart fallback as parseToJSONArray, without the unescape
     * step, and returns null when both parses fail.
     */
    public static JSONObject parseToJSONObject(String string) {
        try {
            return new JSONObject(string);
        } catch (JSONException je) {
            try {
                JSONParser parser = new JSONParser(); 
                return new JSONObject(String.valueOf(parser.parse(string)));
            } catch (Exception pe) {
                return null;
            }
        }
    }
    
    /**
     * An empty file yields null instead of an exception, while non-empty content that is not an
     * array makes the constructor throw JSONException.
     */
    public static JSONArray loadJSONArrayFromFile(String path) throws IOException, JSONException {
        String fileToString = FileUtil.fileToString(path, false);
        if (fileToString.isEmpty()) {
            return null;
        } else {
            return new JSONArray(fileToString);
        }
    }
    
    /**
     * Works like loadJSONArrayFromFile but expects an object at the top level.
     */
    public static JSONObject loadJSONObjectFromFile(String path) throws IOException, JSONException {
        String fileToString = FileUtil.fileToString(path, false);
        if (fileToString.isEmpty()) {
            return null;
        } else {
            return new JSONObject(fileToString);
        }
    }
    
    /**
     * A null input gives null, not an empty set. Each element is parsed from its string form, so 5
     * and "5" both become 5L and collapse into one entry; a non-numeric element throws
     * NumberFormatException.
     */
    public static Set<Long> toLongSetFromJSONArray(JSONArray array) throws JSONException {
        Set<Long> set = null;
        if (array != null) {
            set = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                set.add(Long.parseLong(array.get(i).toString()));
            }
        }
        return set;
    }
    /**
     * Mind the argument order: the elements of arr are appended onto arr1, which is changed and
     * returned.
     */
    public static JSONArray appendJSONArray ( JSONArray arr, JSONArray arr1) throws JSONException {
        for(int i = 0;i<arr.length();i++) {
            arr1.put(arr.get(i));
        }
        return arr1;
    }
    
    /**
     * Appends each source object only when target has no object with the same value under key, and
     * returns true if at least one was appended. Every source element must be a JSONObject that
     * contains key. target grows during the loop, so a later source item repeating an earlier
     * one's value is skipped.
     */
    public static boolean appendArrayOfObjects(JSONArray source, JSONArray target, String key) throws JSONException {
        boolean added = false;
        for(int i = 0; i < source.length(); i++) {
            JSONObject obj = com.calvodex.ads.fw.util.JSONUtil.getJSONObject(target, key, source.getJSONObject(i).get(key));
            if(obj == null) {
                added = true;
                target.put(source.get(i));
            }
        }
        return added;
    }
    
    /**
     * A null object writes nothing and leaves any existing file as it is; otherwise the file is
     * overwritten with the compact string form.
     */
    public static void writeJSONObjectToFile(JSONObject object, String path) throws Exception {
        if (object != null) {
            FileUtils.write(new File(path), object.toString());
        }
    }

    /**
     * A null object fails, and an empty keys array passes for any non-null object. Only key
     * presence is checked, not the values.
     */
    public static boolean validateKeysPresent(JSONObject object, String[] keys) throws JSONException {
        if (object != null) {
            for (String key : keys) {
                if (!object.has(key)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes a deep copy: nested objects and arrays are copied recursively through the two clone
     * overloads, and other values are put as they are.
     */
    public static JSONObject clone(JSONObject source) throws Exception {
        JSONObject result = new JSONObject();
        Iterator itr = source.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            Object value = source.get(key);
            if (value instanceof JSONObject) {
                result.put(key, clone((JSONObject) value));
            } else if (value instanceof JSONArray) {
                result.put(key, clone((JSONArray) value));
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Validates every property of data against the schema (keys containing
     * "regex" match property names by pattern) and checks that all required
     * properties are present.
     */
    public static void objectSchemaValidation(JSONObject schema, JSONObject data, JSONArray requiredProperties) throws Exception {
        // Membership is tested by searching the key array's JSON text for the quoted key, so
        // "name" is found in ["id","name"].
        JSONArray schemaProperties = (JSONArray) keys(schema);
        Iterator<String> dataProperties = data.keys();
        String schemaKey = null;
        while (dataProperties.hasNext()) {
            String dataKey = dataProperties.next();
            boolean regexMatched = false;
            // Pattern keys are tried only when the data key is not a literal schema key. The
            // pattern is the part after the first "regex", so a schema key "regex^x_.*" accepts
            // the data key "x_1". Pattern.matches requires the whole key to match.
            if (!schemaProperties.toString().contains("\"" + dataKey + "\"")) {
                Iterator<String> schemas = schema.keys();
                while (schemas.hasNext()) {
                    schemaKey = schemas.next();
                    if (schemaKey.contains("regex")) {
                        String pattern = schemaKey.split("regex")[1];
                        if (Pattern.matches(pattern, dataKey)) {
                            regexMatched = true;
                            break;
                        }
                    }
                }
            }
            if (regexMatched || schemaProperties.toString().contains("\"" + dataKey + "\"")) {

                // A property schema is an object with "type", plus optional "enum", "format" and
                // "pattern" for strings, "properties" and "required" for objects, and "items" and
                // "uniqueKeys" for arrays.
                JSONObject property = regexMatched ? schema.getJSONObject(schemaKey) : schema.getJSONObject(dataKey);
                String propertyType = property.getString("type");
                List propertyEnumList = ((property.optJSONArray("enum") != null) ? CollectionUtil.jsonArrayToList(property.getJSONArray("enum")) : null) ;
                Object object = data.get(dataKey);
                switch (propertyType) {
                    case "string":
                        if (object instanceof String) {
                            if (propertyEnumList != null) {
                                if (!propertyEnumList.contains(object)) {
                                    throw new Exception("\"" + dataKey + "\" should contain any values from this list: " + propertyEnumList);
                                }
                            }
                            String format = property.optString("format", null);
                            String pattern = property.optString("pattern", null);
                            if ((format != null) && (pattern != null)) {
                                if (!StringUtil.isValidFormat(format, pattern, (String) object)) {
                                    throw new Exception("\"" + dataKey + "\" should match this pattern: " + pattern);
                                }
                            }
                        } else {
                            throw new Exception("\"" + dataKey + "\" should contain a String value");
                        }
                        break;

                    case "number":
                        if (object instanceof Number) {
                            // Any Double value is rejected here, while other Number types such as
                            // Integer and Long pass on to the enum check.
                            if (object instanceof Double) {
                                throw new Exception("\"" + dataKey + "\" should not contain decimal value");
                            }
                            if (propertyEnumList != null) {
                                // The enum check uses equals, so the number types must match as
                                // well: Integer 1 does not equal Long 1.
                                if (!propertyEnumList.contains(object)) {
                                    throw new Exception("\"" + dataKey + "\" should contain any values from this list: " + propertyEnumList);
                                }
                            } 
                        } else {
                            throw new Exception("\"" + dataKey + "\" should contain a Number value");
                        }
                        break;

                    case "boolean":
                        if (object instanceof Boolean) {
                        } else {
                            throw new Exception("\"" + dataKey + "\" should contain a Boolean value");
                        }
                        break;

                    case "object":
                        if (object instanceof JSONObject) {
                            objectSchemaValidation(property.getJSONObject("properties"), (JSONObject) object, property.optJSONArray("required"));
                        } else {
                            throw new Exception("\"" + dataKey + "\" should contain a JSONObject value");
                        }
                        break;

                    case "array":
                        if (object instanceof JSONArray) {
                            arraySchemaValidation(property.getJSONObject("items"), (JSONArray) object, dataKey, property.optJSONArray("uniqueKeys"));
                        } else {
                            throw new Exception("\"" + dataKey + "\" should contain a JSONArray value");
                        }
                        break;

                    // A property with an unrecognised type accepts any value without further
                    // checks.
                    default:
                        break;
                }

            } else {
                throw new Exception("Invalid property \"" + dataKey + "\"");
            }
        }
        // Required properties are checked only after every present property has been validated, so
        // a type error is reported before a missing property.
        if (requiredProperties != null) {
            for (int i = 0; i < requiredProperties.length(); i++) {
                String requiredProp = requiredProperties.getString(i);
                if (!data.has(requiredProp)) {
                    throw new Exception("Missing mandatory property: \"" + requiredProp + "\"");
                }
            }
        }
    }

    /**
     * Checks every element against the single item schema; unrecognised types pass unchecked. For
     * object items, the values of the uniqueKeys fields are joined with "|" and must differ
     * between items. With uniqueKeys ["id","lang"], two items {"id":1,"lang":"en"} both give
     * "1|en", so the second one throws as object 2. Every unique key must be present in each item,
     * or get throws.
     */
    public static void arraySchemaValidation(JSONObject schema, JSONArray dataArray, String arrayName, JSONArray uniqueKeys) throws Exception {
        arrayName = arrayName != null ? arrayName : "";
        String errorMsg = "Items of the array " + (!arrayName.isEmpty() ? "\"" + arrayName + "\" " : "") + "must be ";
        ArrayList<String> uniqueValues = new ArrayList<>();
        for (int i = 0; i < dataArray.length(); i++) {
            Object data = dataArray.get(i);
            String itemType = schema.getString("type");
            switch (itemType) {
                case "string":
                    if (!(data instanceof String)) {
                        throw new Exception(errorMsg + " a String value");
                    }
                    break;

                case "number":
                    if (!(data instanceof Number)) {
                        throw new Exception(errorMsg + " a Number value");
                    }
                    break;

                case "boolean":
                    if (!(data instanceof Boolean)) {
                        throw new Exception(errorMsg + " a Boolean value");
                    }
                    break;
                case "object":
                    if (!(data instanceof JSONObject)) {
                        throw new Exception(errorMsg + " a JSONObject");
                    }
                    objectSchemaValidation(schema.getJSONObject("properties"), (JSONObject) data, schema.optJSONArray("required"));

                    if (uniqueKeys != null) {
                        String unique = "";
                        // The object's position is reported counting from 1.
                        String error = "Duplicate values present in array " + (!arrayName.isEmpty() ? arrayName + " " : "") + "object " + (i + 1) + " - ";
                        for (int j = 0; j < uniqueKeys.length(); j++) {
                            JSONObject jsonObject = (JSONObject) data;
                            String key = uniqueKeys.getString(j);
                            Object value = jsonObject.get(key);
                            unique += value;
                            error += key + ": " + value;
                            if (j < uniqueKeys.length() - 1) {
                                unique += "|";
                                error += ", ";
                            }
                        }
                        if (uniqueValues.contains(unique)) {
                            throw new Exception(error);
                        } else {
                            uniqueValues.add(unique);
                        }
                    }

                    break;
                case "array":
                    if (!(data instanceof JSONArray)) {
                        throw new Exception(errorMsg + " a JSONArray");
                    }
                    // Nested arrays get names such as tags[0], so error messages point into the
                    // nesting.
                    arraySchemaValidation(schema.getJSONObject("items"), (JSONArray) data, arrayName + "[" + i + "]", schema.optJSONArray("uniqueKeys"));
                    break;
            }
        }
    }

    /**
     * Makes a deep copy in the same way as the JSONObject overload and keeps the element order.
     */
    public static JSONArray clone(JSONArray source) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            Object value = source.get(i);
            if (value instanceof JSONObject) {
                result.put(clone((JSONObject) value));
            } else if (value instanceof JSONArray) {
                result.put(clone((JSONArray) value));
            } else {
                result.put(value);
            }
        }
        return result;
    }

    /**
     * Removes the first element equal to the given one, or every such element
     * when removeAll is set.
     */
    public static void removeElementFromArray(JSONArray arr, Object element, boolean removeAll) throws Exception {
        for (int i = 0; i < arr.length(); i++) {
            // Compares using the stored element's equals, so 1 and "1" differ. Without removeAll,
            // the method returns after the first removal.
            if (arr.get(i).equals(element)) {
                arr.remove(i);
                if (!removeAll) {
                    return;
                }
                // the next element has shifted into index i
                i--;
            }
        }
    }

    /**
     * Swaps mirrored positions up to the middle, in place. For [a,b,c,d,e], indexes 0 and 4 swap,
     * then 1 and 3, and c stays put.
     */
    public static void reverseJSONArray(JSONArray jarr) {
        int len = jarr.length();

        for (int i = 0; i < len / 2; i++) {
            Object jobj = jarr.get(i);
            jarr.put(i, jarr.get(len - i - 1));
            jarr.put(len - i - 1, jobj);

        }
    }

    /**
     * Unlike joinWithSeparator, getString needs every element to be a string and throws
     * JSONException otherwise. Example: ["a","b"] gives "a,b".
     */
    public static String convertJSONArrayToString(JSONArray val) {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < val.length(); i++) {
            result.append(val.getString(i));
            if(i < val.length() - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }
}
