/*
 * Declares the contract for handlers of a GPO's security settings. init receives a HashMap of GPO
 * and session values. The other methods return setting, row, column and component data, or apply
 * value edits, state changes and deletions, mostly as org.json objects. The abstract
 * SecuritySettings class supplies part of this contract.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GPOSettingsMgmt {

	// General Functions

	public void init(HashMap securitySettingObject);

	public boolean getIsSecuritySettingsDefined();

	public TreeMap getNameVsId();

	public HashMap getIdVsRowDetails();

	public JSONObject getRHS(HashMap msgData);

	public JSONObject getComponentDetails(long settingId, long componentId);

	public JSONObject getSortedResultView(JSONArray choosenItemsInRight,
			String selectedTab, boolean sortType);

	public JSONArray getRowDetails();

	public JSONArray getSettingOrObjectIDs();

	public JSONArray getColDetails() throws Exception;

	public JSONObject getSubNodeDetails(String nodeId, Long folderId,
			Long loginId);

	public JSONObject updateValues(String settingName, long componentId,
			String newValue);

	public void setCurrentStateInBean(HashMap msgData);

	public JSONObject deleteObjects(JSONObject msgData);
}
