/*
 * Writes the terminal-service profile settings for one user record: profile path, home folder and
 * whether logon is allowed. modifyUser first requires permission 1029 for the domain. It then
 * checks each of the three layout keys on its own, using that attribute's action id and the user's
 * DN. Permitted values become name/value Properties, and refused ones add their localized names to
 * a separate list. All permitted entries are written in one ADHandler.setTerminalServiceProps
 * call, and a backslash-prefixed home folder is then also created with default ACEs. The combined
 * status and not-authorized text is audited and returned.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Uses state inherited from ModifyUserListener: domainVsIds and authObject for authorization
 * checks, rb for localized text, and logger.
 */
public class TerminalProfileListener extends ModifyUserListener {

    public TerminalProfileListener()
    {
        reportId = new Integer(1015);
        isLayoutBulkMgmt = true;
    }
    /**
     * Returns a localized status string. result holds the user's values, read by numeric key
     * through getValue, and layoutProps holds the values entered for the layout. If an exception
     * escapes the inner try, it is only printed and whatever message was built so far is returned,
     * possibly empty.
     */
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean,  Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj)
    {
        // Domain-level gate: without permission 1029 nothing is written or audited, and the
        // access-denied text is returned at once.
        if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1029L}))
        {
            return rb.getString("client.DomainAction.access_is_denied");
        }

        // message holds the outcome text. authErrorMsg gathers the names of refused attributes,
        // separated by commas, and is appended to message at the end.
        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        try
        {
            // Only these three layout keys drive the loop; tsHomeDirDrive is read only as a
            // companion of a backslash-prefixed tsHomeDir.
            String[] selectedAttributes = {"tsProfilePath","tsHomeDir","tsAllowLogon"};
            
            String sid = getValue(result,1144);
            String dn = getValue(result,1004);
            String userName = getValue(result, 1006);
            // Set before any write, so it stays false even when the write later fails.
            isPostMgmtActionSyncNeeded = false;
            ModifyUserListener listener = (ModifyUserListener)bean.getListener();
            ArrayList setAttributeList = new ArrayList();
            boolean homeFolderOptionSelected = false;
            String tsHomeFolder = "";
            String val = " ";
            for(int j=0;j<selectedAttributes.length;j++)
            {
                // Each attribute needs both the domain permission for its action (1259 here) and
                // the DN inside the OUs delegated for that same action. Keys absent from
                // layoutProps are skipped with no check and no error text.
                if(selectedAttributes[j].equals("tsProfilePath") && layoutProps.get(selectedAttributes[j]) != null)
                {
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1259L, authObject);
                    if(ClientUtil.checkAuthorization(domainVsIds,domainName, 1259L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                        // The layout value is expanded through FormatClientUtil.getFormatValue
                        // with the user's result values. An empty expansion still adds an entry,
                        // so the attribute is written as the empty string.
                        val = FormatClientUtil.getFormatValue((String)layoutProps.get(selectedAttributes[j]),result,domainName,"");
                        if(val.equals("")){
                            val = "";
                        }

                        Properties p = new Properties();
                        p.put("ATTRIB_VALUE",val);
                        p.put("ATTRIB_LDAP_NAME",selectedAttributes[j]);
                        setAttributeList.add(p);
                    }else{
                        // The separator is added only once a name is already present, so two
                        // refusals read as "A, B".
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString("aadmp.deleg.hdt_deleg.cre_role.action_name.ts_profile_path"));
                    }
                }
                else if(selectedAttributes[j].equals("tsHomeDir") && layoutProps.get(selectedAttributes[j]) != null)
                {
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1258L, authObject);
                    if(ClientUtil.checkAuthorization(domainVsIds,domainName, 1258L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                        tsHomeFolder = (String)layoutProps.get(selectedAttributes[j]);
                        // Without a leading backslash the expanded value is only stored. With one,
                        // it is stored and also marked for folder creation after the write,
                        // together with the drive letter if the layout supplies one.
                        if(!tsHomeFolder.startsWith("\\")){
                            val = FormatClientUtil.getFormatValue(tsHomeFolder,result,domainName,"");
                            if(val.equals("")){
                                val = "";
                            }

                            Properties p = new Properties();
                            p.put("ATTRIB_LDAP_NAME","tsHomeDir");
                            p.put("ATTRIB_VALUE",val);
                            setAttributeList.add(p);
                        }
                        else{
                            // This flag triggers the folder creation step, which runs only after
                            // setTerminalServiceProps has returned without throwing.
                            homeFolderOptionSelected = true;
                            Properties p = new Properties();
                            p.put("ATTRIB_LDAP_NAME","tsHomeDir");
                            p.put("ATTRIB_VALUE",FormatClientUtil.getFormatValue(tsHomeFolder,result,domainName,""));
                            setAttributeList.add(p);
                            // tsHomeDirDrive is copied exactly as entered, without format
                            // expansion, and only in this backslash branch.
                            if(layoutProps.get("tsHomeDirDrive")!=null){
                                Properties p1 = new Properties();
                                p1.put("ATTRIB_LDAP_NAME","tsHomeDirDrive");
                                p1.put("ATTRIB_VALUE",(String)layoutProps.get("tsHomeDirDrive"));
                                setAttributeList.add(p1);
                            }
                        }
                    }else{
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.ts_home_folder"));
                    }
                }
                else if(selectedAttributes[j].equals("tsAllowLogon") && layoutProps.get(selectedAttributes[j]) != null)
                {
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1260L, authObject);

                    if(ClientUtil.checkAuthorization(domainVsIds,domainName, 1260L) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                        String allowLogon = (String)layoutProps.get(selectedAttributes[j]);

                        Properties p = new Properties();
                        p.put("ATTRIB_LDAP_NAME","tsAllowLogon");
                        // Any value other than exactly "1", for example "true", is written as "0".
                        if(allowLogon.equals("1")){
                            p.put("ATTRIB_VALUE","1");
                        }
                        else{
                            p.put("ATTRIB_VALUE","0");
                        }
                        setAttributeList.add(p);
                    }else{
                        if(!authErrorMsg.toString().isEmpty()){
                            authErrorMsg.append(", ");
                        }
                        authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.ts_allow_logon"));
                    }
                }
            }

            logger.log(Level.INFO,"MODIFY USER, DOMAIN :  "+domainName+" SID : "+userName+
                    " ATTRIBUTELIST : "+setAttributeList);
            try
            {
                // An empty list means every key was absent or refused. Nothing is written and the
                // unable-to-modify text is reported, but the audit entry below is still made.
                if((setAttributeList.size()==0))
                {
                    message.insert(0,rb.getString("usermanagement.messages.unable_modify_user"));
                }
                else{
                    // One call writes every permitted attribute. If it throws, the catch blocks
                    // below replace the whole message with the failure text.
                    ADHandler.setTerminalServiceProps(domainName,loginId,userName,setAttributeList, sid, dn);
                    ArrayList aceList = new ArrayList();
                    

                    if(message.length() == 0)
                    {
                        message.append(rb.getString("groupmanagement.messages.successfully_modified"));
                    }
                    else{
                        message.insert(0,rb.getString("groupmanagement.messages.successfully_modified_error") + " : ");
                    }
                    // The folder path is expanded again in the same way as the stored tsHomeDir
                    // value, and it receives the default ACE list for the user's SID. A failure
                    // here is appended to the success text rather than replacing it.
                    if(homeFolderOptionSelected){
                        try
                        {
                            aceList = UserPermissionsHandler.getInstance().getDefaultACEList(sid,null, domainName);
                            ADHandlerForMgmt.createFileFolder(domainName, loginId,FormatClientUtil.getFormatValue(tsHomeFolder,result,domainName,""), sid, null, aceList);
                        }
                        catch(LocalizedException le)
                        {
                            message.append(rb.getString("usermanagement.messages.error_creating_homefolder")+le.getMessage(rb));
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                            message.append(rb.getString("usermanagement.messages.error_creating_homefolder")+ex.getMessage());
                        }
                    }
                }
            }
            catch(LocalizedException le)
            {
                // Replacing message discards anything built before the failure; refused-attribute
                // names are still appended below.
                message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+le.getMessage(rb));
            }
            catch(Exception e)
            {
                message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+e.getMessage());
            }
            if(!authErrorMsg.toString().isEmpty()){
                // Not-authorized names follow the success or failure text, so a partly permitted
                // run reports both.
                message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString() ));
            }
            // The audit records the attempted attribute list and the final message, even when the
            // write failed or nothing was permitted. audit_info's object_id is cast to Long.
            TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.ts_profile.mgmtname.terminal_service_profile_attribs"),getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"), auditDataObj, rb);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return message.toString();
    }
    /**
     * This overload ignores the bean and delegates to the inherited single-argument version.
     */
    public void setEmptyFieldsMessage(HttpServletRequest request,ReportBean bean){
        setEmptyFieldsMessage(request);
    }
}
