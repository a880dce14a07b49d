package com.calvodex.o365.server.rules;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Values of rule conditions that are not stored with the condition but come with the query: the
 * VALUE_PROVIDER of the condition names the query parameter (PARAM_NAME) whose value the condition
 * compares with.
 */
public class ConditionValueProvider {

    /**
     * The value of the query parameter the provider names; an array as an object array, and for a
     * date column of a database query (IS_ES_QUERY false) the milliseconds as a timestamp.
     */
    public static Object getConditionValue(JSONObject params, JSONObject valueProviderProps, Condition condition) throws Exception {
        String paramName = valueProviderProps.optString("PARAM_NAME", null);
        // A missing parameter fails the condition rather than comparing it with null.
        if (paramName == null || params == null || !params.has(paramName)) {
            throw new Exception("No query parameter gives the value of the condition " + condition);
        }
        Object value = params.get(paramName);
        if (value instanceof JSONArray) {
            // Nested objects and arrays come back as maps and lists.
            return ((JSONArray) value).toList().toArray();
        }
        // Search queries keep the raw value. Database queries need a Timestamp for a date column.
        if (condition.getDataType() != null && condition.getDataType().isDateColumn() && !valueProviderProps.optBoolean("IS_ES_QUERY")) {
            // The value must be whole epoch milliseconds. For example, 0 gives 1970-01-01 00:00
            // UTC, and a decimal such as "1.5" fails to parse.
            return new Timestamp(Long.parseLong(value.toString()));
        }
        return value;
    }
}
