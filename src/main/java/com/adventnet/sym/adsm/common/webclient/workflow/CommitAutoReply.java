/*
 * Applies an auto-reply configuration to a user's Exchange mailbox as a workflow commit step. It
 * collects the reply settings from all the request inputs by label and finds the mailbox server,
 * first from stored data and then from an Active Directory lookup by SID. It then builds a
 * Set-MailboxAutoReplyConfiguration PowerShell command whose state is Scheduled, Enabled or
 * Disabled. The command runs only when Exchange server properties are found, and its outcome is
 * passed to updateResult and written to the audit with the changed attributes. The returned text
 * is the result message shown for the request.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class CommitAutoReply extends WorkFlowCommitListener {
    public CommitAutoReply() {
        this.reportId = ReportsUtil.AUTO_REPLY_USER_MGTM_REPORT_ID;
    }

    @Override
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        StringBuffer message = null;
        boolean errorOccured = true;
        String guid = "";
        String resultMsg = rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll");
        try {
            String dn = (String) result.get(Integer.valueOf(1004));
            String sid = (String) result.get(Integer.valueOf(1144));
            String domainName = (String) result.get(Integer.valueOf(1143));
            guid = (String) result.get(Integer.valueOf(1145));
            isPostSyncNeeded = false;

            ArrayList setAttributeList = new ArrayList();
            new ArrayList();
            new ArrayList();
            ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
            Long actionToPerform = (Long) requestActionDetails.get("REQUEST_ACTION");
            // Only request action 18 with at least one input is handled. Any other request returns
            // the initial message and skips both updateResult and the audit.
            if (actionToPerform.equals(18L) && !inputsDetails.isEmpty()) {
                String sendAutoReply = null;
                String sendOutsideMsg = null;
                String isTimeBased = null;
                String replyStartDate = null;
                String replyEndDate = null;
                String startHr = null;
                String startMin = null;
                String endHr = null;
                String endMin = null;
                String insideMsg = null;
                String outsideMsg = null;
                // Labels are matched case-insensitively across every input. A repeated label keeps
                // the last value seen, and both IsTimeBased and IsAutoReplyTimeBased write
                // isTimeBased, so whichever comes later wins.
                for (AdmpInput admpInput : inputsDetails) {

                    ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                    for (FcOption fcOption : inputsList) {
                        if (fcOption.getLabel().equalsIgnoreCase("IsSendAutoReply")) {
                            sendAutoReply = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("IsSendOutsideMsg")) {
                            sendOutsideMsg = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("IsTimeBased")) {
                            isTimeBased = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("ReplyEndDate")) {
                            replyEndDate = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("StartHr")) {
                            startHr = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("StartMin")) {
                            startMin = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("EndHr")) {
                            endHr = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("EndMin")) {
                            endMin = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("IsAutoReplyTimeBased")) {
                            isTimeBased = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("InsideMessage")) {
                            insideMsg = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("OutsideMessage")) {
                            outsideMsg = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("ReplyStartDate")) {
                            replyStartDate = fcOption.getValue();
                        }

                    }
                }

                try {
                    String mailBoxServer = ExchangeHandler.getMailServer(guid);

                    // When no server is stored for this guid, it is read from Active Directory. If
                    // the search finds nothing, mailBoxServer stays null or empty and is passed on
                    // as it is.
                    if(mailBoxServer == null || mailBoxServer.equals("")){
                        logger.log(Level.INFO , "Mailbox server not found in DB, hence getting value from native");
                        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                        String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                        // LDAP filter that matches a person user object whose objectSID equals the
                        // request's SID.
                        String searchString = "(&(objectClass=user)(objectCategory=person)(objectSID=" + sid + "))";
                        ArrayList attribList = new ArrayList();
                        attribList.add("objectGuid");
                        attribList.add("msExchHomeServerName");
                        ArrayList userDetailsList = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attribList, searchString);
                        if (userDetailsList.size() > 0) {
                            Properties userProp = (Properties) userDetailsList.get(0);
                            // Takes the first value of msExchHomeServerName from the first match.
                            mailBoxServer = (String) ((ArrayList) userProp.get("msExchHomeServerName")).get(0);
                        }
                    }
                    Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailBoxServer);

                    Properties sidProps = new Properties();
                    sidProps.put("ATTRIB_ID", new Integer(1144));
                    sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
                    sidProps.put("TABLE_NAME", "ADSMUserGeneralDetails");
                    sidProps.put("RELATIONAL_TYPE", new Integer(0));

                    Hashtable r = new Hashtable();
                    // The result values are copied into a Hashtable for placeholder substitution.
                    // Hashtable accepts no null key or value, so such an entry makes putAll throw.
                    // The inner catch then handles it, leaving the initial message for
                    // updateResult.
                    r.putAll(result);
                    // Strips enclosing braces, so "{ab-12}" becomes "ab-12". A guid without a
                    // leading brace is used as it is.
                    if (guid.charAt(0) == '{') {
                        guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
                    }

                    PowerShellCommand powerShellCommand = new PowerShellCommand("Set-MailboxAutoReplyConfiguration");
                    powerShellCommand.setIdentity(guid);
                    if (sendAutoReply.equals("send")) {
                        if (isTimeBased.equals("true")) {
                            // Date and time fields are joined and parsed in 24-hour form, then
                            // reformatted in 12-hour form with a marker. The date part is
                            // unchanged, while hour "14" and minute "05" become "02:05 PM".
                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");

                            String startTime = outputFormat.format(inputFormat.parse(replyStartDate + " " + startHr + ":" + startMin));
                            String endTime = outputFormat.format(inputFormat.parse(replyEndDate + " " + endHr + ":" + endMin));

                            powerShellCommand.addParameter("AutoReplyState", "Scheduled");
                            powerShellCommand.addParameter("StartTime", startTime);
                            powerShellCommand.addParameter("EndTime", endTime);

                            // The scheduled end and start times are added to the audit list only
                            // in the time-based branch.
                            setAttributeList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.end_time"), endTime));
                            setAttributeList.add(setPropperties(rb.getString("admp.workflow.robo_requester.history.start_time"), startTime));
                        } else {
                            powerShellCommand.addParameter("AutoReplyState", "Enabled");
                        }
                        // Any casing of %username% is first rewritten to %name%, so "Hi
                        // %UserName%" becomes "Hi %name%" before FormatClientUtil fills
                        // placeholders from the copied result values.
                        insideMsg = insideMsg.replaceAll("(?i)%username%", "%name%");
                        insideMsg = FormatClientUtil.getFormatValueForCustomScript(insideMsg, r, domainName, "");
                        setAttributeList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.inside_msg"), insideMsg));

                        powerShellCommand.addParameter("InternalMessage", insideMsg);

                        // ExternalAudience All together with the formatted message sends the reply
                        // outside the organization, while None withholds it.
                        if (sendOutsideMsg.equals("true")) {
                            outsideMsg = outsideMsg.replaceAll("(?i)%username%", "%name%");
                            outsideMsg = FormatClientUtil.getFormatValueForCustomScript(outsideMsg, r, domainName, "");
                            setAttributeList.add(setPropperties(rb.getString("admp.mgmt.user_automation.auto_reply.outside_msg"), outsideMsg));

                            powerShellCommand.addParameter("ExternalAudience", "All");
                            powerShellCommand.addParameter("ExternalMessage", outsideMsg);
                        } else {
                            powerShellCommand.addParameter("ExternalAudience", "None");
                        }
                    } else {
                        // When disabled, the audit records only the Disabled state and no message
                        // text.
                        setAttributeList.add(setPropperties(rb.getString("o365.reports.col_name.auto_reply_state"), "Disabled"));
                        powerShellCommand.addParameter("AutoReplyState", "Disabled");
                    }
                    if (exchangeServerDetails != null) {
                        // The command's return value is looked up through rb.getString. An empty
                        // result below counts as success.
                        resultMsg = rb.getString(ADHandler.executePowershellCMD(domainName, loginId, dn, powerShellCommand, exchangeServerDetails));
                    }
                    if (resultMsg.equals("")) {
                        resultMsg = rb.getString("admp.mgmt.common.text.successfully_modified");
                        errorOccured = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after an exception in the inner block, using the guid as stripped so
                // far and the current message and error flag.
                updateResult(guid, resultMsg, Boolean.valueOf(errorOccured));
                // The audit attaches to the object_id already stored in audit_info and records the
                // attributes gathered above with the final result message.
                TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.mgmtname.auto_reply"), getValue(result, Integer.valueOf(1010)), domainName, setAttributeList, new ArrayList(), new ArrayList(), resultMsg, (Long) audit_info.get("object_id"), auditDataObj, rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultMsg;
    }

    /**
     * Builds one audit attribute entry: a display name under ATTRIB_LDAP_NAME and its value under
     * ATTRIB_VALUE.
     */
    public Properties setPropperties(String name, String val) {
        Properties p = new Properties();
        p.put("ATTRIB_LDAP_NAME", name);
        p.put("ATTRIB_VALUE", val);
        return p;
    }
}
