/*
 * Stores outbound ORCHESTRATION webhook templates as ADSMWebHooks rows, each with header and
 * parameter child rows, and sends test requests built from them. saveWebhookTemplate picks a path
 * from its action string: UPDATE rewrites an existing template and replaces its child rows, SAVE
 * and COPY insert a new template (COPY also clones the source's response-parameter rows), and any
 * other action resolves macros, sends the request through getResponseFromWebhook and getResponse,
 * and writes an audit row with addWebhookAudit. The listing methods build filtered, paged queries,
 * and getCount reuses the same join and criteria to get the total. The macro methods assemble the
 * macro picker catalogue category by category. Most methods catch exceptions, print them and
 * return a default such as an empty JSON object, "Failed", -1 or false instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.ADMPConstants;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.WebhookResponseParser;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HTTPUtil;
import com.adventnet.sym.adsm.common.server.util.WebhookResponseParameterUtil;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class WebhookHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");
	private static int connectionTimeout = 100000;
	private static int readTimeout = 100000;
	static public boolean isValidURL(String str) {
		boolean urlStatus = false;	
		try {
			URL url = new URL(str);
			urlStatus = true;
		} catch (MalformedURLException e) {
			urlStatus = false;
		}
		return urlStatus;				
	}
	
	/**
	 * getMacrosByCategory leaves these macro names out when it lists the "ad" category for
	 * management.
	 */
	private static String[] nonLayoutMacrosListForAD = {"cn", "distinguishedName", "objectSID", "manager_dn", "Guid", "isDeleted"}; 
	/**
	 * getMacrosByCategory uses this list for every category prefix other than "ad" when it lists
	 * for management.
	 */
	private static String[] nonLayoutMacrosListForM365 = {"DecodedImmutableId", "UserPrincipalName", "EmailAddresses"};
	
	/**
	 * Parses inputJSONString as a JSON array of {NAME, VALUE} objects and stages one row per
	 * element in tableName, linked to the template by WEBHOOK_ID, with the name and value written
	 * to the columns keyName and valueName. The same routine fills both the header table and the
	 * parameter table. An empty string inserts nothing and still returns "Success". Invalid JSON
	 * or an element without NAME or VALUE throws before the add, so that call stores no rows and
	 * returns "Failed".
	 */
	private static String addHeadersandParamsData(String inputJSONString, Long webhookTemplateID, String tableName, String keyName, String valueName ) {		
		JSONObject input = null;
		String name = "", value = "";
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			if(!inputJSONString.isEmpty()) {
				JSONArray inputJSON = new JSONArray(inputJSONString);
				for (int i = 0; i < inputJSON.length(); i++) {
					input = inputJSON.getJSONObject(i);
					name = input.getString("NAME");
					value = input.getString("VALUE");
									
					Row newRow = new Row(tableName);
					newRow.set("WEBHOOK_ID", webhookTemplateID);
					newRow.set(keyName, name);
					newRow.set(valueName, value);
									
					dataObject.addRow(newRow);
				}
				// All staged rows go to persistence in this one add call. If parsing fails at any
				// element, no earlier rows from the same call are stored.
				CommonUtil.getPersistence().add(dataObject);
			}
			return "Success";
					
		} catch (Exception e) {
			e.printStackTrace();
			return "Failed";
		}
	}
	
	/**
	 * Replaces the template's rows in tableName by deleting every row that carries this WEBHOOK_ID
	 * and then inserting the rows listed in the JSON again. The result is
	 * addHeadersandParamsData's status, or "Failed" if the delete throws.
	 */
	private static String updateHeadersandParamsData(Long webhookTemplateID,String inputJSONString, String tableName, String keyName, String valueName ) {
			
		try {
			Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "WEBHOOK_ID" ), webhookTemplateID, 0);
			DataAccess.delete(tableName,deleteCriteria);
				
			String transactionStatus = addHeadersandParamsData(inputJSONString, webhookTemplateID, tableName, keyName, valueName);
			return transactionStatus;
			
		} catch (Exception e) {
				e.printStackTrace();
				return "Failed";
		}	
	}
	
	/**
	 * Inserts one ADSMWebHooks row with the outbound type and the ORCHESTRATION module, then reads
	 * WEBHOOK_ID back from the row after the add, so the id comes from the persistence layer. Any
	 * exception returns -1, and saveWebhookTemplate shows that -1 as the duplicate-name message. A
	 * null appId throws when it is unboxed for the comparison, so it also yields -1.
	 */
	private static Long addWebhookTemplate(String webhookName, String templateDescription, String targetURL, String httpMethod, String messageType, String messageBody, boolean consentProvided, Long appId) {
		
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			
			Row newRow = new Row("ADSMWebHooks");
			newRow.set("WEBHOOK_NAME", webhookName);
			newRow.set("WEBHOOK_TYPE", ADMPConstants.WEBHOOK_TYPE_OUTBOUND);
			newRow.set("DESCRIPTION", templateDescription);
			newRow.set("URL", targetURL);
			newRow.set("Method", httpMethod);
			newRow.set("MESSAGE_TYPE", messageType);
			newRow.set("MESSAGE", messageBody);
			newRow.set("MODULE", "ORCHESTRATION");
			newRow.set("HIPAA_CONSENT_PROVIDED", consentProvided);
			// When appId is 0, APP_ID is left unset on the new row.
			if(appId != 0L) {
				newRow.set("APP_ID", appId);
			}
			dataObject.addRow(newRow);
			CommonUtil.getPersistence().add(dataObject);
			// The id is read only after add() has stored the row. Before the add, the column does
			// not hold the assigned id.
			return (Long)newRow.get("WEBHOOK_ID");
			
		} catch (Exception e) {
			e.printStackTrace();
			return (-1L);
		}
	}
		
	/*
	* To check if Webhook Name is Valid.
	*/
	public static Boolean isValidWebhookName(String webhookName,Long webhookTemplateID){
		// A name is valid when no other ORCHESTRATION template uses it. Returns true only when the
		// query finds no rows; a query error returns false, so the name is then treated as taken.
		try{
			SelectQuery query = new SelectQueryImpl(new Table("ADSMWebHooks"));
			Criteria criteria = new Criteria (Column.getColumn("ADSMWebHooks", "WEBHOOK_NAME"), webhookName, 0);
			criteria = criteria.and(new Criteria (Column.getColumn("ADSMWebHooks", "MODULE"), "ORCHESTRATION", 0));
			// Leaves out the template's own row, so saving an update that keeps the same name
			// still passes.
			criteria = criteria.and(new Criteria (Column.getColumn("ADSMWebHooks", "WEBHOOK_ID"), webhookTemplateID, 1));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(dataObject.isEmpty()){
				return true;
			}
        }catch(Exception e){
                e.printStackTrace();
        } 
        return false;
	}
	
	/**
	 * Loads the template row and overwrites its fields in memory, but does not write them to the
	 * database. Instead it appends the DataObject to the caller's list, and saveWebhookTemplate
	 * calls update() on it only after the response parameters have been handled. If no row matches
	 * the id, the empty DataObject is still added and the method returns "Success". MODULE is not
	 * changed here.
	 */
	private static String updateWebhookTemplate(Long webhookTemplateID, String webhookName, String templateDescription, String targetURL, String httpMethod, String messageType, String messageBody, boolean consentProvided, Long appId, ArrayList<DataObject> list) {
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWebHooks"));
			
			Criteria criteria = new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_ID"), webhookTemplateID, 0);
			query.setCriteria(criteria);
			
			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
						
			if(!dataObject.isEmpty()) {
				Row currentRow = dataObject.getFirstRow("ADSMWebHooks");
				
				currentRow.set("WEBHOOK_NAME", webhookName);
				currentRow.set("WEBHOOK_TYPE", ADMPConstants.WEBHOOK_TYPE_OUTBOUND);
				currentRow.set("DESCRIPTION", templateDescription);
				currentRow.set("URL", targetURL);
				currentRow.set("Method", httpMethod);
				currentRow.set("MESSAGE_TYPE", messageType);
				currentRow.set("MESSAGE", messageBody);
				currentRow.set("HIPAA_CONSENT_PROVIDED", consentProvided);
				if(appId != 0L) {
					currentRow.set("APP_ID", appId);
				}
				dataObject.updateRow(currentRow);
			}
			// list works as an output parameter: the caller reads the staged DataObject from index
			// 0.
			list.add(dataObject);
			return "Success";
				
		} catch (Exception e) {
				e.printStackTrace();
				return "Failed";
		}
	}
	
	/**
	 * Deletes the ADSMWebHooks rows whose WEBHOOK_ID matches the given string. Returns true even
	 * when no row matched; only a thrown exception gives false.
	 */
	public static boolean deleteWebhookTemplate(String webhookTemplateID) {		
		try {
			
			Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_ID"), webhookTemplateID, 0);
			DataAccess.delete("ADSMWebHooks",deleteCriteria);
						
			return true;
				
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns a status JSON that starts with status false; only a branch that finishes fully sets
	 * it to true and adds webhookTemplateID and a success message. action is compared without
	 * regard to case, and any value other than UPDATE, SAVE or COPY takes the test-request path,
	 * which sends the request and audits it without storing the template.
	 */
	public static JSONObject saveWebhookTemplate(Long webhookTemplateID, String webhookName, String templateDescription, String targetURL, String httpMethod, String headersJSONString, String parametersJSONString, String messageType, String messageBody, String action, boolean consentProvided, AdventNetResourceBundle rb, JSONObject objectDetails, Long appId,JSONObject authHeader,JSONObject authParam,JSONObject webhookParamVsDataType,String webhookResponse) {
		
		JSONObject statusObj = new JSONObject();
		statusObj.put("status", false);
		WebhookResponseParser parser = new WebhookResponseParser();
		DataObject dataObject = null;
		
		if(action.equalsIgnoreCase("UPDATE")) {
			try {
				ArrayList<DataObject> list = new ArrayList<DataObject>();
				String updateStatus = updateWebhookTemplate(webhookTemplateID, webhookName, templateDescription, targetURL, httpMethod, messageType, messageBody, consentProvided, appId, list);
				if(updateStatus.equalsIgnoreCase("Success")) {
					JSONObject childObject =  getChildObjects(webhookResponse,parser);
					// Response-parameter details are rewritten only after a test produced a
					// response, that is, when the parameter-to-datatype map is not empty and
					// webhookResponse is not an empty string.
					Boolean isTestAndSave = !webhookParamVsDataType.isEmpty() && !webhookResponse.equals("");
					
					if(isTestAndSave) {
						// This runs before the template row is written. If it throws a
						// LocalizedException, that exception's message is returned to the user,
						// and the row update and the header and parameter replacement below are
						// skipped.
						WebhookResponseParameterUtil.updateParamDetails(webhookTemplateID,childObject,webhookParamVsDataType,rb); 
					}
					
					// The template changes staged by updateWebhookTemplate are written to the
					// database only here.
					dataObject = list.get(0);
					CommonUtil.getPersistence().update(dataObject);
					String headerDataStatus = updateHeadersandParamsData(webhookTemplateID, headersJSONString, "ADSMWebHookHeaderDetails", "HEADER_KEY", "HEADER_VALUE");
					String parameterDataStatus = updateHeadersandParamsData(webhookTemplateID, parametersJSONString, "ADSMWebhookParamDetails", "PARAM_NAME", "PARAM_VALUE");
					
					// Both child-table writes must return "Success". The template row has already
					// been updated at this point, even when the error message is shown.
					if(headerDataStatus.equalsIgnoreCase("Success") && parameterDataStatus.equalsIgnoreCase("Success")) {
						statusObj.put("webhookTemplateID",webhookTemplateID);
						statusObj.put("statusMessage", rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_saved_the_template"));
						statusObj.put("status",true);
						statusObj.put("webhookTemplateID",webhookTemplateID);
					} else {
						statusObj.put("statusMessage", rb.getString("admp.auto.mgmt_profile.webhook_template.error_in_saving_data"));
					}
				}
			} catch(LocalizedException le) {
				le.printStackTrace();
				statusObj.put("statusMessage", le.getMessage());
			} catch(Exception e) {
				e.printStackTrace();
				statusObj.put("statusMessage", rb.getString("admp.auto.mgmt_profile.webhook_template.error_in_saving_data"));
			}
		} else if(action.equalsIgnoreCase("SAVE")) {
			try {
				// The new id returned by the insert replaces the incoming webhookTemplateID. All
				// child rows below attach to this new id.
				webhookTemplateID = addWebhookTemplate(webhookName, templateDescription, targetURL, httpMethod, messageType, messageBody , consentProvided, appId);
				
				// -1 means the insert threw, and it is reported with the duplicate-name message.
				if (webhookTemplateID!=-1){
					String headerDataStatus = addHeadersandParamsData(headersJSONString, webhookTemplateID, "ADSMWebHookHeaderDetails", "HEADER_KEY", "HEADER_VALUE");
					String parameterDataStatus = addHeadersandParamsData(parametersJSONString, webhookTemplateID, "ADSMWebhookParamDetails", "PARAM_NAME", "PARAM_VALUE");
					
					JSONObject childObject =  getChildObjects(webhookResponse, parser);				
					// Response-parameter details are saved whatever the header and parameter
					// status is. If webhookResponse does not start with "[" or "{", the child
					// object is empty.
					WebhookResponseParameterUtil.saveParamDetails(webhookTemplateID, -1L, childObject, webhookParamVsDataType);
					
					if(headerDataStatus.equalsIgnoreCase("Success") && parameterDataStatus.equalsIgnoreCase("Success")) {
						statusObj.put("webhookTemplateID",webhookTemplateID);
						statusObj.put("statusMessage", rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_saved_the_template"));
						statusObj.put("status",true);
						statusObj.put("webhookTemplateID",webhookTemplateID);
					} else {
						statusObj.put("statusMessage", rb.getString("admp.auto.mgmt_profile.webhook_template.error_in_saving_data"));
					}
				} else{
					statusObj.put("statusMessage", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_same_name_already_exists"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				statusObj.put("statusMessage", rb.getString("admp.auto.mgmt_profile.webhook_template.error_in_saving_data"));
			}
		} else if(action.equalsIgnoreCase("COPY")) {
			try {
				// Keeps the source template's id so its response-parameter rows can be read after
				// webhookTemplateID is overwritten with the new copy's id.
				Long copyTemplateId = webhookTemplateID;
				webhookTemplateID = addWebhookTemplate(webhookName, templateDescription, targetURL, httpMethod, messageType, messageBody , consentProvided, appId);
				
				if (webhookTemplateID!=-1){
					String headerDataStatus = addHeadersandParamsData(headersJSONString, webhookTemplateID, "ADSMWebHookHeaderDetails", "HEADER_KEY", "HEADER_VALUE");
					String parameterDataStatus = addHeadersandParamsData(parametersJSONString, webhookTemplateID, "ADSMWebhookParamDetails", "PARAM_NAME", "PARAM_VALUE");
					DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					
					// Clones each ADSMExternalAppResponseParams row of the source template under
					// the new WEBHOOK_ID, copying the name, path, app instance, DB column and
					// custom details. All clones are added in the single add call below.
					Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), copyTemplateId, 0);
					DataObject DObj = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
					
					Iterator it = DObj.getRows("ADSMExternalAppResponseParams");
					
					// If the source has no response-parameter rows, nothing is cloned, and the add
					// below gets an empty DataObject.
					if (!DObj.isEmpty()) {
						while(it.hasNext()) {
							Row oldRow = (Row)it.next();
							
							Row newRow = new Row("ADSMExternalAppResponseParams");
							newRow.set("PARAM_NAME",oldRow.get("PARAM_NAME"));
							newRow.set("PARAM_PATH",oldRow.get("PARAM_PATH"));
							newRow.set("APP_INSTANCE_ID",oldRow.get("APP_INSTANCE_ID"));
							newRow.set("WEBHOOK_ID",webhookTemplateID);
							newRow.set("PARAM_DB_COLUMN_NAME",oldRow.get("PARAM_DB_COLUMN_NAME"));
							newRow.set("CUSTOM_DETAILS",oldRow.get("CUSTOM_DETAILS"));
							dataObj.addRow(newRow);
						}
					}
					CommonUtil.getPersistence().add(dataObj);
					if(headerDataStatus.equalsIgnoreCase("Success") && parameterDataStatus.equalsIgnoreCase("Success")) {
						statusObj.put("webhookTemplateID",webhookTemplateID);
						statusObj.put("statusMessage", rb.getString("admp.auto.mgmt_profile.webhook_template.success_in_copying_data"));
						statusObj.put("status",true);
					} else {
						statusObj.put("statusMessage", rb.getString("admp.auto.mgmt_profile.webhook_template.error_in_copying_data"));
					}
				} else{
					statusObj.put("statusMessage", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_same_name_already_exists"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				statusObj.put("statusMessage", rb.getString("admp.auto.mgmt_profile.webhook_template.error_in_copying_data"));
			}
		} else {
			// These defaults apply if getResponseFromWebhook throws. Status code 400 and execution
			// status 3 stay in place unless a status code from 200 to 299 comes back, and then the
			// execution status becomes 2.
			int statusCode = 400;
			int executionStatus = 3;
			String responseStr = "";
			String responseMessage = "";
			String testObjName = objectDetails.optString("SAM_ACCOUNT_NAME", "-");
			String testObjTypeString = "-";
			try {
				// statusObj is replaced by the request result, which carries the masked request
				// parts (targetURL, headers, parameters, messageBody) that the audit below reads.
				statusObj = getResponseFromWebhook(
					targetURL,
					httpMethod,
					headersJSONString,
					parametersJSONString,
					messageType,
					messageBody,
					objectDetails,
					appId,
					true,
					action,
					rb,
					authHeader,
					authParam,
					parser,
					webhookName
				);
				
	            statusCode = statusObj.optInt("STATUS_CODE", 400);
	            responseMessage = statusObj.optString("RESPONSE_MSG", "");
				// Attaches the stored response-parameter map for the template id, so the UI can
				// show it next to the test response.
				statusObj.put("webhookParamVsDataType", WebhookResponseParameterUtil.getResponseParams(webhookTemplateID));
				if ( statusCode >= 200 && statusCode < 300 ) {
					executionStatus = 2;
				}
			} catch(Exception e) {
				e.printStackTrace();
				statusObj.put("statusMessage", rb.getString("admp.admin.sms_settings.custom.message_unexpected_error"));
			}
			// The audit row is written on both success and failure. It is logged under webhook id
			// -1 because a test has no saved template.
			Long auditTime = System.currentTimeMillis();
            JSONObject auditJson = new JSONObject();
            auditJson.put("WEBHOOK_NAME", webhookName);
            // If getResponseFromWebhook failed early, these keys are missing, and defaults are
            // used so the audit is still written.
            auditJson.put("URL", statusObj.has("targetURL") ? statusObj.get("targetURL") : targetURL);
            auditJson.put("Method", httpMethod);
			// Header values are replaced by their MASKED_KEY wherever one exists, so the audit
			// stores the masked form.
			auditJson.put("HEADERS", getMaskedHeadersForAudit(statusObj.has("headers") ? (JSONArray) statusObj.get("headers") : new JSONArray()));
			auditJson.put("PARAMETERS", statusObj.has("parameters") ? statusObj.get("parameters") : new JSONArray() );
			auditJson.put("MESSAGE", statusObj.has("messageBody") ? statusObj.get("messageBody") : "" );
			// The audit row's orchestration template name is the localized test-connection label,
			// which marks the row as a test rather than a run of a real template.
			auditJson.put("ORCHESTRATION_TEMPLATE_NAME", rb.getString("admp.admin.custom_app_settings.text_test_connection") );
			auditJson.put("OBJECT_TYPE", statusObj.optString("testObjTypeString", "-"));
			auditJson.put("OBJECT_NAME", testObjName);
			auditJson.put("RESPONSE_STATUS_CODE", statusCode);
			auditJson.put("RESPONSE_STATUS_MESSAGE", responseMessage);
            auditJson.put("RESPONSE", responseStr);
            addWebhookAudit(-1L, auditTime, executionStatus, auditJson);
		}
		return statusObj;
	}
	
	/**
	 * Sends the request when certDetailsObj is empty (no mTLS certificate found for the app) or
	 * its isEnabled is true; otherwise it returns FAILURE with status 400 and a not-enabled
	 * message without making any call. For x-www-form-urlencoded, the message must be a JSON array
	 * of NAME/VALUE pairs, and it is turned into an encoded key=value body first. A FAILURE from
	 * HTTPUtil that has an empty RESPONSE_MSG gets a localized fallback text.
	 */
	public static JSONObject getResponse(
		String urlString,
		JSONObject headers,
		JSONObject params,
		String method,
		String messageType,
		String message,
		AdventNetResourceBundle rb,
		JSONObject certDetailsObj
	) throws Exception {
		JSONObject responseObject = new JSONObject();
		// For example, {} sends the request; {certPath…, isEnabled:true} sends it with the
		// certificate; {certPath…, isEnabled:false} returns the 400 failure without contacting the
		// URL.
		if( certDetailsObj.isEmpty() || ( certDetailsObj.has("isEnabled") && certDetailsObj.getBoolean("isEnabled") ) ) {
			if(messageType.equalsIgnoreCase("x-www-form-urlencoded")) {
				message = getMessageBodyForXWWWFormUrlEncodedType(message);
			}
			responseObject = HTTPUtil.makeRequest(HTTPUtil.getHTTPMethod(method), urlString, headers, params, messageType, message, certDetailsObj);
			if( responseObject.has("MESSAGE") && responseObject.get("MESSAGE").equals("FAILURE") && responseObject.getString("RESPONSE_MSG").isEmpty() ) {
				responseObject.put("RESPONSE_MSG", rb.getString("admp.webhook.audit.unable_to_process"));
			}
		} else {
			responseObject.put("MESSAGE", "FAILURE");
			responseObject.put("STATUS_CODE", 400);
			responseObject.put("RESPONSE_MSG", rb.getString("admp.webhook.audit.customHcm.notEnabled") );
		}
		return responseObject;
	}
	
	/**
	 * Builds one page of ORCHESTRATION outbound templates joined to ADSMExternalApps on APP_ID.
	 * startIndex and isNavigate are required; if either is missing, the exception is caught and
	 * the result has neither resultList nor count. Rows are sorted first by APP_ID and then by
	 * sortCol (WEBHOOK_NAME by default), both in the same direction. count is the total number of
	 * matches without the page limit, so the UI can page through them.
	 */
	public static JSONObject getTemplateList(JSONObject reqParams, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb) {
		
		JSONObject responseObj = new JSONObject();
		JSONArray templateList = new JSONArray();
	    
		try {
			final Integer startIndex= reqParams.getInt("startIndex");
			final Integer range = reqParams.optInt("range");
			String searchText = reqParams.optString("searchText");
			final boolean isNavigate = (Boolean)reqParams.get("isNavigate");
			if(isNavigate){
				// When navigating, the chosen page size is stored as this login's default range
				// for the WebhookTemplate view.
				NavigateRangeUtil.setDefaultRange("WebhookTemplate", reqParams.getInt("range"),loginId);
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWebHooks"));
			query.addJoin(new Join(Table.getTable("ADSMWebHooks"),Table.getTable("ADSMExternalApps"),new String[] {"APP_ID"},new String[] {"APP_ID"},1));
			Boolean ascending = (reqParams.has("sortingOrder"))?(Boolean) reqParams.get("sortingOrder"):true;
			SortColumn sort = new SortColumn("ADSMWebHooks", "APP_ID", ascending, false, true);
			query.addSortColumn(sort);
			String sortColumn = (reqParams.has("sortCol"))?(String) reqParams.get("sortCol"):"WEBHOOK_NAME";
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMWebHooks", sortColumn), ascending));
			query.addSelectColumn(Column.getColumn("ADSMWebHooks", "*"));
			query.addSelectColumn(Column.getColumn("ADSMExternalApps", "APP_NAME"));
			// The app's APP_ID is selected under the alias APPS_APP_ID so it does not clash with
			// ADSMWebHooks.APP_ID in the joined result.
			query.addSelectColumn(Column.getColumn("ADSMExternalApps", "APP_ID", "APPS_APP_ID"));
    	    Criteria columnSearchCriteria = null;
        	    Criteria crit = new Criteria(Column.getColumn("ADSMWebHooks", "MODULE"), "ORCHESTRATION", 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_TYPE"), ADMPConstants.WEBHOOK_TYPE_OUTBOUND, 0));
			// Column-by-column filters from the grid header are added to the base criteria, and
			// only when getSearchCriteria built at least one of them.
			if(reqParams.has("searchString")) {
				Criteria searchCriteria = getSearchCriteria(reqParams, viewColumnList, rb);
				if(searchCriteria != null) {
					crit = crit.and(searchCriteria);
				}
			}
			// Free-text search on the name skips empty text and the literal placeholder
			// "searchText".
			if( searchText != null && !searchText.equals("") && !searchText.equals("searchText") ) {
				searchText = searchText.replaceAll("\\\\", "\\\\\\\\"); // Escape each "\" as "\\"
               	// Wraps the text in "*" wildcards for a contains-match; for example, the input a\b
               	// becomes *a\\b* after the backslash escape above.
               	searchText = new StringBuilder("*").append(searchText).append("*").toString();
 				columnSearchCriteria = new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_NAME"), searchText, 2);
 			}
 			if(columnSearchCriteria != null) {
        			crit = crit.and(columnSearchCriteria);
       		}
			query.setCriteria(crit);
			// The count uses the same criteria before the range is set, so it covers all matching
			// rows and not just this page.
			int count = getCount(crit);
			
			// A range of 0 or less (optInt gives 0 when range is missing) leaves the query
			// unlimited.
			if(range > 0){
               query.setRange(new Range(startIndex, range));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Hashtable<Long,JSONArray> directoryAccessRoles = new Hashtable<Long,JSONArray>();
			if(!dataObj.isEmpty()) {
				Iterator rows = dataObj.getRows("ADSMWebHooks");
				while(rows.hasNext()) {
					JSONObject json = new JSONObject();
					Row row = (Row) rows.next();
					json.put("WEBHOOK_ID", (Long)row.get("WEBHOOK_ID"));
					// Each display field goes through the resource bundle lookup before it is
					// returned.
					json.put("WEBHOOK_NAME", rb.getString((String)row.get("WEBHOOK_NAME")));
					json.put("URL", rb.getString((String)row.get("URL")));
					json.put("WEBHOOK_TYPE", row.get("WEBHOOK_TYPE"));
					String desc = (String)row.get("DESCRIPTION");
					if(desc != null) {
						json.put("DESCRIPTION", rb.getString((String)row.get("DESCRIPTION")));
					} else{
						json.put("DESCRIPTION", "");
					}
					// APP_NAME is added only for templates linked to an app (APP_ID present and
					// not 0). It is taken from the joined ADSMExternalApps row held in the same
					// DataObject.
					if(row.get("APP_ID")!=null && (Long)row.get("APP_ID") != 0L){
            				Long appId = (Long)row.get("APP_ID");
		                	Row appRow = dataObj.getRow("ADSMExternalApps",new Criteria(Column.getColumn("ADSMExternalApps","APP_ID"),appId,0));
		                	json.put("APP_NAME",rb.getString((String)appRow.get("APP_NAME")));            					
                
           				}
           			templateList.put(json);
         		}
			}
			responseObj.put("resultList", templateList);
			responseObj.put("count", count);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return responseObj;
	}
	
	/**
	 * Lists every ORCHESTRATION template of one app, ordered by WEBHOOK_ID, with no paging; count
	 * is the list length. The helper class ADMPExternalHCMUtil is loaded by name at run time
	 * through reflection. The result also carries the USER macro catalogue, plus the app's
	 * authorization macro entry when that entry is not empty. All keys are put at the end, so any
	 * exception leaves the response empty.
	 */
	public static JSONObject getTemplateListWithappid(Long appId,AdventNetResourceBundle rb) {
		
		 JSONObject responseObj = new JSONObject();
		 JSONArray templateList = new JSONArray();
		 try{
		 	Class ADMPExternalHCMUtilClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
			Method getAppInstanceIdForAppIdMethod = ADMPExternalHCMUtilClassName.getMethod("getAppInstanceIdForAppId", Long.class);
			Long appInstanceId = (Long) getAppInstanceIdForAppIdMethod.invoke(null,appId);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWebHooks"));
			query.addSelectColumn(Column.getColumn("ADSMWebHooks", "*"));
			
			Criteria crit = new Criteria(Column.getColumn("ADSMWebHooks", "MODULE"), "ORCHESTRATION", 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMWebHooks", "APP_ID"),appId,0));
			query.setCriteria(crit);
			Column column =new Column("ADSMWebHooks","WEBHOOK_ID");
			SortColumn sortcolumn = new SortColumn(column,true);
			query.addSortColumn(sortcolumn);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Hashtable<Long,JSONArray> directoryAccessRoles = new Hashtable<Long,JSONArray>();
			if(!dataObj.isEmpty()) {
				Iterator rows = dataObj.getRows("ADSMWebHooks");
				while(rows.hasNext()) {
					JSONObject json = new JSONObject();
					Row row = (Row) rows.next();
					json.put("WEBHOOK_ID", (Long)row.get("WEBHOOK_ID"));
					json.put("WEBHOOK_NAME", rb.getString((String)row.get("WEBHOOK_NAME")));
					json.put("URL", rb.getString((String)row.get("URL")));
					json.put("DESCRIPTION", rb.getString((String)row.get("DESCRIPTION")));
					json.put("RESPONSE_TYPE", ((String)row.get("MESSAGE_TYPE")).toLowerCase());
					// A template counts as tested when it has stored response parameters, which a
					// test-and-save writes through saveParamDetails or updateParamDetails.
					json.put("isWebhookTested",!WebhookResponseParameterUtil.getResponseParams((Long)row.get("WEBHOOK_ID")).isEmpty());
           				templateList.put(json);
         		}
			}
			JSONArray webhookMacros = getWebhookMacros("USER",false, rb);
			Method getAuthWebhookMacrosMethod = ADMPExternalHCMUtilClassName.getMethod("getAuthWebhookMacros", Long.class);
			JSONObject authMacroObject = (JSONObject) getAuthWebhookMacrosMethod.invoke(null,appId);
			if(!authMacroObject.isEmpty()) {
				webhookMacros.put(authMacroObject);
			}
			responseObj.put("webhookMacros",webhookMacros);
			responseObj.put("resultList", templateList);
			responseObj.put("count", templateList.length());
		

		}
		catch(Exception e){
		  e.printStackTrace(); 
		}
		return responseObj;
	}
	
	/**
	 * For each grid column in attributeList (HashMaps holding COLUMN_NAME, resolved through the
	 * bundle), a non-empty value under that name in searchString adds an ANDed wildcard match.
	 * APP_NAME is matched against ADSMExternalApps, which getCount and getTemplateList join.
	 * CREATED_BY is matched through AaaLogin: login names that match the pattern give LOGIN_IDs,
	 * and the column is matched against that set of ids. Returns null when no filter was added.
	 */
	private static Criteria getSearchCriteria(JSONObject params, ArrayList attributeList, AdventNetResourceBundle rb) {

		Criteria crit =null;
		try {

			JSONObject searchString = (JSONObject)params.get("searchString");
			if (searchString != null) {

				for (int i = 0; i < attributeList.size(); i++) {

					HashMap attributeProp = (HashMap)attributeList.get(i);
					String columnName = (String) attributeProp.get("COLUMN_NAME");
					columnName = rb.getString(columnName);
					String val = null;
					if(searchString.has(columnName)) {
						val = searchString.get(columnName).toString();
					}
					if(val != null && !val.equalsIgnoreCase("")) {
						String defaultVal = val;
						val = "*"+val+"*";
						val = DBUtil.escapeDBWildChars(val);
						String tableName = "ADSMWebHooks";
						if (columnName.equalsIgnoreCase("APP_NAME")){
							tableName = "ADSMExternalApps";
						}
						if(!columnName.equalsIgnoreCase("CREATED_BY")){
							if(crit == null) {
								crit = new Criteria(Column.getColumn(tableName, columnName), val, 2);
							}
							else {

								crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), val, 2));
							}
						} else {
									
							ArrayList<Long> loginIdList = new ArrayList<Long>();
							String defaultValue = "default";
                            				// Text that is a substring of "default", such as "def"
                            				// or "fault", also adds login id 0 to the set.
                            				if(defaultValue.contains(defaultVal)) {
                                				loginIdList.add(0L);
                            			}
							Criteria loginIdCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), val, 2);
									DataObject loginIdDO = CommonUtil.getPersistence().get("AaaLogin", loginIdCrit);
								
									// The CREATED_BY filter is added only when at least one
									// AaaLogin name matched. So "def" with no matching login adds
									// no filter at all, even though id 0 was collected.
									if (!loginIdDO.isEmpty()) {
								Iterator ite = loginIdDO.getRows("AaaLogin");
								while(ite.hasNext()) {
									Row row = (Row) ite.next();
									loginIdList.add((Long) row.get("LOGIN_ID"));
								}
							
									if(crit == null){
								crit = new Criteria(Column.getColumn(tableName, columnName), loginIdList.toArray(new Long[loginIdList.size()]), 8);
									}
									else {
							
								crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), loginIdList.toArray(new Long[loginIdList.size()]), 8));
									}
								}
						}		
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Counts ADSMWebHooks rows that match crit, using the same ADSMExternalApps join as
	 * getTemplateList so that criteria on app columns still resolve. The single aggregate row
	 * holds the count in its first column. Any error returns 0, and the data set and connection
	 * are closed in finally in every case.
	 */
	public static int getCount(Criteria crit){
		int count = 0;
		Connection connection = null;
        DataSet dataSet = null;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMWebHooks"));
			sq.addJoin(new Join(Table.getTable("ADSMWebHooks"),Table.getTable("ADSMExternalApps"),new String[] {"APP_ID"},new String[] {"APP_ID"},1));
			Column col = Column.getColumn(null, "*").count();
			sq.addSelectColumn(col);
			sq.setCriteria(crit);
			RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq,connection);
			while(dataSet.next()){
				count = (Integer) dataSet.getValue(1);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			return count;
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);	
		}
		return count;
  	}
	
	/**
	 * Returns the template's fields, its header and parameter arrays, its stored
	 * response-parameter map and whether a decision is configured on it. An unknown id gives {}.
	 * The "Method" column is returned under the key METHOD.
	 */
	public static JSONObject getTemplateDetails(Long webhookId) {
		
		JSONObject webhookDetails = new JSONObject();
		
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMWebHooks","WEBHOOK_ID"), webhookId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebHooks", crit);
			
			if(!dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("ADSMWebHooks");
				webhookDetails.put("WEBHOOK_ID", webhookId);
				webhookDetails.put("WEBHOOK_NAME", row.get("WEBHOOK_NAME"));
				webhookDetails.put("DESCRIPTION", row.get("DESCRIPTION"));
				webhookDetails.put("URL", row.get("URL"));
				webhookDetails.put("METHOD", row.get("Method"));
				webhookDetails.put("MESSAGE_TYPE", row.get("MESSAGE_TYPE"));
				webhookDetails.put("MESSAGE", row.get("MESSAGE"));
				webhookDetails.put("HIPAA_CONSENT_PROVIDED", row.get("HIPAA_CONSENT_PROVIDED"));
				if (row.get("APP_ID")!=null) {
					webhookDetails.put( "APP_ID", row.get("APP_ID") );
				}
				JSONArray headerDetails = getHeaderDetails(webhookId);
				JSONArray paramsDetails = getParamsDetails(webhookId);
				webhookDetails.put("HEADERS", headerDetails);
				webhookDetails.put("PARAMETERS", paramsDetails);
				webhookDetails.put("webhookParamVsDataType",WebhookResponseParameterUtil.getResponseParams(webhookId));
				webhookDetails.put("isDecisionConfigured",WebhookResponseParameterUtil.isWebhookDecisionConfigured(webhookId.longValue()));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return webhookDetails;
	}
	
	/**
	 * Turns each header row of the template into {NAME, VALUE}. A row with a null key or value
	 * still adds an empty object, so the array length always equals the row count.
	 */
	public static JSONArray getHeaderDetails(Long webhookId) {
		
		JSONArray headerDetails = new JSONArray();
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "WEBHOOK_ID"), webhookId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebHookHeaderDetails", crit);
			Iterator iterator = dataObj.getRows("ADSMWebHookHeaderDetails");
			while(iterator.hasNext()){
			    JSONObject header = new JSONObject();
				Row row = (Row) iterator.next();
				String headerKey =  (String) row.get("HEADER_KEY");
				String headerValue =  (String) row.get("HEADER_VALUE");
				if(headerKey != null && headerValue != null) {
					header.put("NAME", headerKey);
					header.put("VALUE", headerValue);
				}
				headerDetails.put(header);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return headerDetails;
	}
	
	/**
	 * Same as getHeaderDetails but for ADSMWebhookParamDetails: a row with a null name or value
	 * adds {}, and the other rows add {NAME, VALUE}.
	 */
	public static JSONArray getParamsDetails(Long webhookId) {
		
		JSONArray paramsDetails = new JSONArray();
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"), webhookId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebhookParamDetails", crit);
			Iterator iterator = dataObj.getRows("ADSMWebhookParamDetails");
			while(iterator.hasNext()) {
			    JSONObject param = new JSONObject();
				Row row = (Row) iterator.next();
				String paramKey = (String) row.get("PARAM_NAME");
				String paramValue = (String) row.get("PARAM_VALUE");
				if(paramKey != null && paramValue != null) {
					param.put("NAME", paramKey);
					param.put("VALUE", paramValue);
				}
				paramsDetails.put(param);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return paramsDetails;
	}
	
	/**
	 * Writes one ADSMWebhookAudit row. The request method, URL, headers, parameters and message,
	 * together with the response code and message, are folded into a single JSON string in
	 * DETAILS. auditJson must hold HEADERS and PARAMETERS as JSONArrays and every string key read
	 * below; if any is missing or of the wrong type, no row is written and -1 is returned.
	 * Otherwise it returns the AUDIT_ID assigned when the row is added.
	 */
	public static Long addWebhookAudit(Long webhookId, Long startTime, int executionStatus, JSONObject auditJson) {
			Long auditId = -1L;
        	try {
				JSONArray requestHeader = (JSONArray)auditJson.get("HEADERS");
				JSONArray requestParams = (JSONArray)auditJson.get("PARAMETERS");
	            JSONObject detailsObject = new JSONObject();
	            detailsObject.put("REQUEST_METHOD",auditJson.getString("Method"));
	            detailsObject.put("REQUEST_URL",auditJson.getString("URL"));
	            detailsObject.put("REQUEST_HEADER",requestHeader.toString());
	            detailsObject.put("REQUEST_PARAMS",requestParams.toString());
	            detailsObject.put("REQUEST_MESSAGE",auditJson.getString("MESSAGE"));
	            detailsObject.put("RESPONSE_CODE",auditJson.getInt("RESPONSE_STATUS_CODE"));
				detailsObject.put("RESPONSE_MESSAGE",auditJson.getString("RESPONSE_STATUS_MESSAGE"));
				String detailsObjectString = detailsObject.toString();
	            DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().constructDataObject();
	        	Row row = new Row("ADSMWebhookAudit");
	        	row.set("START_TIME",startTime);
	        	row.set("WEBHOOK_TEMPLATE_NAME", auditJson.getString("WEBHOOK_NAME"));
				row.set("ORCHESTRATION_TEMPLATE_NAME", auditJson.getString("ORCHESTRATION_TEMPLATE_NAME"));
				row.set("OBJECT_NAME", auditJson.getString("OBJECT_NAME"));
				row.set("OBJECT_TYPE", auditJson.getString("OBJECT_TYPE"));
	        	row.set("STATUS",executionStatus);
	        	row.set("DETAILS",detailsObjectString);
	        	dataObj.addRow(row);
				CommonUtil.getPersistence().add(dataObj);
				auditId = (Long)row.get("AUDIT_ID");
				
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
		return auditId;
	}
	
	/**
	 * Returns the start time, status and status message of the first audit row for the webhook id,
	 * or {} when there is none. No sort is applied, so which row comes first among several is not
	 * fixed here.
	 */
	public static JSONObject getWebhookAuditDetails(Long webhookId) {
		
		JSONObject auditDetails = new JSONObject();
		
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMWebhookAudit","WEBHOOK_ID"), webhookId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWebhookAudit", crit);
			if(!dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("ADSMWebhookAudit");
				auditDetails.put("WEBHOOK_ID", webhookId);
				auditDetails.put("AUDIT_ID",row.get("AUDIT_ID"));
				auditDetails.put("START_TIME", row.get("START_TIME"));
				auditDetails.put("STATUS", row.get("STATUS"));
				auditDetails.put("STATUS_MSG", row.get("STATUS_MSG"));
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		return auditDetails;
	}

	/**
	 * Returns certificate paths, passphrase and the app's IS_ENABLED flag only when the app has
	 * IS_MTLS set and a client-certificate row exists; in every other case it returns {}.
	 * getResponse treats {} as permission to send, so an app without mTLS is never blocked. A null
	 * IS_MTLS throws when unboxed and also ends in {}.
	 */
	public static JSONObject getCertDetails(Long appid){
		JSONObject obj = new JSONObject();
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps","APP_ID"),appid,0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps",criteria);
			if(!dataObject.isEmpty()) {
				Row firstRow = dataObject.getFirstRow("ADSMExternalApps");
				if( (Boolean) firstRow.get("IS_MTLS") ) {
					Criteria criteria1 = new Criteria(Column.getColumn("ADSMExternalAppClientCertificateDetails","APP_ID"),appid,0);
					DataObject dataObject1 = CommonUtil.getPersistence().get("ADSMExternalAppClientCertificateDetails",criteria1);
					if(!dataObject1.isEmpty()) {
						Row row = dataObject1.getFirstRow("ADSMExternalAppClientCertificateDetails");
						obj.put("certPath", (String) row.get("CERT_PATH"));
						obj.put("keyPath", (String) row.get("KEY_PATH"));
						obj.put("pfxPath", (String) row.get("PFX_PATH"));
						obj.put("passPhrase", (String) row.get("PASSPHRASE"));
						obj.put("isEnabled", (Boolean) firstRow.get("IS_ENABLED"));
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}		
		return obj;		
	}

	/**
	 * Builds one entry per ADSMMacroCategories row, each holding a column descriptor, the category
	 * id, its localized name, its prefix and the macros from getMacrosByCategory. For management,
	 * only the env, ad and m365 prefixes are kept. Categories appear in the order the rows are
	 * returned, because no sort is applied.
	 */
	public static JSONArray getWebhookMacros(String objectType, Boolean isForManagement, AdventNetResourceBundle rb) {
		JSONArray webhookMacros = new JSONArray();
		ArrayList mgmtMacroCategoryPrefixes = new ArrayList(Arrays.asList(new String[] { "env","ad","m365"}));
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMMacroCategories", (Criteria) null);
			Iterator iterator = dataObject.getRows("ADSMMacroCategories");
			JSONArray columnArray = new JSONArray();
			// One descriptor object is shared by every category's "cols" array, so a change to it
			// affects all of them.
			JSONObject colObj = new JSONObject();
			colObj.put("columnName", "MACRO");
			colObj.put("columnDispName", "admp.orchestration.webhook.macro." + "macros");
			colObj.put("IS_SORT", false);
			columnArray.put(colObj);
			while(iterator.hasNext()) {
				JSONObject macroCategory = new JSONObject();
				Row row = (Row) iterator.next();
				Long categoryId = (Long) row.get("CATEGORY_ID");
				String categoryName = (String) row.get("CATEGORY_NAME");
				String categoryPrefix = (String) row.get("CATEGORY_PREFIX");
				if(isForManagement && !mgmtMacroCategoryPrefixes.contains(categoryPrefix)) {
					continue;
				}
				JSONArray macros = getMacrosByCategory(categoryId, categoryPrefix, objectType, isForManagement, rb);
				macroCategory.put("cols", columnArray);
				macroCategory.put("categoryId", categoryId);
				macroCategory.put("categoryName", rb.getString(categoryName));
				macroCategory.put("categoryPrefix", categoryPrefix);
				macroCategory.put("macros", macros);
				webhookMacros.put(macroCategory);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return webhookMacros;
	}

	/**
	 * Collects the macros of one category from one of three sources. "fx" comes from
	 * CustomFunctionUtil through reflection, "env" comes from getEnvVariableMacros, and every
	 * other prefix is read from ADSMWebhookMacros joined to ADSMAttributeDetails. For those
	 * table-based categories, each macro gets a uniqueId counting up from 1, and the count
	 * continues into the custom fields that are appended for "ad".
	 */
	public static JSONArray getMacrosByCategory(Long categoryId, String categoryPrefix, String objectType, Boolean isForManagement, AdventNetResourceBundle rb) {
		JSONArray macros = new JSONArray();
		Connection connection = null;
        	DataSet dataSet = null;
		try {
			if(categoryPrefix.equals("fx")) {
				Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.util.CustomFunctionUtil");
				Method getCustomFunctionMacrosMethod = className.getMethod("getCustomFunctionMacros",AdventNetResourceBundle.class);
				macros = (JSONArray) getCustomFunctionMacrosMethod.invoke(null,rb);
			}
			else if(categoryPrefix.equals("env")) {
				macros = getEnvVariableMacros();
			} else {
				// macros is still empty here, so uniqueId starts at 1.
				Integer uniqueId = macros.length()+1;
				Integer objectId = getObjectTypeID(categoryPrefix, objectType);
				Criteria criteria = new Criteria(Column.getColumn("ADSMWebhookMacros", "CATEGORY_ID"), categoryId, 0);
				// getObjectTypeID returns -1 for a prefix or type it does not know, and then no
				// ATTR_ID filter is applied, so every macro in the category is returned. Otherwise
				// only macros whose ATTR_ID lies in the object class's start/end range, or whose
				// ATTR_ID is -1, are kept.
				if(objectId != -1) {
					ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
					Criteria objectTypeCriteria = new Criteria(Column.getColumn("ADSMWebhookMacros", "ATTR_ID"), new Integer[] {objClass.getStartRange(), objClass.getEndRange() }, 14);
					objectTypeCriteria = objectTypeCriteria.or(new Criteria(Column.getColumn("ADSMWebhookMacros", "ATTR_ID"), Long.valueOf(-1L), 0));
					criteria = criteria.and(objectTypeCriteria);
				}

				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWebhookMacros"));
				query.addJoin(new Join("ADSMWebhookMacros", "ADSMAttributeDetails", new String[] {"ATTR_ID"},new String[] {"ATTRIB_ID"}, 1));
				query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
				query.addSelectColumn(Column.getColumn("ADSMWebhookMacros", "ATTR_ID"));
				query.addSelectColumn(Column.getColumn("ADSMWebhookMacros", "MACRO"));
				query.addSelectColumn(Column.getColumn("ADSMWebhookMacros", "MACRO_ID"));
				query.setCriteria(criteria);

				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query,connection);
				while(dataSet.next()) {
					// The LDAP name is the default macro text. ATTR_ID -1 uses the MACRO column
					// instead, and attribute id 1252 uses the attribute's column name.
					String macro = dataSet.getAsString("ATTRIB_LDAP_NAME");
					Integer attrID = (Integer) dataSet.getValue("ATTR_ID");
					if(attrID == -1) {
						macro = dataSet.getAsString("MACRO");
					} else if(attrID == 1252) {
						macro = dataSet.getAsString("ATTRIB_COLUMN_NAME");
					}
					// For management listings, "ad" macros are checked against the AD exclusion
					// list, and any other prefix against the M365 list.
					if(isForManagement && (categoryPrefix.equals("ad") ? Arrays.asList(nonLayoutMacrosListForAD).contains(macro) : Arrays.asList(nonLayoutMacrosListForM365).contains(macro)) ) {
						continue;
					}
					JSONObject macroObj = new JSONObject();
					macroObj.put("MACRO", rb.getString(macro));
					macroObj.put("uniqueId", uniqueId++);
					// This check runs on the raw macro key, before localization, so the time-stamp
					// macro is flagged no matter what language is in use.
					if(macro.equalsIgnoreCase("admp.orchestration.webhook.macro.time_stamp")){
						macroObj.put("isTimeMacro", true);
					}
					macros.put(macroObj);
				}
				// Custom fields are appended to "ad" whatever the object type or management flag
				// is.
				if(categoryPrefix.equals("ad")) {
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMCustomFields", (Criteria) null);
					Iterator iterator = dataObject.getRows("ADSMCustomFields");
					while(iterator.hasNext()) {
						Row row = (Row) iterator.next();
						String macro = (String) row.get("LDAP_NAME");
						JSONObject macroObj = new JSONObject();
						macroObj.put("MACRO", rb.getString(macro));
						macroObj.put("uniqueId", uniqueId++);
						macros.put(macroObj);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return macros;
	}

	/**
	 * Converts a JSON array of {NAME, VALUE} pairs into a form body in which values are
	 * URL-encoded as UTF-8, names are left as they are, and pairs are joined with "&". For
	 * example, [{"NAME":"q","VALUE":"a b"},{"NAME":"x","VALUE":"1&2"}] gives q=a+b&x=1%262. If an
	 * element fails, such as one with a non-string VALUE, the pairs built before it are returned.
	 */
	public static String getMessageBodyForXWWWFormUrlEncodedType(String message){
		StringBuilder formattedMessage = new StringBuilder();
		try{
			// Raw newline, carriage-return and tab characters become JSON escapes, so strings that
			// hold them still parse. The parser then turns them back into real characters, and a
			// value of a, newline, b is encoded as a%0Ab.
			message = message.replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r").replaceAll("\t", "\\\\t");
			JSONArray messageJSON = new JSONArray(message);
			for(int i=0; i< messageJSON.length(); i++) {
                JSONObject msgJSONObj = messageJSON.getJSONObject(i);
                String name = (String) msgJSONObj.get("NAME");
                String value = (String) msgJSONObj.get("VALUE");
                if (name != null && value != null) {
                    value = java.net.URLEncoder.encode(value, "UTF-8");
					if (formattedMessage.length() > 0) {
						formattedMessage.append("&");
                    }
                    formattedMessage.append(name).append("=").append(value);
                }
            }
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return formattedMessage.toString();
	}

	/**
	 * Resolves all macros in the webhook definition, adds the app's authorization entries, sends
	 * the request and classifies the response. The headers and parameters JSON and
	 * objectDetails.loginId are read outside the try block, so failures there reach the caller. If
	 * the try block fails before the request is sent, the caller gets only {status:false}. The
	 * request goes out with real values, while the result carries masked copies of the URL,
	 * headers, parameters and body for display and audit.
	 */
	public static JSONObject getResponseFromWebhook (
		String targetURL,
		String httpMethod,
		String headersJSONString,
		String parametersJSONString,
		String messageType,
		String messageBody,
		JSONObject objectDetails,
		Long appId,
		boolean parseResponse,
		String action,
		AdventNetResourceBundle rb,
		JSONObject authHeader,
		JSONObject authParam,
		WebhookResponseParser parser,
		String webhookName
	) {
		JSONObject result = new JSONObject();
		String domainName;
		String reportType;
		int responseCode;
		String responseMessage = "";
		JSONArray parsedResponse = new JSONArray();
		JSONObject certDetailsObj = new JSONObject();
		JSONArray headers = new JSONArray(headersJSONString);
		JSONArray parameters = new JSONArray(parametersJSONString);
		ArrayList<String> macroNameList = new ArrayList<String>();
		String testObjName = objectDetails.optString("SAM_ACCOUNT_NAME", "-");
		String testObjSISString = objectDetails.optString("SID_STRING", "-");
		String testObjDomain = objectDetails.optString("domainName", "");
		String testObjTypeString = "-";
		int testObjType = objectDetails.optInt("objectType", -1);
		long loginId = objectDetails.getLong("loginId");
		// SAM_ACCOUNT_NAME defaults to "-", which is not empty, so a test object is selected when
		// domainName and objectType are also present. For example, {domainName:"DC=x",
		// objectType:1, loginId:5} selects one even without a name.
		boolean isTestObjSelected = !testObjName.isEmpty() && !testObjDomain.isEmpty() && testObjType != -1;
		result.put("status", false);
		if( appId != 0L ){
			certDetailsObj = getCertDetails(appId);
		}
		try{
			ADMPMacroParser macroParser = null;
			Webhook webhook = new Webhook(targetURL, headers, parameters, httpMethod, messageType, messageBody);
			if( isTestObjSelected ) {
				domainName = DomainUtil.getDomainNamefromDN(testObjDomain);
				String testObjectGUID = getObjectGuid(testObjType, testObjSISString, "SID_STRING", domainName);
				// An object type of 1 reads user reports; every other type reads group reports.
				reportType = ( ( testObjType == 1) ? "USER_REPORTS" : "GROUP_REPORTS" );
				testObjTypeString = ( ( testObjType == 1) ? rb.getString("admp.common.text.users") : rb.getString("admp.common.text.groups") );
				macroNameList = webhook.getAllMacroNames();
				macroNameList = ADSyncUtil.getValidAttributeList(reportType, macroNameList);
				// objectGUID and distinguishedName are removed from the list given to the sync. If
				// they were the only macros, the list is empty and no sync runs.
				macroNameList.remove("objectGUID");
				macroNameList.remove("distinguishedName");
				try {
					if( !macroNameList.isEmpty() ) {
						// Blocks until the sync for the macro attributes finishes, so the parser
						// below reads current values. A sync failure is printed and the request
						// continues with whatever values are already stored.
						ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, macroNameList, true);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				macroParser = new ADMPMacroParser(testObjName, testObjectGUID, testObjType, loginId, domainName, webhookName, "admp.auto.mgmt_profile.webhook_template.webhook", rb);
			} else {
				macroParser = new ADMPMacroParser(loginId, webhookName, "admp.auto.mgmt_profile.webhook_template.webhook", rb);
			}
			macroParser.init();
			ArrayList<Macro> macroList = webhook.getAllMacros();
			macroParser.fillObjPropforMacros(macroList, true);
			httpMethod = webhook.getMethod();
			messageType = webhook.getMessageType();	
			targetURL = macroParser.parseMacro(webhook.getURL(), false);
			headers = getMacroReplacedJSONArray(webhook.getHeaders(), macroParser, false);
			parameters = getMacroReplacedJSONArray(webhook.getParameters(), macroParser, false);
			// For x-www-form-urlencoded, the body stays a JSON array with macros replaced in each
			// NAME and VALUE. getResponse turns it into key=value text later. Every other message
			// type is treated as plain text.
			messageBody = messageType.equalsIgnoreCase("x-www-form-urlencoded") ? getMacroReplacedJSONArray( new JSONArray(webhook.getMessage()), macroParser, false).toString() : macroParser.parseMacro(webhook.getMessage(), false);

			// Additional Authorization Param Macro Code integration
			JSONObject authJsonObject = new JSONObject();
			authJsonObject.put("method", httpMethod);
			authJsonObject.put("messageBody", messageBody);
			authJsonObject.put("endpointUrl", targetURL);
			authJsonObject.put("parameter", parameters);
			Class className2 = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
			Method getAppInstanceIdForAppIdMethod = className2.getMethod("getAppInstanceIdForAppId", Long.class);
			Long appInstanceId = (Long) getAppInstanceIdForAppIdMethod.invoke(null, appId);
			Class className1 = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl");
			Method getAuthDetailsMethod = className1.getMethod("getAuthDetails", Long.class, boolean.class);
			JSONObject authDetails = (JSONObject) getAuthDetailsMethod.invoke(null,appInstanceId,false);
			JSONObject authFields = authDetails.getJSONObject("authFields");
    	    	    	    Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMAuthorization");
    		    	    Method getParsedAuthObjectMethod = className.getMethod("getParsedAuthObject",Long.class, JSONObject.class, ADMPMacroParser.class, JSONObject.class);
			// addTo is matched without regard to case. "parameter" appends the parsed auth pairs
			// to the query parameters and "header" appends them to the headers; any other or
			// missing value adds nothing.
			if(authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("parameter")) {
				JSONObject parsedObj  = (JSONObject) getParsedAuthObjectMethod.invoke(null,appInstanceId,authDetails,macroParser,authJsonObject);
				for(String key: parsedObj.keySet()) {
					parameters.put(new JSONObject().put("NAME", key).put("VALUE", parsedObj.get(key)));
				}
			} else if (authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("header")) {
				JSONObject parsedObj  = (JSONObject) getParsedAuthObjectMethod.invoke(null,appInstanceId,authDetails,macroParser,authJsonObject);
				for(String key: parsedObj.keySet()) {
					headers.put(new JSONObject().put("NAME", key).put("VALUE", parsedObj.get(key)));
				}
			}
			// Headers and parameters are turned from NAME/VALUE arrays into plain objects keyed by
			// name, the form that getResponse and HTTPUtil take.
			authHeader = FcJSONUtility.convertJsonArrayToJsonObject(headers, "NAME", "VALUE");
			authParam = FcJSONUtility.convertJsonArrayToJsonObject(parameters, "NAME", "VALUE");

			result = getResponse(targetURL, authHeader, authParam, httpMethod, messageType, messageBody, rb, certDetailsObj);
			String responseStr = (result != null) ? result.toString() : "";
			// A result without STATUS_CODE counts as 400, so it falls outside the 2xx range and
			// the response is not classified below.
			responseCode = result.has("STATUS_CODE") ? result.getInt("STATUS_CODE") : 400;
			responseMessage = result.has("RESPONSE_MSG") ? result.getString("RESPONSE_MSG") : "";
			parsedResponse = new JSONArray();
			String responseType = "STRING";
			try{
				// Only 2xx responses are classified. Text starting with "[" or "{" is JSON unless
				// the parser finds nothing in it, text starting with "<" is XML only if it parses,
				// and everything else is STRING. The check uses the raw text, so a body that
				// starts with a space stays STRING.
				if ( responseCode >= 200 && responseCode <= 299 ) {
				    if(responseMessage.startsWith("[") || responseMessage.startsWith("{")) {
						JSONObject response = new JSONObject();
						if(responseMessage.startsWith("[")) {
							JSONArray response1 = new JSONArray(responseMessage);
							parsedResponse = parser.parseResponse(response1);
						} else {
							response = new JSONObject(responseMessage);
							parsedResponse = parser.parseResponse(response);
						}
						responseType = "JSON";
						if(parsedResponse.isEmpty()){
							responseType = "STRING";
						}
					} else if(responseMessage.startsWith("<")) {   // works for XML response format.
						try {
							DocumentBuilder db = SecurityUtil.getDocumentBuilder();
							db.parse(new InputSource(new StringReader(responseMessage)));
							responseType = "XML";
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			result.put("parsedResponse",parsedResponse);
			result.put("responseType", responseType);
			result.put("statusCode", responseCode);
			result.put("responseStr", responseStr);
			// These masked copies are for display and audit only. For form bodies, the masked JSON
			// array is turned into key=value text so it looks like what was sent.
			result.put("targetURL", macroParser.maskSecuredMacro(targetURL));
			result.put("headers", macroParser.maskSecuredMacro(headers));
			result.put("parameters", macroParser.maskSecuredMacro(parameters));
			result.put("messageBody", messageType.equalsIgnoreCase("x-www-form-urlencoded") ? getMessageBodyForXWWWFormUrlEncodedType(macroParser.maskSecuredMacro(messageBody)):macroParser.maskSecuredMacro(messageBody));
			result.put("testObjTypeString", testObjTypeString);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Changes the array in place and returns the same array. Every header with MASKED_KEY has its
	 * VALUE replaced by that key. If an element is not an object, the loop stops there and the
	 * entries before it stay changed.
	 */
	public static JSONArray getMaskedHeadersForAudit(JSONArray headers) {
		try {
			for(int i = 0; i<headers.length(); i++) {
				JSONObject header = headers.getJSONObject(i);
				if(header.has("MASKED_KEY"))
					header.put("VALUE", header.get("MASKED_KEY"));
				headers.put(i, header);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return headers;
	}

	/**
	 * Looks up the GUID of the row whose column equals the given value. Object type 1 uses
	 * CommonUtil.getObjectGUId, and every other type reads OBJECT_GUID from
	 * ADSMGroupGeneralDetails.
	 */
	public static String getObjectGuid(int objectType, String object, String column, String domainName){
		if(objectType == 1) {
			return CommonUtil.getObjectGUId(domainName, column, object);
		}
		return CommonUtil.getValueFromDB("ADSMGroupGeneralDetails", domainName, column, object, "OBJECT_GUID");
	}

	/**
	 * Only text starting with "[" or "{" is parsed into child elements; anything else gives {}.
	 * Malformed JSON throws to the caller, because this method catches nothing.
	 */
	public static JSONObject getChildObjects(String responseMessage, WebhookResponseParser parser){
		JSONObject childObject = new JSONObject();
		if( (responseMessage.startsWith("[") || responseMessage.startsWith("{")) ) {
            JSONObject response = new JSONObject();
            if(responseMessage.startsWith("[")) {
                JSONArray response1 = new JSONArray(responseMessage);
                childObject = parser.getChildElements(response1);
            }
            else {
                response = new JSONObject(responseMessage);
                childObject = parser.getChildElements(response);
            }
        }
		return childObject;
	}

	/**
	 * Maps a category prefix and object type to an object class id and returns -1 for any pair not
	 * listed; for example, ("m365", "GROUP") gives -1. The prefix is compared without regard to
	 * case, while the type must match exactly, case included, in the switch.
	 */
	public static int getObjectTypeID(String categoryPrefix, String objectType) {
		Integer objectId = -1;

		if(categoryPrefix.equalsIgnoreCase("ad")){
			switch (objectType) {
				case "USER":
					objectId = 1;
					break;

				case "GROUP":
					objectId = 2;
					break;

				case "COMPUTER":
					objectId = 3;
					break;
				case "CONTACT":
					objectId = 4;
					break;
			}
		} else if(categoryPrefix.equalsIgnoreCase("m365")){
			switch (objectType) {
				case "USER":
					objectId = 6;
					break;

				case "CONTACT":
					objectId = 12;
					break;
			}
		}

		return objectId;
	}

	/**
	 * Lists environment variables as macros, using their stored UNIQUE_ID rather than a running
	 * count. A VAR_TYPE of 2 is labelled Script and gets ARGUMENTS parsed from the string held
	 * under the ARGUMENT key of its CONFIGURATION. Every other type stays Plain Text and has no
	 * ARGUMENTS key.
	 */
	public static JSONArray getEnvVariableMacros() {
		JSONArray macros = new JSONArray();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMEnvironmentalVariables", (Criteria) null);
			Iterator iterator = dataObject.getRows("ADSMEnvironmentalVariables");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String macro = (String) row.get("VAR_NAME");
				Long id = (Long) row.get("UNIQUE_ID");
				JSONObject macroObj = new JSONObject();
				macroObj.put("MACRO", macro);
				macroObj.put("uniqueId", id);
				macroObj.put("VARTYPE", "Plain Text");
				if(((Integer) row.get("VAR_TYPE")).equals(2)){
					macroObj.put("VARTYPE", "Script");
					JSONObject configuration = new JSONObject((String) row.get("CONFIGURATION"));
					JSONArray arguments = new JSONArray();
					if(!configuration.isEmpty()){
						if(configuration.has("ARGUMENT")){
							arguments = new JSONArray((String)configuration.get("ARGUMENT")); 
						} else {
							arguments = new JSONArray();
						}
					}
					macroObj.put("ARGUMENTS", arguments);
				}
				macros.put(macroObj);
			}

		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return macros;
	}

	/**
	 * Replaces macros in every value of every object in the array, changing it in place and
	 * returning the same array. Every value must be a String; a value of another type throws, the
	 * exception is caught, and the entries after it keep their macros.
	 */
	public static JSONArray getMacroReplacedJSONArray(JSONArray jsonArray, ADMPMacroParser macroParser, boolean fillMacroValue) {
		try {
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				Iterator<String> iterator = jsonObj.keys();
				while(iterator.hasNext()) {
					String key = iterator.next();
					// Putting a new value under the key being visited changes no keys, so the key
					// iterator keeps working during the loop.
					String newValue = macroParser.parseMacro((String) jsonObj.get(key), fillMacroValue);
					jsonObj.put(key, newValue);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
}
