/*
 * Lists the report groups of one category for the calling user and adds a localized name, an
 * enabled flag and an enabled/total report count to each row. The default query joins groups to
 * their per-user settings, the default criteria narrow it to the requested CATEGORY_ID and the
 * caller's user ID, and the sort follows the caller's PRIORITY. customizeSearchResults then runs
 * one more query that loads groups, reports and both per-user tables into a single DataObject. It
 * checks every result row against that DataObject in memory instead of querying per row. Groups
 * that hold no reports are dropped from the output.
 */
package com.calvodex.ads.fw.common.reports.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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

public class ReportsGroupManagementEmberTableModel extends ClientTableDBModel
{
    private static final Logger LOGGER = Logger.getLogger(ReportsGroupManagementEmberTableModel.class.getName());

    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
        String[] groupID = { "GROUP_ID" };
        // One one-element array serves as both the source and the target join columns, because
        // both tables name the key GROUP_ID.
        selectQuery.addJoin(new Join("FwReportsGroups", "FwReportsGroupsVsUsers", groupID, groupID, 1));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "GROUP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_VISIBLE"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroups", "IS_PREDEFINED"));
        // The per-user columns come from the joined table; customizeSearchResults reads result
        // values back under keys of the form Table_COLUMN, such as FwReportsGroups_GROUP_ID.
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "IS_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsGroupsVsUsers", "PRIORITY"));
        return selectQuery;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler dbRequestHandler) {
        // Ordering uses the per-user PRIORITY rather than anything on the group itself, so each
        // user gets their own group order.
        return new SortColumn(Column.getColumn("FwReportsGroupsVsUsers", "PRIORITY"), true);
    }

    @Override
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("FwReportsGroups", "IS_PREDEFINED");
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,
    ClientTableDBRequestHandler dbRequestHandler) throws BaseStatusCode
    {
        // The two conditions are ANDed: only groups in the category named by the request, and only
        // the per-user rows belonging to the caller.
        Criteria crit = new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"),dbRequestHandler.getLong("CATEGORY_ID") , QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"), requestHandler.getUserID(), QueryConstants.EQUAL));
        return crit;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,BaseClientTableRequestHandler dbRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {

        // Only rows copied into this array are returned, so the incoming array is filtered, not
        // just annotated; if an exception occurs, the rows collected before it are what is
        // returned.
        JSONArray outputResult = new JSONArray();
            try {
                // The bundle is chosen per requesting user, so display names are translated for
                // that user.
                ADSResourceBundle adsResourceBundle   =   I18N.getInstance().getBundle(requestHandler.getUserID());
                String[] groupIDArr = { "GROUP_ID" };
                String[] reportIDArr = { "REPORT_ID" };
                // A single fetch covering groups, their reports, group-vs-user rows and
                // report-vs-user rows lets the loop below answer every per-group question from
                // memory with getRows.
                SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
                Join join1 = new Join(Table.getTable("FwReportsGroups"),Table.getTable("FwReports"),groupIDArr,groupIDArr,1);
                Join join2 = new Join(Table.getTable("FwReportsGroups"),Table.getTable("FwReportsGroupsVsUsers"),groupIDArr,groupIDArr,1);
                Join join3 = new Join(Table.getTable("FwReports"),Table.getTable("FwReportsVsUsers"),reportIDArr,reportIDArr,1);
                query.addJoin(join1);
                query.addJoin(join2);
                query.addJoin(join3);
                query.addSelectColumn(Column.getColumn(null, "*"));
                // Only FwReportsVsUsers is restricted to the caller here; group-vs-user rows are
                // filtered by user inside the loop instead.
                Criteria reportCrit = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), requestHandler.getUserID(), QueryConstants.EQUAL);
                query.setCriteria(reportCrit);
                
                ReportsFactory reportsFactory = ReportsFactory.getInstance();
                // The adapter is optional: when the factory returns one, its modified query
                // replaces this one, and when it returns null the query runs unchanged.
                ReportsQueryAdapter predefinedReportsFilterQueryAdapter = reportsFactory.predefinedReportsFilterQueryAdapter();
                if(predefinedReportsFilterQueryAdapter != null)
                {
                    query = predefinedReportsFilterQueryAdapter.getModifiedQuery(query);
                }
                DataObject doo = DBHandler.getPersistenceObject().get(query);
                for(int i=0;i<resultJsonArray.length();i++){
                JSONObject eachRow = resultJsonArray.getJSONObject(i);
                // The stored display name is used as a resource key, and the row's value is
                // overwritten with its translation.
                eachRow.put("FwReportsGroups_DISPLAY_NAME", adsResourceBundle.getString(eachRow.optString("FwReportsGroups_DISPLAY_NAME", "FwReportsGroups_GROUP_NAME")));
                // optLong gives 0 when the group ID is missing or not numeric; such rows pass
                // through without an enabled flag or counts.
                Long groupID =eachRow.optLong("FwReportsGroups_GROUP_ID");
                if(groupID == 0){
                    outputResult.put(eachRow);
                }else{
                    int total = 0;
                    int enabled = 0;
                    Criteria groupcrit=new Criteria(Column.getColumn("FwReportsGroupsVsUsers","GROUP_ID"),groupID,QueryConstants.EQUAL);
                    groupcrit = groupcrit.and((new Criteria(Column.getColumn("FwReportsGroupsVsUsers", "USER_ID"),requestHandler.getUserID(), QueryConstants.EQUAL)));
                    Iterator userGroupIT=doo.getRows("FwReportsGroupsVsUsers",groupcrit);
                    // Defaults to true, so a group with no per-user row for the caller is shown as
                    // enabled.
                    boolean isEnabled =true;
                    if(userGroupIT.hasNext())
                    {
                        Row userGroupRow=(Row)userGroupIT.next();
                        isEnabled=(Boolean)userGroupRow.get("IS_ENABLED");
                    }
                    eachRow.put("FwReportsGroups_ENABLE_DISABLE_GROUP",isEnabled);
                    // disabledRow is added only for disabled groups; enabled rows lack the key
                    // instead of carrying false.
                    if(!isEnabled){
                        eachRow.put("disabledRow",true);
                    }
                    // Every report in the group adds to total, whatever its per-user state.
                    Criteria groupReport=new Criteria(Column.getColumn("FwReports","GROUP_ID"),groupID,QueryConstants.EQUAL);
                    Iterator it=doo.getRows("FwReports",groupReport);
                    while(it.hasNext())
                    {
                        total++;
                        Row r=(Row)it.next();
                        Long reportID=(Long)r.get("REPORT_ID");
                        Criteria reportcrit=new Criteria(Column.getColumn("FwReportsVsUsers","REPORT_ID"),reportID,QueryConstants.EQUAL);
                        // The report-vs-user rows are already limited to the caller by the query
                        // criteria, so a lookup by REPORT_ID alone finds the caller's setting.
                        Iterator reportIT=doo.getRows("FwReportsVsUsers",reportcrit);
                        if(reportIT.hasNext())
                        {
                            Row reportRow=(Row)reportIT.next();
                            boolean isreportEnabled=(Boolean)reportRow.get("IS_ENABLED");
                            // Only an explicit false skips the increment; a report with no
                            // per-user row counts as enabled.
                            if(!isreportEnabled)
                            {
                                continue;
                            }
                        }
                        enabled++;
                    }
                    // Stored as the string "enabled/total". For example, a group with 5 reports, 2
                    // of them disabled for the caller, gets "3/5".
                    eachRow.put("FwReportsGroups_REPORTS_COUNT", String.valueOf(enabled).concat("/").concat(String.valueOf(total)));
                    // Groups with zero reports are left out of the output altogether, although
                    // their count was already written to the row.
                    if(total > 0){
                        outputResult.put(eachRow);
                    }
                 } 
                }
            } catch (Exception e) {
            // Errors are logged and swallowed instead of being rethrown as BaseStatusCode.
            LOGGER.log(Level.SEVERE, "Exception while getting customised results : ", e);
        }
            return outputResult;
    }
}
