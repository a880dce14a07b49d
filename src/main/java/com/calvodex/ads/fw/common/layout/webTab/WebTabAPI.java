/*
 * Servlet-facing web tab endpoints. Each method wraps the request in a ClientRequestHandler,
 * passes a permission or demo-mode gate, copies request parameters into a JSONObject, hands the
 * database work to WebTabHandler and writes a JSON status response itself. Rejections go out as
 * plain text through CommonUtil instead of through the ResponseBuilder. The class keeps one lazily
 * created instance and one layout adapter, resolved once at class load, which setWebTabOrder uses
 * to validate a submitted order. Most exceptions are caught and logged, and the String-returning
 * methods always return null because output goes straight to the response.
 */
package com.calvodex.ads.fw.common.layout.webTab;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.LayoutAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebTabAPI {

    private static final Logger LOGGER = Logger.getLogger(WebTabAPI.class.getName());
    private static volatile WebTabAPI instance = null;

    /**
     * Resolved once from ObjectFactory under LAYOUT_ADAPTER_IMPL_CLASS; if creation throws, the
     * error is logged and the field stays null.
     */
    private static final LayoutAdapter LAYOUT_ADAPTER_IMPL;

    static {
        LayoutAdapter customLayoutAdapter = null;
        try {
            customLayoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in creating layout adapter instance ", e);
        } finally {
            // Assigning in finally gives the static final field exactly one assignment on both the
            // success path and the failure path, which the compiler requires.
            LAYOUT_ADAPTER_IMPL = customLayoutAdapter;
        }
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static WebTabAPI getInstance() {
        if (instance == null) {
            synchronized (WebTabAPI.class) {
                if (instance == null) {
                    instance = new WebTabAPI();
                }
            }
        }
        return instance;
    }

    public String addWebTab(HttpServletRequest request, HttpServletResponse response) {
        try {
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // The adapter is looked up on each call rather than held in a field, so the permission
            // and the tab limit come from whatever ObjectFactory returns for WEB_TAB_ADAPTER_IMPL.
            WebTabAdapter tabAdapter = (WebTabAdapter) ObjectFactory.getInstance().getImpl("WEB_TAB_ADAPTER_IMPL");

                // The permission gate comes first; when it refuses, nothing is counted or written
                // and the client gets the OPERATION_NOT_ALLOWED text.
                if (!tabAdapter.isAllowedToAddWebTab()) {
                    CommonUtil.setResponseText(response,"OPERATION_NOT_ALLOWED");
                }
                else {
                    // Only non-default tabs (IS_DEFAULT false) are counted, so built-in tabs do
                    // not use up the limit.
                    Long widgetCount = DBUtil.getCount(WebTabConstants.FW_WEB_TABS, new Criteria(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.IS_DEFAULT), Boolean.FALSE, QueryConstants.EQUAL));
                    Long maxCount = tabAdapter.getMaxTabLimit();
                    // The limit is reached at equality: with maxCount 5 and five custom tabs, 5 >=
                    // 5 rejects the request, while with four it proceeds. The rejection body still
                    // carries STATUS_CODE 7000, next to Status Failed and a localized message
                    // naming the limit.
                    if (widgetCount >= maxCount) {
                        JSONObject responseJSON = new JSONObject();
                        responseJSON.put("errorMsg", I18NUtil.getMessage("ads.webtab.error.max_webtab_creation_limit_reached", String.valueOf(maxCount)));
                        responseJSON.put("Status", "Failed");
                        responseJSON.put("STATUS_CODE", 7000);
                        CommonUtil.setResponseJSON(response, responseJSON.toString());
                    } else {
                        String tabName = request.getParameter(WebTabConstants.TAB_NAME);
                        JSONObject params = new JSONObject();
                        params.put(WebTabConstants.TAB_NAME, tabName);
                        params.put(WebTabConstants.PRIORITY, request.getParameter(WebTabConstants.PRIORITY));
                        // CONTAINER_PARAMS must be a JSON object string; a missing or malformed
                        // value throws here, before anything is written, and the catch below only
                        // logs it.
                        params.put("CONTAINER_PARAMS", new JSONObject(request.getParameter("CONTAINER_PARAMS")));
                        // WebTabHandler creates the layout, the tab, the FwWebTabs row and the
                        // container, and returns the generated TAB_ID and LAYOUT_ID that are
                        // echoed to the client.
                        JSONObject result = WebTabHandler.addTabDetails(params);
                        responseBuilder.addKeyPair("TAB_ID", result.optLong("TAB_ID"));
                        responseBuilder.addKeyPair("LAYOUT_ID", result.optLong("LAYOUT_ID"));
                        responseBuilder.addKeyPair("STATUS_CODE", 7000);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
                    }
                }
        } catch (Exception e) {
            // No error body is written on failure; the exception is only logged.
            LOGGER.log(Level.SEVERE, "Exception while adding web tab", e);
        }
        return null;
    }

    /**
     * This endpoint is static and returns nothing, and it is gated only by demo mode, not by the
     * adapter.
     */
    public static void deleteWebTab(HttpServletRequest request, HttpServletResponse response) {
        try {
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
            } else {
                String tabName = request.getParameter(WebTabConstants.TAB_NAME);
                // TAB_ID and LAYOUT_ID must be numeric; Long.valueOf throws NumberFormatException
                // on a null or non-numeric value, which lands in the catch before any delete runs.
                Long tabId = Long.valueOf(request.getParameter(WebTabConstants.TAB_ID));
                Long layoutId = Long.valueOf(request.getParameter(WebTabConstants.LAYOUT_ID));
                JSONObject params = new JSONObject();
                params.put("TAB_NAME", tabName);
                params.put("tabId", tabId);
                params.put("layoutId", layoutId);
                // WebTabHandler.removeWebTab reads only layoutId from these params; the tab id and
                // layout id are echoed back in the response.
                WebTabHandler.removeWebTab(params);
                responseBuilder.addKeyPair(WebTabConstants.TAB_ID, tabId);
                responseBuilder.addKeyPair(WebTabConstants.LAYOUT_ID, layoutId);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting web tab", e);
        }
    }

    public String updateWebTab(HttpServletRequest request, HttpServletResponse response) {
        try {
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
            } else {
                // Only TAB_ID is parsed here; the name and IS_ENABLED pass on as raw strings and
                // WebTabHandler converts them with optString and optBoolean.
                Long tabId = Long.valueOf(request.getParameter(WebTabConstants.TAB_ID));
                JSONObject params = new JSONObject();
                params.put("tabName", request.getParameter(WebTabConstants.TAB_NAME));
                params.put("tabId", tabId);
                params.put("tabStatus", request.getParameter(WebTabConstants.IS_ENABLED));
                // The update criteria exclude default tabs, so a default tab's id changes nothing
                // yet still produces a success response.
                WebTabHandler.updateTabDetails(params);
                responseBuilder.addKeyPair(WebTabConstants.TAB_ID, tabId);
                responseBuilder.setCustomStatusMsg("TABS_DETAILS_UPDATED");
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while setting web tab status", e);
        }
        return null;
    }


    /**
     * Takes the same path as updateWebTab, and the new state comes from the IS_ENABLED parameter
     * exactly as in disableWebTab, not from the method name. tabId is passed as the raw string,
     * which optLong in WebTabHandler parses, and the response carries only the status.
     */
    public String enableWebTab(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
            } else {
                JSONObject params = new JSONObject();

                params.put("tabName", request.getParameter(WebTabConstants.TAB_NAME));
                params.put("tabId", request.getParameter(WebTabConstants.TAB_ID));
                params.put("tabStatus", request.getParameter(WebTabConstants.IS_ENABLED));
                ResponseBuilder responseBuilder = new ResponseBuilder();
                WebTabHandler.updateTabDetails(params);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while setting web tab ", e);
        }
        return null;
    }

    /**
     * The handler and response objects are built outside any try, so an exception from them
     * reaches the caller; only the update and the response write are guarded.
     */
    public String disableWebTab(HttpServletRequest request, HttpServletResponse response) {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (CommonUtil.isDemo()) {
            CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
        } else {
            JSONObject params = new JSONObject();
            params.put("tabName", request.getParameter(WebTabConstants.TAB_NAME));
            params.put("tabId", request.getParameter(WebTabConstants.TAB_ID));
            params.put("tabStatus", request.getParameter(WebTabConstants.IS_ENABLED));
            try {
                WebTabHandler.updateTabDetails(params);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while disabling web tab", e);
            }
        }
        return null;
    }

    /**
     * Expects an "order" parameter holding a JSON array of objects with TAB_ID and PRIORITY_ID,
     * for example [{"TAB_ID":3,"PRIORITY_ID":1},{"TAB_ID":5,"PRIORITY_ID":2}].
     */
    public String setWebTabOrder(HttpServletRequest request, HttpServletResponse response) {
        try {
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            if (CommonUtil.isDemo()) {
                CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
            } else {
                JSONArray tabDetails = new JSONArray(request.getParameter("order"));
                // The layout adapter validates the array first; when it returns false, no priority
                // is touched and INVALID_PARAMETERS is sent.
                if(LAYOUT_ADAPTER_IMPL.validateWebTabs(tabDetails)){
                    // setTabOrder writes all priorities in one update and throws BaseStatusCode if
                    // any TAB_ID is not a customizable web tab; the catch below turns that into
                    // INVALID_PARAMETERS.
                    WebTabHandler.setTabOrder(tabDetails);
                    responseBuilder.setCustomStatusMsg("TABS_ORDER_UPDATED");
                    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
                }
                else{
                    CommonUtil.setResponseText(response,"INVALID_PARAMETERS");
                }
            }
        } catch (BaseStatusCode e) {
            // BaseStatusCode is thrown as an exception, so it has its own catch ahead of the
            // generic one, which lets the client get an answer instead of a log entry only.
            CommonUtil.setResponseText(response,"INVALID_PARAMETERS");
            LOGGER.log(Level.SEVERE,"Invalid Parameters",e);
        } catch (Exception e) {
            // Any other failure, such as a malformed order array, is only logged.
            LOGGER.log(Level.SEVERE, "Exception while re-ordering web tabs", e);
        }
        return null;
    }

}
