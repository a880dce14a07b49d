/*
 * Audits one request in two steps. doPreAction finds the configured entry, builds the log and
 * extra params, runs an optional handler, and wraps the response so its body can be read later.
 * doPostAction must then receive the response doPreAction returned, and it finishes and indexes
 * the log. The two calls share the request's data through instance fields that each doPreAction
 * overwrites, so the pair must run on one instance with no other request in between.
 */
package com.calvodex.ads.fw.common.technicianaudit.filter;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianAuditFilter {

    private TechnicianAuditLog auditLog;
    private JSONObject auditJSON = new JSONObject();
    private JSONObject additionalParams;

    public ServletResponse doPreAction(ServletRequest servletRequest, ServletResponse servletResponse) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Cleared first so an unaudited request skips doPostAction instead of reusing the previous
        // request's log.
        auditLog = null;
        auditJSON = RequestParserUtils.getAuditOperation(request);
        if (auditJSON != null) {
            auditLog = formAuditLog(auditJSON);
            additionalParams = RequestParserUtils.getAdditionalParams(auditJSON, request);
            if (auditJSON.has("HANDLER_CLASS_NAME")) {
                TechnicianAuditHandler.handleOperation(request, response, auditJSON, false);
            }
            // The wrapper is returned only for audited requests, and the caller must pass it on
            // for the body to be captured.
            servletResponse = new CustomResponseWrapper(response);
        }
        return servletResponse;
    }

    public void doPostAction(ServletRequest servletRequest, ServletResponse servletResponse) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Auditing is skipped only when the attribute is the string "true", in any case; an absent
        // attribute parses to false.
        Boolean ignoreCurrentOperation = Boolean.parseBoolean((String) request.getAttribute("ignoreCurrentOperation"));
        // handlePreAudit must allow it, and handlePostAudit runs only after the log is indexed.
        if (auditLog != null && TechnicianAuditHandler.handlePreAudit() && (ignoreCurrentOperation == null || !ignoreCurrentOperation)) {
            if (auditJSON.has("HANDLER_CLASS_NAME")) {
                TechnicianAuditHandler.handleOperation(request, response, auditJSON, true);
            }
            // This cast depends on servletResponse being the wrapper doPreAction returned for this
            // request.
            fillLogFromResponse(response, request, ((CustomResponseWrapper) servletResponse).getResponseString(), auditJSON, auditLog);
            TechnicianAuditHandler.indexAuditLog(request, TechnicianAuditHandler.getAuditLog(auditLog, additionalParams));
            TechnicianAuditHandler.handlePostAudit();
        }
    }

    public static TechnicianAuditLog formAuditLog(JSONObject auditJSON) {
        return new TechnicianAuditLog(auditJSON.optString("MODULE"), auditJSON.optString("OPERATION_NAME"), auditJSON.optString("ACTION"));
    }

    /**
     * Configured STATUS entries override the HTTP code, and when none matches the status is
     * "Failure". Without them, 2xx gives "Success", 401 or 403 gives "Access Denied", and anything
     * else gives "Failure".
     */
    public static void fillLogFromResponse(HttpServletResponse response, HttpServletRequest request, String responseString, JSONObject auditJSON, TechnicianAuditLog auditLog) {
        String auditStatus = null;
        String auditMessage = null;

        JSONArray statusArray = auditJSON.optJSONArray("STATUS");
        if (statusArray != null && statusArray.length() > 0) {
            JSONObject statusObj = RequestParserUtils.determineStatus(statusArray, responseString);
            if (statusObj != null) {
                auditStatus = statusObj.optString("STATUS");
                if (statusObj.has("STATUS_MESSAGE")) {
                    auditMessage = RequestParserUtils.fetchAuditMessage(request, statusObj.getString("STATUS_MESSAGE"));
                }
            } else {
                auditStatus = "Failure";
            }
        } else if (response.getStatus() >= 200 && response.getStatus() < 300) {
            auditStatus = "Success";
        } else if (response.getStatus() == 401 || response.getStatus() == 403) {
            auditStatus = "Access Denied";
        } else {
            auditStatus = "Failure";
        }

        auditLog.setStatus(auditStatus);

        if (auditMessage == null) {
            switch (auditStatus) {
                case "Success":
                    auditMessage = "ads.technician_audit.message.success";
                    break;
                case "Access Denied":
                    auditMessage = "ads.technician_audit.message.access_denied";
                    break;
                case "Failure":
                    auditMessage = "ads.technician_audit.message.failure";
                    break;
                default:
                    // Other statuses look up a message key built from their name, so "Partial
                    // Done" reads PARTIAL_DONE_MESSAGE from the entry. A matched entry without
                    // STATUS gives "", which reads "_MESSAGE", and a missing key gives "".
                    auditMessage = auditJSON.optString(auditStatus.toUpperCase().replaceAll(RequestParserUtils.CHAR_SPACE, RequestParserUtils.CHAR_UNDERSCORE)+RequestParserUtils.MESSAGE_SUFFIX);
                    break;
            }
        }
        auditLog.setMessage(auditMessage);
    }
}
