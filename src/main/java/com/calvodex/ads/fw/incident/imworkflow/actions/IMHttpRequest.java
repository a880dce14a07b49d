/*
 * Runs a configured webhook for the workflow. The JSON template under the input key webhookId is
 * wrapped in WebhookTemplate and executed, and its result map sets the status. The map must hold
 * Booleans under isSuccess and showResponse; when showResponse is true, the response text is
 * audited at the same level as the outcome.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.webhook.WebhookTemplate;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMHttpRequest extends IMBlockAction {

    @Override
    protected void execute(HashMap input,Properties status){
        try {
            JSONObject webhookTemplate = (JSONObject)input.get("webhookId");
            WebhookTemplate template = new WebhookTemplate(webhookTemplate);
            HashMap result = template.executeWebhookTemplate();
            if((Boolean)result.get("isSuccess")) {
                status.put("status", "true");
                if ((Boolean)result.get("showResponse")) {
                    addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.response", new String[]{(String)result.get("response")}));
                }
                // When the response is shown, its audit entry comes before the initiated or failed
                // entry.
                addExecutionAudit(2, rb.getString("ads.incident_workflow.http_request_initiated"));
            } else {
                status.put("status", "false");
                if ((Boolean)result.get("showResponse")) {
                    addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.response", new String[]{(String)result.get("response")}));
                }
                addExecutionAudit(3, rb.getString("ads.incident_workflow.http_failed"));
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "", e);
            status.put("status", "false");
            // Any exception, including a missing key that unboxes to null, is reported with the
            // generic http_failed message.
            addExecutionAudit(3, rb.getString("ads.incident_workflow.http_failed"));
        }
    }
}
