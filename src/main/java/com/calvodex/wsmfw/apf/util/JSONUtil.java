/*
 * Converts between Java collections, model objects and org.json values, and reads JSON from files.
 * The parseJSON overloads for List and Map call each other recursively: nested maps become
 * JSONObjects, lists become JSONArrays and JSONInterface values become their toJSON output.
 * convertModelsToJSON projects or renames model fields, and convertJSONToProperties maps a JSON
 * tree into Properties whose values are lists.
 */
package com.calvodex.wsmfw.apf.util;

import com.calvodex.wsmfw.apf.common.interfaces.JSONInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil
{
	public static JSONArray parseJSON(List list) throws JSONException
	{
		JSONArray json = new JSONArray();
		for(Object object : list)
		{
			
			if(object instanceof Map)
				json.put(parseJSON((Map) object));
			else if(object instanceof List)
				json.put(parseJSON((List) object));
			else if(object instanceof JSONInterface)
				json.put(((JSONInterface)object).toJSON());
			else
				json.put(object);
		}
		
		return json;
	}
	
	public static HashMap<String,String> convertJSONToHashMapString(JSONObject json) {
		HashMap<String,String> map = new HashMap<>();
		// Each value is flattened with toString, so nested objects and arrays become their JSON
		// text.
		json.keys().forEachRemaining(key -> {
			
			map.put(key, json.get(key).toString());
		});
		return map;
	}
	
	public static JSONObject parseJSON(Map map) throws JSONException 
	{
		JSONObject json = new JSONObject();
		
		// Keys are converted with toString, so a key 1 becomes "1". A null value makes org.json's
		// put drop the key.
		Object[] keys = map.keySet().toArray();
		for(Object key : keys)
		{
			Object val = map.get(key);
			
			String keyStr = key.toString();
			
			if(val instanceof Map)
				json.put(keyStr, parseJSON((Map) val));
			else if(val instanceof List)
				json.put(keyStr, parseJSON((List) val));
			else if(val instanceof JSONInterface)
				json.put(keyStr, ((JSONInterface)val).toJSON());
			else
				json.put(keyStr, val);
		}
		
		return json;
	}
	
	public static JSONArray convertModelsToJSON(List<?> modelsList) throws Exception {
		return convertModelsToJSON(modelsList, null, null);
	}
	
	public static JSONArray convertModelsToJSON(List<?> modelsList, String[] requiredKeys) throws Exception 	{
		return convertModelsToJSON(modelsList, requiredKeys, null);
	}
	
	public static JSONArray convertModelsToJSON(List<?> modelsList, String[] modelKeys, String[] toKeys) throws Exception	{
		if(Objects.isNull(modelsList))	{
			throw new NullPointerException();
		}

		JSONArray jsonArray = new JSONArray();

		modelsList.forEach(model -> {
			// Models that do not implement JSONInterface are skipped, so the result can be shorter
			// than the input list.
			if(model instanceof JSONInterface) {
				final JSONObject modelJSON = ((JSONInterface)model).toJSON();
				// With only modelKeys, each listed key is copied under its own name. With toKeys
				// as well, modelKeys[i] is copied as toKeys[i]; for example, {"id"} and {"ID"}
				// turn {"id":7,"x":1} into {"ID":7}. Keys missing from the model give null from
				// opt and are left out. toKeys must be at least as long as modelKeys.
				if(modelKeys != null || toKeys != null) {
					JSONObject requiredJSON = new JSONObject();
					if(toKeys == null) {
						for(String key : modelKeys) {
							Object val = modelJSON.opt(key);
							requiredJSON.put(key, val);
						}
					}
					else {
						for(int index = 0; index < modelKeys.length; index++) {
							String modelKey = modelKeys[index];
							String jsonKey = toKeys[index];
							Object val = modelJSON.opt(modelKey);
							requiredJSON.put(jsonKey, val);
						}
					}
					jsonArray.put(requiredJSON);
					// Acts as continue inside the lambda and skips the unfiltered put below.
					return;
				}
				jsonArray.put(modelJSON);
			}
		});

		return jsonArray;
	}
	
	public static JSONArray addkeysToJSON(JSONArray jsonArray, String[] requiredKeys, JSONObject copyJSON) throws Exception	{
		// Each element must be a JSONObject and every required key must exist in copyJSON,
		// otherwise getJSONObject or get throws JSONException. The elements are changed in place.
		for(int index = 0; index < jsonArray.length(); index++)	{
			JSONObject jsonObj = jsonArray.getJSONObject(index);
			for(int j = 0; j < requiredKeys.length; j++) {
				String key = requiredKeys[j];
				jsonObj.put(key, copyJSON.get(key));
			}
			jsonArray.put(index, jsonObj);
		}

		return jsonArray;
	}
	

	public static JSONObject parseJSON(String filePath) throws SecurityException, JSONException, IOException {
		File file = new File(filePath);
		// Reads the whole file and decodes it with the platform default charset.
		String jsonString = new String(Files.readAllBytes(Paths.get(file.toURI())));
		return new JSONObject(jsonString);
	}

	public static Properties convertJSONToProperties(JSONObject jsonObject) throws Exception	{
		Properties properties = new Properties();
		for(String key: jsonObject.keySet()) {
			ArrayList<Object> arrayList = new ArrayList<>();
			// Every value is wrapped in a list, and only objects inside arrays become nested
			// Properties. For example, {"a":[1,{"b":2}],"c":"x"} gives a=[1, {b=[2]}] and c=[x].
			// Since the values are not Strings, read them with get rather than getProperty.
			if(jsonObject.get(key) instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) jsonObject.get(key);
				for(int i = 0; i < jsonArray.length(); i++) {
					if(jsonArray.get(i) instanceof JSONObject)
						arrayList.add(convertJSONToProperties((JSONObject) jsonArray.get(i)));
					else
						arrayList.add(jsonArray.get(i));
				}
			}
			else arrayList.add(jsonObject.get(key));
			properties.put(key, arrayList);
		}
		return properties;
	}
}
