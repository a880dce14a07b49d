/*
 * Helpers for dashboard widgets: fetching a widget's row, building its data through a pluggable
 * query handler, and resolving client component names by id. getWidgetData looks up the handler
 * named in the widget JSON through getQueryHandlerInstance, lets it build a SelectQuery, runs that
 * query, and hands the result back to the same handler to produce and format the widget data.
 * Handler instances are kept in a map stored in CacheHandler, and component names in a static map,
 * so each is created once per key and then reused by every caller.
 */
package com.calvodex.ads.fw.dashboard.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.dashboard.DashboardComponentQueryInterface;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.datasource.db.DBQueryDataHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DashboardUtil {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Synchronized HashMap shared by every caller; entries are never removed, so a name
     * stays cached until restart.
     */
    private static final Map<Long, String> DASHBOARD_CUSTOM_EMBER_COMPONENT_CACHE = Collections.synchronizedMap(new HashMap<>());
    /**
     * Key under which the class-name-to-handler map is stored in CacheHandler.
     */
    private static final String QUERY_HANDLER_VS_INSTANCE_CACHE = "QUERY_HANDLER_VS_INSTANCE_CACHE";

    /**
     * Any exception from the lookup is printed and turned into an IllegalArgumentException, so
     * callers never get a checked exception here.
     */
    public static DataObject getWidgetDetails(Long widgetId) {

        DataObject dataObject = null;
        try {
            dataObject = DBUtil.getDataObject("ADSDashboardWidgets", "WIDGET_ID", widgetId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Exception while getting DataObject from DB");
        }
        return dataObject;
    }

    public static JSONObject getWidgetData(JSONObject json) throws Exception {

        String queryHandlerClass = json.getString("WIDGET_CLASS");
        DashboardComponentQueryInterface queryHandlerInstance = getQueryHandlerInstance(queryHandlerClass);

        // The handler builds the query from the same JSON it later receives, and the fetched
        // DataObject is added to that JSON under DATAOBJECT before getData is called, so getData
        // gets the query result through its input.
        SelectQuery selectQuery = queryHandlerInstance.formQuery(json);
        DataObject dataObject = DBQueryDataHandler.getInstance().getData(selectQuery);
        json.put("DATAOBJECT", dataObject);

        JSONObject widgetData = queryHandlerInstance.getData(json);
        // formatData is given both the request JSON and the data just built, and the widgetData
        // object passed to it is the one returned.
        queryHandlerInstance.formatData(json, widgetData);

        return widgetData;
    }

    public static DashboardComponentQueryInterface getQueryHandlerInstance(String queryHandlerClassName) throws BaseStatusCode {

        DashboardComponentQueryInterface queryHandlerInstance = null;

        // When no map is cached yet, a new ConcurrentHashMap is started here; it is stored in
        // CacheHandler only once a handler instance has been created.
        Map<String, DashboardComponentQueryInterface> map = (Map<String, DashboardComponentQueryInterface>) CacheHandler.get(QUERY_HANDLER_VS_INSTANCE_CACHE);
        if (map == null) {
            map = new ConcurrentHashMap();
        }
        queryHandlerInstance = map.get(queryHandlerClassName);

        if (queryHandlerInstance == null) {
            try {
                // The class is resolved through WhitelistedReflectionHandler with the handler
                // interface name passed along, then created with its no-argument constructor; that
                // one instance is reused for every later call with the same name.
                queryHandlerInstance = (DashboardComponentQueryInterface) new WhitelistedReflectionHandler().forName(queryHandlerClassName, "", DashboardComponentQueryInterface.class.getName()).newInstance();
                map.put(queryHandlerClassName, queryHandlerInstance);
                CacheHandler.put(QUERY_HANDLER_VS_INSTANCE_CACHE, map);
            } catch (ClassNotFoundException | InstantiationException e) {
                // When the class cannot be found or instantiated, the failure is only logged and
                // null is returned to the caller.
                LOGGER.log(Level.SEVERE, "Exception occurred while getting client component - {0}", e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Exception while getting DataObject from DB");
            }
        }
        return queryHandlerInstance;
    }

    public static String getClientComponentName(Long componentId) {
        String componentName;
        // containsKey is checked rather than testing get for null, so a null name from a failed or
        // empty lookup is cached too and the database is not asked again for that id.
        if (DASHBOARD_CUSTOM_EMBER_COMPONENT_CACHE.containsKey(componentId)) {
            componentName = DASHBOARD_CUSTOM_EMBER_COMPONENT_CACHE.get(componentId);
        } else {
            componentName = getComponentNameFromDB(componentId);
            DASHBOARD_CUSTOM_EMBER_COMPONENT_CACHE.put(componentId, componentName);
        }
        return componentName;
    }

    private static String getComponentNameFromDB(Long componentId) {
        try {
            DataObject dataObject = DBUtil.getDataObject("ADSDashboardCustomEmberComponents", "COMPONENT_ID", componentId);
            return (String) dataObject.getFirstValue("ADSDashboardCustomEmberComponents", "CLIENT_COMPONENT_NAME");
        } catch (DataAccessException e) {
            // A DataAccessException is logged at FINE only and results in a null name.
            LOGGER.log(Level.FINE, "Exception occurred while getting client component - {0}", e.getMessage());
        }
        return null;
    }
}
