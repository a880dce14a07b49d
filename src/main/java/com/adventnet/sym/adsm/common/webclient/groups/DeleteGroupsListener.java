/*
 * Deletes one group picked from a report row and returns a status message for it. modifyUser first
 * requires action 1052 for the domain, then checks the group's DN against the delegated
 * include/exclude OU rules. Only then does it remove the group through ADHandler and GroupHandler.
 * Every path past the first check builds a single message that is passed to the delete-group audit
 * call and also returned. rb, logger, domainVsIds, authObject and the group include/exclude lists
 * are inherited from ModifyGroupListener.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONObject;

public class DeleteGroupsListener extends ModifyGroupListener {

    public DeleteGroupsListener() {
        reportId = 4003;
    }

    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {

        // A caller without action 1052 gets the access-denied text back at once, before the try
        // block, so no audit entry is written for that case.
        if(!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{1052})) {
            return rb.getString("admp.mgmt.common.statmsg.access_denied");
        }


        StringBuffer message = new StringBuffer();
        JSONObject auditDetails = new JSONObject();
        try {

            logger.log(Level.INFO,"Calling Modify User in the DeleteGroupsListener");
            try {

                // The SID is only logged. The DN drives both the OU authorization check and the
                // delete calls.
                String sid = getValue(result, 2023); // NO I18N
                String dn  = getValue(result, 2003); // NO I18N

                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1052L,authObject);
                
                // An unauthorized group still falls through to the audit call below, with the
                // not-authorized message and an empty auditDetails object.
                if(!HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMapForAction, loginId, dn)){
                    
                    message.append(rb.getString("groupmanagement.messages.not_authorized_group"));
                    
                }
                else {
                // Escaping happens only after the authorization check. isAuthorizedGroup therefore
                // sees the raw DN, while both delete calls and the audit details get the escaped
                // form.
                dn = CommonUtil.escapeDN(dn);
                
                logger.log(Level.INFO,"Starts deleting the user,Sid: "+sid+"dn: "+dn);
                

                // ADHandler runs before GroupHandler. If ADHandler throws, GroupHandler is skipped
                // and a catch block replaces the message. If GroupHandler throws after ADHandler
                // succeeded, the message still reports failure.
                ADHandler.deleteGroup(domainName, loginId, dn);
                GroupHandler.deleteGroup(domainName, loginId, dn);
                
                message.append(rb.getString("client.groups.DeleteGroupListener.successfully_deleted"));
                
                // auditDetails is filled only on success, so failed or unauthorized deletions are
                // audited with an empty details object.
                auditDetails.put("auditDataObject", auditDataObj); // NO I18N
                auditDetails.put("objectDN", dn); // NO I18N
                auditDetails.putOpt("auditInfo", audit_info); // NO I18N
                }
            }
            catch(LocalizedException le) {
                le.printStackTrace();
                
                message=new StringBuffer(rb.getString("client.groups.DeleteGroupListener.unable_to_delete_the_group")+" "+ le.getMessage(rb));

                // When the error list contains code 80071392, the primary-group text replaces the
                // localized exception detail in the message.
                if( le.getErrorMsgList().contains("80071392") ) // NO I18N
                {
                    message=new StringBuffer(rb.getString("client.groups.DeleteGroupListener.unable_to_delete_the_group")+" "+ rb.getString("client.groups.DeleteGroupListener.primary_group_for_users")); // NO I18N
                    
                }
            }
            
            catch(Exception e) {
                
                // Other exceptions append their raw, unlocalized getMessage text; the audit call
                // still runs afterwards.
                message=new StringBuffer(rb.getString("client.groups.DeleteGroupListener.unable_to_delete_the_group")+" "+e.getMessage());
            }
            
            
            // Audit the group deletion
            TechAuditAPI.getInstance().auditDeleteGroup(loginId, rb.getString("admp.mgmt.grp_mgmt.del_grps.mgmtname.del_grps"), getValue(result, 2001), domainName, message.toString(), rb,auditDetails); // NO I18N
        }
        catch(Exception e) {
            // Only a failure in the audit call or the logging above reaches this catch, because
            // the inner catches take every Exception from the delete path; the message built so
            // far is still returned.
            e.printStackTrace();
        }
        logger.log(Level.INFO,"Returned Message is "+message.toString());
        return message.toString();  
    }
}
