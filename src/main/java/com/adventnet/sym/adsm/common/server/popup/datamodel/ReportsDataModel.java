/*
 * Collects report data, sub-category and domain lists and an action id, and wraps them in one JSON
 * object for the client. Each setter replaces its part whole, and toJSONObject adds a fixed
 * "selSubCategory" of 11.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsDataModel implements DataModel{
	 
	private JSONObject reportsData;
	private JSONArray subCategoryDetails;
	private JSONArray domainDetails;
	/**
	 * Defaults to 0 so "actionId" is present even if never set.
	 */
	private Long actionId=0L;
	
	public ReportsDataModel() {
		this.reportsData = new JSONObject();
		this.subCategoryDetails = new JSONArray();
		this.domainDetails = new JSONArray();
	}
	
	@Override
	public JSONObject toJSONObject() {
		try {
			JSONObject result = new JSONObject();
			result.put("reportsJSON", this.reportsData);
			// A fixed value, not taken from the sub-category list.
			result.put("selSubCategory", 11);
			result.put("subCategoryList", this.subCategoryDetails);
			result.put("domainList", this.domainDetails);
			result.put("actionId", this.actionId);
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a put throws; the caller then gets an empty object.
		return new JSONObject();
	}
	
	public void setReportsData(JSONObject reportsData) {
		this.reportsData = reportsData;
	}
	
	public void setSubCategoryDetails(JSONArray subCategoryList){
		this.subCategoryDetails = subCategoryList;
	}
	
	public void setDomainDetails(JSONArray domainList){
		this.domainDetails = domainList;
	}

	public void setActionId(Long actionId){
		this.actionId = actionId;
	}
	
	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		// Returns an empty object, so this path carries none of the report data.
		return new JSONObject();
	}

}
