/*
 * Stores and tests an incident tool that is handled by a class named in configuration rather than
 * by built-in HTTP settings. saveConfiguration loads the named class, asks it to test its own
 * connection, and only then writes the class name into the "OTHERS" configuration data.
 * testConnection reloads the stored name and hands the check to a new instance of that class. The
 * customClass field links these steps, so each public method refreshes it before use.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;

import org.json.JSONObject;

public class CustomIncidentToolManager implements IncidentManagementInterface, IncidentManagementConstants {

	/**
	 * Fully qualified class name of the delegate; it is set by saveConfiguration from the request
	 * or by setConfigDetails from the stored row.
	 */
	private String customClass = null;

	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject customDO = getConfigDO();
		// With no stored configuration row the response is an empty JSON object, not an error.
		if(customDO != null && !customDO.isEmpty() && customDO.containsTable("ADSIncidentToolConfiguration")) {
			Row r = customDO.getFirstRow("ADSIncidentToolConfiguration");
			response.put("CUSTOM_CLASS_NAME",r.get("CUSTOM_CLASS_NAME"));
			return response;
		}
		return response;
	}

	private void setConfigDetails() throws Exception {
		DataObject customDO = getConfigDO();
		// When no configuration row exists, customClass keeps whatever value it already had.
		if(customDO != null && !customDO.isEmpty() && customDO.containsTable("ADSIncidentToolConfiguration")) {
			Row r = customDO.getFirstRow("ADSIncidentToolConfiguration");
			customClass =(String) r.get("CUSTOM_CLASS_NAME");
		}
	}

	@Override
	public JSONObject saveConfiguration(JSONObject request,ADSResourceBundle rb) throws Exception {
		JSONObject response = new JSONObject();
		if(request != null) {
			// A missing key yields null, and Class.forName(null) then throws, which the catch
			// below reports as FILE_NOT_FOUND.
			customClass = request.optString("CUSTOM_CLASS_NAME",null);
		}
		IncidentManagementInterface object = null;
		try
		{
			Class<?> ref = Class.forName(customClass);
			object = (IncidentManagementInterface) ref.newInstance();
		}catch (Exception e) {
			IncidentManagementUtil.log("Exception occured in CustomIncidentToolManager.saveConfiguration Method : ",e);
			response.put("STATUS","FILE_NOT_FOUND");
			return response;
		}
		// Nothing is persisted unless the delegate's own check passes.
		boolean status = object.testConnection(rb);
		if(!status) {
			response.put("STATUS","CONNECTION_FAILED");
			return response;
		}
		DataObject dobj = getConfigDO();
		// Without the tool's management-center row there is nothing to link a configuration to, so
		// the save is refused.
		if(dobj.containsTable("ADSIncidentManagementCenter")) {
			if(dobj.containsTable("ADSIncidentToolConfiguration")) {
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				// The existing configuration row is reused: dependent data for its id is cleared,
				// then the same row is overwritten.
				IncidentManagementUtil.deletePreviousIncidentConfiguration((Long)detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);
			}
			else {
				IncidentManagementUtil.deletePreviousIncidentConfiguration(null);
				Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				IncidentManagementUtil.updateConfigDO(dobj);

				// CONFIG_ID is read only after the first updateConfigDO, so the link row uses the
				// value the row holds after that write.
				Long configID = (Long) detailsRow.get("CONFIG_ID");
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID", toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID", configID);
				dobj.addRow(r);
				IncidentManagementUtil.updateConfigDO(dobj);
			}
		}
		else {
			response.put("STATUS","UNABLE_TO_UPDATE");
			return response;
		}
		response.put("STATUS","SUCCESS");
		return response;
	}

	private DataObject getConfigDO() throws Exception {
		return IncidentManagementUtil.getConfigDO("OTHERS");
	}

	private void setRowValues(Row r) {
		if(r != null) {
			// Every connection column is cleared because the delegate class handles those details;
			// only the class name is kept.
			r.set("SERVER_NAME",null);
			r.set("PORT",null);
			r.set("PROTOCOL",null);
			r.set("USERNAME",null);
			r.set("PASSWORD",null);
			r.set("AUTHENTICATION",null);
			r.set("AUTH_TOKENS",null);
			r.set("CONTENT_TYPE",null);
			r.set("API_URL",null);
			r.set("BODY_FIELDS",null);
			r.set("CUSTOM_CLASS_NAME",customClass);
		}
	}

	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception {
		// The stored class name replaces any value left from an earlier save before the class is
		// loaded.
		setConfigDetails();
		Class<?> ref = Class.forName(customClass);
		IncidentManagementInterface obj = (IncidentManagementInterface) ref.newInstance();
		return obj.testConnection(rb);
	}
}
