/*
 * Top of the criteria tree. It holds groups that are always combined with AND and serialized in
 * the same isArr/crit/logic shape as a group. populate first reads groups from "crit". If that
 * throws, it retries with the first element of "crit" as the criteria object, and if the retry
 * also fails it logs the failure and returns the handler with whatever groups were added.
 */
package com.calvodex.ads.fw.common.reports.criteria;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriteriaHandler{

	ArrayList<CriteriaGroup> groupList = new ArrayList<CriteriaGroup>();
	private static final Logger LOGGER = Logger.getLogger(CriteriaHandler.class.getName());
	
	public void addCriteriaGroup(CriteriaGroup group){
		groupList.add(group);
	}
	
	public CriteriaGroup getLastCriteriaGroup(){
		return groupList.get(groupList.size()-1);
	}
	
	public JSONObject getJSON() throws JSONException{
		
		JSONObject result = new JSONObject();
		result.put(JSONCriteriaConstants.IS_ARRAY, true);
		JSONArray groups = new JSONArray();
		for(int i = 0;i < groupList.size();i++){
			CriteriaGroup eachGroup = groupList.get(i);
			groups.put(eachGroup.getJSON());
		}
		result.put(JSONCriteriaConstants.CRITERIA, groups);
		// The top level is fixed to AND whatever logic each group carries.
		result.put(JSONCriteriaConstants.LOGIC, JSONCriteriaConstants.AND);
		return result;
	}
	
	private static void populate(CriteriaHandler ch,JSONObject criteria) throws JSONException {
		
		// optJSONArray returns null when "crit" is missing or not an array. The length call then
		// throws NullPointerException, which the public populate catches to start the retry.
		JSONArray groups = criteria.optJSONArray(JSONCriteriaConstants.CRITERIA);
		for (int i = 0; i < groups.length(); i++) {
			
			JSONObject eachGroup = groups.getJSONObject(i);
			// Groups built from empty objects come back null and are left out.
			CriteriaGroup cg = CriteriaGroup.populate(eachGroup);
			if(cg!=null){
				ch.addCriteriaGroup(cg);
			}
		}
	}
	
	public static CriteriaHandler populate(JSONObject criteria) throws JSONException{
		CriteriaHandler ch = new CriteriaHandler();
		try{
			populate(ch,criteria);
		}
		catch(Exception e){
			// Retry with the criteria nested in the first element
			try {
				// Retry path: the first object inside "crit" is parsed as the real criteria. A
				// missing array or element throws here and is only logged.
				criteria = criteria.getJSONArray("crit").getJSONObject(0);
				populate(ch,criteria);
			}
			catch(Exception ex){
				LOGGER.log(Level.SEVERE,"Exception occurred while parsing criteria :: "+criteria.toString(), ex);
			}
		}
		return ch;
	}
	
	public boolean isEmpty(){
		return groupList.isEmpty();
	}
}
