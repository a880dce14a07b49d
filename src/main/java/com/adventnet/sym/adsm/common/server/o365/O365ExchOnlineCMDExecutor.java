/*
 * Runs Exchange Online PowerShell cmdlets for a tenant and turns their output into property maps,
 * JSON text or command strings. Each executor resolves the tenant to an account ID, loads its
 * credential, obtains an Exchange session either directly or through a queue, and runs the cmdlet
 * synchronously. Errors come back in a Hashtable with ERROR_MESSAGE, IS_ERROR and RESULT_DATA
 * keys. getExchValuesProp sorts requested attribute names into the three attribute groups, then
 * runs Get-Mailbox, Get-CASMailbox and Get-User in that order. It normalizes quota, archive, hold
 * and SMTP-auth values through getCustomizedValue and getSizeInBytes. The remaining helpers build
 * cmdlet text: proxy address scripts and parameter substitution into templates.
 */
package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds only static members: a shared logger, the attribute name tables, and executor and helper
 * methods that keep no state between calls.
 */
public class O365ExchOnlineCMDExecutor {
    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

    /**
     * Lower-case names read through Get-Mailbox in getExchValuesProp. They must stay lower case
     * because the lookup lower-cases the requested name before contains(). o365proxyaddresses and
     * inplacearchive are fetched as EmailAddresses and ArchiveGuid.
     */
    public final static String[] EXCHANGE_NATIVE_ATTRIBS = {
        "litigationholdenabled", "litigationholdduration", "hiddenfromaddresslistsenabled",
        "o365proxyaddresses", "auditenabled", "distinguishedname", "userprincipalname",
        "alias", "inplacearchive", "archivestatus",
        "archivename", "retentionpolicy", "sharingpolicy", "roleassignmentpolicy",
        "addressbookpolicy", "issuewarningquota", "prohibitsendquota", "prohibitsendreceivequota"
    };

    /**
     * Lower-case names read through Get-CASMailbox. This list is checked first, so a name in both
     * this list and the native list would go to the CAS call only.
     */
    public final static String[] EXCHANGE_CAS_ATTRIBS = {
        "imapenabled", "mapienabled",
        "popenabled", "ewsenabled", "owaenabled", "owafordevicesenabled",
        "smtpclientauthenticationdisabled", "activesyncenabled"
    };

    /**
     * Lower-case names read through Get-User. This list is checked last, so a name here is used
     * only if it is in neither list above.
     */
    public final static String[] EXCHANGE_USER_ATTRIBS = {
        "remotepowershellenabled"
    };

    /**
     * Lower-case Exchange attribute names drawn from all three groups above. It leaves out
     * distinguishedname, userprincipalname, alias, archivestatus and archivename.
     */
    public final static String[] CREATION_EXCHANGE_USER_ATTRIBS = {"litigationholdenabled", 
    		"litigationholdduration","inplacearchive", "hiddenfromaddresslistsenabled",
    		"auditenabled","remotepowershellenabled","o365proxyaddresses",
    		"retentionpolicy", "sharingpolicy", "roleassignmentpolicy", "addressbookpolicy","imapenabled","mapienabled",
    		"popenabled","ewsenabled","owaenabled","owafordevicesenabled","smtpclientauthenticationdisabled",
    		"activesyncenabled","issuewarningquota","prohibitsendquota","prohibitsendreceivequota"
    };
    /**
     * The four policy attribute names, each of which also appears in EXCHANGE_NATIVE_ATTRIBS.
     */
    public final static String[] O365_POLICY_LIST = {"retentionpolicy", "sharingpolicy", "roleassignmentpolicy", "addressbookpolicy"};

    /**
     * Runs one cmdlet in a newly acquired Exchange session and returns a Hashtable with three
     * keys. ERROR_MESSAGE is a String, empty on success; IS_ERROR is a Boolean; RESULT_DATA is a
     * Properties. Each result value is wrapped in a one-element ArrayList, the shape that
     * getCustomizedValue and getExchValuesProp read back with get(0). RESULT_DATA can hold data
     * even when IS_ERROR is true, because results and native errors are gathered independently.
     */
    public static Hashtable executeExchOnlineCommand(String cmdlet, String tenantName, String[] attributes, AdventNetResourceBundle rb) {
        String msg = "";
        NativeException nativeException = new NativeException();
        Hashtable resultHash = new Hashtable();
        Boolean isError = false;
        Hashtable result = null;
        Properties resultData = new Properties();
        try {
            // The tenant name resolves to a WAAD domain ID, then to an account ID, whose stored
            // credential opens the session. A failure at any of these steps lands in the catch
            // below.
            Long o365AccountID = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenantName));
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountID);
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials,true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
            
            // A null session is turned into an exception, so it reports the same fixed message key
            // as any other failure.
            if (sessionInfo == null) {
                throw new Exception("Exchange Session unavailable");
            }
            // Errors raised inside the native call are collected into nativeException rather than
            // thrown, so they are checked only after the results are copied.
            result = PSNativeHandler.execExchangeCommandSyncHashtable(cmdlet, attributes, sessionInfo, nativeException);

            if(result != null) {
                // A Properties map cannot hold null values, so each value, null included, is
                // wrapped in a list. For example, key Alias with value user1 becomes Alias ->
                // [user1].
                for(Object key: result.keySet()) {
                    ArrayList value = new ArrayList();
                    value.add(result.get(key));
                    resultData.put(key.toString(), value);
                }
            }

            if(nativeException != null) {
                // Only the first recorded error is reported. The not-found key is kept as a
                // resource key so getExchValuesProp can compare it exactly. Any other error is
                // replaced by the unmodified native text when that field exists, and otherwise
                // falls back to the key.
                JSONObject errorJSON = nativeException.getFirstErrorMessage();
                if(errorJSON != null){
                    isError = true;
                    msg = errorJSON.optString("NATIVE_ERROR_MESSAGE", "o365.mgmt.common.failure");
                    if(!msg.equals("o365.native.exception.user_object_not_found")){
                        msg = errorJSON.optString("UNMODIFIED_ERROR_MSG", msg);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including a missing session or a failed credential lookup, is
            // reported under one fixed message key.
            ex.printStackTrace();
            isError = true;
            msg = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        // The condition only gates the call. The record is still written at FINE, so the logger's
        // own level decides whether it appears.
        if(isError || ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")) {
            mgmtLog.log(Level.FINE, "executeExchOnlineCommand Command: " + cmdlet + " IS_ERROR: " + isError + " message: " + msg);
        }

        resultHash.put("ERROR_MESSAGE", msg);
        resultHash.put("IS_ERROR", isError);
        resultHash.put("RESULT_DATA", resultData);
        return resultHash;
    }
    /**
     * Same contract and error handling as executeExchOnlineCommand. The difference is that the
     * session comes from the shared O365QueueHandler instead of this thread acquiring it directly.
     */
    public static Hashtable executeExchOnlineCommandInQueue(String cmdlet, String tenantName, String[] attributes, AdventNetResourceBundle rb) {
        String msg = "";
        NativeException nativeException = new NativeException();
        Hashtable resultHash = new Hashtable();
        Boolean isError = false;
        Hashtable result = null;
        Properties resultData = new Properties();
        try {
            Long o365AccountID = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenantName));
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountID);
            
            O365QueueHandler queueHandler = O365QueueHandler.getInstance();
            
            // The queue object serves as both the request and the reply. Its completion flag and
            // session info are read back below once the queue has handled it.
            O365QueueObject queueObject = new O365QueueObject(credentials, true,
                    O365SessionHandler.SessionType.EXCHANGE);
            queueHandler.addToQueue(queueObject);
          
            // wait until the queued session request has been processed
            while(!queueObject.getIsCompleted()) {
                // Polls every 200 ms with no upper bound, so the caller blocks for as long as the
                // queue takes. An interrupted sleep is printed and polling continues.
                try {
                    Thread.sleep(200);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            
            O365SessionHandler.SessionInfo sessionInfo = queueObject.getSessionInfo();
            // A completed request can still carry no session, and that case is treated like a
            // failed acquisition.
            if (sessionInfo == null) {
                throw new Exception("Exchange Session unavailable");
            }
            result = PSNativeHandler.execExchangeCommandSyncHashtable(cmdlet, attributes, sessionInfo, nativeException);

            if(result != null) {
                for(Object key: result.keySet()) {
                    ArrayList value = new ArrayList();
                    value.add(result.get(key));
                    resultData.put(key.toString(), value);
                }
            }

            if(nativeException != null) {
                JSONObject errorJSON = nativeException.getFirstErrorMessage();
                if(errorJSON != null){
                    isError = true;
                    msg = errorJSON.optString("NATIVE_ERROR_MESSAGE", "o365.mgmt.common.failure");
                    if(!msg.equals("o365.native.exception.user_object_not_found")){
                        msg = errorJSON.optString("UNMODIFIED_ERROR_MSG", msg);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isError = true;
            msg = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        if(isError || ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")) {
            mgmtLog.log(Level.FINE, "executeExchOnlineCommand Command: " + cmdlet + " IS_ERROR: " + isError + " message: " + msg);
        }

        resultHash.put("ERROR_MESSAGE", msg);
        resultHash.put("IS_ERROR", isError);
        resultHash.put("RESULT_DATA", resultData);
        return resultHash;
    }

    /**
     * Variant for cmdlets that return several objects. RESULT_DATA is the List from the native
     * layer, passed through without the per-value list wrapping. It stays an empty ArrayList when
     * an exception occurs before the call returns.
     */
    public static Hashtable executeExchOnlineCommandList(String cmdlet, String tenantName, String[] attributes) {
        String msg = "";
        Boolean isError = false;
        List result = new ArrayList();
        Hashtable resultHash = new Hashtable();
        NativeException nativeException = new NativeException();
        try {
            Long o365AccountID = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenantName));
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountID);
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials,true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
            if (sessionInfo == null) {
                throw new Exception("Exchange Session unavailable");
            }
            result = PSNativeHandler.execExchangeCommandSyncList(cmdlet, attributes, sessionInfo, nativeException);

            if(nativeException != null) {
                JSONObject errorJSON = nativeException.getFirstErrorMessage();
                if(errorJSON != null){
                    isError = true;
                    msg = errorJSON.optString("NATIVE_ERROR_MESSAGE", "o365.mgmt.common.failure");
                    if(!msg.equals("o365.native.exception.user_object_not_found")){
                        msg = errorJSON.optString("UNMODIFIED_ERROR_MSG", msg);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isError = true;
            msg = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        if(isError || ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")) {
            mgmtLog.log(Level.FINE, "executeExchOnlineCommandList Command: " + cmdlet + " IS_ERROR: " + isError + " message: " + msg);
        }

        resultHash.put("ERROR_MESSAGE", msg);
        resultHash.put("IS_ERROR", isError);
        resultHash.put("RESULT_DATA", result);
        return resultHash;
    }

    /**
     * Reads the requested Exchange attributes of one user and returns them as Properties of
     * one-element lists. It adds isO365ExchangeUser=true unless a cmdlet reported the user as not
     * found. Errors other than not-found are only logged, so the flag is still set and the map
     * holds whatever the other cmdlets returned. An exception ends the work and returns what was
     * gathered so far.
     */
    public static Properties getExchValuesProp(ArrayList<String> exchAttributeList, String o365Tenant, String objectID) {
        Properties mailboxProps = new Properties();
        try {
            ArrayList<String> casAttributeList = new ArrayList();
            ArrayList<String> exchOnlineAttributeList = new ArrayList();
            ArrayList<String> getUserAttributeList = new ArrayList();
            Boolean updateEmailValue = Boolean.FALSE;
            // Each name is classified case-insensitively but kept in its original case. The CAS
            // list is checked before the native list, which is checked before the user list.
            // Unknown names are logged and dropped.
            for(int i=0; i<exchAttributeList.size(); i++) {
                String nativeAttrib = exchAttributeList.get(i);
                if(Arrays.asList(EXCHANGE_CAS_ATTRIBS).contains(nativeAttrib.toLowerCase())) {
                    casAttributeList.add(nativeAttrib);
                }else if(Arrays.asList(EXCHANGE_NATIVE_ATTRIBS).contains(nativeAttrib.toLowerCase())){
                    // Two names are fetched under different Exchange property names:
                    // O365ProxyAddresses reads EmailAddresses, and InPlaceArchive reads
                    // ArchiveGuid. The flag records that the email value must be renamed back
                    // after the call.
                    if(nativeAttrib.equalsIgnoreCase("O365ProxyAddresses")) {
                        nativeAttrib = "EmailAddresses";
                        updateEmailValue = Boolean.TRUE;
                    }else if(nativeAttrib.equalsIgnoreCase("InPlaceArchive")) {
                        nativeAttrib="ArchiveGuid";
                    }
                    exchOnlineAttributeList.add(nativeAttrib);
                }else if(Arrays.asList(EXCHANGE_USER_ATTRIBS).contains(nativeAttrib.toLowerCase())){
                    getUserAttributeList.add(nativeAttrib);
                } else {
                    mgmtLog.log(Level.INFO, "Unknown O365 Exchange attrib used: " + nativeAttrib);
                }
            }

            mgmtLog.log(Level.FINE, "Getting O365 Exchange Props for the o365 user "+objectID);
            Boolean isMailboxFound = Boolean.TRUE;

            // Get-Mailbox runs first, and only if a mailbox attribute was requested. A not-found
            // error here skips the CAS and Get-User calls below.
            if(exchOnlineAttributeList.size() > 0) {
                // The identity is escaped for PowerShell before it is placed in the script text.
                String script = "Get-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectID) + ";";
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script, o365Tenant, exchOnlineAttributeList.toArray(new String[exchOnlineAttributeList.size()]),null);
                if(!((Boolean)resultData.get("IS_ERROR"))) {
                    Properties data = (Properties)resultData.get("RESULT_DATA");
                    if(updateEmailValue && data.containsKey("EmailAddresses")) {
                        ArrayList emails = getProxyAddressesValue( (String)((ArrayList)data.remove("EmailAddresses")).get(0) );
                        data.put("O365ProxyAddresses", emails );
                    }
                    // Converts quotas, ArchiveGuid, hold duration and the SMTP auth flag in place
                    // before the values are merged.
                    getCustomizedValue(data);
                    mailboxProps.putAll(data);
                } else if((Boolean)resultData.get("IS_ERROR")) {
                    String errorMessage = (String) resultData.get("ERROR_MESSAGE");
                    mgmtLog.log(Level.INFO, "Error while getting O365 Exchange details:"+errorMessage);
                    if(errorMessage.equals("o365.native.exception.user_object_not_found")){
                        isMailboxFound = Boolean.FALSE;
                    }
                }
            }

            // CAS settings are skipped once the mailbox lookup has reported the user as not found.
            if(casAttributeList.size() > 0 && isMailboxFound) {
                String script = "Get-CASMailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectID) + ";";
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script, o365Tenant, casAttributeList.toArray(new String[casAttributeList.size()]),null);
                if(!((Boolean)resultData.get("IS_ERROR"))) {
                    Properties data = (Properties)resultData.get("RESULT_DATA");
                    getCustomizedValue(data);
                    mailboxProps.putAll(data);
                } else if((Boolean)resultData.get("IS_ERROR")) {
                    String errorMessage = (String) resultData.get("ERROR_MESSAGE");
                    mgmtLog.log(Level.FINE, "Error while getting CAS O365 Exchange details:"+errorMessage);
                    if(errorMessage.equals("o365.native.exception.user_object_not_found")){
                        isMailboxFound = Boolean.FALSE;
                    }
                }
            }

            // Get-User values are merged as returned, without passing through getCustomizedValue.
            if(getUserAttributeList.size() > 0 && isMailboxFound) {
                String script = "Get-User -Identity " + CommonUtil.getPowerShellEscapedValue(objectID) + ";";
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script, o365Tenant, getUserAttributeList.toArray(new String[getUserAttributeList.size()]),null);
                if(!((Boolean)resultData.get("IS_ERROR"))) {
                    mailboxProps.putAll( (Properties)resultData.get("RESULT_DATA"));
                } else if((Boolean)resultData.get("IS_ERROR")) {
                    String errorMessage = (String) resultData.get("ERROR_MESSAGE");
                    mgmtLog.log(Level.FINE, "Error while getting Get-O365 Exchange details:"+errorMessage);
                    if(errorMessage.equals("o365.native.exception.user_object_not_found")){
                        isMailboxFound = Boolean.FALSE;
                    }
                }
            }

            // Only a not-found error clears the flag. If no attributes were requested at all, no
            // cmdlet runs and the user is still marked as an Exchange user.
            if(!isMailboxFound) {
                mgmtLog.log(Level.INFO, "Mailbox not found for the user o365 userId: "+objectID);
            } else {
                mailboxProps.put("isO365ExchangeUser", "true");
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return mailboxProps;
    }

    public static String getSetProxyAddressesScript( String objectId, String inputValue, Boolean isReplace) {
        String proxyAddressScript = "";

        try {
            // The value is placed inside a double-quoted PowerShell string, so the backtick is
            // doubled first. Doing it later would double the backticks added by the other
            // replacements. Each remaining special character gets a backtick prefix, so a JSON
            // quote becomes a backtick followed by a quote.
            inputValue = inputValue.replace("`", "``")
                    .replace("\"", "`\"") 
                    .replace("$", "`$")
                    .replace("&", "`&")
                    .replace("'", "`'")
                    .replace(";", "`;")
                    .replace("#", "`#");                  

            proxyAddressScript =  "$identity = \""+CommonUtil.getPowerShellEscapedValue(objectId)+"\"; "
                    ;
            proxyAddressScript = proxyAddressScript + "$proxyAddresses = \""+inputValue+"\";";
            // All spaces are removed inside the script, so no address can contain a space, and
            // whitespace between JSON items is dropped.
            proxyAddressScript = proxyAddressScript + "if($proxyAddresses -ne $null) {$proxyAddresses = $proxyAddresses.Replace(' ',''); }";

            if( isReplace ) {
                // The JSON text becomes an array of trimmed, non-blank addresses, which then
                // replaces the mailbox's whole address list.
                proxyAddressScript = proxyAddressScript + "if($proxyAddresses -ne $null){ $proxyAddresses = ConvertFrom-Json($proxyAddresses) |Where-Object {$_.trim() -ne ''}|%{$_.Trim()}; }";

                proxyAddressScript = proxyAddressScript + "Set-Mailbox -Identity $identity -EmailAddresses $proxyAddresses;";
            } else {
                // Merge mode reads the current addresses first. If the incoming JSON text has an
                // entry starting with SMTP: in upper case, each current address that starts with
                // upper-case SMTP loses its SMTP: prefix. After that, only the incoming entry
                // keeps the prefix.
                proxyAddressScript = proxyAddressScript + "$emails = Get-Mailbox -Identity $identity|select EmailAddresses|%{$_.EmailAddresses}; ";
                proxyAddressScript = proxyAddressScript + "$otherSMTPAddressOld=@(); \t"
                        + "foreach ($email in $emails) { "
                        + "if($email -clike 'SMTP*' -and $proxyAddresses -clike '*\"SMTP:*') { $email = $email -replace 'SMTP:',''; } "
                        + "$otherSMTPAddressOld += $email; } ";
                // The incoming addresses are appended after the current ones, and duplicates are
                // removed with Select -Unique before the single Set-Mailbox call. The bare
                // variable line only writes the list to the script's output.
                proxyAddressScript = proxyAddressScript + "$otherSMTPAddressOld; \t"
                        + "if($proxyAddresses -ne $null) { $proxyAddresses = ConvertFrom-Json($proxyAddresses) |Where-Object {$_.trim() -ne ''}|%{$_.Trim()}; $otherSMTPAddressOld += $proxyAddresses; } $otherSMTPAddressOld = $otherSMTPAddressOld | Select -Unique;";
                proxyAddressScript = proxyAddressScript + "Set-Mailbox -Identity $identity -EmailAddresses $otherSMTPAddressOld;";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
       
        return proxyAddressScript;
    }

    public static ArrayList getProxyAddressesValue(String inputValue) {
        ArrayList proxyAddressList = new ArrayList();
        try {
            String[] mailList = inputValue.split(" ");
            for(int k=0; k<mailList.length; k++){
                proxyAddressList.add(mailList[k]);
            }

        }catch (Exception ex) {
            ex.printStackTrace();
            proxyAddressList = new ArrayList();
            proxyAddressList.add(inputValue);
        }
        return proxyAddressList;
    }

    /**
     * Rewrites raw Get-Mailbox and Get-CASMailbox values in place. Each expected key must hold a
     * list whose first item is a String. A value of any other shape throws and stops the remaining
     * conversions, leaving earlier ones applied.
     */
    public static void getCustomizedValue(Properties props){
        try {
            // Quotas are converted to kilobytes. For example, 1.5 GB (1,610,612,736 bytes) gives
            // 1610612736 bytes, then 1572864. A negative result from getSizeInBytes, as for
            // Unlimited, keeps the original text. The two quotas below use the same conversion.
            if(props.containsKey("IssueWarningQuota")) {
                String size = (String)((ArrayList)props.get("IssueWarningQuota")).get(0);
                Long value = getSizeInBytes(size);
                ArrayList valueList = new ArrayList();
                valueList.add(value < 0 ? size : Long.toString(value/1024));
                props.put("IssueWarningQuota", valueList);
            }
            if(props.containsKey("ProhibitSendQuota")) {
                String size = (String)((ArrayList)props.get("ProhibitSendQuota")).get(0);
                Long value = getSizeInBytes(size);
                ArrayList valueList = new ArrayList();
                valueList.add(value < 0 ? size : Long.toString(value/1024));
                props.put("ProhibitSendQuota", valueList);
            }
            if(props.containsKey("ProhibitSendReceiveQuota")) {
                String size = (String)((ArrayList)props.get("ProhibitSendReceiveQuota")).get(0);
                Long value = getSizeInBytes(size);
                ArrayList valueList = new ArrayList();
                valueList.add(value < 0 ? size : Long.toString(value/1024));
                props.put("ProhibitSendReceiveQuota", valueList);
            }

            // ArchiveGuid is mapped to InPlaceArchive. A GUID equal to the fixed comparison string
            // gives false, and any other value gives true. ArchiveGuid itself stays in the map.
            if(props.containsKey("ArchiveGuid")) {
                String value = (String)((ArrayList)props.get("ArchiveGuid")).get(0);
                ArrayList valueList = new ArrayList();

                if(!value.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")){
                    valueList.add("true");
                    props.put("InPlaceArchive", valueList);
                }else{
                    valueList.add("false");
                    props.put("InPlaceArchive", valueList);
                }
            }
            
            // Durations such as 2555.00:00:00 are cut at the first dot, giving 2555. Unlimited is
            // left as it is, and so is any value without a dot after its first character.
            if(props.containsKey("LitigationHoldDuration")) {
                String value = (String)((ArrayList)props.get("LitigationHoldDuration")).get(0);
                ArrayList valueList = new ArrayList();
                if(!value.equalsIgnoreCase("Unlimited") && value.indexOf(".")>0) {
                    value = value.substring(0,  value.indexOf("."));
                    valueList.add(value);
                    props.put("LitigationHoldDuration", valueList);
                }
            }
            // The flag is inverted: true becomes False, and any other non-empty value becomes
            // True. An empty value is left unchanged.
            if(props.containsKey("SmtpClientAuthenticationDisabled")) {
                String value = (String)((ArrayList)props.get("SmtpClientAuthenticationDisabled")).get(0);
                ArrayList valueList = new ArrayList();
                if(!value.equals("")){
                    if(value.equalsIgnoreCase("true")){
                        value="False";
                    }else{
                        value="True";
                    }
                    valueList.add(value);
                    props.put("SmtpClientAuthenticationDisabled", valueList);
                }
            }
            
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a byte count parsed from a quota string, or -1 when it cannot. Plain digits parse
     * directly, and null or empty text gives 0. Other text is read between the first ( and the
     * word bytes, with commas removed, so 50 GB (53,687,091,200 bytes) gives 53687091200.
     * Unlimited falls through every branch, and text without those markers fails the substring;
     * both stay -1.
     */
    public static Long getSizeInBytes(String size) {
        Long sizeInBytes = -1L;
        try {
            if(size!=null && !size.isEmpty() && size.trim().matches("[0-9]+")){
                sizeInBytes = Long.parseLong(size);
            }else if(size!=null && !size.isEmpty() && !size.equalsIgnoreCase("unlimited") && !size.equalsIgnoreCase("0")) {
                size = size.substring(size.indexOf("(") + 1, size.indexOf("bytes") -1).replaceAll(",", "");
                sizeInBytes = Long.parseLong(size);
            }else if(size == null || size.trim().isEmpty() || size.equalsIgnoreCase("0")) {
                sizeInBytes = 0L;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return sizeInBytes;
    }

    /**
     * Runs a cmdlet and returns its output as JSON text, or a localized error message prefixed
     * with one space. Unlike the Hashtable variants, it passes the credential, the Exchange
     * session ID and the proxy setting to the native call. It also releases the session in finally
     * on every path. An exception's message is itself looked up as a resource key in rb.
     */
    public static String executeExchOnlineCmdlet(String cmdLet, String tenantName, String[] columList, AdventNetResourceBundle rb) {
        String msg = "";
        O365SessionHandler.SessionInfo sessionInfo =null;
        NativeException nativeException = new NativeException();
        try {
            JSONObject response = new JSONObject();
            Long o365AccountID = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenantName));
            O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(o365AccountID);
            sessionInfo = PSNativeHandler.acquireSessions(credentials,true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
            if (sessionInfo == null) {
                throw new Exception("Exchange Session unavailable");
            }
            String sessionId = sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString();

            Hashtable result = PSNativeHandler.executeExchangeCommandSyncHashTable(cmdLet, columList, credentials, sessionId, nativeException,PSNativeHandler.proxyConfigured);

            // An empty string is returned when the call yields neither a result nor an error.
            if(result != null) {
                for(Object key: result.keySet()) {
                    response.put(key.toString(), result.get(key));
                }
                msg = response.toString();
            }

            // A collected native error replaces any JSON already built, so callers get either data
            // or a message, never both.
            if(nativeException != null) {
                JSONObject errorJSON = nativeException.getFirstErrorMessage();
                if(errorJSON != null){
                    msg = " " + rb.getString(errorJSON.optString("NATIVE_ERROR_MESSAGE", "o365.mgmt.common.failure"));
                }
            }
            return msg;
        } catch(NativeException e) {
            e.printStackTrace();
            JSONObject errorJSON = e.getFirstErrorMessage();
            if(errorJSON != null){
                msg = " " + rb.getString(errorJSON.optString("NATIVE_ERROR_MESSAGE", "o365.mgmt.common.failure"));
            }
            return msg;
        } catch (Exception e) {
            msg = " " + rb.getString((e.getMessage() != null) ? e.getMessage() : e.toString());
            e.printStackTrace();
            return msg;
        } finally {
            if(sessionInfo != null) {
                sessionInfo.releaseSession();
            }
        }
    }

    /**
     * Fills a cmdlet template from parameter entries whose VALUE has a type prefix. S: and P:
     * become quoted, escaped strings; B: becomes $true or $false; any other value is quoted whole.
     * A parameter whose lower-case name appears as %name% in the template is substituted there,
     * and every other parameter is appended at %params%. For example, template Set-Mailbox
     * -Identity %identity% %params% with Identity=S:user1 and AuditEnabled=B:true yields
     * Set-Mailbox -Identity "user1"  -AuditEnabled $true.
     */
    public static String constructCmdlet(String cmdlet, ArrayList<Properties> attribListToNative) {
        try {
            String splChar="$";
            String quotStr="\"";
            StringBuilder params = new StringBuilder();
            for (Properties prop: attribListToNative) {
                String paramName = prop.get("PARAMETER").toString();
                String cmdletParamName = prop.get("PARAMETER").toString().toLowerCase();

                String attribValue = (String) prop.get("VALUE");
                // The prefix is cut off before it is checked. A VALUE shorter than two characters,
                // or a missing PARAMETER or VALUE, throws. The catch then returns the template
                // with only the earlier placeholders filled and %params% left in place.
                String cmdletValue = attribValue.substring(2, attribValue.length());
                StringBuilder valueToReplace = new StringBuilder("");

                if (attribValue.startsWith("S:") || attribValue.startsWith("P:")) {
                    // List parameters are split into separately quoted items joined by commas. For
                    // example, S:'a','b' gives "a","b", and S:a b,c gives "a","b","c".
                    if (cmdletParamName.equalsIgnoreCase("ResourceDelegates") || cmdletParamName.equalsIgnoreCase("BookInPolicy")
                            || cmdletParamName.equalsIgnoreCase("RequestOutOfPolicy") || cmdletParamName.equalsIgnoreCase("RequestInPolicy")
                            || cmdletParamName.equalsIgnoreCase("RejectMessagesFromSendersOrMembers") || cmdletParamName.equalsIgnoreCase("AcceptMessagesOnlyFromSendersOrMembers")
                            || cmdletParamName.equalsIgnoreCase("EmailAddresses")) {
                        // List items come as 'a','b' (delayed task) or as a b; each is quoted and escaped on its own
                        StringBuilder listValue = new StringBuilder();
                        for (String item : cmdletValue.startsWith("'") ? cmdletValue.replaceAll("^'|'$", "").split("','") : cmdletValue.split("[\\s,]+")) {
                            if (item.length() > 0) {
                                listValue.append(listValue.length() > 0 ? "," : "").append(quotStr).append(CommonUtil.getPowerShellEscapedValue(item)).append(quotStr);
                            }
                        }
                        valueToReplace.append(" "). append(listValue).append(" ");
                    } else {
                        valueToReplace.append(" "). append(quotStr).append(CommonUtil.getPowerShellEscapedValue(cmdletValue)). append(quotStr).append(" ");
                    }
                } else if(attribValue.startsWith("B:")) {
                    // Boolean.parseBoolean yields true only for the word true, in any case, so
                    // B:yes becomes $false.
                    valueToReplace.append(" "). append(splChar).append(Boolean.parseBoolean(cmdletValue)).append(" ");
                } else {
                    valueToReplace.append(" ").append(quotStr).append(CommonUtil.getPowerShellEscapedValue(attribValue)).append(quotStr).append(" ");
                }
                if(valueToReplace.length()>0){
                    // Placeholders are matched by the lower-cased parameter name, so a template
                    // must write them in lower case. Appended parameters keep the case they were
                    // given.
                    if (cmdlet.contains("%"+cmdletParamName+"%")) {
                        cmdlet = cmdlet.replace("%"+cmdletParamName+"%", valueToReplace.toString().trim());
                    } else {
                        params.append(" -").append(paramName);
                        params.append(valueToReplace.toString());
                    }
                }
            }
            // Runs once after all entries, so %params% receives every non-placeholder parameter in
            // input order. With none, the placeholder is replaced by nothing.
            cmdlet = cmdlet.replace("%params%", params.toString());

        }catch(Exception e) {
            e.printStackTrace();
        }
        return cmdlet;

    }

}
