/*
 * Builds persistence queries over the report catalog tables and turns the fetched DataObjects into
 * JSON for the reports UI, menus and search. The catalog is a tree of modules, categories, groups
 * and reports, with per-user copies of category, group and report rows chained by
 * REFERENCE_UNIQUE_ID. The select*Columns helpers add fixed column lists, query builders such as
 * getReportsTableSelectQuery add the joins and sort order, and the tree readers walk the resulting
 * DataObject by parent row or by criteria. The assign*Access methods add missing per-user rows to
 * a caller's DataObject parent first, and their public wrappers write it back in one update.
 * Optional adapters from ReportsFactory filter queries, modules and access, and promotion data is
 * kept as JSON text under the PROMOTION_CACHE key.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.customcomponent.ComponentAdapter;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.ReportSourceTypes;
import com.calvodex.ads.fw.common.reports.ReportsAggregationTypes;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.adapter.DefaultPromotionAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.reports.impl.DefaultPromotionImpl;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outer class has only static members and keeps no state besides its logger, so every result
 * depends on the database, the resource bundle in use and whichever adapters ReportsFactory
 * supplies at the time of the call.
 */
public class ReportsUtil {

    /**
     * Only filterDeletableReportGroupIds and validateFeatureLimit log through it, in both cases
     * for exceptions they catch rather than pass on unchanged.
     */
    private static final Logger LOGGER = Logger.getLogger(ReportsUtil.class.getName());

    /**
     * Shorthand for the full-column variant; callers that only need a few columns use the boolean
     * overload and add their own.
     */
    public static SelectQuery getReportsTableSelectQuery() {
        return getReportsTableSelectQuery(true);
    }

    /**
     * Adds every FwReportsModules column a reader here touches, including PRIORITY, which
     * getReportsTableSelectQuery and getPredefinedReportModules sort on. A caller that needs
     * another module column must add it itself.
     */
    public static void selectReportsModulesColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsModules", "MODULE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsModules", "MODULE_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsModules", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsModules", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("FwReportsModules", "IS_VISIBLE"));
        query.addSelectColumn(Column.getColumn("FwReportsModules", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReportsModules", "IS_PREDEFINED"));
        query.addSelectColumn(Column.getColumn("FwReportsModules", "PRIORITY"));
    }

    /**
     * getReportsCategories reads MODULE_ID, ICON, IS_PREDEFINED, PRIORITY and IS_ENABLED from rows
     * selected with this list, and getCategoryId(String) and getReportCategoryDO rely on it too,
     * so removing a column here changes what those DataObjects hold.
     */
    public static void selectReportsCategoriesColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "MODULE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "IS_VISIBLE"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "ICON"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "IS_PREDEFINED"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "SOURCE"));
    }

    /**
     * CATEGORY_ID links each group to its category; getReportsGroups filters on it and
     * getReportsDataForGlobalSearch matches groups to categories through it in memory.
     */
    public static void selectReportsGroupsColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_VISIBLE"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "SOURCE"));
    }

    /**
     * Selects the same four FwReportsGroupReportMapping columns as
     * selectReportsGroupReportMappingColumns, in a different order; getReportsTableSelectQuery
     * uses this one for its sub-group join.
     */
    public static void selectReportsSubGroupsColumns(SelectQuery query){
        query.addSelectColumn(Column.getColumn("FwReportsGroupReportMapping", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupReportMapping", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupReportMapping", "REFERENCE_REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupReportMapping", "PRIORITY"));
    }

    /**
     * GROUP_ID and REPORT_TYPE_ID are the keys the tree joins use, QL_REFERENCE_REPORT_ID feeds
     * REDIRECT_ID for quick links, and IS_NEW_REPORT is the column getReports(DataObject, Long)
     * probes for before reading the new-report stamp.
     */
    public static void selectReportsColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReports", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        query.addSelectColumn(Column.getColumn("FwReports", "UNIQUE_KEY"));
        query.addSelectColumn(Column.getColumn("FwReports", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_TYPE_ID"));
        query.addSelectColumn(Column.getColumn("FwReports", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("FwReports", "CRITERIA"));
        query.addSelectColumn(Column.getColumn("FwReports", "IS_VISIBLE"));
        query.addSelectColumn(Column.getColumn("FwReports", "CRITERIA_LEVEL"));
        query.addSelectColumn(Column.getColumn("FwReports", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReports", "IS_PREDEFINED"));
        query.addSelectColumn(Column.getColumn("FwReports", "SHARED_TO_ALL"));
        query.addSelectColumn(Column.getColumn("FwReports", "IS_REDIRECTION_ALLOWED"));
        query.addSelectColumn(Column.getColumn("FwReports", "QL_REFERENCE_REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReports", "IS_COMPARISON_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReports", "COMPARISON_RANGE"));
        query.addSelectColumn(Column.getColumn("FwReports", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReports", "INDEX_TYPE"));
        query.addSelectColumn(Column.getColumn("FwReports", "SOURCE"));
        query.addSelectColumn(Column.getColumn("FwReports", "IS_NEW_REPORT"));
        query.addSelectColumn(Column.getColumn("FwReports", "ANNOTATION"));
    }

    /**
     * FwReportsCategoriesVsUsers is the root of the per-user chain, so it has no
     * REFERENCE_UNIQUE_ID; its UNIQUE_ID is the value that the same user's group rows point to.
     */
    public static void selectCategoriesVsUsersColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "PRIORITY"));
    }

    /**
     * REFERENCE_UNIQUE_ID holds the UNIQUE_ID of the user's category row, and this row's own
     * UNIQUE_ID is what the user's report rows point to.
     */
    public static void selectGroupsVsUsersColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "REFERENCE_UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "PRIORITY"));
    }

    /**
     * IS_OWNER exists only at report level, where assignReportAccess sets it when an owner is
     * given; REFERENCE_UNIQUE_ID points to the user's group row.
     */
    public static void selectReportsVsUsersColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "REFERENCE_UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "USER_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "IS_OWNER"));
    }

    public static void selectSharedReportsNotification(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwSharedReportsNotification", "SHARE_ID"));
        query.addSelectColumn(Column.getColumn("FwSharedReportsNotification", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwSharedReportsNotification", "ACTION_DETAILS"));
        query.addSelectColumn(Column.getColumn("FwSharedReportsNotification", "USER_ID"));
        
    }

    /**
     * REPORT_TYPE is the name the tree readers compare against, such as "group" and "quicklink",
     * and HANDLER_CLASS is what getReportTypeHandler returns. getReportTypeDetails(String, String)
     * fetches only these four columns.
     */
    public static void selectReportsTypesColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsTypes", "REPORT_TYPE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsTypes", "REPORT_TYPE"));
        query.addSelectColumn(Column.getColumn("FwReportsTypes", "HAS_VIEWS"));
        query.addSelectColumn(Column.getColumn("FwReportsTypes", "HANDLER_CLASS"));
    }

    public static void selectMultiReportsColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwMultiReportMapping", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FwMultiReportMapping", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwMultiReportMapping", "REFERENCE_REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwMultiReportMapping", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwMultiReportMapping", "PRIORITY"));
    }

    /**
     * FIELD_ID is the column getFieldIdsFromReportsDO collects from each report's field mappings;
     * the remaining columns describe how the field is shown or used in that report.
     */
    public static void selectReportsVsFieldsColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "IS_EXCLUDED_IN_EXPORT"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "CUSTOMEXPRESSION"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "IS_MANDATORY"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "IS_SEARCHABLE"));
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "IS_FILTERABLE"));
    }

    /**
     * Views hang off a report by REPORT_ID, and their rows, columns and data rows hang off
     * VIEW_ID, which getFieldsIdsFromViewsDO relies on when it walks a view's children.
     */
    public static void selectReportsViewsColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsViews", "VIEW_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "VIEW_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "VIEW_TYPE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "IS_PREDEFINED"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "SHOW_PERCENTAGE"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "LIMIT"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "CHART_COLOR"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "WIDGET_TYPE"));
        query.addSelectColumn(Column.getColumn("FwReportsViews", "CHART_TYPE"));
    }

    public static void selectReportsViewsTypesColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsTypes", "HANDLER_CLASS"));
    }

    /**
     * FIELD_ID here is one of the three field sources getFieldsIdsFromViewsDO collects, next to
     * view columns and view data.
     */
    public static void selectReportsViewsRowsColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "ROW_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "VIEW_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "FIELD_UNIT"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "SORT_BY"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "SIZE"));

    }

    /**
     * Row values sit one level below view rows, keyed by ROW_ID; no field id is read from them.
     */
    public static void selectReportsViewsRowsValuesColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "ROW_VALUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "ROW_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "FIELD_VALUE"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "COLOR_STYLE"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "ICON_STYLE"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsRowValues", "REDIRECTING_REPORT"));
    }

    /**
     * Same shape as the view rows list, keyed by VIEW_ID; FIELD_ID is again one of the sources
     * getFieldsIdsFromViewsDO collects.
     */
    public static void selectReportsViewsColColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumns", "COLUMN_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumns", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumns", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumns", "FIELD_UNIT"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumns", "SORT_BY"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumns", "SIZE"));
    }

    public static void selectReportsViewsColValuesColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumnValues", "COLUMN_VALUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumnValues", "COLUMN_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumnValues", "COLUMN_VALUE_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsColumnValues", "PRIORITY"));
    }

    /**
     * FIELD_ID on view data rows is the third field source getFieldsIdsFromViewsDO reads.
     */
    public static void selectReportsViewsDataColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsViewsData", "DATA_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsData", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsData", "VIEW_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsData", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsData", "TYPE"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsData", "PRIORITY"));
    }

    public static void selectReportsViewsDataRepColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsViewsDataRep", "REP_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsDataRep", "DATA_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsDataRep", "FIELD_VALUE"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsDataRep", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsDataRep", "CONDITION_TYPE"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsDataRep", "PRIORITY"));
        query.addSelectColumn(Column.getColumn("FwReportsViewsDataRep", "IMAGE"));
    }

    public static void selectReportsGroupReportMappingColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwReportsGroupReportMapping", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupReportMapping", "REFERENCE_REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupReportMapping", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroupReportMapping", "PRIORITY"));
    }

    /**
     * Each of these columns is copied into a promotion entry by addPromotionCache, so a value
     * added to the entry there must also be selected here.
     */
    public static void selectPromotionDetailsColumns(SelectQuery query) {
        query.addSelectColumn(Column.getColumn("FwPromotionDetails", "PROMOTION_ID"));
        query.addSelectColumn(Column.getColumn("FwPromotionDetails", "IS_PROMO_NEEDED"));
        query.addSelectColumn(Column.getColumn("FwPromotionDetails", "PROMO_ICON_CLASS"));
        query.addSelectColumn(Column.getColumn("FwPromotionDetails", "PROMO_TEXT"));
        query.addSelectColumn(Column.getColumn("FwPromotionDetails", "PROMOTION_ADAPTER"));
        query.addSelectColumn(Column.getColumn("FwPromotionDetails", "PROMO_ANCHORTAG"));
        query.addSelectColumn(Column.getColumn("FwPromotionDetails", "PROMO_LINKURL"));
    }

    /**
     * Builds the module, category, group, report and sub-group tree. With addSelectColumn false,
     * only the joins and sort order are set, and the caller must add every column it reads.
     */
    public static SelectQuery getReportsTableSelectQuery(boolean addSelectColumn) {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules"));
        // With addSelectColumn true the type columns are fetched as well, so readers can resolve a
        // report's REPORT_TYPE inside the same DataObject without another query.
        if (addSelectColumn) {
            selectReportsModulesColumns(query);
            selectReportsCategoriesColumns(query);
            selectReportsGroupsColumns(query);
            selectReportsSubGroupsColumns(query);
            selectReportsColumns(query);
            selectReportsTypesColumns(query);
        }
        // Each key array names the same column on the parent and the child side, so one array
        // serves both ends of a join; reportIdKey and reportReferenceId differ, as the last join
        // explains.
        final String[] moduleIdKey = {"MODULE_ID"};
        final String[] categoryIdKey = {"CATEGORY_ID"};
        final String[] groupIdKey = {"GROUP_ID"};
        final String[] repTypeIdKey = {"REPORT_TYPE_ID"};
        final String[] reportIdKey = {"REPORT_ID"};
        final String[] reportReferenceId = {"REFERENCE_REPORT_ID"};
        // The joins run from module down to report type and sub-group mapping, so each table here
        // must already be reachable from FwReportsModules.
        query.addJoin(new Join("FwReportsModules", "FwReportsCategories", moduleIdKey, moduleIdKey, 1));
        query.addJoin(new Join("FwReportsCategories", "FwReportsGroups", categoryIdKey, categoryIdKey, 1));
        query.addJoin(new Join("FwReportsGroups", "FwReports", groupIdKey, groupIdKey, 1));
        query.addJoin(new Join("FwReports", "FwReportsTypes", repTypeIdKey, repTypeIdKey, 1));
        // Unlike the other joins, this one pairs FwReports.REPORT_ID with the mapping's
        // REFERENCE_REPORT_ID. It pulls in the rows where this report is the member, not the
        // parent.
        query.addJoin(new Join("FwReports", "FwReportsGroupReportMapping", reportIdKey, reportReferenceId, 1));
        // Rows are ordered by module, then category, group, report and mapping priority. The tree
        // builders rely on this, so keep the sort columns in this order.
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsModules", "PRIORITY"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsCategories", "PRIORITY"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsGroups", "PRIORITY"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReports", "PRIORITY"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsGroupReportMapping", "PRIORITY"), true));
        return query;
    }

    /**
     * Convenience form that selects every category and per-user column; use the boolean overload
     * to pick the columns yourself.
     */
    public static SelectQuery getReportsUserTableSelectQuery(final long userID) {
        return getReportsUserTableSelectQuery(userID, true);
    }

    /**
     * Walks the per-user copies of category, group and report. Each child row links to its parent
     * through REFERENCE_UNIQUE_ID, not through the category, group or report id.
     */
    public static SelectQuery getReportsUserTableSelectQuery(final long userID, boolean addSelectColumn) {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        // With addSelectColumn false only the joins and the user filter are set, so the caller
        // must add every column it reads, as with getReportsTableSelectQuery(false).
        if (addSelectColumn) {
            selectReportsCategoriesColumns(query);
            selectCategoriesVsUsersColumns(query);
            selectGroupsVsUsersColumns(query);
            selectReportsVsUsersColumns(query);
        }
        query.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[]{"CATEGORY_ID"},
                new String[]{"CATEGORY_ID"}, 1));
        query.addJoin(new Join("FwReportsCategoriesVsUsers", "FwReportsGroupsVsUsers", new String[]{"UNIQUE_ID"},
                new String[]{"REFERENCE_UNIQUE_ID"}, 1));
        query.addJoin(new Join("FwReportsGroupsVsUsers", "FwReportsVsUsers", new String[]{"UNIQUE_ID"},
                new String[]{"REFERENCE_UNIQUE_ID"}, 1));
        // Only FwReportsCategoriesVsUsers is filtered by user. The group and report rows come
        // through the REFERENCE_UNIQUE_ID chain from that user's category rows.
        final Criteria criteria = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userID,
                0);
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Lists only visible modules. A missing DISPLAY_NAME falls back to MODULE_NAME, and either one
     * is used as a resource-bundle key.
     */
    public static JSONArray getReportsModules(DataObject dobj) throws Exception {
        // Each entry carries ID, NAME as the stored MODULE_NAME, and TITLE as bundle text; the
        // bundle is the one for UserHandler.getUserId(), not for any passed user.
        final JSONArray modules = new JSONArray();
        final ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
        // Rows are read from the caller's DataObject in its own order and nothing is sorted here,
        // so the caller's query decides the module order.
        final Iterator<?> it = dobj.getRows("FwReportsModules",
                new Criteria(Column.getColumn("FwReportsModules", "IS_VISIBLE"), true, 0));
        while (it.hasNext()) {
            final Row row = (Row) it.next();
            final String moduleName = (String) row.get("MODULE_NAME");
            String title = (String) row.get("DISPLAY_NAME");
            if (title == null) {
                title = moduleName;
            }
            final JSONObject module = new JSONObject();
            module.put("ID", row.get("MODULE_ID"));
            module.put("NAME", moduleName);
            module.put("TITLE", instance.getString(title));
            modules.put(module);
        }
        return modules;
    }

    public static JSONArray getReportsCategories(DataObject dobj, long moduleId) throws Exception {
        // Reads only the caller's DataObject, which must hold FwReportsCategories rows with the
        // columns read below, for example one built from getReportsTableSelectQuery.
        final JSONArray categories = new JSONArray();
        final ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
        Criteria c0 = new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, 0);
        // A moduleId of 0 means "all modules": only the visibility filter applies.
        if (moduleId != 0) {
            c0 = c0.and(
                    new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"), moduleId, 0));
        }
        final Iterator<?> it = dobj.getRows("FwReportsCategories", c0);
        while (it.hasNext()) {
            final Row row = (Row) it.next();
            // As in getReportsModules, NAME keeps the stored CATEGORY_NAME while TITLE is the
            // bundle text of DISPLAY_NAME, or of CATEGORY_NAME when DISPLAY_NAME is null.
            String categoryName = (String) row.get("CATEGORY_NAME");
            String title = (String) row.get("DISPLAY_NAME");
            if (title == null) {
                title = categoryName;
            }
            final JSONObject category = new JSONObject();
            category.put("ID", row.get("CATEGORY_ID"));
            category.put("NAME", categoryName);
            category.put("TITLE", instance.getString(title));
            category.put("IS_PREDEFINED", row.get("IS_PREDEFINED"));
            category.put("ICON", row.get("ICON"));
            category.put("PRIORITY", row.get("PRIORITY"));
            category.put("MODULE_ID", row.get("MODULE_ID"));
            category.put("IS_ENABLED", row.get("IS_ENABLED"));
            categories.put(category);
        }

        return categories;
    }

    public static JSONArray getReportsGroups(DataObject dobj, long categoryId) throws Exception {
        final JSONArray groups = new JSONArray();
        final ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());

        Criteria c0 = new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), categoryId,
                0);
        Iterator<?> it = dobj.getRows("FwReportsGroups",
                c0.and(new Criteria(Column.getColumn("FwReportsGroups", "IS_VISIBLE"), true, 0)));
        // A group with no visible reports is skipped, so the result never contains an empty group.
        while (it.hasNext()) {
            final Row row = (Row) it.next();
            final org.json.JSONObject group = new org.json.JSONObject();
            final long groupId = (long) row.get("GROUP_ID");
            // getReports uses the same DataObject, so it must also hold the group's FwReports
            // rows, the FwReportsTypes rows they reference and any sub-group mapping rows.
            final JSONArray reportList = getReports(dobj, groupId);
            if (reportList.length() == 0) {
                continue;
            }
            group.put("LIST", reportList);
            // getDisplayName translates DISPLAY_NAME through the bundle and falls back to the raw
            // GROUP_NAME, so NAME here is the shown title, unlike getReportsCategories where NAME
            // is the stored name.
            String title = (String) getDisplayName(row, "GROUP_NAME", instance);
            group.put("ID", groupId);
            group.put("NAME", title);
            group.put("PRIORITY", row.get("PRIORITY"));
            group.put("IS_ENABLED", row.get("IS_ENABLED"));
            groups.put(group);
        }
        return groups;
    }

    /**
     * Lists a group's visible reports. Reports of type "group" come first with their members
     * nested under SUB_GROUP. Everything already placed there is then left out of the flat list.
     */
    public static JSONArray getReports(DataObject dobj, Long groupId) throws Exception {
        JSONArray reports = new JSONArray();
        Set<Long> loadedReports = new HashSet<>();
        final ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
        // The "group" type row comes from the same DataObject; when it holds no such type row, the
        // sub-group pass is skipped and every visible report of the group is listed flat.
        Row reportTypeRow = dobj.getRow("FwReportsTypes",
                new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), "group", 0));
        // c0 is shared with getReportswithSubgroups, so both the sub-group parents and the flat
        // list are limited to this one group.
        Criteria c0 = new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupId, 0);
        Criteria criteriaToGetRows = null;

        // The sub-group pass must run before the exclusion criteria is built, because it fills
        // loadedReports with the parent ids and all member ids.
        if (reportTypeRow != null) {
            // Assigning the sub-group list to reports means the flat entries below are appended
            // after the parent entries.
            reports = getReportswithSubgroups(dobj, reportTypeRow, loadedReports, c0, instance);
            Criteria excludeReports = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), loadedReports.toArray(),
                    9);
            criteriaToGetRows = c0.and(new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), true, 0)
                    .and(excludeReports));
        } else {
            criteriaToGetRows = c0
                    .and(new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), true, 0));
        }
        final Iterator<?> it = dobj.getRows("FwReports", criteriaToGetRows);
        while (it.hasNext()) {
            final Row row = (Row) it.next();
            final Object reportId = row.get("REPORT_ID");
            String title = (String) getDisplayName(row, "REPORT_NAME", instance);
            // The type name is looked up per report in the DataObject, which must hold the
            // FwReportsTypes row for each report's REPORT_TYPE_ID, because reportType is used
            // without a null check below.
            final String reportType = (String) dobj.getValue("FwReportsTypes", "REPORT_TYPE",
                    new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE_ID"), row.get("REPORT_TYPE_ID"),
                            0));
            // IS_NEW_REPORT may be absent from the row when the query did not select it; in that
            // case the new stamp is off.
            boolean isNewReport = row.getColumns().contains("IS_NEW_REPORT") ? (boolean) row.get("IS_NEW_REPORT") : false;
            // PRIORITY is unboxed to int, so every listed report needs a non-null PRIORITY.
            int priority = (int) row.get("PRIORITY");
            JSONObject report = new JSONObject();

            // Only quick links carry REDIRECT_ID, taken from QL_REFERENCE_REPORT_ID.
            if (reportType.equalsIgnoreCase("quicklink")) {
                report.put("REDIRECT_ID", row.get("QL_REFERENCE_REPORT_ID"));
            }
            report.put("ID", reportId);
            report.put("NAME", title);
            report.put("REPORT_TYPE", reportType);
            report.put("SHOW_NEW_STAMP", isNewReport);
            report.put("PRIORITY", priority);
            report.put("IS_ENABLED", row.get("IS_ENABLED"));
            reports.put(report);
        }
        // The sort runs on the merged list, so sub-group parents and plain reports are ordered
        // together by PRIORITY.
        JSONUtil.sortJSONArray(reports, "PRIORITY", true);
        return reports;
    }

    /**
     * Builds one entry per visible "group"-type report in c0, each with its mapped member reports
     * under SUB_GROUP. It records every id it emits in loadedReports, and the caller relies on
     * that set.
     */
    public static JSONArray getReportswithSubgroups(DataObject dobj, Row reportTypeRow, Set<Long> loadedReports, Criteria c0, ADSResourceBundle instance)
            throws Exception {
        JSONArray reports = new JSONArray();
        JSONObject report;
        // REPORT_TYPE_ID of the "group" type row selects the parent reports; the callers here only
        // pass a non-null type row.
        long reportTypeId = (long) reportTypeRow.get("REPORT_TYPE_ID");
        Criteria groupCriteria = new Criteria(Column.getColumn("FwReports", "REPORT_TYPE_ID"), reportTypeId,
                0);
        // Parents are limited by the caller's c0 and by IS_VISIBLE; the members fetched below are
        // taken whatever their IS_VISIBLE value, since only this query filters on it.
        Iterator<?> reportWithSubGroups = dobj.getRows("FwReports",
                c0.and(new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), true, 0))
                        .and(groupCriteria));
        while (reportWithSubGroups.hasNext()) {
            // A new member array is made for each parent, so the members of one parent never end
            // up under the next.
            JSONArray subgroup = new JSONArray();
            Row row = (Row) reportWithSubGroups.next();
            Object reportId = row.get("REPORT_ID");
            String title = (String) getDisplayName(row, "REPORT_NAME", instance);
            final String reportType = (String) dobj.getValue("FwReportsTypes", "REPORT_TYPE", new Criteria(
                    Column.getColumn("FwReportsTypes", "REPORT_TYPE_ID"), row.get("REPORT_TYPE_ID"), 0));
            int priority = (int) row.get("PRIORITY");
            report = new JSONObject();
            report.put("ID", reportId);
            report.put("NAME", title);
            report.put("REPORT_TYPE", reportType);
            report.put("PRIORITY", priority);
            loadedReports.add((long) reportId);
            Criteria criteria = new Criteria(Column.getColumn("FwReportsGroupReportMapping", "REPORT_ID"), reportId,
                    0);
            // Mapping rows are chosen by the parent's REPORT_ID; REFERENCE_REPORT_ID on each of
            // them names a member report.
            Iterator<Row> subGroupMapping = dobj.getRows("FwReportsGroupReportMapping", criteria);
            while (subGroupMapping.hasNext()) {
                Row mappingRow = subGroupMapping.next();
                // Member reports are looked up by REFERENCE_REPORT_ID in the same DataObject, so
                // the caller's DataObject must already hold those FwReports rows.
                Row reportRow = dobj.getRow("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"),
                        mappingRow.get("REFERENCE_REPORT_ID"), 0));
                // The member is marked as loaded so the caller's flat list does not show it a
                // second time.
                loadedReports.add((long) reportRow.get("REPORT_ID"));
                final Object subGroupReportId = reportRow.get("REPORT_ID");
                String subGroupTitle = (String) getDisplayName(reportRow, "REPORT_NAME", instance);
                final String subGroupReportType = (String) dobj.getValue("FwReportsTypes", "REPORT_TYPE",
                        new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE_ID"), reportRow.get("REPORT_TYPE_ID"),
                                0));
                // Member PRIORITY is unboxed to int as well, so a member without PRIORITY cannot
                // be listed.
                int subGroupReportPriority = (int) reportRow.get("PRIORITY");
                JSONObject subGroupReport = new JSONObject();
                subGroupReport.put("ID", subGroupReportId);
                subGroupReport.put("NAME", subGroupTitle);
                subGroupReport.put("REPORT_TYPE", subGroupReportType);
                subGroupReport.put("PRIORITY", subGroupReportPriority);
                // Members are appended in the order the DataObject returns mapping rows; nothing
                // here sorts SUB_GROUP. For example, a parent with id 10 mapped to reports 11 and
                // 12 yields one entry with two members, and loadedReports becomes {10, 11, 12}.
                subgroup.put(subGroupReport);
            }
            report.put("SUB_GROUP", subgroup);
            report.put("PRIORITY", row.get("PRIORITY"));
            report.put("IS_ENABLED", row.get("IS_ENABLED"));
            reports.put(report);
        }
        return reports;
    }

    /**
     * Returns 0 when the report does not resolve to a module through group and category.
     */
    public static long getModuleId(final Long reportId) throws DataAccessException {
        // Selects every column and walks report to group to category to module, reading only
        // MODULE_ID of the first module row. For example, a report in a group of category 3, which
        // belongs to module 1, gives 1.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        final String[] moduleIdKey = {"MODULE_ID"};
        final String[] categoryIdKey = {"CATEGORY_ID"};
        final String[] groupIdKey = {"GROUP_ID"};
        final Join join1 = new Join("FwReports", "FwReportsGroups", groupIdKey, groupIdKey, 2);
        final Join join2 = new Join("FwReportsGroups", "FwReportsCategories", categoryIdKey, categoryIdKey,
                2);
        final Join join3 = new Join("FwReportsCategories", "FwReportsModules", moduleIdKey, moduleIdKey, 2);
        query.addJoin(join1);
        query.addJoin(join2);
        query.addJoin(join3);
        final Criteria cri = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);
        query.setCriteria(cri);
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        if (dobj.size("FwReportsModules") > 0) {
            return (long) dobj.getFirstValue("FwReportsModules", "MODULE_ID");
        }
        return 0L;
    }

    /**
     * When the report cannot be traced to a category, the id of the "Custom Reports" category is
     * returned instead.
     */
    public static long getCategoryId(final Long reportId) throws DataAccessException {
        // Only REPORT_ID and CATEGORY_ID are selected, since nothing else is read from the result.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        final String[] categoryIdKey = {"CATEGORY_ID"};
        final String[] groupIdKey = {"GROUP_ID"};
        final Join join1 = new Join("FwReports", "FwReportsGroups", groupIdKey, groupIdKey, 2);
        final Join join2 = new Join("FwReportsGroups", "FwReportsCategories", categoryIdKey, categoryIdKey,
                2);
        query.addJoin(join1);
        query.addJoin(join2);
        final Criteria cri = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);
        query.setCriteria(cri);
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        if (dobj.size("FwReportsCategories") > 0) {
            return (long) dobj.getFirstValue("FwReportsCategories", "CATEGORY_ID");
        }
        // The fallback runs a second query, by the fixed category name "Custom Reports".
        return getDefaultCustomReportCategoryId();
    }

    /**
     * Returns null when the group does not exist.
     */
    public static Long getCategoryIdFromGroupId(Long groupId) throws DataAccessException {
        // isGroupEnabled passes this result to isCategoryEnabled, which answers false for null, so
        // an unknown group is never reported as enabled.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), groupId, 0));
        DataObject dobj = DBHandler.getPersistenceObject().get(query);
        return (dobj != null && !dobj.isEmpty())
                ? (Long) dobj.getFirstValue("FwReportsGroups", "CATEGORY_ID") // No I18N
                : null;
    }

    public static Long getGroupId(final Long reportId) throws DataAccessException {
        // Returns the report's GROUP_ID, or null for an unknown report; isReportEnabled then gets
        // false from isGroupEnabled for that null.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        return (dobj != null && !dobj.isEmpty()) ? (Long) dobj.getFirstValue("FwReports", "GROUP_ID") // No I18N
                : null;
    }

    public static long getFieldId(final String fieldName) throws DataAccessException {
        // Looks the field up by NAME and reads FIELD_ID from the first matching row.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSFields"));
        query.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, 0));
        final DataObject dObj = DBHandler.getPersistenceObject().get(query);
        return (long) dObj.getFirstValue("ADSFields", "FIELD_ID");
    }

    /**
     * Names that match no field are simply absent from the map; callers must check for missing
     * keys.
     */
    public static HashMap<String, Long> getFieldIds(final String[] fieldNames) throws DataAccessException {
        HashMap<String, Long> fieldNameVsIdMap = new HashMap<>();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSFields"));
        query.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("ADSFields", "NAME"), fieldNames, 8));
        final DataObject dObj = DBHandler.getPersistenceObject().get(query);
        for (Iterator<?> it = dObj.getRows("ADSFields"); it.hasNext(); ) {
            Row row = (Row) it.next();
            // Map keys come from the fetched rows, not from the input array; if two rows shared a
            // NAME, the one read later would replace the earlier entry.
            fieldNameVsIdMap.put((String) row.get("NAME"), (Long) row.get("FIELD_ID"));
        }
        return fieldNameVsIdMap;
    }

    public static String getReportName(final Long reportId) throws Exception {
        // The name comes from getDisplayName: a DISPLAY_NAME is translated through the current
        // user's bundle, a REPORT_NAME fallback is returned as stored, and an unknown id gives
        // null.
        final ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        query.addSelectColumn(Column.getColumn("FwReports", "DISPLAY_NAME"));
        query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        if (!dobj.isEmpty()) {
            final Row row = dobj.getFirstRow("FwReports");
            String displayName = (String) getDisplayName(row, "REPORT_NAME", instance);
            return displayName;
        }
        return null;
    }

    /**
     * Ids that match no report are absent from the map. A DISPLAY_NAME is translated only for
     * predefined reports; custom names are returned as stored.
     */
    public static HashMap<Long, String> getReportNamesForReportIds(final Long... reportId) throws Exception {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        query.addSelectColumn(Column.getColumn("FwReports", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReports", "IS_PREDEFINED"));
        query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 8));
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        HashMap<Long, String> reportNames = new HashMap<Long, String>();
        if (!dobj.isEmpty()) {
            final ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
            for (final Iterator rowIterator = dobj.getRows("FwReports"); rowIterator.hasNext(); ) {
                final Row row = (Row) rowIterator.next();
                String displayName = (String) row.get("DISPLAY_NAME");
                if (displayName == null) {
                    displayName = (String) row.get("REPORT_NAME");
                }
                // For a predefined report the chosen name is translated even when it fell back to
                // REPORT_NAME, so a predefined report with no DISPLAY_NAME uses its REPORT_NAME as
                // the bundle key. IS_PREDEFINED is unboxed, so it must not be null.
                if ((boolean) row.get("IS_PREDEFINED")) {
                    displayName = instance.getString(displayName);
                }
                reportNames.put((Long) row.get("REPORT_ID"), displayName);
            }
        }
        return reportNames;
    }

    /**
     * Hidden reports yield null, the same as unknown ids.
     */
    public static String getAnnotation(Long reportId) throws Exception {
        String changeAnnotation = null;
        // The bundle is the current user's; getFormattedAnnotation uses it only when the report
        // has no ANNOTATION of its own.
        final ADSResourceBundle i18n = I18N.getInstance().getBundle(UserHandler.getUserId());
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReports", "ANNOTATION"));
        query.addSelectColumn(Column.getColumn("FwReports", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), true, 0));
        query.setCriteria(criteria);
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        if (!dobj.isEmpty()) {
            final Row row = dobj.getFirstRow("FwReports");
            changeAnnotation = getFormattedAnnotation(row, i18n);
        }
        return changeAnnotation;
    }

    /**
     * A report without its own annotation gets the localized default prefix followed by its
     * localized name. For example, with prefix "Report for" and name "Logons", the result is
     * "Report for Logons".
     */
    public static String getFormattedAnnotation(Row reportRow, ADSResourceBundle i18n) {
        String annotation;
        // The row must carry ANNOTATION, DISPLAY_NAME and REPORT_NAME, which getAnnotation
        // selects. The name is passed through the bundle whether or not the report is predefined.
        if (reportRow.get("ANNOTATION") == null) {
            annotation = i18n.getString("ads.reports.default.annotation.prefix"); // No I18N
            String value = (String) ((reportRow.get("DISPLAY_NAME") != null) ? reportRow.get("DISPLAY_NAME")
                    : reportRow.get("REPORT_NAME"));
            annotation += " " + i18n.getString(value);
        } else {
            annotation = (String) reportRow.get("ANNOTATION");
        }
        return annotation;
    }

    /**
     * getReportID
     *
     * @param reportUniqueKey
     * @return Long
     * @throws Exception
     */
    public static Long getReportID(final String reportUniqueKey) throws Exception {
        // DBUtil.getRowFromTable looks the row up by UNIQUE_KEY; when it yields no row, null is
        // returned instead of an id.
        Row row = (Row) DBUtil.getRowFromTable("FwReports", "UNIQUE_KEY", reportUniqueKey);
        if (row != null) {
            return (Long) row.get("REPORT_ID");
        }
        return null;
    }

    /**
     * getReportIds
     *
     * @param reportUniqueKeys
     * @return Long[]
     * @throws DataAccessException
     */
    public static Long[] getReportIds(final Object[] reportUniqueKeys) throws DataAccessException {
        // The result lines up index by index with reportUniqueKeys, holding null for a key that
        // matched no report; when no key matches at all, the whole result is null rather than an
        // array. For example, keys {"a", "b"} where only "b" exists give {null, id of b}.
        Long[] reportIDs = null;
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "UNIQUE_KEY"));
        selectQuery
                .setCriteria(new Criteria(Column.getColumn("FwReports", "UNIQUE_KEY"), reportUniqueKeys, 8));
        final DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        if (!dobj.isEmpty()) {
            reportIDs = new Long[reportUniqueKeys.length];
            for (int i = 0; i < reportUniqueKeys.length; i++) {
                final Row row = dobj.getRow("FwReports",
                        new Criteria(Column.getColumn("FwReports", "UNIQUE_KEY"), reportUniqueKeys[i], 0));
                reportIDs[i] = row != null ? (Long) row.get("REPORT_ID") : null;
            }
        }
        return reportIDs;
    }

    /**
     * getReportTypeDetails
     *
     * @param reportId
     * @param columnName
     * @return Object
     * @throws DataAccessException
     */
    public static Object getReportTypeDetails(final long reportId, final String columnName) throws DataAccessException {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        // A null columnName returns the report's whole FwReportsTypes row; otherwise only that
        // column and REPORT_TYPE_ID are fetched and the column's value is returned.
        if (columnName == null) {
            query.addSelectColumn(Column.getColumn(null, "*"));
        } else {
            query.addSelectColumn(Column.getColumn("FwReportsTypes", "REPORT_TYPE_ID"));
            query.addSelectColumn(Column.getColumn("FwReportsTypes", columnName));
        }
        query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
        final String[] repTypeIdKey = {"REPORT_TYPE_ID"};
        query.addJoin(new Join("FwReports", "FwReportsTypes", repTypeIdKey, repTypeIdKey, 2));
        final DataObject doo = DBHandler.getPersistenceObject().get(query);
        if (columnName == null) {
            return doo.getFirstRow("FwReportsTypes");
        }
        return doo.getFirstValue("FwReportsTypes", columnName);
    }

    /**
     * getReportTypeDetails
     *
     * @param reportType
     * @param columnName
     * @return Object
     * @throws DataAccessException
     */
    public static Object getReportTypeDetails(final String reportType, final String columnName) throws DataAccessException {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsTypes"));
        // Only the four columns of selectReportsTypesColumns are fetched, so columnName must be
        // one of REPORT_TYPE_ID, REPORT_TYPE, HAS_VIEWS or HANDLER_CLASS.
        selectReportsTypesColumns(query);
        query.setCriteria(new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), reportType, 0));
        final DataObject doo = DBHandler.getPersistenceObject().get(query);
        if (columnName == null) {
            return doo.getFirstRow("FwReportsTypes");
        }
        return doo.getFirstValue("FwReportsTypes", columnName);
    }

    /**
     * Looks the module up by its fixed MODULE_NAME "Custom Reports".
     */
    public static Long getDefaultCustomReportModuleId() throws DataAccessException {

        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsModules", "MODULE_NAME"), "Custom Reports", 0));
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        return (Long) dobj.getFirstValue("FwReportsModules", "MODULE_ID");
    }

    public static Long getDefaultCustomReportCategoryId() throws DataAccessException {

        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // getCategoryId(Long) falls back to this id for a report it cannot trace to a category.
        query.setCriteria(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"), "Custom Reports", 0));
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        return (Long) dobj.getFirstValue("FwReportsCategories", "CATEGORY_ID");
    }

    /**
     * getADSUITableName
     *
     * @param reportID
     * @return String
     * @throws DataAccessException
     * @throws JSONException
     */
    public static String getADSUITableName(final Long reportID) throws DataAccessException, JSONException {
        // Reads NAME from the JSON that getADSUITableDetails builds.
        return getADSUITableDetails(reportID).getString("NAME");
    }

    /**
     * getADSUITableDetails
     *
     * @param reportID
     * @return JSONObject
     * @throws DataAccessException
     * @throws JSONException
     */
    public static JSONObject getADSUITableDetails(final Long reportID) throws DataAccessException, JSONException {
        final Long tableID = getADSUITableID(reportID);
        // Two lookups run in turn: report id to table id through FwReportsVsUITable, then TABLEID
        // to its ADSUITableDetails row, which JSONUtil.rowToJSON converts to JSON.
        final Row r = (Row) DBUtil.getRowFromTable("ADSUITableDetails", "TABLEID", tableID);
        return JSONUtil.rowToJSON(r);
    }

    /**
     * getADSUITableID
     *
     * @param reportID
     * @return Long
     * @throws DataAccessException
     * @throws JSONException
     */
    public static Long getADSUITableID(final Long reportID) throws DataAccessException, JSONException {
        final Row r = (Row) DBUtil.getRowFromTable("FwReportsVsUITable", "REPORT_ID", reportID);
        // The mapping row is used without a null check, so the report must have a
        // FwReportsVsUITable row.
        return (Long) r.get("TABLEID");
    }

    /**
     * getReportTypeId
     *
     * @param reportType
     * @return long
     * @throws DataAccessException
     */
    public static long getReportTypeId(final String reportType) throws DataAccessException {
        // Returns -1 when the type name is unknown.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsTypes"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), reportType, 0));
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        if (dobj.size("FwReportsTypes") > 0) {
            return (long) dobj.getFirstValue("FwReportsTypes", "REPORT_TYPE_ID");
        }
        return -1;
    }

    public static String getCategoryNameFromReportId(final Long reportId) throws Exception {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        // Selects only the category columns getDisplayName needs, plus CATEGORY_ID; the report and
        // group are reached through the two joins below.
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        final String[] categoryIdKey = {"CATEGORY_ID"};
        final String[] groupIdKey = {"GROUP_ID"};
        final Join join1 = new Join("FwReports", "FwReportsGroups", groupIdKey, groupIdKey, 2);
        final Join join2 = new Join("FwReportsGroups", "FwReportsCategories", categoryIdKey, categoryIdKey,
                2);
        query.addJoin(join1);
        query.addJoin(join2);
        final Criteria cri = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);
        query.setCriteria(cri);
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        String categoryName = null;
        if (!dobj.isEmpty()) {
            final Row row = dobj.getFirstRow("FwReportsCategories");
            // The bundle, for the current user, is loaded only when a category was found.
            final ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
            categoryName = (String) getDisplayName(row, "CATEGORY_NAME", instance);
            return categoryName;
        }
        return categoryName;
    }

    /**
     * getReportTypeHandler
     *
     * @param reportType
     * @return String
     * @throws DataAccessException
     */
    public static String getReportTypeHandler(final String reportType) throws DataAccessException {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsTypes"));
        // Returns the HANDLER_CLASS of the named type, or null when no type has that name.
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), reportType, 0));
        final DataObject dobj = DBHandler.getPersistenceObject().get(query);
        if (dobj.size("FwReportsTypes") > 0) {
            return (String) dobj.getFirstValue("FwReportsTypes", "HANDLER_CLASS");
        }
        return null;
    }

    /**
     * getReportDetails
     *
     * @param reportId
     * @return ReportDetails
     * @throws Exception
     */
    public static ReportDetails getReportDetails(final Long reportId) throws Exception {
        // The bundle here comes from getBundle() with no user id, unlike the readers in this class
        // that pass one.
        final ADSResourceBundle instance = I18N.getInstance().getBundle();
        // Reuses the tree joins without their columns and adds only the ids and names read below,
        // which keeps the fetched rows narrow.
        SelectQuery query = getReportsTableSelectQuery(false);
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReports", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsGroups", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "DISPLAY_NAME"));
        query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
        DataObject dObj = DBHandler.getPersistenceObject().get(query);
        // getRow without criteria takes a row of each table; since the criteria limits the result
        // to one report, these are that report's own report, group and category rows.
        final Row reportRow = dObj.getRow("FwReports");
        final Row groupRow = dObj.getRow("FwReportsGroups");
        final Row categoryRow = dObj.getRow("FwReportsCategories");
        // ReportDetails rejects null names, so a null display result at any of the three levels
        // fails here with a NullPointerException instead of returning partial details.
        return new ReportDetails((String) getDisplayName(reportRow, "REPORT_NAME", instance),
                (String) getDisplayName(groupRow, "GROUP_NAME", instance),
                (String) getDisplayName(categoryRow, "CATEGORY_NAME", instance));
    }

    /**
     * A ReportDetails class has three fields <br>
     * name has the report name<br>
     * group has group in which the report is present<br>
     * category has category in which the group is present.
     */
    public static class ReportDetails {
        private final String name;
        private final String group;
        private final String category;

        /**
         * Each argument must be non-null; Objects.requireNonNull throws NullPointerException
         * otherwise, so every instance holds all three names.
         */
        public ReportDetails(String name, String group, String category) {
            this.name = Objects.requireNonNull(name);
            this.group = Objects.requireNonNull(group);
            this.category = Objects.requireNonNull(category);
        }

        public String getName() {
            return name;
        }

        public String getGroup() {
            return group;
        }

        public String getCategory() {
            return category;
        }
    }

    /**
     * getFieldsDOFromReportsDO
     *
     * @param reportsDO
     * @return DataObject
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static DataObject getFieldsDOFromReportsDO(DataObject reportsDO) throws Exception {
        // The union of field ids over all reports is gathered first, so the fields are then
        // fetched with one call rather than one per report.
        final Set<Long> fieldIds = new HashSet<Long>();
        // reportsDO must already hold the reports' field mappings and their views with view
        // children, because the helpers only read rows linked to each report row.
        for (Iterator<Row> reportsIterator = reportsDO.getRows("FwReports"); reportsIterator.hasNext(); ) {
            final Row reportRow = reportsIterator.next();
            fieldIds.addAll(getFieldIdsFromReportsDO(reportsDO, reportRow));
        }
        if (!fieldIds.isEmpty()) {
            final Criteria fieldCriteria = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldIds.toArray(),
                    8);
            // The first argument to LogtypeFieldUtil.getFieldsDO is null and only the field-id
            // criteria narrows the fetch; with no ids at all, no fetch is made and null is
            // returned.
            return LogtypeFieldUtil.getFieldsDO(null, fieldCriteria);
        }
        return null;
    }

    /**
     * getFieldIdsFromReportsDO
     *
     * @param reportsDO
     * @param reportRow
     * @return Set<Long>
     * @throws DataAccessException
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> getFieldIdsFromReportsDO(DataObject reportsDO, Row reportRow) throws DataAccessException {
        final Set<Long> fieldIds = new HashSet<Long>();
        // getRows with a parent row returns only that report's child rows, so mappings of other
        // reports in the same DataObject are not mixed in.
        for (Iterator<?> reportsVsFieldsIterator = reportsDO.getRows("FwReportsVsADSFields",
                reportRow); reportsVsFieldsIterator.hasNext(); ) {
            final Row reportsVsFieldsRow = (Row) reportsVsFieldsIterator.next();
            fieldIds.add((Long) reportsVsFieldsRow.get("FIELD_ID"));
        }
        // Field ids used only inside the report's views are added too; the set keeps each id once,
        // so a field used both directly and in a view, say id 5, appears a single time.
        for (Iterator<?> reportViewIterator = reportsDO.getRows("FwReportsViews", reportRow); reportViewIterator.hasNext();) {
            final Row viewRow = (Row) reportViewIterator.next();
            final Set<Long> fieldIdsInViews = getFieldsIdsFromViewsDO(reportsDO, viewRow);
            fieldIds.addAll(fieldIdsInViews);
        }
        return fieldIds;
    }

    /**
     * getFieldsIdsFromViewsDO
     *
     * @param viewrsDO
     * @param viewRow
     * @return Set<Long>
     * @throws DataAccessException
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> getFieldsIdsFromViewsDO(DataObject viewrsDO, Row viewRow) throws DataAccessException {
        final Set<Long> fieldIds = new HashSet<Long>();
        // The three loops collect FIELD_ID from the view's rows, columns and data rows; row values
        // and column values are not read, as they carry no field id.
        for (Iterator<?> viewRowsIterator = viewrsDO.getRows("FwReportsViewsRows", viewRow); viewRowsIterator.hasNext();) {
            final Row viewRowsRow = (Row) viewRowsIterator.next();
            fieldIds.add((Long) viewRowsRow.get("FIELD_ID"));
        }
        for (Iterator<?> viewColumnsIterator = viewrsDO.getRows("FwReportsViewsColumns",
                viewRow); viewColumnsIterator.hasNext();) {
            final Row viewColumnsRow = (Row) viewColumnsIterator.next();
            final Long fieldId = (Long) viewColumnsRow.get("FIELD_ID");
            fieldIds.add(fieldId);
        }
        for (final Iterator<?> rowDataIterator = viewrsDO.getRows("FwReportsViewsData", viewRow); rowDataIterator.hasNext();) {
            final Row viewsRowData = (Row) rowDataIterator.next();
            fieldIds.add((Long) viewsRowData.get("FIELD_ID"));
        }
        return fieldIds;
    }

    /**
     * getEmptyReportScheduleIDs
     *
     * @param scheduleConfigTableName
     * @return JSONArray
     * @throws DataAccessException
     */
    public static JSONArray getEmptyReportScheduleIDs(String scheduleConfigTableName) throws DataAccessException {
        // The TABLE_NAME filter keeps only the schedules of that configuration table; each one is
        // then checked for linked reports.
        Criteria scheduleCriteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"),
                scheduleConfigTableName, 0);
        DataObject dataObject = getReportsVsExportScheduleDO(scheduleCriteria);
        Iterator<?> itr = dataObject.getRows("ExportScheduleConfigurations");
        JSONArray exportIDS = new JSONArray();
        while (itr.hasNext()) {
            Row scheduleRow = (Row) itr.next();
            // No child FwReportsVsExportSchedule row means no report is attached to this schedule.
            Iterator<?> iterator = dataObject.getRows("FwReportsVsExportSchedule", scheduleRow);
            if (!iterator.hasNext()) {
                // EXPORT_ID is added as a string. For example, schedules 4 and 6, where only 6 has
                // a linked report, give ["4"].
                exportIDS.put(scheduleRow.get("EXPORT_ID").toString());
            }
        }
        return exportIDS;
    }

    public static DataObject getReportsVsExportScheduleDO(Criteria scheduleCriteria) throws DataAccessException {
        SelectQuery selectQuery = getReportsVsExportScheduleSQ(scheduleCriteria);
        // Reads through DBHandler.getPersistence(), whereas many readers here use
        // getPersistenceObject().
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        return dataObject;
    }

    /**
     * A null criteria fetches every schedule.
     */
    public static SelectQuery getReportsVsExportScheduleSQ(Criteria scheduleCriteria) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "FwReportsVsExportSchedule",
                new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 1));
        // EXPORT_ID is selected on both tables, and getEmptyReportScheduleIDs ties each
        // FwReportsVsExportSchedule row to its schedule row.
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsExportSchedule", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsExportSchedule", "EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"));
        if (scheduleCriteria != null) {
            selectQuery.setCriteria(scheduleCriteria);
        }
        return selectQuery;
    }

    /**
     * getReportsIdsFromTableResult
     *
     * @param resultJsonArray
     * @return HashSet<Long>
     */
    public static HashSet<Long> getReportsIdsFromTableResult(JSONArray resultJsonArray) {
        // Reads the flattened key FwReports_REPORT_ID from each result row; org.json's getLong
        // throws when a row lacks it. Duplicate ids collapse into one set entry.
        HashSet<Long> reportIdSet = new HashSet<Long>();
        for (int i = 0; i < resultJsonArray.length(); i++) {
            JSONObject eachRow = resultJsonArray.getJSONObject(i);
            reportIdSet.add(eachRow.getLong("FwReports_REPORT_ID"));
        }
        return reportIdSet;
    }

    /**
     * Builds a data-fetch request for a preview from either CUSTOM_REPORT_DETAILS (report) or
     * VIEW_DETAILS (view).
     */
    public static JSONObject formDataFetchReqForPreview(final org.json.JSONObject reqJson, boolean isReport,
            ClientRequestHandler requestHandler) throws Exception {
        final org.json.JSONObject newReqJson = new org.json.JSONObject();
        // org.json's getJSONObject throws when the chosen block is missing, so a preview request
        // must carry CUSTOM_REPORT_DETAILS for a report and VIEW_DETAILS for a view.
        final org.json.JSONObject configDetails = isReport ? reqJson.getJSONObject("CUSTOM_REPORT_DETAILS")
                : reqJson.getJSONObject("VIEW_DETAILS");
        // This call may set ALLOWED_GROUPS on reqJson, so it has to run before that key is copied
        // below.
        modifyReportsRequest(reqJson, requestHandler);
        // USER_ID comes from the request handler, not from the incoming JSON.
        newReqJson.put("USER_ID", requestHandler.getUserID());
        // TIMEZONE is copied with get, which throws when absent, so the incoming request must
        // carry it.
        newReqJson.put("TIMEZONE", reqJson.get("TIMEZONE"));
        // PREVIEW_TIME_RANGE with both startTime and endTime is required; getLong throws when
        // either is missing.
        newReqJson.put("START_TIME", configDetails.getJSONObject("PREVIEW_TIME_RANGE").getLong("startTime"));
        newReqJson.put("END_TIME", configDetails.getJSONObject("PREVIEW_TIME_RANGE").getLong("endTime"));
        if (reqJson.has("ALLOWED_GROUPS")) {
            newReqJson.put("ALLOWED_GROUPS", reqJson.get("ALLOWED_GROUPS"));
        }
        if (isReport) {
            JSONObject devices = configDetails.optJSONObject("DEVICES");
            JSONObject deviceCriteria = null;
            // An absent or empty DEVICES object leaves deviceCriteria null.
            if (devices != null && devices.length() > 0) {
                // DEVICES is rebuilt from its string form, giving an object separate from the one
                // held in configDetails.
                deviceCriteria = new JSONObject(configDetails.optString("DEVICES"));
            }
            // REPORTCRITERIA is stored as JSON text and is required; it is parsed here into an
            // object.
            JSONObject criteria = new JSONObject(configDetails.getString("REPORTCRITERIA"));
            // When deviceCriteria is null, org.json's put leaves the deviceCriteria key out, so
            // CRITERIA then holds only filterCriteria.
            newReqJson.put("CRITERIA", new JSONObject().put("deviceCriteria", deviceCriteria).put("filterCriteria", criteria));
        }

        JSONArray rowFields = new JSONArray();
        if (configDetails.has("SUMMARY_FIELDS")) {

            for (final Object ob : configDetails.getJSONArray("SUMMARY_FIELDS")) {
                final org.json.JSONObject jOb = (org.json.JSONObject) ob;
                final org.json.JSONObject rFieldParams = new org.json.JSONObject();
                // Each summary entry must carry id; unit is read with opt, so a missing unit
                // leaves FIELD_UNIT out of the entry.
                rFieldParams.put("FIELD_ID", jOb.get("id"));
                // Summary row fields use a size of 10.
                rFieldParams.put("SIZE", 10);
                rFieldParams.put("FIELD_UNIT", jOb.opt("unit"));
                rowFields.put(rFieldParams);
            }
        }

        if (configDetails.has("PIVOT_FIELDS")) {
            final org.json.JSONObject pivotFields = configDetails.getJSONObject("PIVOT_FIELDS");

            // A missing TYPE yields null here, which selects the untyped branch below.
            final String type = pivotFields.optString("TYPE", null);
            final org.json.JSONObject columnField = new org.json.JSONObject();
            // A typed pivot column uses a size of 5 and sorts by its type. When the type is
            // missing, the size is 10 for a report and 5 for a view.
            if (type != null) {
                // Only the CUSTOM type carries explicit COLUMN_VALUES.
                if (type.equalsIgnoreCase("CUSTOM")) {
                    // For a CUSTOM pivot, COLUMN_VALUES is copied only when present; for example,
                    // type CUSTOM with two values gives SORT_BY CUSTOM, SIZE 5 and those two
                    // values.
                    JSONArray values = pivotFields.getJSONObject("COLUMN_FIELD").optJSONArray("COLUMN_VALUES");
                    if(values != null) {
                        columnField.put("COLUMN_VALUES", values);
                    }
                }
                columnField.put("SORT_BY", type);
                columnField.put("SIZE", 5);
            } else {
                columnField.put("SIZE", isReport ? 10 : 5);
            }
            // COLUMN_FIELD and its id are required whenever PIVOT_FIELDS is present, whatever the
            // type.
            columnField.put("FIELD_ID", pivotFields.getJSONObject("COLUMN_FIELD").get("id"));
            columnField.put("FIELD_UNIT", pivotFields.getJSONObject("COLUMN_FIELD").opt("unit"));

            final org.json.JSONObject rowField = pivotFields.optJSONObject("ROW_FIELD");
            if (rowField != null) {
                // The pivot row field is appended after any summary fields, always with SIZE 10.
                rowFields.put(new org.json.JSONObject().put("FIELD_ID", rowField.get("id"))
                        .put("FIELD_UNIT", rowField.opt("unit")).put("SIZE", 10));
            }

            if (columnField != null) {
                newReqJson.put("COLUMN_FIELDS", columnField);
            }
        }

        if (configDetails.has("AGGREGATION_FIELDS")) {
            final org.json.JSONObject aggFields = configDetails.getJSONObject("AGGREGATION_FIELDS");
            // Only a non-COUNT aggregation adds DATA_FIELDS. A COUNT, or a missing aggId, sends no
            // data field at all.
            if (aggFields.has("aggId") && !aggFields.get("aggId").toString().equalsIgnoreCase("COUNT")) { // No I18N

                final org.json.JSONObject jOb = new org.json.JSONObject();
                // For example, aggId SUM with fieldId 12 gives DATA_FIELDS [{AGGREGATION_TYPE:
                // SUM, FIELD_ID: 12}]; fieldId is read with get, so it must be present for every
                // non-COUNT aggregation.
                jOb.put("AGGREGATION_TYPE", aggFields.get("aggId"));
                jOb.put("FIELD_ID", aggFields.get("fieldId"));
                newReqJson.put("DATA_FIELDS", new JSONArray().put(jOb));
            }
        }

        // ROW_FIELDS is left out entirely when neither summary nor pivot row fields were given.
        if (rowFields.length() > 0) {
            newReqJson.put("ROW_FIELDS", rowFields);
        }
        return newReqJson;
    }


    /**
     * Without a reports adapter, no check is made and access is allowed.
     */
    public static void checkViewAccessForReport(final Long reportId) throws Exception {
        // The adapter decides for the current user from UserHandler.getUserId(); a refusal throws
        // the status code built from 7426, the same one checkManageAccessForReport throws.
        final ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null && !reportsAdapter.hasReportViewAccess(reportId, UserHandler.getUserId())) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    /**
     * Maps each report id to its category's name. The display name is used, and translated only
     * for predefined categories, when getDisplayName is set and a display name exists. Otherwise
     * CATEGORY_NAME is used.
     */
    public static HashMap<Long, String> getCategoryNamesForReportIds(boolean getDisplayName, final Long... reportIDs) throws Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "IS_PREDEFINED"));
        // The key columns of all three tables are selected, and the nested getRows calls below
        // walk from category rows to their groups and from each group to its reports.
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsGroups",
                new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"),
                        Column.getColumn("FwReportsGroups", "CATEGORY_ID"), 0),
                2));
        selectQuery.addJoin(
                new Join("FwReportsGroups", "FwReports",
                        new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"),
                                Column.getColumn("FwReports", "GROUP_ID"), 0),
                        2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIDs, 8));
        final DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        HashMap<Long, String> categoryNames = new HashMap<Long, String>();
        ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
        if (!dobj.isEmpty()) {
            for (final Iterator rowIterator = dobj.getRows("FwReportsCategories"); rowIterator.hasNext(); ) {
                final Row categoryRow = (Row) rowIterator.next();
                for (final Iterator groupRowItet = dobj.getRows("FwReportsGroups", categoryRow); groupRowItet.hasNext(); ) {
                    for (final Iterator reportRowItet = dobj.getRows("FwReports",
                            (Row) groupRowItet.next()); reportRowItet.hasNext(); ) {
                        final Row reportRow = (Row) reportRowItet.next();
                        // The name depends only on the category row, so every report under the
                        // same category maps to the same string; IS_PREDEFINED is unboxed only
                        // when a display name is used.
                        String displayName = (String) categoryRow.get("DISPLAY_NAME");
                        String categoryName = (String) categoryRow.get("CATEGORY_NAME");
                        if(getDisplayName && displayName != null) {
                            if((boolean)categoryRow.get("IS_PREDEFINED")) {
                                displayName = instance.getString(displayName);
                            }
                        }
                        else {
                            displayName = categoryName;
                        }
                        categoryNames.put((Long) reportRow.get("REPORT_ID"), displayName);
                    }
                }
            }
        }
        return categoryNames;
    }

    /**
     * Same as the category variant, but at group level; the name is resolved once per group and
     * shared by all of its reports.
     */
    public static HashMap<Long, String> getGroupNamesForReportIds(boolean getDisplayName, final Long... reportIDs) throws Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addJoin(
                new Join("FwReportsGroups", "FwReports",
                        new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"),
                                Column.getColumn("FwReports", "GROUP_ID"), 0),
                        2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIDs, 8));
        final DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        HashMap<Long, String> groupNames = new HashMap<Long, String>();
        if (!dobj.isEmpty()) {
            ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
            for (final Iterator grpRowIterator = dobj.getRows("FwReportsGroups"); grpRowIterator.hasNext(); ) {
                final Row groupRow = (Row) grpRowIterator.next();
                String displayName = (String) groupRow.get("DISPLAY_NAME");
                String groupName = (String) groupRow.get("GROUP_NAME");
                if(getDisplayName && displayName != null) {
                    if((boolean)groupRow.get("IS_PREDEFINED")) {
                        displayName = instance.getString(displayName);
                    }
                }
                else {
                    displayName = groupName;
                }
                // Reports are reached through their group row, so a requested id with no group row
                // is absent from the map.
                for (final Iterator reportRowItet = dobj.getRows("FwReports", groupRow); reportRowItet.hasNext(); ) {
                    final Row reportRow = (Row) reportRowItet.next();
                    groupNames.put((Long) reportRow.get("REPORT_ID"), displayName);
                }
            }
        }
        return groupNames;
    }

    /**
     * getReportsViewsDO
     *
     * @param reportId
     * @return DataObject
     * @throws DataAccessException
     */
    public static DataObject getReportsViewsDO(final Long... reportId) throws DataAccessException {
        // Fetches the reports with their views, view types, view rows, view data and report type;
        // view columns, view values and field mappings are not part of this query.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        selectReportsColumns(query);
        selectReportsViewsColumns(query);
        selectReportsViewsTypesColumns(query);
        selectReportsViewsRowsColumns(query);
        selectReportsViewsDataColumns(query);
        selectReportsTypesColumns(query);
        query.addJoin(new Join("FwReports", "FwReportsViews", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        query.addJoin(
                new Join("FwReportsViews", "FwReportsViewsTypes", new String[]{"VIEW_TYPE_ID"}, new String[]{"VIEW_TYPE_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsData", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, 1));
        query.addJoin(new Join("FwReports", "FwReportsTypes", new String[]{"REPORT_TYPE_ID"}, new String[]{"REPORT_TYPE_ID"}, 2));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true));
        final Criteria criteria = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 8);
        query.setCriteria(criteria);
        return DBHandler.getPersistence().get(query);
    }

    public static DataObject getReportCategoryDO() throws DataAccessException {
        // Fetches visible categories with the standard category columns through the lite
        // persistence; getAllCategories builds its option list from it.
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        selectReportsCategoriesColumns(selectQuery);
        selectQuery
                .setCriteria(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, 0));
        return DBHandler.getPersistenceLiteObject().get(selectQuery);
    }

    /**
     * getDisplayName
     *
     * @param row
     * @param columnName
     * @param resourceBundle
     * @return Object
     */
    public static Object getDisplayName(Row row, String columnName, ADSResourceBundle resourceBundle) {
        // A DISPLAY_NAME is treated as a bundle key and resolved with handleGetObject, while the
        // columnName fallback is returned untranslated. With a null bundle the stored DISPLAY_NAME
        // is returned as is. For example, DISPLAY_NAME null and GROUP_NAME "Logons" give "Logons".
        String displayName = (String) row.get("DISPLAY_NAME");
        if (displayName == null) {
            return row.get(columnName);
        }
        return resourceBundle == null ? displayName : resourceBundle.handleGetObject(displayName);
    }

    /**
     * getDisplayName
     *
     * @param row
     * @param columnName
     * @param resourceBundle
     * @return Object
     */
    public static Object getDisplayName(JSONObject row, String columnName, ADSResourceBundle resourceBundle) {
        // optString yields "" rather than null for an absent key, hence the empty check. This
        // variant requires a non-null bundle.
        String displayName = row.optString("FwReports_DISPLAY_NAME");
        if(displayName == null || displayName.isEmpty()) {
            // The fallback uses getString, which throws when columnName is absent, and unlike the
            // Row variant the fallback is also passed through the bundle. The display key read is
            // always FwReports_DISPLAY_NAME, whatever columnName is.
            displayName = row.getString(columnName);
        }
        return resourceBundle.handleGetObject(displayName);
    }

    /**
     * getModuleIDforCatgoryID
     *
     * @param catogoryID
     * @return Long
     * @throws DataAccessException
     */
    public static Long getModuleIDforCatgoryID(final Long catogoryID) throws DataAccessException {
        // Returns MODULE_ID of the first category row with this id; the value is unboxed and boxed
        // again for the Long return.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsCategories", "MODULE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), catogoryID, 0));
        final DataObject doo = DBHandler.getPersistenceObject().get(query);
        return ((Long) doo.getFirstValue("FwReportsCategories", "MODULE_ID")).longValue();
    }

    /**
     * getPredefinedReportModules
     *
     * @return DataObject
     * @throws DataAccessException
     */
    public static DataObject getPredefinedReportModules() throws DataAccessException {
        // Keeps modules that are both predefined and visible, ordered by PRIORITY;
        // getReportModules relies on that order when it picks SELECTED.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules"));
        selectReportsModulesColumns(query);
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsModules", "PRIORITY"), true));
        Criteria cri = new Criteria(Column.getColumn("FwReportsModules", "IS_PREDEFINED"), true, 0);
        cri = cri.and(new Criteria(Column.getColumn("FwReportsModules", "IS_VISIBLE"), true, 0));
        query.setCriteria(cri);
        return DBHandler.getPersistenceObject().get(query);
    }

    /**
     * getReportModules
     *
     * @param userID
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject getReportModules(final Long userID) throws Exception {
        // Uses the bundle of the passed userID rather than the current user's.
        final ADSResourceBundle rb = I18N.getInstance().getBundle(userID);
        final JSONArray modulesList = new JSONArray();
        final JSONObject modules = new JSONObject();
        final DataObject doo = getPredefinedReportModules();
        Iterator<?> it = doo.getRows("FwReportsModules");
        // This list is null when no adapter is set, and a null list keeps every module.
        final List<Long> visibleModuleList = getVisibleModules(userID);
        while (it.hasNext()) {
            final Row row = (Row) it.next();
            final String moduleName = (String) row.get("MODULE_NAME");
            String title = (String) row.get("DISPLAY_NAME");
            if (title == null) {
                title = moduleName;
            }
            final JSONObject module = new JSONObject();
            Long moduleId = (Long) row.get("MODULE_ID");
            // A module is skipped only when an adapter returned a list and this id is not in it.
            if (visibleModuleList != null && !visibleModuleList.contains(moduleId)) {

                continue;
            }
            module.put("id", moduleId);
            module.put("title", rb.getString(title));
            modulesList.put(module);
        }
        modules.put("DATA", modulesList);
        if (modulesList.length() > 0) {
            // SELECTED is the id of the first kept module, the lowest PRIORITY since the modules
            // query is sorted. For example, modules 2 and 5 with 5 hidden for the user give DATA
            // with module 2 and SELECTED 2. With no module kept, SELECTED is absent.
            modules.put("SELECTED", ((JSONObject) modulesList.get(0)).get("id"));
        }
        final JSONObject result = new JSONObject();
        result.put("REPORT_MODULES", modules);
        return result;
    }

    /**
     * Defaults to true when no adapter is set.
     */
    public static boolean hasCategories(Long moduleId, Long userId) throws Exception {
        final ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        boolean hasCategories = true;
        if (reportsAdapter != null) {
            hasCategories = reportsAdapter.hasCategories(moduleId, userId);
        }
        return hasCategories;
    }

    /**
     * getReportCategories
     *
     * @param userID
     * @param moduleid
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject getReportCategories(final Long userID, final Long moduleid) throws Exception {
        final ADSResourceBundle rb = I18N.getInstance().getBundle(userID);
        final JSONArray categoryList = new JSONArray();
        // Categories here are visible, predefined and, unless moduleid is null or 0, limited to
        // that module, in PRIORITY order.
        final DataObject doo = getReportCategoryDOForModule(moduleid);
        final Iterator<?> it = doo.getRows("FwReportsCategories");
        while (it.hasNext()) {
            final Row row = (Row) it.next();
            final JSONObject category = new JSONObject();
            category.put("id", row.get("CATEGORY_ID"));
            // Uses DISPLAY_NAME directly as the bundle key, with no fallback to CATEGORY_NAME.
            category.put("title", rb.getString((String) row.get("DISPLAY_NAME")));
            categoryList.put(category);
        }
        final JSONObject result = new JSONObject();
        result.put("REPORTCATEGORIES", categoryList);
        return result;
    }

    /**
     * getReports
     *
     * @param userID
     * @param groupID
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject getReports(final Long userID, final Long groupID) throws Exception {
        final ADSResourceBundle rb = I18N.getInstance().getBundle(userID);
        final JSONArray reportsList = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "IS_VISIBLE"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "IS_PREDEFINED"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReports", "PRIORITY"));
        // Only visible reports of the group are read, before the adapter gets a chance to change
        // the query.
        Criteria crit = new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), true, 0);
        crit = crit.and(new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupID, 0));
        selectQuery.setCriteria(crit);
        // The adapter may replace the query, so its result is used instead of the original.
        ReportsQueryAdapter predefinedReportsFilterQueryAdapter = ReportsFactory.getInstance()
                .predefinedReportsFilterQueryAdapter();
        if (predefinedReportsFilterQueryAdapter != null) {
            selectQuery = predefinedReportsFilterQueryAdapter.getModifiedQuery(selectQuery);
        }
        final DataObject reportsDO = DBHandler.getPersistenceObject().get(selectQuery);
        selectQuery = new SelectQueryImpl(Table.getTable("FwReportsVsUsers"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "REPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsUsers", "PRIORITY"));
        // All of the user's per-report rows are fetched once and matched to each report in memory
        // below, instead of one query per report.
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userID, 0));
        final DataObject reportsVsUsrDO = DBHandler.getPersistenceObject().get(selectQuery);
        final Iterator<?> it = reportsDO.getRows("FwReports");
        while (it.hasNext()) {
            final Row r = (Row) it.next();
            final JSONObject report = new JSONObject();
            Boolean isPredefined = (Boolean) r.get("IS_PREDEFINED");
            final String reportName;
            // IS_PREDEFINED is unboxed here, so it must not be null. A predefined report with
            // DISPLAY_NAME gets the bundle text; any other report shows its stored REPORT_NAME.
            if (isPredefined && r.get("DISPLAY_NAME") != null) {
                reportName = rb.getString((String) r.get("DISPLAY_NAME"));
            } else {
                reportName = (String) r.get("REPORT_NAME");
            }
            report.put("name", reportName);
            final Long reportID = (Long) r.get("REPORT_ID");
            report.put("id", reportID);
            final Criteria reportCrit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportID,
                    0);
            final Iterator<?> userit = reportsVsUsrDO.getRows("FwReportsVsUsers", reportCrit);
            // A per-user row, when present, overrides the report's own IS_ENABLED and PRIORITY.
            if (userit.hasNext()) {
                final Row reportsVsUsrRow = (Row) userit.next();
                report.put("is_enabled", reportsVsUsrRow.get("IS_ENABLED"));
                report.put("priority", reportsVsUsrRow.get("PRIORITY"));
            } else {
                report.put("is_enabled", r.get("IS_ENABLED"));
                report.put("priority", r.get("PRIORITY"));
            }
            reportsList.put(report);
        }
        // Sorted by the lowercase priority key, which holds the per-user PRIORITY when a user row
        // exists and the report's own PRIORITY otherwise.
        JSONUtil.sortJSONArray(reportsList, "priority", true);
        final JSONObject result = new JSONObject();
        result.put("REPORTGROUPS_REPORTS", reportsList);
        return result;
    }

    /**
     * getReportGroups
     *
     * @param userID
     * @param groupID
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject getReportGroups(final Long userID, final Long groupID) throws Exception {
        final JSONObject result = new JSONObject();
        JSONArray reportsList = new JSONArray();
        JSONObject report = new JSONObject();
        // The DataObject holds the group's reports joined to their types, their sub-group mappings
        // and this user's per-report rows; the adapter may change that query.
        final DataObject doo = getReportsDOForReportGroup(groupID, userID);
        Row reportTypeRow = doo.getRow("FwReportsTypes",
                new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), "group", 0));
        final ADSResourceBundle rb = I18N.getInstance().getBundle(userID);
        Set<Long> loadedreports = new HashSet<>();
        Criteria excludeRepo = null;
        // Sub-group parents and their members are listed first and then excluded from the flat
        // pass. The exclusion stays null when no "group" type exists.
        if (reportTypeRow != null) {
            reportsList = getReportGroupsAndSubGroups(doo, reportTypeRow, rb, loadedreports);
            excludeRepo = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), loadedreports.toArray(),
                    9);
        }
        final Iterator<?> it = doo.getRows("FwReports", excludeRepo);
        while (it.hasNext()) {
            final Row r = (Row) it.next();
            report = new JSONObject();
            final Boolean isPredefined = (Boolean) r.get("IS_PREDEFINED");
            final String reportName;
            if (isPredefined && r.get("DISPLAY_NAME") != null) {
                reportName = rb.getString((String) r.get("DISPLAY_NAME"));
            } else {
                reportName = (String) r.get("REPORT_NAME");
            }
            report.put("name", reportName);
            final Long reportID = (Long) r.get("REPORT_ID");
            report.put("id", reportID);
            // PRIORITY comes from the report row, not from the user's row, so the sort below
            // orders by report priorities.
            int priority = (int) r.get("PRIORITY");
            report.put("PRIORITY", priority);
            Criteria usercrit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportID,
                    0);
            // is_enabled is true unless the user has a row for this report with IS_ENABLED false.
            // For example, no user row gives true, a row with IS_ENABLED true gives true, and a
            // row with false gives false.
            usercrit = usercrit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"), false, 0));
            final Iterator<?> userit = doo.getRows("FwReportsVsUsers", usercrit);
            report.put("is_enabled", !userit.hasNext());
            reportsList.put(report);
        }
        // Without a "group" type, the order of the query's FwReportsVsUsers priority sort is kept.
        if (reportTypeRow != null) {
            JSONUtil.sortJSONArray(reportsList, "PRIORITY", true);
        }
        result.put("REPORTGROUPS_REPORTS", reportsList);
        return result;
    }

    /**
     * getReportGroupsAndSubGroups
     *
     * @param doo
     * @param reportTypeRow
     * @param rb
     * @param loadedreports
     * @return JSONArray
     * @throws Exception
     */
    public static JSONArray getReportGroupsAndSubGroups(DataObject doo, Row reportTypeRow, ADSResourceBundle rb,
            Set<Long> loadedreports) throws Exception {
        final JSONArray reportsList = new JSONArray();
        JSONObject report;
        // Parents here are all "group"-type reports in the DataObject; no IS_VISIBLE filter is
        // added, unlike getReportswithSubgroups, and getReportsDOForReportGroup already limits the
        // rows to one group.
        long reportTypeId = (long) reportTypeRow.get("REPORT_TYPE_ID");

        Criteria groupCriteria = new Criteria(Column.getColumn("FwReports", "REPORT_TYPE_ID"), reportTypeId,
                0);
        Iterator<?> subGroupReport = doo.getRows("FwReports", groupCriteria);
        while (subGroupReport.hasNext()) {
            report = new JSONObject();
            final JSONArray subgroup = new JSONArray();
            Row subGroupReportRow = (Row) subGroupReport.next();
            final Boolean isPredefined = (Boolean) subGroupReportRow.get("IS_PREDEFINED");
            final String reportName;
            if (isPredefined && subGroupReportRow.get("DISPLAY_NAME") != null) {
                reportName = rb.getString((String) subGroupReportRow.get("DISPLAY_NAME"));
            } else {
                reportName = (String) subGroupReportRow.get("REPORT_NAME");
            }
            report.put("name", reportName);
            final Long reportID = (Long) subGroupReportRow.get("REPORT_ID");
            report.put("id", reportID);
            int priority = (int) subGroupReportRow.get("PRIORITY");
            report.put("PRIORITY", priority);
            Criteria usercrit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportID,
                    0);
            usercrit = usercrit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"), false, 0));
            final Iterator<?> userit = doo.getRows("FwReportsVsUsers", usercrit);
            report.put("is_enabled", !userit.hasNext());
            // The parent id is recorded so that getReportGroups leaves it out of the flat list.
            loadedreports.add(reportID);

            Criteria criteria = new Criteria(Column.getColumn("FwReportsGroupReportMapping", "REPORT_ID"), reportID,
                    0);
            // Mapping rows are matched by the parent's REPORT_ID, the column
            // getReportsDOForReportGroup joins on; each REFERENCE_REPORT_ID names a member that
            // must also be in the DataObject, as the member row is used without a null check.
            Iterator<Row> groupmapping = doo.getRows("FwReportsGroupReportMapping", criteria);
            while (groupmapping.hasNext()) {
                Row mappingRow = groupmapping.next();
                Row reportRow = doo.getRow("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"),
                        mappingRow.get("REFERENCE_REPORT_ID"), 0));
                Boolean subGroupIsPredefined = (Boolean) reportRow.get("IS_PREDEFINED");
                String subGroupReportName;
                if (subGroupIsPredefined && reportRow.get("DISPLAY_NAME") != null) {
                    subGroupReportName = (String) reportRow.get("DISPLAY_NAME");
                } else {
                    subGroupReportName = (String) reportRow.get("REPORT_NAME");
                }
                JSONObject subGrpReport = new JSONObject();
                // A member's name is passed through the bundle whether it came from DISPLAY_NAME
                // or REPORT_NAME, unlike the parent above, which translates only a predefined
                // DISPLAY_NAME.
                subGroupReportName=rb.getString(subGroupReportName);
                subGrpReport.put("name", subGroupReportName);
                final Long subGroupReportID = (Long) reportRow.get("REPORT_ID");
                subGrpReport.put("id", subGroupReportID);
                int subGroupPriority = (int) reportRow.get("PRIORITY");
                subGrpReport.put("PRIORITY", subGroupPriority);
                loadedreports.add(subGroupReportID);
                Criteria subGroupusercrit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), subGroupReportID,
                        0);
                subGroupusercrit = subGroupusercrit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"), false,
                        0));
                final Iterator<?> subGroupuserit = doo.getRows("FwReportsVsUsers", subGroupusercrit);
                // Members get the same is_enabled rule as their parent: false only when the user
                // has a row for them with IS_ENABLED false.
                subGrpReport.put("is_enabled", !subGroupuserit.hasNext());
                subgroup.put(subGrpReport);
            }
            report.put("SUB_GROUP", subgroup);
            reportsList.put(report);
        }
        return reportsList;
    }

    /**
     * getReportCategoryDOForModule
     *
     * @param moduleid
     * @return DataObject
     * @throws DataAccessException
     */
    public static DataObject getReportCategoryDOForModule(final Long moduleid) throws DataAccessException {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        final String[] moduleIdKey = {"MODULE_ID"};
        // Categories are joined to their module by MODULE_ID; getReportCategories reads only the
        // category rows.
        query.addJoin(new Join(Table.getTable("FwReportsCategories"), Table.getTable("FwReportsModules"), moduleIdKey,
                moduleIdKey, 1));
        Criteria cri = new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, 0);
        cri = cri.and(new Criteria(Column.getColumn("FwReportsCategories", "IS_PREDEFINED"), true, 0));
        // A null or 0 moduleid returns the categories of all modules.
        if (moduleid != null && moduleid != 0) {
            cri = cri.and(new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"), moduleid, 0));
        }
        query.setCriteria(cri);
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsCategories", "PRIORITY"), true));
        return DBHandler.getPersistenceObject().get(query);
    }

    /**
     * getReportsDOForReportGroup
     *
     * @param groupID
     * @param userID
     * @return DataObject
     * @throws Exception
     */
    public static DataObject getReportsDOForReportGroup(final Long groupID, final Long userID) throws Exception {
        final String[] repTypeIdKey = {"REPORT_TYPE_ID"};
        final String[] reportIdKey = {"REPORT_ID"};
        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        selectReportsColumns(query);
        selectReportsVsUsersColumns(query);
        query.addJoin(new Join("FwReports", "FwReportsTypes", repTypeIdKey, repTypeIdKey, 1));
        // Here the mapping is joined on REPORT_ID on both sides, so the DataObject holds mapping
        // rows where a fetched report is the parent, which is what getReportGroupsAndSubGroups
        // looks up; getReportsTableSelectQuery instead pairs REPORT_ID with REFERENCE_REPORT_ID.
        query.addJoin(new Join("FwReports", "FwReportsGroupReportMapping", reportIdKey, reportIdKey, 1));
        query.addJoin(new Join(Table.getTable("FwReports"), Table.getTable("FwReportsVsUsers"), reportIdKey, reportIdKey,
                1));
        Criteria crit = new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupID, 0);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userID, 0));
        query.setCriteria(crit);
        // Rows are sorted by the user's per-report PRIORITY, an order getReportGroups keeps when
        // no "group" type exists.
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsUsers", "PRIORITY"), true));
        ReportsQueryAdapter predefinedReportsFilterQueryAdapter = ReportsFactory.getInstance()
                .predefinedReportsFilterQueryAdapter();
        if (predefinedReportsFilterQueryAdapter != null) {
            query = predefinedReportsFilterQueryAdapter.getModifiedQuery(query);
        }
        return DBHandler.getPersistenceObject().get(query);
    }

    /**
     * Read through the cached persistence. Both a missing row and a null VALUE give defaultIfNull.
     */
    public static Object getPropertyValue(String propertyKey, Object defaultIfNull) throws DataAccessException {
        // The value is returned with whatever type the cached row holds;
        // getMaxReportSelectionLimit converts it, while getMaxAggregationLimit returns it
        // unchanged.
        DataObject dObj = DBHandler.getCachedReadPersistence().get("FwReportsProperties",
                new Criteria(Column.getColumn("FwReportsProperties", "KEY"), propertyKey, 0));
        Row row = dObj.getRow("FwReportsProperties");
        Object value = null;
        if (row != null) {
            value = row.get("VALUE");
        }
        return value != null ? value : defaultIfNull;
    }

    /**
     * Returns field names that are either not clickable at all, or clickable but with columnName
     * set to false.
     */
    public static List<String> getExcludedFields(final String columnName) throws DataAccessException {
        List<String> fieldsList = new ArrayList<String>();
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsFieldConfig"));
        Criteria criteria1 = new Criteria(Column.getColumn("FwReportsFieldConfig", "IS_CLICKABLE"), true,
                0);
        // columnName names a flag column of FwReportsFieldConfig; the callers here pass
        // IS_AGGREGATABLE and IS_FILTERABLE. For example, a clickable field with IS_FILTERABLE
        // false is excluded for criteria, and a field that is not clickable is excluded for every
        // flag.
        criteria1 = criteria1.and(new Criteria(Column.getColumn("FwReportsFieldConfig", columnName), false, 0));
        final Criteria criteria2 = new Criteria(Column.getColumn("FwReportsFieldConfig", "IS_CLICKABLE"), false,
                0);
        selectQuery.setCriteria(criteria1.or(criteria2));
        selectQuery.addJoin(
                new Join("FwReportsFieldConfig", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsFieldConfig", "UNIQUE_ID"));
        final DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Iterator<?> adsFieldsIt = dataObject.getRows("ADSFields");
        while (adsFieldsIt.hasNext()) {
            Row row = (Row) adsFieldsIt.next();
            fieldsList.add((String) row.get("NAME"));
        }
        return fieldsList;
    }

    public static String getCategoryName(final Long categoryID) {
        // Returns the stored CATEGORY_NAME untranslated, or null when no category has this id.
        Row row = DBUtil.getFirstRow("FwReportsCategories",
                new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryID, 0));
        if (row != null) {
            return (String) row.get("CATEGORY_NAME");
        } else {
            return null;
        }
    }

    public static String getReportGroupName(final Long groupId) {
        // Returns the stored GROUP_NAME untranslated, or null when no group has this id.
        Row row = DBUtil.getFirstRow("FwReportsGroups",
                new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), groupId, 0));

        if (row != null) {
            return (String) row.get("GROUP_NAME");
        } else {
            return null;
        }
    }

    /**
     * isViewEnabled
     *
     * @param viewId
     * @return boolean
     * @throws DataAccessException
     *
     */
    public static boolean isViewEnabled(final Long viewId) throws DataAccessException {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(new Column("FwReportsViews", "VIEW_ID"), viewId, 0)
                .and(new Criteria(new Column("FwReportsViews", "IS_ENABLED"), true, 0)));
        // True only when a view with this id exists and its IS_ENABLED is true; checkViewEnabled
        // applies a different rule.
        return !DBHandler.getPersistenceObject().get(query).isEmpty();
    }

    /**
     * modifyReportsRequest
     *
     * @param reqJSONObject
     * @param requestHandler
     * @throws Exception
     */
    public static void modifyReportsRequest(JSONObject reqJSONObject, ClientRequestHandler requestHandler) throws Exception {
        final ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null) {
            // Only ALLOWED_GROUPS is taken from the adapter's result; any other keys it returns
            // are not copied.
            final JSONObject jsonObject = reportsAdapter.modifyReportsRequest(reqJSONObject, requestHandler);
            if (jsonObject != null) {
                JSONArray allowedGroups = jsonObject.optJSONArray("ALLOWED_GROUPS");
                if (allowedGroups != null) {
                    reqJSONObject.put("ALLOWED_GROUPS", allowedGroups);
                }
            }
        }
        // USER_ID and IS_ADMIN_REQUEST are set after the adapter call, so they replace any values
        // the adapter or client put there; IS_ADMIN_REQUEST is the raw isAdminReq request
        // parameter.
        reqJSONObject.put("USER_ID", requestHandler.getUserID());
        reqJSONObject.put("IS_ADMIN_REQUEST", requestHandler.getRequestParameter("isAdminReq"));
    }

    /**
     * addPromotionCache
     *
     * @return Object
     * @throws DataAccessException
     */
    public static Object addPromotionCache() throws DataAccessException {
        JSONObject promotions = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwCategoriesToPromotionMapping"));
        selectQuery.addSelectColumn(Column.getColumn("FwCategoriesToPromotionMapping", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwCategoriesToPromotionMapping", "PROMOTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwCategoriesToPromotionMapping", "MAPPING_CRITERIA"));
        selectPromotionDetailsColumns(selectQuery);
        // Each mapping row is joined to its promotion details by PROMOTION_ID; the loop below
        // walks the details rows and finds the linked mapping row for each.
        selectQuery.addJoin(new Join("FwCategoriesToPromotionMapping", "FwPromotionDetails",
                new String[]{"PROMOTION_ID"}, new String[]{"PROMOTION_ID"}, 2));
        final DataObject dataObject = DBHandler.getPersistenceLiteObject().get(selectQuery);
        if(!dataObject.isEmpty()) {
            Iterator it = dataObject.getRows("FwPromotionDetails");
            while(it.hasNext()){
                JSONObject promotionDetail = new JSONObject();
                Row row = (Row) it.next();
                // MAPPING_CRITERIA is read as the category id the promotion belongs to and becomes
                // the entry's key as a string, so 12 becomes "12".
                final long categorId = (long) dataObject.getRow("FwCategoriesToPromotionMapping",row).get("MAPPING_CRITERIA");
                promotionDetail.put("IS_PROMO_NEEDED", (boolean) row.get("IS_PROMO_NEEDED"));
                promotionDetail.put("PROMO_ICON_CLASS", (String) row.get("PROMO_ICON_CLASS"));
                promotionDetail.put("PROMO_TEXT", (String) row.get("PROMO_TEXT"));
                promotionDetail.put("PROMOTION_ADAPTER", (String) row.get("PROMOTION_ADAPTER"));
                promotionDetail.put("PROMO_ANCHORTAG", (String) row.get("PROMO_ANCHORTAG"));
                promotionDetail.put("PROMO_LINKURL", (String) row.get("PROMO_LINKURL"));
                promotionDetail.put("PROMOTION_ID", (Long)row.get("PROMOTION_ID"));
                // A later promotion for the same category id replaces the earlier one.
                promotions.put(String.valueOf(categorId), promotionDetail);
            }
            // The cache holds JSON text, not the object, and is written only when at least one
            // promotion exists, so getPromotions queries again on each call while there are none.
            CacheHandler.put("PROMOTION_CACHE", promotions.toString());
        }
        // Returns the same text that was cached, or "{}" when nothing was found, so the caller
        // always gets a parseable string.
        return promotions.toString();
    }

    /**
     * getPromotions
     *
     * @param requestJson
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject getPromotions(JSONObject requestJson) throws Exception {

        // CATEGORY_ID is read as a string because the cache keys are category ids in string form.
        String categoryID = requestJson.optString("CATEGORY_ID", null);
        JSONObject promotionResult = new JSONObject();
        Object cacheObject = CacheHandler.get("PROMOTION_CACHE");
        if (cacheObject == null) {
            cacheObject = ReportsUtil.addPromotionCache();
        }
        if (cacheObject != null) {
            // The cached text is parsed anew on each call, so changes made to promotionResult do
            // not alter the cached text.
            JSONObject promotionCache = new JSONObject(cacheObject.toString());
            if (promotionCache.has(categoryID)) {
                promotionResult = (JSONObject) promotionCache.get(categoryID);
                String adapterName = promotionResult.optString("PROMOTION_ADAPTER", null);
                // The adapter is chosen by the entry's PROMOTION_ADAPTER name and receives the
                // same entry object this method returns.
                DefaultPromotionAdapter promotionAdapter = DefaultPromotionImpl.getInstance(adapterName);
                promotionAdapter.getPromotionDetails(promotionResult);
            }
        }
        return promotionResult;
    }

    public static List<Long> getVisibleModules(Long userID) throws Exception {
        // Returns null, not an empty list, when no adapter is set; getReportModules treats null as
        // no restriction.
        final ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        List<Long> visibleModules = null;
        if(reportsAdapter != null) {
            visibleModules = reportsAdapter.getVisibleModules(userID);
        }
        return visibleModules;
    }
    /**
     * Filters out field mappings whose IS_HIDDEN flag is set.
     */
    public static Criteria getCriteriaForExcludingHiddenFieldsInReportsVsFields() {
        return new Criteria(Column.getColumn("FwReportsVsADSFields", "IS_HIDDEN"), false, 0);
    }

    public static JSONArray getAllCategories(final ADSResourceBundle i18N) throws Exception {
        // Each visible category becomes an option with SERVER_VALUE as its id and CLIENT_VALUE as
        // the getDisplayName result for the given bundle.
        DataObject dataObject = ReportsUtil.getReportCategoryDO();
        Iterator<?> iterator = dataObject.getRows("FwReportsCategories");
        JSONArray resultArray = new JSONArray();
        while(iterator.hasNext()){
            Row row = (Row) iterator.next();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("SERVER_VALUE", row.get("CATEGORY_ID"));
            jsonObject.put("CLIENT_VALUE", getDisplayName(row, "CATEGORY_NAME", i18N));
            resultArray.put(jsonObject);
        }
        return resultArray;
    }

    public static JSONArray getFieldValue(String fieldName, DataObject dataObject) throws Exception {

        JSONObject fieldtypeOption = LogtypeFieldUtil.getFieldTypeAndOptions(dataObject, fieldName);
        // optJSONArray gives null when the field info has no options array, so callers must handle
        // a null result.
        return fieldtypeOption.optJSONArray("options");
    }

    /**
     * Reuses a custom group with this name in the category, or creates one. The returned GROUP_ID
     * is read after update so that a new row carries its generated id.
     */
    public static long addAndGetGroupID(final String groupName, final String categoryName) throws Exception {
        // The category is resolved by name through getCategoryId(String), which gives null for an
        // unknown name.
        Long categoryId = getCategoryId(categoryName);
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"));
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"), false, 0);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroups", "GROUP_NAME"), groupName, 0));
        // Only custom groups with this exact name in this category are reused; a predefined group
        // of the same name is not. For example, two calls with the same name and category create
        // the group once and return its id both times.
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), categoryId, 0));
        selectQuery.setCriteria(crit);
        DataObject dObj = DBHandler.getPersistence().get(selectQuery);
        if (dObj.isEmpty()) {
            final Row groupRow = new Row("FwReportsGroups");
            groupRow.set("CATEGORY_ID", categoryId);
            groupRow.set("GROUP_NAME", groupName);
            groupRow.set("DISPLAY_NAME", groupName);
            groupRow.set("IS_PREDEFINED", false);
            groupRow.set("SOURCE", ReportSourceTypes.CUSTOM.getValue());
            dObj.addRow(groupRow);
            dObj = DBHandler.getPersistence().update(dObj);
        }
        return (long) dObj.getFirstValue("FwReportsGroups", "GROUP_ID");
    }

    /**
     * The adapter may remove ids from groupIds in place. On any error the set is returned as it
     * stood, and the error is logged.
     */
    public static Set<Long> filterDeletableReportGroupIds(Set<Long> groupIds, DataObject reportsDO) {
        try {
            final ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
            if (reportsAdapter != null) {
                reportsAdapter.filterDeletableReportGroupIds(groupIds, reportsDO);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while filtering report group ids", e);
        }
        return groupIds;
    }

    public static DataObject getAssignReportAccessDO(Long... reportIds) throws Exception {
        // Loads the category, group and report chain for the given reports together with any
        // existing per-user rows at all three levels; assignReportAccess then adds the missing
        // rows to this DataObject.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        selectReportsCategoriesColumns(query);
        selectReportsGroupsColumns(query);
        selectReportsColumns(query);
        selectCategoriesVsUsersColumns(query);
        selectGroupsVsUsersColumns(query);
        selectReportsVsUsersColumns(query);
        query.addJoin(new Join("FwReportsCategories", "FwReportsGroups", new String[] { "CATEGORY_ID" },
                new String[] { "CATEGORY_ID" }, 2));
        query.addJoin(
                new Join("FwReportsGroups", "FwReports", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2));
        query.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers",
                new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 1));
        query.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers",
                new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 1));
        query.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[] { "REPORT_ID" },
                new String[] { "REPORT_ID" }, 1));
        Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportIds, 8);
        query.setCriteria(crit);
        return DBHandler.getPersistence().get(query);
    }

    public static DataObject getAssignReportGroupAccessDO(Long... groupIds) throws Exception {
        // Same as getAssignReportAccessDO one level higher: categories and groups with their
        // per-user rows, for assignGroupAccess.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        selectReportsCategoriesColumns(query);
        selectReportsGroupsColumns(query);
        selectCategoriesVsUsersColumns(query);
        selectGroupsVsUsersColumns(query);
        query.addJoin(new Join("FwReportsCategories", "FwReportsGroups", new String[] { "CATEGORY_ID" },
                new String[] { "CATEGORY_ID" }, 2));
        query.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers",
                new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 1));
        query.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers",
                new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 1));
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), groupIds, 8);
        query.setCriteria(crit);
        return DBHandler.getPersistence().get(query);
    }

    /**
     * Grants the users access to the report and writes the changes in a single update.
     */
    public static void assignReportAccess(Long reportId, Long ownerUserId, HashSet<Long> userIds) throws Exception {
        final DataObject dObj = getAssignReportAccessDO(reportId);
        assignReportAccess(dObj, reportId, ownerUserId, userIds);
        DBHandler.getPersistence().update(dObj);
    }

    public static void assignReportGroupAccess(Long groupId, Long userId) throws Exception {
        // Grants one user access to one group, creating the user's category row first when
        // missing, then writes the DataObject.
        final DataObject dObj = getAssignReportGroupAccessDO(groupId);
        assignGroupAccess(dObj, groupId, userId);
        DBHandler.getPersistence().update(dObj);
    }

    public static void assignReportAccess(Long ownerUserId, HashSet<Long> userIds, Long... reportIds) throws Exception {
        // All reports share one DataObject, so a group or category row added for one report is
        // found, not added again, when a later report in the same group is processed.
        final DataObject dObj = getAssignReportAccessDO(reportIds);
        for(int i=0; i<reportIds.length; i++) {
            assignReportAccess(dObj, reportIds[i], ownerUserId, userIds);
        }
        DBHandler.getPersistence().update(dObj);
    }

    /**
     * Adds missing per-user report rows. Group and category rows are created first, because each
     * child row stores its parent's UNIQUE_ID. Existing rows are left unchanged.
     */
    public static void assignReportAccess(DataObject dObj, Long reportId, Long ownerUserId, HashSet<Long> userIds)
            throws DataAccessException {
        // reportRow must be in dObj, since it is used without a null check;
        // getAssignReportAccessDO loads it.
        final Row reportRow = dObj.getRow("FwReports",
                new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
        Long groupId = (Long) reportRow.get("GROUP_ID");
        // New user rows copy the report's PRIORITY and IS_ENABLED as they stand at assignment
        // time.
        Object reportPriority = reportRow.get("PRIORITY");
        Boolean isEnabled = (Boolean) reportRow.get("IS_ENABLED");
        for (Iterator<Long> iterator = userIds.iterator(); iterator.hasNext();) {
            Long userId = iterator.next();
            Criteria crit = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, 0);
            crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportId, 0));
            Row repVsUserRow = dObj.getRow("FwReportsVsUsers", crit);
            if(repVsUserRow == null) {
                crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userId, 0)
                .and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), groupId, 0));
                Row grpVsUserRow = dObj.getRow("FwReportsGroupsVsUsers", crit);
                // The group row must exist before the lookup below, which reuses crit to read its
                // UNIQUE_ID.
                if(grpVsUserRow == null) {
                    assignGroupAccess(dObj, groupId, userId);
                }
                repVsUserRow = new Row("FwReportsVsUsers");
                repVsUserRow.set("REFERENCE_UNIQUE_ID", dObj.getValue("FwReportsGroupsVsUsers", "UNIQUE_ID", crit));
                repVsUserRow.set("REPORT_ID", reportId);
                repVsUserRow.set("USER_ID", userId);
                repVsUserRow.set("IS_ENABLED", isEnabled);
                repVsUserRow.set("PRIORITY", reportPriority);
                // IS_OWNER is set only when an owner is given, and is true just for that user.
                if(ownerUserId != null) {
                    // For example, owner 7 and users {7, 9} give IS_OWNER true for user 7 and
                    // false for user 9.
                    repVsUserRow.set("IS_OWNER", userId.equals(ownerUserId));
                }
                dObj.addRow(repVsUserRow);
            }
        }
    }

    /**
     * Adds missing per-user group rows, creating the parent category row first. New rows copy the
     * group's IS_ENABLED and PRIORITY.
     */
    public static void assignGroupAccess(DataObject dObj, Long groupId, Long... userIds) throws DataAccessException {
        // groupRow must be in dObj, since it is used without a null check;
        // getAssignReportGroupAccessDO and getAssignReportAccessDO both load it.
        final Row groupRow = dObj.getRow("FwReportsGroups",
                new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), groupId, 0));
        Long categoryId = (Long) groupRow.get("CATEGORY_ID");
        Object groupPriority = groupRow.get("PRIORITY");
        Boolean isEnabled = (Boolean) groupRow.get("IS_ENABLED");
        for(Long userId:userIds) {
            Criteria crit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), userId, 0)
            .and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), groupId, 0));
            Row grpVsUserRow = dObj.getRow("FwReportsGroupsVsUsers", crit);
            if(grpVsUserRow == null) {
                crit = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId,
                        0).and(new Criteria(
                        Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), categoryId, 0));
                Row catVsUserRow = dObj.getRow("FwReportsCategoriesVsUsers", crit);
                if (catVsUserRow == null) {
                    assignCategoryAccess(dObj, categoryId, userId);
                }
                grpVsUserRow = new Row("FwReportsGroupsVsUsers");
                // crit now matches the user's category row, which exists by this point, and its
                // UNIQUE_ID becomes the group row's REFERENCE_UNIQUE_ID.
                grpVsUserRow.set("REFERENCE_UNIQUE_ID", dObj.getValue("FwReportsCategoriesVsUsers", "UNIQUE_ID", crit));
                grpVsUserRow.set("GROUP_ID", groupId);
                grpVsUserRow.set("USER_ID", userId);
                grpVsUserRow.set("IS_ENABLED", isEnabled);
                grpVsUserRow.set("PRIORITY", groupPriority);
                dObj.addRow(grpVsUserRow);
            }
        }
    }

    public static JSONObject createAccessConfig(boolean isActionAllowed) {
        // Wraps a single flag under ACTION_ALLOWED.
        JSONObject accessConfig = new JSONObject();
        accessConfig.put("ACTION_ALLOWED", isActionAllowed);
        return accessConfig;
    }

    public static JSONObject getReportCreatedByConfig(String className, String createdBy) {
        // Builds the created-by badge: ICON_CLASS, TEXT and IS_CREATED_BY set to true.
        JSONObject createdByJson = new JSONObject();
        createdByJson.put("ICON_CLASS", className);
        createdByJson.put("TEXT", createdBy);
        createdByJson.put("IS_CREATED_BY", Boolean.TRUE);
        return createdByJson;
    }

    /**
     * Adds per-user category rows only where none exist. Priority and enabled state are copied
     * from the category.
     */
    public static void assignCategoryAccess(DataObject dObj, Long categoryId, Long... userIds) throws DataAccessException {
        final Row categoryRow = dObj.getRow("FwReportsCategories",
                new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryId, 0));
        Object categoryPriority = categoryRow.get("PRIORITY");
        Boolean isEnabled = (Boolean) categoryRow.get("IS_ENABLED");
        for(Long userId:userIds) {
            Criteria crit = new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), userId, 0)
            .and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "CATEGORY_ID"), categoryId, 0));
            Row catVsUserRow = dObj.getRow("FwReportsCategoriesVsUsers", crit);
            if(catVsUserRow == null) {
                // Category rows are the root of the per-user chain, so no REFERENCE_UNIQUE_ID is
                // set.
                catVsUserRow = new Row("FwReportsCategoriesVsUsers");
                catVsUserRow.set("CATEGORY_ID", categoryId);
                catVsUserRow.set("USER_ID", userId);
                catVsUserRow.set("IS_ENABLED", isEnabled);
                catVsUserRow.set("PRIORITY", categoryPriority);
                dObj.addRow(catVsUserRow);
            }
        }
    }

    public static void addSelectColumnsFromMap(final SelectQuery selectQuery,
            final HashMap<String, List<String>> tablesToColumnMap) {
        // Columns are added table by table in the map's key order, which a HashMap does not fix.
        for (final String tableName : tablesToColumnMap.keySet()) {
            for (final String columnName : tablesToColumnMap.get(tableName)) {
                selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
            }
        }
    }

    /**
     * When the user has a row for the category, the result follows that row's IS_ENABLED. Only
     * without such a row does the category's own IS_ENABLED decide. A null id is false.
     */
    public static boolean isCategoryEnabled(long userId, Long categoryId) throws DataAccessException {
        if(categoryId != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
            query.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
            query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "IS_ENABLED"));
            query.addSelectColumn(Column.getColumn("FwReportsCategoriesVsUsers", "UNIQUE_ID"));
            query.setCriteria(new Criteria(new Column("FwReportsCategoriesVsUsers", "CATEGORY_ID"), categoryId, 0).and(new Criteria(new Column("FwReportsCategoriesVsUsers", "USER_ID"), userId, 0)));
            DataObject dataObject = DBHandler.getPersistenceObject().get(query);
            if (!dataObject.isEmpty()) {
                // When the user has rows, the result is true if at least one of them has
                // IS_ENABLED true.
                return dataObject.getRow("FwReportsCategoriesVsUsers", new Criteria(new Column("FwReportsCategoriesVsUsers", "IS_ENABLED"), true, 0)) != null;
            }
            // No user row exists here, so the category's own IS_ENABLED decides.
            query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
            query.addSortColumn(new SortColumn(Column.getColumn("FwReportsCategories", "PRIORITY"), true));
            query.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
            query.setCriteria(new Criteria(new Column("FwReportsCategories", "IS_ENABLED"), true, 0).and(new Criteria(new Column("FwReportsCategories", "CATEGORY_ID"), categoryId, 0)));
            return !DBHandler.getPersistenceObject().get(query).isEmpty();
        }
        return false;
    }
    
    /**
     * Group access requires the category to be enabled for the user first, then applies the same
     * user-row-then-default rule.
     */
    public static boolean isGroupEnabled(long userId, Long groupId) throws DataAccessException {
        // A disabled or unknown category stops the check before any group query runs;
        // getCategoryIdFromGroupId gives null for an unknown group, and isCategoryEnabled answers
        // false for null.
        if(groupId != null && isCategoryEnabled(userId, getCategoryIdFromGroupId(groupId))){
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
            query.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
            query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "IS_ENABLED"));
            query.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "UNIQUE_ID"));
            query.setCriteria(new Criteria(new Column("FwReportsGroupsVsUsers", "GROUP_ID"), groupId, 0).and(new Criteria(new Column("FwReportsGroupsVsUsers", "USER_ID"), userId, 0)));
            DataObject dataObject = DBHandler.getPersistenceObject().get(query);
            if (!dataObject.isEmpty()) {
                return dataObject.getRow("FwReportsGroupsVsUsers", new Criteria(new Column("FwReportsGroupsVsUsers", "IS_ENABLED"), true, 0)) != null;
            }
            query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
            query.addSortColumn(new SortColumn(Column.getColumn("FwReportsGroups", "PRIORITY"), true));
            query.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
            query.setCriteria(new Criteria(new Column("FwReportsGroups", "IS_ENABLED"), true, 0).and(new Criteria(new Column("FwReportsGroups", "GROUP_ID"), groupId, 0)));
            return !DBHandler.getPersistenceObject().get(query).isEmpty();
        }
        return false;
    }

    /**
     * The chain is checked report, then group, then category, and any disabled level makes the
     * report disabled.
     */
    public static boolean isReportEnabled(long userId, long reportId) throws DataAccessException {
        // For example, a report whose user row is enabled still gives false when the user's group
        // row has IS_ENABLED false, because the group check runs first.
        if(isGroupEnabled(userId, getGroupId(reportId))){
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
            query.addJoin(new Join("FwReports", "FwReportsVsUsers", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
            query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"));
            query.addSelectColumn(Column.getColumn("FwReportsVsUsers", "UNIQUE_ID"));
            query.setCriteria(new Criteria(new Column("FwReportsVsUsers", "REPORT_ID"), reportId, 0).and(new Criteria(new Column("FwReportsVsUsers", "USER_ID"), userId, 0)));
            DataObject dataObject = DBHandler.getPersistenceObject().get(query);
            if (!dataObject.isEmpty()) {
                return dataObject.getRow("FwReportsVsUsers", new Criteria(new Column("FwReportsVsUsers", "IS_ENABLED"), true, 0)) != null;
            }
            query = new SelectQueryImpl(Table.getTable("FwReports"));
            query.addSortColumn(new SortColumn(Column.getColumn("FwReports", "PRIORITY"), true));
            query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
            query.setCriteria(new Criteria(new Column("FwReports", "IS_ENABLED"), true, 0).and(new Criteria(new Column("FwReports", "REPORT_ID"), reportId, 0)));
            return !DBHandler.getPersistenceObject().get(query).isEmpty();
        }
        return false;
    }


    public static Object getMaxAggregationLimit() throws DataAccessException {
        // Defaults to 4 when the property is unset.
        return getPropertyValue("AGGREGATION_FIELDS_LIMIT", 4); // No I18N
    }

    public static int getMaxReportSelectionLimit() throws DataAccessException {
        // A stored text that is not a number makes Integer.parseInt throw NumberFormatException.
        Object val = getPropertyValue("REPORT_SELECTION_MAX_LIMIT", 10);
        // The stored value may arrive as a string, so it is parsed. The default is 10.
        return val instanceof Integer ? (int) val : Integer.parseInt(String.valueOf(val));
    }

    public static List<String> getSummaryExcludeFields() throws Exception {
        // The adapter's names are appended to the database list without removing duplicates, so a
        // name can appear twice.
        List<String> summaryExcludeFields = getExcludedFields("IS_AGGREGATABLE");
        final ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null) {
            List<String> fields = reportsAdapter.getSummaryExcludeFields();
            if(fields != null) {
                summaryExcludeFields.addAll(fields);
            }
        }
        return summaryExcludeFields;
    }

    public static List<String> getCriteriaExcludeFields() throws Exception {
        // Same merge as getSummaryExcludeFields, but for the IS_FILTERABLE flag.
        List<String> criteriaExcludeFields = getExcludedFields("IS_FILTERABLE");
        final ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
        if (reportsAdapter != null) {
            List<String> fields = reportsAdapter.getCriteriaExcludeFields();
            if(fields != null) {
                criteriaExcludeFields.addAll(fields);
            }
        }
        return criteriaExcludeFields;
    }

    /**
     * Status codes from the adapter pass through unchanged. Any other failure is logged and
     * replaced by a generic status code.
     */
    public static void validateFeatureLimit(final String featureName) throws BaseStatusCode {
        try {
            FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
            featureAdapter.validateFeatureLimit(featureName);
        } catch (BaseStatusCode bse) {
            throw bse;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating license: ", e);
            throw BaseStatusCode.getBaseStatusCode();
        }
    }

    /**
     * Only predefined views with a display name are translated; all others return viewName.
     */
    public static String getReportsViewName(final String viewName, final String displayName, final boolean isPredefined) throws Exception {
        if(displayName != null && isPredefined) {
            // The bundle comes from getBundle() with no user id.
            return I18N.getInstance().getBundle().getString(displayName);
        }
        else {
            return viewName;
        }
    }
    public static SelectQuery getReportComponentSelectQuery(final long reportId) {
        final SelectQuery selectQuery = new SelectQueryImpl(Table
                .getTable("FwReportsToComponentMapping"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsToComponentMapping",
                "COMPONENT_ID"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsToComponentMapping",
                "REPORT_ID"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsToComponentMapping",
                "ID"));

        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsMapping",
                "MAP_ID"));

        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsMapping",
                "RENDER_TO_ID"));

        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsMapping",
                "COMPONENT_NAME"));

        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsMapping",
                "HANDLER"));

        selectQuery.addSelectColumn(Column.getColumn("ADSComponentParams",
                "UNIQUE_ID"));

        selectQuery.addSelectColumn(Column.getColumn("ADSComponentParams",
                "COMPONENT_MAPPING_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSComponentParams",
                "PARAM_KEY"));
        selectQuery.addSelectColumn(Column.getColumn("ADSComponentParams",
                "PARAM_VALUE"));

        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsRenderTo",
                "ID"));

        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsRenderTo",
                "MODULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCustomComponentsRenderTo",
                "RENDER_TO"));

        // Each report mapping is joined to its component by COMPONENT_ID to MAP_ID, and the
        // component to its render target by RENDER_TO_ID to ID.
        final Join mapReportsToClientJoin = new Join("FwReportsToComponentMapping",
                "ADSCustomComponentsMapping", new String[] { "COMPONENT_ID" },
                new String[] { "MAP_ID" }, 2);
        selectQuery.addJoin(mapReportsToClientJoin);

        final Join componentToRenderName = new Join("ADSCustomComponentsMapping",
                "ADSCustomComponentsRenderTo", new String[] { "RENDER_TO_ID" },
                new String[] { "ID" }, 2);
        selectQuery.addJoin(componentToRenderName);


        // Parameters are optional per component, so this join must not drop components that have
        // no parameters.
        final Join paramToComponent = new Join ("ADSCustomComponentsMapping",
                "ADSComponentParams", new String[] { "MAP_ID" },
                new String[] { "COMPONENT_MAPPING_ID" }, 1);
        selectQuery.addJoin(paramToComponent);


        final Criteria criteria = new Criteria(
                Column.getColumn("FwReportsToComponentMapping", "REPORT_ID"),
                reportId, 0);

        // Components come back ordered by the mapping's PRIORITY.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsToComponentMapping",
                "PRIORITY"), true));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Adds one entry per mapped component to the response, keyed by its render target. A later
     * component with the same target replaces the earlier one.
     */
    public static void addReportVsCustomComponent(final long reportId, final JSONObject response)
            throws Exception {

        final SelectQuery selectQuery = getReportComponentSelectQuery(reportId);

        final Persistence persistence = DBHandler.getPersistence();
        final DataObject dataObject = persistence.get(selectQuery);
        Iterator<Row> reportCompRows = dataObject.getRows("FwReportsToComponentMapping");

        while (reportCompRows.hasNext()) {

            Row reportComprow = reportCompRows.next();
            long componentId = (long) reportComprow.get("COMPONENT_ID");
            
            Criteria compMapCriteria = new Criteria(
                    Column.getColumn("ADSCustomComponentsMapping", "MAP_ID"),
                    componentId, 0);

            // The component, its render target and its parameters are all looked up in the one
            // DataObject fetched above, by MAP_ID, ID and COMPONENT_MAPPING_ID in turn.
            Row compRow = dataObject.getRow("ADSCustomComponentsMapping", compMapCriteria);
            String compName = (String) compRow.get("COMPONENT_NAME");
            long renderToId = (long) compRow.get("RENDER_TO_ID");
            long mapId= (long) compRow.get("MAP_ID");
            String className = (String) compRow.get("HANDLER");
            
            Criteria compRenderTo = new Criteria(
                    Column.getColumn("ADSCustomComponentsRenderTo", "ID"),
                    renderToId, 0);

            Row renderToRow = dataObject.getRow("ADSCustomComponentsRenderTo", compRenderTo);
            String renderToName = (String) renderToRow.get("RENDER_TO");
            
            JSONObject param = new JSONObject();

            Criteria criteria = new Criteria(
                    Column.getColumn("ADSComponentParams", "COMPONENT_MAPPING_ID"),
                    mapId, 0);
            Iterator<Row> paramRows = dataObject.getRows("ADSComponentParams", criteria);

            while (paramRows.hasNext()) {

                Row paramRow = paramRows.next();
                String paramKey = (String) paramRow.get("PARAM_KEY");
                String paramValue = (String) paramRow.get("PARAM_VALUE");
                // Parameters become plain string pairs; a repeated PARAM_KEY keeps the last value
                // read.
                param.put(paramKey, paramValue);
            }

            JSONObject customComponent = new JSONObject();
            customComponent.put("name", compName);
            // param is attached only when the component has at least one parameter.
            if (param.length() > 0) {
                customComponent.put("param", param);
            }
            response.put(renderToName, customComponent);
            // A handler, when named, receives the whole response and may add more data to it.
            if(className != null && !className.isEmpty()) {
                ComponentAdapter handler = CustomComponentsHandler.getInstance().getComponentAdapter(className);
                // The handler is called once per component, after that component's entry is
                // already in the response.
                handler.getComponentData(response);
            }
        }
    }
    
	public static DataObject getReportsDOWithCriteria(Criteria criteria) throws DataAccessException {
		// Uses the full tree query with all its columns and sort order, and only the caller's
		// criteria added.
		SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery();
		selectQuery.setCriteria(criteria);
		return DBHandler.getPersistenceObject().get(selectQuery);
	}

	/**
	 * Builds the global-search menu: one SUBTAB per visible category, holding one CATEGORY per
	 * group, holding one CHILDMENU per report.
	 */
	public static JSONArray getReportsDataForGlobalSearch(Long userId) throws Exception {

		JSONArray resultArray = new JSONArray();
		ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
		SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery();
		Criteria baseCri = new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true,
				0);
		baseCri = baseCri.and(new Criteria(Column.getColumn("FwReportsGroups", "IS_VISIBLE"), true, 0));
		baseCri = baseCri.and(new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), true, 0));
		// Category, group and report must each be visible; module visibility is not part of this
		// criteria.
		selectQuery.setCriteria(baseCri);
		JSONObject reqJSONObject = new JSONObject();
		reqJSONObject.put("MODULE", "globalsearch");
		reqJSONObject.put("USER_ID", userId);
		ReportsQueryAdapter queryAdapter = ReportsFactory.getInstance().predefinedReportsFilterQueryAdapter();
		if(queryAdapter != null) {
			// Here the adapter gets a request object too, with MODULE globalsearch and USER_ID, so
			// it can filter for this user.
			selectQuery = queryAdapter.getModifiedQuery(reqJSONObject, selectQuery);
		}
		DataObject reportsTableDo = DBHandler.getPersistenceLiteObject().get(selectQuery); 
		Iterator<?> categoryItr = reportsTableDo.getRows("FwReportsCategories");
		// maxPriority tracks the highest category priority read so far, basePriority the offset
		// for the current module, and currentModuleProperty the last module PRIORITY seen.
		int maxPriority = 0;
		int basePriority = 0;
		int currentModuleProperty = 0;
		while(categoryItr.hasNext()) {
			Row categoryRow = (Row) categoryItr.next();
			// The category's module row is found through the parent link in the DataObject and is
			// read only for its PRIORITY.
			Row moduleRow = reportsTableDo.getRow("FwReportsModules", categoryRow);
			org.json.JSONObject subTabGlobalSearch = new org.json.JSONObject();
			Long categoryId = (Long) categoryRow.get("CATEGORY_ID");
			int priorityOrder = (int) categoryRow.get("PRIORITY");
			if(priorityOrder > maxPriority) {
				maxPriority = priorityOrder;
			}
			// When the module priority changes, the highest category priority seen so far becomes
			// the offset. For example, with module priority 5 and categories 1 and 2, the orders
			// are 2 and 3. A following module with a category of priority 1 then gets 1 + 2 = 3.
			if(currentModuleProperty != (int)moduleRow.get("PRIORITY")) {
				basePriority = maxPriority;
			}
			currentModuleProperty = (int)moduleRow.get("PRIORITY");
			priorityOrder += basePriority;
			String categoryName = (String) getDisplayName(categoryRow, "CATEGORY_NAME", rb);
			JSONArray categoryArray = new JSONArray();
			subTabGlobalSearch.put("DISPLAYNAME", categoryName);
			subTabGlobalSearch.put("TYPE", "SUBTAB");
			subTabGlobalSearch.put("PRIORITY_ORDER", priorityOrder);
			// NAME is the stored name in upper case, while DISPLAYNAME is the translated title.
			subTabGlobalSearch.put("NAME", categoryRow.get("CATEGORY_NAME").toString().toUpperCase());
			subTabGlobalSearch.put("LIST", categoryArray);
			// Groups and reports are picked from the one DataObject by CATEGORY_ID and GROUP_ID,
			// so no further queries run per category.
			Iterator<?> reportGroupItr = reportsTableDo.getRows("FwReportsGroups", new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), categoryId, 0));
			while(reportGroupItr.hasNext()) {
				Row reportGroupRow = (Row) reportGroupItr.next();
				org.json.JSONObject categoryGlobalSearch = new org.json.JSONObject();
				Long groupId = (Long) reportGroupRow.get("GROUP_ID");
				String reportGroupName = (String) getDisplayName(reportGroupRow, "GROUP_NAME", rb);
				JSONArray childArray = new JSONArray();
				Iterator<?> reportItr = reportsTableDo.getRows("FwReports", new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupId, 0));
				while(reportItr.hasNext()) {
					Row reportRow = (Row) reportItr.next();
					org.json.JSONObject childGlobalSearch = new org.json.JSONObject();
					Long reportId = (Long) reportRow.get("REPORT_ID");
					childGlobalSearch.put("DISPLAYNAME", getDisplayName(reportRow, "REPORT_NAME", rb));
					childGlobalSearch.put("MODELID", reportId);
					childGlobalSearch.put("LINKTO", "adsfreports");
					childGlobalSearch.put("TYPE", "CHILDMENU");
					// SEARCH_TAG joins the translated category and group titles with a comma, for
					// example "Logon Reports,Failed Logons".
					childGlobalSearch.put("SEARCH_TAG", categoryName + "," + reportGroupName);
					childGlobalSearch.put("NAME", reportRow.get("REPORT_NAME").toString().toUpperCase());
					childArray.put(childGlobalSearch);
				}
				categoryGlobalSearch.put("DISPLAYNAME", reportGroupName);
				categoryGlobalSearch.put("TYPE", "CATEGORY");
				categoryGlobalSearch.put("LIST", childArray);
				categoryGlobalSearch.put("NAME", reportGroupRow.get("GROUP_NAME").toString().toUpperCase());
				categoryArray.put(categoryGlobalSearch);
			}
			resultArray.put(subTabGlobalSearch);
		}
		return resultArray;
	}

	public static String getUniqueKeyFromReportId(Long reportId) throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
		query.addSelectColumn(Column.getColumn("FwReports", "UNIQUE_KEY"));
		Criteria crit = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);
		query.setCriteria(crit);
		// Returns UNIQUE_KEY as a string, or null when no report has this id.
		DataObject uniqueKeyDo = DBHandler.getPersistenceLiteObject().get(query); 
		if (!uniqueKeyDo.isEmpty()) {
			return String.valueOf(uniqueKeyDo.getRow("FwReports").get("UNIQUE_KEY"));
		} 
		else{
			return null;
		}
	}

	/**
	 * getGroupId
	 * @param groupName
	 * @param categoryId
	 * @return groupId
	 * @throws DataAccessException
	 */
	public static Long getGroupId(String groupName, Long categoryId) throws DataAccessException{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
		Criteria criteria = new Criteria(Column.getColumn("FwReportsGroups", "GROUP_NAME"), groupName, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), categoryId, 0));
		// Matches by name within the category whether the group is predefined or custom, unlike
		// addAndGetGroupID.
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
		if(!dataObject.isEmpty()){
			return (Long) dataObject.getFirstRow("FwReportsGroups").get("GROUP_ID");
		}
		else{
			return null;
		}
	}

	/**
	 * getCustomReportsCount
	 * @return Long
	 */
	public static Long getCustomReportsCount(){
		final SelectQuery selectQuery = ReportsUtil.getReportsTableSelectQuery(false);
		selectQuery.addSelectColumn(Column.getColumn("FwReports", "REPORT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
		// Counts FwReports REPORT_ID values through the tree joins for reports in the category
		// named "Custom Reports".
		Criteria criteria = new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"), "Custom Reports", 0);
		selectQuery.setCriteria(criteria);
		return DBUtilHandler.getTotalCount(selectQuery, "FwReports", "REPORT_ID", true);
	}

	public static Long getCategoryId(String categoryName) throws DataAccessException {
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
		selectReportsCategoriesColumns(selectQuery);
		Criteria criteria = new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"), categoryName, 0);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
		// Returns the id of a category row with this CATEGORY_NAME, or null when none exists.
		if(!dataObject.isEmpty()) {
			return (Long)dataObject.getRow("FwReportsCategories").get("CATEGORY_ID");
		}
		else {
			return null;
		}
	}
    
	/**
	 * With a group selected, only custom reports are matched. Otherwise the match is also limited
	 * to the users listed as SERVER_VALUE under OPT_GROUP. The passed criteria is not used.
	 */
	public static Criteria addUserCriteriaForCreatedBy(boolean isGroupSelected, Criteria c, JSONObject createdByObj) {
		if (isGroupSelected) {
			return new Criteria(Column.getColumn("FwReports", "SOURCE"), ReportSourceTypes.CUSTOM.getValue(),
					0);
		} else {
			// OPT_GROUP is required; each entry's SERVER_VALUE is collected into a set. For
			// example, values 3, 3 and 8 give the set {3, 8}.
			JSONArray optGroups = createdByObj.getJSONArray("OPT_GROUP");
			HashSet<Object> optionsSet = new HashSet<>();
			for (int j = 0; j < optGroups.length(); j++) {
				JSONObject options = optGroups.getJSONObject(j);
				Object optServerVal = options.get("SERVER_VALUE");
				optionsSet.add(optServerVal);
			}
			return new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), optionsSet.toArray(), 8)
					.and(new Criteria(Column.getColumn("FwReports", "SOURCE"), ReportSourceTypes.CUSTOM.getValue(),
							0));
		}
	}

	/**
	 * Returns false only when IS_ENABLED is null; any stored value, including false, gives true.
	 */
	public static boolean checkViewEnabled(long viewId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addSelectColumn(Column.getColumn("FwReportsViews", "VIEW_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViews", "IS_ENABLED"));
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewId, 0));
		Row row = DBHandler.getPersistence().get(query).getFirstRow("FwReportsViews");
		if(row.get("IS_ENABLED")==null){
			return false;
		}
		else{
			return true;
		}
	}
	public static String getReportsFieldDisplayName(final ADSResourceBundle i18n,
			final ReportsFieldInfo reportsFieldInfo) {
		// When translation fails for a predefined field, the raw display name is used.
		if (reportsFieldInfo.isPredefined()) {
			try {
				// handleGetObject treats the display name as a bundle key.
				return (String) i18n.handleGetObject(reportsFieldInfo.getDisplayName());
			} catch (final Exception ignored) {

			}
		}
		return reportsFieldInfo.getDisplayName();
	}

	/**
	 * An explicit display name wins and is translated as a key. Otherwise the result is "<field>
	 * (<aggregation>)", for example "Size (Sum)".
	 */
	public static String getDataFieldDisplayName(final ReportsFieldInfo dataField, ADSResourceBundle i18n)
			throws Exception {
		if (i18n == null) {
			// A null bundle is replaced by the current user's bundle.
			i18n = I18N.getInstance().getBundle(UserHandler.getUserId());
		}
		final String aggType = dataField.getAggregationType();
		final String displayName = dataField.getDisplayName(true);
		if (displayName != null) {
			return i18n.getString(displayName);
		}
		final String fieldTitle = getReportsFieldDisplayName(i18n, dataField);
		String aggTitle = aggType;
		if (aggType != null) {
			final HashMap<String, ReportsAggregationTypes> aggTypes = ReportsAggregationTypes.getAllAggregationTypes();
			// Unknown aggregation types are kept as given and still passed through the bundle.
			aggTitle = aggTypes.containsKey(aggTitle) ? aggTypes.get(aggType).getDisplayName() : aggType;
		}
		aggTitle = i18n.getString(aggTitle);
		return fieldTitle + " (" + aggTitle + ")";
	}

	public static DataObject getReportsTypesDOForReportIDs(JSONArray reportIds) throws DataAccessException {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addJoin(new Join("FwReports", "FwReportsTypes",
				new String[] { "REPORT_TYPE_ID" }, new String[] { "REPORT_TYPE_ID" },
				2));
		query.addSelectColumn(new Column("FwReports", "REPORT_ID"));
		query.addSelectColumn(new Column("FwReports", "REPORT_TYPE_ID"));
		selectReportsTypesColumns(query);
		final Criteria criteria = new Criteria(new Column("FwReports", "REPORT_ID"),
				reportIds.toList().toArray(), 8);
		query.setCriteria(criteria);
		return DBHandler.getPersistenceObject().get(query);
	}

	/**
	 * Same rule as the view check, but for manage rights; without an adapter, access is allowed.
	 */
	public static void checkManageAccessForReport(final Long reportId) throws Exception {
		final ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
		// Checks manage rights for the current user; a refusal throws the same status code as
		// checkViewAccessForReport.
		if (reportsAdapter != null && !reportsAdapter.hasReportManageAccess(reportId, UserHandler.getUserId())) {
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
	}

	public static HashMap<Long,String> getReportTypeIds() throws DataAccessException{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsTypes"));
		selectQuery.addSelectColumn(new Column("FwReportsTypes", "REPORT_TYPE_ID"));
		selectQuery.addSelectColumn(new Column("FwReportsTypes", "REPORT_TYPE"));
		java.util.Iterator<?> iterator;
		DataObject dataObject =  DBHandler.getPersistenceObject().get(selectQuery);
		HashMap<Long,String> reportTypeVsId = new HashMap<Long,String>();
		if(!dataObject.isEmpty()) {
			iterator = dataObject.getRows("FwReportsTypes");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// Keys are REPORT_TYPE_ID and values the REPORT_TYPE name; an empty table gives an
				// empty map.
				reportTypeVsId.put((Long)row.get("REPORT_TYPE_ID"), (String)row.get("REPORT_TYPE"));
			}
		}
		return reportTypeVsId;
	}

}
