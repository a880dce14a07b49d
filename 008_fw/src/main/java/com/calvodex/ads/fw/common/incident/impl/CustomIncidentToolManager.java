/*
 * Routes incident-tool operations to an implementation class whose name is stored in the "OTHERS"
 * configuration. The class is loaded through `WhitelistedReflectionHandler`, checked against
 * `IncidentManagementInterface`. Most operations go through `getCustomClassObject`, which creates
 * the instance once and then reuses it, while `testConnection` and `saveConfiguration` build a
 * fresh instance on every call. Saving first checks that the named class loads and lets it test
 * its own connection, then stores a row in which only the class name is set.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.Header;
import org.json.JSONObject;

public class CustomIncidentToolManager implements IncidentManagementInterface, IncidentManagementConstants {

	private String customClass = null;
	/**
	 * Created on first use and never replaced, so changing `customClass` later does not change
	 * which object handles the calls.
	 */
	private IncidentManagementInterface customClassObject = null;
	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;

	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject customDO = getConfigDO();
		if (customDO != null && !customDO.isEmpty() && customDO.containsTable("ADSIncidentToolConfiguration")) {
			Row r = customDO.getFirstRow("ADSIncidentToolConfiguration");
			response.put("CUSTOM_CLASS_NAME", r.get("CUSTOM_CLASS_NAME"));
			return response;
		}
		return response; // empty json object
	}

	/**
	 * Reads the stored "OTHERS" row; if no row exists, `customClass` keeps its current value.
	 */
	private void setConfigDetails() throws Exception {
		DataObject customDO = getConfigDO();
		setConfigDetails(customDO);
	}

	private void setConfigDetails(DataObject customDO) {
		try {
			if (customDO != null && !customDO.isEmpty() && customDO.containsTable("ADSIncidentToolConfiguration")) {
				Row r = customDO.getFirstRow("ADSIncidentToolConfiguration");
				customClass = (String) r.get("CUSTOM_CLASS_NAME");
			}
		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occurred in CustomIncidentToolManager.setConfigDetails method : ", e);
		}
	}

	@Override
	public IncidentTicketResponse createTicket(DataObject configDataObject, JSONObject macroMap, int numRetries, Boolean processResponse,
			IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) throws Exception {
		// The class name is reloaded on every call, but an instance already cached keeps handling
		// the work. The full configuration DataObject and the adapter are passed on unchanged.
		setConfigDetails();
		IncidentManagementInterface obj = getCustomClassObject(customClass);
		this.incidentManagementTicketDetailsAdapter = incidentManagementTicketDetailsAdapter;
		return obj.createTicket(configDataObject, macroMap, numRetries, processResponse, incidentManagementTicketDetailsAdapter);
	}


	@Override
	public JSONObject saveConfiguration(JSONObject request, ADSResourceBundle rb) throws Exception {
		JSONObject response = new JSONObject();
		if (request != null) {
			// A null request keeps the previously set class name.
			customClass = request.optString("CUSTOM_CLASS_NAME", null);
		}
		IncidentManagementInterface object;
		try {
			// If the class cannot be loaded or instantiated, this returns STATUS "FILE_NOT_FOUND"
			// and nothing is saved.
			Class<?> ref = new WhitelistedReflectionHandler().forName(customClass, "", IncidentManagementInterface.class.getName());
			object = (IncidentManagementInterface) ref.newInstance();

		} catch (Exception e) {
			IncidentManagementUtil.log("Exception occured in CustomIncidentToolManager.saveConfiguration Method : ", e);
			response.put("STATUS", "FILE_NOT_FOUND");
			return response;

		}
		// The new instance tests against its own stored configuration, and the boolean result
		// becomes the STATUS saved with the row.
		boolean status = object.testConnection(rb);
		JSONObject testConnectionResponse = new JSONObject().put("STATUS", status);
		return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse, getRowMap(), "OTHERS");
	}

	private DataObject getConfigDO() throws Exception {
		return IncidentManagementUtil.getConfigDO("OTHERS");
	}

	/**
	 * Every connection column is null because the custom class manages its own connection; only
	 * `CUSTOM_CLASS_NAME` carries data.
	 */
	private Map<String, Object> getRowMap() {
		Map<String, Object> rowMap = new HashMap<>();
		rowMap.put("SERVER_NAME", null);
		rowMap.put("PORT", null);
		rowMap.put("PROTOCOL", null);
		rowMap.put("USERNAME", null);
		rowMap.put("PASSWORD", null);
		rowMap.put("AUTHENTICATION", null);
		rowMap.put("AUTH_TOKENS", null);
		rowMap.put("CONTENT_TYPE", null);
		rowMap.put("API_URL", null);
		rowMap.put("BODY_FIELDS", null);
		rowMap.put("CUSTOM_CLASS_NAME", customClass);
		return rowMap;
	}

	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception {
		setConfigDetails();
		// Builds a fresh instance from the stored class name instead of using the cached one.
		Class<?> ref = new WhitelistedReflectionHandler().forName(customClass, "", IncidentManagementInterface.class.getName());
		IncidentManagementInterface obj = (IncidentManagementInterface) ref.newInstance();
		return obj.testConnection(rb);
	}

	@Override
	public JSONObject getTicket(JSONObject requestBody, DataObject dataObject) {
		// Takes the class name from the DataObject it is given, not from stored configuration.
		setConfigDetails(dataObject);
		IncidentManagementInterface obj = getCustomClassObject(customClass);
		return obj.getTicket(requestBody, dataObject);
	}

	@Override
	public JSONObject getTicket(String ticketID) {
		IncidentManagementInterface obj = getCustomClassObject(customClass);
		return obj.getTicket(ticketID);
	}

	@Override
	public JSONObject updateTicket(String ticketID, JSONObject change, Boolean processResponse) {
		IncidentManagementInterface obj = getCustomClassObject(customClass);
		return obj.updateTicket(ticketID, change, processResponse);
	}

	@Override
	public boolean deleteTicket(String ticketID) {
		IncidentManagementInterface obj = getCustomClassObject(customClass);
		return obj.deleteTicket(ticketID);
	}

	@Override
	public JSONObject processResponse(String data, Boolean isResolvedKeysNeeded) {
		try {
			IncidentManagementInterface obj = getCustomClassObject(customClass);
			// This is the only delegating method that checks for null and catches exceptions; it
			// returns null in both cases.
			if (obj == null) {
				return null;
			}
			return obj.processResponse(data, isResolvedKeysNeeded);
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.WARNING, "Exception occurred in CustomIncidentToolManager.processResponse : ", e);
			return null;
		}

	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
		IncidentManagementInterface obj = getCustomClassObject(customClass);
		return obj.processErrorResponse(data, statusCode, contentType);
	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType, Header[] responseHeaders) throws Exception {
		return null;
	}

	/**
	 * The argument is used only on the first successful call, and after that the cached object is
	 * returned whatever name is passed. On a load failure this returns null and the next call
	 * tries again. Callers that invoke the result directly throw a NullPointerException in that
	 * case.
	 */
	public IncidentManagementInterface getCustomClassObject(String customClassName) {
		try {
			if (customClassObject == null) {
				WhitelistedReflectionHandler whitelist = new WhitelistedReflectionHandler();
				Class<?> ref = whitelist.forName(customClassName, "", IncidentManagementInterface.class.getName());
				customClassObject = (IncidentManagementInterface) ref.newInstance();
			}
			return customClassObject;
		} catch (Exception e) {
			IncidentManagementUtil.log(Level.WARNING, "Exception occurred in CustomIncidentToolManager.getCustomClassObject : ", e);
			return null;
		}

	}

}
