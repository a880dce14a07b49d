/*
 * Supports dashboard widgets: reading widget rows, producing widget data through pluggable query
 * handlers, and mapping component IDs to client component names. getWidgetData drives each handler
 * in a fixed order: it builds a query, runs it, and passes the resulting DataObject back in the
 * request JSON before the handler extracts and formats the data. Handler instances are created by
 * reflection on first use and kept in a shared cache. Component names are kept in a static map for
 * the life of the class.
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
    private static final Logger LOGGER = Logger.getLogger(DashboardUtil.class.getName());
    private static final Map<Long, String> DASHBOARD_CUSTOM_EMBER_COMPONENT_CACHE = Collections.synchronizedMap(new HashMap<>());
    private static final String QUERY_HANDLER_VS_INSTANCE_CACHE = "QUERY_HANDLER_VS_INSTANCE_CACHE";

    public static DataObject getWidgetDetails(Long widgetId) {
        try {
            return DBUtil.getDataObject("ADSDashboardWidgets", "WIDGET_ID", widgetId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Widget Details for Dashboard : ", e);
            // Any lookup failure is logged with its cause and rethrown as an unchecked exception
            // that does not carry that cause.
            throw new IllegalArgumentException("Exception while getting DataObject from DB");
        }
    }

    public static JSONObject getWidgetData(JSONObject json) throws Exception {
        // JSONObject.getString throws if WIDGET_CLASS is absent. The handler's formQuery must run
        // first because getData reads the query result from the same JSON under DATAOBJECT.
        String queryHandlerClass = json.getString("WIDGET_CLASS");
        DashboardComponentQueryInterface queryHandlerInstance = getQueryHandlerInstance(queryHandlerClass);
        SelectQuery selectQuery = queryHandlerInstance.formQuery(json);
        DataObject dataObject = DBQueryDataHandler.getInstance().getData(selectQuery);
        json.put("DATAOBJECT" , dataObject);
        JSONObject widgetData = queryHandlerInstance.getData(json);
        // formatData receives both the request JSON and the data object returned from getData, and
        // works on them in place; its return value is not used.
        queryHandlerInstance.formatData(json, widgetData);
        return widgetData;
    }

    public static DashboardComponentQueryInterface getQueryHandlerInstance(String queryHandlerClassName) throws BaseStatusCode {
        // Instances are shared across calls through CacheHandler. When no map is cached yet, a new
        // one is created and stored only after the first successful instantiation.
        Map<String, DashboardComponentQueryInterface> map = (Map<String,DashboardComponentQueryInterface>) CacheHandler.get(QUERY_HANDLER_VS_INSTANCE_CACHE);
        if (map == null) {
            map = new ConcurrentHashMap<String, DashboardComponentQueryInterface>();
        }
        DashboardComponentQueryInterface instance = map.get(queryHandlerClassName);
        if (instance == null) {
            try {
                // The class is loaded through WhitelistedReflectionHandler and given the interface
                // name; a new instance is created only on a cache miss.
                instance = (DashboardComponentQueryInterface) new WhitelistedReflectionHandler().forName(queryHandlerClassName, "", DashboardComponentQueryInterface.class.getName()).newInstance();
                map.put(queryHandlerClassName, instance);
                CacheHandler.put(QUERY_HANDLER_VS_INSTANCE_CACHE, map);
            } catch (ClassNotFoundException | InstantiationException e) {
                // Missing classes and instantiation failures are logged, and the method then
                // returns null, so callers such as getWidgetData fail on first use of the handler.
                LOGGER.log(Level.SEVERE, "Exception occurred while getting client component - ", e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Exception while getting DataObject from DB");
            }
        }
        return instance;
    }

    public static String getClientComponentName(Long componentId) {
        String componentName;
        // A null from the DB is cached too, so a missing component is not looked up again. The map
        // is a synchronized HashMap.
        if (DASHBOARD_CUSTOM_EMBER_COMPONENT_CACHE.containsKey(componentId)) {
            componentName = DASHBOARD_CUSTOM_EMBER_COMPONENT_CACHE.get(componentId);
        } else {
            componentName = getComponentNameFromDB(componentId);
            DASHBOARD_CUSTOM_EMBER_COMPONENT_CACHE.put(componentId,componentName);
        }
        return componentName;
    }

    /**
     * Returns null both when the lookup fails and when the row holds no value, and
     * getClientComponentName caches that null as well.
     */
    private static String getComponentNameFromDB(Long componentId) {
        try {
            DataObject dataObject = DBUtil.getDataObject("ADSDashboardCustomEmberComponents", "COMPONENT_ID", componentId);
            return (String) dataObject.getFirstValue("ADSDashboardCustomEmberComponents", "CLIENT_COMPONENT_NAME");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting client component - ", e);
        }
        return null;
    }
}
