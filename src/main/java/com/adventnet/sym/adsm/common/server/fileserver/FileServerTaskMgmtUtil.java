/*
 * Reads file-server task generation records from ADSMObjectGenerationDetails and turns them into
 * status maps, paged table rows and counts for display. The two status lookups differ in their
 * input. One takes a CVC data id and reaches the task through a join, while the other takes a
 * generation id directly. Both return a map with a localized "statusMessage" and a Boolean
 * "status", which stay at "in progress" and false when no row is found or the query fails. The
 * task list and the count share one criteria builder for report id and creation time, and each
 * narrows to the caller's own tasks unless the login is the admin login. Caught exceptions are
 * printed and the default result is returned.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class FileServerTaskMgmtUtil {

    /**
     * Length of the creation-time window in days. With 7, the window is 7*24*60*60*1000 =
     * 604800000 milliseconds.
     */
    private static long days = 7;

    /**
     * Finds the generation row linked to a CVC data id by inner-joining ADMPReportsCVCData on
     * REPORT_GENERATION_ID = GENERATION_ID. Only the first matching row is read.
     */
    public static HashMap getGenerationProps(AdventNetResourceBundle rb, Long cvcDataId) {
        HashMap genStatusMap = new HashMap();
        // Default message, kept when no row matches or any exception is thrown.
        String statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.modification_in_progress");
        Boolean status = false;
        Row row = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADMPReportsCVCData", "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "*"));
            sq.addJoin(new Join("ADSMObjectGenerationDetails", "ADMPReportsCVCData", new String[] {
                "REPORT_GENERATION_ID"
            }, new String[] {
                "GENERATION_ID"
            }, Join.INNER_JOIN));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty()) {
                row = dataObj.getFirstRow("ADSMObjectGenerationDetails");
                // The generation id handed to getStatus is read from the joined row, not from the
                // CVC data id argument.
                statusMessage = FileServerMgmtUtil.getStatus(rb, (Long) row.get("REPORT_GENERATION_ID"), (Long) row.get("STATUS"));
                status = FileServerMgmtUtil.isSuccess((Long) row.get("STATUS"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        genStatusMap.put("statusMessage", statusMessage);
        genStatusMap.put("status", status);
        return genStatusMap;
    }

    // File server background tasks (report ids between 8000 and 8010) created within the last 'days' days
    private static Criteria getFileServerTaskGenerationCriteria() {
        String baseTableName = "ADSMObjectGenerationDetails";
        // Both bounds are strict, so only REPORT_ID values 8001 through 8009 pass. 8000 and 8010
        // themselves are excluded.
        Criteria criteria = new Criteria(Column.getColumn(baseTableName, "REPORT_ID"), 8000, QueryConstants.GREATER_THAN);
        criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "REPORT_ID"), 8010, QueryConstants.LESS_THAN));
        // The product is computed in long arithmetic because days is a long.
        long daysMillis = days * 24 * 60 * 60 * 1000;
        long currentTime = System.currentTimeMillis();
        // For example, a current time of 1000000000000 gives a cutoff of 999395200000. Only rows
        // created strictly after the cutoff match.
        long diffTime = currentTime - daysMillis;
        criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "CREATION_TIME"), diffTime, QueryConstants.GREATER_THAN));
        return criteria;
    }

    /**
     * Builds the same result map as getGenerationProps, but keys directly on REPORT_GENERATION_ID
     * without a join. Only DataAccessException is caught here, so other exceptions reach the
     * caller.
     */
    public static HashMap getGenerationStatus(AdventNetResourceBundle rb, Long generationId) {
        HashMap genStatusMap = new HashMap();
        String statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.modification_in_progress");
        Boolean status = false;
        String baseTableName = "ADSMObjectGenerationDetails";
        try {
            Criteria criteria = new Criteria(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow(baseTableName);
                statusMessage = FileServerMgmtUtil.getStatus(rb, generationId, (Long) r.get("STATUS"));
                status = FileServerMgmtUtil.isSuccess((Long) r.get("STATUS"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        genStatusMap.put("statusMessage", statusMessage);
        genStatusMap.put("status", status);
        return genStatusMap;
    }

    /**
     * Each headerColumnList entry must carry COLUMN_NAME and TABLE_NAME to pick a select column,
     * and COLUMN_ID to key that cell in each output row map.
     */
    public static ArrayList getBackgroundTaskList(AdventNetResourceBundle rb, Long loginId, ArrayList headerColumnList, int startIndex, int endIndex) {
        ArrayList tableData = new ArrayList();
        DataSet dataSet = null;
        Connection connection = null;

        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String baseTableName = "ADSMObjectGenerationDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            for (int i = 0; i < headerColumnList.size(); i++) {
                HashMap columnDetails = (HashMap) headerColumnList.get(i);
                String columnName = (String) columnDetails.get("COLUMN_NAME");
                String tableName = (String) columnDetails.get("TABLE_NAME");
                query.addSelectColumn(Column.getColumn(tableName, columnName));
            }
            // REPORT_GENERATION_ID is always selected so every row can carry its id and click
            // script, even when the headers do not list it.
            query.addSelectColumn(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"));
            // Sorting on CREATION_TIME with false puts the newest tasks first.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME"), false));
            // Both joins are inner joins, so a task whose LOGIN_ID or REPORT_ID has no match in
            // AaaLogin or ADSMReports is left out.
            Join join = new Join(baseTableName, "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
            Join join1 = new Join(baseTableName, "ADSMReports", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addJoin(join1);
            Criteria criteria = getFileServerTaskGenerationCriteria();
            // The admin login sees every user's tasks. Any other login sees only the rows it
            // created.
            if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            Range range = new Range(startIndex, endIndex);
            query.setRange(range);
            HashMap rowData = null;
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                rowData = new HashMap();
                // Starts at 0 so getStatus still receives an id when the row has no generation id.
                Long generationId = new Long(0);
                if (dataSet.getValue("REPORT_GENERATION_ID") != null) {
                    generationId = (Long) dataSet.getValue("REPORT_GENERATION_ID");
                    rowData.put("REPORT_GENERATION_ID", generationId.toString());
                    rowData.put("ONCLICK_SCRIPT", "FileServerMgmt.openTask('" + generationId + "')");
                }
                for (int index = 0; index < headerColumnList.size(); index++) {
                    HashMap details = (HashMap) headerColumnList.get(index);
                    Integer columnId = (Integer) details.get("COLUMN_ID");
                    String columnName = (String) details.get("COLUMN_NAME");
                    Object value = dataSet.getValue(columnName);
                    // CREATION_TIME is formatted for the viewing login, and STATUS is turned into
                    // a status message through getStatus. Any other column is left as read.
                    if (value != null && columnName.equalsIgnoreCase("CREATION_TIME")) {
                        value = DateTimeUtil.formatDate((Long) value, loginId);
                    } else if (columnName.equalsIgnoreCase("STATUS")) {
                        value = FileServerMgmtUtil.getStatus(rb, generationId, (Long) value);
                    }
                    // Every non-null value, including the formatted date and status message, is
                    // used as a resource bundle key through rb.getString. A null becomes an empty
                    // string.
                    rowData.put(columnId, value != null ? rb.getString(value.toString()) : "");
                }
                tableData.add(rowData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs whether or not the query succeeded, so the connection taken at the start is
            // always handed back.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return tableData;
    }

    /**
     * Passing null skips the LOGIN_ID criterion, so this counts every user's tasks in the window.
     */
    public static Long getTotalBackgroundtaskCount() {
        return getTotalBackgroundtaskCount(null);
    }

    public static Long getTotalBackgroundtaskCount(Long loginId) {
        Long count = new Long(0);
        try {
            String baseTableName = "ADSMObjectGenerationDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            Criteria criteria = getFileServerTaskGenerationCriteria();
            // A null or admin login counts all users' tasks, which matches the filter the list
            // applies for the admin.
            if (loginId != null && loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            }
            // Applies the same criteria as the list query, but unlike the list query it adds no
            // joins.
            query.addSelectColumn(Column.getColumn(null, "*").count());
            query.setCriteria(criteria);
            // The count is read as an int and then widened to long.
            count = (long) DBUtil.getCount(query).intValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }
}
