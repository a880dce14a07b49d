/*
 * Struts DispatchAction handlers for the assigning-rule admin screens, serving both workflow rules
 * and ACC rules. The type comes from a ruleTypeId compared with WFRuleConstants.ACC_RULE, or from
 * a stored-type lookup on an existing rule ID. Each handler checks the caller's permissions,
 * delegates to WFAssigningRuleUtil, WFRuleHandler or ColumnConfiguration, and writes one JSON
 * object. A denied caller mostly gets {"isAuthorized": false}. Caught exceptions are printed, and
 * only changeRuleStatus and deleteAssignToRule then write an error text. The only state kept
 * between calls is the lazily built singleton; the page range saved by getTableRows uses the same
 * list keys that getTableLayout reads.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowConfigDataCacheUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.common.webclient.acc.ACCClientUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ajax.AjaxUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssigningRuleAction extends DispatchAction {
	/**
	 * Volatile so that a thread reading a non-null value in getInstance also sees the fully
	 * constructed object.
	 */
	private static volatile AssigningRuleAction instance = null;

	/**
	 * Double-checked locking: the unsynchronized first test skips the lock once the instance
	 * exists. The second test inside the lock stops two threads that both saw null from each
	 * building one.
	 */
	public static AssigningRuleAction getInstance() {
		if (instance == null) {
			synchronized (AssigningRuleAction.class) {
				if (instance == null) {
					instance = new AssigningRuleAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the column set, page-navigation settings and sort defaults that the rules table
	 * needs before any rows are fetched.
	 */
	public void getTableLayout(HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject responseObj = new JSONObject();
		String moduleName = "WFASSIGNINGRULE";
		// This parse sits outside the try, so a missing or non-numeric ruleTypeId throws out of
		// the handler instead of being printed.
		int ruleTypeId = Integer.parseInt(request.getParameter("ruleTypeId").toString());
		if (ruleTypeId == WFRuleConstants.ACC_RULE) {
			moduleName = "ACCASSIGNINGRULE";
			// The license flag is added for ACC rules before the permission check, so even a
			// denied response carries it.
			responseObj.put("isLicensed", ACCUtil.isACCLicensed());
		}
		try {
			if (ClientUtil.checkAuthorization(request, new long[] {8000L,
					ACCConstants.ACC_RULE_ACTION_ID})) {
				Long loginId = ClientUtil.getSessionLoginId(request);	
				// A per-login custom view is used when one exists; otherwise the module's default
				// view supplies the columns.
				Long cvId = ColumnConfiguration.getCVId(moduleName, loginId);
				if(cvId == null) {
					cvId = ColumnConfiguration.getDefaultCvId(moduleName);
				}
				ArrayList columnList = ColumnConfiguration.getTotalColumnList(cvId);
				JSONArray columns = ColumnConfiguration.getColumnsJsonFromColumnList(columnList, rb,true, new ArrayList(), new Hashtable(), new Hashtable());

				// The navigation key, "ACCRulesList" or "WFRulesList", must match the key
				// getTableRows saves the range under, or the chosen page size would not be
				// restored.
				if(ruleTypeId == WFRuleConstants.ACC_RULE) {
					responseObj.put("pageNavigation", NavigateRangeUtil.getDefaultNavigationConfig(loginId,"ACCRulesList"));
				}
				else {
					responseObj.put("pageNavigation", NavigateRangeUtil.getDefaultNavigationConfig(loginId,"WFRulesList"));
				}
				responseObj.put("defaultSortingAttribColumn", "PRIORITY");
				responseObj.put("sortOrder", true);
				responseObj.put("columnList", columns);
				responseObj.put("isDemo", CommonUtil.isDemo());
			}
			else {
				responseObj.put("isAuthorized", false);
			}
			ClientUtil.writeJSONResponse(response, responseObj);	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a JSON "params" object holding ruleTypeId, pageNavigation and searchText, and returns
	 * one page of rules, the column definitions and the total matching count.
	 */
	public void getTableRows(HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject responseObj = new JSONObject();
		String moduleName = "WFASSIGNINGRULE";
		try {
			String params = request.getParameter("params");
			JSONObject requestObj = new JSONObject(params);
			int ruleTypeId = requestObj.getInt("ruleTypeId");
			if (ruleTypeId == WFRuleConstants.ACC_RULE) {
				moduleName = "ACCASSIGNINGRULE";
			}
			if (ClientUtil.checkAuthorization(request, new long[] { 8000L, ACCConstants.ACC_RULE_ACTION_ID })) {
				Long loginId = ClientUtil.getSessionLoginId(request);
				Long cvId = ColumnConfiguration.getCVId(moduleName, loginId);
				if (cvId == null) {
					cvId = ColumnConfiguration.getDefaultCvId(moduleName);
				}
				ArrayList columnList = ColumnConfiguration.getTotalColumnList(cvId);
				JSONArray conditionfieldsArray = WFAssigningRuleUtil.getWFRuleConditionFields();
				ArrayList matchCriteria = WorkflowConfigDataCacheUtil.getQueryConstantList();
				// Search text is matched against these two columns, both for the row query and for
				// the count below, so the rows and the total describe the same filtered set.
				String[] searchColumns = new String[] { "RULE_NAME", "RULE_DESC" };
				Hashtable truncateColumn = new Hashtable();
				Hashtable truncate = new Hashtable();
				// One truncation setting is shared by the criteria and description columns: values
				// longer than 100 characters are cut, with a wider tooltip for the full text.
				truncate.put("truncateBy", 100);
				truncate.put("tooltipWidth", "admp-mw-500");
				truncateColumn.put("RULE_CRITERIA", truncate);
				truncateColumn.put("RULE_DESC", truncate);
				JSONArray columns = ColumnConfiguration.getColumnsJsonFromColumnList(columnList, rb, true, new ArrayList(), new Hashtable(), new Hashtable(), truncateColumn);
				JSONObject pageNavigation = requestObj.getJSONObject("pageNavigation");
				// getString throws if searchText is absent, so the client must always send it,
				// even as an empty string.
				String searchText = requestObj.getString("searchText");
				requestObj.put("searchText", searchText);
				// The range is saved per login before the rows are read, so the next
				// getTableLayout call for the same list returns this page size.
				int range = Integer.valueOf(pageNavigation.getInt("range"));
				if (ruleTypeId == WFRuleConstants.ACC_RULE) {
					NavigateRangeUtil.setDefaultRange("ACCRulesList", range, loginId);
				} else {
					NavigateRangeUtil.setDefaultRange("WFRulesList", range, loginId);
				}
				JSONArray rulesList = WFRuleHandler.getWFAssingingRulesList(columnList, rb, conditionfieldsArray, matchCriteria, searchColumns, requestObj);
				Integer count = WFRuleHandler.getWFRulesCount(searchText, searchColumns, ruleTypeId);
				// The count is written into the caller's own pageNavigation object, which is
				// echoed back with totalCount added.
				pageNavigation.put("totalCount", count);
				responseObj.put("rulesList", rulesList);
				responseObj.put("pageNavigation", pageNavigation);
				responseObj.put("columnList", columns);
			} else {
				responseObj.put("isAuthorized", false);
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether a rule can be deleted, without deleting it. This matches the check that
	 * deleteAssignToRule makes.
	 */
	public void isdeleteRuleAllowed(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			if(!ClientUtil.checkAuthorization(request, new long[] { DelegationUtil.WF_CONFIG_ACTION_ID,
					ACCConstants.ACC_RULE_ACTION_ID })){
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			Long ruleId = new Long(request.getParameter("RULE_ID"));
			// Any open request still tied to the rule blocks deletion outright. Only when there
			// are none is the certification-rule check consulted.
			ArrayList list = WFAssigningRuleUtil.getOpenRequestsForRule(ruleId);
			Boolean isAllowed = true;
			if(list.size() > 0){
				isAllowed = false;
			}
			else{
				isAllowed = ACCClientUtil.isCertificationRuleAllowToDelete(ruleId);
			}
			responseObj.put("isDeleteable", isAllowed);
			// The JSON is written directly here rather than through ClientUtil.writeJSONResponse,
			// which the other paths use.
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Toggles a rule between ENABLED and DISABLED. The permission needed depends on the rule's
	 * stored type, not on anything the client sends.
	 */
	public void changeRuleStatus(HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject responseObj = new JSONObject();
		try {
			Long ruleID = new Long(request.getParameter("RULE_ID"));
			boolean isACCRule = WFAssigningRuleUtil.isACCAssigningRule(ruleID);
			if ((!isACCRule && ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) || (isACCRule && ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_RULE_ACTION_ID))) {
				String currentStatus = request.getParameter("status");
				Boolean isSuccess= false;
				// "status" carries the current state: "true" in any letter case disables the rule,
				// and any other value enables it. A missing status throws, and the catch below
				// writes the localized error text.
				if(currentStatus.equalsIgnoreCase("true")){
					isSuccess =  WFAssigningRuleUtil.setRuleStatus(ruleID,"DISABLED");
				}
				else{
					isSuccess = WFAssigningRuleUtil.setRuleStatus(ruleID, "ENABLED");
				}
				responseObj.put("isSuccess",isSuccess);
			}else{
				responseObj.put("isAuthorized", false);
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch(Exception exception){
			exception.printStackTrace();
			AjaxUtil.writeResponse(response, rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.error_in_deleting_helpDesk_roles"));
		}	
	}

	/**
	 * Returns the rules of one type in priority order for the reordering dialog.
	 */
	public void prioritizeAssignRule(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject responseObj = new JSONObject();
			int ruleTypeId = Integer.parseInt(request.getParameter("ruleTypeId"));
			if (ClientUtil.checkAuthorization(request, new long[] { 8000L })) {
				JSONArray rulesList = WFRuleHandler.getAssignRulePriorityList(rb, ruleTypeId);
				responseObj.put("rulesList", rulesList);
			} 
			else {
				responseObj.put("isAuthorized", false);
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves a new priority order from a JSON array of rule IDs, given in display order.
	 */
	public void savePrioritizeAssignRule(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			if (ClientUtil.checkAuthorization(request, new long[] { 8000L })){
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				String params = request.getParameter("ruleList");
				JSONArray ruleList = new JSONArray(params);
				Hashtable orderedAssignRule = new Hashtable();
				// Priorities are 1-based positions: ["12","7"] maps rule 12 to 1 and rule 7 to 2.
				// A repeated ID keeps its last position, because Hashtable.put replaces the
				// earlier entry. A non-numeric entry throws and nothing is written.
				for(int i=0; i< ruleList.length(); i++){
					Long ruleId = new Long(ruleList.get(i).toString());
					orderedAssignRule.put(ruleId, new Integer(i+1));
				}
				if (WFAssigningRuleUtil.savePrioritizeAssignRule(orderedAssignRule)) {
					responseObj.put("status", "success");
					responseObj.put("message", rb.getString("admp.workflow.assignrule.reoroder.success_message"));
				}
				else{
					responseObj.put("status", "error");
					responseObj.put("message", rb.getString("admp.workflow.assignrule.reoroder.error_message"));
				}
			}
			else {
				responseObj.put("isAuthorized", false);
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the rule may not be opened or saved: an existing rule (ruleId neither null nor 0)
	 * whose stored type differs from the requested one, or a login without the permission of the
	 * requested type, the ACC rule action for ACC rules and the workflow configuration action
	 * otherwise.
	 */
	private static boolean isRuleAccessDenied(HttpServletRequest request, Long ruleId, boolean isACCRule) {
		// The null check must come first, because ruleId != 0 unboxes the Long and would throw on
		// null. For a new rule, the stored-type lookup is skipped entirely.
		boolean isTypeMismatch = ruleId != null && ruleId != 0 && WFAssigningRuleUtil.isACCAssigningRule(ruleId) != isACCRule;
		return isTypeMismatch || (!isACCRule && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) || (isACCRule && !ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_RULE_ACTION_ID));
	}

	/**
	 * Builds everything the rule editor needs for one rule: its formatted details, trigger tabs,
	 * priorities, business workflows, condition fields, match criteria, requestor roles and
	 * domains.
	 */
	public void editRules(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			Long ruleId = Long.parseLong(request.getParameter("ruleId"));
			int ruleTypeId = Integer.parseInt(request.getParameter("ruleTypeId"));
			boolean isACCRule = ruleTypeId == WFRuleConstants.ACC_RULE;
			// The requested type must agree with the stored one. Without this, a caller holding
			// only one permission could open a rule of the other type by sending the other
			// ruleTypeId.
			if (isRuleAccessDenied(request, ruleId, isACCRule)) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			WFAssignToRule ruleDetails = new WFAssignToRule(ruleId, rb);
			ruleDetails.initRuleResultData(false);
			ArrayList priorityList = WorkflowConfigDataCacheUtil.getRequestPriorityList();
			ArrayList<Properties> triggerTabList = WFAssigningRuleUtil.getWFRuleTabList(ruleTypeId);
			JSONArray businessWF = WorkFlowUtil.getAllBussinessWorkflowRule(ruleTypeId, rb);
			JSONArray fieldsArray = WFAssigningRuleUtil.getWFRuleConditionFieldsWithOptValues(rb);
			JSONArray supportedMatchCriterias = WorkflowConfigDataCacheUtil.getQueryConstantJSONList();
			JSONObject ruleDetailsJSON = WFAssigningRuleUtil.getFormatedRuleDetails(request, ruleDetails.toJSONObject());
			JSONArray requestorRoles = WFAssigningRuleUtil.getRequestorRoles(rb);
			responseObj.put("requestorRoles", requestorRoles);
			responseObj.put("triggerTabList", FcJSONUtility.listToJSONArray(triggerTabList));
			responseObj.put("priorityList", FcJSONUtility.listToJSONArray(priorityList));
			responseObj.put("ruledetails", ruleDetailsJSON);
			responseObj.put("businessWF", businessWF);
			responseObj.put("fieldsArray", fieldsArray);
			responseObj.put("supportedMatchCriterias", supportedMatchCriterias);
			// Domains are filtered by the workflow configuration action for both rule types.
			responseObj.put("domainList", HDTDomainHandler.getAuthorizedDomainArrayForUser(request, DelegationUtil.WF_CONFIG_ACTION_ID.longValue()));
			if (isACCRule) {
				// For ACC rules, the editor offers to create a business workflow only to logins
				// that also hold the workflow configuration permission.
				responseObj.put("showCreateBusinessWorkflow", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID));
				// The default ACC rule is recognised by a case-insensitive name match against
				// ACCConstants.DEFAULT_ACC_RULE.
				responseObj.put("isDefaultRule", ACCConstants.DEFAULT_ACC_RULE.equalsIgnoreCase(ruleDetails.getRuleName()));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the input component for one condition field, plus, for some field IDs, its
	 * selectable options. Field IDs not listed in the switch get only componentDetailsObj.
	 */
	public void getRuleFieldComponent(HttpServletRequest request, HttpServletResponse response){
		String fieldDetailsStr = request.getParameter("fieldDetailsStr");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			JSONObject responseObj = new JSONObject();
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				ClientUtil.writeAsUnauthorizedRequest(response);
				return;
			}
			JSONObject fieldDetailsJsonObj = new JSONObject(fieldDetailsStr);
			Long loginId = ClientUtil.getSessionLoginId(request);

			JSONObject componentDetailsObj = WFAssigningRuleUtil.getComponentDetails(fieldDetailsJsonObj, null, loginId, rb);

			// getInt yields an int, which is boxed here and unboxed again by the switch. A missing
			// fieldId throws, so nothing is written.
			Integer fieldId = fieldDetailsJsonObj.getInt("fieldId");
			switch(fieldId){
			case 0: // domain options delegated for workflow configuration
			case 5: 
				JSONArray availableColumnList = new JSONArray();
				// For domain fields, only domains delegated to this login for workflow
				// configuration are offered. Each cached domain's DOMAIN_NAME serves as both the
				// value and the label.
				ArrayList configuredDomainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.WF_CONFIG_ACTION_ID);
				for(int k =0;k < configuredDomainList.size();k++)
				{
					String cachedDomainName = (String)configuredDomainList.get(k);
					Properties p =DomainUtil.getDomainCacheMgr().getDomainDataAsProps(cachedDomainName);
					JSONObject map = new JSONObject();
					map.put("VALUE", (String)p.get("DOMAIN_NAME"));
					map.put("LABEL", (String)p.get("DOMAIN_NAME"));
					availableColumnList.put(map);	
				}
				responseObj.put("options",availableColumnList);
				break;
			case 2: // priority
				responseObj.put("options", WFAssigningRuleUtil.getComponentOptions("ADSMRequestPriority", "PRIORITY_NAME", "PRIORITY_NAME", "PRIORITY", null));
				break;
			case 6: // department options
				// Department options are limited to ORG_ATTRIB_TYPE "DEPT" rows that are not
				// flagged as deleted.
				Criteria criteria = new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_TYPE"), "DEPT", 2);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMOrgAttributes", "IS_DELETED"), "FALSE", 0));
				responseObj.put("options", WFAssigningRuleUtil.getComponentOptions("ADSMOrgAttributes", "ORG_ATTRIB_NAME", "ORG_ATTRIB_NAME", "ORG_ATTRIB_ID", criteria));
				break;
			case 9: //request filter
				// Request-filter options are restricted to the three listed filter IDs.
				responseObj.put("options", WFAssigningRuleUtil.getComponentOptions(WFRuleConstants.ADSMRequestFilter, "REQUESTFILTER_NAME", "REQUESTFILTER_NAME", "REQUESTFILTER_ID", new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestFilter, "REQUESTFILTER_ID"), new int[]{19, 20, 24}, 8)));
				break;
			}
			responseObj.put("componentDetailsObj", componentDetailsObj);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Lets the editor check a rule name before saving. The same checkRuleNameExists call is made
	 * again in saveRule, so this check is advisory only.
	 */
	public void checkRuleExists(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			String params = request.getParameter("params");
			// params is parsed before the permission check, so malformed JSON ends in the catch
			// and no response at all.
			JSONObject requestObj = new JSONObject(params);
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)){
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			boolean isRuleNameExists = WFAssigningRuleUtil.checkRuleNameExists(requestObj.getLong("ruleId"), requestObj.getString("ruleName"));
			responseObj.put("isRuleNameExists", isRuleNameExists);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates or updates a rule from a JSON "params" object. The rule ID inside it decides the
	 * path: null or 0 adds a new rule, any other value updates that rule.
	 */
	public void saveRule(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			if (!ClientUtil.checkAuthorization(request, new long[] { 8000L, ACCConstants.ACC_RULE_ACTION_ID })) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			String params = request.getParameter("params");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject json = new JSONObject(params);
			WFAssignToRule wfAssignToRule = new WFAssignToRule(json, rb);
			Long ruleId = wfAssignToRule.getRuleID();
			// The type is taken from the submitted rule, and isRuleAccessDenied then rejects an
			// update that would change a stored rule's type.
			boolean isACCRule = wfAssignToRule.getRuleTypeId().equals(WFRuleConstants.ACC_RULE);
			if (isRuleAccessDenied(request, ruleId, isACCRule)) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			Boolean isSuccess = false;
			// This starts as the update-success text. Only the add path and the fallback below
			// replace it when no earlier branch has.
			String message = rb.getString("admp.workflow.assigingRule.message_updated_status_success");
			Boolean isDemoRestricted = false;
			Boolean isRuleNameExists = false;
			// An unlicensed ACC save is refused. isDemoRestricted is set so the generic failure
			// text below does not overwrite the response.
			if (wfAssignToRule.getRuleTypeId().equals(WFRuleConstants.ACC_RULE) && !ACCUtil.isACCLicensed()) {
				isSuccess = false;
				isDemoRestricted = true;
				responseObj.put("alertMessage", rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
			}
			else if (!WFAssigningRuleUtil.isAllowedToModifyRule(ruleId, wfAssignToRule)) {
				isSuccess = false;
				isRuleNameExists = true;
				message = rb.getString("admp.workflow.assigningrule.editdefaultrule.alert_mandatory_modified_account_cant_modified_deleted");
				responseObj.put("alertMessage", rb.getString("admp.workflow.assigningrule.editdefaultrule.alert_mandatory_modified_account_cant_modified_deleted"));
			}
			else if (WFAssigningRuleUtil.checkRuleNameExists(wfAssignToRule.getRuleID(), wfAssignToRule.getRuleName())) {
				isSuccess = false;
				isRuleNameExists = true;
				message = rb.getString("admp.workflow.assigningrule.alert.rule_name_already_exists");
				responseObj.put("alertMessage", rb.getString("admp.workflow.assigningrule.alert.rule_name_already_exists"));
			}
			else if (ruleId == null || ruleId == 0) {
				if(isDemoRestrictionApplied()){
					message = rb.getString("admp.workflow.assigingRule.message_demo_max_count_reached");
					isDemoRestricted =true;
				}
				else{
					isSuccess = WFRuleHandler.saveAssigningRule(wfAssignToRule, rb);
					message = rb.getString("admp.workflow.assigingRule.message_added_status_success");
				}
			}
			else{
				isSuccess = WFRuleHandler.updateAssigninRule(wfAssignToRule, rb);	
			}
			// A successful save records that user-defined workflows now exist.
			if (isSuccess) {
				AdminUtil.setRefValue("HAS_USER_DEFINED_WORKFLOWS", true);
			}
			else if (!isDemoRestricted && !isRuleNameExists) {
				message   = rb.getString("admp.auto.auto_policy.create_policy.text.automation_name_exists.error.message");
			}
			responseObj.put("isSuccess", isSuccess);
			responseObj.put("message", message);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applies only in demo mode: it counts all rules with empty search text and rule type 0. A
	 * count of 10 or more blocks adding, so 9 existing rules still allow a tenth, and 10 do not.
	 */
	public Boolean isDemoRestrictionApplied(){
		Boolean isRestricted = false;
		if(CommonUtil.isDemo()){
			Integer maxRuleCount = 10;
			String[] searchColumns = new String[] { "RULE_NAME", "RULE_DESC" };
			Integer count = WFRuleHandler.getWFRulesCount("", searchColumns,0);
			if( count >= maxRuleCount){
				isRestricted = true;
			}
		}
		return isRestricted;
	}

	/**
	 * Deletes one rule after the permission check and the in-use check. Exceptions are caught and
	 * answered with a localized error text, so the declared throws clause does not come into play
	 * for the code inside the try.
	 */
	public void deleteAssignToRule(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			JSONObject responseObj = new JSONObject();
			Long ruleID = Long.parseLong(request.getParameter("RULE_ID"));
			// As in changeRuleStatus, the permission needed follows the rule's stored type.
			boolean isACCRule = WFAssigningRuleUtil.isACCAssigningRule(ruleID);
			if ((!isACCRule && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) || (isACCRule && !ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_RULE_ACTION_ID))) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			Long ruleId = new Long(request.getParameter("RULE_ID"));
			Boolean isDelAllowed;
			// ACC rules are checked only by the certification-rule test. Other rules are blocked
			// only by open requests, which is narrower than isdeleteRuleAllowed, where both checks
			// can apply.
			if(isACCRule) {
				isDelAllowed = ACCClientUtil.isCertificationRuleAllowToDelete(ruleId);
			}
			else {
				ArrayList openReqList = WFAssigningRuleUtil.getOpenRequestsForRule(ruleId);
				isDelAllowed = openReqList.isEmpty();
			}
			if(isDelAllowed) {
				Boolean isSuccess =  WFAssigningRuleUtil.deleteAssigningRule(ruleID);
				responseObj.put("isSuccess", isSuccess);
			}else {
				responseObj.put("isSuccess", false);
				// statusMsg carries a resource key rather than resolved text.
				responseObj.put("statusMsg", "admp_admin_selfupdate_layout_custom_field_in_use");
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch(Exception exception){
			exception.printStackTrace();
			AjaxUtil.writeResponse(response, rb.getString("admp.deleg.hdt_deleg.cre_role.statmsg.error_in_deleting_helpDesk_roles"));
		}
	}

}
