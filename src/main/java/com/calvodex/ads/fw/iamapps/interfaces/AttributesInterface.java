/*
 * Contract for looking up attribute definitions by id, by name and object type, or in bulk, and
 * for adding, deleting and updating custom attributes, all exchanged as JSON.
 */
package com.calvodex.ads.fw.iamapps.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AttributesInterface {
	public JSONObject getAttributeDetails(String attribName,String objectType);
	public JSONObject getAttributeDetails(Long attribId);
	public JSONArray getAttributes();
	public JSONArray getAttributes(String objectType);
	public JSONArray getCustomAttributes();
	public JSONArray getCustomAttributes(String objectType);
	public Long addCustomAttribute(JSONObject attribProp);
	public void deleteCustomAttribute(Long attribId)throws Exception;
	public void updateCustomAttribute(JSONObject attribDetJSON)throws Exception;
	/**
	 * Unlike the other multi-row lookups, the id-array form returns a JSONObject rather than a
	 * JSONArray.
	 */
	public JSONObject getAttributeDetails(Long[] attribIds);
}
