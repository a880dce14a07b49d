/*
 * Counts report views per product, report and optional menu, and answers per-product report usage.
 * accept picks report requests whose mTCall is unspecified, and updateDo increments ACCESS_COUNT
 * on the matching row in the inherited dataObject, adding a row on first view. getCount sums a
 * product's view counts and getCustomizedCount counts its rows in ADSReports; both read the
 * database directly, log any error and return 0 then. They share the dataSet and connection
 * fields, which each call reassigns and closes in its finally block.
 */
package com.calvodex.ads.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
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

class ReportsTracker extends UsageTracker {
    private static Logger out = Logger.getLogger(ReportsTracker.class.getName());

    // table name
    private static final String REPORTS_TRACK_TABLE = "ADSReportsTracking";

    // fields
    private static final String REPORT_ID = "REPORT_ID";
    private static final String PRODUCT_ID = "PRODUCT_ID";
    private static final String MENU_ID = "MENU_ID";
    private static final String ACCESS_COUNT        = "ACCESS_COUNT";
    private DataSet dataSet = null;
    private Connection connection = null;

    ReportsTracker(int capacity) {
        super(capacity, REPORTS_TRACK_TABLE);
    }

    @Override
    void updateDo(HttpServletRequest request) {
        String productId = request.getParameter("productId");
        String reportId = request.getParameter("reportId");
        String menuId = request.getParameter("menuId");
        // Both productId and reportId are required; menuId is optional and changes how the row is
        // matched.
        if(productId == null || reportId == null){
            return ;
        }
        Criteria productCriteria = new Criteria(Column.getColumn(REPORTS_TRACK_TABLE,PRODUCT_ID),productId,QueryConstants.EQUAL);
        Criteria criteria = menuId==null ? productCriteria.and(new Criteria(Column.getColumn(REPORTS_TRACK_TABLE,REPORT_ID),reportId,QueryConstants.EQUAL)): productCriteria.and(new Criteria(Column.getColumn(REPORTS_TRACK_TABLE,MENU_ID),menuId,QueryConstants.EQUAL));
        // Without menuId the row is matched by product and report; with it, by product, menu and
        // report together, so the same report under two menus keeps two counters.
        if(menuId==null){
            criteria = productCriteria.and(new Criteria(Column.getColumn(REPORTS_TRACK_TABLE,REPORT_ID),reportId,QueryConstants.EQUAL));
        }else{
            Criteria reportCriteria = new Criteria(Column.getColumn(REPORTS_TRACK_TABLE, REPORT_ID), reportId, QueryConstants.EQUAL);
            Criteria menuCriteria = new Criteria(Column.getColumn(REPORTS_TRACK_TABLE, MENU_ID), menuId, QueryConstants.EQUAL);
            criteria = productCriteria.and(menuCriteria).and(reportCriteria);
        }
        try{
            // Criteria values are the raw parameter strings; they are parsed to Long only when a
            // new row is created.
            Row row = dataObject.getRow(REPORTS_TRACK_TABLE,criteria);
            if(row!=null){
                row.set(ACCESS_COUNT,(Long) row.get(ACCESS_COUNT) + 1);
                dataObject.updateRow(row);
            }else{
                row = new Row(REPORTS_TRACK_TABLE);
                // Non-numeric ids throw NumberFormatException here, which is logged, and no row is
                // added.
                row.set(PRODUCT_ID,Long.parseLong(productId));
                row.set(REPORT_ID,Long.parseLong(reportId));
                row.set(MENU_ID,menuId!=null ? Long.parseLong(menuId):null);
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
        return  (request.getRequestURI().startsWith("/Reports") && "unspecified".equals(request.getParameter("mTCall")));
    }

    /**
     * Sums ACCESS_COUNT over every tracking row of the product without grouping, so at most one
     * row comes back. Example: rows with 4 and 6 views give 10. No rows gives a null sum and so 0;
     * a total above the int range wraps when narrowed by intValue.
     */
    int getCount(Long productId){
        int count = 0;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSReportsTracking"));
            Column totalCount = Column.getColumn("ADSReportsTracking","ACCESS_COUNT").summation();
            totalCount.setColumnAlias("TOTAL_COUNT");
            sq.addSelectColumn(totalCount);
            Criteria c = new Criteria(Column.getColumn("ADSReportsTracking","PRODUCT_ID"), productId, QueryConstants.EQUAL);
            sq.setCriteria(c);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            if(dataSet.next()) {
                Long val = (Long)dataSet.getAsLong("TOTAL_COUNT");
                count = val!=null? val.intValue():0;
            }
        }catch(Exception e){
            out.log(Level.INFO, "Error Occurred while getting reports count : " + e.getMessage()+"pid:"+productId);
        }finally{
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return count;
    }

    /**
     * Counts the product's rows in ADSReports, not the tracking table. Grouping by PRODUCT_ID
     * under a filter on that same id returns one row when any exist and none otherwise, and no row
     * leaves the count at 0.
     */
    int getCustomizedCount(Long productId){
        int count = 0;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSReports"));
            Column customizedCount = Column.getColumn("ADSReports","PRODUCT_ID").count();
            customizedCount.setColumnAlias("CUSTOMIZED_COUNT");
            sq.addSelectColumn(customizedCount);
            Criteria c = new Criteria(Column.getColumn("ADSReports","PRODUCT_ID"), productId, QueryConstants.EQUAL);
            sq.setCriteria(c);
            //Group By Clause
            List<Column> groupList = new ArrayList<Column>();
            groupList.add(new Column("ADSReports", "PRODUCT_ID"));
            GroupByClause gr = new GroupByClause(groupList);
            sq.setGroupByClause(gr);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            if(dataSet.next()) {
                Long val = dataSet.getAsLong("CUSTOMIZED_COUNT");
                count = val!=null ? val.intValue():0;
            }
        }catch(Exception e){
            out.log(Level.INFO, "Error Occurred while getting CustomizedCount : " + e.getMessage());
        }finally{
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return count;
    }
}
