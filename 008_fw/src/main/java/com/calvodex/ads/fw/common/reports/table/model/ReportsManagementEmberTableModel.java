/*
 * Supplies the table query for the visible report categories of one module as the requesting user
 * sees them. It then localizes each returned row and adds a count of the category's groups that
 * the user has not disabled. The framework builds the page from getDefaultSelectQuery,
 * getDefaultCriteria and getDefaultSortColumn, then passes the JSON rows to
 * customizeSearchResults. That method loads groups, their per-user rows and their reports in one
 * query and works out each category's counts from that DataObject in memory. Rows are edited in
 * place, and the same array is returned.
 */
package com.calvodex.ads.fw.common.reports.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsManagementEmberTableModel extends ClientTableDBModel {
    private static final Logger LOGGER = Logger.getLogger(ReportsManagementEmberTableModel.class.getName());

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));

        String[] categoryIDArr = new String[] { "CATEGORY_ID" };

        // Joins categories to their per-user rows on CATEGORY_ID, so enable flags and priorities
        // are kept separately for each user.
        selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", categoryIDArr,
                categoryIDArr, 1));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "MODULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "IS_VISIBLE"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "ICON"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "PRIORITY"));

        return selectQuery;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler,
            ClientTableDBRequestHandler dbRequestHandler) {
        // Sorting uses the per-user PRIORITY, so each user can have their own category order.
        return new SortColumn(Column.getColumn("FwReportsCategoriesVsUsers", "PRIORITY"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,
            ClientTableDBRequestHandler dbRequestHandler) throws BaseStatusCode {
        // Combines three conditions: the MODULE_ID from the table request, categories with
        // IS_VISIBLE true, and category-user rows of the requesting user. Categories with
        // IS_VISIBLE false never reach the client, whatever the user's own setting.
        Criteria baseCri = new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"),
                dbRequestHandler.getString("MODULE_ID"), 0);
        baseCri = baseCri
                .and(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), Boolean.TRUE, 0));
        baseCri = baseCri.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"),
                requestHandler.getUserID(), 0));
        return baseCri;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,
            BaseClientTableRequestHandler dbRequestHandler, JSONArray resultJsonArray) {

        try {
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(requestHandler.getUserID());

            // These keys follow the table_column form of the result rows. REPORT_GROUPS_COUNT and
            // FwReportsCategories_IS_ENABLED are extra keys that this method adds to each row.
            String reportCategoriesDisplayName = "FwReportsCategories_DISPLAY_NAME";
            String reportCategoriesCategoryName = "FwReportsCategories_CATEGORY_NAME";
            String reportCategoriesVSUsersIsEnable = "FwReportsCategoriesVsUsers_IS_ENABLED";
            String reportGroupCount = "FwReportsCategories_REPORT_GROUPS_COUNT";
            String reportCategoryID = "FwReportsCategories_CATEGORY_ID";
            String reportCategoriesIsEnabled = "FwReportsCategories_IS_ENABLED";

            String[] groupIDArr = new String[] { "GROUP_ID" };
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
            query.addJoin(new Join(Table.getTable("FwReportsGroups"), Table.getTable("FwReportsGroupsVsUsers"),
                    groupIDArr, groupIDArr, 1));
            query.addJoin(
                    new Join(Table.getTable("FwReportsGroups"), Table.getTable("FwReports"), groupIDArr,
                            groupIDArr, 1));

            // Loads every column of all three tables with no user filter in the query, so the
            // user's own rows are picked out later by criteria on USER_ID.
            query.addSelectColumn(Column.getColumn(null, "*"));

            ReportsFactory reportsFactory = ReportsFactory.getInstance();
            // When a PREDEFINED_REPORT_FILTER adapter is registered, it may rewrite the query
            // before it runs; otherwise the query is used as built.
            Class cls = reportsFactory.getHandlerClass("PREDEFINED_REPORT_FILTER");

            if (cls != null) {
                ReportsQueryAdapter queryAdapter = (ReportsQueryAdapter) cls.newInstance();
                query = queryAdapter.getModifiedQuery(query);
            }

            DataObject reportGroupDO = DBHandler.getPersistenceObject().get(query);

            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject eachRow = resultJsonArray.getJSONObject(i);

                // Rows whose category ID is missing or 0 are returned unchanged.
                Long formatID = eachRow.optLong(reportCategoryID);
                if (formatID != 0) {
                    // The display name is set from the localized CATEGORY_NAME key first, and only
                    // then is CATEGORY_NAME replaced by that text. Reversing the two steps would
                    // overwrite CATEGORY_NAME before it is used as the lookup key.
                    eachRow.put(reportCategoriesDisplayName,
                            adsResourceBundle.getString(eachRow.getString(reportCategoriesCategoryName)));
                    eachRow.put(reportCategoriesCategoryName, eachRow.getString(reportCategoriesDisplayName));
                    // optString gives an empty string when the user column is absent, so
                    // IS_ENABLED may be empty rather than true or false.
                    eachRow.put(reportCategoriesIsEnabled, eachRow.optString(reportCategoriesVSUsersIsEnable));

                    // Only the text false, in any letter case, marks the row disabled; a missing
                    // or empty value leaves it enabled.
                    if (eachRow.has(reportCategoriesVSUsersIsEnable)
                            && eachRow.optString(reportCategoriesVSUsersIsEnable).equalsIgnoreCase("false")) {
                        eachRow.put("disabledRow", true);
                    }
                    int total = 0;
                    int enabled = 0;

                    Criteria categoryCri = new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), formatID,
                            0);

                    // Matches this user's group-user rows that have IS_ENABLED false. A group
                    // counts as enabled unless such a row exists for it.
                    Criteria userDisabledGroupCriteria = new Criteria(
                            Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), requestHandler.getUserID(),
                            0);
                    userDisabledGroupCriteria = userDisabledGroupCriteria.and(new Criteria(
                            Column.getColumn("FwReportsGroupsVsUsers", "IS_ENABLED"), Boolean.FALSE, 0));

                    Iterator it = reportGroupDO.getRows("FwReportsGroups", categoryCri);

                    // Each group of the category adds one to total. For example, four groups with
                    // one disabled by the user give "3/4".
                    while (it.hasNext()) {
                        total++;
                        Row r = (Row) it.next();

                        Long groupID = (Long) r.get("GROUP_ID");
                        Criteria groupcrit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"),
                                groupID, 0);
                        groupcrit = userDisabledGroupCriteria.and(groupcrit);

                        Iterator userGroupIT = reportGroupDO.getRows("FwReportsGroupsVsUsers", groupcrit);
                        if (!userGroupIT.hasNext()) {
                            enabled++;
                        }
                    }
                    eachRow.put(reportGroupCount, String.valueOf(enabled).concat("/").concat(String.valueOf(total)));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting customised results : ", e);
        }
        // Returns the input array itself. After an exception, rows before the failing one keep
        // their edits and the rest stay as fetched.
        return resultJsonArray;
    }
}
