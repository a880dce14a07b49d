/*
 * Holds one tab of the right-hand layout with its FcLayoutSubTabGroup list, and converts it
 * between a DataObject, JSON and a persistence Row. Setters replace null with defaults, and the
 * default tab name comes from the resource bundle, so both constructors set rb before anything
 * else. init and serializeToJsonObject share key names and nest the groups under
 * FcRhsLayoutSubTabGroup. serializeToJsonString renders that object as text.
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

public class FcLayoutTab implements FcLayoutPart, FcLayoutRhsConstants, FcLayoutConstants{
	
	private Long tabId = 1L;
	private Long layoutId = 1L;
	private String tabName = "";	
	private Integer tabSeq = 1;
	private String description = "";
	private Boolean isHidden = false;
	
	/**
	 * Public, unlike the other fields, so callers can reach the list directly as well as through
	 * the getter. It stays null until init or the data constructor assigns it.
	 */
	public ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList;
	private AdventNetResourceBundle rb = null;

	public FcLayoutTab() {
		rb = ResourceBundleMgr.getInstance().getBundle();
		this.setRB(rb);
	}
	
	public FcLayoutTab(DataObject dataObj, Long tabId, Long layoutId, String tabName, Integer tabSeq, String description, Boolean isHidden, AdventNetResourceBundle rb, String domainName) {
		// rb is set before setTabName, which reads it when tabName is null.
		this.setRB(rb);
		this.setTabId(tabId);
		this.setLayoutId(layoutId);
		this.setTabName(tabName);
		// A null tabSeq becomes 1, so two tabs built without a sequence both get 1.
		this.setTabSeq(tabSeq);
		this.setIsHidden(isHidden);
		this.setDescription(description);
		
		// Passes the tabId argument rather than the normalized field, so a null id reaches the
		// lookup as null and not as the default 1.
		this.fcLayoutSubTabGroupList = FcLayoutViewHandler.getFcRhsSubTabGroupList(dataObj, tabId, rb, domainName);
	}
	
	// Initializes this tab from its JSON form
	public void init(JSONObject fcLayoutTabJsonObj){
		// A missing key raises JSONException, which is only printed; setters that ran before it
		// stay applied.
		try{
			this.setTabId(fcLayoutTabJsonObj.getLong("tabId"));
			this.setLayoutId(fcLayoutTabJsonObj.getLong("layoutId"));
			this.setTabName(fcLayoutTabJsonObj.getString("tabName"));
			this.setTabSeq(fcLayoutTabJsonObj.getInt("tabSeq"));
			this.setDescription(fcLayoutTabJsonObj.getString("description"));
			this.setIsHidden(fcLayoutTabJsonObj.getBoolean("isHidden"));
			
			//Read all of its sub tab groups
			fcLayoutSubTabGroupList = new ArrayList<FcLayoutSubTabGroup>();
			JSONArray fcLayoutSubTabGroupJsonArr = fcLayoutTabJsonObj.getJSONArray("FcRhsLayoutSubTabGroup");
			for(int i = 0; i < fcLayoutSubTabGroupJsonArr.length(); i++){
				JSONObject fcLayoutSubTabGroupJsonObj = fcLayoutSubTabGroupJsonArr.getJSONObject(i);
				// Built with the no-argument constructor, so each group takes its bundle from
				// ResourceBundleMgr, not from this tab's rb.
				FcLayoutSubTabGroup fcLayoutSubTabGroup = new FcLayoutSubTabGroup();
				fcLayoutSubTabGroup.init(fcLayoutSubTabGroupJsonObj);
				fcLayoutSubTabGroupList.add(fcLayoutSubTabGroup);
			}
		}catch(JSONException je){
			je.printStackTrace();
		}
	}
	
	public JSONObject serializeToJsonObject(){
		JSONObject fcLayoutTab;
	    JSONObject fcLayoutSubTabGroupJsonObject;
	    JSONArray fcRhsLayoutSubTabGroupArray;
	    
		fcLayoutTab = new JSONObject();
		try {
			fcLayoutTab.put("tabId", this.tabId);
			fcLayoutTab.put("layoutId", this.layoutId);
			fcLayoutTab.put("tabName", this.tabName);
			fcLayoutTab.put("tabSeq", this.tabSeq);
			fcLayoutTab.put("description", this.description);
			fcLayoutTab.put("isHidden", this.isHidden);
			
			fcRhsLayoutSubTabGroupArray = new JSONArray(); 
			for(int i = 0; i < fcLayoutSubTabGroupList.size(); i++){
				
				FcLayoutSubTabGroup fcLayoutSubTabGroup = this.fcLayoutSubTabGroupList.get(i);
				fcLayoutSubTabGroupJsonObject = fcLayoutSubTabGroup.serializeToJsonObject();
				
				fcRhsLayoutSubTabGroupArray.put(fcLayoutSubTabGroupJsonObject);
			}
			
			fcLayoutTab.put("FcRhsLayoutSubTabGroup", fcRhsLayoutSubTabGroupArray);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcLayoutTab;
	}
	
	public String serializeToJsonString(){
		String fcLayoutTabJson;
		// If a put fails inside serializeToJsonObject, the keys after it are simply absent from
		// this text.
		JSONObject fcLayoutTabJsonObject = serializeToJsonObject();                                         
		fcLayoutTabJson = fcLayoutTabJsonObject.toString();
		return fcLayoutTabJson;
	}

	@Override
	public Row addRow(Row fcLayoutRow) {
	// LAYOUT_ID comes from the parent layout row, and TAB_SEQ carries the tab order; tabId is not
	// written.
	Row r = new Row("FcLayoutTab");
		
		//Foreign Key
		r.set("LAYOUT_ID",fcLayoutRow.get("LAYOUT_ID"));

		
		r.set("TAB_NAME",this.tabName);		
		r.set("TAB_SEQ",this.tabSeq);		
		r.set("DESCRIPTION",this.description);		
		r.set("IS_HIDDEN",this.isHidden);
		
		return r;
	}

	//Setters 
	public void setTabId(Long tabId) {
		if(tabId != null){
			this.tabId = tabId;
		}else{
			this.tabId = 1L;
		}
	}
	
	public void setLayoutId(Long layoutId) {
		if(layoutId != null){
			this.layoutId = layoutId;
		}else{
			this.layoutId = 1L;
		}
	}
	public void setTabName(String tabName) {
		if(tabName != null){
			this.tabName = tabName;
		}else{
			this.tabName = this.rb.getString("admp.common.input_text.untitledd");
		}
	}
	public void setTabSeq(Integer tabSeq) {
		if(tabSeq != null){
			this.tabSeq = tabSeq;
		}else{
			this.tabSeq = 1;
		}
	}
	
	public void setIsHidden(Boolean isHidden) {
		if(isHidden != null){
			this.isHidden = isHidden;
		}else{
			this.isHidden = false;
		}
	}
	
	public void setDescription(String description){
		if(description != null){
			this.description= description;
		}else{
			// Null becomes the literal word description, not an empty string and not a bundle
			// lookup.
			this.description = "description";
		}
	}
	
	public void setRB(AdventNetResourceBundle rb) {
		this.rb = rb;
	}

	//Getters
	public Long getTabId() {
		return tabId;
	}

	public String getTabName() {
		return tabName;
	}

	public ArrayList<FcLayoutSubTabGroup> getFcLayoutSubTabGroupList() {
		return fcLayoutSubTabGroupList;
	}

	public Boolean getIsHidden() {
		return isHidden;
	}
}
