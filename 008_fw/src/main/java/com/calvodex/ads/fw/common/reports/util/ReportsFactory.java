/*
 * Holds one lazily created factory that loads reports handler configuration from three persistence
 * tables. It maps FwReportsHandlers keys to loaded classes and collects every HANDLER_CLASS name
 * from those tables into a shared safelist. getHandlerInstance turns a key into a new object by
 * loading the cached class's name against that safelist. Each named getter wraps a fixed key and
 * casts the result. A separate safelist of promotion adapter names is filled from
 * FwPromotionDetails the first time it is asked for.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsScheduleAdapter;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportsFactory {
    /**
     * Assigned only after the constructor finishes. If construction throws, it stays null and the
     * next getInstance call tries the database reads again.
     */
    private static ReportsFactory instance;

    /**
     * Filled only in the constructor, from FwReportsHandlers rows, mapping each KEY to its loaded
     * Class.
     */
    private final HashMap<String, Class<?>> handlersCache = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(ReportsFactory.class.getName());

    /**
     * Static and shared with DataFetchUtil, which checks class names against it before loading
     * them.
     */
    private static final HashSet<String> REPORTS_HANDLERS_SAFELIST = new HashSet<>();
    private static final HashSet<String> REPORTS_PROMOTION_HANDLERS_SAFELIST = new HashSet<>();

    public static ReportsFactory getInstance() throws DataAccessException, ClassNotFoundException {
        if (instance == null) {
            instance = new ReportsFactory();
        }
        return instance;
    }

    /**
     * Class.forName runs for every FwReportsHandlers row, so a row naming a class that cannot be
     * loaded makes construction fail with ClassNotFoundException.
     */
    private ReportsFactory() throws ClassNotFoundException, DataAccessException {
        DataObject dataObject = DBHandler.getPersistenceLiteObject().get("FwReportsHandlers", (Criteria) null);
        if (!dataObject.isEmpty()) {
            Iterator<?> it =  dataObject.getRows("FwReportsHandlers");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String handleClass = (String)row.get("HANDLER_CLASS");
                handlersCache.put((String) row.get("KEY"), Class.forName(handleClass));
                REPORTS_HANDLERS_SAFELIST.add(handleClass);
            }
        }

        // View type and report type handlers are only whitelisted, not cached by key. They can
        // therefore be loaded by name, as DataFetchUtil does, but not fetched through
        // getHandlerInstance.
        dataObject = DBHandler.getPersistenceLiteObject().get("FwReportsViewsTypes", (Criteria) null);
        if (!dataObject.isEmpty()) {
            Iterator<?> it =  dataObject.getRows("FwReportsViewsTypes");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String handleClass = (String)row.get("HANDLER_CLASS");
                REPORTS_HANDLERS_SAFELIST.add(handleClass);
            }
        }

        dataObject = DBHandler.getPersistenceLiteObject().get("FwReportsTypes", (Criteria) null);
        if (!dataObject.isEmpty()) {
            Iterator<?> it =  dataObject.getRows("FwReportsTypes");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String handleClass = (String)row.get("HANDLER_CLASS");
                REPORTS_HANDLERS_SAFELIST.add(handleClass);
            }
        }

    }

    public Class<?> getHandlerClass(String key) {
        return handlersCache.get(key);
    }

    /**
     * Returns null for an unknown key. It also returns null when loading the class throws
     * ClassNotFoundException, which is logged at INFO. Every call creates a new object.
     */
    public Object getHandlerInstance(String key) throws InstantiationException, IllegalAccessException {

        Class<?> cls = getHandlerClass(key);

        try {
            return cls != null ? new WhitelistedReflectionHandler().forName(cls.getCanonicalName(), REPORTS_HANDLERS_SAFELIST).newInstance() : null;
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.INFO, "Exception while getting handler class ", e);
            return null;
        }

    }

    /**
     * Each named getter returns a new instance, or null when its key is not configured. A class of
     * some other type under the key makes the cast throw ClassCastException.
     */
    public ReportsQueryAdapter getOuterFrameQueryAdapter() throws Exception {
        return (ReportsQueryAdapter) getHandlerInstance("OUTER_FRAME_QUERY");
    }

    public ReportsQueryAdapter getOuterFrameDataObjectAdapter() throws Exception {
        return (ReportsQueryAdapter) getHandlerInstance("OUTER_FRAME_DATAOBJECT");
    }

    public ReportsResponseAdapter getOuterFrameDataAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("GET_OUTER_FRAME_DATA");
    }

    public ReportsResponseAdapter getInnerFrameDataAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("GET_INNER_FRAME_DATA");
    }

    public ReportsResponseAdapter getViewTabDataAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("GET_VIEW_TAB_DATA");
    }

    public ReportsResponseAdapter getTopLeastDataAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("GET_TOP_LEAST_DATA");
    }

    public ReportsResponseAdapter pinToDashboardAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("PIN_TO_DASHBOARD");
    }

    public ReportsResponseAdapter getCriteriaFieldsAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("GET_CRITERIA_FIELDS");
    }

    public ReportsResponseAdapter getFilterFieldsAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("GET_FILTER_FIELDS");
    }

    public ReportsResponseAdapter addRemoveFieldsAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("ADD_REMOVE_FIELDS");
    }

    public ReportsResponseAdapter getFieldsAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("GET_FIELDS");
    }

    public ReportsResponseAdapter getSaveFieldsAdapter() throws Exception {
        return (ReportsResponseAdapter) getHandlerInstance("SAVE_FIELDS");
    }

    public ReportsScheduleAdapter getScheduleReportDataAdapter() throws Exception {
        return (ReportsScheduleAdapter) getHandlerInstance("REPORT_SCHEDULE_DATA");
    }

    public ReportsAdapter getReportsAdapter() throws Exception {
        return (ReportsAdapter) getHandlerInstance("REPORTS_ADAPTER");
    }

    /**
     * Hands out the static set itself, so callers see, and could change, the same set the factory
     * checks against.
     */
    public HashSet<String> getReportsHandlersSafeList() {
        return REPORTS_HANDLERS_SAFELIST;
    }

    public HashSet<String> getReportsPromotionHandlersSafeList() throws DataAccessException {
        // Loading is repeated while the set is empty, so an FwPromotionDetails table without rows
        // is queried again on every call.
        if(REPORTS_PROMOTION_HANDLERS_SAFELIST.isEmpty()){
            DataObject promotionDo = DBHandler.getPersistenceLiteObject().get("FwPromotionDetails", (Criteria) null);
            if(promotionDo != null) {
                Iterator<?> it = promotionDo.getRows("FwPromotionDetails");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    // Each row adds its PROMOTION_ADAPTER value. Repeated names collapse because
                    // the field is a set.
                    REPORTS_PROMOTION_HANDLERS_SAFELIST.add((String)row.get("PROMOTION_ADAPTER"));
                }
            }
        }
        return REPORTS_PROMOTION_HANDLERS_SAFELIST;
    }
}
