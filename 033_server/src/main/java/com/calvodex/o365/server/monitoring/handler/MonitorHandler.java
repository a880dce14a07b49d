package com.calvodex.o365.server.monitoring.handler;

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
 * The tenants' monitoring schedules (O365MonitorTenantConfiguration, one scheduler schedule per
 * SCHEDULE_ID).
 */
public class MonitorHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/** Disables the scheduled monitoring tasks of every tenant. */
	public static void disableMonitoring() {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorTenantConfiguration"));
			sq.addSelectColumn(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"));
			DerivedColumn scheduleIds = new DerivedColumn("MONITOR_SCHEDULE_IDS", sq);
			UpdateQuery updateQuery = new UpdateQueryImpl("Scheduled_Task");
			updateQuery.setCriteria(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN));
			updateQuery.setUpdateColumn("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_DISABLE);
			CommonUtil.getPersistenceLite().update(updateQuery);
			logger.log(Level.INFO, "Monitoring schedules disabled");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
}
