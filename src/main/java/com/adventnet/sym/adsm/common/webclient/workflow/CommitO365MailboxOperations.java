/*
 * Carries out one approved workflow request that changes a cloud mailbox. commit reads the
 * request's action code and builds an Exchange Online PowerShell script or a REST call for it. It
 * runs that for the tenant found in the inherited operation map and turns the outcome into a
 * localized status message. The outcome goes to updateResult and to an audit entry, built from the
 * property list that the branch filled through setPropperties. When the branch chose a report id
 * and the mailbox was not reported missing, commit reads the mailbox back through Get-Mailbox and
 * the REST user lookup and stores the values with addRow and DBObjectUtil.addOrUpdate.
 * getInputDetails flattens the request's multi-valued inputs into a label-to-value map, and
 * getSuccessMessage maps an action code to its success key.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.O365AutoReplyMacro;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides commit from WorkFlowCommitListener. It depends on inherited state that is not declared
 * here: O365OprerationMap, domainName, the field rb and isPostSyncNeeded.
 */
public class CommitO365MailboxOperations extends WorkFlowCommitListener {

    /**
     * Shared logger. In this class it records two things: a failed database update after a
     * remote-mailbox disable or removal, and a failed mailbox read-back.
     */
    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");
    private boolean connectToOffice365 = false;

    /**
     * Action codes compared with the REQUEST_ACTION value of the request through equals, so they
     * are boxed Long. Each code selects one branch in commit, and most also have a key in
     * getSuccessMessage. The values are not in numeric order, so a new action needs a code that
     * none of these fields already uses.
     */
    private Long removeFromAllO365Groups  = 65L;
    private Long hideFromAddressLists  = 66L;
    private Long unhideFromAddressLists  = 67L;
    private Long convertToSharedMailBox  = 68L;
    private Long enableLitigationhold = 69L;
    private Long disableLitigationhold = 70L;
    private Long enableMailBoxArchiving = 71L;
    private Long disableMailBoxArchiving = 72L;
    private Long autoReply = 73L;
    private Long mailboxConversion = 83L;
    private Long mailboxProtocols = 77L;
    private Long mailboxDelegation = 78L;
    private Long mailboxPermissionChange = 79L;
    /**
     * This action does not use the tenant's Exchange Online session. It runs a remote-mailbox
     * cmdlet through the domain's Exchange server details, and it is audited and stored through
     * its own path at the end of commit.
     */
    private Long disableDeleteRemoteMailbox=92L;
    private Long m365MailForwarding=93L;
    

    /**
     * Runs the requested mailbox action for one object and returns the status text resolved
     * through rb. result carries the object's attributes: the value under key 17001 becomes
     * objectId, the value under 17004 becomes upn, 1143 holds the domain and OBJECT_GUID holds the
     * GUID. requestActionDetails carries REQUEST_ACTION and the MultipleInputs list that the
     * branches read.
     */
    @Override
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        // Collects the resource key, or the error text, for the outcome. updateResult and the
        // return statement both pass it through rb.getString once more. The catch block replaces
        // it with the generic error key.
        StringBuffer message = new StringBuffer();
        // Set only when a remote mailbox is disabled together with its archive. It selects the
        // archive-specific success key and also skips the RECIPIENT_TYPE update after auditing.
        boolean hasArchive=false;
        String objectId = "";
        String upn = "";
        String tenantId = "";
        String tenantPwd = "";
        // Properties entries holding ATTRIB_LDAP_NAME and ATTRIB_VALUE pairs. The branches add
        // them while building commands, and they are handed to auditO365Modification after the
        // action has run.
        ArrayList auditPropList = new ArrayList();
        // Starts true, so any path that never sets it reports failure to updateResult. Examples
        // are an unknown action code that fails at the outcome check, an exception, or a
        // remote-mailbox action with no Exchange server details.
        Boolean error = true;
        String attributeName = null;
        String attributeValue = null;
        HashMap immutableIdProps = new HashMap();
        Boolean isDirSync = false;
        Boolean processLogicalJoin = false;

        // Touches the cache singleton and its installed-module list before any tenant work.
        // Neither return value is kept.
        O365InfoCache.getInstance();
        O365InfoCache.getInstalledModule();

        // Zero means no read-back. A branch that sets a report id causes the end of commit to
        // refresh the stored mailbox fields from that report's attribute list.
        int reportID = 0;
        Long waadDomainId = 0L;
        // Cleared when Exchange reports the mailbox as not found, or when the remote-mailbox
        // command returns an error. Clearing it stops the read-back, so Get-Mailbox is not run for
        // a mailbox that could not be reached.
        Boolean isO365MailBoxExists = Boolean.TRUE;
        String taskName = "";

        String mailBoxCheckScript = "$mailbox = Get-Mailbox -Identity %identity%;" +
                "if($mailbox -eq $null){Write-Error 'Mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
        // Filled by executeExchOnlineCommand and read later for IS_ERROR and ERROR_MESSAGE. The
        // group-removal and remote-mailbox branches leave it empty, which is why those two actions
        // are excluded from that check.
        Hashtable resultData = new Hashtable();
        // Resets the inherited flag on every commit. No branch in this method sets it back to
        // true.
        isPostSyncNeeded = false;
        String cmdScript = "";
        // Set by the protocol and delegation branches, which add their own per-setting audit
        // entries. When it is set, the generic attributeName/attributeValue pair is not added at
        // audit time.
        Boolean isAuditDone = false;
        try {

            // objectId is the -Identity of every Exchange cmdlet here and the row key of the
            // stored fields. upn becomes the audited object name and drives the REST property
            // lookup.
            objectId = (String) result.get(17001);
            upn=(String) result.get(17004);
            Long actionToPerform = (Long) requestActionDetails.get("REQUEST_ACTION");

            // The remote-mailbox action stores this object's domain on the inherited domainName
            // field. The later call that resolves Exchange server details for the domain needs it
            // there.
            if(actionToPerform.equals(disableDeleteRemoteMailbox)){
                String domainName = (String) result.get(1143);
                this.domainName = domainName;
            }

            // The inherited operation map supplies the tenant and directory settings. Each value
            // is copied only when present, so the defaults above stay in place otherwise: an empty
            // tenant id and a domain id of 0.
            if( O365OprerationMap != null && O365OprerationMap.size() > 0 ){
                if(O365OprerationMap.get("tenantId") != null){
                    tenantId = (String)O365OprerationMap.get("tenantId");
                }
                if(O365OprerationMap.get("tenantPwd") != null){
                    tenantPwd = (String)O365OprerationMap.get("tenantPwd");
                }
                if(O365OprerationMap.get("processLogicalJoin") != null){
                    processLogicalJoin = (Boolean)O365OprerationMap.get("processLogicalJoin");
                }
                if(O365OprerationMap.get("isDirSync") != null){
                    isDirSync = (Boolean)O365OprerationMap.get("isDirSync");
                }
                if(O365OprerationMap.get("immutableIdProps") != null){
                    immutableIdProps = (HashMap)O365OprerationMap.get("immutableIdProps");
                }
                if(O365OprerationMap.get("waadDomainId") != null){
                    waadDomainId = (Long)O365OprerationMap.get("waadDomainId");
                }
            }



            // Uses the REST executor instead of PowerShell. An empty returned string is treated as
            // success; anything else is shown as the message text itself. resultData stays empty,
            // so this action is excluded from the IS_ERROR check further down.
            if (actionToPerform.equals(removeFromAllO365Groups)) {
                attributeName = "admp.admin.custom_settgs.dis_policy.o365_group_membership";
                attributeValue = "admp.admin.custom_settgs.dis_policy.remove_from_all_o365_groups_success";

                String msgValue = M365RestApiExecutor.removeGroupMembers(objectId, waadDomainId, tenantId, rb);
                if(msgValue.isEmpty()) {
                    error = false;
                    message.append(rb.getString(getSuccessMessage(actionToPerform)));
                }
                else{
                    error = true;
                    message.append(msgValue);
                }
                taskName = "admp.reports.report_actions.create_request.options.remove_from_all_o365_groups";
            }

            else if (actionToPerform.equals(convertToSharedMailBox)) {
                attributeName = "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox";
                attributeValue = "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox_success";
                taskName = "admp.reports.report_actions.create_request.options.convert_to_sharedmailbox";
                reportID = 8058;

                // Each Exchange script begins with a Get-Mailbox probe. If the mailbox is missing,
                // the probe writes an error with ErrorId ObjectNotFound and stops the script, so
                // Set-Mailbox does not run and the failure comes back from the executor as an
                // error.
                cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                        "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                // Each value is escaped and then wrapped in double quotes, so
                // getPowerShellEscapedValue has to handle characters that are special inside a
                // double-quoted PowerShell string. -Confirm:$false keeps the cmdlet from prompting
                // in a non-interactive session.
                cmdScript += "Set-mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -Type 'Shared' -Confirm:$false";
                // Called with no column names and a null bundle. The returned Hashtable is only
                // checked for IS_ERROR after the chain of branches.
                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);
            }

            else if (actionToPerform.equals(mailboxConversion)) {
                attributeName = "admp.common.attrib_disp_name.mailbox_type";
                reportID = 8058;

                // Only the first input's value is read, and it must exactly match one of four
                // display strings. Any other value leaves cmdScript and resultData empty, and the
                // outcome check then ends in the catch block with the generic error.
                ArrayList<AdmpInput> inputList = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
                String value = inputList.get(0).getValue();
                // For example, "Room Mailbox" sends Set-Mailbox with -Type 'Room' and selects the
                // room-conversion task key. The same string is matched again after auditing to
                // store RoomMailbox as the new RecipientTypeDetails.
                if(value.equals("Regular Mailbox")){
                    attributeValue = "admp.mgmt.fc_layout_common.text_regular";
                    taskName = "admp.auto.automation.text.convert_to_regular_mailbox";
                    cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                            "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                    cmdScript += "Set-mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -Type 'Regular' -Confirm:$false";
                    resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);
                }
                else if(value.equals("Room Mailbox")){
                    attributeValue = "admp.mgmt.fc_layout_common.text_room";
                    taskName = "admp.auto.automation.text.convert_to_room_mailbox";
                    cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                            "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                    cmdScript += "Set-mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -Type 'Room' -Confirm:$false";
                    resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);
                }
                else if(value.equals("Equipment Mailbox")){
                    attributeValue = "admp.mgmt.fc_layout_common.text_equipment";
                    taskName = "admp.auto.automation.text.convert_to_equipment_mailbox";
                    cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                            "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                    cmdScript += "Set-mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -Type 'Equipment' -Confirm:$false";
                    resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);
                }
                else if(value.equals("Shared Mailbox")){
                    attributeValue = "admp.mgmt.fc_layout_common.text_shared";
                    taskName = "admp.auto.automation.text.convert_to_shared_mailbox";
                    cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                            "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                    cmdScript += "Set-mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -Type 'Shared' -Confirm:$false";
                    resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);
                }
            }


            else if (actionToPerform.equals(disableLitigationhold)) {
                // Disabling litigation hold uses the same report id as enabling it, so both
                // refresh the same attribute set after the change.
                attributeName = "admp.common.text.litigation_hold";
                attributeValue = "admp.mgmt.common.text.disabled";
                taskName = "admp.reports.report_actions.create_request.options.disable_litigation_hold";
                reportID = 65;
                cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                        "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                cmdScript += "Set-mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -LitigationHoldEnabled $false -Confirm:$false";
                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);
            }

            else if (actionToPerform.equals(hideFromAddressLists)) {
                attributeName = "admp.reports.report_actions.create_request.options.hide_from_mailbox_address_lists";
                attributeValue = "admp.mgmt.common.text.enabled";
                taskName = "admp.reports.report_actions.create_request.options.hide_from_address_lists";
                reportID = 8058;

                cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                        "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                cmdScript += "Set-mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -hiddenfromaddresslistsenabled $true -Confirm:$false";

                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);

            }

            else if (actionToPerform.equals(unhideFromAddressLists)) {
                // Hide and unhide share one attribute name. They differ only in the value key and
                // in the $true or $false given to -hiddenfromaddresslistsenabled.
                attributeName = "admp.reports.report_actions.create_request.options.hide_from_mailbox_address_lists";
                attributeValue = "admp.mgmt.common.text.disabled";
                taskName = "admp.reports.report_actions.create_request.options.unhide_from_address_lists";
                reportID = 8058;

                cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                        "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                cmdScript += "Set-mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -hiddenfromaddresslistsenabled $false -Confirm:$false";

                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);
            }

            else if (actionToPerform.equals(disableMailBoxArchiving)) {

                // Disabling runs Disable-Mailbox with -Archive, and enabling runs Enable-Mailbox
                // with -Archive. Both actions refresh report 8062 afterwards.
                attributeName = "admp.reports.report_actions.create_request.options.mailbox_archive";
                attributeValue = "admp.mgmt.common.text.disabled";
                taskName = "admp.reports.report_actions.create_request.options.disable_mailbox_archive";
                reportID = 8062;

                cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                        "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                cmdScript += "Disable-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -Archive -Confirm:$False";
                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);
            }
            else if (actionToPerform.equals(enableMailBoxArchiving)) {
                attributeName = "admp.reports.report_actions.create_request.options.enable_mailbox_archive";
                attributeValue = "admp.mgmt.common.text.enabled";
                taskName = "admp.reports.report_actions.create_request.options.enable_mailbox_archive";
                reportID = 8062;

                cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                        "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                cmdScript += "Enable-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -Archive -Confirm:$False";
                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, null);
            }
            else if (actionToPerform.equals(autoReply)) {
                // Builds a single Set-MailboxAutoReplyConfiguration command by appending
                // parameters. Every fragment ends with a space, so the next fragment can be
                // concatenated directly.
                HashMap<String, String> inputDetails = getInputDetails(requestActionDetails);
                reportID = 8058;

                cmdScript = "Set-MailboxAutoReplyConfiguration -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -Confirm:$false ";
                attributeName = "admp.workflow.create_request.auto_reply.auto_reply_state";
                taskName = "admp.reports.report_actions.create_request.options.mailbox_auto_reply";
                // Any value other than "send", compared ignoring case, turns the reply off and
                // clears both messages. If the IsSendAutoReply key is missing, this call throws
                // and the catch block reports the generic error.
                if (inputDetails.get("IsSendAutoReply").equalsIgnoreCase("send")) {
                    attributeValue = "admp.mgmt.common.text.enabled";

                    // The macro parser and the formatter receive a Hashtable copy of the object's
                    // attributes. Both message texts are expanded against that same copy.
                    Hashtable r = new Hashtable();
                    r.putAll(result);

                    String insideMsg = inputDetails.get("InsideMessage");
                    // Macros are replaced first, and the result then goes through
                    // getFormatValueForCustomScript with the inherited domainName. The expanded
                    // text, not the raw template, is what gets sent and audited.
                    insideMsg = O365AutoReplyMacro.parseMacro(insideMsg, rb, r, tenantId);
                    insideMsg = FormatClientUtil.getFormatValueForCustomScript(insideMsg, r, domainName, "");

                    cmdScript += "-InternalMessage \"" + CommonUtil.getPowerShellEscapedValue(insideMsg) + "\" ";
                    auditPropList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.inside_msg"), insideMsg));
                    if (inputDetails.get("IsAutoReplyTimeBased").equalsIgnoreCase("true")) {
                        // SimpleDateFormat is lenient by default, so an hour of 25 rolls into the
                        // next day instead of failing. Text that does not fit the pattern throws
                        // ParseException, which ends in the catch block.
                        java.text.DateFormat inputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
                        SimpleDateFormat outputFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        // The date, hour and minute inputs are joined and reparsed. For example,
                        // StartHr 9 and StartMin 5 parse as 09:05 on that date and are written as
                        // 09:05:00, the form passed to -StartTime.
                        String startTime = outputFormat.format(inputFormat.parse(inputDetails.get("ReplyStartDate") + " " + inputDetails.get("StartHr")  + ":" + inputDetails.get("StartMin")));
                        String endTime = outputFormat.format(inputFormat.parse(inputDetails.get("ReplyEndDate") + " " + inputDetails.get("EndHr")  + ":" + inputDetails.get("EndMin")));

                        // The Scheduled state sends both -StartTime and -EndTime. The
                        // seconds-formatted strings are escaped and quoted like the messages.
                        cmdScript += "-AutoReplyState Scheduled -StartTime \"" + CommonUtil.getPowerShellEscapedValue(startTime) + "\" -EndTime \"" + CommonUtil.getPowerShellEscapedValue(endTime) + "\" ";
                        auditPropList.add(setPropperties(rb.getString("admp.workflow.robo_requester.history.start_time"), startTime));
                        auditPropList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.end_time"), endTime));
                    } else {
                        // Without the time-based flag the reply state is Enabled, with no start or
                        // end time.
                        cmdScript += "-AutoReplyState Enabled ";
                    }
                    if (inputDetails.get("IsSendOutsideMsg").equalsIgnoreCase("true")) {
                        // When the exclude option is true, the external audience is Known;
                        // otherwise it is All. When outside messages are off, the else branch
                        // sends None and a $null external message.
                        if (inputDetails.get("IsSendExcludeSenders").equalsIgnoreCase("true")) {
                            auditPropList.add(setPropperties(rb.getString("admp.workflow.create_request.auto_reply.send_exclude_contacts"), "Enabled"));
                            cmdScript += "-ExternalAudience Known ";
                        } else {
                            auditPropList.add(setPropperties(rb.getString("admp.workflow.create_request.auto_reply.send_exclude_contacts"), "Disabled"));
                            cmdScript += "-ExternalAudience All ";
                        }

                        String outsideMsg = inputDetails.get("OutsideMessage");
                        outsideMsg = O365AutoReplyMacro.parseMacro(outsideMsg, rb, r, tenantId);
                        outsideMsg = FormatClientUtil.getFormatValueForCustomScript(outsideMsg, r, domainName, "");

                        cmdScript += "-ExternalMessage \"" + CommonUtil.getPowerShellEscapedValue( outsideMsg ) + "\" ";
                        auditPropList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.outside_msg"), outsideMsg));
                    } else {
                        cmdScript += "-ExternalAudience None -ExternalMessage $null ";
                    }
                } else {
                    // The disabled case clears both messages in the same command. Its audit entry
                    // passes the raw key as the label, which setPropperties resolves through rb.
                    attributeValue = "admp.mgmt.common.text.disabled";
                    cmdScript += "-AutoReplyState Disabled -InternalMessage $null -ExternalMessage $null ";
                    auditPropList.add(setPropperties("o365.reports.col_name.auto_reply_state", "Disabled"));
                }

                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, rb);
            }
            else if(actionToPerform.equals(enableLitigationhold)){

                HashMap<String, String> inputDetails = getInputDetails(requestActionDetails);
                reportID = 65;
                attributeName = "admp.deleg.hdt_deleg.cre_role.action_name.lit_hold";
                attributeValue = "admp.mgmt.common.text.enabled";
                taskName = "admp.reports.report_actions.create_request.options.enable_litigation_hold";

                // The hold is enabled whether or not an owner was chosen.
                cmdScript = "Set-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -LitigationHoldEnabled $true -Confirm:$false";

                // Runs as two scripts. The hold is switched on first, and a second Set-Mailbox
                // with the owner and duration is sent only if that succeeds. resultData is then
                // replaced by the second call, so its outcome is what the shared check reports.
                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, rb);

                if(!(Boolean)resultData.get("IS_ERROR")){
                    Connection connection = null;
                    DataSet dataSet = null;
                    String LitigationOwner = null;

                    try {
                        // Looks up the chosen owner in the local O365USERS table, selecting rows
                        // by OBJECT_ID against the litigationHoldOwner input. If several rows come
                        // back, the last one's principal name is kept; if none do, the owner
                        // parameter is left out.
                        SelectQuery query = new SelectQueryImpl(Table.getTable("O365USERS"));

                        query.addSelectColumn(Column.getColumn("O365USERS", "USER_PRINCIPAL_NAME"));
                        Criteria crit = new Criteria(Column.getColumn("O365USERS", "OBJECT_ID"), inputDetails.get("litigationHoldOwner"), 0);
                        query.setCriteria(crit);
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        connection = relationalAPI.getConnection();

                        dataSet = relationalAPI.executeQuery(query, connection);
                        while (dataSet.next()) {
                            LitigationOwner = (String) dataSet.getValue("USER_PRINCIPAL_NAME");
                        }

                    } catch (Exception e) {
                        // A failed lookup is only printed. The owner stays null and the second
                        // command is still sent.
                        e.printStackTrace();
                    } finally {
                        // Closing in the finally block releases the data set and the connection
                        // even when the query throws.
                        DBUtil.closeDataSetAndConnection(dataSet, connection);
                    }

                    // The second command has no mailbox probe, because the first command has just
                    // succeeded on the same identity.
                    cmdScript =  "Set-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\"";
                    if(LitigationOwner != null){
                        cmdScript += " -LitigationHoldOwner \"" + CommonUtil.getPowerShellEscapedValue(LitigationOwner) + "\"";
                        // The audit records the owner's display name from litigationHoldOwnerName,
                        // not the principal name sent to Exchange.
                        auditPropList.add(setPropperties(rb.getString("admp.report.o365.lit_hold_owner"), inputDetails.get("litigationHoldOwnerName")));
                    }

                    // The duration is escaped but not quoted; for example, 365 yields
                    // -LitigationHoldDuration 365. The -Confirm:$false switch is appended in the
                    // same step.
                    if(!inputDetails.get("litigationHoldDuration").isEmpty()){

                        cmdScript += " -LitigationHoldDuration " + CommonUtil.getPowerShellEscapedValue(inputDetails.get("litigationHoldDuration"));
                        cmdScript += " -Confirm:$false";
                        auditPropList.add(setPropperties(rb.getString("admp.report.o365.lit_hold_duration"), inputDetails.get("litigationHoldDuration")));
                    }
                    resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, rb);
                }
            }
            else if(actionToPerform.equals(m365MailForwarding)){

                HashMap<String, String> inputDetails = getInputDetails(requestActionDetails);
                reportID = 8062;
                attributeName = "admp.workflow.create_request.m365_mail_forward.audit.forward_to_option";

                // An empty forwardToOption skips building the command. cmdScript then keeps its
                // initial empty string, and that empty script is still handed to the executor
                // below.
                if(!inputDetails.get("forwardToOption").isEmpty()){

                    cmdScript  = "Set-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" ";

                    // "internal" sets ForwardingAddress to a recipient and clears
                    // ForwardingSmtpAddress, and "external" does the reverse. Any other non-empty
                    // option clears both. Clearing the other parameter leaves one forwarding
                    // target on the mailbox.
                    if(inputDetails.get("forwardToOption").equalsIgnoreCase("internal")){

                        attributeValue = "o365.audit.param_name.internal_forward";

                        if(!inputDetails.get("forwardAddress").isEmpty()){

                            cmdScript += "-ForwardingAddress \"" + CommonUtil.getPowerShellEscapedValue(inputDetails.get("forwardAddress")) + "\" -ForwardingSmtpAddress $null ";
                            // For internal targets the audit records forwardAddressName; for
                            // external ones it records the raw address that was sent.
                            auditPropList.add(setPropperties( rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forwarding_user_or_mailbox_name"), inputDetails.get("forwardAddressName") ));

                        }
                        if(!inputDetails.get("deliverToMailboxAndForward").isEmpty()){

                            // Boolean.valueOf returns true only for "true" in any case. Any other
                            // non-empty text, such as "yes", sends $false.
                            if(Boolean.valueOf(inputDetails.get("deliverToMailboxAndForward"))){
                                cmdScript += "-DeliverToMailboxAndForward $true";
                            }
                            else{
                                cmdScript += "-DeliverToMailboxAndForward $false";
                            }
                            auditPropList.add(setPropperties( rb.getString("admp.workflow.create_request.m365_mail_forward.audit.deliver_to_mailbox_and_forward"), inputDetails.get("deliverToMailboxAndForward") ));

                        }
                    }

                    else if(inputDetails.get("forwardToOption").equalsIgnoreCase("external")){

                        attributeValue = "o365.audit.param_name.external_forward";

                        if(!inputDetails.get("forwardAddress").isEmpty()){
                            cmdScript += "-ForwardingSmtpAddress \"" + CommonUtil.getPowerShellEscapedValue(inputDetails.get("forwardAddress")) + "\" -ForwardingAddress $null ";
                            auditPropList.add(setPropperties( rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_address"), inputDetails.get("forwardAddress") ));

                        }
                        if(!inputDetails.get("deliverToMailboxAndForward").isEmpty()){
                            if(Boolean.valueOf(inputDetails.get("deliverToMailboxAndForward"))){
                                cmdScript += "-DeliverToMailboxAndForward $true";
                            }
                            else{
                                cmdScript += "-DeliverToMailboxAndForward $false";
                            }
                            auditPropList.add(setPropperties( rb.getString("admp.workflow.create_request.m365_mail_forward.audit.deliver_to_mailbox_and_forward"), inputDetails.get("deliverToMailboxAndForward") ));

                        }
                    }
                    else{
                        attributeValue = "o365.input_fields.dont_forward";
                        cmdScript += "-ForwardingSmtpaddress $null -ForwardingAddress $null";
                    }
                    // The leading space matters because the deliver fragment does not end with
                    // one. For example, the command ends as "-DeliverToMailboxAndForward $true
                    // -Force -Confirm:$false".
                    cmdScript += " -Force -Confirm:$false";
                }


                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, rb);
            }
            else if (actionToPerform.equals(mailboxProtocols)) {
                // Flattens the inputs the same way getInputDetails does. The labels IMAP, MAPI,
                // POP, EWS, OWA, "OWA for devices", "SMTP Authentication" and ActiveSync must all
                // be present, because each lookup is dereferenced directly.
                ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
                HashMap<String, String> inputDetails = new HashMap<>();

                if(!inputsDetails.isEmpty()){
                    for(AdmpInput admpInput : inputsDetails){

                        if(admpInput.getIsMultiple()){
                            ArrayList<FcOption> inputsList = admpInput.getMultipleInput();

                            for(FcOption fcOption : inputsList){

                                inputDetails.put(fcOption.getLabel(), fcOption.getValue());
                            }
                        }
                    }
                }

                reportID = 8058;
                attributeName = "admp.reports.report_actions.create_request.options.o365_mailbox_protocols";
                taskName = "admp.reports.report_actions.create_request.options.o365_mailbox_protocols";
                cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                        "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";

                // Every protocol switch is appended to this single Set-CASMailbox call, so one
                // script changes all selected protocols together.
                cmdScript += "Set-CASMailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\"";

                // For each protocol, "1" adds the $true switch and "0" adds the $false switch. Any
                // other value, such as an empty string, adds nothing and leaves that setting as it
                // is. The audit label is looked up in the bundle under the parameter name.
                if(inputDetails.get("IMAP").equalsIgnoreCase("1")){
                    auditPropList.add(setPropperties(rb.getString("ImapEnabled"), rb.getString("admp.common.attribvalue.true")));
                    cmdScript += " -ImapEnabled $true";
                }
                else if (inputDetails.get("IMAP").equalsIgnoreCase("0")){
                    auditPropList.add(setPropperties(rb.getString("ImapEnabled"), rb.getString("admp.common.attribvalue.false")));
                    cmdScript += " -ImapEnabled $false";
                }

                if(inputDetails.get("MAPI").equalsIgnoreCase("1")){
                    auditPropList.add(setPropperties(rb.getString("MAPIEnabled"), rb.getString("admp.common.attribvalue.true")));
                    cmdScript += " -MAPIEnabled $true";
                }
                else if (inputDetails.get("MAPI").equalsIgnoreCase("0")){
                    auditPropList.add(setPropperties(rb.getString("MAPIEnabled"), rb.getString("admp.common.attribvalue.false")));
                    cmdScript += " -MAPIEnabled $false";
                }

                if(inputDetails.get("POP").equalsIgnoreCase("1")){
                    auditPropList.add(setPropperties(rb.getString("PopEnabled"), rb.getString("admp.common.attribvalue.true")));
                    cmdScript += " -PopEnabled $true";
                }
                else if (inputDetails.get("POP").equalsIgnoreCase("0")){
                    auditPropList.add(setPropperties(rb.getString("PopEnabled"), rb.getString("admp.common.attribvalue.false")));
                    cmdScript += " -PopEnabled $false";
                }

                if(inputDetails.get("EWS").equalsIgnoreCase("1")){
                    auditPropList.add(setPropperties(rb.getString("EwsEnabled"), rb.getString("admp.common.attribvalue.true")));
                    cmdScript += " -EwsEnabled $true";
                }
                else if (inputDetails.get("EWS").equalsIgnoreCase("0")){
                    auditPropList.add(setPropperties(rb.getString("EwsEnabled"), rb.getString("admp.common.attribvalue.false")));
                    cmdScript += " -EwsEnabled $false";
                }

                if(inputDetails.get("OWA").equalsIgnoreCase("1")){
                    auditPropList.add(setPropperties(rb.getString("OWAEnabled"), rb.getString("admp.common.attribvalue.true")));
                    cmdScript += " -OWAEnabled $true";
                }
                else if (inputDetails.get("OWA").equalsIgnoreCase("0")){
                    auditPropList.add(setPropperties(rb.getString("OWAEnabled"), rb.getString("admp.common.attribvalue.false")));
                    cmdScript += " -OWAEnabled $false";
                }

                if(inputDetails.get("OWA for devices").equalsIgnoreCase("1")){
                    auditPropList.add(setPropperties(rb.getString("OWAforDevicesEnabled"), rb.getString("admp.common.attribvalue.true")));
                    cmdScript += " -OWAforDevicesEnabled $true";
                }
                else if (inputDetails.get("OWA for devices").equalsIgnoreCase("0")){
                    auditPropList.add(setPropperties(rb.getString("OWAforDevicesEnabled"), rb.getString("admp.common.attribvalue.false")));
                    cmdScript += " -OWAforDevicesEnabled $false";
                }

                // SMTP Authentication is inverted because the cmdlet parameter is a Disabled flag.
                // Input "0" sends -SmtpClientAuthenticationDisabled $true, and "1" sends $false.
                if(inputDetails.get("SMTP Authentication").equalsIgnoreCase("0")){
                    auditPropList.add(setPropperties(rb.getString("SmtpClientAuthenticationDisabled"), rb.getString("admp.common.attribvalue.true")));
                    cmdScript += " -SmtpClientAuthenticationDisabled $true";
                }
                else if (inputDetails.get("SMTP Authentication").equalsIgnoreCase("1")){
                    auditPropList.add(setPropperties(rb.getString("SmtpClientAuthenticationDisabled"), rb.getString("admp.common.attribvalue.false")));
                    cmdScript += " -SmtpClientAuthenticationDisabled $false";
                }

                if(inputDetails.get("ActiveSync").equalsIgnoreCase("1")){
                    auditPropList.add(setPropperties(rb.getString("ActiveSyncEnabled"), rb.getString("admp.common.attribvalue.true")));
                    cmdScript += " -ActiveSyncEnabled $true";
                }
                else if (inputDetails.get("ActiveSync").equalsIgnoreCase("0")){
                    auditPropList.add(setPropperties(rb.getString("ActiveSyncEnabled"), rb.getString("admp.common.attribvalue.false")));
                    cmdScript += " -ActiveSyncEnabled $false";
                }

                // Set before the command runs, so the generic attribute pair is skipped even if
                // the call fails. The per-protocol audit entries have already been added by then.
                isAuditDone = true;
                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, rb);
            }

            else if (actionToPerform.equals(mailboxDelegation)) {
                // Each trustee option holds a JSON array: element 0 describes groups and element 1
                // describes users. Each element's label object maps identities to names. The keys
                // are used as trustees and the values are shown in the audit.
                ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
                HashMap<String, String> inputDetails = new HashMap<>();
                HashMap<String, String> trusteeUpnListMap = new HashMap<>();

                if(!inputsDetails.isEmpty()){
                    for(AdmpInput admpInput : inputsDetails){

                        if(admpInput.getIsMultiple()){
                            ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                            JSONArray jsonList = null;

                            for(FcOption fcOption : inputsList){
                                // These labels carry report-selection settings rather than trustee
                                // lists, so they are not parsed as trustee arrays.
                                if(fcOption.getLabel().equalsIgnoreCase("addReportObjs") || fcOption.getLabel().equalsIgnoreCase("dataSourceType")
                                        || fcOption.getLabel().equalsIgnoreCase("isAddCurrentRecords") || fcOption.getLabel().equalsIgnoreCase("dbConfigId")
                                        || fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId"))
                                    continue;

                                jsonList = new JSONArray(fcOption.getValue());
                                ArrayList<String> trusteeList = new ArrayList<>();
                                ArrayList<String> trusteeUpnList = new ArrayList<>();

                                JSONObject grpTrusteeObj = jsonList.getJSONObject(0).optJSONObject("label");
                                trusteeList.addAll(grpTrusteeObj.keySet());
                                ArrayList<String> grpTrusteeUpnList = new ArrayList<>();
                                for(String grpKey : grpTrusteeObj.keySet()){
                                    grpTrusteeUpnList.add(grpTrusteeObj.optString(grpKey));
                                }
                                // A group or user part is added to the audit text only when it has
                                // entries, so a user-only selection produces a single part.
                                if(!grpTrusteeUpnList.isEmpty()) trusteeUpnList.add(rb.getString("admp.common.attrib_disp_name.group") + ": " + grpTrusteeUpnList);

                                JSONObject userTrusteeObj = jsonList.getJSONObject(1).optJSONObject("label");
                                trusteeList.addAll(userTrusteeObj.keySet());
                                ArrayList<String> userTrusteeUpnList = new ArrayList<>();
                                for(String userKey : userTrusteeObj.keySet()){
                                    userTrusteeUpnList.add(userTrusteeObj.optString(userKey));
                                }
                                if(!userTrusteeUpnList.isEmpty()) trusteeUpnList.add(rb.getString("admp.common.attrib_disp_name.user") + ": " + userTrusteeUpnList);


                                // Trustee keys are stored in List.toString form, for example "[a,
                                // b]". The permission code below strips the brackets and spaces
                                // and splits on commas to get a and b back, which means spaces
                                // inside an identity are removed as well.
                                inputDetails.put(fcOption.getLabel(), trusteeList.toString());
                                // The audit text joins the group and user parts with "; ". For
                                // example: "<group label>: [Sales]; <user label>: [x]", where both
                                // labels come from the bundle.
                                trusteeUpnListMap.put(fcOption.getLabel(), String.join("; " , trusteeUpnList));
                            }
                        }
                    }
                }

                attributeName = "admp.reports.report_actions.create_request.options.o365_mailbox_delegation";
                reportID = 8058;
                taskName = "admp.reports.report_actions.create_request.options.o365_mailbox_delegation";
                cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                        "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";



                // Adding and removing are exclusive within each pair: if addSendAs is present,
                // removeSendAs is ignored. The same holds for the Send on Behalf and Full Access
                // pairs. Each trustee gets its own cmdlet, and all of them are concatenated into
                // one script after the mailbox probe.
                if(inputDetails.get("addSendAs")!=null){
                    List<String> trustees = new ArrayList<>(Arrays.asList(inputDetails.get("addSendAs").replace("[", "").replace("]", "").replace(" ", "").split(",")));
                    for(String trustee : trustees){
                        cmdScript += "Add-RecipientPermission -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -AccessRights SendAs -Trustee \"" + CommonUtil.getPowerShellEscapedValue(trustee) + "\" -Confirm:$False;" ;
                    }
                    // The joined display text is passed through rb.getString here, and again
                    // inside setPropperties.
                    auditPropList.add(setPropperties("addSendAs", rb.getString(trusteeUpnListMap.get("addSendAs"))));
                }
                else if(inputDetails.get("removeSendAs")!=null){
                    List<String> trustees = new ArrayList<>(Arrays.asList(inputDetails.get("removeSendAs").replace("[", "").replace("]", "").replace(" ", "").split(",")));
                    for(String trustee : trustees){
                        cmdScript += "Remove-RecipientPermission -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -AccessRights SendAs -Trustee \"" + CommonUtil.getPowerShellEscapedValue(trustee) + "\" -Confirm:$False;" ;
                    }
                    auditPropList.add(setPropperties("removeSendAs", rb.getString(trusteeUpnListMap.get("removeSendAs"))));
                }
                if (inputDetails.get("addSendOnBehalf")!=null){
                    List<String> trustees = new ArrayList<>(Arrays.asList(inputDetails.get("addSendOnBehalf").replace("[", "").replace("]", "").replace(" ", "").split(",")));
                    for(String trustee : trustees){
                        // Send on Behalf uses the hashtable form @{Add=...} or @{Remove=...} of
                        // -GrantSendOnBehalfTo, which adds or removes one delegate without
                        // replacing the whole list.
                        cmdScript += "Set-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -GrantSendOnBehalfTo @{Add=\"" + CommonUtil.getPowerShellEscapedValue(trustee) + "\"} -Confirm:$False;" ;
                    }
                    auditPropList.add(setPropperties("addSendOnBehalf", rb.getString(trusteeUpnListMap.get("addSendOnBehalf"))));
                }
                else if (inputDetails.get("removeSendOnBehalf")!=null) {
                    List<String> trustees = new ArrayList<>(Arrays.asList(inputDetails.get("removeSendOnBehalf").replace("[", "").replace("]", "").replace(" ", "").split(",")));
                    for(String trustee : trustees){
                        cmdScript += "Set-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -GrantSendOnBehalfTo @{Remove=\"" + CommonUtil.getPowerShellEscapedValue(trustee) + "\"} -Confirm:$False;" ;
                    }
                    auditPropList.add(setPropperties("removeSendOnBehalf", rb.getString(trusteeUpnListMap.get("removeSendOnBehalf"))));
                }
                if (inputDetails.get("addFullAccess")!=null){
                    List<String> trustees = new ArrayList<>(Arrays.asList(inputDetails.get("addFullAccess").replace("[", "").replace("]", "").replace(" ", "").split(",")));
                    for(String trustee : trustees){
                        // Full Access is granted with Add-MailboxPermission and -User, whereas
                        // Send As above uses Add-RecipientPermission and -Trustee.
                        cmdScript += "Add-MailboxPermission -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -AccessRights FullAccess -User \"" + CommonUtil.getPowerShellEscapedValue(trustee) + "\" -Confirm:$False;" ;
                    }
                    auditPropList.add(setPropperties("addFullAccess", rb.getString(trusteeUpnListMap.get("addFullAccess"))));
                }
                else if (inputDetails.get("removeFullAccess")!=null){
                    List<String> trustees = new ArrayList<>(Arrays.asList(inputDetails.get("removeFullAccess").replace("[", "").replace("]", "").replace(" ", "").split(",")));
                    for(String trustee : trustees){
                        cmdScript += "Remove-MailboxPermission -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -AccessRights FullAccess -User \"" + CommonUtil.getPowerShellEscapedValue(trustee) + "\" -Confirm:$False;" ;
                    }
                    auditPropList.add(setPropperties("removeFullAccess", rb.getString(trusteeUpnListMap.get("removeFullAccess"))));
                }

                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, rb);
                // Set after the call, so an exception from the executor leaves it false and the
                // generic pair is audited.
                isAuditDone = true;
            }

            else if (actionToPerform.equals(mailboxPermissionChange)) {
                // Only the options of the last multi-valued input are kept. If there is none,
                // inputsList stays null and the loops below fail into the catch block.
                ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
                ArrayList<FcOption> inputsList = null;

                if(!inputsDetails.isEmpty()) {
                    for (AdmpInput admpInput : inputsDetails) {
                        if(admpInput.getIsMultiple()){

                            inputsList  = admpInput.getMultipleInput();
                        }
                    }
                }
                attributeName = "admp.common.attrib_disp_name.permission_selection";
                reportID = 8058;

                JSONObject attributeValueObj = new JSONObject();

                taskName = "admp.reports.report_actions.create_request.options.mailbox_permission_change";
                cmdScript = "$mailbox = Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";" +
                        "if($mailbox -eq $null){Write-Error 'mailbox not found' -ErrorId 'ObjectNotFound'; break; };";
                // AutoMapping is turned off when autoMappingDisable is "true". Any permission
                // set without FullAccess then resets it to $False for that set and for every later
                // one.
                String autoMapping = "$True";

                for (FcOption fcOption : inputsList) {
                    if(fcOption.getLabel().equalsIgnoreCase("autoMappingDisable") && fcOption.getValue().equalsIgnoreCase("true")){
                        autoMapping = "$False";
                        break;
                    }
                }
                // DISABLE_AUTOMAPPING records the user's own choice, before the per-permission
                // loop below can change autoMapping.
                attributeValueObj.put("DISABLE_AUTOMAPPING", autoMapping.equalsIgnoreCase("$False"));

                ArrayList permissionsArray = new ArrayList();

                for(FcOption fcOption : inputsList){
                    JSONObject permissionObj = new JSONObject();

                    // Each option labelled mailboxPermission_ is a JSON object with four parts:
                    // permId lists ids, permissions maps an id to a right name, users maps an
                    // identity to a display name, and type is 0 to add or any other value to
                    // remove.
                    if(fcOption.getLabel().startsWith("mailboxPermission_")){
                        JSONObject inputJson = new JSONObject(fcOption.getValue());

                        String accessRights = "";
                        JSONArray permIds = inputJson.getJSONArray("permId");
                        JSONObject permissions = inputJson.getJSONObject("permissions");

                        int len = permIds.length();

                        // Joins the chosen rights in permId order. For example, permIds [2,5] with
                        // permissions {"2":"FullAccess","5":"ReadPermission"} yields "FullAccess,
                        // ReadPermission", which is passed to -AccessRights.
                        for (int i = 0; i<len; i++)
                        {
                            accessRights += permissions.getString(String.valueOf(permIds.get(i)));
                            if( i != len-1 ){
                                accessRights += ", ";
                            }
                        }

                        permissionObj.put("PERMISSIONS", accessRights);
                        if(!accessRights.contains("FullAccess")){
                            autoMapping = "$False";
                        }

                        JSONObject usersObj = inputJson.getJSONObject("users");


                        if(inputJson.getInt("type")==0) {
                           for(String user : usersObj.keySet()){
                               // Only Add-MailboxPermission receives -AutoMapping; the removal
                               // commands leave it out. The rights list is escaped but not quoted,
                               // so PowerShell reads the comma-separated names as an array.
                               cmdScript += "Add-MailboxPermission -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -AccessRights " + CommonUtil.getPowerShellEscapedValue(accessRights) + " -User \"" + CommonUtil.getPowerShellEscapedValue(user) + "\" -AutoMapping "+autoMapping+" -Confirm:$False;";
                           }
                        }
                        else{
                            for(String user : usersObj.keySet()){
                                cmdScript += "Remove-MailboxPermission -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\" -AccessRights " + CommonUtil.getPowerShellEscapedValue(accessRights) + " -User \"" + CommonUtil.getPowerShellEscapedValue(user) + "\" -Confirm:$False;";
                            }
                        }

                        // Each permission set is recorded as a JSON entry with PERMISSIONS,
                        // ALLOW_OR_DISALLOW and USERS. USERS joins the display names with ", ".
                        permissionObj.put("ALLOW_OR_DISALLOW", inputJson.getInt("type")==0?"Allow":"Disallow");
                        String usersStr = "";
                        String[] usersKeyList = usersObj.keySet().toArray(new String[0]);
                        for(int i=0;i<usersKeyList.length;i++){
                            if(i!=usersKeyList.length-1) {
                                usersStr += usersObj.getString(usersKeyList[i]) + ", ";
                            }
                            else {
                                usersStr += usersObj.getString(usersKeyList[i]);
                            }
                        }
                        permissionObj.put("USERS", usersStr);
                    }
                    // Options that are not permission sets leave permissionObj empty, and they are
                    // not added to the array.
                    if(!permissionObj.isEmpty()){
                        permissionsArray.add(permissionObj);
                    }

                }
                attributeValueObj.put("PERMISSIONS_ARRAY", permissionsArray);

                // The whole JSON string becomes attributeValue. At audit time it is passed through
                // rb.getString in the same way as a key.
                attributeValue = attributeValueObj.toString();

                resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(cmdScript, tenantId, new String[]{}, rb);
            }

            // Shared outcome check for every branch that runs an Exchange script. The two actions
            // that report their own result are excluded, because they never fill resultData.
            String msgValue = "";
            if(!actionToPerform.equals(removeFromAllO365Groups) && !actionToPerform.equals(disableDeleteRemoteMailbox)) {
                if ((Boolean) resultData.get("IS_ERROR")) {
                    error = Boolean.TRUE;
                    msgValue = (String) resultData.get("ERROR_MESSAGE");
                    // The not-found error key is replaced with the mailbox-missing message, and
                    // the read-back is blocked. Any other error key is shown as returned.
                    if(msgValue.equals("o365.native.exception.user_object_not_found")){
                        isO365MailBoxExists = Boolean.FALSE;
                        msgValue = "admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user";
                    }

                } else {
                    error = Boolean.FALSE;
                    msgValue = getSuccessMessage(actionToPerform);
                }
                message.append(rb.getString(msgValue));
            }


            // Runs after the shared check, because this action neither uses the tenant session nor
            // fills resultData.
            if(actionToPerform.equals(disableDeleteRemoteMailbox)){
                reportID = 8056;
                HashMap<String, String> inputDetails = getInputDetails(requestActionDetails);
                // The remote mailbox is addressed by the object GUID from result, not by objectId.
                String ObjectGuid=(String)result.get("OBJECT_GUID");
                Boolean disableRemoteMailbox=false;
                Boolean archiveMailbox=false;
                 // archiveMailbox is read only when disabling. For example, disableRemoteMailbox
                 // "false" means the mailbox is removed and any archive flag is ignored. An empty
                 // disableRemoteMailbox also leads to removal.
                 if(!inputDetails.get("disableRemoteMailbox").isEmpty()){
                     disableRemoteMailbox=Boolean.valueOf(inputDetails.get("disableRemoteMailbox"));
                     if(disableRemoteMailbox && !inputDetails.get("archiveMailbox").isEmpty()){
                         archiveMailbox=Boolean.valueOf(inputDetails.get("archiveMailbox"));
                     }
                 }

                String command="";
               if(disableRemoteMailbox){
                   auditPropList.add(setPropperties(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable_common"), "true"));
                   if(archiveMailbox){
                       auditPropList.add(setPropperties(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_archive_disable"), "true"));
                   }
                 command = "Disable-Remotemailbox";
               }
               else{
                    auditPropList.add(setPropperties(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_delete_common"), "true"));
                     command = "Remove-RemoteMailbox";

               }
                PowerShellCommand powerShellCommand = new PowerShellCommand(command);
                powerShellCommand.setIdentity(ObjectGuid);

                // -Archive is added only when disabling with the archive flag. That same case sets
                // hasArchive, which selects the archive success key and skips the stored-row
                // update.
                if(disableRemoteMailbox && archiveMailbox)
                {
                    powerShellCommand.addParameter("Archive");
                    hasArchive=true;
                }
                powerShellCommand.addParameter("Confirm:$False");
                // Exchange server details are looked up for the domain. If none are returned, no
                // command runs, error stays true and no message key is appended.
                Properties p = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName,null,loginId);
                if(p!=null){
                    String distinguishedName="";
                    if(audit_info.get("DISTINGUISHED_NAME")!=null){
                        // DISTINGUISHED_NAME is removed from audit_info as it is read. It is
                        // handed to the command once and is no longer in the audit data
                        // afterwards.
                        distinguishedName=(String)audit_info.remove("DISTINGUISHED_NAME");
                    }
                    String res = ADHandler.executePowershellCMD(domainName, loginId, distinguishedName,powerShellCommand, p);
                    String msgValue1 = "";
                    // An empty result string means success. Any other string becomes the message
                    // and also blocks the read-back.
                    if (res.equals("")) {
                        error = false;
                        if(hasArchive){
                            msgValue1 = "admp.workflow.workflow_action.create_request.successfully_disabled_deleted_remote_mailbox.archive";
                        }
                        else
                            msgValue1= getSuccessMessage(actionToPerform);
                    }
                    else{
                        msgValue1=res;
                        isO365MailBoxExists = false;
                    }
                    message.append(rb.getString(msgValue1));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Discards any text gathered before the failure and reports only the generic error
            // key.
            message = new StringBuffer("admp.workflow.commitrequest.statmsg.error");
        }
        // Reports the outcome for this object, even after an exception.
        updateResult(objectId, rb.getString(message.toString()), error);
        // The action code is read again because the earlier variable was declared inside the try
        // block.
        Long actionToPerform = (Long) requestActionDetails.get("REQUEST_ACTION");
        if(actionToPerform.equals(disableDeleteRemoteMailbox)){
            String ObjectGuid=(String)result.get("OBJECT_GUID");
            // Uses the GUID as the audited name when the audit object gives an empty name.
            String objName=CommonUtil.objNameFromDataObj(auditDataObj);
            objName = objName.equals("")?ObjectGuid:objName;
            // domainName is reset from result, so the audit records this object's domain.
            domainName=(String) result.get(1143);
            TechAuditAPI.getInstance().auditO365Modification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable"),objName, domainName,auditPropList,new ArrayList(),new ArrayList(),message.toString(),(Long) audit_info.get("object_id"),auditDataObj,rb);
            // After a successful disable or removal without archive, the stored mailbox row for
            // this GUID is moved from the RECIPIENT_TYPE value 2147483648 to -1. A failure here is
            // logged and does not change the returned message.
            if(!error && !hasArchive){
                try{
                    UpdateQuery uq = new UpdateQueryImpl("ADSMMailBoxObjects");
                    Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxObjects", "RECIPIENT_TYPE"),"2147483648", 0);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"),ObjectGuid, 0));
                    uq.setCriteria(crit);
                    uq.setUpdateColumn("RECIPIENT_TYPE","-1");
                    CommonUtil.getPersistence().update(uq);
                }
                catch (Exception e){
                   mgmtLog.log(Level.INFO,"Cannot Update DB for Disable/Delete Remote Mailbox");
                    e.printStackTrace();
                }
            }
        }
        else{
            // Branches that did not build their own audit entries get one generic pair from
            // attributeName and attributeValue, both resolved through rb.
            if (!isAuditDone) {
                Properties auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME",rb.getString(attributeName));
                auditProp.put("ATTRIB_VALUE",rb.getString(attributeValue));
                auditPropList.add(auditProp);
            }
            // The audit row's object name and domain are set to the UPN and the tenant id before
            // the modification is recorded.
            HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"),upn,"OBJECT_NAME",auditDataObj);
            HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"),tenantId,"OBJECT_DOMAIN",auditDataObj);
            TechAuditAPI.getInstance().auditO365Modification(loginId,rb.getString(attributeName),upn,tenantId,auditPropList,new ArrayList(),new ArrayList(),message.toString(),(Long) audit_info.get("object_id"),auditDataObj,rb);
        }
        // Read-back step. It runs only when the branch chose a report and the mailbox was not
        // reported missing. It collects the report's o365user columns, fetches them from Exchange
        // and the REST API, and stores them for this object.
        if (reportID != 0 && isO365MailBoxExists) {

            ArrayList attributePropsList = new ArrayList();
            ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportID, "o365user");
            for (int i = 0; i < tableNames.size(); i++) {
                ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), reportID);
                for (int j = 0; j < l.size(); j++) {
                    Properties p = (Properties) l.get(j);
                    // ObjectId, O365AccountId and isDeleted are left out of the Get-Mailbox column
                    // list. Names repeated across tables are dropped, so each column is requested
                    // once.
                    if(!p.get("ATTRIB_LDAP_NAME").toString().equals("ObjectId") && !p.get("ATTRIB_LDAP_NAME").toString().equals("O365AccountId")
                            && !p.get("ATTRIB_LDAP_NAME").toString().equals("isDeleted") && !attributePropsList.contains(p.get("ATTRIB_LDAP_NAME")))
                        attributePropsList.add(p.get("ATTRIB_LDAP_NAME"));
                }
            }

            String[] columnList = new String[attributePropsList.size()];
            for(int i =0;i<attributePropsList.size();i++){
                columnList[i] = attributePropsList.get(i).toString();
            }
            String script = null;
            // objectId is null only when result held no value under its key; in that case the
            // mailbox is read by GUID instead.
            if(objectId!=null)
            {
                 script = "Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(objectId) + "\";";
            }
            else {
                String ObjectGuid=(String)result.get("OBJECT_GUID");
                 script = "Get-Mailbox -Identity \"" + CommonUtil.getPowerShellEscapedValue(ObjectGuid) + "\";";
            }

            // The column list tells the executor which mailbox properties to return in
            // RESULT_DATA.
            Hashtable resultDataProps = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(script, tenantId, columnList, null);
            Properties props = new Properties();
            if(!(Boolean)resultDataProps.get("IS_ERROR")) {
                props = (Properties)resultDataProps.get("RESULT_DATA");
                // Renamed so that props carry an ObjectId entry, the column that was kept out of
                // the request list.
                if(props.containsKey("ExternalDirectoryObjectId")){
                    props.put("ObjectId", props.remove("ExternalDirectoryObjectId"));
                }
            }
            else {
                String errorMessage = (String)resultDataProps.get("ERROR_MESSAGE");
                // A failed read leaves props empty, and the REST properties below may still fill
                // it.
                mgmtLog.log(Level.INFO, "Error getting Exchange online mailbox details for user: " + objectId +" Error: " + errorMessage);
            }

            Properties o365Props = new Properties();

            try{
                // The REST values are merged last, so for a key present in both sources they
                // replace the Exchange value.
                o365Props = M365RestApiExecutor.getO365UserProperties(upn, waadDomainId, true);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            if(o365Props!=null && !o365Props.isEmpty()) {
                props.putAll(o365Props);
            }

            // After a successful type change, RecipientTypeDetails is set from the requested
            // conversion, replacing whatever the read returned. For example, "Equipment Mailbox"
            // stores a one-item list holding EquipmentMailbox.
            if ((requestActionDetails.get("REQUEST_ACTION").equals(mailboxConversion) || requestActionDetails.get("REQUEST_ACTION").equals(convertToSharedMailBox)) && !error) {
                ArrayList RecipientTypeDetails = new ArrayList();

                if(requestActionDetails.get("REQUEST_ACTION").equals(convertToSharedMailBox)){
                    RecipientTypeDetails.add("SharedMailbox");
                }
                else {
                    ArrayList<AdmpInput> inputList = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
                    String value = inputList.get(0).getValue();
                    if (value.equals("Regular Mailbox")) {
                        RecipientTypeDetails.add("UserMailbox");
                    } else if (value.equals("Room Mailbox")) {
                        RecipientTypeDetails.add("RoomMailbox");
                    } else if (value.equals("Equipment Mailbox")) {
                        RecipientTypeDetails.add("EquipmentMailbox");
                    } else if (value.equals("Shared Mailbox")) {
                        RecipientTypeDetails.add("SharedMailbox");
                    }
                }
                props.put("RecipientTypeDetails", RecipientTypeDetails);
            }

            Hashtable tableRowMap = new Hashtable();
            Hashtable relationalTableRowMap = new Hashtable();
            Hashtable uiValues = new Hashtable();

            String o365baseTableName = "ReqMonitorModifiedO365Fields";
            String o365TableKey = "OBJECT_ID";

            // The row is built twice into the same maps. The first build uses the action's report
            // attributes and is saved. The second uses report 72's attributes and is saved again,
            // and only this second save is inside its own try block.
            addRow(props, objectId, tableRowMap, relationalTableRowMap, uiValues, reportID, o365TableKey);

            // The key list holds only this object's id, so addOrUpdate touches a single row keyed
            // by OBJECT_ID.
            ArrayList currentGuidList = new ArrayList();
            currentGuidList.add(objectId);
            DBObjectUtil.addOrUpdate(o365baseTableName, o365TableKey, currentGuidList, tableRowMap, relationalTableRowMap);

            addRow(props, objectId, tableRowMap, relationalTableRowMap, uiValues, 72, o365TableKey);

            try{
                DBObjectUtil.addOrUpdate(o365baseTableName, o365TableKey, currentGuidList, tableRowMap, relationalTableRowMap);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Returns the message resolved through the bundle, which is the same text given to
        // updateResult.
        return rb.getString(message.toString());
    }

    /**
     * Maps an action code to its success key. The conversion, protocol, delegation and permission
     * actions are not listed and fall through to the generic success key.
     */
    private String getSuccessMessage(Long actionToPerform) {
        if (actionToPerform.equals(hideFromAddressLists)) {
            return "admp.admin.custom_settgs.dis_policy.hide_from_mailbox_address_success";
        } else if (actionToPerform.equals(unhideFromAddressLists)) {
            return "admp.admin.custom_settgs.dis_policy.unhide_from_mailbox_address_success";
        } else if (actionToPerform.equals(convertToSharedMailBox)) {
            return "admp.admin.custom_settgs.dis_policy.convert_O365_mailbox_to_shared_mailbox_success";
        }
        else if (actionToPerform.equals(disableLitigationhold)) {
            return "admp.admin.custom_settgs.dis_policy.disable_litigation_hold_success";
        }
        else if (actionToPerform.equals(enableMailBoxArchiving)) {
            return "admp.admin.custom_settgs.dis_policy.enable_mailbox_archive_success";
        }
        else if (actionToPerform.equals(disableMailBoxArchiving)) {
            return "admp.admin.custom_settgs.dis_policy.disable_mailbox_archive_success";
        } else if (actionToPerform.equals(removeFromAllO365Groups)){
            return "admp.admin.custom_settgs.dis_policy.remove_from_all_o365_groups_success";
        }
        else if(actionToPerform.equals(autoReply)){
            return "admp.workflow.create_request.auto_reply.success_message";
        }else if(actionToPerform.equals(enableLitigationhold)){
            return "admp.admin.custom_settgs.dis_policy.enable_litigation_hold_success";
        }else if(actionToPerform.equals(disableDeleteRemoteMailbox)){
            return "admp.workflow.workflow_action.create_request.successfully_disabled_deleted_remote_mailbox";
        }
        else if(actionToPerform.equals(m365MailForwarding)){
            return "admp.workflow.workflow_action.create_request.successfully_set_m365_mail_forwarding";
        }
        return "admp.common.text.success";
    }

    /**
     * Builds one audit entry. Both name and value are looked up through the inherited field rb,
     * not through the rb parameter of commit, so callers pass keys or text that this bundle lookup
     * accepts.
     */
    public Properties setPropperties(String name,String val){
        Properties p = new Properties();
        p.put("ATTRIB_LDAP_NAME",rb.getString(name));
        p.put("ATTRIB_VALUE",rb.getString(val));
        return p;
    }

    /**
     * Flattens MultipleInputs into label-to-value pairs, reading only inputs marked as multiple. A
     * later option with the same label overwrites an earlier one. A missing MultipleInputs list
     * makes isEmpty throw, and commit's catch block then reports the generic error.
     */
    public HashMap<String, String> getInputDetails(HashMap requestActionDetails){
        ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
        HashMap<String, String> inputDetails = new HashMap<>();

        if(!inputsDetails.isEmpty()){
            for(AdmpInput admpInput : inputsDetails){

                if(admpInput.getIsMultiple()){
                    ArrayList<FcOption> inputsList = admpInput.getMultipleInput();

                    for(FcOption fcOption : inputsList){
                        inputDetails.put(fcOption.getLabel(), fcOption.getValue());
                    }
                }
            }
        }
        return inputDetails;
    }
}
