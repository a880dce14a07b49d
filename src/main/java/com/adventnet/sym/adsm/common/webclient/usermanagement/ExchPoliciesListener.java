/*
 * Applies Exchange policy settings from a layout form to one user and returns a status message for
 * display. modifyUser first checks a general action permission. Then, for each policy attribute
 * present in layoutProps, it checks that attribute's own action permission and the delegated OU
 * scope against the user's DN, turning permitted string values into attribute property sets and
 * naming refused ones. Those sets go to ADHandlerForMgmt.modifyUser only when the mailbox server
 * check passes, and the retention and UM policies then go through separate ADHandler calls that
 * use a server name parsed from the mailbox server value. The same property sets, with any tag:
 * prefix removed, feed the audit record. The constructor fills the inherited action tables in the
 * order modifyUser walks its attributes.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class ExchPoliciesListener extends ModifyUserListener {

    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {

        // Holds one Properties entry per policy to write, with ATTRIB_LDAP_NAME, ATTRIB_VALUE,
        // ATTRIB_VALUE_COUNT and DATA_HANDLER_TYPE; the same entries are reused for the audit list
        // at the end.
        ArrayList<Properties> setAttributeList = null;
        ArrayList       auditAttributeList      =   null;
    
        Object[]        selectedAttributes  ;
        String          mailBoxServer       =   null;
        boolean         usePowerShell       =   false;
        String          attrValue           =   "";
        ModifyUserListener  listener        =   null;
        StringBuffer    message             =   new StringBuffer() ;
        String          sid                 =   null ;
        String          dn                  =   null ;
        // Comma-separated names of policy actions refused for this user; appended to the result
        // message whatever the outcome, failures included.
        StringBuffer    authErrorMsg        =   new StringBuffer() ;
        Properties p=null;
        String psResult = "";

        try {   

              // Without this broad permission nothing is attempted, and the denial text is
              // returned before any audit entry is written.
              if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1083L})) {
                  return rb.getString("client.DomainAction.access_is_denied");
              }

             // Same order as the actions array set in the constructor. msExchUMMailBoxPolicy is
             // listed so its permission is checked here, but its form value is a Properties
             // object, so the String check below passes over it and it is applied later through
             // enableUMMailbox.
             selectedAttributes =  new String[] {
                                        "msExchSharingPolicyLink"
                                                ,"msExchRBACPolicyLink"
                                                ,"msExchMailboxTemplateLink"
                                                ,"msExchUMMailBoxPolicy"
                                                ,"msExchMobileMailboxPolicyLink"
                                            } ;

              listener = (ModifyUserListener) bean.getListener();
              sid = getValue(result, 1144);
              dn = getValue(result, 1004);
              setAttributeList = new ArrayList<Properties>();
              auditAttributeList = new ArrayList();

              for (int j = 0; j < selectedAttributes.length; j++) {
                   p = new Properties();
                  // Only attributes the form actually submitted are considered; absent ones
                  // neither modify anything nor produce a refusal message.
                  if(layoutProps.get((String)selectedAttributes[j])!=null){
                      HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, getId((String)selectedAttributes[j]), authObject);
                      // Both the action permission and the delegated OU scope for the user's DN
                      // must pass; if either fails, the attribute goes to the refusal branch.
                      if(ClientUtil.checkAuthorization(domainVsIds,domainName, getId((String)selectedAttributes[j])) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {

                          Object obj = layoutProps.get((String)selectedAttributes[j]);

                          if(obj instanceof String){
                              attrValue = (String)obj ;
                              // An empty string means no change for that policy, so no entry is
                              // created.
                              if(attrValue!=null && ! attrValue.equalsIgnoreCase("")){
                                  if(((String)selectedAttributes[j]).equals("msExchSharingPolicyLink")){
                                    p.put("ATTRIB_VALUE",attrValue);
                                    p.put("ATTRIB_LDAP_NAME","msExchSharingPolicyLink");
                                  }else if(((String)selectedAttributes[j]).equals("msExchRBACPolicyLink")){  
                                    p.put("ATTRIB_VALUE",attrValue);
                                    p.put("ATTRIB_LDAP_NAME","msExchRBACPolicyLink");
                                  }else if(((String)selectedAttributes[j]).equals("msExchMailboxTemplateLink")){
                                    p.put("ATTRIB_VALUE",attrValue);
                                    p.put("ATTRIB_LDAP_NAME","msExchMailboxTemplateLink");
                                  } else  if(((String)selectedAttributes[j]).equals("msExchMobileMailboxPolicyLink")){
                                    p.put("ATTRIB_VALUE",attrValue);
                                    p.put("ATTRIB_LDAP_NAME","msExchMobileMailboxPolicyLink");
                                  }
                                    p.put("ATTRIB_VALUE_COUNT", new Long(1));
                                    p.put("DATA_HANDLER_TYPE", new Long(3));
                                    setAttributeList.add(p);                      
                              }
                          }

                      }else{
                          if(!authErrorMsg.toString().isEmpty()) {
                              authErrorMsg.append(", ");
                          }
                          authErrorMsg.append(rb.getString(getActionName((String)selectedAttributes[j])));
                          // Removing the key stops the later retention and UM steps, which read
                          // layoutProps directly, from applying a policy the operator was refused.
                          layoutProps.remove((String)selectedAttributes[j]);
                      }
                  }
              }


             mailBoxServer = getValue(result, 1101);
             // When this check fails, nothing is changed and only the select-valid-recipient text
             // is returned.
             usePowerShell      =   ExchangeUtil.checkExchange2007(mailBoxServer);
             logger.log(Level.INFO, "MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+" ATTRIBUTELIST : "+setAttributeList);

            try {

                if (usePowerShell) {

                    // If every attribute was empty, refused or absent, the write is skipped, but
                    // the retention and UM steps below can still run.
                    if ((setAttributeList.size() != 0)) {

                        ADHandlerForMgmt.modifyUser(domainName,loginId,sid, dn, setAttributeList, new ArrayList(), attributeList, null);
                        if (message.length() != 0) {
                            message.insert(0, rb.getString("groupmanagement.messages.successfully_modified_error") + " : ");
                        } else {
                            message.append(rb.getString("groupmanagement.messages.successfully_modified"));
                        }
                    }
                    // The server name is the text after the last lowercase cn=, so a value ending
                    // in ,cn=EX01 yields EX01 from substring(index + 3). The search is
                    // case-sensitive, and the length test requires at least one character after
                    // cn=; otherwise both policy steps are skipped.
                    int index = mailBoxServer.lastIndexOf("cn=");
                    if (index != -1 && mailBoxServer.trim().length() > index + 3) {
                        Properties exchangeServerDetails    =   null;
                        String exchangeServerName = mailBoxServer.substring(index + 3);
                        exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailBoxServer) ;
                        attrValue = (String) layoutProps.get("msExchMailboxTemplateLink");
                        if (attrValue != null && !attrValue.isEmpty()) {
                                psResult = ADHandler.applyRetentionPolicy(domainName, loginId, exchangeServerName, dn, attrValue,exchangeServerDetails);
                                // A non-empty result is a message key for the failure.
                                // clearSuccessText first drops a lone success text, so the message
                                // reports the error rather than success followed by an error.
                                if(!psResult.equals("")){
                                    clearSuccessText(message);
                                    message.append(rb.getString("admp.management.usermanagement.exch_policies.err_msg.applies_retention"));
                                    message.append(rb.getString(psResult));   
                                }
                        }

                        if (layoutProps.get("msExchUMMailBoxPolicy") != null) {

                            Properties umProps = (Properties) layoutProps.get("msExchUMMailBoxPolicy");
                            // A missing or empty policyName means no UM policy was chosen, so
                            // enableUMMailbox is not called.
                            String policyName = umProps.get("policyName") != null ? (String) umProps.get("policyName") : "";
                            if (!policyName.equals("")) {

                                String pin = (String) umProps.get("pin");
                                String extension = (String) umProps.get("extension");
                                String resetPin = (String) umProps.get("resetPin");
                                // This entry is added after the directory write, so it only
                                // reaches the audit list, and it carries no count or handler type.
                                p = new Properties();
                                p.put("ATTRIB_VALUE",policyName);
                                p.put("ATTRIB_LDAP_NAME","msExchUMMailBoxPolicy");
                                setAttributeList.add(p);
                                 String SIPResourceIdentifier = umProps.getProperty("SIPResourceIdentifier");

                                psResult = ADHandler.enableUMMailbox(domainName, loginId, exchangeServerName, dn, policyName, extension,pin,resetPin,SIPResourceIdentifier,exchangeServerDetails);
                                if(!psResult.equals("")){
                                    clearSuccessText(message);
                                    message.append(rb.getString("admp.management.usermanagement.exch_policies.err_msg.applies_umpolicy"));
                                    message.append(rb.getString(psResult));
                                }

                            }
                        }

                    }
                    // Covers the case where nothing was written and no policy step failed, so
                    // success text is still shown.
                    if (message.length() == 0) {
                        message.append(rb.getString("groupmanagement.messages.successfully_modified"));
                    }
                } else{
                    message.append(rb.getString("admp.mgmt.user_mgmt.exchange_features.statmsg_select_valid_recipient"));
                }

            } catch (LocalizedException le) {
                // Any failure in the write or policy steps replaces all accumulated text with the
                // failure text; the refusal note is still appended below and the audit still runs.
                message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + le.getMessage(rb));
            } catch (Exception e) {
                message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + e.getMessage());
            }
                
                if(!authErrorMsg.toString().isEmpty()) {
                    message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
                }
                
                for (Object attribute : setAttributeList) {
                    Properties prop = (Properties) attribute;
                    String attrVal = (String) prop.get("ATTRIB_VALUE");
		    // Values may carry a tag: prefix, so tag:Default becomes Default. The Properties
		    // entries are changed in place, so setAttributeList holds the stripped value too.
		    if (attrVal.startsWith("tag:")) {
                        attrVal = attrVal.substring(4, attrVal.length());
                    }
                    prop.put("ATTRIB_VALUE", attrVal);
                    auditAttributeList.add(prop);
                }
                if (message.length() == 0) {
                    message.append(rb.getString("groupmanagement.messages.successfully_modified"));
                }
                // The audit stores the final message, so it reflects success, failures and
                // refusals alike.
                TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.exch_features.mgmtname.exchange_policies_attributes"), getValue(result, 1010), domainName, auditAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
        } catch (Exception e) {
            e.printStackTrace();
        }
       return message.toString();
       
    }

    /**
     * Empties the buffer only when it holds exactly the success text; any other content, such as
     * an earlier policy error, is kept, so errors accumulate.
     */
    private void clearSuccessText(StringBuffer message) {
        if (message.toString().equals(rb.getString("groupmanagement.messages.successfully_modified"))) {
            message.setLength(0);
        }
    }
    
    /**
     * The actionIds, actions and actionNames arrays are parallel by position and follow
     * selectedAttributes order, so 1317 pairs with msExchMailboxTemplateLink and the
     * retention-policy name key; reordering one array means reordering all three.
     */
    public ExchPoliciesListener() {
         reportId = new Integer(1037);

        actionIds = new long[]{1315L, 1316L, 1317L, 1318L, 1319L};

        actions = new String[]{
            "msExchSharingPolicyLink",
            "msExchRBACPolicyLink",
            "msExchMailboxTemplateLink",
            "msExchUMMailBoxPolicy",
            "msExchMobileMailboxPolicyLink"};

        actionNames = new String[]{"admp.deleg.hdt_deleg.cre_role.action_name.sharing_policy",
            "admp.deleg.hdt_deleg.cre_role.action_name.role_assignment_policy",
            "admp.deleg.hdt_deleg.cre_role.action_name.retension_policy",
            "admp.deleg.hdt_deleg.cre_role.action_name.um_policy",
            "admp.deleg.hdt_deleg.cre_role.action_name.activesync_policy"};
        isLayoutBulkMgmt = true;
    }
}
