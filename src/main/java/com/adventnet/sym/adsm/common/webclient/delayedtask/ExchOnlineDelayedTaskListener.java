/*
 * Runs one queued Exchange Online mailbox change for a single tenant and mailbox. execute reads
 * the tenant id, object name and object id from the task properties, builds a PowerShell script
 * from the task details map, runs it with the tenant password taken from the domain cache, and
 * turns the script output into a message key. Empty output means success; any other text goes
 * through getCustomErrorMsg. The outcome is stored through the inherited status setters, and every
 * task detail is added to the inherited auditPropList before one audit entry is written.
 */
package com.adventnet.sym.adsm.common.webclient.delayedtask;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class ExchOnlineDelayedTaskListener extends ScheduleDelayedTaskListener
{

    @Override
    protected void execute(Properties taskProp, HashMap taskDetails, Long loginId, AdventNetResourceBundle rb,
            Hashtable audit_info, DataObject auditDataObj) {

        String message = "";
        boolean isSuccess = false;
        // DOMAIN_NAME carries the tenant id used both for the password lookup and for running the
        // script.
        String waadTenantId = (String) taskProp.get("DOMAIN_NAME");
        String objectName = (String) taskProp.get("OBJECT_NAME");
        logger.log(Level.FINE, "Executing delayed task for tenant: "+ waadTenantId +" Object modified: " + objectName);

        String objectId = (String) taskProp.get("OBJECT_ID");

        String script = getScriptForExchOnlineTask(taskDetails, objectId);
        Properties o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(waadTenantId);
        String tenantPass = (String)o365Props.get("WAAD_TENANT_PASSWD");

        // Without a stored password no script runs, and the generic error key becomes the message,
        // which getCustomErrorMsg then returns unchanged.
        if (tenantPass != null) {
            message = ADHandler.runCustomExchOnlineScript(waadTenantId, tenantPass, script);
        } else {
            message = "admp.mgmt.gpo_mgmt_some_err_occ";
        }

        // Only empty output counts as success; any returned text, even a warning, marks the task
        // as failed.
        if(message.length()==0) {
            isSuccess = true;
            message = "admp.mgmt.common.text.successfully_modified";
        } else {
            message = getCustomErrorMsg(message, "EXCHONLINECMD", rb);
        }

        setExecutionStatus(isSuccess);			
        setStatusMessage(message);
        logger.log(Level.FINE, "Completed execution of exchange online task. isSuccess: "+isSuccess);

        // Audit properties are filled only after execution, so the audit entry records both the
        // requested values and the final message text.
        setAuditPropList(taskDetails, rb);
        TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.delayedtask.category.exch_online_mbx_mgmt"), 
                objectName, waadTenantId, auditPropList, new ArrayList(), new ArrayList(), rb.getString(message),
                ( Long ) audit_info.get("object_id"), auditDataObj, rb );

    }


    /**
     * Builds commands in a fixed order: enable the archive, one Set-Mailbox with every collected
     * parameter, and the proxy-address update, all wrapped in a check that the mailbox exists;
     * group links, CAS protocol settings and Set-User follow after the closing brace, so they run
     * even when the check fails. A flag's presence as a key, not its value, triggers each part,
     * and an empty map yields an empty script.
     */
    private String getScriptForExchOnlineTask(HashMap inputMap, String objectId) {

            String script = new String();
            String setMailboxScript = new String();
            String addDistGroupMemCommonScript = "Add-DistributionGroupMember -Identity";
            String o365GroupCommonScript = "Add-UnifiedGroupLinks -Identity";

            if(inputMap.size() > 0) {
                if(inputMap.get("InPlaceArchive") != null) {

                    String enableMailboxScript = "Enable-Mailbox -Identity " + objectId + " -Archive ";
                    if(inputMap.get("ArchiveName") != null) {
                        String archiveName = (String)inputMap.get("ArchiveName");

                        // An empty archive name adds no -ArchiveName parameter.
                        if(archiveName.length()>0){
                            // escape characters that are special inside a double-quoted PowerShell string
                            archiveName = archiveName.replace("`", "``").replace("\"", "`\"").replace("$", "`$");
                            // Backticks are doubled before quotes and dollars get theirs, so the
                            // added backticks are not doubled again; for example a$"b becomes
                            // "a`$`"b".
                            enableMailboxScript = enableMailboxScript + "-ArchiveName \"" + archiveName + "\"";

                        }
                    }
                    script = script + enableMailboxScript + ";";
                }

                if(inputMap.get("LitigationHoldEnabled") != null) {
                    // The hold can only be switched on here, and -Confirm:$false suppresses the
                    // prompt.
                    setMailboxScript = setMailboxScript + " -LitigationHoldEnabled $true -Confirm:$false";

                    if(inputMap.get("LitigationHoldDuration") != null) {
                        String duration = (String)inputMap.get("LitigationHoldDuration");
                        if( duration.length() > 0 )
                        setMailboxScript = setMailboxScript + " -LitigationHoldDuration "+ quoteLiteral(duration);
                    }
                }

                if(inputMap.get("Alias") != null) {
                    String alias = (String) inputMap.get("Alias");
                    // escape characters that are special inside a double-quoted PowerShell string
                    alias = alias.replace("`", "``").replace("\"", "`\"").replace("$", "`$");
                    setMailboxScript = setMailboxScript + " -Alias \"" + alias + "\"";
                }

                if(inputMap.get("HiddenFromAddressListsEnabled") != null) {
                    setMailboxScript = setMailboxScript + " -HiddenFromAddressListsEnabled $true";
                }

                if(inputMap.get("AuditEnabled") != null) {
                    setMailboxScript = setMailboxScript + " -AuditEnabled $true";
                }

                if(inputMap.get("AddressBookPolicy") != null) {
                    // Backslashes are doubled before the value is put in single quotes, so a\b
                    // becomes 'a\\b'.
                    String val = ((String) inputMap.get("AddressBookPolicy")).replace("\\", "\\\\");
                    setMailboxScript = setMailboxScript + " -AddressBookPolicy "+ quoteLiteral(val);
                }
                
                if(inputMap.get("RetentionPolicy") != null) {
                    String val = ((String) inputMap.get("RetentionPolicy")).replace("\\", "\\\\");
                    setMailboxScript = setMailboxScript + " -RetentionPolicy "+ quoteLiteral(val);
                }
                
                if(inputMap.get("RoleAssignmentPolicy") != null) {
                    String val = ((String) inputMap.get("RoleAssignmentPolicy")).replace("\\", "\\\\");
                    setMailboxScript = setMailboxScript + " -RoleAssignmentPolicy "+ quoteLiteral(val);
                }
                
                if(inputMap.get("SharingPolicy") != null) {
                    String val = ((String) inputMap.get("SharingPolicy")).replace("\\", "\\\\");
                    setMailboxScript = setMailboxScript + " -SharingPolicy "+ quoteLiteral(val);
                }
                        
                String proxyAddressScript = "";
                if(inputMap.get("O365ProxyAddresses") != null) {
                    // Besides quotes and dollars, &, apostrophe, semicolon and # are also
                    // backtick-escaped because this value sits inside a double-quoted string.
                    String inputValue = (String) inputMap.get("O365ProxyAddresses");
                        inputValue = inputValue.replace("`", "``")  
                            .replace("\"", "`\"")  
                            .replace("$", "`$")  
                            .replace("&", "`&")  
                            .replace("'", "`'")  
                            .replace(";", "`;")  	
                            .replace("#", "`#");
                    
                    // The script strips spaces from the value, collects the mailbox's current
                    // addresses and, when the new list holds a primary "SMTP:" entry, drops the
                    // case-sensitive SMTP: prefix from existing addresses. It then parses the
                    // value as a JSON array, drops blank entries, appends the rest, removes
                    // duplicates and sets the combined list. For example, existing SMTP:old@x plus
                    // ["SMTP:new@x"] gives old@x and SMTP:new@x.
                    proxyAddressScript = "$identity = \""+objectId+"\"; $proxyAddresses = \""+inputValue+"\";";
                    proxyAddressScript = proxyAddressScript +  "if($proxyAddresses -ne $null) {$proxyAddresses = $proxyAddresses.Replace(' ',''); }";
                    proxyAddressScript = proxyAddressScript + "$emails = Get-Mailbox -Identity $identity|select EmailAddresses|%{$_.EmailAddresses}; "
                            + "$otherSMTPAddressOld=@(); "
                            + "\tforeach ($email in $emails) "
                            + "\t{ "
                            + "\t\tif($email -clike 'SMTP*' -and $proxyAddresses -clike '*\"SMTP:*') "
                            + "\t\t{ "
                            + "\t\t\t$email = $email -replace 'SMTP:',''; "
                            + "\t\t} "
                            + "\t\t$otherSMTPAddressOld += $email; "
                            + "\t} ";
                        proxyAddressScript = proxyAddressScript + "$otherSMTPAddressOld; \tif($proxyAddresses -ne $null) \t"
                            + "{ \t\t$proxyAddresses = ConvertFrom-Json($proxyAddresses) |Where-Object {$_.trim() -ne ''}|%{$_.Trim()}; "
                            + "$otherSMTPAddressOld += $proxyAddresses; \t} \t"
                            + "$otherSMTPAddressOld = $otherSMTPAddressOld | Select -Unique;";
                    proxyAddressScript = proxyAddressScript + "Set-Mailbox -Identity $identity -EmailAddresses $otherSMTPAddressOld;";              
                }

                // Set-Mailbox is emitted once, carrying every parameter collected above, and only
                // when at least one mailbox flag was present.
                if(setMailboxScript.length()!=0) {
                    setMailboxScript = "Set-Mailbox -Identity " + objectId + " " + setMailboxScript + ";";
                }

                if( script.length() != 0 || setMailboxScript.length() !=0 || proxyAddressScript != null)
                {
                    /*
                        Checking the existence of a mailbox with the given identity. If such does not exist the script fails 
                        with the message. 
                        Error: Write-Error: mailbox not found.
                    */
                    String checkMailbox = "$mailbox = Get-Mailbox -Identity \"" + objectId +  "\";" 
                    			+   "if($mailbox -eq $null)" 
                    			+   "{Write-Error 'mailbox not found. ' -ErrorId 'ObjectNotFound'; }" 
                    			+   "else{";
                    // Existing-mailbox work runs only inside the else branch; when the mailbox is
                    // missing, Write-Error produces the "mailbox not found" text that
                    // getCustomErrorMsg recognizes.
                    script = checkMailbox + script + setMailboxScript + proxyAddressScript + "}";
                }

                if(inputMap.get("DistributionGroupMember") != null) {
                    ArrayList<String> groupList = (ArrayList<String>) inputMap.get("DistributionGroupMember");
                
                    for(int i=0; i<groupList.size();i++) {
                            // One command per group, with the group name single-quoted; two groups
                            // give two Add-DistributionGroupMember commands for the same member.
                            script  = script + addDistGroupMemCommonScript +" "+quoteLiteral(groupList.get(i))+
                            " -Confirm:$false -Member "+objectId+" -BypassSecurityGroupManagerCheck;";
                    }
                }

                if(inputMap.get("O365GroupMember") != null) {
                ArrayList<String> groupList = (ArrayList<String>) inputMap.get("O365GroupMember");

                    for(int i=0; i<groupList.size();i++) {
                            script  = script + o365GroupCommonScript +" "+quoteLiteral(groupList.get(i))+
                            " -Confirm:$false -LinkType Members -Links "+objectId+ ";";
                    }
                }

                if(inputMap.get("protocolSettings") != null) {
                    // The settings string is split on whitespace, so "-PopEnabled $false
                    // -ActiveSyncMailboxPolicy Default Policy" becomes -PopEnabled $false
                    // -ActiveSyncMailboxPolicy 'Default' 'Policy'.
                    script = script + "Set-CASMailbox -Identity " + objectId + " " + quoteParameterValues((String) inputMap.get("protocolSettings")) + ";";
                }

                if(inputMap.get("RemotePowerShellEnabled") != null) {
                    script = script + "Set-User -Identity " + objectId + " -RemotePowerShellEnabled $true;";
                }
            }

            // The whole script, including aliases and addresses, is written to the log at INFO
            // level.
            logger.log(Level.INFO, "ExchangeOnline Delayed task script :: "+script);
            return script;
    }

    /**
     * Returns a single-quoted PowerShell literal; the ASCII apostrophe and the typographic single
     * quotes, which PowerShell also accepts as single quotes, are doubled through $0$0, so O'Neil
     * becomes 'O''Neil'.
     */
    private static String quoteLiteral(String value) {
            return "'" + value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

    private static String quoteParameterValues(String settings) {
            StringBuilder sb = new StringBuilder();
            // Tokens of the form -Name, -Name: or -Name:$true, and bare $true, $false or $null in
            // any case, pass through unchanged; every other token is quoted, and blank input
            // yields an empty string.
            for (String token : settings.trim().split("\\s+")) {
                    if (token.length() == 0) {
                            continue;
                    }
                    if (sb.length() > 0) {
                            sb.append(' ');
                    }
                    if (token.matches("-[A-Za-z0-9]+(:(\\$(?i:true|false|null))?)?") || token.matches("\\$(?i:true|false|null)")) {
                            sb.append(token);
                    } else {
                            sb.append(quoteLiteral(token));
                    }
            }
            return sb.toString();
    }

    /**
     * Adds one property per task detail key, labelled with the bundle text for that key. Group
     * lists are mapped to display names, and every other value is cast to String, so each key
     * needs a bundle entry. Entries are appended, so each call adds to the list.
     */
    private void setAuditPropList(HashMap inputMap, AdventNetResourceBundle rb) {

            for(Object key : inputMap.keySet()) {
                    String keyStr = key.toString();
                    Properties auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", rb.getString(keyStr));

                    if(keyStr.equalsIgnoreCase("DistributionGroupMember") || keyStr.equalsIgnoreCase("O365GroupMember")) {

                            ArrayList listForAudit = O365MgmtHandler.getDisplayNameForAudit((ArrayList<String>)inputMap.get(keyStr));
                            auditProp.put("ATTRIB_VALUE", listForAudit);

                    } else {
                            auditProp.put("ATTRIB_VALUE",(String)inputMap.get(keyStr));
                    }
                    auditPropList.add(auditProp);
            }      
    }
	
    public static String getCustomErrorMsg(String error, String commandName, AdventNetResourceBundle rb) {

            String errorMsg = "";

            // The first phrase is matched case-sensitively and "couldn't be found" without regard
            // to case, while "user not found" and "aadsts50034" must appear in lower case.
            if ((error.contains("the operation couldn't be performed") && error.toLowerCase().contains("couldn't be found")) || error.contains("user not found") || error.contains("aadsts50034")) {
                    if (commandName.equals("EXCHONLINECMD")) {
                            return "admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user";
                    } else {
                            return "admp.ad_mgmt.modify_user.user_not_found";
                    }
            } else if(error.toLowerCase().contains("mailbox not found")){
                    return "admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user";
            }

            // Unrecognized output is returned as is, so execute passes raw script text on as the
            // status message.
            return error;
    }

}
