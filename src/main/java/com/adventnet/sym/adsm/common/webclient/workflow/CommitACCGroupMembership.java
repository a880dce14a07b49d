/*
 * Revokes group memberships picked in an access-certification request and then reports the outcome
 * for each affected object. performTaskWithResultList reads the group SIDs from the first
 * MultipleInputs entry and keeps only groups in the request's domain. For each group it splits the
 * revoked members into same-domain ones, which modifyGroup changes at once, and other-domain ones,
 * which are kept for a delayed task. Each group's outcome is stored in inputVsObject under its DN,
 * and delayed member DNs are stored in delayedTaskObjList. commit reads both fields, so
 * performTaskWithResultList must run first.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class CommitACCGroupMembership extends WorkFlowCommitListener {

	/**
	 * Keyed by group DN. Each value holds the userList, delayedObjList and groupDN keys, plus
	 * errHdlr/groupSID on success or errorOccurred (and handleErrorList) on failure.
	 */
	private HashMap <String,HashMap>inputVsObject = new HashMap <String,HashMap>();
	/**
	 * Collects delayed DNs across all groups, not just one group.
	 */
	private ArrayList<String> delayedTaskObjList = new ArrayList<String>();
	@Override
	public void performTaskWithResultList(HashMap requestActionDetails,
			ArrayList resultList, Integer subcategoryId) {
		ArrayList <String> inputGroupSidList = new ArrayList<String>();
		ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
		Long reqMonitorTaskId = (Long) requestActionDetails.get("REQ_MONITOR_TASK_ID");
		String detailsTable = WorkFlowUtil.getDetailsTableName(requestId);
		WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
		domainName = wfViewRequest.getDomainName();
		
		if(!inputsDetails.isEmpty()){
			AdmpInput admpInput = inputsDetails.get(0);
			ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
			for (FcOption fcoption : multiInputDetailsList) {
				inputGroupSidList.add(fcoption.getValue());
			}
			Hashtable<String,Properties> groupProps = new Hashtable<String, Properties>();
			if(!inputGroupSidList.isEmpty()) {
				groupProps = GroupHandler.getGroupPropsFromSid(inputGroupSidList);
			}
			Iterator<String> itr = groupProps.keySet().iterator();       
			while (itr.hasNext()) {
				String key = itr.next();
				Properties groupProp = groupProps.get(key);
				String groupDomain = groupProp.getProperty("DOMAIN_NAME");
				// Groups from any other domain are skipped, so they get no entry in inputVsObject
				// and commit never reports them.
				if(groupDomain.equalsIgnoreCase(domainName)){
					String groupDN = groupProp.getProperty("DISTINGUISHED_NAME");
					String groupSid = groupProp.getProperty("SID_STRING");
					ArrayList <String> objectDNList = WFAccessCertificationHandler.getRevokedObjectsForGroupSid(reqMonitorTaskId, groupSid, detailsTable);
					ArrayList<String> delayTaskObjectDN = new ArrayList<String>();

					// members from other domains are handled through a delayed task
					for (String objDN : objectDNList) {
						String membersDomain = DomainUtil.getDomainNamefromDN(objDN);
						// For example, with group domain a.com and member DN in b.com, the DN goes
						// to both lists and is not sent in the immediate modification.
						if (!membersDomain.equalsIgnoreCase(groupDomain)) {
							delayedTaskObjList.add(objDN);
							delayTaskObjectDN.add(objDN);
						}
					}
					// Because the instance-wide list is removed, a DN delayed for an earlier group
					// is also dropped from this group's immediate list.
					objectDNList.removeAll(delayedTaskObjList);              	
					modifyGroup(groupProp, groupDN, objectDNList, delayTaskObjectDN);

				}
			}
		}

	}

	/**
	 * The group entry is stored even when userList is empty; in that case no directory call is
	 * made and the entry holds only the three list and DN keys.
	 */
	private void modifyGroup(Properties groupValue, String groupDN, ArrayList usersForGroup, ArrayList<String> delayTaskObjectDN){
		HashMap usersVsGroup = new HashMap();
		ArrayList <String> userList = usersForGroup;				
		usersVsGroup.put("userList", userList);
		usersVsGroup.put("delayedObjList", delayTaskObjectDN);
		usersVsGroup.put("groupDN", groupDN);

		if(!userList.isEmpty()){
			try
			{	
				ArrayList<String> groupSIDList = new ArrayList<String>();
				groupSIDList.add((String)groupValue.get("SID_STRING"));
				NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN), loginId, groupSIDList, groupDN , userList, true);
				usersVsGroup.put("errHdlr", errHdlr);
				usersVsGroup.put("groupSID", (String)groupValue.get("SID_STRING"));
				logger.log(Level.FINE, "Error while performing group task: {0}", errHdlr.getErrorDetails((String)groupValue.get("SID_STRING")));
			} // end of try
			catch(LocalizedException le) 
			{
				// A LocalizedException stores an empty errorOccurred text. commit then treats the
				// group as failed, but the message gets nothing new because every string contains
				// the empty text.
				ArrayList handleErrorList = new ArrayList();
				addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
				usersVsGroup.put("handleErrorList", handleErrorList);
				usersVsGroup.put("errorOccurred", "");
			}
			catch(Exception ex) 
			{
				logger.log(Level.INFO, "Error while performing group task for group: {0}", groupDN);
				// Any other failure stores the exception message, which commit may append to its
				// status text.
				usersVsGroup.put("errorOccurred", ex.getMessage());

			}
		}
		inputVsObject.put(groupDN, usersVsGroup);
	}

	/**
	 * Copies each Hashtable error entry across; a null or empty native list adds nothing.
	 */
	private void addErrorMsgDetails(ArrayList <Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList)
	{
		if(nativeErrorMsgList != null && !nativeErrorMsgList.isEmpty())
		{
			Iterator ite = nativeErrorMsgList.iterator();
			Hashtable errorObj = null;
			while(ite.hasNext())
			{
				errorObj = (Hashtable) ite.next();
				handlerErrorMsgList.add(errorObj);
			}
		}
	}
	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
		StringBuilder message = new StringBuilder();
		Integer categoryId = (Integer)result.get("categoryId");
		String userDN = "";
		String userGUID = "";
		String primaryGrp = "";
		if(categoryId.equals(1)){
			primaryGrp = getValue(result,Integer.valueOf(1023));
			userDN = (String)result.get(1004);
			userGUID = (String)result.get(1145);
			domainName = (String)result.get(1143);
		}else{
			userDN = (String)result.get(2003);
			userGUID = (String)result.get(2022);
			domainName = (String) result.get(2021);
			reportId = ReportsUtil.GROUP_ORG_ATTR_MGMT_REPORT_ID;
		}
		// Starts as true, so if inputVsObject has no entries the result is still reported as
		// failed.
		boolean errorOccurred = true;
		boolean groupFailed = false;
		int totalCount = 0;
		int errorCount = 0;
		// absentCount is never incremented, so it stays 0.
		int absentCount=0;
		ArrayList <String> successGrpSIDList = new ArrayList<String>();
		ArrayList <String> successGrpDNList = new ArrayList<String>();
		ArrayList <String> inputFromGroupNameList = new ArrayList<String>();
		if(requestActionDetails.get("groupUserMap") == null) {
			requestActionDetails.put("groupUserMap", new HashMap());
		}
		ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
		if(!inputsDetails.isEmpty()){
			AdmpInput admpInput = inputsDetails.get(0);
			String groupActionType = admpInput.getName();
			ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
			ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
			for (Map.Entry<String, HashMap> entry : inputVsObject.entrySet()) {
				HashMap groupVsUsers = entry.getValue();
				// errorOccurred holds the current group; groupFailed keeps whether any group failed.
				errorOccurred =  groupVsUsers.containsKey("errorOccurred");
				groupFailed |= errorOccurred;
				String errText = (String)groupVsUsers.get("errorOccurred");
				if(errorOccurred && errText != null && !message.toString().contains(errText)){
					message.append(errText);
				}
				ArrayList userList = (ArrayList)groupVsUsers.get("userList");
				ArrayList<String> delayedObjList = (ArrayList)groupVsUsers.get("delayedObjList");
	            // A group whose call threw LocalizedException counts one error, whatever the
	            // user's own membership was.
	            if(groupVsUsers.containsKey("handleErrorList")){
	            	handleErrorList.addAll((ArrayList)groupVsUsers.get("handleErrorList"));
	            	errorCount++;
	            }else{
	            	// The SID is recorded as a success before any error details are checked.
	            	// Details are looked up by the user DN first, then by the group SID.
	            	if(userList.contains(userDN) && !errorOccurred){
		            	NativeError errHdlr = (NativeError) groupVsUsers.get("errHdlr");
		            	Hashtable errorDetails = errHdlr.getErrorDetails(userDN);
		            	successGrpSIDList.add((String)groupVsUsers.get("groupSID"));
		            	if (errorDetails == null)
		            	{
		            		String groupSID = (String)groupVsUsers.get("groupSID");
		            		errorDetails = errHdlr.getErrorDetails(groupSID);
		            	}
		            	if(errorDetails != null && !errorDetails.isEmpty())
		            	{
		            		handleErrorList.add(errorDetails);
		            		errorCount++;
		            	}
		            }else if(delayedObjList.contains(userDN))
		            {
		            	successGrpDNList.add((String)groupVsUsers.get("groupDN"));
		            	
		            }
	            }
			}
       
            // Turns successful SIDs into display labels, in the order the options were input.
            inputFromGroupNameList = new ArrayList<String>();
            for (FcOption fcoption : multiInputDetailsList) {
            	String value = fcoption.getValue();
            	if(successGrpSIDList.contains(value)){
            		inputFromGroupNameList.add(fcoption.getLabel());
            	}
            }
            totalCount = successGrpSIDList.size();
            // Since absentCount is 0, this branch is taken exactly when no group SID was recorded
            // as a success.
            if(absentCount == totalCount)
    		{
    			message.append(rb.getString("admp.workflow.commitrequest.statmsg.user_not_memberof_msg")); 
    		}
    		else
    		{
    			message.append(GroupErrorHandler.handleModifyGroupError(handleErrorList, totalCount, rb, inputFromGroupNameList, primaryGrp,groupActionType.equalsIgnoreCase("AddToGroup") ? "add":"remove", errorCount));
    		}

            // An empty message or the generic remove-success text is swapped for the
            // certification-revoked text.
            if(message.toString().isEmpty() || message.toString().contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success"))) {
                message = new StringBuilder();
                message.append(rb.getString("admp.workflow.certification_status_revoked_success"));  
            }
            ArrayList list = new ArrayList();
            
            // Describes the removed member value so the audit entry can show the change.
            Properties p = new Properties();
            p.put("ATTRIB_VALUE", userDN);
            p.put("ATTRIB_VALUE_COUNT", 1L);
            p.put("DATA_HANDLER_TYPE", 3L);
            p.put("ATTRIB_LDAP_NAME", "member");
            p.put("DW_CONTROL_CODE",4L);
            list.add(p);         
            fillAttribs(list, "memberOf", inputFromGroupNameList);
            
            // A user with cross-domain memberships gets a queued background task instead of an
            // immediate result. The REQ_MONITOR_TASK_ID is attached so the task can be traced back
            // to the request. The final message is the delayed-task text only when queuing
            // succeeds.
            if(delayedTaskObjList.contains(userDN)){
            	// processDelayTasks gets empty lists for everything but the removal map. The queue
            	// row is then read from delayedTaskDO, and the request monitor id is added to that
            	// same object.
            	Hashtable<String, ArrayList<String>> crossDomainRemoveList = new Hashtable<String, ArrayList<String>>();
            	crossDomainRemoveList.put(domainName, successGrpDNList);
            	try{
            		processDelayTasks(new ArrayList() , new ArrayList (), new Hashtable<String, ArrayList<Properties>> (), crossDomainRemoveList, userGUID, userDN);
            		Row delayQueueRow = delayedTaskDO.getRow("ADSMBackgroundTaskQueue");
            		Long delayedTaskId = (Long) delayQueueRow.get("TASK_QUEUE_ID");
            		Row r = new Row("BackgroundTaskInputDetails");
            		r.set("TASK_QUEUE_ID", delayedTaskId);
            		r.set("ATTRIB_NAME", "REQ_MONITOR_TASK_ID");
            		r.set("VALUE", requestActionDetails.get("REQ_MONITOR_TASK_ID"));
            		delayedTaskDO.addRow(r);
            		message = new StringBuilder();
            		message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));	
            	} catch (Exception e) {
            		e.printStackTrace();
            		errorOccurred = true;
            		message = new StringBuilder();
            		message.append(e.getMessage() != null ? e.getMessage() : e.toString());
            	}
            }
            // Category 1 is audited as a user change, and any other category as a group change.
            // Both use the final message, so a queued task's text replaces the membership summary.
            if(categoryId.equals(1)) {
            	TechAuditAPI.getInstance().auditUserModification(loginId, "admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group",getValue(result, Integer.valueOf(1010)),domainName,list,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
            }else{
            	TechAuditAPI.getInstance().auditGroupModification(loginId, "admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group",getValue(result, Integer.valueOf(2043)),domainName,list,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"), auditDataObj, rb);
            }
            addDelayedTask((Long)audit_info.get("object_id"));
            // The result is marked failed if queuing threw, if the last group iterated failed, or
            // if any group failed.
            updateResult(userGUID, message.toString(), errorOccurred || groupFailed);
		}
		// Empty when MultipleInputs has no entries, because then nothing is built or audited.
		return message.toString();
	}
}
