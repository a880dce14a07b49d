/*
 * Runs a background task that adds one Microsoft 365 user to selected Teams and channels, or
 * grants that user a Teams policy package, then sets the task status and writes an audit entry.
 * The constructor reads the queue row, and the base class supplies inputMap, domainName, rb,
 * loginId and the retry counters that executeTask uses. When a request holds both teams and a
 * policy package, executeTask first adds the user to the teams. It then moves the policy package
 * into a separately scheduled delayed task, and a later run of that task takes the PowerShell
 * branch.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.O365TeamsMgmtUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class MSTeamsTask extends O365BackgroundTask {
	
    /**
     * Source action of the queued task, passed unchanged to the follow-up policy-package schedule.
     */
    private String sourceAction;
    /**
     * Queue id of this task, used to find and delete its stored policyPackage input row.
     */
    private Long taskQueueId;
    
    public MSTeamsTask(DataObject dObj) throws Exception {
		super(dObj);
		this.taskName = "admp.mgmt.fc_layout.common.text_ms_team";
		this.subTaskName = "admp.delayedtask.category.ms_teams_mgmt";
		this.actionId = 75504l;
    	// The DataObject must hold an ADSMBackgroundTaskQueue row, or getRow's result is
    	// dereferenced without a check.
    	Row taskDetailsRow = dObj.getRow("ADSMBackgroundTaskQueue");
    	sourceAction = (String) taskDetailsRow.get("SOURCE_ACTION");
    	taskQueueId = (Long) taskDetailsRow.get("TASK_QUEUE_ID");
    	
	}
	
	/**
	 * @see com.adventnet.sym.adsm.common.server.delayedtask.components.O365BackgroundTask#executeTask(java.util.ArrayList, java.util.Hashtable, com.adventnet.persistence.DataObject)
	 **/
	@SuppressWarnings("unchecked")
	@Override
	protected String executeTask(ArrayList auditPropList, Hashtable audit_info, DataObject auditDataObj) {
		String message = "";
		boolean isSuccess=false;
		String waadTenantId = this.domainName;
		String objectName = (String) inputMap.get("OBJECT_NAME");
		String objectId = (String) inputMap.get("OBJECT_ID");
		// Non-null only when both teamsAndChannel and policyPackage are in the input, so the
		// scheduling branch below runs only for combined requests.
		String policyPackage = this.getPolicyPackage();
		Boolean ignorePolicyPackage = false;
		// The result has three states: null means no teams were requested, an empty string means
		// success, and any other text is the error from the add call.
		String addTeamsAndChannelsResponse = addM365UserIntoTeamsAndChannels(objectId,waadTenantId);
		if(addTeamsAndChannelsResponse!=null) {
			if(addTeamsAndChannelsResponse.isEmpty()) {
	    		message += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_added_to_teams");
	    		isSuccess = true;
	    		if(policyPackage!=null) {
	    			ignorePolicyPackage = true;
	    			try {
	    				// Removes the stored policyPackage input of this queue entry so that it is
	    				// handed only to the new schedule below. A failure here is only printed,
	    				// and scheduling still goes ahead.
	    				Criteria crit=new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), this.taskQueueId,0);
	    				crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "policyPackage", 0));
	    				DataAccess.delete(crit);
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    			Properties attribProp = new Properties();
		        	attribProp.put("PARAMETER", "policyPackage");
		        	attribProp.put("VALUE", policyPackage);
		        	ArrayList<Properties> msTeamsPolicyPackage = new ArrayList<>();
	    			msTeamsPolicyPackage.add(attribProp);
	    			// Schedules a separate delayed task whose only input is the policy package, so
	    			// the grant runs after the teams membership exists.
	    			DelayedSchedulerUtil.createNewDelayedTaskSchedule(waadTenantId,objectId,objectName,msTeamsPolicyPackage,new ArrayList<>(),rb,loginId, sourceAction, 3l);
	    			message+=rb.getString("admp.mgmt.user_mgmt.cre_single_user.task.scheduled_policy_package");
	    		}
	    	}
	    	else {
	    		isSuccess=false;
	    		message+=rb.getString("admp.xml.componenttypes.teams_selection") + " - " + addTeamsAndChannelsResponse + " ";
	    	}
		}
		else if(inputMap.get("policyPackage")!=null) {
			// Both the user name and the package name pass through getPowerShellEscapedValue
			// before being placed inside double quotes in the Grant-CsUserPolicyPackage command.
			String cmdScript = "Grant-CsUserPolicyPackage -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectName) + "\" -PackageName \""
				   + CommonUtil.getPowerShellEscapedValue((String)inputMap.get("policyPackage")) + "\" ;";
			Hashtable<String,Object> resultData =O365CommandExecutor.executeMSTeamsCommand(cmdScript,waadTenantId,new String[0]);
			// An empty result map counts as success, as does an IS_ERROR flag set to false.
			if(resultData.isEmpty()||!(Boolean)resultData.get("IS_ERROR")) {
				message = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_applied_policy_package");
				isSuccess=true;
			}
			else{
				message = (String) resultData.get("ERROR_MESSAGE");
			}
		}
		else {
			// This holds a bundle key rather than text, and it is resolved through rb.getString in
			// the audit call below.
			message = "admp.mgmt.gpo_mgmt_some_err_occ";
		}
		
		// With o365RetryCount of 3, retryCount values 0 and 1 give status 2 and retry 2 gives
		// status 4; a successful run always gives 0.
		if (!isSuccess) {
            if (this.retryCount < o365RetryCount - 1) {
            	this.status=2;
            }
            else {
            	this.status=4;
            }
        }
		else {
			this.status=0;
		}
		
		//add audit entries
		if(!ignorePolicyPackage && inputMap.containsKey("teamsAndChannel")) {
			ignorePolicyPackage=true;
		}
		setAuditPropList(auditPropList,ignorePolicyPackage);
		TechAuditAPI.getInstance().auditO365Modification(this.loginId,
	    		rb.getString("admp.delayedtask.category.ms_teams_mgmt"), objectName, waadTenantId, 
	    		auditPropList, new ArrayList(), new ArrayList(), rb.getString(message ), (Long)audit_info.get("object_id"), auditDataObj, this.rb);
	    
		return message;
	}
	
	/**
	 * Adds the M365 user into the selected MS Teams and their channels.
	 * @param userObjectId
	 * @param o365TenantId
	 * @return null when no teams and channels are selected, an empty string on success, otherwise the error message
	 */
	private String addM365UserIntoTeamsAndChannels(String userObjectId, String o365TenantId) {
		String message = "";
		// An empty inputMap skips all work and returns the empty string, which the caller reads as
		// success.
		if(!inputMap.isEmpty()) {
			if(inputMap.get("teamsAndChannel") == null) {
				return null;
			}
			ArrayList<?> teamsAndChannel = (ArrayList<?>)inputMap.get("teamsAndChannel");
			// If the selection resolves to nothing, no REST call is made and the empty string,
			// meaning success, is returned.
			Properties selectedTeamsAndChannels = O365TeamsMgmtUtil.getSelectedTeamsAndChannels(teamsAndChannel, false);
			if(!selectedTeamsAndChannels.isEmpty()) {
				ArrayList<String> addTeamsList=null;
				Hashtable<String, ArrayList<String>> addTeamVsChannels = null;
				if(selectedTeamsAndChannels.get("teamsList") != null) {
					addTeamsList = (ArrayList<String>)selectedTeamsAndChannels.get("teamsList");
				}
				if(selectedTeamsAndChannels.get("teamVsChannels") != null) {
					addTeamVsChannels = (Hashtable<String, ArrayList<String>>)selectedTeamsAndChannels.get("teamVsChannels");
				}
				message = O365RestAPIExecutor.addOrRemoveO365UsersInMsTeamsAndChannels(o365TenantId, userObjectId, addTeamsList, 
																		addTeamVsChannels, null, null, rb);
			}
			
		}
		return message;
	}
	
	private String getPolicyPackage() {
		String policyPackage = null;
		// A policy package counts here only alongside a teams selection; a package given alone is
		// handled by the PowerShell branch of executeTask.
		if(inputMap.size()>0 && inputMap.get("teamsAndChannel")!=null && inputMap.get("policyPackage")!=null) {
			policyPackage = (String) inputMap.get("policyPackage");
		}
		return policyPackage;
	}
	
	private void setAuditPropList(ArrayList auditPropList,Boolean ignorePolicyPackage) {
		// Each key's audit label is the bundle text for the key. OBJECT_ID and OBJECT_NAME are
		// always audited. policyPackage is audited unless ignored, teamsAndChannel is audited with
		// display names, and any other key is dropped.
		for(Object key: inputMap.keySet()) {
    		String keyStr=key.toString();
    		Properties auditProp=new Properties();
    		auditProp.put("ATTRIB_LDAP_NAME",rb.getString(keyStr));
    		if(!keyStr.equalsIgnoreCase("OBJECT_ID") && !keyStr.equalsIgnoreCase("OBJECT_NAME")) {
    			if(keyStr.equalsIgnoreCase("policyPackage") && !ignorePolicyPackage) {
    				auditProp.put("ATTRIB_VALUE",inputMap.get(keyStr).toString());
    				auditPropList.add(auditProp);
    			}
    			else if(keyStr.equalsIgnoreCase("teamsAndChannel")) {
    				ArrayList listForAudit=O365TeamsMgmtUtil.getDisplayNameForAudit((ArrayList)inputMap.get(keyStr));
    				auditProp.put("ATTRIB_VALUE",listForAudit);
    				auditPropList.add(auditProp);
    			}
    		}
    		else {
    			auditProp.put("ATTRIB_VALUE",inputMap.get(keyStr).toString());
    			auditPropList.add(auditProp);
    		}
    	}
	}
}
