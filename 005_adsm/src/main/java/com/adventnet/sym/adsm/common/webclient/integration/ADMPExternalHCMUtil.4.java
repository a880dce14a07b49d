package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPExternalHCMUtil {
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	private static String XML_RESPONSE_TREE_HEAD = "XMLResponse";

	/**
	 * Stores the chosen data type and time format for each response field of a webhook, updating
	 * both the response parameter and its column details. Any exception turns the result into the
	 * localised failure message; updates already written stay written.
	 */
	public static JSONObject saveCustomEndpointResponseFields(Long webhookId, String webhookParamVsDataTypeStr, AdventNetResourceBundle rb) {
		String message = "admp.admin.integrations.customHR.response_fields_saved_successful";
		String status = "success";
		try {
			Long appInstanceId = getAppInstanceIdForWebhook(webhookId);
			Long appId = getAppIdForAppInstanceId(appInstanceId);
			String responseType = getResponseType(webhookId);
			JSONObject webhookParamVsDataType = new JSONObject();
			if(webhookParamVsDataTypeStr != null) {
				webhookParamVsDataType = new JSONObject(webhookParamVsDataTypeStr);
			}
			JSONObject resObj = new JSONObject();
			// When a data type used by an advanced filter would change, nothing is saved and
			// resObj, filled by that check, is returned instead of the status object.
			if(isAdvFilterColumnDataTypeChanged(webhookId, appId, webhookParamVsDataType, resObj, rb, true)) {
				sIMFLogger.log(Level.INFO, "Data type of the attributes mapped in advanced filter are modified. Response fields cannot be updated.");
				return resObj;
			}
			// XML responses are matched by parameter name, JSON responses by their full path.
			String paramCheckColumn = responseType.equalsIgnoreCase("xml") ? "PARAM_NAME" : "PARAM_PATH";
			Set<String> keys = webhookParamVsDataType.keySet();
			Iterator<String> it = keys.iterator();
			while(it.hasNext()) {
				String key = it.next();
				// Entries ending in "_timeFormat" carry formats for a sibling key, not fields, so
				// they are skipped as data.
				if(key.contains("_timeFormat")) {
					continue;
				}
				JSONObject pathObj = webhookParamVsDataType.getJSONObject(key);
				Set<String> paths = pathObj.keySet();
				Iterator<String> pathIt = paths.iterator();
				while(pathIt.hasNext()) {
					String path = pathIt.next();
					if(path.contains("_timeFormat")){
						continue;
					}
					Criteria criWithWebhook = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0);
					Criteria criWithPath = criWithWebhook.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", paramCheckColumn), responseType.equalsIgnoreCase("XML") ? key : path, 0));
					JSONObject customDetails = new JSONObject();
					// DATA_TYPE codes: "1" for anything not marked Number or Timestamp, "2" for
					// Number, "3" for Timestamp.
					customDetails.put("DATA_TYPE", "1");
					if(webhookParamVsDataType.has(key)) {
						// For XML the data-type map is keyed by the tree head plus the key, e.g.
						// "XMLResponse.empId"; for JSON it is the path itself.
						String timePath = responseType.equalsIgnoreCase("XML") ? XML_RESPONSE_TREE_HEAD + "." + key : path;
						// Default format used when a Timestamp field has no format supplied for
						// its path.
						String timeFormat = "dd/MM/yyyy HH:mm";
						if(webhookParamVsDataType.has(key + "_timeFormat")) {
							JSONObject pathVsTimeFormat = webhookParamVsDataType.getJSONObject(key + "_timeFormat");
							if(pathVsTimeFormat.has(timePath)) {
								timeFormat = pathVsTimeFormat.getString(timePath);
							}
						}
						JSONObject pathVsDataType = webhookParamVsDataType.getJSONObject(key);
						if(pathVsDataType.has(timePath)) {
							String dataType = pathVsDataType.getString(timePath);
							if(dataType.equalsIgnoreCase("Number")) {
								customDetails.put("DATA_TYPE", "2");
							}
							else if(dataType.equalsIgnoreCase("Timestamp")) {
								customDetails.put("DATA_TYPE", "3").put(timePath + "_timeFormat", timeFormat);
							}
						}
					}
					// The lookup includes CUSTOM_DETAILS so a field whose stored details already
					// match is left untouched; only changed fields fall through to the update
					// below.
					Criteria criWithDataType = criWithPath.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "CUSTOM_DETAILS"), (customDetails.toString()), 0, true));
					DataObject dataObject = (DataObject) CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", criWithDataType);
					if(dataObject.isEmpty()) {
						Criteria criWithKey = criWithWebhook.and(criWithPath);
						DataObject dObjKey = (DataObject) CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", criWithKey);
						SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
						sq.addSelectColumn(Column.getColumn(null, "*").count());
						sq.setCriteria((criWithKey));
						int count = DBUtil.getCount(sq);
						// Updates only when exactly one row matches webhook and path; zero or
						// several matches leave the field unchanged without an error.
						if(dObjKey != null && count == 1) {
							Row row = dObjKey.getRow("ADSMExternalAppResponseParams");
							row.set("CUSTOM_DETAILS", (customDetails.toString()));
							dObjKey.updateRow(row);
							CommonUtil.getPersistence().update(dObjKey);
							Criteria criForParamTable = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
							// Column details are matched by the top-level key, not the path, so
							// every path under one key ends up with the details of the last path
							// handled.
							criForParamTable = criForParamTable.and(new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_FIELD_NAME"), (key), 0, true));							
							DataObject dObjParam = (DataObject) CommonUtil.getPersistence().get("ADSMExternalAppColumnDetails", criForParamTable);
							if(dObjParam != null && !dObjParam.isEmpty()) {
								Row row1 = dObjParam.getFirstRow("ADSMExternalAppColumnDetails");
								row1.set("DATA_TYPE", customDetails.getString("DATA_TYPE"));
								row1.set("CUSTOM_DETAILS", (customDetails.toString()));
								dObjParam.updateRow(row1);
								CommonUtil.getPersistence().update(dObjParam);
							}
						}
					}
				}
			}	
		}catch(Exception e) {
			status = "error";
			message = "admp.admin.integrations.customHR.response_fields_saved_unsuccessful";
			e.printStackTrace();
		}
		JSONObject obj = new JSONObject();
		obj.put("status", status);
		obj.put("message", rb.getString(message));
		return obj;
	}

	/**
	 * Returns "" when the app is not found or the lookup fails.
	 */
	public static String getExternalAppName(Long appId) {
		String appName = "";
		try {
			Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalApps", "APP_ID"), appId, 0);
			DataObject dObj1 = CommonUtil.getPersistence().get("ADSMExternalApps",cri1);
			Row rowForApp = dObj1.getFirstRow("ADSMExternalApps");
			appName = (String) rowForApp.get("APP_NAME");
		}
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting external app name for the app id: " + appId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return appName;
	}

	/**
	 * Deletes a mapping configuration and its attribute mappings unless a schedule still uses it;
	 * then returns "failed" with the escaped automation names. Errors also give "failed".
	 */
	public static JSONObject deleteConfig(Long configId) {
		JSONObject resultObj = new JSONObject();
		try {
			String tableName = "ADSMExternalAppConfigurations";
			Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceId(configId);
			String sourceType = getExternalHCMName(appInstanceId);
			Criteria checkConfigInUse = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), sourceType, 0);
			if (sourceType.equalsIgnoreCase("DB")) {
				// Schedules of DB sources may have a null CONFIG_TYPE, so those rows count as
				// users too.
				checkConfigInUse = checkConfigInUse.or(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), null, 0));
			}
			checkConfigInUse = checkConfigInUse.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId, 0));
			DataObject obj = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", checkConfigInUse);
			Iterator it = obj.getRows("TPIntegrationScheduleMapping");
			if(it.hasNext()) {
				JSONArray configUsedInArray = new JSONArray();
				while (it.hasNext()) {
					Row r = (Row) it.next();
					configUsedInArray.put(EscapeUtil.htmlEscape(ScheduledMgmtUtil.getAutomationName((Long)r.get("SCHEDULE_ID"))));
				}
				resultObj.put("message", "failed");
				resultObj.put("configUsedInArray", configUsedInArray);
			}
			else {
				Criteria crit = new Criteria(Column.getColumn(tableName,"CONFIG_ID"), configId,0);
				CommonUtil.getPersistence().delete(crit);
				crit = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "CONFIG_ID"), configId, 0);
				CommonUtil.getPersistence().delete(crit);
				resultObj.put("message", "success");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while deleting mapping configuration for the configId: " + configId + ". Error message: "+e.getMessage());
			resultObj.put("message", "failed");
			e.printStackTrace();
		}
		return resultObj;
	}

	/**
	 * Returns "" when the configuration is not found or the lookup fails.
	 */
	public static String getMappingConfName(Long configId) {
		String configName = "";
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"), configId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations",cri);
			Row row = dObj.getFirstRow("ADSMExternalAppConfigurations");
			configName = (String) row.get("CONFIG_NAME");
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting mapping configuration name for configId:" + configId +  ". Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return configName;
	}

	/**
	 * Deletes the webhook only when no mapping configuration refers to it; otherwise lists the
	 * escaped names of those configurations. On an exception the result is empty, with no
	 * "message" key.
	 */
	public static JSONObject deleteCustomEndpointConfig(JSONObject authJSON, AdventNetResourceBundle rb) throws Exception {
		JSONObject resultObj = new JSONObject();
		try {
			Long webhookId = authJSON.getLong("webhookId");
			Criteria checkMappingInUse = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "WEBHOOK_ID"), webhookId, 0);
			DataObject obj = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", checkMappingInUse);
			Iterator it = obj.getRows("ADSMExternalAppConfMatchingAttrDetails");
			if(it.hasNext()) {
				JSONArray mappingUsedInArray = new JSONArray();
				while (it.hasNext()) {
					Row r = (Row) it.next();
					mappingUsedInArray.put(EscapeUtil.htmlEscape(getMappingConfName((Long)r.get("CONFIG_ID"))));
				}
				resultObj.put("message", "failed");
				resultObj.put("mappingUsedInArray", mappingUsedInArray);
			}
			else {
				Criteria cri1 = new Criteria(Column.getColumn("adsmwebhooks", "WEBHOOK_ID"),webhookId,0);
				DataAccess.delete("adsmwebhooks", cri1);
				resultObj.put("message", "success");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while deleting Endpoint Configuration. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return resultObj;
	}

	/**
	 * Adds one column record per path not yet stored for the app instance. A failure stops the
	 * remaining paths of that key only; other keys still run.
	 */
	public static void addColumnRecords(JSONObject childObj, Long appInstanceId) {
		Iterator<String> keys = childObj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONArray pathArr = (JSONArray) childObj.get(key);
			try {
				for (int i = 0; i < pathArr.length(); i++) {
					String path = (String) pathArr.get(i);
					Criteria criWithInstance = new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "APP_INSTANCE_ID"), appInstanceId, 0);
					Criteria criWithPath = criWithInstance.and(new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "PATH"), path, 0, true));
					DataObject dataObject = (DataObject) CommonUtil.getPersistence().get("ADSMExternalAppColumnNameVsPath", criWithPath);
					if(dataObject.isEmpty()) {
						DataObject dObject = (DataObject) CommonUtil.getPersistence().constructDataObject();
						Row newRow = new Row("ADSMExternalAppColumnNameVsPath");
						newRow.set("APP_INSTANCE_ID", appInstanceId);
						newRow.set("PATH", path);
						newRow.set("KEY", key);
						// Placeholder name only; it is replaced below once the generated COLUMN_ID
						// is known, so the stored name is unique per row.
						newRow.set("COLUMN_NAME", key.toUpperCase());
						dObject.addRow(newRow);
						CommonUtil.getPersistence().add(dObject);
						DataAccess.fillGeneratedValues(dObject);
						Long colID=(Long)newRow.get("COLUMN_ID");
						String suffix = "_"+colID;
						String updatedKey = key+suffix;
						// The generated COLUMN_ID suffix is kept whole and the key is cut to fit
						// 48 characters, e.g. a 50-char key with suffix "_123" becomes its first
						// 44 chars plus "_123"; the row is first saved to obtain the id, then
						// renamed.
						if(updatedKey.length() > 48 )
						{
							key = key.substring(0,48-suffix.length());
						}
						updatedKey = key+suffix;
						Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "COLUMN_ID"), colID, 0);
						DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppColumnNameVsPath",cri);
						Row updateRow = dObj.getFirstRow("ADSMExternalAppColumnNameVsPath");
						updateRow.set("COLUMN_NAME", getDBSpecificColumnName(updatedKey.toUpperCase()));
						dObj.updateRow(updateRow);
						CommonUtil.getPersistence().update(dObj);
						
					}
				}
			} catch (Exception e) {
				sIMFLogger.log(Level.SEVERE, "Exception occured while adding ColumnNameVsPath records. Error message: " + e.getMessage());
				e.printStackTrace();
			}
		}	
	}

	//to escape case-sensitive column names used by a user to define his data in DB.
	public static String getDBSpecificColumnName(String columnName)
	{
		columnName = columnName.replaceAll("\"", "");
		return "\"" + columnName + "\"";
	}

	/**
	 * Maps response paths to column names for a configuration, limited to the webhooks returned
	 * for it. Returns an empty map on any error.
	 */
	public static Hashtable<String, String> getAllColumnPathVsNames(int config) {
		ArrayList<Long> webhookIds = getWebhookIDs(config);
		Hashtable<String, String> map = new Hashtable<String, String>();
		SelectQuery sq = new SelectQueryImpl(new Table("ADSMExternalAppColumnNameVsPath"));
		sq.addSelectColumn(new Column(null, "*"));
		Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"), config,0);
		// Operator 8 matches any of the webhook ids in the array.
		crit = crit.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookIds.toArray(), 8));
		Join join = new Join(new Table("ADSMExternalAppColumnNameVsPath"),
				new Table("ADSMExternalAppConfigurations"), new String[] {
						"APP_INSTANCE_ID" }, new String[] { "APP_INSTANCE_ID" },
						2);
		Join join1 = new Join(new Table("ADSMExternalAppColumnNameVsPath"),
				new Table("ADSMExternalAppResponseParams"), new String[] {
					"PATH" }, new String[] { "PARAM_PATH" },
					2);
		sq.addJoin(join);
		sq.addJoin(join1);
		sq.setCriteria(crit);	
		try {
			DataObject dataObject = (DataObject) CommonUtil.getPersistence()
					.get(sq);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject
						.getRows("ADSMExternalAppColumnNameVsPath");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					map.put((String) row.get("PATH"),
							(String) row.get("COLUMN_NAME"));
				}
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting all columnPathVsNames details. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return map;
		
	}

	/**
	 * Maps column ids to column names for every column of the configuration's app instance; empty
	 * on any error.
	 */
	public static Hashtable<Long, String> getAllColumnIdVsNames(int config) {
		Hashtable<Long, String> map = new Hashtable<Long, String>();
		SelectQuery sq = new SelectQueryImpl(new Table("ADSMExternalAppColumnNameVsPath"));
		sq.addSelectColumn(new Column(null, "*"));
		Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"), config,0);
		Join join = new Join(new Table("ADSMExternalAppColumnNameVsPath"),
				new Table("ADSMExternalAppConfigurations"), new String[] {
						"APP_INSTANCE_ID" }, new String[] { "APP_INSTANCE_ID" },
				2);
		sq.addJoin(join);
		sq.setCriteria(crit);
		try {
			DataObject dataObject = (DataObject) CommonUtil.getPersistence()
					.get(sq);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject
						.getRows("ADSMExternalAppColumnNameVsPath");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					map.put((Long) row.get("COLUMN_ID"),
							(String) row.get("COLUMN_NAME"));
				}
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting all columnPathVsNames details. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Column details and column records are written before the response parameters, so the
	 * parameter rows refer to columns that already exist. Each path adds a new row without
	 * checking for an existing one, so repeated calls create duplicates.
	 */
	public static void saveParamDetails(String response, Long webhookId, Long appInstanceId, JSONObject childObj, JSONObject webhookParamVsDataType) {
		saveExternalAppColumnDetails(childObj, appInstanceId, webhookParamVsDataType);
		addColumnRecords(childObj, appInstanceId);
		Iterator<String> keys = childObj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONArray pathArr = (JSONArray) childObj.get(key);
			try {
				for (int i = 0; i < pathArr.length(); i++) {
					DataObject dataObject = (DataObject) CommonUtil
							.getPersistence().constructDataObject();
					String path = (String) pathArr.get(i);
					// A path starting with "/" is taken as XML, any other as JSON.
					String responseType = path.startsWith("/") ? "XML" : "JSON";
					Row newRow = new Row("ADSMExternalAppResponseParams");
					newRow.set("PARAM_NAME", key);
					newRow.set("PARAM_PATH", path);
					newRow.set("APP_INSTANCE_ID", appInstanceId);
					newRow.set("WEBHOOK_ID", webhookId);
					newRow.set("RESPONSE_TYPE", responseType);
					newRow.set("RESPONSE_CODE", 200);
					newRow.set("PARAM_DB_COLUMN_NAME", key);
					JSONObject customDetails = new JSONObject();
					customDetails.put("DATA_TYPE", "1");
					if(webhookParamVsDataType.has(key)) {
						String timePath = responseType.equalsIgnoreCase("XML") ? XML_RESPONSE_TREE_HEAD + "." + key : path;
						String timeFormat = "dd/MM/yyyy HH:mm";
						if(webhookParamVsDataType.has(key + "_timeFormat")) {
							JSONObject pathVsTimeFormat = webhookParamVsDataType.getJSONObject(key + "_timeFormat");
							if(pathVsTimeFormat.has(timePath)) {
								timeFormat = pathVsTimeFormat.getString(timePath);
							}
						}
						JSONObject pathVsDataType = webhookParamVsDataType.getJSONObject(key);
						if(pathVsDataType.has(timePath)) {
							String dataType = pathVsDataType.getString(timePath);
							if(dataType.equalsIgnoreCase("Number")) {
								customDetails.put("DATA_TYPE", "2");
							}
							else if(dataType.equalsIgnoreCase("Timestamp")) {
								// Here a format stored beside the data type for the same path
								// overrides the one from the "_timeFormat" entry.
								if(pathVsDataType.has(timePath + "_timeFormat")) {
									timeFormat = pathVsDataType.getString(timePath + "_timeFormat");
								}
								customDetails.put("DATA_TYPE", "3");
								customDetails.put(timePath + "_timeFormat", timeFormat);
							}
						}
					}
					newRow.set("CUSTOM_DETAILS", (customDetails.toString()));
					dataObject.addRow(newRow);
					CommonUtil.getPersistence().add(dataObject);
				}
			} catch (Exception e) {
				sIMFLogger.log(Level.SEVERE, "Exception occured while saving param details for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
