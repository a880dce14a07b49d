/*
 * Scheduled task that sends the license expiry alarm mail and counts each successful send as a
 * feature-usage event. It does nothing when the enterprise license check is true.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseExpiryTask implements Task {
	private static Logger logger = Logger.getLogger("LicenceExpiryTask");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			logger.log(Level.INFO, "Executing License Expiry Task");
			// Returns early, so the completion message below is not logged in this case.
			if (LicenseMgr.getInstance().checkForADEnterprise()) {
				logger.log(Level.INFO, "License Expiry Task is not applicable for ADManager Plus Enterprise Edition");
				return;
			}
			JSONObject alarmDetails = LicenseExpiryAlarm.constructMail();
			// The count is updated only when constructMail returns a non-empty object whose
			// IS_MAIL_SENT is "true" in any letter case.
			if ((alarmDetails != null) && (alarmDetails.length() > 0)
					&& alarmDetails.get("IS_MAIL_SENT").toString().equalsIgnoreCase("TRUE")) {
				// The feature key includes the day count, so a mail sent with DAYS_TO_EXPIRE 15
				// increments "LicenseExpiry_15" by one.
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount(
						"LicenseExpiry_" + alarmDetails.get("DAYS_TO_EXPIRE").toString(), "LicenseExpiryTask",
						Long.valueOf(1L), Long.valueOf(1L), false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Logged after both a normal finish and a caught exception.
		logger.log(Level.INFO, "License Expiry Task Completed");
	}

	public void stopTask() throws TaskExecutionException {
	}
}
