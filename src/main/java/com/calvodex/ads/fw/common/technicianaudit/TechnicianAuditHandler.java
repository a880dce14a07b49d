/*
 * Acts as the static hub for technician auditing. It lazily builds a map from each API URL to the
 * operations linked to it, using three database queries. Each operation holds the action type, the
 * module and its handler class, request parameter rules and response status rules, and
 * getOperationsForURI reads from this map. handleOperation sends pre-operation and post-operation
 * hooks to per-module OperationAdapter classes, which are loaded by reflection and cached by class
 * name. Indexing, export and the pre-audit and post-audit steps go to a TechnicianAuditAdapter
 * supplied by ObjectFactory. All state sits in static fields that are filled on first use and are
 * not refreshed afterwards by the code here.
 */
package com.calvodex.ads.fw.common.technicianaudit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.technicianaudit.adapter.OperationAdapter;
import com.calvodex.ads.fw.common.technicianaudit.adapter.TechnicianAuditAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.MethodUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianAuditHandler {
	
	private static final Logger LOGGER = Logger.getLogger(TechnicianAuditHandler.class.getName());
	
	/**
	 * Obtained from ObjectFactory on first use; if that lookup throws, the field stays null and
	 * the lookup is tried again on the next call.
	 */
	private static TechnicianAuditAdapter technicianAuditAdapter = null;
	/**
	 * Boxed so that null means the property has not been read yet; once read, the value is kept
	 * for the life of the class.
	 */
	private static Boolean isTechnicianAuditEnabled = null;
	/**
	 * Maps an API URL to a JSONArray of the objects built by formOperationObject; it stays null
	 * until a load is attempted.
	 */
	private static JSONObject apiVsActions = null;
	/**
	 * Maps a handler class name to the single OperationAdapter instance that every request for
	 * that class shares.
	 */
	private static JSONObject operationAdapterCache = new JSONObject();
	
	private static TechnicianAuditAdapter getTechnicianAuditAdapter() {
		if(technicianAuditAdapter == null) {
			try {
				technicianAuditAdapter = (TechnicianAuditAdapter) ObjectFactory.getInstance().getImpl("TECHNICIAN_AUDIT_IMPL_CLASS");
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting TechnicianAuditImpl class", e);
			}
		}
		return technicianAuditAdapter;
	}
	
	/**
	 * Lazy load. If loading throws, the partly filled object is discarded and an empty object is
	 * returned, so loading is tried again on the next call.
	 */
	private static JSONObject getApiVsActions() {
		if(apiVsActions == null) {
			try {
				loadApiVsActions();
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while loading api vs actions", e);
				apiVsActions = null;
				return new JSONObject();
			}
		}
		return apiVsActions;
	}
	
	private static void loadApiVsActions() throws Exception {
		LOGGER.log(Level.INFO, "Going to load apiVsActions");
		// Assigned before the queries run, so a failure partway leaves a non-null map that
		// getApiVsActions then discards.
		apiVsActions = new JSONObject();
		// This one query fetches action types, actions, their API and module links, and any
		// parameter and status rows. Every per-action lookup in the loop below then filters this
		// DataObject in memory instead of querying again.
		SelectQueryImpl actionSelectQuery = new SelectQueryImpl(new Table("ADSActionTypes"));
		actionSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
		actionSelectQuery.addJoin(new Join("ADSActionTypes", "ADSActions", new String[] {"TYPE_ID"}, new String[] {"ACTION_TYPE_ID"}, 2));
		actionSelectQuery.addJoin(new Join("ADSActions", "ADSActionVsAPI", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2));
		actionSelectQuery.addJoin(new Join("ADSActions", "ADSTechnicianAuditModuleVsActions", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 2));
		actionSelectQuery.addJoin(new Join("ADSActions", "ADSTechnicianAuditActionParams", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 1));
		actionSelectQuery.addJoin(new Join("ADSActions", "ADSTechnicianAuditActionStatus", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, 1));
		DataObject actionsDO = DBHandler.getPersistenceObject().get(actionSelectQuery);

		// Fetches only the APIs that some action links to, together with the URL and the MTCALL
		// name and value pair copied into each operation.
		SelectQueryImpl apiSelectQuery = new SelectQueryImpl(new Table("ADSProductAPIs"));
		apiSelectQuery.addJoin(new Join("ADSProductAPIs", "ADSActionVsAPI", new String[] {"API_ID"}, new String[] {"API_ID"}, 2));
		apiSelectQuery.addSelectColumn(Column.getColumn("ADSProductAPIs", "API_ID"));
		apiSelectQuery.addSelectColumn(Column.getColumn("ADSProductAPIs", "API_URL"));
		apiSelectQuery.addSelectColumn(Column.getColumn("ADSProductAPIs", "MTCALL_NAME"));
		apiSelectQuery.addSelectColumn(Column.getColumn("ADSProductAPIs", "MTCALL_VALUE"));
		DataObject apisDO = DBHandler.getPersistenceObject().get(apiSelectQuery);

		// Fetches only the modules that have at least one action linked to them.
		SelectQueryImpl moduleSelectQuery = new SelectQueryImpl(new Table("ADSTechnicianAuditModules"));
		moduleSelectQuery.addJoin(new Join("ADSTechnicianAuditModules", "ADSTechnicianAuditModuleVsActions", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, 2));
		moduleSelectQuery.addSelectColumn(Column.getColumn("ADSTechnicianAuditModules", "*"));
		DataObject modulesDO = DBHandler.getPersistenceObject().get(moduleSelectQuery);
		
		Iterator<?> actionIterator = actionsDO.getRows("ADSActions");
		while(actionIterator.hasNext()) {
			Row actionRow = (Row) actionIterator.next();
			Long actionId = (Long) actionRow.get("ACTION_ID");
			// Exactly one module link row and one API link row are read for each action.
			Long moduleId = (Long) actionsDO.getRow("ADSTechnicianAuditModuleVsActions", new Criteria(Column.getColumn("ADSTechnicianAuditModuleVsActions", "ACTION_ID"), actionId, 0)).get("MODULE_ID");
			Long apiId = (Long) actionsDO.getRow("ADSActionVsAPI", new Criteria(Column.getColumn("ADSActionVsAPI", "ACTION_ID"), actionId, 0)).get("API_ID");
			Row actionTypeRow = actionsDO.getRow("ADSActionTypes", new Criteria(Column.getColumn("ADSActionTypes", "TYPE_ID"), actionRow.get("ACTION_TYPE_ID"), 0));
			String actionType = (String) actionTypeRow.get("TYPE_NAME");
			Row apiRow = apisDO.getRow("ADSProductAPIs", new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, 0));
			Row moduleRow = modulesDO.getRow("ADSTechnicianAuditModules", new Criteria(Column.getColumn("ADSTechnicianAuditModules", "MODULE_ID"), moduleId, 0));
			// The parameter and status rows are filtered to this action, and either iterator may
			// have no rows when the action defines none.
			Iterator<?> paramIterator = actionsDO.getRows("ADSTechnicianAuditActionParams", new Criteria(Column.getColumn("ADSTechnicianAuditActionParams", "ACTION_ID"), actionId, 0));
			Iterator<?> statusIterator = actionsDO.getRows("ADSTechnicianAuditActionStatus", new Criteria(Column.getColumn("ADSTechnicianAuditActionStatus", "ACTION_ID"), actionId, 0));
			
			String uri = (String) apiRow.get("API_URL");
			JSONObject operation = formOperationObject(actionType, apiRow, moduleRow, actionRow, paramIterator, statusIterator);
			// Groups actions by URL. For example, two actions whose APIs share the same API_URL
			// end up as a two-element array under that key, in the order the rows were read.
			JSONArray operations = apiVsActions.optJSONArray(uri);
			if(operations == null) {
				apiVsActions.put(uri, new JSONArray().put(operation));
			}
			else {
				operations.put(operation);
			}
		}
		LOGGER.log(Level.INFO, "Loaded apiVsActions: {0}", apiVsActions.length());
	}
	
	/**
	 * Copies fixed columns into the operation object and fully consumes both iterators. PARAMS and
	 * STATUS become empty arrays when their iterators have no rows.
	 */
	public static JSONObject formOperationObject(String actionType, Row apiRow, Row moduleRow, Row actionRow, Iterator<?> paramIterator, Iterator<?> statusIterator) throws JSONException {
		JSONObject operation = new JSONObject();
		operation.put("ACTION", actionType);
		operation.put("OPERATION_PARAM_KEY", apiRow.get("MTCALL_NAME"));
		operation.put("OPERATION_PARAM_VALUE", apiRow.get("MTCALL_VALUE"));
		operation.put("MODULE", moduleRow.get("MODULE_NAME"));
		operation.put("HANDLER_CLASS_NAME", moduleRow.get("HANDLER_CLASS_NAME"));
		operation.put("OPERATION_NAME", actionRow.get("ACTION_NAME"));
		
		JSONArray paramArr = new JSONArray();
		while(paramIterator.hasNext()) {
			Row paramRow = (Row) paramIterator.next();
			JSONObject param = new JSONObject();
			param.put("PARAM_NAME", paramRow.get("PARAM_NAME"));
			param.put("REQUEST_PARAM_NAMES", paramRow.get("REQUEST_PARAM_NAMES"));
			param.put("METHOD", paramRow.get("METHOD"));
			param.put("METHOD_ARGS", paramRow.get("METHOD_ARGS"));
			paramArr.put(param);
		}
		operation.put("PARAMS", paramArr);
		
		JSONArray statusArr = new JSONArray();
		while(statusIterator.hasNext()) {
			Row statusRow = (Row) statusIterator.next();
			JSONObject status = new JSONObject();
			status.put("STATUS", statusRow.get("STATUS"));
			status.put("RESPONSE_KEY", statusRow.get("RESPONSE_KEY"));
			status.put("RESPONSE_VALUE", statusRow.get("RESPONSE_VALUE"));
			status.put("STATUS_MESSAGE", statusRow.get("STATUS_MESSAGE"));
			statusArr.put(status);
		}
		operation.put("STATUS", statusArr);
		
		return operation;
	}
	
	public static boolean isTechnicianAuditEnabled() {
		if(isTechnicianAuditEnabled == null) {
			// If the property is missing, it defaults to "false", and only a case-insensitive
			// "true" enables the audit.
			isTechnicianAuditEnabled = Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.technician_audit.enabled", Boolean.FALSE.toString()));
		}
		return isTechnicianAuditEnabled.booleanValue();
	}
	
	public static void indexAuditLog(HttpServletRequest request, JSONObject log) {
		if(isTechnicianAuditEnabled()) {
			// When auditing is disabled, nothing is indexed and the adapter is never resolved.
			getTechnicianAuditAdapter().indexAuditLog(request, log);
		}
	}
	
	/**
	 * Uses fixed lowercase keys. With org.json, putting a null value leaves that key out, and if a
	 * put throws, the object filled so far is still returned.
	 */
	public static JSONObject getAuditLog(TechnicianAuditLog auditLog) {
		JSONObject log = new JSONObject();
		try {
			log.put("module", auditLog.getModule());
			log.put("operation", auditLog.getOperation());
			log.put("action", auditLog.getAction());
			log.put("status", auditLog.getStatus());
			log.put("oldvalue", auditLog.getOldValue());
			log.put("newvalue", auditLog.getNewValue());
			log.put("message", auditLog.getMessage());
			log.put("time", auditLog.getTime());
			log.put("processtime", auditLog.getProcessTime());
		}
		catch(JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting auditLog", e);
		}
		return log;
	}
	
	public static JSONObject getAuditLog(TechnicianAuditLog auditLog, JSONObject additionalParams) {
		// The additional parameters are copied after the base fields, so a key with the same name,
		// such as "status", replaces the value taken from the audit log.
		JSONObject log = getAuditLog(auditLog);
		try {
			if(additionalParams != null) {
				Iterator<String> iterator = additionalParams.keys();
				while(iterator.hasNext()) {
					String key = iterator.next();
					log.put(key, additionalParams.opt(key));
				}
			}
		}
		catch(JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting auditLog", e);
		}
		return log;
	}
	
	public static ExportDataList getExportDataList(JSONObject exportDetails) throws Exception {
		return getTechnicianAuditAdapter().getExportDataList(exportDetails);
	}
	
	/**
	 * This method and handlePostAudit pass straight through to the adapter, without the enabled
	 * check that indexAuditLog applies.
	 */
	public static boolean handlePreAudit() {
		return getTechnicianAuditAdapter().handlePreAudit();
	}
	
	public static void handlePostAudit() {
		getTechnicianAuditAdapter().handlePostAudit();
	}
	
	/**
	 * Any exception from UserHandler passes to the caller; getTechnicianGroups catches it and
	 * reports status 65535.
	 */
	public static JSONObject getTechnicianDetails() throws Exception {
		JSONObject technicianDetails = new JSONObject();
		JSONArray userRoles = UserHandler.getAllUserRoles();
		JSONArray usersInfo = UserHandler.getAllUsersInfo();
		technicianDetails.put("USER_ROLES", userRoles);
		technicianDetails.put("USERS_INFO", usersInfo);
		return technicianDetails;
	}
	
	/**
	 * Returns null when the URI has no mapped actions. It also returns null if apiVsActions could
	 * not be built.
	 */
	public static JSONArray getOperationsForURI(String uri) {
		return getApiVsActions().optJSONArray(uri);
	}
	
	public static void ignoreCurrentOperation(HttpServletRequest request) {
		// The flag is stored as the string "true", not as a Boolean, and applies only to this
		// request.
		request.setAttribute("ignoreCurrentOperation", Boolean.TRUE.toString());
	}
	
	public static void handleOperation(HttpServletRequest request, HttpServletResponse response, JSONObject auditOperationJSON, boolean isOperationCompleted) {
		try {
			// optString returns "" when HANDLER_CLASS_NAME is missing; loading that class then
			// fails, the adapter comes back null, and no hook runs.
			String adapterClassName = auditOperationJSON.optString("HANDLER_CLASS_NAME");
			OperationAdapter operationAdapter = getAdapterInstance(adapterClassName);
			if(operationAdapter != null) {
				// A completed operation gets the post hook, and any other operation gets the pre
				// hook; each is given the operation's OPERATION_NAME.
				if(isOperationCompleted) {
					operationAdapter.handlePostOperation(request, response, auditOperationJSON.optString("OPERATION_NAME"));
				}
				else {
					operationAdapter.handlePreOperation(request, response, auditOperationJSON.optString("OPERATION_NAME"));
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while executing adapter method", e);
		}
	}
	
	private static OperationAdapter getAdapterInstance(String clasName) {
		OperationAdapter operationAdapter = null;
		try {
			// On a cache hit, the stored instance is returned. On a miss, the class is built
			// through its no-argument constructor and cached. If that fails, for example because
			// the class does not implement OperationAdapter, null is returned, nothing is cached,
			// and the next call tries again.
			if(operationAdapterCache.has(clasName)) {
				return (OperationAdapter) operationAdapterCache.get(clasName);
			}
			operationAdapter = (OperationAdapter)Class.forName(clasName).newInstance();
			operationAdapterCache.put(clasName, operationAdapter);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting auditAdapter", e);
		}
		return operationAdapter;
	}
	
	public static Object executeStaticMethod(String className, String methodName, Object arg) throws Exception {
		// A null arg selects the overload with no arguments. Otherwise the single argument is
		// described as Object.class, whatever its runtime type.
		if(arg == null) {
			return MethodUtil.executeStaticMethod(className, methodName);
		}
		else {
			return MethodUtil.executeStaticMethod(className, methodName, new Class[] {Object.class}, new Object[] {arg});
		}
	}
}
