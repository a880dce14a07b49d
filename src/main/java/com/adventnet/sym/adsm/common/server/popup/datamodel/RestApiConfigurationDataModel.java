/*
 * Holds the search and display column settings for a popup and turns them into a JSONObject. The
 * setters each replace a whole list, and toJSONObject writes the two JSONArrays and two HashSets
 * under fixed keys. If a put throws JSONException, the trace is printed and an empty JSONObject is
 * returned instead of a partly filled one.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiConfigurationDataModel implements DataModel {
	 private JSONArray searchColumns = new JSONArray();
	 private JSONArray displayColumns = new JSONArray();
	 /**
	  * All four fields start out empty, so toJSONObject gives a complete object even if no setter
	  * has been called.
	  */
	 private HashSet selectedSearchColumns = new HashSet();
	 private HashSet selectedDisplayColumns = new HashSet();

	@Override
	public JSONObject toJSONObject() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("searchColumns", searchColumns);
			// This key is all lower case ("displaycolumns"), unlike the other three keys, so
			// readers of this JSON must match that exact spelling.
			jsonObject.put("displaycolumns", displayColumns);
			jsonObject.put("selectedSearchColumns", selectedSearchColumns);
			jsonObject.put("selectedDisplayColumns", selectedDisplayColumns);
			return jsonObject;
		} catch (JSONException e) {
			 e.printStackTrace();
		}
		return new JSONObject();
	}

	@Override
	public JSONObject convertToJSONObject(Boolean isFullObject) {
		return null;
	}
	
	public void setSearchColumns(JSONArray seachColumns){
		this.searchColumns = seachColumns;
	}
	public void setDisplayColumns(JSONArray displayColumns){
		this.displayColumns = displayColumns;
	}
	
	public void setSelectedSearchColumns(HashSet selectedSearchColumns){
		this.selectedSearchColumns = selectedSearchColumns;
	}
	
	public void setSelectedDisplayColumns(HashSet selectedDisplayColumns){
		this.selectedDisplayColumns = selectedDisplayColumns;
	}

}
