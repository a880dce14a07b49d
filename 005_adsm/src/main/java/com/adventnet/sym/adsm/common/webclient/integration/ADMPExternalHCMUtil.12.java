package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.ADMPConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPExternalHCMUtil {

	/**
	 * Returns true as soon as any of the %fx., %act. or %env. prefixes appears anywhere in the
	 * string. A null argument throws.
	 */
	public static boolean containsAnyMacros(String namingFormatStr) {
		boolean isContains = false;

		List<String> inboundMacroPrefixes = Arrays.asList("%fx.", "%act.", "%env.");

		for (String prefix : inboundMacroPrefixes) {
			if (namingFormatStr.contains(prefix)) {
				return true;
			}
		}

		return isContains;
	}

	public static boolean checkSaved(Long appInstanceId) {
		DataObject dataObject;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("ADSMExternalAppDetails"));			
			Join join = new Join(new Table("ADSMExternalAppDetails"), new Table("ADSMWebHooks"), new String[] { "APP_ID" },
					new String[] { "APP_ID" }, 1);
			Join join2 = new Join(new Table("ADSMWebHooks"), new Table("ADSMExternalAppResponseParams"),
					new String[] { "WEBHOOK_ID" }, new String[] { "WEBHOOK_ID" }, 1);
			sq.addSelectColumn(new Column(null, "*"));
			sq.addJoin(join);
			sq.addJoin(join2);
			// Comparison 1 against null keeps only joined rows whose response-param WEBHOOK_ID is
			// set, so webhooks without saved params do not count.
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), null,
					1);
			cri = cri.and(new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_INSTANCE_ID"), appInstanceId, 0));
			cri = cri.and(new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_TYPE"),
					ADMPConstants.WEBHOOK_TYPE_AUTHORIZATION, 1));
			sq.setCriteria(cri);
			dataObject = CommonUtil.getPersistence().get(sq);
			if (!dataObject.isEmpty()) {
				return true;
			}
			return false;

		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Returns an empty object when the instance has no stored header or the lookup fails. Only the
	 * first row is used if several exist.
	 */
	public static JSONObject authHeader(Long appInstanceId) {
		JSONObject header = new JSONObject();
		try {
			Criteria cri = new Criteria(
					Column.getColumn("ADSMExternalAppAuthHeaderDetail", "APP_INSTANCE_ID"),
					appInstanceId, 0);
			DataObject dObj =CommonUtil.getPersistence().get("ADSMExternalAppAuthHeaderDetail", cri);
			
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("ADSMExternalAppAuthHeaderDetail");
				header.put("key", (String) row.get("HEADER_NAME"));
				header.put("value", (String) row.get("HEADER_VALUE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return header;

	}

	/**
	 * Replaces the first header entry and the first parameter entry marked isAuthHeader with the
	 * stored header for the app's instance. The stored entry is appended at the end, so its
	 * position in the array changes. "appid" must be a string holding a long, or parseLong and the
	 * cast throw out of this method.
	 */
	public static JSONObject updateAuthHeader(JSONObject authJSON) {
		JSONArray headers = (JSONArray) authJSON.get("header");
		JSONArray parameters = (JSONArray) authJSON.get("parameter");
		int removeIndex = -1;
		for (int i = 0; i < headers.length(); i++) {
			JSONObject header = headers.getJSONObject(i);
			if (header.has("isAuthHeader")) {
				removeIndex = i;
				break;
			}
		}
		int removeIndexpara = -1;
		for (int i = 0; i < parameters.length(); i++) {
			JSONObject para = parameters.getJSONObject(i);
			if (para.has("isAuthHeader")) {
				removeIndexpara = i;
				break;
			}
		}
		// The same stored header is added to both arrays when both carry a marked entry. If no
		// stored header exists, an empty object is appended in place of the removed one.
		if (removeIndex != -1) {
			headers.remove(removeIndex);
			Long appid = Long.parseLong((String) authJSON.get("appid"));
			Long appInstanceId = getAppInstanceIdForAppId(appid);
			JSONObject auth = new JSONObject();
			auth = authHeader(appInstanceId);
			headers.put(auth);
			authJSON.remove("header");
			authJSON.put("header", headers);
		}
		if (removeIndexpara != -1) {
			parameters.remove(removeIndexpara);
			Long appid = Long.parseLong((String) authJSON.get("appid"));
			Long appInstanceId = getAppInstanceIdForAppId(appid);
			JSONObject auth = new JSONObject();
			auth = authHeader(appInstanceId);
			parameters.put(auth);
			authJSON.remove("parameter");
			authJSON.put("parameter", parameters);
		}
		return authJSON;
	}
	
	/**
	 * checking for duplicate URL
	 * @param url
	 * @return
	 */
	public static Boolean isDuplicateURL(String url) {
		// Any URL match across all apps counts as a duplicate. A lookup failure reports not
		// duplicate.
		Boolean isDuplicate = false;
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMWebHooks",
					new Criteria(Column.getColumn("ADSMWebHooks", "URL"), url, 0));
			if (!dataObject.isEmpty()) {
				isDuplicate = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isDuplicate;
	}
	
	/**
	 * check If the Configuration name is already exists
	 * @param appInstanceID
	 * @param configName
	 * @return
	 */
	public static Boolean isDuplicateConfigName(Long appInstanceID, String configName) {
		// Names are unique per app instance only. A lookup failure reports not duplicate.
		Boolean isDuplicate = false;
		DataObject dataObject = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_NAME"), configName,
					0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "APP_INSTANCE_ID"), appInstanceID,
        	        0));
			dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations", crit);
			if (!dataObject.isEmpty()) {
				isDuplicate = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isDuplicate;
	}
	
	/**
	 * getting available webhook details based on app
	 * @param appID
	 * @return
	 */
	public static LinkedHashMap<Long, String> getAvailableWebhookDetails(Long appID){
		LinkedHashMap<Long, String> webhookIDVsURL = new LinkedHashMap<>();
		DataObject dataObject = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSMWebhooks"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMWebhooks", "URL"));
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("ADSMWebhooks", "APP_ID"), appID, 0));
			// The LinkedHashMap keeps the ascending WEBHOOK_ID order of the query.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"), true));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("ADSMWebhooks");
				while (itr.hasNext()) {
					Row webhookRow = (Row) itr.next();
					Long webhookID = (Long) webhookRow.get("WEBHOOK_ID");
					String url = (String) webhookRow.get("URL");
					webhookIDVsURL.put(webhookID, url);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return webhookIDVsURL;
	}
	
	/**
	 * getting customization details
	 * @param webhookID
	 * @param appInstanceID
	 * @return
	 */
	public static JSONObject getParamVsCustomDetails(Long webhookID, Long appInstanceID) {
		JSONObject paramVsCustomDetails = new JSONObject();
		DataObject dataObject = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSMExternalAppResponseParams"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "CUSTOM_DETAILS"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"),
					webhookID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"),
					appInstanceID, 0));
			selectQuery.setCriteria(criteria);
			// Sorting by PARAM_NAME fixes the key insertion order. CUSTOM_DETAILS must hold a JSON
			// object string; a null or malformed value aborts the loop, and only the params read
			// so far are returned.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_NAME"), true));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("ADSMExternalAppResponseParams");
				while (itr.hasNext()) {
					Row paramsRow = (Row) itr.next();
					String paramName = (String) paramsRow.get("PARAM_NAME");
					String customDetails = (String) paramsRow.get("CUSTOM_DETAILS");
					paramVsCustomDetails.put(paramName, new JSONObject(customDetails));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return paramVsCustomDetails;
	}
	
	/**
	 * getting all key column names
	 * @param webhookID
	 * @param appInstanceID
	 * @return
	 */
	public static ArrayList<String> getAllParamColumnNames(Long webhookID, Long appInstanceID) {
		ArrayList<String> columnNames = new ArrayList<>();
		DataObject dataObject = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSMExternalAppResponseParams"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_DB_COLUMN_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"),
					webhookID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"),
					appInstanceID, 0));
			selectQuery.setCriteria(criteria);
			// Sorted by PARAM_NAME, the same order getParamVsCustomDetails uses, so the column
			// list lines up with that method's keys.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_NAME"), true));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("ADSMExternalAppResponseParams");
				while (itr.hasNext()) {
					Row paramsRow = (Row) itr.next();
					String columnName = (String) paramsRow.get("PARAM_DB_COLUMN_NAME");
					columnNames.add(columnName);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return columnNames;
	}
	
	/**
	 * 
	 * getting the input configurations of the app instance
	 * @param appInstanceID
	 * @param appName
	 * @param rb
	 * @param isMgmtAutomationAuthorized
	 * @return
	 */
	public static JSONArray getInputConfigs(Long appInstanceID, String appName, AdventNetResourceBundle rb, Boolean isMgmtAutomationAuthorized) {
		JSONArray configs = new JSONArray();
    	try{
    		Criteria c = new Criteria(Column.getColumn("adsmexternalappconfigurations", "APP_INSTANCE_ID"), appInstanceID, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("adsmexternalappconfigurations",c );
			// The persistence get result is tested for null rather than emptiness; an empty result
			// simply yields no rows.
			if(dataObj != null){
				Iterator it = dataObj.getRows("adsmexternalappconfigurations");
				while(it.hasNext()){
					Row r = (Row)it.next();
					JSONObject config = new JSONObject();
					// CONFIG_ID is narrowed to Integer through its string form, so an id above
					// Integer.MAX_VALUE throws NumberFormatException. That exception is caught
					// below, and it stops building the remaining configs.
					Integer configId = Integer.parseInt(String.valueOf((Long) r.get("CONFIG_ID")));
					config.put("configId", (Long) r.get("CONFIG_ID"));
					config.put("configName", (String) r.get("CONFIG_NAME"));
					String configDesc = (String) r.get("CONFIG_DESCRIPTION");
					config.put("automationCategory", r.get("AUTOMATION_CATEGORY").toString());
					JSONObject automationDetails = getAutomationName(configId, appName,rb);
					config.put("automationDetails",automationDetails);
					// A history entry is added only for authorized callers and only when at least
					// one run is recorded. isMgmtAutomationAuthorized must not be null, or
					// unboxing throws.
					if(isMgmtAutomationAuthorized && ADMPExternalDSHistoryReportUtil.getHistoryCount(configId).intValue() > 0){
						JSONObject reportObj = new JSONObject();
						reportObj.put("VALUE","View history");
						reportObj.put("ACTION_NAME","showAutomtionExecutionReport");
						config.put("reportDetail",reportObj);
					}
					// Null or empty descriptions are shown as "-".
					if(configDesc == null || configDesc.equalsIgnoreCase("")){
						configDesc = "-";
					}
					config.put("configDesc", configDesc);
					configs.put(config);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return configs;
	}
	
	   
    /**
     *  get automation Name 
     */
    public static JSONObject getAutomationName(Integer configId, String configType, AdventNetResourceBundle rb){
        JSONObject automationObj = new JSONObject();
        try{
            String valueStr = "";
            JSONArray values = new JSONArray();
            Criteria crit = new Criteria(Column.getColumn("TpIntegrationScheduleMapping", "CONFIG_ID"), configId, 0);
			crit = crit.and(new Criteria(Column.getColumn("TpIntegrationScheduleMapping", "CONFIG_TYPE"), configType, 0));
			DataObject dob = CommonUtil.getPersistence().get("TpIntegrationScheduleMapping",crit);
            if(!dob.isEmpty()){
                Iterator it = dob.getRows("TpIntegrationScheduleMapping");
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    String automationName = ScheduledMgmtUtil.getAutomationName((Long)row.get("SCHEDULE_ID"));
                    JSONObject obj = new JSONObject();
				   	obj.put("automationName",automationName);
                    if(automationName!=null){
                         if(valueStr.isEmpty()){
                            valueStr = automationName;
                         } else{
                             valueStr = valueStr +", "+ automationName;
                         }
                         values.put(obj);
				   }
                }
            }
            
            // Joined names longer than 30 characters are cut to 30 and marked with "..." and
            // isMoreExists, so the full list is only available through values. For example, a
            // 42-character string becomes 30 characters plus "...".
            if(valueStr.length() > 30){
                valueStr = valueStr.substring(0, 30) + "...";
                automationObj.put("isMoreExists",true);
                
            }else {
                // The localized "no associated automations" text is used only when no mapped
                // schedule returned a name. Schedules whose name is null are left out of both
                // valueStr and values.
                if(valueStr.isEmpty()){
                    valueStr = rb.getString("admp.admin.ms_sql_server.no_associated_automations");
                }
                automationObj.put("isMoreExists",false);
            }
                
            automationObj.put("valueStr",valueStr);
            automationObj.put("values",values);
        } catch(Exception e){
            e.printStackTrace();
        }
        
        return automationObj;
    }
	
	/**
	 * getting URL by the give webhook ID
	 * @param webhookID
	 * @return
	 */
	public static String getWebhookURL(Long webhookID) {
		// Returns "" when the webhook is not found or the lookup fails.
		String url = "";
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMWebhooks",
					new Criteria(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"), webhookID, 0));
			if (!dataObject.isEmpty()) {
				Row csvRow = dataObject.getFirstRow("ADSMWebhooks");
				url = (String) csvRow.get("URL");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Updating Webhook URL by the give webhook ID
	 * @param webhookID
	 * @param url
	 */
	public static void updateWebhookURL(Long webhookID, String url) {
		// Failures are only logged; the caller is not told whether the row changed.
		try {
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSMWebhooks");
			Criteria criteria = new Criteria(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"), webhookID,
					0);
			updateQuery.setUpdateColumn("URL", url);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		
	/**
	 * getting cloumn mappings based on the configuratipon id
	 * 
	 * @param configID
	 * @return
	 */
	public static JSONArray getColumnMappings(Long configID) {
		JSONArray columnMappings = new JSONArray();
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "CONFIG_ID"), configID,
					0);
			Iterator it = CommonUtil.getPersistence().get("ADSMExternalAppConfigAttrMapping", crit)
					.getRows("ADSMExternalAppConfigAttrMapping");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				JSONObject mapObj = new JSONObject();
				String columnName = (String) row.get("PARAM_DB_COLUMN_NAME");
				Long paramId = (Long) row.get("PARAM_ID");
				// A mapping counts as custom only when IS_MATCHING_ATTRIB equals "NamingFormat",
				// ignoring case.
				if(row.get("IS_MATCHING_ATTRIB")!=null && ((String) row.get("IS_MATCHING_ATTRIB")).equalsIgnoreCase("NamingFormat")) {
					mapObj.put("isCustom", true);
				} else {
					mapObj.put("isCustom", false);
				}
				mapObj.put("paramId", paramId);
				mapObj.put("customHRColumnName", columnName);
				mapObj.put("ldapName", row.get("LDAP_NAME"));
				columnMappings.put(mapObj);  
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return columnMappings;
	}
	
	/**
	 * getting the matching attribute name based on the configuration id
	 * @param configID
	 * @return
	 */
	public static String getMatchingAttribute(Long configID) {
		String attributeName = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configID, 0);
			Iterator it = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", crit).getRows("ADSMExternalAppConfMatchingAttrDetails");
			while(it.hasNext()) {
				Row row = (Row) it.next();
				// If several rows exist, the last row read wins. The result is "" when there are
				// none.
				attributeName = (String) row.get("IS_MATCHING_ATTR_NAME");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return attributeName;
	}
	
	/**
	 * getting customization details
	 * @param paramId
	 * @return
	 */
	public static JSONObject getCustomDetails(Long paramId) {
		JSONObject customDetails = new JSONObject();
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams",
					new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"), 
					paramId, 0));
			// With no matching row, getFirstRow yields nothing usable; the error is caught and an
			// empty object is returned.
			Row detailsRow = dataObject.getFirstRow("ADSMExternalAppResponseParams");
			if(detailsRow.get("CUSTOM_DETAILS") != null) {
				customDetails = new JSONObject((String)detailsRow.get("CUSTOM_DETAILS"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return customDetails;
	}

	/**
	 * Returns the WebhookID of the first row associated with this configID
	 * 
	 * @param configID
	 * @return
	 */
	public static Long getWebhookID(int configID) {
		Long webhookId = 0L;
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails",
					new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails","CONFIG_ID"), configID, 0));
			Row configRow = dataObject.getFirstRow("ADSMExternalAppConfMatchingAttrDetails");
			webhookId = (Long) configRow.get("WEBHOOK_ID");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return webhookId;
	}

	public static ArrayList<Long> getWebhookIDs(int configID) {
		ArrayList<Long> webhookIds = new ArrayList<Long>();
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", new Criteria(
					Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configID, 0));
			Iterator it = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				webhookIds.add((Long) row.get("WEBHOOK_ID"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return webhookIds;
	}
	
	/**
	 * Walks pathParts recursively from index. Each part before the last becomes a node {"text":
	 * part, "children": [...]}, reused if a node with that text already exists at that level. The
	 * leaf adds paramName itself. For example, parts [a, b, c] with name p give [{text:a,
	 * children:[{text:b, children:[p]}]}]; the last part is never stored, only paramName is.
	 * pathParts must be non-empty.
	 */
	private static void insertIntoJsonArray(JSONArray parsedResponse, String[] pathParts, int index, String paramName) {
		String currentKey = pathParts[index];
		if(index == pathParts.length - 1)
		{
			parsedResponse.put(paramName);
		}
		else
		{
			JSONObject currentObject = findOrCreateObject(parsedResponse, currentKey);
			JSONArray childrenArray = currentObject.optJSONArray("children");
			if(childrenArray == null)
			{
				childrenArray = new JSONArray();
				currentObject.put("children", childrenArray);
			}
			insertIntoJsonArray(childrenArray, pathParts, index + 1, paramName);
		}
	}
	
	/**
	 * Returns the first object at this level whose "text" equals text; otherwise it appends a new
	 * one. Non-object entries, such as leaf names, are skipped.
	 */
	private static JSONObject findOrCreateObject(JSONArray parsedResponse, String text) {
		for(int i = 0; i < parsedResponse.length(); i++)
		{
			JSONObject jsonObject = parsedResponse.optJSONObject(i);
			if(jsonObject != null && text.equals(jsonObject.optString("text")))
			{
				return jsonObject;
			}
		}
		
		JSONObject newObject = new JSONObject();
		newObject.put("text", text);
		parsedResponse.put(newObject);
		return newObject;
	}
	
	public static String getResponseType(Long webhookId) {
		String responseType = "JSON";
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams",
					new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0));
			// Defaults to "JSON" when the first response-param row of the webhook has no type, or
			// when there are no rows.
			Row configRow = dataObject.getFirstRow("ADSMExternalAppResponseParams");
			String type = (String) configRow.get("RESPONSE_TYPE");
 			responseType = type==null ? responseType : type;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return responseType;
	}

}
