/*
 * Serves incident-tool requests by reading rows of ADSIncidentManagementCenter and writing results
 * and status codes into the ResponseBuilder passed in, which is also returned. getAllToolsList
 * groups the tool rows into a cloud list and an on-premise list. The other four methods each find
 * one row by TOOL_NAME, load the class named in its IMPL_CLASS column by reflection, create it
 * with its no-argument constructor, and call one method on that fresh instance. No state is kept
 * between calls, because each method builds its own queries and instance. Any Exception is logged
 * and turned into status 7427 instead of being thrown.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.lang.reflect.Method;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentManagementHandler implements IncidentManagementConstants {

    /**
     * Fetches all the available tool list to be shown in UI.
     * 
     * @param responseBuilder to input tool list
     * @return responseBuilder containing tool list
     */
    public static ResponseBuilder getAllToolsList(ResponseBuilder responseBuilder) {
        try {
            // tempArray and tempObject collect one group at a time, and response holds the
            // finished groups in order, cloud first and then on-premise, so the UI receives at
            // most two entries.
            JSONArray tempArray = new JSONArray();
            JSONObject tempObject = new JSONObject();

            JSONArray response = new JSONArray();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
            query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
            // This query passes true for IS_ONDEMAND and fills the cloud group; the second query
            // below passes false and fills the on-premise group.
            query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter", "IS_ONDEMAND"), true, 0));

            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator<?> itr = null;

            // Fetching cloud related tools
            if (obj != null && !obj.isEmpty()) {
                itr = obj.getRows("ADSIncidentManagementCenter");
                while (itr.hasNext()) {
                    JSONObject temp = new JSONObject();
                    Row r = (Row) itr.next();
                    temp.put("TOOL_NAME", (String) r.get("TOOL_NAME"));
                    // The output key is TOOL_DISPLAY_NAME, but its value is read from the
                    // TOOL_DISPLAY_KEY column. Both values are cast to String, so a non-string
                    // column value throws ClassCastException and the whole call ends with status
                    // 7427.
                    temp.put("TOOL_DISPLAY_NAME", (String) r.get("TOOL_DISPLAY_KEY"));
                    tempArray.put(temp);
                }

                // A group is added only when it has at least one tool, so a table holding only
                // on-premise rows yields a single ONPREMISE entry.
                if (tempArray.length() > 0) {
                    tempObject.put("TITLE", "ember_cloud");
                    tempObject.put("KEY", "CLOUD");
                    tempObject.put("TOOL_LIST", tempArray);
                    response.put(tempObject);
                }
            }

            // Fresh objects are required here because the previous tempObject is already inside
            // response by reference; reusing it would overwrite the cloud group's TITLE, KEY and
            // TOOL_LIST with on-premise data.
            tempObject = new JSONObject();
            tempArray = new JSONArray();

            query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
            query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter", "IS_ONDEMAND"), false, 0));

            obj = CommonUtil.getPersistence().get(query);
            if (obj != null && !obj.isEmpty()) {
                itr = obj.getRows("ADSIncidentManagementCenter");
                while (itr.hasNext()) {
                    JSONObject temp = new JSONObject();
                    Row r = (Row) itr.next();
                    temp.put("TOOL_NAME", (String) r.get("TOOL_NAME"));
                    temp.put("TOOL_DISPLAY_NAME", (String) r.get("TOOL_DISPLAY_KEY"));
                    tempArray.put(temp);
                }

                if (tempArray.length() > 0) {
                    tempObject.put("TITLE", "ember_onpremise");
                    tempObject.put("KEY", "ONPREMISE");
                    tempObject.put("TOOL_LIST", tempArray);
                    response.put(tempObject);
                }
            }

            // When neither query returns rows, response is empty, status 7427 is set and
            // INCIDENT_TOOL_LIST is never added.
            if (response.length() > 0) {
                responseBuilder.addKeyPair("INCIDENT_TOOL_LIST", response);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                return responseBuilder;
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
        } catch (Exception e) {
            // Any failure, including one in the second query after the cloud group was built,
            // discards the partial list, because INCIDENT_TOOL_LIST is only added on the success
            // path.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            IncidentManagementUtil.log("Error Occured in IncidentManagementHandler.getAllToolsList" + " method : ", e);
            return responseBuilder;
        }
    }

    /**
     * Fetches the configuration details of the passed tool name.
     * 
     * @param toolName
     * @param responseBuilder to input configuration details
     * @return responseBuilder containing configuration details of passed tool name
     */
    public static ResponseBuilder getConfigDetails(String toolName, ResponseBuilder responseBuilder) {
        JSONObject returnJson = new JSONObject();
        try {
            // Every row whose TOOL_NAME matches is fetched, but only the first row is used below.
            DataObject obj = CommonUtil.getPersistence().get("ADSIncidentManagementCenter",
                    new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
            if (obj == null || obj.isEmpty()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");
            // IMPL_CLASS must hold a fully qualified class name with an accessible no-argument
            // constructor; a null value, an unknown class or a failing constructor throws and ends
            // in status 7427.
            Class<?> implClass = Class.forName((String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            // getDeclaredMethod finds only methods declared by the implementation class itself,
            // not inherited ones, so that class must declare a no-argument getConfigDetails
            // directly.
            Method method = instanceObject.getClass().getDeclaredMethod("getConfigDetails");
            // A null result makes the length check throw NullPointerException, which the catch
            // reports as 7427; an empty object also gives 7427.
            returnJson = (JSONObject) method.invoke(instanceObject);
            if (returnJson.length() > 0) {
                responseBuilder.addKeyPair("TOOL_CONFIGURATION", returnJson);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            IncidentManagementUtil.log("Error Occured in IncidentManagementHandler.getConfigDetails" + " method : ", e);
        }
        return responseBuilder;
    }

    /**
     * Saves the incoming configuration for the passed tool name.
     * 
     * @param request
     * @param rb
     * @param responseBuilder    to input success or error response
     * @return responseBuilder to input success or error response
     */
    public static ResponseBuilder saveConfigurations(HttpServletRequest request, ADSResourceBundle rb, ResponseBuilder responseBuilder) {
        JSONObject returnJson = new JSONObject();
        try {
            // Both parameters are read before the tool is checked. A missing REQUEST parameter
            // stays null through the unescape and makes the JSONObject constructor throw, so the
            // call ends with status 7427 before any lookup.
            String toolName = request.getParameter("SELECTED_TOOL");
            // The REQUEST parameter is HTML-unescaped before parsing, so entity-encoded quotes
            // such as &quot; become real JSON quotes.
            JSONObject requestJson = new JSONObject(IncidentManagementUtil.unescapeHTML(request.getParameter("REQUEST")));
            // The three secret fields are decrypted in place before the implementation sees them,
            // and a missing field is passed to decryptString as null. In org.json, putting a null
            // value removes the key.
            requestJson.put("PASSWORD", StringUtil.decryptString(requestJson.optString("PASSWORD", null)));
            requestJson.put("APIKEY", StringUtil.decryptString(requestJson.optString("APIKEY", null)));
            requestJson.put("CLIENT_SECRET_ID", StringUtil.decryptString(requestJson.optString("CLIENT_SECRET_ID", null)));

            DataObject obj = CommonUtil.getPersistence().get("ADSIncidentManagementCenter",
                    new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
            if (obj == null || obj.isEmpty()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");
            Class<?> implClass = Class.forName((String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            Method method = instanceObject.getClass().getDeclaredMethod("saveConfiguration", JSONObject.class, ADSResourceBundle.class);
            returnJson = (JSONObject) method.invoke(instanceObject, requestJson, rb);
            // STATUS and MESSAGE are copied from the implementation's reply as they are, null when
            // absent, whatever the outcome.
            responseBuilder.addKeyPair("STATUS", returnJson.optString("STATUS", null));
            responseBuilder.addKeyPair("MESSAGE", returnJson.optString("MESSAGE", null));
            // optString without a default returns an empty string for a missing STATUS, so this
            // comparison cannot throw. SUCCESS in any letter case gives status 0, and anything
            // else gives 65535.
            if (returnJson.optString("STATUS").equalsIgnoreCase("SUCCESS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } catch (Exception e) {
            // An exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException and is handled here in the same way, giving 7427.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            IncidentManagementUtil.log("Error Occured in IncidentManagementHandler.saveConfigurations" + " method : ", e);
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
            Method method = instanceObject.getClass().getDeclaredMethod("testConnection", ADSResourceBundle.class);
            // If the method returns a null Boolean, unboxing throws NullPointerException and the
            // call ends in 7427. Otherwise true gives status 0 and false gives 65535, and the raw
            // boolean is also returned under STATUS.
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
            DataObject obj = CommonUtil.getPersistence().get("ADSIncidentManagementCenter",
                    new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
            if (obj == null || obj.isEmpty()) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                return responseBuilder;
            }
            Row r = obj.getFirstRow("ADSIncidentManagementCenter");
            Class<?> implClass = Class.forName((String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            // testAuthentication is not declared by IncidentManagementInterface and is reached
            // only by reflection. The implementation class must therefore declare
            // testAuthentication(ADSResourceBundle) itself, or the lookup throws and status 7427
            // is set.
            Method method = instanceObject.getClass().getDeclaredMethod("testAuthentication", ADSResourceBundle.class);
            boolean status = (Boolean) method.invoke(instanceObject, rb);
            responseBuilder.addKeyPair("STATUS", status);
            if (status) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                // A failed authentication reports status 9, unlike testConnection, which reports
                // 65535.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(9L)));
            }
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            IncidentManagementUtil.log("Error Occured in IncidentManagementHandler.testAuthentication" + " method : ", e);
        }
        return responseBuilder;
    }
}
