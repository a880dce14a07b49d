/*
 * Counts dashboard tab views and answers dashboard usage questions per product. accept picks
 * layout requests that load containers, and updateDo then bumps an access count per tab in the
 * inherited dataObject, adding a row the first time a tab is seen. Four query methods read
 * embedded dashboards, embedded and customized widgets, and tab click counts straight from the
 * database; each logs any error and returns its default of false or zero. isDashboardEmbedded,
 * customizedWidgetsCount and getClickCount share the dataSet and connection fields, opening and
 * closing them within one call.
 */
package com.calvodex.ads.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

class DashboardUsageTracker extends UsageTracker {

    private static Logger out = Logger.getLogger(DashboardUsageTracker.class.getName());

    // table name
    private static final String DASHBOARD_TRACK_TABLE = "ADSDashboardTracking";

    // fields
    private static final String TAB_ID              = "TAB_ID";

    /**
     * Column holding how many times a tab was opened, read and written as a Long.
     */
    private static final String ACCESS_COUNT        = "ACCESS_COUNT";


    /**
     * Result set and connection of the query in progress; each method that uses them reassigns
     * both and releases them in its finally block.
     */
    private DataSet dataSet = null;
    private Connection connection = null;

    /**
     * Creates DashboardUsageTracker Object
     * @param capacity Initial capacity
     */
    DashboardUsageTracker(int capacity) {
        super(capacity, DASHBOARD_TRACK_TABLE);
    }

    @Override
    void updateDo(HttpServletRequest request) {
        try{
            // The params request parameter must be a JSON object; if it is missing or malformed,
            // parsing throws and the exception is logged with nothing counted.
            JSONObject params    = new JSONObject(request.getParameter("params"));
            // Only requests flagged with trackRequest true are counted; a missing flag reads as
            // false.
            if(!params.optBoolean("trackRequest")){
                return;
            }
            String tabId    = params.optString("tabId",null);
            Criteria criteria = new Criteria(Column.getColumn(DASHBOARD_TRACK_TABLE,TAB_ID),tabId,QueryConstants.EQUAL);
            // Looks the tab up by TAB_ID, so each tab keeps a single counter row.
            Row row = dataObject.getRow(DASHBOARD_TRACK_TABLE,criteria);
            if(row!=null){
                row.set(ACCESS_COUNT,(Long) row.get(ACCESS_COUNT) + 1);
                dataObject.updateRow(row);
            }else{
                row = new Row(DASHBOARD_TRACK_TABLE);
                // The id is matched as text above but stored as a Long here; a missing or
                // non-numeric tabId throws NumberFormatException, which is logged.
                row.set(TAB_ID,Long.parseLong(tabId));
                row.set(ACCESS_COUNT,1L);
                dataObject.addRow(row);
            }
        }catch(Exception e){
            out.log(Level.INFO, "Exception while processing tracking data for " +
                    getClass().getSimpleName() + " with Error : " + e.getMessage());
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        // A missing mTCall parameter never matches, since the comparison starts from the constant.
        return  (request.getRequestURI().startsWith("/ADSLayout") && "loadContainers".equals(request.getParameter("mTCall")));
    }

    /**
     * Joins embedded dashboard details to layout tabs on TAB_ID and scans the product ids until
     * one equals productId; a product id of 0 is never counted as a match. Any error returns
     * false.
     */
    boolean isDashboardEmbedded(Long productId){
        boolean isEmbedded = false;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSEmbedDashboardDetails"));
            sq.addSelectColumn(Column.getColumn("ADSEmbedDashboardDetails","TAB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSLayoutTabsVsProducts","PRODUCT_ID"));
            Join join = new Join("ADSEmbedDashboardDetails","ADSLayoutTabsVsProducts",new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            // The !isEmbedded test stops the scan at the first match instead of reading the
            // remaining rows.
            while(!isEmbedded && dataSet.next()) {
                Long pid = (Long) dataSet.getAsLong("PRODUCT_ID");
                isEmbedded = (pid != 0 && pid.equals(productId));
            }
        }catch(Exception e){
            out.log(Level.INFO, "Error Occurred while getting isDashboardEmbedded : " + e.getMessage());
        }finally{
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return isEmbedded;
    }

    /**
     * Adds two counts of embedded widgets for the product: those in its customized containers,
     * joined on CONTAINER_ID, and those on its default layout tabs, joined on TAB_ID. Example: 2
     * customized plus 3 default gives 5. The sum is assigned only after both queries succeed, so a
     * failure in either returns 0.
     */
    int embedWidgetsCount(Long productId){
        int count = 0;
        try{
            SelectQuery customTab = new SelectQueryImpl(Table.getTable("ADSDashboardCustomization"));
            customTab.setCriteria(new Criteria(Column.getColumn("ADSDashboardCustomization","POINT_PRODUCT_ID"), productId, QueryConstants.EQUAL));
            customTab.addJoin(new Join("ADSDashboardCustomization", "ADSEmbedWidgetDetails", new String[]{"CONTAINER_ID"},
                    new String[]{"CONTAINER_ID"}, Join.INNER_JOIN));

            SelectQuery defaultTab = new SelectQueryImpl(Table.getTable("ADSLayoutTabsVsProducts"));
            defaultTab.setCriteria(new Criteria(Column.getColumn("ADSLayoutTabsVsProducts","PRODUCT_ID"), productId, QueryConstants.EQUAL));
            defaultTab.addJoin(new Join("ADSLayoutTabsVsProducts", "ADSEmbedWidgetDetails", new String[]{"TAB_ID"},
                    new String[]{"TAB_ID"}, Join.INNER_JOIN));
            count = DBUtil.getQueryResultCount(customTab)+DBUtil.getQueryResultCount(defaultTab);
        }catch(Exception e){
            out.log(Level.INFO, "Error Occurred while getting embedWidgetsCount : " + e.getMessage());
        }
        return count;
    }

    /**
     * Counts customization rows whose POINT_PRODUCT_ID is productId. Because the query filters to
     * one product and groups by it, it returns at most one row; no rows or a null count gives 0.
     */
    int customizedWidgetsCount(Long productId){
        int count = 0;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSDashboardCustomization"));
            Column countColumn = Column.getColumn("ADSDashboardCustomization","POINT_PRODUCT_ID").count();
            countColumn.setColumnAlias("WIDGETS_COUNT");
            sq.addSelectColumn(countColumn);
            sq.setCriteria(new Criteria(Column.getColumn("ADSDashboardCustomization","POINT_PRODUCT_ID"), productId, QueryConstants.EQUAL));

            List<Column> groupList = new ArrayList<>();
            groupList.add(new Column("ADSDashboardCustomization","POINT_PRODUCT_ID"));
            GroupByClause gr = new GroupByClause(groupList);
            sq.setGroupByClause(gr);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            if(dataSet.next()) {
                Long val = dataSet.getAsLong("WIDGETS_COUNT");
                count = val!=null ? val.intValue():0;
            }
        }catch(Exception e){
            out.log(Level.INFO, "Error Occurred while getting customizedWidgetsCount : " + e.getMessage());
        }finally{
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return count;
    }

    /**
     * Joins the product's layout tabs to their tracking rows on TAB_ID and returns the
     * ACCESS_COUNT of the first joined row only; with no tracked tab, or on error, it stays 0.
     */
    Long getClickCount(Long productId){
        Long count = 0L;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSLayoutTabsVsProducts"));
            sq.addSelectColumn(Column.getColumn("ADSDashboardTracking","ACCESS_COUNT"));
            sq.setCriteria(new Criteria(Column.getColumn("ADSLayoutTabsVsProducts","PRODUCT_ID"), productId, QueryConstants.EQUAL));

            sq.addJoin(new Join("ADSLayoutTabsVsProducts", "ADSDashboardTracking", new String[]{"TAB_ID"},
                    new String[]{"TAB_ID"}, Join.INNER_JOIN));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            if(dataSet.next()) {
                count = (Long) dataSet.getAsLong("ACCESS_COUNT");
            }
        }catch(Exception e){
            out.log(Level.INFO, "Error Occurred while getting Dashboard ClickCount : " + e.getMessage());
        }finally{
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return count;
    }

}
