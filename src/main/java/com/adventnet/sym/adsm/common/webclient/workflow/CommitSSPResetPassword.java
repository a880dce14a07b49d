/*
 * Commits an approved self-service password reset request. It checks that the request's action is
 * the password-approval action, then sends a reset call through RestAPI to the self-service
 * product. The response text is mapped by getMessageText to a local resource key. The resolved
 * message and an error flag go to updateResult, and then to the technician audit. When the action
 * does not match, the REST call is skipped, and only the failed status and the audit entry are
 * recorded.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class CommitSSPResetPassword extends WorkFlowCommitListener
{
	public CommitSSPResetPassword(){
		// Ties commits from this listener to the user-management password reset report.
		reportId = ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID;
	}

	protected String commit(HashMap result,HashMap requestActionDetails, Long loginId,AdventNetResourceBundle rb,Hashtable audit_info , DataObject auditDataObj)
        {
		Boolean errorOccured = true;
		// Entries in result are keyed by numeric attribute ids and cast to String. Key 1143 fills
		// the shared domainName field, which both audit calls below also read.
		String dn = (String)result.get(1004);
                String sid = (String)result.get(1144);
                domainName = (String)result.get(1143);
		String guid = (String)result.get(1145);

		String samAccountName = (String)result.get(1006);

		Long actionToPerform = (Long)requestActionDetails.get("REQUEST_ACTION");
		// Any action id other than the password-approval id is rejected here. A null
		// REQUEST_ACTION throws before the comparison.
		if(actionToPerform.compareTo(WorkFlowUtil.SSP_WF_APPROVAL_PASSWORD_ACTION_ID)!=0)
		{
			String message =  rb.getString("admp.workflow.sspwf.statmsg.execute_wrong_action");
			updateResult(guid,message,errorOccured);
			TechAuditAPI.getInstance().
				auditUserModification(loginId,
						     rb.getString("admp.workflow.actions.sspwf.rp_approvall"),  
						     getValue(result,new Integer(1006)),
						     domainName,
						     new ArrayList(),
						     new ArrayList(),
						     new ArrayList(),
						     message.toString(),
						     (Long)audit_info.get("object_id"), 
                                                     auditDataObj,
                                                     rb);
			return message;

		}else {
			  Properties params = new Properties();
			  params.put("USERNAME", samAccountName);
			  params.put("DOMAIN_NAME", domainName);
			  params.put("ACTION_TO_PERFORM", "reset");
                          params.put("OBJECT_SID",sid);
                          params.put("OBJECT_GUID",guid);
                          params.put("USER_DN",dn);
			  params.put("operation", "selfServiceApproval");
			  Long productId  =  CommonUtil.getProductId("CalvoDex ADSelfService Plus");
			  
			  RestAPI api = new RestAPI();
			  String message;
			  try {
				api.execute(productId, "ADSSP_PASSWORD_SELFSERVICE_APPROVAL", params);
				message = rb.getString(getMessageText(api.getResponseText()));
				// Only the mail-sent response clears the error flag. The other recognised
				// responses still resolve to a localised message, but the request stays marked as
				// failed.
				if(api.getResponseText().equalsIgnoreCase("adssp.common.text.mail_sent_success")) {
                                        errorOccured = false;
                                }
			  }catch(Exception e)
			  {
                                // Any exception from the REST call or from resolving the response
                                // key ends here. Both kinds of failure get the same fixed message.
                                message = rb.getString("admp.workflow.sspwf.statmsg.execute_failed_ssp_down");
			  }
			  updateResult(guid,message,errorOccured);
			  TechAuditAPI.getInstance().
				auditUserModification(loginId,
						     rb.getString("admp.workflow.actions.sspwf.rp_approval"),  
						     getValue(result,new Integer(1006)),
						     domainName,
						     new ArrayList(),
						     new ArrayList(),
						     new ArrayList(),
						     message.toString(),
						     (Long)audit_info.get("object_id"), 
                                                     auditDataObj,
                                                     rb);
			  return message;
		}

        }
	private String getMessageText(String sspText)
	{
		// Compares the response text without regard to case and returns a local resource key. Any
		// text it does not recognise falls back to this default key. A null argument throws, and
		// commit's catch turns that into its failure message.
		String message = "admp.workflow.sspwf.statmsg.problem_with_mail_server";
		if(sspText.equalsIgnoreCase("adssp.common.text.mail_sent_success"))
		{
			message = "admp.workflow.sspwf.statmsg.executed_success";
		}else if(sspText.equalsIgnoreCase("adssp.common.text.unable_send_notification"))
		{
			message = "admp.workflow.sspwf.statmsg.no_mail_id_present";
		}else if(sspText.equalsIgnoreCase("adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin"))
		{
			message = "admp.workflow.sspwf.statmsg.no_reset_permission";
		}
		return message;
	}
}
