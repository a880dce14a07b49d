/*
 * Backs the orchestration template screens: it lists the templates mapped to a login, with paging,
 * sorting and a name search, and shows the profiles that use each one. It also copies, enables,
 * disables or soft-deletes a template. getTemplateList collects the ids of the current page and
 * passes them to setAssociatedProfiles, which fills three JSON maps keyed by the template id
 * string. The list loop then reads those maps back into each row. Before a delete,
 * updateTemplateStatus asks isTemplateInUse and, when the template is in use, returns
 * getTemplateDependentDetails so the caller can show what blocks it. Most failures are caught and
 * printed, and the caller gets whatever response has been built so far.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;
import com.calvodex.ads.fw.incident.imworkflow.IMExecutionHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrchestrationTemplateHandler {
	
	/**
	 * Needs startIndex, range, isNavigate and searchText in reqParams; sortingOrder and sortCol
	 * are optional. Returns resultList and count, or an empty object if any step throws.
	 */
	public static JSONObject getTemplateList(JSONObject reqParams, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb){
		JSONObject responseObj = new JSONObject();
		JSONArray templateList = new JSONArray();
		JSONObject templateProfileVsValue = new JSONObject();
		JSONObject templateVsProfile = new JSONObject();
		JSONObject associatedProfiles = new JSONObject();
		JSONObject showProfilesDiv = new JSONObject();
		JSONObject valueProperties = new JSONObject();
		JSONObject infoProperties = new JSONObject();
		try {
			int startIndex = reqParams.getInt("startIndex");
			int range = reqParams.getInt("range");
			
			// The value is cast straight to Boolean, so a missing key or a non-boolean value
			// throws and the method returns an empty response.
			boolean isNavigate = (Boolean) reqParams.get("isNavigate");
			
			// When the user pages through the list, the chosen page size is saved as that login's
			// default for this view.
			if(isNavigate){
				NavigateRangeUtil.setDefaultRange("OrchestrationTemplate", reqParams.getInt("range"), loginId);
			}
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
			
			// Without sort parameters the list is ascending by TEMPLATE_NAME. sortCol is used
			// directly as a column name of ADSIMDataTemplate.
			Boolean ascending = reqParams.has("sortingOrder") ? (Boolean) reqParams.get("sortingOrder") : true; 
			String sortColumn = reqParams.has("sortCol") ? (String) reqParams.get("sortCol") : "TEMPLATE_NAME";
			query.addSortColumn(new SortColumn(Column.getColumn("ADSIMDataTemplate", sortColumn), ascending));
			
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"));  
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"));  
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_DESCRIPTION"));  
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"));  
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "CREATED_ON"));  
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "LAST_MODIFIED"));
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "STATUS"));
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"));  
			query.addSelectColumn(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"));
			
			// The term is wrapped in asterisks for the LIKE match: "dis" becomes "*dis*", and an
			// empty search becomes "*", which matches every name.
			String searchText = (String) reqParams.get("searchText");
			if(!searchText.equals("")){
				searchText = "*"+searchText+"*";
			}else{
				searchText = "*";
			}
			
			searchText = DBUtil.escapeDBWildChars(searchText);

			Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"), searchText, QueryConstants.LIKE);
			
			// status 3 marks a deleted template
			crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, QueryConstants.NOT_EQUAL));
			
			// The inner join keeps only templates that have a mapping row for this login. A
			// template with no mapping for loginId never appears in the list.
			query.addJoin(new Join("ADSIMDataTemplate", "FcHDTtoTemplateMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
			crit = crit.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			
			query.setCriteria(crit);
			
			// This first fetch has no range, so count is the total number of matches. The range is
			// set only afterwards, and the second fetch returns just the requested page.
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			int count = dataObj.size("ADSIMDataTemplate");
			
			query.setRange(new Range(startIndex, range));

			dataObj = CommonUtil.getPersistence().get(query);
			ArrayList<Long> templateIds = new ArrayList<Long>();
			if(!dataObj.isEmpty()){
				Iterator rows = dataObj.getRows("ADSIMDataTemplate");
				// One action object is built once and shared by every row of the page.
				JSONObject showHistoryAction = new JSONObject();
				showHistoryAction.put("ACTION_NAME", "viewHistory");
				showHistoryAction.put("VALUE", rb.getString("admp.orchestration.template.view_history"));
				
				while (rows.hasNext()) {
					JSONObject json = new JSONObject();
					Row row = (Row) rows.next();

					Long templateId = (Long)row.get("TEMPLATE_ID");
					json.put("uniqueId", templateId);
					
					// Names and descriptions are stored as resource keys and resolved to display
					// text through rb.
					json.put("TEMPLATE_NAME", rb.getString((String)row.get("TEMPLATE_NAME")));
					json.put("TEMPLATE_DESCRIPTION", rb.getString((String)row.get("TEMPLATE_DESCRIPTION")));

					json.put("CREATED_ON", row.get("CREATED_ON").toString());
					json.put("CREATED_BY", row.get("CREATED_BY").toString());
					
					// Only STATUS 1 shows as enabled. Disabled templates carry 2, and deleted ones
					// (3) are already filtered out by the criteria.
					Boolean isEnabled = (((Integer) row.get("STATUS")).intValue() == 1);
					json.put("IS_ENABLED",isEnabled);
					
					// Placeholder only; the loop below replaces it with the profile details.
					json.put("ASSOCIATED_PROFILES", "");
					json.put("ORCHESTRATION_TEMPLATE_HISTORY", showHistoryAction);

					templateList.put(json);
					templateIds.add(templateId);
				}
				
				
				// Called only when the page has rows, so the IN list it builds is never empty.
				setAssociatedProfiles(templateIds,templateVsProfile,associatedProfiles,showProfilesDiv,rb);
			}
			
			
			// For a template no profile uses, optJSONArray gives null, which leaves "values" out
			// of the object. optString gives "", so valueStr is empty.
			for(int i=0;i<templateList.length();i++){
				
				JSONObject template=templateList.getJSONObject(i);
				Long templateId = (Long)template.get("uniqueId");
				
				String templateIdStr = templateId.toString();
				
				JSONObject valueProp=new JSONObject();
				
				valueProp.put("values", templateVsProfile.optJSONArray(templateIdStr));
				valueProp.put("valueStr", associatedProfiles.optString(templateIdStr));
				valueProp.put("isMoreExists",false);
				// isMoreExists tells the UI that valueStr was cut short and the full list is in
				// values.
				if(showProfilesDiv.has(templateIdStr)){
					valueProp.put("isMoreExists",true);
				}
				
				template.put("ASSOCIATED_PROFILES", valueProp);
			
			}
			
			
			responseObj.put("resultList", templateList);
	
			// count is the total before paging, not the size of resultList.
			responseObj.put("count", count);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseObj;
	}
	
	
	/**
	 * Fills three maps keyed by the template id string. templateVsProfile holds every profile name
	 * as an array; asscoiatedProfiles holds a comma-joined display string; showProfilesDiv marks
	 * templates whose string was truncated. Exceptions are printed and leave the maps partly
	 * filled.
	 */
	public static void setAssociatedProfiles(ArrayList<Long> templateIds,JSONObject templateVsProfile,JSONObject asscoiatedProfiles,JSONObject showProfilesDiv,AdventNetResourceBundle rb){
		
		try{
		
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfileVsTemplate"));
		
		query.addJoin(new Join("OrchestrationProfileVsTemplate", "OrchestrationProfile", new String[]{"ORCHESTRATION_PROFILE_ID"}, new String[]{"ORCHESTRATION_PROFILE_ID"}, Join.INNER_JOIN));
		
		Criteria criteria = new Criteria(Column.getColumn("OrchestrationProfileVsTemplate", "TEMPLATE_ID"), templateIds.toArray(new Long[templateIds.size()]), QueryConstants.IN); 
		
	    query.setCriteria(criteria);
	    
	    // Selecting all columns brings the joined OrchestrationProfile rows into the DataObject,
	    // so the name lookup below needs no extra query.
	    query.addSelectColumn(Column.getColumn(null,"*"));
	    
	    DataObject dataObj = CommonUtil.getPersistence().get(query);
	    
	    
	    
	    if (!dataObj.isEmpty()) {
	    	Iterator rows = dataObj.getRows("OrchestrationProfileVsTemplate");

	    	
			
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				
				Long profileId = (Long)row.get("ORCHESTRATION_PROFILE_ID");
				Long templateId = (Long)row.get("TEMPLATE_ID");
				
				// Finds the profile row for this mapping inside the already fetched DataObject.
				Row profileRow = dataObj.getRow("OrchestrationProfile", new Criteria(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"), profileId, QueryConstants.EQUAL));
				String profileName = rb.getString((String)profileRow.get("ORCHESTRATION_PROFILE_NAME"));

				// isNull is true when the key is absent, so the first profile seen for a template
				// creates its array.
				if(templateVsProfile.isNull(templateId.toString())){
					templateVsProfile.put(templateId.toString(),new JSONArray());
				}
				
				JSONArray profileNames=(JSONArray)templateVsProfile.get(templateId.toString());
				
				profileNames.put(profileName);
				
				// Likewise, the display string for a template starts out empty.
				if(asscoiatedProfiles.isNull(templateId.toString())){
					asscoiatedProfiles.put(templateId.toString(), "");
				}
				
				String profiles=(String)asscoiatedProfiles.get(templateId.toString());
				
				// The separator goes only between names, never before the first.
				if(!profiles.equals("")){
					profiles+=", ";
				}
				
				profiles+=profileName;
				
				// A string over 100 characters is cut to its first 99 and flagged. For example, 98
				// characters plus ", Sales" gives 105, which is cut to 99. Later names are still
				// appended and cut again, so the stored text never exceeds 100 characters, while
				// templateVsProfile keeps every name.
				if(profiles.length()>100){
					profiles=profiles.substring(0, 99);
					showProfilesDiv.put(templateId.toString(), true);
				}
				
				asscoiatedProfiles.put(templateId.toString(), profiles);
					
			}
	    }
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the action in params: "copy" creates a renamed copy; "delete" soft-deletes; any
	 * other value sets the status to enabled ("enable") or disabled. The outcome goes into
	 * responseObj as status and statusMessage.
	 */
	public static void updateTemplateStatus(JSONObject params, JSONObject responseObj, ADSResourceBundle rb,
			AdventNetResourceBundle adventRb) {

		// The session login and its full name are used for the audit records. These lookups run
		// outside the try, so a failure here reaches the caller.
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		String technicianName = WorkFlowUtil.getFullName(loginId);
		
		Long templateId = (Long) params.getLong("templateId");
		// Built from the source template; its name is what the audit entries record.
		IMDataTemplate templateObj = new IMDataTemplate(templateId);

		try {

			// When action is missing, the comparison below throws, and the outer catch ends with
			// an error status.
			String action = params.optString("action", null);
			
			// "copy" is matched case-insensitively, while "delete" and "enable" must match
			// exactly.
			if(action.equalsIgnoreCase("copy")) {
				templateObj = new IMDataTemplate();
				templateObj.init(templateId, true);
				String templateName = params.optString("newName");

				// The length limit is checked before uniqueness. A missing newName becomes "",
				// which passes this check.
				if(templateName.length() > 250) {
					responseObj.put("statusMessage", rb.getString("ads.incident_workflow.template_name_exceed_250"));
					responseObj.put("status", "error");
					return;
				}
				
				// checkTemplateName returns true when the name is already taken, and the copy is
				// refused.
				if (IMUtil.checkTemplateName(templateName, rb)) {
					responseObj.put("statusMessage",
							rb.getString("admp.mgmt.fc_layout_common.text_status_msg_template_name_already_exists"));
					responseObj.put("status", "error");
					return;
				}
				// The copy is owned by the userId from params, not by the session login.
				Long userId = (Long) params.getLong("userId");
				templateObj.setTemplateName(templateName);
				templateObj.setCreatedOn(System.currentTimeMillis());
				templateObj.setLastModified(System.currentTimeMillis());
				templateObj.setCreatedBy(userId);
				IMUtil.saveIMDataTemplate(templateObj,userId);
				
				responseObj.put("statusMessage", rb.getString("admp.orchestration.template.copy_created_successfully"));
				responseObj.put("status", "success");
				return;
			}
			
			// With isConfirm, running tasks for the template are interrupted first. If that fails,
			// the request stops with an error and the status stays unchanged. This applies to
			// enable, disable and delete.
			if(params.optBoolean("isConfirm")) {
				boolean interrupt = IMExecutionHandler.getInstance().interruptTask(templateId, (Long) params.getLong("userId"));
				if(!interrupt) {
					responseObj.put("statusMessage", rb.getString("ads.incident_workflow.error_occured"));
					responseObj.put("status", "error");
					return;
				}
			}

			// "enable" sets STATUS to 1; every other non-delete value sets it to 2.
			if (!action.equals("delete")) {
				int templateStatus = 2;
				if (action.equals("enable")) {
					templateStatus = 1;
					responseObj.put("statusMessage" ,
							rb.getString("ads.incident_workflow.successfully_enabled"));
					// The audit entry is saved before the row is updated, so it is already written
					// if the update below throws.
					AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID, templateObj.getTemplateName(),
							AdminAuditConstants.ACTION_ENABLED, loginId, templateId, new HashMap<String, String>());
				}
				/*
				 * Disable else
				 */
				else {
					
					responseObj.put("statusMessage" ,
							rb.getString("ads.incident_workflow.successfully_disabled"));
					AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID, templateObj.getTemplateName(),
							AdminAuditConstants.ACTION_DISABLED, loginId, templateId, new HashMap<String, String>());
				}

				// Reloads just this template's row and writes the new STATUS back through the
				// persistence layer.
				DataObject templateDO = CommonUtil.getPersistence().get("ADSIMDataTemplate",
						new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));

				Row row = templateDO.getRow("ADSIMDataTemplate");

				row.set("STATUS", templateStatus);
				templateDO.updateRow(row);

				CommonUtil.getPersistence().update(templateDO);
				responseObj.put("status", "success");
				return;
				
			}

			else {
				// Deletion is refused while anything still references the template. statusList
				// then names the dependants by category.
				if (isTemplateInUse(templateId, loginId)) {
					responseObj.put("statusMessage",rb.getString("admp.mgmt.templates.unable_to_delete"));
					responseObj.put("status", "error");
					responseObj.put("statusList", getTemplateDependentDetails(templateId, rb, adventRb));
					return;
				}
				
				try {
					Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId,
							QueryConstants.EQUAL);
					DataObject templateDO = CommonUtil.getPersistence().get("ADSIMDataTemplate", crit);
					Row row = templateDO.getRow("ADSIMDataTemplate");

					// STATUS 3 keeps the row but hides it from getTemplateList. After that, every
					// login mapping for the template is removed.
					row.set("STATUS", 3);
					templateDO.updateRow(row);

					CommonUtil.getPersistence().update(templateDO);

					Criteria deleteCriteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"),
							templateId, QueryConstants.EQUAL);
					
					// The criteria cover only TEMPLATE_ID, so mappings for all logins are deleted,
					// not just the caller's.
					CommonUtil.getPersistence().delete(deleteCriteria);
					responseObj.put("statusMessage", rb.getString("ads.incident_workflow.successfully_deleted"));
					responseObj.put("status", "success");
					AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID, templateObj.getTemplateName(),
							AdminAuditConstants.ACTION_DELETED, loginId, templateId, new HashMap<String, String>());
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		catch (Exception ex) {
			// The exception message becomes statusMessage, and status is set to error after the
			// catch.
			try {
				responseObj.put("statusMessage", ex.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
		}
		// Reached only when no branch returned early, that is, after a failure.
		responseObj.put("status", "error");
		
	}
	
	/**
	 * Joins the template ids used by automations, automation policies, orchestration profiles,
	 * workflow requests and this login's delegations. If any lookup throws, the method returns
	 * false.
	 */
	public static boolean isTemplateInUse(Long templateId, Long loginId) {
		boolean isTemplateInUse = false;
		try{
			HashSet<Long> templateIdsUsed = new HashSet<Long>();
			
			templateIdsUsed.addAll(OrchestrationUtil.getAutomationTemplateIds());
			templateIdsUsed.addAll(OrchestrationUtil.getAutomationPolicyTemplateIds());
			templateIdsUsed.addAll(OrchestrationUtil.getOrchestrationProfileTemplateIds());
			templateIdsUsed.addAll(OrchestrationUtil.getWFReqTemplateIds());
			templateIdsUsed.addAll(OrchestrationUtil.getDelegatedTemplateIds(loginId));
			
			if(templateIdsUsed.contains(templateId)){
				isTemplateInUse = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isTemplateInUse;
	}
	
	/**
	 * Maps a localized category label to the dependant list for that category, and adds only
	 * non-empty categories. Delegation keys join two labels with a backslash, one for technicians
	 * and one for groups. On failure the object may be empty or partial.
	 */
	public static JSONObject getTemplateDependentDetails(Long templateId, ADSResourceBundle rb, AdventNetResourceBundle adventRb) {
		JSONObject templateDependentDetails = new JSONObject();
		try{
			String automationList = OrchestrationUtil.getAutomationList(templateId);
			String automationPolicyList = OrchestrationUtil.getAutomationPolicyList(templateId);
			String orchestrationProfileList = OrchestrationUtil.getOrchestrationProfileList(templateId, adventRb);
			String wfReqList = OrchestrationUtil.getWFReqList(templateId);
			String userDelegationList = OrchestrationUtil.getUserDelegationList(templateId);
			String groupDelegationList = OrchestrationUtil.getGroupDelegationList(templateId);
			
			if(!automationList.equals("")) {
				templateDependentDetails.put(rb.getString("admp.common.text.automation"), automationList);
			}
			if(!automationPolicyList.equals("")) {
				templateDependentDetails.put(rb.getString("admp.auto.auto_policy.heading.automation_policy"), automationPolicyList);
			}
			if(!orchestrationProfileList.equals("")) {
				templateDependentDetails.put(rb.getString("admp.auto.mgmt_profile.orch_profile"), orchestrationProfileList);
			}
			if(!userDelegationList.equals("")) {
				templateDependentDetails.put(rb.getString("admp.ad_deleg.image_text.delegation") + "\\" + rb.getString("admp.deleg.hdt_deleg.hdd_reports.tech_name"), userDelegationList);
			}
			if(!groupDelegationList.equals("")) {
				templateDependentDetails.put(rb.getString("admp.ad_deleg.image_text.delegation") + "\\" + rb.getString("admp.common.delayed.group_name"), groupDelegationList);
			}
			if(!wfReqList.equals("")) {
				templateDependentDetails.put(rb.getString("admp.common.text.workflow"), wfReqList);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return templateDependentDetails;				
	}
	
	/**
	 * Left-joins both mapping tables to the templates. It returns true only if an enabled template
	 * row has loginId in either mapping table and templateId in either one, and false when nothing
	 * matches or the query throws.
	 */
	public static boolean isTemplateDelegatedInWorkflow(Long loginId, Long templateId) {
		boolean isDelegated = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
			
			query.addJoin(new Join("ADSIMDataTemplate", "FcHDTtoTemplateMapping", new String[] { "TEMPLATE_ID" },new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
			
			query.addJoin(new Join("ADSIMDataTemplate", "FcWFTtoTemplateMapping", new String[] { "TEMPLATE_ID" },new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
			
			query.addSelectColumn(Column.getColumn(null, "*")); 
			
			Criteria criteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 1, QueryConstants.EQUAL);
			
			Criteria loginIdCriteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);	
			
			loginIdCriteria =  loginIdCriteria.or(new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
				
			
			Criteria templateIdCriteria =  new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			
			templateIdCriteria = templateIdCriteria.or(new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
			
			criteria = criteria.and(loginIdCriteria);
			criteria = criteria.and(templateIdCriteria);
			
			query.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				isDelegated = true;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isDelegated;
	}
}
