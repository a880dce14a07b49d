/*
 * Holds one sub tab group of a tab, with its list of FcLayoutSubTab children, and converts it
 * between a DataObject, JSON and a persistence Row. Unlike FcLayoutSubTab, each scalar goes
 * through a setter that replaces null with a default. The default name is a text looked up in the
 * resource bundle, so rb must be set before any setter runs. Both constructors set rb first: the
 * no-argument one takes the bundle from ResourceBundleMgr, and the data one uses the caller's
 * bundle. init reads the same keys serializeToJsonObject writes, with the sub tabs nested under
 * FcRhsLayoutSubTab.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLayoutSubTabGroup implements FcLayoutPart, FcLayoutRhsConstants, FcLayoutConstants {
	
	private Long subTabGroupId = 1L;
	private Long tabId = 1L;

	private String subTabGroupName = "";	
	
	private Boolean isOptionTab = false;
	private Boolean isCustomTab = false;
	private String optionTabType = "";
	
	private ArrayList<FcLayoutSubTab> fcLayoutSubTabList;
	/**
	 * Read only by setSubTabGroupName as its null fallback, so it must be non-null before that
	 * setter receives a null name.
	 */
	private AdventNetResourceBundle rb = null;
	
	public FcLayoutSubTabGroup() {
		rb = ResourceBundleMgr.getInstance().getBundle();
		this.setRB(rb);
	}
	
	public FcLayoutSubTabGroup(DataObject dataObj, Long tabId, Long subTabGroupId, String subTabGroupName, Boolean isOptionTab, Boolean isCustomTab, String optionTabType, AdventNetResourceBundle rb, String domainName) {
		// setRB comes first because setSubTabGroupName, three calls later, needs the bundle when
		// the name is null.
		this.setRB(rb);
		this.setSubTabGroupId(subTabGroupId);
		this.setTabId(tabId);
		this.setSubTabGroupName(subTabGroupName);
		this.setIsOptionTab(isOptionTab);
		this.setIsCustomTab(isCustomTab);
		this.setOptionTabType(optionTabType);
		
		// Children are loaded by the stored group id after the setters have run, so a null
		// subTabGroupId argument queries with the default 1.
		this.fcLayoutSubTabList = FcLayoutViewHandler.getFcRhsSubTabList(dataObj, this.subTabGroupId, rb, domainName);
	}
	
	// Initializes this sub tab group from its JSON form
	public void init(JSONObject fcLayoutSubTabGroupJsonObj){
		// A missing or mistyped key throws JSONException, which is only printed. Setters that
		// already ran stay applied, and if the failure comes before the list is replaced, the sub
		// tab list keeps its earlier value.
		try{
			this.setSubTabGroupId(fcLayoutSubTabGroupJsonObj.getLong("subTabGroupId"));
			this.setTabId(fcLayoutSubTabGroupJsonObj.getLong("tabId"));
			this.setSubTabGroupName(fcLayoutSubTabGroupJsonObj.getString("subTabGroupName"));
			
			this.setIsOptionTab(fcLayoutSubTabGroupJsonObj.getBoolean("isOptionTab"));
			this.setIsCustomTab(fcLayoutSubTabGroupJsonObj.getBoolean("isCustomTab"));
			this.setOptionTabType(fcLayoutSubTabGroupJsonObj.getString("optionTabType"));
			
			//Read all the sub tabs
			fcLayoutSubTabList = new ArrayList<FcLayoutSubTab>();
			// Each entry becomes a new FcLayoutSubTab filled by its own init. That init catches
			// its own JSONException, so a sub tab that fails partway is still added with whatever
			// it read.
			JSONArray fcLayoutSubTabJsonArr = fcLayoutSubTabGroupJsonObj.getJSONArray("FcRhsLayoutSubTab");
			for(int i = 0; i < fcLayoutSubTabJsonArr.length(); i++){
				JSONObject fcLayoutSubTabJsonObj = fcLayoutSubTabJsonArr.getJSONObject(i);
				FcLayoutSubTab fcLayoutSubTab = new FcLayoutSubTab();
				fcLayoutSubTab.init(fcLayoutSubTabJsonObj);
				fcLayoutSubTabList.add(fcLayoutSubTab);
			}
		}catch(JSONException je){
			je.printStackTrace();
		}
	}
	
	public JSONObject serializeToJsonObject(){
		JSONObject fcLayoutSubTabGroup;
	    JSONObject fcLayoutSubTabJsonObject;
	    JSONArray fcRhsLayoutSubTabArray;
	    
		fcLayoutSubTabGroup = new JSONObject();
		try {
			fcLayoutSubTabGroup.put("tabId", this.tabId);
			fcLayoutSubTabGroup.put("subTabGroupId", this.subTabGroupId);
			fcLayoutSubTabGroup.put("subTabGroupName", this.subTabGroupName);
			fcLayoutSubTabGroup.put("isOptionTab", this.isOptionTab);			
			fcLayoutSubTabGroup.put("isCustomTab", this.isCustomTab);
			fcLayoutSubTabGroup.put("optionTabType", this.optionTabType);
			
			fcRhsLayoutSubTabArray = new JSONArray(); 
			for(int i = 0; i < fcLayoutSubTabList.size(); i++){
				FcLayoutSubTab fcLayoutSubTab = this.fcLayoutSubTabList.get(i);
				fcLayoutSubTabJsonObject = fcLayoutSubTab.serializeToJsonObject();
				
				fcRhsLayoutSubTabArray.put(fcLayoutSubTabJsonObject);
			}
			
			fcLayoutSubTabGroup.put("FcRhsLayoutSubTab", fcRhsLayoutSubTabArray);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcLayoutSubTabGroup;
	}
	
	@Override
	public Row addRow(Row fcTabRow) {
		// Builds a FcLayoutSubTabGroup row whose TAB_ID comes from the parent tab row rather than
		// from tabId, so the caller chooses the owning tab; subTabGroupId is not written.
		Row r = new Row("FcLayoutSubTabGroup");
		
		//Foreign Key
		r.set("TAB_ID",fcTabRow.get("TAB_ID"));

		
		r.set("SUB_TAB_GROUP_NAME",this.subTabGroupName);		
		r.set("IS_OPTION_TAB",this.isOptionTab);		
		r.set("IS_CUSTOM_TAB",this.isCustomTab);		
		r.set("OPTION_TAB_TYPE",this.optionTabType);
		
		return r;
	}

	/**
	 * Null falls back to 1, the field's initial value, so a group read without an id still has
	 * one.
	 */
	public void setSubTabGroupId(Long subTabGroupId) {
		if(subTabGroupId != null){
			this.subTabGroupId = subTabGroupId;
		}else{
			this.subTabGroupId = 1L;
		}
	}
	
	public void setTabId(Long tabId) {
		if(tabId != null){
			this.tabId = tabId;
		}else{
			this.tabId = 1L;
		}
	}
	
	public void setSubTabGroupName(String subTabGroupName) {
		if(subTabGroupName != null){
			this.subTabGroupName = subTabGroupName;
		}else{
			// Looks up a localized fallback name by key in the bundle.
			this.subTabGroupName = this.rb.getString("admp.common.input_text.untitledd");
		}
	}
	
	public void setRB(AdventNetResourceBundle rb) {
		this.rb = rb;
	}
	
	public void setIsOptionTab(Boolean isOptionTab) {
		if(isOptionTab != null){
			this.isOptionTab = isOptionTab;
		}else{
			this.isOptionTab = false;
		}
	}
	
	public void setIsCustomTab(Boolean isCustomTab) {
		if(isCustomTab != null){
			this.isCustomTab = isCustomTab;
		}else{
			this.isCustomTab = false;
		}
	}

	public void setOptionTabType(String optionTabType) {
		if(optionTabType != null){
			this.optionTabType = optionTabType;
		}else{
			this.optionTabType = "";
		}
	}
	
	//Getters
	public Long getSubTabGroupId() {
		return subTabGroupId;
	}

	public Boolean getIsOptionTab() {
		return isOptionTab;
	}

	public Boolean getIsCustomTab() {
		return isCustomTab;
	}

	public String getOptionTabType() {
		return optionTabType;
	}
	
	public ArrayList<FcLayoutSubTab> getFcLayoutSubTabList() {
		return fcLayoutSubTabList;
	}
}
