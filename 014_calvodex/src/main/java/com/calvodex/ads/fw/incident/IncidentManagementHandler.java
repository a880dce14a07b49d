/*
 * Dispatches incident-tool operations to a per-tool implementation class found through the
 * ADSIncidentManagementCenter table. Each public method except the tool listing looks up the row
 * whose TOOL_NAME matches, reads its IMPL_CLASS column, creates that class with its no-argument
 * constructor and calls a method on it by reflection, using the signatures declared in
 * IncidentManagementInterface. Because a new instance is created for every call, no implementation
 * state survives between calls. Every public method catches any exception, logs it at INFO and
 * returns the JSON it had built so far, so a failure gives the caller an empty object or array
 * rather than an error.
 */
package com.calvodex.ads.fw.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles incident management details
 * <p><code>IncidentManagementHandler.java</code></p>
 **/
public class IncidentManagementHandler implements IncidentManagementConstants {

    /**
     * Shared by all static methods; failures are only logged at INFO level, not rethrown.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Gets the list of all tools available for save and display
     *
     * @return <code>JSONArray</code>
     */
    public static JSONArray getAllToolsList() {

        JSONArray returnJson = new JSONArray();
        try {

            // A null criteria fetches every row of the table, so the result lists every registered
            // tool; a null or empty result gives an empty array.
            DataObject obj = (DataObject) CommonUtil.getPersistence().get("ADSIncidentManagementCenter", (Criteria)null);
            if (obj == null || obj.isEmpty()) {
                return returnJson;
            }

            Iterator<?> itr = obj.getRows("ADSIncidentManagementCenter");

            while (itr.hasNext()) {
                JSONObject temp = new JSONObject();
                Row r = (Row) itr.next();
                temp.put("TOOL_NAME", (String) r.get("TOOL_NAME"));
                // The value stored under TOOL_DISPLAY_NAME is the raw TOOL_DISPLAY_KEY column; no
                // resource-bundle lookup is done here.
                temp.put("TOOL_DISPLAY_NAME", (String) r.get("TOOL_DISPLAY_KEY"));
                returnJson.put(temp);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return returnJson;
    }

    /**
     * Gets the configuration details of the given tool
     *
     * @param toolName        <code>String</code> tool name
     * @return <code>JSONObject</code>
     */
    public static JSONObject getConfigDetails(String toolName) {

        JSONObject returnJson = new JSONObject();
        try {

            // If several rows share the name only the first is used; no match returns an empty
            // object.
            DataObject obj = (DataObject) CommonUtil.getPersistence().get("ADSIncidentManagementCenter", new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, (0)));

            if (obj == null || obj.isEmpty()) {
                return returnJson;
            }

            Row r = obj.getFirstRow("ADSIncidentManagementCenter");

            Class<?> implClass = Class.forName((String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            // getDeclaredMethod only finds methods declared on the implementation class itself,
            // not inherited ones, so each implementation must declare getConfigDetails directly.
            Method method = instanceObject.getClass().getDeclaredMethod("getConfigDetails");
            returnJson = (JSONObject) method.invoke(instanceObject);

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return returnJson;
    }

    /**
     * Handles configuration values of the new tool and saves it
     *
     * @param request <code>HttpServletRequest</code> contains request values
     * @return <code>JSONObject</code>
     */
    public static JSONObject saveConfigurations(HttpServletRequest request, ADSResourceBundle rb) {

        JSONObject returnJson = new JSONObject();
        try {

            String toolName = request.getParameter("SELECTED_TOOL");
            // The REQUEST parameter is HTML-unescaped before parsing, so entity-encoded text such
            // as &quot;PORT&quot; becomes "PORT"; a missing or malformed parameter makes parsing
            // throw and the method returns an empty object.
            JSONObject requestJson = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("REQUEST")));

            // PASSWORD and APIKEY are run through StrUtil.decryptString here, so the
            // implementation receives the decrypted values rather than the submitted ones.
            if (requestJson.has("PASSWORD")) {
                requestJson.put("PASSWORD", StrUtil.decryptString(requestJson.getString("PASSWORD")));
            }

            if (requestJson.has("APIKEY")) {
                requestJson.put("APIKEY", StrUtil.decryptString(requestJson.getString("APIKEY")));
            }

            DataObject obj = (DataObject) CommonUtil.getPersistence().get("ADSIncidentManagementCenter", new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, (0)));

            if (obj == null || obj.isEmpty()) {
                return returnJson;
            }

            Row r = obj.getFirstRow("ADSIncidentManagementCenter");

            Class<?> implClass = Class.forName((String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            // The lookup needs the exact parameter types JSONObject and ADSResourceBundle; a
            // method with other parameter types is not matched and a NoSuchMethodException ends in
            // the catch block.
            Method method = instanceObject.getClass().getDeclaredMethod("saveConfiguration", JSONObject.class, ADSResourceBundle.class);
            returnJson = (JSONObject) method.invoke(instanceObject, requestJson, rb);

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return returnJson;
    }

    /**
     * Handles test connection status for the given tool
     *
     * @param toolName        <code>String</code> tool name
     * @return <code>JSONObject</code>
     */
    public static JSONObject testConnection(String toolName, ADSResourceBundle rb) {

        JSONObject returnJson = new JSONObject();
        try {

            DataObject obj = (DataObject) CommonUtil.getPersistence().get("ADSIncidentManagementCenter", new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, (0)));

            if (obj == null || obj.isEmpty()) {
                return returnJson;
            }

            Row r = obj.getFirstRow("ADSIncidentManagementCenter");

            Class<?> implClass = Class.forName((String) r.get("IMPL_CLASS"));
            Object instanceObject = implClass.newInstance();
            Method method = instanceObject.getClass().getDeclaredMethod("testConnection", ADSResourceBundle.class);
            // The unboxing cast accepts the Boolean returned through reflection; if any earlier
            // step throws, the result has no STATUS key at all.
            boolean status = (boolean)method.invoke(instanceObject, rb);
            returnJson.put("STATUS", status);

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return returnJson;
    }
}
