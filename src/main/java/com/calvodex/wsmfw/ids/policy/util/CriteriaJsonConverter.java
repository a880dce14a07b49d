/*
 * Converts a Criteria tree to a nested JSON form and back. toJson walks the tree recursively: a
 * connector node becomes a "connector" object holding the connector name and left/right children,
 * and a leaf becomes a "criterion" object holding key, comparison string and a value tagged by
 * valueType. fromJson reverses this, rebuilding connectors with left.and(right) or left.or(right)
 * and leaves with new Criteria(key, value, comparison). serializeValue and deserializeValue must
 * agree on every valueType tag; a tag that deserializeValue does not know makes fromJson throw.
 */
package com.calvodex.wsmfw.ids.policy.util;

import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CriteriaJsonConverter {

    /**
     * These field names are shared by toJson and fromJson. Renaming one makes JSON stored under
     * the old name unreadable.
     */
    private static final String JSON_TYPE = "type";
    private static final String JSON_KEY = "key";
    private static final String JSON_VALUE = "value";
    private static final String JSON_VALUE_TYPE = "valueType";
    private static final String JSON_CONNECTOR = "connector";
    private static final String JSON_LEFT = "left";
    private static final String JSON_RIGHT = "right";
    private static final String JSON_COMPARISON = "comparison";

    private static final String TYPE_CONNECTOR = "connector";
    private static final String TYPE_CRITERION = "criterion";

    /**
     * These tags are written to valueType, and each one needs a matching case in deserializeValue.
     */
    private static final String VT_STRING = "string";
    private static final String VT_LONG = "long";
    private static final String VT_INT = "int";
    private static final String VT_DOUBLE = "double";
    private static final String VT_BOOLEAN = "boolean";
    private static final String VT_STRING_ARRAY = "stringArray";
    private static final String VT_LONG_ARRAY = "longArray";
    private static final String VT_INT_ARRAY = "intArray";
    private static final String VT_OBJECT_ARRAY = "objectArray";
    private static final String VT_STRING_LIST = "stringList";
    private static final String VT_LONG_LIST = "longList";
    private static final String VT_INT_LIST = "intList";
    private static final String VT_MAP = "map";
    private static final String VT_NULL = "null";
    private static final String VT_JSON_NULL = "jsonNull";

    /**
     * Throws even when the constructor is called through reflection, since the class has only
     * static methods.
     */
    private CriteriaJsonConverter() {

        throw new AssertionError("Utility class should not be instantiated");
    }

    /**
     * Converts a Criteria object to its JSON representation.
     *
     * @param criteria the Criteria to convert
     * @return JSONObject representing the Criteria
     */
    public static JSONObject toJson(final Criteria criteria) {

        if (criteria == null) {
            return null;
        }

        JSONObject json = new JSONObject();

        // Anything other than true, including null, is handled as a leaf.
        if (Boolean.TRUE.equals(criteria.isConnector())) {
            // This is a connector node (has left and right children)
            Criteria leftCriteria = criteria.getLeftCriteria();
            Criteria rightCriteria = criteria.getRightCriteria();

            // Both children are checked before anything is written, so a half-built connector
            // fails here rather than producing JSON that fromJson rejects.
            if (leftCriteria == null || rightCriteria == null) {
                throw new IllegalArgumentException("Connector criteria must have both left and right children");
            }

            json.put(JSON_TYPE, TYPE_CONNECTOR);
            // The connector is stored by its enum name, which fromJson compares against AND's
            // name.
            json.put(JSON_CONNECTOR, criteria.getConnector().name());
            // Recursion depth equals tree depth, so a very deep tree can overflow the stack.
            json.put(JSON_LEFT, toJson(leftCriteria));
            json.put(JSON_RIGHT, toJson(rightCriteria));
        } else {
            // This is a criterion node (leaf)
            json.put(JSON_TYPE, TYPE_CRITERION);
            Criterion criterion = criteria.getCriterion();

            json.put(JSON_KEY, criterion.getKey());
            json.put(JSON_COMPARISON, criterion.getComparisonString());

            // Serialize value with type information
            serializeValue(json, criterion.getValue());
        }

        return json;
    }

    /**
     * Converts a JSON representation back to a Criteria object.
     *
     * @param json the JSONObject to convert
     * @return Criteria object
     */
    public static Criteria fromJson(final JSONObject json) {

        if (json == null) {
            return null;
        }

        // getString throws JSONException when "type" is missing. Any type other than "connector",
        // including an unknown one, is read as a criterion.
        String type = json.getString(JSON_TYPE);

        if (TYPE_CONNECTOR.equals(type)) {
            // Reconstruct connector (builds nested OR/AND tree)
            if (!json.has(JSON_LEFT) || !json.has(JSON_RIGHT)) {
                throw new IllegalArgumentException("Connector JSON must contain both 'left' and 'right' keys");
            }

            Criteria left = fromJson(json.getJSONObject(JSON_LEFT));
            Criteria right = fromJson(json.getJSONObject(JSON_RIGHT));

            String connectorName = json.getString(JSON_CONNECTOR);
            // Only the exact string "AND" yields and(); any other name, such as "And" or a
            // misspelling, yields or().
            if (Criteria.Connector.AND.name().equals(connectorName)) {
                return left.and(right);
            } else {
                return left.or(right);
            }
        } else {
            // Reconstruct criterion
            String key = json.getString(JSON_KEY);
            String comparison = json.getString(JSON_COMPARISON);
            Object value = deserializeValue(json);

            // Uses the constructor that takes key, value and comparison string, matching what
            // toJson wrote through getComparisonString().
            return new Criteria(key, value, comparison);
        }
    }

    /**
     * Serializes a value to JSON with type information.
     */
    private static void serializeValue(JSONObject json, Object value) {

        if (value == null) {
            json.put(JSON_VALUE_TYPE, VT_NULL);
            json.put(JSON_VALUE, JSONObject.NULL);
        } else if (value == JSONObject.NULL || "org.json.JSONObject$Null".equals(value.getClass().getName())) {
            json.put(JSON_VALUE_TYPE, VT_JSON_NULL);
            json.put(JSON_VALUE, JSONObject.NULL);
        } else if (value instanceof String) {
            json.put(JSON_VALUE_TYPE, VT_STRING);
            json.put(JSON_VALUE, value);
        } else if (value instanceof Long) {
            json.put(JSON_VALUE_TYPE, VT_LONG);
            json.put(JSON_VALUE, value);
        } else if (value instanceof Integer) {
            json.put(JSON_VALUE_TYPE, VT_INT);
            json.put(JSON_VALUE, value);
        } else if (value instanceof Double || value instanceof Float) {
            json.put(JSON_VALUE_TYPE, VT_DOUBLE);
            json.put(JSON_VALUE, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            json.put(JSON_VALUE_TYPE, VT_BOOLEAN);
            json.put(JSON_VALUE, value);
        } else if (value instanceof String[]) {
            json.put(JSON_VALUE_TYPE, VT_STRING_ARRAY);
            json.put(JSON_VALUE, new JSONArray((String[]) value));
        } else if (value instanceof Long[]) {
            json.put(JSON_VALUE_TYPE, VT_LONG_ARRAY);
            JSONArray jsonArray = new JSONArray();
            for (Long item : (Long[]) value) {
                // Null items become JSONObject.NULL and are read back as null through isNull.
                jsonArray.put(item != null ? item.longValue() : JSONObject.NULL);
            }
            json.put(JSON_VALUE, jsonArray);
        } else if (value instanceof Integer[]) {
            json.put(JSON_VALUE_TYPE, VT_INT_ARRAY);
            JSONArray jsonArray = new JSONArray();
            for (Integer item : (Integer[]) value) {
                jsonArray.put(item != null ? item.intValue() : JSONObject.NULL);
            }
            json.put(JSON_VALUE, jsonArray);
        } else if (value instanceof Object[]) {
            json.put(JSON_VALUE_TYPE, VT_OBJECT_ARRAY);
            JSONArray jsonArray = new JSONArray();
            for (Object item : (Object[]) value) {
                jsonArray.put(item != null ? item.toString() : JSONObject.NULL);
            }
            json.put(JSON_VALUE, jsonArray);
        } else if (value instanceof List) {
            // Detect list type
            String listType = detectListType((List<?>) value);
            json.put(JSON_VALUE_TYPE, listType);
            JSONArray jsonArray = new JSONArray();
            for (Object item : (List<?>) value) {
                if (item == null) {
                    jsonArray.put(JSONObject.NULL);
                } else if (item instanceof Number && !VT_STRING_LIST.equals(listType)) {
                    // Numbers in long and int lists are stored as they are; other items are stored
                    // as toString(), so they return as strings when the tag is stringList.
                    jsonArray.put(item);
                } else {
                    jsonArray.put(item.toString());
                }
            }
            json.put(JSON_VALUE, jsonArray);
        } else if (value instanceof Map) {
            json.put(JSON_VALUE_TYPE, VT_MAP);
            JSONObject jsonMap = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings through toString(), so a Long key 1 comes back as "1". A
                // null key throws NullPointerException here.
                String entryKey = entry.getKey().toString();
                Object entryValue = entry.getValue();
                // Numbers and booleans keep their JSON types, other values are stored as
                // toString(), and null is stored as JSONObject.NULL so the key stays present.
                if (entryValue instanceof Number) {
                    jsonMap.put(entryKey, entryValue);
                } else if (entryValue instanceof Boolean) {
                    jsonMap.put(entryKey, entryValue);
                } else if (entryValue != null) {
                    jsonMap.put(entryKey, entryValue.toString());
                } else {
                    jsonMap.put(entryKey, JSONObject.NULL);
                }
            }
            json.put(JSON_VALUE, jsonMap);
        } else {
            // Fallback: store as string
            json.put(JSON_VALUE_TYPE, VT_STRING);
            json.put(JSON_VALUE, value.toString());
        }
    }

    /**
     * Deserializes a value from JSON with type information.
     */
    private static Object deserializeValue(JSONObject json) {

        // Throws JSONException when the tag is missing; an unrecognised tag reaches the default
        // branch.
        String valueType = json.getString(JSON_VALUE_TYPE);

        switch (valueType) {
            case VT_NULL:
                return null;

            case VT_JSON_NULL:
                return JSONObject.NULL;

            case VT_STRING:
                return json.getString(JSON_VALUE);

            case VT_LONG:
                // Reading with the method that matches the tag keeps the boxed type across a round
                // trip: a long tag returns Long and an int tag returns Integer.
                return json.getLong(JSON_VALUE);

            case VT_INT:
                return json.getInt(JSON_VALUE);

            case VT_DOUBLE:
                return json.getDouble(JSON_VALUE);

            case VT_BOOLEAN:
                return json.getBoolean(JSON_VALUE);

            case VT_STRING_ARRAY: {
                JSONArray jsonArray = json.getJSONArray(JSON_VALUE);
                String[] result = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    // isNull is tested first because getString throws on JSONObject.NULL.
                    result[i] = jsonArray.isNull(i) ? null : jsonArray.getString(i);
                }
                return result;
            }

            case VT_LONG_ARRAY: {
                JSONArray jsonArray = json.getJSONArray(JSON_VALUE);
                Long[] result = new Long[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    result[i] = jsonArray.isNull(i) ? null : jsonArray.getLong(i);
                }
                return result;
            }

            case VT_INT_ARRAY: {
                JSONArray jsonArray = json.getJSONArray(JSON_VALUE);
                Integer[] result = new Integer[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    result[i] = jsonArray.isNull(i) ? null : jsonArray.getInt(i);
                }
                return result;
            }

            case VT_OBJECT_ARRAY: {
                JSONArray jsonArray = json.getJSONArray(JSON_VALUE);
                Object[] result = new Object[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Elements come back as strings, because serializeValue stored each one with
                    // toString().
                    result[i] = jsonArray.isNull(i) ? null : jsonArray.getString(i);
                }
                return result;
            }

            case VT_STRING_LIST: {
                JSONArray jsonArray = json.getJSONArray(JSON_VALUE);
                List<String> result = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.add(jsonArray.isNull(i) ? null : jsonArray.getString(i));
                }
                return result;
            }

            case VT_LONG_LIST: {
                JSONArray jsonArray = json.getJSONArray(JSON_VALUE);
                List<Long> result = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.add(jsonArray.isNull(i) ? null : jsonArray.getLong(i));
                }
                return result;
            }

            case VT_INT_LIST: {
                JSONArray jsonArray = json.getJSONArray(JSON_VALUE);
                List<Integer> result = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.add(jsonArray.isNull(i) ? null : jsonArray.getInt(i));
                }
                return result;
            }

            case VT_MAP: {
                JSONObject jsonMap = json.getJSONObject(JSON_VALUE);
                // A HashMap is used, so entry order is not kept. Values come back as whatever
                // types org.json parsed, such as numbers, Boolean or String.
                Map<String, Object> result = new HashMap<>();
                for (String entryKey : jsonMap.keySet()) {
                    Object entryValue = jsonMap.get(entryKey);
                    // Only JSONObject.NULL is changed, back into Java null, so {"a": null} returns
                    // a map whose key "a" maps to null. Every other value is stored unchanged.
                    if (entryValue instanceof Number) {
                        result.put(entryKey, entryValue);
                    } else if (entryValue == JSONObject.NULL) {
                        result.put(entryKey, null);
                    } else {
                        result.put(entryKey, entryValue);
                    }
                }
                return result;
            }

            default:
                // Reached for any tag that serializeValue never writes.
                throw new IllegalArgumentException("Unknown value type: " + valueType);
        }
    }

    /**
     * Detects the type of list for correct deserialization.
     */
    private static String detectListType(List<?> list) {

        // Simple type detection based on first non-null element
        for (Object item : list) {
            if (item != null) {
                if (item instanceof Long) {
                    return VT_LONG_LIST;
                } else if (item instanceof Integer) {
                    return VT_INT_LIST;
                } else {
                    return VT_STRING_LIST;
                }
            }
        }
        // Default to String list
        return VT_STRING_LIST;
    }

}
