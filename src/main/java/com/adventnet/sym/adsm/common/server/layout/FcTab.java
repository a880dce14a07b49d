/*
 * Represents a top-level layout tab with its name, id, application id and description, plus the
 * sub tab groups under it. The full constructor loads those groups through
 * FcLayoutViewHandler.getSubTabGroupList, passing the DataObject, this tab's id and the resource
 * bundle.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;

public class FcTab 
{
	public String tabName = "";
	public Long tabId = 0L;
	/**
	 * Defaults to 1 and has no getter or setter, so it is read and written only through the public
	 * field.
	 */
	public Integer iamAppId = 1;
	public String description = "";
	public ArrayList fcSubTabGroupList;

	public FcTab()
	{}
	public FcTab(DataObject dataObj, String tabName, Long tabid, Integer iamAppId, String description, AdventNetResourceBundle rb) 
	{
		super();
		this.tabName = tabName;
		this.tabId = tabid;
		this.iamAppId = iamAppId;
		this.description = description;
		this.fcSubTabGroupList = FcLayoutViewHandler.getSubTabGroupList(dataObj, this.tabId, rb); 
	}

	public String getTabName() {
		return tabName;
	}

	public Long getTabId() {
		return tabId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public ArrayList getFcSubTabGroupList() {
		return this.fcSubTabGroupList;
	}

	public void setFcSubTabGroupList(ArrayList fcSubTabGroupList) {
		this.fcSubTabGroupList = fcSubTabGroupList;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public void setTabId(Long tId) {
		this.tabId = tId;
	}

}
