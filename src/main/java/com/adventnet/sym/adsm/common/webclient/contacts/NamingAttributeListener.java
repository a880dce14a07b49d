/*
 * Rebuilds a contact's naming attributes ("name" and "displayName") from format ids chosen in the
 * layout. It validates each generated value and renames the full name at once. Display-name
 * changes are queued for a single modifyContact call. Value, exception and authorization problems
 * are gathered into one message, which is audited along with both attribute lists. A localized
 * success text is returned only when no note was collected.
 */
package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class NamingAttributeListener extends ModifyContactListener{
    /**
     * Filled by the constructor with four format keys, each mapped to the LDAP attribute it
     * targets, for example "fullNameFormat" to "name".
     */
    protected Hashtable ldapNameVsDisplayName = null;
    public NamingAttributeListener(){
        super();
        this.reportId = new Integer(3005);
        ldapNameVsDisplayName = new Hashtable();
        ldapNameVsDisplayName.put("displayNameFormat", "displayName");
        ldapNameVsDisplayName.put("logonNameFormat", "userPrincipalName");
        ldapNameVsDisplayName.put("fullNameFormat", "name");
        ldapNameVsDisplayName.put("samAccountNameFormat", "samAccountName");
        isLayoutBulkMgmt = true;
    }

    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj){
        // Naming changes need domain rights for action 1074; without them, the contact's
        // access-denied text is returned before any audit.
        if(!(ClientUtil.checkAuthorization(this.domainVsIds, domainName, new long[]{1074L}))) {
            return rb.getString("admp.mgmt.contact_mgmt.delete_contacts.access_denied");
        }
         ModifyUserListener listener = (ModifyUserListener)bean.getListener();
        StringBuffer errorMessage = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        String guid = getValue(result, 10050);
        String dn = getValue(result, 10004);
        // fullnameAttribute only records the new full name for the audit, while setAttributeList
        // holds the attributes that modifyContact writes.
        ArrayList fullnameAttribute = new ArrayList();
        ArrayList setAttributeList = new ArrayList();
        // Set to true as soon as a full-name rename is attempted, even if that rename then throws.
        boolean fullNameSuccess = false;
        // "name" is handled before "displayName", so full-name messages come first in the result.
        String selectedAttributes[] = new String[]{"name", "displayName"};
        for(int j=0; j<selectedAttributes.length; j++){
            if(layoutProps.get(selectedAttributes[j]) != null){
                String value = (String)layoutProps.get(selectedAttributes[j]);
                // A layout value of "0" means the attribute was not selected, so it is skipped
                // without any message.
                if(value.equalsIgnoreCase("0")){
                    continue;
                }                

                // The layout value is a format id. It is parsed as a Long and applied to this
                // contact's row to generate the new value.
                value = FormatClientUtil.getFormatValue(new Long(value), result, domainName, "contact");
                // Null, empty, "." and ".." are rejected. Each rejection adds an entry naming the
                // attribute, joined with ", ".
                if(value == null || value.equalsIgnoreCase("") || value.equals(".") || value.equals("..")){
                    if(errorMessage.length() > 0) {
                        errorMessage.append(", ");//No I18N
                    }
                    String str = MessageFormat.format(rb.getString("admp.mgmt.contact_mgmt.naming_attr.stat_msg_is_empty_string"), new Object[]{selectedAttributes[j]});//No I18N
                    errorMessage.append(str);
                    continue;

                }
                if(selectedAttributes[j].equals("name")){
                    HashMap ouAndExcludeMapForAction =HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,5242L,authObject);
                    // The full name needs action 5242 both at domain level and for this object's
                    // delegated OU. Failing either adds the full-name label to authErrorMsg.
                    if(!(ClientUtil.checkAuthorization(domainVsIds, domainName, 5242L))||!(HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))){
                        if (!authErrorMsg.toString().isEmpty()) {
                            authErrorMsg.append(", ");// No I18N
                        }
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.full_name"));// No I18N
                    }
                    else{
                        try {
                            fullNameSuccess = true;
                            logger.log(Level.INFO, "MODIFY Full Name :  " + dn + " value : " + value + " ATTRIBUTELIST : " + attributeList);
                            Properties p = new Properties();
                            p.put("ATTRIB_VALUE", value);
                            p.put("ATTRIB_LDAP_NAME", "FullName");

                            fullnameAttribute.add(p);
                            // The rename is applied right away, apart from the batched write
                            // below, and its errors are appended to errorMessage.
                            ADHandlerForMgmt.modifyUserFullName(domainName, loginId, dn, value, attributeList);
                        } catch (LocalizedException le) {
                            if (errorMessage.length() > 0) {
                                errorMessage.append(", ");//No I18N
                            }
                            errorMessage.append(le.getMessage(rb));
                        } catch (Exception e) {
                            if (errorMessage.length() > 0) {
                                errorMessage.append(", ");//No I18N
                            }
                            errorMessage.append(e.getMessage());
                        }
                    }
                }
                else{
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,5241L,authObject);
                    // The display name needs action 5241 in the same two ways as the full name.
                    if(!(ClientUtil.checkAuthorization(domainVsIds, domainName, 5241L))||!(HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))){
                       if (!authErrorMsg.toString().isEmpty()) 
                        {
                            authErrorMsg.append(", ");// No I18N
                        }
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.disp_name"));// No I18N
                    }
                    else{
                        // Only authorized, valid display-name values reach the batched
                        // modifyContact call.
                        setAttributeList.add(getAttributeProps(selectedAttributes[j],value));
                    }
                }
            }
        }
        logger.log(Level.INFO, " dnDomainNameMap and the LIST : " + domainName);
        logger.log(Level.INFO, "MODIFY Contact , DOMAIN :  " + domainName + " Guid : " + guid + " ATTRIBUTELIST : " + setAttributeList);
        // Example: with both layout values set to "0", nothing is queued and no rename is
        // attempted, so the result is only the unable-to-modify prefix rather than the success
        // text.
        if (setAttributeList.size() == 0) {
            if (!fullNameSuccess) {
                errorMessage.insert(0, rb.getString("client.contacts.NamingAttributeListener.unable_to_modify_the_contact_error") + " : ");
            }
            if (!authErrorMsg.toString().isEmpty()) {
                errorMessage.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), new Object[]{authErrorMsg.toString()}));//No I18N
            }
        }
        else{
            try {
                ADHandler.modifyContact(domainName, loginId, guid, dn, setAttributeList, attributeList, null);
                // Earlier per-attribute errors get a partly-successful prefix once the batched
                // write succeeds.
                if (errorMessage.length() > 0) {
                    errorMessage.insert(0, rb.getString("client.contacts.NamingAttributeListener.successfully_modified_error") + " : ");
                }
            } catch (LocalizedException le) {
                // A failed batched write puts its reason in front of any earlier errors.
                errorMessage.insert(0, rb.getString("client.contacts.NamingAttributeListener.unable_to_modify_the_contact") + " " + le.getMessage(rb));
            } catch (Exception e) {
                errorMessage.insert(0, rb.getString("client.contacts.NamingAttributeListener.unable_to_modify_the_contact") + " " + e.getMessage());
            }
            // Authorization notes always come last, after value and exception errors.
            if (!authErrorMsg.toString().isEmpty()) {
                errorMessage.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), new Object[]{authErrorMsg.toString()}));//No I18N
            }
        }
        // The audit gets the display-name list, the full-name record and the final message,
        // whatever the outcome.
        TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.mgmt.common.mgmtcategory.modify_naming_attribs"), getValue(result,10004), domainName, setAttributeList, fullnameAttribute, new ArrayList(), errorMessage.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb );
        // errorMessage is empty only when no value, exception or authorization note was collected.
        if (errorMessage.length() == 0) {
            return rb.getString("client.contacts.NamingAttributeListener.successfully_modified");
        }
        return errorMessage.toString();
    }
}
