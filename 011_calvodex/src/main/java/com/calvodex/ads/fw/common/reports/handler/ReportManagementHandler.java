/*
 * Changes per-user report settings stored through the persistence layer: the enabled flag and the
 * display priority of report categories, report groups and reports. Each public method reads its
 * inputs from a request JSONObject, fetches the matching per-user rows into a DataObject, edits or
 * adds rows in memory and writes them back with one update call. The enable/disable methods then
 * pass the item's name to the optional ReportsAdapter for an audit entry. Category toggling also
 * runs the adapter's pre and post hooks around the work. The methods are static and keep no state
 * of their own.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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

/**
 * <code>ReportManagementHandler</code> class is used to deal with the Report Management related operations.
 */
public class ReportManagementHandler {
    /**
     * This method is responsible for enable or disable reports of a ReportCategory
     *
     * @param reqJSONObject Containing ReportCategoryID and status(true: enable / false: disable)
     * @param userID        Logged in user id
     * @throws Exception DataAccessException, JSONException, or status code 11000 when the last enabled category would be disabled
     */
    public static void enableOrDisableReportCategories(JSONObject reqJSONObject, Long userID) throws Exception {
        // The adapter is looked up once and may be null. When it is present, its pre hook runs
        // before any query, so it sees the request before the database is read.
        ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null) {
            reportsAdapter.preReportsManagement(reqJSONObject, userID);
        }

        // optLong yields 0 when REPORT_CATEGORY_ID is absent. parseBoolean on optString gives
        // false for a missing key or for any text other than "true" in any case, so a request
        // without a status disables.
        Long categoryID = reqJSONObject.optLong("REPORT_CATEGORY_ID");
        boolean status = Boolean.parseBoolean(reqJSONObject.optString("REPORT_CATEGORY_STATUS"));

        // The query pulls visible categories of visible predefined modules together with their
        // per-user rows. The module table is joined only to filter; the category ID and name plus
        // every per-user column are selected.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        query.addJoin(new Join(Table.getTable("FwReportsCategories"), Table.getTable("FwReportsModules"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));
        query.addJoin(new Join(Table.getTable("FwReportsCategories"), Table.getTable("FwReportsCategoriesVsUsers"), new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));

        Criteria crit = new Criteria(Column.getColumn("FwReportsModules", "IS_PREDEFINED"), true, 0);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsModules", "IS_VISIBLE"), true, 0));
        crit = crit.and(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, 0));
        // With a null userID the user filter is dropped and every user's rows are fetched, so both
        // the count check and the update below act on all users' rows for the category.
        if (userID != null) {
            crit = crit.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userID, 0));
        }
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "*"));

        DataObject doo = DBHandler.getPersistenceObject().get(query);

        // At least one category must remain enabled
        Iterator<?> itr = doo.getRows("FwReportsCategoriesVsUsers", new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"), true, 0));
        // The check only asks whether the fetched set holds exactly one enabled row. With two
        // enabled rows, the first next() leaves one more and nothing is thrown. With one, the
        // second hasNext() fails and the request is refused before anything is written. The check
        // does not compare that row with categoryID.
        if (!status && itr.hasNext()) {
            itr.next();
            if (!itr.hasNext()) {
                throw BaseStatusCode.getBaseStatusCode(11000);
            }
        }

        // Every fetched per-user row of the category gets the new flag. If none matches, the loop
        // does nothing and the update below has nothing of this category to write.
        Iterator<?> it = doo.getRows("FwReportsCategoriesVsUsers", new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), categoryID, 0));
        while (it.hasNext()) {
            Row r = (Row) it.next();
            r.set("IS_ENABLED", status);
            doo.updateRow(r);
        }
        DBHandler.getPersistenceObject().update(doo);

        // The category row is used only as a presence test. The name itself comes from
        // ReportsUtil, and an absent category leaves an empty name for the audit entry.
        it = doo.getRows("FwReportsCategories", new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryID, 0));
        String categoryName = "";
        if (it.hasNext()) {
            categoryName = ReportsUtil.getCategoryName(categoryID);
        }
        // The post hook and the audit entry run only after the update call returns, so a failed
        // write skips both.
        if (reportsAdapter != null) {
            reportsAdapter.postReportsManagement(reqJSONObject, userID);
            reportsAdapter.addReportsAuditEntry(status ? ReportsConstants.AuditConstants.ENABLED : ReportsConstants.AuditConstants.DISABLED, categoryName);
        }
    }

    /**
     * This method is responsible for enable or disable of a ReportGroup
     *
     * @param reqJSONObject Containing GroupID and status(true: enable / false: disable)
     * @param userID        Logged in user id
     * @throws Exception
     */
    public static void enableOrDisableReportGroups(JSONObject reqJSONObject, Long userID) throws Exception {
        // A missing GROUP_ID reads as 0, and a missing or non-"true" GROUP_STATUS reads as false,
        // as in the category method.
        Long group_id = reqJSONObject.optLong("GROUP_ID");
        boolean status = Boolean.parseBoolean(reqJSONObject.optString("GROUP_STATUS"));
        // The query is keyed by group and user only. Unlike category toggling, it does not check
        // visibility or keep any group enabled.
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroupsVsUsers"));

        Criteria crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), group_id, 0);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userID, 0));
        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "*"));
        query.setCriteria(crit);

        DataObject doo = DBHandler.getPersistenceObject().get(query);

        // Only the first fetched row is changed. When the user has no row yet, a new one is added
        // carrying the user, the group and the flag, so the first toggle creates the user's
        // setting.
        Iterator<?> it = doo.getRows("FwReportsGroupsVsUsers");
        if (it.hasNext()) {
            Row r = (Row) it.next();
            r.set("IS_ENABLED", status);
            doo.updateRow(r);
        } else {
            Row r = new Row("FwReportsGroupsVsUsers");
            r.set("IS_ENABLED", status);
            r.set("USER_ID", userID);
            r.set("GROUP_ID", group_id);
            doo.addRow(r);
        }
        DBHandler.getPersistenceObject().update(doo);

        // Here the adapter is fetched after the write, so no pre or post hook runs. The name
        // lookup happens only when an adapter exists.
        ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null) {
            String groupName = ReportsUtil.getReportGroupName(group_id);
            reportsAdapter.addReportsAuditEntry(status ? ReportsConstants.AuditConstants.ENABLED : ReportsConstants.AuditConstants.DISABLED, groupName);
        }
    }

    /**
     * This method is responsible for enable or disable of a Report
     *
     * @param reqJsonObject Containing ReportID and status(true: enable / false: disable)
     * @param userID        Logged in user id
     * @throws Exception
     */

    public static void enableOrDisableReports(JSONObject reqJsonObject, Long userID) throws Exception {
        // Report toggling follows the same path as group toggling, with REPORT_ID and
        // REPORT_STATUS read the same way and FwReportsVsUsers as the per-user table.
        Long report_id = reqJsonObject.optLong("REPORT_ID");
        boolean status = Boolean.parseBoolean(reqJsonObject.optString("REPORT_STATUS"));
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));

        Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), report_id, 0);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userID, 0));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "*"));

        DataObject doo = DBHandler.getPersistenceObject().get(query);

        // An existing row is updated in place; otherwise a new row for this user and report is
        // added with the requested flag.
        Iterator<?> it = doo.getRows("FwReportsVsUsers");
        if (it.hasNext()) {
            Row r = (Row) it.next();
            r.set("IS_ENABLED", status);
            doo.updateRow(r);
        } else {
            Row r = new Row("FwReportsVsUsers");
            r.set("IS_ENABLED", status);
            r.set("USER_ID", userID);
            r.set("REPORT_ID", report_id);
            doo.addRow(r);
        }
        DBHandler.getPersistenceObject().update(doo);

        // The audit entry uses the name from ReportsUtil and is written only after the update has
        // returned.
        ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null) {
            String reportName = ReportsUtil.getReportName(report_id);
            reportsAdapter.addReportsAuditEntry(status ? ReportsConstants.AuditConstants.ENABLED : ReportsConstants.AuditConstants.DISABLED, reportName);
        }
    }

    /**
     * This method is responsible for reorder of Report Categories
     *
     * @param reqJsonObject JSONObject
     * @param userID        User who calls this API
     * @throws JSONException,DataAccessException
     */
    public static void reorderReportsCategory(JSONObject reqJsonObject, Long userID) throws JSONException, DataAccessException {
        // getJSONArray throws JSONException when DATA is missing, and getLong throws for an entry
        // that cannot be read as a number, both before any query runs.
        JSONArray viewJSON = reqJsonObject.getJSONArray("DATA");
        // viewList holds the IDs only to limit the query to this user's rows for the listed
        // categories; the loop below reads the IDs again from the JSON array.
        Long[] viewList = new Long[viewJSON.length()];
        for (int i = 0; i < viewJSON.length(); i++) {
            viewList[i] = viewJSON.getLong(i);
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategoriesVsUsers"));
        Criteria crit = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), viewList, 8);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userID, 0));

        query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "*"));
        query.setCriteria(crit);
        DataObject doo = DBHandler.getPersistenceObject().get(query);

        Row r;
        // Priority follows the array position starting at 1: DATA [7, 3] gives category 7 priority
        // 1 and category 3 priority 2. An ID with no per-user row yet gets a new row that is also
        // enabled, so reordering can create settings.
        for (int i = 0; i < viewJSON.length(); i++) {
            Long categoryID = viewJSON.getLong(i);
            r = doo.getRow("FwReportsCategoriesVsUsers", new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), categoryID, 0));
            if (r == null) {
                r = new Row("FwReportsCategoriesVsUsers");
                r.set("IS_ENABLED", Boolean.TRUE);
                r.set("USER_ID", userID);
                r.set("CATEGORY_ID", categoryID);
                r.set("PRIORITY", i + 1);
                doo.addRow(r);
            } else {
                r.set("PRIORITY", i + 1);
                doo.updateRow(r);
            }
        }
        // All added and changed rows are written in one update after the loop. Categories left out
        // of DATA are not fetched and keep their stored priority.
        DBHandler.getPersistenceObject().update(doo);
    }

    /**
     * This method is responsible for reorder of Report Group
     *
     * @param reqJsonObject JSONObject
     * @param userID        User who calls this API
     * @throws JSONException,DataAccessException
     */

    public static void reorderReportGroups(JSONObject reqJsonObject, Long userID) throws JSONException, DataAccessException {
        // Groups are reordered the same way as categories, against FwReportsGroupsVsUsers and
        // keyed by GROUP_ID.
        JSONArray viewJSON = reqJsonObject.getJSONArray("DATA");
        Long[] viewList = new Long[viewJSON.length()];
        for (int i = 0; i < viewJSON.length(); i++) {
            viewList[i] = viewJSON.getLong(i);
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroupsVsUsers"));
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), viewList, 8);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userID, 0));

        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "*"));
        query.setCriteria(crit);
        DataObject doo = DBHandler.getPersistenceObject().get(query);

        Row r;
        // For example, DATA [12, 5, 9] sets priorities 1, 2 and 3. A group without a row for this
        // user gets a new enabled row with that priority.
        for (int i = 0; i < viewJSON.length(); i++) {
            Long groupID = viewJSON.getLong(i);
            r = doo.getRow("FwReportsGroupsVsUsers", new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), groupID, 0));
            if (r == null) {
                r = new Row("FwReportsGroupsVsUsers");
                r.set("IS_ENABLED", Boolean.TRUE);
                r.set("USER_ID", userID);
                r.set("GROUP_ID", groupID);
                r.set("PRIORITY", i + 1);
                doo.addRow(r);
            } else {
                r.set("PRIORITY", i + 1);
                doo.updateRow(r);
            }
        }
        // One update writes the new and changed group rows together; unlisted groups are
        // untouched.
        DBHandler.getPersistenceObject().update(doo);
    }

    /**
     * This method is responsible for reorder of report
     *
     * @param reqJsonObject JSONObject
     * @param userID        User who calls this API
     * @throws JSONException,DataAccessException
     */
    public static void reorderReports(JSONObject reqJsonObject, Long userID) throws JSONException, DataAccessException {
        // Reports are reordered like categories and groups, against FwReportsVsUsers and keyed by
        // REPORT_ID. A missing DATA array throws JSONException.
        JSONArray viewJSON = reqJsonObject.getJSONArray("DATA");
        Long[] viewList = new Long[viewJSON.length()];
        for (int i = 0; i < viewJSON.length(); i++) {
            viewList[i] = viewJSON.getLong(i);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));

        Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), viewList, 8);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userID, 0));
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "*"));

        DataObject doo = DBHandler.getPersistenceObject().get(query);

        Row r;
        // Each ID's priority is its index plus one. A report with no row for this user gets a new
        // enabled row.
        for (int i = 0; i < viewJSON.length(); i++) {
            Long reportID = viewJSON.getLong(i);
            r = doo.getRow("FwReportsVsUsers", new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportID, 0));
            if (r == null) {
                r = new Row("FwReportsVsUsers");
                r.set("IS_ENABLED", Boolean.TRUE);
                r.set("USER_ID", userID);
                r.set("REPORT_ID", reportID);
                r.set("PRIORITY", i + 1);
                doo.addRow(r);
            } else {
                r.set("PRIORITY", i + 1);
                doo.updateRow(r);
            }
        }
        // Reports not listed in DATA are not fetched and keep their stored priority.
        DBHandler.getPersistenceObject().update(doo);
    }
}
