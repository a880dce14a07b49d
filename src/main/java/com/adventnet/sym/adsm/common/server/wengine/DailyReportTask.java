/*
 * Looks up the name of the schedule that fired this task. When that name matches the significant
 * reports scheduler key, it runs the significant reports; every other schedule runs the daily
 * dashboard reports. One task class thus serves two schedules, told apart only by the stored
 * SCHEDULE_NAME.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DailyReportTask implements Task {
    private Logger reportLogger = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        reportLogger.log(Level.INFO, "Scheduling the Daily Report Task............");
        System.out.println(" TASK getScheduleID : " + taskContext.getScheduleID() + ", for the Task ID :  " + taskContext.getTaskID() + ", and the ID : " + taskContext.getID());
        taskContext.getScheduleID();
        // Selects the Schedule row whose SCHEDULE_ID equals the id of the schedule that fired;
        // only the first matching row is read.
        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), taskContext.getScheduleID(), 0);
        String scheduleName = "";
        try {
            DataObject obj = CommonUtil.getPersistence().get("Schedule", crit);
            Row r = obj.getFirstRow("Schedule");
            scheduleName = (String) r.get("SCHEDULE_NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The comparison is exact and case-sensitive, so any other name, including a renamed
        // significant reports schedule, runs the daily dashboard reports.
        if ((scheduleName).equals("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports")) {
            reportLogger.log(Level.INFO, "DailyReportTask: " + "Running significant reports.");
            DashboardReportUtil.runSignificantReports();
            reportLogger.log(Level.INFO, "DailyReportTask: " + "Finished significant reports.");
        } else {
            reportLogger.log(Level.INFO, "DailyReportTask: " + "Running dashboard reports.");
            DashboardReportUtil.runDailyReport();
            reportLogger.log(Level.INFO, "DailyReportTask: " + "Finished dashboard reports.");
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // No implementation required
    }

    public String toString() {
        return "DailyReportTask";
    }
}
