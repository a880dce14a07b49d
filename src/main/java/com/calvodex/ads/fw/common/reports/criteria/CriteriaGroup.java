/*
 * Models a list of criteria rows joined by one logic code, serialized as {"isArr": true, "crit":
 * [rows], "logic": code}. populate reads either that shape or a bare row object, and a bare row is
 * wrapped in an AND group.
 */
package com.calvodex.ads.fw.common.reports.criteria;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriteriaGroup {

	/**
	 * Rows are written to JSON in insertion order.
	 */
	ArrayList<CriteriaRow> criteriaList = new ArrayList<CriteriaRow>();
	/**
	 * The only constructor always overwrites this AND default.
	 */
	private int logic = JSONCriteriaConstants.AND;

	public CriteriaGroup(int logic){
		this.logic = logic;
	}
	
	public void addCriteriaRow(CriteriaRow row){
		criteriaList.add(row);
	}
	
	/**
	 * Throws IndexOutOfBoundsException when the group has no rows, and removeLastCriteriaRow below
	 * does the same.
	 */
	public CriteriaRow getLastCriteriaRow(){
		return criteriaList.get(criteriaList.size()-1);
	}
	
	public void removeLastCriteriaRow(){
		criteriaList.remove(criteriaList.size()-1);
	}
	
	public JSONObject getJSON() throws JSONException{
		JSONObject result = new JSONObject();
		result.put(JSONCriteriaConstants.IS_ARRAY, true);
		JSONArray rows = new JSONArray();
		for(int i=0;i<criteriaList.size();i++){
			CriteriaRow eachGroup = criteriaList.get(i);
			rows.put(eachGroup.getJSON());
		}
		result.put(JSONCriteriaConstants.CRITERIA, rows);
		result.put(JSONCriteriaConstants.LOGIC, logic);
		return result;
	}

	public static CriteriaGroup populate(JSONObject group)
			throws JSONException {

		CriteriaGroup cg = null;
		// An empty object yields null, which CriteriaHandler skips rather than adding an empty
		// group.
		if(group.length() == 0){
			return null;
		}
		
		// The presence of "logic" marks a group object, and its "crit" must then be an array, or
		// getJSONArray throws JSONException.
		if(group.has(JSONCriteriaConstants.LOGIC)){
			int criteriaLogic = group.getInt(JSONCriteriaConstants.LOGIC);
			cg = new CriteriaGroup(criteriaLogic); 
			JSONArray rows = group.getJSONArray(JSONCriteriaConstants.CRITERIA);
			for(int i = 0; i < rows.length(); i++){
				
				JSONObject eachGRow = rows.getJSONObject(i);
				cg.addCriteriaRow(CriteriaRow.populate(eachGRow));
			}
		}
		else{
			// A group without logic is a single criteria row
			cg = new CriteriaGroup(JSONCriteriaConstants.AND);
			cg.addCriteriaRow(CriteriaRow.populate(group));
		}
		
		
		return cg;
	}

	public boolean isEmpty() {
		return criteriaList.isEmpty();
	}
}
