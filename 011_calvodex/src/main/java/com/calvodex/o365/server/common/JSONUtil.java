/*
 * Static helpers for org.json, Gson and json-smart values. They cover lenient parsing of text into
 * org.json arrays and objects, file load and save, deep cloning, set-like and in-place array
 * edits, joining elements into text, and a small hand-written schema check. In that check,
 * objectSchemaValidation and arraySchemaValidation call each other for nested objects and arrays,
 * and the first mismatch anywhere ends the whole walk with an Exception. The class keeps no state
 * apart from the NOT_FOUND marker.
 */
package com.calvodex.o365.server.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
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

public class JSONUtil
{
	/**
	 * Marker returned by getKey when no key holds the given value, so a miss shows up as this
	 * String rather than as null.
	 */
	private static final Object NOT_FOUND = "NOT_FOUND";

	/**
	 * Scans keys in the object's own iteration order and returns the first one whose value equals
	 * value. The match uses the stored value's equals, so a stored Integer 1 does not match a Long
	 * 1.
	 */
	public static Object getKey(JSONObject object, Object value)
	{
		Iterator<?> keys = object.keys();

		while (keys.hasNext())
		{
			String key = keys.next().toString();

			if (object.opt(key).equals(value))
			{
				return key;
			}
		}

		return NOT_FOUND;
	}

	/**
	 * Copies the key names into a new JSONArray. The return type is Object, so
	 * objectSchemaValidation casts the result back to JSONArray.
	 */
	public static Object keys(JSONObject object)
	{
		JSONArray keysList = new JSONArray();
		Iterator<?> keys = object.keys();

		while (keys.hasNext())
		{
			keysList.put(keys.next().toString());
		}

		return keysList;
	}

	/**
	 * Only text that parses as an object counts, so an array such as [1,2] gives false. Any
	 * exception thrown while parsing is caught and read as invalid.
	 */
	public static boolean isValidJSONString(String jsonString)
	{
		boolean isValidJSONString = false;
		try
		{
			new JSONObject(jsonString);
			isValidJSONString = true;
		}
		catch (Exception e)
		{
		}

		return isValidJSONString;
	}

	public static JSONArray getJSONArrFromStringArr(String[] arr)
	{
		JSONArray jArr = new JSONArray();
		for (String s : arr)
		{
			jArr.put(s);
		}
		return jArr;
	}

	/**
	 * Copies every entry of src into result, so a key present in both ends up with src's value.
	 * result is changed in place and returned.
	 */
	public static JsonObject mergeJsonObjects(JsonObject result, JsonObject src)
	{
		for (Map.Entry<String, JsonElement> entry : src.entrySet())
		{
			result.add(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Appends src's elements to the end of result in order, changing result in place.
	 */
	public static JsonArray mergeJsonArrays(JsonArray result, JsonArray src)
	{
		for (int i = 0; i < src.size(); i++)
		{
			result.add(src.get(i));
		}
		return result;
	}

	/**
	 * Builds a new array holding, in a's order, the elements of a that the framework's hasObject
	 * does not find in b. Neither input is changed.
	 */
	public static JSONArray removeAll(JSONArray a, JSONArray b)
	{
		JSONArray result = new JSONArray();
		for (int i = 0; i < a.length(); i++)
		{
			if (!com.calvodex.ads.fw.util.JSONUtil.hasObject(b, a.opt(i)))
			{
				result.put(a.opt(i));
			}
		}
		return result;
	}

	/**
	 * Appends each element's string form, with separator only between elements. For example,
	 * [1,"a"] with ", " gives 1, a, and an empty array gives an empty string.
	 */
	public static String joinWithSeparator(JSONArray src, String separator) throws JSONException
	{
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < src.length(); i++)
		{
			if (i > 0)
			{
				result.append(separator);
			}

			result.append(src.get(i));
		}

		return result.toString();
	}

	/**
	 * Joins the same way, but each element must be a string and is used as a key into rb; the
	 * looked-up text is what gets joined.
	 */
	public static String joinWithSeparator(JSONArray src, String separator, ADSResourceBundle rb) throws JSONException
	{
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < src.length(); i++)
		{
			if (i > 0)
			{
				result.append(separator);
			}

			result.append(rb.getString(src.getString(i)));
		}

		return result.toString();
	}

	/**
	 * Tries up to three parses and returns null if all of them fail.
	 */
	public static JSONArray parseToJSONArray(String string)
	{
		try
		{
			return new JSONArray(string);
		}
		catch (JSONException je)
		{
			try
			{
				// The second attempt runs json-smart's parser on the raw text, turns its result
				// back into text with String.valueOf, and hands that text to org.json again.
				JSONParser parser = new JSONParser();
				return new JSONArray(String.valueOf(parser.parse(string)));
			}
			catch (Exception pe)
			{
				// The third attempt runs only when the second failed because the text did not
				// start with '['. It undoes Java-style escapes, drops the first and last
				// characters (such as surrounding quotes), and parses again; any failure there
				// leads to null.
				if (pe.getMessage().contains("A JSONArray text must start with '['"))
				{
					try
					{
						String unEscapedString = StringEscapeUtils.unescapeJava(string);
						unEscapedString = unEscapedString.substring(1, unEscapedString.length() - 1);
						JSONParser parser = new JSONParser();
						return new JSONArray(String.valueOf(parser.parse(unEscapedString)));
					}
					catch (Exception ex)
					{

					}

				}
			}
		}

		return null;
	}

	/**
	 * Works like parseToJSONArray without the third, unescaping attempt. null means neither parser
	 * produced an object.
	 */
	public static JSONObject parseToJSONObject(String string)
	{
		try
		{
			return new JSONObject(string);
		}
		catch (JSONException je)
		{
			try
			{
				JSONParser parser = new JSONParser();
				return new JSONObject(String.valueOf(parser.parse(string)));
			}
			catch (Exception pe)
			{

			}
		}

		return null;
	}

	/**
	 * Empty file content gives null rather than a parse error. Any other text must be a whole JSON
	 * array, or a JSONException is thrown.
	 */
	public static JSONArray loadJSONArrayFromFile(String path) throws IOException, JSONException
	{
		String fileToString = FileUtil.fileToString(path, false);

		if (fileToString.isEmpty())
		{
			return null;
		}

		return new JSONArray(fileToString);
	}

	/**
	 * Empty file content gives null. Any other text must be a whole JSON object, or a
	 * JSONException is thrown.
	 */
	public static JSONObject loadJSONObjectFromFile(String path) throws IOException, JSONException
	{
		String fileToString = FileUtil.fileToString(path, false);

		if (fileToString.isEmpty())
		{
			return null;
		}

		return new JSONObject(fileToString);
	}

	/**
	 * A null array gives null, not an empty set. Each element's string form goes through
	 * Long.parseLong, so 7 and "7" both become 7L and repeats collapse, while text such as "7.5"
	 * throws NumberFormatException.
	 */
	public static Set<Long> toLongSetFromJSONArray(JSONArray array) throws JSONException
	{
		Set<Long> set = null;

		if (array != null)
		{
			set = new HashSet<>();
			for (int i = 0; i < array.length(); i++)
			{
				set.add(Long.parseLong(array.get(i).toString()));
			}
		}

		return set;
	}

	/**
	 * Note the direction: the elements of arr are appended onto arr1, which is changed and
	 * returned, while arr is left as is.
	 */
	public static JSONArray appendJSONArray(JSONArray arr, JSONArray arr1) throws JSONException
	{
		for (int i = 0; i < arr.length(); i++)
		{
			arr1.put(arr.get(i));
		}
		return arr1;
	}

	/**
	 * Each source item must be an object that holds key. It is appended to target only when the
	 * framework's getJSONObject finds no target object with the same value under key. Returns true
	 * if at least one item was appended.
	 */
	public static boolean appendArrayOfObjects(JSONArray source, JSONArray target, String key) throws JSONException
	{
		boolean added = false;
		for (int i = 0; i < source.length(); i++)
		{
			JSONObject obj = com.calvodex.ads.fw.util.JSONUtil.getJSONObject(target, key, source.getJSONObject(i).get(key));
			if (obj == null)
			{
				added = true;
				target.put(source.get(i));
			}
		}

		return added;
	}

	/**
	 * A null object writes nothing and leaves any existing file untouched. Otherwise the file's
	 * content is replaced with the object's compact text.
	 */
	public static void writeJSONObjectToFile(JSONObject object, String path) throws Exception
	{
		if (object != null)
		{
			FileUtils.write(new File(path), object.toString());
		}
	}

	/**
	 * A null object gives false, and a non-null object with an empty keys array gives true.
	 */
	public static boolean validateKeysPresent(JSONObject object, String[] keys) throws JSONException
	{
		if (object != null)
		{
			for (String key : keys)
			{
				if (!object.has(key))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Makes a deep copy: nested objects and arrays are rebuilt through the two clone overloads.
	 * Strings, numbers, booleans and JSONObject.NULL go into the copy as the same instances.
	 */
	public static JSONObject clone(JSONObject source) throws Exception
	{
		JSONObject result = new JSONObject();
		Iterator itr = source.keys();

		while (itr.hasNext())
		{
			String key = (String) itr.next();
			Object value = source.get(key);

			if (value instanceof JSONObject)
			{
				result.put(key, clone((JSONObject) value));
			}
			else if (value instanceof JSONArray)
			{
				result.put(key, clone((JSONArray) value));
			}
			else
			{
				result.put(key, value);
			}
		}

		return result;
	}

	/**
	 * schema maps each allowed property name to its definition. Depending on its type, a
	 * definition carries enum, format, pattern, properties, required, items or uniqueKeys. Every
	 * data key must match a plain name or a regex key, checks run key by key, and the first
	 * failure throws. Required names are checked only after all present keys pass.
	 */
	public static void objectSchemaValidation(JSONObject schema, JSONObject data, JSONArray requiredProperties) throws Exception
	{

		// Validate the data against the schema properties
		JSONArray schemaProperties = (JSONArray) keys(schema);
		Iterator<String> dataProperties = data.keys();

		String schemaKey = null;
		while (dataProperties.hasNext())
		{
			String dataKey = dataProperties.next();
			boolean regexMatched = false;

			// Check if there is any regex based match or matched as normal properties
			if (!schemaProperties.toString().contains("\"" + dataKey + "\""))
			{
				Iterator<String> schemas = schema.keys();
				while (schemas.hasNext())
				{
					schemaKey = schemas.next();
					// Keys containing the "regex" keyword describe regex based properties
					if (schemaKey.contains("regex"))
					{
						// Split regex and keyword
						String pattern = schemaKey.split("regex")[1];
						// Pattern.matches must match the whole key. For schema key attrregex[a-z]+
						// the pattern is [a-z]+, which accepts abc but not abc1. The first regex
						// key that matches wins, and its name stays in schemaKey for the lookup
						// below.
						if (Pattern.matches(pattern, dataKey))
						{
							regexMatched = true;
							break;
						}

					}
				}
			}

			if (!regexMatched && !schemaProperties.toString().contains("\"" + dataKey + "\""))
			{
				throw new Exception("Invalid property \"" + dataKey + "\"");
			}

			// A regex match uses the definition of the schema key that matched; otherwise the
			// plain name's definition is used.
			JSONObject property = regexMatched ? schema.getJSONObject(schemaKey) : schema.getJSONObject(dataKey);
			String propertyType = property.getString("type");
			List propertyEnumList = property.optJSONArray("enum") != null ? CollectionUtil.jsonArrayToList(property.getJSONArray("enum")) : null;
			Object object = data.get(dataKey);
			// A type with no case here gets no value check at all.
			switch (propertyType)
			{
				case "string":
					if (!(object instanceof String))
					{
						throw new Exception("\"" + dataKey + "\" should contain a String value");
					}

					if (propertyEnumList != null && !propertyEnumList.contains(object))
					{
						throw new Exception("\"" + dataKey + "\" should contain any values from this list: " + propertyEnumList);
					}

					String format = property.optString("format", null);
					String pattern = property.optString("pattern", null);

					// The format check runs only when both format and pattern are given; either
					// one alone is ignored.
					if (format != null && pattern != null && !StringUtil.isValidFormat(format, pattern, (String) object))
					{
						throw new Exception("\"" + dataKey + "\" should match this pattern: " + pattern);
					}
					break;
				case "number":
					if (!(object instanceof Number))
					{
						throw new Exception("\"" + dataKey + "\" should contain a Number value");
					}

					// Number properties reject values held as Double, so decimal input that comes
					// in as Double fails while integer types pass.
					if (object instanceof Double)
					{
						throw new Exception("\"" + dataKey + "\" should not contain decimal value");
					}

					if (propertyEnumList != null && !propertyEnumList.contains(object))
					{
						throw new Exception("\"" + dataKey + "\" should contain any values from this list: " + propertyEnumList);
					}
					break;
				case "boolean":
					if(!(object instanceof Boolean))
					{
						throw new Exception("\"" + dataKey + "\" should contain a Boolean value");
					}
					break;
				case "object":
					if(!(object instanceof JSONObject))
					{
						throw new Exception("\"" + dataKey + "\" should contain a JSONObject value");
					}
					// A nested object is checked against its own properties map and required list.
					objectSchemaValidation(property.getJSONObject("properties"), (JSONObject)object, property.optJSONArray("required"));
					break;
				case "array":
					if(!(object instanceof JSONArray))
					{
						throw new Exception("\"" + dataKey + "\" should contain a JSONArray value");
					}
					// An array is checked item by item against items, and the property name
					// appears in its error text.
					arraySchemaValidation(property.getJSONObject("items"), (JSONArray)object, dataKey, property.optJSONArray("uniqueKeys"));
					break;
			}
		}

		// Validate required properties are present
		if (requiredProperties != null)
		{
			// A null list skips this step. Presence is enough, so a key holding JSON null still
			// passes.
			for (int i = 0; i < requiredProperties.length(); i++)
			{
				String requiredProp = requiredProperties.getString(i);
				if (!data.has(requiredProp))
				{
					throw new Exception("Missing mandatory property: \"" + requiredProp + "\"");
				}
			}
		}
	}

	/**
	 * schema is the item definition. arrayName, or an empty string when it is null, only shapes
	 * error messages. Unlike properties in objectSchemaValidation, number items here also accept
	 * values held as Double.
	 */
	public static void arraySchemaValidation(JSONObject schema, JSONArray dataArray, String arrayName, JSONArray uniqueKeys) throws Exception
	{
		arrayName = arrayName != null ? arrayName : "";
		String errorMsg = "Items of the array " + (!arrayName.isEmpty() ? "\"" + arrayName + "\" " : "") + "must be ";
		ArrayList<String> uniqueValues = new ArrayList<>();
		for (int i = 0; i < dataArray.length(); i++)
		{
			Object data = dataArray.get(i);
			String itemType = schema.getString("type");
			switch (itemType)
			{
				case "string":
					if (!(data instanceof String))
					{
						throw new Exception(errorMsg + " a String value");
					}
					break;
				case "number":
					if (!(data instanceof Number))
					{
						throw new Exception(errorMsg + " a Number value");
					}
					break;
				case "boolean":
					if(!(data instanceof Boolean))
					{
						throw new Exception(errorMsg + " a Boolean value");
					}
					break;
				case "object":
					if(!(data instanceof JSONObject))
					{
						throw new Exception(errorMsg + " a JSONObject");
					}
					objectSchemaValidation(schema.getJSONObject("properties"), (JSONObject)data, schema.optJSONArray("required"));

					// With uniqueKeys, the listed values of each object item are joined with "|"
					// into one composite. For example, keys [name,id] and {"name":"a","id":5} give
					// a|5. A composite already seen on an earlier item throws, naming the 1-based
					// item position. Each listed key must be present, or get throws a
					// JSONException.
					if (uniqueKeys != null)
					{
						String unique = "";
						String error = "Duplicate values present in array "+ (!arrayName.isEmpty() ? arrayName + " " : "") + "object " + (i + 1) + " - ";
						for (int j = 0; j < uniqueKeys.length(); j++)
						{
							JSONObject jsonObject = (JSONObject) data;
							String key = uniqueKeys.getString(j);
							Object value = jsonObject.get(key);

							unique += value;
							error += key + ": " + value;
							if (j < uniqueKeys.length() - 1)
							{
								unique += "|";
								error += ", ";
							}
						}

						if (uniqueValues.contains(unique))
						{
							throw new Exception(error);
						}

						uniqueValues.add(unique);
					}
					break;
				case "array":
					if(!(data instanceof JSONArray))
					{
						throw new Exception(errorMsg + " a JSONArray");
					}
					// A nested array gets a name like tags[2] and takes uniqueKeys from the item
					// definition, not from the outer call.
					arraySchemaValidation(schema.getJSONObject("items"), (JSONArray) data, arrayName + "[" +  i + "]", schema.optJSONArray("uniqueKeys"));
					break;
			}
		}
	}

	/**
	 * Array counterpart of clone(JSONObject), keeping element order.
	 */
	public static JSONArray clone(JSONArray source) throws Exception
	{
		JSONArray result = new JSONArray();

		for (int i = 0; i < source.length(); i++)
		{
			Object value = source.get(i);
			if (value instanceof JSONObject)
			{
				result.put(clone((JSONObject) value));
			}
			else if (value instanceof JSONArray)
			{
				result.put(clone((JSONArray) value));
			}
			else
			{
				result.put(value);
			}
		}
		return result;
	}

	/**
	 * Compares each element with element using equals and removes matches in place. Returns the
	 * index of the last removal, counted in the shrinking array, or null when nothing matched.
	 */
	public static Integer removeElementFromArray(JSONArray arr, Object element, boolean removeAll) throws Exception
	{
		Integer removedIndex = null;
		for (int i = 0; i < arr.length(); i++)
		{
			if (arr.get(i).equals(element))
			{
				// For [a,b,a], removing a with removeAll: index 0 goes, giving [b,a]. i steps back
				// so b at index 0 is checked, then a at index 1 goes, and 1 is returned.
				arr.remove(i);
				removedIndex = i;
				if (!removeAll)
				{
					return removedIndex;
				}
				// Re-check the element shifted into this index
				i--;
			}
		}

		return removedIndex;
	}

	/**
	 * Swaps elements from both ends toward the middle, in place. With 5 elements, pairs (0,4) and
	 * (1,3) swap and index 2 stays.
	 */
	public static void reverseJSONArray(JSONArray jarr)
	{
		int len = jarr.length();
		for (int i = 0; i < (len / 2); i++)
		{
			Object jobj = jarr.get(i);
			jarr.put(i, jarr.get(len - i - 1));
			jarr.put(len - i - 1, jobj);
		}
	}

	/**
	 * Joins string elements with a bare comma and no spaces; an empty array gives an empty string.
	 */
	public static String convertJSONArrayToString(JSONArray val)
	{
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < val.length(); i++)
		{
			result.append(val.getString(i));
			if (i < val.length() - 1)
			{
				result.append(",");
			}
		}

		return result.toString();
	}

	/**
	 * Doubles each lone backslash, meaning one with no backslash right before or after it. So a\b
	 * becomes a\\b, while an existing \\ pair or any longer run is left as is.
	 */
	public static String escapeJsonString(String input)
	{
		return input.replaceAll("(?<!\\\\)\\\\(?!\\\\)", "\\\\\\\\");
	}
}
