/*
 * Represents one condition (field, condition code, value) together with its logic and display
 * type. It converts to and from a JSON object with the keys logic, key, condi, value, isArr and
 * type.
 */
package com.calvodex.ads.fw.common.reports.criteria;

import org.json.JSONException;
import org.json.JSONObject;

public class CriteriaRow{
	
	private int condition;
	private int logic = JSONCriteriaConstants.AND;
	/**
	 * The shorter constructors keep these defaults, AND and TEXT.
	 */
	private int type = JSONCriteriaConstants.TEXT;
	private String field;
	private String value;
	private int order = 0;
	
	public CriteriaRow(String field,int condition,String value){
		this.condition = condition;
		this.field = field;
		this.value = value;
	}
	
	public CriteriaRow(int logic,String field,int condition,String value){
		this.condition = condition;
		this.field = field;
		this.value = value;
		this.logic = logic;
	}
	
	public CriteriaRow(int logic,String field,int condition,String value,int type){
		this.condition = condition;
		this.field = field;
		this.value = value;
		this.logic = logic;
		this.type = type;
	}
	
	public void setLogic(int logic){
		this.logic = logic;
	}
	
	public String getValue() {
		return value;
	}

	public int getLogic() {
		return logic;
	}
	
	public String getField(){
		return field;
	}
	
	public void setField(String field){
		this.field = field;
	}

	public int getCondition(){
		return condition;
	}
	
	public JSONObject getJSON() throws JSONException{
		
		JSONObject result = new JSONObject();
		
		// isArr is always false here, which marks a single row as opposed to a group.
		result.put(JSONCriteriaConstants.LOGIC, logic);
		result.put("key", field);
		result.put("condi", condition);
		result.put("value", value);
		result.put("isArr", false);

		// The field "SEVERITY" is always written with type SELECT, whatever type is stored. A null
		// field, which populate allows, makes this equals call throw NullPointerException.
		if(field.equals("SEVERITY")){
			result.put("type", JSONCriteriaConstants.SELECT);
		}else{
			result.put("type", type);
		}

		
		return result;
	}
	
	public static CriteriaRow populate(JSONObject row) throws JSONException{
		
		// A missing "key" or "value" gives null. "condi" is required, and getInt throws
		// JSONException when it is absent or not numeric.
		String field = row.optString("key", null);
 		String value = row.optString("value", null);
 		int condition = row.getInt("condi");
 		int logic = JSONCriteriaConstants.AND;
 		int type = JSONCriteriaConstants.TEXT;
 		
 		// A missing "logic" or "type" keeps the AND and TEXT defaults.
 		if(row.has("logic")){
 			logic = row.getInt("logic");
 		}
 		if(row.has("type")){
 			type = row.getInt("type");
 		}
		
		CriteriaRow cr = new CriteriaRow(logic, field, condition, value, type);
		
		return cr;
	}
}
