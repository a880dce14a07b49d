/*
 * Runs one orchestration step that either deletes or moves a user's home folder, picked by the
 * "delete_move_home_folder" action property. The folder path comes from the homeDirectory entry of
 * the "Profile" properties. A delete removes the folder through DeleteUtil and, once that
 * succeeds, clears the home folder attributes in AD. A move hands the path and target to
 * DeleteUtil.moveFolder and decides success from the message it returns. Each branch adds audit
 * attribute rows and sets executionStatus and executionStatusMsg, which are in place when
 * windUp(status) runs at the end.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class IMDeleteMoveHomeFolderHandler extends ADMPIMBlockAction {
    public void execute(HashMap input,Properties status) {
        try {
            reportID = ReportsUtil.PROFILE_USER_MGMT_REPORT_ID;
            init(input, status, this.getClass().getName());

        	// A missing Profile entry throws here, so the LocalizedException catch below puts that
        	// exception's message into executionStatusMsg.
        	if(actionProps.get("Profile") == null) {
                throw new LocalizedException(rb.getString("admp.mgmt.common.statmsg.folder_not_exist_access_denied"));
        	} else {
        		Properties profileProp = (Properties) actionProps.get("Profile");
                // targetAction is matched without regard to case; a value other than the two
                // handled ones skips both branches, and no status, message or audit row is set for
                // it.
                String targetAction = (String) actionProps.get("delete_move_home_folder");
                String folderPath = (String) profileProp.get("homeDirectory");
                if(folderPath != null) {
                    if(targetAction.equalsIgnoreCase("delete_home_folder")) {
                        blockAuditProps.put("admp.popup.common.header.action_Name", "admp.admin.custom_settgs.del_policy.delete_remote_home_folders");
                        StringBuffer removeMsg = new StringBuffer();
                        // removeFolder writes its explanation into removeMsg and returns whether
                        // the folder was removed; the same buffer is reused for the status text.
                        boolean isFolderDeleted = DeleteUtil.removeFolder(folderPath, "homeFolder", domainName, executedBy, rb, removeMsg);
                		if(isFolderDeleted) {
                            // The space keeps the removal text apart from anything written into
                            // the same buffer during the clearADAttribute call.
                            removeMsg.append(" ");
                            /** Clear the home folder attributes in AD **/
                            DeleteUtil.clearADAttribute(domainName, executedBy, sid, dn, new ArrayList(), true, false, null, removeMsg, rb);
                            // Success is recorded only after the attribute clear returns; if it
                            // throws, control goes to the catch blocks and executionStatus is left
                            // unchanged.
                            this.executionStatus = 2;
                            this.executionStatusMsg = removeMsg.toString();
                        } else {
                            String removeMessage = removeMsg.toString();
                            // A blank or whitespace-only message means removeFolder gave no
                            // reason, so the no-home-folder key is used in its place.
                            if(removeMessage.trim().equals("")) {
                                this.executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_user_does_not_have_homefolder");
                            } else {
                                this.executionStatusMsg = removeMessage;
                            }
                        }
                		sIMFLogger.log(Level.INFO, "Delete Remote Home Folders - Remove Message: ", removeMsg);
                		
            			// The audit row holding the source path is added whether or not the delete
            			// succeeded.
            			Properties auditProp = new Properties();
            			auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.text.delete_homefolder_from"));
            			auditProp.put("ATTRIB_VALUE", folderPath);
                        auditAttributesList.add(auditProp);
                    } else if(targetAction.equalsIgnoreCase("move_home_folder")) {
                        String moveTo = (String) actionProps.get("move_home_folder_location");
                        // The table carries the object GUID, the account name under the Integer
                        // key 1006, and a batch name made distinct by appending the current time
                        // in milliseconds.
                        Hashtable result = new Hashtable();
                        result.put("OBJECT_GUID", this.objectGUID);
                        result.put(new Integer(1006), this.sAMAccountName);
                        result.put("batchName", "ADMP_EXPORT_" + System.currentTimeMillis());
                        this.executionStatusMsg = DeleteUtil.moveFolder(result, folderPath, moveTo, "homeFolder", domainName, executedBy, rb, this.dn, this.sid, true);
                        
                        blockAuditProps.put("admp.popup.common.header.action_Name", "admp.admin.custom_settgs.del_policy.move_remote_home_folders");
                        blockAuditProps.put("admp.auto.mgmt_profile.orchestration_template.folder_path", moveTo);
                        String successMsg = "admp.mgmt.user_mgmt.move_homefolders.statmsg.successfully_moved_homefolder";
                        // The returned message counts as success if it contains the success text
                        // either localized through rb or as the raw key, so both forms are
                        // accepted.
                        if(this.executionStatusMsg.contains(rb.getString(successMsg)) || this.executionStatusMsg.contains(successMsg)){
                            this.executionStatus = 2;
                        }
                        sIMFLogger.log(Level.INFO, "Move Remote Home Folders - Move Message: ", this.executionStatusMsg);
                        
                        // Two audit rows are added, source path then destination path, whatever
                        // the outcome of the move.
                        Properties moveFromProp = new Properties();
                        moveFromProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.source_home_folder_path"));
                        moveFromProp.put("ATTRIB_VALUE", folderPath);
                        auditAttributesList.add(moveFromProp);
                        Properties moveToProp = new Properties();
                        moveToProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.destination_home_folder_path"));
                        moveToProp.put("ATTRIB_VALUE", moveTo);
                        auditAttributesList.add(moveToProp);
                    }
                } else {
                	// With no homeDirectory the message key is set but executionStatus is not
                	// touched; the audit row shows the no-home-folder text under a label chosen by
                	// the action, and gets no label for any other action.
                	this.executionStatusMsg = "admp.mgmt.common.statmsg.folder_not_exist_access_denied";
                	Properties auditProp = new Properties();
                	if(targetAction.equalsIgnoreCase("delete_home_folder")) {
                		auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.text.delete_homefolder_from"));
                	} else if(targetAction.equalsIgnoreCase("move_home_folder")) {
                		auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.source_home_folder_path"));
                	}
                	auditProp.put("ATTRIB_VALUE", rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.no_home_folder"));
                	auditAttributesList.add(auditProp);
                }
        	}
        } catch (LocalizedException ex) {
        	ex.printStackTrace();
        	sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
        	ex.printStackTrace();
        	sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            // Any failure that is not a LocalizedException is reported with a generic message key
            // rather than its own text.
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        // windUp is reached after the normal path and after either catch, so status is always
        // wound up.
        windUp(status);
    }
}
