/*
 * Lists the report categories of one module that are visible to the caller, and adds a localized
 * name, the caller's enabled flag and a count of enabled groups to each category row. The default
 * query joins categories to their per-user settings, the criteria restrict it to the requested
 * MODULE_ID, visible categories and the caller, and the sort follows the caller's PRIORITY.
 * customizeSearchResults loads groups with their per-user rows and reports in one query, then
 * counts groups per category in memory. Unlike the group listing, it edits rows in place and
 * returns every input row, including when an exception occurs.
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

public class ReportsManagementEmberTableModel extends ClientTableDBModel
{
    private static final Logger LOGGER = Logger.getLogger(ReportsManagementEmberTableModel.class.getName());
    
    @Override
    public SelectQuery getDefaultSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
        String[] categoryIDArr = { "CATEGORY_ID" };
        // Both tables name the key CATEGORY_ID, so one array serves as both the source and the
        // target join columns.
        selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesVsUsers", categoryIDArr, categoryIDArr, 1));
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
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler dbRequestHandler) {
        // Sorting uses the caller's per-user PRIORITY, giving each user their own category order.
        return new SortColumn(Column.getColumn("FwReportsCategoriesVsUsers", "PRIORITY"), true);
    }

    @Override
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        return Column.getColumn("FwReportsCategories", "IS_PREDEFINED");
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,
            ClientTableDBRequestHandler dbRequestHandler) throws BaseStatusCode
    {
        // MODULE_ID is read from the request as a string, not as a number.
        Criteria baseCri = new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"),
                dbRequestHandler.getString("MODULE_ID"),
                QueryConstants.EQUAL);
        // Hidden categories never reach the table, whatever the per-user settings say.
        baseCri = baseCri.and(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"),
        Boolean.TRUE,QueryConstants.EQUAL));
        // This limits the joined per-user row to the caller.
        baseCri = baseCri.and(new Criteria(Column.getColumn("FwReportsCategoriesVsUsers", "USER_ID"), requestHandler.getUserID(), QueryConstants.EQUAL));
        return baseCri;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,BaseClientTableRequestHandler dbRequestHandler,JSONArray resultJsonArray) 
    {
        try
        {
            ADSResourceBundle adsResourceBundle   =   I18N.getInstance().getBundle(requestHandler.getUserID());
            String reportCategoriesDisplayName = "FwReportsCategories_DISPLAY_NAME";
            String reportCategoriesCategoryName = "FwReportsCategories_CATEGORY_NAME";
            String reportCategoriesVSUsersIsEnable = "FwReportsCategoriesVsUsers_IS_ENABLED";
            String reportGroupCount = "FwReportsCategories_REPORT_GROUPS_COUNT";
            String reportCategoryID = "FwReportsCategories_CATEGORY_ID";
            String reportCategoriesIsEnabled="FwReportsCategories_IS_ENABLED";
            String[] groupIDArr = { "GROUP_ID" };
            // The query has no user condition, so group-vs-user rows of all users are loaded; the
            // caller's rows are picked out in memory below.
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
            query.addJoin(new Join(Table.getTable("FwReportsGroups"),Table.getTable("FwReportsGroupsVsUsers"),groupIDArr,groupIDArr,1));
            query.addJoin(new Join(Table.getTable("FwReportsGroups"),Table.getTable("FwReports"),groupIDArr,groupIDArr,1));
            query.addSelectColumn(Column.getColumn(null, "*"));
            ReportsFactory reportsFactory = ReportsFactory.getInstance();
            // The optional adapter may replace the query; when it is null the query runs as built.
            ReportsQueryAdapter predefinedReportsFilterQueryAdapter = reportsFactory.predefinedReportsFilterQueryAdapter();
            if(predefinedReportsFilterQueryAdapter != null){
                query = predefinedReportsFilterQueryAdapter.getModifiedQuery(query);
            }

            DataObject reportGroupDO = DBHandler.getPersistenceObject().get(query);

            for(int i=0;i<resultJsonArray.length();i++)
             {
               JSONObject eachRow = resultJsonArray.getJSONObject(i);
               // optLong returns 0 when the category ID is missing or not numeric, and such rows
               // are returned untouched.
               Long formatID =eachRow.optLong(reportCategoryID);
               if(formatID != 0)
               {
                eachRow.put(reportCategoriesDisplayName, adsResourceBundle.getString(eachRow.optString(reportCategoriesDisplayName, reportCategoriesCategoryName)));
                // Copies the caller's flag as a string under a second key; when the flag is
                // absent, optString yields an empty string.
                eachRow.put(reportCategoriesIsEnabled,eachRow.optString(reportCategoriesVSUsersIsEnable));
                // The has check plus the case-insensitive compare mean that only an explicit
                // "false" marks the row disabled.
                if(eachRow.has(reportCategoriesVSUsersIsEnable) && eachRow.optString(reportCategoriesVSUsersIsEnable).equalsIgnoreCase("false"))
                {
                    eachRow.put("disabledRow", true);
                }
                int total = 0;
                int enabled = 0;
                // These criteria are built once per category; inside the loop they are ANDed with
                // each group's ID.
                Criteria categoryCri=new Criteria(Column.getColumn("FwReportsGroups","CATEGORY_ID"),formatID,QueryConstants.EQUAL);
                Criteria userDisabledGroupCriteria = new Criteria(Column.getColumn("FwReportsGroupsVsUsers","USER_ID"), requestHandler.getUserID(), QueryConstants.EQUAL);
                // A group counts as disabled only when the caller has a per-user row with
                // IS_ENABLED false; groups without such a row count as enabled.
                userDisabledGroupCriteria = userDisabledGroupCriteria.and(new Criteria(Column.getColumn("FwReportsGroupsVsUsers","IS_ENABLED"), false, QueryConstants.EQUAL));
                Iterator it=reportGroupDO.getRows("FwReportsGroups",categoryCri);
                while(it.hasNext())
                {
                    total++;
                    Row r=(Row)it.next();
                    Long groupID=(Long)r.get("GROUP_ID");
                    Criteria groupcrit=new Criteria(Column.getColumn("FwReportsGroupsVsUsers","GROUP_ID"),groupID,QueryConstants.EQUAL);
                    groupcrit=userDisabledGroupCriteria.and(groupcrit);
                    Iterator userGroupIT=reportGroupDO.getRows("FwReportsGroupsVsUsers",groupcrit);
                    if(userGroupIT.hasNext())
                    {
                       continue;
                    }
                    enabled++;
                }
                // For example, a category with 4 groups, 1 of them disabled for the caller, gets
                // "3/4"; a category with no groups keeps its row with "0/0".
                eachRow.put(reportGroupCount, String.valueOf(enabled).concat("/").concat(String.valueOf(total)));
               }
             }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting customised results : ", e);
        }
        // The same array that came in is returned; after an exception, some rows may already be
        // annotated and others not.
        return resultJsonArray;
    }
}
