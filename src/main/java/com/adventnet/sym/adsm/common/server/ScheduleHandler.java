/*
 * Performs two startup recovery checks that share no state and can be called in either order. One
 * looks in the bin directory under product.home, or server.home, for an hs_err_pid file changed in
 * the last 40 seconds. The other finds Schedule_Audit rows still marked PROCESSING, moves each
 * matching Task_Input SCHEDULE_TIME past the current time and marks those audit rows SKIPPED.
 * Exceptions are printed rather than thrown.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ScheduleHandler {
	public static boolean isCrashOccuredOnPreviousStart() {
		// Checks whether an hs_err_pid log was written within the last 40 seconds,
		// which indicates that the JVM crashed
		boolean ret = false;
		// get a list of files from a directory
        String productHome = System.getProperty("product.home");
        // When product.home is unset, server.home is used; if both are unset, the path is built
        // from the string "null".
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        String dirStr = productHome + File.separator + "bin";
        File dirName = new File(dirStr);

        // create a FilenameFilter and override its accept-method
		FilenameFilter filter = null;

        String fileFilter = "hs_err_pid";
        if (fileFilter != null) {
        	filter = new FilenameFilter() {
        		public boolean accept(File dir, String name) {
        			return name.startsWith("hs_err_pid");// returns the files start with
														// hs_err_pid
        		}
        	};
        }

        // returns the files start with hs_err_pid
        String[] children = dirName.list(filter);
        // File.list returns null when the path is not a readable directory, and that case reports
        // no crash.
        if (children == null) {
            return ret;
        }

        for (int i = 0; i < children.length; i++) {
            // get filename of file or directory
            String filename = children[i];

            // list gives bare names, so the full path is rebuilt; the isFile check skips
            // directories that happen to match the prefix.
            File file = new File(dirStr + File.separatorChar + filename);
            if (file.isFile()) {
                long modTime = file.lastModified();
                new Date(modTime).toString();

                long curTime = System.currentTimeMillis();
                new Date(curTime).toString();

                // Example: a file modified at 1,000,000 ms checked at 1,030,000 ms gives 30,000,
                // under 40,000, so it counts. The loop does not break, so any single recent file
                // is enough.
                if (((curTime - modTime) < 40000)) {
                    ret = true;
                    System.out.println("HS Error Pid log found Crashed ....");
                }
            }
        }
        return ret;
	}

	/**
	 * Check the scheduler is in processing state,
	 * then calculate the next schedule time for that schedule
	 * Also mark the current scheduler audit status as SKIPPED
	 */
	public static void checkSchedulerStatus() {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
		Column col = Column.getColumn("Schedule_Audit", "TASK_INPUT_ID");
		sq.addSelectColumn(col);
		sq.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"));
		sq.setCriteria(new Criteria(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"), "PROCESSING", QueryConstants.EQUAL, false));
		Connection c = null;
		DataSet ds = null;
		RelationalAPI r = RelationalAPI.getInstance();
		List taskInputIDs = new ArrayList();
		try {
			c = r.getConnection();
			ds = r.executeQuery(sq, c);
			while (ds.next()) {
				Long taskInputID = (Long) ds.getValue("TASK_INPUT_ID");
				taskInputIDs.add(taskInputID);
			}
		} catch (Exception Ex) {
			Ex.printStackTrace();
		} finally {
			// The query connection is released here, before any updates; the second phase goes
			// through DataAccess instead.
			DBUtil.closeDataSetAndConnection(ds, c);
		}
		System.out.println("taskInputIDs: "+taskInputIDs);

		try {

			long[] taskIds = new long[taskInputIDs.size()];

			for (int i = 0; i < taskIds.length; i++) {
				// Each Long is unboxed for the IN criteria; a null id would throw and end the
				// method before any update.
				taskIds[i] = ((Long) taskInputIDs.get(i)).longValue();
			}

			DataObject taskInputsDO = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), taskIds, QueryConstants.IN));
			System.out.println("taskInputRows: "+taskInputsDO);

			if (!taskInputsDO.isEmpty()) {
				Iterator iterator = taskInputsDO.getRows("Task_Input", (Criteria) null);

				while (iterator.hasNext()) {
					Row taskRow = (Row) iterator.next();
					Long taskInputID = (Long) taskRow.get("INSTANCE_ID");
					Long scheduleID = (Long) taskRow.get("SCHEDULE_ID");
					// SCHEDULE_TIME is read as epoch milliseconds so it can be compared with
					// currentTimeMillis.
					Long nextScheduleTimeStr = ((Timestamp) taskRow.get("SCHEDULE_TIME")).getTime();

					String nextScheduleTimeS = ((Timestamp) taskRow.get("SCHEDULE_TIME")).toString();
					System.out.println("nextScheduleTime String :" + nextScheduleTimeS);

					DataObject schedule = PersistenceUtil.getSchedule(scheduleID, true);

					try {
						// Steps through the schedule until the time is no longer in the past.
						// Example: if each call adds one hour, 08:00 checked at 10:30 becomes
						// 09:00, 10:00, then 11:00. If a step throws, whatever time was reached is
						// still written below.
						while (nextScheduleTimeStr < System.currentTimeMillis()) {
							nextScheduleTimeStr = ScheduleUtil.calculateNextScheduleTime(schedule, nextScheduleTimeStr, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					System.out.println("updating nextScheduleTimeStr: " + new Timestamp(nextScheduleTimeStr).toString());

					UpdateQuery uq = new UpdateQueryImpl("Task_Input");

					uq.setUpdateColumn("SCHEDULE_TIME", new Timestamp(nextScheduleTimeStr));
					uq.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), taskInputID, QueryConstants.EQUAL));
					DataAccess.update(uq);

					System.out.println("updating current schedule status to skipped");

					uq = new UpdateQueryImpl("Schedule_Audit");

					uq.setUpdateColumn("TASK_EXECUTION_STATUS", "SKIPPED");
					// Only audits for this task input that are still PROCESSING are skipped, so
					// finished audits keep their status.
					uq.setCriteria(new Criteria(Column.getColumn("Schedule_Audit", "TASK_INPUT_ID"), taskInputID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"), "PROCESSING", QueryConstants.EQUAL, false)));
					DataAccess.update(uq);
				}
			}
		} catch (Exception ex) {
			// An exception ends the remaining rows; rows already updated stay changed because each
			// update runs on its own.
			ex.printStackTrace();
		}
	}
}
