package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcessUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps robo update records in files under server.home while the patch process runs and the
 * database is not available to it. Each record holds the columns of its table.
 */
public class RoboUpdateFileUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Relative to server.home, next to the RoboUpdatePPMInfo.json file of the patch details.
	 */
	public static String processAuditFile = File.separator + "Patch" + File.separator + "RoboUpdateProcessAudit.json";

	/**
	 * Appends one ADSRUMProcessAudit row (the columns RoboUpdateUtil.updateRUMProcessAudit sets) to
	 * the process audit file. isUpdated goes to STATUS and status to STATUS_MESSAGE.
	 */
	public static synchronized boolean updateProcessAuditToFile(String productId, String buildNo, String version, String isUpdated, String status, String processName, String updatedTime) {
		// The whole file is read, extended and written back. synchronized on the class keeps
		// concurrent calls in one JVM from dropping each other's rows.
		try {
			String homeDir = System.getProperty("server.home");
			JSONArray audits = new JSONArray();
			File file = new File(homeDir + processAuditFile);
			if (file.exists()) {
				String content = RoboUpdateProcessUtil.getFileContent(file.getAbsolutePath(), null);
				// A missing or blank file starts a new array; malformed JSON throws, nothing is
				// written and false is returned.
				if (content != null && !content.trim().isEmpty()) {
					audits = new JSONArray(content);
				}
			}
			JSONObject row = new JSONObject();
			row.put("PRODUCT_ID", productId);
			row.put("BUILD_NO", buildNo);
			row.put("VERSION", version);
			row.put("STATUS", isUpdated);
			row.put("STATUS_MESSAGE", status);
			row.put("PROCESS_NAME", processName);
			row.put("UPDATED_TIME", updatedTime);
			audits.put(row);
			RoboUpdateProcessUtil.isValidLocation(file.getParent());
			RoboUpdateProcessUtil.writeToFile(audits.toString(), processAuditFile);
			// Any failure is logged and gives false rather than an exception.
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while writing the process audit to file ", e);
		}
		return false;
	}
}
