/*
 * Commits a workflow request that deletes a group, but only after an authorization check on the
 * group's DN. The check is chosen from the inherited requestId, delegation flag and
 * include/exclude fields. A denied request gets a "not authorized" message and no delete. An
 * allowed one calls ADHandler.deleteGroup with an escaped DN. In every case, the status is written
 * through updateResult and audited, and the message is returned.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONObject;

public class CommitDeleteGroups extends WorkFlowCommitListener {
	
	/**
	 * The superclass no-argument constructor still runs implicitly before reportId is set.
	 */
	public CommitDeleteGroups() {
		this.reportId = ReportsUtil.DELETE_GROUP_MGMT_REPORT_ID;
	}

	/**
	 * @return The message indicating the status of commit.
	 * */
	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		JSONObject auditDetails = new JSONObject();
		
		String dn;
		String guid = "";
		Boolean errorOccured = true;
		
		domainName = (String) result.get( new Integer( 2021 ) );
		
		try
		{	
			dn = (String) result.get( new Integer( 2003 ) );
			guid= (String)result.get(Integer.valueOf(2022));
			// Three cases. When automation execution is not enabled for requestId, the request is
			// allowed outright. With OU-based delegation and a MODULE_NAME equal to the localized
			// automation heading, HelpdeskUtil checks the include/exclude lists. Otherwise the
			// inherited isAuthorizedGroup decides.
			boolean isAuthorized = false;
			if (!AutomationUtil.isAutomationExecutionEnabled(requestId)) {
				isAuthorized = true;
			}
			else if((isOUBasedDelegation) && ((String) requestActionDetails.get("MODULE_NAME")).equalsIgnoreCase(rb.getString("admp.auto.automation.heading.automation"))) {
				isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId,  dn);
			} else {
				isAuthorized=isAuthorizedGroup(dn, domainName);
			}
			
			// On denial, errorOccured stays true and auditDetails stays empty, so the request is
			// recorded as failed and audited without the object details.
			if(!isAuthorized){
				out.log(Level.INFO,"HDT is not authorized to modify this group--"+dn);
				message.append(rb.getString("groupmanagement.messages.not_authorized_group"));
			}else{
					auditDetails.put("auditDataObject",auditDataObj);
					auditDetails.put("objectDN",dn);
					auditDetails.putOpt("auditInfo", audit_info);
					// The DN is escaped here, although the authorization checks above received it
					// raw.
					ADHandler.deleteGroup(domainName, loginId, CommonUtil.escapeDN(dn));    
					message.append(rb.getString("admp.workflow.commitrequest.statmsg.success_deleted_group"));
					
					
					
					errorOccured = false;
					out.log(Level.INFO, " Deleted Groups guid "+guid+" dn "+dn);
				}
			
		}
		catch (LocalizedException le)
		{
			le.printStackTrace();
			// When this error code is in the list, the message is built from two fixed resource
			// strings instead of the exception's own text.
			if(le.getErrorMsgList().contains("80071392")){
				message =  new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+ rb.getString("client.groups.DeleteGroupListener.unable_to_delete_the_group")+" "+rb.getString("client.groups.DeleteGroupListener.primary_group_for_users"));
			}else{
				message =  new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+ le.getMessage(rb));
			}
		}
		catch( Exception e )
		{
			message =  new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error")+ e.getMessage());
		}
		
		//Updating the requestResult table with the commit info.
		updateResult(guid,message.toString(),errorOccured);
		
		// Audited for denied, failed and successful requests alike, with the DN from key 2003 as
		// the object name.
		TechAuditAPI.getInstance().auditDeleteGroup (
			loginId,
			rb.getString("admp.mgmt.grp_mgmt.del_grps.mgmtname.del_grps"),
			getValue(result, Integer.valueOf(2003)),
			domainName,
			message.toString(),
			rb, auditDetails
		);
		
		return message.toString();
	}
}
