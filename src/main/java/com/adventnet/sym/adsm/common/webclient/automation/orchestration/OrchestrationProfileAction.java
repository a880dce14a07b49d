/*
 * Serves the orchestration-profile admin screens as Struts dispatch handlers that answer with
 * JSON: a list view built in two steps (column layout, then rows), an editor feed, and save,
 * enable/disable and delete operations. Each handler first checks authorization against the
 * orchestration profile action id, and most also check the orchestration licence. The work is
 * handed to OrchestrationProfileHandler, and successful changes are recorded through the admin
 * audit utilities. listProfiles stores the configured view columns in an instance field that
 * listOrchestrationProfileRows later passes on, so the layout call has to run on the same instance
 * before rows are requested. Handlers catch their own exceptions and only print the stack trace,
 * so a failure leaves the response body unwritten.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration;

import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationProfileHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Struts dispatch action whose public methods are chosen by request parameter; every handler
 * writes its own JSON body and returns nothing.
 */
public class OrchestrationProfileAction extends DispatchAction {
	/**
	 * Configured column list for the profile view, filled by listProfiles and reused by
	 * listOrchestrationProfileRows; it stays null until listProfiles has run on this instance, and
	 * is shared by every request that reaches it.
	 */
	ArrayList viewColumnList = null;
	private static Logger logger = Logger.getLogger(OrchestrationProfileAction.class.getName());
	/**
	 * Lazily created shared instance; volatile plus the second null check inside the synchronized
	 * block make sure only one object is built even when several threads call getInstance at once.
	 */
	private static volatile OrchestrationProfileAction instance = null;
	public static OrchestrationProfileAction getInstance() {
		if (instance == null) {
			synchronized (OrchestrationProfileAction.class) {
				if (instance == null) {
					instance = new OrchestrationProfileAction();
				}
			}
		}
		return instance;
	}
		
	/**
	 * Sends the table layout, not the data: column definitions, paging defaults and the initial
	 * sort, with an empty resultList and totalCount 0 so the client draws an empty grid and then
	 * asks listOrchestrationProfileRows for the rows.
	 */
	public void listProfiles(final HttpServletRequest request,final HttpServletResponse response) throws Exception {
		
		try {
		JSONObject responseObj = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		final HttpSession session = request.getSession();
		final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// An unauthorized caller gets only isAuthorized false, with no columns or paging data.
		if (!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
		} else {
			responseObj.put("isAuthorized", true);
			responseObj.put("isLicensed" , OrchestrationUtil.isOrchestrationLicensed());
			responseObj.put("resultList" , new JSONArray());
			responseObj.put("multiValueList" , new JSONObject());
			// Looks up the default custom view for the module and keeps its columns in the shared
			// field, because the row request needs the same column list.
			Long cvId = ColumnConfiguration.getDefaultCvId("OrchestrationProfile");
			viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			JSONArray cols = new JSONArray();
			JSONObject col = new JSONObject();
			// A synthetic actions column always comes first at 10% width, ahead of every
			// configured column.
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
			col.put("colWidth", "10%");
			cols.put(col);
			JSONObject tableCol = null;
			// Each configured column is a map with COLUMN_NAME, DISPLAY_NAME (a resource key that
			// is resolved here) and IS_SORT.
			for (int i = 0; i < viewColumnList.size(); i++) {
				HashMap columnProp = (HashMap) viewColumnList.get(i);
				
				col = new JSONObject();
				String columnName = (String)columnProp.get("COLUMN_NAME");
				col.put("columnName", columnName);
				col.put("columnDispName", rb.getString((String)columnProp.get("DISPLAY_NAME")));
				col.put("IS_SORT", (Boolean)columnProp.get("IS_SORT"));
				// Template and rule columns open a "more" link in table view; templates take 30%
				// and wrap, while the 40% rule column also gets a nested five-column table
				// describing each rule's order, operator, field, criteria and values.
				if(columnName.equalsIgnoreCase("ASSOCIATED_TEMPLATES")) {
					col.put("isMoreLink", true);
					col.put("linkResultView" , "tableView");
					col.put("wrapColumn",true);
					col.put("colWidth", "30%");
				} else if (columnName.equalsIgnoreCase("ASSOCIATED_RULES")) {
					col.put("colWidth", "40%");
					col.put("isMoreLink", true);
					col.put("linkResultView" , "tableView");
					JSONArray tableCols = new JSONArray();
					tableCol = new JSONObject();
					tableCol.put("columnName","PROCESSING_ORDER");
					tableCol.put("columnDispName",rb.getString("admp.ad_explorer.view_security.attrib_disp_name.s_no"));
					tableCol.put("colWidth", "20");
					tableCols.put(tableCol);
					tableCol = new JSONObject();
					tableCol.put("columnName","PROCESS_MATCH_CRITERIA");
					tableCol.put("columnDispName",rb.getString("admp.orchestration.template.list.operator"));
					tableCol.put("colWidth", "20");
					tableCols.put(tableCol);
					tableCol = new JSONObject();
					tableCol.put("columnName","FIELD_NAME");
					tableCol.put("columnDispName",rb.getString("admp.mgmt.bulk_creation.common.text.name"));
					tableCol.put("colWidth", "20");
					tableCols.put(tableCol);
					tableCol = new JSONObject();
					tableCol.put("columnName","MATCH_CRITERIA");
					tableCol.put("columnDispName",rb.getString("admp.workflow.assigningrule.list_rules.rule_criteria"));
					tableCol.put("colWidth", "20");
					tableCols.put(tableCol);
					tableCol = new JSONObject();
					tableCol.put("columnName","ACTIONS");
					tableCol.put("columnDispName",rb.getString("admp.orchestration.template.list.selected_values"));
					tableCol.put("colWidth", "70");
					tableCols.put(tableCol);
					col.put("tableCols", tableCols);
				}else {
					col.put("colWidth", "20%");
				}
				cols.put(col);
			}
			responseObj.put("cols",cols);
			JSONObject jsonObj = new JSONObject();
			// Paging starts at row 1 and runs to the user's default range; with a default range of
			// 25 the first page is shown as rows 1 to 25 until the row call returns the real
			// total.
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("OrchestrationProfile");
			Integer range = NavigateRangeUtil.getDefaultRange("OrchestrationProfile", loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList",new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount",0);
			jsonObj.put("isNavigate",false);
			responseObj.put("pageNavigateData" , jsonObj);
			// Initial sort is on the profile name column with sortingOrder true.
			responseObj.put("sortCol", "ORCHESTRATION_PROFILE_NAME");
			responseObj.put("sortingOrder", true);
		}
		ClientUtil.writeJSONResponse(response, responseObj);
		}
		 catch(Exception e){
		e.printStackTrace();
	}
}
	
	/**
	 * Returns the grid rows for the paging, sorting and filter options in the JSON "params"
	 * request parameter, using the column list stored by listProfiles.
	 */
	public void listOrchestrationProfileRows(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		
		try {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		final HttpSession session = request.getSession();
		JSONObject responseObj = new JSONObject();
		if (!ClientAuthorizationUtil.isAuthorized(request,OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
		} else {
			final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// A missing or malformed params value throws here and is swallowed by the catch, so
			// nothing is written.
			final JSONObject reqParams = new JSONObject(request.getParameter("params"));
			responseObj = OrchestrationProfileHandler.getProfileList(reqParams, viewColumnList, loginId, rb);
		}
		ClientUtil.writeJSONResponse(response,responseObj);
	} catch(Exception e){
		e.printStackTrace();
	}
	}
	
	/**
	 * Turns one profile on or off and answers with a handler status code and a localized message;
	 * successful changes are audited under the technician's full name.
	 */
	public void enableDisableProfile(HttpServletRequest request,HttpServletResponse response) throws Exception{
		logger.log(Level.INFO,"Enable/disable profile");
		final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		final JSONObject jsonObj = new JSONObject();
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		final String technicianName = WorkFlowUtil.getFullName(loginId);
		try {
			// The licence is checked before authorization here, so an unlicensed product answers
			// statusCode 0 with the licence message even for a caller who lacks the permission.
			if (!OrchestrationUtil.isOrchestrationLicensed()) {
				jsonObj.put("statusCode", 0);
				jsonObj.put("statusMessage", rb.getString("admp.orch.license_error"));
			} else if (!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
				jsonObj.put("isAuthorized", false);
			} else {
				String statusMessage = null;
				Integer statusCode = 0;
				final Long profileId = Long.parseLong(request.getParameter("profileId"));
				// Boolean.valueOf gives true only for "true" in any letter case; a missing or
				// other value disables the profile.
				final Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
				// The handler's return value tells which branch applies; a code matching none of
				// the four constants leaves statusMessage null in the response.
				statusCode = OrchestrationProfileHandler.enableDisableProfile(profileId, isEnabled);
				// Only the two success codes look up the profile name and write an audit entry, as
				// enabled or disabled; the failure codes just pick a message.
				if(statusCode.equals(OrchestrationConstants.ENABLE_PROFILE_SUCCESS)){
					statusMessage = rb.getString("admp.admin.notification_profile.enable_profile.success");
					String profileName = OrchestrationProfileHandler.getProfileName(profileId);
					AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID, profileName, AdminAuditConstants.ACTION_ENABLED, loginId,profileId,new HashMap<>());
				}else if(statusCode.equals(OrchestrationConstants.DISABLE_PROFILE_SUCCESS)){
					statusMessage = rb.getString("admp.admin.notification_profile.disable_profile.success");
					String profileName = OrchestrationProfileHandler.getProfileName(profileId);
					AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID, profileName, AdminAuditConstants.ACTION_DISABLED, loginId,profileId,new HashMap<>());
				}else if(statusCode.equals(OrchestrationConstants.ENABLE_PROFILE_FAILURE)){
					statusMessage = rb.getString("admp.admin.notification_profile.enable_profile.failure");
				}else if(statusCode.equals(OrchestrationConstants.DISABLE_PROFILE_FAILURE)){
					statusMessage = rb.getString("admp.admin.notification_profile.disable_profile.failure");
				}
				jsonObj.put("statusCode", statusCode);
				jsonObj.put("statusMessage", statusMessage);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
			writer.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Deletes one profile by the profileId parameter; a status of 0 from the handler counts as
	  * success and is the only case that is audited.
	  */
	 public void deleteProfile(HttpServletRequest request,HttpServletResponse response) throws Exception{
		 logger.log(Level.INFO,"Going to delete profile");
		final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		final HttpSession session = request.getSession();
		final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		final String technicianName = WorkFlowUtil.getFullName(loginId);
		try{
			final JSONObject jsonObj = new JSONObject();
			// Authorization is checked before the licence here, and an unlicensed product answers
			// statusCode -1.
			if (!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
				jsonObj.put("isAuthorized", false);
			} else if (!OrchestrationUtil.isOrchestrationLicensed()) {
				jsonObj.put("statusCode", -1);
				jsonObj.put("statusMessage" , rb.getString("admp.orch.license_error"));
			} else {
				String statusMessage = null;
				Integer statusCode = 0;
				final String profileId = request.getParameter("profileId");
				// The name is read before the delete so the audit entry can still name the profile
				// once its row is gone.
				String profileName = OrchestrationProfileHandler.getProfileName(Long.valueOf(profileId));
				if(profileId != null){
					 statusCode   =  OrchestrationProfileHandler.deleteProfile(new Long(profileId), rb);
				}
				
				// Any non-zero handler status is returned with a null message, leaving the wording
				// to the client.
				if(statusCode.equals(0)){
					statusMessage = rb.getString("admp.admin.notification_profile.delete_profile.success");
					AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID, profileName, AdminAuditConstants.ACTION_DELETED, loginId,Long.valueOf(profileId),new HashMap<>());
				}
				jsonObj.put("statusCode", statusCode);
				jsonObj.put("statusMessage", statusMessage);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
			writer.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
   }
	 /**
	  * Feeds the profile editor: the profile itself, or a blank one for a new profile, plus every
	  * lookup list the form needs, all gathered for the logged-in technician.
	  */
	 public void editProfile(final HttpServletRequest request, final HttpServletResponse response) {
			JSONObject responseObj = new JSONObject();
			try {
				HttpSession session = request.getSession();
				AdventNetResourceBundle rb =ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			
				if (!ClientAuthorizationUtil.isAuthorized(request,OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
					responseObj.put("isAuthorized",false);
				} else {
					responseObj.put("isAuthorized",true);
					JSONObject profileDetails = null;
					final String profileId = request.getParameter("profileId");
					// A missing or empty profileId means create mode; otherwise the stored
					// details, including rules, are loaded.
					if(profileId != null && !profileId.equals("")){
						logger.log(Level.INFO,"Editing profile Started ");
						profileDetails = OrchestrationProfileHandler.getProfileDetails(Long.valueOf(profileId), rb);
						logger.log(Level.INFO,"profile details : "+profileDetails.toString());
					}else {
						profileDetails = new JSONObject();
						MgmtRuleGroup mgmtRuleGroup = new MgmtRuleGroup();
						profileDetails.put("associatedRules", mgmtRuleGroup.serializeToJsonObject());
						profileDetails.put("isNewUI", true);
					}
					
					responseObj.put("profileDetails",profileDetails);
					// Match criteria and condition fields come from the orchestration-specific
					// rule tables, so the rule editor shows only fields and operators valid for
					// orchestration.
					JSONObject supportedMatchCriteriaArray = MgmtRuleHandler.getSupportedMatchCriteriaDetails("OrchestrationConditionFieldVsCrit","ADMPMgmtRulesMatchCriterias", rb);
					responseObj.put("supportedMatchCriteriaArray", supportedMatchCriteriaArray);
					JSONObject templateList = FcLayoutViewHandler.getAllLayoutsUnchecked(loginId);
					responseObj.put("templateList",templateList);
					JSONArray fieldsArray = MgmtRuleHandler.getReportConditionFields("OrchestrationConditionFields",rb);
					responseObj.put("fieldsArray" , fieldsArray);
					// Domains, technicians and the domain list are each limited to what this login
					// may handle under the profile action id.
					ArrayList delegatedDomains = HelpdeskUtil.getDelegatedDomainsForAction(loginId, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID);
					responseObj.put("delegatedDomains",FcJSONUtility.getJSONArray(delegatedDomains));
					JSONArray delegatedTechnicians = HelpdeskUtil.getPermittedTechnicians(loginId, rb, null);
					responseObj.put("delegatedTechnicians", delegatedTechnicians);	
					ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID, authObject);
					responseObj.put("domainList" , DomainUtil.getDomainJsonArray(delegatedDomainList));
					// Object filter options come from the private helper below.
					responseObj.put("filterValues" ,getObjectFilterValues());	
				}

				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(responseObj.toString());
				writer.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	 /**
	  * Builds the fixed object-type choices, users as "1" and groups as "2"; the label strings are
	  * sent as they are, not looked up in a resource bundle.
	  */
	 private JSONArray getObjectFilterValues() throws JSONException {
		 JSONArray filterValues = new JSONArray();
		 JSONObject filterValue = new JSONObject();
		 
		 filterValue.put("value","1");
		 filterValue.put("label","admp.common.text.users");
		 filterValues.put(filterValue);
		 
		 filterValue = new JSONObject();
		 filterValue.put("value","2");
		 filterValue.put("label","admp.common.text.groups");
		 filterValues.put(filterValue);
		 
		 return filterValues;
	 }
	 /**
	  * Creates or updates a profile from the JSON "params" parameter, rejects a name that belongs
	  * to another profile, and audits the change by comparing the stored profile before and after
	  * the save.
	  */
	 public void saveProfile(final HttpServletRequest request, final HttpServletResponse response) {
			try {
				final JSONObject jsonObj = new JSONObject();
				final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				// Licence first, then the general permission; both short-circuit before params is
				// parsed.
				if(!OrchestrationUtil.isOrchestrationLicensed()){
					jsonObj.put("statusCode", -1);
					jsonObj.put("statusMessage" , rb.getString("admp.orch.license_error"));
				}else if (!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
					jsonObj.put("isAuthorized", false);
				}else{
					String params = request.getParameter("params");
					logger.log(Level.INFO,"Profile creation params: "+params);
					// The session login id is used twice: mapped to a user id for the stored
					// owner, and as is for the admin check and the audit entries.
					Long userId = CommonUtil.getUserId((Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
					final Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
					Integer statusCode = 0;
					String statusMessage = "";
					JSONObject json = new JSONObject(params);
					String profileName = (String) json.get("profileName");
					Long currentProfileId = json.getLong("profileId");
					// Looks up whichever profile already holds the requested name; the code reads
					// 0 as no such profile.
					Long profileId = OrchestrationProfileHandler.getProfileId(profileName);
					// Non-admin logins must also be allowed every domain or OU named in the rule
					// criteria and every chosen template; failing either ends the request at once
					// with isAuthorized false and nothing saved.
					if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && 
						(!checkDomainAuthorization(json, request,loginId) || 
						!OrchestrationUtil.isTemplateAuthorised(request))){
						jsonObj.put("isAuthorized", false);
						response.setContentType("application/json");
						PrintWriter writer = response.getWriter();
						writer.print(jsonObj.toString());
						writer.close();
						return;
					}
					// The before-snapshot stays an empty object for a create, so the creation
					// audit compares against nothing.
					JSONObject oldProfile = new JSONObject();
					Properties props = new Properties();
					JSONObject profileVsCriteira = new JSONObject();
					// For an update the stored profile and its rule criteria are read before the
					// save, since the later read would already show the new values.
					if(json.has("action")  && "Update".equals(json.getString("action"))){
						oldProfile = OrchestrationProfileHandler.getProfileDetails(currentProfileId, rb);
						profileVsCriteira = OrchestrationProfileHandler.getProfileVsCriteria(currentProfileId, rb);
						oldProfile.put("associatedRules", profileVsCriteira);
					}
					// Example: if the name belongs to profile 7 and the request edits profile 5,
					// the save is refused as a duplicate; if the request edits profile 7 itself,
					// or no profile has the name, it goes ahead.
					if(!profileId.equals(0L) && !profileId.equals(currentProfileId)){
						statusCode= OrchestrationConstants.DUPLICATE_TEMPLATE_NAME;
						statusMessage = rb.getString("admp.admin.notification_profile.duplicate_profile_name");
					}else{
						// The handler returns its result as string properties; profileId is taken
						// from them so a newly created profile's real id is used for the
						// after-snapshot.
						props = OrchestrationProfileHandler.addProfileDetails(json,userId,rb);
						statusCode = Integer.parseInt(props.getProperty("statusCode"));
						profileId = Long.parseLong(props.getProperty("profileId"));
						// Failure codes only set a message, while partial and full successes
						// reread the saved profile and rules and audit the difference.
						if(statusCode.equals(OrchestrationConstants.EDIT_TEMPLATE_FAILURE)){
							statusMessage = rb.getString("admp.admin.notification_profile.editprofile_failure");
						}else if(statusCode.equals(OrchestrationConstants.CREATE_TEMPLATE_FAILURE)){
							statusMessage = rb.getString("admp.admin.notification_profile.createprofile_failure");
						}else if(statusCode.equals(OrchestrationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS)) {
							statusMessage = rb.getString("admp.admin.notification_profile.editprofile_partially_updated");
							JSONObject newProfile = OrchestrationProfileHandler.getProfileDetails(profileId, rb);
							profileVsCriteira = OrchestrationProfileHandler.getProfileVsCriteria(profileId, rb);
							newProfile.put("associatedRules", profileVsCriteira);
							OrchestrationAdminAuditHandler.fillOrchestrationProfileAuditDetails(loginId, AdminAuditConstants.ACTION_MODIFIED, oldProfile, newProfile, rb);
						}else if(statusCode.equals(OrchestrationConstants.EDIT_TEMPLATE_SUCCESS)){
							statusMessage = rb.getString("admp.admin.management_profile.editprofile_success");
							JSONObject newProfile = OrchestrationProfileHandler.getProfileDetails(profileId, rb);
							profileVsCriteira = OrchestrationProfileHandler.getProfileVsCriteria(profileId, rb);
							newProfile.put("associatedRules", profileVsCriteira);
							OrchestrationAdminAuditHandler.fillOrchestrationProfileAuditDetails(loginId, AdminAuditConstants.ACTION_MODIFIED, oldProfile, newProfile, rb);
						}else if(statusCode.equals(OrchestrationConstants.CREATE_TEMPLATE_SUCCESS)){
							statusMessage = rb.getString("admp.admin.management_profile.createprofile_success");
							JSONObject newProfile = OrchestrationProfileHandler.getProfileDetails(profileId, rb);
							profileVsCriteira = OrchestrationProfileHandler.getProfileVsCriteria(profileId, rb);
							newProfile.put("associatedRules", profileVsCriteira);
							OrchestrationAdminAuditHandler.fillOrchestrationProfileAuditDetails(loginId, AdminAuditConstants.ACTION_CREATED, oldProfile, newProfile, rb);
						}
						logger.log(Level.INFO,"Profile creation : "+statusMessage);
					}
					jsonObj.put("statusCode", statusCode);
					jsonObj.put("statusMessage", statusMessage);
				}
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(jsonObj.toString());
				writer.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		 }
	 
	/**
	 * Walks rulesList, then fieldsDetails, then fieldValues, then multipleInput in the submitted
	 * rule criteria, and returns false as soon as one referenced value is not permitted for this
	 * login.
	 */
	private boolean checkDomainAuthorization(JSONObject ruleCriteriaJsonObj, HttpServletRequest request, Long loginId) {
		boolean result = true;
		try {
			// With no ruleCriteria or no rulesList there is nothing to check, so the result is
			// true.
			JSONObject ruleCriteriaObj = ruleCriteriaJsonObj.optJSONObject("ruleCriteria");
			if (ruleCriteriaObj == null) {
				return result;
			}
			JSONArray rulesList = ruleCriteriaObj.optJSONArray("rulesList");
			if (rulesList == null) {
				return result;
			}
			// Within a rule, fieldsDetails, fieldValues and multipleInput are read with the strict
			// getters, so a missing one throws and the method returns false.
			for (int i = 0; i < rulesList.length(); i++) {
				JSONObject ruleObj = rulesList.getJSONObject(i);
				JSONArray fieldsDetails = ruleObj.getJSONArray("fieldsDetails");
				for (int j = 0; j < fieldsDetails.length(); j++) {
					JSONObject fieldObj = fieldsDetails.getJSONObject(j);
					JSONArray fieldValues = fieldObj.getJSONArray("fieldValues");
					for (int k = 0; k < fieldValues.length(); k++) {
						JSONObject fieldValueObj = fieldValues.getJSONObject(k);
							// For field id 19102 each multipleInput value is passed straight to
							// the per-value authorization check with the profile action id.
							if (fieldObj.getInt("fieldId") == 19102) {
								JSONArray multipleInput = fieldValueObj.getJSONArray("multipleInput");
								for (int l = 0; l < multipleInput.length(); l++) {
									JSONObject multipleInputObj = multipleInput.getJSONObject(l);
									if (!ClientAuthorizationUtil.isAuthorized(request, multipleInputObj.getString("value"),
											OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID)) {
											return false;
									}
								}
							} else if (fieldObj.getInt("fieldId") == 19104) {
								JSONArray multipleInput = fieldValueObj.getJSONArray("multipleInput");
								for (int l = 0; l < multipleInput.length(); l++) {
									JSONObject multipleInputObj = multipleInput.getJSONObject(l);
									String label = multipleInputObj.getString("label");
									// Entries labelled DomainName, in any letter case, are skipped
									// and only the other entries go through the OU check.
									if (!label.equalsIgnoreCase("DomainName")) {
										String ouDnName = multipleInputObj.getString("value");
										String domainName = DomainUtil.getDomainNamefromDN(ouDnName);
										ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
										if (!HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouDnName,
												OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID, authObject)) {
											return false;
										}
									}
								}
							}
						}
					}
				}
			}
		catch(Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
}
