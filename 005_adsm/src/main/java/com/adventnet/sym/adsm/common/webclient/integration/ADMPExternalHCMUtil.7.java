package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADMPExternalHCMUtil {
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * Builds one primary-attribute entry per distinct DB column for the config. Empty array when
     * nothing matches or any step fails.
     */
    public static JSONArray getPrimaryAttrWithDBColumn(int configId)
    {
		JSONArray primaryAttribArray = new JSONArray();
        try
        {
           	SelectQuery query = new SelectQueryImpl(new Table("ADSMExternalAppConfMatchingAttrDetails"));
           	query.addSelectColumn(new Column(null, "*"));
			query.addJoin(new Join(new Table("ADSMExternalAppConfMatchingAttrDetails"), new Table("ADSMExternalAppResponseParams"), 
							   new String[]{"PRIMARY_ATTR_ID"},new String[]{"PARAM_ID"}, 1));
            query.addJoin(new Join(new Table("ADSMExternalAppResponseParams"), new Table("ADSMExternalAppColumnNameVsPath"), 
			                   new String[]{"APP_INSTANCE_ID"},new String[]{"APP_INSTANCE_ID"}, 1));
			// Comparator 0 is equality, so only attributes of this config are read.
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configId, 0);
            query.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(dataObject != null && !dataObject.isEmpty())
            {
				ArrayList uniqueDbCols = new ArrayList();
				Iterator it = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");
				while(it.hasNext())
				{
					JSONObject obj = null;
					Row row = (Row)it.next();
					Long paramId = (Long)row.get("PRIMARY_ATTR_ID");
					String displayFormat = (String)row.get("PRIMARY_ATTR_NAME");
					criteria = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"), paramId, 0);
					// Assumes every matching attribute has a response param row and every path has
					// a column row; a missing one gives null and the outer catch returns the rows
					// built so far.
					Row responseParamRow = dataObject.getRow("ADSMExternalAppResponseParams", criteria);
					String paramPath = (String)responseParamRow.get("PARAM_PATH");
					// The trailing true makes the PATH match case sensitive.
					criteria = new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "PATH"), paramPath, 0, true);
					Row columnNameVsPathRow = dataObject.getRow("ADSMExternalAppColumnNameVsPath", criteria);
					String dbColumn = (String)columnNameVsPathRow.get("COLUMN_NAME");

					// Only the first attribute row for each DB column is kept, so a later row with
					// a different param id but the same column adds nothing.
					if(uniqueDbCols.contains(dbColumn)) {
						continue;
					} else {
						uniqueDbCols.add(dbColumn);
					}
				
					obj = new JSONObject();
					obj.put("PARAM_ID", paramId);
					obj.put("DATA_TYPE", 1);
					obj.put("IS_PRIMARY", true);
					obj.put("DISPLAY_FORMAT", displayFormat);
					obj.put("DB_COLUMN", dbColumn);

					primaryAttribArray.put(obj);
				}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
		return primaryAttribArray;
	}

	/**
	 * Collects the DB column names of the webhook's naming-format mappings that refer to its own
	 * response params. A HashSet drops duplicates, so order is not kept.
	 */
	public static ArrayList getConfiguredAttr(Long webhookId)
	{
		HashSet<String> attrList = new HashSet<>();

		try
		{
			// attrList is passed in, so getConfigIds may already add entries before the query
			// below.
			ArrayList confIds = getConfigIds(webhookId, attrList);

			// Comparator 8 matches any of the config ids. Comparator 1 on the next line excludes
			// NamingFormat rows.
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","CONFIG_ID"),confIds.toArray(),8);
			Criteria cri4 = cri.and(new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","IS_MATCHING_ATTRIB"),"NamingFormat", 1));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigAttrMapping", cri4);
			Iterator it = dataObject.getRows("ADSMExternalAppConfigAttrMapping");
			
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				Long paramId = (Long)r.get("PARAM_ID");

				Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalAppResponseParams","PARAM_ID"), paramId, 0);
				cri2 = cri2.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams","WEBHOOK_ID"), webhookId, 0));

				DataObject dataObject2 = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri2);

				// Only params that belong to this webhook count; a mapping pointing at another
				// webhook's param is ignored.
				if(!dataObject2.isEmpty())
				{
					attrList.add((String)r.get("PARAM_DB_COLUMN_NAME"));
				}
			}
		}
		catch(DataAccessException e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting configured attribute list for the webhookId: " + webhookId + ". Error message: " +  e.getMessage());
			e.printStackTrace();
		}

		return new ArrayList <String> (attrList);
	}

	/**
	 * Maps each APP_FIELD_NAME to its column properties. A row that fails JSON building is logged
	 * and skipped, and the rest still load.
	 */
	public static JSONObject getColumnsPropertiesList(Long appInstanceId)
	{
		JSONObject upColumns = new JSONObject();
		try
		{
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_INSTANCE_ID"), appInstanceId,0);

			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppColumnDetails", cri);
			Iterator it = dataObject.getRows("ADSMExternalAppColumnDetails");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				JSONObject props = new JSONObject();

				try {
					props.put("DB_COLUMN", (String)r.get("APP_FIELD_NAME"));
					props.put("DATA_TYPE", 1);
					props.put("LENGTH", (Integer) r.get("LENGTH"));
					// A null ISNULLABLE throws NullPointerException here, which neither handler
					// catches.
					props.put("ISNULLABLE", ((Boolean) r.get("ISNULLABLE")).booleanValue());
					upColumns.put((String) r.get("APP_FIELD_NAME"), props);
				} catch (JSONException e) {
					sIMFLogger.log(Level.SEVERE, "Exception occured while getting columns properties list for the appInstanceId: " + appInstanceId + ". Error message: " +  e.getMessage());
					e.printStackTrace();
				}
			}
		}
		catch(DataAccessException e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting columns properties list for the appInstanceId: " + appInstanceId + ". Error message: " +  e.getMessage());
			e.printStackTrace();
		}
		return upColumns;
	}

	/**
	 * Returns param id (as a string) to type name: "date", "integer" or "char", or "1" when there
	 * are no custom details.
	 */
	public static JSONObject getColumnNameVsTypeMapping(int configId)
	{
		JSONObject upColumnsMap = new JSONObject();
        try
        {	
			ArrayList <Long> paramIds = new ArrayList <>();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalAppConfigAttrMapping"));

            query.addJoin(new Join("ADSMExternalAppConfigAttrMapping","ADSMExternalAppResponseParams",new String[]{"PARAM_ID"}, new String[]{"PARAM_ID"},1));
            query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "CONFIG_ID"),configId,0));

            query.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"));
            query.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"));
            query.addSelectColumn(Column.getColumn("ADSMExternalAppResponseParams", "CUSTOM_DETAILS"));
            query.addSelectColumn(Column.getColumn("ADSMExternalAppConfigAttrMapping", "PARAM_ID"));
            query.addSelectColumn(Column.getColumn("ADSMExternalAppConfigAttrMapping", "CONFIG_ID"));
            query.addSelectColumn(Column.getColumn("ADSMExternalAppConfigAttrMapping", "LDAP_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMExternalAppConfigAttrMapping", "IS_MATCHING_ATTRIB"));

            DataObject dataObject = CommonUtil.getPersistence().get(query);

			Iterator it = dataObject.getRows("ADSMExternalAppResponseParams");
				
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long paramId = (Long) row.get("PARAM_ID");

				String dataType = "1";
				if(row.get("CUSTOM_DETAILS") != null) {
					String customDetailsStr = (String)row.get("CUSTOM_DETAILS");
					// A CUSTOM_DETAILS value that is not valid JSON throws JSONException, which
					// the DataAccessException handler below does not catch.
					JSONObject customDetails = new JSONObject(customDetailsStr);
					if(customDetails.has("DATA_TYPE"))
					{
						dataType = customDetails.getString("DATA_TYPE");
					}

					// This switch runs only when CUSTOM_DETAILS is present, so a row without it
					// keeps the raw "1". A row with custom details but no DATA_TYPE key still
					// reaches this switch with "1" and becomes "char".
					switch(dataType) 
					{
						case "3":
							dataType = "date";
							break;
						
						case "2":
							dataType = "integer";
							break;

						default:
							dataType = "char";
					}
				}

				// The contains check skips repeats; add on an ArrayList always returns true, so
				// the second test never skips. Only the first row seen for a param id sets its
				// type.
				if (paramIds.contains(paramId) || !paramIds.add(paramId)) {
					continue;
				} else {
					upColumnsMap.put(String.valueOf(paramId), dataType);
				}
			}

			// Naming format mappings get shifted keys when their param id is already mapped above
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "IS_MATCHING_ATTRIB"), "NamingFormat", 0);
			it = dataObject.getRows("ADSMExternalAppConfigAttrMapping", cri);
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				Long paramId = (Long) row.get("PARAM_ID");

				// The mapping's format text decides the type: text starting with "convert" is
				// typed as date, anything else as char.
				String formatValue = getParamPathForMapping(paramId, true);

				if (formatValue.startsWith("convert")) {
					// Each key is a param id, except when that id was already mapped in the first
					// loop: then the key is the id plus 999 (param 12 becomes "1011"), so both
					// entries survive. A real param id equal to that sum would be overwritten.
					upColumnsMap.put(String.valueOf(paramIds.contains(paramId) ? paramId + 999 : paramId), "date");
				} else {
					upColumnsMap.put(String.valueOf(paramIds.contains(paramId) ? paramId + 999 : paramId), "char");
				}
			}
        }
        catch(DataAccessException e)
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting column name vs type mapping for the configId: " + configId + ". Error message: " +  e.getMessage());
            e.printStackTrace();
        }
        return upColumnsMap;
	}

	/**
	 * Loads existing aliases into authJSON before the update, so the delete and re-add below
	 * writes them back unchanged.
	 */
	public static JSONObject updateEndpointConfs(JSONObject authJSON, AdventNetResourceBundle rb)
    {
		Long webhookId = Long.parseLong(String.valueOf(authJSON.get("webhookId")));
		DataObject dObjOfOldAliasDetails = null;
		authJSON = updateAuthHeader(authJSON);

		// The update runs only when this check reports success; otherwise its result is returned
		// as is.
		JSONObject res = checkParamsdetailsForUpdate(authJSON, rb);

		//For Alias
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseAliasDetails","WEBHOOK_ID"), webhookId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseAliasDetails", cri);
			JSONArray aliasArr;
			if(dataObject != null && !dataObject.isEmpty()) {
				aliasArr = new JSONArray();
				Iterator it = dataObject.getRows("ADSMExternalAppResponseAliasDetails");
				while(it.hasNext())
				{
					JSONObject obj1 = new JSONObject();
					Row r = (Row)it.next();
					obj1.put("path", (String)r.get("ALIAS_PATH"));
					obj1.put("pathWithoutKey", (String)r.get("ALIAS_PATH_WITHOUT_KEY"));
					obj1.put("aliasName", (String)r.get("ALIAS_NAME"));
					aliasArr.put(obj1);
				}
				authJSON.put("aliasObj", aliasArr);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if (((String) res.get("status")).equalsIgnoreCase("success")) {
			//update the webhook details
            try
            {
            	Criteria criWithWebhook = new Criteria(Column.getColumn("ADSMWebhooks","WEBHOOK_ID"), webhookId,0);
            	DataObject dObj = CommonUtil.getPersistence().get("ADSMWebhooks", criWithWebhook);

            	Row newRow1 = dObj.getRow("ADSMWebhooks");
            	newRow1.set("URL", authJSON.getString("endpointUrl"));
				newRow1.set("Method", authJSON.getString("method"));
            	newRow1.set("MESSAGE_TYPE", authJSON.getString("messageType"));
				newRow1.set("MESSAGE", authJSON.getString("messageBody"));
				newRow1.set("WEBHOOK_NAME", authJSON.getString("endpointName"));
				newRow1.set("WEBHOOK_TYPE", authJSON.getInt("webhookType"));
				// has() tests "timeout" but getLong reads "timeOut". Without "timeout" the default
				// of 40000 is used.
				newRow1.set("TIME_OUT", authJSON.has("timeout") ? authJSON.getLong("timeOut") : 40000L);

				// Only webhook type 1 keeps a dependent endpoint; any other type clears it.
				if(authJSON.getInt("webhookType") == 1){
					newRow1.set("DEPENDING_WEBHOOK_ID", Long.valueOf(authJSON.getLong("dependentEndpoint")));
				}else{
					newRow1.set("DEPENDING_WEBHOOK_ID", null);
				}

            	dObj.updateRow(newRow1);

            	CommonUtil.getPersistence().update(dObj);

            	//removing the previous header, parameter and repeat criteria rows of this webhook
            	DataObject dObj2 = CommonUtil.getPersistence().get("adsmwebhookheaderdetails",(Criteria)null);
            	Criteria cri2 = new Criteria(Column.getColumn("adsmwebhookheaderdetails","WEBHOOK_ID"), webhookId, 0);
            	dObj2.deleteRows("adsmwebhookheaderdetails", cri2);
            	CommonUtil.getPersistence().update(dObj2);

            	DataObject dObj3 = CommonUtil.getPersistence().get("ADSMWebhookParamDetails",(Criteria)null);
            	Criteria cri3 = new Criteria(Column.getColumn("ADSMWebhookParamDetails","WEBHOOK_ID"), webhookId, 0);
            	dObj3.deleteRows("ADSMWebhookParamDetails", cri3);
            	CommonUtil.getPersistence().update(dObj3);

            	DataObject dObj4 = CommonUtil.getPersistence().get("ADSMExternalAppEndpointRepeatCriteria",(Criteria)null);
            	Criteria cri4 = new Criteria(Column.getColumn("ADSMExternalAppEndpointRepeatCriteria","WEBHOOK_ID"), webhookId, 0);
            	dObj4.deleteRows("ADSMExternalAppEndpointRepeatCriteria", cri4);
            	CommonUtil.getPersistence().update(dObj4);

				// New header, param and alias rows collect in this one object and are written
				// together by the add near the end.
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

				//-------------------- For Alias (ADSMExternalAppResponseAliasDetails)-------------------------------------
            	if(authJSON.has("aliasObj")) {
					DataObject dObj1 = CommonUtil.getPersistence().get("ADSMExternalAppResponseAliasDetails",(Criteria)null);
                	Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppResponseAliasDetails","WEBHOOK_ID"), webhookId, 0);
                	dObj1.deleteRows("ADSMExternalAppResponseAliasDetails", cri1);
                	CommonUtil.getPersistence().update(dObj1);

					JSONArray aliasArr = (JSONArray)authJSON.get("aliasObj");
					for(int i = 0; i < aliasArr.length(); i++) {
						JSONObject obj1 = aliasArr.getJSONObject(i);
						Row newRow3 = new Row("ADSMExternalAppResponseAliasDetails");
						newRow3.set("ALIAS_PATH", obj1.getString("path"));
						newRow3.set("ALIAS_PATH_WITHOUT_KEY", obj1.getString("pathWithoutKey"));
						newRow3.set("ALIAS_NAME", obj1.getString("aliasName"));
						newRow3.set("WEBHOOK_ID", webhookId);
						dataObject.addRow(newRow3);
					}
				}

				// The repeat criteria rows were deleted above, so without this flag the webhook
				// ends up with none.
				if((boolean)authJSON.get("isRepeatCall")) {
					saveEndpointRepeatCallCriteria(webhookId, authJSON);
				}

				//-------------------- For headers (for the table name adsmwebhookheaderdetails)---------------------------
				JSONArray headers = (JSONArray) authJSON.get("header");

				for(int i = 0; i < headers.length(); i++){
					JSONObject header = headers.getJSONObject(i);
					
					String type = header.getString("key");

					String value = header.getString("value");

					Row newRow3 = new Row("adsmwebhookheaderdetails");

					newRow3.set("HEADER_KEY", type);
					newRow3.set("HEADER_VALUE", value);
					newRow3.set("WEBHOOK_ID", webhookId);

					dataObject.addRow(newRow3);
				}

				//-------------------- For parameterDetails (for the table name adsmwebhookparamdetails)---------------------------
				JSONArray parameters = (JSONArray) authJSON.get("parameter");

				for(int i = 0; i < parameters.length(); i++){
					JSONObject parameter = parameters.getJSONObject(i);
					
					String name = parameter.getString("key");
					String value = parameter.getString("value");

					Row paramRow = new Row("ADSMWebhookParamDetails");

					paramRow.set("PARAM_NAME", name);
					paramRow.set("PARAM_VALUE", value);
					paramRow.set("WEBHOOK_ID", webhookId);

					dataObject.addRow(paramRow);
				}

				//-------------------- For message Body Parameters (for the table name adsmwebhookparamdetails)---------------------------
				JSONArray messageBodyParameters = (JSONArray) authJSON.get("messageBodyParameters");

				for(int i = 0; i < messageBodyParameters.length(); i++){
					JSONObject msgBodyParameter = messageBodyParameters.getJSONObject(i);
					
					String name = msgBodyParameter.getString("key");
					String value = msgBodyParameter.getString("value");

					Row paramRow = new Row("ADSMWebhookParamDetails");

					paramRow.set("PARAM_NAME", name);
					paramRow.set("PARAM_VALUE", value);
					paramRow.set("WEBHOOK_ID", webhookId);

					dataObject.addRow(paramRow);
				}

				Long appInstanceId = getAppInstanceIdForWebhook(webhookId);
				Long appId = getAppIdForAppInstanceId(appInstanceId);
				// Clearing help content happens before the add, so a failed add still leaves it
				// cleared.
				removeHelpContentForAppId(appId);

				CommonUtil.getPersistence().add(dataObject);

				res.put("status", "success");
				res.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_update_success"));

				sIMFLogger.log(Level.INFO, "Endpoint updated successfully. webhook id: " + webhookId);
            }
            catch (DataAccessException e) 
            {
				sIMFLogger.log(Level.SEVERE, "DataAccessException occured while updating endpoint configuration for the webhookId: " + webhookId + ". Error message: " +  e.getMessage());
            	e.printStackTrace();
				res.put("status", "error");
				res.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_update_failed"));
            }
            catch (Exception e)
            {
				sIMFLogger.log(Level.SEVERE, "Exception occured while updating endpoint configuration for the webhookId: " + webhookId + ". Error message: " +  e.getMessage());
            	e.printStackTrace();
            }
		}

		return res;
	}

	/**
	 * Blanks the app's HELP_DIV_CONTENT and writes only when the content is not already empty. A
	 * missing app row throws NullPointerException, which the catch logs.
	 */
	public static void removeHelpContentForAppId(Long appId)
	{
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps", "APP_ID"), appId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", criteria);
			Row firstRow = dataObject.getFirstRow("ADSMExternalApps");
			String content = (String) firstRow.get("HELP_DIV_CONTENT");
			if(content != null && !content.isEmpty()) {
				firstRow.set("HELP_DIV_CONTENT", "");
				dataObject.updateRow(firstRow);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
