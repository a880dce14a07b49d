/*
 * Applies a layout's telephone, mail, web page and similar fields to one contact and returns a
 * localized status message. The method guards with an overall permission first. Each attribute
 * present in layoutProps is then checked against its own action permission and the delegated OU
 * scope of the contact's dn. Attributes that pass go to ADHandler.modifyContact in one batch.
 * Denied ones are listed by label, and the outcome is then audited. Unlike the address variant,
 * "mail" is rebuilt from a format before it is sent.
 */
package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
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

import javax.servlet.http.HttpServletRequest;

public class ContactAttributeListener extends ModifyContactListener {

    /**
     * actions and actionIds line up by position, for example telephoneNumber with 5221.
     * actionNames follows the same order for the first ten entries.
     */
    public ContactAttributeListener() {
        reportId = new Integer(3004);
        actions = new String[]{"telephoneNumber", "mail", "wWWHomePage", "description", "physicalDeliveryOfficeName", "homePhone", "pager", "mobile", "facsimileTelephoneNumber", "ipPhone"};
        actionIds = new long[]{5221, 5222, 5223, 5224, 5225, 5226, 5227, 5228, 5229, 5230};
        actionNames = new String[]{"admp.deleg.hdt_deleg.cre_role.action_name.telephone_num",
                    "admp.deleg.hdt_deleg.cre_role.action_name.e_mail",
                    "admp.deleg.hdt_deleg.cre_role.action_name.web_page",
                    "admp.deleg.hdt_deleg.cre_role.action_name.description",
                    "admp.deleg.hdt_deleg.cre_role.action_name.office",
                    "admp.deleg.hdt_deleg.cre_role.action_name.home_phone",
                    "admp.deleg.hdt_deleg.cre_role.action_name.pager",
                    "admp.deleg.hdt_deleg.cre_role.action_name.mobile",
                    "admp.deleg.hdt_deleg.cre_role.action_name.fax",
                    "admp.deleg.hdt_deleg.cre_role.action_name.ip_phone",
                    "admp.deleg.hdt_deleg.cre_role.action_name.notes"
                };
        isLayoutBulkMgmt = true;
    }

    /**
     * Without the 1073 permission for the domain, it returns the access-denied text at once and
     * writes no audit record.
     */
    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName,
            Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1073})) {
            return rb.getString("client.contacts.ContactAttributeListener.access_is_denied");
        }

        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        try {
            ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            String guid = getValue(result, 10050);
            String dn = getValue(result, 10004);
            ArrayList setAttributeList = new ArrayList();
            for (int j = 0; j < actions.length; j++) {
                // Keys missing from layoutProps are skipped and are not reported as denied.
                if (layoutProps.get(actions[j]) != null) {
                    
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, getId(actions[j]), authObject);
                    // A failure of either check adds the attribute's localized label to the
                    // comma-joined denied list instead of sending the attribute.
                    if ((ClientUtil.checkAuthorization(domainVsIds, domainName, getId(actions[j]))) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                        Properties p = new Properties();
                        p.put("ATTRIB_VALUE_COUNT",new Long(1));
                        p.put("ATTRIB_LDAP_NAME", actions[j]);
                        String attribValue = (String) layoutProps.get(actions[j]);
                        // An empty value is still sent, as ATTRIB_VALUE "" together with control
                        // code 1.
                        if (attribValue.equals("")) {
                            p.put("DW_CONTROL_CODE", new Long(1));
                        }
                        p.put("ATTRIB_VALUE", attribValue);
                        p.put("DATA_HANDLER_TYPE", new Long(3));
                        if (actions[j].equals("mail")) {
                            String val = FormatClientUtil.getFormatValue(new Long(attribValue), result, domainName, "contact");
                            if (val.indexOf("@") == -1) {
                                val += "@" + FormatClientUtil.getFormatValue((String) layoutProps.get("mailDomain"), result, domainName, "contact");
                            }
                            p.put("ATTRIB_LDAP_NAME", "mail");
                            p.put("ATTRIB_VALUE", val);
                        }
                        setAttributeList.add(p);
                    } else {
                        if (!authErrorMsg.toString().isEmpty()) {
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString(getActionName(actions[j])));
                    }
                }
            }

            logger.log(Level.INFO, "Modifying Contact Object , DOMAIN :  " + domainName + " GUID : " + guid + " attributeList : " + setAttributeList);
            try {
                // When nothing passed the checks, no modify call is made, and the message becomes
                // the unable-to-modify error prefix plus " : ".
                if (setAttributeList.size() != 0) {
                    ADHandler.modifyContact(domainName, loginId, guid, dn, setAttributeList, attributeList, null);
                    if (message.length() == 0) {
                        message.append(rb.getString("client.contacts.ContactAttributeListener.successfully_modified"));
                    } else {
                        message.insert(0, rb.getString("client.contacts.ContactAttributeListener.successfully_modified_error") + " : ");
                    }
                } else {
                    message.insert(0, rb.getString("client.contacts.ContactAttributeListener.unable_to_modify_the_contact_error") + " : ");
                }
            } catch (LocalizedException le) {
                // A LocalizedException is rendered through rb, while other exceptions add their
                // raw message. In both cases the earlier text is replaced.
                message = new StringBuffer(rb.getString("client.contacts.ContactAttributeListener.unable_to_modify_the_contact") + " " + le.getMessage(rb));
            } catch (Exception e) {
                message = new StringBuffer(rb.getString("client.contacts.ContactAttributeListener.unable_to_modify_the_contact") + " " + e.getMessage());
            }
            if (!authErrorMsg.toString().isEmpty()) 
            {
                // Counts the denied entries by splitting on commas. For example, two denied fields
                // give 2, which differs from the 10 actions. The message is then reset to the
                // partially-modified text and the earlier outcome text is dropped.
                String[] noOfFailedOperations = authErrorMsg.toString().split(",");
                if(noOfFailedOperations.length!=actions.length)//If the number of failed operations match the actual number of modifications then message should be just "Unauthorized to do the following operation"
                {
                    message = new StringBuffer((rb.getString("admp.mgmt.common.statmsg.partially_modified")));
                }
                    message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
               
            }
            // The audit runs even when the modify failed. It records the list actually sent and
            // the final message.
            TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.mgmt.common.mgmtcategory.modify_contact_attribs"), getValue(result, 10004), domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
        } catch (Exception e) {
            // Unlike the address listener, an error here replaces the message, so the caller still
            // receives failure text.
            e.printStackTrace();
            message = new StringBuffer(rb.getString("client.contacts.ContactAttributeListener.unable_to_modify_the_contact") + " " + e.getMessage());
        }
        return message.toString();

    }

    @Override
    public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean) {
        setEmptyFieldsMessage(request);
    }

}
