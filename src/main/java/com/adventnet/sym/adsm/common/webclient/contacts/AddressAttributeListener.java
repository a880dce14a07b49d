/*
 * Applies a layout's address and organization fields to one contact and returns a localized status
 * message. An overall permission check comes first. Then each attribute in the actions array that
 * has a key in layoutProps is checked twice: once against its own action permission and once
 * against the delegated OU scope of the contact's dn. Each attribute that passes becomes one
 * property set. All the sets go in one batch to ADHandler.modifyContact. Denied attributes are
 * gathered as a comma-joined label list, which is added to the message before the outcome is
 * audited.
 */
package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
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

public class AddressAttributeListener extends ModifyContactListener {

    /**
     * The three arrays line up by position. For example, actions[0] "title" sits with 5201 and the
     * title label key. Reordering or adding an entry in one array means doing the same in the
     * others.
     */
    public AddressAttributeListener() {
        reportId = new Integer(3003);
        actionIds = new long[]{5201, 5202, 5203, 5204, 5205, 5206, 5207, 5208, 5209, 5210};
        actions = new String[]{"title", "department", "company", "manager", "streetAddress", "postOfficeBox", "l", "st", "postalCode", "co"};
        actionNames = new String[]{"admp.deleg.hdt_deleg.cre_role.action_name.title",
                    "admp.deleg.hdt_deleg.cre_role.action_name.department",
                    "admp.deleg.hdt_deleg.cre_role.action_name.company",
                    "admp.deleg.hdt_deleg.cre_role.action_name.manager",
                    "admp.deleg.hdt_deleg.cre_role.action_name.street",
                    "admp.deleg.hdt_deleg.cre_role.action_name.po_box",
                    "admp.deleg.hdt_deleg.cre_role.action_name.city",
                    "admp.deleg.hdt_deleg.cre_role.action_name.state_province",
                    "admp.deleg.hdt_deleg.cre_role.action_name.zip_postal_code",
                    "admp.deleg.hdt_deleg.cre_role.action_name.country_region",};
        isLayoutBulkMgmt = true;
    }

    /**
     * Returns the text shown to the user. When the 1072 permission is missing for the domain, it
     * returns early, with no directory call and no audit record.
     */
    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps,
            String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1072})) {
            return rb.getString("client.contacts.AddressAttributeListener.access_is_denied");
        }

        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        try {
            ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            // guid is used only for logging and the modify call. dn is also what the delegated OU
            // check tests against.
            String guid = getValue(result, 10050);
            String dn = getValue(result, 10004);
            ArrayList setAttributeList = new ArrayList();
            for (int j = 0; j < actions.length; j++) {
                // Attributes with no key in layoutProps are skipped without a message, so they
                // count neither as changed nor as denied.
                if (layoutProps.get(actions[j]) != null) {
                    
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, getId(actions[j]), authObject);
                    // Both checks must pass. If either fails, the attribute's localized label
                    // joins authErrorMsg and no property set is built for it.
                    if ((ClientUtil.checkAuthorization(domainVsIds, domainName, getId(actions[j]))) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                        Properties p = new Properties();
                        p.put("ATTRIB_VALUE_COUNT",new Long(1));
                        p.put("ATTRIB_LDAP_NAME", actions[j]);
                        // The layout value is cast to String. If the cast fails, the outer catch
                        // only prints the trace, and the method returns whatever message text
                        // existed at that point.
                        String attribValue = (String) layoutProps.get(actions[j]);
                        // An empty value still goes out as ATTRIB_VALUE "". It is sent together
                        // with control code 1 instead of being dropped.
                        if (attribValue.equals("")) {
                            p.put("DW_CONTROL_CODE", new Long(1));
                        }
                        // manager is the only attribute using handler type 1. Its new value is
                        // also written back into result under "manager", so the caller's row map
                        // shows the change.
                        if (actions[j].equals("manager")) {
                            p.put("DATA_HANDLER_TYPE", new Long(1));
                            result.put("manager", attribValue);
                        } else {
                            p.put("DATA_HANDLER_TYPE", new Long(3));
                        }
                        p.put("ATTRIB_VALUE", attribValue);
                        // countryCode and c are not in the actions array. They are sent only along
                        // with an authorized "co" change and need no check of their own. When
                        // present in layoutProps, each is added ahead of the co entry and follows
                        // the same empty-value rule.
                        if (actions[j].equals("co")) {
                            if (layoutProps.get("countryCode") != null) {
                                String value = (String) layoutProps.get("countryCode");
                                Properties coprop = new Properties();
                                coprop.put("ATTRIB_VALUE_COUNT",new Long(1));
                                coprop.put("ATTRIB_LDAP_NAME", "countryCode");
                                coprop.put("ATTRIB_VALUE", value);
                                if (value.equals("")) {
                                    coprop.put("DW_CONTROL_CODE", new Long(1));
                                }
                                coprop.put("DATA_HANDLER_TYPE", new Long(3));
                                setAttributeList.add(coprop);
                            }
                            if (layoutProps.get("c") != null) {
                                String value = (String) layoutProps.get("c");
                                Properties cprop = new Properties();
                                cprop.put("ATTRIB_VALUE_COUNT",new Long(1));
                                cprop.put("ATTRIB_LDAP_NAME", "c");
                                cprop.put("ATTRIB_VALUE", value);
                                if (value.equals("")) {
                                    cprop.put("DW_CONTROL_CODE", new Long(1));
                                }
                                cprop.put("DATA_HANDLER_TYPE", new Long(3));
                                setAttributeList.add(cprop);
                            }
                        }

                        setAttributeList.add(p);
                    } else {
                        // Builds a list such as "Title, Manager" when those two attributes are
                        // denied. The labels come from rb.
                        if (!authErrorMsg.toString().isEmpty()) {
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString(getActionName(actions[j])));
                    }
                }
            }

            logger.log(Level.INFO, "MODIFY Contact, DOMAIN :  " + domainName + " Guid : " + guid + " ATTRIBUTELIST : " + setAttributeList);
            try {
                // If nothing was authorized, no modify call is made, and the message becomes the
                // unable-to-modify error prefix followed by " : ".
                if (setAttributeList.size() != 0) {
                    ADHandler.modifyContact(domainName, loginId, guid, dn, setAttributeList, attributeList, null);
                    if (message.length() == 0) {
                        message.append(rb.getString("client.contacts.AddressAttributeListener.successfully_modified"));
                    } else {
                        message.insert(0, rb.getString("client.contacts.AddressAttributeListener.successfully_modified_error") + " : ");
                    }
                } else {
                    message.insert(0, rb.getString("client.contacts.AddressAttributeListener.unable_to_modify_the_contact_error") + " : ");
                }
            } catch (LocalizedException le) {
                // Either failure replaces the message outright. A LocalizedException is rendered
                // through rb, while any other exception contributes its raw message.
                message = new StringBuffer(rb.getString("client.contacts.AddressAttributeListener.unable_to_modify_the_contact") + " " + le.getMessage(rb));
            } catch (Exception e) {
                message = new StringBuffer(rb.getString("client.contacts.AddressAttributeListener.unable_to_modify_the_contact") + " " + e.getMessage());
            }
            // The denied list is appended after the outcome text. A partly allowed edit therefore
            // reads as the success text followed by the not-authorized sentence.
            if (!authErrorMsg.toString().isEmpty()) {
                message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
            }
            // The audit runs even after a failed modify, because the inner catch has already
            // absorbed that error. It records the attribute list actually sent, which may be
            // empty, and the final message. The object id comes from audit_info.
            TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.mgmt.common.mgmtcategory.modify_add_org_attribs"), getValue(result, 10004), domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message.toString();

    }

    @Override
    public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean) {
        setEmptyFieldsMessage(request);
    }

}
