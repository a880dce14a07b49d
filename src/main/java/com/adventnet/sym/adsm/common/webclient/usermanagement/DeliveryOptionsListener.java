/*
 * Applies a user's delivery options from layoutProps: forwarding address with its
 * deliver-and-redirect flag, send-on-behalf delegates, recipient limit and send-as rights.
 * modifyUser checks the caller's rights for each attribute and turns each authorized value into an
 * attribute descriptor Properties. It sends that list to ADHandlerForMgmt in one call. Send-as is
 * not written as an attribute: updateSendAsAttribute applies it as an ACE for each SID through
 * ADHandler.delegateTemplate, and getErrorStringForSendAs turns the per-SID result codes into one
 * localized text. Missing-rights names, failures and success text end up in one message that is
 * returned and also passed to TechAuditAPI with the descriptors.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.webclient.TemplateAction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class DeliveryOptionsListener extends ModifyUserListener {

    /**
     * Sets the inherited fields cks, reportId and isLayoutBulkMgmt for this listener.
     */
    public DeliveryOptionsListener() {
        cks = new String[] {"deliverAndReDirect"};
        reportId = new Integer(1009);
        isLayoutBulkMgmt = true;
    }
    
    /**
     * Returns a user-facing message instead of throwing. Failing the domain-level check for right
     * 1023 returns the access-denied text at once. result supplies the SID (key 1144), the DN (key
     * 1004) and the audited name (key 1010) through getValue, and audit_info is read for
     * object_id.
     */
    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, 
							 Properties layoutProps, String domainName, Long loginId,
                             Hashtable audit_info, DataObject auditDataObj) {
        /**
         * This Delivery options attribute modification will be made in two ways.
         *
         * 1) For altRecipient(forwarding address), msExchRecipLimit, publicDelegates
         * attributes simply adding this attribute to setAttributeList also will work.
         *
         * 2) For sendAs attribute an explicit operation has to do. So the variable
         * sendAsDelegates has to be updated along with setAttributeList
         */
        if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1023L})){
            return rb.getString("client.DomainAction.access_is_denied");            
        }
        // message collects the outcome text. authErrorMsg collects the names of actions the caller
        // lacks rights for, separated by commas, so two failed checks give "A, B".
        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        try {
            String sid = getValue(result, 1144);
            String dn  = getValue(result, 1004);
            ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            /* Delivery options has these 4 attributes */
            String[] selectedAttributes = new String[] { "altRecipient","publicDelegates","msExchRecipLimit","sendAs"};
            // sendAsDelegates stays null unless send-as is both requested and authorized, and the
            // later send-as step depends on that. sendAsOperation becomes delete only when the SID
            // list is empty.
            Properties auditSendAsProps = null;
            ArrayList sendAsDelegates = null;
            String sendAsOperation = "add";
            ArrayList setAttributeList = new ArrayList();
            // An attribute is handled only if layoutProps holds a value for it, so absent keys
            // leave that attribute untouched. Each branch pairs a right ID with an OU check on dn.
            // If either fails, nothing is sent for that attribute and its action name goes to
            // authErrorMsg.
            for (int j = 0; j < selectedAttributes.length; j++) {
                if (selectedAttributes[j].equals("publicDelegates") && 
                    layoutProps.get(selectedAttributes[j]) != null) {                    
                    HashMap ouAndExcludeMapForAction    = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1243L, authObject);
                    if(ClientUtil.checkAuthorization(domainVsIds, domainName, 1243L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                        ArrayList publicDelegates = (ArrayList) layoutProps.get(selectedAttributes[j]);
                        int count = publicDelegates.size();
                        Properties p = new Properties();
                        p.put("ATTRIB_VALUE_COUNT",new Long(publicDelegates.size()));
                        p.put("DATA_HANDLER_TYPE",new Long(1));
                        p.put("DW_CONTROL_CODE",new Long(3));
                        // One delegate is stored as a single value and several as the whole list.
                        // An empty list switches the control code from 3 to 1 with an empty value:
                        // [] gives DW_CONTROL_CODE 1 and ATTRIB_VALUE "".
                        if (count > 0) {
                            if (count == 1) {
                                p.put("ATTRIB_VALUE", publicDelegates.get(0));
                            } else {
                                p.put("ATTRIB_VALUE", publicDelegates);
                            }
                        } else {
                            p.put("DW_CONTROL_CODE",new Long(1));
                            p.put("ATTRIB_VALUE", "");
                        }
                        p.put("ATTRIB_LDAP_NAME", "publicDelegates");
                        setAttributeList.add(p);
                    }else{                        
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.send_on_behalf"));
                    }
                } 
                else if (selectedAttributes[j].equals("sendAs") && layoutProps.get(selectedAttributes[j]) != null) {
                    HashMap ouAndExcludeMapForAction    = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1279L, authObject);
                    if(ClientUtil.checkAuthorization(domainVsIds, domainName, 1279L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                        // For send-as, layoutProps holds SIDs. They are passed as given to the ACE
                        // update, and their DNs are looked up only for the audit descriptor.
                        sendAsDelegates = (ArrayList) layoutProps.get(selectedAttributes[j]);
                        int         count       = sendAsDelegates.size();
                        auditSendAsProps = new Properties();          
                        ArrayList dNList = new ArrayList();    
                        String[] tableArray      = new String [] {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails"}; 
                        String[] requiredColumns = new String [] {"DISTINGUISHED_NAME", "SID_STRING"}; 
                        String   criteriaColumn  = "SID_STRING";                                             
                        System.out.println("sendAsDelegates--"+sendAsDelegates);   
                        // Looks up DISTINGUISHED_NAME for each SID in both the user and the group
                        // detail tables, so delegates may be users or groups. The audit value uses
                        // these DNs, while ATTRIB_VALUE_COUNT uses the SID count.
                        ArrayList dbValuesList          =  FcLayoutUtil.getValuesFromTable(tableArray,requiredColumns,criteriaColumn,sendAsDelegates);
                        for(int i=0;i<dbValuesList.size();i++){
                            Properties dbValueProp  = (Properties) dbValuesList.get(i);
                            dNList.add(dbValueProp.getProperty("DISTINGUISHED_NAME"));                    
                        }
                        // auditSendAsProps is not added to setAttributeList here, so it never
                        // reaches the attribute modify call.
                        auditSendAsProps.put("ATTRIB_LDAP_NAME", "sendAs");
                        auditSendAsProps.put("ATTRIB_VALUE_COUNT",new Long(sendAsDelegates.size()));
                        auditSendAsProps.put("DATA_HANDLER_TYPE",new Long(1));
                        auditSendAsProps.put("DW_CONTROL_CODE",new Long(3));
                        if(count > 0){
                            if(count == 1){
                                auditSendAsProps.put("ATTRIB_VALUE",dNList.get(0));
                            }
                            else{
                                auditSendAsProps.put("ATTRIB_VALUE",dNList);
                            }
                        }
                        else{
                            // An empty SID list turns the ACE operation into delete and records an
                            // empty value in the audit descriptor.
                            sendAsOperation = "delete";
                            auditSendAsProps.put("DW_CONTROL_CODE",new Long(1));
                            auditSendAsProps.put("ATTRIB_VALUE","");
                        }  
                    }else{
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }                        
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.send_as"));
                    }
                }
                else if (selectedAttributes[j].equals("altRecipient") && layoutProps.get(selectedAttributes[j]) != null) {
                    HashMap ouAndExcludeMapForAction    = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1245L, authObject);
                    String altRecipient =(String)layoutProps.get("altRecipient");
                    if(ClientUtil.checkAuthorization(domainVsIds, domainName, 1245L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                        // An empty forwarding address clears it: altRecipient gets control code 1
                        // with value none, and deliverAndReDirect is set to false in the same
                        // list.
                        if(altRecipient.equals("")){
                            Properties p = new Properties();
                            p.put("ATTRIB_LDAP_NAME","altRecipient");
                            p.put("ATTRIB_VALUE_COUNT",new Long(1));
                            p.put("DATA_HANDLER_TYPE",new Long(3));
                            p.put("ATTRIB_VALUE", "none");
                            p.put("DW_CONTROL_CODE",new Long(1));

                            Properties p1 = new Properties();
                            p1.put("ATTRIB_LDAP_NAME","deliverAndReDirect");
                            p1.put("ATTRIB_VALUE_COUNT",new Long(1));
                            p1.put("DATA_HANDLER_TYPE",new Long(6));
                            p1.put("ATTRIB_VALUE", "false");
                            p1.put("DW_CONTROL_CODE",new Long(1));
                            setAttributeList.add(p);
                            setAttributeList.add(p1);
                        }
                        else{
                            // Otherwise the new address is sent together with the value under the
                            // layoutProps key deliverAndRedirect, written as deliverAndReDirect.
                            // Neither of these two descriptors sets DW_CONTROL_CODE.
                            String deliverAndReDirect = (String) layoutProps.get("deliverAndRedirect");
                            Properties p = new Properties();
                            p.put("ATTRIB_LDAP_NAME","altRecipient");
                            p.put("ATTRIB_VALUE_COUNT",new Long(1));
                            p.put("DATA_HANDLER_TYPE",new Long(3));
                            p.put("ATTRIB_VALUE", altRecipient);
                            Properties p1 = new Properties();
                            p1.put("ATTRIB_LDAP_NAME","deliverAndReDirect");
                            p1.put("ATTRIB_VALUE_COUNT",new Long(1));
                            p1.put("DATA_HANDLER_TYPE",new Long(6));
                            p1.put("ATTRIB_VALUE", deliverAndReDirect);
                            setAttributeList.add(p);
                            setAttributeList.add(p1);
                        }
                    }else{
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }                        
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.fwding_address"));
                    }
                }
                else if (selectedAttributes[j].equals("msExchRecipLimit") && layoutProps.get(selectedAttributes[j]) != null) {
                    HashMap ouAndExcludeMapForAction    = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1244L, authObject);
                    if(ClientUtil.checkAuthorization(domainVsIds, domainName, 1244L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                        Properties p = new Properties();
                        p.put("ATTRIB_VALUE_COUNT",new Long(1));
                        p.put("DATA_HANDLER_TYPE",new Long(3));   
                        p.put("ATTRIB_LDAP_NAME", "msExchRecipLimit");
                        String defaultRecipientLimits = (String) layoutProps.get("msExchRecipLimit");
                        // A value of -1 selects the default, giving control code 1 and value "-".
                        // Any other string, for example "500", is sent as it is with no control
                        // code.
                        if (defaultRecipientLimits.equals("-1")) {//Default
                            p.put("DW_CONTROL_CODE",new Long(1));
                            p.put("ATTRIB_VALUE", "-");
                        } else {//User Defined
                            p.put("ATTRIB_VALUE", defaultRecipientLimits);
                        }
                        setAttributeList.add(p);
                    }else{
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }                        
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.recipient_limits"));
                    }
                }
            }
            logger.log(java.util.logging.Level.INFO," MODIFY USER, DOMAIN :  "+domainName+ 
                       " SID : " +sid+" ATTRIBUTELIST : "+setAttributeList);
            try {
                // The call is made only when at least one attribute was both requested and
                // authorized; send-as never goes through it. A failure replaces the message with
                // the unable-to-modify text plus the error, and the send-as step below still runs.
                if(setAttributeList.size() != 0){
                    ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(),
                                                attributeList, null);
                    if (message.length() == 0) {
                        message.append(rb.getString("groupmanagement.messages.successfully_modified"));
                    } else {
                        message.insert(0, rb.getString("groupmanagement.messages.successfully_modified") +" : ");
                    }
                }
            } catch (LocalizedException le) {
                message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+
                                           le.getMessage(rb));
            } catch (Exception e) {
                e.printStackTrace();
                message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+
                                           e.getMessage());
            }
            // Doing the operations(add/delete) of 'sendAs' attribute separately and capturing error codes if present.
            if(sendAsDelegates != null){
                try{
                    String errorMsg = "";
                    logger.log(Level.INFO, "modify sendAs permission:"+sendAsDelegates);
                    Hashtable resultProp = updateSendAsAttribute(sendAsDelegates,dn,sendAsOperation,domainName,loginId);
                    errorMsg = getErrorStringForSendAs(resultProp);   
                    if(!errorMsg.equals("")){
                        if(message.length() != 0){
                            message = message.append("-");                        
                        }
                        message = message.append(errorMsg);
                    }
                    // The send-as descriptor joins setAttributeList only now, after the modify
                    // call and only if the ACE step did not throw. It therefore reaches the audit
                    // without ever being written as an attribute.
                    setAttributeList.add(auditSendAsProps);
                }catch(Exception e){
                    message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+
                                           e.getMessage());                    
                
                }
                
            }
            // The missing-rights text is appended after any success or failure text, filled in
            // with the collected action names.
            if(!authErrorMsg.toString().isEmpty()){
                message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
            }            
            // The audit receives the message as built so far, so it records failures and missing
            // rights as well as successes.
            TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.deliv_opts.mgmtname.exchange_delivery_options"),
                                                             getValue(result, 1010), domainName, setAttributeList, new ArrayList(), 
                                                             new ArrayList(), message.toString(), (Long) audit_info.get("object_id"),auditDataObj, rb);
            // This is reached when nothing was changed and nothing failed, for example when
            // layoutProps held none of the four keys. The user still sees the success text,
            // although the audit got an empty message.
            if (message.length() == 0) {
                message.append(rb.getString("groupmanagement.messages.successfully_modified"));
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message.toString();
    }

    /**
     * Applies one ACE (the same access mask, GUID and type for every SID) to the object at dn for
     * each SID, as an add or delete per operation. Returns SID to the result code stored under key
     * Long 1. If delegateTemplate throws, the trace is printed and the failure is rethrown as an
     * unchecked exception.
     */
    public Hashtable updateSendAsAttribute(ArrayList SIDList,String dn,String operation,String domainName,Long loginId){
        ArrayList nativeResult = new ArrayList();
        Hashtable resultSendAs = new Hashtable();
        try{
            ArrayList           aceList             = new ArrayList();
            Hashtable           aceHash             = new Hashtable();
            aceHash.put("ACCESS_MASK", 256L);
            aceHash.put("PERMISSION_GUID", "{ab721a54-1e2f-11d0-9819-00aa0040529b}");
            aceHash.put("INHERIT_TYPE_FLAG", new Long(2));
            aceHash.put("ACE_ID", new Long(1L));
            aceHash.put("ACE_TYPE", 5L);
            aceHash.put("operation",operation);
            aceList.add(aceHash);
            // All SIDs share the one ACE in aceList. Its operation field tells delegateTemplate
            // whether to add or remove it.
            nativeResult = ADHandler.delegateTemplate(domainName, loginId, aceList, SIDList, dn);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage(), ex);
        }
        //Re constructing the errorcode to match SID
        for (int i=0; i < nativeResult.size(); i++) {
            Hashtable resultProp = (Hashtable) nativeResult.get(i);
            resultSendAs.put(SIDList.get(i),resultProp.get(new Long(1)));
        }
        return resultSendAs;
    }
        
    /**
     * Builds the send-as error text. Each value must be a String holding an integer code, 0 counts
     * as success, and failing codes are reduced to their distinct error-string keys. It returns ""
     * when every code is 0 or the map is empty. Otherwise it returns the send-as error prefix
     * followed by the localized errors joined by ", ".
     */
    public String getErrorStringForSendAs(Hashtable resultHash){
        String              resultString        = "";
        ArrayList<String>   errorList      = new ArrayList<String>();
        //Adding unique error codes to an Array and displaying all of them
        Enumeration itr = resultHash.keys();
        while (itr.hasMoreElements()) {
            String sID = (String)itr.nextElement();
            // A code that is not a number makes parseInt throw. In modifyUser that replaces the
            // whole message with the unable-to-modify text.
            Integer resultCode = Integer.parseInt((String)resultHash.get(sID));
            String errorString = TemplateAction.getErrorCodeString(resultCode);
            if (resultCode != 0) {
                // Because errors are deduplicated by key, S1 and S2 failing with the same code
                // give one error in the text, though each SID is still logged.
                if (!errorList.contains(errorString)) {
                    errorList.add(errorString);
                }
                logger.log(Level.INFO, "Error while trying to update sendAs Attribute for : "+sID+" - "+rb.getString(errorString)); 
            }
        }       
        if (!errorList.isEmpty()) {
            resultString =   rb.getString("admp.ad_mgmt.create_user.error_send_as");
            for(int i=0;i<errorList.size();i++){
                if(i == 0){
                    resultString = resultString + rb.getString(errorList.get(i));
                }else{
                    resultString = resultString+", "+rb.getString(errorList.get(i));                    
                }
            }            
        }
       return resultString;
    }
    
}
