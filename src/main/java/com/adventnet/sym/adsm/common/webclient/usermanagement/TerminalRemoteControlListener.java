/*
 * Writes a user's terminal-service remote control setting from the layout's tsShadowSettings
 * value. modifyUser requires permission 1032 both for the domain and, through the delegated OU
 * map, for the user's DN before doing anything. The Long value is stored as its decimal string in
 * a single-entry attribute list and written with ADHandler.setTerminalServiceProps. The outcome
 * message is then audited and returned.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class TerminalRemoteControlListener extends ModifyUserListener {

    public TerminalRemoteControlListener()
    {
        // These are inherited settings; modifyUser in this class reads only the tsShadowSettings
        // layout key.
        cks = new String[]{"enableRemoteControl","requirePermissions"};
        reportId = new Integer(1018);
        isLayoutBulkMgmt = true;
    }
    /**
     * Returns the access-denied text, an empty string when tsShadowSettings is absent, or the
     * success or failure text. Exceptions outside the inner try are printed, and the partial
     * message is returned.
     */
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean,  Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj)
    {
        // Both the domain permission and the DN's membership in the OUs delegated for action 1032
        // must pass. Either failure returns access-denied with no audit entry.
        if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1032L}) || !HelpdeskUtil.isAuthorizedObject(getValue(result,1004), HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1032L, authObject)))
        {
            return rb.getString("client.DomainAction.access_is_denied");
        }

        StringBuffer message = new StringBuffer();
        try
        {
            ModifyUserListener listener = (ModifyUserListener)bean.getListener();
            // Repeats the 1032 check; as in the profile listener, a per-DN delegation check is
            // made here. If tsShadowSettings is absent, the method returns an empty message and
            // writes no audit entry.
            if(ClientUtil.checkAuthorization(domainVsIds,domainName, 1032L) && layoutProps.get("tsShadowSettings")!= null)
            {
                String sid = getValue(result,1144);
                String dn = getValue(result,1004);
                String userName = getValue(result, 1006);
                isPostMgmtActionSyncNeeded = false;
                // The layout value must be a Long; for example, 3L is written as the string "3".
                // Any other type throws inside the outer try, which leaves message empty.
                long shadowSettings = ((Long)layoutProps.get("tsShadowSettings")).longValue();
                ArrayList setAttributeList = new ArrayList();
                Properties p = new Properties();
                p.put("ATTRIB_LDAP_NAME","tsShadowSettings");
                p.put("ATTRIB_VALUE",String.valueOf(shadowSettings));
                setAttributeList.add(p);

                logger.log(Level.INFO,"MODIFY USER, DOMAIN :  "+domainName+" SID : "+userName+
                        " ATTRIBUTELIST : "+setAttributeList);
                try
                {
                    // The list was just given one entry, so the write branch is the one taken.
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
                    // A failed write replaces the message with the unable-to-modify text followed
                    // by the localized exception message.
                    message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+le.getMessage(rb));
                }
                catch(Exception e)
                {
                    message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+e.getMessage());
                }

                // The audit is made only within the tsShadowSettings branch, after either success
                // or failure.
                TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.ts_remote.mgmtname.terminal_service_remote_attribs"),getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"), auditDataObj, rb);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return message.toString();
    }
}
