/*
 * Supports access-management screens and tasks for configured applications. It stores and reads
 * per-configuration URL keys in APFAMConfigProps, builds dropdown option lists of {text, value}
 * objects from entity tables, and assembles template and task-request payloads for user access
 * changes. Deletion and other application actions are gated by capability checks: these query
 * which capabilities are enabled for a configuration and throw an exception whose message is an
 * i18n key when the action must be refused. Many lookups catch and log errors and return an empty
 * or null result, while the check methods let exceptions reach the caller. All state lives in the
 * database; the class keeps only static constants.
 */
package com.calvodex.wsmfw.apf.module.accessmanagement.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.APFACFInterface;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.criteriabuilder.util.APFCriteriaUtil;
import com.calvodex.wsmfw.apf.entity.user.APFAccessManagementUserEntityAssignmentImpl;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;
import com.calvodex.wsmfw.apf.module.accessmanagement.impl.APFAccessManagementModuleImpl;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.templates.APFTemplate;
import com.calvodex.wsmfw.apf.templates.TemplateUtils;
import com.calvodex.wsmfw.apf.util.StringUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAccessManagementHandler {
	private static final Logger LOGGER = Logger.getLogger(APFAccessManagementHandler.class.getName());
	/**
	 * Names of the properties copied into the URL_KEYS column. Only INSTANCE_URL qualifies, so
	 * addOrUpdateAppConfigProps ignores every other key in the incoming props.
	 */
	private static final ArrayList<String> URL_KEYS = new ArrayList<String>(Collections.singletonList("INSTANCE_URL"));
	public static final String MODULE_NAME = "APPLICATION";

	/**
	 * Upserts the APFAMConfigProps row keyed by APP_CONFIG_ID. Only keys listed in URL_KEYS are
	 * kept; the existing row is updated or a new one is added, and both cases are committed by one
	 * persistence.update. Example: props {INSTANCE_URL: "u1", TOKEN: "t"} store
	 * {"INSTANCE_URL":"u1"}, and props without INSTANCE_URL store the text of an empty object.
	 */
	public static void addOrUpdateAppConfigProps(Long appConfigId, JSONObject appConfigProps) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		JSONObject urlKeys = new JSONObject();
		Iterator<String> itr = appConfigProps.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			if (URL_KEYS.contains(key)) {
				urlKeys.put(key, appConfigProps.get(key));
			}
		}
		// Loads any existing row for this configuration; containsTable then decides between
		// updating and inserting.
		DataObject appConfigParamsDO = DBUtil.getDataObject(persistence, "APFAMConfigProps", "APP_CONFIG_ID",
				appConfigId);
		if (appConfigParamsDO.containsTable("APFAMConfigProps")) {
			Row authParamsRow = appConfigParamsDO.getFirstRow("APFAMConfigProps");
			authParamsRow.set("URL_KEYS", urlKeys.length() < 0 ? null : urlKeys.toString());
			appConfigParamsDO.updateRow(authParamsRow);
		} else {
			Row authParamsRow = new Row("APFAMConfigProps");
			authParamsRow.set("APP_CONFIG_ID", appConfigId);
			authParamsRow.set("URL_KEYS", urlKeys.length() < 0 ? null : urlKeys.toString());
			appConfigParamsDO.addRow(authParamsRow);
		}
		// Writes the DataObject back; the same call covers both the modified row and the newly
		// added one.
		persistence.update(appConfigParamsDO);
	}

	/**
	 * Returns the stored URL keys as a JSON object. It returns an empty object when no row exists
	 * or the URL_KEYS column is null, and malformed stored text throws from the JSONObject
	 * constructor.
	 */
	public static JSONObject getURLKeys(Long appConfigId) throws Exception {
		JSONObject urlKeyObject = new JSONObject();
		Row configPropsRow = (Row) DBUtil.getRowFromTable("APFAMConfigProps", "APP_CONFIG_ID", appConfigId);
		if (configPropsRow != null) {
			Object urlKeys = configPropsRow.get("URL_KEYS");
			urlKeyObject = urlKeys == null ? urlKeyObject : new JSONObject(urlKeys.toString());
		}
		return urlKeyObject;
	}

	/**
	 * Resolves the ACCESS_MANAGEMENT capability id and asks the access-management module for the
	 * applications provisioned under it. It returns null, not an empty array, when any step
	 * throws, so callers must null-check.
	 */
	public static JSONArray getAMProvisionedApps() {
		try {
			JSONObject capDetail = APFAppHandler.getCapabilityDetailFromName("ACCESS_MANAGEMENT");
			APFModuleInterface apfamAppModule = new APFAccessManagementModuleImpl();
			return apfamAppModule.getAMProvisionedApplications(capDetail.getLong("CAPABILITY_ID"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting provisioned applications :: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Builds a management-framework task request by writing fields into a JSON object and letting
	 * Jackson bind it to MgmtFwTaskRequest, so the JSON keys must match that type's properties.
	 * Each user in SELECTED_OBJECTS.USER is stamped in place with the universal directory's
	 * configuration id as APP_INSTANCE_ID, which mutates the caller's object. A missing
	 * SELECTED_OBJECTS or USER entry throws, because getJSONObject and getJSONArray are used.
	 */
	public static MgmtFwTaskRequest updateDataForRequest(Long appConfigId, Long templateId, JSONArray templateData,
			JSONObject selectedObject, String managementId) throws Exception {
		JSONObject requestObject = new JSONObject();
		Long udConfigId = APFAppHandler.getUniversalDirectoryAppConfigId();
		JSONArray userAppArray = selectedObject.getJSONObject("SELECTED_OBJECTS").getJSONArray("USER");
		for (int i = 0; i < userAppArray.length(); i++) {
			JSONObject userObject = userAppArray.getJSONObject(i);
			userObject.put("APP_INSTANCE_ID", udConfigId);
		}
		requestObject.put("SOURCE_CONFIG_ID", appConfigId);
		requestObject.put("TEMPLATE_ID", templateId);
		// INPUT_DATA is sent as JSON text rather than as an array, and it is left out entirely
		// when templateData is null.
		if (templateData != null) {
			requestObject.put("INPUT_DATA", templateData.toString());
		}
		requestObject.put("SELECTED_OBJECTS", selectedObject.optJSONObject("SELECTED_OBJECTS"));
		requestObject.put("MANAGEMENT_ID", managementId);
		requestObject.put("IS_AAA_USERS", false);
		ObjectMapper mapper = new ObjectMapper();
		// Round-trips through the JSON text; binding failures reach the caller as Jackson
		// exceptions.
		MgmtFwTaskRequest<JSONArray> taskRequest = mapper.readValue(requestObject.toString(),
				new TypeReference<MgmtFwTaskRequest<JSONArray>>() {
				});
		// The application row map covers only this one configuration. It is attached after binding
		// through a setter instead of travelling in the JSON.
		List<Object> selectedAppConfigs = new ArrayList<Object>();
		selectedAppConfigs.add(appConfigId);
		ArrayList<HashMap<String, Object>> appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs, null,
				appConfigId);
		taskRequest.setMultiDirectoryConfigData(new JSONArray(appConfigList));
		return taskRequest;
	}

	/**
	 * Builds the execution-mode template for one application configuration and returns it under
	 * TEMPLATE_DATA. A null templateId returns an error object at once. Any later failure is
	 * logged and yields an empty JSON object with no error marker.
	 */
	public static JSONObject getTemplateComponent(Long templateId, Long appConfigId, String actionName) {
		JSONObject response = new JSONObject();
		try {
			if (templateId == null) {
				return JSONAPIUtil.getBaseErrorObject("Please select the template");
			}
			APFTemplate template = new APFTemplate();
			template.setResourceBundle(I18N.getInstance().getBundle());
			List<Object> selectedAppConfigs = new ArrayList<Object>();
			selectedAppConfigs.add(appConfigId);
			ArrayList<HashMap<String, Object>> appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs,
					null, appConfigId);
			template.setSelectedApplications(appConfigList);
			template.setPrimaryAppId(APFAppHandler.getAppIdFromAppConfigId(appConfigId));
			template.setAppConfigId(appConfigId);
			template.isExecution(true);
			template.setActionName(actionName);
			template.init(templateId);
			template.applyFieldValues();
			JSONObject templateData = template.toJSONObject();
			StringUtil.stringifyResponseLargeNumerics(templateData);
			response.put("TEMPLATE_DATA", templateData);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error occurred while getting the modification template component for access management :: "
							+ e.getMessage(),
					e);
		}
		return response;
	}

	/**
	 * Finds the table that holds synced records for one entity of an application. It joins
	 * APFAppVsEntity to APFEntity on ENTITY_ID and to APFAppEntitySyncProps on APP_ENTITY_ID. It
	 * returns null when nothing matches or any lookup fails, because a missing row ends in an
	 * exception that is caught and logged.
	 */
	public static String getApplicationBaseTable(Long appId, String entityName) {
		String baseTable = null;
		try {
			Criteria appEntityCrit = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId,
					0);
			appEntityCrit = appEntityCrit
					.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, 0));
			SelectQuery query = DBUtil.getJoinQuery("APFAppVsEntity", "APFEntity", "ENTITY_ID", "ENTITY_ID",
					2, appEntityCrit);
			query.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[] { "APP_ENTITY_ID" },
					new String[] { "APP_ENTITY_ID" }, 2));
			query.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "BASE_TABLE_NAME"));
			query.setDistinct(true);
			DataObject appEntityDO = CommonUtil.getPersistence().get(query);
			Row appEntityRow = appEntityDO.getFirstRow("APFAppVsEntity");
			// The sync-props row is picked inside the fetched DataObject by the APP_ENTITY_ID of
			// the first app-entity row, so the two rows always belong together.
			Row appEntitySyncPropsRow = appEntityDO.getRow("APFAppEntitySyncProps", new Criteria(
					Column.getColumn("APFAppEntitySyncProps", "APP_ENTITY_ID"), appEntityRow.get("APP_ENTITY_ID"),
					0));
			baseTable = (String) appEntitySyncPropsRow.get("BASE_TABLE_NAME");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting the application base table :: " + e.getMessage(), e);
		}
		return baseTable;
	}

	/**
	 * Convenience overload that has no fallback column for the display text.
	 */
	public static JSONArray getAppAttrArray(Long appConfigId, String entityBaseTable,
			ArrayList<String> entityChildTables, String clientValCol, String serverValCol) throws Exception {
		return getAppAttrArray(appConfigId, entityBaseTable, entityChildTables, clientValCol, serverValCol, null);
	}

	/**
	 * Lists the non-deleted records of a configuration as dropdown options: each result row
	 * becomes {text, value}, read from clientValCol and serverValCol. The query from
	 * getAppAttrQuery runs through a raw DataSet so that joined child-table columns can be read by
	 * name. Errors are logged, and the options gathered up to that point are returned.
	 */
	public static JSONArray getAppAttrArray(Long appConfigId, String entityBaseTable,
			ArrayList<String> entityChildTables, String clientValCol, String serverValCol,
			String extraClientValueColumn) throws Exception {
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject entityObject;
		JSONArray entityArray = new JSONArray();
		try {
			Criteria dataCrit = new Criteria(Column.getColumn(entityBaseTable, "APP_CONFIG_ID"), appConfigId,
					0);
			dataCrit = dataCrit.and(
					new Criteria(Column.getColumn(entityBaseTable, "IS_DELETED"), Boolean.valueOf(false), 0));
			SelectQuery query = getAppAttrQuery(dataCrit, entityBaseTable, entityChildTables);

			RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
			// The connection comes from RelationalAPI rather than Persistence, which is why the
			// finally block must release it together with the data set on every path.
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				entityObject = new JSONObject();
				// Example: with extraClientValueColumn DISPLAY_NAME, a row whose client value is
				// null or "" takes its text from DISPLAY_NAME. With a null or empty extra column
				// name, the text is the client value even when that value is null.
				Object value = dataSet.getValue(clientValCol);
				// Fall back to the extra column only when the client value is empty
				if (extraClientValueColumn==null || extraClientValueColumn.length() == 0 || (value != null && !value.toString().isEmpty())) {
					entityObject.put("text", value);
				} else {
					entityObject.put("text", dataSet.getValue(extraClientValueColumn));
				}
				entityObject.put("value", dataSet.getValue(serverValCol));
				entityArray.put(entityObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting the applications attribute set :: " + e.getMessage(),
					e);
		} finally {
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
		return entityArray;
	}

	/**
	 * Returns the ENTITY_NAME of each entity linked to the application through APFAppVsEntity. The
	 * array is empty when none are linked or the query fails.
	 */
	public static JSONArray getApplicationEntities(Long appId) {
		JSONArray apfEntities = new JSONArray();
		try {
			Criteria applCriteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, 0);
			SelectQuery appEntityQuery = DBUtil.getJoinQuery("APFEntity", "APFAppVsEntity", "ENTITY_ID", "ENTITY_ID",
					2, applCriteria);
			appEntityQuery.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_ID"));
			appEntityQuery.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_NAME"));
			DataObject apfEntityObject = CommonUtil.getPersistence().get(appEntityQuery);
			Iterator<Row> apfEntityIterator = apfEntityObject.getRows("APFEntity");
			while (apfEntityIterator.hasNext()) {
				Row apfEntity = apfEntityIterator.next();
				apfEntities.put(apfEntity.get("ENTITY_NAME"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Error while getting application application configured entities :: " + e.getMessage(), e);
		}
		return apfEntities;
	}

	/**
	 * Builds a distinct select of every column of the base table plus every column of each child
	 * table, with each child joined to the base table on UNIQUE_ID. The caller's criteria are
	 * applied unchanged. An empty child list gives a query on the base table alone, and a null
	 * list throws from the for-each loop.
	 */
	public static SelectQuery getAppAttrQuery(Criteria criteria, String entityBaseTable,
			ArrayList<String> entityChildTables) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(entityBaseTable));
		query.setCriteria(criteria);
		query.setDistinct(true);
		query.addSelectColumn(Column.getColumn(entityBaseTable, "*"));
		for (String entityChildTable : entityChildTables) {
			query.addJoin(new Join(entityBaseTable, entityChildTable, new String[] { "UNIQUE_ID" },
					new String[] { "UNIQUE_ID" }, 2));
			query.addSelectColumn(Column.getColumn(entityChildTable, "*"));
		}
		return query;
	}

	/**
	 * Returns the USER_ID of an AaaUser row with this email and IS_USER_LICENSED equal to 1. If
	 * several rows match, the first is used; if none match or the query fails, it returns null.
	 */
	public static Long checkUsersInUD(String email) {
		Long userId = null;
		try {
			Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "EMAIL"), email, 0);
			userCrit = userCrit.and(
					new Criteria(Column.getColumn("AaaUser", "IS_USER_LICENSED"), Integer.valueOf(1), 0));
			DataObject userDO = CommonUtil.getPersistence().get("AaaUser", userCrit);
			if (userDO.containsTable("AaaUser")) {
				userId = (Long) userDO.getFirstRow("AaaUser").get("USER_ID");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting userId of the user: " + e.getMessage(), e);
		}
		return userId;
	}

	/**
	 * Throws when an action may not proceed on a configuration; the message is an i18n key built
	 * from the action name. It first reads whether PROVISIONING and IMPORT_SYNC are enabled, and
	 * returns without any check when neither is. Otherwise the checks run in this order: a running
	 * sync (import sync), use in orchestration profiles (provisioning), the directory being in use
	 * (import sync), and then the DELETE_DIRECTORY_DISABLED parameter. Example: for action name X
	 * with a sync running, the message is apf.universal_directory.X.sync_running.
	 */
	public static void preActionCheck(Long appConfigId, APFAppHandler.APFAppAction appAction) throws Exception {
		SelectQuery capabilityQuery = DBUtil.getJoinQuery("APFAppConfig", "APFAppConfigVsCapability", "APP_CONFIG_ID",
				"APP_CONFIG_ID", 2, null);
		capabilityQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[] { "CAPABILITY_ID" },
				new String[] { "CAPABILITY_ID" }, 2));
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId,
				0);
		criteria = criteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), Boolean.TRUE,
				0, false));
		capabilityQuery.setCriteria(criteria);
		capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
		DataObject capabilityDO = CommonUtil.getPersistence().get(capabilityQuery);
		// Each capability is looked up by name among the fetched rows; a null row means that
		// capability is not enabled for this configuration.
		Boolean isProvisioningEnabled = capabilityDO.getRow("APFCapabilities",
				new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"),
						ApplicationConstants.APFCapability.PROVISIONING.getCapabilityName(), 0, false)) != null;
		Boolean isImportSyncEnabled = capabilityDO.getRow("APFCapabilities",
				new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"),
						ApplicationConstants.APFCapability.IMPORT_SYNC.getCapabilityName(), 0, false)) != null;
		if (!isImportSyncEnabled && !isProvisioningEnabled) {
			return;
		}
		if (isImportSyncEnabled && APFSyncUtil.isSyncRunning(appConfigId)) {
			throw new Exception(
					MessageFormat.format("apf.universal_directory.{0}.sync_running", appAction.getActionName()));
		}
		if (isProvisioningEnabled
				&& APFApplicationUtil.isAppInstanceConfiguredInOrchestrationProfiles(appConfigId)) {
			throw new Exception(MessageFormat.format("apf.universal_directory.{0}.orchestration_configured",
					appAction.getActionName()));
		}
		if (isImportSyncEnabled && APFProductImplHandler.isDirectoryInUse(appConfigId)) {
			throw new Exception(MessageFormat.format("apf.universal_directory.{0}.authentication_running",
					appAction.getActionName()));
		}
		// This key always uses the DELETION action name, whatever appAction is. A stored value
		// counts only if Boolean.valueOf reads it as true, meaning "true" in any letter case.
		Object isDirectoryDeletionInProgress = APFAppConfigurationHandler.getAppConfigParam(appConfigId,
				"DELETE_DIRECTORY_DISABLED");
		if ((isDirectoryDeletionInProgress != null) && (Boolean.valueOf(isDirectoryDeletionInProgress.toString()))) {
			throw new Exception(MessageFormat.format("apf.universal_directory.{0}.already_in_progress",
					APFAppHandler.APFAppAction.DELETION.getActionName()));
		}
	}

	/**
	 * Runs isAppDeleteAllowed and turns any thrown exception into a JSON API error object whose
	 * single entry carries the exception message. On success it returns an empty object. This also
	 * triggers every call that isAppDeleteAllowed makes for APP_TYPE 2.
	 */
	public static JSONObject preDeleteCheck(Long appConfigId) throws Exception {
		JSONObject responseObject = new JSONObject();
		JSONArray errorsArray = new JSONArray();
		try {
			isAppDeleteAllowed(appConfigId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception occurred while deleting application configuration data :: " + e.getMessage(), e);
			errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
			responseObject = JSONAPIUtil.getErrorObject(errorsArray);
		}
		return responseObject;
	}

	/**
	 * Decides whether a configuration can be deleted by querying its application joined to enabled
	 * IMPORT_SYNC capability rows. With no match it returns TRUE at once. With a match, APP_TYPE 1
	 * is refused with an i18n key, and APP_TYPE 2 runs the DELETION pre-check followed by the
	 * priority, sync-criteria and domain-user calls. Other types return TRUE. The method never
	 * returns FALSE; refusal is signalled only by an exception.
	 */
	public static Boolean isAppDeleteAllowed(Long appConfigId) throws Exception {
		SelectQuery capabilityQuery = DBUtil.getJoinQuery("APFApplications", "APFAppConfig", "APP_ID", "APP_ID",
				2, null);
		capabilityQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[] { "APP_CONFIG_ID" },
				new String[] { "APP_CONFIG_ID" }, 2));
		capabilityQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[] { "CAPABILITY_ID" },
				new String[] { "CAPABILITY_ID" }, 2));
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId,
				0);
		criteria = criteria.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"),
				ApplicationConstants.APFCapability.IMPORT_SYNC.getCapabilityName(), 0, false));
		criteria = criteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), Boolean.TRUE,
				0, false));
		capabilityQuery.setCriteria(criteria);
		capabilityQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_TYPE"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
		capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
		DataObject appCapabilityDO = CommonUtil.getPersistence().get(capabilityQuery);
		if (!appCapabilityDO.containsTable("APFApplications")) {
			return Boolean.TRUE;
		}
		Row applicationRow = appCapabilityDO.getRow("APFApplications");
		Long appType = (Long) applicationRow.get("APP_TYPE");
		if (appCapabilityDO.containsTable("APFCapabilities")) {
			if (appType == 1L) {
				throw new Exception("appfw.iamapps.app_config.delete_from_directory_tab");
			} else if (appType == 2L) {
				// The pre-check runs first, so a refused deletion throws before any of the
				// following calls are made.
				APFAppHandler.preActionCheck(appConfigId, APFAppHandler.APFAppAction.DELETION);
				APFApplicationUtil.updateAppPriority(appConfigId);
				APFApplicationUtil.updateAppConfigSyncPriorities(appConfigId);
				APFSyncUtil.deleteCriteria(appConfigId);
				MgmtFwUtil.deleteDomainUsersByAppConfigId(appConfigId);
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Applies the default account-linking settings only when the configuration has none, so
	 * repeated calls leave existing settings as they are.
	 */
	public static void setDefaultAccountLinkingSettings(Long configId) throws Exception {
		if (!APFSyncUtil.isAccountLinkingExists(configId)) {
			APFSyncUtil.setDefaultAccountLinkingSettings(configId);
		}
	}

	/**
	 * Delegates to the shared user entity-assignment instance obtained from getInstance.
	 */
	public static JSONObject initiateAccessManagementTask(Long appConfigId, Long templateId, JSONArray templateData,
			JSONObject selEntities, String managementId) {
		APFEntityAssignmentInterface applicationEntityInst = APFAccessManagementUserEntityAssignmentImpl.getInstance();
		return applicationEntityInst.initiateAccessMgmtTask(appConfigId, templateId, templateData, selEntities,
				managementId);
	}

	public static Set<Long> getConfiguredAppIds() throws Exception {
		return APFApplicationUtil.getConfiguredAppIds();
	}

	/**
	 * Limits revalidation to three fixed criteria profile names, passing null as the second
	 * argument.
	 */
	public static void updateValidStatusForApp(Long appId) throws Exception {
		List<String> criteriaProfileNames = new ArrayList<String>(Arrays.asList(
				new String[] { "PRIMARY_SOURCE_RULES", "ORCHESTRATION_USER_CRITERIA_PROFILE", "TEMPLATE_USER_RULES" }));
		APFCriteriaUtil.updateValidStatusForApp(appId, null, criteriaProfileNames);
	}

	public static JSONObject getAttributeProps(Long attributeId) {
		return APFAttributeHandler.getAttributeProps(attributeId);
	}

	public static Long getAttributeID(Long appId, String attrName) {
		return APFAttributeHandler.getAttributeID(appId, attrName);
	}

	public static Long getDirectoryID() {
		return APFAttributeHandler.getDirectoryID();
	}

	/**
	 * Reads APP_CONFIG_ID, throwing if it is absent, and uses the implementation registered as
	 * APF_AMF_IMPL in ObjectFactory to list the templates for ACCESS_MANAGEMENT.
	 */
	public static JSONObject getApplicationsTemplates(JSONObject request) throws Exception {
		Long configID = request.getLong("APP_CONFIG_ID");
		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", new boolean[0]);
		return amfInterface.getApplicationsTemplates(configID, "ACCESS_MANAGEMENT");
	}

	public static JSONObject getDirectoryUserAttributes() {
		return APFAttributeHandler.getDirectoryUserAttributes();
	}

	/**
	 * Starts an access-management task from a request, using either an uploaded CSV or a set of
	 * selected users. Missing ids become 0 and missing strings become empty through the opt
	 * accessors. Any exception is logged, and the response built so far is returned, which may be
	 * an empty object.
	 */
	public static JSONObject initiateAccessMgmtTask(JSONObject request) {
		JSONObject response = new JSONObject();
		try {
			JSONArray search = new JSONArray();
			Long configID = request.optLong("APP_CONFIG_ID");
			Long templateId = request.optLong("TEMPLATE_ID");
			String managementId = request.optString("MANAGEMENT_ID");
			String entitySelected = request.optString("SELECTED_ENTITY");
			APFEntityAssignmentInterface applicationEntityInst = APFAccessManagementUserEntityAssignmentImpl
					.getInstance();
			// CSV_FILE is expected in data-URL form, data:<mime>;base64,<payload>. The MIME type
			// is the text between the first ':' and the first ';' of the part before the first
			// comma; a header without ':' throws and ends in the outer catch.
			if (request.optBoolean("IS_CSV_IMPORT") && (request.opt("CSV_FILE") != null)) {
				String[] csvFileParts = request.getString("CSV_FILE").split(",");
				String mimeType = csvFileParts[0].split(";")[0].split(":")[1];
				if (mimeType.equalsIgnoreCase("text/csv")) {
					String csvFileData = csvFileParts[1];
					// Invalid Base64 throws IllegalArgumentException here, so the request ends in
					// the outer catch with an empty response.
					Base64.getDecoder().decode(csvFileData);
					JSONArray errorArray = new JSONArray();
					response = applicationEntityInst.initiateAccessMgmtTaskFromCSV(configID, templateId,
							entitySelected, managementId, new JSONArray(request.optString("TEMPLATE_DATA")), search,
							errorArray);
					// The CSV import appends problems to errorArray, and if any were recorded they
					// replace the task response with an error object.
					return (errorArray.isEmpty()) ? response : JSONAPIUtil.getErrorObject(errorArray);
				} else {
					return JSONAPIUtil.getBaseErrorObject("appfw.applications.access_management.file_format_wrong");
				}
			} else if (request.optBoolean("IS_CSV_IMPORT")) {
				return JSONAPIUtil.getBaseErrorObject("appfw.applications.access_management.invalid_csv_file");
			}
			JSONObject selectedEntities = new JSONObject();
			// When CHECK_ALL is set and SELECTED_ENTITIES is absent, getAllSelectedEntities fills
			// selectedEntities in place from the deselection and search arrays. Otherwise the
			// request's own SELECTED_ENTITIES object is used.
			if (request.optBoolean("CHECK_ALL") && !request.has("SELECTED_ENTITIES")) {
				applicationEntityInst.getAllSelectedEntities(configID, selectedEntities,
						request.optJSONArray("SELECTED_ENTITIES"), request.optJSONArray("DESELECTED_ENTITIES"),
						request.optJSONArray("SEARCH_CRITERIA"), request.optJSONArray("INITIAL_SEARCH"));
			} else {
				selectedEntities = request.optJSONObject("SELECTED_ENTITIES");
			}
			JSONArray selEntitiesArray = selectedEntities.optJSONObject("SELECTED_OBJECTS").optJSONArray("USER");
			// An empty user list is an error only when CHECK_ALL is off.
			if ((selEntitiesArray.length() == 0) && !request.optBoolean("CHECK_ALL")) {
				return JSONAPIUtil.getBaseErrorObject("appfw.applications.access_management.select_atleast_one_user");
			}
			// A missing TEMPLATE_DATA becomes an empty string, which the JSONArray constructor
			// rejects, so this path needs template data to be present.
			response = APFAppHandler.initiateAccessMgmtTask(configID, request.optLong("TEMPLATE_ID"),
					new JSONArray(request.optString("TEMPLATE_DATA")), selectedEntities, entitySelected,
					request.optString("MANAGEMENT_ID"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while creating the entities in the application: " + e.getMessage(), e);
		}
		return response;
	}

	public static Long getUniversalDirectoryAppConfigId() throws Exception {
		return APFAppHandler.getUniversalDirectoryAppConfigId();
	}

	/**
	 * Returns the primary email of the user that IAMUtil reports as current.
	 */
	public static String getCurrentUserPrimaryEmail() {
		return IAMUtil.getCurrentUser().getPrimaryEmail();
	}

	public static JSONObject validateTFAResponse(JSONObject request) throws Exception {
		return APFCredentialModuleHandler.validateTFAResponse(request);
	}

	/**
	 * Lists a configuration's project roles as {text, value, project_id} options from the given
	 * table. The ROLE_NAME column is matched against a fixed role name, and all columns are
	 * selected. The result is empty when no rows match or the query fails.
	 */
	public static JSONArray getJiraProjectsRole(Long appConfigId, String entityBaseTable, String validationCol,
	        String clientValCol, String serverValCol) throws Exception {
	    JSONArray entityArray = new JSONArray();
	    try {
	        Criteria dataCrit = new Criteria(Column.getColumn(entityBaseTable, "APP_CONFIG_ID"), appConfigId, 0);
	        dataCrit = dataCrit
	                .and(new Criteria(Column.getColumn(entityBaseTable, "ROLE_NAME"), "atlassian-addons-project-access", 1));
	        // Construct the SelectQuery
	        SelectQuery query = new SelectQueryImpl(Table.getTable(entityBaseTable));
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        query.setCriteria(dataCrit);
	 
	        DataObject projectsDO = CommonUtil.getPersistence().get(query);
	        // This guard returns before getRows is called when the result holds no rows for the
	        // table.
	        if (!projectsDO.containsTable(entityBaseTable)) 
	            return new JSONArray();
	 
	        Iterator<Row> projectsRowItr = projectsDO.getRows(entityBaseTable);
	        while (projectsRowItr.hasNext()) {
	            Row projectRolesRow = projectsRowItr.next();
	            JSONObject entityObject = new JSONObject();
	            entityObject.put("text", projectRolesRow.get(clientValCol));
	            entityObject.put("value", projectRolesRow.get(serverValCol));
	            entityObject.put("project_id", projectRolesRow.get(validationCol));
	            entityArray.put(entityObject);
	        }
	    } catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "Error occurred while getting the jira applications project role :: " + e.getMessage(),
	                e);
	    }
	    return entityArray;
	}
	/**
	 * Works like getJiraProjectsRole, but rows are filtered by validationCol against the literal
	 * PROJECT and produce only {text, value}. Failures are logged, and whatever was gathered is
	 * returned.
	 */
	public static JSONArray getJiraPermissions(Long appConfigId, String entityBaseTable, String validationCol,
	        String clientValCol, String serverValCol) throws Exception {
	        JSONArray entityArray = new JSONArray();
	    try {
	        Criteria dataCrit = new Criteria(Column.getColumn(entityBaseTable, "APP_CONFIG_ID"), appConfigId, 0);
	        dataCrit = dataCrit
	                .and(new Criteria(Column.getColumn(entityBaseTable, validationCol), "PROJECT", 0));
	        // Construct the SelectQuery
	        SelectQuery query = new SelectQueryImpl(Table.getTable(entityBaseTable));
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        query.setCriteria(dataCrit);
	        DataObject permissionDO = CommonUtil.getPersistence().get(query);
	        Iterator<Row> permissionRowItr = permissionDO.getRows(entityBaseTable);
	        while (permissionRowItr.hasNext()) {
	            Row permissionRow = permissionRowItr.next();
	            JSONObject entityObject = new JSONObject();
	            entityObject.put("text", permissionRow.get(clientValCol)); 
	            entityObject.put("value", permissionRow.get(serverValCol));
	            entityArray.put(entityObject);
	        }
	    } catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "Error occurred while getting the applications attribute set :: " + e.getMessage(),
	                e);
	    }
	    return entityArray;
	}
}
