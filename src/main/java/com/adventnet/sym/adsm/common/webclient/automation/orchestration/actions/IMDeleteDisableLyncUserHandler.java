/*
 * Disables or deletes the user's lync account, as chosen by the disable_delete_lync action
 * property. After init it checks that a Profile is configured, picks the report id from the target
 * action, and resolves the user's pool from objectGUID, with the configured LcsServer as fallback.
 * It then looks up a server for that pool. With a server it calls the matching DeleteUtil method
 * and marks success only when the returned message equals the matching success text; without one
 * it records the no-servers message. windUp runs after both success and caught failures.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 * This handler handles the actual process of deleting and disabling the lync User.
 * 
*/
public class IMDeleteDisableLyncUserHandler extends ADMPIMBlockAction {
    @Override
    public void execute(HashMap params, Properties status) {      

        try {

            init(params,status,this.getClass().getName());
        
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);           

            String lcsServer = null;
            
            if(actionProps.get("Profile") == null) {
                throw new LocalizedException(rb.getString("admp.mgmt.common.statmsg.folder_not_exist_access_denied"));
            }
            
            Properties lcsServerProp = (Properties)actionProps.get("LcsServer");
            lcsServer = (String)lcsServerProp.get("msRTCSIP-PrimaryHomeServer");
            
            String targetAction = (String)actionProps.get("disable_delete_lync");
            
            if(targetAction.equalsIgnoreCase("disable_lync")) {
                // Any target other than disable_lync gets 12003, including values that later match
                // neither action.
                reportID = 12029; 
            }
            else {
                reportID = 12003; 
            }
            
            String poolName = UserHandler.getPoolName(objectGUID);
            if (lcsServer != null) {
                // The configured server is only used when the lookup gave null or -. Example:
                // getPoolName returns - and LcsServer is srv1, so poolName becomes srv1. With no
                // LcsServer, a null or - pool leaves serverName null.
                poolName = (poolName == null || poolName.equals("-")) ? lcsServer : poolName;
            }

            String serverName = null;

            if (poolName != null && !(poolName.equals("-"))) {

                serverName = LCSServerHandler.getLCSServer(poolName);
            }

            if (serverName != null) {
                
                if(targetAction.equalsIgnoreCase("disable_lync")) {
                    executionStatusMsg = DeleteUtil.disableLync( objectGUID,  serverName,  domainName,  executedBy,  rb);
                    blockAuditProps.put("admp.popup.common.header.action_Name","admp.admin.custom_settgs.del_policy.disable_lync_user");
                    
                    // Success is an exact match against the localized success text, so any other
                    // returned message leaves executionStatus unchanged and is kept as the status
                    // message.
                    if ( executionStatusMsg.equals(rb.getString("admp.admin.custom_settgs.del_policy.disable_lync_user_success"))) {
                        executionStatus = 2;
                    }
                    sIMFLogger.log(Level.INFO, "Disable Skype(Lync) User - Status Message: {0}",executionStatusMsg);
                }
                else if (Boolean.valueOf(targetAction.equalsIgnoreCase("delete_lync"))) {
                    executionStatusMsg = DeleteUtil.deleteLync( objectGUID,  serverName,  domainName,  executedBy,  rb);
                    blockAuditProps.put("admp.popup.common.header.action_Name","admp.admin.custom_settgs.del_policy.delete_lync_user");
                    
                    if ( executionStatusMsg.equals(rb.getString("admp.admin.custom_settgs.del_policy.delete_lync_user_success"))) {
                        executionStatus = 2;
                    }
                    sIMFLogger.log(Level.INFO, "Delete Skype(Lync) User - Status Message: {0}",executionStatusMsg);
                }
            }
            else {
                executionStatusMsg = "admp.mgmt.user_mgmt.cre_template.text_no_lync_servers_found";
            }
        }
        catch(LocalizedException ex) {

            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            // A LocalizedException passes its own message through; any other exception gets the
            // generic operation-failed key.
            executionStatusMsg = ex.getMessage();
        }
        catch(Exception ex) {

            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        
        windUp(status);
    }
}
