/*
 * Holds the identity, display data and default-selection flag of one layout sub tab, together with
 * the field groups beneath it. The full constructor fills those groups by calling
 * FcLayoutViewHandler.getFieldGroupList with the given DataObject, this sub tab's id and the
 * resource bundle. The no-arg constructor leaves the group list null. The fields are public and
 * can also be reached through getters and setters.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;

public class FcSubTab {

	public Long subTabId = 0L;
	public String subTabName = "";
	public String subTabType = "";
	public String subTabDisplayName = "";
	public Boolean defaultSelectedSubTab = false;
	/**
	 * A raw list whose element type is set by FcLayoutViewHandler.getFieldGroupList; it stays null
	 * until it is set.
	 */
	public ArrayList fcFieldGroupList;
	
	public FcSubTab(){
		
	}

	public FcSubTab(DataObject dataObj, Long subTabId, String subTabName, String subTabType, String subTabDisplayName, Boolean defaultSelectedSubTab, AdventNetResourceBundle rb) {
		super();
		this.subTabId = subTabId;
		this.subTabName = subTabName;
		this.subTabType = subTabType;
		this.subTabDisplayName = subTabDisplayName;
		this.defaultSelectedSubTab = defaultSelectedSubTab;
		// Runs after subTabId is assigned, so the lookup uses the id passed in.
		this.fcFieldGroupList = FcLayoutViewHandler.getFieldGroupList(dataObj, this.subTabId, rb); 
	}
	public Long getSubTabId() {
		return subTabId;
	}
	public void setSubTabId(Long subTabId) {
		this.subTabId = subTabId;
	}
	public String getSubTabName() {
		return subTabName;
	}
	public void setSubTabName(String subTabName) {
		this.subTabName = subTabName;
	}
	public String getSubTabType() {
		return subTabType;
	}
	public void setSubTabType(String subTabType) {
		this.subTabType = subTabType;
	}
	public String getSubTabDisplayName() {
		return subTabDisplayName;
	}
	public void setSubTabDisplayName(String subTabDisplayName) {
		this.subTabDisplayName = subTabDisplayName;
	}
	public Boolean getDefaultSelectedSubTab() {
		return defaultSelectedSubTab;
	}
	public void setDefaultSelectedSubTab(Boolean defaultSelectedSubTab) {
		this.defaultSelectedSubTab = defaultSelectedSubTab;
	}
	public ArrayList getFcFieldGroupList() {
		return fcFieldGroupList;
	}
	public void setFcFieldGroupList(ArrayList fcFieldGroupList) {
		this.fcFieldGroupList = fcFieldGroupList;
	}
	
	
}
