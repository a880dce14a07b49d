/*
 * Moves a directory object into a target OU as one orchestration block, then records the result
 * for audit. The target OU is stored as a GUID in actionProps and resolved to a DN. If that lookup
 * fails, an OU sync is run for the domain and the lookup is tried once more. On success, the
 * object's new DN is handed to later blocks through input's "sharedProps" and saved with
 * UserHandler.updateDN. windUp runs last on every path, including after exceptions.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMMoveUserHandler extends ADMPIMBlockAction {
    public void execute(HashMap input, Properties status) {
        try {
            init(input, status, getClass().getName());
            // objectType 2 selects the group move report, and every other value selects the user
            // move report.
            if (objectType == 2) {
                reportID = ReportsUtil.MOVE_GROUP_MGMT_REPORT_ID;
            } 
            else {
                reportID = ReportsUtil.MOVE_USER_MGMT_REPORT_ID;
            }
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
            String moveUserTo = OUUtil.getOUDNFromGUID((String) actionProps.get("move_users_to_ou"));
            // A null DN means the GUID can't be resolved yet, so OU data is synced and the lookup
            // repeated. If the second lookup is also null, that null is passed on to moveUser.
            if (moveUserTo == null) {
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, "OU_REPORTS", StrUtil.getList(ADSyncConstants.OU_SYNC_ATTR));
                moveUserTo = OUUtil.getOUDNFromGUID((String) actionProps.get("move_users_to_ou"));
            }
            executionStatusMsg = DeleteUtil.moveUser(domainName, executedBy, rb, dn, moveUserTo);
            blockAuditProps.put("admp.common.attrib_disp_name.container_name", moveUserTo);
            // Success is detected by matching the localized success text exactly, so any other
            // message leaves executionStatus unchanged.
            if(executionStatusMsg.equals(rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.successfully_moved_the_user"))){
                executionStatus = 2;
                
                executionStatusMsg = rb.getString("admp.auto.orches.move_object_success");
                Properties sharedProps = new Properties();
                // Keeps the object's own RDN and appends the target OU, and the split ignores
                // commas escaped with a backslash. For example, "CN=Doe\, J,OU=Old,DC=x" moved to
                // "OU=New,DC=x" becomes "CN=Doe\, J,OU=New,DC=x".
                sharedProps.put("dn", dn.split("(?<!\\\\),")[0] + "," + moveUserTo);
                input.put("sharedProps", sharedProps);
                UserHandler.updateDN(objectGUID, (String) sharedProps.get("dn"));
            }
            sIMFLogger.log(Level.INFO, "Move User - Status Message: {0}", executionStatusMsg);
            // The move-from and move-to audit attributes are added whether or not the move
            // succeeded.
            Properties moveFromProp = new Properties();
            moveFromProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.common.text.move_from"));
            moveFromProp.put("ATTRIB_VALUE", DirectoryObjectUtil.getOUNameFromDN(dn));
            auditAttributesList.add(moveFromProp);
            Properties moveToProp = new Properties();
            moveToProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.common.text.move_to"));
            moveToProp.put("ATTRIB_VALUE", moveUserTo);
            auditAttributesList.add(moveToProp);
                    } 
        catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        windUp(status);
    }
}
