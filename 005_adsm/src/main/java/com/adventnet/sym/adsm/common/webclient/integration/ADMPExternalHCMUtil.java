package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.ADMPConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPExternalHCMUtil
{
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	public static String CONVERT_DATE = "convert(";
	public static String MATCH_REGEX =  "%matchregex(";
	static String pattern = "\\$(.*?)\\$";
	/**
	 * The pattern matches text between a pair of dollar signs non-greedily, so "$a$ $b$" yields
	 * "a" and "b" separately.
	 */
	static Pattern COMPILEDPATTERN = Pattern.compile(ADMPExternalHCMUtil.pattern);

	public static ArrayList EXTERNAL_SOURCES = new ArrayList(Arrays.asList("oracle", "mssql", "workday", "zPeople", "ultipro", "bambooHR"));
	static String lineSeparator;

	static {
		// If the line.separator property is unset, a fixed fallback is used.
		lineSeparator = System.getProperty("line.separator");
		if (lineSeparator == null) {
			lineSeparator = "\r012";
		}
	}

	/**
	 * Starts from the built-in names plus "integratedCSV" and adds each APP_TYPE '2' app name not
	 * already listed. If the query fails, only the built-in list is returned.
	 */
	public static ArrayList getExternalSources()
	{
		ArrayList EXTERNAL_SOURCES = new ArrayList(Arrays.asList("oracle","mssql","workday","zPeople","ultipro","bambooHR","integratedCSV"));
		try
		{
			Table table = new Table("ADSMExternalApps");
			Criteria cri = new Criteria(
					Column.getColumn("ADSMExternalApps","APP_TYPE"), Character.valueOf('2'), QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(cri);
			DataObject dataObject =
					CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMExternalApps");
				while (it.hasNext()) {
					Row row = (Row) it.next();	
					if (!EXTERNAL_SOURCES.contains((String)row.get("APP_NAME"))) {
						EXTERNAL_SOURCES.add((String)row.get("APP_NAME"));
					}	
				}
			}
		}
		catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured when setting external sources. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return EXTERNAL_SOURCES;
	}

	public static JSONArray getInboundWebhookMacros(Long appid, AdventNetResourceBundle rb) 
	{
		return getInboundWebhookMacros(appid, false, rb);

	}

	/**
	 * Collects the USER-scope webhook macros in the four categories allowed for inbound webhooks.
	 * Category membership is checked by localized display name, so the bundle passed here must
	 * match the one used to build the macros.
	 */
	public static JSONArray getInboundWebhookMacros(Long appid, boolean isCustomAuthWebhook, AdventNetResourceBundle rb) 
	{
		JSONArray inboundWebhookMacros = new JSONArray();
		JSONArray macroArray = WebhookHandler.getWebhookMacros("USER", false, rb);

		String[] inboundWebhookMacroCatagoriesArray = { rb.getString("admp.orchestration.webhook.macro.environment_variable")  ,
				rb.getString("admp.orchestration.webhook.macro.action_details"), 
				rb.getString("admp.orchestration.webhook.macro.function") ,
				rb.getString("admp.orchestration.webhook.macro.utility")};
		List<String> inboundWebhookMacroCatagoriesList = Arrays.asList(inboundWebhookMacroCatagoriesArray);					
		
		for(int i = 0; i < macroArray.length(); i++)
		{
			JSONObject macroObject = (JSONObject) macroArray.get(i);
			if( inboundWebhookMacroCatagoriesList.contains(macroObject.get("categoryName")) )
			{
				// The action details category drops the technician name macro, which does not
				// apply to inbound calls.
				if(macroObject.get("categoryName").equals(rb.getString("admp.orchestration.webhook.macro.action_details")))
				{
					JSONArray macroObjsArray = new JSONArray();
					 Iterator macrosItr = macroObject.getJSONArray("macros").iterator(); 
					 while(macrosItr.hasNext()){
						 JSONObject macroObj = (JSONObject)macrosItr.next();
						 if(!macroObj.getString("MACRO").equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.technician_name"))) {
							 macroObjsArray.put(macroObj);
						 }
					 }
					 macroObject.put("macros",macroObjsArray);
				}
				inboundWebhookMacros.put(macroObject);				
			}			
		}
		// Custom-auth callers omit the auth webhook's own macros, so that webhook cannot reference
		// itself.
		if(!isCustomAuthWebhook) {
		JSONObject authMacroObject = getAuthWebhookMacros(appid);
		// getAuthWebhookMacros returns an empty object when no type-2 webhook exists or the lookup
		// fails.
		if(!authMacroObject.isEmpty()) {
			inboundWebhookMacros.put(authMacroObject);				
		}
		}
		return inboundWebhookMacros;
	}
	

	/**
	 * Mutates configDetails in place, so the stored credential replaces whatever the client sent
	 * under the same key. Any failure, including a missing "header" or "parameter" array, is only
	 * printed.
	 */
	public static void updateCustomHRDetails(JSONObject configDetails) {
		try {
			Long webhookId = configDetails.getLong("webhookId");
			Long appInstanceId = getAppInstanceIdForWebhook(webhookId);
			JSONObject AuthenticatedObj = getHeaderData(appInstanceId,false);
			JSONArray headers = configDetails.getJSONArray("header");
			boolean authFound=false;
			for(Object headerObject : headers){
				JSONObject header = (JSONObject) headerObject;
				// Matching stops at the first header whose key matches the authentication key,
				// ignoring case, and its value is overwritten with the stored one.
				if(header.has("key") && header.getString("key").equalsIgnoreCase(AuthenticatedObj.getString("key"))) {
					header.put("value", AuthenticatedObj.get("value"));
					authFound=true;
					break;
				}
			}
			// Parameters are searched only when no header matched.
			if (!authFound) {
				JSONArray params = configDetails.getJSONArray("parameter");
				for (Object paramObject : params) {
					JSONObject paramObj = (JSONObject) paramObject;
					if(paramObj.has("key") && paramObj.getString("key").equalsIgnoreCase(AuthenticatedObj.getString("key"))) {
						// Parameters take HEADER_VALUE from the header data, while headers above
						// take "value".
						paramObj.put("value", AuthenticatedObj.get("HEADER_VALUE"));
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static Hashtable getCustomHRAccountDetails(JSONObject authJSON,AdventNetResourceBundle rb,boolean getMaskedValue)
	{
		return getCustomHRAccountDetails(authJSON,rb,getMaskedValue,false);
	}

	public static Hashtable getCustomHRAccountDetails(JSONObject authJSON,AdventNetResourceBundle rb,boolean getMaskedValue,boolean getCustomAuthWebhook)
	{
		Hashtable details = new Hashtable();
		// appid must arrive as a string. A numeric JSON value or a missing key throws here, before
		// the try block, so the exception reaches the caller.
		Long appid = Long.parseLong((String) authJSON.get("appid"));
		JSONArray inboundWebhookMacros =  getInboundWebhookMacros(appid,rb);
		// With the flag set to true, this set leaves out the auth webhook's own macro category.
		JSONArray authWebhookMacros =  getInboundWebhookMacros(appid,true,rb);
		JSONArray values = new JSONArray();
		Hashtable authWebhookDetails= new Hashtable();
		try {
			// When appid is -1 no webhook rows are read, but the macro sets and filter component
			// details are still returned.
			if(appid != -1){
				Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppDetails","APP_ID"), appid, QueryConstants.EQUAL);
				DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri1);
				// This assumes at least one ADSMExternalAppDetails row exists for the app. If none
				// does, the failure is caught below and the returned table lacks every key.
				Row rowForInstance = dObj.getFirstRow("ADSMExternalAppDetails");
				Long appInstanceId = (Long)rowForInstance.get("APP_INSTANCE_ID");
				Criteria criteria = new Criteria(Column.getColumn("ADSMWebHooks","APP_ID"), appid, QueryConstants.EQUAL);
				// WEBHOOK_TYPE 3 is always excluded. When getCustomAuthWebhook is set, only type 2
				// rows remain.
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMWebHooks","WEBHOOK_TYPE"), Integer.valueOf(3),QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMWebHooks","MODULE"), "AUTOMATION",QueryConstants.EQUAL));
				if(getCustomAuthWebhook) {
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMWebHooks","WEBHOOK_TYPE"), Integer.valueOf(2),QueryConstants.EQUAL));
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWebHooks"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(criteria);
				query.addSortColumn(new SortColumn("ADSMWebHooks", "WEBHOOK_ID", true));
				DataObject dataObject =  CommonUtil.getPersistence().get(query);
				if (dataObject != null) {
					Iterator it = dataObject.getRows("ADSMWebHooks");
					while(it.hasNext()) {
						Row webrow = (Row)it.next();
						Long webhookId = (Long)webrow.get("WEBHOOK_ID");
						Hashtable value = new Hashtable();
						String endpointUrl = (String)webrow.get("URL");
						String messageType = (String)webrow.get("MESSAGE_TYPE");
						value.put("endpointName",(String)webrow.get("WEBHOOK_NAME"));
						value.put("endpointUrl",(String)webrow.get("URL"));
						value.put("method",(String)webrow.get("Method"));
						value.put("messageType",(String)webrow.get("MESSAGE_TYPE"));
						value.put("messageBody",(String)webrow.get("MESSAGE"));
						value.put("timeOut",webrow.getLong("TIME_OUT"));
						value.put("webhookType",webrow.get("WEBHOOK_TYPE"));

						if(webrow.get("DEPENDING_WEBHOOK_ID")==null) {
							value.put("dependentEndpoint",-1L);
						}else {
							value.put("dependentEndpoint",webrow.get("DEPENDING_WEBHOOK_ID"));
						}
						// Form-encoded webhooks keep their parameters as a JSON array string in
						// MESSAGE. A null MESSAGE_TYPE throws here and aborts the whole listing.
						if(messageType.equalsIgnoreCase("x-www-form-urlencoded")) {
							value.put("formEncodedParams",new JSONArray((String)webrow.get("MESSAGE")));
						}

						else {	
							value.put("formEncodedParams",new JSONArray()); 
						}
						// The header data depends only on appInstanceId, yet it is fetched again
						// for each webhook row.
						JSONObject AuthenticatedObj = getHeaderData(appInstanceId,false);
						Criteria cri3 = new Criteria(Column.getColumn("adsmwebhookheaderdetails","WEBHOOK_ID"), webhookId, QueryConstants.EQUAL);
						DataObject headData = CommonUtil.getPersistence().get("adsmwebhookheaderdetails", cri3);
						JSONArray headers = new JSONArray();
						if(headData != null) {
							Iterator it1 = headData.getRows("adsmwebhookheaderdetails");
							while(it1.hasNext()) {
								JSONObject header = new JSONObject();
								Row head = (Row)it1.next();
								String key=(String)head.get("HEADER_KEY");
								String valueForKey=(String)head.get("HEADER_VALUE");
								header.put("NAME", key);
								header.put("VALUE", (String)head.get("HEADER_VALUE"));
								// Outside authorization webhooks, a header is treated as the
								// stored credential only when both its name and its value match
								// the app instance's header data, compared case-insensitively.
								// Other headers pass through unchanged.
								if(!webrow.get("WEBHOOK_TYPE").equals(ADMPConstants.WEBHOOK_TYPE_AUTHORIZATION) && AuthenticatedObj.has("key") && key.equalsIgnoreCase(AuthenticatedObj.getString("key")) && valueForKey.equalsIgnoreCase(AuthenticatedObj.getString("value"))) {
									// Values longer than ten characters keep their first and last
									// three characters around six asterisks, so a 12-character
									// token becomes "abc******xyz". Shorter values are replaced
									// with one asterisk per character, so their length still
									// shows.
									if(valueForKey.length() > 10) {
										valueForKey = valueForKey.substring(0,3) + "******" + valueForKey.substring(valueForKey.length() - 3);
									}else {
										String maskKey="";
										for(int i=0; i< valueForKey.length(); i++ ) { 
											maskKey+="*"; 
										} 
										valueForKey=maskKey;
									}
									header.put("maskedKey", valueForKey);
									header.put("isAuthHeader",true);
									// "maskedKey" and "isAuthHeader" are always set on a matching
									// header. "VALUE" holds the masked form only when
									// getMaskedValue is true; otherwise it keeps the stored value.
									if(getMaskedValue) {
										header.put("VALUE", valueForKey);
									}
								}

								headers.put(header);
							}
						}
						value.put("headers", headers);
						Criteria cri4 = new Criteria(Column.getColumn("ADSMWebhookParamDetails","WEBHOOK_ID"), webhookId, QueryConstants.EQUAL);
						DataObject paramData = CommonUtil.getPersistence().get("ADSMWebhookParamDetails", cri4);
						JSONArray parameters = new JSONArray();
						JSONArray paramList = new JSONArray();
						if(paramData != null) {
							Iterator it1 = paramData.getRows("ADSMWebhookParamDetails");
							while(it1.hasNext()) {
								JSONObject parameter= new JSONObject();
								Row param = (Row)it1.next();
								String key=(String)param.get("PARAM_NAME");
								// Parameters whose names start with "MBP__" are left out of both
								// the parameter list and paramList.
								if(key.startsWith("MBP__")) {
									continue;
								}
								// An empty parameter name is still added to "parameters" but not
								// to paramList.
								if(!key.isEmpty()) {
									paramList.put(key);
								}
								String valueForKey=(String)param.get("PARAM_VALUE");
								parameter.put("NAME", key);
								parameter.put("VALUE", (String)param.get("PARAM_VALUE"));
								// Unlike headers, parameters are checked against the credential
								// for every webhook type, including authorization webhooks.
								if(AuthenticatedObj.has("key") &&key.equalsIgnoreCase(AuthenticatedObj.getString("key")) && valueForKey.equalsIgnoreCase(AuthenticatedObj.getString("value"))) {
									if(valueForKey.length() > 10) {
										valueForKey = valueForKey.substring(0,3) + "******" + valueForKey.substring(valueForKey.length() - 3);
									}else {
										String maskKey="";
										for(int i=0; i< valueForKey.length(); i++ ) {
											maskKey+="*"; 
										} 
										valueForKey=maskKey;
									}
									parameter.put("maskedKey", valueForKey);
									parameter.put("isAuthHeader",true);
									if(getMaskedValue) {
										parameter.put("VALUE", valueForKey);
									}
								}								
								parameters.put(parameter);
							}
						}
						value.put("parameters", parameters);
						value.put("webhookId", webhookId);					
						value.put("paramList", paramList);
						value.put("messageBodyParameters", getMessageBodyParameters(webhookId));
						// Response-path settings are loaded only for XML message types. This check
						// is case-sensitive, unlike the form-encoded check above.
						if(value.get("messageType").equals("XML")) {
							value.put("configCsvJSON",getConfigCsvJsonArray(webhookId));
						}						
						else {
							value.put("configCsvJSON",new JSONArray());
						}
						JSONArray macros = new JSONArray();
						// getColumnDetails fills macros as a side effect, and webhookMacroObj
						// below relies on that. A webhook counts as tested once it has at least
						// one attribute column.
						JSONArray attribList = getColumnDetails(webhookId,macros);
						value.put("isWebhookTested",attribList.length() > 0);
						value.put("attributeList",attribList);
						JSONArray namingFormatList = getHCMNamingFormatDetails(appInstanceId);
						value.put("namingFormatList",namingFormatList);

						JSONObject filterObj = getExistingFilterConfs(webhookId);
						value.put("isRepeatCall", filterObj.get("isRepeatCall"));
						value.put("iteratorVal", filterObj.get("iteratorVal"));
						value.put("iteratorColName", filterObj.get("iteratorColName"));
						// The label is deliberately filled from the same iteratorColName value.
						value.put("iteratorColNameLabel", filterObj.get("iteratorColName"));
						value.put("paginationOption", String.valueOf(filterObj.get("paginationOption")));
						value.put("repeatColFieldType", filterObj.get("repeatColFieldType"));
						value.put("filters", filterObj.get("filters"));

						JSONObject macroCategory = new JSONObject();
						macroCategory.put("categoryId", webhookId);
						macroCategory.put("categoryName", value.get("endpointName"));
						macroCategory.put("categoryPrefix", webhookId);
						JSONArray columnArray = new JSONArray();
						JSONObject colObj = new JSONObject().put("columnName", "MACRO").put("columnDispName", "admp.orchestration.webhook.macro.macros").put("IS_SORT", false);
						columnArray.put(colObj);
						macroCategory.put("cols", columnArray);
						macroCategory.put("macros", macros);
						value.put("webhookMacroObj", macroCategory);
						value.put("webhookMacros",inboundWebhookMacros);
						// The last type-2 webhook in ascending WEBHOOK_ID order becomes
						// authWebhookDetails. It gets the custom-auth macro set in place of the
						// full inbound set, and it still appears in "details".
						if(((Integer)webrow.get("WEBHOOK_TYPE")).equals(2)) { 
							value.put("webhookMacros",authWebhookMacros);
							authWebhookDetails = value;
						}						

						values.put(value);
					}
				}
			}
			details.put("details", values);
			details.put("authWebhookMacros", authWebhookMacros);
			details.put("authWebhookDetails", authWebhookDetails);
			details.put("filterObj", getFilterComponentDetails(rb));
			details.put("inboundWebhookMacros", inboundWebhookMacros);
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting custom HR account details. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return details;
	}


	/**
	 * Builds a macro category from the first type-2 automation webhook of the app. The category
	 * prefix is "api." followed by the webhook id.
	 */
	public static JSONObject getAuthWebhookMacros(Long appid) {
		JSONArray macros = new JSONArray();
		JSONObject macroCategory = new JSONObject();
		JSONArray columnArray = new JSONArray();
		JSONObject colObj = new JSONObject();
		colObj.put("columnName", "MACRO");
		colObj.put("columnDispName", "admp.orchestration.webhook.macro.macros");
		colObj.put("IS_SORT", false);
		columnArray.put(colObj);
		try {
			Criteria criteria = new Criteria(Column.getColumn("adsmwebhooks","APP_ID"), appid, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("adsmwebhooks","MODULE"), "AUTOMATION",QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("adsmwebhooks","WEBHOOK_TYPE"), "2",QueryConstants.EQUAL));
			DataObject dataObject =  CommonUtil.getPersistence().get("adsmwebhooks", criteria);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row webrow = dataObject.getFirstRow("adsmwebhooks");
				long webhookId = (Long)webrow.get("WEBHOOK_ID");
				getColumnDetails(webhookId,macros);
				macroCategory.put("categoryId", webhookId);
				macroCategory.put("categoryName", webrow.get("WEBHOOK_NAME"));
				macroCategory.put("categoryPrefix","api."+webhookId);
				macroCategory.put("macros",macros); 
				macroCategory.put("cols",columnArray); 
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
		return macroCategory;
	}

	private static Object getConfigCsvJsonArray(Long webhookId) {

		JSONArray configCsvJsonArray = new JSONArray();
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams","WEBHOOK_ID"), webhookId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if(!dObj.isEmpty()) {
				Iterator it = dObj.getRows("ADSMExternalAppResponseParams");
				while(it.hasNext()) 
				{
					Row row = (Row)it.next();
					JSONObject obj = new JSONObject();
					obj.put("columnName", row.get("PARAM_NAME"));
					obj.put("xPath", row.get("PARAM_PATH"));
					// Rows read from the table are always marked as non-parameter, with
					// isParameter set to 0.
					obj.put("isParameter", 0);
					configCsvJsonArray.put(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configCsvJsonArray;
	}

	private static String XML_RESPONSE_TREE_HEAD = "XMLResponse";
	private static JSONObject getConfigCsvForResponseTree(JSONObject authJSON) {
		JSONObject xmlConfigCSVColumns = new JSONObject();
		try {
			// Without configCsvJSON an empty object is returned, with no "text" or "children".
			if(authJSON.has("configCsvJSON")) {
				JSONArray xmlConfigCSVColumnNames = new JSONArray();
				ArrayList uniqueResponseCSVPaths = new ArrayList();
				JSONArray configCsvJSON = (JSONArray) authJSON.get("configCsvJSON");

				for(int i = 0; i < configCsvJSON.length(); i++)
				{
					JSONObject rowDetail = (JSONObject) configCsvJSON.getJSONObject(i);
					int isParameter= rowDetail.getInt("isParameter");
					// The USER_SEPARATOR_PATH row is compared ignoring case.
					boolean isUserSeperatedPath= rowDetail.getString("columnName").equalsIgnoreCase("USER_SEPARATOR_PATH");
					// skip parameter rows and the user separator path, keep each response path once
					if(isParameter != 1 && !isUserSeperatedPath){
						String path = rowDetail.getString("xPath");
						// When two rows share an xPath, the column name of the first one wins.
						if(!uniqueResponseCSVPaths.contains(path)) {
							uniqueResponseCSVPaths.add(path);
							xmlConfigCSVColumnNames.put(rowDetail.getString("columnName"));
						}
					}
				}

				xmlConfigCSVColumns.put("text",XML_RESPONSE_TREE_HEAD);
				xmlConfigCSVColumns.put("children",xmlConfigCSVColumnNames);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return xmlConfigCSVColumns;
	}

}
