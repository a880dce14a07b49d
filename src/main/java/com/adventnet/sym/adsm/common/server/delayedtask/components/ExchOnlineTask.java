/*
 * Runs a delayed Exchange Online mailbox setup for one user, driven by the attribute keys held in
 * the inherited inputMap. isConditionSatisfied gates the run. Once the retry wait has passed, it
 * looks the mailbox up with Get-Mailbox. While the mailbox is missing, it still applies group
 * membership, records the failed attempt on the queue row and writes an audit entry. Once the
 * mailbox exists, executeTask applies group membership and then calls each static helper in a
 * fixed order; each helper builds a PowerShell command, runs it through O365ExchOnlineCMDExecutor
 * and returns an empty string or the error text. executeTask joins those errors into one message,
 * which decides the final status and the audit record that setAuditPropList fills.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Works directly on fields inherited from O365BackgroundTask, among them inputMap, domainName, rb,
 * delayedTaskId, retryCount, loginId and status, reading and writing them without accessors.
 */
public class ExchOnlineTask extends O365BackgroundTask {

    // the time interval between the failure and next retry in Milli sec
    private Long waitTimeBeforeRetry = (O365InfoCache.getDelayedTaskInterval() * 60L * 1000L);
    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

    /**
     * Attribute keys that need the mailbox to exist. If inputMap holds at least one of them,
     * isConditionSatisfied checks for the mailbox and executeTask runs the helper chain. Keys
     * outside this list, such as DistributionGroupMember and O365GroupMember, are handled without
     * that mailbox gate.
     */
    private static String[] exchTasks = {"AddressBookPolicy", "RetentionPolicy", "RoleAssignmentPolicy", "SharingPolicy", "O365ProxyAddresses", "AuditEnabled",
                                         "HiddenFromAddressListsEnabled", "InPlaceArchive", "ArchiveName", "LitigationHoldEnabled",
                                         "LitigationHoldDuration", "Alias", "GroupMemberObjectId", "RemotePowerShellEnabled",
                                         "O365ProxyAddresses", "ImapEnabled", "MAPIEnabled", "PopEnabled", "EwsEnabled", "OWAEnabled", "OWAforDevicesEnabled",
                                         "SmtpClientAuthenticationDisabled", "ActiveSyncEnabled", "IssueWarningQuota", "ProhibitSendQuota", "ProhibitSendReceiveQuota",
                                         "exchOnlineSendAs", "exchOnlineFullPermission", "GrantSendOnBehalfTo"};

    /**
     * Client-access protocol switches handed to enableOrdisableO365MailBoxProtocols; their order
     * here fixes the order of parameters in the Set-CASMailbox command.
     */
    String[] exchangeCAS = {"ImapEnabled", "MAPIEnabled", "PopEnabled", "EwsEnabled", "OWAEnabled", "OWAforDevicesEnabled", "SmtpClientAuthenticationDisabled", "ActiveSyncEnabled"};

    /**
     * After the superclass is built from dObj, sets the resource key used as the audit sub-task
     * label and the action id that HDTAuditUtil records.
     */
    public ExchOnlineTask(DataObject dObj) throws Exception {
        super(dObj);
        subTaskName = "admp.delayedtask.category.exch_online_mbx_mgmt"; // NO I18N
        actionId = 75501L; //Exchange Online Mailbox Management
    }

    /**
     * Returns true only when the superclass condition holds, the retry wait since the last attempt
     * has passed, and either no mailbox-dependent key is present or Get-Mailbox returns a
     * UserPrincipalName. A false return after the wait has passed also records the attempt: error
     * code 201, the retry time and an audit row.
     */
    @Override
    public boolean isConditionSatisfied() {
        boolean isSatisfied = Boolean.FALSE;
        String message = "";

        if (super.isConditionSatisfied()) {
            long lastRetryTime = DelayedTaskUtil.getLastRetryTime(delayedTaskId);
            // Example: with a last retry at time t and a 300000 ms wait, the check proceeds only
            // once the clock passes t + 300000; until then the method returns false without
            // touching the task.
            if (System.currentTimeMillis() > (lastRetryTime + waitTimeBeforeRetry)) {

                boolean isCheckNeeded = Boolean.FALSE;
                Set keySet = inputMap.keySet();
                // One matching key is enough, so the scan stops at the first hit.
                for (String key : exchTasks) {
                    if (keySet.contains(key)) {
                        isCheckNeeded = Boolean.TRUE;
                        break;
                    }
                }

                // Only group-membership or other non-mailbox keys are present, so no mailbox
                // lookup is needed and the task may run at once.
                if (!isCheckNeeded) {
                    return Boolean.TRUE;
                }

                ArrayList propList = new ArrayList();
                propList.add("UserPrincipalName");// NO I18N
                // Fills the inherited o365Props from the domain cache only while it is still
                // empty, so repeated checks reuse the properties already loaded.
                if (o365Props.isEmpty()) {
                    o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(domainName);
                }

                // The object id is escaped and wrapped in double quotes. Only UserPrincipalName is
                // requested, and its presence in the result is what marks the mailbox as found.
                String script = "Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue((String) inputMap.get("OBJECT_ID")) + "\";";
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script, domainName, new String[]{"UserPrincipalName"}, null);
                // IS_ERROR false with no UserPrincipalName in RESULT_DATA still leaves isSatisfied
                // false, so that case takes the not-found path below but skips the queue row
                // update in the else branch.
                if (!((Boolean) resultData.get("IS_ERROR"))) {
                    Properties props = (Properties) resultData.get("RESULT_DATA");
                    if (props.containsKey("UserPrincipalName")) {  // No I18N
                        isSatisfied = Boolean.TRUE;
                    }
                } else {
                    mgmtLog.log(Level.INFO, "Error getting Exchange online mailbox details for user: " + inputMap.get("OBJECT_NAME") + " Error: " + resultData.get("ERROR_MESSAGE"));
                    try {
                        // Loads this task's own queue row by TASK_QUEUE_ID so the failed lookup
                        // can be recorded on it.
                        Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskId, 0);
                        DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
                        if (dObj != null && !dObj.isEmpty()) {
                            Row r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
                            // The row is marked with status 4 on the last permitted attempt. With
                            // o365RetryCount 3 and retryCount 2, the test 2 >= 2 holds, and the
                            // increment below stores 3. Earlier attempts keep their status and
                            // only get a new retry count and completion percentage.
                            if (retryCount >= (o365RetryCount - 1)) {
                                r.set("STATUS", 4);
                            }
                            // Called before completedPrecent is read on the next line, so the
                            // stored percentage reflects the current retry state.
                            calculateCompletionPercent();
                            r.set("COMPLETED_PERCENT", completedPrecent);
                            r.set("RETRY_COUNT", ++retryCount);
                            dObj.updateRow(r);
                            CommonUtil.getPersistence().update(dObj);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Group membership does not wait for the mailbox. Even while the mailbox is
                // missing, the requested distribution and O365 groups are applied here with the
                // same steps executeTask uses.
                if (!isSatisfied) {
                    if (inputMap.containsKey("DistributionGroupMember") || inputMap.containsKey("O365GroupMember")) {
                        String response = "";
                        String objId = ((String) inputMap.get("OBJECT_ID"));
                        ArrayList<String> groupIds = O365RestAPIExecutor.getO365MemberOf(domainName, objId);
                        ArrayList<String> groupList = new ArrayList<String>();
                        // Each entry from getO365MemberOf is cut at its first colon and only the
                        // leading part is kept, so an entry "g1:Sales" becomes "g1" and can be
                        // compared with the requested group ids.
                        for (int index = 0; index < groupIds.size(); index++) {
                            String id = groupIds.get(index);
                            id = id.substring(0, id.indexOf(":"));
                            groupList.add(index, id);
                        }

                        // A missing key gives a fresh empty list, so only the kinds of group
                        // actually requested are added.
                        ArrayList<String> distributionGroupMember = inputMap.containsKey("DistributionGroupMember") ? (ArrayList<String>) inputMap.get("DistributionGroupMember") : new ArrayList<String>();
                        ArrayList<String> O365GroupMember = inputMap.containsKey("O365GroupMember") ? (ArrayList<String>) inputMap.get("O365GroupMember") : new ArrayList<String>();
                        // When the keys exist, removeAll changes the lists stored in inputMap
                        // itself. Groups the user already belongs to are therefore also absent
                        // from the audit that setAuditPropList builds.
                        distributionGroupMember.removeAll(groupList);
                        O365GroupMember.removeAll(groupList);
                        // When nothing is left to add, the already-exists text is used and no
                        // command is sent.
                        if (distributionGroupMember.isEmpty() && O365GroupMember.isEmpty()) {
                            message = rb.getString("admp.mgmt.o365group.group_membership.already.exists");
                        } else {
                            // A non-empty response is the error text from addUserIntoO365Groups.
                            // It is looked up in rb and formatted together with the
                            // group-selection label.
                            response = addUserIntoO365Groups(objId, domainName, distributionGroupMember, O365GroupMember, rb);
                            if (!response.equals("")) {
                                String attrib = rb.getString("admp.common.attrib_disp_name.group_selection");
                                String error = rb.getString(response);
                                message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                            } else {
                                message = rb.getString("admp.mgmt.o365group.success.group_membership");
                            }
                        }

                    }

                    // These two updates run on every not-found outcome, including a lookup that
                    // returned no error but also no UserPrincipalName.
                    DelayedTaskUtil.updateErrorCode(delayedTaskId, 201);
                    DelayedTaskUtil.updateRetryTime(delayedTaskId, System.currentTimeMillis());
                    DataObject auditDataObj;
                    ArrayList auditPropList = new ArrayList();
                    Hashtable audit_info;
                    try {
                        // Builds a fresh audit DataObject. fillAuditDetails adds the audit entry
                        // and returns its id, and fillAuditObjDetails adds the user object under
                        // it. The returned object id then links the status row and the Exchange
                        // Online modification record. Nothing is saved until the final update
                        // call.
                        auditDataObj = CommonUtil.getPersistence().constructDataObject();
                        // The host recorded in the audit is the OS account running the JVM, read
                        // from the user.name system property.
                        String hostId = System.getProperty("user.name");
                        Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, actionId, rb.getString(subTaskName), rb.getString(taskName), null, auditDataObj, rb, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"));
                        Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, (String) inputMap.get("OBJECT_NAME"), domainName, auditDataObj);
                        audit_info = new Hashtable();
                        audit_info.put("object_id", object_id);
                        // The mailbox-not-found text is appended after any group-membership
                        // result, so the stored error keeps both outcomes in one string.
                        message = message + " " + rb.getString("admp.mgmt.delayed_task.audit_msg_m365_mailbox_not_found");
                        audit_info.put("error_msg", message);
                        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                        setAuditPropList(auditPropList);
                        TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.delayedtask.category.exch_online_mbx_mgmt"), (String) inputMap.get("OBJECT_NAME"), domainName, auditPropList, new ArrayList(), new ArrayList(), rb.getString("admp.mgmt.delayed_task.audit_msg_m365_mailbox_not_found"), (Long) audit_info.get("object_id"), auditDataObj, rb);
                        CommonUtil.getPersistence().update(auditDataObj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return isSatisfied;
    }

    /**
     * Returns the executor's ERROR_MESSAGE when Get-Mailbox fails, the exception text when the
     * call throws, or an empty string when the mailbox is found; no result fields are requested.
     * Unlike the lookup in isConditionSatisfied, the escaped id is not wrapped in quotes here.
     */
    public static String checkO365MailBoxAvailability(String objectId, String tenantId) {
        String message = "";

        try {
            String script = "Get-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId);
            mgmtLog.log(Level.FINE, "function checkO365MailBoxAvailability, cmdlet: " + script);
            Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script, tenantId, new String[]{}, null);
            if (((Boolean) resultData.get("IS_ERROR"))) {
                message = (String) resultData.get("ERROR_MESSAGE");
            }
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so a thrown error never
            // produces the empty string that callers read as success. The helpers below follow the
            // same pattern.
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Runs Enable-Mailbox with -Archive only when enableInPlaceArchive is true; a false flag
     * returns an empty string without any call. ArchiveName is added in quotes only when
     * non-empty, so a name of Sales gives "-Archive -ArchiveName "Sales" -Confirm:$false;" when
     * escaping leaves it unchanged.
     */
    public static String enableO365MailBoxInPlaceArchieve(String objectId, String tenantId, Boolean enableInPlaceArchive, String archiveName) {
        String message = "";
        try {
            if (enableInPlaceArchive) {
                String enableMailboxScript = "Enable-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " -Archive ";
                if (archiveName != null && archiveName.length() > 0) {
                    enableMailboxScript += "-ArchiveName \"" + CommonUtil.getPowerShellEscapedValue(archiveName) + "\"";
                }
                enableMailboxScript += " -Confirm:$false;";
                mgmtLog.log(Level.FINE, "function enableO365MailBoxInPlaceArchieve, cmdlet: " + enableMailboxScript);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(enableMailboxScript, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Only ever sends HiddenFromAddressListsEnabled $true. A false flag skips the command and
     * reports success, so this helper never un-hides a mailbox.
     */
    public static String enableO365MailboxHiddenFromAddressList(String objectId, String tenantId, Boolean isHiddenFromAddressListsEnabled) {
        String message = "";
        try {
            String setMailboxScript = "Set-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " ";
            if (isHiddenFromAddressListsEnabled) {
                setMailboxScript += " -HiddenFromAddressListsEnabled $true" + " -Confirm:$false;";
                mgmtLog.log(Level.FINE, "function enableO365MailboxHiddenFromAddressList, cmdlet: " + setMailboxScript);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(setMailboxScript, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Pipes the mailbox's rules from Get-InboxRule into Remove-InboxRule with -Force. It runs
     * through executeExchOnlineCommandInQueue rather than executeExchOnlineCommand.
     */
    public static String removeO365MailboxInboxRule(String objectId, String tenantId) {
        String message = "";
        try {
            String removeInboxRuleScript = "Get-InboxRule -Mailbox " + CommonUtil.getPowerShellEscapedValue(objectId) + " | Remove-InboxRule -Force -Confirm:$false"; // No I18N
            Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommandInQueue(removeInboxRuleScript, tenantId, new String[]{}, null);
            if (((Boolean) resultData.get("IS_ERROR"))) {
                message = (String) resultData.get("ERROR_MESSAGE");
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Follows the same pattern as the address-list helper: only $true is ever sent, and a false
     * flag means no call and an empty result.
     */
    public static String enableO365MailBoxAudit(String objectId, String tenantId, Boolean isAuditEnabled) {
        String message = "";

        try {

            String setMailboxScript = "Set-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " ";

            if (isAuditEnabled) {
                setMailboxScript += " -AuditEnabled $true" + " -Confirm:$false;";
                mgmtLog.log(Level.FINE, "function enableO365MailBoxAudit, cmdlet: " + setMailboxScript);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(setMailboxScript, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Collects parameters into script and runs Set-Mailbox only if something was added. The
     * duration is used only together with an enabled hold. For example, enabled with duration 365
     * adds "-LitigationHoldEnabled $true -LitigationHoldDuration 365", while a false flag sends
     * nothing even when a duration is given.
     */
    public static String enableO365MailBoxLitigationHold(String objectId, String tenantId, Boolean isLitigationHoldEnabled, String litigationHoldDuration) {

        String message = "";
        try {

            String script = "";

            if (isLitigationHoldEnabled) {
                script += " -LitigationHoldEnabled $true";
                if (litigationHoldDuration != null && litigationHoldDuration.length() > 0) {
                    script += " -LitigationHoldDuration " + CommonUtil.getPowerShellEscapedValue(litigationHoldDuration);
                }
            }

            if (!script.equals("")) {
                String setMailboxScript = "Set-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " " + script + " -Confirm:$false;";
                mgmtLog.log(Level.FINE, "function enableO365MailBoxLitigationHold, cmdlet: " + setMailboxScript);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(setMailboxScript, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Each quota is added only when it is non-null and non-empty, each in double quotes, so any
     * subset is set in one Set-Mailbox call. With all three missing, no command runs and the
     * result is empty.
     */
    public static String setO365MailBoxStorageQuota(String objectId, String tenantId, String issueWarningQuota, String prohibitSendQuota, String prohibitSendReceiveQuota) {
        String message = "";
        try {
            String script = "";

            if (issueWarningQuota != null && issueWarningQuota.length() > 0) {
                script += " -IssueWarningQuota  \"" + CommonUtil.getPowerShellEscapedValue(issueWarningQuota) + "\"";
            }

            if (prohibitSendQuota != null && prohibitSendQuota.length() > 0) {
                script += " -ProhibitSendQuota  \"" + CommonUtil.getPowerShellEscapedValue(prohibitSendQuota) + "\"";
            }

            if (prohibitSendReceiveQuota != null && prohibitSendReceiveQuota.length() > 0) {
                script += " -ProhibitSendReceiveQuota  \"" + CommonUtil.getPowerShellEscapedValue(prohibitSendReceiveQuota) + "\"";
            }

            if (!script.equals("")) {
                String setMailboxScript = "Set-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " " + script + " -Confirm:$false;";
                mgmtLog.log(Level.FINE, "function setO365MailBoxStorageQuota, cmdlet: " + setMailboxScript);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(setMailboxScript, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        return message;

    }

    /**
     * A null or empty alias skips the call and reports success.
     */
    public static String setO365MailBoxAlias(String objectId, String tenantId, String aliasName) {
        String message = "";

        try {
            String setMailboxScript = "Set-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " ";

            if (aliasName != null && aliasName.length() > 0) {
                setMailboxScript += " -Alias  \"" + CommonUtil.getPowerShellEscapedValue(aliasName) + "\" -Confirm:$false;";
                mgmtLog.log(Level.FINE, "function setO365MailBoxAlias, cmdlet: " + setMailboxScript);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(setMailboxScript, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Unlike the quota helper, a policy is skipped only when null, so an empty string still adds
     * the parameter with an empty quoted value. All four policies share one Set-Mailbox call, so a
     * failure yields a single error for all of them.
     */
    public static String setO365MailBoxPolicies(String objectId, String tenantId, String addressBookPolicy, String retentionPolicy, String roleAssignmentPolicy, String sharingPolicy) {
        String message = "";
        try {
            String script = "";
            if (addressBookPolicy != null) {
                script += " -AddressBookPolicy \"" + CommonUtil.getPowerShellEscapedValue(addressBookPolicy) + "\"";
            }
            if (retentionPolicy != null) {
                script += " -RetentionPolicy \"" + CommonUtil.getPowerShellEscapedValue(retentionPolicy) + "\"";
            }
            if (roleAssignmentPolicy != null) {
                script += " -RoleAssignmentPolicy \"" + CommonUtil.getPowerShellEscapedValue(roleAssignmentPolicy) + "\"";
            }
            if (sharingPolicy != null) {
                script += " -SharingPolicy \"" + CommonUtil.getPowerShellEscapedValue(sharingPolicy) + "\"";
            }
            if (!script.equals("")) {
                String setMailboxScript = "Set-Mailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " " + script + " -Confirm:$false;";
                mgmtLog.log(Level.FINE, "function setO365MailBoxPolicies, cmdlet: " + setMailboxScript);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(setMailboxScript, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Uses Set-User rather than Set-Mailbox, and only ever turns remote PowerShell on; a false
     * flag sends nothing.
     */
    public static String enableO365RemotePowerShell(String objectId, String tenantId, Boolean isRemotePowerShellEnabled) {

        String message = "";

        try {

            String script = "";
            if (isRemotePowerShellEnabled) {
                script += "Set-User -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " -RemotePowerShellEnabled $true" + " -Confirm:$false;";
                mgmtLog.log(Level.FINE, "function enableO365RemotePowerShell, cmdlet: " + script);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Walks exchangeCAS in order and adds a switch for each key present in casAttribMap whose
     * String value is "true" or "false" in any letter case; other values are ignored. For example,
     * {PopEnabled=false, OWAEnabled=TRUE} gives " -PopEnabled $false -OWAEnabled $true", and one
     * Set-CASMailbox call applies them all.
     */
    public static String enableOrdisableO365MailBoxProtocols(String objectId, String tenantId, String[] exchangeCAS, HashMap casAttribMap) {
        String message = "";
        try {
            String casScript = "";

            for (String casAttrib : exchangeCAS) {
                if (casAttribMap.containsKey(casAttrib)) {
                    String value = (String) casAttribMap.get(casAttrib);

                    if (value.equalsIgnoreCase("false")) {
                        casScript += " -" + casAttrib + " $false";
                    } else if (value.equalsIgnoreCase("true")) {
                        casScript += " -" + casAttrib + " $true";
                    }
                }
            }

            if (!casScript.equals("")) {
                String script = "Set-CASMailbox -Identity " + CommonUtil.getPowerShellEscapedValue(objectId) + " " + casScript + " -Confirm:$false;";
                mgmtLog.log(Level.FINE, "function enableOrdisableO365MailBoxProtocols, cmdlet: " + script);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        return message;
    }

    /**
     * The object id is passed unescaped to getSetProxyAddressesScript, which returns the whole
     * command text. A null or empty address string skips the call.
     */
    public static String setO365ProxyAddress(String objectId, String tenantId, String O365ProxyAddresses) {
        String message = "";

        try {

            String proxyAddressScript = "";

            if (O365ProxyAddresses != null && O365ProxyAddresses.length() > 0) {
                proxyAddressScript = O365ExchOnlineCMDExecutor.getSetProxyAddressesScript(objectId, O365ProxyAddresses, Boolean.FALSE);
                mgmtLog.log(Level.FINE, "function setO365ProxyAddress, cmdlet: " + proxyAddressScript);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(proxyAddressScript, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Distribution groups become one script of Add-DistributionGroupMember commands, each ending
     * in a semicolon, sent in a single call. O365 groups then go through the REST executor even
     * when that call failed. The REST result is appended after a space, so with no distribution
     * error the returned text starts with a space. A thrown exception replaces any message built
     * so far.
     */
    public static String addUserIntoO365Groups(String objectId, String tenantId, ArrayList<String> distributionGroupMember, ArrayList<String> O365GroupMember, AdventNetResourceBundle rb) {
        String message = "";

        try {
            String script = "";
            String addDistGroupMemCommonScript = "Add-DistributionGroupMember -Identity";

            if (distributionGroupMember != null) {
                for (int i = 0; i < distributionGroupMember.size(); i++) {
                    script += addDistGroupMemCommonScript + " " + CommonUtil.getPowerShellEscapedValue(distributionGroupMember.get(i)) + " -Confirm:$false -Member " + CommonUtil.getPowerShellEscapedValue(objectId) + " -BypassSecurityGroupManagerCheck;";
                }
            }

            if (!script.equals("")) {
                mgmtLog.log(Level.FINE, "function addUserIntoO365Groups, cmdlet: " + script);
                Hashtable resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script, tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }

            String returnMsg = O365RestAPIExecutor.addUserToO365SecurityGroups(tenantId, objectId, O365GroupMember, rb);
            if (!returnMsg.isEmpty()) {
                message = message + " " + returnMsg;
            }

        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Builds one script with an Add-RecipientPermission command per Send As trustee and an
     * Add-MailboxPermission command per Full Access user. It then adds a single Set-Mailbox that
     * adds all send-on-behalf identities through a hashtable. Null or empty lists add nothing, and
     * with all three empty no command runs.
     */
    public static String setMailboxDelegation(String objectId, String tenantId, ArrayList<String> sendAsList, ArrayList<String> fullPermissionList, ArrayList<String> grantSendOnBehalfList) {
        String message = "";
        try {
            StringBuilder script = new StringBuilder();
            if (sendAsList != null && !sendAsList.isEmpty()) {
                for (String identity : sendAsList) {
                    script.append("Add-RecipientPermission -Identity ")
                            .append(CommonUtil.getPowerShellEscapedValue(objectId))
                            .append(" -Trustee ")
                            .append(CommonUtil.getPowerShellEscapedValue(identity))
                            .append(" -AccessRights SendAs -Confirm:$false;");
                }
            }

            if (fullPermissionList != null && !fullPermissionList.isEmpty()) {
                for (String identity : fullPermissionList) {
                    script.append("Add-MailboxPermission -Identity ")
                            .append(CommonUtil.getPowerShellEscapedValue(objectId))
                            .append(" -User ")
                            .append(CommonUtil.getPowerShellEscapedValue(identity))
                            .append(" -AccessRights FullAccess -Confirm:$false;");
                }
            }

            if (grantSendOnBehalfList != null && !grantSendOnBehalfList.isEmpty()) {
                StringBuilder addList = new StringBuilder();
                for (String identity : grantSendOnBehalfList) {
                    // Identities are quoted and comma-separated with no trailing comma, so a and b
                    // give @{Add="a","b"} when escaping leaves them unchanged.
                    if (addList.length() > 0) {
                        addList.append(",");
                    }
                    addList.append("\"")
                            .append(CommonUtil.getPowerShellEscapedValue(identity))
                            .append("\"");
                }
                script.append("Set-Mailbox -Identity ")
                        .append(CommonUtil.getPowerShellEscapedValue(objectId))
                        .append(" -GrantSendOnBehalfTo @{Add=")
                        .append(addList)
                        .append("} -Confirm:$false;");
            }

            if (!script.toString().isEmpty()) {
                mgmtLog.log(Level.FINE, "function setMailboxDelegation, cmdlet: " + script);
                Hashtable<?, ?> resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script.toString(), tenantId, new String[]{}, null);
                if (((Boolean) resultData.get("IS_ERROR"))) {
                    message = (String) resultData.get("ERROR_MESSAGE");
                }
            }

        } catch (Exception e) {
            message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Runs the whole change set and returns a resource key or a composed message, which is also
     * used for the audit. Group membership is handled first. Then, if any mailbox-dependent key is
     * present, every helper runs in turn even when earlier ones fail, and each non-empty error is
     * appended as a formatted action-and-error text.
     */
    @Override
    protected String executeTask(ArrayList auditPropList, Hashtable audit_info, DataObject auditDataObj) {
        String message = "";
        boolean isSuccess = false;
        String objId = (String) inputMap.get("OBJECT_ID");
        String objectName = (String) inputMap.get("OBJECT_NAME");
        AdventNetResourceBundle rb = this.rb;
        boolean isExchTaskExists = Boolean.FALSE;

        // A null domain sets the generic error key and skips all work. An empty inputMap leaves
        // message empty, which counts as success below.
        if (domainName != null) {
            if (!inputMap.isEmpty()) {
                mgmtLog.log(Level.INFO, "--------------- User Creation - Exchange online - Delayed task execution started ---------------");

                // Uses the same membership filtering as isConditionSatisfied: groups the user
                // already belongs to are removed from the requested lists in inputMap before
                // anything is added.
                if (inputMap.containsKey("DistributionGroupMember") || inputMap.containsKey("O365GroupMember")) {
                    String response = "";

                    ArrayList<String> groupIds = O365RestAPIExecutor.getO365MemberOf(domainName, objId);
                    ArrayList<String> groupList = new ArrayList<String>();
                    for (int index = 0; index < groupIds.size(); index++) {
                        String id = groupIds.get(index);
                        id = id.substring(0, id.indexOf(":"));
                        groupList.add(index, id);
                    }

                    ArrayList<String> distributionGroupMember = inputMap.containsKey("DistributionGroupMember") ? (ArrayList<String>) inputMap.get("DistributionGroupMember") : new ArrayList<String>();
                    ArrayList<String> O365GroupMember = inputMap.containsKey("O365GroupMember") ? (ArrayList<String>) inputMap.get("O365GroupMember") : new ArrayList<String>();
                    distributionGroupMember.removeAll(groupList);
                    O365GroupMember.removeAll(groupList);
                    if (distributionGroupMember.isEmpty() && O365GroupMember.isEmpty()) {
                        message = rb.getString("admp.mgmt.o365group.group_membership.already.exists");
                    } else {
                        response = addUserIntoO365Groups(objId, domainName, distributionGroupMember, O365GroupMember, rb);
                        if (!response.equals("")) {
                            String attrib = rb.getString("admp.common.attrib_disp_name.group_selection");
                            String error = rb.getString(response);
                            message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                        } else {
                            message = rb.getString("admp.mgmt.o365group.success.group_membership");
                        }
                    }

                }

                Set keySet = inputMap.keySet();
                for (String key : exchTasks) {
                    if (keySet.contains(key)) {
                        isExchTaskExists = Boolean.TRUE;
                        break;
                    }
                }

                // Each helper gets its value straight from inputMap, or a flag from containsKey. A
                // helper whose inputs are absent sends no command and returns an empty string, so
                // requests that were not made add nothing to the message.
                if (isExchTaskExists) {
                    // Flags like this one are true whenever the key exists, whatever value is
                    // stored under it.
                    Boolean enableInPlaceArchive = inputMap.containsKey("InPlaceArchive");
                    String archieveName = inputMap.containsKey("ArchiveName") ? (String) inputMap.get("ArchiveName") : null;

                    String response = enableO365MailBoxInPlaceArchieve(objId, domainName, enableInPlaceArchive, archieveName);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.common.text.in_place_archive");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    Boolean isHiddenFromAddressListsEnabled = inputMap.containsKey("HiddenFromAddressListsEnabled");
                    response = enableO365MailboxHiddenFromAddressList(objId, domainName, isHiddenFromAddressListsEnabled);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.hide_from_global_address_list");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    Boolean isAuditEnabled = inputMap.containsKey("AuditEnabled");
                    response = enableO365MailBoxAudit(objId, domainName, isAuditEnabled);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.enable_mailbox_auditing");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    Boolean isLitigationHoldEnabled = inputMap.containsKey("LitigationHoldEnabled");
                    String litigationHoldDuration = inputMap.containsKey("LitigationHoldDuration") ? (String) inputMap.get("LitigationHoldDuration") : null;
                    response = enableO365MailBoxLitigationHold(objId, domainName, isLitigationHoldEnabled, litigationHoldDuration);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.reports.report_actions.create_request.options.enable_litigation_hold");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    String issueWarningQuota = inputMap.containsKey("IssueWarningQuota") ? (String) inputMap.get("IssueWarningQuota") : null;
                    String prohibitSendQuota = inputMap.containsKey("ProhibitSendQuota") ? (String) inputMap.get("ProhibitSendQuota") : null;
                    String prohibitSendReceiveQuota = inputMap.containsKey("ProhibitSendReceiveQuota") ? (String) inputMap.get("ProhibitSendReceiveQuota") : null;
                    response = setO365MailBoxStorageQuota(objId, domainName, issueWarningQuota, prohibitSendQuota, prohibitSendReceiveQuota);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.storage_limits");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    String aliasName = inputMap.containsKey("Alias") ? (String) inputMap.get("Alias") : null;
                    response = setO365MailBoxAlias(objId, domainName, aliasName);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.common.attrib_disp_name.mail_alias");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    String addressBookPolicy = inputMap.containsKey("AddressBookPolicy") ? (String) inputMap.get("AddressBookPolicy") : null;
                    String retentionPolicy = inputMap.containsKey("RetentionPolicy") ? (String) inputMap.get("RetentionPolicy") : null;
                    String roleAssignmentPolicy = inputMap.containsKey("RoleAssignmentPolicy") ? (String) inputMap.get("RoleAssignmentPolicy") : null;
                    String sharingPolicy = inputMap.containsKey("SharingPolicy") ? (String) inputMap.get("SharingPolicy") : null;
                    response = setO365MailBoxPolicies(objId, domainName, addressBookPolicy, retentionPolicy, roleAssignmentPolicy, sharingPolicy);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.mgmt.fc_layout_title.text_o365_exchange_online_policies");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    String O365ProxyAddress = inputMap.containsKey("O365ProxyAddresses") ? (String) inputMap.get("O365ProxyAddresses") : null;
                    response = setO365ProxyAddress(objId, domainName, O365ProxyAddress);
                    if (!response.equals("")) {
                        String attrib = rb.getString("o365.audit.param_name.proxy_addresses");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    Boolean isRemotePowerShellEnabled = inputMap.containsKey("RemotePowerShellEnabled");
                    response = enableO365RemotePowerShell(objId, domainName, isRemotePowerShellEnabled);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.enable_remote_powershell");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    // inputMap itself serves as the CAS attribute map, so the protocol helper
                    // reads the switch values from the keys listed in exchangeCAS.
                    response = enableOrdisableO365MailBoxProtocols(objId, domainName, exchangeCAS, inputMap);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.mgmt.o365.error.action_exchange_protocol");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }

                    // These three keys hold lists of identities. A missing key becomes null, which
                    // setMailboxDelegation treats the same as an empty list.
                    ArrayList<String> SendAs = inputMap.containsKey("exchOnlineSendAs") ? (ArrayList<String>) inputMap.get("exchOnlineSendAs") : null;
                    ArrayList<String> FullPermission = inputMap.containsKey("exchOnlineFullPermission") ? (ArrayList<String>) inputMap.get("exchOnlineFullPermission") : null;
                    ArrayList<String> GrantSendOnBehalfTo = inputMap.containsKey("GrantSendOnBehalfTo") ? (ArrayList<String>) inputMap.get("GrantSendOnBehalfTo") : null;
                    response = setMailboxDelegation(objId, domainName, SendAs, FullPermission, GrantSendOnBehalfTo);
                    if (!response.equals("")) {
                        String attrib = rb.getString("admp.mgmt.fc_layout_title.o365_mail_delegation");
                        String error = rb.getString(response);
                        message = message + " " + MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), new Object[]{attrib, error});
                    }
                }
                mgmtLog.log(Level.INFO, "--------------- User Creation - Exchange online - Delayed task execution finished ---------------");
            }
        } else {
            // This key becomes the returned message and is also what rb.getString resolves for the
            // audit below.
            message = "admp.mgmt.gpo_mgmt_some_err_occ";
        }

        // Only an empty message or one equal to a group-membership text counts as success. After a
        // successful membership add alone, message equals the success text, so isSuccess is true
        // and that text is kept. If an archive error was appended as well, the message no longer
        // matches and the task ends with status 4.
        if (message.length() == 0) {
            isSuccess = true;
            message = "admp.mgmt.common.text.successfully_modified";
        } else if (message.equalsIgnoreCase(rb.getString("admp.mgmt.o365group.success.group_membership")) || message.equalsIgnoreCase(rb.getString("admp.mgmt.o365group.group_membership.already.exists"))) {
            isSuccess = true;
        }

        // The audit property list is built only now, after the group-membership lists in inputMap
        // were trimmed, so it records the groups that were actually sent for addition.
        setAuditPropList(auditPropList);
        TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.delayedtask.category.exch_online_mbx_mgmt"), objectName, domainName, auditPropList, new ArrayList(), new ArrayList(), rb.getString(message), (Long) audit_info.get("object_id"), auditDataObj, rb);

        // Status 4 here is the same value isConditionSatisfied writes to the queue row on the last
        // failed lookup.
        if (isSuccess) {
            status = 0;
        } else {
            status = 4;
        }

        return message;
    }

    /**
     * Adds one Properties entry per inputMap key not listed in
     * DelayedTaskUtil.ATTRIB_TO_SKIP_AUDIT, with the key's localized label as ATTRIB_LDAP_NAME.
     * The label lookup runs before the skip check, so it happens for skipped keys too.
     */
    private void setAuditPropList(ArrayList auditPropList) {
        for (Object key : inputMap.keySet()) {
            String keyStr = key.toString();
            Properties auditProp = new Properties();
            auditProp.put("ATTRIB_LDAP_NAME", rb.getString(keyStr));
            if (!Arrays.asList(DelayedTaskUtil.ATTRIB_TO_SKIP_AUDIT).contains(keyStr)) {
                // The five list-valued keys are turned into display names through
                // O365MgmtHandler.getDisplayNameForAudit. Every other value is cast to String, so
                // every other audited key in inputMap is expected to hold a string.
                if (keyStr.equalsIgnoreCase("DistributionGroupMember") || keyStr.equalsIgnoreCase("O365GroupMember") || keyStr.equalsIgnoreCase("exchOnlineSendAs") || keyStr.equalsIgnoreCase("exchOnlineFullPermission") || keyStr.equalsIgnoreCase("GrantSendOnBehalfTo")) {
                    ArrayList listForAudit = O365MgmtHandler.getDisplayNameForAudit((ArrayList) inputMap.get(keyStr));
                    auditProp.put("ATTRIB_VALUE", listForAudit);
                } else {
                    auditProp.put("ATTRIB_VALUE", (String) inputMap.get(keyStr));
                }
                auditPropList.add(auditProp);
            }
        }
    }

}
