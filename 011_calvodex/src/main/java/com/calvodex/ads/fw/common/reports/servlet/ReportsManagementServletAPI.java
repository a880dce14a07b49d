/*
 * Serves two JSON endpoints for report management. One is a read-only dispatcher that returns
 * report modules, categories or the contents of a group. The other is an action dispatcher that
 * enables, disables or reorders categories, groups and reports. Both methods wrap the servlet pair
 * in a ClientRequestHandler, read the "request" parameter as JSON and switch on its OPERATION
 * string. They then map success or each exception type to a status on a per-call ResponseBuilder
 * and finish with a single writeResponse call.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.handler.ReportManagementHandler;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsManagementServletAPI {
    private static final Logger LOGGER = Logger.getLogger(ReportsManagementServletAPI.class.getName());
    /**
     * Created when the class loads, so getInstance only returns this reference and never
     * constructs one.
     */
    private static final ReportsManagementServletAPI INSTANCE = new ReportsManagementServletAPI();
    public static synchronized ReportsManagementServletAPI getInstance() {
        return INSTANCE;
    }
    /**
     * Query dispatcher: the user ID from the request handler scopes each ReportsUtil lookup, and
     * that lookup's result becomes the response body before the status is set.
     */
    public void getReportsManagementDetails(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // The content type is set before any branch runs, so error responses are also sent as
        // JSON.
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        // A missing parameter skips parsing and goes straight to status 7427 in the else branch.
        if (request != null) {
            try {
                JSONObject reqJSONObject = new JSONObject(request);
                // getString throws JSONException when OPERATION is absent, and the first catch
                // maps that to 7427, so the switch never receives null.
                String operation = reqJSONObject.getString("OPERATION");
                switch(operation){
                    case "GET_PREDEFINED_REPORT_MODULES":
                        responseBuilder.setResponse(ReportsUtil.getReportModules(requestHandler.getUserID()));
                    break;
                    case "GET_ALL_REPORT_CATEGORIES":
                        // optLong yields 0 when MODULE is missing or not numeric, so the category
                        // lookup still runs with module 0 instead of failing.
                        responseBuilder.setResponse(ReportsUtil.getReportCategories(requestHandler.getUserID(), reqJSONObject.optLong("MODULE")));
                    break;
                    case "GET_REPORT_GROUPS_REPORTS":
                        // Unlike MODULE, REPORT_GROUP_ID is required: getLong throws JSONException
                        // when it is absent, which gives status 7427.
                        responseBuilder.setResponse(ReportsUtil.getReportGroups(requestHandler.getUserID(), reqJSONObject.getLong("REPORT_GROUP_ID")));
                    break;
                    default:
                        // An unrecognised operation is thrown as a BaseStatusCode, so the
                        // dedicated catch below applies 65535 unchanged.
                        throw BaseStatusCode.getBaseStatusCode(65535);
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred at ReportsManagementServletAPI", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred at ReportsManagementServletAPI", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            } catch (BaseStatusCode e) {
                LOGGER.log(Level.SEVERE, "Exception occurred at ReportsManagementServletAPI", e);
                responseBuilder.setStatus(e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred at ReportsManagementServletAPI", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // resolveStatusMsg fills the message for whichever status was set, using the caller's
        // locale, and the result is written for every outcome.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
    /**
     * Action dispatcher: each branch hands the whole parsed JSON and the user ID to
     * ReportManagementHandler, which reads its own fields. No response body is set, so the caller
     * receives only the status.
     */
    public void reportsManagementActions(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        if (request != null) {
            try {
                JSONObject reqJSONObject = new JSONObject(request);
                String operation = reqJSONObject.getString("OPERATION");
                switch(operation){
                    case "ENABLE_DISABLE_REPORT_CATEGORIES":
                        ReportManagementHandler.enableOrDisableReportCategories(reqJSONObject, requestHandler.getUserID());
                    break;
                    case "ENABLE_DISABLE_REPORT_GROUPS":
                        ReportManagementHandler.enableOrDisableReportGroups(reqJSONObject, requestHandler.getUserID());
                    break;
                    case "ENABLE_DISABLE_REPORTS":
                        ReportManagementHandler.enableOrDisableReports(reqJSONObject, requestHandler.getUserID());
                    break;
                    case "REPORT_CATEGORY_REORDER":
                        ReportManagementHandler.reorderReportsCategory(reqJSONObject, requestHandler.getUserID());
                    break;
                    case "REPORT_GROUP_REORDER":
                        ReportManagementHandler.reorderReportGroups(reqJSONObject, requestHandler.getUserID());
                    break;
                    case "REPORT_REORDER":
                        ReportManagementHandler.reorderReports(reqJSONObject, requestHandler.getUserID());
                    break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(65535);
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred at ReportsManagementServletAPI", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred at ReportsManagementServletAPI", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            } catch (BaseStatusCode e) {
                LOGGER.log(Level.SEVERE, "Exception occurred at ReportsManagementServletAPI", e);
                responseBuilder.setStatus(e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred at ReportsManagementServletAPI", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
