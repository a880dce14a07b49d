package com.calvodex.o365.server.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between JSON values and Java collections.
 */
public class CollectionUtil
{
	/** The array's values in order (JSON nulls as null), typed as the caller expects them. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> jsonArrayToList(JSONArray array)
	{
		// The cast is unchecked, so a wrong T does not fail here but raises ClassCastException
		// where the caller reads the element.
		List<T> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.isNull(i) ? null : (T) array.get(i));
		}
		return list;
	}

	/** The array's values as text, each once. */
	public static HashSet<String> jsonArrayToHashSet(JSONArray array)
	{
		HashSet<String> set = new HashSet<>();
		for (int i = 0; i < array.length(); i++) {
			if (!array.isNull(i)) {
				// Values become text, so the number 1 and the text "1" end up as one entry.
				set.add(array.get(i).toString());
			}
		}
		return set;
	}

	/**
	 * Order and duplicates are lost; an entry that is not a whole number throws
	 * NumberFormatException from getJSONToLongArray.
	 */
	public static HashSet<Long> jsonArrayToLongHashSet(JSONArray array)
	{
		return new HashSet<>(getJSONToLongArray(array));
	}

	/** The array's values as Longs (numbers or numeric text), nulls left out. */
	public static List<Long> getJSONToLongArray(JSONArray array)
	{
		List<Long> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			if (!array.isNull(i)) {
				Object value = array.get(i);
				// Numbers are truncated, so 1.9 gives 1, but text must be a whole number: "1.5"
				// throws NumberFormatException.
				list.add(value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim()));
			}
		}
		return list;
	}

	/** The values under the key in each object of the array, each once, in order. */
	public static Set<Object> toHashSet(JSONArray array, String key)
	{
		// Insertion order keeps the first-seen order; elements that are not objects, or lack the
		// key or hold null there, are skipped.
		Set<Object> set = new LinkedHashSet<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null && object.has(key) && !object.isNull(key)) {
				set.add(object.get(key));
			}
		}
		return set;
	}

	public static <K> Set<K> toSet(List<K> list)
	{
		// Keeps the list's order; later duplicates are dropped.
		return new LinkedHashSet<>(list);
	}

	public static JSONArray hashsetToJSONArray(Collection<?> values)
	{
		JSONArray array = new JSONArray();
		for (Object value : values) {
			array.put(value);
		}
		return array;
	}

	/** The values joined with commas. */
	public static String listToCSV(List<?> values)
	{
		StringJoiner joiner = new StringJoiner(",");
		for (Object value : values) {
			// A null value is written as "null"; an empty list gives "".
			joiner.add(String.valueOf(value));
		}
		return joiner.toString();
	}

	/** The entries of the objects in the array as one map, later objects winning. */
	public static Map<String, Object> convertJSONToMap(JSONArray array)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null) {
				for (String key : object.keySet()) {
					// JSON nulls are kept as Java nulls, so the key is still present in the map.
					map.put(key, object.isNull(key) ? null : object.get(key));
				}
			}
		}
		return map;
	}

	/** Copies the table's entries into the JSON object (keys as text). */
	@SuppressWarnings("rawtypes")
	public static void hastableToJsonobject(JSONObject target, Hashtable source)
	{
		Iterator<?> entries = source.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entries.next();
			target.put(String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	/** Copies the JSON object's entries into the table; JSON nulls are left out (a Hashtable holds none). */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void jsonobjectToHashtable(Hashtable target, JSONObject source)
	{
		for (String key : source.keySet()) {
			if (!source.isNull(key)) {
				target.put(key, source.get(key));
			}
		}
	}

	/** Adds to target the items of source it does not hold yet. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void mergeLists(List target, List<?> source)
	{
		for (Object item : source) {
			// A duplicate within source is added once, as contains then finds the copy just added.
			if (!target.contains(item)) {
				target.add(item);
			}
		}
	}

	/**
	 * Puts the value at the index, first growing the list with nulls up to it. With insert the
	 * value is inserted there, moving later items along; otherwise it replaces what is there.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void resizeAndAddAtIndex(ArrayList list, int index, Object value, boolean insert)
	{
		// A negative index skips this loop and then throws IndexOutOfBoundsException below.
		while (list.size() < index) {
			list.add(null);
		}
		// After growing, the index equals the size and set would be out of range, so the value is
		// appended. Example: size 2, index 5 gives three nulls, then the value at 5.
		if (insert || list.size() == index) {
			list.add(index, value);
		} else {
			list.set(index, value);
		}
	}
}
