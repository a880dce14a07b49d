package com.calvodex.o365.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class METrackHandler {
    private static Logger out = Logger.getLogger("O365Logger");

    private JSONObject monitorVsName = null;

    private DataObject trackingAuditDO = null;
    private DataObject trackingMonitorDO = null;

    private void getScheduleProfileCount()
    {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;

        Connection connection = null;

        try
        {
            connection = relationalAPI.getConnection();

            SelectQuery selectQueryForProfileScheduleCount = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));

            Join joinForReportProfileSchedule = new Join(Table.getTable("O365ReportProfiles"),Table.getTable("O365ScheduleReportProfileIds"),new String[]{"REPORT_PROFILE_ID"},new String[]{"REPORT_PROFILE_ID"},1);

            Join joinForScheduleReports = new Join(Table.getTable("O365ScheduleReportProfileIds"),Table.getTable("O365ScheduleReports"),new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},1);

            Join joinForProfileSchedule = new Join(Table.getTable("O365ReportProfiles"),Table.getTable("O365ProfileDetails"),new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},1);

            selectQueryForProfileScheduleCount.addJoin(joinForReportProfileSchedule);
            selectQueryForProfileScheduleCount.addJoin(joinForScheduleReports);
            selectQueryForProfileScheduleCount.addJoin(joinForProfileSchedule);

            selectQueryForProfileScheduleCount.addSelectColumn(Column.getColumn("O365ProfileDetails","PROFILE_NAME"));

            CaseExpression caseExpressionForCount = new CaseExpression("COUNT");

            // Only schedule links that exist and whose schedule is not a default one are counted;
            // with the LEFT joins, a profile with no matching link still appears and gets COUNT 0.
            caseExpressionForCount.addWhen(new Criteria(Column.getColumn("O365ScheduleReportProfileIds","REPORT_PROFILE_ID"),null,1).and(new Criteria(Column.getColumn("O365ScheduleReports","IS_DEFAULT"),false,0)),Column.getColumn("O365ScheduleReportProfileIds","REPORT_PROFILE_ID"));

            Column countcolumn = caseExpressionForCount.count();

            countcolumn.setColumnAlias("COUNT");

            selectQueryForProfileScheduleCount.addSelectColumn(countcolumn);

            SelectQuery subQueryForAuditTracking = new SelectQueryImpl(Table.getTable("O365AuditTracking"));
            subQueryForAuditTracking.addSelectColumn(Column.getColumn("O365AuditTracking","PROFILE_NAME"));

            Criteria nullCriteria = new Criteria(Column.getColumn("O365AuditTracking","SCHEDULED_COUNT"),0,5);
            subQueryForAuditTracking.setCriteria(nullCriteria);

            DerivedColumn column = new DerivedColumn("PROFILE_NAME",subQueryForAuditTracking);

            // The OR joins the two AND terms as one side, so a profile qualifies either by having
            // a non-default schedule or by already being tracked with a non-zero count.
            Criteria whereCriteria = new Criteria(Column.getColumn("O365ScheduleReportProfileIds","REPORT_PROFILE_ID"),null,1).and(new Criteria(Column.getColumn("O365ScheduleReports","IS_DEFAULT"),false,0)).or(new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"),column,8));

            selectQueryForProfileScheduleCount.setCriteria(whereCriteria);

            selectQueryForProfileScheduleCount.addGroupByColumn(Column.getColumn("O365ProfileDetails","PROFILE_NAME"));

            // The WHERE keeps profiles with at least one non-default schedule, plus profiles whose
            // tracking row already has a non-zero SCHEDULED_COUNT, so a count that has fallen to
            // zero is written back as 0 instead of being left stale.
            selectQueryForProfileScheduleCount.addSortColumn(new SortColumn(Column.getColumn(null,"*").count(),false));

            out.log(Level.INFO, "Schedule Profile query : "+relationalAPI.getSelectSQL(selectQueryForProfileScheduleCount));

            dataSet = relationalAPI.executeQuery(selectQueryForProfileScheduleCount,connection);

            while (dataSet.next())
            {
                String profileName = dataSet.getAsString("PROFILE_NAME");
                String count = dataSet.getAsString("COUNT");

                // The tracking data object is loaded lazily on the first result row, so an empty
                // result set never loads it.
                if(trackingAuditDO == null)
                {
                    getTrackingAuditDO();
                }

                Criteria crit = new Criteria(Column.getColumn("O365AuditTracking","PROFILE_NAME"),profileName,0);

                Row row = null;

                // If loading still left trackingAuditDO null, the else branch calls addRow on
                // null; the exception is caught below and nothing is persisted.
                if(trackingAuditDO != null)
                {
                    row = trackingAuditDO.getRow("O365AuditTracking",crit);
                }

                if(row != null)
                {
                    // COUNT is stored as the string read from the data set.
                    row.set("SCHEDULED_COUNT",count);

                    trackingAuditDO.updateRow(row);
                }
                else
                {
                    row = new Row("O365AuditTracking");

                    row.set("PROFILE_NAME",profileName);
                    row.set("SCHEDULED_COUNT",count);

                    trackingAuditDO.addRow(row);
                }
            }

            // All inserts and updates are written in one persistence call after the loop. If the
            // query returned no rows, trackingAuditDO may still be null at this point.
            CommonUtil.getPersistenceLite().update(trackingAuditDO);

            // Reloads the cached data object after the write so that later reads see the persisted
            // state.
            getTrackingAuditDO();
        }
        catch (Exception e)
        {
            // Failures are logged at INFO and swallowed, so callers cannot tell that the counts
            // were not refreshed.
            out.log(Level.INFO, e.getMessage(),e);
        }
        finally
        {
            // Runs on every path, including failures, so the connection and data set are not
            // leaked.
            DBUtil.safeClose(connection, dataSet);
        }
    }

    private void getMonitorDetails()
    {
        try
        {
            // A null criteria fetches every row of O365MonitorReportProfiles.
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365MonitorReportProfiles",(Criteria)null);

            // monitorVsName is replaced only when rows exist; with an empty table it keeps its
            // previous value, possibly null.
            if(!dObj.isEmpty())
            {
                monitorVsName = new JSONObject();
                Iterator it = dObj.getRows("O365MonitorReportProfiles");

                while (it.hasNext())
                {
                    Row row = (Row)it.next();

                    Long reportProfileId = (Long)row.get("MONITOR_REPORT_PROFILE_ID");
                    String profileName = (String)row.get("REPORT_PROFILE_NAME");

                    // Keys are the profile id as a string; a later row with the same id overwrites
                    // the earlier name.
                    monitorVsName.put(reportProfileId.toString(),profileName);
                }
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO,e.getMessage(),e);
        }
    }

    private void getScheduleMonitorCount()
    {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;

        Connection connection = null;

        try
        {
            connection = relationalAPI.getConnection();

            SelectQuery selectQueryForMonitorScheduleCount = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));

            Join joinForMonitorScheduleCount = new Join(Table.getTable("O365MonitorReportProfiles"),Table.getTable("O365ScheduleMonitorProfileIds"),new String[]{"MONITOR_REPORT_PROFILE_ID"},new String[]{"MONITOR_REPORT_PROFILE_ID"},1);

            Join joinForScheduleReports = new Join(Table.getTable("O365ScheduleMonitorProfileIds"),Table.getTable("O365ScheduleReports"),new String[]{"SCHEDULE_REPORT_ID"},new String[]{"SCHEDULE_REPORT_ID"},1);

            selectQueryForMonitorScheduleCount.addJoin(joinForMonitorScheduleCount);
            selectQueryForMonitorScheduleCount.addJoin(joinForScheduleReports);

            selectQueryForMonitorScheduleCount.addSelectColumn(Column.getColumn("O365MonitorReportProfiles","REPORT_PROFILE_NAME"));

            CaseExpression caseExpressionForCount = new CaseExpression("COUNT");

            // Counts only existing links to non-default schedules; monitors without such links get
            // 0.
            caseExpressionForCount.addWhen(new Criteria(Column.getColumn("O365ScheduleMonitorProfileIds","MONITOR_REPORT_PROFILE_ID"),null,1).and(new Criteria(Column.getColumn("O365ScheduleReports","IS_DEFAULT"),false,0)),Column.getColumn("O365ScheduleMonitorProfileIds","MONITOR_REPORT_PROFILE_ID"));

            Column countcolumn = caseExpressionForCount.count();

            countcolumn.setColumnAlias("COUNT");

            selectQueryForMonitorScheduleCount.addSelectColumn(countcolumn);

            SelectQuery subQueryForMonitorTracking = new SelectQueryImpl(Table.getTable("O365MonitorTracking"));
            subQueryForMonitorTracking.addSelectColumn(Column.getColumn("O365MonitorTracking","PROFILE_NAME"));

            Criteria nullCriteria = new Criteria(Column.getColumn("O365MonitorTracking","SCHEDULED_COUNT"),0,5);

            subQueryForMonitorTracking.setCriteria(nullCriteria);

            DerivedColumn column = new DerivedColumn("REPORT_PROFILE_NAME",subQueryForMonitorTracking);

            // Same selection rule as for report profiles: a non-default schedule, or an already
            // tracked non-zero count, so drops to zero are recorded.
            Criteria whereCriteria = new Criteria(Column.getColumn("O365ScheduleMonitorProfileIds","MONITOR_REPORT_PROFILE_ID"),null,1).and(new Criteria(Column.getColumn("O365ScheduleReports","IS_DEFAULT"),false,0)).or(new Criteria(Column.getColumn("O365MonitorReportProfiles","REPORT_PROFILE_NAME"),column,8));

            selectQueryForMonitorScheduleCount.setCriteria(whereCriteria);

            // Grouping is by profile name, so monitors that share a name are counted together and
            // tracked under one row.
            selectQueryForMonitorScheduleCount.addGroupByColumn(Column.getColumn("O365MonitorReportProfiles","REPORT_PROFILE_NAME"));

            selectQueryForMonitorScheduleCount.addSortColumn(new SortColumn(Column.getColumn(null,"*").count(),false));

            out.log(Level.INFO, "Schedule Monitor Profile query : "+relationalAPI.getSelectSQL(selectQueryForMonitorScheduleCount));

            dataSet = relationalAPI.executeQuery(selectQueryForMonitorScheduleCount,connection);

            while (dataSet.next())
            {
                String monitorProfileName = dataSet.getAsString("REPORT_PROFILE_NAME");
                String count = dataSet.getAsString("COUNT");

                // Loaded only when the first result row arrives.
                if(trackingMonitorDO == null)
                {
                    getTrackingMonitorDO();
                }

                Criteria crit = new Criteria(Column.getColumn("O365MonitorTracking","PROFILE_NAME"),monitorProfileName,0);

                Row row = null;

                // Unlike the report-profile path, there is no null check here; a failed load
                // throws, and the catch below skips persisting.
                row = trackingMonitorDO.getRow("O365MonitorTracking",crit);

                if(row != null)
                {
                    row.set("SCHEDULED_COUNT",count);

                    trackingMonitorDO.updateRow(row);
                }
                else
                {
                    row = new Row("O365MonitorTracking");

                    row.set("PROFILE_NAME",monitorProfileName);
                    row.set("SCHEDULED_COUNT",count);

                    trackingMonitorDO.addRow(row);
                }
            }

            // One batch write of all changes; the data object is reloaded afterwards.
            CommonUtil.getPersistenceLite().update(trackingMonitorDO);

            getTrackingMonitorDO();
        }
        catch (Exception e)
        {
            out.log(Level.INFO, e.getMessage(),e);
        }
        finally
        {
            DBUtil.safeClose(connection, dataSet);
        }
    }
}
