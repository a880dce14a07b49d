/*
 * Finds incident tools in the INCIDENT_CENTER table and passes configuration calls on to each
 * tool's own implementation class. A tool row names that class in IMPLEMENTATION_CLASS. The
 * handler loads the class by name, creates a fresh instance with its no-argument constructor, and
 * calls a method found by reflection under a constant name. Each public method returns an empty
 * JSON value when no row matches or when any step throws, logging the exception at INFO instead of
 * passing it to the caller.
 */
package com.calvodex.ads.fw.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

public class IncidentManagementHandler implements IncidentManagementConstants{

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static JSONArray getAllToolsList(){
        JSONArray returnJson = new JSONArray();
        try{
            // A null criteria fetches every row of the table; each row becomes {TOOL_NAME,
            // TOOL_DISPLAY_NAME}, with the display name taken from the DISPLAY_KEY column.
            DataObject obj = CommonUtil.getPersistence().get(INCIDENT_CENTER, (Criteria)null);
            
            if(obj == null || obj.isEmpty()){
                return returnJson;
            }
            Iterator<?> itr = obj.getRows(INCIDENT_CENTER);
            while(itr.hasNext()){
                JSONObject temp = new JSONObject();
                Row r = (Row) itr.next();
                temp.put(TOOL_NAME, (String) r.get(TOOL_NAME));
                temp.put("TOOL_DISPLAY_NAME", (String) r.get(DISPLAY_KEY));
                returnJson.put(temp);
            }
        }catch(Exception e){
            logger.log(Level.INFO, " ",e);
        }
        return returnJson;
    }

    public static JSONObject getConfigDetails(String toolName){
        JSONObject returnJson = new JSONObject();
        try{
            DataObject obj = CommonUtil.getPersistence().get(INCIDENT_CENTER, new Criteria(Column.getColumn(INCIDENT_CENTER, TOOL_NAME), toolName, 0));
            if(obj == null || obj.isEmpty()){
                return returnJson;
            }
            // If several rows share a tool name, only the first one is used.
            Row r = obj.getFirstRow(INCIDENT_CENTER);

            Class<?> implClass = Class.forName((String) r.get(IMPLEMENTATION_CLASS));
            Object instanceObject = implClass.newInstance();
            // getDeclaredMethod finds only methods declared on the implementation class itself,
            // not inherited ones, and here looks for one with no parameters; a missing method
            // throws NoSuchMethodException, which ends in the empty result.
            Method method = instanceObject.getClass().getDeclaredMethod(GET_CONFIGURATION);
            returnJson = (JSONObject) method.invoke(instanceObject);
        }catch(Exception e){
            logger.log(Level.INFO, " ",e);
        }
        return returnJson;
    }

    public static JSONObject saveConfigurations(HttpServletRequest request){
        JSONObject returnJson = new JSONObject();
        try{
            String toolName = request.getParameter("SELECTED_TOOL");
            // The REQUEST parameter arrives HTML-escaped, so it is unescaped before parsing as
            // JSON; a missing PASSWORD key makes getString throw, and nothing is saved.
            JSONObject requestJson = new JSONObject(StringEscapeUtils.unescapeHtml4(request.getParameter("REQUEST")));
            // The password is replaced by its StrUtil-decrypted form before the implementation
            // sees it, so implementations receive the decrypted value.
            requestJson.put(PASSWORD, StrUtil.decryptString(requestJson.getString(PASSWORD)));

            DataObject obj = CommonUtil.getPersistence().get(INCIDENT_CENTER, new Criteria(Column.getColumn(INCIDENT_CENTER, TOOL_NAME), toolName, 0));
            if(obj == null || obj.isEmpty()){
                return returnJson;
            }
            Row r = obj.getFirstRow(INCIDENT_CENTER);
            Class<?> implClass = Class.forName((String) r.get(IMPLEMENTATION_CLASS));
            Object instanceObject = implClass.newInstance();
            Method method = instanceObject.getClass().getDeclaredMethod(SAVE_CONFIGURATION, JSONObject.class);
            returnJson = (JSONObject) method.invoke(instanceObject, requestJson);
        }catch(Exception e){
            logger.log(Level.INFO, " ",e);
        }
        return returnJson;
    }

    public static JSONObject testConnection(String toolName){
        JSONObject returnJson = new JSONObject();
        try{
            DataObject obj = CommonUtil.getPersistence().get(INCIDENT_CENTER, new Criteria(Column.getColumn(INCIDENT_CENTER, TOOL_NAME),toolName, 0));
            if(obj == null || obj.isEmpty()){
                return returnJson;
            }
            Row r = obj.getFirstRow(INCIDENT_CENTER);

            Class<?> implClass = Class.forName((String) r.get(IMPLEMENTATION_CLASS));
            Object instanceObject = implClass.newInstance();
            Method method = instanceObject.getClass().getDeclaredMethod(TEST_CONNECTION);
            // A null return would fail on unboxing; that exception is caught, and the caller gets
            // {} with no STATUS.
            boolean status = (Boolean) method.invoke(instanceObject);
            returnJson.put("STATUS", status);

        }catch(Exception e){
            logger.log(Level.INFO, " ",e);
        }
        return returnJson;
    }
}
