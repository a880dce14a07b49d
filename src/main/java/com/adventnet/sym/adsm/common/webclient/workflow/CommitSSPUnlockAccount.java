/*
 * Commits an approved self-service account unlock request. It uses the same flow as the reset
 * commit: the request's action id must equal the unlock-approval id, or the request is failed and
 * audited with no remote call. When the id matches, the user's name, domain, SID, GUID and DN are
 * sent through RestAPI to the self-service approval operation, with ACTION_TO_PERFORM set to
 * unlock. The response text is mapped to a local message key. updateResult and the technician
 * audit then record the outcome in that order.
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

public class CommitSSPUnlockAccount extends WorkFlowCommitListener
{

        public CommitSSPUnlockAccount(){
                // Ties commits from this listener to the enable/disable user-management report.
                reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;
        }

        protected String commit(HashMap result, HashMap requestActionDetails, Long loginId,AdventNetResourceBundle rb,Hashtable audit_info,DataObject auditDataObj)
        {
		Boolean errorOccured = true;
                // Values in result are keyed by numeric attribute ids. The domain under 1143 is
                // stored in the shared domainName field, so the audit calls read the same value.
                String dn = (String)result.get(1004);
                String sid = (String)result.get(1144);
                domainName = (String)result.get(1143);
                String guid = (String)result.get(1145);
	
		String samAccountName = (String)result.get(1006);

                Long actionToPerform = (Long)requestActionDetails.get("REQUEST_ACTION");
                // The unlock-approval action id is the only one accepted. A missing REQUEST_ACTION
                // entry throws a NullPointerException here.
                if(actionToPerform.compareTo(WorkFlowUtil.SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID)!=0)
                {
                        String message =  rb.getString("admp.workflow.sspwf.statmsg.execute_wrong_action");
                        // The error flag is still true at this point, so the request is recorded
                        // as failed.
                        updateResult(guid,message,errorOccured);
                        TechAuditAPI.getInstance().
                                auditUserModification(loginId,
                                                     rb.getString("admp.workflow.actions.sspwf.ua_approval"),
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
                          // The operation name is the same one the reset commit uses. Only this
                          // ACTION_TO_PERFORM value tells the self-service side to unlock rather
                          // than reset.
                          params.put("ACTION_TO_PERFORM", "unlock");
                          params.put("OBJECT_SID",sid);
			  params.put("OBJECT_GUID",guid);
			  params.put("USER_DN",dn);
                          params.put("operation", "selfServiceApproval");
                          // The product id is looked up from the product's display name string,
                          // and execute uses it to address the REST call.
                          Long productId  =  CommonUtil.getProductId("CalvoDex ADSelfService Plus");

                          RestAPI api = new RestAPI();
			  String message;
			  try{
                          	api.execute(productId, "ADSSP_PASSWORD_SELFSERVICE_APPROVAL", params);
				message = rb.getString(getMessageText(api.getResponseText()));
				// Only the mail-sent response counts as success. A missing-mail-id or
				// permission-denied response still produces a readable message but leaves
				// errorOccured true.
				if(api.getResponseText().equalsIgnoreCase("adssp.common.text.mail_sent_success")) errorOccured = false;
			  }catch(Exception e)
			{
				// Any exception from execute or from rb.getString ends here, and it replaces the
				// message with one fixed failure key.
				message = rb.getString("admp.workflow.sspwf.statmsg.execute_failed_ssp_down");
			}
			updateResult(guid,message,errorOccured);
			TechAuditAPI.getInstance().
                                auditUserModification(loginId,
                                                     rb.getString("admp.workflow.actions.sspwf.ua_approval"),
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
	/**
	 * Mirrors the reset commit's mapping, except that a permission-denied response maps to the
	 * unlock-specific permission key. Any unrecognised text falls back to the mail-server key.
	 */
	private String getMessageText(String sspText)
        {
                String message = "admp.workflow.sspwf.statmsg.problem_with_mail_server";
                if(sspText.equalsIgnoreCase("adssp.common.text.mail_sent_success"))
                {
                        message = "admp.workflow.sspwf.statmsg.executed_success";
                }else if(sspText.equalsIgnoreCase("adssp.common.text.unable_send_notification"))
                {
                        message = "admp.workflow.sspwf.statmsg.no_mail_id_present";
                }else if(sspText.equalsIgnoreCase("adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin"))
                {
                        message = "admp.workflow.sspwf.statmsg.no_unlock_permission";
                }
                return message;
        }
}
