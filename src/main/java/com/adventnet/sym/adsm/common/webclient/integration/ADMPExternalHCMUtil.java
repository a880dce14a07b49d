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
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.util.WebhookResponseParameterUtil;
import org.json.JSONException;
import java.util.HashMap;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.util.Set;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.HTTPUtil;
import java.util.Map;
import java.util.HashSet;
import com.adventnet.persistence.DataAccessException;
import java.net.URLEncoder;
import java.util.Base64;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import java.util.Locale;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.ds.query.UpdateQueryImpl;

public class ADMPExternalHCMUtil
{
	/**
	 * Every log call in this class goes to the logger named SIMFLogger, at SEVERE for caught
	 * failures and FINE or INFO for traces.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	/**
	 * Prefix for a date-conversion format; getDBAttrMapping and getColumnNameVsTypeMapping test
	 * naming formats for a leading "convert", and stringToDateTypeCasting reads the
	 * comma-separated arguments between the parentheses.
	 */
	public static String CONVERT_DATE = "convert(";
	public static String MATCH_REGEX =  "%matchregex(";
	/**
	 * Lazy regex that captures the text between a pair of dollar signs, so "$a$ and $b$" yields
	 * "a" and then "b" as group 1 on successive finds.
	 */
	static String pattern = "\\$(.*?)\\$";
	/**
	 * Compiled once at class load from the pattern above, so callers can reuse it without
	 * compiling it again.
	 */
	static Pattern COMPILEDPATTERN = Pattern.compile(ADMPExternalHCMUtil.pattern);

	/**
	 * Built-in source type names kept as a static list; getExternalSources declares a local list
	 * of the same name, so that method builds a fresh list on each call instead of reading this
	 * one.
	 */
	public static ArrayList EXTERNAL_SOURCES = new ArrayList(Arrays.asList("oracle", "mssql", "workday", "zPeople", "ultipro", "bambooHR"));
	static String lineSeparator;

	static {
		// The line separator comes from the system property; the fallback below is used only when
		// the property is null.
		lineSeparator = System.getProperty("line.separator");
		if (lineSeparator == null) {
			lineSeparator = "\r012";
		}
	}

	public static ArrayList getExternalSources()
	{
		// The local list shadows the static field, so each call returns a new list that callers
		// may change without affecting later calls; it holds the built-in names plus integratedCSV
		// before any stored app names.
		ArrayList EXTERNAL_SOURCES = new ArrayList(Arrays.asList("oracle","mssql","workday","zPeople","ultipro","bambooHR","integratedCSV"));
		try
		{
			Table table = new Table("ADSMExternalApps");
			// Only apps whose APP_TYPE column holds the character '2' are read and added to the
			// list.
			Criteria cri = new Criteria(
					Column.getColumn("ADSMExternalApps","APP_TYPE"), Character.valueOf('2'), QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(cri);
			DataObject dataObject =
					CommonUtil.getPersistence().get(query);
			// When the query returns no rows, or when it throws, the built-in list is returned
			// unchanged.
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMExternalApps");
				while (it.hasNext()) {
					Row row = (Row) it.next();	
					// The contains check keeps names unique, so a stored app whose APP_NAME equals
					// a built-in name is not listed twice; new names are appended in the order the
					// rows come back.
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
		// Passing false means the authorization endpoint's response macros are appended as an
		// extra category when that endpoint exists.
		return getInboundWebhookMacros(appid, false, rb);

	}

	public static JSONArray getInboundWebhookMacros(Long appid, boolean isCustomAuthWebhook, AdventNetResourceBundle rb) 
	{
		JSONArray inboundWebhookMacros = new JSONArray();
		// The USER macro catalogue is the source; only categories whose localized name is one of
		// the four below are copied, so the names from WebhookHandler must come from the same
		// resource bundle rb for the match to work.
		JSONArray macroArray = WebhookHandler.getWebhookMacros("USER", false, rb);

		String[] inboundWebhookMacroCatagoriesArray = { rb.getString("admp.orchestration.webhook.macro.environment_variable")  ,
				rb.getString("admp.orchestration.webhook.macro.action_details"), 
				rb.getString("admp.orchestration.webhook.macro.function") ,
				rb.getString("admp.orchestration.webhook.macro.utility")};
		List<String> inboundWebhookMacroCatagoriesList = Arrays.asList(inboundWebhookMacroCatagoriesArray);					
		
		for(int i = 0; i < macroArray.length(); i++)
		{
			JSONObject macroObject = (JSONObject) macroArray.get(i);
			// contains compares the categoryName value with the localized strings through equals,
			// so a category with a different localized name is dropped entirely.
			if( inboundWebhookMacroCatagoriesList.contains(macroObject.get("categoryName")) )
			{
				// Within the action details category the macro whose MACRO text equals the
				// technician name display string is removed, compared without regard to case; the
				// filtered array replaces the category's macros in place.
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
		// When isCustomAuthWebhook is true no auth category is added; otherwise
		// getAuthWebhookMacros returns an empty object when the app has no type-2 automation
		// endpoint, and the isEmpty check skips it.
		if(!isCustomAuthWebhook) {
		JSONObject authMacroObject = getAuthWebhookMacros(appid);
		if(!authMacroObject.isEmpty()) {
			inboundWebhookMacros.put(authMacroObject);				
		}
		}
		return inboundWebhookMacros;
	}
	

	/**
	 * Puts the real stored auth value back into a request built from masked data: the first header
	 * whose key matches the stored auth header name, ignoring case, gets its value, and only when
	 * no header matched are the parameters searched the same way. configDetails is changed in
	 * place and nothing is returned.
	 */
	public static void updateCustomHRDetails(JSONObject configDetails) {
		try {
			Long webhookId = configDetails.getLong("webhookId");
			Long appInstanceId = getAppInstanceIdForWebhook(webhookId);
			// With false the unmasked HEADER_VALUE is returned; if no auth header is stored this
			// object is empty, and the first getString("key") on it throws, which the catch below
			// swallows, leaving the remaining entries untouched.
			JSONObject AuthenticatedObj = getHeaderData(appInstanceId,false);
			JSONArray headers = configDetails.getJSONArray("header");
			boolean authFound=false;
			for(Object headerObject : headers){
				JSONObject header = (JSONObject) headerObject;
				if(header.has("key") && header.getString("key").equalsIgnoreCase(AuthenticatedObj.getString("key"))) {
					header.put("value", AuthenticatedObj.get("value"));
					authFound=true;
					break;
				}
			}
			if (!authFound) {
				JSONArray params = configDetails.getJSONArray("parameter");
				for (Object paramObject : params) {
					JSONObject paramObj = (JSONObject) paramObject;
					if(paramObj.has("key") && paramObj.getString("key").equalsIgnoreCase(AuthenticatedObj.getString("key"))) {
						// Parameters take "value" from the header data, as headers above do.
						paramObj.put("value", AuthenticatedObj.get("value"));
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
		// Delegates with getCustomAuthWebhook false, so every automation endpoint of the app
		// except type 3 is listed.
		return getCustomHRAccountDetails(authJSON,rb,getMaskedValue,false);
	}

	public static Hashtable getCustomHRAccountDetails(JSONObject authJSON,AdventNetResourceBundle rb,boolean getMaskedValue,boolean getCustomAuthWebhook)
	{
		// The result is a Hashtable with keys details (one Hashtable per endpoint),
		// authWebhookMacros, authWebhookDetails, filterObj and inboundWebhookMacros; if anything
		// in the try throws, none of these keys are set and an empty table is returned.
		Hashtable details = new Hashtable();
		// appid must arrive as a numeric string; parseLong runs outside the try, so a non-numeric
		// value throws to the caller.
		Long appid = Long.parseLong((String) authJSON.get("appid"));
		// Two macro lists are prepared: the general list with the auth endpoint's macros, and the
		// list used for the auth endpoint itself, which leaves its own macros out.
		JSONArray inboundWebhookMacros =  getInboundWebhookMacros(appid,rb);
		JSONArray authWebhookMacros =  getInboundWebhookMacros(appid,true,rb);
		JSONArray values = new JSONArray();
		Hashtable authWebhookDetails= new Hashtable();
		try {
			// An appid of -1 skips every query, yet the other keys are still filled with an empty
			// details array.
			if(appid != -1){
				Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppDetails","APP_ID"), appid, QueryConstants.EQUAL);
				DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri1);
				Row rowForInstance = dObj.getFirstRow("ADSMExternalAppDetails");
				Long appInstanceId = (Long)rowForInstance.get("APP_INSTANCE_ID");
				Criteria criteria = new Criteria(Column.getColumn("ADSMWebHooks","APP_ID"), appid, QueryConstants.EQUAL);
				// Type 3 endpoints are excluded and only the AUTOMATION module is read; with
				// getCustomAuthWebhook the criteria narrow further to type 2.
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMWebHooks","WEBHOOK_TYPE"), Integer.valueOf(3),QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMWebHooks","MODULE"), "AUTOMATION",QueryConstants.EQUAL));
				if(getCustomAuthWebhook) {
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMWebHooks","WEBHOOK_TYPE"), Integer.valueOf(2),QueryConstants.EQUAL));
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWebHooks"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(criteria);
				// Endpoints come back in ascending WEBHOOK_ID order, so the details array lists
				// them in the order their ids were generated.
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

						// A null dependency is reported as -1L so the client always receives a
						// number for dependentEndpoint.
						if(webrow.get("DEPENDING_WEBHOOK_ID")==null) {
							value.put("dependentEndpoint",-1L);
						}else {
							value.put("dependentEndpoint",webrow.get("DEPENDING_WEBHOOK_ID"));
						}
						// Form-urlencoded bodies are stored in MESSAGE as JSON array text and are
						// parsed here for formEncodedParams; a MESSAGE that is not such text makes
						// the JSONArray constructor throw and the whole method falls to its catch.
						if(messageType.equalsIgnoreCase("x-www-form-urlencoded")) {
							value.put("formEncodedParams",new JSONArray((String)webrow.get("MESSAGE")));
						}

						else {	
							value.put("formEncodedParams",new JSONArray()); 
						}
						// The stored auth header is read once per endpoint with its raw value,
						// because masking below compares against the real key and value.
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
								// A header counts as the auth header only on endpoints whose type
								// is not the authorization type, and only when both its key and
								// its value equal the stored ones ignoring case.
								if(!webrow.get("WEBHOOK_TYPE").equals(ADMPConstants.WEBHOOK_TYPE_AUTHORIZATION) && AuthenticatedObj.has("key") && key.equalsIgnoreCase(AuthenticatedObj.getString("key")) && valueForKey.equalsIgnoreCase(AuthenticatedObj.getString("value"))) {
									// Masking keeps the first and last three characters around six
									// asterisks when the value is longer than 10 characters, so
									// "Bearer abcdef123" (16 characters) becomes "Bea******123";
									// shorter values become one asterisk per character, so
									// "abc123" becomes "******".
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
									// The real value stays in VALUE unless masked output was
									// requested; maskedKey and isAuthHeader are set either way so
									// the client can show and later restore the entry.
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
								// Names starting with MBP__ are message-body parameters; they are
								// returned separately through getMessageBodyParameters, so they
								// are left out of parameters and paramList here.
								if(key.startsWith("MBP__")) {
									continue;
								}
								// paramList collects only non-empty parameter names, while
								// parameters keeps the empty-named rows too.
								if(!key.isEmpty()) {
									paramList.put(key);
								}
								String valueForKey=(String)param.get("PARAM_VALUE");
								parameter.put("NAME", key);
								parameter.put("VALUE", (String)param.get("PARAM_VALUE"));
								// Parameters use the same key-and-value match and masking as
								// headers, but without the endpoint-type test, so an authorization
								// endpoint's parameters can also be flagged.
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
						// XML endpoints get the stored response columns as configCsvJSON rows;
						// every other type gets an empty array so the key is always present.
						if(value.get("messageType").equals("XML")) {
							value.put("configCsvJSON",getConfigCsvJsonArray(webhookId));
						}						
						else {
							value.put("configCsvJSON",new JSONArray());
						}
						JSONArray macros = new JSONArray();
						// getColumnDetails fills macros as a side effect; a non-empty attribute
						// list means response parameters were saved for the endpoint, which is
						// reported as isWebhookTested.
						JSONArray attribList = getColumnDetails(webhookId,macros);
						value.put("isWebhookTested",attribList.length() > 0);
						value.put("attributeList",attribList);
						JSONArray namingFormatList = getHCMNamingFormatDetails(appInstanceId);
						value.put("namingFormatList",namingFormatList);

						// Pagination settings come from getExistingFilterConfs;
						// iteratorColNameLabel is filled from iteratorColName, and
						// paginationOption is turned into a string.
						JSONObject filterObj = getExistingFilterConfs(webhookId);
						value.put("isRepeatCall", filterObj.get("isRepeatCall"));
						value.put("iteratorVal", filterObj.get("iteratorVal"));
						value.put("iteratorColName", filterObj.get("iteratorColName"));
						value.put("iteratorColNameLabel", filterObj.get("iteratorColName"));
						value.put("paginationOption", String.valueOf(filterObj.get("paginationOption")));
						value.put("repeatColFieldType", filterObj.get("repeatColFieldType"));
						value.put("filters", filterObj.get("filters"));

						// Each endpoint also gets its own macro category, using its webhook id as
						// both the category id and the prefix and its name as the category name.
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
						// A type-2 endpoint swaps in the list without its own macros and is
						// remembered as authWebhookDetails; if several type-2 rows exist, the last
						// one in id order wins.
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
	 * Returns a macro category for the app's first type-2 automation endpoint, with the prefix
	 * "api." plus its webhook id and the response macros from getColumnDetails; when no such
	 * endpoint exists or the lookup fails, the empty object is returned, and callers test that
	 * with isEmpty.
	 */
	public static JSONObject getAuthWebhookMacros(Long appid) {
		JSONArray macros = new JSONArray();
		JSONObject macroCategory = new JSONObject();
		JSONArray columnArray = new JSONArray();
		// A single column descriptor named MACRO, not sortable, is the only column the category
		// shows.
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
				// The returned attribute list is not needed here; only the macros that
				// getColumnDetails appends are kept.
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

	/**
	 * Lists the endpoint's stored response parameters as config CSV rows of columnName, xPath and
	 * isParameter; the declared type is Object, but the value is always a JSONArray, empty when
	 * there are no rows or the read fails.
	 */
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
					// isParameter is 0 for every row read here, so getConfigCsvForResponseTree
					// keeps all of them except the user separator path.
					obj.put("isParameter", 0);
					configCsvJsonArray.put(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configCsvJsonArray;
	}

	/**
	 * Root label of the XML response tree; it also prefixes XML data-type keys, so the column
	 * empId of an XML endpoint is keyed "XMLResponse.empId" wherever types and time formats are
	 * stored.
	 */
	private static String XML_RESPONSE_TREE_HEAD = "XMLResponse";
	/**
	 * Builds a one-level tree {text: XMLResponse, children: [column names]} from authJSON's
	 * configCsvJSON; without that key an empty object is returned, which testConnection turns into
	 * an empty parsedResponse.
	 */
	private static JSONObject getConfigCsvForResponseTree(JSONObject authJSON) {
		JSONObject xmlConfigCSVColumns = new JSONObject();
		try {
			if(authJSON.has("configCsvJSON")) {
				JSONArray xmlConfigCSVColumnNames = new JSONArray();
				ArrayList uniqueResponseCSVPaths = new ArrayList();
				JSONArray configCsvJSON = (JSONArray) authJSON.get("configCsvJSON");

				for(int i = 0; i < configCsvJSON.length(); i++)
				{
					JSONObject rowDetail = configCsvJSON.getJSONObject(i);
					int isParameter= rowDetail.getInt("isParameter");
					boolean isUserSeperatedPath= rowDetail.getString("columnName").equalsIgnoreCase("USER_SEPARATOR_PATH");
					// skip parameter rows and the user separator path, keep each response path once
					if(isParameter != 1 && !isUserSeperatedPath){
						String path = rowDetail.getString("xPath");
						// The first column name seen for a path wins: rows (id,/a/id),
						// (empId,/a/id) and (name,/a/n) give children [id, name].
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


	/**
   * get the naming format for the external hcm app
   * @param appInstanceId
   * @return
   */
	public static JSONArray getHCMNamingFormatDetails(Long appInstanceId) {
		// Each row of the instance's naming formats becomes an object that keeps the column names
		// as keys, except that NAMING_FORMAT_ID is exposed as FORMAT_ID; rows are ordered by
		// FORMAT_NAME ascending.
		JSONArray attributeList = new JSONArray();

		try {
			SelectQuery critQuery = new SelectQueryImpl(Table.getTable("ADSMExternalAppNamingFormat"));
			Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalAppNamingFormat", "APP_INSTANCE_ID"), appInstanceId, 0);
			critQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMExternalAppNamingFormat", "FORMAT_NAME"), true));
			critQuery.setCriteria(cri2);
			critQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = DataAccess.get(critQuery);
			if (dataObject != null) {
				Iterator it = dataObject.getRows("ADSMExternalAppNamingFormat");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					JSONObject obj = new JSONObject();
					obj.put("FORMAT_NAME", (String) row.get("FORMAT_NAME"));
					obj.put("FORMAT_VALUE", (String) row.get("FORMAT_VALUE"));
					obj.put("FORMAT_ID", (Long) row.get("NAMING_FORMAT_ID"));
					obj.put("WEBHOOK_IDS", (String) row.get("WEBHOOK_IDS"));
					obj.put("APP_INSTANCE_ID", (Long) row.get("APP_INSTANCE_ID"));
					obj.put("FORMAT_COLUMN_VALUE", (String) row.get("FORMAT_COLUMN_VALUE"));
					attributeList.put(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributeList;
	}

  /**
   * get the message body parameters stored for the webhook
   * @return message body parameters as key / value objects
   */
  public static JSONArray getMessageBodyParameters(Long webhookId) {
    // Returns the endpoint's ADSMWebhookParamDetails rows selected on PARAM_NAME against "MBP__"
    // as {key, value} objects, with names kept as stored, prefix included; the result is empty on
    // failure.
    JSONArray messageBodyParameters = new JSONArray();
    try{
      Criteria cri = new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"), webhookId, 0);
      cri = cri.and(new Criteria(Column.getColumn("ADSMWebhookParamDetails", "PARAM_NAME"),"MBP__",10));
      DataObject paramData = CommonUtil.getPersistence(new boolean[0]).get("ADSMWebhookParamDetails", cri);
      if(paramData != null) {
          Iterator it1 = paramData.getRows("ADSMWebhookParamDetails");
          while(it1.hasNext()) {
            JSONObject parameter = new JSONObject();
            Row param = (Row)it1.next();
            parameter.put("key" , (String)param.get("PARAM_NAME"));
            parameter.put("value" , (String)param.get("PARAM_VALUE"));
            messageBodyParameters.put(parameter);
          }
      }
    }
    catch(Exception e){
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting message body parameters for the webhookId: " +webhookId+ ". Error message: " +e.getMessage());
      e.printStackTrace();
    }
    return messageBodyParameters;
  }

  /**
   * get column details for each of the app endpoints
   * @param webhookId
   * @param macros - response parameters for each of the endpoints
   * @return
   */
  public static JSONArray getColumnDetails(Long webhookId, JSONArray macros) {
    // Reads the endpoint's response parameters sorted by PARAM_NAME and returns attribute entries
    // {label, value = PARAM_ID, path}; for the same rows it appends {MACRO, path, uniqueId}
    // entries to the caller's macros array, so callers that need only macros may ignore the return
    // value.
    JSONArray attributeList = new JSONArray();
    try {
      SelectQuery critQuery = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
      Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0);
      critQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_NAME"), true));
      critQuery.setCriteria(cri);
      critQuery.addSelectColumn(Column.getColumn(null, "*"));
      DataObject dataObject = DataAccess.get(critQuery);
      if (dataObject != null) {
        Iterator it = dataObject.getRows("ADSMExternalAppResponseParams");
        while (it.hasNext()) {
          Row row = (Row) it.next();
          JSONObject obj = new JSONObject();
          JSONObject macroObj = new JSONObject();
          String label = (String) row.get("PARAM_NAME");
          //for duplicate labels, both entries get their path as subText
          for(int j=0;j<attributeList.length();j++){
            JSONObject obj1 = (JSONObject)attributeList.get(j);
            if(obj1.getString("label").equalsIgnoreCase(label)){
              obj.put("subText", (String) row.get("PARAM_PATH"));
              macroObj.put("subText", (String) row.get("PARAM_PATH"));
              Long paramid = obj1.getLong("value");
              // The earlier entry's path is read back from the database by its PARAM_ID before it
              // is given subText; only the first earlier entry with that label is changed, because
              // of the break.
              Criteria cri1 = cri.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"), paramid, 0));
              DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppResponseParams", cri1);
              Row row1 = dObj.getFirstRow("ADSMExternalAppResponseParams");
              obj1.put("subText", (String) row1.get("PARAM_PATH"));
              break;
            }
          }
          obj.put("label", (String) row.get("PARAM_NAME"));
          obj.put("value", (Long) row.get("PARAM_ID"));
          obj.put("path", (String) row.get("PARAM_PATH"));
          attributeList.put(obj);
          macroObj.put("MACRO", (String) row.get("PARAM_NAME"));
          macroObj.put("path", (String) row.get("PARAM_PATH"));
          macroObj.put("uniqueId", (Long) row.get("PARAM_ID"));
          macros.put(macroObj);
        }
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting column details for the webhookId: "+webhookId+". Error message: "+e.getMessage());
      e.printStackTrace();
    }
    return attributeList;
  }

  /**
   * get the existing filter configurations for the particular webhookid
   * @param webHookId
   * @return
   */
  public static JSONObject getExistingFilterConfs(Long webHookId) {
    // Loads the pagination setup of an endpoint: with a repeat-criteria row, the iterator settings
    // come from its first row and the filters from its detail rows in PROCESSING_ORDER; without
    // one, defaults are returned with isRepeatCall false and an empty filters array.
    JSONObject filterObj = new JSONObject();
    try {
      Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppEndpointRepeatCriteria", "WEBHOOK_ID"), webHookId, 0);
      DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppEndpointRepeatCriteria", cri);

      if (!dObj.isEmpty()) {
        Row row = dObj.getFirstRow("ADSMExternalAppEndpointRepeatCriteria");
        filterObj.put("iteratorVal", (String) row.get("INC_BY"));
        filterObj.put("iteratorColName", (String) row.get("PARAM_NAME"));
        filterObj.put("iteratorColNameLabel", (String) row.get("PARAM_NAME"));
        filterObj.put("paginationOption", (Integer) row.get("OPTION_TYPE"));
        filterObj.put("repeatColFieldType", (Integer) row.get("FIELD_TYPE"));
        filterObj.put("isRepeatCall", true);

        Long criteriaId = (Long) row.get("CRITERIA_ID");
        Criteria c = new Criteria(Column.getColumn("ADSMExternalAppEndpointRepeatCriteriaDetails", "CRITERIA_ID"), criteriaId, 0);

        SelectQuery critQuery = new SelectQueryImpl(Table.getTable("ADSMExternalAppEndpointRepeatCriteriaDetails"));
        critQuery.addSelectColumn(Column.getColumn(null, "*"));
        critQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMExternalAppEndpointRepeatCriteriaDetails", "PROCESSING_ORDER"), true));
        critQuery.setCriteria(c);
        DataObject subCriObj = DataAccess.get(critQuery);

        Iterator it = subCriObj.getRows("ADSMExternalAppEndpointRepeatCriteriaDetails");
        JSONArray arr = new JSONArray();
        while (it.hasNext()) {
          JSONObject obj = new JSONObject();
          Row row1 = (Row) it.next();
          obj.put("processingOrder", (Integer) row1.get("PROCESSING_ORDER"));
          obj.put("processingLevel", (Integer) row1.get("PROCESSING_LEVEL"));
          obj.put("attribId", (String) row1.get("ATTRIB_ID"));
          // The componentVals wrapper mirrors the object saveEndpointRepeatCallCriteria reads,
          // where only value is stored, so the fixed greyText, length limits and
          // defaultValueUserInput are rebuilt here for the form.
          JSONObject compVal = new JSONObject();
          compVal.put("greyText", "");
          compVal.put("defaultValueUserInput", "false");
          compVal.put("minLength", "1");
          compVal.put("maxLength", "255");
          compVal.put("value",(String) row1.get("COLUMN_VALUE"));
          obj.put("componentVals", compVal);
          obj.put("matchCriteriaId",(Integer) row1.get("MATCH_CRITERIA_ID"));
          obj.put("processMatchCriteria",(String) row1.get("PROCESS_MATCH_CRITERIA"));
          obj.put("componentId",(Integer) row1.get("COMPONENT_ID"));
          arr.put(obj);
        }
        filterObj.put("filters", arr);
      }
      else {
        filterObj.put("iteratorVal", "");
        filterObj.put("iteratorColName", "");
        filterObj.put("paginationOption", AutomationConstants.REPLACE_WITH);
        filterObj.put("repeatColFieldType", AutomationConstants.PARAMETER_FIELD);
        filterObj.put("isRepeatCall", false);
        filterObj.put("filters", new JSONArray());
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting existing filter configurations for the webhookId: "+webHookId+". Error message: "+e.getMessage());
      e.printStackTrace();
    }
    return filterObj;
  }

  /**
   * doing test connection for a particular endpoint configuration
   * @param authJSON - details of the endpoint configuration
   * @param rb
   * @return - details such as request headers, parameters, response sent, statuscode and type and status (success or failure) and message
   * @throws Exception
   */
  public static JSONObject testConnection(JSONObject authJSON, AdventNetResourceBundle rb) throws Exception {
    // The result always carries status, statusMessage and statusWidth; status starts as error with
    // the generic failure message and becomes success only for a 2xx reply that parses as the
    // expected format.
    JSONObject testConnResponseObj = new JSONObject();
    String status = "error";
    String message = "admp.admin.integrations.customHR.test_connection_failed_state";
    String statusWidth = "admp-w-645";
    JSONObject webhookParamVsDataType = new JSONObject();
    try{
      JSONArray parsedResponse = new JSONArray();
      // The masked auth entry sent by the client is replaced with the stored one before any
      // request is built.
      authJSON = ADMPExternalHCMUtil.updateAuthHeader(authJSON);
      
      //collect the macros of this webhook and of every webhook it depends on
      String messageType=(authJSON.getString("messageType").equalsIgnoreCase("none")) ? "JSON" : authJSON.getString("messageType");
      Webhook webhook = new Webhook(authJSON.getString("endpointUrl"), authJSON.getJSONArray("header"), authJSON.getJSONArray("parameter"), authJSON.getString("method"), messageType, authJSON.getString("messageBody"));

      ArrayList<Macro> macroList = webhook.getAllMacros();
      
      Integer webhookType = (Integer)authJSON.get("webhookType");
      // A missing dependentEndpoint reads as 0; it is only followed while the current endpoint is
      // type 1.
      Long dependentWebhookId = authJSON.optLong("dependentEndpoint", 0l);
      // Follows the dependency chain until an endpoint of another type is reached, so macros used
      // in any endpoint along the chain are known to the parser; each dependency's Webhook is
      // built with the outer messageType.
      while(webhookType.equals(1)){
        JSONObject webhookEndpointJSON = getCustomHCMAuthDetails(dependentWebhookId);
        webhook = new Webhook(webhookEndpointJSON.getString("endpointUrl"), webhookEndpointJSON.getJSONArray("header"), webhookEndpointJSON.getJSONArray("parameter"), webhookEndpointJSON.getString("method"), messageType, webhookEndpointJSON.getString("messageBody"));
        macroList.addAll(webhook.getAllMacros());
        webhookType = (Integer)webhookEndpointJSON.get("webhookType");
        dependentWebhookId = webhookEndpointJSON.getLong("dependentEndpoint");
      }

      String endpointName = authJSON.optString("endpointName","");
      ADMPMacroParser macroParser = new ADMPMacroParser(rb,endpointName,"admp.auto.mgmt_profile.webhook_template.webhook");
      macroParser.init();
      macroParser.fillObjPropforMacros(macroList,true);
      macroParser.setFillMacroValue(false);
      authJSON = checkAndUpdateWebhookObj(authJSON, new JSONObject(), rb, macroParser);
      // isTestAndSave makes getResponseForCustomConfig retry without sleeping between attempts.
      authJSON.put("isTestAndSave", true);
      JSONObject resObj = getResponseForCustomConfig(authJSON,false,macroParser);
      sIMFLogger.log(Level.FINE,"responseObject :"+resObj);
      int responseCode = (int) resObj.get("STATUS_CODE");

      // Only a transport-level SUCCESS with a status from 200 to 299 is parsed; other 2xx replies
      // never reach this point and other codes take the error branch below.
      if(resObj.getString("MESSAGE").equalsIgnoreCase("SUCCESS")){
        if(responseCode>=200 && responseCode <=299){
         
         String res = (String) resObj.get("RESPONSE_MSG");
         switch (messageType) {
           case "XML":
             sIMFLogger.log(Level.FINE, "Response received: \n" + res);
             // An XML reply must start with "<" and pass ADMPExternalHCMXMLParser.checkResponse;
             // the tree then comes from the configured columns rather than from the reply itself.
             if (res.startsWith("<") && ADMPExternalHCMXMLParser.checkResponse(res, authJSON)) {
                status = "success";
                statusWidth = "";
                message = "admp.admin.integrations.customHR.test_connection_success";
                JSONObject xmlParsedResponse = ADMPExternalHCMUtil.getConfigCsvForResponseTree(authJSON);
                parsedResponse = xmlParsedResponse.isEmpty() ? new JSONArray() : new JSONArray().put(xmlParsedResponse);

                // XML data types are read with the tree head, so their keys take the form
                // XMLResponse.name.
                webhookParamVsDataType = WebhookResponseParameterUtil.getResponseParams(authJSON.getLong("webhookId"), true, XML_RESPONSE_TREE_HEAD);
              }
              else{
                statusWidth = "";
                messageType = "STRING";
                message = rb.getString("admp.admin.integrations.customHR.response_not_XML_format");
              }
              break;
            default:
              // JSON replies are parsed according to their first character, as an array or an
              // object; any other start is reported as not JSON, and messageType becomes STRING so
              // the client shows the raw text.
              if (res.startsWith("[") || res.startsWith("{")) {
                try {
                  if (res.startsWith("[")) {
                    JSONArray response = new JSONArray(res);
                    parsedResponse = ADMPExternalHCMJSONParser.parseResponse(response);
                  } 
                  else {
                    JSONObject response = new JSONObject(res);
                    parsedResponse = ADMPExternalHCMJSONParser.parseResponse(response);
                  }
                  // A reply that parses but yields no fields is reported as empty; the break
                  // leaves the switch at once, so status stays error.
                  if (parsedResponse.isEmpty()) {
                    statusWidth = "";
                    messageType = "STRING";
                    message = rb.getString("admp.admin.integrations.customHR.response.isEmpty");
                    break;
                  }
                  status = "success";
                  statusWidth = "";
                  messageType = "JSON";
                  message = "admp.admin.integrations.customHR.test_connection_success";
                  
                  webhookParamVsDataType = WebhookResponseParameterUtil.getResponseParams(authJSON.getLong("webhookId"));
                }
                catch (JSONException e) {
                  statusWidth = "";
                  messageType = "STRING";
                  message = rb.getString("admp.admin.integrations.customHR.response_not_json_format");
                }
                break;
              } 
              else{
                statusWidth = "";
                messageType="STRING";
                message = rb.getString("admp.admin.integrations.customHR.response_not_json_format");
              }
              break;
         }
         testConnResponseObj.put("parsedResponse", parsedResponse);
        }
        else{
          status="error";
          message=(String) resObj.get("RESPONSE_MSG");
          if(message.equalsIgnoreCase("admp.admin.integrations.customHR.test_connection_failed_state")){
            message=rb.getString("admp.admin.integrations.customHR.test_connection_failed_state");
          }
          else{
            sIMFLogger.log(Level.FINE, "RESPONSE_MSG:\n"+message+"\n\n\n");

            //error response is read as JSON with an "error" or "message" field
            JSONObject messageObj = new JSONObject(message);
            if(messageObj.has("error")){
              message = rb.getString("admp.workflow.commitrequest.statmsg.error")+messageObj.getString("error");
              statusWidth = "";
            }
            else if(messageObj.has("message")){
              message = rb.getString("admp.workflow.commitrequest.statmsg.error")+messageObj.getString("message");
              statusWidth = "";
            }
            else{
              message = rb.getString("admp.admin.integrations.customHR.test_connection_failed_state");
            }
          }
        }
      }
      else{
        status="error";
        messageType="STRING";
      }
      testConnResponseObj.put("responseStatusCode", responseCode);
      testConnResponseObj.put("responseStatus", resObj.optString("MESSAGE"));
      testConnResponseObj.put("responseMessage", resObj.optString("RESPONSE_MSG"));
      // URL, headers, parameters and body are passed through maskSecuredMacro before they are
      // returned, so the values echoed to the client are the masked forms.
      testConnResponseObj.put("targetURL", macroParser.maskSecuredMacro(authJSON.getString("endpointUrl")));
      testConnResponseObj.put("requestHeaders", macroParser.maskSecuredMacro(authJSON.getJSONArray("header")));
      testConnResponseObj.put("requestParameters", macroParser.maskSecuredMacro(authJSON.getJSONArray("parameter")));
      testConnResponseObj.put("responseType", messageType);
      testConnResponseObj.put("parsedResponse", parsedResponse);
      // Form-urlencoded bodies are stored as JSON array text and are converted to the encoded
      // string before masking.
      testConnResponseObj.put("messageBody", authJSON.getString("messageType").equalsIgnoreCase("x-www-form-urlencoded") ? WebhookHandler.getMessageBodyForXWWWFormUrlEncodedType(macroParser.maskSecuredMacro(authJSON.getString("messageBody"))) : macroParser.maskSecuredMacro(authJSON.getString("messageBody")));
      testConnResponseObj.put("webhookParamVsDataType", webhookParamVsDataType);
    }
    catch(Exception ex){
      sIMFLogger.log(Level.SEVERE, "Exception occured while testing endpoint connection. Error message: "+ex.getMessage());
      message=rb.getString("admp.admin.integrations.customHR.test_connection_failed_state");
      ex.printStackTrace();
    }
    // These three fields are set after the try, so they are present even when an exception cut the
    // processing short.
    testConnResponseObj.put("status",status);
    testConnResponseObj.put("statusMessage",rb.getString(message));
    testConnResponseObj.put("statusWidth",statusWidth);
    return testConnResponseObj;
  }

  /** Replace the macros of the webhook with values from the response of the webhook it depends on,
   * otherwise the macros are replaced with an empty response
   * @param authJSON - details of the webhook
   * @param dependentWebhookObj - webhook that depends on authJSON, empty if there is none
   * @param rb
   * @param macroParser 
   * @return
   */
  public static JSONObject checkAndUpdateWebhookObj(JSONObject authJSON, JSONObject dependentWebhookObj, AdventNetResourceBundle rb, ADMPMacroParser macroParser){
    // Returns the request object with its macros replaced; obj stays empty unless the type-1 path
    // assigns it, and on an exception whatever obj holds at that point is returned.
    JSONObject obj = new JSONObject();
    try{
      Integer webhookType = (Integer) authJSON.get("webhookType");
      // For endpoint A of type 1 that depends on B of type 2, the recursive call fills B's macros
      // from an empty reply, calls B, and fills A's macros from B's reply; A is then called and
      // its reply is passed once more through replaceMacroForwebhook into A.
      if (webhookType.equals(1)) {
        Long webhookId = authJSON.getLong("dependentEndpoint");
        JSONObject webhookEndpointJSON = getCustomHCMAuthDetails(webhookId);
        
        //resolve the webhook this one depends on first
        obj = checkAndUpdateWebhookObj(webhookEndpointJSON, authJSON, rb, macroParser);
        JSONObject response = getResponseForCustomConfig(obj,false, macroParser);
        return replaceMacroForwebhook(response, webhookEndpointJSON, authJSON, rb, macroParser);
      }
      else if(!dependentWebhookObj.isEmpty()){
        replaceMacroForwebhook(new JSONObject(), authJSON, authJSON, rb, macroParser);
        JSONObject response = getResponseForCustomConfig(authJSON,false, macroParser);
        return replaceMacroForwebhook(response, authJSON, dependentWebhookObj, rb, macroParser);
      }
      else{
        // With no dependency and no dependent, only the endpoint's own macros are filled, using an
        // empty reply.
        return replaceMacroForwebhook(new JSONObject(), authJSON, authJSON, rb, macroParser);
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return obj;
  }

  /**
   * replace the macros in dependentWebhookObj based on response
   * @param response 
   * @param authJSON - contains main webhook details
   * @param dependentWebhookObj - webhook object whose macros are replaced
   * @param rb
   * @param macroParser 
   * @return dependentWebhookObj with the macros replaced, authJSON if it is empty
   */
  public static JSONObject replaceMacroForwebhook(JSONObject response, JSONObject authJSON, JSONObject dependentWebhookObj, AdventNetResourceBundle rb, ADMPMacroParser macroParser){
    // Fills the dependent endpoint's URL, parameters, headers and body from response, resolving
    // macros under authJSON's webhookId, and returns the dependent object changed in place; with
    // an empty dependent, authJSON is returned as given.
    try{
      if(dependentWebhookObj.isEmpty()){
        return authJSON;
      }
      String endpointURL = ADMPExternalHCMJSONParser.getMacroReplacedString(dependentWebhookObj.getString("endpointUrl"), authJSON.getLong("webhookId"), new HashMap<>(), true, response, rb, macroParser);
      JSONArray params = ADMPExternalHCMJSONParser.parseAndFillMacro(dependentWebhookObj.getJSONArray("parameter"), authJSON.getLong("webhookId"), new HashMap<>(), true, response, rb,macroParser);
      JSONArray headers = ADMPExternalHCMJSONParser.parseAndFillMacro(dependentWebhookObj.getJSONArray("header"), authJSON.getLong("webhookId"), new HashMap<>(), true, response, rb, macroParser);
      
      //a form-urlencoded messageBody is stored as a JSON array string
      String messageBody = dependentWebhookObj.optString("messageType","").equalsIgnoreCase("X-WWW-FORM-URLENCODED") ? (ADMPExternalHCMJSONParser.parseAndFillMacro(new JSONArray(dependentWebhookObj.getString("messageBody")), authJSON.getLong("webhookId"), new HashMap<>() , true,response, rb, macroParser)).toString() : ADMPExternalHCMJSONParser.getMacroReplacedString(dependentWebhookObj.getString("messageBody"), authJSON.getLong("webhookId"), new HashMap<>() , true,response, rb, macroParser);


      // The four fields are written only after all four values were computed, so an exception
      // above leaves the dependent unchanged and authJSON is returned instead.
      dependentWebhookObj.put("endpointUrl", endpointURL);
      dependentWebhookObj.put("parameter", params);
      dependentWebhookObj.put("header", headers);
      dependentWebhookObj.put("messageBody", messageBody);
      return dependentWebhookObj;
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return authJSON;
  }

    public static JSONObject editEndpointName(JSONObject authJSON, AdventNetResourceBundle rb){
        // webhookId must be an Integer in the JSON; this cast runs outside the try, so any other
        // value type throws to the caller.
        Long webhookId = (long) ((Integer) authJSON.get("webhookId")).intValue();
        JSONObject res=new JSONObject();
        try{
            String endpointName = (String) authJSON.get("endpointName");
            Criteria cri = new Criteria(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"), webhookId, 0);
            // Only WEBHOOK_NAME is changed, by reading the row, setting the name and writing the
            // row back.
            DataObject dObj1 = CommonUtil.getPersistence().get("ADSMWebhooks", cri);
            Row updateRow = (Row) dObj1.getFirstRow("ADSMWebhooks");
            updateRow.set("WEBHOOK_NAME", endpointName);
            dObj1.updateRow(updateRow);
            CommonUtil.getPersistence().update(dObj1);
            res.put("status", "success");
            res.put("statusMessage", rb.getString("admp.admin.integrations.customHR.endpoint_update_success"));
        } catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while editing endpoint name. Error message: "+e.getMessage());
            e.printStackTrace();
            res.put("status", "error");
            res.put("statusMessage", rb.getString("admp.admin.integrations.customHR.endpoint_update_failed"));
        }
        return res;
    }

    /**
     * Stores an endpoint in two modes: a copy rebuilds the source endpoint, its filters, body
     * parameters, config CSV and data types from the database under newCopyName; a normal save
     * takes the client JSON. Both then call the endpoint if it is not XML, check repeat criteria,
     * insert a new ADSMWebHooks row and its child rows, and save the response parameters. Early
     * failures return error with a localized message; otherwise the message key is localized at
     * the end.
     */
    public static JSONObject saveCustomEndpointConfig(JSONObject authJSON, boolean isCopy, AdventNetResourceBundle rb) {
        String message = "admp.admin.integrations.customHR.endpoint_saved_successful";
        String status = "success";
        JSONObject obj = new JSONObject();
        try {
            Long oldWebhookId = null;
            Long appid = null;
            Long appInstanceId = null;
            String endpointName = null;
            JSONObject webhookParamVsDataType = new JSONObject();
            if (isCopy) {
                message = "admp.admin.integrations.customHR.endpoint_copy_successful";
                oldWebhookId = authJSON.getLong("webhookId");
                endpointName = authJSON.getString("newCopyName");
                Criteria criteria = new Criteria(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"), oldWebhookId, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMWebhooks", criteria);
                Row rowForInstance = dataObject.getFirstRow("ADSMWebhooks");
                appid = (Long) rowForInstance.get("APP_ID");
                appInstanceId = getAppInstanceIdForAppId(appid);
                // authJSON is replaced by the stored endpoint, so in copy mode the client fields
                // other than webhookId and newCopyName are not used further.
                authJSON = getCustomHCMAuthDetails(oldWebhookId);
                JSONObject filterObj = getExistingFilterConfs(oldWebhookId);
                authJSON.put("isRepeatCall", filterObj.get("isRepeatCall"));
                authJSON.put("iteratorVal", filterObj.get("iteratorVal"));
                authJSON.put("iteratorColName", filterObj.get("iteratorColName"));
                authJSON.put("paginationOption", filterObj.get("paginationOption"));
                authJSON.put("repeatColFieldType", filterObj.get("repeatColFieldType"));
                authJSON.put("filters", filterObj.get("filters"));
                authJSON.put("messageBodyParameters", getMessageBodyParameters(oldWebhookId));
                authJSON.put("configCsvJSON", getConfigCsvJsonArray(oldWebhookId));
                // authJSON now comes from getCustomHCMAuthDetails, so its webhookId is the source
                // endpoint and the copy inherits that endpoint's field data types.
                webhookParamVsDataType = WebhookResponseParameterUtil.getResponseParams(authJSON.getLong("webhookId"));
            } else {
                authJSON = updateAuthHeader(authJSON);
                appid = Long.parseLong((String) authJSON.get("appid"));
                Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_ID"), appid, 0);
                DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri1);
                Row rowForInstance = (Row) dObj.getFirstRow("ADSMExternalAppDetails");
                appInstanceId = (Long) rowForInstance.get("APP_INSTANCE_ID");
                endpointName = authJSON.getString("endpointName");
                // A normal save needs webhookId as an Integer; it is used as the id for macro
                // resolution and for the request below.
                oldWebhookId = (long) ((Integer) authJSON.get("webhookId")).intValue();
                String webhookParamVsDataTypeStr = authJSON.optString("webhookParamVsDataType");
                if (webhookParamVsDataTypeStr != null && !webhookParamVsDataTypeStr.isEmpty()) {
                    webhookParamVsDataType = new JSONObject(webhookParamVsDataTypeStr);
                }
            }
            // An app with no authType on record gets a noAuth row first; if that fails the status
            // becomes error, but the save still continues.
            JSONObject authCredsObj = ADMPExternalHCMImpl.getAuthDetails(appInstanceId, false);
            if (!authCredsObj.has("authType")) {
                JSONObject noAuthObj = saveNoAuthDetails(appInstanceId, rb);
                if (noAuthObj.getString("status").equalsIgnoreCase("error")) {
                    status = "error";
                    message = "admp.admin.integrations.customHR.endpoint_saved_unsuccessful";
                }
            }
            String response = "";
            // XML endpoints are not called, so response stays an empty string and getChildObject
            // takes the configured CSV columns instead.
            if (!((String) authJSON.get("messageType")).equals("XML")) {
                authJSON.put("isTestAndSave", true);
                // Macro replacement works on a copy because checkAndUpdateWebhookObj changes its
                // argument, and authJSON is later stored with its macros intact.
                JSONObject updatedWebhookObj = new JSONObject(authJSON.toString());
                ADMPMacroParser macroParser = new ADMPMacroParser(rb, endpointName, "admp.automation.configuration.applicationintegration");
                macroParser.init();
                JSONObject webhookObject = checkAndUpdateWebhookObj(updatedWebhookObj, new JSONObject(), rb, macroParser);
                webhookObject.put("isTestAndSave", true);
                response = new ADMPExternalHCMJSONParser(macroParser).getTotalResponse(webhookObject, oldWebhookId, false);
                // A copy that receives an empty reply stops here and nothing is stored.
                if (isCopy && response.isEmpty()) {
                    obj.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_copy_unsuccessful"));
                    obj.put("status", "error");
                    return obj;
                }
            }
            JSONObject childObj = getChildObject(response, authJSON);
            // isRepeatCall must be present as a Boolean; when the check fails, nothing has been
            // written yet.
            if ((Boolean) authJSON.get("isRepeatCall")) {
                Boolean repeatCallStatus = checkRepeatCallCriteriaDetails(authJSON, response, childObj);
                if (repeatCallStatus == false) {
                    obj.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_saving_fail_repeat_call"));
                    obj.put("status", "error");
                    return obj;
                }
            }
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            DataObject dataObject1 = CommonUtil.getPersistence().constructDataObject();
            Row newRow1 = new Row("ADSMWebHooks");
            newRow1.set("URL", authJSON.getString("endpointUrl"));
            newRow1.set("Method", authJSON.getString("method"));
            newRow1.set("MESSAGE_TYPE", authJSON.getString("messageType"));
            newRow1.set("MESSAGE", authJSON.getString("messageBody"));
            newRow1.set("WEBHOOK_NAME", endpointName);
            newRow1.set("WEBHOOK_TYPE", authJSON.getInt("webhookType"));
            // 40000 is stored when the client sent no timeOut, the same default
            // getResponseForCustomConfig applies.
            newRow1.set("TIME_OUT", authJSON.has("timeOut") ? authJSON.getLong("timeOut") : 40000L);
            newRow1.set("APP_ID", appid);
            if (authJSON.getInt("webhookType") == 1) {
                newRow1.set("DEPENDING_WEBHOOK_ID", authJSON.getLong("dependentEndpoint"));
            }
            dataObject1.addRow(newRow1);
            // Generated values are filled before add so the new WEBHOOK_ID is known and can be set
            // on every child row built below.
            DataAccess.fillGeneratedValues(dataObject1);
            Long webhookId = (Long) newRow1.get("WEBHOOK_ID");
            CommonUtil.getPersistence().add(dataObject1);
            obj.put("webhookId", webhookId);

            if (authJSON.has("aliasObj")) {
                JSONArray aliasArr = (JSONArray) authJSON.get("aliasObj");
                for (int i = 0; i < aliasArr.length(); i++) {
                    JSONObject obj1 = aliasArr.getJSONObject(i);
                    CommonUtil.getPersistence().constructDataObject();
                    Row newRow3 = new Row("ADSMExternalAppResponseAliasDetails");
                    newRow3.set("ALIAS_PATH", obj1.getString("path"));
                    newRow3.set("ALIAS_PATH_WITHOUT_KEY", obj1.getString("pathWithoutKey"));
                    newRow3.set("ALIAS_NAME", obj1.getString("aliasName"));
                    newRow3.set("WEBHOOK_ID", webhookId);
                    dataObject.addRow(newRow3);
                }
            }

            // Headers and parameters are stored exactly as received, with each key and value as a
            // row; the row fills come from getString, so a missing key or value throws and the
            // save ends in the catch.
            JSONArray headers = (JSONArray) authJSON.get("header");
            for (int i = 0; i < headers.length(); i++) {
                JSONObject header = headers.getJSONObject(i);
                String type = header.getString("key");
                String value = header.getString("value");
                Row newRow3 = new Row("adsmwebhookheaderdetails");
                newRow3.set("HEADER_KEY", type);
                newRow3.set("HEADER_VALUE", value);
                newRow3.set("WEBHOOK_ID", webhookId);
                dataObject.addRow(newRow3);
            }

            JSONArray parameters = (JSONArray) authJSON.get("parameter");
            for (int i = 0; i < parameters.length(); i++) {
                JSONObject parameter = parameters.getJSONObject(i);
                String name = parameter.getString("key");
                String value = parameter.getString("value");
                // A parameter named MBP__Page is not stored here, while every other name is.
                if (!name.equals("MBP__Page")) {
                    Row paramRow = new Row("ADSMWebhookParamDetails");
                    paramRow.set("PARAM_NAME", name);
                    paramRow.set("PARAM_VALUE", value);
                    paramRow.set("WEBHOOK_ID", webhookId);
                    dataObject.addRow(paramRow);
                }
            }

            if (authJSON.has("messageBodyParameters")) {
                JSONArray messageBodyParameters = (JSONArray) authJSON.get("messageBodyParameters");
                for (int i = 0; i < messageBodyParameters.length(); i++) {
                    JSONObject msgBodyParameter = messageBodyParameters.getJSONObject(i);
                    String name = msgBodyParameter.getString("key");
                    String value = msgBodyParameter.getString("value");
                    Row paramRow = new Row("ADSMWebhookParamDetails");
                    paramRow.set("PARAM_NAME", name);
                    paramRow.set("PARAM_VALUE", value);
                    paramRow.set("WEBHOOK_ID", webhookId);
                    dataObject.addRow(paramRow);
                }
            }

            // The repeat criteria are written at once by their own add, before the child rows
            // below are added.
            if ((Boolean) authJSON.get("isRepeatCall")) {
                saveEndpointRepeatCallCriteria(webhookId, authJSON);
            }

            CommonUtil.getPersistence().add(dataObject);
            // Response parameters and column records are saved only after the endpoint and its
            // child rows exist, using the key-to-paths map built from the reply.
            saveParamDetails(response, webhookId, appInstanceId, childObj, webhookParamVsDataType);

        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving/copying custom endpoint configuration. Error message: " + e.getMessage());
            status = "error";
            message = "admp.admin.integrations.customHR.endpoint_saved_unsuccessful";
            e.printStackTrace();
        }
        obj.put("message", rb.getString(message));
        obj.put("status", status);
        return obj;
    }

    public static Boolean checkIsRepeatCallEnabled(Long webhookId) {
        // True when the endpoint has any repeat-criteria row; false when it has none or the lookup
        // fails.
        Boolean isRepeatCall = false;
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppEndpointRepeatCriteria", "WEBHOOK_ID"), webhookId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppEndpointRepeatCriteria", cri);
            if (!dObj.isEmpty()) {
                isRepeatCall = true;
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking is repeat call enabled. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return isRepeatCall;
    }

    public static Boolean checkRepeatCallCriteriaDetails(JSONObject authJSON, String response, JSONObject childObj) {
        // Returns true when no filter has attribId "2"; for the first such filter it returns
        // whether some key of childObj equals that filter's componentVals value ignoring case, so
        // a value of nextPage with keys [id, NextPage] gives true. Any exception gives false.
        try {
            Iterator<String> keys = childObj.keys();
            JSONArray filters = (JSONArray) authJSON.get("filters");
            for (int i = 0; i < filters.length(); i++) {
                JSONObject obj = (JSONObject) filters.get(i);
                Boolean found = false;
                // filters with attribId "2" name a column that has to be present in the response
                if (((String) obj.get("attribId")).equalsIgnoreCase("2")) {
                    JSONObject colObj = (JSONObject) obj.get("componentVals");
                    String paramName = (String) colObj.get("value");
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equalsIgnoreCase(paramName)) {
                            found = true;
                            return true;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking repeat call criteria details. Error message: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the ADSMExternalAppEndpointRepeatCriteria row, reads its CRITERIA_ID and adds one
     * detail row per filter, each added separately; the fields are the ones getExistingFilterConfs
     * reads back. A failure part way leaves the rows already added in place.
     */
    public static void saveEndpointRepeatCallCriteria(Long webhookId, JSONObject authJSON) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMExternalAppEndpointRepeatCriteria");
            row.set("WEBHOOK_ID", webhookId);
            row.set("PARAM_NAME", (String) authJSON.get("iteratorColName"));
            row.set("INC_BY", (String) authJSON.get("iteratorVal"));
            row.set("OPTION_TYPE", (Integer) authJSON.get("paginationOption"));
            row.set("FIELD_TYPE", (Integer) authJSON.get("repeatColFieldType"));
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // CRITERIA_ID is taken from the row after add and fillGeneratedValues, and is then set
            // on every detail row.
            DataAccess.fillGeneratedValues(dataObject);
            Long criteriaId = (Long) row.get("CRITERIA_ID");
            JSONArray filters = (JSONArray) authJSON.get("filters");
            for (int i = 0; i < filters.length(); i++) {
                JSONObject obj = (JSONObject) filters.get(i);
                DataObject paramObj = CommonUtil.getPersistence().constructDataObject();
                Row paramRow = new Row("ADSMExternalAppEndpointRepeatCriteriaDetails");
                paramRow.set("CRITERIA_ID", criteriaId);
                paramRow.set("ATTRIB_ID", (String) obj.get("attribId"));
                paramRow.set("COMPONENT_ID", (Integer) obj.get("componentId"));
                paramRow.set("PROCESS_MATCH_CRITERIA", (String) obj.get("processMatchCriteria"));
                paramRow.set("MATCH_CRITERIA_ID", (Integer) obj.get("matchCriteriaId"));
                paramRow.set("PROCESSING_ORDER", (Integer) obj.get("processingOrder"));
                paramRow.set("PROCESSING_LEVEL", (Integer) obj.get("processingLevel"));
                JSONObject colObj = (JSONObject) obj.get("componentVals");
                paramRow.set("COLUMN_VALUE", (String) colObj.get("value"));
                paramObj.addRow(paramRow);
                CommonUtil.getPersistence().add(paramObj);
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving endpoint repeat call criteria details for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static String getExternalHCMName(Long appInstanceId) {
        // Resolves an instance to its app name in two lookups, the instance row's APP_ID and then
        // the app row's APP_NAME; "" is returned when either lookup fails.
        String appName = "";
        try {
            Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri1);
            Row rowForInstance = (Row) dObj.getFirstRow("ADSMExternalAppDetails");
            Long appId = (Long) rowForInstance.get("APP_ID");
            Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalApps", "APP_ID"), appId, 0);
            DataObject dObj1 = CommonUtil.getPersistence().get("ADSMExternalApps", cri2);
            Row rowForApp = (Row) dObj1.getFirstRow("ADSMExternalApps");
            appName = (String) rowForApp.get("APP_NAME");
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting external hcm name for the appInstanceId: " + appInstanceId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return appName;
    }

    public static JSONObject getCustomEndpointResponseFields(Long webhookId){
        // Rebuilds, from stored response parameters alone, the tree and data-type map that
        // testConnection returns after a live call, so fields can be edited without calling the
        // endpoint again.
        JSONObject responseFields = new JSONObject();
        try{
            JSONArray parsedResponse = new JSONArray();
            JSONObject webhookParamVsDataType = new JSONObject();
            String responseType = getResponseType(webhookId);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppResponseParams","WEBHOOK_ID"),webhookId,0));
            query.addSelectColumn(Column.getColumn(null,"*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(dataObject != null && !dataObject.isEmpty()){
            JSONArray childrens = new JSONArray();
                Iterator iterator = dataObject.getRows("ADSMExternalAppResponseParams");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                String paramPath = (String) row.get("PARAM_PATH");
                String paramName = (String) row.get("PARAM_NAME");
                // webhookParamVsDataType maps each parameter name to an object keyed by type key,
                // the path for JSON or XMLResponse.name for XML, holding Text, Number or Timestamp
                // and, for timestamps, a type key plus _timeFormat entry.
                if(!webhookParamVsDataType.has(paramName)){
                    webhookParamVsDataType.put(paramName,new JSONObject());
                }
                String dataType = "1";
                String timeFormat = "";
                String timePath = responseType.equalsIgnoreCase("XML") ? XML_RESPONSE_TREE_HEAD + "." + paramName : paramPath;
                // Stored DATA_TYPE "3" becomes Timestamp with the format stored under the type
                // key, "2" becomes Number and any other value Text; a row without CUSTOM_DETAILS
                // keeps "1", which the branches below also treat as Text.
                if(row.get("CUSTOM_DETAILS") != null){
                    String customDetailsStr=(String) row.get("CUSTOM_DETAILS");
                    JSONObject customDetails = new JSONObject(customDetailsStr);
                    if(customDetails.has("DATA_TYPE")){
                        dataType=customDetails.getString("DATA_TYPE");
                    }
                    if(dataType.equalsIgnoreCase("3")){
                        timeFormat = customDetails.optString((timePath + "_timeFormat"));
                        dataType = "Timestamp";
                    } else if(dataType.equalsIgnoreCase("2")){
                        dataType = "Number";
                    } else{
                        dataType = "Text";
                    }
                }
                if(dataType.equalsIgnoreCase("Timestamp")){
                    JSONObject pathVsDataTypeJson = webhookParamVsDataType.getJSONObject(paramName);
                    pathVsDataTypeJson.put(timePath, dataType);
                    pathVsDataTypeJson.put(timePath + "_timeFormat", timeFormat);
                    webhookParamVsDataType.put(paramName, pathVsDataTypeJson);
                }else if(dataType.equalsIgnoreCase("Number")){
                    JSONObject pathVsDataTypeJson = webhookParamVsDataType.getJSONObject(paramName);
                    pathVsDataTypeJson.put(timePath, dataType);
                    webhookParamVsDataType.put(paramName, pathVsDataTypeJson);
                } else{
                    JSONObject pathVsDataTypeJson = webhookParamVsDataType.getJSONObject(paramName);
                    pathVsDataTypeJson.put(timePath, "Text");
                    webhookParamVsDataType.put(paramName, pathVsDataTypeJson);
                }
                // XML names go flat under the single XMLResponse root; JSON names whose path
                // equals the name become top-level leaves.
                if(responseType.equalsIgnoreCase("XML")){
                childrens.put(paramName);
                } else {
                if(paramPath.equals(paramName)){
                paramPath.split("\\.");
                parsedResponse.put(paramName);
                } else {
                    // Dotted paths become nested nodes: path data.emp.id with name id yields
                    // [{text: data, children: [{text: emp, children: ["id"]}]}], and later paths
                    // under data.emp reuse the same nodes.
                    String[] pathParts = paramPath.split("\\.");
                    JSONObject rootObject = findOrCreateObject(parsedResponse, pathParts[0]);
                    JSONArray rootChildren = rootObject.optJSONArray("children");
                    if (rootChildren == null) {
                        rootChildren = new JSONArray();
                        rootObject.put("children", rootChildren);
                    }
                    insertIntoJsonArray(rootChildren, pathParts, 1, paramName);
                }
                }
            }
                if(responseType.equalsIgnoreCase("XML")){
                JSONObject obj=new JSONObject();
                obj.put("text", XML_RESPONSE_TREE_HEAD);
                obj.put("children",childrens);
                parsedResponse.put(obj);
                }
            }
            responseFields.put("webhookParamVsDataType", webhookParamVsDataType);
            responseFields.put("parsedResponse", parsedResponse);
            responseFields.put("responseType", responseType.toLowerCase());
        } catch(Exception e){
            e.printStackTrace();
        }
        return responseFields;
    }

	public static JSONObject saveCustomEndpointResponseFields(Long webhookId, String webhookParamVsDataTypeStr, AdventNetResourceBundle rb) {
		// Updates the stored data type and time format of existing response parameters from the
		// client's map, and never adds or removes parameters. It refuses, returning the guard's
		// error object, when a field used in an advanced filter would change type.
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
			if(isAdvFilterColumnDataTypeChanged(webhookId, appId, webhookParamVsDataType, resObj, rb, true)) {
				sIMFLogger.log(Level.INFO, "Data type of the attributes mapped in advanced filter are modified. Response fields cannot be updated.");
				return resObj;
			}
			// XML parameters are matched by PARAM_NAME and JSON ones by PARAM_PATH, since only
			// JSON paths identify a field on their own.
			String paramCheckColumn = responseType.equalsIgnoreCase("xml") ? "PARAM_NAME" : "PARAM_PATH";
			Set<String> keys = webhookParamVsDataType.keySet();
			Iterator<String> it = keys.iterator();
			while(it.hasNext()) {
				String key = it.next();
				// Top-level keys and inner path keys ending in _timeFormat hold formats, not
				// types, so they are skipped as entries here and only read through their base key.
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
					customDetails.put("DATA_TYPE", "1");
					if(webhookParamVsDataType.has(key)) {
						// For key hireDate at path data.hireDate marked Timestamp with
						// {"hireDate_timeFormat": {"data.hireDate": "yyyy-MM-dd"}}, CUSTOM_DETAILS
						// becomes {"DATA_TYPE":"3","data.hireDate_timeFormat":"yyyy-MM-dd"};
						// without a format the default "dd/MM/yyyy HH:mm" is used.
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
								customDetails.put("DATA_TYPE", "3").put(timePath + "_timeFormat", timeFormat);
							}
						}
					}
					// If a row already holds this exact serialized customDetails nothing is
					// written; otherwise the row is updated only when exactly one row matches the
					// endpoint and path.
					Criteria criWithDataType = criWithPath.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "CUSTOM_DETAILS"), (customDetails.toString()), 0, true));
					DataObject dataObject = (DataObject) CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", criWithDataType);
					if(dataObject.isEmpty()) {
						Criteria criWithKey = criWithWebhook.and(criWithPath);
						DataObject dObjKey = (DataObject) CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", criWithKey);
						SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
						sq.addSelectColumn(Column.getColumn(null, "*").count());
						sq.setCriteria((criWithKey));
						int count = DBUtil.getCount(sq);
						// With the count at 1 the single response parameter is updated, and the
						// instance's column details row for the same key gets the same DATA_TYPE
						// and CUSTOM_DETAILS so both tables agree.
						if(dObjKey != null && count == 1) {
							Row row = dObjKey.getRow("ADSMExternalAppResponseParams");
							row.set("CUSTOM_DETAILS", (customDetails.toString()));
							dObjKey.updateRow(row);
							CommonUtil.getPersistence().update(dObjKey);
							Criteria criForParamTable = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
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

	public static String getExternalAppName(Long appId) {
		// Returns the APP_NAME of the app with this id, or "" when the lookup fails.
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
	 * Deletes a mapping configuration unless a schedule still uses it; in that case message is
	 * "failed" and configUsedInArray lists the HTML-escaped automation names. Otherwise the
	 * configuration and its attribute mappings are deleted and message is "success".
	 */
	public static JSONObject deleteConfig(Long configId) {
		JSONObject resultObj = new JSONObject();
		try {
			String tableName = "ADSMExternalAppConfigurations";
			Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceId(configId);
			String sourceType = getExternalHCMName(appInstanceId);
			// Usage is matched on CONFIG_TYPE equal to the instance's app name; for an app named
			// DB, rows with a null CONFIG_TYPE also count.
			Criteria checkConfigInUse = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), sourceType, 0);
			if (sourceType.equalsIgnoreCase("DB")) {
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
				// The configuration row is deleted before its attribute mappings, each through its
				// own delete call.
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

	public static JSONObject deleteCustomEndpointConfig(JSONObject authJSON, AdventNetResourceBundle rb) throws Exception {
		// Deletes an endpoint unless a configuration uses it for matching; then message is
		// "failed" and mappingUsedInArray lists the HTML-escaped configuration names. If an
		// exception is caught, the result has no message key at all.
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
				// Only the adsmwebhooks row is deleted here.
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
	 * Adds one ADSMExternalAppColumnNameVsPath row for each path of each key that the instance
	 * does not have yet, and then renames its COLUMN_NAME to a quoted, upper-case name that ends
	 * with the generated id, so two keys with the same name still get different columns.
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
					// The path check is per instance, so a path already recorded by any endpoint
					// of the app is not added again.
					Criteria criWithPath = criWithInstance.and(new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "PATH"), path, 0, true));
					DataObject dataObject = (DataObject) CommonUtil.getPersistence().get("ADSMExternalAppColumnNameVsPath", criWithPath);
					if(dataObject.isEmpty()) {
						DataObject dObject = (DataObject) CommonUtil.getPersistence().constructDataObject();
						Row newRow = new Row("ADSMExternalAppColumnNameVsPath");
						newRow.set("APP_INSTANCE_ID", appInstanceId);
						newRow.set("PATH", path);
						newRow.set("KEY", key);
						newRow.set("COLUMN_NAME", key.toUpperCase());
						dObject.addRow(newRow);
						CommonUtil.getPersistence().add(dObject);
						DataAccess.fillGeneratedValues(dObject);
						// The id exists only after the row is added, which is why the name is
						// written in a second update.
						Long colID=(Long)newRow.get("COLUMN_ID");
						String suffix = "_"+colID;
						String updatedKey = key+suffix;
						// The name before quoting is kept to at most 48 characters: key
						// employeeNumber with id 42 becomes EMPLOYEENUMBER_42, while a
						// 60-character key with id 7 is cut to 46 characters before "_7" is
						// appended.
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
		// Existing double quotes are removed first so the wrapping never nests them: EMP"ID
		// becomes "EMPID".
		columnName = columnName.replaceAll("\"", "");
		return "\"" + columnName + "\"";
	}

	/**
	 * Maps each path to its COLUMN_NAME for the configuration's instance, limited to paths that
	 * are response parameters of the configuration's matching endpoints; when a path repeats, the
	 * later row overwrites the earlier one.
	 */
	public static Hashtable<String, String> getAllColumnPathVsNames(int config) {
		ArrayList<Long> webhookIds = getWebhookIDs(config);
		Hashtable<String, String> map = new Hashtable<String, String>();
		SelectQuery sq = new SelectQueryImpl(new Table("ADSMExternalAppColumnNameVsPath"));
		sq.addSelectColumn(new Column(null, "*"));
		Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"), config,0);
		// The endpoint ids of the configuration restrict the joined response parameters through an
		// array criterion on WEBHOOK_ID.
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

	public static Hashtable<Long, String> getAllColumnIdVsNames(int config) {
		// Maps COLUMN_ID to COLUMN_NAME for every column record of the configuration's instance,
		// with no endpoint filter.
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

	public static void saveParamDetails(String response, Long webhookId, Long appInstanceId, JSONObject childObj, JSONObject webhookParamVsDataType) {
		// Column details and column-name records are written before the response parameters, so a
		// new key already has its columns when its parameter rows are added.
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
					// A path that starts with "/" is treated as an XML path; every other path is
					// stored as JSON.
					String responseType = path.startsWith("/") ? "XML" : "JSON";
					Row newRow = new Row("ADSMExternalAppResponseParams");
					newRow.set("PARAM_NAME", key);
					newRow.set("PARAM_PATH", path);
					newRow.set("APP_INSTANCE_ID", appInstanceId);
					newRow.set("WEBHOOK_ID", webhookId);
					newRow.set("RESPONSE_TYPE", responseType);
					newRow.set("RESPONSE_CODE", 200);
					// PARAM_DB_COLUMN_NAME is set to the key; getFieldElementDetails and
					// checkParamsdetailsForUpdate later look up rows through that value.
					newRow.set("PARAM_DB_COLUMN_NAME", key);
					JSONObject customDetails = new JSONObject();
					customDetails.put("DATA_TYPE", "1");
					if(webhookParamVsDataType.has(key)) {
						String timePath = responseType.equalsIgnoreCase("XML") ? XML_RESPONSE_TREE_HEAD + "." + key : path;
						// The time format starts from "dd/MM/yyyy HH:mm", may be replaced from the
						// top-level key plus _timeFormat object, and is replaced last by a type
						// key plus _timeFormat entry inside the key's own object.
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
							// Key hireDate at path data.hireDate with {"hireDate":
							// {"data.hireDate": "Timestamp", "data.hireDate_timeFormat":
							// "yyyy-MM-dd"}} stores
							// {"DATA_TYPE":"3","data.hireDate_timeFormat":"yyyy-MM-dd"}; a key
							// with no entry stores {"DATA_TYPE":"1"}.
							if(dataType.equalsIgnoreCase("Number")) {
								customDetails.put("DATA_TYPE", "2");
							}
							else if(dataType.equalsIgnoreCase("Timestamp")) {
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
					// Each path row is added on its own, so an exception keeps the rows already
					// added and skips the remaining paths of that key.
					CommonUtil.getPersistence().add(dataObject);
				}
			} catch (Exception e) {
				sIMFLogger.log(Level.SEVERE, "Exception occured while saving param details for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

  /**
   * Adds one ADSMExternalAppColumnDetails row per key that the instance lacks, with its data type
   * taken from the key's first path; the fixed values are a length of 250, nullable, and not
   * primary.
   */
  public static void saveExternalAppColumnDetails(JSONObject childObj, Long appInstanceId, JSONObject webhookParamVsDataType){
    Iterator<String> keys = childObj.keys();

    while(keys.hasNext()){
      String key = keys.next();

      try{
        Criteria criForParamTable = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
        criForParamTable = criForParamTable.and(new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_FIELD_NAME"), key, 0, true));
        DataObject dObjParam = (DataObject)CommonUtil.getPersistence().get("ADSMExternalAppColumnDetails", criForParamTable);
  
        if(dObjParam.isEmpty()){
          Row newRow = new Row ("ADSMExternalAppColumnDetails");

          newRow.set("APP_INSTANCE_ID", appInstanceId);
          newRow.set("APP_FIELD_NAME", key);
          newRow.set("DISPLAY_FORMAT", key);

          JSONObject customDetails = new JSONObject();
          customDetails.put("DATA_TYPE", "1");
          String path;
          if(webhookParamVsDataType.has(key)){
            // Only the first path decides the column's type, so a key found at several paths takes
            // the type of the first.
            path = childObj.getJSONArray(key).getString(0);
            String responseType = path.startsWith("/") ? "XML" : "JSON";
            String timePath = responseType.equalsIgnoreCase("XML") ? XML_RESPONSE_TREE_HEAD+"."+key : path;
            String timeFormat = "dd/MM/yyyy HH:mm";

            if(webhookParamVsDataType.has(key+"_timeFormat")){
              JSONObject pathVsTimeFormat = webhookParamVsDataType.getJSONObject(key+"_timeFormat");
              if(pathVsTimeFormat.has(timePath)){
                timeFormat = pathVsTimeFormat.getString(timePath);
              }
            }

            JSONObject pathVsDataType = webhookParamVsDataType.getJSONObject(key);
            if(pathVsDataType.has(timePath)) {
              String dataType = pathVsDataType.getString(timePath);

              if (dataType.equalsIgnoreCase("Number")) {
                customDetails.put("DATA_TYPE", "2");
              } else if (dataType.equalsIgnoreCase("Timestamp")) {
                customDetails.put("DATA_TYPE", "3");
                customDetails.put(timePath + "_timeFormat", timeFormat);
              }
            }

          }

          newRow.set("DATA_TYPE", customDetails.get("DATA_TYPE"));
          newRow.set("CUSTOM_DETAILS", customDetails.toString());
          newRow.set("LENGTH", 250);
          newRow.set("ISNULLABLE", true);
          newRow.set("ISPRIMARY", false);

          dObjParam.addRow(newRow);
        }
        CommonUtil.getPersistence().add(dObjParam);
      }
      catch(Exception e){
        sIMFLogger.log(Level.SEVERE, "Exception occured while saving external app column details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
        e.printStackTrace();
      }
    }    
  }

  public static Long getInstanceId(Long appId){
    // Returns the first APP_INSTANCE_ID recorded for the app, or -1L when the lookup fails.
    Long appInstanceId = -1L;
    try{

      Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_ID"), appId, 0);
      DataObject dObj =(DataObject) CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri1);

      Row rowForInstance = dObj.getFirstRow("ADSMExternalAppDetails");
      appInstanceId = (Long) rowForInstance.get("APP_INSTANCE_ID");
    }
    catch(Exception e){
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting instance id for the app id: " + appId + ". Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return appInstanceId;
  }

  /**
   * Turns a reply into the key-to-paths map used by every save and update step: JSON replies go
   * through ADMPExternalHCMJSONParser.getChildElements, while an XML reply, or an empty one when
   * configCsvJSON is present, is built from the configured CSV columns. Any other text is logged
   * as invalid and an empty object is returned.
   */
  public static JSONObject getChildObject(String res, JSONObject authJSON) {
      JSONObject childObj = new JSONObject();
      try {
          if (res.startsWith("[") || res.startsWith("{")) {
              if (res.startsWith("[")) {
                  final JSONArray response = new JSONArray(res);
                  childObj = ADMPExternalHCMJSONParser.getChildElements(response);
              }
              else {
                  final JSONObject response2 = new JSONObject(res);
                  childObj = ADMPExternalHCMJSONParser.getChildElements(response2);
              }
          }
          else if(res.startsWith("<") || (res.isEmpty() && authJSON.has("configCsvJSON"))) {
            JSONArray configCsvJSON = (JSONArray) authJSON.get("configCsvJSON");
            childObj = ADMPExternalHCMXMLParser.getChildObjFromConfigCSV(configCsvJSON);
          }
          else{
            throw new Exception("INVALID RESPONSE. Response doesn't starts with { or [ or <");
          }
      }
      catch (Exception e) {
        sIMFLogger.log(Level.SEVERE, "Exception occured while getting child object. Error message: " + e.getMessage());
        e.printStackTrace();
      }
      return childObj;
  }    

  /**
   * Sends one endpoint request: it resolves app and instance ids, merges stored auth values into
   * the headers or parameters, drops MBP__ parameters, and tries the call up to three times; it
   * returns HTTPUtil's response object with STATUS_CODE, MESSAGE and RESPONSE_MSG.
   */
  public static JSONObject getResponseForCustomConfig(final JSONObject authJSON, final Boolean checkAlias, ADMPMacroParser macroParser) {
    JSONObject responseObject = new JSONObject();
    JSONObject authDetails = null;
    final String endpointUrl = authJSON.getString("endpointUrl");
    final String method = authJSON.getString("method");
    final String messageType = authJSON.getString("messageType");
    String messageBody = authJSON.getString("messageBody");
    Integer timeOut = 40000;
    // Without timeOut the request uses 40000; the value is read through toString, so numbers and
    // numeric strings are both accepted.
    if (authJSON.has("timeOut")) { timeOut = Integer.parseInt(authJSON.get("timeOut").toString()); }
    if (messageType.equalsIgnoreCase("x-www-form-urlencoded")) { messageBody = WebhookHandler.getMessageBodyForXWWWFormUrlEncodedType(authJSON.getString("messageBody")); }
    final JSONArray parameters = (JSONArray)authJSON.get("parameter");
    final JSONArray headers = (JSONArray)authJSON.get("header");
    Long appInstanceId = -1L;
    Long appid = -1L;
    Map<String, List<String>> responseHeader = null;
    final Long webhookId = authJSON.getLong("webhookId");
    // appid may be a string or a number; without it the instance comes from the endpoint, and the
    // app id is then derived from the instance.
    if (authJSON.has("appid")) {
        if (authJSON.get("appid") instanceof String) {
            appid = Long.parseLong((String)authJSON.get("appid"));
        }
        else {
            appid = authJSON.getLong("appid");
        }
        appInstanceId = getAppInstanceIdForAppId(appid);
    }
    else {
        appInstanceId = getAppInstanceIdForWebhook(webhookId);
    }
    Boolean processCompleted = false;
    if (appid.equals(-1L)) {
        appid = getAppIdForAppInstanceId(appInstanceId);
    }
    try {
        final JSONObject certDetailsObj = getCertDetails(appid);
        JSONObject headerObject = FcJSONUtility.convertJsonArrayToJsonObject(headers, "key", "value");
        final JSONObject parameterObject = FcJSONUtility.convertJsonArrayToJsonObject(parameters, "key", "value");
        // Type-2 endpoints are sent without injected auth; other types use the authDetails carried
        // in the JSON, as getCustomHCMAuthDetails supplies, or else read them from storage.
        if (authJSON.getInt("webhookType") != 2) {
            if (authJSON.keySet().contains("authDetails")) { authDetails = (JSONObject)authJSON.get("authDetails"); }
            else { authDetails = ADMPExternalHCMImpl.getAuthDetails(appInstanceId, false); }
            final String authType = authDetails.getString("authType");
            final JSONObject authFields = authDetails.getJSONObject("authFields");
            // Parsed auth values overwrite only parameters whose names the endpoint already has,
            // so auth reaches the request only where the endpoint carries the placeholder.
            if (authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("parameter")) {
                final JSONObject parsedObj = ADMPExternalHCMAuthorization.getParsedAuthObject(appInstanceId, authDetails, macroParser, authJSON);
                for (final String key : parsedObj.keySet()) {
                    if (parameterObject.has(key)) {
                        parameterObject.put(key, parsedObj.get(key));
                    }
                }
            }
            else if (authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("header")) {
                final JSONObject parsedObj = ADMPExternalHCMAuthorization.getParsedAuthObject(appInstanceId, authDetails, macroParser, authJSON);
                for (final String key : parsedObj.keySet()) {
                    // For the awsAuth type, an existing Authorization header lets every parsed
                    // auth key through, so extra signing headers are added beside it.
                    if (headerObject.has(key) || (authType.equals("awsAuth") && headerObject.has("Authorization"))) {
                        headerObject.put(key, parsedObj.get(key));
                    }
                }
            }
        }
        // MBP__ entries are message-body settings, not query parameters, so they are removed
        // before sending.
        Iterator keys = parameterObject.keys();
        while (keys.hasNext()) {
            final String key2 = (String) keys.next();
            if (key2.startsWith("MBP__")) {
                // Removal goes through the iterator so entries can be deleted while the keys are
                // being walked.
                keys.remove();
            }
        }
        int retryCounter = 0;
        Long waitTime = 30000L;
        final boolean isTestAndSave = authJSON.optBoolean("isTestAndSave");
        // With a 500 on every try: the first attempt fails, the second refreshes an OAuth token,
        // waits 30000 ms and fails, the third waits 60000 ms and fails, and the last response
        // object is returned.
        while (!processCompleted && retryCounter < 3) {
            try {
                // The token refresh happens only before the second attempt and only for a real
                // webhook id; the new value is applied only when the auth is added as a header.
                if (retryCounter == 1 && webhookId > -1L) {
                    final JSONObject updatedObj = checkAndUpdateAccessTokn(appid, appInstanceId);
                    if (!updatedObj.isEmpty() && updatedObj.getString("field").equals("header")) {
                        headerObject.put(updatedObj.getString("key"), updatedObj.getString("value"));
                    }
                }
                // Test and save flows skip the waits so the user gets an answer without delay.
                if (!isTestAndSave && retryCounter > 0) {
                    Thread.sleep(waitTime);
                    waitTime += 30000L;
                }
                responseObject = HTTPUtil.makeRequest(HTTPUtil.getHTTPMethod(method), endpointUrl, headerObject, parameterObject, messageType, messageBody, certDetailsObj, timeOut);
                final int responseCode = (Integer)responseObject.get("STATUS_CODE");
                if (responseCode > 199 && responseCode < 300) {
                    if (checkAlias) {
                        final String responseEdited = ADMPExternalHCMJSONParser.editResponse((String)responseObject.get("RESPONSE_MSG"), authJSON);
                        // A 200 whose edited body contains token_expired on the first attempt
                        // counts as a failure, so the second attempt runs with a refreshed token.
                        if (responseCode == 200 && responseEdited.contains("token_expired") && retryCounter == 0) {
                            sIMFLogger.log(Level.INFO, "Got authToken Expired in response, So going to update authToken using refresh token and retry. ");
                            ++retryCounter;
                            continue;
                        }
                        responseObject.put("RESPONSE_MSG", (Object)responseEdited);
                    }
                    processCompleted = true;
                    continue;
                }
                else {
                    ++retryCounter;
                }
            }
            catch (Exception e2) {
                ++retryCounter;
                e2.printStackTrace();
            }
        }
    }
    catch (Exception ex) {
        // An exception outside the retry loop, such as from the auth lookups, is returned as
        // STATUS_CODE 400 with the exception message in MESSAGE.
        ex.printStackTrace();
        responseObject.put("MESSAGE", (Object)ex.getMessage());
        responseObject.put("STATUS_CODE", 400);
    }
    return responseObject;
  }

  public static void checkAndUpdateAwsKey(JSONObject headers, JSONObject authJSON, JSONObject authFields) {
    // saveAWSAuthDetails stores the placeholder RUN_TIME_CONSTRUCTED as the Authorization value;
    // only that placeholder is swapped for a freshly signed key and its X-Amz-Date.
    if (headers.has("Authorization") && headers.getString("Authorization").equalsIgnoreCase("RUN_TIME_CONSTRUCTED")) {
      JSONObject awsKeyObj = ADMPExternalHCMAuthorization.constructSignedAwsKey(authJSON, authFields);
      headers.put("Authorization", awsKeyObj.getString("key"));
      headers.put("X-Amz-Date", awsKeyObj.getString("amzDate"));
    }
  }

  /**
   * Creates or updates the app's client certificate row, with the PFX path only when given, and
   * then sets IS_MTLS on the app; it returns "success" or "error".
   */
  public static String saveCertPath(JSONObject obj, String appid, String passphrase) {
    String status = "success";
    try {
        Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppClientCertificateDetails", "APP_ID"), (Object)Long.parseLong(appid), 0);
        DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppClientCertificateDetails", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ADSMExternalAppClientCertificateDetails");
            row.set("PASSPHRASE", (Object)passphrase);
            row.set("CERT_PATH", (Object)obj.getString("certFile"));
            row.set("KEY_PATH", (Object)obj.getString("keyFile"));
            if (obj.has("pfxPath")) {
                row.set("PFX_PATH", (Object)obj.getString("pfxPath"));
            }
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
        else {
            Row row = new Row("ADSMExternalAppClientCertificateDetails");
            row.set("APP_ID", (Object)Long.parseLong(appid));
            row.set("PASSPHRASE", (Object)passphrase);
            row.set("CERT_PATH", (Object)obj.getString("certFile"));
            row.set("KEY_PATH", (Object)obj.getString("keyFile"));
            if (obj.has("pfxPath")) {
                row.set("PFX_PATH", (Object)obj.getString("pfxPath"));
            }
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
        Criteria criteria2 = new Criteria(Column.getColumn("ADSMExternalApps", "APP_ID"), (Object)appid, 0);
        DataObject dataObject2 = CommonUtil.getPersistence().get("ADSMExternalApps", criteria2);
        Row firstRow = dataObject2.getFirstRow("ADSMExternalApps");
        firstRow.set("IS_MTLS", (Object)true);
        dataObject2.updateRow(firstRow);
        CommonUtil.getPersistence().update(dataObject2);
    }
    catch (Exception e) {
        status = "error";
        e.printStackTrace();
    }
    return status;
  }

  /**
   * Removes the certificate row and clears IS_MTLS only when the flag is set and a row exists;
   * "success" is also returned when there was nothing to delete, and "error" only when an
   * exception is thrown.
   */
  public static String deleteCertDetails(String appid) {
    try {
        Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps", "APP_ID"), (Object)Long.parseLong(appid), 0);
        DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", criteria);
        if (!dataObject.isEmpty()) {
            Row firstRow = dataObject.getFirstRow("ADSMExternalApps");
            if ((boolean)firstRow.get("IS_MTLS")) {
                Criteria criteria2 = new Criteria(Column.getColumn("ADSMExternalAppClientCertificateDetails", "APP_ID"), (Object)appid, 0);
                DataObject dataObject2 = CommonUtil.getPersistence().get("ADSMExternalAppClientCertificateDetails", criteria2);
                if (!dataObject2.isEmpty()) {
                    DataAccess.delete("ADSMExternalAppClientCertificateDetails", criteria2);
                    firstRow.set("IS_MTLS", (Object)false);
                    dataObject.updateRow(firstRow);
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        }
        return "success";
    }
    catch (Exception e) {
        e.printStackTrace();
        return "error";
    }

}

  public static JSONObject getCertDetails(final Long appid) {
      return WebhookHandler.getCertDetails(appid);
  }

  /**
   * Loads a stored endpoint into the JSON shape that getResponseForCustomConfig and
   * checkAndUpdateWebhookObj read: URL, method, message type and body, header and parameter arrays
   * of {key, value}, type, timeOut and dependentEndpoint. A missing dependency reads as -1L, and
   * fields set before a failure are kept.
   */
  public static JSONObject getCustomHCMAuthDetails(Long webhookId) {
    JSONObject obj = new JSONObject();
    try{
      Long appInstanceId = getAppInstanceIdForWebhook(webhookId);
      Long appid = getAppIdForAppInstanceId(appInstanceId);
      obj.put("appid", appid);
      Criteria cri1 = new Criteria(Column.getColumn("adsmwebhooks", "WEBHOOK_ID"), webhookId, 0);

      DataObject webdata = (DataObject)CommonUtil.getPersistence().get("adsmwebhooks", cri1);
      Row webrow = webdata.getFirstRow("adsmwebhooks");

      String endpointUrl = (String)webrow.get("URL");
      obj.put("endpointUrl", (String)webrow.get("URL"));
      obj.put("method", (String)webrow.get("Method"));
      obj.put("messageType", (String)webrow.get("MESSAGE_TYPE"));
      obj.put("messageBody", (String)webrow.get("MESSAGE"));
      obj.put("endpointName", (String)webrow.get("WEBHOOK_NAME"));
      obj.put("timeOut", webrow.getLong("TIME_OUT"));
      obj.put("webhookType", webrow.get("WEBHOOK_TYPE"));
      if(webrow.get("DEPENDING_WEBHOOK_ID") == null) obj.put("dependentEndpoint", -1L);
      else obj.put("dependentEndpoint", webrow.get("DEPENDING_WEBHOOK_ID"));

      Criteria cri2 = new Criteria(Column.getColumn("adsmwebhookheaderdetails", "WEBHOOK_ID"), webhookId, 0);

      DataObject headData = (DataObject)CommonUtil.getPersistence().get("adsmwebhookheaderdetails", cri2);
      JSONArray headers = new JSONArray();
      if(headData != null){
        Iterator it1 = headData.getRows("adsmwebhookheaderdetails");

        while(it1.hasNext()){
          JSONObject header = new JSONObject();
          Row head = (Row)it1.next();

          header.put("key", (String)head.get("HEADER_KEY"));
          header.put("value", (String)head.get("HEADER_VALUE"));

          headers.put(header);
        }
      }
      obj.put("header", headers);

      Criteria cri3 = new Criteria(Column.getColumn("adsmwebhookparamdetails", "WEBHOOK_ID"), webhookId, 0);

      DataObject paramData = (DataObject)CommonUtil.getPersistence().get("adsmwebhookparamdetails", cri3);
      JSONArray parameters = new JSONArray();
      // All parameter rows are included, MBP__ rows too; getResponseForCustomConfig removes those
      // before sending.
      if(paramData != null){
        Iterator it1 = paramData.getRows("adsmwebhookparamdetails");

        while(it1.hasNext()){
          JSONObject parameter = new JSONObject();
          Row param = (Row)it1.next();

          parameter.put("key", (String)param.get("PARAM_NAME"));
          parameter.put("value", (String)param.get("PARAM_VALUE"));

          parameters.put(parameter);
        }
      }
      Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseAliasDetails", "WEBHOOK_ID"),webhookId,0 );
      DataObject dataObject =  CommonUtil.getPersistence().get("ADSMExternalAppResponseAliasDetails", cri);
      // aliasObj is set only when the endpoint has alias rows, so callers must check for the key.
      if(dataObject !=null && dataObject.isEmpty() == false){
        JSONArray aliasArr = new JSONArray();
        Iterator it = dataObject.getRows("ADSMExternalAppResponseAliasDetails");
        while(it.hasNext()){
          JSONObject obj1 = new JSONObject();
          Row r = (Row)it.next();
          obj1.put("path", (String)r.get("ALIAS_PATH"));
          obj1.put("pathWithoutKey", (String)r.get("ALIAS_PATH_WITHOUT_KEY"));
          obj1.put("aliasName", (String)r.get("ALIAS_NAME"));
          aliasArr.put(obj1);
        }
        obj.put("aliasObj", (Object)aliasArr);
      }

      obj.put("parameter", parameters);
      obj.put("webhookId", webhookId);
      // Non-authorization endpoints carry their auth details, so a later request need not read
      // them again.
      if(obj.getInt("webhookType") != 2){
        obj.put("authDetails", ADMPExternalHCMImpl.getAuthDetails(appInstanceId,false));
      }
    }
    catch(Exception e){
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting custom hcm authObj for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return obj;
  }

  public static JSONArray getMatchingAttribDetails(int configId){
    // Lists each matching-attribute row of the configuration with its endpoint, the endpoint's
    // type (one lookup per row), and the matching parameter id and name.
    JSONArray matchingAttribArr = new JSONArray();
    Long configid = Long.valueOf(configId);
    try{

      Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configid, 0);
      DataObject dataObject =  CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", cri);

      if(dataObject != null && !dataObject.isEmpty()){
        Iterator it = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");

        while(it.hasNext()){
          Row row = (Row)it.next();
          JSONObject obj = new JSONObject();
          obj.put("webhookId", (Long)row.get("WEBHOOK_ID"));
          obj.put("webhookType", getWebhookType((Long)row.get("WEBHOOK_ID")));
          obj.put("paramId", (Long)row.get("IS_MATCHING_ATTR_ID"));
          obj.put("matchingAttrName", (String)row.get("IS_MATCHING_ATTR_NAME"));
          matchingAttribArr.put(obj);
        }
      }

    }
    catch(Exception e){
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting matching attribute details array for configId: " + configId + ". Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return matchingAttribArr;
  }

  public static Integer getWebhookType(Long webhookId){
    // Returns the stored WEBHOOK_TYPE, or 0 when the endpoint is missing or the lookup fails.
    Integer type = 0;
    try{
      Criteria cri = new Criteria(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"), webhookId, 0);
      DataObject dataObject =  CommonUtil.getPersistence().get("ADSMWebhooks", cri);

      if(!dataObject.isEmpty()){
        Row row = dataObject.getFirstRow("ADSMWebhooks");
        type = (Integer)row.get("WEBHOOK_TYPE");
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }

    return type;
  }

	/**
	 * Lists each matching-attribute row of the configuration with its endpoint and primary
	 * attribute id and name; the result is empty on failure.
	 */
	@SuppressWarnings("deprecation")
	public static JSONArray getPrimaryAttribDetails(int configId) {
		JSONArray primaryAttribArr = new JSONArray();
		Long configid = (long)configId;
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails","CONFIG_ID"),configid,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", cri);
			if(dataObject!=null && !dataObject.isEmpty()) {
				Iterator itt = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");
				while(itt.hasNext())
				{
					Row row = (Row)itt.next();
					JSONObject obj = new JSONObject();
					obj.put("webhookId",(Long)row.get("WEBHOOK_ID"));
					obj.put("paramId",(Long)row.get("PRIMARY_ATTR_ID"));
					obj.put("primaryAttrName",(String)row.get("PRIMARY_ATTR_NAME"));
					primaryAttribArr.put(obj);
				}
			}
		}catch(Exception e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting primary attribute details array for the configId: " + configId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return primaryAttribArr;
	}

	public static String getParamPath(Long paramId) {
		// Returns the stored path of one response parameter, or "" when it is missing or the
		// lookup fails.
		String path = "";
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"),paramId,QueryConstants.EQUAL);
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMExternalAppResponseParams");
				path = (String) row.get("PARAM_PATH");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting param path for the paramId: " + paramId
					+ ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * For custom entries the id is a NAMING_FORMAT_ID and the naming format's FORMAT_COLUMN_VALUE
	 * is returned; otherwise the response parameter's PARAM_PATH is returned, and "" on failure.
	 */
	public static String getParamPathForMapping(Long paramId,boolean isCustom) {
		String path = "";
		try {
			if(!isCustom)
			{
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"),paramId,QueryConstants.EQUAL);
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if (dataObject != null) {
				Row row = dataObject.getFirstRow("ADSMExternalAppResponseParams");
				path = (String) row.get("PARAM_PATH");
			}}else
			{
				Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppNamingFormat", "NAMING_FORMAT_ID"),paramId,QueryConstants.EQUAL);
				@SuppressWarnings("deprecation")
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppNamingFormat", cri);
				if (dataObject != null) {
					Row row = dataObject.getFirstRow("ADSMExternalAppNamingFormat");
					path =  (String)row.get("FORMAT_COLUMN_VALUE");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	public static String getDBNameForPath(String path) {
		// Searches all endpoints and returns the first row's PARAM_DB_COLUMN_NAME, so a path used
		// by several endpoints resolves to whichever row comes first.
		String name = "";
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_PATH"),path,QueryConstants.EQUAL);
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMExternalAppResponseParams");
				name = (String) row.get("PARAM_DB_COLUMN_NAME");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting db name for the path: " + path + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return name;
	}

	public static String getPathForDBName(String dbColumn) {
		// Reverse of getDBNameForPath, also taking the first matching row across all endpoints.
		String path = "";
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_DB_COLUMN_NAME"),dbColumn,QueryConstants.EQUAL);
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMExternalAppResponseParams");
				path = (String) row.get("PARAM_PATH");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting path for db column: " + dbColumn + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return path;
	}

	public static String getPathForMsgBodyParam(String paramName, Long webhookId) {
		String path = "";
		// Names without the MBP__ prefix return "" without a query; for body parameters, the
		// stored PARAM_VALUE of this endpoint is returned as the path.
		if (!paramName.startsWith("MBP__")) {
			return path;
		}
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMWebhookParamDetails", "PARAM_NAME"),paramName,QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"),webhookId,QueryConstants.EQUAL));
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMWebhookParamDetails", cri);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMWebhookParamDetails");
				path = (String) row.get("PARAM_VALUE");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting path for messsage body param: " + paramName + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Maps PARAM_ID to PARAM_PATH for the response parameters the configuration maps, leaving out
	 * naming-format mappings, whose ids refer to a different table.
	 */
	public static Hashtable getParamIdvsPath(int config) {
		@SuppressWarnings("rawtypes")
		Hashtable paramIdvsPath = new Hashtable();
		try {
			@SuppressWarnings("deprecation")
			SelectQuery sq = (SelectQuery)(new SelectQueryImpl(new Table("ADSMExternalAppResponseParams")));
			Join join =
	                new Join(new Table("ADSMExternalAppResponseParams"), new Table("ADSMExternalAppConfigAttrMapping"), new String[] {"PARAM_ID"}, new String[] {"PARAM_ID"}, 1);
	        Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "CONFIG_ID"), config,QueryConstants.EQUAL);
	        crit = crit.and(new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "IS_MATCHING_ATTRIB"), "NamingFormat",QueryConstants.NOT_EQUAL));
	        sq.addSelectColumn(new Column(null, "*"));
	        sq.addJoin(join);
	        sq.setCriteria(crit);
	        @SuppressWarnings("deprecation")
	        DataObject dataObject = CommonUtil.getPersistence().get(sq);
	        
	        if(dataObject!=null && !dataObject.isEmpty())
	        {
	        	Iterator itt = dataObject.getRows("ADSMExternalAppResponseParams");
	        	while(itt.hasNext())
	        	{
	        		Row row = (Row)itt.next();
	        		Long paramId = (Long)row.get("PARAM_ID");
	        		String path = (String)row.get("PARAM_PATH");
	        		paramIdvsPath.put(paramId,path);
	        	}
	        }

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return paramIdvsPath;
	}

	/**
	 * Adds path → column details for each response parameter of the endpoint whose path is not yet
	 * a key of obj, so entries already present win; obj is changed in place and returned.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static JSONObject getFieldElements(Long webhookId, JSONObject obj) {
		
		try {
			Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppResponseParams","WEBHOOK_ID"),webhookId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri1);
			if (dataObject != null && !dataObject.isEmpty()) 
			{
				Iterator<?> it = dataObject.getRows("ADSMExternalAppResponseParams"); 
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					String path = (String)row.get("PARAM_PATH");
					Iterator<?> keys =  obj.keys();
					boolean f=false;
					while(keys.hasNext())
					{
						String key = (String)keys.next();
						if(key.equals(path))
						{
							f=true;
							
							break;
						}
					}
					if(!f)
					{
						// Lookup goes by PARAM_DB_COLUMN_NAME, which saveParamDetails sets to the
						// key, and that matches APP_FIELD_NAME in the column details.
						obj.put((String)row.get("PARAM_PATH"), getFieldElementDetails((String)row.get("PARAM_DB_COLUMN_NAME")));
					}
				}
				
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting field elements for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		return obj;
	}

	/**
	 * Returns DB_COLUMN (from DISPLAY_FORMAT), DATA_TYPE, LENGTH, ISNULLABLE and CUSTOM_DETAILS of
	 * the first column-details row with this field name across all instances; the result is empty
	 * when none is found.
	 */
	@SuppressWarnings("deprecation")
	public static JSONObject getFieldElementDetails(String paramName) {
	JSONObject obj = new JSONObject();
	try
	{
		Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails","APP_FIELD_NAME"),paramName,QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppColumnDetails", cri);
		if(dataObject!= null && !dataObject.isEmpty()) {
			Row row  = dataObject.getFirstRow("ADSMExternalAppColumnDetails");
			obj.put("DB_COLUMN",(String)row.get("DISPLAY_FORMAT"));
			obj.put("DATA_TYPE",(String)row.get("DATA_TYPE"));
			obj.put("LENGTH",(Integer)row.get("LENGTH"));
			obj.put("ISNULLABLE",(boolean)row.get("ISNULLABLE"));
			obj.put("CUSTOM_DETAILS",(String)row.get("CUSTOM_DETAILS"));
		}
		
	}catch(Exception e)
	{
		sIMFLogger.log(Level.SEVERE, "Exception occured while getting field element details for the paramName: " + paramName + ". Error message: " + e.getMessage());
		e.printStackTrace();
	}
	return obj;
}

	/**
	 * Merges the field elements of each endpoint used by the configuration into one object; for a
	 * path shared by endpoints, the first endpoint processed keeps its entry.
	 */
	@SuppressWarnings("deprecation")
	public static JSONObject getAllFieldElements(int ConfigId) {
		Long configid = (long)ConfigId;
		JSONObject obj = new JSONObject();
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails","CONFIG_ID"),configid,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", cri);
			if(dataObject!=null && !dataObject.isEmpty()) {
				Iterator itt = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");
				while(itt.hasNext()) 
				{
					Row row = (Row)itt.next();
					Long webhookId = (Long)row.get("WEBHOOK_ID");
					obj = getFieldElements(webhookId,obj);
				}
			}
		}catch(Exception e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting all field elements for the configId: " + ConfigId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Collects the source columns that a mapping reads: a mapped value that is itself a key of
	 * inputRecords is taken whole, and any other value is treated as a format whose %name% parts
	 * are added, so "%first%.%last%" contributes first and last.
	 */
	public static HashSet<String> getAdvncConfigColumns(Hashtable<String,String> mappingLdapVsDBPath, Hashtable inputRecords)
	{
		HashSet colList = new HashSet();
		
		try
		{
			Set<String> mappingKeys = mappingLdapVsDBPath.keySet();
			
			for(String key : mappingKeys)
			{
				if(inputRecords.containsKey(mappingLdapVsDBPath.get(key)))
				{
					colList.add(mappingLdapVsDBPath.get(key));
				}
				else
				{
					colList.addAll(getColumnNamesFromMacro(mappingLdapVsDBPath.get(key)));
				}
			}
		}
		catch(Exception e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting advanced config columns. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		return colList;
	}

	// Collects the non-empty names enclosed in '%' pairs, e.g. "%A%-%B%" gives [A, B]
	@SuppressWarnings("unchecked")
	private static ArrayList<String> getColumnNamesFromMacro(String macro)
	{
		ArrayList arr = new ArrayList();
		int startIndex=0;
		int endIndex=0;
		// Each pass takes the first pair of '%' and keeps the text after the closing one, so
		// "%%x%y%" yields only y: the empty pair is skipped, and x lies outside any pair; a lone
		// trailing '%' ends the loop.
		while(macro.indexOf('%')!=-1)
		{
			startIndex = macro.indexOf('%');
			if(macro.indexOf('%', startIndex+1)==-1)
			{
				break;
			}
			else
			{
				endIndex =  macro.indexOf('%', startIndex+1);
				if (!(macro.substring(startIndex+1, endIndex).equals("")))
				{
					arr.add(macro.substring(startIndex+1, endIndex));
				}
				startIndex=endIndex+1;
				macro = macro.substring(startIndex, macro.length());
			}
		}
		
		
		return arr;
		
	}

	/**
	 * Returns the configuration's APP_INSTANCE_ID, or -1L when the lookup fails.
	 */
	public static Long getAppInstanceId(Long configId) {
		
		Long appInstanceId =-1L;
		try 
		{
			String tableName = "ADSMExternalAppConfigurations";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"),configId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row firstRow = dataObject.getFirstRow(tableName);
			appInstanceId = (Long) firstRow.get("APP_INSTANCE_ID");
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting app instance id for the configId: " + configId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return appInstanceId;
	}

	/**
	 * Builds the mapping rows of a configuration for the client. Response-parameter rows carry
	 * their path and a dataType of 151 when CUSTOM_DETAILS holds a time format, or 1 otherwise,
	 * and are kept once per PARAM_ID. Naming-format rows are kept once per target column, with 151
	 * for convert formats and 1 otherwise.
	 */
	public static JSONArray getDBAttrMapping(int configId)
	{
		JSONArray mappingData = new JSONArray();
		
		try
		{
			ArrayList<Long> paramIds = new ArrayList<>();
			String tableName = "ADSMExternalAppConfigAttrMapping";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			ArrayList mappedColums = new ArrayList();
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"),configId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(tableName, (Criteria)null);
			while(it.hasNext())
			{
				Row r = (Row)it.next(); 
				JSONObject jsonObj  = new JSONObject();
				Long paramId = (Long)r.get("PARAM_ID");
				jsonObj.put("dbColumnName",r.get("PARAM_DB_COLUMN_NAME"));
				jsonObj.put("ldapName",r.get("LDAP_NAME"));
				jsonObj.put("isPrimary",false);
				jsonObj.put("paramId",paramId);
				if(((String)r.get("IS_MATCHING_ATTRIB")).equalsIgnoreCase("NamingFormat"))
				{
					//If the param id is already used by a response param, offset it with 999
					jsonObj.put("paramId",paramIds.contains(paramId)?paramId+999L:paramId);
					jsonObj.put("isNamingFormat",true);
					String formatValue = getParamPathForMapping((Long)r.get("PARAM_ID"),true);
					if(mappedColums.contains(r.get("PARAM_DB_COLUMN_NAME")))
					{
						continue;
					}
					
					mappedColums.add(r.get("PARAM_DB_COLUMN_NAME"));
					if(formatValue.startsWith("convert"))
					{
						jsonObj.put("dataType",151);
						mappingData.put(jsonObj);
						continue;
					}
					else
					{
						jsonObj.put("dataType",1);
						mappingData.put(jsonObj);
						continue;
					}
				}
			String paramPath = getParamPathForMapping(paramId, false);
		    jsonObj.put("paramPath",paramPath);
		    jsonObj.put("paramId",r.get("PARAM_ID"));	
		    // The test is made on the lowercased text, so a _timeFormat key inside CUSTOM_DETAILS
		    // is found in any case.
		    String customDetails = getCustomDetails(paramId).toString().toLowerCase();
		    if(customDetails.contains("_timeformat"))
		    {
		    	jsonObj.put("dataType",151);
		    }
		    else
		    {
		    	jsonObj.put("dataType",1);
		    }
			if(!paramIds.contains(paramId))
			{
		    	if(paramIds.add(paramId))
		    	{
		    		mappingData.put(jsonObj);
		    	}
			}
	
			}
			
		}
		catch(Exception e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting configuration attribute mapping for the configId: " + configId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		return mappingData;
	}

	/**
	 * Lists the mapped columns of a configuration, once per source path: each non-naming-format
	 * mapping row is resolved to its response parameter and then to the column record for that
	 * path, all from the one joined result; the output has a fixed LENGTH of 250 and is not
	 * primary.
	 */
	public static JSONArray getMappedAttrWithDBColumn(int configId)
	{
		JSONArray columnArray = new JSONArray();
		try
		{
			Criteria criteria;
			ArrayList uniqueColumnPath = new ArrayList<>();
			@SuppressWarnings("deprecation")
			SelectQuery query = (SelectQuery) new SelectQueryImpl(new Table("ADSMExternalAppColumnNameVsPath"));
			query.addSelectColumn(new Column(null, "*"));
			query.addJoin(new Join(new Table("ADSMExternalAppColumnNameVsPath"), new Table("ADSMExternalAppConfigurations"), new String[] { "APP_INSTANCE_ID" },	new String[] { "APP_INSTANCE_ID" }, 1));
			query.addJoin(new Join(new Table("ADSMExternalAppColumnNameVsPath"), new Table("ADSMExternalAppResponseParams"), new String[] { "APP_INSTANCE_ID" },	new String[] { "APP_INSTANCE_ID" }, 1));
			query.addJoin(new Join(new Table("ADSMExternalAppConfigurations"), new Table("ADSMExternalAppConfigAttrMapping"), new String[] { "CONFIG_ID" },	new String[] { "CONFIG_ID" }, 1));
			criteria = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"),configId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			@SuppressWarnings("deprecation")
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(dataObj != null && !dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMExternalAppConfigAttrMapping");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					Long paramId = (Long)row.get("PARAM_ID");
					String sourceColumnName = (String)row.get("PARAM_DB_COLUMN_NAME");
					String namingFormat = (String)row.get("IS_MATCHING_ATTRIB");
					if((namingFormat!=null) && (namingFormat.equals("NamingFormat")))
					{
						continue;
					}					
					else
					{
						criteria = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"),paramId,QueryConstants.EQUAL);
						// The lookups run before the duplicate check, so a path without a
						// response-parameter or column row throws and ends the whole method.
						Row responseParamRow = dataObj.getRow("ADSMExternalAppResponseParams", criteria);
						String paramPath = (String)responseParamRow.get("PARAM_PATH");
						criteria = new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "PATH"),paramPath,QueryConstants.EQUAL);
						Row columnNameVsPathRow = dataObj.getRow("ADSMExternalAppColumnNameVsPath", criteria);
						String dbColumnName = (String)columnNameVsPathRow.get("COLUMN_NAME");
						if(uniqueColumnPath.contains(paramPath))
						{
							continue;
						}
						else
						{
							uniqueColumnPath.add(paramPath);
						}
						JSONObject columnDetails = new JSONObject();
						
						
						columnDetails.put("PARAM_ID",paramId);
						columnDetails.put("DB_COLUMN",dbColumnName);
						columnDetails.put("DISPLAY_FORMAT",sourceColumnName);
						columnDetails.put("IS_PRIMARY", false);
						columnDetails.put("LENGTH", 250);
						columnArray.put(columnDetails);
							
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return columnArray;
	}

    /**
     * Lists the configuration's primary attributes as columns, once per column name, each with
     * DATA_TYPE 1 and IS_PRIMARY true, resolved through the joined response parameter and column
     * record for its path.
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
					Row responseParamRow = dataObject.getRow("ADSMExternalAppResponseParams", criteria);
					String paramPath = (String)responseParamRow.get("PARAM_PATH");
					// The path lookup passes a fourth argument true, unlike the lookup in
					// getMappedAttrWithDBColumn.
					criteria = new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "PATH"), paramPath, 0, true);
					Row columnNameVsPathRow = dataObject.getRow("ADSMExternalAppColumnNameVsPath", criteria);
					String dbColumn = (String)columnNameVsPathRow.get("COLUMN_NAME");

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
	 * Returns the attribute names that configurations rely on for this endpoint: the matching
	 * attribute names of each configuration using it, plus the mapped column names whose response
	 * parameter belongs to it. The HashSet removes duplicates, so the list order is not defined.
	 */
	public static ArrayList getConfiguredAttr(Long webhookId)
	{
		HashSet<String> attrList = new HashSet<>();

		try
		{
			ArrayList confIds = getConfigIds(webhookId, attrList);

			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","CONFIG_ID"),confIds.toArray(),8);
			// Mapping rows are filtered on IS_MATCHING_ATTRIB against "NamingFormat", and each one
			// is checked to see whether its parameter belongs to this endpoint.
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
	 * Maps each column field name of the instance to DB_COLUMN, LENGTH and ISNULLABLE, with
	 * DATA_TYPE always 1; a row that fails to convert is logged and skipped.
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
	 * Maps each mapped parameter id, as a string, to date, integer or char from its stored
	 * DATA_TYPE ("3", "2", or anything else); a row without CUSTOM_DETAILS keeps "1". The first
	 * row per id wins.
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
					JSONObject customDetails = new JSONObject(customDetailsStr);
					if(customDetails.has("DATA_TYPE"))
					{
						dataType = customDetails.getString("DATA_TYPE");
					}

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

				if (paramIds.contains(paramId) || !paramIds.add(paramId)) {
					continue;
				} else {
					upColumnsMap.put(String.valueOf(paramId), dataType);
				}
			}

			// Naming format mappings get shifted keys when their param id is already mapped above
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "IS_MATCHING_ATTRIB"), "NamingFormat", 0);
			// Response parameter 12 and naming format 12 both mapped give keys "12" for the
			// parameter and "1011" for the format, so neither overwrites the other.
			it = dataObject.getRows("ADSMExternalAppConfigAttrMapping", cri);
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				Long paramId = (Long) row.get("PARAM_ID");

				String formatValue = getParamPathForMapping(paramId, true);

				if (formatValue.startsWith("convert")) {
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
	 * Updates a stored endpoint in place: checkParamsdetailsForUpdate calls it and rewrites its
	 * response parameters first, and only on success are the endpoint row, headers, parameters,
	 * body parameters, aliases and repeat criteria replaced. The result carries status and
	 * message.
	 */
	public static JSONObject updateEndpointConfs(JSONObject authJSON, AdventNetResourceBundle rb)
    {
		Long webhookId = Long.parseLong(String.valueOf(authJSON.get("webhookId")));
		DataObject dObjOfOldAliasDetails = null;
		authJSON = updateAuthHeader(authJSON);

		JSONObject res = checkParamsdetailsForUpdate(authJSON, rb);

		//For Alias
		try {
			// Stored aliases are loaded into the request, so they replace any aliasObj the client
			// sent and are written back unchanged below.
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
				// Without "timeOut" the default of 40000 is used.
				newRow1.set("TIME_OUT", authJSON.has("timeOut") ? authJSON.getLong("timeOut") : 40000L);

				if(authJSON.getInt("webhookType") == 1){
					// A type change away from 1 clears DEPENDING_WEBHOOK_ID, so the endpoint stops
					// being resolved through another one.
					newRow1.set("DEPENDING_WEBHOOK_ID", Long.valueOf(authJSON.getLong("dependentEndpoint")));
				}else{
					newRow1.set("DEPENDING_WEBHOOK_ID", null);
				}

            	dObj.updateRow(newRow1);

            	CommonUtil.getPersistence().update(dObj);

            	//removing the previous header, parameter and repeat criteria rows of this webhook
            	DataObject dObj2 = CommonUtil.getPersistence().get("adsmwebhookheaderdetails",(Criteria)null);
            	Criteria cri2 = new Criteria(Column.getColumn("adsmwebhookheaderdetails","WEBHOOK_ID"), webhookId, 0);
            	// The endpoint's old header, parameter and repeat-criteria rows are deleted before
            	// new ones are inserted, so the stored lists match the request exactly.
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

				if((boolean)authJSON.get("isRepeatCall")) {
					// Repeat criteria are written at once by their own add, while the other rows
					// wait for the add at the end.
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
				// Any changed endpoint clears the app's help content.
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
				res.put("status", "error");
				res.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_update_failed"));
            }
		}

		return res;
	}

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

		// The checks run in this order: an early success when isSaveWithOutTesting is set, the
		// repeat criteria, configured attributes that must still be present, changed paths of
		// duplicated keys, data types used in advanced filters, then the response parameters are
		// rewritten and rows for paths that no longer exist are deleted. Writes happen only after
		// every check has passed.
		JSONObject res = new JSONObject();
		if(authJSON.optBoolean("isSaveWithOutTesting")) {
			res.put("status", "success");
			return res;
		}
		Long 	webhookId	= Long.parseLong(String.valueOf(authJSON.get("webhookId")));		// No I18N
		String webhookName = authJSON.optString("endpointName","");
		String response = "";
		// XML endpoints are not called; their keys come from configCsvJSON through getChildObject.
		if (!((String)authJSON.get("messageType")).equals("XML")) {
			JSONObject updatedWebhookObj = new JSONObject(authJSON.toString()); // work on a copy of authJSON
			ADMPMacroParser macroParser = new ADMPMacroParser(rb, webhookName,"admp.automation.configuration.applicationintegration");
			macroParser.init();
			JSONObject webhookobj = checkAndUpdateWebhookObj(updatedWebhookObj, new JSONObject(), rb,macroParser);
			ADMPExternalHCMJSONParser jsonParser =  new ADMPExternalHCMJSONParser(macroParser);
			response = jsonParser.getTotalResponse(webhookobj, webhookId, false);
		}
		JSONObject childObj = getChildObject(response, authJSON);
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
		// Every attribute that a configuration relies on must still be a key in the new response,
		// or the update is refused with nothing written.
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
			String key = keys.next();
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
					// A key seen at [data.id, data.emp.id] whose new path data.x.id is not among
					// the old ones is refused when the key is configured, because the mapping
					// cannot tell which path was meant; a key with one path before and one after
					// may change its path.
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

		String webhookParamVsDataTypeStr = authJSON.optString("webhookParamVsDataType");
		JSONObject webhookParamVsDataType = new JSONObject();
		if(webhookParamVsDataTypeStr != null && !webhookParamVsDataTypeStr.isEmpty()){
			webhookParamVsDataType = new JSONObject(webhookParamVsDataTypeStr);
		}
		Long appId = authJSON.getLong("appid");
		if(isAdvFilterColumnDataTypeChanged(webhookId, appId, webhookParamVsDataType, res, rb, false)){
			sIMFLogger.log(Level.INFO,"Data type of the attributes mapped in advanced filter are modified");
			return res;
		}
		keys = childObj.keys();
		String path;
		String paramCheckColumn = authJSON.getString("messageType").equalsIgnoreCase("XML")? "PARAM_NAME" : "PARAM_PATH";
		while(keys.hasNext()){
			String key = keys.next();
			pathArr = (JSONArray) childObj.get(key);
			for(i=0; i < pathArr.length(); i++){
				try{
					path = (String) pathArr.get(i);
					Criteria criWithWebhook  = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0);		
					Criteria criWithPath = criWithWebhook.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams",paramCheckColumn), authJSON.getString("messageType").equalsIgnoreCase("XML") ? key : path,0));
					JSONObject customDetails = new JSONObject();
					customDetails.put("DATA_TYPE", "1");
					if(webhookParamVsDataType.has(key)) {
						String timePath = authJSON.getString("messageType").equalsIgnoreCase("XML") ? (XML_RESPONSE_TREE_HEAD + "." + key) : path;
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
					if(dataObject.isEmpty()){
						Criteria criWithKey = criWithWebhook.and(criWithPath);
						DataObject dObjKey = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", criWithKey);
						SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams")); // No I18N
						sq.addSelectColumn(Column.getColumn(null, "*").count());	// No I18N
						sq.setCriteria(criWithKey);
						int count = DBUtil.getCount(sq);
						// With exactly one stored row and one new path, the row is updated in
						// place and keeps its PARAM_ID, which the configuration mappings
						// reference.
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
								// The column record is moved to the new path before
								// addColumnRecords runs below, so that call finds the path and
								// does not create a second column.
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
							newRow.set("RESPONSE_TYPE",pathArr.getString(i).startsWith("/") ? "XML":"JSON" );
							newRow.set("RESPONSE_CODE", 200);

							newRow.set("CUSTOM_DETAILS", customDetails.toString());
							dObject.addRow(newRow);
							CommonUtil.getPersistence().add(dObject);
							//ADD KEY TO DB COLUMN IF KEY NOT PRESENT

							Criteria criForParamTable = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
							criForParamTable = criForParamTable.and(new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_FIELD_NAME"), key, 0,true));
							DataObject dObjParam = CommonUtil.getPersistence().get("ADSMExternalAppColumnDetails", criForParamTable);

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
					sIMFLogger.log(Level.SEVERE,"Exception occured while checking endpoint details before updating for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
					sIMFLogger.log(Level.INFO,"Endpoint " + webhookId + " cannot be updated");
					e.printStackTrace();
					res.put("status", "error");
					res.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_update_failed"));
					return res;
				}
			}
		}
		addColumnRecords(childObj, appInstanceId);
		//Removing keys and old paths that are not available in the new key vs path mapping.
		keys = oldChildObj.keys();
		path = "";
		while(keys.hasNext()){
			String key = keys.next();
			oldPathArr = (JSONArray) oldChildObj.get(key);
			try{
				if(!childObj.has(key)){
					DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", (Criteria)null);
					Criteria criWithWebhook = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0);
					// Removed keys are deleted by PARAM_DB_COLUMN_NAME, which the save steps set
					// equal to the key.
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
						// An old path missing from the new response loses both its response
						// parameter and its column record; a path moved in place above already
						// carries the new value, so it is not deleted.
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
		// Resolves endpoint to app to the first instance; -1L is returned when any step fails.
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
		// -1L is returned when the instance has no row or the lookup fails.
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
		// Builds the same key-to-paths shape as getChildObject from the stored rows, so key id at
		// data.id and data.emp.id gives {"id": ["data.id", "data.emp.id"]}, and old and new can be
		// compared path by path.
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

    /**
     * Builds the fixed filter form definition: the three repeat options with their values 1 to 3,
     * and the matching criteria for attribute 1, each localized label paired with its criteria id.
     * It reads nothing from storage.
     */
    public static JSONObject getFilterComponentDetails(AdventNetResourceBundle rb) {
        JSONObject filterObj = new JSONObject();
        JSONArray attribGroupMapList = new JSONArray();

        JSONArray arr = new JSONArray();
        JSONObject obj = new JSONObject();

        obj.put("label", rb.getString("admp.admin.integrations.custom_HCM.until_response"));
        obj.put("value", 1);
        obj.put("ATTRIB_ID", 1);
        obj.put("ATTRIB_COLUMN_NAME", "Until a Response");
        arr.put(obj);

        obj = new JSONObject();
        obj.put("label", rb.getString("admp.admin.integrations.custom_HCM.upto_parameter"));
        obj.put("value", 2);
        obj.put("ATTRIB_ID", 2);
        obj.put("ATTRIB_COLUMN_NAME", "Upto a Parameter Value");
        arr.put(obj);

        obj = new JSONObject();
        obj.put("label", rb.getString("admp.admin.integrations.custom_HCM.upto_ntime"));
        obj.put("value", 3);
        obj.put("ATTRIB_ID", 3);
        obj.put("ATTRIB_COLUMN_NAME", "Upto N Time");
        arr.put(obj);

        obj = new JSONObject();
        obj.put("optionList", arr);
        attribGroupMapList.put(obj);

        JSONArray attribVsMatchCriteriaList = new JSONArray();
        obj = new JSONObject();
        obj.put("ATTRIB_ID", 1);
        JSONArray matchingCriteriaList = new JSONArray();

        JSONObject criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.mgmt.fc_layout.component_text.is"));
        criObj.put("value", 1);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.common.matching_criteria.is_not"));
        criObj.put("value", 3);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.mgmt.fc_layout.component_text.contains"));
        criObj.put("value", 2);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.common.matching_criteria.not_contains"));
        criObj.put("value", 9);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.common.matching_criteria.starts_with"));
        criObj.put("value", 6);
        matchingCriteriaList.put(criObj);

        criObj = new JSONObject();
        criObj.put("label", rb.getString("admp.common.matching_criteria.ends_with"));
        criObj.put("value", 7);
        matchingCriteriaList.put(criObj);

        obj.put("matchingCriteriaList", matchingCriteriaList);
        attribVsMatchCriteriaList.put(obj);

        JSONArray attribVsComponentList = new JSONArray();
        JSONObject compObj = new JSONObject();
        compObj.put("COMPONENT_TYPE", "TEXT_BOX");
        compObj.put("IS_DOMAIN_SPECIFIC_FIELD", false);
        compObj.put("DEFAULT_COMPONENT_ID", 1);
        compObj.put("DOMAIN_SPECIFIC_DP_CLASS", "");
        compObj.put("ATTRIB_ID", 1);

        compObj = new JSONObject();
        compObj.put("COMPONENT_TYPE", "TEXT_BOX");
        compObj.put("IS_DOMAIN_SPECIFIC_FIELD", false);
        compObj.put("DEFAULT_COMPONENT_ID", 1);
        compObj.put("DOMAIN_SPECIFIC_DP_CLASS", "");
        compObj.put("ATTRIB_ID", 2);

        compObj = new JSONObject();
        compObj.put("COMPONENT_TYPE", "TEXT_BOX");
        compObj.put("IS_DOMAIN_SPECIFIC_FIELD", false);
        compObj.put("DEFAULT_COMPONENT_ID", 1);
        compObj.put("DOMAIN_SPECIFIC_DP_CLASS", "");
        compObj.put("ATTRIB_ID", 3);
        attribVsComponentList.put(compObj);

        filterObj.put("attribGroupMapList", attribGroupMapList);
        filterObj.put("attribVsMatchCriteriaList", attribVsMatchCriteriaList);
        filterObj.put("attribVsComponentList", attribVsComponentList);
        filterObj.put("objectId", "advFilter");
        return filterObj;
    }

    /**
     * Returns the APP_ID of the first app with this exact name, or -1L.
     */
    public static Long getAppIdForHCM(String appName) {
        Long appId = -1L;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), appName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", c);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMExternalApps");
                appId = (Long) row.get("APP_ID");
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting app id for hcm using the app name: " + appName + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return appId;
    }

    /**
     * Returns the first APP_INSTANCE_ID for the app, or -1L when there is none or the lookup
     * fails.
     */
    public static Long getAppInstanceIdForAppId(Long appid) {
        Long appInstanceId = -1L;
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_ID"), appid, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSMExternalAppDetails");
                appInstanceId = (Long) r.get("APP_INSTANCE_ID");
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting app instance id for app id: " + appid + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return appInstanceId;
    }

    /**
     * Keeps the instance's single auth header row in step with the auth settings and rewrites the
     * copies of it in each endpoint. Copies are found by the old name and value, so a header
     * Authorization "Basic abc" on one endpoint, after an api key X-Key=k added to parameters is
     * saved, becomes a parameter X-Key=k there.
     */
    public static void saveAuthHeaderDetails(String key, String value, String addTo, Long appInstanceId, boolean isNoAuth) {
        try {
            getHeaderData(appInstanceId, false);
            Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppAuthHeaderDetail", "APP_INSTANCE_ID"), appInstanceId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppAuthHeaderDetail", cri);
            String oldKey = "";
            String oldValue = "";
            if (!dObj.isEmpty()) {
                // noAuth deletes the stored row; other types overwrite its name and value; either
                // way the old pair is kept for the search below.
                if (isNoAuth) {
                    Row row = dObj.getFirstRow("ADSMExternalAppAuthHeaderDetail");
                    oldKey = (String) row.get("HEADER_NAME");
                    oldValue = (String) row.get("HEADER_VALUE");
                    dObj.deleteRow(row);
                    CommonUtil.getPersistence().update(dObj);
                } else {
                    Row row = dObj.getFirstRow("ADSMExternalAppAuthHeaderDetail");
                    oldKey = (String) row.get("HEADER_NAME");
                    oldValue = (String) row.get("HEADER_VALUE");
                    row.set("HEADER_NAME", key);
                    row.set("HEADER_VALUE", value);
                    dObj.updateRow(row);
                    CommonUtil.getPersistence().update(dObj);
                }
                // Propagate the changed auth header to every non-authorization webhook of the app
                Long appid = getAppIdForAppInstanceId(appInstanceId);
                Criteria cri1 = new Criteria(Column.getColumn("ADSMWebHooks", "APP_ID"), appid, 0);
                cri1 = cri1.and(new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_TYPE"), ADMPConstants.WEBHOOK_TYPE_AUTHORIZATION, 1));
                DataObject dObj1 = CommonUtil.getPersistence().get("ADSMWebHooks", cri1);
                if (!dObj1.isEmpty()) {
                    Iterator it = dObj1.getRows("ADSMWebHooks");
                    while (it.hasNext()) {
                        Row webhookRow = (Row) it.next();
                        Long webhookId = (Long) webhookRow.get("WEBHOOK_ID");
                        Criteria cri2 = new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "WEBHOOK_ID"), webhookId, 0);
                        cri2 = cri2.and(new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "HEADER_KEY"), oldKey, 0));
                        cri2 = cri2.and(new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "HEADER_VALUE"), oldValue, 0));
                        DataObject dObj2 = CommonUtil.getPersistence().get("ADSMWebHookHeaderDetails", cri2);
                        Criteria cri3 = new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"), webhookId, 0);
                        cri3 = cri3.and(new Criteria(Column.getColumn("ADSMWebhookParamDetails", "PARAM_NAME"), oldKey, 0));
                        cri3 = cri3.and(new Criteria(Column.getColumn("ADSMWebhookParamDetails", "PARAM_VALUE"), oldValue, 0));
                        DataObject dObj3 = CommonUtil.getPersistence().get("ADSMWebhookParamDetails", cri3);
                        // noAuth removes the first matching header row and the first matching
                        // parameter row from each endpoint.
                        if (isNoAuth) {
                            if (!dObj2.isEmpty()) {
                                Row row3 = dObj2.getFirstRow("ADSMWebHookHeaderDetails");
                                dObj2.deleteRow(row3);
                                CommonUtil.getPersistence().update(dObj2);
                            }
                            if (!dObj3.isEmpty()) {
                                Row row3 = dObj3.getFirstRow("ADSMWebhookParamDetails");
                                dObj3.deleteRow(row3);
                                CommonUtil.getPersistence().update(dObj3);
                            }
                        }
                        // When adding to parameters, a header copy is deleted and re-added as a
                        // parameter with the new name and value, and a parameter copy is updated;
                        // the else branch does the reverse for headers.
                        if (addTo.equals("parameter")) {
                            if (!dObj2.isEmpty()) {
                                Row row3 = dObj2.getFirstRow("ADSMWebHookHeaderDetails");
                                dObj2.deleteRow(row3);
                                CommonUtil.getPersistence().update(dObj2);
                                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                                Row row2 = new Row("ADSMWebhookParamDetails");
                                row2.set("PARAM_NAME", key);
                                row2.set("PARAM_VALUE", value);
                                row2.set("WEBHOOK_ID", webhookId);
                                dataObject.addRow(row2);
                                CommonUtil.getPersistence().add(dataObject);
                            }
                            if (!dObj3.isEmpty()) {
                                Row row2 = dObj3.getFirstRow("ADSMWebhookParamDetails");
                                row2.set("PARAM_NAME", key);
                                row2.set("PARAM_VALUE", value);
                                dObj3.updateRow(row2);
                                CommonUtil.getPersistence().update(dObj3);
                            }
                        } else {
                            if (!dObj3.isEmpty()) {
                                Row row3 = dObj3.getFirstRow("ADSMWebhookParamDetails");
                                dObj3.deleteRow(row3);
                                CommonUtil.getPersistence().update(dObj3);
                                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                                Row row2 = new Row("ADSMWebHookHeaderDetails");
                                row2.set("HEADER_KEY", key);
                                row2.set("HEADER_VALUE", value);
                                row2.set("WEBHOOK_ID", webhookId);
                                dataObject.addRow(row2);
                                CommonUtil.getPersistence().add(dataObject);
                            }
                            if (!dObj2.isEmpty()) {
                                Row row2 = dObj2.getFirstRow("ADSMWebHookHeaderDetails");
                                row2.set("HEADER_KEY", key);
                                row2.set("HEADER_VALUE", value);
                                dObj2.updateRow(row2);
                                CommonUtil.getPersistence().update(dObj2);
                            }
                        }
                    }
                }
            } else {
                // With no stored row there are no copies to rewrite, so only the new row is added,
                // and noAuth adds nothing.
                if (!isNoAuth) {
                    Row r = new Row("ADSMExternalAppAuthHeaderDetail");
                    r.set("HEADER_NAME", key);
                    r.set("HEADER_VALUE", value);
                    r.set("APP_INSTANCE_ID", appInstanceId);
                    dObj.addRow(r);
                    CommonUtil.getPersistence().add(dObj);
                }
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving auth header details for the appInstanceId: " + appInstanceId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static JSONObject saveAuthDetails(JSONObject authObj, AdventNetResourceBundle rb) {
        // Deletes the instance's stored auth rows and then dispatches on authType; any type not
        // listed, including noAuth, goes to saveNoAuthDetails. The unmasked header data is
        // returned with the saver's status.
        String authType = authObj.getString("authType");
        JSONObject authDetails = (JSONObject) authObj.get("authDetails");
        Long appid = Long.parseLong((String) authObj.get("appid"));
        Long appInstanceId = getAppInstanceIdForAppId(appid);
        JSONObject response = new JSONObject();
        try {
            // Only ADSMExternalAppAuthDetails rows are deleted; the old header row stays so
            // saveAuthHeaderDetails can find its copies in the endpoints.
            DataObject dObj1 = CommonUtil.getPersistence().get("ADSMExternalAppAuthDetails", (Criteria) null);
            Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
            dObj1.deleteRows("ADSMExternalAppAuthDetails", cri1);
            CommonUtil.getPersistence().update(dObj1);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving auth details for the app id: " + appid + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        switch (authType) {
            case "apiKey":
                response = saveApiKeyAuthDetails((JSONObject) authDetails.get("apiKey"), appInstanceId, rb);
                break;
            case "bearer":
                response = saveBearerAuthDetails((JSONObject) authDetails.get("bearer"), appInstanceId, rb);
                break;
            case "basicAuth":
                response = saveBasicAuthDetails((JSONObject) authDetails.get("basicAuth"), appInstanceId, rb);
                break;
            case "jwtAuth":
                response = saveJWTAuthDetails((JSONObject) authDetails.get("jwtAuth"), appInstanceId, rb);
                break;
            case "awsAuth":
                response = saveAWSAuthDetails((JSONObject) authDetails.get("awsAuth"), appInstanceId, rb);
                break;
            default:
                response = saveNoAuthDetails(appInstanceId, rb);
                break;
        }
        JSONObject headerData = getHeaderData(appInstanceId, false);
        response.put("headerData", headerData);
        return response;
    }

    public static JSONObject saveAWSAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
        JSONObject response = new JSONObject();
        response.put("status", "success");
        response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMExternalAppAuthDetails");
            row.set("APP_INSTANCE_ID", appInstanceId);
            row.set("AUTH_TYPE", "awsAuth");
            row.set("ADD_AUTH_TO", "header");
            row.set("AUTH_OBJECT", authObj.toString());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // The real signature depends on each request, so this placeholder is stored and
            // checkAndUpdateAwsKey swaps it in when the request is built.
            String encodedString = "RUN_TIME_CONSTRUCTED";
            saveAuthHeaderDetails("Authorization", encodedString, "header", appInstanceId, false);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving basic auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
            response.put("status", "error");
            response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
            e.printStackTrace();
        }
        return response;
    }

    public static JSONObject saveJWTAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
        JSONObject response = new JSONObject();
        response.put("status", "success");
        response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMExternalAppAuthDetails");
            row.set("APP_INSTANCE_ID", appInstanceId);
            row.set("AUTH_TYPE", "jwtAuth");
            row.set("ADD_AUTH_TO", "header");
            row.set("AUTH_OBJECT", authObj.toString());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // The JWT is built once at save time; a non-empty PREFIX is placed before it with a
            // space, so PREFIX Bearer gives "Bearer " followed by the token.
            String encodedString = ADMPExternalHCMAuthorization.constructJWT(authObj);
            if (!(authObj.getString("PREFIX")).isEmpty()) {
                encodedString = authObj.getString("PREFIX") + " " + encodedString;
            }
            saveAuthHeaderDetails("Authorization", encodedString, "header", appInstanceId, false);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving basic auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
            response.put("status", "error");
            response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns the instance's auth header as key, value, maskedKey and isAuthHeader, or an empty
     * object when none is stored. An 11-character value abcdefghijk masks to abc******ijk, and an
     * 8-character value to eight asterisks; value holds the mask only when getmaskedValue is true.
     */
    public static JSONObject getHeaderData(Long appInstanceId, boolean getmaskedValue) {
        JSONObject obj = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppAuthHeaderDetail", "APP_INSTANCE_ID"), appInstanceId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppAuthHeaderDetail", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row firstRow = dataObject.getFirstRow("ADSMExternalAppAuthHeaderDetail");
                obj.put("key", (String) firstRow.get("HEADER_NAME"));
                String maskedKey = (String) firstRow.get("HEADER_VALUE");
                if (maskedKey.length() > 10) {
                    maskedKey = maskedKey.substring(0, 3) + "******" + maskedKey.substring(maskedKey.length() - 3);
                } else {
                    String maskKey = "";
                    for (int i = 0; i < maskedKey.length(); i++) {
                        maskKey += "*";
                    }
                    maskedKey = maskKey;
                }
                obj.put("maskedKey", maskedKey);
                obj.put("isAuthHeader", true);
                if (getmaskedValue) {
                    obj.put("value", maskedKey);
                } else {
                    obj.put("value", (String) firstRow.get("HEADER_VALUE"));
                }
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting header data for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return obj;
    }

	/**
	 * Refreshes an expired OAuth access token and returns {key, value, field} for the new header
	 * value; an empty object is returned when the auth type is not oauth, the token is still
	 * valid, or anything fails.
	 */
	public static JSONObject checkAndUpdateAccessTokn(Long appid, Long appInstanceId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthDetails", criteria);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row firstRow = dataObject.getFirstRow("ADSMExternalAppAuthDetails");
				String authType = (String)firstRow.get("AUTH_TYPE");
				if (authType.equalsIgnoreCase("oauth")) {
					Long accessTokenGenTime = (Long)firstRow.get("ACCESS_TOKEN_GEN_TIME");
					Long accessTokenExpiresIn = (Long)firstRow.get("ACCESS_TOKEN_TIME_OUT");
					String headerPrefix = (String)firstRow.get("HEADER_PREFIX");
					String addTo = (String)firstRow.get("ADD_AUTH_TO");
					String grantType = (String)firstRow.get("GRANT_TYPE");
					String scope = (String)firstRow.get("SCOPE");
					Long ClientAuthentication = (Long)firstRow.get("CLIENT_AUTHENTICATION_COLUMN");
					Long currentTime = System.currentTimeMillis();
					// Request a new token when no timeout is stored or the stored token has expired
					if (accessTokenExpiresIn == null || currentTime > accessTokenGenTime + accessTokenExpiresIn * 1000L) {
						String accessTokenURL = (String)firstRow.get("ACCESS_TOKEN_URL");
						String refreshToken = (String)firstRow.get("REFRESH_TOKEN");
						String clientId = (String)firstRow.get("CLIENT_ID");
						String clientSecret = (String)firstRow.get("CLIENT_SECRET");
						JSONObject headers = new JSONObject();
						JSONObject certDetailsObj = ADMPExternalHCMUtil.getCertDetails(appid);
						headers.put("content-type", "application/x-www-form-urlencoded");
						String messageBody = "";
						// The clientCredentials grant asks for a new token directly; other grants
						// use the stored refresh token.
						if (grantType.equals("clientCredentials")) {
							messageBody = "grant_type=client_credentials";
						} else {
							messageBody = "refresh_token=" + refreshToken + "&grant_type=refresh_token";
						}
						// Client authentication 0 sends the URL-encoded id and secret in the body,
						// 1 sends them as a Basic header; scope is added only when non-empty.
						if (ClientAuthentication == 0L) {
							messageBody += "&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
						} else if (ClientAuthentication == 1L) {
							String basicAuthKey = clientId + ":" + clientSecret;
							String encodedString = "Basic " + Base64.getEncoder().encodeToString(basicAuthKey.getBytes());
							headers.put("Authorization", encodedString);
						}
						if (!scope.isEmpty()) {
							messageBody += "&scope=" + URLEncoder.encode(scope, "UTF-8");
						}
						JSONObject accessTokenDetails = HTTPUtil.makeRequest(HTTPUtil.POST, accessTokenURL, headers, new JSONObject(), "", messageBody, certDetailsObj);
						JSONObject obj = new JSONObject();
						JSONObject credObj = new JSONObject();
						credObj.put("headerPrefix", headerPrefix);
						credObj.put("addTo", addTo);
						Long time = System.currentTimeMillis();
						// RESPONSE_MSG must be JSON with access_token; expires_in is optional and,
						// when present, replaces the stored timeout.
						accessTokenDetails = new JSONObject(accessTokenDetails.getString("RESPONSE_MSG"));
						obj.put("accessToken", (String)accessTokenDetails.get("access_token"));
						if (accessTokenDetails.has("expires_in")) {
							obj.put("accessTokenExpiresIn", accessTokenDetails.get("expires_in"));
						}
						obj.put("time", time);
						obj.put("authConfs", credObj);
						// Only headerPrefix and addTo go into authConfs, so updateOAuthAuthDetails
						// updates just the token fields and the header.
						return updateOAuthAuthDetails(obj, appInstanceId);
					}
				}
			}
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while checking and updating access token for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * Saves a noAuth row and then removes the stored auth header together with its copies in every
	 * endpoint.
	 */
	public static JSONObject saveNoAuthDetails(Long appInstanceId, AdventNetResourceBundle rb) {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
		try {
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "noAuth");
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			saveAuthHeaderDetails("", "", "", appInstanceId, true);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving NoAuth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			response.put("status", "error");
			response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * The api key may be sent as a header or a parameter, so addTo is kept on the auth row and
	 * passed on to saveAuthHeaderDetails.
	 */
	public static JSONObject saveApiKeyAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
		try {
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "apiKey");
			row.set("AUTH_KEY", (String)authObj.get("key"));
			row.set("AUTH_VALUE", (String)authObj.get("value"));
			row.set("ADD_AUTH_TO", (String)authObj.get("addTo"));
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			saveAuthHeaderDetails((String)authObj.get("key"), (String)authObj.get("value"), (String)authObj.get("addTo"), appInstanceId, false);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving api key auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			response.put("status", "error");
			response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
			e.printStackTrace();
		}
		return response;
	}

	public static JSONObject saveBearerAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
		try {
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "bearer");
			row.set("AUTH_TOKEN", (String)authObj.get("token"));
			row.set("ADD_AUTH_TO", "header");
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			// The stored header value is "Bearer " followed by the token.
			String bearerToken = "Bearer " + (String)authObj.get("token");
			saveAuthHeaderDetails("Authorization", bearerToken, "header", appInstanceId, false);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving bearer auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			response.put("status", "error");
			response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
			e.printStackTrace();
		}
		return response;
	}

	public static JSONObject saveBasicAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
		try {
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "basicAuth");
			row.set("USERNAME", (String)authObj.get("uname"));
			row.set("PASSWORD", (String)authObj.get("pwd"));
			row.set("ADD_AUTH_TO", "header");
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			// The uname:pwd pair is Base64 encoded with the platform's default charset; for u and
			// p this gives "Basic dTpw".
			String basicAuthKey = (String)authObj.get("uname") + ":" + (String)authObj.get("pwd");
			String encodedString = "Basic " + Base64.getEncoder().encodeToString(basicAuthKey.getBytes());
			saveAuthHeaderDetails("Authorization", encodedString, "header", appInstanceId, false);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving basic auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			response.put("status", "error");
			response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Replaces the instance's auth row with a full oauth row, refresh token and generation times
	 * included, and then saves the header as "Bearer token", or the prefix and token when a prefix
	 * is given; the method always returns an empty object.
	 */
	public static JSONObject saveOAuthAuthDetails(JSONObject authObj, Long appInstanceId) {
		try {
			JSONObject credsJSON = (JSONObject)authObj.get("authConfs");
			Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
			DataObject dObj1 = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthDetails", cri1);
			Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalAppAuthHeaderDetail", "APP_INSTANCE_ID"), appInstanceId, 0);
			CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthHeaderDetail", cri2);
			if (!dObj1.isEmpty()) {
				dObj1.deleteRows("ADSMExternalAppAuthDetails", cri1);
				CommonUtil.getPersistence(new boolean[0]).update(dObj1);
			}
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "oauth");
			row.set("AUTH_URL", credsJSON.get("authURL"));
			row.set("ACCESS_TOKEN_URL", credsJSON.get("accessTokenURL"));
			row.set("CLIENT_ID", credsJSON.get("clientId"));
			row.set("CLIENT_SECRET", credsJSON.get("clientSecret"));
			row.set("GRANT_TYPE", credsJSON.get("grantType"));
			row.set("ADD_AUTH_TO", credsJSON.get("addTo"));
			row.set("HEADER_PREFIX", credsJSON.get("headerPrefix"));
			row.set("CALLBACK_URL", credsJSON.get("callBackURL"));
			row.set("SCOPE", credsJSON.get("scope"));
			row.set("REFRESH_TOKEN", authObj.get("refreshToken"));
			row.set("REFRESH_TOKEN_GEN_TIME", authObj.get("time"));
			row.set("AUTH_TOKEN", authObj.get("accessToken"));
			row.set("ACCESS_TOKEN_GEN_TIME", authObj.get("time"));
			row.set("CLIENT_AUTHENTICATION_COLUMN", credsJSON.getInt("clientAuthentication"));
			if (authObj.has("accessTokenExpiresIn")) {
				row.set("ACCESS_TOKEN_TIME_OUT", authObj.get("accessTokenExpiresIn"));
			}
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			String headerPrefix = (String)credsJSON.get("headerPrefix");
			String bearerToken = "Bearer " + (String)authObj.get("accessToken");
			if (!headerPrefix.isEmpty()) {
				bearerToken = headerPrefix + " " + (String)authObj.get("accessToken");
			}
			saveAuthHeaderDetails("Authorization", bearerToken, (String)credsJSON.get("addTo"), appInstanceId, false);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving OAuth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * Records a new access token: with no auth row, a full oauth row and a header row are inserted
	 * directly and an empty object is returned; with a row, the token fields are updated, the
	 * settings only when clientId is present, and the header is passed through
	 * saveAuthHeaderDetails, returning {key, value, field} for the caller's request.
	 */
	public static JSONObject updateOAuthAuthDetails(JSONObject authObj, Long appInstanceId) {
		JSONObject resultantObj = new JSONObject();
		try {
			JSONObject credsJSON = (JSONObject)authObj.get("authConfs");
			Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
			DataObject dObj1 = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthDetails", cri1);
			Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalAppAuthHeaderDetail", "APP_INSTANCE_ID"), appInstanceId, 0);
			CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthHeaderDetail", cri2);
			if (dObj1 == null || dObj1.isEmpty()) {
				DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
				Row row = new Row("ADSMExternalAppAuthDetails");
				row.set("APP_INSTANCE_ID", appInstanceId);
				row.set("AUTH_TYPE", "oauth");
				row.set("AUTH_URL", credsJSON.get("authURL"));
				row.set("ACCESS_TOKEN_URL", credsJSON.get("accessTokenURL"));
				row.set("CLIENT_ID", credsJSON.get("clientId"));
				row.set("CLIENT_SECRET", credsJSON.get("clientSecret"));
				row.set("GRANT_TYPE", credsJSON.get("grantType"));
				row.set("ADD_AUTH_TO", credsJSON.get("addTo"));
				row.set("HEADER_PREFIX", credsJSON.get("headerPrefix"));
				row.set("CALLBACK_URL", credsJSON.get("callBackURL"));
				row.set("SCOPE", credsJSON.get("scope"));
				row.set("AUTH_TOKEN", authObj.get("accessToken"));
				row.set("ACCESS_TOKEN_GEN_TIME", authObj.get("time"));
				row.set("CLIENT_AUTHENTICATION_COLUMN", credsJSON.getInt("clientAuthentication"));
				if (authObj.has("accessTokenExpiresIn")) {
					row.set("ACCESS_TOKEN_TIME_OUT", authObj.get("accessTokenExpiresIn"));
				}
				dataObject.addRow(row);
				CommonUtil.getPersistence(new boolean[0]).add(dataObject);
				DataObject dataObject1 = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
				Row row1 = new Row("ADSMExternalAppAuthHeaderDetail");
				row1.set("APP_INSTANCE_ID", appInstanceId);
				String headerPrefix = (String)credsJSON.get("headerPrefix");
				String bearerToken = "Bearer " + (String)authObj.get("accessToken");
				if (!headerPrefix.isEmpty()) {
					bearerToken = headerPrefix + " " + (String)authObj.get("accessToken");
				}
				row1.set("HEADER_NAME", "Authorization");
				row1.set("HEADER_VALUE", bearerToken);
				dataObject1.addRow(row1);
				CommonUtil.getPersistence(new boolean[0]).add(dataObject1);
			}
			else {
				Row row = dObj1.getFirstRow("ADSMExternalAppAuthDetails");
				row.set("AUTH_TOKEN", authObj.get("accessToken"));
				row.set("ACCESS_TOKEN_GEN_TIME", authObj.get("time"));
				if (authObj.has("accessTokenExpiresIn")) {
					row.set("ACCESS_TOKEN_TIME_OUT", authObj.get("accessTokenExpiresIn"));
				}
				// checkAndUpdateAccessTokn sends only headerPrefix and addTo, so a refresh skips
				// this block and leaves the client settings as they are.
				if (credsJSON.has("clientId")) {
					row.set("AUTH_URL", credsJSON.get("authURL"));
					row.set("ACCESS_TOKEN_URL", credsJSON.get("accessTokenURL"));
					row.set("CLIENT_ID", credsJSON.get("clientId"));
					row.set("CLIENT_SECRET", credsJSON.get("clientSecret"));
					row.set("GRANT_TYPE", credsJSON.get("grantType"));
					row.set("ADD_AUTH_TO", credsJSON.get("addTo"));
					row.set("HEADER_PREFIX", credsJSON.get("headerPrefix"));
					row.set("CALLBACK_URL", credsJSON.get("callBackURL"));
					row.set("SCOPE", credsJSON.get("scope"));
					row.set("CLIENT_AUTHENTICATION_COLUMN", credsJSON.getInt("clientAuthentication"));
				}
				dObj1.updateRow(row);
				CommonUtil.getPersistence(new boolean[0]).update(dObj1);
				String headerPrefix2 = credsJSON.getString("headerPrefix");
				String bearerToken2 = "Bearer " + authObj.get("accessToken");
				if (!headerPrefix2.isEmpty()) {
					bearerToken2 = headerPrefix2 + " " + authObj.get("accessToken");
				}
				resultantObj.put("key", "Authorization");
				resultantObj.put("value", bearerToken2);
				resultantObj.put("field", (String)credsJSON.get("addTo"));
				saveAuthHeaderDetails("Authorization", bearerToken2, (String)credsJSON.get("addTo"), appInstanceId, false);
			}
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while updating OAuth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return resultantObj;
	}

	public static boolean isAuthConfigured(Long appInstanceId) throws Exception {
		// True when the instance has any auth row; false when it has none or the lookup fails.
		try {
			Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
			DataObject dObj1 = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthDetails", cri1);
			if (!dObj1.isEmpty()) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while checking is auth configured for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			e.printStackTrace();

			return false;
		}
	}

	public static void updateLastSyncTime(Long scheduleId, Long lastSyncTime) {
		// Only the first mapping row of the schedule gets the new LAST_SYNCED_TIME.
		try {
			String tableName = "TPIntegrationScheduleMapping";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            
            if (!dataObject.isEmpty()) {
                 Row r = dataObject.getFirstRow(tableName);
                 r.set("LAST_SYNCED_TIME", lastSyncTime);
                 dataObject.updateRow(r);
                 CommonUtil.getPersistence(new boolean[0]).update(dataObject);
            }
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while updating last sync time for the scheduleId: " + scheduleId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * Generates the formatted name from the given format and the attribute values
     */
    public static String getFormattedName(String format, HashMap ldapVsValueProps, ArrayList<String> columnList, boolean forCustomScript, ArrayList<String> customNamingFormatList) {
        // Expands a naming format against attribute values: a format that is itself a key returns
        // its value directly, and a format not in customNamingFormatList returns "". Each %name%
        // is resolved by exact name and then ignoring case, and the FormatUtil helpers apply the
        // actions that follow it.
        int prevIndex = 0;
        Locale locale = null;

        if (ldapVsValueProps.containsKey(format)) {
            return (String) ldapVsValueProps.get(format);
        }
        if(!customNamingFormatList.contains(format)) {
            return "";
        }
        String customTxt = "\"%\"";
        // A quoted percent sign is hidden as :PER: during parsing and restored at the end, so
        // "a"%"b" becomes a:PER:b and then a%b.
        format = format.replaceAll(customTxt, ":PER:");

        int index = format.indexOf('%');

        int length = format.length();
        StringBuffer value = new StringBuffer();
        while (index != -1) {
            int nextIndex = format.indexOf('%', index + 1);

            String prevStr = format.substring(prevIndex, index);

            if (forCustomScript == false) {
                prevStr = prevStr.replaceAll("\"", "");    //Displays the string value without double quotes
            }
            // A bare [L] or [U] segment between names is not copied to the output.
            if (prevStr.equals("[L]") || prevStr.equals("[U]")) {                  //Prevents LU formats from displaying
            } else {
                value.append(prevStr);
            }
            if (nextIndex != -1) {                                          //Appends the string present in between two '%'

                String noOfLetters = "";
                noOfLetters = FormatUtil.getNoOfLetters(format, nextIndex, length);

                String ldapName = format.substring(index + 1, nextIndex);
                String attribValue = null;

                if (ldapVsValueProps.containsKey(ldapName)) {
                    attribValue = (String) ldapVsValueProps.get(ldapName);
                }
                if (ldapName.equalsIgnoreCase("rand")) {                     //random number format is applied
                    attribValue = FormatUtil.getRandomNumber(noOfLetters, format, nextIndex);
                }

                if (ldapName.equalsIgnoreCase("locale")) {                   //locale format is applied
                    locale = FormatUtil.getLocale(noOfLetters, format, nextIndex);
                }

                if (attribValue == null) {
                    Set<String> keys = ldapVsValueProps.keySet();
                    Iterator values = keys.iterator();
                    String currentKey = null;
                    while (values.hasNext()) {
                        currentKey = (String) values.next();
                        if (ldapName.equalsIgnoreCase(currentKey)) {

                            attribValue = (String) ldapVsValueProps.get(currentKey);
                            break;
                        }
                    }
                }

                // Names already expanded are recorded in columnList and treated as missing when
                // they appear again, so values that refer to each other, such as a = "%b%" and b =
                // "%a%", do not recurse forever.
                if ((attribValue != null) && (!(columnList.contains(ldapName)))) {

                    if (attribValue.indexOf('%') != -1) { //Nested attributes
                        columnList.add(ldapName);
                        attribValue = getFormattedName(attribValue, ldapVsValueProps, columnList, forCustomScript,customNamingFormatList);
                    }

                    //Applies different formats for an attribute
                    nextIndex = FormatUtil.applyFormatsToAttribute(format, attribValue, noOfLetters, nextIndex, value, 0L, null, locale);

                } else {
                    // An unresolved name adds nothing, and its action string is skipped, so the
                    // text after it continues correctly.
                    value.append("");
                    String actions = FormatUtil.getFormatActionString(format, nextIndex + 1);
                    nextIndex += actions.length();
                }

                prevIndex = nextIndex + 1;
                index = format.indexOf('%', nextIndex + 1);
            } else {
                prevIndex = index;
                index = nextIndex;
            }
        }

        String lastStr = format.substring(prevIndex);

        if (forCustomScript == false) {
            lastStr = lastStr.replaceAll("\"", "");     //Displays the string value without double quotes
        }
        if (lastStr.equals("[L]") || lastStr.equals("[U]")) {                  //Prevents LU formats from displaying
        } else {
            value.append(lastStr);
        }
        String s = null;
        s = value.toString().replaceAll("(:PER:)", "%");
        return s;
    }

     /**
     * Converting one date format into other
     */
    public static String stringToDateTypeCasting(String format, HashMap ldapVsValueProps) {
        // Takes the comma-separated text between the first '(' and ')': an attribute name,
        // optionally wrapped in '%', a source format, and a destination format. Source L means the
        // value is an epoch in milliseconds, passed through DateTimeUtil.getSystemTime before
        // formatting; any other source is parsed with that pattern. A missing attribute returns
        // "", and a parse failure leaves "".
        int startIndex = format.indexOf('(');
        int endIndex = format.indexOf(')');

        format = format.substring(startIndex + 1, endIndex);
        String[] arr1 = format.split(",");
        String ldapName = "";
        String attributeValue = null;
        String sourceFormat = "";
        String destinationFormat = "";
        String value = "";

        /*
         * ( %empId%,L,"dd/MM/yyyy")
         */
        if ((arr1[0] != null) && (arr1[0].charAt(0) == '%') && (arr1[0].charAt(arr1[0].length() - 1) == '%')) {
            ldapName = arr1[0].substring(1, arr1[0].length() - 1);
        } else {
            ldapName = arr1[0];
        }

        if (ldapVsValueProps.containsKey(ldapName)) {
            attributeValue = (String) ldapVsValueProps.get(ldapName);
        }

        if (attributeValue == null) {
            Set<String> keys = ldapVsValueProps.keySet();
            Iterator values = keys.iterator();
            String currentKey = null;
            while (values.hasNext()) {
                currentKey = (String) values.next();
                if (ldapName.equalsIgnoreCase(currentKey)) {
                    attributeValue = (String) ldapVsValueProps.get(currentKey);
                    break;
                }
            }
        }
        if (attributeValue == null) {
            return "";
        }
        sourceFormat = arr1[1];
        destinationFormat = arr1[2];

        Date tem = new Date();
        try {
            if (sourceFormat.equalsIgnoreCase("L")) {
                value = new SimpleDateFormat(destinationFormat).format(new Date(DateTimeUtil.getSystemTime(Long.valueOf(attributeValue))));
            } else {
                SimpleDateFormat formatter1 = new SimpleDateFormat(sourceFormat);
                SimpleDateFormat formatter2 = new SimpleDateFormat(destinationFormat);

                Date d2 = formatter1.parse(attributeValue);
                value = formatter2.format(d2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Generated the attribute value using regex
     */
    public static String getValueUsingRegex(String format, HashMap ldapVsValueProps) {
        // Reads a format wrapped in one leading and one trailing character, takes the text inside
        // its parentheses, and splits it on "%#,": for %matchregex(#%empId%#,"(\d+)")% this gives
        // the name empId and the regex (\d+), and a value E1234 yields 1234.
        String value = "";
        format = format.substring(1, format.length() - 1);
        int startIndex = format.indexOf('(');
        int endIndex = format.length();

        format = format.substring(startIndex + 1, endIndex - 1);
        String[] formatArray = format.split("%#,");

        String ldapName = "";
        String attributeValue = null;
        if ((formatArray[0] != null) && (formatArray[0].charAt(0) == '#')) {
            ldapName = formatArray[0].substring(1, formatArray[0].length());
            if (ldapName.charAt(0) == '%') {
                ldapName = ldapName.substring(1, ldapName.length());
            }
        } else {
            ldapName = formatArray[0];
        }

        if (ldapVsValueProps.containsKey(ldapName)) {
            attributeValue = (String) ldapVsValueProps.get(ldapName);
        }

        if (attributeValue == null) {
            return "";
        }
        String regex = formatArray[1];
        if (regex.startsWith("\"") && regex.endsWith("\"")) {
            regex = regex.substring(1, regex.length() - 1);
        }
        // Group 1 of the first match is returned; no match leaves "", and a regex without a
        // capturing group throws inside the try, which also leaves "".
        try {
            Pattern p = Pattern.compile(regex);
            Matcher matcher = p.matcher(attributeValue);
            if (matcher.find()) {
                value = matcher.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Re-parses a value with the TIME_FORMAT stored in customDetails and formats it with
     * formatType; on any failure the input is returned unchanged.
     */
    public static String getFomattedDateValue(JSONObject customDetails, String columnValue, String formatType) {
        try {
            String givenTimeFormat = customDetails.getString("TIME_FORMAT");
            SimpleDateFormat formatter = new SimpleDateFormat(givenTimeFormat);
            Date date = formatter.parse(columnValue);
            columnValue = new SimpleDateFormat(formatType).format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnValue;
    }

    /**
     * Builds path → value for one stored row: each key of columnsObj is turned into its database
     * column name through columnPathVsName, and that column is read from the row.
     */
    public static HashMap getUserPropsFromRow(Row r, JSONObject columnsObj, Hashtable<String, String> columnPathVsName) {
        HashMap<String, String> map = new HashMap();
        Iterator it =  columnsObj.keys();
        String key="";
        while(it.hasNext()){
            key = (String) it.next();
            String dBColumnName=columnPathVsName.get(key);
            map.put(key, (String)r.get(dBColumnName));
        }
        return map;

    }

    /**
     * Fills in primary attributes missing from the user's properties with the value of the last
     * present one: paths [a, b, c] with a = 1 and c = 3 give b = 3, and when none is present the
     * missing ones get "".
     */
    public static void fillPrimaryKeyAttributes(HashMap<String, String> userProperties, ArrayList<String> primaryAttrParamPaths) {
        ArrayList<String> missingPrimaryAttrList = new ArrayList<>();
        String primaryAtribValue= "";
        for(String primaryAttrParamPath : primaryAttrParamPaths) {
            if(userProperties.containsKey(primaryAttrParamPath)) {
                primaryAtribValue= userProperties.get(primaryAttrParamPath);
            } else {
                missingPrimaryAttrList.add(primaryAttrParamPath);
            }
        }
        for(int i=0; i<missingPrimaryAttrList.size(); i++) {
            userProperties.put(missingPrimaryAttrList.get(i), primaryAtribValue);
        }
    }

    /**
     * Adds the available naming format attributes in the given webhookId to the filter list
     */
    public static void setCustomNamingFormats(Long webhookId, ArrayList<String> customNamingAttributeList) {
        // A naming format is taken when the text of the endpoint id occurs inside WEBHOOK_IDS, and
        // each format value is added only once.
        try {
            Long appInstanceId = getAppInstanceIdForWebhook(webhookId);
            Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppNamingFormat", "APP_INSTANCE_ID"), appInstanceId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppNamingFormat", crit);
            Iterator rows =  dataObject.getRows("ADSMExternalAppNamingFormat");
            while(rows.hasNext()) {
                Row r = (Row) rows.next();
                String webhookIds= (String) r.get("WEBHOOK_IDS");
                if(webhookIds.contains(String.valueOf(webhookId))) {
                    String format = (String) r.get("FORMAT_COLUMN_VALUE");

                    if(!customNamingAttributeList.contains(format)) {
                        customNamingAttributeList.add(format);

                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the given naming format is present in the advanced filter configs.
     */
    public static Boolean isCustomAttributesInAdvFilter(Long namingFormatId, String namingFormat) {
    	// Returns true as soon as one configuration using this naming format has an
    	// advanced-filter detail whose COLUMN_NAME equals namingFormat; the query is reused with
    	// new criteria for each configuration.
    	Boolean result = false;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AutoIntegAdvancCriteria"));
            Join join = new Join(new Table("AutoIntegAdvancCriteria"), new Table("AutoIntegAdvancCriteriaDetails"), new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, 1);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "PARAM_ID"), namingFormatId , 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "IS_MATCHING_ATTRIB"), "NamingFormat", 0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigAttrMapping", crit);
            Iterator rows =  dataObject.getRows("ADSMExternalAppConfigAttrMapping");
            while(rows.hasNext()) {
                Row r = (Row) rows.next();
                Integer configId= Integer.parseInt(String.valueOf((Long)r.get("CONFIG_ID")));
                Criteria cri = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CONFIG_ID"), configId, 0);
                cri = cri.and(new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "COLUMN_NAME"),namingFormat, 0));
                sq.setCriteria(cri);
                DataObject dataObject1 = CommonUtil.getPersistence().get(sq);
                if(!dataObject1.isEmpty() ){
                     return true;
                }
    
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Increments the value at the received jsonPath in the message body. 
     */
    public static String IncrementMessageBody(String[] jsonPath,JSONObject authJSON)  {
        
        // Adds one to the integer at the given path in the JSON message body and returns the whole
        // body: {"page":{"no":1}} with path [page, no] gives {"page":{"no":2}}, and [{"p":0}] with
        // [0, p] gives [{"p":1}]. Array steps must be numeric strings.
        try {
        String sMessageBody = (String) authJSON.get("messageBody");
        JSONArray jsonArray = null;
        JSONObject jSONObject = null;
        int indx=0;
        if (sMessageBody.startsWith("[") || sMessageBody.startsWith("{")) {
        
            if(sMessageBody.startsWith("["))
            	{
            		jsonArray =new JSONArray(sMessageBody);	            		
            	}
            	else
            	{
            		jSONObject=new JSONObject(sMessageBody);	            		
            	}   
                // The walk moves a reference into the parsed structure, so the increment changes
                // the tree that tMessageBody serializes.
                Object messageBody = jsonArray != null ? jsonArray : jSONObject;
                Object tMessageBody = jsonArray != null ? jsonArray : jSONObject;
                
                while(indx<jsonPath.length) {
                        String path = jsonPath[indx];

                        if (messageBody instanceof JSONArray) {
                                if(indx == jsonPath.length-1) {
                                        int value = ((JSONArray) messageBody).getInt(Integer.parseInt(path));
                                        ((JSONArray) messageBody).put(Integer.parseInt(path), ++value);
                                        break;
                                }else {
                                        messageBody = ((JSONArray) messageBody).get(Integer.parseInt(path));
                                }  
                        }
                        else if(messageBody instanceof JSONObject)  {
                                if(indx == jsonPath.length-1) {
                                        int value = ((JSONObject) messageBody).getInt(path);
                                        ((JSONObject) messageBody).putOpt(path, ++value);
                                        break;
                                }else {
                                        messageBody = ((JSONObject) messageBody).get(path);
                                }
                        }   
                        indx++;
                }
        
                    return tMessageBody.toString();
        }
        else {
                    sIMFLogger.log(Level.INFO, "Message body is not in a valid JSON format");
                    return "";
                }
        }
        catch (Exception e) {
                    e.printStackTrace();
                }
        return "";
        }

    /**
     * Maps each response path of the configuration's endpoints to its custom details; timestamp
     * entries have their per-path format key renamed to TIME_FORMAT, the key getFomattedDateValue
     * reads. A row without CUSTOM_DETAILS maps to {"DATA_TYPE":"1"}.
     */
    public static Hashtable<String, JSONObject> getMappedParamPathvsCustomDetails(int configId) {
        Hashtable<String, JSONObject> paramIdvsCustomDetails = new Hashtable<>();
        try {
            /**
             * Query to get webhookId for the given configId from ADSMExternalAppConfMatchingAttrDetails table
             */
            ArrayList<Long> webhookIds = new ArrayList<>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalAppConfMatchingAttrDetails"));
            query.addSelectColumn(new Column("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"));
            query.addSelectColumn(new Column("ADSMExternalAppConfMatchingAttrDetails", "WEBHOOK_ID"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    webhookIds.add((Long) row.get("WEBHOOK_ID"));
                }
            }

            /**
             * Query to get the response params of the webhookIds got from above query
             */
            query = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "PARAM_ID"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "WEBHOOK_ID"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "PARAM_PATH"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "PARAM_NAME"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "CUSTOM_DETAILS"));
            query.addSelectColumn(new Column("ADSMExternalAppResponseParams", "RESPONSE_TYPE"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookIds.toArray(new Long[0]), 8));
            dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ADSMExternalAppResponseParams");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String paramPath = (String) row.get("PARAM_PATH");
                    String customDetailsStr = (String) row.get("CUSTOM_DETAILS");
                    JSONObject customDetails = new JSONObject();
                    if (customDetailsStr == null) {
                        customDetails.put("DATA_TYPE", "1");
                    } else {
                        customDetails = new JSONObject(customDetailsStr);
                    }
                    if (((String) customDetails.get("DATA_TYPE")).equalsIgnoreCase("3")) {
                        String paramName = row.getString("PARAM_NAME");
                        String responseType = row.getString("RESPONSE_TYPE");
                        // JSON paths store the format under path plus _timeFormat and XML fields
                        // under XMLResponse.name plus _timeFormat, so data.hireDate_timeFormat
                        // becomes TIME_FORMAT.
                        String customDetailKey = paramPath + "_timeFormat";
						if (responseType.equalsIgnoreCase("xml")) {
							customDetailKey = XML_RESPONSE_TREE_HEAD + "." + paramName + "_timeFormat";
						}
                        String timeFormat = (String) customDetails.get(customDetailKey);
                        customDetails.remove(customDetailKey);
                        customDetails.put("TIME_FORMAT", timeFormat);
                    }
                    paramIdvsCustomDetails.put(paramPath, customDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramIdvsCustomDetails;
    }

   /**
        * Returns the config ids of that webhook and adds its matching attribute names to attrList.
        */
       public static ArrayList getConfigIds(Long webhookId, HashSet<String> attrList) {
    // Returns the configuration ids as strings, one per matching-attribute row of the endpoint,
    // and adds each row's matching attribute name to attrList as a side effect.
    ArrayList configIds = new ArrayList();
    try {
        Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "WEBHOOK_ID"), webhookId, 0);
        DataObject dataObject1 = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", cri1); //No I18N
        Iterator it1 = dataObject1.getRows("ADSMExternalAppConfMatchingAttrDetails");
        while (it1.hasNext()) {
            Row r = (Row) it1.next();
            attrList.add((String) r.get("IS_MATCHING_ATTR_NAME")); //No I18N
            configIds.add((String.valueOf(r.get("CONFIG_ID"))));
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
           return configIds;
       }

       /**
        * Checks whether the data type of a column used in an advanced filter has been changed or not.
        */
    public static boolean isAdvFilterColumnDataTypeChanged(Long webhookId, Long appId, JSONObject webhookParamVsDataType, JSONObject responseObj, AdventNetResourceBundle rb, boolean checkFromResponseFields) {
        // Checks every advanced-filter detail of the configurations that use this endpoint under
        // the app's name; when a referenced parameter's stored DATA_TYPE differs from the new one
        // (Number as 2, Timestamp as 3, else 1), it writes an error status and a message naming
        // the column and automations into responseObj and returns true. A stored 3 against a new
        // Text counts as changed.
        Boolean isColumnDataTypeChanged = false;
        String errorMsg = "admp.admin.integrations.customHR.unable_update_attr_datatype_changed";
        if(checkFromResponseFields) {
            errorMsg = "admp.admin.integrations.customHR.response_fields_saved_unsuccessful_datatype_changed";
        }
        try {
            ArrayList configIds = getConfigIds(webhookId, new HashSet());
            String configType = getExternalAppName(appId);
            SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteria")); //No I18N
            critQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CONFIG_ID"),configIds.toArray(),8); //No I18N
            criteria = criteria.and(new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "DATASOURCE_TYPE"),configType , 0));
            critQuery.addJoin(new Join("AutoIntegAdvancCriteria", "AutoIntegAdvancCriteriaDetails", new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, 1)); //No I18N
            critQuery.addJoin(new Join("AutoIntegAdvancCriteriaDetails", "ADSMExternalAppResponseParams", new String[]{"ATTRIB_ID"}, new String[]{"PARAM_ID"}, 1)); //No I18N
            critQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(critQuery);
            if(dataObject != null) {
                Iterator it=dataObject.getRows("AutoIntegAdvancCriteriaDetails"); //No I18N
                while(it.hasNext()) {
                    Row detailsRow=(Row)it.next();
                    Long paramId = (Long)detailsRow.get("ATTRIB_ID"); //No I18N
                    Row paramDetailRow = dataObject.getRow("ADSMExternalAppResponseParams",new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"),paramId, 0)); //No I18N
                    String paramName = (String)paramDetailRow.get("PARAM_NAME"); //No I18N
                    String paramPath = (String) paramDetailRow.get("PARAM_PATH"); //No I18N
                    String oldCustomDetailStr = (String) paramDetailRow.get("CUSTOM_DETAILS"); //No I18N
                    JSONObject oldCustomDetails = new JSONObject(oldCustomDetailStr);
                    Integer oldDataType = oldCustomDetails.getInt("DATA_TYPE");
                    JSONObject newCustomDetails = webhookParamVsDataType.getJSONObject(paramName);
                    String typeKey = "XML".equalsIgnoreCase((String) paramDetailRow.get("RESPONSE_TYPE")) ? XML_RESPONSE_TREE_HEAD + "." + paramName : paramPath; //No I18N
                    // The new type is read with the same key form saveParamDetails uses: the path
                    // for JSON, XMLResponse.name for XML.
                    String newDataTypeStr = newCustomDetails.getString(typeKey);
                    String newDataType = "1";
                    if(newDataTypeStr.equalsIgnoreCase("Number")) {
                        newDataType = "2";
                    } else if(newDataTypeStr.equalsIgnoreCase("Timestamp")) {
                        newDataType = "3";
                    }
                    if(!oldDataType.toString().equals(newDataType)) {
                        isColumnDataTypeChanged = true;
                        String critColumnName = detailsRow.get("COLUMN_NAME").toString(); //No I18N
                        String automationName = AutomationUtil.getAutomationNames(dataObject, critColumnName);
                        String statusMessage = MessageFormat.format(rb.getString(errorMsg), critColumnName, automationName);
                        responseObj.put("status", "error"); //No I18N
                        responseObj.put("message", statusMessage); //No I18N
                        break;
                    }
                }
            } 
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isColumnDataTypeChanged;
    }

	public static boolean containsAnyMacros(String namingFormatStr) {
		// True when the text contains any of the inbound macro prefixes %fx., %act. or %env.
		boolean isContains = false;

		List<String> inboundMacroPrefixes = Arrays.asList("%fx.", "%act.", "%env.");

		for (String prefix : inboundMacroPrefixes) {
			if (namingFormatStr.contains(prefix)) {
				return true;
			}
		}

		return isContains;
	}

	/**
	 * True when the instance has a non-authorization endpoint with response parameters joined to
	 * it, meaning an endpoint was tested and saved; a failed query also returns true.
	 */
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
	 * Returns the raw stored auth header as {key, value}, or an empty object when none exists.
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
	 * The client sends back the masked auth entry flagged isAuthHeader, as
	 * getCustomHRAccountDetails produced it; the first flagged header and the first flagged
	 * parameter are removed and the stored raw entry is appended in their place, at the end of the
	 * array.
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
		if (removeIndex != -1) {
			headers.remove(removeIndex);
			// appid must be a numeric string whenever a flagged entry is present.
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
		// True when any endpoint, of any app, has exactly this URL.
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
		// True when the instance already has a configuration with this exact name.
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
		// The LinkedHashMap keeps the ascending WEBHOOK_ID order of the query.
		LinkedHashMap<Long, String> webhookIDVsURL = new LinkedHashMap<>();
		DataObject dataObject = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSMWebhooks"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMWebhooks", "URL"));
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("ADSMWebhooks", "APP_ID"), appID, 0));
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
		// Maps each parameter name to its parsed custom details, ordered by name; when names
		// repeat, the later row overwrites the earlier one.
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
		// Returns the endpoint's database column names in the order of the query's PARAM_NAME
		// sort.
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
		// One entry per configuration of the instance, with its automations; the history link is
		// added only for authorized users when history exists, and an empty description is shown
		// as "-".
		JSONArray configs = new JSONArray();
    	try{
    		Criteria c = new Criteria(Column.getColumn("adsmexternalappconfigurations", "APP_INSTANCE_ID"), appInstanceID, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("adsmexternalappconfigurations",c );
			if(dataObj != null){
				Iterator it = dataObj.getRows("adsmexternalappconfigurations");
				while(it.hasNext()){
					Row r = (Row)it.next();
					JSONObject config = new JSONObject();
					Integer configId = Integer.parseInt(String.valueOf((Long) r.get("CONFIG_ID")));
					config.put("configId", (Long) r.get("CONFIG_ID"));
					config.put("configName", (String) r.get("CONFIG_NAME"));
					String configDesc = (String) r.get("CONFIG_DESCRIPTION");
					config.put("automationCategory", r.get("AUTOMATION_CATEGORY").toString());
					JSONObject automationDetails = getAutomationName(configId, appName,rb);
					config.put("automationDetails",automationDetails);
					if(isMgmtAutomationAuthorized && ADMPExternalDSHistoryReportUtil.getHistoryCount(configId).intValue() > 0){
						JSONObject reportObj = new JSONObject();
						reportObj.put("VALUE","View history");
						reportObj.put("ACTION_NAME","showAutomtionExecutionReport");
						config.put("reportDetail",reportObj);
					}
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
        // Joins the names of the configuration's automations with ", ", skipping null names. Text
        // longer than 30 characters is cut to 30 plus "..." and isMoreExists is set, so "Daily
        // Sync" and "Weekly Cleanup Job" (exactly 30) are kept whole; with no names, the localized
        // no-automations text is used.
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
            
            if(valueStr.length() > 30){
                valueStr = valueStr.substring(0, 30) + "...";
                automationObj.put("isMoreExists",true);
                
            }else {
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
		// Returns the endpoint's URL, or "" when it is missing.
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
		// Updates only the URL column through one update query, without loading the row first.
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
		// Lists the configuration's mappings; isCustom marks naming-format rows, whose paramId is
		// a naming format id rather than a response parameter.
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
		// With several rows, the last row's name is the one returned.
		String attributeName = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configID, 0);
			Iterator it = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", crit).getRows("ADSMExternalAppConfMatchingAttrDetails");
			while(it.hasNext()) {
				Row row = (Row) it.next();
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
		// Returns the parameter's parsed CUSTOM_DETAILS, or an empty object when it is null or the
		// lookup fails.
		JSONObject customDetails = new JSONObject();
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams",
					new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"), 
					paramId, 0));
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
		// Returns the first matching endpoint, or 0L when none is found or the lookup fails.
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

	/**
	 * Returns the ids of every endpoint the configuration uses for matching, in row order.
	 */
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
	 * Below the root, each part of the path except the last becomes a {text, children} node, and
	 * the last part is replaced by paramName as a leaf: from index 1 of [data, emp, id], node emp
	 * is found or created, then "id" is added to its children.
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
	 * Only object entries are compared by text, so string leaves with the same text are ignored; a
	 * new node is appended when no match exists.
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
		// Takes the response type from the endpoint's first stored parameter; "JSON" is returned
		// when that value is null or the lookup throws.
		String responseType = "JSON";
		DataObject dataObject = null;
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams",
					new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0));
			Row configRow = dataObject.getFirstRow("ADSMExternalAppResponseParams");
			String type = (String) configRow.get("RESPONSE_TYPE");
 			responseType = type==null ? responseType : type;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return responseType;
	}
}
