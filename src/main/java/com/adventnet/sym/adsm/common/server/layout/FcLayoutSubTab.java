/*
 * Holds one sub tab of the right-hand layout and its ordered field groups, and converts it between
 * a DataObject, a JSON object and a persistence Row. The data constructor copies its arguments and
 * asks FcLayoutViewHandler for the field groups, keyed by subTabId. init fills the same state from
 * JSON, building each FcLayoutFieldGroup through that group's own init. serializeToJsonObject
 * writes the keys init reads, with the groups nested under FcRhsLayoutFieldGroup, so its output
 * can be passed back to init. addRow writes only the scalar fields into a FcLayoutSubTab row under
 * a parent sub tab group row.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLayoutSubTab implements FcLayoutPart, FcLayoutRhsConstants, FcLayoutConstants{

	/**
	 * These are the defaults seen after the no-argument constructor. init and the data constructor
	 * overwrite each field without a null check, so a null argument stays null.
	 */
	private Long subTabId = 1L;
	private Long subTabGroupId = 1L;
	private String subTabName = "";
	private String subTabType = "";
	private Boolean isDefaultSelectedSubTab = false;
	private Boolean isHidden = false;
	private Long lhsSubTabId = 0L;
	private String fieldGroupsStatusMsg = "";
	
	/**
	 * Null after the no-argument constructor until init or the data constructor assigns it;
	 * serializeToJsonObject walks this list.
	 */
	private ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupsList;
	
	public FcLayoutSubTab() {
		
	}
	
	public FcLayoutSubTab(DataObject dataObj, Long subTabId, Long subTabGroupId, String subTabName, String subTabType, Boolean isDefaultSelectedSubTab, Boolean isHidden, Long lhsSubTabId, String fieldGroupsStatusMsg, AdventNetResourceBundle rb, String domainName) {
		this.subTabId = subTabId;
		this.subTabGroupId = subTabGroupId;
		this.subTabName  = subTabName;
		this.subTabType = subTabType;
		this.isDefaultSelectedSubTab = isDefaultSelectedSubTab;
		this.isHidden = isHidden;
		this.lhsSubTabId  = lhsSubTabId;
		this.fieldGroupsStatusMsg = fieldGroupsStatusMsg;
		
		this.fcLayoutFieldGroupsList = FcLayoutViewHandler.getFcRhsFieldGroupList(dataObj, this.subTabId, rb, domainName);
	}
	
	// Initializes this sub tab from its JSON form
	public void init(JSONObject fcLayoutSubTabJsonObj){
		// Each get call throws JSONException when its key is missing or has the wrong type. The
		// catch only prints it, so fields read before the failure keep their new values and later
		// fields keep what they had.
		try{
			subTabId = fcLayoutSubTabJsonObj.getLong("subTabId");
			subTabGroupId = fcLayoutSubTabJsonObj.getLong("subTabGroupId");
			subTabName = fcLayoutSubTabJsonObj.getString("subTabName");
			subTabType = fcLayoutSubTabJsonObj.getString("subTabType");
			
			isDefaultSelectedSubTab = fcLayoutSubTabJsonObj.getBoolean("isDefaultSelectedSubTab");
			isHidden = fcLayoutSubTabJsonObj.getBoolean("isHidden");
			
			lhsSubTabId = fcLayoutSubTabJsonObj.getLong("lhsSubTabId");
			
			fieldGroupsStatusMsg = fcLayoutSubTabJsonObj.getString("fieldGroupsStatusMsg");
			
			//Read all the field groups
			fcLayoutFieldGroupsList = new ArrayList<FcLayoutFieldGroup>();
			// An empty array leaves an empty list. A bad entry stops the loop, and the groups read
			// before it stay in the list.
			JSONArray fcLayoutFieldGroupJsonArr = fcLayoutSubTabJsonObj.getJSONArray("FcRhsLayoutFieldGroup");
			for(int i = 0; i < fcLayoutFieldGroupJsonArr.length(); i++){
				JSONObject fcLayoutFieldGroupJsonObj = fcLayoutFieldGroupJsonArr.getJSONObject(i);
				FcLayoutFieldGroup fcLayoutFieldGroup = new FcLayoutFieldGroup();
				fcLayoutFieldGroup.init(fcLayoutFieldGroupJsonObj);
				fcLayoutFieldGroupsList.add(fcLayoutFieldGroup);
			}
		}catch(JSONException je){
			je.printStackTrace();
		}
	}
	
	public JSONObject serializeToJsonObject(){
		JSONObject fcLayoutSubTab;
	    JSONObject fcLayoutFieldGroupJsonObject;
	    JSONArray fcRhsLayoutFieldGroupArray;
	    
		fcLayoutSubTab = new JSONObject();
		try {
			
			fcLayoutSubTab.put("subTabId", subTabId);
			fcLayoutSubTab.put("subTabGroupId", subTabGroupId);
			fcLayoutSubTab.put("subTabName", subTabName);
			fcLayoutSubTab.put("subTabType", subTabType);
			
			fcLayoutSubTab.put("isDefaultSelectedSubTab", isDefaultSelectedSubTab);
			fcLayoutSubTab.put("isHidden", isHidden);
			
			fcLayoutSubTab.put("lhsSubTabId", lhsSubTabId);
			
			fcLayoutSubTab.put("fieldGroupsStatusMsg", fieldGroupsStatusMsg);
			
			fcRhsLayoutFieldGroupArray = new JSONArray(); 
			// Each child serializes itself, so the nesting matches what init expects; for example,
			// two field groups give a two-element FcRhsLayoutFieldGroup array.
			for(int i = 0; i < fcLayoutFieldGroupsList.size(); i++){
				FcLayoutFieldGroup fcLayoutFieldGroup = this.fcLayoutFieldGroupsList.get(i);
				fcLayoutFieldGroupJsonObject = fcLayoutFieldGroup.serializeToJsonObject();
				
				fcRhsLayoutFieldGroupArray.put(fcLayoutFieldGroupJsonObject);
			}
			
			fcLayoutSubTab.put("FcRhsLayoutFieldGroup", fcRhsLayoutFieldGroupArray);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcLayoutSubTab;
	}
	
	@Override
	public Row addRow(Row fcSubTabGroupRow) {
		Row r = new Row("FcLayoutSubTab");
		
		// The parent id is taken from the given sub tab group row, not from subTabGroupId, so the
		// caller's row decides which group owns the new row.
		r.set("SUB_TAB_GROUP_ID",fcSubTabGroupRow.get("SUB_TAB_GROUP_ID"));
		r.set("SUB_TAB_NAME",this.subTabName);
		r.set("SUB_TAB_TYPE",this.subTabType);
		r.set("IS_DEFAULT_SELECTED_SUB_TAB",this.isDefaultSelectedSubTab);
		r.set("IS_HIDDEN",this.isHidden);
		r.set("LHS_SUB_TAB_ID",this.lhsSubTabId);
		r.set("FIELD_GROUPS_STATUS_MSG", this.fieldGroupsStatusMsg);
		
		return r;
	}

	//Getters and Setters
	public Long getSubTabId() {
		return subTabId;
	}

	public Long getSubTabGroupId() {
		return subTabGroupId;
	}

	public String getSubTabName() {
		return subTabName;
	}

	public String getSubTabType() {
		return subTabType;
	}

	public String getFieldGroupsStatusMsg() {
		return fieldGroupsStatusMsg;
	}

	public Boolean getIsDefaultSelectedSubTab() {
		return isDefaultSelectedSubTab;
	}

	public Boolean getIsHidden() {
		return isHidden;
	}

	public Long getLhsSubTabId() {
		return lhsSubTabId;
	}

	public ArrayList<FcLayoutFieldGroup> getFcLayoutFieldGroupsList() {
		return fcLayoutFieldGroupsList;
	}

	public void setIsDefaultSelectedSubTab(boolean isDefaultSelectedSubTab) {
		this.isDefaultSelectedSubTab = isDefaultSelectedSubTab;
	}

	
}
