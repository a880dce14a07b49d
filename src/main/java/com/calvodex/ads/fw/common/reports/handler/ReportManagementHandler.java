/*
 * Stores each user's own enabled flags and ordering for report categories, report groups and
 * reports in FwReportsCategoriesVsUsers, FwReportsGroupsVsUsers and FwReportsVsUsers. Each static
 * method loads the user's rows for the ids in the request, changes or adds rows in that
 * DataObject, and writes it back with one update call. The enable/disable methods then record an
 * ENABLED or DISABLED audit entry through the ReportsAdapter from ReportsFactory when one exists.
 * The reorder methods set PRIORITY from list position and create any missing per-user row as
 * enabled.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.ReportsConstants;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportManagementHandler {

    /**
     * REPORT_CATEGORY_ID falls back to 0 through optLong when absent. The status is true only for
     * the text true in any letter case, so a missing or different value means disable.
     */
    public static void enableOrDisableReportCategories(JSONObject reqJSONObject, Long userID) throws Exception {
        Long categoryID = reqJSONObject.optLong("REPORT_CATEGORY_ID");
        boolean status = Boolean.parseBoolean(reqJSONObject.optString("REPORT_CATEGORY_STATUS"));
        // The category's module limits the rows loaded below to visible categories of that module
        // that have a row for this user.
        Long moduleID = ReportsUtil.getModuleIDforCatgoryID(categoryID);
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        Join mJoin = new Join(Table.getTable("FwReportsCategories"), Table.getTable("FwReportsModules"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
        query.addJoin(mJoin);
        Join o_join = new Join(Table.getTable("FwReportsCategories"), Table.getTable("FwReportsCategoriesVsUsers"), new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1);
        query.addJoin(o_join);
        Criteria moduleCri = new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
        moduleCri = moduleCri.and(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, QueryConstants.EQUAL));
        moduleCri = moduleCri.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userID, QueryConstants.EQUAL));
        query.setCriteria(moduleCri);
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
        // Only the category id and name are selected from FwReportsCategories, while every column
        // of the user rows is selected, since those rows are the ones changed and written back.
        query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "*"));
        DataObject doo = DBHandler.getPersistenceObject().get(query);

        // Iterates over the user's enabled category rows among those loaded; it is used only when
        // disabling.
        Iterator itr = doo.getRows("FwReportsCategoriesVsUsers", new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"), true, QueryConstants.EQUAL));
        if (!status) {
            // The only enabled category cannot be disabled
            int count = 0;
            // Trace: one enabled row gives count 1 with no next row, so 11000 is thrown. Two or
            // more reach count 2 and break. With none, the loop is skipped. The check applies
            // whichever category the single enabled row belongs to.
            while (itr != null && itr.hasNext()) {
                itr.next();
                count++;
                if (count > 1) {
                    break;
                }
                if(!itr.hasNext()){
                    throw  com.calvodex.ads.fw.common.response.BaseStatusCode.getBaseStatusCode(11000);
                }
            }


        }
        // Only an existing user row is changed; if the user has no row for this category among the
        // loaded ones, nothing is added here.
        Iterator it = doo.getRows("FwReportsCategoriesVsUsers", new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), categoryID, QueryConstants.EQUAL));
        if (it.hasNext()) {
            Row r = (Row) it.next();
            r.set("IS_ENABLED", status);
            doo.updateRow(r);
        }
        // The flag is persisted before the audit step, so a failure in the name lookup or in
        // auditing comes after the write.
        DBHandler.getPersistenceObject().update(doo);
        // The name is fetched only when the category is among the loaded rows; otherwise the audit
        // entry gets an empty name.
        it = doo.getRows("FwReportsCategories", new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryID, QueryConstants.EQUAL));
        String categoryName = "";
        if (it.hasNext()) {
            categoryName = ReportsUtil.getCategoryName(categoryID);
        }
        // Auditing is skipped when the factory supplies no ReportsAdapter.
        ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null) {
            reportsAdapter.addReportsAuditEntry(status ? ReportsConstants.AuditConstants.ENABLED : ReportsConstants.AuditConstants.DISABLED, categoryName);
        }
    }

    /**
     * Unlike categories, groups have no last-enabled guard. A missing user row is created with
     * IS_ENABLED, USER_ID and GROUP_ID only, leaving PRIORITY unset.
     */
    public static void enableOrDisableReportGroups(JSONObject reqJSONObject, Long userID) throws Exception {
        // A missing GROUP_ID becomes 0, and a missing or non-true GROUP_STATUS means disable.
        Long group_id = reqJSONObject.optLong("GROUP_ID");
        boolean status = Boolean.parseBoolean(reqJSONObject.optString("GROUP_STATUS"));
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroupsVsUsers"));
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), group_id, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userID, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "*"));
        query.setCriteria(crit);
        DataObject doo = DBHandler.getPersistenceObject().get(query);
        // At most one row is expected per group and user, and only the first one returned is
        // changed.
        Iterator<Row> it = doo.getRows("FwReportsGroupsVsUsers");
        if (it.hasNext()) {
            Row r = it.next();
            r.set("IS_ENABLED", status);
            doo.updateRow(r);
        } else {
            Row r = new Row("FwReportsGroupsVsUsers");
            r.set("IS_ENABLED", status);
            r.set("USER_ID", userID);
            r.set("GROUP_ID", group_id);
            doo.addRow(r);
        }
        // One update call writes either the changed row or the new one.
        DBHandler.getPersistenceObject().update(doo);
        ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null) {
            // The group name is looked up only when there is an adapter to audit to.
            String groupName = ReportsUtil.getReportGroupName(group_id);
            reportsAdapter.addReportsAuditEntry(status ? ReportsConstants.AuditConstants.ENABLED : ReportsConstants.AuditConstants.DISABLED, groupName);
        }
    }

    /**
     * Follows the same flow as enableOrDisableReportGroups on FwReportsVsUsers, keyed by REPORT_ID
     * and REPORT_STATUS; an absent REPORT_ID becomes 0.
     */
    public static void enableOrDisableReports(JSONObject reqJsonObject, Long userID) throws Exception {
        Long report_id = reqJsonObject.optLong("REPORT_ID");
        boolean status = Boolean.parseBoolean(reqJsonObject.optString("REPORT_STATUS"));

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));
        Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), report_id, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userID, QueryConstants.EQUAL));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "*"));
        DataObject doo = DBHandler.getPersistenceObject().get(query);
        Iterator<Row> it = doo.getRows("FwReportsVsUsers");
        if (it.hasNext()) {
            Row r = it.next();
            r.set("IS_ENABLED", status);
            doo.updateRow(r);
        } else {
            // A report with no row for this user gets one holding only the flag and the two ids.
            Row r = new Row("FwReportsVsUsers");
            r.set("IS_ENABLED", status);
            r.set("USER_ID", userID);
            r.set("REPORT_ID", report_id);
            doo.addRow(r);
        }
        DBHandler.getPersistenceObject().update(doo);
        ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null) {
            // The report name is looked up only when an adapter exists to receive the audit entry.
            String reportName = ReportsUtil.getReportName(report_id);
            reportsAdapter.addReportsAuditEntry(status ? ReportsConstants.AuditConstants.ENABLED : ReportsConstants.AuditConstants.DISABLED, reportName);
        }
    }


    /**
     * DATA lists category ids in the wanted order, and each gets PRIORITY equal to its 1-based
     * position. Categories left out keep their stored priority.
     */
    public static void reorderReportsCategory(JSONObject reqJsonObject, Long userID) throws JSONException, DataAccessException {
        JSONArray viewJSON = reqJsonObject.getJSONArray("DATA");
        Long[] viewList = new Long[viewJSON.length()];
        // Ids are copied into a Long array for the IN criteria; a non-numeric entry makes getLong
        // throw JSONException before any query runs.
        for (int i = 0; i < viewJSON.length(); i++) {
            viewList[i] = viewJSON.getLong(i);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategoriesVsUsers"));
        // Only this user's rows are loaded, so other users' orderings are never touched.
        Criteria crit = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), viewList, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userID, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "*"));
        query.setCriteria(crit);
        DataObject doo = DBHandler.getPersistenceObject().get(query);
        // Example: DATA [30, 10, 20] gives 30 priority 1, 10 priority 2 and 20 priority 3. If the
        // user has no row for 10, one is created as enabled with priority 2.
        for (int i = 0; i < viewJSON.length(); i++) {
            Long categoryID = viewJSON.getLong(i);
            Row r = doo.getRow("FwReportsCategoriesVsUsers", new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), categoryID, QueryConstants.EQUAL));
            if (r == null) {
                r = new Row("FwReportsCategoriesVsUsers");
                r.set("IS_ENABLED", true);
                r.set("USER_ID", userID);
                r.set("CATEGORY_ID", categoryID);
                r.set("PRIORITY", i + 1);
                doo.addRow(r);
            } else {
                r.set("PRIORITY", i + 1);
                doo.updateRow(r);
            }
        }
        // New and updated rows are written together in one update call.
        DBHandler.getPersistenceObject().update(doo);
    }

    /**
     * Same as reorderReportsCategory, applied to group ids in FwReportsGroupsVsUsers: position
     * gives PRIORITY, and a group without a user row gets a new enabled row.
     */
    public static void reorderReportGroups(JSONObject reqJsonObject, Long userID) throws JSONException, DataAccessException {
        JSONArray viewJSON = reqJsonObject.getJSONArray("DATA");
        Long[] viewList = new Long[viewJSON.length()];
        for (int i = 0; i < viewJSON.length(); i++) {
            viewList[i] = viewJSON.getLong(i);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroupsVsUsers"));
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), viewList, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userID, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "*"));
        query.setCriteria(crit);
        DataObject doo = DBHandler.getPersistenceObject().get(query);

        // Uses the 1-based position in DATA, not the order in which rows came back from the query,
        // so the request alone decides the order.
        for (int i = 0; i < viewJSON.length(); i++) {
            Long groupID = viewJSON.getLong(i);
            Row r = doo.getRow("FwReportsGroupsVsUsers", new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), groupID, QueryConstants.EQUAL));
            if (r == null) {
                r = new Row("FwReportsGroupsVsUsers");
                r.set("IS_ENABLED", true);
                r.set("USER_ID", userID);
                r.set("GROUP_ID", groupID);
                r.set("PRIORITY", i + 1);
                doo.addRow(r);
            } else {
                r.set("PRIORITY", i + 1);
                doo.updateRow(r);
            }
        }

        DBHandler.getPersistenceObject().update(doo);
    }

    /**
     * Same as reorderReportsCategory, applied to report ids in FwReportsVsUsers; reports not in
     * DATA keep their old PRIORITY.
     */
    public static void reorderReports(JSONObject reqJsonObject,Long userID) throws JSONException, DataAccessException{
        JSONArray viewJSON = reqJsonObject.getJSONArray("DATA");
        Long[] viewList = new Long[viewJSON.length()];
        for (int i = 0; i < viewJSON.length(); i++) {
            viewList[i] = viewJSON.getLong(i);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));
        Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), viewList, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userID, QueryConstants.EQUAL));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "*"));
        DataObject doo = DBHandler.getPersistenceObject().get(query);
        for (int i = 0; i < viewJSON.length(); i++) {
            Long reportID = viewJSON.getLong(i);
            Row r = doo.getRow("FwReportsVsUsers", new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportID, QueryConstants.EQUAL));
            // A report with no row for this user is added as enabled, so listing a report here
            // also creates its per-user row.
            if(r == null){
                r = new Row("FwReportsVsUsers");
                r.set("IS_ENABLED", true);
                r.set("USER_ID", userID);
                r.set("REPORT_ID", reportID);
                r.set("PRIORITY", i+1);
                doo.addRow(r);
            }
            else {
                r.set("PRIORITY", i + 1);
                doo.updateRow(r);
            }
        }
        DBHandler.getPersistenceObject().update(doo);
    }
}
