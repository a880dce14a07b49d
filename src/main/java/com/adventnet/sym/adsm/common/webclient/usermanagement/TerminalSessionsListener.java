/*
 * Writes up to five terminal-service session limit attributes for one user from layout values.
 * After a domain-level check for permission 1031, each layout key that is present is checked
 * against the action id returned by getId and the user's DN. Permitted keys become name/value
 * Properties, and refused keys contribute the localized text of getActionName's result. The
 * permitted entries go out in one ADHandler.setTerminalServiceProps call. The combined status and
 * not-authorized text is then audited and returned.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class TerminalSessionsListener extends ModifyUserListener {

    public TerminalSessionsListener()
    {
        reportId = new Integer(1017);
        // actions, actionIds and actionNames are parallel arrays, so index i of each describes the
        // same attribute. For example, index 2 pairs tsTimeOutSettingsIdle with 1264 and the
        // idle_session_limit message key. Keep all three in the same order when editing any of
        // them.
        actions = new String[]{"tsTimeOutSettingsDisConnections","tsTimeOutSettingsConnections","tsTimeOutSettingsIdle","tsBrokenTimeOutSettings","tsReConnectSettings"};
        actionIds = new long[]{1262L, 1263L, 1264L, 1265L, 1266L};
        actionNames = new String[]{"admp.mgmt.user_mgmt.cre_single_user.attribname_end_disconnected_session","admp.deleg.hdt_deleg.cre_role.action_name.active_session_limit","admp.deleg.hdt_deleg.cre_role.action_name.idle_session_limit","admp.deleg.hdt_deleg.cre_role.action_name.when_session_limit_reached","admp.deleg.hdt_deleg.cre_role.action_name.allow_reconnection"};

        isLayoutBulkMgmt = true;
    }
    /**
     * Here the domain check sits inside the try, yet access-denied is still returned before
     * anything is written or audited.
     */
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean,  Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj)
    {
        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        try
        {
            if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1031L}))
            {
                return rb.getString("client.DomainAction.access_is_denied");
            }

            String sid = getValue(result,1144);
            String dn = getValue(result,1004);
            String userName = getValue(result, 1006);
            isPostMgmtActionSyncNeeded = false;
            ArrayList setAttributeList = new ArrayList();
            // The loop order set here fixes the order of entries in setAttributeList and of names
            // in authErrorMsg.
            String[] selectedAttributes = {"tsTimeOutSettingsDisConnections","tsTimeOutSettingsConnections","tsTimeOutSettingsIdle","tsBrokenTimeOutSettings","tsReConnectSettings"};
            long[] id = {1262L, 1263L, 1264L, 1265L, 1266L};
            ModifyUserListener listener = (ModifyUserListener)bean.getListener();
            for(int j=0;j<selectedAttributes.length;j++)
            {
                // Absent keys are skipped silently; a key that is present is checked and written
                // even if its value is empty.
                if(layoutProps.get(selectedAttributes[j]) != null)
                {
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, getId(selectedAttributes[j]), authObject);
                    if(ClientUtil.checkAuthorization(domainVsIds,domainName, getId(selectedAttributes[j])) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                        // Values pass through as the entered strings, with no format expansion or
                        // range check.
                        String value = (String)layoutProps.get(selectedAttributes[j]);

                        Properties p = new Properties();
                        // Each branch uses the key itself as the LDAP name, so the written name
                        // always equals selectedAttributes[j].
                        if(selectedAttributes[j].equals("tsTimeOutSettingsDisConnections"))
                        {
                            p.put("ATTRIB_LDAP_NAME","tsTimeOutSettingsDisConnections");
                            p.put("ATTRIB_VALUE",value);
                        }
                        else if(selectedAttributes[j].equals("tsTimeOutSettingsConnections"))
                        {
                            p.put("ATTRIB_LDAP_NAME","tsTimeOutSettingsConnections");
                            p.put("ATTRIB_VALUE",value);
                        }
                        else if(selectedAttributes[j].equals("tsTimeOutSettingsIdle"))
                        {
                            p.put("ATTRIB_LDAP_NAME","tsTimeOutSettingsIdle");
                            p.put("ATTRIB_VALUE",value);
                        }
                        else if(selectedAttributes[j].equals("tsBrokenTimeOutSettings"))
                        {
                            p.put("ATTRIB_LDAP_NAME","tsBrokenTimeOutSettings");
                            p.put("ATTRIB_VALUE",value);
                        }
                        else if(selectedAttributes[j].equals("tsReConnectSettings"))
                        {
                            p.put("ATTRIB_LDAP_NAME","tsReConnectSettings");
                            p.put("ATTRIB_VALUE",value);
                        }
                        setAttributeList.add(p);
                    }else{
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }
                        // getActionName's result is a message key, which rb turns into the
                        // displayed action name.
                        authErrorMsg.append(rb.getString(getActionName(selectedAttributes[j])));
                    }
                }
            }

            logger.log(Level.INFO,"MODIFY USER, DOMAIN :  "+domainName+" SID/user Name : "+userName+ " ATTRIBUTELIST : "+setAttributeList);
            try
            {
                // When nothing was permitted or provided, the result is the unable-to-modify text
                // plus " : ", followed by the not-authorized list if any key was refused.
                if((setAttributeList.size()==0))
                {
                    message.insert(0,rb.getString("usermanagement.messages.unable_modify_user")+" : ");
                }
                else{
                    ADHandler.setTerminalServiceProps(domainName,loginId,userName,setAttributeList, sid, dn);

                    if(message.length() == 0)
                    {
                        message.append(rb.getString("groupmanagement.messages.successfully_modified"));
                    }
                    else{
                        message.insert(0,rb.getString("groupmanagement.messages.successfully_modified_error") + " : ");
                    }
                }
            }
            catch(LocalizedException le)
            {
                message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+le.getMessage(rb));
            }
            catch(Exception e)
            {
                message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+e.getMessage());
            }
            if(!authErrorMsg.toString().isEmpty()){
                message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString() ));
            }
            // The audit is made for every call that passes the domain check, including calls that
            // wrote nothing.
            TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.ts_session.mgmtname.terminal_service_session_attribs"),getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"), auditDataObj, rb);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return message.toString();
    }

}
