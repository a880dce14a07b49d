/*
 * Manages a report's view tabs, each a row of FwReportsViews, through static methods that read a
 * request JSON and write through DBHandler's persistence object. Adding, deleting and reordering
 * maintain PRIORITY as a 1-based tab order. Adding is capped by the VIEW_TAB_LIMIT property
 * counted over enabled tabs. Renaming and deleting are refused for predefined tabs. Enabling is
 * refused once more than four tabs are enabled, and disabling is refused when only one is enabled.
 * getViewFields hands the request to a response adapter chosen through ReportsFactory.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state: every method is static and does its own reads and writes, so calls share nothing
 * but the database rows.
 */
public class ReportsViewsHandler {

    /**
     * Reads REPORT_ID, NAME and FIELDS first; if any is missing, the JSON getters throw
     * JSONException before the database is touched.
     */
    public static void addViewTab(JSONObject requestJSON) throws JSONException, BaseStatusCode, DataAccessException {
        long reportId = requestJSON.getLong("REPORT_ID");
        String name = requestJSON.getString("NAME");
        JSONArray fields = requestJSON.getJSONArray("FIELDS");
        // The property value is turned to a string and parsed, so it must print as a whole number
        // or a NumberFormatException escapes; 5 is passed along with the key.
        long limit = Long.parseLong(ReportsUtil.getPropertyValue("VIEW_TAB_LIMIT", 5).toString());

        // Only enabled tabs of this report are loaded, so both the limit check and the
        // duplicate-name check below see enabled tabs only.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), true, QueryConstants.EQUAL)));

        DataObject doo = DBHandler.getPersistenceObject().get(query);

        // This criteria is not run as a query; it filters the rows already held in doo, matching
        // this report and the exact view name.
        Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit =  crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), name, QueryConstants.EQUAL));

        long viewTabCount = doo.size("FwReportsViews");
        // Example: with a limit of 5 and five enabled tabs, 5 <= 5 and status 11062 is thrown;
        // with four enabled tabs the check passes.
        if(limit <= viewTabCount){
            throw BaseStatusCode.getBaseStatusCode(11062);
        }
        else if(doo.getRows("FwReportsViews", crit).hasNext()) {
            throw BaseStatusCode.getBaseStatusCode(2000);
        }

        DataObject dobj = new WritableDataObject();
        Row viewRow = new Row("FwReportsViews");
        viewRow.set("REPORT_ID", reportId);
        viewRow.set("VIEW_NAME",name);
        viewRow.set("DISPLAY_NAME",name);
        viewRow.set("VIEW_TYPE_ID",ViewsUtil.getViewTypeId("SUMMARY"));
        // The new tab goes after the enabled tabs: three enabled tabs give PRIORITY 4.
        viewRow.set("PRIORITY", (viewTabCount+ 1));
        viewRow.set("IS_PREDEFINED", false);
        dobj.addRow(viewRow);
        // dobj and the unsaved row's VIEW_ID value go to ViewsUtil.addViewsRows before the single
        // add call, so the tab row and any rows that call places in dobj are stored together.
        ViewsUtil.addViewsRows(dobj, viewRow.get("VIEW_ID"), fields);
        DBHandler.getPersistenceObject().add(dobj);
    }

    /**
     * Renames tab VIEW_TAB_ID, setting both VIEW_NAME and DISPLAY_NAME to NAME, and passes FIELDS
     * on to ViewsUtil.updateViewsRows.
     */
    public static void updateViewTab(JSONObject requestJSON) throws JSONException, DataAccessException, BaseStatusCode {
        long viewTabId = requestJSON.getLong("VIEW_TAB_ID");
        String name = requestJSON.getString("NAME");
        JSONArray fields = requestJSON.getJSONArray("FIELDS");
        String[] viewTabIdKey = {"VIEW_ID"};

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The tab's FwReportsViewsRows are loaded into the same DataObject, so they are in dobj
        // when it reaches updateViewsRows and are covered by the one update call.
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", viewTabIdKey, viewTabIdKey, 1));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));

        DataObject dobj = DBHandler.getPersistenceObject().get(query);

        // Predefined tabs cannot be changed: status 7426 is thrown before any row is modified.
        if((Boolean) dobj.getFirstValue("FwReportsViews", "IS_PREDEFINED")){
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        Row row = dobj.getFirstRow("FwReportsViews");
        row.set("VIEW_NAME",name);
        row.set("DISPLAY_NAME",name);
        dobj.updateRow(row);
        ViewsUtil.updateViewsRows( dobj, viewTabId, fields);
        DBHandler.getPersistenceObject().update(dobj);
    }

    /**
     * REPORT_ID comes from the request, not from the deleted row, and only selects which tabs are
     * renumbered afterwards.
     */
    public static void deleteViewTab(JSONObject requestJSON) throws JSONException,DataAccessException, BaseStatusCode {
        long viewTabId = requestJSON.getLong("VIEW_TAB_ID");
        Long reportId = requestJSON.getLong("REPORT_ID");
        // Predefined tabs are refused with 7426, the same status updateViewTab uses.
        if(ViewsUtil.isPredefined(viewTabId)){
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        Criteria cri = new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL);
        // Deleting by criteria removes the tab row at once; the renumbering below is a separate
        // update.
        DBHandler.getPersistenceObject().delete(cri);

        // The report's remaining tabs, enabled or not, are loaded joined to FwReports on REPORT_ID
        // and sorted on PRIORITY.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        Join joinReports = new Join("FwReportsViews","FwReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 2);
        query.addJoin(joinReports);
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews","PRIORITY"),true));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews","REPORT_ID"),reportId,QueryConstants.EQUAL));

        DataObject reorderDO = DBHandler.getPersistenceLiteObject().get(query);

        // Renumbers in loaded order starting at 1 to close the gap: priorities 1, 2, 4 left after
        // deleting the tab at 3 become 1, 2, 3. With no tabs left, nothing is written.
        if(!reorderDO.isEmpty()) {
            Iterator it = reorderDO.getRows("FwReportsViews");
            int priority = 1;
            while (it.hasNext()) {
                Row r = (Row) it.next();
                r.set("PRIORITY", priority);
                priority++;
                reorderDO.updateRow(r);
            }
            DBHandler.getPersistenceObject().update(reorderDO);
        }

    }

    /**
     * The enabled count includes this tab when it is already enabled, and the limit here is the
     * fixed 4, not the VIEW_TAB_LIMIT property read by addViewTab.
     */
    public static void enableDisableViewTab(JSONObject requestJSON) throws DataAccessException, JSONException, BaseStatusCode {

        long viewTabId = requestJSON.getLong("VIEW_TAB_ID");
        boolean isEnable = requestJSON.getBoolean("IS_ENABLE");

        DataObject dataObject = DBHandler.getPersistenceLiteObject().get("FwReportsViews",
                new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
        // The report is taken from the tab's stored row, so the count below covers the tab's own
        // report.
        Long reportID =  (Long) dataObject.getRow("FwReportsViews").get("REPORT_ID");
        Long count = DBUtilHandler.getTotalCount("FwReportsViews",
                new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportID, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), true, QueryConstants.EQUAL)));
        // Enabling with five enabled tabs gives 11062, while with four it goes through. Disabling
        // while only one tab is enabled gives 11064, so this path never leaves a report with zero
        // enabled tabs.
        if (isEnable && count > 4) {
            throw BaseStatusCode.getBaseStatusCode(11062);
        } else if (!isEnable && count == 1) {
            throw BaseStatusCode.getBaseStatusCode(11064);
        } else {
            // The flag is written with a direct UpdateQuery on VIEW_ID; PRIORITY is left
            // unchanged.
            UpdateQuery query = new UpdateQueryImpl("FwReportsViews");
            query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, QueryConstants.EQUAL));
            query.setUpdateColumn("IS_ENABLED", isEnable);
            DBHandler.getPersistenceObject().update(query);
        }

    }

    /**
     * Position in VIEW_TAB_IDS becomes PRIORITY: [12, 7] gives tab 12 priority 1 and tab 7
     * priority 2. Only the listed tabs change, and the ids are not checked against a single
     * report.
     */
    public static void reOrderViewTabs(JSONObject requestJSON) throws JSONException, DataAccessException {

        JSONArray viewTabs = requestJSON.getJSONArray("VIEW_TAB_IDS");
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsViews","VIEW_ID"), JSONUtil.toLongArray(viewTabs), QueryConstants.IN));

        DataObject dObj = DBHandler.getPersistenceObject().get(query);

        for (int i = 0; i < viewTabs.length(); i++) {
            // Each id is matched within the rows loaded above; if an id appears twice, its later
            // position is the priority that is kept.
            Row row = dObj.getRow("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews","VIEW_ID"), viewTabs.get(i), QueryConstants.EQUAL));
            row.set("PRIORITY", i + 1);
            dObj.updateRow(row);
        }
        DBHandler.getPersistenceObject().update(dObj);

    }

    /**
     * If no handler class is registered under GET_VIEW_FIELDS, the response is an empty JSON
     * object.
     */
    public static void getViewFields(JSONObject reqJSONObject, ClientRequestHandler requestHandler, ResponseBuilder responseBuilder) throws Exception {
        JSONObject result = new JSONObject();
        ReportsFactory reportsFactory = ReportsFactory.getInstance();
        Class<?> cls = reportsFactory.getHandlerClass("GET_VIEW_FIELDS");
        if (cls != null) {
            // USER_ID is put into the caller's own request object, so the adapter sees it and the
            // caller's JSON is changed as well.
            reqJSONObject.put("USER_ID",requestHandler.getUserID());
            // The class is resolved again by canonical name through WhitelistedReflectionHandler,
            // checked against the list from getReportsHandlersSafeList, and a fresh instance is
            // created on every call.
            ReportsResponseAdapter responseAdapter = (ReportsResponseAdapter) (new WhitelistedReflectionHandler().forName(cls.getCanonicalName(), reportsFactory.getReportsHandlersSafeList()).newInstance());
            // The adapter receives the request and the empty result, and the object it returns
            // becomes the response.
            result = responseAdapter.getModifiedResponse(reqJSONObject, result);
        }

        responseBuilder.setResponse(result);
    }


}
