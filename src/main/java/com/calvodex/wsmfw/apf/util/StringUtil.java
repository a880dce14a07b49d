/*
 * Normalises numbers in JSON responses. The stringifyResponseLargeNumerics overloads pass the
 * response to the common StringUtil only when ResponseBuilder enables that setting.
 * convertAllLongToString walks a JSONObject or JSONArray itself, with the two overloads recursing
 * into each other, and rewrites every Long as its decimal string. parseLong turns loosely typed
 * input into a Long.
 */
package com.calvodex.wsmfw.apf.util;

import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtil {

    public static void stringifyResponseLargeNumerics(JSONObject response) {
        // When the setting is off, the response is left unchanged.
        if (ResponseBuilder.stringifyResponseLargeNumerics()) {
            com.calvodex.ads.fw.common.util.StringUtil.convertLongToString(response);
        }
    }

    public static void stringifyResponseLargeNumerics(JSONArray response) {
        if (ResponseBuilder.stringifyResponseLargeNumerics()) {
            com.calvodex.ads.fw.common.util.StringUtil.convertLongToString(response);
        }
    }
    
    /**
     * Accepts null, Long, Integer or String. " 42 " gives 42, while null or a blank string gives
     * null. "4x" throws NumberFormatException from Long.parseLong, and any other type, including
     * Double, also throws NumberFormatException.
     */
    public static Long parseLong(Object value) {
        if (value == null) {
            return null;
        }
        
        if (value instanceof Long) {
            return (Long) value;
        }
        
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        
        if (value instanceof String) {
            String strValue = ((String) value).trim();
            if (strValue.isEmpty()) {
                return null;
            }
            return Long.parseLong(strValue);
        }
        
        throw new NumberFormatException("Cannot parse value of type " + value.getClass().getName() + " to Long");
    }
    
    /**
     * Changes the object in place and returns it. Only Long values are converted:
     * {"id":5000000000,"n":3} becomes {"id":"5000000000","n":3} when id is held as a Long and n as
     * an Integer.
     */
    public static JSONObject convertAllLongToString(JSONObject jsonObject) {
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.opt(key);
            // Nested JSONObjects and JSONArrays are converted where they stand. Map, List and Set
            // values are first copied into new JSON containers, converted, and then stored under
            // the same key, replacing the original collection.
            if (value != null) {
                if (value instanceof Long) {
                    jsonObject.put(key, Long.toString((Long) value));
                } else if (value instanceof JSONObject) {
                    convertAllLongToString((JSONObject) value);
                } else if (value instanceof JSONArray) {
                	convertAllLongToString((JSONArray) value);
                } else if(value instanceof Map) {
                	Map<?, ?> map = (Map<?, ?>)value;
                	JSONObject mapJson = new JSONObject((Map<?,?>) map);
                	jsonObject.put(key, convertAllLongToString(mapJson) );
                } else if(value instanceof List) {
                	List<?> list = (List<?>)value; 
                	JSONArray array = new JSONArray((Collection<?>) list);
                	jsonObject.put(key, convertAllLongToString(array));
                }
                  
                else if(value instanceof Set) {
                	Set<?> set = (Set<?>)value;
                	JSONArray array = new JSONArray((Collection<?>) set);
                	jsonObject.put(key, convertAllLongToString(array));
                }
            }
        }
        return jsonObject; 
    }
    
    /**
     * Applies the same rules as the JSONObject overload, by index, and writes replaced elements
     * back at the same position.
     */
    public static JSONArray convertAllLongToString(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.opt(i);
            if (value != null) {
                if (value instanceof Long) {
                    jsonArray.put(i, Long.toString((Long) value));
                } else if (value instanceof JSONObject) {
                	convertAllLongToString((JSONObject) value);
                } else if (value instanceof JSONArray) {
                	convertAllLongToString((JSONArray) value);
                } else if(value instanceof Map) {
                	Map<?, ?> map = (Map<?, ?>)value;
                	JSONObject mapJson = new JSONObject((Map<?,?>) map);
                	jsonArray.put(i, convertAllLongToString(mapJson) );
                } else if(value instanceof List) {
                	List<?> list = (List<?>)value; 
                	JSONArray array = new JSONArray((Collection<?>) list);
                	jsonArray.put(i, convertAllLongToString(array));
                }
                  
                else if(value instanceof Set) {
                	Set<?> set = (Set<?>)value;
                	JSONArray array = new JSONArray((Collection<?>) set);
                	jsonArray.put(i, convertAllLongToString(array));
                }
            }
        }
        return jsonArray;
    }

}
