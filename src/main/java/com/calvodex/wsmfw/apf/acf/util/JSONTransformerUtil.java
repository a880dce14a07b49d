package com.calvodex.wsmfw.apf.acf.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads values out of JSON data by a path, and reshapes data by a JSON template.
 * <ul>
 * <li>A path is a dotted list of keys, with array positions as "[n]" or as a numeric key:
 * "error.message", "value[0].id", "data.items.2". "$" or an empty path is the data itself.</li>
 * <li>A structure that is itself a JSON object or array is a template: every string value of the
 * form "${path}" is replaced by the value the path gives ("$" alone by the whole data); values not
 * found become JSON null.</li>
 * </ul>
 * Data given as a String is parsed as JSON first. A path that leads nowhere answers
 * {@link #NOT_FOUND}; a null on the way answers {@link JSONObject#NULL}. Never answers null.
 */
public class JSONTransformerUtil {

	private static final Logger LOGGER = Logger.getLogger(JSONTransformerUtil.class.getName());

	/** Answer of transform when the path does not lead to a value. */
	public static final String NOT_FOUND = "APF_JSON_TRANSFORMER_NOT_FOUND";

	/**
	 * Matches only when the whole string is one placeholder. "${a.b}" is filled, but "id: ${a.b}"
	 * stays literal text.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("^\\$\\{(.*)\\}$");
	/**
	 * Splits a key such as "value[0][1]" into the name "value" and the indexes "[0][1]". A key of
	 * "[2]" alone gives an empty name, so only the index is stepped.
	 */
	private static final Pattern INDEXED_KEY = Pattern.compile("^([^\\[]*)((\\[\\d+\\])+)$");

	/**
	 * A null structure answers the data itself. Text starting with '{' or '[' is a template, and
	 * anything else is a path. Any exception, such as unparsable data or template, is logged at
	 * FINE and answers NOT_FOUND.
	 */
	public static Object transform(String structure, Object data) {
		try {
			Object json = toJSON(data);
			if (structure == null) {
				return json == null ? JSONObject.NULL : json;
			}
			String trimmed = structure.trim();
			if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
				return fillTemplate(new JSONTokener(trimmed).nextValue(), json);
			}
			return readPath(trimmed, json);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Unable to transform the data by " + structure, e);
			return NOT_FOUND;
		}
	}

	/**
	 * Splits an attribute model into its ATTRIBUTE_NAME and ATTRIBUTE_PATH. The model is either a
	 * JSON object holding those keys or "name:path" (a model without ':' names an attribute whose
	 * path is its own name).
	 */
	public static HashMap<String, String> getAttributeModel(String attributeModel) {
		// A null model answers an empty map. JSON values are stored in their string form, so a
		// JSON null becomes "null".
		HashMap<String, String> model = new HashMap<>();
		if (attributeModel == null) {
			return model;
		}
		String trimmed = attributeModel.trim();
		if (trimmed.startsWith("{")) {
			JSONObject modelJSON = new JSONObject(trimmed);
			for (String key : modelJSON.keySet()) {
				model.put(key, String.valueOf(modelJSON.get(key)));
			}
			return model;
		}
		// Only the first ':' splits, so "id:a:b" names "id" with the path "a:b".
		int separator = trimmed.indexOf(':');
		String name = separator < 0 ? trimmed : trimmed.substring(0, separator);
		model.put("ATTRIBUTE_NAME", name);
		model.put("ATTRIBUTE_PATH", separator < 0 ? name : trimmed.substring(separator + 1));
		return model;
	}

	private static Object toJSON(Object data) {
		// Text not starting with '{' or '[' stays a plain string, and any path on it answers
		// NOT_FOUND.
		if (data instanceof String) {
			String text = ((String) data).trim();
			if (text.startsWith("{") || text.startsWith("[")) {
				return new JSONTokener(text).nextValue();
			}
			return data;
		}
		if (data instanceof Map) {
			return new JSONObject((Map<?, ?>) data);
		}
		return data;
	}

	private static Object readPath(String path, Object data) {
		if (data == null || JSONObject.NULL.equals(data)) {
			return JSONObject.NULL;
		}
		if (path.isEmpty() || "$".equals(path)) {
			return data;
		}
		// "$.a.b" reads the same as "a.b".
		if (path.startsWith("$.")) {
			path = path.substring(2);
		}
		Object current = data;
		// Keys cannot contain dots. An empty key, as in "a..b", matches no pattern and is skipped.
		for (String key : path.split("\\.")) {
			Matcher indexed = INDEXED_KEY.matcher(key);
			String name = key;
			String indexes = "";
			if (indexed.matches()) {
				name = indexed.group(1);
				indexes = indexed.group(2);
			}
			if (!name.isEmpty()) {
				current = step(current, name);
			}
			if (!indexes.isEmpty()) {
				// "[0][12]" loses its outer brackets to become "0][12", which splits into "0" and
				// "12".
				for (String index : indexes.substring(1, indexes.length() - 1).split("\\]\\[")) {
					current = step(current, index);
				}
			}
			// Further keys could not change the answer, since step keeps a miss a miss and a null
			// a null.
			if (NOT_FOUND.equals(current) || JSONObject.NULL.equals(current)) {
				return current;
			}
		}
		return current;
	}

	private static Object step(Object current, String key) {
		if (current instanceof JSONObject) {
			JSONObject object = (JSONObject) current;
			// On an object a numeric key is an ordinary key, so "items.2" reads the key "2" there.
			return object.has(key) ? object.get(key) : NOT_FOUND;
		}
		if (current instanceof JSONArray) {
			JSONArray array = (JSONArray) current;
			try {
				int index = Integer.parseInt(key);
				// Negative, too large or non-numeric positions answer NOT_FOUND rather than
				// throwing.
				return index >= 0 && index < array.length() ? array.get(index) : NOT_FOUND;
			} catch (NumberFormatException e) {
				return NOT_FOUND;
			}
		}
		if (JSONObject.NULL.equals(current)) {
			return JSONObject.NULL;
		}
		return NOT_FOUND;
	}

	private static Object fillTemplate(Object template, Object data) {
		if (template instanceof JSONObject) {
			JSONObject source = (JSONObject) template;
			JSONObject filled = new JSONObject();
			for (String key : source.keySet()) {
				filled.put(key, fillTemplate(source.get(key), data));
			}
			return filled;
		}
		if (template instanceof JSONArray) {
			JSONArray source = (JSONArray) template;
			JSONArray filled = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				filled.put(fillTemplate(source.get(i), data));
			}
			return filled;
		}
		if (template instanceof String) {
			String text = (String) template;
			if ("$".equals(text)) {
				return data == null ? JSONObject.NULL : data;
			}
			Matcher placeholder = PLACEHOLDER.matcher(text);
			if (placeholder.matches()) {
				Object value = readPath(placeholder.group(1), data);
				// A missing value becomes JSON null so the template keeps its key. A found JSON
				// null stays as it is.
				return NOT_FOUND.equals(value) ? JSONObject.NULL : value;
			}
		}
		return template;
	}
}
