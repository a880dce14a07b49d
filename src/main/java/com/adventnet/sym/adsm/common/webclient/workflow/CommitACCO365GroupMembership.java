/*
 * Removes an object from the groups that a certification revoked, in two phases that share the
 * inputVsObject map. performTaskWithResultList runs first and maps each selected group id to its
 * revoked objects, reading group or user details depending on the request action. commit then runs
 * per result object and keeps only the groups whose revoked list holds that object. It sends
 * security and unified groups through the REST executor and all other group types through one
 * PowerShell script. Finally it records the combined message as the result and as an audit entry.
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class CommitACCO365GroupMembership extends WorkFlowCommitListener {
	
	/**
	 * Filled by performTaskWithResultList and read by commit, so commit depends on the first phase
	 * having run for the same request.
	 */
	private HashMap<String,ArrayList> inputVsObject = new HashMap<String,ArrayList>();
	
	/**
	 * Only the first AdmpInput's options are read here, while commit gathers groups from every
	 * input flagged as multiple.
	 */
	@Override
	public void performTaskWithResultList(HashMap requestActionDetails, ArrayList resultList, Integer subcategoryId){
		ArrayList<String> inputGroupIdList = new ArrayList<String>();
		ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
		Long reqMonitorTaskId =(Long) requestActionDetails.get("REQ_MONITOR_TASK_ID");
		String detailsTable = null;
		// Group actions read group details and every other action reads user details when the
		// revoked objects are looked up.
		if(WorkFlowUtil.getRequestActionId(reqMonitorTaskId).equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID)){
			detailsTable = "O365Groups";
		}else{
			detailsTable = "O365Users";
		}
		if(!inputsDetails.isEmpty()){
			AdmpInput admpInput = inputsDetails.get(0);
			ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
			for (FcOption fcoption : multiInputDetailsList) {
				inputGroupIdList.add(fcoption.getValue());
			}
			for(String groupId : inputGroupIdList){
				inputVsObject.put(groupId,WFAccessCertificationHandler.getRevokedObjectsForGroupSid(reqMonitorTaskId, groupId, detailsTable));
			}
		}
	}
	
	/**
	 * Returns the message after looking it up as a resource key. The result and the audit are
	 * written even after an exception.
	 */
	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj){
		StringBuffer message = new StringBuffer();
		Integer categoryId= (Integer)result.get("categoryId");
		String uniqueId = "";
		String uniqueName = "";
		String tenantId = "";
		ArrayList auditPropList = new ArrayList();
		String attributeName = null;
		String attributeValue = null;
		// error starts true and is cleared only when neither removal path failed, so an exception
		// or an empty input list leaves it true.
		Boolean error = true; 
		isPostSyncNeeded = false;
		String taskName = "";
		try{
			// result keys: object id and display name, per category
			if(categoryId.equals(1)){
				uniqueId = (String)result.get(17001);
				uniqueName = (String)result.get(17004);
			}else{
				uniqueId = (String)result.get(18001);
				uniqueName = (String)result.get(18002);
			}
			Long actionToPerform = (Long)requestActionDetails.get("REQUEST_ACTION");
			// tenantId stays "" when the operation map has no tenantId entry.
			if(O365OprerationMap!=null && O365OprerationMap.size() > 0 && O365OprerationMap.get("tenantId") != null){
				tenantId=(String)O365OprerationMap.get("tenantId");
			}
			taskName = "admp.auto.acc.m365_group_revoke_task_name";

			Boolean restApiError = Boolean.FALSE;
			Boolean exchangeError = Boolean.FALSE;
			attributeName = "admp.common.attrib_disp_name.m365_group_selection";
			ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
			ArrayList<String> restApiDetails = new ArrayList<String>();
			ArrayList<String> exchangeDetails = new ArrayList<String>();
			if(!inputsDetails.isEmpty()){
				ArrayList<String> groupsList = new ArrayList<String>();
				for(AdmpInput admpInput : inputsDetails){
					if(admpInput.getIsMultiple()){
						ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
						for (FcOption fcOption : inputsList) {
							groupsList.add(fcOption.getValue());
						}
					}
				}
				ArrayList<String> filteredGroupsList = new ArrayList<String>();
				for(String groupId : groupsList){
					ArrayList membersList = inputVsObject.get(groupId);
					// A group id missing from inputVsObject returns null here; the resulting
					// exception skips the remaining steps, and error stays true.
					if(membersList.contains(uniqueId)){
						filteredGroupsList.add(groupId);
					}
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable("O365Groups"));
				query.addSelectColumn(Column.getColumn("O365Groups", "*"));
				query.setCriteria(new Criteria(new Column("O365Groups","GROUP_ID"),filteredGroupsList.toArray(), 8));
				DataObject dataObject =CommonUtil.getPersistence().get(query);
				Iterator it = dataObject.getRows("O365Groups");
				attributeValue="";
				while(it.hasNext()){
					Row r = (Row) it.next();
					String groupType = (String) r.get("GROUP_TYPE");
					String groupName = (String) r.get("DISPLAY_NAME");
					// The display names are joined with ", ", so two groups named Sales and HR
					// give "Sales, HR" as the audited value.
					if(!attributeValue.isEmpty()){
						attributeValue = attributeValue+", ";
					}
					attributeValue = attributeValue +groupName;
					// The type match ignores case. Matching groups are removed by GROUP_ID over
					// REST, and any other type is removed by EMAIL_ADDRESS through the command
					// script.
					if(groupType.equalsIgnoreCase("Security") || groupType.equalsIgnoreCase("UnifiedGroup") || groupType.equalsIgnoreCase("Microsoft 365 Group")){
						restApiDetails.add((String)r.get("GROUP_ID"));
					}
					else{
						exchangeDetails.add((String)r.get("EMAIL_ADDRESS"));
					}
				}
				String exchangeCommand="";
				// Builds one semicolon-separated script with one statement per group and escapes
				// both the group address and the member name. For example, two groups give two
				// statements, which run in a single execution.
				for(int index=0; index<exchangeDetails.size(); index++){
		        	exchangeCommand = exchangeCommand + "Remove-DistributionGroupMember -Identity \"";
		        	exchangeCommand = exchangeCommand + CommonUtil.getPowerShellEscapedValue(exchangeDetails.get(index))+"\" -Confirm:$false -Member \"" + CommonUtil.getPowerShellEscapedValue(uniqueName) + "\" -BypassSecurityGroupManagerCheck;";
				}
				if(!exchangeCommand.isEmpty()){
					Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(exchangeCommand, tenantId, new String[0], rb);
					if((Boolean) resultData.get("IS_ERROR")){
						exchangeError = Boolean.TRUE;
						String errorMessage = rb.getString((String) resultData.get("ERROR_MESSAGE"));
						// A "Couldn't find object" error is reported as the user-not-present
						// message instead of the raw text.
						if (errorMessage.contains("Couldn't find object")) {
							message.append(rb.getString("admp.workflow.workflow_action.create_request.user_not_present"));
						} else {
							message.append(errorMessage);
						}
						message.append("\n");
					}
					else{
						message.append(rb.getString("admp.workflow.certification_status_revoked_success"));
					}
				}
				if(!restApiDetails.isEmpty()){
					for(int index=0; index<restApiDetails.size(); index++){
						String response = O365RestAPIExecutor.addRemoveGroupMembers(actionToPerform, tenantId,restApiDetails.get(index), uniqueId,rb);
						if(!response.isEmpty()){
							if(!restApiError){
								JSONObject responseObj = new JSONObject(response);
								String errorMessage =(String) ((JSONObject)responseObj.get("error")).get("message");
								message.append(rb.getString(errorMessage));
							}
							restApiError = Boolean.TRUE;
						}
						if(!restApiError){
							message.append(rb.getString("admp.workflow.certification_status_revoked_success"));
						}
					}
				}
				if(!restApiError && !exchangeError){
					error=false;
				}
				// When no part failed, a message that holds the success text, or no text at all,
				// is replaced by the bare success text; a failed part keeps its error text.
				if(!error && (message.toString().isEmpty() || message.toString().contains(rb.getString("admp.workflow.certification_status_revoked_success")))){
					message= new StringBuffer();
					message.append(rb.getString("admp.workflow.certification_status_revoked_success"));
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// The combined message is passed through rb.getString as a key before it is stored as the
		// object's result.
		updateResult(uniqueId, rb.getString(message.toString()), error);
		Properties auditProp = new Properties();
		auditProp.put("ATTRIB_LDAP_NAME", rb.getString(attributeName));
		auditProp.put("ATTRIB_VALUE", rb.getString(attributeValue));
		auditPropList.add(auditProp);
		// Audit rows are added even when the revoke threw, using whatever name, tenant and
		// attribute values were set before the failure.
		HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), uniqueName, "OBJECT_NAME", auditDataObj);
		HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
		TechAuditAPI.getInstance().auditO365Modification(loginId,taskName, uniqueName,tenantId,auditPropList,new ArrayList(),new ArrayList(),message.toString(),(Long) audit_info.get("object_id"), auditDataObj,rb);;
		
		return rb.getString(message.toString());
		
	}
	

}
