/*
 * Supplies the table query for the report groups of one category as the requesting user sees them,
 * then adds to each returned row a localized group name, the user's enable flag for the group and
 * a count of enabled reports. The table framework uses getDefaultSelectQuery, getDefaultCriteria
 * and getDefaultSortColumn to fetch the page, and then passes the resulting JSON rows to
 * customizeSearchResults. That method runs one extra query that loads groups, their reports and
 * the user's per-group and per-report settings into a single DataObject. It answers every per-row
 * lookup from that in-memory object instead of querying again.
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
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsGroupManagementEmberTableModel extends ClientTableDBModel {
    private static final Logger LOGGER = Logger.getLogger(ReportsGroupManagementEmberTableModel.class.getName());

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroups"));

        String[] groupID = { "GROUP_ID" };
        // Joins each group to its per-user rows on GROUP_ID; getDefaultCriteria later narrows
        // these to the requesting user's rows.
        selectQuery.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", groupID, groupID, 1));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_VISIBLE"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"));

        // User columns come back in the JSON rows under table-prefixed keys such as
        // FwReportsGroupsVsUsers_IS_ENABLED, the same form customizeSearchResults reads.
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "PRIORITY"));

        return selectQuery;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler,
            ClientTableDBRequestHandler dbRequestHandler) {
        // Groups are listed by the user's own PRIORITY, so the order is kept per user rather than
        // globally.
        return new SortColumn(Column.getColumn("FwReportsGroupsVsUsers", "PRIORITY"), true);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,
            ClientTableDBRequestHandler dbRequestHandler) throws BaseStatusCode {
        // CATEGORY_ID is read from the table request, and results are limited to that category and
        // to group-user rows of the requesting user, so another user's flags and priorities are
        // not returned.
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"),
                Long.valueOf(dbRequestHandler.getLong("CATEGORY_ID")), 0);

        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"),
                requestHandler.getUserID(), 0));

        return crit;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,
            BaseClientTableRequestHandler dbRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        // Only rows appended here are returned, so leaving a group out means not adding it. If an
        // exception is thrown partway through the loop, the rows added before it are still
        // returned after logging.
        JSONArray outputResult = new JSONArray();

        try {
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(requestHandler.getUserID());

            String[] groupIDArr = new String[] { "GROUP_ID" };
            String[] reportIDArr = new String[] { "REPORT_ID" };

            SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));

            Join join1 = new Join(Table.getTable("FwReportsGroups"), Table.getTable("FwReports"), groupIDArr,
                    groupIDArr, 1);
            Join join2 = new Join(Table.getTable("FwReportsGroups"), Table.getTable("FwReportsGroupsVsUsers"),
                    groupIDArr, groupIDArr, 1);
            Join join3 = new Join(Table.getTable("FwReports"), Table.getTable("FwReportsVsUsers"), reportIDArr,
                    reportIDArr, 1);

            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);

            // Selects all columns of every joined table so that the DataObject holds full rows of
            // all four tables used by the lookups below.
            query.addSelectColumn(Column.getColumn(null, "*"));

            // Loaded rows are restricted by FwReportsVsUsers.USER_ID, which is why the per-report
            // lookup below needs only REPORT_ID to find this user's setting.
            Criteria reportCrit = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"),
                    requestHandler.getUserID(), 0);
            query.setCriteria(reportCrit);

            ReportsFactory reportsFactory = ReportsFactory.getInstance();
            // An adapter registered under PREDEFINED_REPORT_FILTER may rewrite the query, and it
            // is instantiated through the list held by ReportsFactory. When none is registered,
            // the query runs as built.
            Class cls = reportsFactory.getHandlerClass("PREDEFINED_REPORT_FILTER");
            
            if (cls != null) {
                ReportsQueryAdapter queryAdapter = (ReportsQueryAdapter) new WhitelistedReflectionHandler().forName(
                        cls.getCanonicalName(), reportsFactory.getReportsHandlersSafeList()).newInstance();

                query = queryAdapter.getModifiedQuery(query);
            }

            // Makes one database round trip for all rows; every later getRows call filters this
            // DataObject in memory.
            DataObject doo = DBHandler.getPersistenceObject().get(query);

            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject eachRow = resultJsonArray.getJSONObject(i);
                // GROUP_NAME is overwritten with the localized text for the DISPLAY_NAME key, so
                // the client shows the user's language instead of the stored name.
                eachRow.put("FwReportsGroups_GROUP_NAME",
                        adsResourceBundle.getString(eachRow.getString("FwReportsGroups_DISPLAY_NAME")));

                // optLong yields 0 when the group ID is absent or not numeric, and such rows are
                // passed through without counts.
                Long groupID = eachRow.optLong("FwReportsGroups_GROUP_ID");
                if (groupID == 0) {
                    outputResult.put(eachRow);
                } else {
                    int total = 0;
                    int enabled = 0;
                    Criteria groupcrit = new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "GROUP_ID"), groupID,
                            0);
                    groupcrit = groupcrit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"),
                            requestHandler.getUserID(), 0));

                    Iterator userGroupIT = doo.getRows("FwReportsGroupsVsUsers", groupcrit);
                    // A group with no group-user row for this user counts as enabled.
                    boolean isEnabled = true;

                    if (userGroupIT.hasNext()) {
                        Row userGroupRow = (Row) userGroupIT.next();
                        isEnabled = (Boolean) userGroupRow.get("IS_ENABLED");
                    }
                    eachRow.put("FwReportsGroups_ENABLE_DISABLE_GROUP", isEnabled);
                    // disabledRow is only ever set to true; for enabled groups the key stays
                    // absent.
                    if (isEnabled == false) {
                        eachRow.put("disabledRow", true);
                    }
                    Criteria groupReport = new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupID,
                            0);
                    // Every report of the group adds one to total. It also adds one to enabled
                    // unless the user's FwReportsVsUsers row for it has IS_ENABLED false, and a
                    // report with no such row counts as enabled.
                    Iterator it = doo.getRows("FwReports", groupReport);
                    while (it.hasNext()) {
                        total++;
                        Row r = (Row) it.next();
                        Long reportID = (Long) r.get("REPORT_ID");

                        Criteria reportcrit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportID,
                                0);
                        Iterator reportIT = doo.getRows("FwReportsVsUsers", reportcrit);

                        if (reportIT.hasNext()) {
                            Row reportRow = (Row) reportIT.next();
                            boolean isreportEnabled = (Boolean) reportRow.get("IS_ENABLED");
                            if (isreportEnabled == true) {
                                enabled++;
                            }
                        } else {
                            enabled++;
                        }
                    }
                    // Stored as enabled/total. For example, a group with three reports, one of
                    // them disabled by the user, becomes "2/3".
                    eachRow.put("FwReportsGroups_REPORTS_COUNT",
                            String.valueOf(enabled).concat("/").concat(String.valueOf(total)));
                    // Groups with no loaded reports are left out, so the returned array can be
                    // shorter than the input.
                    if (total > 0) {
                        outputResult.put(eachRow);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting customised results : ", e);
        }
        return outputResult;
    }

}
