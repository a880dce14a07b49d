/*
 * Deletes a user's Terminal Services profile folder as an orchestration step, falling back to the
 * .V2 folder when the base folder is not removed. execute sets reportID, runs init, reads
 * tsProfilePath from the TerminalService entry of actionProps and, on success, calls
 * DeleteUtil.clearADTSAttribute. Results go into the inherited status, message and audit fields
 * before windUp runs on every path.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMDeleteUserTSProfileHandler extends ADMPIMBlockAction {

    @Override
    public void execute(HashMap testdata, Properties statusProps) {
        try {
            reportID = ReportsUtil.DELETE_USER_TS_PROFILE;
            init(testdata, statusProps, this.getClass().getName());
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
            // A missing TerminalService entry is thrown as a LocalizedException, whose text
            // becomes executionStatusMsg.
            if (actionProps.get("TerminalService") == null) {
                throw new LocalizedException(rb.getString("admp.mgmt.common.statmsg.folder_not_exist_access_denied"));
            }
            Properties profileProp = (Properties) actionProps.get("TerminalService");
            String folderPath = (String) profileProp.get("tsProfilePath");
            // auditProp is a Properties, which rejects null values, so a null tsProfilePath throws
            // a NullPointerException at the put below and execute reports the generic exception
            // message.
            Properties auditProp = new Properties();
            auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.text.delete_ts_profile_from"));
            auditProp.put("ATTRIB_VALUE", folderPath);
            auditAttributesList.add(auditProp);
            if (folderPath != null) {
                StringBuffer removeMsg = new StringBuffer();
                // Both attempts share removeMsg, so the text from a failed base attempt stays in
                // front of the .V2 result.
                boolean isFolderDeleted = DeleteUtil.removeFolder(folderPath, "Terminal Profile", domainName, executedBy, rb, removeMsg);
                if (!isFolderDeleted) {
                    isFolderDeleted = DeleteUtil.removeFolder(folderPath.concat(".V2"), "Terminal Vista profile", domainName, executedBy, rb, removeMsg);
                }
                if (isFolderDeleted) {
                    // Passes sAMAccountName in the position where the profile handler passes sid.
                    DeleteUtil.clearADTSAttribute(domainName, executedBy, sAMAccountName, dn, null, false, true, null, removeMsg, rb);
                    executionStatus = 2;
                    // removeMsg is a second format argument and appears only if the resource
                    // pattern has a {1} placeholder, because MessageFormat ignores extra
                    // arguments.
                    executionStatusMsg = MessageFormat.format(rb.getString("usermanagement.message.successfully_deleted_the"), "Terminal Profile", removeMsg.toString());
                } else {
                    executionStatusMsg = MessageFormat.format(rb.getString("usermanagement.message.unable_deleted_the"), "Terminal Profile", removeMsg.toString());
                }
                sIMFLogger.log(Level.INFO, "Delete Roaming Terminal Service Profiles - Remove Message: ", removeMsg);
            } else {
                executionStatusMsg = "admp.mgmt.common.statmsg.folder_not_exist_access_denied";
            }
        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        windUp(statusProps);
    }
}
