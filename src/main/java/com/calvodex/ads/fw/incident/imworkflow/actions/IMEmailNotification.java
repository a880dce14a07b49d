/*
 * Sends an email as an incident workflow action by building a JSON mail request from the input's
 * subject, message and address, then records "true" or "false" in the status properties with an
 * execution audit entry.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.mail.MailAction;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 *
 * Incident Workflow - Class to send an Email Notification as a workflow action.
 */
public class IMEmailNotification extends IMBlockAction {

    /**
     * Executes the action which sends Email Notification to the user
     *
     */
    @Override
    public void execute(HashMap input,Properties status) {

        try{
            String toAddress = (String) input.get("toAddress");
            JSONObject mailProp = new JSONObject();
            mailProp.put("SUBJECT", (String) input.get("subject"));
            // The body is built after SUBJECT is set, so mailProp already holds the subject when
            // passed in.
            mailProp.put("MESSAGE", IMUtil.getEmailBody((String) input.get("message"), mailProp));
            mailProp.put("TO_ADDRESSES", toAddress);
            MailAction.sendMail(mailProp);
            // Reached only when sendMail returns without throwing.
            status.put("status", "true");
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.email_success", new String[]{toAddress}));
        } catch(Exception ex){
            logger.log(Level.INFO,"Exception Occurred :: "+ex.getMessage());
            status.put("status", "false");
            // The exception message is looked up as a resource key for the failure audit text.
            addExecutionAudit(3, rb.getString(ex.getMessage()));
        }
    }
}
