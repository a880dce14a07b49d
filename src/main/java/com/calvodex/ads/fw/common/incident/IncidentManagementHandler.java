/*
 * Serves the incident-management (ticketing tool) requests. Each static method reads an
 * ADSIncidentManagementCenter row, either by the TOOL_NAME the caller picked or from
 * TicketingToolsDBUtil's currently configured tool. It creates the class named in that row's
 * IMPL_CLASS column and calls into it directly, through IncidentManagementUtil, or by reflection.
 * Results go into the supplied ResponseBuilder as key pairs plus a BaseStatusCode: 0 on success,
 * and 7427 for a missing row or any caught exception. Every method except the ClientRequestHandler
 * overload returns the builder. Methods that change saved configuration call clearCache on the
 * IncidentManagementOperationInterface object, when one exists, after the write succeeds.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.constants.IncidentConstants;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * There is no shared mutable state: apart from the logger, every method works only on its
 * arguments and on database reads.
 */
public class IncidentManagementHandler implements IncidentManagementConstants {
    private static final Logger LOGGER = Logger.getLogger(IncidentManagementHandler.class.getName());

    /**
     * Groups every stored tool into at most two sections, cloud (IS_ONDEMAND true) first and
     * on-premise second. Each entry carries TOOL_NAME and the raw TOOL_DISPLAY_KEY value under
     * TOOL_DISPLAY_NAME. Empty sections are left out. Example: rows A (on-demand) and B, C (not)
     * give [{KEY:CLOUD, TOOL_LIST:[A]}, {KEY:ONPREMISE, TOOL_LIST:[B, C]}].
     */
    public static ResponseBuilder getAllToolsList(ResponseBuilder responseBuilder) {
        try {

            JSONArray onPremToolsList = new JSONArray();
            JSONArray onDemandToolsList = new JSONArray();
            JSONObject tempObject = new JSONObject();
            JSONArray response = new JSONArray();

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
            query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
            // A null or empty result skips grouping, leaves response empty and so ends in status
            // 7427.
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (obj != null && !obj.isEmpty()) {
                Iterator<?> itr = obj.getRows("ADSIncidentManagementCenter");
                while (itr.hasNext()) {
                    JSONObject temp = new JSONObject();
                    Row r = (Row) itr.next();
                    temp.put("TOOL_NAME", r.get("TOOL_NAME"));
                    temp.put("TOOL_DISPLAY_NAME", r.get("TOOL_DISPLAY_KEY"));
                    // The cast unboxes the column value, so a null IS_ONDEMAND throws and the
                    // whole listing fails through the catch with 7427.
                    if ((Boolean) r.get("IS_ONDEMAND")) {
                        onDemandToolsList.put(temp);
                    } else {
                        onPremToolsList.put(temp);
                    }
                }
                if (onDemandToolsList.length() > 0) {
                    tempObject.put("TITLE", "ember_cloud");
                    tempObject.put("KEY", "CLOUD");
                    tempObject.put("TOOL_LIST", onDemandToolsList);
                    response.put(tempObject);
                }
                // A fresh object is required here, because the previous one is already inside
                // response and reusing it would overwrite the cloud section's fields with the
                // on-premise ones.
                tempObject = new JSONObject();
                if (onPremToolsList.length() > 0) {
                    tempObject.put("TITLE", "ember_onpremise");
                    tempObject.put("KEY", "ONPREMISE");
                    tempObject.put("TOOL_LIST", onPremToolsList);
                    response.put(tempObject);
                }
            }
            if (response.length() > 0) {
                responseBuilder.addKeyPair("INCIDENT_TOOL_LIST", response);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementHandler.getAllToolsList method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Finds the tool by name and calls its no-argument getConfigDetails reflectively.
     * getDeclaredMethod only sees methods declared on the concrete class itself, so an
     * implementation that merely inherits getConfigDetails throws NoSuchMethodException and yields
     * 7427. An empty JSON result is also reported as 7427.
     */
    public static ResponseBuilder getConfigDetails(String toolName, ResponseBuilder responseBuilder) {
        try {
            DataObject obj = CommonUtil.getCachedPersistence().get("ADSIncidentManagementCenter",
                    new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
            if (obj == null || obj.isEmpty()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            // If several rows share the tool name, only the first is used.
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");

            // IMPL_CLASS is resolved through WhitelistedReflectionHandler with the
            // ALLOWED_IMPL_CLASS constant; any exception from resolution or instantiation ends in
            // status 7427.
            Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            Method method = instanceObject.getClass().getDeclaredMethod("getConfigDetails");
            JSONObject returnJson = (JSONObject) method.invoke(instanceObject);
            if (returnJson.length() > 0) {
                responseBuilder.addKeyPair("TOOL_CONFIGURATION", returnJson);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementHandler.getConfigDetails method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Parses the HTML-unescaped REQUEST parameter into JSON and decrypts the secret fields when
     * requests are flagged as encrypted. Client-secret setups also get a redirect URI. The JSON is
     * then handed to IncidentManagementUtil.saveConfiguration for the SELECTED_TOOL
     * implementation. STATUS and MESSAGE from the save are copied into the response, and the
     * listener is told the outcome before the status code is chosen.
     */
    public static ResponseBuilder saveConfigurations(HttpServletRequest request, ADSResourceBundle rb, ResponseBuilder responseBuilder) {
        try {

            String toolName = request.getParameter("SELECTED_TOOL");
            JSONObject requestJson = new JSONObject(TicketingToolsHandlerUtils.unescapeHTML(request.getParameter("REQUEST")));
            // Captured before decryption, so the check further down reflects whether the client
            // sent a secret at all.
            String clientSecretId = requestJson.optString("CLIENT_SECRET_ID", null);
            if (TicketingToolsHandlerUtils.isRequestEncrypted()) {
                // Each field is overwritten in place so the later steps only see the decrypted
                // values; a missing field is passed to decryptString as null.
                requestJson.put("PASSWORD", StringUtil.decryptString(requestJson.optString("PASSWORD", null)));
                requestJson.put("APIKEY", StringUtil.decryptString(requestJson.optString("APIKEY", null)));
                requestJson.put("CLIENT_SECRET_ID", StringUtil.decryptString(clientSecretId));
            }
            IncidentManagementOperationInterface handler = TicketingToolsDBUtil.getIncidentManagementOperationObj();
            // REDIRECT_URI is added only when a client secret was sent and an operation object
            // exists; otherwise the save proceeds without it.
            if (clientSecretId != null && handler != null) {
                JSONObject customIncidentData = handler.getCommonIncidentData(request, rb);
                requestJson.put("REDIRECT_URI", customIncidentData.optString("redirectURI", null));
            }
            DataObject obj = CommonUtil.getCachedPersistence().get("ADSIncidentManagementCenter",
                    new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
            if (obj == null || obj.isEmpty()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");

            Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
            String toolDisplayKey = (String) r.get("TOOL_DISPLAY_KEY");
            // The instance is cast to IncidentManagementInterface here, so an implementation class
            // that does not implement it throws ClassCastException and ends in 7427.
            IncidentManagementInterface instanceObject = (IncidentManagementInterface) implClass.newInstance();
            JSONObject returnJson = IncidentManagementUtil.saveConfiguration(instanceObject, requestJson, rb);
            String status = returnJson.optString("STATUS", null);
            String message = returnJson.optString("MESSAGE", null);
            // A product parameter can name a different listener class; when it is unset,
            // IncidentManagementListenerImpl is used.
            String listenerClassName = CommonUtil.getProductParamValue("INCIDENT_MANAGEMENT_LISTENER_IMPL");
            listenerClassName = listenerClassName != null ? listenerClassName : IncidentManagementListenerImpl.class.getName();

            responseBuilder.addKeyPair("STATUS", status);
            responseBuilder.addKeyPair("MESSAGE", message);
            IncidentManagementListener listener = (IncidentManagementListener) new WhitelistedReflectionHandler().forName(listenerClassName, "", IncidentManagementListener.class.getName()).newInstance();
            // The display key is translated through rb for the listener, whereas getAllToolsList
            // returns the raw key.
            String toolDisplayName = rb.getString(toolDisplayKey);
            // The listener's success flag requires STATUS to be exactly "SUCCESS".
            listener.onSave(request, toolDisplayName, "SUCCESS".equals(status));

            // optString without a default returns an empty string for a missing STATUS, so this
            // comparison cannot throw and simply takes the 65535 branch.
            if (returnJson.optString("STATUS").equalsIgnoreCase("SUCCESS")) {
                if (handler != null) {
                    handler.clearCache();
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementHandler.saveConfigurations method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Works on the currently configured tool rather than one chosen by the caller. No configured
     * row, or a DataObject without the ADSIncidentManagementCenter table, gives 7427. Otherwise
     * the boolean from IncidentManagementUtil.testConnection is returned as STATUS with status 0
     * or 65535.
     */
    public static ResponseBuilder testConnection(ADSResourceBundle rb, ResponseBuilder responseBuilder) {
        try {
            DataObject obj = TicketingToolsDBUtil.getCurrentConfiguredTicketingToolDO();
            if (obj == null || obj.isEmpty() || !obj.containsTable("ADSIncidentManagementCenter")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");

            Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
            IncidentManagementInterface instanceObject = (IncidentManagementInterface) implClass.newInstance();
            boolean status = IncidentManagementUtil.testConnection(instanceObject, rb);
            responseBuilder.addKeyPair("STATUS", status);
            if (status) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementHandler.testConnection method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Checks credentials taken from the request rather than saved ones. The REQUEST JSON,
     * decrypted if needed, goes to the implementation's testAuthentication(JSONObject), found by
     * reflection on the concrete class. REDIRECT_URI is added whenever an operation object exists,
     * regardless of CLIENT_SECRET_ID. A false result gives status 9 and STATUS false.
     */
    public static ResponseBuilder testAuthentication(HttpServletRequest request, ResponseBuilder responseBuilder) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String toolName = request.getParameter("SELECTED_TOOL");
            JSONObject requestJson = new JSONObject(TicketingToolsHandlerUtils.unescapeHTML(request.getParameter("REQUEST")));
            if (TicketingToolsHandlerUtils.isRequestEncrypted()) {
                requestJson.put("PASSWORD", StringUtil.decryptString(requestJson.optString("PASSWORD", null)));
                requestJson.put("APIKEY", StringUtil.decryptString(requestJson.optString("APIKEY", null)));
                requestJson.put("CLIENT_SECRET_ID", StringUtil.decryptString(requestJson.optString("CLIENT_SECRET_ID", null)));
            }

            IncidentManagementOperationInterface handler = TicketingToolsDBUtil.getIncidentManagementOperationObj();
            if (handler != null) {
                JSONObject customIncidentData = handler.getCommonIncidentData(request, rb);
                requestJson.put("REDIRECT_URI", customIncidentData.optString("redirectURI", null));
            }

            DataObject obj = CommonUtil.getCachedPersistence().get("ADSIncidentManagementCenter",
                    new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
            if (obj == null || obj.isEmpty()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");

            Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            Method method = instanceObject.getClass().getDeclaredMethod("testAuthentication", JSONObject.class);
            // A null return from the implementation throws on unboxing and ends in 7427.
            boolean status = (Boolean) method.invoke(instanceObject, requestJson);
            if (status) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(9L)));
            }
            responseBuilder.addKeyPair("STATUS", status);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementHandler.testAuthentication method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Copies the whole result of IncidentManagementUtil.getTicketDetails into the response. On
     * anything but success, the tool's error code is read from integration_data, then error, then
     * status_code. Both outer values are JSON strings parsed in turn. 7425 maps to status 7432,
     * 404 to 5000, and any other value, including a missing one read as 0, to 65535.
     */
    public static ResponseBuilder getTicketDetails(JSONObject requestBody, ResponseBuilder responseBuilder) {
        try {

            JSONObject returnJson = IncidentManagementUtil.getTicketDetails(requestBody);
            responseBuilder.addKeyPair("STATUS", returnJson.optString("STATUS", null));
            responseBuilder.setResponse(returnJson);
            if (IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS == returnJson.opt("STATUS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                // If integration_data or error is absent or not valid JSON, this line throws and
                // the catch sets 7427, replacing the failure branch.
                int returnStatusCode = new JSONObject(new JSONObject(returnJson.getString("integration_data")).getString("error")).optInt("status_code");
                if (returnStatusCode == 7425) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
                } else if (returnStatusCode == 404) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(5000));
                } else {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementHandler.getTicketDetails method : ", e);
        }
        return responseBuilder;
    }

    /**
     * On success the response body becomes the DEFAULT_PROPERTIES array itself rather than a
     * wrapping object. On failure the status is 7427, and the tool's non-empty error text becomes
     * the custom status message; otherwise that message is set to null.
     */
    public static ResponseBuilder getDefaultProperties(ResponseBuilder responseBuilder) {
        try {
            DataObject obj = TicketingToolsDBUtil.getCurrentConfiguredTicketingToolDO();
            if (obj == null || obj.isEmpty() || !obj.containsTable("ADSIncidentManagementCenter")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");

            Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
            IncidentManagementInterface instanceObject = (IncidentManagementInterface) implClass.newInstance();
            JSONObject defaultProperties = IncidentManagementUtil.getDefaultPropertiesList(instanceObject);
            if (IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS == defaultProperties.opt("STATUS")) {
                // getJSONArray throws if DEFAULT_PROPERTIES is absent even though STATUS reports
                // success, which lands in the catch with 7427.
                responseBuilder.setResponse(defaultProperties.getJSONArray("DEFAULT_PROPERTIES"));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                String errorMsg = defaultProperties.optString("error", null);
                if (errorMsg != null && errorMsg.length() > 0) {
                    responseBuilder.setCustomStatusMsg(defaultProperties.getString("error"));
                } else {
                    responseBuilder.setCustomStatusMsg(null);
                }
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementHandler.getDefaultProperties method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Saves the given properties through the configured tool's implementation. STATUS is null on
     * success and CONNECTION_FAILED otherwise, paired with status 0 or 65535. The cache is cleared
     * only after a successful save.
     */
    public static ResponseBuilder saveDefaultProperties(JSONObject defaultProperties, ResponseBuilder responseBuilder) {
        try {
            DataObject obj = TicketingToolsDBUtil.getCurrentConfiguredTicketingToolDO();
            if (obj == null || obj.isEmpty() || !obj.containsTable("ADSIncidentManagementCenter")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");

            Class<?> implClass = new WhitelistedReflectionHandler().forName(null, IncidentConstants.IncidentSecurityConstants.ALLOWED_IMPL_CLASS, (String) r.get("IMPL_CLASS"));
            IncidentManagementInterface instanceObject = (IncidentManagementInterface) implClass.newInstance();
            boolean status = IncidentManagementUtil.saveDefaultPropertiesList(instanceObject, defaultProperties);
            // The STATUS key pair is added before the status code so both success and failure
            // responses carry it.
            responseBuilder.addKeyPair("STATUS", status ? null : "CONNECTION_FAILED");
            if (status) {
                IncidentManagementOperationInterface handler = TicketingToolsDBUtil.getIncidentManagementOperationObj();
                if (handler != null) {
                    handler.clearCache();
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementHandler.saveDefaultProperties method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Checks that the user may configure ticketing tools and delegates to the boolean overload. It
     * writes the localised response to the client itself, which is why it returns null instead of
     * the builder. Users without access get 7426 and nothing is changed.
     */
    public static ResponseBuilder enableDisableTicketingToolConnectionStatus(ClientRequestHandler requestHandler) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        Long userId = requestHandler.getUserID();
        try {
            if (TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(userId)) {
                // parseBoolean yields true only for "true" in any letter case, so a missing
                // parameter or a value such as "yes" becomes false and disables the tool.
                Boolean toolEnableStatus = Boolean.parseBoolean(requestHandler.getRequestParameter("IS_ENABLED"));
                enableDisableTicketingToolConnectionStatus(toolEnableStatus, responseBuilder);
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.enableDisableTicketingToolConnectionStatus method : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Placed after the try, so a response is written on the success, denied and error paths
        // alike; an IOException from writing propagates to the caller.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Reads ADSIncidentToolConfiguration through the write-capable cached persistence, sets
     * IS_ENABLED on its first row only and persists the DataObject. MESSAGE holds one of two
     * message keys matching the new state.
     */
    public static ResponseBuilder enableDisableTicketingToolConnectionStatus(boolean toolEnableStatus, ResponseBuilder responseBuilder) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentToolConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
            DataObject obj = ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().get(query);
            if (obj == null || obj.isEmpty()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentToolConfiguration");
            r.set("IS_ENABLED", toolEnableStatus);
            // updateRow records the changed row on the DataObject that the following update(obj)
            // persists.
            obj.updateRow(r);
            ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().update(obj);
            IncidentManagementOperationInterface handler = TicketingToolsDBUtil.getIncidentManagementOperationObj();
            if (handler != null) {
                handler.clearCache();
            }
            responseBuilder.addKeyPair("MESSAGE", toolEnableStatus ? "ads.ticketing_tool.enable_message" : "ads.ticketing_tool.disable_message");
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementHandler.enableDisableTicketingToolConnectionStatus method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Initiates test authentication between tool and ADSelfService+
     * 
     * @param toolName
     * @param rb
     * @param responseBuilder to input test authentication status.
     * @return responseBuilder to input test authentication status.
     */
    public static ResponseBuilder testAuthentication(String toolName, ADSResourceBundle rb, ResponseBuilder responseBuilder) {
        try {
            // Reads through CommonUtil.getPersistence() rather than the cached persistence used by
            // the request-based overload.
            DataObject obj = CommonUtil.getPersistence().get("ADSIncidentManagementCenter",
                    new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
            if (obj == null || obj.isEmpty()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");
            Class<?> implClass = Class.forName((String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            // Here the implementation's testAuthentication must take an ADSResourceBundle, a
            // different signature from the JSONObject one used by the request-based overload, and
            // it must be declared on the concrete class.
            Method method = instanceObject.getClass().getDeclaredMethod("testAuthentication", ADSResourceBundle.class);
            boolean status = (Boolean) method.invoke(instanceObject, rb);
            responseBuilder.addKeyPair("STATUS", status);
            if (status) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                // A false result yields status 9, as in the request-based overload, whereas the
                // name-based testConnection below uses 65535.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(9L)));
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            // Errors go to IncidentManagementUtil.log instead of this class's LOGGER.
            IncidentManagementUtil.log("Error Occured in IncidentManagementHandler.testAuthentication" + " method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Initiates test connectivity between tool and ADSelfService+
     * 
     * @param toolName
     * @param rb
     * @param responseBuilder to input test connection status and test message.
     * @return responseBuilder to input test connection status and test message.
     */
    public static ResponseBuilder testConnection(String toolName, ADSResourceBundle rb, ResponseBuilder responseBuilder) {
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSIncidentManagementCenter",
                    new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
            if (obj == null || obj.isEmpty()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");
            Class<?> implClass = Class.forName((String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            // Calls testConnection(ADSResourceBundle) reflectively on the tool chosen by toolName,
            // whereas testConnection(rb, builder) above goes through IncidentManagementUtil for
            // the configured tool.
            Method method = instanceObject.getClass().getDeclaredMethod("testConnection", ADSResourceBundle.class);
            boolean status = (Boolean) method.invoke(instanceObject, rb);
            responseBuilder.addKeyPair("STATUS", status);
            if (status) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            IncidentManagementUtil.log("Error Occured in IncidentManagementHandler.testConnection" + " method : ", e);
        }
        return responseBuilder;
    }
}
