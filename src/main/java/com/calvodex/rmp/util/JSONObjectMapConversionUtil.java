package com.calvodex.rmp.util;

import java.util.Map;

import org.json.JSONObject;

/**
 * Maps as JSON objects.
 */
public class JSONObjectMapConversionUtil {

	/** A JSON object with the entries of the map; an empty object for a null map. */
	public static JSONObject convertMapToJSONObject(Map<String, ?> map) {
		// Entries with null values are left out, and later changes to the map do not show in the
		// object.
		return map == null ? new JSONObject() : new JSONObject(map);
	}
}
