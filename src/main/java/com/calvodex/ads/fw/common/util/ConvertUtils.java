/*
 * Turns string values and parsed JSON values into typed Java values. stringToDataType splits array
 * targets on commas and passes each piece to the single-value converter. That converter picks a
 * parser by exact class match and, when parsing fails, falls back to zero, false or an empty JSON
 * value; unsupported classes raise ADSException. jsonToBean only checks that a JSON value has the
 * expected shape and returns it unchanged.
 */
package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertUtils {

	/**
	 * For Integer[].class, "1,x,3" becomes {1, 0, 3}: the split gives three strings and the
	 * unparsable middle one falls back to zero. Pieces are not trimmed, so " 2" also becomes 0 for
	 * numeric types.
	 */
	public static Object stringToDataType(String string, Class<?> dataType) {
		if(string == null) {
			return null;
		}
		if(dataType.isArray()) {
			String[] array = string.split(",");
			return convert(array, dataType);
		} else {
			return convert(string, dataType);
		}
	}
	
	/**
	 * JSONArray, JSONObject and Java array targets need a matching JSON instance or raise
	 * ADSException; any other target class gets the input back with no check.
	 */
	public static Object jsonToBean(Object json, Class<?> bean) {
		if(json == null) {
			return null;
		}
		/*
		Note: Since JSONObject provides object accessibility. it doesn't needs any conversion
		*/
		if(bean.equals(JSONArray.class)) {
			if(!(json instanceof JSONArray)) {
				throw new ADSException(ADSInternalError.UNSUPPORTED_DATA_TYPE_CONVERSION, "Unsupported data type conversion to: JSON Array");	
			}
			return json;
		} else if(bean.equals(JSONObject.class)) {
			if(!(json instanceof JSONObject)) {
				throw new ADSException(ADSInternalError.UNSUPPORTED_DATA_TYPE_CONVERSION,"Unsupported data type conversion to: JSON Object");	
			}
			return json;
		} else if(bean.isArray()) {
			if(!(json instanceof JSONArray)) {
				throw new ADSException(ADSInternalError.UNSUPPORTED_DATA_TYPE_CONVERSION, "Unsupported data type conversion to: JSON Array");	
			}
			return json;
		} else {
			return json;
		}
	}

	private static Object convert(String[] array, Class<?> dataType) {
		if(array == null || !dataType.isArray()) {
			return null;
		}
		Class<?> componentType = dataType.getComponentType();
		// With a primitive component type such as int.class, no branch of the single-value
		// converter matches, so a non-empty input raises ADSException on its first element.
		Object object = Array.newInstance(componentType, array.length);
		for(int i=0;i < array.length; i++) {
			Array.set(object, i, convert(array[i], componentType));
		}
		return object;
	}

	/**
	 * Matching uses equals on the class, so subclasses and primitive classes such as long.class
	 * reach the exception below.
	 */
	private static Object convert(String convertValue, Class<?> dataType) {
		if(convertValue == null) {
			return null;
		}
		if (dataType.equals(String.class)) {
			return convertValue;
		}
		if (dataType.equals(Long.class)) {
			return getLong(convertValue);
		}
		if (dataType.equals(Integer.class)) {
			return getInteger(convertValue);
		}
		if (dataType.equals(Float.class)) {
			return getFloat(convertValue);
		}
		if (dataType.equals(Double.class)) {
			return getDouble(convertValue);
		}
		if (dataType.equals(Boolean.class)) {
			return getBoolean(convertValue);
		}
		if (dataType.equals(JSONObject.class)) {
			return getJSONObject(convertValue);
		}
		if (dataType.equals(JSONArray.class)) {
			return getJSONArray(convertValue);
		}
		throw new ADSException(ADSInternalError.UNSUPPORTED_DATA_TYPE_CONVERSION, "Unsupported data type conversion to: "+dataType.getName());
	}
	
	/**
	 * Malformed text yields an empty array rather than an error, so "[]" and bad input look the
	 * same; getJSONObject does the same with an empty object.
	 */
	public static JSONArray getJSONArray(String convertValue) {
		try {
			return new JSONArray(convertValue);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
	
	public static JSONObject getJSONObject(String convertValue) {
		try {
			return new JSONObject(convertValue);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * parseBoolean gives true only for "true" in any case; every other string gives false.
	 */
	public static Boolean getBoolean(String convertValue) {
		try {
			return Boolean.parseBoolean(convertValue);
		} catch (JSONException e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Here and in the float, integer and long parsers, a parse failure gives zero, so "abc" and
	 * "0" return the same value; "99999999999" for Integer also falls back to 0.
	 */
	public static Double getDouble(String convertValue) {
		try {
			return Double.parseDouble(convertValue);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	public static Float getFloat(String convertValue) {
		try {
			return Float.parseFloat(convertValue);
		} catch (NumberFormatException e) {
			return 0.0f;
		}
	}

	public static Integer getInteger(String convertValue) {
		try {
			return Integer.parseInt(convertValue);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static Long getLong(String convertValue) {
		try {
			return Long.parseLong(convertValue);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
