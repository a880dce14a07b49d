/*
 * Records an audit log entry for a servlet request in two phases that share state through instance
 * fields. doPreAction finds the audit operation, either by the route rule's "audit-operation-key"
 * custom attribute or by parsing the request. It then builds the log and extra parameters, runs
 * any handler class in pre mode, and wraps the response so its body can be read later.
 * doPostAction runs the handler in post mode, sets the status and message from the captured body
 * or the HTTP code, and indexes the log. A single instance must therefore see doPreAction and then
 * doPostAction for the same request.
 */
package com.calvodex.ads.fw.common.technicianaudit.filter;

import com.adventnet.iam.security.ActionRule;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianAuditFilter
{
    private static final String ATTR_URL_RULE = "urlrule";
    private static final String ATTR_AUDIT_OPERATION_KEY = "audit-operation-key";

    /**
     * Set in doPreAction and read in doPostAction; it stays null when no operation matched, and
     * doPostAction then does nothing.
     */
    private TechnicianAuditLog auditLog;
    private JSONObject auditJSON = new JSONObject();
    private JSONObject additionalParams;

    public ServletResponse doPreAction(ServletRequest servletRequest, ServletResponse servletResponse)
    {
        ServletResponse resultResponse = servletResponse;
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) resultResponse;

        // Expects an ActionRule under the "urlrule" request attribute; without one, the call on
        // the null result throws.
        String auditOperationKey = ((ActionRule) request.getAttribute(ATTR_URL_RULE)).getCustomAttribute(ATTR_AUDIT_OPERATION_KEY);
        if (auditOperationKey != null)
        {
            auditJSON = TechnicianAuditHandler.getOperationForUniqueKey(auditOperationKey);
        }
        else
        {
            auditJSON = RequestParserUtils.getAuditOperation(request);
        }
        // Cleared before the lookup result is checked, so a log left from an earlier request
        // cannot reach doPostAction.
        auditLog = null;
        if (auditJSON != null)
        {
            auditLog = formAuditLog(auditJSON);
            additionalParams = RequestParserUtils.getAdditionalParams(auditJSON, request);
            if (auditJSON.has("HANDLER_CLASS_NAME"))
            {
                TechnicianAuditHandler.handleOperation(request, response, auditJSON, additionalParams, false);
            }
            // Wrap the response so its body can be inspected when determining the audit status
            resultResponse = new CustomResponseWrapper(response);
        }
        // The caller must pass this returned response down the chain, because doPostAction casts
        // its response to CustomResponseWrapper whenever a log exists.
        return resultResponse;
    }

    public void doPostAction(ServletRequest servletRequest, ServletResponse servletResponse)
    {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // parseBoolean yields false for a missing attribute, so the value is never null; only the
        // string "true", in any case, skips the audit.
        Boolean ignoreCurrentOperation = Boolean.parseBoolean((String) request.getAttribute("ignoreCurrentOperation"));
        if (auditLog != null && TechnicianAuditHandler.handlePreAudit() && (ignoreCurrentOperation == null || !ignoreCurrentOperation))
        {
            if (auditJSON.has("HANDLER_CLASS_NAME"))
            {
                TechnicianAuditHandler.handleOperation(request, response, auditJSON, additionalParams, true);
            }

            fillLogFromResponse(response, request, ((CustomResponseWrapper) servletResponse).getResponseString(), auditJSON, auditLog);
            TechnicianAuditHandler.indexAuditLog(request,TechnicianAuditHandler.getAuditLog(auditLog, additionalParams));

            TechnicianAuditHandler.handlePostAudit();
        }
    }

    /**
     * Keys missing from the operation become empty strings through optString.
     */
    public static TechnicianAuditLog formAuditLog(JSONObject auditJSON)
    {
        return new TechnicianAuditLog(auditJSON.optString("MODULE"), auditJSON.optString("OPERATION_NAME"),
                auditJSON.optString("ACTION"));
    }

    /**
     * When the operation defines STATUS rules, they are matched against the response body;
     * otherwise the HTTP code decides. For example, 204 gives "Success", 403 gives "Access
     * Denied", and 302 or 500 give "Failure".
     */
    public static void fillLogFromResponse(HttpServletResponse response, HttpServletRequest request, String responseString, JSONObject auditJSON, TechnicianAuditLog auditLog)
    {
        String auditStatus = null;
        String auditMessage = null;

        JSONArray statusArray = auditJSON.optJSONArray("STATUS");
        if (statusArray != null && statusArray.length() > 0)
        {
            JSONObject statusObj = RequestParserUtils.determineStatus(statusArray, responseString);
            if (statusObj != null)
            {
                auditStatus = statusObj.optString("STATUS");
                if (statusObj.has("STATUS_MESSAGE"))
                {
                    auditMessage = RequestParserUtils.fetchAuditMessage(request, statusObj.getString("STATUS_MESSAGE"));
                }
            }
            else
            {
                // No STATUS rule matched the body, so the operation counts as failed.
                auditStatus = "Failure";
            }
        }
        else
        {
            if (response.getStatus() >= 200 && response.getStatus() < 300)
            {
                auditStatus = "Success";
            }
            else if (response.getStatus() == 401 || response.getStatus() == 403)
            {
                auditStatus = "Access Denied";
            }
            else
            {
                auditStatus = "Failure";
            }
        }
        auditLog.setStatus(auditStatus);
        // Only statuses whose rule supplied no STATUS_MESSAGE get a default message key here.
        if (auditMessage == null)
        {

            switch (auditStatus)
            {
                case "Success":
                    auditMessage = "ads.technician_audit.message.success";
                    break;
                case "Access Denied":
                    auditMessage = "ads.technician_audit.message.access_denied";
                    break;
                case "Failure":
                    auditMessage = "ads.technician_audit.message.failure";
                    break;
                // For example, the status "Partially Done" reads "PARTIALLY_DONE_MESSAGE", and a
                // missing entry leaves an empty message.
                default:
                    // Custom statuses take their message from the "<STATUS>_MESSAGE" entry of the operation
                    auditMessage = auditJSON.optString(auditStatus.toUpperCase().replaceAll(" ", "_") + "_MESSAGE");
            }
        }
        auditLog.setMessage(auditMessage);
    }
}
