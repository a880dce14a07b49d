/*
 * Converts between org.json arrays and objects and Java collections (ArrayList, Hashtable,
 * HashMap, Properties, String and Long arrays) in both directions, and adds search, sort, removal
 * and emptiness helpers for JSONArray. The collection-to-JSON methods call each other for nested
 * values, while the JSON-to-collection methods recurse through JSONArrayToList, whose maptype
 * string decides what nested objects become. No state is shared between calls. Many methods catch
 * exceptions, print the stack trace and return whatever they built so far, whereas the
 * JSON-to-collection converters declare throws Exception instead.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcJSONUtility {

	
	/**
	 * Each element is stringified with toString, so the result is text of an array of strings, and
	 * a null or empty list gives "[]"; a null element throws NullPointerException.
	 */
	public static String getJSONString(ArrayList arrayList){		
		
		JSONArray jsonArray = new JSONArray();
		if (arrayList == null || arrayList.size() == 0) {
			return jsonArray.toString();
		} else {
			int length = arrayList.size();
			for (int i = 0; i < length; i++) {
				Object colunmValue = arrayList.get(i);
				{
					jsonArray.put(colunmValue.toString());

				}
				

			}
			return jsonArray.toString();
		}
	}
	
	/**
	 * Each Hashtable becomes one JSONObject; the value is read under the trimmed key, so an entry
	 * stored as " a " is looked up as "a". A non-String key throws ClassCastException, which is
	 * caught, and the objects built so far are returned.
	 */
	public static JSONArray getJSONArrayOfJSONObject(ArrayList<Hashtable> arrayList ){
		JSONArray jsonArray = new JSONArray();
		try {
			if (arrayList==null) {
				return jsonArray;
			}
			Iterator<Hashtable> ite = arrayList.iterator();
			while(ite.hasNext()){
				Hashtable hashtable = ite.next();
				Enumeration eu = hashtable.keys();
				JSONObject jsonObject = new JSONObject();
				while(eu.hasMoreElements()){
					String key = (String)eu.nextElement();
					key = key.trim();
					Object value = hashtable.get(key);
					
					jsonObject.put(key, value);
				}
				jsonArray.put(jsonObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	//This method is used to generate JsonArray of AdmpInput for a given arraylist of hashtable
	public static JSONArray getJSONArrayOfAdmpInput(ArrayList<Hashtable> arrayList ){
		// Each Hashtable becomes an inner JSONArray holding one serialized AdmpInput per entry,
		// built from the key, the value's toString and false; a null list or null value throws.
		JSONArray finalJsonArray = new JSONArray();
		Iterator<Hashtable> ite = arrayList.iterator();
		while(ite.hasNext()){
			Hashtable hashtable = ite.next();
			Enumeration eu = hashtable.keys();
			JSONArray jsonArray = new JSONArray();
			while(eu.hasMoreElements()){
				String key = (String)eu.nextElement();
				Object value = hashtable.get(key);
				AdmpInput admpInput = new AdmpInput(key, value.toString(), false);
				jsonArray.put(admpInput.serializeToJsonObject());
			}
			finalJsonArray.put(jsonArray);
		}
		return finalJsonArray;
		
	}
	
	/**
	 * Elements are compared as ints against the unboxed id, e.g. [3,7] with 7 gives true. A
	 * non-numeric element makes getInt throw, which is caught and yields false even if a later
	 * element would match.
	 */
	public static boolean isAvailable(JSONArray selectedIamAppsArray, Integer iamAppId) {
        if (selectedIamAppsArray == null || iamAppId == null) {
            return false;
        }
        final int len = selectedIamAppsArray.length();
        try {
            for (int i = 0; i < len; i++) {
                if (selectedIamAppsArray.getInt(i) == iamAppId) {
                    return true;
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return false;
    } 
	/**
	 * Unlike getJSONString, elements are put unchanged rather than stringified; a null list
	 * throws.
	 */
	public static JSONArray getJSONArray(ArrayList arrayList){		
		
		int length = arrayList.size();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < length; i++) {
			Object colunmValue = arrayList.get(i);
			{
				jsonArray.put(colunmValue);

			}
			

		}
		return jsonArray;
		
	}
	
	/**
	 * Returns null rather than an empty array for null or empty input. If getString fails partway,
	 * the partly filled array is returned with nulls in the remaining slots.
	 */
	public static String[] getStringArray(JSONArray jsonArray){
		String[] stringArray = null;
		try {
			if (jsonArray!=null && jsonArray.length()>0) {
				stringArray = new String[jsonArray.length()];
				for (int i=0;i<jsonArray.length();i++) {
					stringArray[i]=jsonArray.getString(i);
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stringArray;
	}
	

	
	

	/**
	 * Same contract as getStringArray: null for null or empty input, partly filled on a conversion
	 * failure.
	 */
	public static Long[] getLongArray(JSONArray jsonArray){
		Long[] longArray = null;
		try {
			if (jsonArray!=null && jsonArray.length()>0) {
				longArray = new Long[jsonArray.length()];
				for (int i=0;i<jsonArray.length();i++) {
					longArray[i]=jsonArray.getLong(i);
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return longArray;
	}
	
	/**
	 * Null or empty input gives an empty JSONArray.
	 */
	public static JSONArray getJsonArray(String[] stringArray){
		JSONArray jsonArray = new JSONArray();
		try {
			if (stringArray!=null && stringArray.length>0) {
				for (String string : stringArray) {
					jsonArray.put(string);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
/**
 * Nested Lists and Maps are converted recursively, so a list of maps of lists becomes arrays of
 * objects of arrays; other values are put as they are.
 */
public static JSONArray listToJSONArray(List list) {
		
		JSONArray jsonArr = new JSONArray();
		try {
			Object val;
			int size = list.size();
			for(int i = 0; i < size; i++){
				
				val = list.get(i);
				
				if (val instanceof List) {
					val = listToJSONArray( (List )val);
				}else if (val instanceof Map) {
					val = mapToJSONObject((Map)val);
				}else if (val instanceof Properties) {
					val = propertiesToJSONObject((Properties)val);
				}
				
				jsonArr.put(val);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonArr;
		
	}
	
	/**
	 * Pairs list element i with keyList element i as {"key":…, "value":…}. keyList must be at
	 * least as long as list and hold Strings, otherwise the exception stops the loop and the
	 * entries built so far are returned.
	 */
	public static JSONArray listsToJSONObjArray(List keyList, List list ) {
		
		JSONArray jsonArr = new JSONArray();
		try {
			Object val;
			int size = list.size();
			for(int i = 0; i < size; i++){
				
				val = list.get(i);
				
				if (val instanceof List) {
					val = listToJSONArray( (List )val);
				}else if (val instanceof Map) {
					val = mapToJSONObject((Map)val);
				}else if (val instanceof Properties) {
					val = propertiesToJSONObject((Properties)val);
				}
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("key", (String)keyList.get(i));
				jsonObj.put("value", val);
				jsonArr.put(jsonObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonArr;
		
	}
	
	/**
	 * Keys are stringified with String.valueOf. The inner try lets one failing put be skipped
	 * while later entries are still added.
	 */
	public static JSONObject mapToJSONObject(Map<Object, Object> map) {
		
		JSONObject jsonObj = new JSONObject();
		try {
			Object key, val;
			Set set = map.keySet();
			
			for (Iterator<Object> iterator = set.iterator();iterator.hasNext();) {
				key =  iterator.next();
				val = map.get(key);
				
				if (val instanceof Map) {
				 val =	mapToJSONObject( (Map)val);
				}else if(val instanceof List){
					val = listToJSONArray( (List)val); 
				}
				
			try {
				jsonObj.put(String.valueOf(key), val);
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObj;
		
	}
	
/**
 * propertyNames includes keys from the defaults, and getProperty resolves them there, but it
 * returns null for non-String values. The put runs in the loop's update clause, after the body has
 * read the key.
 */
public static JSONObject propertiesToJSONObject(Properties prop) {
	
	JSONObject jsonObj = new JSONObject();
	try {
		String key;
		for (Enumeration en = prop.propertyNames();
			en.hasMoreElements();
			jsonObj.put(key, prop.getProperty(key))){
			key = (String)en.nextElement();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	return jsonObj;
	
}

/**
 * Uses get instead of getProperty, so non-String values are kept, but keys that exist only in the
 * defaults map to null.
 */
public static JSONObject propertyToJSONObject(Properties prop) {
	
	JSONObject jsonObj = new JSONObject();
	try {
		String key;
		for (Enumeration en = prop.propertyNames();
			en.hasMoreElements();
			jsonObj.put(key, prop.get(key))){
			key = (String)en.nextElement();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	return jsonObj;
	
}


/**
 * Nested objects become Hashtables recursively, and nested arrays go through JSONArrayToList with
 * the "table" default, so objects inside arrays are also Hashtables.
 */
public static Hashtable JSONObjectToHash(JSONObject jsonObj) throws Exception{
	
	// numbers are not JSONArray or JSONObject. So they will be stored as it is
	
	Hashtable map = new Hashtable();
	Iterator iter = jsonObj.keys();
	
	while (iter.hasNext()) {
		Object key, val;
		key = iter.next();
		val = jsonObj.get(String.valueOf(key));
		if (val instanceof JSONObject) {
			val = JSONObjectToHash((JSONObject)val);
		}else if (val instanceof JSONArray) {
			val = JSONArrayToList((JSONArray) val);
		}
		
		try {
			map.put(String.valueOf(key), val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	return map;
	
}

/**
 * The declared return type is Hashtable, but the object is a Properties. Nested arrays use the
 * "properties" mode so their objects stay Properties too.
 */
public static Hashtable JSONObjectToProps(JSONObject jsonObj) throws Exception{
	
	// numbers are not JSONArray or JSONObject. So they will be stored as it is
	
	Properties map = new Properties();
	Iterator iter = jsonObj.keys();
	
	while (iter.hasNext()) {
		Object key, val;
		key = iter.next();
		val = jsonObj.get(String.valueOf(key));
		if (val instanceof JSONObject) {
			val = JSONObjectToProps((JSONObject)val);
		}else if (val instanceof JSONArray) {
			val = JSONArrayToList((JSONArray) val,"properties");
		}
		
		try {
			map.put(String.valueOf(key), val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	return map;
	
}

/**
 * Nested objects become HashMaps, and arrays use the "map" mode so objects inside them are
 * HashMaps as well.
 */
public static HashMap JSONObjectToMap(JSONObject jsonObj) throws Exception{
	
	// numbers are not JSONArray or JSONObject. So they will be stored as it is
	
	HashMap map = new HashMap();
	Iterator iter = jsonObj.keys();
	
	while (iter.hasNext()) {
		Object key, val;
		key = iter.next();
		val = jsonObj.get(String.valueOf(key));
		if (val instanceof JSONObject) {
			val = JSONObjectToMap((JSONObject)val);
		}else if (val instanceof JSONArray) {
			val = JSONArrayToList((JSONArray) val,"map");
		}
		
		try {
			map.put(String.valueOf(key), val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	return map;
	
}

public static List<Object> JSONArrayToList(JSONArray jsonArr) throws Exception{
	
	return JSONArrayToList(jsonArr,"table");
	
}

/**
 * maptype is matched ignoring case; any other value leaves JSONObject elements unconverted, and a
 * null maptype throws when an object is met. Nested arrays recurse through the one-argument
 * overload, so they always use "table": [[{"a":1}]] with "map" yields a list holding a list
 * holding a Hashtable.
 */
public static List<Object> JSONArrayToList(JSONArray jsonArr,String maptype) throws Exception{
	
	List<Object> list = new ArrayList<Object>();
	Object val;
	int size = jsonArr.length();
	
	for (int i = 0; i < size; i++) {
		val = jsonArr.get(i);
		if (val instanceof JSONArray) {
			val = JSONArrayToList((JSONArray)val);
		}else if (val instanceof JSONObject && maptype.equalsIgnoreCase("map")) {
			val = JSONObjectToMap((JSONObject)val );
		}else if (val instanceof JSONObject && maptype.equalsIgnoreCase("table")) {
			val = JSONObjectToHash((JSONObject)val );
		}else if (val instanceof JSONObject && maptype.equalsIgnoreCase("properties")) {
			val = JSONObjectToProps((JSONObject)val );
		}
		list.add(val);
		
	}
	
	return list;
	
}

/**
 * Every value is flattened with toString, so nested objects and arrays become their JSON text
 * rather than being converted recursively.
 */
public static Properties getPropertyFromJson(JSONObject json) {
        String key, value;
        Properties prop = new Properties();
        try {
            for (Iterator i = json.keys(); i.hasNext();) {
                key  = i.next().toString();
                value = json.get(key).toString();
                prop.put(key, value);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
  return prop;
 }

/**
 * Returns a new array; the input is not reordered. A non-object element ends the copy loop, so
 * only the elements before it are sorted. Pairs where either side lacks a string at key compare as
 * equal, and since Collections.sort is stable they keep their relative order.
 */
public static JSONArray sortJsonArray(JSONArray jsonArray , final String key)
{
    ArrayList<JSONObject> jsonObjList = new ArrayList<JSONObject>();
    try
    {
        for(int i = 0 ; i < jsonArray.length() ; i++)
        {
        	jsonObjList.add(jsonArray.getJSONObject(i));
        }
    }
    catch(Exception ex){
        ex.printStackTrace();
    }
    Collections.sort(jsonObjList, new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            try {
				return lhs.getString(key).toLowerCase().compareTo(rhs.getString(key).toLowerCase());
			} catch (JSONException e) {
				e.printStackTrace();
			}
            return 0;
        }
    });
    JSONArray sortedJSONArray = new JSONArray(jsonObjList);
    return sortedJSONArray;
}

/**
 * Every element, including nested objects, is stored as its toString text.
 */
public static ArrayList getJsonArrayAsList(JSONArray jsonArray){
	ArrayList<String> arrayList = new ArrayList<String>();
	for(int j=0; j<jsonArray.length(); j++){
		arrayList.add(jsonArray.get(j).toString());
	}
	return arrayList;
}

/**
 * Mutates the array in place and removes only the first match. For a String value each element is
 * read with getString, which throws on a non-string element; other values use the element's
 * equals.
 */
public static void removeFromJSONArray(JSONArray jsonArray, Object value) {
	int tempIndex = -1;
	for (int i=0; i<jsonArray.length();i++) {
		if(value instanceof String) {
			if(jsonArray.getString(i).equals(value)) {
				tempIndex = i;
				break;
			}
		} else {
			if(jsonArray.get(i).equals(value)) {
				tempIndex = i;
				break;
			}
		}
		
	}
	if(tempIndex>=0) {
		jsonArray.remove(tempIndex);
	}
}

/**
 * Properties is tested first because it is also a Hashtable. Any other type, or null, gives an
 * empty map, and the map is a shallow copy.
 */
public static HashMap getMapFromObject(Object tempObj) {
	HashMap map = new HashMap();
	if(tempObj instanceof Properties){
		map.putAll((Properties)tempObj);
	} else if(tempObj instanceof HashMap){
		map.putAll((HashMap)tempObj);
	}else if(tempObj instanceof Hashtable){
		map.putAll((Hashtable)tempObj);
	}
	return map;
}

/**
 * Each element must be a JSONObject with a String under keyName. For example, [{"id":"a","v":1}]
 * with "id" and "v" gives {"a":1}. A later duplicate key overwrites an earlier one, and a missing
 * valueName yields null through opt.
 */
public static JSONObject convertJsonArrayToJsonObject(JSONArray arrayOfObjects, String keyName, String valueName)
{
	JSONObject jsonObject = new JSONObject();
	for (int i = 0; i < arrayOfObjects.length(); i++) {
		JSONObject object = (JSONObject) arrayOfObjects.get(i);
		jsonObject.put((String) object.get(keyName), object.opt(valueName));
	}
	return jsonObject;
}

/**
 * Also true when every element is null or whitespace-only text, e.g. ["", "  "] gives true but ["
 * ", 0] gives false.
 */
public static boolean isJSONArrayEmpty(JSONArray jsonArray) {
	if (jsonArray == null || jsonArray.isEmpty()) {
		return true;
	}
	for (int i = 0; i < jsonArray.length(); i++) {
		Object element = jsonArray.opt(i);
		if (element != null && !element.toString().trim().isEmpty()) {
			return false;
		}
	}
	return true;
}

}
