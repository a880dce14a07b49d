package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Steps of removing or disabling directory objects and their resources: OUs, home and profile
 * folders on file servers and the attributes that point at them, the user's location, mailboxes,
 * Lync accounts, Microsoft 365 accounts and mailboxes, and the local files an export leaves
 * behind.
 */
public class DeleteUtil {

    private static Logger logger = Logger.getLogger(DeleteUtil.class.getName());

    /**
     * Removes the folder (local or UNC path) through the domain's file access. A failure is
     * thrown as a LocalizedException carrying the directory's error.
     */
    public static boolean deleteFolder(String folderPath, String domainName, Long loginId) throws LocalizedException {
        // A LocalizedException is rethrown unchanged so the caller can render it in its own
        // bundle. Other exceptions are wrapped, using toString when they carry no message.
        try {
            ADHandlerForMgmt.removeFolder(domainName, loginId, folderPath);
            return true;
        } catch (LocalizedException le) {
            throw le;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not delete the folder " + folderPath, e);
            throw new LocalizedException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Removes a user's folder and writes the outcome into message: the success text for the
     * folder's label, or the error. Returns whether the folder was removed.
     */
    public static boolean removeFolder(String folderPath, String folderLabel, String domainName, Long loginId, AdventNetResourceBundle rb, StringBuffer message) {
        try {
            deleteFolder(folderPath, domainName, loginId);
            // The success and failure texts take the label as {0}. On success {1} is empty.
            message.append(MessageFormat.format(rb.getString("usermanagement.message.successfully_deleted_the"), folderLabel, ""));
            return true;
        } catch (LocalizedException le) {
            logger.log(Level.INFO, "The " + folderLabel + " folder " + folderPath + " was not deleted: " + le.getMessage(rb));
            message.append(MessageFormat.format(rb.getString("usermanagement.message.unable_deleted_the"), folderLabel, le.getMessage(rb)));
            return false;
        }
    }

    /**
     * One message for a profile and its versioned (.V2, .V5, .V6) copies: the parts that have
     * text, in that order, separated by a space.
     */
    public static String constructProfileFolderMessage(String profileMsg, String vistaProfileMsg, String v5ProfileMsg, String v6ProfileMsg, AdventNetResourceBundle rb) {
        StringBuilder message = new StringBuilder();
        // The order is fixed: profile, then .V2, .V5, .V6. Null and blank parts are skipped.
        // Example: ("Deleted A.", null, "  ", "Deleted B.") gives "Deleted A. Deleted B.", and all
        // parts empty gives "".
        for (String part : new String[]{profileMsg, vistaProfileMsg, v5ProfileMsg, v6ProfileMsg}) {
            if (part != null && !part.trim().isEmpty()) {
                if (message.length() > 0) {
                    message.append(' ');
                }
                message.append(part.trim());
            }
        }
        return message.toString();
    }

    /**
     * Deletes local files, given as File objects or paths; files already gone are skipped.
     */
    public static void deleteFile(ArrayList files) {
        // A null list does nothing. Null entries are skipped, and other non-File entries are read
        // as paths.
        if (files == null) {
            return;
        }
        for (Object entry : files) {
            if (entry == null) {
                continue;
            }
            File file = entry instanceof File ? (File) entry : new File(entry.toString());
            // Files already gone are not logged. A failed delete is only logged, so the remaining
            // files are still tried.
            if (file.exists() && !file.delete()) {
                logger.log(Level.WARNING, "Could not delete the file " + file.getPath());
            }
        }
    }

    /**
     * The Exchange server that holds the mailbox database (homeMDB) in the domain.
     */
    /**
     * Deletes the user from the directory and marks it deleted in the product's data. Returns the
     * success text; a failure is thrown with the directory's error.
     */
    public static StringBuffer deleteUser(String domainName, Long loginId, String dn, String guid, Hashtable result, AdventNetResourceBundle rb, Long objectId) throws Exception {
        // The directory delete runs first, so when it throws, the product's data is left
        // unchanged. Only the directory call gets the escaped DN.
        ADHandlerForMgmt.deleteUser(domainName, loginId, CommonUtil.escapeDN(dn));
        UserHandler.deleteUser(domainName, loginId, dn);
        ArrayList<String> guidList = new ArrayList<String>();
        // The product stores GUIDs in braces: "abc" becomes "{abc}", and a value already starting
        // with "{" is kept.
        guidList.add(guid.startsWith("{") ? guid : "{" + guid + "}");
        UserHandler.updateIsDeletedFlag(guidList);
        logger.log(Level.INFO, "Deleted the user " + dn + " of " + domainName);
        return new StringBuffer(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user"));
    }

    /**
     * As deleteUser; policyStatusMap and policyMsg receive the outcome of the policy steps run
     * with the deletion (none besides the deletion itself, so they are left empty).
     */
    public static StringBuffer deleteUser(String domainName, Long loginId, String dn, String guid, Hashtable result, AdventNetResourceBundle rb, HashMap policyStatusMap, StringBuffer policyMsg, Long objectId) throws Exception {
        return deleteUser(domainName, loginId, dn, guid, result, rb, objectId);
    }

    /**
     * Runs the steps of the domain's disable policy on a disabled user: the password of the
     * policy is set (and kept in audit_info under "password"), then the user is moved to the
     * policy's container. Each step's outcome goes to policyStatusMap (step name to the success
     * text or the error), all of them together under "auditMessage"; the same text is returned.
     */
    public static String executeDisablePolicyTasks(String domainName, Long loginId, String guid, String dn, String sid, Hashtable result, AdventNetResourceBundle rb, HashMap policyStatusMap, Long objectId, Hashtable audit_info) {
        // With no policy, nothing runs, policyStatusMap is left unchanged, and "" is returned.
        HashMap<String, String> policyMap = DeprovisionUtil.getDisablePolicyMap(domainName);
        if (policyMap == null || policyMap.isEmpty()) {
            return "";
        }
        String success = rb.getString("admp.common.text.success");
        // The password is keyed by the task's name as read from the database. If that row is
        // missing the key is null, get returns null, and the step is skipped. "-1" also means no
        // password is set.
        String password = policyMap.get(getDeprovisionTaskName(Long.valueOf(DeprovisionUtil.PASSWORD_TASK_ID)));
        if (password != null && !password.isEmpty() && !password.equals("-1")) {
            String status = success;
            try {
                // audit_info gets the password only after setPassword succeeds.
                ADHandlerForMgmt.setPassword(domainName, loginId, sid, dn, password);
                if (audit_info != null) {
                    audit_info.put("password", password);
                }
            } catch (LocalizedException le) {
                // A failed password step is recorded but does not stop the move step.
                status = rb.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.error_changing_password") + le.getMessage(rb);
            } catch (Exception e) {
                status = rb.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.error_changing_password") + e.getMessage();
            }
            policyStatusMap.put(rb.getString("admp.mgmt.user_mgmt.mgmtname.reset_pwd"), status);
        }
        String moveUsersTo = policyMap.get("move_users_to_ou");
        if (Boolean.valueOf(policyMap.get("move_users")) && moveUsersTo != null && !moveUsersTo.isEmpty() && !moveUsersTo.equals("-1")) {
            String moveMessage = moveUser(domainName, loginId, rb, dn, moveUsersTo);
            // Success is recognised by comparing against the same localized text moveUser returns.
            // Both places must use the same key.
            boolean isMoved = moveMessage.equals(rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.successfully_moved_the_user"));
            policyStatusMap.put(rb.getString("admp.admin.custom_settgs.del_policy.text_move_users_to_container"), isMoved ? success : moveMessage);
        }
        StringBuilder message = new StringBuilder();
        // This takes every entry in policyStatusMap, including ones the caller put in before.
        // "auditMessage" is skipped so a repeated call does not nest the old summary. The order
        // follows HashMap iteration, not step order. Example: " Reset Password: Success. Move to
        // container: Success." with a leading space.
        for (Object step : policyStatusMap.keySet()) {
            if (!"auditMessage".equals(step)) {
                message.append(" ").append(step).append(": ").append(policyStatusMap.get(step)).append(".");
            }
        }
        // With no steps run, auditMessage is not put and "" is returned.
        if (message.length() > 0) {
            policyStatusMap.put("auditMessage", message.toString());
        }
        return message.toString();
    }

    /** The name of a deprovision task, as the policy maps are keyed. */
    private static String getDeprovisionTaskName(Long taskId) {
        // Returns null when no row exists or the read fails; a null key then finds nothing in the
        // policy map.
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMDeprovisionTasks", new Criteria(Column.getColumn("ADSMDeprovisionTasks", "TASK_ID"), taskId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstRow("ADSMDeprovisionTasks").get("TASK_NAME");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read deprovision task " + taskId, e);
        }
        return null;
    }

    /**
     * ExchangeUtil takes homeMDB before the domain.
     */
    public static String getMailServer(String domainName, String homeMDB) {
        return ExchangeUtil.getMailboxServer(homeMDB, domainName);
    }

    /**
     * Moves the user to the container; returns the success text or the directory's error.
     */
    public static String moveUser(String domainName, Long loginId, AdventNetResourceBundle rb, String userDN, String containerDN) {
        try {
            ADHandlerForMgmt.moveObject(domainName, loginId, userDN, containerDN);
            return rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.successfully_moved_the_user");
        } catch (LocalizedException le) {
            logger.log(Level.INFO, "Could not move " + userDN + " to " + containerDN + ": " + le.getMessage(rb));
            return le.getMessage(rb);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not move " + userDN + " to " + containerDN, e);
            return MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
        }
    }

    /**
     * Deletes the OU given in result (8003: DN) from the directory and from the product's data.
     * An OU protected against accidental deletion is deleted only when the domain's OU delete
     * policy says to override the protection; the reply then carries overrideDeletionFlag. The
     * reply's message is the outcome in the login's language.
     */
    public static HashMap<String, String> deleteOU(Hashtable result, String domainName, Long loginId) {
        HashMap<String, String> reply = new HashMap<>();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        String dn = (String) result.get(Integer.valueOf(8003));
        try {
            HashMap<String, String> policyMap = DeprovisionUtil.getOUDeletePolicyMap(domainName);
            // A null or "-1" override means the policy is not set: protection is not checked at
            // all and the delete is attempted directly. "true" removes the protection first; any
            // other value leaves a protected OU undeleted.
            String override = policyMap == null ? null : policyMap.get("override_prevent_accidental_deletion_ou");
            boolean isProtected = false;
            if (override != null && !override.equals("-1")) {
                isProtected = ADHandler.getACEsFromDN(domainName, loginId, dn, "preventDeletion", "");
                if (isProtected && Boolean.parseBoolean(override)) {
                    removeDeletionProtection(domainName, loginId, dn);
                    isProtected = false;
                    // The flag is put only when a protection was actually found and removed.
                    reply.put("overrideDeletionFlag", override);
                }
            }
            if (isProtected) {
                reply.put("message", rb.getString("admp.mgmt.contact_mgmt.delete_contacts.delete_preventdeletion_ou"));
                return reply;
            }
            // The directory delete runs first, so the product's data loses the OU only after the
            // directory call succeeds.
            ADHandler.deleteContact(domainName, loginId, dn);
            UserHandler.deleteOU(dn);
            reply.put("message", rb.getString("ous.message.successfully_deleted_ou"));
        } catch (LocalizedException le) {
            logger.log(Level.INFO, "Could not delete the OU " + dn + ": " + le.getMessage(rb));
            reply.put("message", rb.getString("ous.message.unable_deleted_ou") + ". " + le.getMessage(rb));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not delete the OU " + dn, e);
            reply.put("message", rb.getString("ous.message.unable_deleted_ou") + ". " + e.getMessage());
        }
        return reply;
    }

    /**
     * Removes the deny-delete entry for Everyone that protects the object from accidental
     * deletion.
     */
    private static void removeDeletionProtection(String domainName, Long loginId, String dn) throws Exception {
        // An object with no ACL or no "acls" list is left as it is.
        Properties aclProp = ADHandler.getACLsFromDNWithoutLookup(domainName, loginId, dn);
        ArrayList aceList = aclProp == null ? null : (ArrayList) aclProp.get("acls");
        if (aceList == null) {
            return;
        }
        // An entry matches only when it carries every bit of protectionMask. A deny entry holding
        // just some of those bits is left in place.
        long protectionMask = 65600L;
        for (Object aceObj : aceList) {
            Properties ace = (Properties) aceObj;
            if (ace == null || ace.get("accessMask") == null) {
                continue;
            }
            // The mask arrives as a decimal string. A non-numeric value throws
            // NumberFormatException, which ends up in deleteOU's generic catch.
            long accessMask = Long.parseLong((String) ace.get("accessMask"));
            // aceType holds a resource key, not a raw type name, so it is compared with the key.
            // S-1-1-0 is the well-known Everyone SID.
            if ("admp.common.native.permissions.accesstype_deny".equalsIgnoreCase((String) ace.get("aceType"))
                    && "S-1-1-0".equalsIgnoreCase((String) ace.get("sid")) && (accessMask & protectionMask) == protectionMask) {
                ArrayList removeList = new ArrayList();
                // The removal entry is rebuilt with the same mask and appliesTo as the entry
                // found, so that exact entry is taken off. Only the first match is removed, and
                // then the method returns.
                removeList.add(UserMgmtUtil.GetACE(accessMask, "", "deny", (String) ace.get("appliesTo"), "delete"));
                ArrayList everyone = new ArrayList();
                everyone.add("S-1-1-0");
                ADHandler.delegateTemplate(domainName, loginId, removeList, everyone, dn);
                return;
            }
        }
    }

    /**
     * After the folders are deleted, empties the user's home folder (homeDirectory, homeDrive)
     * and/or profile path attributes. attributeList names attributes the update must leave alone;
     * a failure is added to message.
     */
    public static void clearADAttribute(String domainName, Long loginId, String sid, String dn, ArrayList attributeList, boolean isDeleteHomeFolder, boolean isDeleteProfile, NativeListener listener, StringBuffer message, AdventNetResourceBundle rb) {
        ArrayList clearList = new ArrayList();
        if (isDeleteHomeFolder) {
            clearList.add(emptyValue("homeDirectory", true));
            clearList.add(emptyValue("homeDrive", true));
        }
        if (isDeleteProfile) {
            clearList.add(emptyValue("profilePath", true));
        }
        // Nothing requested means no directory call.
        if (clearList.isEmpty()) {
            return;
        }
        try {
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, clearList, new ArrayList(), attributeList, listener);
        } catch (Exception e) {
            String error = e instanceof LocalizedException ? ((LocalizedException) e).getMessage(rb) : e.getMessage();
            logger.log(Level.WARNING, "Could not clear the folder attributes of " + dn + ": " + error);
            // One failure is reported once for each kind requested: twice when both home folder
            // and profile were asked for. The error is not thrown; message is the only report.
            if (isDeleteHomeFolder) {
                message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_clear_homefolder"), error));
            }
            if (isDeleteProfile) {
                message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_clear_profile"), error));
            }
        }
    }

    /**
     * The Remote Desktop Services counterpart of clearADAttribute: empties the terminal service
     * home folder (tsHomeDir, tsHomeDirDrive) and/or profile path of the user.
     */
    public static void clearADTSAttribute(String domainName, Long loginId, String samAccountName, String dn, ArrayList attributeList, boolean isDeleteTSHomeFolder, boolean isDeleteTSProfile, NativeListener listener, StringBuffer message, AdventNetResourceBundle rb) {
        ArrayList clearList = new ArrayList();
        if (isDeleteTSHomeFolder) {
            // Terminal service values go through setTerminalServiceProps, not an LDAP modify, so
            // emptyValue gives them no count or handler type.
            clearList.add(emptyValue("tsHomeDir", false));
            clearList.add(emptyValue("tsHomeDirDrive", false));
        }
        if (isDeleteTSProfile) {
            clearList.add(emptyValue("tsProfilePath", false));
        }
        if (clearList.isEmpty()) {
            return;
        }
        try {
            // The SID is looked up from the DN, not passed in.
            String sid = UserMgmtUtil.getSIDFromDN(domainName, dn);
            ADHandler.setTerminalServiceProps(domainName, loginId, samAccountName, clearList, sid, dn);
        } catch (Exception e) {
            String error = e instanceof LocalizedException ? ((LocalizedException) e).getMessage(rb) : e.getMessage();
            logger.log(Level.WARNING, "Could not clear the terminal service folder attributes of " + dn + ": " + error);
            if (isDeleteTSHomeFolder) {
                message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_clear_homefolder"), error));
            }
            if (isDeleteTSProfile) {
                message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_clear_profile"), error));
            }
        }
    }

    /**
     * Runs one Exchange Online cmdlet for the tenant; returns "" on success or the error key /
     * text. Orchestration runs go through the session queue, so parallel blocks wait for a free
     * Exchange session instead of opening one each.
     */
    private static String runExchOnlineCmdlet(String cmdlet, String tenantId, boolean isOrchestration) {
        // Queued runs wait for a free Exchange session; direct runs do not.
        Hashtable resultData = isOrchestration
                ? O365ExchOnlineCMDExecutor.executeExchOnlineCommandInQueue(cmdlet, tenantId, new String[]{}, null)
                : O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdlet, tenantId, new String[]{}, null);
        // Only Boolean.TRUE counts as an error here; a missing IS_ERROR is taken as success. An
        // empty error is replaced by the generic failure key, so "" stays reserved for success.
        if (Boolean.TRUE.equals(resultData.get("IS_ERROR"))) {
            String error = (String) resultData.get("ERROR_MESSAGE");
            return (error == null || error.isEmpty()) ? "o365.mgmt.common.failure" : error;
        }
        return "";
    }

    /**
     * The Microsoft 365 object id of the user: the given one, or the synced user found through the
     * on-premises GUID (the source anchor) in the tenant.
     */
    private static String resolveO365ObjectId(String o365UserObjectId, String objectGUID, String tenantId) {
        // A blank id is resolved through the on-premises GUID.
        if (o365UserObjectId != null && !o365UserObjectId.trim().isEmpty()) {
            return o365UserObjectId;
        }
        return O365CommandExecutor.getO365ObjectId(tenantId, Boolean.TRUE, objectGUID);
    }

    /**
     * Runs Set-Mailbox with the given switches on the user's Exchange Online mailbox. Returns
     * successKey, the "user object not found" key when the user has no cloud object, or the error.
     */
    private static String setO365Mailbox(String o365UserObjectId, String objectGUID, String tenantId, String switches, String successKey, boolean isOrchestration) {
        String objectId = resolveO365ObjectId(o365UserObjectId, objectGUID, tenantId);
        if (objectId == null || objectId.isEmpty()) {
            return "o365.native.exception.user_object_not_found";
        }
        // Only objectId is escaped. switches goes in as it is, so callers must build it from fixed
        // text and escaped values. -Confirm:$false keeps the cmdlet from waiting on a prompt.
        // Example: "Set-Mailbox -Identity <escaped id> -Type Shared -Confirm:$false;".
        String cmdlet = "Set-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " " + switches + " -Confirm:$false;";
        logger.log(Level.FINE, "Exchange Online cmdlet: " + cmdlet);
        String error = runExchOnlineCmdlet(cmdlet, tenantId, isOrchestration);
        return error.isEmpty() ? successKey : error;
    }

    /**
     * Converts the user's Exchange Online mailbox into a shared mailbox; returns the success key
     * or the error key.
     */
    public static String convertO365MailboxToSharedMailbox(String o365UserObjectId, String objectGUID, String tenantId, boolean isOrchestration) {
        return setO365Mailbox(o365UserObjectId, objectGUID, tenantId, "-Type Shared",
                "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox_success", isOrchestration);
    }

    /**
     * Revokes the user's Microsoft 365 refresh tokens, which signs the user out of every session.
     */
    public static String disconnectO365Sessions(String o365UserObjectId, String objectGUID, String tenantId) {
        String objectId = resolveO365ObjectId(o365UserObjectId, objectGUID, tenantId);
        if (objectId == null || objectId.isEmpty()) {
            return "o365.native.exception.user_object_not_found";
        }
        Hashtable result = O365RestAPIExecutor.disconnectO365Sessions(objectId, tenantId);
        // Here only an explicit FALSE counts as success, so a missing IS_ERROR is a failure. This
        // is the opposite of runExchOnlineCmdlet.
        if (Boolean.FALSE.equals(result.get("IS_ERROR"))) {
            return "admp.admin.custom_settgs.dis_policy.revoke_o365_sessions_success";
        }
        String error = (String) result.get("ERROR_MESSAGE");
        return error == null ? "admp.admin.custom_settgs.dis_policy.rovoke_o365_sessions_failure" : error;
    }

    public static String o365HideFromAddressList(String o365UserObjectId, String objectGUID, String tenantId, boolean isOrchestration) {
        return setO365Mailbox(o365UserObjectId, objectGUID, tenantId, "-HiddenFromAddressListsEnabled $true",
                "admp.admin.custom_settgs.dis_policy.hide_from_mailbox_address_success", isOrchestration);
    }

    public static String o365UnhideFromAddressList(String o365UserObjectId, String objectGUID, String tenantId, boolean isOrchestration) {
        return setO365Mailbox(o365UserObjectId, objectGUID, tenantId, "-HiddenFromAddressListsEnabled $false",
                "admp.admin.custom_settgs.dis_policy.unhide_from_mailbox_address_success", isOrchestration);
    }

    /**
     * Puts the mailbox on litigation hold; a non-empty holdDuration (days or "unlimited") is sent
     * with it.
     */
    public static String enableLitigationHold(String o365UserObjectId, String objectGUID, String holdDuration, String tenantId, boolean isOrchestration) {
        String switches = "-LitigationHoldEnabled $true";
        if (holdDuration != null && !holdDuration.trim().isEmpty()) {
            // The duration is trimmed and escaped, so "30" adds -LitigationHoldDuration with the
            // escaped 30. A blank duration adds no switch.
            switches += " -LitigationHoldDuration " + CommonUtil.getPowerShellEscapedValue(holdDuration.trim());
        }
        return setO365Mailbox(o365UserObjectId, objectGUID, tenantId, switches,
                "admp.admin.custom_settgs.dis_policy.enable_litigation_hold_success", isOrchestration);
    }

    public static String disableLitigationHold(String o365UserObjectId, String objectGUID, String tenantId, boolean isOrchestration) {
        return setO365Mailbox(o365UserObjectId, objectGUID, tenantId, "-LitigationHoldEnabled $false",
                "admp.admin.custom_settgs.dis_policy.disable_litigation_hold_success", isOrchestration);
    }

    /**
     * Deletes the Microsoft 365 account synced from the AD user, in the tenant configured for the
     * domain, and gives the user's licences back to the cached consumption. Returns the localized
     * outcome.
     */
    public static String deleteO365UserAccount(String domainName, Long loginId, String objectGUID, AdventNetResourceBundle rb) throws Exception {
        Properties o365Config = O365MgmtHandler.getO365ConfigData(domainName, loginId);
        String tenant = o365Config == null ? null : o365Config.getProperty("username");
        if (tenant == null) {
            return rb.getString("admp.admin.custom_settgs.del_policy.delete_o365_account_failure");
        }
        String objectId = O365CommandExecutor.getObjectId(domainName, objectGUID, loginId);
        if (objectId == null || objectId.isEmpty()) {
            return rb.getString("admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user");
        }
        // The licences are read before the account is deleted, so the list describes the account
        // being removed.
        ArrayList existingLicenseList = O365MgmtHandlerUtil.getExistingLicensesForUser(objectId);
        String msgValue = M365RestApiExecutor.deleteO365UserAccount(objectId, O365MgmtHandler.getWaadDomainId(tenant));
        // Success is detected by the response containing the localized success text. The licence
        // cache is updated only then.
        if (msgValue != null && msgValue.contains(rb.getString("o365.mgmt.common.success"))) {
            O365InfoCache.getInstance().updateLicenseConsumptionData(existingLicenseList, "remove", tenant);
            return rb.getString("admp.admin.custom_settgs.del_policy.delete_o365_account_success");
        }
        // The raw response is appended, so a null response shows as "null".
        return rb.getString("admp.admin.custom_settgs.del_policy.delete_o365_account_failure") + ": " + msgValue;
    }

    /**
     * Sets the same password on the user's synced Microsoft 365 account, with the must-change flag
     * and password expiry of the AD reset (pwdNeverExpires 1: never expires, 0: expires, -1: left
     * as it is). Returns the text to add to the reset message.
     */
    public static String resetO365UserPwd(String domainName, Long loginId, String guid, String password, boolean changePasswordAtNextLogin, int pwdNeverExpires, AdventNetResourceBundle rb) {
        try {
            Properties o365Config = O365MgmtHandler.getO365ConfigData(domainName, loginId);
            String tenant = o365Config == null ? null : o365Config.getProperty("username");
            // The GUID is passed without braces here. With no tenant configured the lookup is
            // skipped and the user is reported as not found.
            String objectId = tenant == null ? null : O365CommandExecutor.getObjectId(domainName, guid.replace("{", "").replace("}", ""), loginId);
            if (objectId == null || objectId.isEmpty()) {
                return " " + rb.getString("admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user");
            }
            JSONObject passwordProfile = new JSONObject();
            passwordProfile.put("password", password);
            passwordProfile.put("forceChangePasswordNextSignIn", changePasswordAtNextLogin);
            JSONObject update = new JSONObject();
            update.put("passwordProfile", passwordProfile);
            // 1 means the password never expires, 0 clears the policy ("None"), and -1 sends no
            // passwordPolicies, leaving the cloud setting as it is.
            if (pwdNeverExpires != -1) {
                update.put("passwordPolicies", pwdNeverExpires == 1 ? "DisablePasswordExpiration" : "None");
            }
            String response = O365RestAPIExecutor.updateM365User(tenant, objectId, update);
            JSONObject responseObj = null;
            try {
                // A response that is not JSON is logged and then shown raw as the error.
                responseObj = new JSONObject(response);
            } catch (Exception e) {
                logger.log(Level.INFO, "Microsoft 365 password reset failed: " + response);
            }
            // A JSON reply without IS_ERROR counts as success.
            if (responseObj != null && !responseObj.optBoolean("IS_ERROR", false)) {
                return " " + rb.getString("o365.mgmt.common.success");
            }
            // MESSAGE is looked up as a resource key; a missing MESSAGE falls back to the generic
            // failure key. Every return starts with a space because the text is appended to the
            // reset message.
            String error = responseObj == null ? response : responseObj.optString("MESSAGE", "o365.mgmt.common.failure");
            return " " + rb.getString("admp.admin.custom_settgs.del_policy.o365_error") + ": " + rb.getString(error);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not reset the Microsoft 365 password of " + guid, e);
            return " " + rb.getString("admp.admin.custom_settgs.del_policy.o365_error") + ": " + e.getMessage();
        }
    }

    /**
     * Deletes the user's mailbox on the mail server: through the Exchange management shell on
     * Exchange 2007 and later, else the Exchange 2003 way (clearing the mailbox attributes).
     * Returns the resource key of the outcome.
     */
    public static String deleteMailBox(String mailServer, String guid, String dn, String domainName, Long loginId, boolean usePowershell, AdventNetResourceBundle rb) throws Exception {
        // The shell path returns ADHandler's key. The 2003 path returns a fixed key, and any error
        // surfaces as an exception.
        if (usePowershell) {
            Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
            return ADHandler.deleteMailBox(domainName, loginId, guid, exchangeServerDetails, true, dn);
        }
        ADHandler.deleteMailBox2003(domainName, loginId, UserMgmtUtil.getSIDFromDN(domainName, dn), dn);
        return "admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_deleted_2003_mailbox";
    }

    /**
     * Starts a mailbox export request (to exportDetails' filePath) for the mailbox in homeMDB,
     * through the Exchange management shell of the mail server's version (which reports servers
     * that cannot export). Returns "" once the request is queued, else the error.
     */
    public static String exportMailbox(String mailServer, String domainName, String homeMDB, Long loginId, String guid, String dn, Properties exportDetails, boolean usePowershell, AdventNetResourceBundle rb, String module) throws Exception {
        // usePowershell only changes this log line; both kinds of server go through the same
        // export call.
        logger.log(Level.INFO, "Exporting the mailbox of " + dn + " from " + mailServer + (usePowershell ? "" : " (pre-2007 server)"));
        Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
        // Without server details the mailbox is reported as missing.
        if (exchangeServerDetails == null) {
            return rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox");
        }
        // homeMDB travels to the export call inside the server properties.
        exchangeServerDetails.put("homeMDB", homeMDB);
        String message = ADHandler.exportMailbox(domainName, loginId, guid, dn, exchangeServerDetails, exportDetails, module);
        // null from the export means the request was queued and is returned as "".
        return message == null ? "" : message;
    }

    /**
     * Hides the mailbox from the Exchange address lists (msExchHideFromAddressLists). Returns the
     * localized outcome.
     */
    public static String hideFromAddressLists(String mailServer, String guid, String dn, String sid, String exchVersion, String exchRecipientType, String domainName, Long loginId, boolean usePowershell, AdventNetResourceBundle rb) {
        ArrayList setAttributeList = new ArrayList();
        Properties p = new Properties();
        p.put("ATTRIB_LDAP_NAME", "msExchHideFromAddressLists");
        p.put("ATTRIB_VALUE", "TRUE");
        p.put("ATTRIB_VALUE_COUNT", Long.valueOf(1L));
        p.put("DATA_HANDLER_TYPE", Long.valueOf(3L));
        setAttributeList.add(p);
        ArrayList attributeList = new ArrayList();
        attributeList.add("msExchHideFromAddressLists");
        try {
            logger.log(Level.INFO, "Hiding " + dn + " (Exchange " + exchVersion + ", recipient type " + exchRecipientType + ") on " + mailServer + " from the address lists");
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList, null);
            return rb.getString("admp.mgmt.user_mgmt.exch_naming_attribs.statmsg.successfully_hidden_from_address_lists");
        } catch (LocalizedException le) {
            return MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), le.getMessage(rb));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not hide " + dn + " from the address lists", e);
            return MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
        }
    }

    /**
     * Disables (keeps the settings) or deletes (removes the settings of) the user's Skype for
     * Business / Lync account on the server, through the Lync management shell.
     */
    private static String modifyLync(String guid, String serverName, String domainName, Long loginId, String operation, String successKey, AdventNetResourceBundle rb) {
        try {
            String tableName = "ADSMUserGeneralDetails";
            // The GUID is normalised to the braced form: "abc" and "{abc}" both become "{abc}".
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), "{" + guid.replace("{", "").replace("}", "") + "}", QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return rb.getString("admp.mgmt.user_mgmt.common.statmsg.no_user_present");
            }
            Row row = dataObject.getFirstRow(tableName);
            String dn = (String) row.get("DISTINGUISHED_NAME");
            String sipAddress = (String) row.get("LCS_SIP_URI");
            // "-" is the stored placeholder for no SIP address and is sent as "". A missing "sip:"
            // prefix is added, checked case-insensitively: "u@x" becomes "sip:u@x", while
            // "SIP:u@x" is kept.
            if (sipAddress == null || sipAddress.equals("-")) {
                sipAddress = "";
            } else if (!sipAddress.toLowerCase().startsWith("sip:")) {
                sipAddress = "sip:" + sipAddress;
            }
            String error = ADHandlerForMgmt.modifyLyncUser(dn, serverName, sipAddress, domainName, loginId, null, operation, "");
            // A null or empty result means success. Anything else is a resource key.
            if (error == null || error.isEmpty()) {
                return rb.getString(successKey);
            }
            return rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_user") + ". " + rb.getString(error);
        } catch (Exception e) {
            logger.log(Level.SEVERE, operation + " Lync user " + guid + " failed", e);
            return rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_user") + ". " + e.getMessage();
        }
    }

    public static String disableLync(String guid, String serverName, String domainName, Long loginId, AdventNetResourceBundle rb) {
        return modifyLync(guid, serverName, domainName, loginId, "Disable", "admp.admin.custom_settgs.del_policy.disable_lync_user_success", rb);
    }

    public static String deleteLync(String guid, String serverName, String domainName, Long loginId, AdventNetResourceBundle rb) {
        return modifyLync(guid, serverName, domainName, loginId, "Delete", "admp.admin.custom_settgs.del_policy.delete_lync_user_success", rb);
    }

    /**
     * Clears the manager of every user and contact who reports to dn. The reply's message is the
     * outcome; manager_removed_from is a JSON object of the names whose manager was cleared.
     */
    public static Properties removeDirectReports(String dn, String domainName, Long loginId, AdventNetResourceBundle rb) throws Exception {
        Properties reply = new Properties();
        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
        ArrayList attributeList = new ArrayList();
        attributeList.add("distinguishedName");
        attributeList.add("objectSid");
        attributeList.add("name");
        // The DN is escaped for the LDAP filter. The filter matches persons and contacts whose
        // manager is dn, searched from the domain's default naming context.
        String searchString = "(&(|(objectCategory=person)(objectClass=contact))(manager=" + CommonUtil.escapeSpecialCharacters(dn) + "))";
        ArrayList reports = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
        StringBuilder removedFrom = new StringBuilder();
        String message = rb.getString("admp.admin.custom_settgs.del_policy.remove_direct_reports_success");
        if (reports != null) {
            for (Object reportObj : reports) {
                Properties report = (Properties) reportObj;
                String reportDN = firstValue(report.get("distinguishedName"));
                String reportSid = firstValue(report.get("objectSid"));
                ArrayList clearList = new ArrayList();
                Properties p = new Properties();
                p.put("ATTRIB_LDAP_NAME", "manager");
                p.put("ATTRIB_VALUE", "");
                p.put("ATTRIB_VALUE_COUNT", Long.valueOf(1L));
                p.put("DATA_HANDLER_TYPE", Long.valueOf(3L));
                p.put("DW_CONTROL_CODE", Long.valueOf(1L));
                clearList.add(p);
                // A failure on one report sets the failure message for the whole call but does not
                // stop the loop. Later successes do not restore the success message.
                try {
                    ADHandlerForMgmt.modifyUser(domainName, loginId, reportSid, reportDN, clearList, new ArrayList(), new ArrayList(), null);
                    if (removedFrom.length() > 0) {
                        removedFrom.append(", ");
                    }
                    String name = firstValue(report.get("name"));
                    // Only reports whose manager was cleared are listed. The DN stands in when the
                    // name is missing.
                    removedFrom.append(name == null ? reportDN : name);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Could not clear the manager of " + reportDN + ": " + e.getMessage());
                    message = rb.getString("client.usermanagement.ModifyOrganizationAttributeListener.unable_to_modify_the_user");
                }
            }
        }
        JSONObject removed = new JSONObject();
        // When no manager was cleared, manager_removed_from is "{}".
        if (removedFrom.length() > 0) {
            removed.put(rb.getString("admp.common.attrib_disp_name.users"), removedFrom.toString());
        }
        reply.setProperty("message", message);
        reply.setProperty("manager_removed_from", removed.toString());
        return reply;
    }

    /**
     * Multi-valued search results come as an ArrayList, and the first value is used. An empty list
     * or null gives null.
     */
    private static String firstValue(Object value) {
        if (value instanceof ArrayList) {
            ArrayList list = (ArrayList) value;
            return list.isEmpty() ? null : String.valueOf(list.get(0));
        }
        return value == null ? null : value.toString();
    }

    /**
     * Removes the given EUM (Exchange Unified Messaging) entries, count of them, from the user's
     * proxyAddresses. Returns the localized outcome.
     */
    public static String removeEUMAddress(ArrayList eumProxy, String sid, String dn, int count, String domainName, Long loginId, AdventNetResourceBundle rb) {
        ArrayList setAttributeList = new ArrayList();
        Properties p = new Properties();
        p.put("ATTRIB_LDAP_NAME", "proxyAddresses");
        p.put("ATTRIB_VALUE", eumProxy);
        p.put("ATTRIB_VALUE_COUNT", Long.valueOf(count));
        p.put("DATA_HANDLER_TYPE", Long.valueOf(3L));
        p.put("DW_CONTROL_CODE", Long.valueOf(4L));
        setAttributeList.add(p);
        ArrayList attributeList = new ArrayList();
        attributeList.add("proxyAddresses");
        try {
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList, null);
            return rb.getString("admp.admin.custom_settgs.del_policy.remove_eum_address_success");
        } catch (LocalizedException le) {
            return MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), le.getMessage(rb));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not remove the EUM addresses of " + dn, e);
            return MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage());
        }
    }

    /**
     * Moves the user's home folder (folderLabel "homeFolder") or profile folder to moveTo, which
     * may hold naming-format macros filled from result; the folder keeps its name. The user's
     * homeDirectory / profilePath then points at the new place; with deleteSource the old folder
     * is removed. On a failed update the copy is removed again. Returns the localized outcome.
     */
    public static String moveFolder(Hashtable result, String folderPath, String moveTo, String folderLabel, String domainName, Long loginId, AdventNetResourceBundle rb, String dn, String sid, boolean deleteSource) {
        boolean isHomeFolder = "homeFolder".equals(folderLabel);
        // The folder's own name is appended to moveTo without doubling the backslash. Example:
        // folderPath "\\srv\home\jdoe" with moveTo "\\new\home" or "\\new\home\" gives
        // "\\new\home\jdoe". A folderPath ending in "\" adds an empty name.
        String destination = moveTo.endsWith("\\") ? moveTo : moveTo + "\\";
        destination = destination + folderPath.substring(folderPath.lastIndexOf('\\') + 1);
        // Macros are filled after the name is appended, so they may appear in either part.
        destination = FormatClientUtil.getFormatValue(destination, result, domainName, "");
        // Paths are checked before anything is touched; a non-empty result is returned as the
        // outcome.
        String validPathMsg = MgmtUtil.checkForValidPath(folderPath, destination, rb);
        if (!validPathMsg.isEmpty()) {
            return validPathMsg;
        }
        StringBuilder message = new StringBuilder();
        try {
            // The folder is placed first and the attribute set after it. This way the attribute is
            // never changed to point at a place the folder did not reach.
            ADHandlerForMgmt.moveFolder(domainName, loginId, folderPath, destination);
        } catch (Exception e) {
            String error = e instanceof LocalizedException ? ((LocalizedException) e).getMessage(rb) : e.getMessage();
            return MessageFormat.format(rb.getString(isHomeFolder ? "admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_homefolder" : "admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_profile_path"), error);
        }
        ArrayList setAttributeList = new ArrayList();
        Properties p = new Properties();
        p.put("ATTRIB_LDAP_NAME", isHomeFolder ? "homeDirectory" : "profilePath");
        p.put("ATTRIB_VALUE", destination);
        p.put("ATTRIB_VALUE_COUNT", Long.valueOf(1L));
        p.put("DATA_HANDLER_TYPE", Long.valueOf(3L));
        setAttributeList.add(p);
        try {
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), new ArrayList(), null);
            message.append(rb.getString(isHomeFolder ? "admp.mgmt.user_mgmt.move_homefolders.statmsg.successfully_moved_homefolder" : "admp.mgmt.user_mgmt.move_homefolders.statmsg.successfully_moved_profile_path"));
        } catch (Exception e) {
            String error = e instanceof LocalizedException ? ((LocalizedException) e).getMessage(rb) : e.getMessage();
            // When the attribute update fails, the new copy is removed so the user keeps pointing
            // at the old folder. A failed removal is only logged.
            try {
                deleteFolder(destination, domainName, loginId);
            } catch (LocalizedException le) {
                logger.log(Level.WARNING, "Could not remove the copy " + destination + ": " + le.getMessage(rb));
            }
            return MessageFormat.format(rb.getString(isHomeFolder ? "admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_homefolder" : "admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_profile_path"), error);
        }
        // The source is deleted last, only once the attribute points at the destination. A failed
        // delete is appended to the success text.
        if (deleteSource) {
            try {
                deleteFolder(folderPath, domainName, loginId);
            } catch (LocalizedException le) {
                message.append(rb.getString(isHomeFolder ? "admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_delete" : "admp.mgmt.user_mgmt.move_profilepath.statmsg.unable_delete"));
            }
        }
        return message.toString();
    }

    /**
     * Directory attributes get a value count of 1 and handler type 3. Terminal service values
     * carry only a name and an empty value.
     */
    private static Properties emptyValue(String ldapName, boolean isDirectoryAttribute) {
        Properties p = new Properties();
        p.put("ATTRIB_LDAP_NAME", ldapName);
        p.put("ATTRIB_VALUE", "");
        if (isDirectoryAttribute) {
            p.put("ATTRIB_VALUE_COUNT", Long.valueOf(1L));
            p.put("DATA_HANDLER_TYPE", Long.valueOf(3L));
        }
        return p;
    }
}
