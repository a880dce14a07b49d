/*
 * Deletes the account named by googleObjectID through GappsMgmtUtil as a workflow action. A
 * GSuite_ERR entry in actionProps aborts with that key's localized text. Otherwise the domain id
 * is resolved from the object id and the delete is attempted, with success setting status 2 and
 * the deleted message. windUp runs whether or not the delete happened.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.GappsMgmtUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMDeleteGsuiteUserHandler extends ADMPIMBlockAction {

    @Override
    public void execute(HashMap params, Properties status) {
        try 
        {
            // Assigned before init, so the report id is in place even if init throws and control
            // goes straight to a catch and then windUp.
            this.reportID = ReportsUtil.GSUITE_DELETE_ACCOUNT;
            init(params, status, this.getClass().getName());
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
            
            if (actionProps.get("GSuite_ERR") != null) {
                throw new LocalizedException(rb.getString((String)actionProps.get("GSuite_ERR")));
            }
            
            String googleObjectID = (String) actionProps.get("googleObjectID");
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
            blockAuditProps.put("admp.reports.o365.object_id", googleObjectID);

            // A null or empty googleObjectID skips the delete and goes on to windUp.
            if(googleObjectID != null && !googleObjectID.isEmpty()) {
                
                Long gappDomainId = GAppsUtil.getGappsDomainId(googleObjectID);
                if(gappDomainId!=null)
                {
                    boolean deleteUserSuccess = GappsMgmtUtil.deleteUser(gappDomainId, executedBy, googleObjectID);
                    if(deleteUserSuccess)
                    {
                        executionStatusMsg = "admp.mgmt.user_mgmt.delete_google_apps.statmsg_deleted_user";
                        executionStatus = 2;
                    } 
                    else 
                    {
                        executionStatusMsg = "admp.mgmt.user_mgmt.delete_google_apps.statmsg_unable_to_delete_user";
                    }
                }
                else
                {
                    // With no domain id only a log entry is written; no delete is attempted and no
                    // status message is set here.
                    logger.log(Level.INFO, "gappDomainId: NULL value returned for the selected Google Workspace user, Please refresh the google workspace users report.");
                }   
            }
        }
        catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            // The exception's own message becomes the status text, while other exceptions get the
            // generic operation-failed key.
            executionStatusMsg = ex.getMessage();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        windUp(status);

    }
    
}
