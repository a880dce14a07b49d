/*
 * Runs one orchestration step that either deletes a user's roaming profile folder or moves it to a
 * new share, chosen per run by the test data. execute calls init from ADMPIMBlockAction, reads the
 * profile Properties from the inherited actionProps, sets reportID and dispatches to movePath or
 * deletePath. Both methods report only through inherited fields: executionStatusMsg,
 * executionStatus (set to 2 only on success), auditAttributesList and blockAuditProps.
 * windUp(statusProps) runs after every path, including failures, so those fields must be filled
 * before it is called.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMDeleteUserProfileHandler extends ADMPIMBlockAction {

    /**
     * Every exception ends here as executionStatusMsg, including a NullPointerException from a
     * missing move_folder_location. A LocalizedException keeps its own message, while any other
     * exception gets a fixed resource key, and windUp still runs afterwards.
     */
    @Override
    public void execute(HashMap testdata, Properties statusProps) {
        try {
            init(testdata, statusProps, this.getClass().getName());
            // Recorded before the profile check, so the block audit names the account even when
            // the step fails.
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);

            // A user without a Profile entry fails at once with the folder-not-found text, which
            // the first catch copies into executionStatusMsg.
            if (actionProps.get("Profile") == null) {
                throw new LocalizedException(rb.getString("admp.mgmt.common.statmsg.folder_not_exist_access_denied"));
            } else {
                Properties profileProp = (Properties) actionProps.get("Profile");
                String folderPath = (String) profileProp.get("profilePath");
                // Moving happens only when delete_move_profile_path equals move_profile_path. A
                // missing key or any other non-null value falls through to deletion.
                if (testdata.containsKey("delete_move_profile_path") && testdata.get("delete_move_profile_path").equals("move_profile_path")) {
                    reportID = ReportsUtil.MOVE_USER_PROFILE;
                    String profilePathValue = (String) testdata.get("move_folder_location");
                    // The argument order is target then source: move_folder_location is the
                    // destination share and folderPath is the current profile.
                    movePath(profilePathValue, folderPath);
                } else {
                    reportID = ReportsUtil.DELETE_USER_PROFILE;
                    deletePath(folderPath);
                }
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

    /**
     * Deletes the profile folder and its first removable suffixed variant, then calls
     * clearADAttribute only when the base folder went away. A null folderPath stores the raw
     * resource key, not text from rb, and DeleteUtil is never called.
     */
    public void deletePath(String folderPath) {
        if (folderPath != null) {
            Properties auditProp = new Properties();
            // The audit entry is added before any deletion, so a failed run is still recorded with
            // the path it tried.
            auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.text.delete_profile_from"));
            auditProp.put("ATTRIB_VALUE", folderPath);
            auditAttributesList.add(auditProp);
            StringBuffer removeMsg = new StringBuffer();
            // Each removeFolder call writes its outcome into its own buffer, so
            // constructProfileFolderMessage can combine the four results in a fixed order.
            StringBuffer profile = new StringBuffer("");
            StringBuffer vistaProfile = new StringBuffer("");
            StringBuffer v5profile = new StringBuffer("");
            StringBuffer v6profile = new StringBuffer("");
            boolean isFolderDeleted = DeleteUtil.removeFolder(folderPath, "profile", domainName, executedBy, rb, profile);
            // Variants are tried in the order .V2, .V5, .V6, and the chain stops at the first one
            // removed. For example, if .V2 fails but .V5 succeeds, .V6 is never attempted and
            // v6profile stays empty.
            boolean isVistaFolderDeleted = DeleteUtil.removeFolder(folderPath.concat(".V2"), "Vista profile", domainName, executedBy, rb, vistaProfile);
            if (!isVistaFolderDeleted) {
                isVistaFolderDeleted = DeleteUtil.removeFolder(folderPath.concat(".V5"), "V5 profile", domainName, executedBy, rb, v5profile);
            }
            if (!isVistaFolderDeleted) {
                isVistaFolderDeleted = DeleteUtil.removeFolder(folderPath.concat(".V6"), "V6 profile", domainName, executedBy, rb, v6profile);
            }
            removeMsg.append(DeleteUtil.constructProfileFolderMessage(profile.toString(), vistaProfile.toString(), v5profile.toString(),v6profile.toString(),rb));
            // Success depends only on the base folder. The variant results change the message but
            // not executionStatus.
            if (isFolderDeleted) {
                // Runs only after the base folder is gone, passing the sid and dn inherited from
                // init together with the combined removeMsg.
                DeleteUtil.clearADAttribute(domainName, executedBy, sid, dn, new ArrayList(), false, true, null, removeMsg, rb);
                executionStatus = 2;
                executionStatusMsg = MessageFormat.format(rb.getString("usermanagement.message.successfully_deleted_the"), "profile");
            } else {
                // On failure the combined per-folder text is shown. When every buffer stayed
                // empty, a fixed no-profile message replaces the empty string.
                executionStatusMsg = removeMsg.toString();
                if (executionStatusMsg.isEmpty()) {
                    executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.delete_user_no_ts_profile");
                }
            }
            sIMFLogger.log(Level.INFO, "Delete Roaming Profiles - Remove Message: ", removeMsg);
        } else {
            executionStatusMsg = "admp.mgmt.common.statmsg.folder_not_exist_access_denied";
        }
    }

    /**
     * Moves the profile folder (and its .V2/.V5/.V6 variants) to the new path and updates profilePath.
     */
    public void movePath(String moveTo, String moveFrom) {

        // Moves moveFrom into the moveTo directory, keeping its last path segment, then points
        // profilePath at the new location and deletes the source. Only UNC sources, which start
        // with two backslashes, are moved; an empty or null source and any other source get the
        // no-profile-path message. A null moveTo throws at endsWith and is handled by the generic
        // catch in execute.
        if (moveFrom != null) {
            String moveTos = moveTo;
            String destinationPath = new String();
            boolean isMoveSuccess = false;
            boolean v2Exists = false;
            // Adds a trailing backslash so exactly one separator sits before the folder name.
            if (!(moveTo.endsWith("\\"))) {
                moveTos = moveTo.concat("\\");
            }
            destinationPath = moveTos.concat(moveFrom.substring((moveFrom.lastIndexOf('\\')) + 1));

            String validPathMsg = "";
            if (!(moveFrom.equals("")) && moveFrom.length() != 0) {
                // Any non-empty text from MgmtUtil.checkForValidPath becomes the message and stops
                // the move before any folder is touched.
                validPathMsg = MgmtUtil.checkForValidPath(moveFrom, destinationPath, rb);
                if(!validPathMsg.equals("")) {
                    executionStatusMsg = validPathMsg;
                    return;
                }
            }

            if (!(moveFrom.equals("")) && moveFrom.length() != 0) {
                // Non-UNC sources are rejected with the same message as a missing profile path.
                if (moveFrom.startsWith("\\\\")) {

                    try {
                        //Profile Path Exist 
                        logger.log(Level.INFO, "Profile Path Exist");
                        // If the base-folder move fails, nothing else is moved, updated or deleted.
                        isMoveSuccess = ADHandlerForMgmt.moveFolder(domainName, executedBy, moveFrom, destinationPath);
                        // A false return throws nothing, so none of the destinationPath cleanup in
                        // the catch blocks below runs.
                        if (!isMoveSuccess) {
                            executionStatusMsg = rb.getString("admp.mgmt.common.statmsg.folder_not_exist_access_denied");
                            return;
                        }
                        String currentSourcePath = "";
                        currentSourcePath = moveFrom;
                        // The variant folders are probed on the source through java.io.File after
                        // the base move. These checks therefore depend on this process being able
                        // to see the UNC share.
                        File v2Folder = new File(currentSourcePath.concat(".V2"));
                        File v5Folder = new File(currentSourcePath.concat(".V5"));
                        File v6Folder = new File(currentSourcePath.concat(".V6"));
                        // Each existing variant moves to destinationPath plus the same suffix, and
                        // the result of its moveFolder call is ignored. v2Exists becomes true when
                        // any of .V2, .V5 or .V6 is found, not only .V2.
                        if (v2Folder.exists() && v2Folder.isDirectory()) {
                            //V2 Profile
                            logger.log(Level.INFO, "V2 Profile Path Exist");
                            String currentDestinationPath = destinationPath.concat(".V2");
                            v2Exists = true;
                            ADHandlerForMgmt.moveFolder(domainName, executedBy, currentSourcePath.concat(".V2"), currentDestinationPath);
                        }
                        if (v5Folder.exists() && v5Folder.isDirectory()) {
                            //V5 Profile
                            logger.log(Level.INFO, "V5 Profile Path Exist");
                            String currentDestinationPath = destinationPath.concat(".V5");
                            v2Exists = true;
                            ADHandlerForMgmt.moveFolder(domainName, executedBy, currentSourcePath.concat(".V5"), currentDestinationPath);
                        }
                        if(v6Folder.exists() && v6Folder.isDirectory()) {
                            //V6 Profile
                            logger.log(Level.INFO, "V6 Profile Path Exist");
                            String currentDestinationPath = destinationPath.concat(".V6");
                            v2Exists = true;
                            ADHandlerForMgmt.moveFolder(domainName, executedBy, currentSourcePath.concat(".V6"), currentDestinationPath);
                        }
                        // setAttributeList carries the single profilePath change, and
                        // attributeList names the attributes requested back from modifyUser.
                        ArrayList setAttributeList = new ArrayList();
                        Properties p;
                        ArrayList attributeList = new ArrayList();
                        attributeList.add("sAMAccountName");
                        attributeList.add("objectGUID");
                        attributeList.add("distinguishedName");

                        p = new Properties();
                        // An empty moveTo also adds DW_CONTROL_CODE 1 alongside the empty value.
                        if (moveTo.equals("")) {
                            p.put("DW_CONTROL_CODE", new Long(1));
                        }
                        // profilePath is set to the full destinationPath that includes the folder
                        // name, unless the target is empty.
                        p.put("ATTRIB_VALUE", moveTo.equals("") ? moveTo : destinationPath);
                        p.put("ATTRIB_VALUE_COUNT", new Long(1));
                        p.put("DATA_HANDLER_TYPE", new Long(3L));
                        p.put("ATTRIB_LDAP_NAME", "profilePath");
                        setAttributeList.add(p);
                        try {
                            if (setAttributeList.size() != 0) {
                                // The change list goes in the fifth argument and an empty list in
                                // the sixth. On success the status becomes 2 and the audit records
                                // both move_to and move_from.
                                ADHandlerForMgmt.modifyUser(domainName, executedBy, sid, dn, setAttributeList, new ArrayList(), attributeList, null);
                                executionStatusMsg = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
                                executionStatus = 2;
                                blockAuditProps.put("admp.mgmt.common.text.move_to", moveTo);
                                Properties auditProp = new Properties();
                                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.common.text.move_to"));
                                auditProp.put("ATTRIB_VALUE", moveTo);
                                auditAttributesList.add(auditProp);
                                auditProp = new Properties();
                                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.common.text.move_from"));
                                auditProp.put("ATTRIB_VALUE", moveFrom);
                                auditAttributesList.add(auditProp);
                            } else {
                                executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error_occured");
                            }
                            // The source is deleted only after modifyUser returns. If that
                            // deletion fails, the unable-delete text is appended to the success
                            // message and executionStatus stays 2.
                            boolean profileDeleteStatus = DeleteUtil.deleteFolder(moveFrom, domainName, loginId);
                            if (!profileDeleteStatus) {
                                executionStatusMsg = executionStatusMsg + rb.getString("admp.mgmt.user_mgmt.move_profilepath.statmsg.unable_delete");
                            }
                        } catch (LocalizedException le) {
                            // modifyUser threw, so profilePath still names the source, and the
                            // folder at destinationPath is deleted. When v2Exists is true it is
                            // deleted once unconditionally, and then again below only if it still
                            // exists as a directory.
                            try {
                                executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), le.getMessage(rb));
                                if (v2Exists) {
                                    DeleteUtil.deleteFolder(destinationPath, domainName, executedBy);
                                }
                                File folderPath = new File(destinationPath);
                                if (folderPath.exists() && folderPath.isDirectory()) {
                                    logger.log(Level.INFO, "Starts deleting previous homeFolder/profile after moved to new location, directoryPath: " + destinationPath);
                                    DeleteUtil.deleteFolder(destinationPath, domainName, executedBy);
                                }
                            } catch (LocalizedException loce) {
                                executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), le.getMessage(rb));
                            } catch (Exception e) {
                                executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
                            }
                        } catch (Exception e) {
                            executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
                        }
                    } catch (LocalizedException le) {
                        // Reached when a moveFolder call throws a LocalizedException. Any folder
                        // already at destinationPath is removed, and profilePath is left
                        // unchanged.
                        executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), le.getMessage());
                        try {
                            File folderPath = new File(destinationPath);
                            if (folderPath.exists() && folderPath.isDirectory()) {
                                logger.log(Level.INFO, "Starts deleting previous homeFolder/profile after moved to new location, directoryPath: " + destinationPath);
                                DeleteUtil.deleteFolder(destinationPath, domainName, executedBy);
                            }
                        } catch (Exception e) {
                            executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
                        }
                    } catch (Exception e) {
                        // Any other exception sets the failure message without touching
                        // destinationPath.
                        executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
                    }
                } else {
                    //Unable to move users
                    executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_user_does_not_have_profile_path");
                }
            } else {
                //Unable to move users
                executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_user_does_not_have_profile_path");
            }
        } else {
            //Unable to move users
            executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_user_does_not_have_profile_path");
        }
    }

}
