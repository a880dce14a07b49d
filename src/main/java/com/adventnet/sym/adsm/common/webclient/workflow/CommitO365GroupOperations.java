/*
 * Carries out approved requests on cloud groups, chosen by the REQUEST_ACTION id: adding the
 * requested group to target groups, removing it from them, or deleting the group itself. Tenant
 * settings come from O365OprerationMap, and the group's id, display name and type come from the
 * result map. For membership changes, targets that are Security or Unified groups (or all targets,
 * when the parent is a Microsoft 365 Group) are handled by one REST call each. The other targets
 * are handled by one concatenated Exchange Online PowerShell command. Messages from each path
 * collect in one buffer, error is cleared only when no path failed, and the outcome is then passed
 * to updateResult and the technician audit.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class CommitO365GroupOperations extends WorkFlowCommitListener {
    
	private boolean connectToOffice365;
    
	/**
	 * Request action ids compared against REQUEST_ACTION; an action matching none of them leaves
	 * the message empty and error set.
	 */
	private Long addGroupToO365Group = 86L;
	private Long removeGroupFromO365Group = 90L;
	
	private Long deleteGroup = 87L;
	
    public CommitO365GroupOperations() {
    	this.reportId=ReportsUtil.O365_LICENSE_MGMT_REPORT_ID.intValue();
        this.connectToOffice365=false;
        
    }
    
    @SuppressWarnings("rawtypes")
	@Override
    protected String commit(final HashMap result, final HashMap request_action_details, final Long loginId, final AdventNetResourceBundle rb, final Hashtable audit_info, final DataObject auditDataObj) {
        StringBuffer message = new StringBuffer();
        String groupId = "";
        String groupTypeParent = "";
        String displayName = "";
        String tenantId = "";
        String tenantPwd = "";
        String command = "";
        Long waadDomainId =0L;
        String[] columns = new String[0];
        ArrayList auditPropList = new ArrayList();
        HashMap immutableIdProps = new HashMap();
        Boolean isDirSync = false;
        Boolean processLogicalJoin = false;
        ArrayList attributePropsList = new ArrayList();
        String macroParamName = "UserPrincipalName";
        String attributeName = null;
        String attributeValue = null;
        final ArrayList nativeCommandList = null;
        Boolean error = true;
        this.isPostSyncNeeded = false;
        Boolean isO365UserExists = Boolean.TRUE;
        String taskName = "";
        try {
        	groupId = (String) result.get(18001);
        	displayName = (String)result.get(18002);
        	groupTypeParent = (String) result.get(18008);
        	final Long actionToPerform = (Long) request_action_details.get("REQUEST_ACTION");
        	// Each setting is read only when present, so the defaults above remain otherwise; for
        	// example, waadDomainId stays 0L.
        	if(O365OprerationMap != null && O365OprerationMap.size() > 0) {
        		if(O365OprerationMap.get("processLogicalJoin") != null) {
        			processLogicalJoin = (Boolean)O365OprerationMap.get("processLogicalJoin");
        		}
        		if(O365OprerationMap.get("isDirSync") != null) {
        			isDirSync = (Boolean)O365OprerationMap.get("isDirSync");
        		}
        		if(O365OprerationMap.get("immutableIdProps") != null) { 
        			immutableIdProps = (HashMap)O365OprerationMap.get("immutableIdProps");
        		}
        		if(O365OprerationMap.get("attributePropsList") != null) {
        			attributePropsList = (ArrayList)O365OprerationMap.get("attributePropsList");
        		}
        		if(O365OprerationMap.get("tenantId") != null) {
        			tenantId = (String)O365OprerationMap.get("tenantId");
        		}
        		if(O365OprerationMap.get("tenantPwd") != null) {
        			tenantPwd = (String)O365OprerationMap.get("tenantPwd");
        		}
        		if(O365OprerationMap.get("waadDomainId") != null) {
        			waadDomainId = (Long)O365OprerationMap.get("waadDomainId");
        		}
        	}
        	// Add and remove share one branch; the action id is consulted again only to choose the
        	// cmdlet and is passed through to the REST call.
        	if(actionToPerform.equals(this.addGroupToO365Group) || actionToPerform.equals(this.removeGroupFromO365Group)){
        		String successMessage = "";
        		taskName = "admp.reports.o365.add_groups_to_groups";
        		Boolean restApiError = Boolean.FALSE;
        		Boolean exchangeError = Boolean.FALSE;
        		attributeName = "admp.common.attrib_disp_name.group_selection";
        		ArrayList<AdmpInput> inputsDetails = (ArrayList)request_action_details.get("MultipleInputs");
        		ArrayList<String> restApiDetails = new ArrayList<String>();
        		ArrayList<String> exchangeDetails = new ArrayList<String>();
        		Boolean disTribution = false;
        		Boolean mailEnabled = false;
        		// With no inputs nothing runs, so error stays true and the message stays empty.
        		if(!inputsDetails.isEmpty()){
        			ArrayList <String> groupsList = new ArrayList<String>();
        			// Only inputs flagged as multiple contribute, each option value being one
        			// target group id.
        			for(final AdmpInput admpInput : inputsDetails){
        				if(admpInput.getIsMultiple()){
        					ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
        						for(FcOption fcOption : inputsList){	
        							groupsList.add(fcOption.getValue());
        						}
        				}
        			}
        			// Loads the O365Groups rows whose GROUP_ID is among the collected ids; the
        			// same DataObject is reused later to look up display names.
        			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("O365Groups"));
        			query.addSelectColumn(Column.getColumn("O365Groups", "*"));
        			query.setCriteria(new Criteria(new Column("O365Groups", "GROUP_ID"), (Object)groupsList.toArray(), 8));
        			final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
        			final Iterator it = dataObject.getRows("O365Groups");
        			attributeValue = "";
        			while (it.hasNext()) {
        				final Row r = (Row)it.next();
        				final String groupType = (String)r.get("GROUP_TYPE");
        				final String groupName = (String)r.get("DISPLAY_NAME");
        				// Builds the audit value as comma-separated target names, for example
        				// "Sales, HR".
        				if(!attributeValue.isEmpty()){
        					attributeValue += ", ";
        				}
        				attributeValue += groupName;
        				// Targets of the listed types go to the REST list by GROUP_ID; the rest go
        				// to the Exchange list by EMAIL_ADDRESS, and the flags record whether any
        				// mail-enabled security group or distribution list was seen.
        				if(groupType.equalsIgnoreCase("Security") || groupType.equalsIgnoreCase("UnifiedGroup") || groupTypeParent.equalsIgnoreCase("Microsoft 365 Group")) {
        					restApiDetails.add((String)r.get("GROUP_ID"));
        				}
        				else{
        					if(groupType.equalsIgnoreCase("MailEnabledSecurity")){
        						mailEnabled = true;
        					}
        					if(groupType.equalsIgnoreCase("DistributionList")){
        						disTribution = true;
        					}
        					exchangeDetails.add((String)r.get("EMAIL_ADDRESS"));
        				}
        			}
        			String exchangeCommand = "";
        			// One cmdlet per target is joined with ";" so that all of them run in a single
        			// execution; two targets, for example, give two Add-DistributionGroupMember
        			// statements that add the requested group's display name as the member.
        			for(int index = 0; index<exchangeDetails.size();index++){
        				if(actionToPerform.equals(this.addGroupToO365Group)){
        					exchangeCommand += "Add-DistributionGroupMember -Identity \"";
        				}
        				else{
        					exchangeCommand += "Remove-DistributionGroupMember -Identity \"";
        				}
        				// Both the target email and the member name are escaped before they are
        				// put inside the quotes.
        				exchangeCommand += CommonUtil.getPowerShellEscapedValue(exchangeDetails.get(index))+"\" -Confirm:$false -Member \""+CommonUtil.getPowerShellEscapedValue(displayName)+"\" -BypassSecurityGroupManagerCheck;";
        			}
        			if(!exchangeCommand.isEmpty()){
        				Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(exchangeCommand,tenantId,new String[0], rb);
        				// The batch reports one IS_ERROR flag; the error text is matched against
        				// known fragments to choose a clearer message, and unmatched text is
        				// appended as it is.
        				if((Boolean)resultData.get("IS_ERROR")){
        					exchangeError = Boolean.TRUE;
        					String errorMessage = rb.getString((String) resultData.get("ERROR_MESSAGE"));
        					if(errorMessage.contains("Couldn't find object")) {
        						message.append(rb.getString("admp.common.wfrequest.cannot_find_the_m365_group"));
        					}
        					else if(errorMessage.contains("Ex6B2848")){
        						message.append(rb.getString("admp.common.wfrequest.cannot_add_m365_group_to_itself"));
        					}
        					else if(errorMessage.contains("Ex93E602")){
        						message.append(rb.getString("admp.common.wfrequest.already_member_of_the_m365_group"));
        					}
        					else{
        						message.append(errorMessage);
        					}
        					message.append("\n");
        				}
        				else{
        					// A success message is appended only for additions, chosen by the
        					// flags: both seen gives the combined message, no mail-enabled target
        					// gives the distribution list message, and otherwise the mail-enabled
        					// one. Removals append nothing here.
        					if(actionToPerform.equals(this.addGroupToO365Group)){
        						if(mailEnabled && disTribution){
        							message.append(rb.getString("admp.workflow.workflow_action.create_request.added_group_to_o365_distribution_groups_and_mail_enabled_security_group"));
        						}
        						else if(!mailEnabled){
        							message.append(rb.getString("admp.workflow.workflow_action.create_request.added_group_to_o365_distribution_groups"));
        						}
        						else if(!disTribution){
        							message.append(rb.getString("admp.workflow.workflow_action.create_request.added_group_to_o365_mail_enabled_security_groups"));
        						}
        					}
        				}
        			}
        			// Set when any REST call returns an empty response, which the code treats as
        			// success; a non-empty response is parsed as JSON and error.message is read
        			// from it.
        			boolean successCheck = false;
        			if(!restApiDetails.isEmpty()){
        				for(int index=0;index<restApiDetails.size();index++){
        					String response = O365RestAPIExecutor.addRemoveGroupMembers(actionToPerform,tenantId,restApiDetails.get(index),groupId,rb);
        					if(!response.isEmpty()){
        						JSONObject responseObj = new JSONObject(response);
        						String errorMessage = (String) ((JSONObject)responseObj.get("error")).get("message");
        						// Already-member failures add the heading once, then the target's
        						// name; a comma follows unless it is the last REST target. These
        						// failures do not set restApiError.
        						if(errorMessage.contains("One or more added object references already exist for the following modified properties:") || errorMessage.contains("Ex93E602")){
        							if(!message.toString().contains(rb.getString("admp.common.wfrequest.already_member_of_the_m365_group_hyphen"))){
        								message.append(rb.getString("admp.common.wfrequest.already_member_of_the_m365_group_hyphen"));
        							}
        							final Row groupRow = dataObject.getRow("O365Groups", new Criteria(Column.getColumn("O365Groups", "GROUP_ID"), restApiDetails.get(index), 0));
        							final String groupDisplayName = (String)groupRow.get("DISPLAY_NAME");
        							if(index != restApiDetails.size()-1){
        								message.append(groupDisplayName+", ");
        							}
        							else{
        								message.append(groupDisplayName);
        							}
        							message.append("\n");
        						}
        						else{
        							// A response carrying the user_not_present key is shown as the
        							// unified group addition error; any other error text is passed
        							// through rb.getString.
        							if(errorMessage.contains("admp.workflow.workflow_action.create_request.user_not_present")){
        								message.append(rb.getString("admp.common.wfrequest.unified_group_addition_error"));
        								restApiError = Boolean.TRUE;
        							}
        							else{
        								message.append(rb.getString(errorMessage));
        								restApiError = Boolean.TRUE;
        							}
        						}
        					}
        					else{
        						successCheck = true;
        					}
        				}
        				// The REST success text is appended once if at least one call succeeded,
        				// even when others failed.
        				if(successCheck){
        					message.append(rb.getString("admp.workflow.workflow_action.create_request.added_o365_group_to_o365_rest_api_groups"));
        				}
        			}
        			// Error is cleared only when neither path flagged a failure, so a request
        			// whose only problem is an existing membership still counts as successful.
        			if(!restApiError && !exchangeError){
        				error = Boolean.FALSE;
        			}
        		}
        	}
        	else if(actionToPerform.equals(this.deleteGroup)){
        		taskName = "admp.reports.o365.add_groups_to_groups";
        		attributeName = "admp.ad_explorer.view_props.group.attrib_disp_name.group_name";
        		String exchangeCommand = "";
        		if(groupTypeParent.equalsIgnoreCase("Security") || groupTypeParent.equalsIgnoreCase("UnifiedGroup") || groupTypeParent.equalsIgnoreCase("Microsoft 365 Group")) {
        			String resultMsg = O365RestAPIExecutor.deleteO365Groups(tenantId,groupId,rb);
        			// An empty result or "Success", compared ignoring case, counts as deleted;
        			// other text is reported, with a not-found result mapped to its own message.
        			if(!resultMsg.isEmpty() && !resultMsg.equalsIgnoreCase("Success")){
        				if(resultMsg.contains("Couldn't find object")) {
        					message.append(rb.getString("admp.admin.custom_settgs.dis_policy.o365_group_not_found"));
        				}
        				else {
        					message.append(resultMsg);
        				}
        				message.append("\n");
        			}
        			else{
        				error = Boolean.FALSE;
        				message.append(rb.getString("admp.admin.custom_settgs.dis_policy.o365_group_deleted"));
        			}
        			attributeValue = displayName;
        		}
        		else if(groupTypeParent.equalsIgnoreCase("DistributionList") || groupTypeParent.equalsIgnoreCase("MailEnabledSecurity")) {
        			// The group id is escaped before being placed inside the quoted identity.
        			exchangeCommand += "Remove-DistributionGroup \""+CommonUtil.getPowerShellEscapedValue(groupId)+"\" -Confirm:$false -BypassSecurityGroupManagerCheck;";
        			Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(exchangeCommand,tenantId,new String[0], rb);
        			if((Boolean)resultData.get("IS_ERROR")){
        				String errorMessage = rb.getString((String) resultData.get("ERROR_MESSAGE"));
        				if(errorMessage.contains("Couldn't find object")) {
        					message.append(rb.getString("admp.admin.custom_settgs.dis_policy.o365_group_not_found"));
        				}
        				else {
        					message.append(errorMessage);
        				}
        				message.append("\n");
        			}
        			else{
        				error = Boolean.FALSE;
        				message.append(rb.getString("admp.admin.custom_settgs.dis_policy.o365_group_deleted"));
        			}
        			attributeValue = displayName;
        		}
        		else if(groupTypeParent.equalsIgnoreCase("DynamicDistributionGroup")) {
        			exchangeCommand += "Remove-DynamicDistributionGroup -Identity \""+CommonUtil.getPowerShellEscapedValue(groupId)+"\" -Confirm:$false;";
        			Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(exchangeCommand,tenantId,new String[0], rb);
        			if((Boolean)resultData.get("IS_ERROR")){
        				String errorMessage = rb.getString((String) resultData.get("ERROR_MESSAGE"));
        				if(errorMessage.contains("Couldn't find object")) {
        					message.append(rb.getString("admp.admin.custom_settgs.dis_policy.o365_group_not_found"));
        				}
        				else {
        					message.append(errorMessage);
        				}
        				message.append("\n");
        			}
        			else{
        				error = Boolean.FALSE;
        				message.append(rb.getString("admp.admin.custom_settgs.dis_policy.o365_group_deleted"));
        			}
        			attributeValue = displayName;
        		}
        	}
        	}
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // The collected message is passed through rb.getString both for the stored result and for
        // the return value.
        updateResult(groupId,rb.getString(message.toString()),error);
        Properties auditProp = new Properties();
		// Both audit fields go through rb.getString and become empty strings when an action never
		// set them.
		auditProp.put("ATTRIB_LDAP_NAME", attributeName != null ? rb.getString(attributeName) : "");
		auditProp.put("ATTRIB_VALUE", attributeValue != null ? rb.getString(attributeValue) : "");
		auditPropList.add(auditProp);
		HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), displayName, "OBJECT_NAME", auditDataObj);
		HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
		// Records the task, the group's display name, the tenant and the final message against the
		// audit object id.
		TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString(taskName), displayName, tenantId, auditPropList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
        return rb.getString(message.toString());
        }
    }
