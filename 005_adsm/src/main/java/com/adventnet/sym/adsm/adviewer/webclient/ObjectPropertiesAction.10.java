package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.calvodex.o365.server.reports.ReportsJob;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ObjectPropertiesAction extends DispatchAction {
    
    /**
     * Loads the groups that the given Office 365 object belongs to, as one Properties per row
     * keyed by attribute column name. It returns an empty or partial list if any step throws.
     */
    private ArrayList<Properties> getO365MemberOfTableData(String o365ObjectId, JSONObject tablePropObj, Boolean isCountQuery, Boolean refresh, String domainName) {
        Connection connection = null;
        DataSet dataSet = null;
        String searchText = null;
        // A startIndex of -1 means no paging was requested, so the query returns every matching
        // row.
        Integer startIndex = -1;
        Integer range = 10;
        Boolean ascending = true;
        ArrayList<Properties> props = new ArrayList<>();
        
        try {
            // The report refresh runs only for data queries, never for count queries. This thread
            // blocks, polling every 200 ms, until the first job reports completion.
            if (refresh && !isCountQuery) {
                ArrayList<ReportsJob> reportsJobs = OMPIntegrationHandler.runO365Reports(new String[] {"GROUP_MEMBERS"}, domainName);             

                if (reportsJobs.size() > 0) {
                    ReportsJob reportsJob = reportsJobs.get(0);

                    // Wait until the group members report has finished refreshing
                    while (!reportsJob.isCompleted()) {
                        Thread.sleep(200);
                    }
                }
            }

            if (tablePropObj.has("searchText")) {
                searchText = tablePropObj.getString("searchText");
            }

            if (tablePropObj.has("pageNavigateData")) {
                JSONObject pageNavigateData = tablePropObj.getJSONObject("pageNavigateData");

                startIndex = pageNavigateData.getInt("startIndex");
                range = pageNavigateData.getInt("range");
            }
            
            if (tablePropObj.has("ascending")) {
                ascending = tablePropObj.getBoolean("ascending");
            }

            // These attribute IDs are passed to getColumnList to leave them out of the columns
            // read from the o365User attribute list.
            ArrayList skippedAttribList = new ArrayList<Integer>(Arrays.asList(new Integer[]{17001, 17004, 17005, 17009, 17011, 17017, 17350, 17017, 17348, 17351, 17352, 17353, 17354, 17355, 17356}));
            ArrayList<Properties> columnlist = getColumnList(skippedAttribList, "o365User");
            HashMap<String, String> searchColumns = new HashMap<>();

            searchColumns.put("DISPLAY_NAME", "O365Groups");
            searchColumns.put("EMAIL_ADDRESS", "O365Groups");
            searchColumns.put("MEMBER_DISPLAY_NAME", "O365GroupMembers");
            // The HashMap keeps one table per column name, so this entry replaces the O365Groups
            // mapping for EMAIL_ADDRESS added above.
            searchColumns.put("EMAIL_ADDRESS", "O365GroupMembers");

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("O365GroupMembers"));

            query.addJoin(new Join(Table.getTable("O365GroupMembers"), Table.getTable("O365Groups"), new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, 2));
            query.addJoin(new Join(Table.getTable("O365GroupMembers"), Table.getTable("O365Users"), new String[] {"OBJECT_ID"}, new String[] {"OBJECT_ID"}, 2));

            query.addSelectColumn(Column.getColumn("O365GroupMembers", "HASH_ID"));
            query.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID"));

            for (Properties col : columnlist) {
                Integer attribId = (Integer)col.get("ATTRIB_ID");

                // Attributes 17357 and 17361 are read from the column named without the first six
                // characters and aliased back to the full name. That way
                // dataSet.getValue(columnName) below finds them under the same key as the other
                // columns.
                if (!attribId.equals(17357) && !attribId.equals(17361)) {
                    query.addSelectColumn(Column.getColumn(col.getProperty("TABLE_NAME"), col.getProperty("ATTRIB_COLUMN_NAME")));
                }
                else {
                    // These attributes are selected from the column without its 6-character prefix, aliased to the full name
                    query.addSelectColumn(new Column(col.getProperty("TABLE_NAME"), col.getProperty("ATTRIB_COLUMN_NAME").substring(6), col.getProperty("ATTRIB_COLUMN_NAME")));
                }
            }

            // Matches rows whose joined O365Users OBJECT_ID equals the requested object, excluding
            // memberships flagged as deleted.
            Criteria crit = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), o365ObjectId, 0);

            crit = crit.and(new Criteria(Column.getColumn("O365GroupMembers", "IS_DELETED"), false, 0));

            if (searchText != null && !searchText.equals("")) {
                Criteria columnSearchCriteria = null;
                // The text is wrapped in asterisks before escaping, so "sales" becomes "*sales*".
                // Each search column is then OR-ed into one criteria that is AND-ed with the base
                // filter.
                searchText = "*" + searchText + "*";
                searchText = DBUtil.escapeDBWildChars(searchText);

                for (String columnName : searchColumns.keySet()) {
                    String tableName = searchColumns.get(columnName);

                    if (columnSearchCriteria == null) {
                        columnSearchCriteria = new Criteria(Column.getColumn(tableName, columnName), searchText, 2);
                    }
                    else {
                        columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, columnName), searchText, 2));
                    }
                }
                crit = crit.and(columnSearchCriteria);
            }

            query.setCriteria(crit);
            query.addSortColumn(new SortColumn(Column.getColumn("O365Groups", "DISPLAY_NAME"), ascending));
            
            // Count queries skip the range so that every matching row is returned for the total.
            if (!isCountQuery && startIndex != -1) {
                query.setRange(new Range(startIndex, range));
            }
            
            RelationalAPI relAPI = RelationalAPI.getInstance();
            
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                Properties p = new Properties();

                for (Properties col : columnlist) {
                    String columnName = (String) col.getProperty("ATTRIB_COLUMN_NAME");
                    // Every selected value is cast to String, so each configured column is
                    // expected to hold text.
                    String value = (String)dataSet.getValue(columnName);

                    if (columnName.equalsIgnoreCase("IS_DISABLED")) {
                        // An empty IS_DISABLED is reported as "false". Any other empty column is
                        // shown as "-".
                        p.put(columnName, (value == null || value.isEmpty()) ? String.valueOf(false) : String.valueOf(value));
                    } 
                    else {
                        p.put(columnName, (value == null || value.isEmpty()) ? "-" : value);
                    }
                }
                props.add(p);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } 
        finally {
            // This runs on both success and failure, so the connection taken from RelationalAPI is
            // always released.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return props;
    }

}
