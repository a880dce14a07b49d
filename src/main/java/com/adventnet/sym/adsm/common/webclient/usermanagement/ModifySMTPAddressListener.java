/*
 * Changes the mail addresses of one directory user: the proxyAddresses list and, for mail-enabled
 * users, the targetAddress. getSearchQuery builds the LDAP filter that lists candidate users for
 * the chosen userType. modifyUser reads the user's current addresses by GUID and rejects users
 * whose attributes do not match the chosen type. It then merges the templated new addresses, after
 * removeDuplicateProxyAddresses drops those held by other objects, writes the result and audits
 * it. Skipped addresses are reported in the returned message with the name of the object holding
 * each.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class ModifySMTPAddressListener extends ModifyUserListener {
    public ModifySMTPAddressListener() {
        // Only sets the inherited report id; unlike the profile listener, this one does not set
        // the bulk-layout flag.
        ModifySMTPAddressListener.this.reportId = new Integer(1014);
    }

    /**
     * Builds one AND filter, closed by the final parenthesis. For example, userType
     * mailEnabledUsers with no search text gives
     * "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(targetAddress=*))". Any
     * userType other than the two named adds no clause beyond person and user.
     */
    public String getSearchQuery(final String searchString, final ReportBean bean) {
        final StringBuffer str = new StringBuffer();
        final BeanMap props = (BeanMap) bean.get("props");
        final String userType = (String) props.get("userType");
        ModifySMTPAddressListener.this.logger.log(Level.INFO, "userType in ModifySMTPAddressListener : " + userType);
        str.append("(&(objectCategory=person)(objectClass=user)");
        if (userType.equals("mailEnabledUsers")) {
            str.append("(mailnickname=*)(targetAddress=*)");
        } else if (userType.equals("mailBoxEnabledUsers")) {
            str.append("(mailnickname=*)(homeMDB=*)(msExchHomeServerName=*)");
        }
        if (searchString != null && !searchString.equals("")) {
            // The inherited getSearchString appends its clauses into str before the closing
            // parenthesis, so they join the same AND.
            ModifySMTPAddressListener.this.getSearchString(searchString, str);
        }
        str.append(")");
        ModifySMTPAddressListener.this.logger.log(Level.INFO, "searchString in ModifySMTPAddressListener : " + str);
        return str.toString();
    }

    // Drops addresses that another directory object already uses, recording each one with that object's name.
    public void removeDuplicateProxyAddresses(final ArrayList listToCompareWithAD, final String distinguishedName, final ArrayList<Hashtable> removedProxyAddress) {
        // The caller's list is filtered in place, so after return it holds only addresses no other
        // object was found using. The method expects at least one entry, since each entry adds one
        // term to the OR.
        try {
            final ArrayList attribList = new ArrayList();
            attribList.add("name");
            attribList.add("proxyAddresses");
            // The filter excludes the user's own DN, so addresses the user already holds never
            // count as duplicates.
            String proxySearchString = "(&(!(distinguishedName=" + CommonUtil.escapeSpecialCharacters(distinguishedName) + "))(objectClass=*)(|";
            for (int index = 0; index < listToCompareWithAD.size(); index++) {
                proxySearchString = proxySearchString + "(proxyAddresses=*:" + escapeFilterValue(((String) listToCompareWithAD.get(index)).substring(5)) + ")";
            }
            proxySearchString = proxySearchString + "))";
            final Properties domainDetails = ADHandler.getDomainDetails(ModifySMTPAddressListener.this.domainName, ModifySMTPAddressListener.this.loginId);
            // Searches through the global catalog from the root naming context in the domain
            // details. It uses the inherited domainName and loginId fields rather than parameters,
            // so those fields must be set before this runs.
            final ArrayList duplicateProxyDetailsList = ADHandler.getObjectsWithOutListenerFromGC(domainDetails, (String) domainDetails.get("ROOT_DOMAIN_NAMING_CONTEXT"), attribList, proxySearchString);
            for (int index = 0; index < duplicateProxyDetailsList.size(); index++) {
                final Hashtable userData = (Hashtable) duplicateProxyDetailsList.get(index);
                final ArrayList userProxyVals = (ArrayList) userData.get("proxyAddresses");
                for (int innerIndex = 0; innerIndex < listToCompareWithAD.size(); innerIndex++) {
                    final String proxyAddressVal = (String) listToCompareWithAD.get(innerIndex);
                    boolean doesProxyExists = false;
                    for (int indexVal = 0; indexVal < userProxyVals.size(); indexVal++) {
                        if (((String) userProxyVals.get(indexVal)).equalsIgnoreCase(proxyAddressVal)) {
                            // Removing shifts later entries down, so innerIndex steps back to
                            // recheck the same slot; the break records each removed address once
                            // per object.
                            listToCompareWithAD.remove(innerIndex);
                            innerIndex--;
                            final Hashtable hash = new Hashtable();
                            hash.put("PROXY_ADDRESS", proxyAddressVal);
                            // The object's first name value identifies the holder in the message
                            // that modifyUser builds.
                            hash.put("USER_NAME", ((ArrayList) userData.get("name")).get(0));
                            removedProxyAddress.add(hash);
                            break;
                        }
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Escapes the characters that are special inside an LDAP search filter value.
    private static String escapeFilterValue(final String value) {
        // For example, "a*(b)" becomes "a\2a\28b\29"; every other character passes through
        // unchanged.
        final StringBuilder escaped = new StringBuilder();
        for (final char ch : value.toCharArray()) {
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Returns the status message. The three type checks return early after a syslog entry and skip
     * the audit, while a failed write replaces the message and is still audited.
     */
    public String modifyUser(final Hashtable result, final ArrayList attributeList, final ReportBean bean, final String domainName, final Long loginId, final Hashtable audit_info, final DataObject auditDataObj) {
        StringBuffer message = new StringBuffer();
        try {
            final BeanMap props = (BeanMap) bean.get("props");
            ModifySMTPAddressListener.this.logger.log(Level.INFO, "Calling Modify User in the ModifySMTPAddressListener");
            final String userType = (String) props.get("userType");
            final String[] proxyAddress = (String[]) props.get("proxyAddressValues");
            final ArrayList newProxyAddressList = new ArrayList();
            final String dn = getValue(result, 1004);
            // Templates are filled from the user's row; entries that format to the empty string
            // are dropped, and a null array yields an empty list.
            for (int i = 0; proxyAddress != null && i < proxyAddress.length; i++) {
                final String value = FormatClientUtil.getFormatValue(proxyAddress[i], result, domainName, "");
                if (!value.equals("")) {
                    newProxyAddressList.add(value);
                }
            }
            String OBJECT_GUID = (String) result.get("OBJECT_GUID");
            // Keeps the text between the first "{" and the last "}", so a value like "x{g}"
            // becomes "g" for the lookup by GUID.
            OBJECT_GUID = OBJECT_GUID.substring(OBJECT_GUID.indexOf("{") + 1, OBJECT_GUID.lastIndexOf("}"));
            final ArrayList attrList = new ArrayList();
            attrList.add("proxyAddresses");
            attrList.add("targetAddress");
            attrList.add("distinguishedName");
            final Properties userDetails = ADHandler.getObjectFromGUID(domainName, loginId, OBJECT_GUID, attrList);
            final ArrayList proxyAddresses_List = (ArrayList) userDetails.get("proxyAddresses");
            final ArrayList targetAddress_List = (ArrayList) userDetails.get("targetAddress");
            // A user with neither attribute is reported as a normal user and left unchanged.
            if (proxyAddresses_List == null && targetAddress_List == null) {
                message.append(ModifySMTPAddressListener.this.rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.normal_user"));
                sendSyslog(loginId, ModifySMTPAddressListener.this.rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.exch_attribs"), ModifySMTPAddressListener.this.rb.getString("admp.mgmt.user_mgmt.mod_smtp_address.mgmtname.modify_smtp_address"), getValue(result, 1010), domainName, message.toString(), ModifySMTPAddressListener.this.rb);
                return message.toString();
            }
            // mailEnabledUsers requires an existing targetAddress; every other userType requires
            // its absence.
            if (userType.equals("mailEnabledUsers")) {
                if (targetAddress_List == null) {
                    message.append(ModifySMTPAddressListener.this.rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.not_mail_enabled_user"));
                    sendSyslog(loginId, ModifySMTPAddressListener.this.rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.exch_attribs"), ModifySMTPAddressListener.this.rb.getString("admp.mgmt.user_mgmt.mod_smtp_address.mgmtname.modify_smtp_address"), getValue(result, 1010), domainName, message.toString(), ModifySMTPAddressListener.this.rb);
                    return message.toString();
                }
            } else if (targetAddress_List != null) {
                message.append(ModifySMTPAddressListener.this.rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.not_mailbox_enabled_user"));
                sendSyslog(loginId, ModifySMTPAddressListener.this.rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.exch_attribs"), ModifySMTPAddressListener.this.rb.getString("admp.mgmt.user_mgmt.mod_smtp_address.mgmtname.modify_smtp_address"), getValue(result, 1010), domainName, message.toString(), ModifySMTPAddressListener.this.rb);
                return message.toString();
            }
            // Starts from the user's current proxyAddresses, or from an empty list when the user
            // has none.
            ArrayList toBeUpdatedProxyAddressList = (ArrayList) userDetails.get("proxyAddresses");
            final ArrayList<Hashtable> removedProxyAddress = new ArrayList<Hashtable>();
            if (toBeUpdatedProxyAddressList == null) {
                toBeUpdatedProxyAddressList = new ArrayList();
            }
            if (newProxyAddressList.size() > 0) {
                final ArrayList distinguishedName = (ArrayList) userDetails.get("distinguishedName");
                // Duplicates are dropped from newProxyAddressList itself before the merge and
                // recorded in removedProxyAddress for the message.
                removeDuplicateProxyAddresses(newProxyAddressList, (String) distinguishedName.get(0), removedProxyAddress);
                toBeUpdatedProxyAddressList = ClientUtil.updateProxyAddressList(toBeUpdatedProxyAddressList, newProxyAddressList);
            }
            final ArrayList setAttributeList = new ArrayList();
            final String sid = getValue(result, 1144);
            final ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            try {
                if (userType.equals("mailEnabledUsers")) {
                    final String newTargetAddress = (String) props.get("TARGET_ADDRESS");
                    // A targetAddress is written only for mail-enabled users with a non-empty
                    // template. existingTargetAddressList is present here because the
                    // mailEnabledUsers check above returned when it was null.
                    if (newTargetAddress != null && !newTargetAddress.equals("")) {
                        final String targetValue = FormatClientUtil.getFormatValue(newTargetAddress, result, domainName, "");
                        Properties p = new Properties();
                        p.put("ATTRIB_VALUE_COUNT", new Long(1));
                        p.put("DATA_HANDLER_TYPE", new Long(1));
                        p.put("ATTRIB_VALUE", targetValue);
                        p.put("ATTRIB_LDAP_NAME", "targetAddress");
                        setAttributeList.add(p);
                        final ArrayList existingTargetAddressList = (ArrayList) userDetails.get("targetAddress");
                        final String existingTargetAddressVal = (String) existingTargetAddressList.get(0);
                        // Adjusts the proxy list for the new target before its size is read below.
                        addTargetAddress(toBeUpdatedProxyAddressList, existingTargetAddressVal, targetValue);
                    }
                }
                // An empty merged list writes no proxyAddresses entry. The count becomes
                // ATTRIB_VALUE_COUNT, with a single value stored as a string and two or more
                // stored as the list; three addresses give count 3 and the whole list.
                if (toBeUpdatedProxyAddressList.size() > 0) {
                    int count = 0;
                    count = toBeUpdatedProxyAddressList.size();
                    Properties p = new Properties();
                    p = new Properties();
                    p.put("ATTRIB_VALUE_COUNT", new Long(count));
                    p.put("DATA_HANDLER_TYPE", new Long(1));
                    if (count == 1) {
                        p.put("ATTRIB_VALUE", toBeUpdatedProxyAddressList.get(0));
                    } else {
                        p.put("ATTRIB_VALUE", toBeUpdatedProxyAddressList);
                    }
                    p.put("ATTRIB_LDAP_NAME", "proxyAddresses");
                    setAttributeList.add(p);
                }
                ModifySMTPAddressListener.this.logger.log(Level.INFO, "Starts Modifying User " + "bean: " + setAttributeList + " : domainName : " + domainName);
                // Called even if setAttributeList ended up empty, which happens when there are no
                // current, new or target addresses to write.
                ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList, null);
                message.append(ModifySMTPAddressListener.this.rb.getString("usermanagement.modify_SMTP_address_listener.successfully_modified"));
                // Each skipped address adds a localized note naming the object that holds it, with
                // the notes joined by commas after the success text.
                if (removedProxyAddress.size() > 0) {
                    for (int index = 0; index < removedProxyAddress.size(); index++) {
                        final Hashtable hash = removedProxyAddress.get(index);
                        if (index > 0) {
                            message.append(", ");
                        }
                        final String ErrorproxyAddress = (String) hash.get("PROXY_ADDRESS");
                        final String assignedUserName = (String) hash.get("USER_NAME");
                        message.append(MessageFormat.format(ModifySMTPAddressListener.this.rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_proxy_already_exist_for_the_user"), new Object[] { ErrorproxyAddress, assignedUserName }));
                    }
                }
            } catch (final LocalizedException le) {
                // A failed write discards the success text and the skipped-address notes; the two
                // catch blocks use different message keys.
                message = new StringBuffer(MessageFormat.format(ModifySMTPAddressListener.this.rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), new Object[] { le.getMessage(ModifySMTPAddressListener.this.rb) }));
            } catch (final Exception e) {
                message = new StringBuffer(MessageFormat
                        .format(ModifySMTPAddressListener.this.rb.getString("admp.mgmt.user_mgmt.mod_smtp_address.error_occured"), new Object[] { e.getMessage() }));
            }
            // Records the queued attributes and the final message even when the write failed.
            TechAuditAPI.getInstance().auditUserModification(loginId, ModifySMTPAddressListener.this.rb.getString("admp.mgmt.user_mgmt.mod_smtp_address.mgmtname.modify_smtp_address"), getValue(result, 1010), domainName, setAttributeList, new ArrayList(), new ArrayList(),
                    message.toString(), (Long) audit_info.get("object_id"), auditDataObj, ModifySMTPAddressListener.this.rb);
        } catch (final Exception e2) {
            e2.printStackTrace();
        }
        ModifySMTPAddressListener.this.logger.log(Level.INFO, "Returned Message is " + message.toString());
        return message.toString();
    }

    /**
     * Removes the old target value from the proxy list by equals, then adds the new one. When the
     * new value starts with uppercase "SMTP" (the check is case-sensitive), the list is first
     * passed through ClientUtil.changePrimary, and the value is added to the list that call
     * returns.
     */
    private void addTargetAddress(ArrayList existingProxyAddressList, final String existingTargetAddressVal, final String newTargetAddress) {
        existingProxyAddressList.remove(existingTargetAddressVal);
        if (newTargetAddress.startsWith("SMTP")) {
            existingProxyAddressList = ClientUtil.changePrimary(existingProxyAddressList);
        }
        existingProxyAddressList.add(newTargetAddress);
    }

}
