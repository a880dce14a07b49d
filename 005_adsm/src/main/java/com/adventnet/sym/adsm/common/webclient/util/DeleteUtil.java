package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Steps of removing or disabling directory objects and their resources: OUs, home and profile
 * folders on file servers and the attributes that point at them, the user's location, and the
 * local files an export leaves behind.
 */
public class DeleteUtil {

    private static Logger logger = Logger.getLogger(DeleteUtil.class.getName());

    /**
     * Removes the folder (local or UNC path) through the domain's file access. A failure is
     * thrown as a LocalizedException carrying the directory's error.
     */
    public static boolean deleteFolder(String folderPath, String domainName, Long loginId) throws LocalizedException {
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
        if (files == null) {
            return;
        }
        for (Object entry : files) {
            if (entry == null) {
                continue;
            }
            File file = entry instanceof File ? (File) entry : new File(entry.toString());
            if (file.exists() && !file.delete()) {
                logger.log(Level.WARNING, "Could not delete the file " + file.getPath());
            }
        }
    }

    /**
     * The Exchange server that holds the mailbox database (homeMDB) in the domain.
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
            String override = policyMap == null ? null : policyMap.get("override_prevent_accidental_deletion_ou");
            boolean isProtected = false;
            if (override != null && !override.equals("-1")) {
                isProtected = ADHandler.getACEsFromDN(domainName, loginId, dn, "preventDeletion", "");
                if (isProtected && Boolean.parseBoolean(override)) {
                    removeDeletionProtection(domainName, loginId, dn);
                    isProtected = false;
                    reply.put("overrideDeletionFlag", override);
                }
            }
            if (isProtected) {
                reply.put("message", rb.getString("admp.mgmt.contact_mgmt.delete_contacts.delete_preventdeletion_ou"));
                return reply;
            }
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
        Properties aclProp = ADHandler.getACLsFromDNWithoutLookup(domainName, loginId, dn);
        ArrayList aceList = aclProp == null ? null : (ArrayList) aclProp.get("acls");
        if (aceList == null) {
            return;
        }
        long protectionMask = 65600L;
        for (Object aceObj : aceList) {
            Properties ace = (Properties) aceObj;
            if (ace == null || ace.get("accessMask") == null) {
                continue;
            }
            long accessMask = Long.parseLong((String) ace.get("accessMask"));
            if ("admp.common.native.permissions.accesstype_deny".equalsIgnoreCase((String) ace.get("aceType"))
                    && "S-1-1-0".equalsIgnoreCase((String) ace.get("sid")) && (accessMask & protectionMask) == protectionMask) {
                ArrayList removeList = new ArrayList();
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
        if (clearList.isEmpty()) {
            return;
        }
        try {
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, clearList, new ArrayList(), attributeList, listener);
        } catch (Exception e) {
            String error = e instanceof LocalizedException ? ((LocalizedException) e).getMessage(rb) : e.getMessage();
            logger.log(Level.WARNING, "Could not clear the folder attributes of " + dn + ": " + error);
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
