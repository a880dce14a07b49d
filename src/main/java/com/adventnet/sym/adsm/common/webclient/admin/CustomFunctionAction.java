/*
 * Handles Struts dispatch requests that list, test, save and delete custom functions, and writes
 * each reply as a JSON body straight to the response. Each request handler first checks permission
 * 5293 and, if it is refused, returns isAuthorized false. Client script paths are put under a safe
 * folder and passed through OrchestrationUtil.validateScriptPath before they are run or stored.
 * Type 0 functions keep their script settings through CustomFunctionUtil.saveCustomScript, whose
 * result becomes the row's CONFIG_DATA. Type 1 functions store only their arguments, and the
 * delete handler refuses them.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomFunctionUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionAction extends DispatchAction {

	/**
	 * Lazily built shared instance; volatile so the double-checked locking in getInstance
	 * publishes a fully constructed object to other threads.
	 */
	private static volatile CustomFunctionAction instance = null;

	/**
	 * FUNCTION_TYPE values: saveCustomFunction switches on these constants, and
	 * removeCustomFunction compares against the same numbers as literals 0 and 1.
	 */
	private static final int USER_CREATED_CUSTOM_FUNCTIONS = 0;
	private static final int IN_BUILT_CUSTOM_FUNCTIONS = 1;

	public CustomFunctionAction() {
		super();
	}

	/**
	 * The unsynchronized first test skips locking once the instance exists; the second test inside
	 * the lock stops two threads that both saw null from each constructing one.
	 */
	public static CustomFunctionAction getInstance() {
		if (CustomFunctionAction.instance == null) {
			synchronized (CustomFunctionAction.class) {
				if (CustomFunctionAction.instance == null) {
					instance = new CustomFunctionAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Replies with the grid setup for the listing: the login's saved navigation config and the
	 * column descriptors, but no rows. Exceptions are printed and swallowed, so the client may get
	 * an empty body.
	 */
	public void getCustomFunctionLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			HttpSession session = request.getSession();

			if (!ClientAuthorizationUtil.isAuthorized(request, 5293L)) {
				responseObj.put("isAuthorized", false);
			} else {
				responseObj.put("isAuthorized", true);
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				// Navigation preferences are keyed by the login id held in the session.
				JSONObject jsonObj = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "CustomFunction");
				// Count 0 and paging switched off because this reply carries layout only; the row
				// data comes from getCustomFunctionDetails.
				jsonObj.put("totalCount", 0);
				jsonObj.put("isMiniNav", false);
				jsonObj.put("isNavigate", false);
				responseObj.put("pageNavigateData", jsonObj);
				responseObj.put("cols", getCustomFunctionColumns(rb));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(responseObj.toString());
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the requested page of function records, plus the macros allowed in arguments and the
	 * session's domain list. The params parameter must be a JSON string; if it is missing or
	 * malformed, the exception is only printed and no body is written.
	 */
	public void getCustomFunctionDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, 5293L)){
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,new JSONObject().put("isAuthorized", false));
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject reqParams = new JSONObject(request.getParameter("params"));

			JSONObject responseObj = CustomFunctionUtil.getCustomFunctionDetails(reqParams, loginId, rb);

			JSONArray macroArrayForCustomFunction = new JSONArray();
			// Keeps each macro except those whose category name equals the localized
			// function-category label, so the argument macros offered exclude function macros.
			// Both sides of the comparison come from the same bundle.
			JSONArray macroArray = WebhookHandler.getWebhookMacros("USER", false, rb);
			for (int i = 0; i < macroArray.length(); i++) {
				JSONObject macroObject = (JSONObject) macroArray.get(i);
				if(!rb.getString("admp.orchestration.webhook.macro.function").equals(macroObject.get("categoryName"))) {
					macroArrayForCustomFunction.put(macroObject);
				}
			}
			responseObj.put("macros", macroArrayForCustomFunction);

			// If no auth object is in the session, the resulting exception is caught and printed,
			// and no reply is written.
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			ArrayList domainList = authObject.getDomainList();
			responseObj.put("domainList", domainList);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds four column descriptors whose widths add up to 10+25+15+15 = 65%. Only DISPLAY_NAME
	 * is sortable, and the actions column has no IS_SORT key at all.
	 */
	private JSONArray getCustomFunctionColumns(AdventNetResourceBundle rb) {
		JSONArray cols = new JSONArray();

		JSONObject col = new JSONObject();
		col.put("columnName", "actions");
		col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
		col.put("colWidth", "10%");
		cols.put(col);

		col = new JSONObject();
		col.put("columnName", "DISPLAY_NAME");
		col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribname_display_name"));
		col.put("colWidth", "25%");
		col.put("IS_SORT", true);
		cols.put(col);

		col = new JSONObject();
		col.put("columnName", "FUNCTION_TYPE_NAME");
		col.put("columnDispName", rb.getString("admp.admin.custom_func_type"));
		col.put("colWidth", "15%");
		col.put("IS_SORT", false);
		cols.put(col);

		col = new JSONObject();
		col.put("columnName", "DESCRIPTION");
		col.put("columnDispName", rb.getString("admp.admin.customaction.desc"));
		col.put("colWidth", "15%");
		col.put("IS_SORT", false);
		cols.put(col);
		return cols;
	}

	/**
	 * Test-runs a script: resolves and validates the path, optionally syncs the chosen test
	 * object's macro attributes, expands argument macros, then executes with the given timeout.
	 * Every path that reaches the end replies with status, a localized result and scriptOutput.
	 * `result` is passed through rb.getString, so it must hold a bundle key.
	 */
	public void testCustomScript(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ClientAuthorizationUtil.isAuthorized(request, 5293L)) {
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
			return;
		}
		JSONObject responseObj = new JSONObject();
		String status = "success";
		String result = "admp.common.text.success";
		String scriptOutput = "";
		JSONObject auditProps = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());

		// The safe folder defaults to <server.dir>/Scripts; a non-empty CUSTOM_SCRIPT_SAFE_FOLDER
		// parameter replaces it.
		String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
		File safeFolder = new File(System.getProperty("server.dir") + File.separator + "Scripts");
		if (safeFolderValue != null && !safeFolderValue.equals("")) {
			safeFolder = new File(safeFolderValue);
		}
		String[] allowedExtensions = new String[] { "bat", "ps1", "vbs" };

		try {
			JSONObject variable = new JSONObject(request.getParameter("params"));

			String scriptPath = variable.getString("VAR_VALUE");

			// Relative script paths are resolved against the safe folder
			String safeFolderPath = safeFolder.toPath().toString();
			// Example: with safe folder C:\Srv\Scripts, "a.ps1" becomes "C:\Srv\Scripts\a.ps1",
			// while a value already starting with that folder path is kept unchanged.
			if (!scriptPath.startsWith(safeFolderPath)) {
				scriptPath = safeFolderPath + File.separator + scriptPath;
			}

			// Any return other than "success" (case-insensitive) skips execution; that value
			// becomes the reported result.
			result = OrchestrationUtil.validateScriptPath(scriptPath, rb);
			if (!result.equalsIgnoreCase("success")) {
				status = "error";
			} else {
				result = "admp.common.text.success";
				Long timeout = variable.getLong("TIMEOUT");
				JSONArray arguments = variable.getJSONArray("ARGUMENTS");
				String functionName = variable.getString("FUNCTION_NAME");

				JSONArray scriptArguments = new JSONArray();
				try {
					JSONObject objectDetails = variable.getJSONObject("objectDetails");
					// The name defaults to "-", so a missing name still counts as present. The
					// object counts as unselected only for an explicitly empty name, a missing
					// domain or a missing type.
					String testObjName = objectDetails.optString("SAM_ACCOUNT_NAME", "-");
					String testObjDomain = objectDetails.optString("domainName", "");
					int testObjType = objectDetails.optInt("objectType", -1);
					long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");

					boolean isTestObjSelected = !testObjName.isEmpty() && !testObjDomain.isEmpty() && testObjType != -1;

					ADMPMacroParser macroParser = null;
					ArrayList<Macro> macroList = CustomFunctionUtil.getMacroList(arguments);

					if (isTestObjSelected) {
						String domainName = DomainUtil.getDomainNamefromDN(testObjDomain);
						// Type 1 syncs user attributes; every other type syncs group attributes.
						String reportType = testObjType == 1 ? "USER_REPORTS" : "GROUP_REPORTS";

						// Only macro names that are valid attributes for the report type are
						// synced, minus objectGUID and distinguishedName. A sync failure is
						// printed and ignored, so the test still runs with the data already
						// present.
						ArrayList<String> macroNameList = Webhook.getAllMacroNames(macroList);
						macroNameList = ADSyncUtil.getValidAttributeList(reportType, macroNameList);
						macroNameList.remove("objectGUID");
						macroNameList.remove("distinguishedName");

						try {
							if (!macroNameList.isEmpty()) {
								ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, macroNameList, true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						macroParser = new ADMPMacroParser(testObjName, null, testObjType, loginId, domainName, null, "admp.admin.server_settings.env_script_var.select_object_title", rb);
					} else {
						// With no object selected, the parser is built from the login id alone.
						macroParser = new ADMPMacroParser(loginId, null, "admp.admin.server_settings.env_script_var.select_object_title", rb);
					}
					// The order here is init, then fillObjPropforMacros over all macros, then
					// parseMacro on each argument. Expanded values keep their argument positions.
					macroParser.init();
					macroParser.fillObjPropforMacros(macroList, true);

					for (int ind = 0; ind < arguments.length(); ind++) {
						String value = macroParser.parseMacro(arguments.getJSONObject(ind).getString("value"), false);
						scriptArguments.put(new JSONObject().put("value", value));
					}

					// auditProps carries the function name, its looked-up id and the test object
					// name into the executor. A non-empty executionStatus that the executor leaves
					// in auditProps turns the reply into an error, with that status as the result
					// key.
					Long customFunId = CustomFunctionUtil.getCustomFunctionId(functionName);
					JSONObject customFunProps = new JSONObject();
					customFunProps.put("FUNCTION_NAME", functionName);
					customFunProps.put("FUNCTION_ID", customFunId);
					auditProps.put("CUSTOM_FUNCTION_DETAILS", customFunProps);
					auditProps.put("OBJECT_NAME", testObjName);
					scriptOutput = CustomFunctionUtil.executePowerShellScript(scriptArguments, scriptPath, timeout, null, "admp.admin.server_settings.env_script_var.select_object_title", auditProps, rb);

					if (auditProps.get("executionStatus") != null && !auditProps.getString("executionStatus").isEmpty()) {
						status = "error";
						result = auditProps.getString("executionStatus");
					}

				} catch (Exception e) {
					// Any failure in the test run, including macro parsing or execution, is
					// reported with the execution-failed key and empty or partial output.
					status = "error";
					result = "admp.admin.env_variable.script_execution_failed";
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			status = "error";
			result = rb.getString("admp.admin.env_variable.script_execution_failed");
			e.printStackTrace();
		}

		responseObj.put("status", status);
		responseObj.put("result", rb.getString(result));
		responseObj.put("scriptOutput", scriptOutput);
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		out.print(responseObj.toString());
		out.close();
	}

	/**
	 * Inserts a new function row, or with update=true edits the row matching UNIQUE_ID.
	 * Unauthorized callers get the access-denied message. The finally block always writes status
	 * and the localized message, including after the early return on a rejected path. Any
	 * exception is reported as failure with the "variable present" message.
	 */
	public void saveCustomFunction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String status = "failure";
		String message = "admp.admin.server_settings.env_var.unable_to_update_variables";
		JSONObject responseObj = new JSONObject();
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

		String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
		File safeFolder = new File(System.getProperty("server.dir") + File.separator + "Scripts");
		if (safeFolderValue != null && !safeFolderValue.equals("")) {
			safeFolder = new File(safeFolderValue);
		}
		String[] allowedExtensions = new String[] { "bat", "ps1", "vbs" };

		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, 5293L)) {
				message = "admp.reports.reports_to_mgmt.errmsg_access_denied";
				responseObj.put("isAuthorized", false);
			} else {
				boolean isUpdate = (request.getParameter("update") != null && Boolean.parseBoolean(request.getParameter("update")));
				String functionName = request.getParameter("FUNCTION_NAME");
				String displayName = request.getParameter("DISPLAY_NAME");
				String description = request.getParameter("DESCRIPTION");
				// A missing or non-numeric FUNCTION_TYPE throws and ends as failure. Numbers other
				// than 0 and 1 match no case and leave config empty.
				Integer functionType = Integer.valueOf(request.getParameter("FUNCTION_TYPE"));

				String varValue, arguments;
				Long timeout = -1L;
				JSONObject config = new JSONObject();
				JSONObject ScriptConfiguration = new JSONObject();

				switch (functionType) {
					case USER_CREATED_CUSTOM_FUNCTIONS:
						varValue = request.getParameter("VAR_VALUE");
						arguments = request.getParameter("ARGUMENTS");
						timeout = Long.valueOf(request.getParameter("TIMEOUT"));

						// Relative script paths are resolved against the safe folder
						String scriptPath = varValue;
						String safeFolderPath = safeFolder.toPath().toString();
						String fileType = scriptPath.substring(scriptPath.lastIndexOf(".") + 1);
						if (!scriptPath.startsWith(safeFolderPath)) {
							scriptPath = safeFolderPath + File.separator + scriptPath;
						}
						// On rejection, message keeps the validator's return value and `return`
						// jumps to finally, which looks it up in the bundle.
						message = OrchestrationUtil.validateScriptPath(scriptPath, rb);

						if (!message.equalsIgnoreCase("success")) {
							status = "failure";
							return;
						}
						// The stored SCRIPT_PATH is the resolved path under the safe folder, not
						// the raw input.
						varValue = scriptPath;

						ScriptConfiguration.put("SCRIPT_PATH", varValue);
						ScriptConfiguration.put("ARGUMENTS", arguments);
						ScriptConfiguration.put("TIMEOUT", timeout);
						break;

					case IN_BUILT_CUSTOM_FUNCTIONS:
						arguments = request.getParameter("ARGUMENTS");
						config.put("ARGUMENTS", arguments);
						break;
				}

				// When the row exists, its fields are overwritten. Script settings are saved only
				// if the stored CONFIG_DATA already has a SCRIPT_ID, which is copied in so
				// saveCustomScript updates that script. Otherwise CONFIG_DATA becomes the fresh
				// config: an empty object for type 0, or the arguments for type 1. Success is
				// reported even when no row matched.
				if (isUpdate) {
					Long uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
					Criteria criteria = new Criteria(Column.getColumn("ADMPCustomFunctionDetails", "UNIQUE_ID"), uniqueId, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("ADMPCustomFunctionDetails", criteria);
					if (!dataObject.isEmpty()) {
						Row row = dataObject.getFirstRow("ADMPCustomFunctionDetails");
						row.set("FUNCTION_NAME", functionName);
						row.set("DISPLAY_NAME", displayName);
						row.set("DESCRIPTION", description);
						row.set("FUNCTION_TYPE", functionType);
						String conf = (row.get("CONFIG_DATA") != null) ? (String) row.get("CONFIG_DATA") : "{}";
						JSONObject configObj = new JSONObject(conf);
						if (configObj.has("SCRIPT_ID")) {
							ScriptConfiguration.put("SCRIPT_ID", configObj.get("SCRIPT_ID"));
							config = CustomFunctionUtil.saveCustomScript(ScriptConfiguration);
						}
						row.set("CONFIG_DATA", config.toString());
						dataObject.updateRow(row);
					}
					CommonUtil.getPersistence().update(dataObject);
					status = "success";
					message = "admp.admin.server_settings.cus_func.statmsg_variable_updated";
				} else {
					// For type 0, saveCustomScript stores the script settings and its result
					// becomes CONFIG_DATA. The new UNIQUE_ID is read back from the row after the
					// add and returned with the function name.
					DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
					Row row = new Row("ADMPCustomFunctionDetails");
					row.set("FUNCTION_NAME", functionName);
					row.set("DISPLAY_NAME", displayName);
					row.set("DESCRIPTION", description);
					row.set("FUNCTION_TYPE", functionType);
					row.set("FUNCTION_TYPE", functionType);
					if (functionType == USER_CREATED_CUSTOM_FUNCTIONS) {
						config = CustomFunctionUtil.saveCustomScript(ScriptConfiguration);
					}
					row.set("CONFIG_DATA", config.toString());

					dataObject.addRow(row);
					CommonUtil.getPersistence().add(dataObject);
					status = "success";
					message = "admp.admin.server_settings.cus_func.statmsg_variable_added";
					responseObj.put("VARTYPE", "Plain Text");
					responseObj.put("uniqueId", (Long) row.get("UNIQUE_ID"));
					responseObj.put("functionName", (String) row.get("FUNCTION_NAME"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			status = "failure";
			message = "admp.admin.server_settings.cus_func.statmsg_variable_present";

		} finally {
			responseObj.put("status", status);
			responseObj.put("message", rb.getString(message));
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(responseObj);
			out.close();
		}

	}

	/**
	 * Deletes a function by UNIQUE_ID. For type 0, the linked ADMPCustomScriptDetails row is
	 * deleted first when CONFIG_DATA holds a SCRIPT_ID, then the function row. Type 1 is refused
	 * with a failure message. With no matching row or another type, the reply is an empty JSON
	 * object; exceptions are printed and no body is written.
	 */
	public void removeCustomFunction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			JSONObject responseObj = new JSONObject();
			if (!ClientAuthorizationUtil.isAuthorized(request, 5293L)) {
				responseObj.put("isAuthorized", false);
			} else {

				Long uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
				Criteria criteria = new Criteria(Column.getColumn("ADMPCustomFunctionDetails", "UNIQUE_ID"), uniqueId, 0);
				DataObject dataObject = CommonUtil.getPersistence().get("ADMPCustomFunctionDetails", criteria);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("ADMPCustomFunctionDetails");
					if (((Integer) row.get("FUNCTION_TYPE")).equals(0)) {
						String conf = (row.get("CONFIG_DATA") != null) ? (String) row.get("CONFIG_DATA") : "{}";
						JSONObject configObj = new JSONObject(conf);
						if (configObj.has("SCRIPT_ID")) {
							Long scriptId = Long.parseLong(((Integer) configObj.get("SCRIPT_ID")).toString());
							Criteria scriptCri = new Criteria(Column.getColumn("ADMPCustomScriptDetails", "SCRIPT_ID"), scriptId, 0);
							DataAccess.delete(scriptCri);
						}
						DataAccess.delete(criteria);
						responseObj.put("status", "success");
						responseObj.put("message",rb.getString("admp.cus_function.status_message.succesfully_deleted"));
					}else if(((Integer) row.get("FUNCTION_TYPE")).equals(1)) {
						responseObj.put("status", "failure");
						responseObj.put("message",rb.getString("admp.cus_function.status_message.unsuccesfully_deleted"));
						
					}

				}

			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(responseObj.toString());
			out.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}
}
