/*
 * Holds an ordered list of criteria rows plus a hash string and converts both to and from JSON.
 * init reads the "criteriaRowList" array and builds each row through ADSCriteriaRow.init.
 * toJSONObject writes the same two keys back, so its output can be fed to init again.
 */
package com.calvodex.ads.fw.criteriabuilder.modal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSCriteria {
	
	/**
	 * Defaults to empty, and init also sets it to empty when the key is absent.
	 */
	private String hashString = "";
	
	private List<ADSCriteriaRow> adsCriteriaRowList = new LinkedList<>();

	public String getHashString() {
		return hashString;
	}

	public void setHashString(String hashString) {
		this.hashString = hashString;
	}

	public List<ADSCriteriaRow> getAdsCriteriaRowList() {
		return adsCriteriaRowList;
	}

	public void setAdsCriteriaRowList(List<ADSCriteriaRow> adsCriteriaRowList) {
		this.adsCriteriaRowList = adsCriteriaRowList;
	}
	
	public void init(JSONObject jsonObject) throws Exception {
		
		hashString = jsonObject.optString("hashString", "");
		
		List<ADSCriteriaRow> criteriaRowList = new ArrayList<ADSCriteriaRow>();
		// getJSONArray throws if the key is missing or is not an array, and each element must be a
		// JSON object or the cast fails.
		for(Object criteriaRowObj: jsonObject.getJSONArray("criteriaRowList")) {
			ADSCriteriaRow adsCriteriaRow = new ADSCriteriaRow();
			adsCriteriaRow.init((JSONObject) criteriaRowObj);
			criteriaRowList.add(adsCriteriaRow);
		}
		// The list is swapped only after every row parses, so a failure keeps the earlier rows,
		// although hashString has already been overwritten.
		setAdsCriteriaRowList(criteriaRowList);
	}
	
	public JSONObject toJSONObject() {
		
		JSONObject jsonObject = new JSONObject();
		JSONArray adsCriteriaRowArray = new JSONArray();
		for(ADSCriteriaRow adsCriteriaRow: adsCriteriaRowList) {
			adsCriteriaRowArray.put(adsCriteriaRow.toJSONObject());
		}
		jsonObject.put("hashString", hashString);
		jsonObject.put("criteriaRowList", adsCriteriaRowArray);
		return jsonObject;
	}

}
