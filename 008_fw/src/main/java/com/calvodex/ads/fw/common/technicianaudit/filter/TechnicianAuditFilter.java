package com.calvodex.ads.fw.common.technicianaudit.filter;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-request audit state is kept in instance fields between doPreAction and doPostAction, so one
 * instance must not serve overlapping requests.
 */
public class TechnicianAuditFilter
{
  private TechnicianAuditLog auditLog;

  private JSONObject auditJSON      = new JSONObject();
  private JSONObject additionalParams;

  /**
   * Method which will be called before the actual operation happens.
   *
   * @param servletRequest  {@link ServletRequest} object.
   * @param servletResponse {@link ServletResponse} object.
   * @return {@link ServletResponse} object which holds the custom response .
   */
  public ServletResponse doPreAction(ServletRequest servletRequest, ServletResponse servletResponse) {
    ServletResponse responseToReturn = servletResponse;
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) responseToReturn;

    // A null result means the request maps to no audited operation; the original response is then
    // returned unwrapped and no audit log is formed.
    auditLog = null;
    auditJSON = RequestParserUtils.getAuditOperation (request);
    if (auditJSON != null)
    {
      auditLog = formAuditLog (auditJSON);

      additionalParams = RequestParserUtils.getAdditionalParams(auditJSON, request);
      if (auditJSON.has ("HANDLER_CLASS_NAME"))
      {
        // Custom OperationAdapter calling preOperation
        TechnicianAuditHandler.handleOperation(request, response, auditJSON, additionalParams, false);
      }
      // The response is wrapped so doPostAction can read the body written by the operation when
      // evaluating STATUS rules.
      responseToReturn = new CustomResponseWrapper (response);
    }
    return responseToReturn;
  }

  /**
   * Method which will be called after the actual operation happens successfully or fails.
   *
   * @param servletRequest  {@link ServletRequest} object.
   * @param servletResponse {@link ServletResponse} object.
   */
  public void doPostAction(ServletRequest servletRequest, ServletResponse servletResponse) {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) servletResponse;

    // Boolean.parseBoolean never returns null, so the null check below is always false; a missing
    // attribute parses to false.
    Boolean ignoreCurrentOperation = Boolean.parseBoolean((String) request.getAttribute("ignoreCurrentOperation"));
    if (auditLog != null && TechnicianAuditHandler.handlePreAudit() && (ignoreCurrentOperation == null || !ignoreCurrentOperation))
    {
      // Custom OperationAdapter calling postOperation
      if (auditJSON.has("HANDLER_CLASS_NAME")) {
        TechnicianAuditHandler.handleOperation(request, response, auditJSON, additionalParams, true);
      }
      // This cast needs the response passed in to be the wrapper returned by doPreAction, which
      // holds whenever auditLog is set there.
      fillLogFromResponse(response, request, ((CustomResponseWrapper) servletResponse).getResponseString(), auditJSON, auditLog);
      // Tag Audit logging
      TechnicianAuditHandler.indexAuditLog(request, TechnicianAuditHandler.getAuditLog(auditLog, additionalParams));
      // handlePostAudit runs only when handlePreAudit returned true, keeping the two calls paired.
      TechnicianAuditHandler.handlePostAudit();
    }
  }

  /**
   * Forms a Tag audit log at once from the details present in the request object.
   *
   * @param auditJSON ADS audit JSON corresponding to the operation.
   * @return {@link TechnicianAuditLog} object.
   */
  public static TechnicianAuditLog formAuditLog(JSONObject auditJSON)
  {
    return new TechnicianAuditLog (auditJSON.optString ("MODULE"), auditJSON.optString ("OPERATION_NAME"), auditJSON.optString ("ACTION"));
  }

  /**
   * <p> Method used to fill the tag audit log from the response object / return value. </p>
   *
   * @param response       HttpServletResponse object.
   * @param request        HttpServletRequest object.
   * @param returnValue    Return value of the operation that will be processed if audit JSON has STATUS defined.
   * @param auditJSON      Audit JSON corresponding to the operation.
   * @param technicianAuditLog the Tag Audit Log object which will be filled.
   */
  public static void fillLogFromResponse (HttpServletResponse response, HttpServletRequest request, String returnValue, JSONObject auditJSON, TechnicianAuditLog technicianAuditLog)
  {
    String status = null;
    String message = null;
    // When the audit JSON defines STATUS rules, the response body decides the status; otherwise
    // the HTTP status code does.
    JSONArray statusArray = auditJSON.optJSONArray ("STATUS");
    if (statusArray != null && statusArray.length () > 0)
    {
      JSONObject statusObj = RequestParserUtils.determineStatus (statusArray, returnValue);
      if (statusObj != null)
      {
        status = statusObj.optString ("STATUS");
        if (statusObj.has ("STATUS_MESSAGE"))
        {
          message = RequestParserUtils.fetchAuditMessage (request, statusObj.getString ("STATUS_MESSAGE"));
        }
      }
      else
      {
        // No STATUS rule matching the body is recorded as Failure rather than left null.
        status = "Failure";
      }
    }
    else
    {
      // Only 2xx counts as Success, and only 401 and 403 map to Access Denied; redirects and other
      // codes are Failure.
      if (response.getStatus () >= 200 && response.getStatus () < 300)
      {
        status = "Success";
      }
      else if (response.getStatus () == 401 || response.getStatus () == 403)
      {
        status = "Access Denied";
      }
      else
      {
        status = "Failure";
      }
    }
    technicianAuditLog.setStatus (status);
    if (message == null)
    {
      switch (status)
      {
      case "Success" :
        message = "ads.technician_audit.message.success";
        break;
      case "Access Denied":
        message = "ads.technician_audit.message.access_denied";
        break;
      case "Failure" :
        message = "ads.technician_audit.message.failure";
        break;
      default :
        // A custom status such as "Partial Done" looks up the key PARTIAL_DONE_MESSAGE, and
        // optString yields an empty message if the key is absent.
        message = auditJSON.optString (status.toUpperCase().replaceAll(" ", "_") + "_MESSAGE");
        break;
      }
    }
    technicianAuditLog.setMessage (message);
  }
}
