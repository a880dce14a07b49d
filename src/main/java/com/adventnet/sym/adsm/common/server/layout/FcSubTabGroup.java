/*
 * Describes one group of sub tabs within a layout: its id and name, whether it is an option tab or
 * a custom tab, the option tab type, and the sub tabs it contains. The full constructor fetches
 * that sub tab list through FcLayoutViewHandler.getSubTabList, using the DataObject, this group's
 * id and the resource bundle. The no-arg constructor leaves the list null and the other fields at
 * 0, empty or false.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;

public class FcSubTabGroup {

	public Long subTabGroupId = 0L;
	public String subTabGroupName = "";
	public Boolean isOptionTab = false;
	public Boolean isCustomTab = false;
	public String optionTabType = "";
	/**
	 * A raw list filled by FcLayoutViewHandler.getSubTabList, which decides its element type.
	 */
	public ArrayList fcSubTabList;
	
	public FcSubTabGroup(){
		
	}

	/**
	 * Null arguments replace the field defaults; for example, passing null for isOptionTab makes
	 * getIsOptionTab return null rather than false.
	 */
	public FcSubTabGroup(DataObject dataObj, Long subTabGroupId, String subTabGroupName, Boolean isOptionTab, Boolean isCustomTab, String optionTabType, AdventNetResourceBundle rb) {
		super();
		this.subTabGroupId = subTabGroupId;
		this.subTabGroupName = subTabGroupName;
		this.isOptionTab = isOptionTab;
		this.isCustomTab = isCustomTab;
		this.optionTabType = optionTabType;
		this.fcSubTabList = FcLayoutViewHandler.getSubTabList(dataObj, this.subTabGroupId, rb);
		
		
	}

	public Long getSubTabGroupId() {
		return subTabGroupId;
	}

	public void setSubTabGroupId(Long subTabGroupId) {
		this.subTabGroupId = subTabGroupId;
	}

	public String getSubTabGroupName() {
		return subTabGroupName;
	}

	public void setSubTabGroupName(String subTabGroupName) {
		this.subTabGroupName = subTabGroupName;
	}

	public Boolean getIsOptionTab() {
		return isOptionTab;
	}

	public void setIsOptionTab(Boolean isOptionTab) {
		this.isOptionTab = isOptionTab;
	}	
	public Boolean getIsCustomTab() {
		return isCustomTab;
	}

	public void setIsCustomTab(Boolean isCustomTab) {
		this.isCustomTab = isCustomTab;
	}

	public String getOptionTabType() {
		return optionTabType;
	}

	public void setOptionTabType(String optionTabType) {
		this.optionTabType = optionTabType;
	}

	public ArrayList getFcSubTabList() {
		return fcSubTabList;
	}

	public void setFcSubTabList(ArrayList fcSubTabList) {
		this.fcSubTabList = fcSubTabList;
	}
	
}
