/*
 * Serves the admin screens that create, update, list, delete and test named variables kept in the
 * ADSMEnvironmentalVariables table, and each request handler writes one JSON object to the
 * response. Each handler first checks the caller against action id 5305 through
 * ClientAuthorizationUtil and answers with isAuthorized false when that check fails. A variable is
 * either plain text (type 1) or the path of a script whose output is its value (type 2). Script
 * paths are resolved against a safe folder and checked by OrchestrationUtil.validateScriptPath.
 * The list masks secure plain values behind a prefix that the update path recognises, and the test
 * handler expands macros in script arguments before running the script through CustomScript.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CRUD for Environmental Variables
 */

@SuppressWarnings({ "rawtypes", "unchecked" })
public class EnvironmentalVariableAction extends DispatchAction {

	/**
	 * Table Name as per DB schema where the environmental variables are stored.
	 */
	private static final String ENVIRONMENTAL_VAR_TABLE_NAME = "ADSMEnvironmentalVariables";

	// Marks a value that the list returns in masked form. The update branch of saveEnvVariable
	// leaves VAR_VALUE untouched when the submitted value starts with this prefix, so a masked
	// value sent back never overwrites the stored one.
	private static final String MASK_VALUE_PREFIX = "#SEC:";
	// Action id that every request handler passes to ClientAuthorizationUtil.isAuthorized to gate
	// access.
	private static final Long ENVIRONMENTAL_VAR_ACTION_ID = 5305L;

	// Volatile is needed for the double-checked locking below, so that other threads see a fully
	// constructed instance.
	private static volatile EnvironmentalVariableAction instance = null;

	// Lazily creates one shared instance. The second null check inside the lock stops two threads
	// that both passed the first check from each constructing one.
	public static EnvironmentalVariableAction getInstance() {
		if (instance == null) {
			synchronized (EnvironmentalVariableAction.class) {
				if (instance == null) {
					instance = new EnvironmentalVariableAction();	
				}
			}
		}
		return instance;
	}

	/**
	 * Method to create or update a ENV varible
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void saveEnvVariable(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// These failure defaults stay in effect on every early return. Only the success paths or
		// the catch overwrite them, and message must always hold a bundle key because finally
		// translates it.
		String status = "failure";
		String message = "admp.admin.server_settings.env_var.unable_to_update_variables";
		JSONObject responseObj = new JSONObject();
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
		// The safe folder defaults to <server.dir>/Scripts and is replaced by the
		// CUSTOM_SCRIPT_SAFE_FOLDER parameter when that parameter is non-null and non-empty.
		File safeFolder = new File(System.getProperty("server.dir") + File.separator + "Scripts");
		if(safeFolderValue != null && !safeFolderValue.equals("")) {
			safeFolder = new File(safeFolderValue);
		}
		String[] allowedExtensions = {"bat", "ps1", "vbs"};
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
				message = ("admp.reports.reports_to_mgmt.errmsg_access_denied");
				responseObj.put("isAuthorized", false);
				// Returning here still runs finally, so the response carries isAuthorized false,
				// status failure and the translated access-denied message.
				return;
			}
			// A missing update parameter, or any value other than "true", means insert.
			boolean isUpdate = request.getParameter("update") != null && Boolean.parseBoolean(request.getParameter("update"));
			String varName = request.getParameter("VAR_NAME");
			String varValue = request.getParameter("VAR_VALUE");
			String description = request.getParameter("DESCRIPTION");
			String isSecure = request.getParameter("IS_SECURE");
			String arguments = request.getParameter("ARGUMENTS");
			// For plain-text variables the timeout stays -1 and is never added, so their
			// CONFIGURATION is stored as the empty object {}.
			Long timeout = -1L;
			JSONObject configuration = new JSONObject();
			// 1 = plain text variable, 2 = script output variable
			Integer varType = 1;
			if(request.getParameter("VAR_TYPE")!=null){
				varType = Integer.valueOf(request.getParameter("VAR_TYPE"));
			}
			if(varType.equals(2)){
				// Script variables require TIMEOUT. A missing or non-numeric value throws, and the
				// catch below handles it.
				timeout = Long.valueOf(request.getParameter("TIMEOUT"));
				String scriptPath = varValue;
				String safeFolderPath = safeFolder.toPath().toString();
				String scriptExtension = scriptPath.substring(scriptPath.lastIndexOf(".")+1);
				// A relative value is joined to the safe folder. For example, a.ps1 with folder
				// /srv/Scripts becomes /srv/Scripts/a.ps1, while a value already starting with the
				// folder path is kept as is.
				if(!scriptPath.startsWith(safeFolderPath)) {
					scriptPath=safeFolderPath+File.separator+scriptPath;
				}
				// A return of "success" continues. Any other returned string becomes the bundle
				// key for the response message.
				message = OrchestrationUtil.validateScriptPath(scriptPath, rb);
				if(!message.equalsIgnoreCase("success")) {
					status = "failure";
					return;
				}
				else {
					// The stored value is the resolved full path, not the text the user typed.
					varValue = scriptPath;
				}
				// ARGUMENT is stored as the raw request string. getEnvVariableList later parses it
				// with new JSONArray, so the client must send JSON array text.
				configuration.put("ARGUMENT", arguments);
				configuration.put("TIMEOUT", timeout);
			}
			if(isUpdate) {
				// Updates require UNIQUE_ID. parseLong throws when it is missing, and the catch
				// below handles it.
				Long uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
				Criteria criteria = new Criteria(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, "UNIQUE_ID"), uniqueId, 0);
				DataObject dataObject= CommonUtil.getPersistence().get(ENVIRONMENTAL_VAR_TABLE_NAME, criteria);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow(ENVIRONMENTAL_VAR_TABLE_NAME);
					row.set("VAR_NAME", varName);
					if (!varValue.startsWith(MASK_VALUE_PREFIX)) {
						row.set("VAR_VALUE", varValue);
					}
					row.set("DESCRIPTION", description);
					row.set("VAR_TYPE", varType);
					row.set("CONFIGURATION", configuration.toString());
					// IS_SECURE is written only when it is true, so an update can turn the secure
					// flag on but a false value leaves the stored flag unchanged.
					if(Boolean.parseBoolean(isSecure)){
						row.set("IS_SECURE", isSecure);
					}
					row.set("MODIFIED_BY", loginId);
					dataObject.updateRow(row);
				}
				CommonUtil.getPersistence().update(dataObject);
				status = "success";
				message = "admp.admin.server_settings.env_var.statmsg_variable_updated";
			} else {
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row(ENVIRONMENTAL_VAR_TABLE_NAME);
				row.set("VAR_NAME", varName);
				row.set("VAR_VALUE", varValue);
				row.set("DESCRIPTION", description);
				// On insert, IS_SECURE is stored from the raw request string, whatever its value.
				row.set("IS_SECURE", isSecure);
				row.set("CREATED_BY", loginId);
				row.set("MODIFIED_BY", loginId);
				row.set("VAR_TYPE", varType);
				row.set("CONFIGURATION", configuration.toString());
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				status = "success";
				message = "admp.admin.server_settings.env_var.statmsg_variable_added";
				responseObj.put("VARTYPE","Plain Text");
				// UNIQUE_ID is read back from the row after the add, so the client can refer to
				// the newly created variable.
				responseObj.put("uniqueId",(Long) row.get("UNIQUE_ID"));
				responseObj.put("varName",(String) row.get("VAR_NAME"));

			}
		} catch (Exception e) {
			// Any exception from the steps above ends here and is reported as failure with the
			// variable-present message key.
			e.printStackTrace();
			status = "failure";
			message = "admp.admin.server_settings.env_var.statmsg_variable_present";
		} finally {
			// Writes the single JSON response for every outcome, including the early returns, and
			// closes the writer.
			responseObj.put("status", status);
			responseObj.put("message", rb.getString(message));
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(responseObj);
			out.close();
		}
	}

	/**
	 * Method to get the layout details (navigation config and columns) of the ENV variable list.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getEnvVarLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
					.getBundle(request.getLocale());
			HttpSession session = request.getSession();
			if(!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			}
			else {
				responseObj.put("isAuthorized", true);
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				// Starts from the saved navigation config for this login but zeroes the count and
				// turns navigation off; getEnvVariableList supplies the real totalCount.
				JSONObject jsonObj = NavigateRangeUtil.getDefaultNavigationConfig(loginId,"EnvironmentalVariables");
				jsonObj.put("totalCount", 0);
				jsonObj.put("isMiniNav", false);
				jsonObj.put("isNavigate",false);
				responseObj.put("pageNavigateData", jsonObj);
				responseObj.put("cols", getEnvVariableColumns(rb));
				// VAR_NAME is a real table column, so it works directly as the SortColumn in the
				// list query.
				responseObj.put("sortCol", "VAR_NAME");
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(responseObj.toString());
			out.close();

		} catch (Exception ex) {
			// Exceptions are only logged, and no response body is written in that case.
			ex.printStackTrace();
		}
	}

	/**
	 * Method to get the columns to be displayed in the environmental variable list in the ENV
	 * @param rb ResourceBundle
	 * @return JSONArray of columns present in the ENV variable list
	 * @throws Exception
	 */
	private static JSONArray getEnvVariableColumns(AdventNetResourceBundle rb) throws Exception {
		// The columns come from the default custom view configured for EnvironmentalVariables.
		Long cvId = ColumnConfiguration.getDefaultCvId("EnvironmentalVariables");
		ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
		JSONArray cols = new JSONArray();
		JSONObject col = new JSONObject();
		// A fixed actions column is always placed first at 10% width, ahead of the configured view
		// columns.
		col.put("columnName", "actions");
		col.put("columnDispName",rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
		col.put("colWidth", "10%");
		cols.put(col);
		for(int i=0;i<viewColumnList.size();i++) {
			HashMap columnProp = (HashMap) viewColumnList.get(i);
			col = new JSONObject();
			String columnName = (String) columnProp.get("COLUMN_NAME");
			col.put("columnName", columnName);
			// DISPLAY_NAME holds a bundle key and is translated here.
			col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
			col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
			col.put("SHOW_SEARCH", true);
			// The type column is narrower at 10%, and every other view column gets 20%.
			if(columnName.equalsIgnoreCase("VAR_TYPE_STRING")){
				col.put("colWidth", "10%");
			}
			else{
				col.put("colWidth", "20%");
			}
			cols.put(col);
		}
		return cols;
	}

	/**
	 * testCustomScript executes the Script file and returns the script output
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void testCustomScript(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject responseObj=new JSONObject();
		// result holds a bundle key until finally translates it. "success" is the default key when
		// nothing fails.
		String status = "success";
		String result = "success";
		String scriptOutput = "";
		JSONObject auditProps = new JSONObject();
		AdventNetResourceBundle rb =ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
		File safeFolder = new File(System.getProperty("server.dir") + File.separator + "Scripts");
		if(safeFolderValue != null && !safeFolderValue.equals("")) {
			safeFolder = new File(safeFolderValue);
		}
		String[] allowedExtensions = {"bat", "ps1", "vbs"};
		try{
			if(!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
				status = "error";
				result = "admp.reports.reports_to_mgmt.errmsg_access_denied";
				responseObj.put("isAuthorized", false);
				return;
			}
			// params is JSON text carrying VAR_VALUE, TIMEOUT, ARGUMENTS, VAR_NAME and
			// objectDetails.
			JSONObject variable =new JSONObject(request.getParameter("params"));
			String scriptPath=variable.getString("VAR_VALUE");
			String safeFolderPath = safeFolder.toPath().toString();
			// Uses the same safe-folder resolution as saveEnvVariable, so a tested path and a
			// saved path resolve identically.
			if(!scriptPath.startsWith(safeFolderPath)) {
				scriptPath=safeFolderPath+File.separator+scriptPath;
			}
			result=OrchestrationUtil.validateScriptPath(scriptPath, rb);
			if(!result.equalsIgnoreCase("success")) {
				status = "error";
				return;
			}
			// getLong and getJSONArray throw when a key is absent, and the outer catch handles it.
			Long timeout=variable.getLong("TIMEOUT");
			JSONArray arguments=variable.getJSONArray("ARGUMENTS");
			String varName=variable.getString("VAR_NAME");
			JSONArray scriptArguments=new JSONArray();
			try{
				// A failure anywhere in this inner block reports the script_execution_failed key.
				JSONObject objectDetails =  variable.getJSONObject("objectDetails");
				// Missing fields default to name "-", domain "" and type -1.
				String testObjName = objectDetails.optString("SAM_ACCOUNT_NAME", "-");
				String testObjGuid = objectDetails.optString("SID_STRING", "-");
				String testObjDomain = objectDetails.optString("domainName", "");
				int testObjType = objectDetails.optInt("objectType", -1);
				long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				// An object counts as selected only when name and domain are non-empty and type is
				// not -1. With objectDetails {}, the empty domain makes this false even though the
				// name defaults to "-".
				boolean isTestObjSelected = !testObjName.isEmpty() && !testObjDomain.isEmpty() && testObjType!=-1 ? true : false;
				ADMPMacroParser macroParser = null;
				// Macros are gathered from every argument value before any parsing, so the sync
				// below knows which attributes are needed.
				ArrayList<Macro> macroList = getMacroList(arguments);
				if(isTestObjSelected){
					String domainName = DomainUtil.getDomainNamefromDN(testObjDomain);
					// Type 1 maps to USER_REPORTS, and any other type maps to GROUP_REPORTS.
					String reportType = testObjType == 1 ? "USER_REPORTS" : "GROUP_REPORTS";
					ArrayList<String> macroNameList = Webhook.getAllMacroNames(macroList);
					// Keeps only macro names that are valid attributes for the report type, then
					// drops objectGUID and distinguishedName from the sync request.
					macroNameList = ADSyncUtil.getValidAttributeList(reportType,macroNameList);
					macroNameList.remove("objectGUID");
					macroNameList.remove("distinguishedName");
					try {
						// The sync runs only when attributes remain. Its failures are logged and
						// ignored, so the script still runs.
						if(!macroNameList.isEmpty()) {
							ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, macroNameList, Boolean.valueOf(true));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// With a selected object, the parser is bound to that object and its domain.
					// Otherwise it is bound only to the login.
					macroParser = new ADMPMacroParser(testObjName,null,testObjType,loginId,domainName,null,"admp.admin.server_settings.env_script_var.select_object_title",rb);
				} else {
					macroParser = new ADMPMacroParser(loginId,null,"admp.admin.server_settings.env_script_var.select_object_title",rb);
				}
				macroParser.init();
				macroParser.fillObjPropforMacros(macroList,true);
				// Expands each argument in order, producing one {"value": ...} entry per input.
				for(int ind = 0; ind < arguments.length(); ind++) {
					String value =macroParser.parseMacro(arguments.getJSONObject(ind).getString("value"),false);
					scriptArguments.put(new JSONObject().put("value",value));
				}
				// The id is -1 when no saved variable has this name.
				Long envVarId=getEnvVarId(varName);
				JSONObject envVarProps = new JSONObject();
				envVarProps.put("ENV_VAR_NAME",varName);
				envVarProps.put("ENV_VAR_ID",envVarId);
				auditProps.put("ENV_VAR_DETAILS", envVarProps);
				auditProps.put("OBJECT_NAME", testObjName);
				// auditProps carries the variable details and object name into CustomScript, and
				// executePowerShellScript returns any execution status through it.
				scriptOutput = executePowerShellScript(scriptArguments, scriptPath, timeout, null, "admp.admin.server_settings.env_script_var.select_object_title", auditProps, rb);
				// A non-empty executionStatus turns the result into an error, and the status
				// string is used as the result key.
				if(auditProps.opt("executionStatus") != null && !auditProps.getString("executionStatus").isEmpty()){
					status = "error";
					result = auditProps.getString("executionStatus");
				}
			}catch(Exception e){
				status = "error";
				result = "admp.admin.env_variable.script_execution_failed";
				e.printStackTrace();
			}
		}catch (Exception ex){
			status = "error";
			result = rb.getString("admp.admin.env_variable.script_execution_failed");
			ex.printStackTrace();
		}finally{
			responseObj.put("status",status);
			responseObj.put("result",rb.getString(result));
			responseObj.put("scriptOutput",scriptOutput);
			response.setContentType("application/json");
			PrintWriter out=response.getWriter();
			out.print(responseObj.toString());
			out.close();
		}
	}

	// Collects the macros found in every argument's "value", in argument order and without
	// removing duplicates. An empty array gives an empty list.
	public static ArrayList<Macro> getMacroList(JSONArray arguments){
		ArrayList<Macro> macros= new ArrayList<>();
		for(int ind = 0; ind < arguments.length(); ind++) {
			String value =arguments.getJSONObject(ind).getString("value");
			macros.addAll(Webhook.getMacros(value));
		}
		return macros;
	}

	// Builds one command line from the quoted script path followed by each argument, separated by
	// spaces. For example, path /s/a.ps1 with values x and "a b" gives "/s/a.ps1" x "a b", because
	// a value is quoted when split(" ") yields more than one part.
	public static String executePowerShellScript(JSONArray scriptArguments,String scriptPath,Long timeout,String source,String module,JSONObject auditProps,AdventNetResourceBundle rb) throws IOException, InterruptedException {
		String command = "";
		command = command + "\"" + scriptPath + "\"";
		for(int i=0;i<scriptArguments.length();i++) {
			command = command + " ";
			String value = ((JSONObject)scriptArguments.get(i)).getString("value");
			command = command + (value.split(" ").length > 1 ? "\"" + value + "\"" : value);
		}
		CustomScript customScript=new CustomScript(rb,timeout,command,true,source,module,auditProps);
		String output= customScript.runThread();
		String executionStatus = customScript.getScriptExecutionStatus();
		// The execution status is copied into auditProps only when CustomScript reports one, and
		// testCustomScript reads it from there.
		if(executionStatus != null){
			auditProps.put("executionStatus",executionStatus);
		}
		return output;
	}

	/**
	 * To get the list of environmental variables to be displayed in the ENV
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getEnvVariableList(HttpServletRequest request, HttpServletResponse response) throws Exception {

		try{
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if(!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			}
			else {
				// params supplies the paging, sort, navigation and search settings; each getter
				// throws when its key is absent.
				JSONObject params=new JSONObject(request.getParameter("params"));
				Integer startIndex = params.getInt("startIndex");
				Integer range = params.getInt("range");
				Boolean isNavigate = params.getBoolean("isNavigate");
				String sortCol = params.getString("sortCol");
				Boolean isAscending = params.getBoolean("sortingOrder");
				// With no search text, "*" matches every name. Otherwise the text is wrapped, so
				// "db" becomes "*db*", and the pattern is applied to VAR_NAME.
				String searchPattern = "*";
				String searchText = params.getString("searchText");
				if(searchText != null && !searchText.equals("")) {
					searchPattern = "*" + searchText + "*";
				}
				Criteria criteria = new Criteria(Column.getColumn("ADSMEnvironmentalVariables", "VAR_NAME"), searchPattern, 2, false);
				// When navigating, the chosen page size is saved as this login's default range.
				if(isNavigate) {
					NavigateRangeUtil.setDefaultRange("EnvironmentalVariables", range, loginId);
				}
				// The count uses the same criteria as the page query, so the total matches the
				// filter.
				Integer totalCount = getEnvVariableCount(criteria);
				JSONArray envVarList = getEnvVariableList(criteria, loginId, startIndex, range, sortCol, isAscending, rb);
				responseObj.put("totalCount", totalCount);
				responseObj.put("envVariableList", envVarList);
				// Supplies the USER macros the client can insert into script arguments.
				responseObj.put("macros", WebhookHandler.getWebhookMacros("USER", false, rb));
				// The domain list comes from the auth object stored in the session.
				ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
				ArrayList domainList = authObject.getDomainList();
				responseObj.put("domainList", domainList);
			}
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(responseObj.toString());
			out.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * To get the total Environmental variables present in the database
	 * @param criteria Criteria for the ENV
	 * @return Number of environmental variables present in the database
	 */
	private static Integer getEnvVariableCount(Criteria criteria){
		// Returns null on failure. org.json's put then drops totalCount from the response.
		Integer count = null;
		try {
			count = DBUtil.getCount(criteria, "ADSMEnvironmentalVariables", "UNIQUE_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * To get the ENV for ENV List
	 *
	 * @param criteria to filter environmental variables
	 * @param loginId Current logged in user login id
	 * @param startIndex location to start the ENV
	 * @param range number of environmental variables to be fetched
	 * @param sortCol column to sort on
	 * @param isAscending sort asc/des
	 * @param rb ResourceBundle
	 * @return The list of enviromental variables
	 */
	private static JSONArray getEnvVariableList(Criteria criteria, Long loginId,Integer startIndex, Integer range, String sortCol, Boolean isAscending,AdventNetResourceBundle rb) {
		JSONArray variableList = new JSONArray();
		try {
			// Selects every column, filtered by the criteria, sorted on sortCol and limited to one
			// page.
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ENVIRONMENTAL_VAR_TABLE_NAME));
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME,"*"));
			sq.addSortColumn(new SortColumn((Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, sortCol)), isAscending));
			sq.setRange(new Range(startIndex, range));
			DataObject dataObj = DataAccess.get(sq);
			if (!dataObj.isEmpty()) {
				Iterator rowIterator = dataObj.getRows("ADSMEnvironmentalVariables");
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					JSONObject variableObj = new JSONObject();

					variableObj.put("UNIQUE_ID", (Long) row.get("UNIQUE_ID"));
					variableObj.put("VAR_NAME", (String) row.get("VAR_NAME"));
					variableObj.put("DESCRIPTION", (String) row.get("DESCRIPTION"));
					int varType = (Integer) row.get("VAR_TYPE");
					// A null CONFIGURATION is treated as {}, which leaves arguments empty and
					// timeout at -1.
					String config = (row.get("CONFIGURATION")!=null) ? (String) row.get("CONFIGURATION") : "{}";
					JSONObject configuration = new JSONObject(config);
					JSONArray arguments = new JSONArray();
					Long timeout = -1L;
					if(!configuration.isEmpty()){
						if(configuration.has("ARGUMENT")) {
							// ARGUMENT was saved as JSON array text and is parsed back here.
							arguments = new JSONArray((String)configuration.get("ARGUMENT"));
						}
						else{
							arguments = new JSONArray();
						}
						// String.valueOf lets TIMEOUT be parsed whether it was stored as a number
						// or as text.
						timeout = Long.parseLong(String.valueOf(configuration.get("TIMEOUT")));
					}
					variableObj.put("VAR_TYPE", varType);
					// Type 1 gets the plain-text label, and every other type gets the
					// script-output label.
					String varTypeString = (varType == 1) ? rb.getString("admp.admin.server_settings.environment_variable_type_plain"):rb.getString("admp.admin.server_settings.environment_variable_type_script_output");
					variableObj.put("VAR_TYPE_STRING", varTypeString);
					variableObj.put("ARGUMENTS", arguments);
					variableObj.put("TIMEOUT", timeout);
					String value = (String) row.get("VAR_VALUE");
					String securedValue = value;
					// A null IS_SECURE counts as not secure.
					boolean isSecuredColumn =  row.get("IS_SECURE")!=null && (Boolean)row.get("IS_SECURE") ? true : false;
					// Masking applies only to secure plain-text variables, so script variables
					// always show their path.
					if(isSecuredColumn && varType == 1) {
						// Login id 1 sees a partly masked value and every other login sees ten
						// stars. For example, "secretpassword" (14 characters) shows as
						// "sec*******ord", "abcdefg" (7) as "ab*******fg", and "abcde" (5) as
						// "******".
						if(loginId.equals(1L)) {
							if(value.length() > 10) {
								value = value.substring(0, 3) + "*******" + value.substring(value.length() - 3);
							}
							else if(value.length() > 5) {
								value = value.substring(0, 2) + "*******" + value.substring(value.length() - 2);
							}
							else {
								value = "******";
							}
						}
						else {
							value = "**********";
						}
						// Only VAR_VALUE gets the prefix, which lets saveEnvVariable recognise it
						// when the value is posted back unchanged; DISPLAY_VALUE stays unprefixed.
						securedValue = MASK_VALUE_PREFIX + value;
					}
					variableObj.put("DISPLAY_VALUE", value);
					variableObj.put("VAR_VALUE", securedValue);
					// IS_SECURE is sent as the string "true" or "false".
					variableObj.put("IS_SECURE", Boolean.toString(isSecuredColumn));
					variableList.put(variableObj);
				}
			}
		} catch (Exception e) {
			// On an error, the rows collected so far are still returned.
			e.printStackTrace();
		}
		return variableList;
	}

	/**
	 * Method offer removal for a specified ENV variable.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void removeEnvVariable(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			JSONObject responseObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, ENVIRONMENTAL_VAR_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			}
			else {
				// UNIQUE_ID is required. parseLong throws when it is missing, and the catch below
				// only logs it.
				Long uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
				Criteria criteria = new Criteria(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, "UNIQUE_ID"), uniqueId, 0);
				DataAccess.delete(criteria);
				responseObj.put("status", "success");
				responseObj.put("message", rb.getString("admp.env_variable.status_message.succesfully_deleted"));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(responseObj.toString());
			out.close();
		} catch (Exception e) {
			// Exceptions are only logged, and no response body is written in that case.
			e.printStackTrace();
		}
	}

	/**
	 * Method to fetch the environmental variable id
	 *
	 * @param envName Name of the Variable
	 * @return ENV Variable id corresponding to the name input
	 */

	public static Long getEnvVarId(String envName){
		// Returns -1 when no row matches or the lookup throws. When several rows share the name,
		// the first row's id is returned.
		Long envVarId = -1L;
		try
			{
				Criteria criteria = new Criteria(Column.getColumn(ENVIRONMENTAL_VAR_TABLE_NAME, "VAR_NAME"), envName, 0);
				DataObject dataObject= com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(ENVIRONMENTAL_VAR_TABLE_NAME, criteria);
				if(dataObject != null && !dataObject.isEmpty())
					{
						Row row = dataObject.getFirstRow(ENVIRONMENTAL_VAR_TABLE_NAME);
						envVarId = (Long) row.get("UNIQUE_ID");
					}
			}
		catch(Exception e)
			{
				e.printStackTrace();
			}
		return envVarId;
	}
}
