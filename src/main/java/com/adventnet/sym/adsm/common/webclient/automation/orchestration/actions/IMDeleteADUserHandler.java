/*
 * Deletes one directory object, given by its distinguished name, as a workflow action, choosing
 * the group or user delete report by objectType and auditing the outcome. init runs first, then
 * the delete is attempted, and any failure is turned into a status message. The DN audit entry and
 * windUp follow after both success and caught failures.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 *
 * This action handles the deletion of Active Directory user objects.
 * 
*/
public class IMDeleteADUserHandler extends ADMPIMBlockAction {
    @Override
    public void execute(HashMap params, Properties status){      

        try {

            init(params,status,this.getClass().getName());

            //Report id depends on whether the object is a group
            if(objectType == 2){
                this.reportID = ReportsUtil.DELETE_GROUP_MGMT_REPORT_ID;
            }
            else{
                this.reportID = ReportsUtil.DELETE_USER_REPORT_ID;
            }

            if(dn == null) {
                // Without a DN there is nothing to delete, so the block fails with a localized
                // not-found message before deleteUser is called.
                throw new LocalizedException(rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
            }
          
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName); 
            
            //Deleting the AD object
            ADHandlerForMgmt.deleteUser(domainName,executedBy,dn);

            // The success status and message are set only after deleteUser returns without
            // throwing.
            executionStatus = 2;
            executionStatusMsg = "admp.mgmt.common.text.successfully_deleted";  
        }
        catch(LocalizedException ex) {

            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            executionStatusMsg = MessageFormat.format(rb.getString("admp.auto.orches.unable_to_modify_user_error"),ex.getMessage(rb));

            // For a group whose error list contains 80071392, the generic text is replaced by the
            // unable-to-delete-group text followed by the primary_group_for_users text.
            if((objectType == 2)&&(ex.getErrorMsgList().contains("80071392"))){
                executionStatusMsg = rb.getString("client.groups.DeleteGroupListener.unable_to_delete_the_group") + " " + rb.getString("client.groups.DeleteGroupListener.primary_group_for_users");
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();   
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }

        // The DN is audited even on failure, where it may be missing and an empty value is audited.
        Properties auditProp = new Properties();
        auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.dist_name"));
        auditProp.put("ATTRIB_VALUE",dn != null ? dn : "");
        auditAttributesList.add(auditProp);
        
        windUp(status);
    }
}
