/*
 * Applies a bulk change of up to three user profile attributes (profile path, logon script path
 * and home folder) to one directory user, using values that a layout supplies. modifyUser first
 * requires the general permission. Then, for each of these attributes present in layoutProps, it
 * checks that attribute's own permission and that the user's DN falls inside the delegated OUs.
 * For each attribute that passes, it formats the value against the user's row in result and queues
 * an attribute descriptor. Denied attributes are gathered into a comma-separated notice, and after
 * the directory write the home folder may be created and everything is audited with the returned
 * message.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class ModifyProfileAttributeListener extends ModifyUserListener {
    /**
     * Sets two inherited fields; nothing else in this class reads them.
     */
    public ModifyProfileAttributeListener() {
        ModifyProfileAttributeListener.this.reportId = new Integer(1005);
        ModifyProfileAttributeListener.this.isLayoutBulkMgmt = true;
    }

    /**
     * Ignores the bean and falls back to the inherited one-argument overload, so the empty-fields
     * message does not vary by report.
     */
    public void setEmptyFieldsMessage(final HttpServletRequest request, final ReportBean bean) {
        setEmptyFieldsMessage(request);
    }

    /**
     * Returns a localized status message rather than throwing. Access denial returns early, a
     * failed write replaces the message, and home-folder failures and unauthorized attributes are
     * appended to it. Anything else that escapes is printed, and the message built so far is
     * returned.
     */
    public String modifyUser(final Hashtable result, final ArrayList attributeList, final ReportBean bean, final Properties layoutProps, final String domainName, final Long loginId, final Hashtable audit_info, final DataObject auditDataObj) {
        // The general permission is checked once, before any per-attribute check; without it
        // nothing is read, written or audited.
        if (!ClientUtil.checkAuthorization(this.domainVsIds, domainName, new long[] { 1017 })) {
            return this.rb.getString("admp.mgmt.common.statmsg.access_denied");
        }
        StringBuffer messageBuffer = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        try {
            final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            final String sid = getValue(result, 1144);
            final String dn = getValue(result, 1004);
            // Starts true, so the home-folder creation after the write runs only when the home
            // directory branch was authorized and a homeDrive value was supplied.
            boolean isLocalPathSelected = true;
            // Each entry is a Properties descriptor for one attribute to write; the same list goes
            // to the directory write and to the audit.
            final ArrayList setAttributeList = new ArrayList();
            boolean homeFolderOptionSelected = false;
            // Presence of the key, not its value, selects the attribute, so a template that
            // formats to the empty string still produces a descriptor.
            if (layoutProps.get("profilePath") != null) {
                // The delegated OU map scopes the permission: the user's DN must fall inside it,
                // as well as the role holding the action.
                final HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1220L, ModifyProfileAttributeListener.this.authObject);
                if (ClientUtil.checkAuthorization(this.domainVsIds, domainName, 1220L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                    final String profilePathValue = (String) layoutProps.get("profilePath");
                    final Properties p = new Properties();
                    // The value is a template filled from the user's row in result, so one layout
                    // can give each selected user a different path.
                    String ppath = FormatClientUtil.getFormatValue(profilePathValue, result, domainName, "");
                    // An empty formatted value is written with DW_CONTROL_CODE 1 added; a
                    // non-empty value carries no control code.
                    if (ppath.equals("")) {
                        p.put("DW_CONTROL_CODE", new Long(1));
                    }
                    p.put("ATTRIB_VALUE", ppath);
                    p.put("ATTRIB_VALUE_COUNT", new Long(1));
                    p.put("DATA_HANDLER_TYPE", new Long(3));
                    p.put("ATTRIB_LDAP_NAME", "profilePath");
                    setAttributeList.add(p);
                } else {
                    // Joins denied action names with commas; with profile path and logon script
                    // both denied, the notice lists the two localized names separated by ", ".
                    if (!authErrorMsg.toString().isEmpty()) {
                        authErrorMsg.append(", ");
                    }
                    authErrorMsg.append(ModifyProfileAttributeListener.this.rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.profile_path"));
                }
            }
            if (layoutProps.get("scriptPath") != null) {
                final HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1221L, ModifyProfileAttributeListener.this.authObject);
                if (ClientUtil.checkAuthorization(this.domainVsIds, domainName, 1221L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                    final String scripPathValue = (String) layoutProps.get("scriptPath");
                    final Properties p = new Properties();
                    String spath = FormatClientUtil.getFormatValue(scripPathValue, result, domainName, "");
                    if (spath.equals("")) {
                        p.put("DW_CONTROL_CODE", new Long(1));
                    }
                    p.put("ATTRIB_VALUE", spath);
                    p.put("ATTRIB_VALUE_COUNT", new Long(1));
                    p.put("DATA_HANDLER_TYPE", new Long(3));
                    p.put("ATTRIB_LDAP_NAME", "scriptPath");
                    setAttributeList.add(p);
                } else {
                    if (!authErrorMsg.toString().isEmpty()) {
                        authErrorMsg.append(", ");
                    }
                    authErrorMsg.append(ModifyProfileAttributeListener.this.rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.logon_script"));
                }
            }
            if (layoutProps.get("homeDirectory") != null) {
                final HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1222L, ModifyProfileAttributeListener.this.authObject);
                final String homeFolderPath = (String) layoutProps.get("homeDirectory");
                if (ClientUtil.checkAuthorization(this.domainVsIds, domainName, 1222L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                    // A homeDrive entry in the layout switches from a local path to a mapped
                    // drive; its absence clears homeDrive on the user.
                    isLocalPathSelected = layoutProps.get("homeDrive") == null;
                    if (isLocalPathSelected) {
                        Properties p = new Properties();
                        final String localPath = FormatClientUtil.getFormatValue(homeFolderPath, result, domainName, "");
                        if (localPath.equals("")) {
                            p.put("DW_CONTROL_CODE", new Long(1));
                        }
                        p.put("ATTRIB_LDAP_NAME", "homeDirectory");
                        p.put("ATTRIB_VALUE", localPath);
                        p.put("ATTRIB_VALUE_COUNT", new Long(1));
                        p.put("DATA_HANDLER_TYPE", new Long(3));
                        setAttributeList.add(p);
                        // homeDrive is written as an empty value with the control code, so a
                        // previously mapped drive does not remain alongside a local path.
                        Properties p1 = new Properties();
                        p1.put("ATTRIB_LDAP_NAME", "homeDrive");
                        p1.put("ATTRIB_VALUE", "");
                        p1.put("ATTRIB_VALUE_COUNT", new Long(1));
                        p1.put("DATA_HANDLER_TYPE", new Long(3));
                        p1.put("DW_CONTROL_CODE", new Long(1));
                        setAttributeList.add(p1);
                    } else {
                        // Drive mode writes both attributes: the formatted path, and the drive
                        // value exactly as the layout gives it, since the drive is not templated.
                        final String homeDrive = (String) layoutProps.get("homeDrive");
                        Properties p = new Properties();
                        final String connectPath = FormatClientUtil.getFormatValue(homeFolderPath, result, domainName, "");
                        if (connectPath.equals("")) {
                            p.put("DW_CONTROL_CODE", new Long(1));
                        }
                        p.put("ATTRIB_LDAP_NAME", "homeDirectory");
                        p.put("ATTRIB_VALUE", connectPath);
                        p.put("ATTRIB_VALUE_COUNT", new Long(1));
                        p.put("DATA_HANDLER_TYPE", new Long(3));
                        setAttributeList.add(p);
                        Properties p1 = new Properties();
                        p1.put("ATTRIB_LDAP_NAME", "homeDrive");
                        p1.put("ATTRIB_VALUE", homeDrive);
                        p1.put("ATTRIB_VALUE_COUNT", new Long(1));
                        p1.put("DATA_HANDLER_TYPE", new Long(3));
                        setAttributeList.add(p1);
                    }
                } else {
                    if (!authErrorMsg.toString().isEmpty()) {
                        authErrorMsg.append(", ");
                    }
                    authErrorMsg.append(ModifyProfileAttributeListener.this.rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.home_folder"));
                }
            }
            // Logs the queued descriptors before the write; the list is empty when no attribute
            // key was present or every present one was denied.
            ModifyProfileAttributeListener.this.logger.log(Level.INFO, "MODIFY USER, DOMAIN :  " + domainName + " SID : " + sid + " ATTRIBUTELIST : " + setAttributeList);
            try {
                // With nothing queued, no directory call is made and the result is the
                // unable-to-modify message, followed by any unauthorized-action notice.
                if (setAttributeList.size() != 0) {
                    // The remove list is passed empty and the caller's attributeList is passed
                    // through; a LocalizedException thrown here lands in the handler below.
                    ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList, null);
                    ArrayList aceList = new ArrayList();
                    if (messageBuffer.length() == 0) {
                        messageBuffer.append(ModifyProfileAttributeListener.this.rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
                    } else {
                        messageBuffer.insert(0, ModifyProfileAttributeListener.this.rb.getString("admp.mgmt.common.statmsg.successfully_modified_error"));
                    }
                    // Creates the home folder only in drive mode, using the same formatted path
                    // and the user's default ACE list. A failure is appended after the success
                    // text and does not undo the attribute write.
                    if (!isLocalPathSelected) {
                        try {
                            aceList = UserPermissionsHandler.getInstance().getDefaultACEList(sid, null, domainName);
                            ADHandlerForMgmt.createFileFolder(domainName, loginId, FormatClientUtil.getFormatValue((String) layoutProps.get("homeDirectory"), result, domainName, ""), sid, null, aceList);
                        } catch (final LocalizedException le) {
                            messageBuffer.append(ModifyProfileAttributeListener.this.rb.getString("admp.mgmt.user_mgmt.prof_attribs.statmsg.error_in_creating_home_folder") + le.getMessage(ModifyProfileAttributeListener.this.rb));
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                            messageBuffer.append(ModifyProfileAttributeListener.this.rb.getString("admp.mgmt.user_mgmt.prof_attribs.statmsg.error_in_creating_home_folder") + ex.getMessage());
                        }
                    }
                } else {
                    messageBuffer.insert(0, ModifyProfileAttributeListener.this.rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error_occured"));
                }
            } catch (final LocalizedException le) {
                messageBuffer = new StringBuffer(MessageFormat.format(ModifyProfileAttributeListener.this.rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), new Object[] { le.getMessage(ModifyProfileAttributeListener.this.rb) }));
            } catch (final Exception e) {
                messageBuffer = new StringBuffer(MessageFormat.format(ModifyProfileAttributeListener.this.rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), new Object[] { e.getMessage() }));
            }
            if (!authErrorMsg.toString().isEmpty()) {
                messageBuffer.append(MessageFormat.format(ModifyProfileAttributeListener.this.rb.getString("mgmt.messages.not_authorized_following_operation"), new Object[] { authErrorMsg.toString() }));
            }
            // Runs after a successful write and after a failed one, recording the queued
            // descriptors and the final message. It is skipped on the early access-denied return,
            // or when an earlier step throws outside the inner handler.
            TechAuditAPI.getInstance().auditUserModification(loginId, ModifyProfileAttributeListener.this.rb.getString("admp.mgmt.user_mgmt.prof_attribs.mgmtname.profile_attribs"), getValue(result, 1010), domainName, setAttributeList, new ArrayList(), new ArrayList(), messageBuffer.toString(), (Long) audit_info.get("object_id"), auditDataObj, ModifyProfileAttributeListener.this.rb);
        } catch (final Exception e2) {
            e2.printStackTrace();
        }
        return messageBuffer.toString();
    }
}
