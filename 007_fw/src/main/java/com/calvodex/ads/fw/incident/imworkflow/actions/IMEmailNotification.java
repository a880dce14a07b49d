/*
 * Sends a workflow email unless the daily email quota is already used up. It builds a JSON object
 * holding the subject, body and recipients from the input map and passes it to the mail sender. It
 * then writes "true" or "false" under the status key and adds an audit entry. The daily counter
 * goes up only after a send returns without an exception, so failed sends do not use up the quota.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.mail.MailAction;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMEmailNotification extends IMBlockAction{
    @Override
    public void execute(HashMap input,Properties status) {
        try {
            if (IMUtil.isDailyLimitExceeded("EMAIL")) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.daily_limit_exceeded"));
                return;
            }
            String toAddress = (String)input.get("toAddress");
            JSONObject mailProps = new JSONObject();
            mailProps.put("SUBJECT", (String)input.get("subject"));
            // The body comes from IMUtil.getEmailBody, which receives the mailProps built so far
            // (SUBJECT already set) before MESSAGE and TO_ADDRESSES are added.
            mailProps.put("MESSAGE", IMUtil.getEmailBody((String)input.get("message"), mailProps));
            mailProps.put("TO_ADDRESSES", toAddress);
            MailAction.sendMail(mailProps);
            status.put("status","true");
            addExecutionAudit(2,rb.handleGetObject("ads.incident_workflow.email_success",new String[]{toAddress}));
            IMUtil.updateDailyCount("EMAIL");
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            status.put("status","false");
            // The exception message is used as the resource-bundle key for the audit text.
            addExecutionAudit(3, rb.getString(ex.getMessage()));
        }
    }
}
