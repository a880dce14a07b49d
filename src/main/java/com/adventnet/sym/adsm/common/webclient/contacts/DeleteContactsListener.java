/*
 * Deletes one contact and returns a localized status message. Access is checked against the domain
 * permission 1071, and the contact's dn is then checked against the delegated OU scope for the
 * delete-contact action id. When both pass, the contact is removed through ADHandler and then
 * UserHandler. Once the domain check passes, every path ends in an audit record carrying the final
 * message.
 */
package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONObject;

public class DeleteContactsListener extends ModifyContactListener {

    /**
     * Sets only the report id. No per-attribute actions are configured, because a delete has no
     * fields to check one by one.
     */
    public DeleteContactsListener() {
        reportId = new Integer(3006);
    }

    /**
     * This overload takes no layout properties. Everything it needs comes from the result row.
     */
    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName,
            Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        StringBuffer message = new StringBuffer();
        JSONObject auditDetails = new JSONObject();
        // Failing the domain-level check returns at once, with no deletion and no audit.
        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1071})) {
            return rb.getString("admp.mgmt.contact_mgmt.delete_contacts.access_denied");
        }

        try {
             logger.log(Level.INFO, "Calling Modify User in the DeleteContactsListener");
                try {
                    String dn = getValue(result, 10004);
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.DELETE_CONTACT_ACTION_ID, authObject);
                    // If the dn is outside the delegated scope, nothing is deleted and the message
                    // is the not-authorized sentence naming delete contacts. The audit still runs,
                    // with empty details.
                    if(!HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                        message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), rb.getString("admp.management.contact_management.delete_contacts")));
                    }
                    else{
                        String guid = getValue(result, 10050);
                        // Keeps the text between the first "{" and the first "}", so "{ab-12}"
                        // becomes "ab-12". The value is used only in the log line. A guid without
                        // braces makes substring throw, which the catch below turns into the
                        // unable-to-delete message.
                        guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
                        ModifyUserListener listener = (ModifyUserListener) bean.getListener();
                        logger.log(Level.INFO, "Starts deleting the contact,guid: " + guid + "dn: " + dn);
                        // The directory delete runs first. If it throws, UserHandler.deleteContact
                        // is not reached and neither is the success text.
                        ADHandler.deleteContact(domainName, loginId, dn);
                        UserHandler.deleteContact(dn);
                        message.append(rb.getString("contacts.message.successfully_deleted_contact"));
                        // Audit details are filled only on success. putOpt leaves out auditInfo
                        // when audit_info is null.
                        auditDetails.put("auditDataObject", auditDataObj);
                        auditDetails.put("objectDN", dn);
                        auditDetails.putOpt("auditInfo", audit_info);
                    }
                } catch (LocalizedException le) {
                le.printStackTrace();
                // The failure text and the exception message are joined directly, with no
                // separator.
                message = new StringBuffer(rb.getString("contacts.message.unable_deleted_contact") + le.getMessage(rb));
            } catch (Exception e) {
                message = new StringBuffer(rb.getString("contacts.message.unable_deleted_contact") + e.getMessage());

            }
                
            // The audit is written on success, on the out-of-scope path and after caught deletion
            // errors alike. If the audit call itself throws, the outer catch prints the trace and
            // the message is still returned.
            TechAuditAPI.getInstance().auditDeleteContact(loginId, rb.getString("admp.management.contact_management.delete_contacts"), getValue(result, 10004), domainName, message.toString(), rb, auditDetails);
        }catch (Exception e) {

                e.printStackTrace();

            }

            logger.log(Level.INFO, "Returned Message is " + message.toString());
            return message.toString();
                
            }

}
