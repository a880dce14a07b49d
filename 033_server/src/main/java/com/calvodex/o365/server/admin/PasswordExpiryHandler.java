package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The password expiry notification schedules (O365PasswordExpScheduleDetails, one scheduler
 * schedule per SCHEDULE_ID).
 */
public class PasswordExpiryHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/** Disables the scheduled tasks of every password expiry notification schedule. */
	public static void disablePasswordExpiryNotification() {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365PasswordExpScheduleDetails"));
			sq.addSelectColumn(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"));
			DerivedColumn scheduleIds = new DerivedColumn("PASSWORD_EXPIRY_SCHEDULE_IDS", sq);
			UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
			updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN));
			updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
			CommonUtil.getPersistenceLite().update(updateQuery);
			logger.log(Level.INFO, "Password expiry notification schedules disabled");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/** Records the start of a run of the schedule (LAST_RUN_TIME of O365PasswordExpScheduleDetails). */
	public static void updateLastRunTime(Long scheduleId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("O365PasswordExpScheduleDetails");
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365PasswordExpScheduleDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("LAST_RUN_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
}
