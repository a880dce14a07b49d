/*
 * Walks a parsed JSON response and reports its leaf keys in two shapes. getChildElements maps each
 * leaf key to the dotted paths where it occurs, and parseResponse builds a tree of
 * {"text","children"} nodes whose leaves are key names. Both use mutually recursive object and
 * array walkers that carry the current dotted path and a per-path key list, so a leaf key is
 * recorded once per distinct path however many array elements repeat it. When the tree walker
 * meets a container name already present at its level, mergeArray and parseObjectForMerge fold the
 * new children into the existing node and signal the match through the found field.
 */
package com.adventnet.sym.adsm.common.server.automation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebhookResponseParser {
	private JSONObject responseObj;
	/**
	 * Leaf key names already recorded anywhere in the current walk; a key seen here is recorded
	 * again only under a path not yet listed for it in parentChildPair.
	 */
	private ArrayList<Object> childElements;
	/**
	 * Maps a dotted path ("" for the top level) to the leaf keys recorded under it; this is what
	 * limits each key to one entry per path.
	 */
	private HashMap<String, List<String>> parentChildPair;
	/**
	 * Result of getChildElements: leaf key to a JSONArray of the dotted paths it appears under,
	 * e.g. {"id":1,"user":{"id":2}} gives {"id":["id","user.id"]}.
	 */
	private JSONObject childObj;
	/**
	 * Set by parseObjectForMerge when a node's text matches during mergeArray; it is a field
	 * because the flag must outlive the recursion, and the caller clears it before each merge.
	 */
	private boolean found;
	
	/**
	 * Fresh working state is made on every call, so one instance can be reused; if the walk
	 * throws, the stack trace is printed and whatever childObj held by then is returned.
	 */
	public JSONObject getChildElements(JSONObject responseJSON){
		responseObj = new JSONObject();
		childElements = new ArrayList<Object>();
		JSONArray result = new JSONArray();
		childObj = new JSONObject();
		try {
			JSONArray arrNew = new JSONArray();
			parentChildPair = new HashMap<String, List<String>>();
			result = parseJSONObject(responseJSON, childElements, responseObj, "", arrNew,parentChildPair, childObj, "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return childObj;
	}
	
	/**
	 * Same as the object overload, starting from a top-level array whose object elements are
	 * walked at the empty path.
	 */
	public JSONObject getChildElements(JSONArray responseJSON){
		responseObj = new JSONObject();
		childElements = new ArrayList<Object>();
		JSONArray result = new JSONArray();
		childObj = new JSONObject();
		try {
			JSONArray arrNew = new JSONArray();
			parentChildPair = new HashMap<String, List<String>>();
			result = parseJSONArray(responseJSON, childElements, responseObj, "", arrNew,parentChildPair, childObj, "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return childObj;
	}

	
	
	/**
	 * For each key, a nested array or object extends path by ".key" before recursing and trims it
	 * back afterwards, while a scalar value is a leaf recorded into newArr, childElements,
	 * childObj and ParentChildPair.
	 */
	public static  JSONArray parseJSONObject(JSONObject obj, ArrayList childElements, JSONObject responseObj, String parent, JSONArray newArr, Map<String, List<String>> ParentChildPair, JSONObject childObj, String path) {
		Iterator<String> keys = obj.keys();
		JSONObject newObj = new JSONObject(); 		
		while (keys.hasNext()) {
			String key = keys.next();
			
			if (obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {
				parent = key;
				if(path.isEmpty()) {
					path = key;
				}
				else {
					path = path+".";
					path = path+key;
				}
				parseJSONArray((JSONArray) obj.get(key), childElements, newObj, parent, newArr,ParentChildPair,childObj, path);
				// Trims the ".key" suffix just added: with path "user.address" and key "address",
				// lastIndexOf is 5, so path becomes "user"; a top-level key sits at index 0 and
				// resets path to "".
				if(path.lastIndexOf(key)>1) {
					path = path.substring(0, path.lastIndexOf(key)-1);
				}else {
					path = "";
				}
			} else if (obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject")) {
				parent = key;
				
				if(path.isEmpty()) {
					path = key;
				}
				else {
					path = path+".";
					path = path+key;
				}
				
				parseJSONObject((JSONObject) obj.get(key), childElements, newObj, parent, newArr,ParentChildPair,childObj, path);
				if(path.lastIndexOf(key)>1) {
					path = path.substring(0, path.lastIndexOf(key)-1);
				}else {
					path = "";
				}
			} 
			
			else {
				JSONArray pathArr = new JSONArray();
				// Reuses the path list already gathered for this key name, so a new path is
				// appended to it rather than replacing it.
				if(childObj.has(key)) {
					pathArr = (JSONArray) childObj.get(key);
				}
				// First sighting of the key anywhere: record it with its full path, or just the
				// key at the top level.
				if(!childElements.contains(key)){
					
					newArr.put(key);
					childElements.add(key);
					
					if(path.isEmpty()) {
						pathArr.put(key);
					}
					else {
						pathArr.put(path+"."+key);
					}
					childObj.put(key, pathArr);
					List<String> current = ParentChildPair.get(path);
					if(current==null) {
						current = new ArrayList<String>();
						ParentChildPair.put(path, current);
					}
					current.add(key);
				}
		else if((!ParentChildPair.containsKey(path))) {		
					newArr.put(key);
					childElements.add(key);
					if(path.isEmpty()) {
						pathArr.put(key);
					}
					else {
						pathArr.put(path+"."+key);
					}
					childObj.put(key, pathArr);
					List<String> current = ParentChildPair.get(path);
					if(current==null) {
						current = new ArrayList<String>();
						ParentChildPair.put(path, current);
					}
					current.add(key);
				}
		else {
		// The path already has a list; the key is added only if absent, so
		// {"items":[{"a":1},{"a":2}]} yields items.a once.
		List<String> current = ParentChildPair.get(path);
				if(!current.contains(key)) {
				
						current.add(key);
						newArr.put(key);
						childElements.add(key);
						if(path.isEmpty()) {
							pathArr.put(key);
						}
						else {
							pathArr.put(path+"."+key);
						}
						childObj.put(key, pathArr);
						
				}
			}
			
			}	
		}
		return newArr;
	}

	/**
	 * Array elements inherit the caller's path unchanged, so nested arrays add no path segment;
	 * scalar elements are skipped because only object keys count as leaves.
	 */
	public static JSONArray parseJSONArray(JSONArray arrObj, ArrayList childElements, JSONObject responseObj, String parent, JSONArray newArr, Map<String, List<String>> ParentChildPair, JSONObject childObj, String path) {
		for (int i = 0; i < arrObj.length(); i++) {
			if (arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {			
				newArr = parseJSONArray((JSONArray) arrObj.get(i), childElements, responseObj, parent, newArr,ParentChildPair, childObj, path);
			} else if (arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONObject")) {
				newArr = parseJSONObject((JSONObject) arrObj.get(i), childElements, responseObj, parent, newArr,ParentChildPair, childObj,path);
			}
		}
		return newArr;
	}
	

	/**
	 * Builds the key tree from a top-level array; on an exception the stack trace is printed and
	 * the initial empty array is returned, since result is assigned only after the walk returns.
	 */
	public JSONArray parseResponse(JSONArray responseJSON){			
		responseObj = new JSONObject();
		childElements = new ArrayList();
		JSONArray result = new JSONArray();
		try {

			JSONArray arrNew = new JSONArray();
			parentChildPair = new HashMap<String, List<String>>();
			result = parseJSONArray(responseJSON, childElements, responseObj, "", arrNew,parentChildPair, "");
	}
		catch (Exception e) {
			e.printStackTrace();
		}
	return result;

	}

	/**
	 * Object form of parseResponse, with the same reset of working fields and the same empty
	 * result on failure.
	 */
	public JSONArray parseResponse(JSONObject responseJSON) {
		
		responseObj = new JSONObject();
		childElements = new ArrayList();
		JSONArray result = new JSONArray();
		try {

			JSONArray arrNew = new JSONArray();
			parentChildPair = new HashMap<String, List<String>>();
			result = parseJSONObject(responseJSON, childElements, responseObj, "", arrNew,parentChildPair, "");
	}
		catch (Exception e) {
			e.printStackTrace();
		}
	return result;
	}

	/**
	 * Threads one newArr through all elements so leaves and nodes from sibling objects collect,
	 * and merge, in a single list.
	 */
	private JSONArray parseJSONArray(JSONArray arrObj, ArrayList childElements, JSONObject responseObj, String parent, JSONArray newArr, Map<String, List<String>> ParentChildPair, String path) {
		for (int i = 0; i < arrObj.length(); i++) {
			if (arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {			
				newArr = parseJSONArray((JSONArray) arrObj.get(i), childElements, responseObj, parent, newArr,ParentChildPair, path);
			} else if (arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONObject")) {
				newArr = parseJSONObject((JSONObject) arrObj.get(i), childElements, responseObj, parent, newArr,ParentChildPair,path);
			}
		}
		return newArr;
	}

	/**
	 * A nested container is walked into a fresh children array and becomes {"text": key,
	 * "children": child} only when that array is non-empty, so empty containers leave no node;
	 * scalar leaves follow the same once-per-path rule as the static walker but go into newArr as
	 * plain strings.
	 */
	private JSONArray parseJSONObject(JSONObject obj, ArrayList childElements, JSONObject responseObj, String parent, JSONArray newArr, Map<String, List<String>> ParentChildPair, String path) {
		Iterator<String> keys = obj.keys();
		JSONObject newObj = new JSONObject(); 
		while (keys.hasNext()) {
			String key = keys.next();
			if (obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {								
				newObj = new JSONObject();
				if(path.isEmpty()) {
					path = key;
				}
				else {
					path = path+".";
					path = path+key;
				}
				JSONArray child = parseJSONArray((JSONArray) obj.get(key), childElements, newObj, key, new JSONArray(), ParentChildPair,path);
				
				if(child.length()>0) {
					newObj.put("text", key);
					newObj.put("children", child);
				
				}
				if(path.lastIndexOf(key)>1) {
					path = path.substring(0, path.lastIndexOf(key)-1);
				}else {
					path = "";
				}
				
			} 
			else if (obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject")) {				
				if(path.isEmpty()) {
					path = key;
				}
				else {
					path = path+".";
					path = path+key;
				}
				newObj = new JSONObject();				
				JSONArray child = parseJSONObject((JSONObject) obj.get(key), childElements, newObj, key, new JSONArray(), ParentChildPair,path);
				if(child.length()>0)
				{
					newObj.put("text", key);
					newObj.put("children", child);
				
				}
				if(path.lastIndexOf(key)>1) {
					path = path.substring(0, path.lastIndexOf(key)-1);
				}else {
					path = "";
				}
				
			}
			
			else {	
				if(!childElements.contains(key)){						
					newArr.put(key);
					childElements.add(key);
					List<String> current = ParentChildPair.get(path);
					if(current==null) {
						current = new ArrayList<String>();
						ParentChildPair.put(path, current);
					}
					current.add(key);
					
				}
		else if((!ParentChildPair.containsKey(path))) {						
					newArr.put(key);
					childElements.add(key);										
					List<String> current = ParentChildPair.get(path);
					if(current==null) {
						current = new ArrayList<String>();
						ParentChildPair.put(path, current);
					}
					current.add(key);
				}		
		else {
				
		List<String> current = ParentChildPair.get(path);
				if(!current.contains(key)) {					
						current.add(key);
						newArr.put(key);
						childElements.add(key);
				}
			}
									
			}	
			// After each key, a pending node is appended if the list is empty; otherwise
			// mergeArray looks for a node with the same text and, when found, its rebuilt copy
			// replaces newArr. Example: [{"user":{"id":1}},{"user":{"name":"x"}}] gives one user
			// node with children ["id","name"] instead of two user nodes.
			if(!newObj.isEmpty()){
				if(newArr.length() == 0) {
					newArr.put(newObj);
				}
				else {
					found = false;
					JSONArray arr = mergeArray(newArr, (JSONArray) newObj.get("children"), (String) newObj.get("text"), new JSONArray(), new JSONObject());
					if(!found) {
						newArr.put(newObj);
					}
					else {
						newArr = arr;
					}
				}
			// Cleared so that the next key, if it is a leaf, does not add this node again.
			newObj = new JSONObject();
			}
		}
		return newArr;		
	}
	
	/**
	 * Rebuilds newArr element by element: nested arrays recurse, objects pass through
	 * parseObjectForMerge and scalars are copied, so nodes at any depth of children arrays are
	 * searched for the text.
	 */
	public JSONArray mergeArray(JSONArray newArr, JSONArray arrayTobeInserted, String text, JSONArray mergedArray, JSONObject mergeObj) {
		for(int i=0; i< newArr.length(); i++) {
			if(newArr.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {
				mergedArray.put(mergeArray((JSONArray) newArr.get(i), arrayTobeInserted, text, new JSONArray(), new JSONObject()));
			}
			else if(newArr.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONObject")) {
				mergedArray.put(parseObjectForMerge((JSONObject) newArr.get(i), arrayTobeInserted, text, new JSONArray(),new JSONObject()));
			}
			else {
				mergedArray.put(newArr.get(i));
			}
		}
	return mergedArray;	
	}
	
	/**
	 * Rebuilds a node from its array, object and "text" entries; other scalar keys are not carried
	 * into mergeObj.
	 */
	public JSONObject parseObjectForMerge(JSONObject obj, JSONArray arrayTobeInserted, String text, JSONArray mergedArray, JSONObject mergeObj) {
		Iterator<String> keys = obj.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			
			if(obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {
				JSONArray arr1 = mergeArray((JSONArray) obj.get(key), arrayTobeInserted, text, new JSONArray(), new JSONObject());
				mergeObj.put(key, arr1);
			}
			else if(obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject")) {
				JSONObject obj1 = parseObjectForMerge((JSONObject) obj.get(key),arrayTobeInserted, text, new JSONArray(), new JSONObject());
				mergeObj.put(key, obj1);
			}
			else {
				
				if(key.equals("text")) {
				
				// On a text match the inserted items are appended to the node's existing children
				// array taken from obj, and found tells the caller that no new node is needed.
				if(obj.get(key).equals(text))
				{	
					found = true;
					JSONArray childArr = (JSONArray) obj.get("children");
					
					for(int j=0;j< arrayTobeInserted.length(); j++) {
						childArr.put(arrayTobeInserted.get(j));
					}
					mergeObj.put("children", childArr);
					mergeObj.put("text", obj.get(key));
				}
				
				else {
					mergeObj.put("text", obj.get(key));
				}
				}

			}
		}
		return mergeObj;
	}
}
