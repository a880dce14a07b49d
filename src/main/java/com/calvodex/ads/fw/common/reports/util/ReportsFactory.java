/*
 * Maps string keys to report handler classes and creates a fresh handler object for each request.
 * One shared factory builds its key-to-class cache once: classes named in the server's
 * report-classloader.properties come first, then rows of the FwReportsHandlers table, which
 * replace any property entry with the same key. Keys found in neither source fall back to a
 * built-in JSON mapping for the two frame-handler keys. Report-type names and per-report
 * data-fetch handlers are kept in separate static maps, the latter loaded lazily and checked
 * against a safelist built from the same table rows.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.ReportValueInfo;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.CustomReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;
import com.calvodex.ads.fw.common.reports.adapter.NoDataResponseAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsConsumerAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsHandlerInterface;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsScheduleAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsViewsAdapter;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Factory for getting handlers dynamically from the properties file and the database.
 */
public class ReportsFactory
{
    /**
     * Created on the first getInstance call; if the constructor throws, this stays null and the
     * next call tries again.
     */
    private static ReportsFactory instance;
    /**
     * Key to loaded Class, filled only by the constructor; lookups never add entries, so defaults
     * are resolved again on every miss.
     */
    private final HashMap<String, Class<?>> handlersCache = new HashMap<>(); // Cache for storing handler classes.
    private static final Logger LOGGER = Logger.getLogger(ReportsFactory.class.getName()); // Logger to log info/severe.

    /**
     * Filled only by getReportDataFetchHandler with every HANDLER_CLASS it reads, and never
     * cleared, so it only grows.
     */
    private static HashSet<String> reportsHandlersSafelist = new HashSet<String>(); // allowed data fetch handler classes
    /**
     * Holds class names as strings; unlike handlersCache these classes are not loaded here.
     */
    private static HashMap<String,String> reportTypeHandler = new HashMap<String,String>(); // for Reports Type

    /**
     * Used only when a key is absent from handlersCache; both shown keys map to the same handler
     * class.
     */
    private static JSONObject defaultImplMapping; // default handler class.

    /**
     * Stays an empty Properties when the file is missing, so the loop below adds nothing.
     */
    private static Properties reportsClassLoaderProperties = null; // to store properties listed in /conf/report-classloader.properties

    private static final String SERVER_HOME = System.getProperty("server.home");
    private static final String REPORTS_CLASSLOADER_PROPS_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "report-classloader.properties";

    /**
     * Lazy creation: the first call runs the database reads and class loading in the constructor.
     */
    public static ReportsFactory getInstance() throws DataAccessException, ClassNotFoundException {
        if (instance == null) {
            instance = new ReportsFactory();
        }

        return instance;
    }

    private ReportsFactory() throws ClassNotFoundException, DataAccessException {
        // Read before the properties file, but its rows go into the cache after the file's
        // entries, so the database mapping wins for a shared key.
        DataObject dataObject = DBHandler.getPersistenceLiteObject().get("FwReportsHandlers", (Criteria) null);

        reportsClassLoaderProperties = new Properties();
        if(new File(REPORTS_CLASSLOADER_PROPS_PATH).exists()) {
            reportsClassLoaderProperties = getReportProperties(REPORTS_CLASSLOADER_PROPS_PATH);
        }

        for (Map.Entry<Object, Object> entry : reportsClassLoaderProperties.entrySet()) {
            String key = (String) entry.getKey();
            String className = (String) entry.getValue();
            // A bad class name in the properties file is logged and skipped, so the other entries
            // still load.
            try {
                handlersCache.put(key, Class.forName(className));
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.SEVERE,"Class not found for key: " + key, e);
            }
        }

        if (!dataObject.isEmpty()) {
            for (Iterator iterator = dataObject.getRows(("FwReportsHandlers")); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();
                String handleClass = (String) row.get("HANDLER_CLASS");
                // Unlike the properties loop, a missing class here throws ClassNotFoundException
                // out of the constructor and no instance is stored.
                handlersCache.put((String) row.get("KEY"), Class.forName(handleClass));
            }
        }

        dataObject = DBHandler.getPersistenceLiteObject().get("FwReportsTypes", (Criteria) null);
        if (!dataObject.isEmpty()) {
            for (Iterator iterator = dataObject.getRows(("FwReportsTypes")); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();
                String handleClass = (String) row.get("HANDLER_CLASS");
                String reportType = (String) row.get("REPORT_TYPE");
                reportTypeHandler.put(reportType,handleClass);
            }
        }

        defaultImplMapping = new JSONObject("{\"OUTER_FRAME_HANDLER\":\"com.calvodex.ads.fw.common.reports.handler.ReportsHandler\",\"INNER_FRAME_HANDLER\":\"com.calvodex.ads.fw.common.reports.handler.ReportsHandler\",}");
    }

    /**
     * On an IOException the error is logged and the returned Properties holds whatever was read
     * before the failure, possibly nothing.
     */
    public static Properties getReportProperties(String filePath) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(filePath)) {
            properties.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while loading reports properties",e);
        }
        return properties;
    }

    /**
     * Looks in the cache first, then the default mapping; returns null when the key is in neither.
     * Default classes are loaded with this class's loader and without running static initialisers.
     */
    Class<?> getHandlerClass(String key) throws ClassNotFoundException, IllegalAccessException {
        Class<?> className = handlersCache.get(key);
        if (className == null) {
            if (this.defaultImplMapping.has(key)) {
                className = Class.forName((String) this.defaultImplMapping.get(key), false, this.getClass().getClassLoader());
            }
        }
        return className;
    }

    /**
     * Builds a new object through the no-argument constructor on every call, so callers never
     * share a handler. A missing default class is logged and yields null, while constructor
     * failures propagate.
     */
    private Object getHandlerInstance(String key) throws InstantiationException, IllegalAccessException {
        try {
            Class<?> cls = this.getHandlerClass(key);
            return cls != null ? cls.newInstance() : null;
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting handler class ",e);
            return null;
        }
    }

    /**
     * Each adapter getter returns null when its key is unmapped, and throws ClassCastException if
     * the configured class does not implement the expected type.
     */
    public ReportsQueryAdapter getOuterFrameQueryAdapter()  throws Exception {
        return (ReportsQueryAdapter) this.getHandlerInstance("OUTER_FRAME_QUERY");
    }

    public ReportsQueryAdapter getOuterFrameDataObjectAdapter()  throws Exception {
        return (ReportsQueryAdapter) this.getHandlerInstance("OUTER_FRAME_DATAOBJECT");
    }

    public ReportsResponseAdapter getOuterFrameDataAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("GET_OUTER_FRAME_DATA");
    }

    public ReportsResponseAdapter getInnerFrameDataAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("GET_INNER_FRAME_DATA");
    }

    public NoDataResponseAdapter getNoDataAdapter()  throws Exception {
        return (NoDataResponseAdapter) this.getHandlerInstance("NO_DATA_RESPONSE_ADAPTER");
    }

    public ReportsResponseAdapter getViewTabDataAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("GET_VIEW_TAB_DATA");
    }

    public ReportsResponseAdapter getTopLeastDataAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("GET_TOP_LEAST_DATA");
    }

    public ReportsResponseAdapter pinToDashboardAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("PIN_TO_DASHBOARD");
    }

    public ReportsResponseAdapter getCriteriaFieldsAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("GET_CRITERIA_FIELDS");
    }

    public ReportsResponseAdapter getFilterFieldsAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("GET_FILTER_FIELDS");
    }

    public ReportsResponseAdapter addRemoveFieldsAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("ADD_REMOVE_FIELDS");
    }

    public ReportsResponseAdapter getFieldsAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("GET_FIELDS");
    }

    public ReportsResponseAdapter getSaveFieldsAdapter()  throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("SAVE_FIELDS");
    }

    public ReportsScheduleAdapter getScheduleReportDataAdapter()  throws Exception {
        return (ReportsScheduleAdapter) this.getHandlerInstance("REPORT_SCHEDULE_DATA");
    }

    public ReportsAdapter getReportsAdapter()  throws Exception {
        return (ReportsAdapter) this.getHandlerInstance("REPORTS_ADAPTER");
    }

    public ReportsConsumerAdapter getReportsConsumerAdapter()  throws Exception {
        return (ReportsConsumerAdapter) this.getHandlerInstance("REPORTS_CONSUMER_ADAPTER");
    }

    /**
     * This key is also read by customReportsQueryAdapter and getCustomReportsAdapter, so one class
     * serves all three return types for callers that use them.
     */
    public ReportsResponseAdapter customReportsResponseAdapter() throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("CUSTOM_REPORTS_ADAPTER");
    }

    public  ReportsQueryAdapter customReportsQueryAdapter() throws Exception {
        return (ReportsQueryAdapter) this.getHandlerInstance("CUSTOM_REPORTS_ADAPTER");
    }

    public ReportsQueryAdapter predefinedReportsFilterQueryAdapter() throws Exception {
        return (ReportsQueryAdapter) this.getHandlerInstance("PREDEFINED_REPORT_FILTER");
    }

    public ReportsResponseAdapter saveUserFieldsResponseAdapter() throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("SAVE_USER_FIELDS");
    }

    /**
     * Shares its key with getReportsViewsAdapter, so the mapped class is cast to
     * ReportsResponseAdapter here and ReportsViewsAdapter there.
     */
    public ReportsResponseAdapter getReportsViewsResponseAdapter() throws Exception {
        return (ReportsResponseAdapter) this.getHandlerInstance("REPORTS_VIEWS_ADAPTER");
    }

    public ReportsViewsAdapter getReportsViewsAdapter() throws Exception {
        return (ReportsViewsAdapter) this.getHandlerInstance("REPORTS_VIEWS_ADAPTER");
    }

    public ReportsFieldInfo getReportsFieldInfoHandlerClass()  throws Exception {
        return (ReportsFieldInfo) this.getHandlerInstance("REPORTS_FIELD_INFO");
    }

    public ReportValueInfo getReportsValueInfoHandlerClass()  throws Exception {
        return (ReportValueInfo) this.getHandlerInstance("REPORTS_VALUE_INFO");
    }

    /**
     * The argument is used as a cache key, not loaded as a class name, so it must match a key from
     * the properties file, the FwReportsHandlers table or the defaults.
     */
    public DataFetchAdapter getDataFetchAdapter(String handlerClassName) throws Exception {
        return (DataFetchAdapter) this.getHandlerInstance(handlerClassName);
    }

    public ReportsHandlerInterface getOuterFrameHandlerAdapter() throws Exception {
        return (ReportsHandlerInterface) this.getHandlerInstance("OUTER_FRAME_HANDLER");
    }

    public ReportsHandlerInterface getInnerFrameHandlerAdapter() throws Exception {
        return (ReportsHandlerInterface) this.getHandlerInstance("INNER_FRAME_HANDLER");
    }

    /**
     * Reads the INNER_FRAME_HANDLER key, the same key as getInnerFrameHandlerAdapter, and casts
     * the result to ReportsFieldInfo.
     */
    public ReportsFieldInfo getreportsfieldsinfo() throws Exception {
        return (ReportsFieldInfo) this.getHandlerInstance("INNER_FRAME_HANDLER");
    }

    /**
     * Returns the class name string as stored, or null for an unknown report type.
     */
    public String getReportTypeHandler(String reportType) throws Exception {
        return reportTypeHandler.get(reportType);
    }

    /**
     * Reloads from the database when the shared cache has no entry or the safelist is empty. If
     * the table has no rows, the safelist stays empty and every call reloads. Example: rows (7, A)
     * and (9, B) give a map of two entries and a safelist {A, B}; report 7 builds an A, report 8
     * returns null.
     */
    public Object getReportDataFetchHandler( Long reportId) throws Exception {
        Map<Long, String> reportVsDataFetchhandler = (Map<Long, String>) CacheHandler.get("REPORT_VS_DATA_FETCH_HANDLER");
        // The safelist check covers a cache entry that survives while the static safelist is
        // empty, which would otherwise let later lookups run against an empty safelist.
        if (reportVsDataFetchhandler == null ||reportsHandlersSafelist.isEmpty()) {
            reportVsDataFetchhandler = new HashMap<>();
            DataObject dataObject = DBHandler.getPersistence().get("FwReportsVsDataFetchHandler", (Criteria) null);
            if (!dataObject.isEmpty()) {
                for (Iterator iterator = dataObject.getRows("FwReportsVsDataFetchHandler"); iterator.hasNext(); ) {
                    Row row = (Row) iterator.next();
                    String handlerClass = (String) row.get("HANDLER_CLASS");
                    reportVsDataFetchhandler.put((Long)row.get("REPORT_ID"), handlerClass);

                    // Every class name read from the table is allowed for instantiation below.
                    reportsHandlersSafelist.add(handlerClass);
                }
            }
            // Replaces the shared cache entry with the newly read map on each reload.
            CacheHandler.put("REPORT_VS_DATA_FETCH_HANDLER",reportVsDataFetchhandler);
        }
        String handlerClass = reportVsDataFetchhandler.get(reportId);
        // The class is resolved through the safelist-checked handler rather than Class.forName,
        // and a new object is created per call.
        return (handlerClass != null) ? new WhitelistedReflectionHandler().forName(handlerClass, reportsHandlersSafelist).newInstance() : null;
    }

    public CustomReportsAdapter getCustomReportsAdapter()  throws Exception {
        return (CustomReportsAdapter) this.getHandlerInstance("CUSTOM_REPORTS_ADAPTER");
    }

    /**
     * The HANDLER_CLASS value read for the view is passed to getHandlerInstance as a key, so it
     * resolves only through handlersCache or the default mapping.
     */
    public Object getViewExportHandler(Long viewId) throws DataAccessException, InstantiationException, IllegalAccessException {
        return getHandlerInstance((String) ViewsUtil.getViewTypeDetails(viewId, "HANDLER_CLASS"));
    }

    /**
     * The report's HANDLER_CLASS value is likewise used as a lookup key, not loaded directly as a
     * class name.
     */
    public Object getReportExportHandler(Long reportId) throws DataAccessException, InstantiationException, IllegalAccessException {
        return getHandlerInstance((String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS"));
    }

    /**
     * Tries the key first; the fallback class is used only when the key yields null and
     * defaultClass is non-empty. defaultClass must not be null, since isEmpty is called on it.
     */
    public Object getHandlerInstanceOrDefault(String key, String defaultClass,String interfaceClass) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        Object instance = getHandlerInstance(key);
        if (instance == null && !defaultClass.isEmpty()) {
            // The fallback class is resolved through the reflection helper with an empty string
            // and the interface name given by the caller, then created with its no-argument
            // constructor.
            instance = new WhitelistedReflectionHandler().forName(defaultClass, "", interfaceClass).newInstance();
        }
        return instance;
    }
}
