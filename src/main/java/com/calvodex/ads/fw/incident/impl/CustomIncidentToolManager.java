/*
 * Manages an incident-tool setup in which an external class, named by its fully qualified name,
 * implements IncidentManagementInterface. Saving loads and instantiates that class and asks it to
 * test its connection. Only then does it store the name in ADSIncidentToolConfiguration, linked
 * through ADSIncidentToolVsConfig to the ADSIncidentManagementCenter row whose TOOL_NAME is
 * compared with OTHERS. The customClass field carries the name between these steps:
 * saveConfiguration sets it from the request, setConfigDetails refreshes it from the database, and
 * testConnection and setRowValues read it.
 */
package com.calvodex.ads.fw.incident.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

public class CustomIncidentToolManager implements IncidentManagementInterface, IncidentManagementConstants {
	/**
	 * Class name shared by save, test and row-filling; it stays null until a request or a stored
	 * row sets it.
	 */
	private String customClass = null;
	
	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject sdpDO = getConfigDO();
		// Returns an empty object when there is no matching tool row or linked configuration row;
		// otherwise CUSTOM_CLASS holds the name from the first configuration row only.
		if(sdpDO!=null && !sdpDO.isEmpty() && sdpDO.containsTable("ADSIncidentToolConfiguration")) {
			Row r = sdpDO.getFirstRow("ADSIncidentToolConfiguration");
			response.put("CUSTOM_CLASS", r.get("CUSTOM_CLASS_NAME"));
			return response;
		}
		return response;
	}
	
	private void setConfigDetails() throws Exception {
		
		DataObject sdpDO = getConfigDO();
		// When nothing is stored, customClass keeps its previous value rather than being cleared.
		if(sdpDO!=null && !sdpDO.isEmpty() && sdpDO.containsTable("ADSIncidentToolConfiguration")) {
			Row r = sdpDO.getFirstRow("ADSIncidentToolConfiguration");
			customClass = (String) r.get("CUSTOM_CLASS_NAME");
		}
	}
	
	@Override
	public JSONObject saveConfiguration(JSONObject request) throws Exception {
		JSONObject response = new JSONObject();
		// With a null request, the name already held in customClass is revalidated and saved.
		if(request!=null) {
			customClass = request.getString("CUSTOM_CLASS");
		}
		IncidentManagementInterface object = null;
		try {
			object = loadIncidentTool(customClass);
		}catch(Exception e) {
			e.printStackTrace();
			response.put("STATUS", "FILE_NOT_FOUND");
			return response;
		}
		// Exceptions thrown by the tool's own test propagate to the caller.
		boolean status = object.testConnection();
		if(!status) {
			response.put("STATUS", "CONNECTION_FAILED");
			return response;
		}
		DataObject dobj = getConfigDO();
		// Without the center row there is nothing to link the configuration to, so the result is
		// UNABLE_TO_UPDATE.
		if(dobj.containsTable("ADSIncidentManagementCenter")) {
			if(dobj.containsTable("ADSIncidentToolConfiguration")) {
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				// Deleting all other configuration rows first leaves at most one, and that
				// surviving row is then overwritten.
				deletePreviousConfiguration((Long) detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				updateConfigDO(dobj);
			}else {
				deletePreviousConfiguration(null);
				Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				// The new row is persisted before its CONFIG_ID is read, so the link row can
				// reference it; the link is written in a second update.
				updateConfigDO(dobj);
				Long configID = (Long) detailsRow.get("CONFIG_ID");
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID", toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID", configID);
				dobj.addRow(r);
				updateConfigDO(dobj);
			}
			response.put("STATUS", "SUCCESS");
			return response;
		}
		response.put("STATUS", "UNABLE_TO_UPDATE");
		return response;
	}
	
	// Removes every configuration row except the given one (all rows when configID is null)
	private void deletePreviousConfiguration(Long configID) {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidentToolConfiguration");
			if(configID!=null) {
				deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"), configID, 1));
			}else {
				deleteQuery.setCriteria(null);
			}
			// Failures are printed and swallowed, so the save continues even if the delete did not
			// happen.
			CommonUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private DataObject getConfigDO() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
		query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter","TOOL_NAME"), "OTHERS", 0));
		// Links the center to the configuration through the link table on TOOL_ID and then
		// CONFIG_ID, so the result holds rows from all three tables.
		query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[] { "TOOL_ID"}, new String[]{"TOOL_ID"}, 1));
		query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[] { "CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
		return CommonUtil.getPersistence().get(query);
	}
	private DataObject updateConfigDO(DataObject sdpDO) throws Exception {
		return CommonUtil.getPersistence().update(sdpDO);
	}
	
	/**
	 * Clears every connection field, so only the custom class name remains stored for this tool.
	 */
	private void setRowValues(Row r) {
		if(r!=null) {
			r.set("SERVER_NAME", null);
			r.set("PORT", null);
			r.set("PROTOCOL", null);
			r.set("USERNAME", null);
			r.set("PASSWORD", null);
			r.set("AUTHENTICATION", null);
			r.set("AUTH_TOKENS", null);
			r.set("CONTENT_TYPE", null);
			r.set("API_URL", null);
			r.set("BODY_FIELDS", null);
			r.set("CUSTOM_CLASS_NAME", customClass);
		}
	}
	
	/**
	 * Loads the class without running its static initializers. asSubclass throws
	 * ClassCastException for a class that does not implement the interface, and newInstance needs
	 * an accessible no-argument constructor.
	 */
	private static IncidentManagementInterface loadIncidentTool(String className) throws Exception {
		Class<? extends IncidentManagementInterface> ref = Class.forName(className, false, CustomIncidentToolManager.class.getClassLoader())
				.asSubclass(IncidentManagementInterface.class);
		return ref.newInstance();
	}
	
	@Override
	public boolean testConnection() throws Exception {
		// Refreshes customClass from the database first, so the stored class is tested rather than
		// a name from an unsaved request.
		setConfigDetails();
		IncidentManagementInterface obj = loadIncidentTool(customClass);
		return obj.testConnection();
	}
}
