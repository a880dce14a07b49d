/*
 * Clears a user's account lockout by writing lockoutTime as 0 through ADHandlerForMgmt.modifyUser.
 * modifyUser requires permission 1015 for the domain, and the user's DN must lie inside the OUs
 * delegated for that action; otherwise it returns the access-denied text. The lockoutTime entry is
 * sent with empty modify and WinNT lists and the caller's attributeList. The resulting message is
 * audited under the user's name and returned.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class UnlockUsersListener extends ModifyUserListener {

    public UnlockUsersListener()
    {
        reportId = new Integer(1021);
    }
    /**
     * Unlike the terminal listeners, this overload has no layoutProps parameter. The caller's
     * attributeList is forwarded unchanged to the directory call.
     */
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj){
        String dn = getValue(result, 1004);
        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1015L, authObject);
        if(ClientUtil.checkAuthorization(domainVsIds,domainName, new long[]{1015L}) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
            StringBuffer message = new StringBuffer();

            try
            {
                // Repeats the 1015 domain check; if it fails here, the empty message is returned
                // without an audit entry.
                if(!ClientUtil.checkAuthorization(domainVsIds, domainName, 1015L))
                {
                    return message.toString();
                }

                ModifyUserListener listener = (ModifyUserListener)bean.getListener();
                BeanMap props = (BeanMap)bean.get("props");
                String sid = getValue(result, 1144);
                String name = getValue(result, 1006);

                ArrayList setAttributeList = new ArrayList();
                ArrayList modifyAttributeList = new ArrayList();
                ArrayList winNTProviderList = new ArrayList();

                // Worked value: 268435455 & ~0x10 = 268435439. Both variables are only logged and
                // compared below and are never written to the directory.
                int userAccountControl = 0;
                int andUserAccountControl = 268435455;
                // clear the lockout flag (0x10)
                andUserAccountControl = andUserAccountControl & (~0x10);
                logger.log(Level.INFO,"userAccountControl : "+userAccountControl+" andUserAccountControl : "+andUserAccountControl);
                // Because andUserAccountControl is 268435439 rather than 268435455, this condition
                // holds on every call, so the lockoutTime entry is always added.
                if(userAccountControl != 0 || andUserAccountControl != 268435455)
                {
                    Properties p1 = new Properties();
                    // DATA_HANDLER_TYPE 10 and ATTRIB_VALUE_COUNT 1 are passed through for
                    // ADHandlerForMgmt to interpret. The value is a Long 0, not a string as in the
                    // terminal listeners.
                    p1.put("DATA_HANDLER_TYPE",new Long(10L));
                    p1.put("ATTRIB_VALUE_COUNT",new Long(1));
                    p1.put("ATTRIB_LDAP_NAME","lockoutTime");
                    p1.put("ATTRIB_VALUE",new Long(0));
                    setAttributeList.add(p1);
                }
                logger.log(Level.INFO," MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+" ATTRIBUTELIST : "+setAttributeList+" MODIFY ATTRIBUTELIST : "+modifyAttributeList+" WIN NT LIST : "+winNTProviderList);
                try
                {
                    // The lockoutTime entry is always present, so this branch is reached only if
                    // all three lists are empty, which the code above rules out.
                    if((setAttributeList.size()==0 && modifyAttributeList.size()==0 && winNTProviderList.size()==0))
                    {
                        message.insert(0,rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"));
                    }
                    else{

                        // sid, dn and getValue(result,1010) identify the user to the directory
                        // call. A thrown exception replaces the message in the catch blocks below.
                        ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, getValue(result,1010), setAttributeList,modifyAttributeList,winNTProviderList,attributeList, null);

                        if(message.length() == 0)
                        {
                            message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
                        }
                        else{
                            message.insert(0,rb.getString("admp.mgmt.common.statmsg.successfully_modified_error"));
                        }
                    }
                }
                catch(LocalizedException le)
                {
                    le.printStackTrace();
                    // A LocalizedException's text is substituted into the message pattern with
                    // MessageFormat, while other exceptions have their text concatenated after the
                    // pattern.
                    message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),le.getMessage(rb)));
                }
                catch(Exception e)
                {
                    message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error")+e.getMessage());
                }

                // The audit names the user by key 1006, where the terminal listeners use key 1010,
                // and records all three lists along with the final message.
                TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.unlock_users.mgmtname.unlock_users"),name,domainName,setAttributeList,modifyAttributeList,winNTProviderList,message.toString(),(Long)audit_info.get("object_id"), auditDataObj, rb);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return message.toString();
        }
        // Reached when the domain permission or the delegated-OU check at the top fails; nothing
        // is written or audited.
        return rb.getString("admp.mgmt.common.statmsg.access_denied");
    }
}
