package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks and updates endpoint parameter details for a webhook, and looks up the app instances
 * and key-to-path mappings of webhooks.
 */
public class ADMPExternalHCMUtil {

	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	private static String XML_RESPONSE_TREE_HEAD = "XMLResponse";		// No I18N

	/**
	 * This method is responsible for checking whether the updated mappings are compatible with the 
	 * existing mapping details.
	 * 
	 * @param authJSON contains the required JSON for getting the data.
	 * @param rb this object is used for getting the internationalized string.
	 * 
	 * @return the json which contains status of the updation.
	 */

	public static JSONObject checkParamsdetailsForUpdate(JSONObject authJSON, AdventNetResourceBundle rb){

		JSONObject res = new JSONObject();
		// Saving without testing skips every check and leaves the stored mappings unchanged.
		if(authJSON.optBoolean("isSaveWithOutTesting")) {
			res.put("status", "success");
			return res;
		}
		Long 	webhookId	= Long.parseLong(String.valueOf(authJSON.get("webhookId")));		// No I18N
		String webhookName = authJSON.optString("endpointName","");
		String response = "";
		// For XML no response is built here, so the child object is derived from the empty string
		// and from authJSON.
		if (!((String)authJSON.get("messageType")).equals("XML")) {
			JSONObject updatedWebhookObj = new JSONObject(authJSON.toString()); // work on a copy of authJSON
			ADMPMacroParser macroParser = new ADMPMacroParser(rb, webhookName,"admp.automation.configuration.applicationintegration");
			macroParser.init();
			JSONObject webhookobj = checkAndUpdateWebhookObj(updatedWebhookObj, new JSONObject(), rb,macroParser);
			ADMPExternalHCMJSONParser jsonParser =  new ADMPExternalHCMJSONParser(macroParser);
			response = jsonParser.getTotalResponse(webhookobj, webhookId, false);
		}
		JSONObject childObj = getChildObject(response, authJSON);
		// With repeat calls turned on, the new response must still meet the repeat-call criteria
		// before any mapping is compared.
		if((boolean)authJSON.get("isRepeatCall")){
			Boolean repeatCallStatus = checkRepeatCallCriteriaDetails(authJSON, response, childObj);
			if(!repeatCallStatus){
				res.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_update_fail_repeat_call"));
				res.put("status", "error");
				return res;
			}
		}
		Long appInstanceId =  getAppInstanceIdForWebhook(webhookId);
		ArrayList configuredAttr = getConfiguredAttr(webhookId);
		JSONObject oldChildObj = getKeyVsPathJSON(webhookId);
		List<String> configMissingAttrInNewResp =  new ArrayList();
		int i = 0;
		// Every attribute used in a mapping must still appear in the new key set, or the update is
		// refused before anything is written.
		while(i < configuredAttr.size()){
			if(!childObj.has((String) configuredAttr.get(i))){
				configMissingAttrInNewResp.add((String) configuredAttr.get(i));
			}
			i++;
		}
		if(!configMissingAttrInNewResp.isEmpty()){
			sIMFLogger.log(Level.SEVERE,"Some of the attributes that are configured in the mappings are missing in the response/configCsv for the webhook id: " + webhookId);
			sIMFLogger.log(Level.INFO,"attributes that are present in config mappings but missing in new response/configCsv:  \n" + configMissingAttrInNewResp);
			res.put("status", "error");
			res.put("message", rb.getString("admp.admin.integrations.customHR.unable_update_attr_missing"));
			return res;
		}
		Iterator <String> keys = childObj.keys();
		JSONArray oldPathArr, pathArr; int flag;
		while(keys.hasNext()){
			String key = (String)keys.next();
			if(oldChildObj.has(key)){
				oldPathArr = (JSONArray) oldChildObj.get(key);
				pathArr = (JSONArray) childObj.get(key);
				for(i=0; i < pathArr.length(); i++){
					flag = 0;
					for(int j=0; j < oldPathArr.length(); j++){
						if(((String) pathArr.get(i)).equalsIgnoreCase((String)oldPathArr.get(j))){
							flag=1;
							break;
						}
					}
					// A changed path only blocks the update when the key repeats (more than one
					// path, old or new) and it is used in a mapping. A single-path key whose path
					// moved is handled later as an in-place update.
					if(flag==0 && (oldPathArr.length() > 1 || pathArr.length() > 1) && configuredAttr.contains(key)){
						sIMFLogger.log(Level.INFO,"duplicate keys found and they were in mapping configurations");
						sIMFLogger.log(Level.INFO,"alerting user that for the configured key: " + key + ", there are two keys with same name and diff path changed.");
						res.put("status", "error");
						res.put("message", rb.getString("admp.admin.integrations.customHR.unable_update_attr_changed"));
						return res;
					}
				}
			}
		}

		String webhookParamVsDataTypeStr = (String)authJSON.optString("webhookParamVsDataType");
		JSONObject webhookParamVsDataType = new JSONObject();
		if(webhookParamVsDataTypeStr != null && !webhookParamVsDataTypeStr.isEmpty()){
			webhookParamVsDataType = new JSONObject(webhookParamVsDataTypeStr);
		}
		Long appId = authJSON.getLong("appid");
		// The method fills res with the error when a data type mapped in an advanced filter
		// changed, so res is returned as is.
		if(isAdvFilterColumnDataTypeChanged(webhookId, appId, webhookParamVsDataType, res, rb, false)){
			sIMFLogger.log(Level.INFO,"Data type of the attributes mapped in advanced filter are modified");
			return res;
		}
		keys = childObj.keys();
		String path;
		// XML rows are looked up by parameter name and JSON rows by path, so the same column
		// choice is applied in the criteria below.
		String paramCheckColumn = authJSON.getString("messageType").equalsIgnoreCase("XML")? "PARAM_NAME" : "PARAM_PATH";
		while(keys.hasNext()){
			String key = (String)keys.next();
			pathArr = (JSONArray) childObj.get(key);
			for(i=0; i < pathArr.length(); i++){
				try{
					path = (String) pathArr.get(i);
					Criteria criWithWebhook  = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0);		
					Criteria criWithPath = criWithWebhook.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams",paramCheckColumn), authJSON.getString("messageType").equalsIgnoreCase("XML") ? key : path,0));
					JSONObject customDetails = new JSONObject();
					// Data type defaults to "1" and becomes "2" for Number or "3" for Timestamp. A
					// Timestamp also stores its format under "<path>_timeFormat".
					customDetails.put("DATA_TYPE", "1");
					if(webhookParamVsDataType.has(key)) {
						// For XML the data type and time format maps are keyed by the key prefixed
						// with the response tree head, and for JSON by the path itself.
						String timePath = authJSON.getString("messageType").equalsIgnoreCase("XML") ? (XML_RESPONSE_TREE_HEAD + "." + key) : path;
						// Used when no format is given for this path.
						String timeFormat = "dd/MM/yyyy HH:mm";
						if(webhookParamVsDataType.has(key + "_timeFormat")) {	// No I18N
							JSONObject pathVsTimeFormat = webhookParamVsDataType.getJSONObject(key + "_timeFormat"); // No I18N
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
								customDetails.put("DATA_TYPE", "3")
								.put(timePath + "_timeFormat", timeFormat); // No I18N
							}
						}
					}
					Criteria criWithDataType = criWithPath.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "CUSTOM_DETAILS"), customDetails.toString(), 0,true));
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", criWithDataType);
					// No row matches path plus the exact custom details, so the stored entry is
					// new or its type or format changed and must be written.
					if(dataObject.isEmpty()){
						Criteria criWithKey = criWithWebhook.and(criWithPath);
						DataObject dObjKey = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", criWithKey);
						SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams")); // No I18N
						sq.addSelectColumn(Column.getColumn(null, "*").count());	// No I18N
						sq.setCriteria(criWithKey);
						int count = DBUtil.getCount(sq);
						// An in-place update happens only when exactly one row matches and the key
						// has one path. A key that now has several paths, or several stored rows,
						// gets a new row instead.
						if( dObjKey!=null && count==1  && pathArr.length()==1 ){
							Row row = dObjKey.getRow("ADSMExternalAppResponseParams"); // No I18N
							row.set("PARAM_PATH",path);
							row.set("CUSTOM_DETAILS", customDetails.toString());
							dObjKey.updateRow(row);
							CommonUtil.getPersistence().update(dObjKey);

							Criteria criWithInst = new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "APP_INSTANCE_ID"), appInstanceId, 0);
							Criteria cri = criWithInst.and(new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "KEY"), key, 0));
							DataObject obj = CommonUtil.getPersistence().get("ADSMExternalAppColumnNameVsPath", cri);
							if(obj != null && !obj.isEmpty()){
								Row r = obj.getFirstRow("ADSMExternalAppColumnNameVsPath");
								r.set("PATH", path);
								obj.updateRow(r);
								CommonUtil.getPersistence().update(obj);
							}

							Criteria criForParamTable = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
							criForParamTable = criForParamTable.and(new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_FIELD_NAME"), key, 0,true));
							DataObject dObjParam = CommonUtil.getPersistence().get("ADSMExternalAppColumnDetails", criForParamTable);
							if(dObjParam != null && !dObjParam.isEmpty()){
								Row row1 = dObjParam.getFirstRow("ADSMExternalAppColumnDetails");  //No I18N
								row1.set("DATA_TYPE", customDetails.getString("DATA_TYPE"));
								row1.set("CUSTOM_DETAILS", customDetails.toString());
								dObjParam.updateRow(row1);
								CommonUtil.getPersistence().update(dObjParam); 
							}
						}// Otherwise add a new response param row for this path.
						else{
							DataObject dObject = CommonUtil.getPersistence().constructDataObject();
							Row newRow = new Row("ADSMExternalAppResponseParams");
							newRow.set("APP_INSTANCE_ID", appInstanceId);
							newRow.set("PARAM_PATH", path);
							newRow.set("PARAM_NAME", key);
							newRow.set("PARAM_DB_COLUMN_NAME", key);

							newRow.set("WEBHOOK_ID", webhookId);
							// A path that starts with "/" is stored as an XML response, and any
							// other path as JSON.
							newRow.set("RESPONSE_TYPE",pathArr.getString(i).startsWith("/") ? "XML":"JSON" );
							newRow.set("RESPONSE_CODE", 200);

							newRow.set("CUSTOM_DETAILS", customDetails.toString());
							dObject.addRow(newRow);
							CommonUtil.getPersistence().add(dObject);
							//ADD KEY TO DB COLUMN IF KEY NOT PRESENT

							Criteria criForParamTable = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
							criForParamTable = criForParamTable.and(new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_FIELD_NAME"), key, 0,true));
							DataObject dObjParam = CommonUtil.getPersistence().get("ADSMExternalAppColumnDetails", criForParamTable);

							// A column detail row is only created when none exists for this key.
							// It defaults to text of length 250.
							if(dObjParam.isEmpty()){
								Row newRow1 = new Row("ADSMExternalAppColumnDetails");
								newRow1.set("APP_INSTANCE_ID", appInstanceId);
								newRow1.set("APP_FIELD_NAME", key);
								newRow1.set("DISPLAY_FORMAT", key);
								newRow1.set("DATA_TYPE", "1");
								newRow1.set("LENGTH", 250);
								newRow1.set("ISNULLABLE", true);
								newRow1.set("ISPRIMARY", false);
								dObjParam.addRow(newRow1);
								CommonUtil.getPersistence().add(dObjParam);
							}
						}
					}
				} catch(Exception e){
					// The first failing path stops the whole loop. Rows written for earlier paths
					// are kept.
					sIMFLogger.log(Level.SEVERE,"Exception occured while checking endpoint details before updating for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
					sIMFLogger.log(Level.INFO,"Endpoint " + webhookId + " cannot be updated");
					e.printStackTrace();
					res.put("status", "error");
					res.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_update_failed"));
					return res;
				}
			}
		}
		// Column records are added for all keys only after every path has been handled without
		// error.
		addColumnRecords(childObj, appInstanceId);
		//Removing keys and old paths that are not available in the new key vs path mapping.
		keys = oldChildObj.keys();
		path = "";
		while(keys.hasNext()){
			String key = (String)keys.next();
			oldPathArr = (JSONArray) oldChildObj.get(key);
			try{
				if(!childObj.has(key)){
					// Every row of the table is loaded, and only those matching the webhook and
					// column name are deleted before the whole object is written back.
					DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", (Criteria)null);
					Criteria criWithWebhook = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0);
					Criteria criWithKey = criWithWebhook.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_DB_COLUMN_NAME"), key, 0));
					dObj.deleteRows("ADSMExternalAppResponseParams", criWithKey);
					CommonUtil.getPersistence().update(dObj);
				} else{
					JSONArray newPathArr = (JSONArray) childObj.get(key);
					for(i=0; i < oldPathArr.length(); i++){
						flag = 0;
						for(int j=0; j < newPathArr.length(); j++){
							if(((String) newPathArr.get(j)).equalsIgnoreCase((String)oldPathArr.get(i))){
								flag = 1;
								break;
							}
						}
						// This old path is no longer in the new list, so its response param row
						// and its column-to-path row are both removed.
						if(flag == 0){
							DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", (Criteria)null);
							Criteria criWithWebhook = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0);
							path = (String)oldPathArr.get(i);
							Criteria criWithKey = criWithWebhook.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_PATH"), path, 0));
							dObj.deleteRows("ADSMExternalAppResponseParams", criWithKey);
							CommonUtil.getPersistence().update(dObj);
							DataObject dObj1 = CommonUtil.getPersistence().get("ADSMExternalAppColumnNameVsPath", (Criteria)null);
							Criteria criWithIns = new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "APP_INSTANCE_ID"), appInstanceId, 0);
							Criteria criWithPath = criWithIns.and(new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "PATH"), oldPathArr.get(i), 0));
							dObj1.deleteRows("ADSMExternalAppColumnNameVsPath", criWithPath);
							CommonUtil.getPersistence().update(dObj1);
						}
					}
				}
			} catch(Exception e){
				sIMFLogger.log(Level.SEVERE,"Exception occured while checking endpoint details before updating for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
				sIMFLogger.log(Level.INFO,"Endpoint " + webhookId + " cannot be updated");
				e.printStackTrace();
				res.put("status", "error");
				res.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_update_failed"));
				return res;
			}
		}
		res.put("status", "success");
		return res;
	}

	/**
	 * This method is responsible for retrieving the application instance id of a webhook from the database.
	 * 
	 * @param webhookId for which the application instance id should be found.
	 */
	public static Long getAppInstanceIdForWebhook(Long webhookId){
		// Returns -1 when the lookup fails. An exception, such as a missing webhook row, is logged
		// and swallowed rather than thrown.
		Long appInstanceId = -1L;
		try{
			Criteria cri = new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_ID"), webhookId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMWebHooks", cri);
			Row r = dataObject.getFirstRow("ADSMWebHooks");
			Long appid = (Long)r.get("APP_ID");

			Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_ID"), appid, 0);
			DataObject dataObject2 = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri2);
			if(dataObject2 != null){
				Row r2 = dataObject2.getFirstRow("ADSMExternalAppDetails");
				appInstanceId = (Long)r2.get("APP_INSTANCE_ID");
			}
		}catch(Exception e){
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting app instance id for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return appInstanceId;
	}

	/**
	 * This method is responsible for retrieving the application id for a application instance from the database.
	 * 
	 * @param appInstanceId for which the application id should be found.
	 */
	public static Long getAppIdForAppInstanceId(Long appInstanceId){
		// Returns -1 when no details row exists or the lookup throws.
		Long appId = -1L;
		try{
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri);
			if(dataObject != null && !dataObject.isEmpty()){
				Row r = dataObject.getFirstRow("ADSMExternalAppDetails");
				appId = (Long)r.get("APP_ID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return appId;
	}

	/**
	 * This method is responsible for getting the key vs path json for the configured webhook id from the database.
	 *
	 * @param webhookId for which the key vs path json should be got.
	 * 
	 * @return the json which contains all the configured keys vs path mappings for the webhook id.
	 */

	public static JSONObject getKeyVsPathJSON(Long webhookId){
		// Maps each parameter name to a JSON array of its stored paths. A name stored with several
		// paths collects them all in row order, e.g. two rows for "id" give
		// {"id":["a.id","b.id"]}. An error gives whatever was gathered so far.
		JSONObject obj = new JSONObject();
		try{
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if(dataObject != null && !dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMExternalAppResponseParams");
				while(it.hasNext()){
					Row row = (Row)it.next();
					String key = (String)row.get("PARAM_NAME");
					String path = (String)row.get("PARAM_PATH");
					if(obj.has(key)){
						JSONArray arr = (JSONArray) obj.get(key);
						arr.put(path);
						obj.put(key, arr);
					}else{
						JSONArray arr = new JSONArray();
						arr.put(path);
						obj.put(key, arr);
					}
				}
			}
		} catch(Exception e){
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting key vs path json for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return obj;
	}

}
