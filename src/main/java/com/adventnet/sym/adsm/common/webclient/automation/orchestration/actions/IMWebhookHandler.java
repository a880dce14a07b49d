/*
 * Sends each webhook listed in the block's "webhookIds" action property in turn and combines the
 * results. For each id it loads the Webhook and loads its macros into the shared macroParser. It
 * then substitutes macros into the URL, headers, parameters and body. If the webhook has a
 * non-zero appId, it refreshes that app's token and merges the app's auth fields into the
 * parameters or headers. The request goes through WebhookHandler.getResponse, and a masked audit
 * entry is written per webhook. The collected entries go to sharedProps and the block audit. The
 * hasSuccess and hasFail flags then decide the final status before windUp.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMAuthorization;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMWebhookHandler extends ADMPIMBlockAction {

    public void execute(HashMap input, Properties status) {
        delegationAuditEnabled = false;
        JSONArray templateExecutionList = new JSONArray();
        // This default failure key survives when no request is made. For example, an empty
        // webhookIds array leaves both flags false, so the block at the end changes nothing.
        executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_failed";
        boolean hasSuccess = false;
        boolean hasFail = false;
        try {
            try {
                // A LocalizedException from init is only logged at INFO, and the webhooks are
                // still sent.
                init(input, status, this.getClass().getName());
            } catch (LocalizedException le) {
                sIMFLogger.log(Level.INFO, "Exception - " + le.getMessage());
            }
            // Each array element is cast to String, so ids must appear as strings such as "12".
            // Any other element type aborts the loop through the outer catch.
            JSONArray selectedWebhookIds = new JSONArray((String) actionProps.get("webhookIds"));
            for (Object webhookIdStr : selectedWebhookIds) {
                Long webhookId = Long.valueOf((String) webhookIdStr);
                Webhook webhook = new Webhook(webhookId);
                String webhookName = webhook.getName();
                ArrayList macroList = webhook.getAllMacros();
                ArrayList macroNames = webhook.getAllMacroNames();
                // The shared parser is pointed at this webhook and refilled with its macros before
                // any of the webhook's fields are parsed below.
                macroParser.setSourceAndModule(webhookName, "admp.auto.mgmt_profile.webhook_template.webhook");
                macroParser.syncMacros(macroNames);
                macroParser.init();
                macroParser.fillObjPropforMacros(macroList, true);

                JSONObject certDetailsObj = new JSONObject();
                String messageType = webhook.getMessageType();
                String url = macroParser.parseMacro(webhook.getURL(), false);
                JSONArray givenHeaders = WebhookHandler.getMacroReplacedJSONArray(webhook.getHeaders(), macroParser, false);
                JSONArray givenParameters = WebhookHandler.getMacroReplacedJSONArray(webhook.getParameters(), macroParser, false);
                // Form-urlencoded bodies must parse as a JSON array and are substituted entry by
                // entry. Every other message type is substituted as plain text.
                String message =  messageType.equalsIgnoreCase("x-www-form-urlencoded") ? WebhookHandler.getMacroReplacedJSONArray(new JSONArray(webhook.getMessage()), macroParser, false).toString() : macroParser.parseMacro(webhook.getMessage(), false);

                macroParser.parseMacro(webhook.getMessage(), false);
                String method = webhook.getMethod();
                // 400 and an empty message are what the audit reports when getResponse throws,
                // because the catch below leaves both unchanged.
                Integer statusCode = 400;
                String responseMessage = "";
                Long startTime = System.currentTimeMillis();
                Long appId = webhook.getAppId();
                JSONObject headers = FcJSONUtility.convertJsonArrayToJsonObject(givenHeaders, "NAME", "VALUE");
                JSONObject parameters = FcJSONUtility.convertJsonArrayToJsonObject(givenParameters, "NAME", "VALUE");
                // This object describes the outgoing request to getParsedAuthObject, which builds
                // the auth entries from it.
                JSONObject authJsonObject = new JSONObject();
                authJsonObject.put("method", method);
                authJsonObject.put("messageBody", message);
                authJsonObject.put("endpointUrl", url);
                authJsonObject.put("parameter",givenParameters);
                // A zero appId skips external-app authentication, and certDetailsObj stays an
                // empty object.
                if (appId != 0) {
                    Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceIdForAppId(appId);
                    ADMPExternalHCMUtil.checkAndUpdateAccessTokn(appId,appInstanceId);
                    certDetailsObj = ADMPExternalHCMUtil.getCertDetails(appId);
                    JSONObject authDetails = ADMPExternalHCMImpl.getAuthDetails(appInstanceId, false);
                    JSONObject authFields = authDetails.getJSONObject("authFields");
                    // "addTo" decides whether the auth entries join the parameters or the headers,
                    // and put replaces any same-named key already there. A missing or other
                    // "addTo" value adds nothing.
                    if (authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("parameter")){
                        JSONObject parsedObj = ADMPExternalHCMAuthorization.getParsedAuthObject(appInstanceId,authDetails,macroParser, authJsonObject);
                        for (String key : parsedObj.keySet()) {
                            parameters.put(key, parsedObj.get(key));
                        }
                    }else if (authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("header")){
                        JSONObject parsedObj = ADMPExternalHCMAuthorization.getParsedAuthObject(appInstanceId,authDetails,macroParser, authJsonObject);
                        for (String key : parsedObj.keySet()) {
                            headers.put(key, parsedObj.get(key));
                        }
                    }
                }
                String responseStr = "";
                try {
                    JSONObject response = WebhookHandler.getResponse(url, headers, parameters, method, messageType, message, rb, certDetailsObj);

                    responseStr = response.toString();
                    statusCode = response.getInt("STATUS_CODE");
                    responseMessage = response.getString("RESPONSE_MSG");
                    // Only 2xx counts as success. For example, 204 succeeds, while 302 or 500 sets
                    // hasFail.
                    if (statusCode >= 200 && statusCode < 300) {
                        executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_success";
                        executionStatus = 2;
                        hasSuccess = true;
                    } else {
                        executionStatus = 3;
                        hasFail = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A request that throws, such as on a connection error, is recorded with the
                    // literal response "failed".
                    responseStr = "failed";
                    executionStatus = 3;
                    hasFail = true;
                }

                JSONObject auditJson = new JSONObject();
                auditJson.put("WEBHOOK_ID", webhookId);
                auditJson.put("WEBHOOK_NAME", webhookName);
                // URL, headers, parameters and message are passed through maskSecuredMacro before
                // auditing, and headers additionally through getMaskedHeadersForAudit.
                auditJson.put("URL", macroParser.maskSecuredMacro(url));
                auditJson.put("Method", method);
                auditJson.put("HEADERS", WebhookHandler.getMaskedHeadersForAudit(macroParser.maskSecuredMacro(headers)));
                auditJson.put("PARAMETERS", macroParser.maskSecuredMacro(parameters));
                auditJson.put("MESSAGE_TYPE", messageType);
                auditJson.put("MESSAGE", macroParser.maskSecuredMacro(message));
                auditJson.put("ORCHESTRATION_TEMPLATE_NAME", input.get("orchestrationTemplateName"));
                // objectType 1 is labelled as users, and every other value as groups.
                auditJson.put("OBJECT_TYPE", (Object)(objectType == 1 ? rb.getString("admp.common.text.users") : rb.getString("admp.common.text.groups")));
                auditJson.put("OBJECT_NAME", sAMAccountName);
                auditJson.put("RESPONSE_STATUS_CODE", statusCode);
                auditJson.put("RESPONSE_STATUS_MESSAGE", responseMessage);
                auditJson.put("RESPONSE", responseStr);
                templateExecutionList.put(auditJson);
                // Each webhook gets its own audit row with the executionStatus set for that
                // webhook alone.
                WebhookHandler.addWebhookAudit(webhookId, startTime, executionStatus, auditJson);
                sIMFLogger.log(Level.INFO, "Audit Info: for :: " +dBlockName+" - "+auditJson);
            }
            sharedProps.put("webhookResult", templateExecutionList);
            blockAuditProps.put("admp.webhook.audit.webhook_execution_details", templateExecutionList.toString());
        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        // For example, with three webhooks where two return 200 and one returns 500, the block
        // ends with status 5. If all fail, the status is 3, with a failure key different from the
        // default. If neither flag is set, the status and message from the paths above stay
        // unchanged.
        if (hasSuccess && hasFail) {
            executionStatus = 5;
            executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_partial";
        } else {
            if (hasSuccess) {
                executionStatus = 2;
                executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_success";
            }
            if (hasFail) {
                executionStatus = 3;
                executionStatusMsg = "admp.orchestration.webhook.webhook_execution_failed";
            }
        }
        windUp(status);
    }
}
