/*
 * Routes incident-ticketing calls to a separate implementation of IncidentManagementInterface
 * whose class name is stored in the "OTHERS" tool configuration. setConfigDetails reads
 * CUSTOM_CLASS_NAME from the ADSIncidentToolConfiguration table into customClass.
 * getCustomClassObject then loads that class through WhitelistedReflectionHandler, instantiates it
 * once and caches the instance for later calls. Nearly every interface method simply forwards to
 * that cached delegate; getConfigDetails, setConfigDetails and getRowMap work without it.
 * createTicket and getTicket reload the configuration before delegating, while the other methods
 * expect customClass to have been set by an earlier setConfigDetails call.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;
import com.calvodex.ads.fw.common.incident.TicketingToolsDBUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CustomIncidentToolManager implements IncidentManagementInterface, IncidentManagementConstants {

	private static final Logger LOGGER = Logger.getLogger(CustomIncidentToolManager.class.getName());
	/**
	 * Class name of the delegate, read from the configuration row; stays null until
	 * setConfigDetails finds a row, and is passed to getCustomClassObject by every delegating
	 * method.
	 */
	private String customClass = null;
	/**
	 * Lazily created delegate; once set it is never cleared in this class, so later changes to
	 * customClass do not replace it.
	 */
	private IncidentManagementInterface customClassObject = null;
	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
	private Boolean isMessageNeedsToBeResolved = Boolean.FALSE;

	/**
	 * Like the other one-line delegators here, this resolves the delegate and calls the same
	 * method on it; if resolution failed and getCustomClassObject returned null, the call throws
	 * NullPointerException instead of returning a value.
	 */
	@Override
	public String getProtocol() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getProtocol();
	}

	@Override
	public String getHost() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getHost();
	}

	@Override
	public String getDomain() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getDomain();
	}

	@Override
	public int getPort() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getPort();
	}

	@Override
	public String getTicketCreationMethod() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getTicketCreationMethod();
	}

	@Override
	public String getTicketFetchingMethod() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getTicketFetchingMethod();
	}

	@Override
	public boolean getIsDBValuesSet() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getIsDBValuesSet();
	}

	@Override
	public boolean getIsBasicAuth() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getIsBasicAuth();
	}

	@Override
	public String getToolName(){
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getToolName();
	}

	@Override
	public String getCreateTicketAPI() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getCreateTicketAPI();
	}

	@Override
	public String getFetchTicketAPI(String id) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getFetchTicketAPI(id);
	}

	@Override
	public String getCommentAPI(String id) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getCommentAPI(id);
	}

	@Override
	public Map<String, String> getDefaultPropertiesAPI() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getDefaultPropertiesAPI();
	}

	@Override
	public String getUpdateStatusAPI(String id) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getUpdateStatusAPI(id);
	}

	@Override
	public String getUpdatePriorityAPI(String id) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getUpdatePriorityAPI(id);
	}

	@Override
	public String getAuthHeader() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getAuthHeader();
	}

	@Override
	public String getContentType() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getContentType();
	}

	@Override
	public StringEntity getURLEncodedBody(String content) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getURLEncodedBody(content);
	}

	@Override
	public String getAddCommentRequestMethod() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getAddCommentRequestMethod();
	}

	@Override
	public int getRequestTimeOut() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getRequestTimeOut();
	}

	@Override
	public String getMacrosSubject() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getMacrosSubject();
	}

	@Override
	public String getMacrosMessage() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getMacrosMessage();
	}

	@Override
	public String getCommentBody() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getCommentBody();
	}

	@Override
	public String getPriorityUpdateBody() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getPriorityUpdateBody();
	}

	@Override
	public String getStatusUpdateBody() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getStatusUpdateBody();
	}

	@Override
	public void setIsMessageNeedsToBeResolved(Boolean isMessageNeedsToBeResolved) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		obj.setIsResolvedKeysNeeded(isMessageNeedsToBeResolved);
	}

	@Override
	public Boolean getIsMessageNeedsToBeResolved() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getIsMessageNeedsToBeResolved();
	}

	@Override
	public void setTicketSubjectAndMessage(String ticketSubject, String ticketMessage, String productName, JSONObject additionalProps) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		obj.setTicketSubjectAndMessage(ticketSubject,ticketMessage,productName,additionalProps);
	}

	@Override
	public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		obj.setAdapterClassObj(incidentManagementTicketDetailsAdapter);
	}

	@Override
	public void setUserPreferenceProperties(Long userId, TimeZone timeZone, Locale locale) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		obj.setUserPreferenceProperties(userId,timeZone,locale);
	}

	@Override
	public void setIsResolvedKeysNeeded(boolean isResolvedKeysNeeded) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		obj.setIsResolvedKeysNeeded(isResolvedKeysNeeded);
	}

	@Override
	public void extractFields(JSONObject request) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		obj.extractFields(request);
	}

	/**
	 * Builds a JSON object holding only CUSTOM_CLASS_NAME from the first configuration row, read
	 * straight from the database; it neither sets customClass nor touches the cached delegate.
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();

		DataObject customDO = TicketingToolsDBUtil.getConfigDO("OTHERS");
		if (customDO != null && !customDO.isEmpty() && customDO.containsTable("ADSIncidentToolConfiguration")) {
			Row r = customDO.getFirstRow("ADSIncidentToolConfiguration");
			response.put("CUSTOM_CLASS_NAME", r.get("CUSTOM_CLASS_NAME"));
			return response;
		}
		// With no stored configuration the caller gets an empty JSON object rather than null.
		return response;
	}

	/**
	 * Reloads the "OTHERS" configuration from the database and applies it; createTicket and
	 * getTicket call this so their delegate lookup starts from the stored class name.
	 */
	private void setConfigDetails() throws Exception {
		DataObject customDO = TicketingToolsDBUtil.getConfigDO("OTHERS");
		setConfigDetails(customDO);
	}

	@Override
	public void setConfigDetails(DataObject customDO) {
		// Any failure is logged and swallowed, so a bad row leaves customClass at its previous
		// value rather than aborting the caller.
		try {
			// A null or empty DataObject, or one without the configuration table, leaves
			// customClass unchanged, which may still be null on first use.
			if (customDO != null && !customDO.isEmpty() && customDO.containsTable("ADSIncidentToolConfiguration")) {
				Row r = customDO.getFirstRow("ADSIncidentToolConfiguration");
				// The cast throws ClassCastException if the column holds a non-String value; the
				// catch below logs it and customClass keeps its old value.
				customClass = (String) r.get("CUSTOM_CLASS_NAME");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in CustomIncidentToolManager.setConfigDetails method : ", e);
		}
	}

	@Override
	public String getAuthentication() throws Exception {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getAuthentication();
	}

	@Override
	public StringEntity getBodyEntityToCreateTicket() {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getBodyEntityToCreateTicket();
	}

	@Override
	public Map<String, Object> getRowMap() {
		// Produces the column map used to store this tool's configuration: every connection,
		// authentication and body column is null because the custom class supplies those itself,
		// and only CUSTOM_CLASS_NAME carries a value.
		Map<String, Object> rowMap = new HashMap<>();
		rowMap.put("SERVER_NAME", null);
		rowMap.put("PORT",null);
		rowMap.put("PROTOCOL",null);
		rowMap.put("USERNAME",null);
		rowMap.put("PASSWORD", null);
		rowMap.put("AUTHENTICATION",null);
		rowMap.put("AUTH_TOKENS",null);
		rowMap.put("CONTENT_TYPE",null);
		rowMap.put("API_URL",null);
		rowMap.put("BODY_FIELDS",null);
		rowMap.put("CUSTOM_CLASS_NAME", customClass);
		return rowMap;
	}

	@Override
	public void setAndCheckPreviousOAuthConfig() throws Exception {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		obj.setAndCheckPreviousOAuthConfig();
	}

	@Override
	public void handlePostSuccessfulConfiguration(JSONObject response) {
		IncidentManagementInterface obj = getCustomClassObject(customClass);
		obj.handlePostSuccessfulConfiguration(response);
	}

	@Override
	public IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries, boolean processResponse) throws Exception {
		// Reloading first means a newly saved class name is picked up when no delegate exists yet;
		// if one is already cached, that instance keeps being used.
		setConfigDetails();
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.createTicket(managerImpl,numRetries,processResponse);
	}

	@Override
	public JSONObject getTicket(IncidentManagementInterface managerImpl, String ticketID, int numRetries) throws Exception {
		// Same reload-then-delegate order as createTicket, so ticket fetching works even if
		// setConfigDetails was never called on this instance.
		setConfigDetails();
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getTicket(managerImpl,ticketID,numRetries);
	}

	@Override
	public JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated) {
		// Unlike createTicket and getTicket, no reload happens here, so customClass must already
		// be set or a delegate already cached.
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.updateTicket(managerImpl,ticketID,updateProperty,valueToBeUpdated);
	}

	@Override
	public JSONObject processResponse(IncidentManagementInterface managerImpl, String data, Boolean isResolvedKeysNeeded) {
		// Any exception from lookup or from the delegate is logged and turned into a null result,
		// so callers must treat null as a processing failure.
		try{
			IncidentManagementInterface obj = getCustomClassObject(this.customClass);
			// Explicit null check, because a failed class lookup returns null instead of throwing.
			if(obj == null){
				return null;
			}
			return obj.processResponse(managerImpl,data,isResolvedKeysNeeded);
		}
		catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred in CustomIncidentToolManager.processResponse : ", e);
			return null;
		}
	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.processErrorResponse(data,statusCode,contentType);
	}

	@Override
	public String getErrorMessage(String data, int statusCode, String contentType) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.getErrorMessage(data,statusCode,contentType);
	}

	@Override
	public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
		IncidentManagementInterface obj = getCustomClassObject(this.customClass);
		return obj.processDefaultPropertiesResponse(managerImpl,properties,selectedDefaultProperties);
	}

	/**
	 * Returns the cached delegate, creating it on the first successful call; the name argument
	 * only matters for that first creation and is ignored afterwards.
	 */
	public IncidentManagementInterface getCustomClassObject(String customClassName){
		try {
			// Only a null cache triggers reflection, so the class is loaded and instantiated at
			// most once per successful lookup.
			if (customClassObject == null) {
				WhitelistedReflectionHandler whitelist = new WhitelistedReflectionHandler();
				// Resolves the name through WhitelistedReflectionHandler, with
				// IncidentManagementInterface's name as an argument; a null or unresolvable name
				// ends in the catch below.
				Class<?> ref = whitelist.forName(customClassName, "", IncidentManagementInterface.class.getName());
				// newInstance needs an accessible no-argument constructor; a class that does not
				// implement IncidentManagementInterface fails the cast with ClassCastException,
				// which is caught and logged.
				customClassObject = (IncidentManagementInterface)ref.newInstance();
			}
			return customClassObject;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in CustomIncidentToolManager.getCustomClassObject : ", e);
		}
		// On failure the cache stays null, so the next call tries loading the class again rather
		// than remembering the error.
		return null;
	}
}
