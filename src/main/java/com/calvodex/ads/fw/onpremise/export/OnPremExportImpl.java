package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.file.OnPremFileImpl;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps on-premise export state in the in-memory ExportHistory, keyed by export id, and mirrors
 * changes to other cluster nodes when failover is configured. Scheduled exports are read from the
 * database tables instead.
 */
public class OnPremExportImpl implements ExportAdapter {

	private static final Logger LOGGER = Logger.getLogger(OnPremExportImpl.class.getName());

	public OnPremExportImpl() {

	}

	/**
	 * 
	 * The method is used for generating new exportId and adding the details to
	 * the export history.
	 * 
	 * @param long       userId
	 * @param JSONObject exportDetails
	 * @return long - Returns exportId after adding the details to the history.
	 * 
	 * @throws Exception
	 */
	@Override
	public long addToHistory(long userId, JSONObject exportDetails) throws Exception {
		DefaultExportStatusUpdater exportStatusUpdater = new DefaultExportStatusUpdater(exportDetails);
		Credential credential = AuthUtil.getUserCredential();
		// The caller's credential is used only when it belongs to the same user; otherwise, for
		// example from a background thread or for another user, it is loaded from the database.
		if (credential == null || !credential.getUserId().equals(userId)) {
			credential = getUserCredential(userId);
		}
		exportStatusUpdater.setCredential(credential);
		ExportHistory.getInstance().add(exportStatusUpdater);

		// Cluster sync runs only in a failover or load-balanced setup; the ADD is sent first so
		// other nodes know the export id before any UPDATE for it arrives.
		if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
			ADSObjectBuilder.getClusterAdapter().syncData("EXPORT",
					"ADD",
					new JSONObject().put("directExportId", exportStatusUpdater.getExportId())
							.put("exportDetails", exportDetails));

			// Every property change on this export is forwarded to the other nodes, with the new
			// value sent as a string.
			exportStatusUpdater.addPropertyChangeListener(propertyChangeEvent -> {
				try {
					ADSObjectBuilder.getClusterAdapter().syncData("EXPORT",
							"UPDATE",
							new JSONObject()
									.put("directExportId", exportStatusUpdater.getExportId())
									.put("propertyName", propertyChangeEvent.getPropertyName())
									.put("propertyValue",
											propertyChangeEvent.getNewValue().toString()));
					LOGGER.log(Level.FINE,
							"Export status updated in cluster for exportId : {0} and property : {1} with value : {2}",
							new Object[] { exportStatusUpdater.getExportId(), propertyChangeEvent.getPropertyName(),
									propertyChangeEvent.getNewValue() });
				} catch (Exception e) {
					// A failed sync is only logged, so a cluster error never interrupts the
					// property change on this node.
					LOGGER.log(Level.SEVERE, "Error while syncing export data btw nodes", e);
				}
			});
		}

		return exportStatusUpdater.getExportId();
	}

	@Override
	public void updateExportHistory(long exportId, JSONObject historyParams) throws Exception {

	}

	/**
	 * 
	 * The method is used for queuing the export with the export process manager.
	 * 
	 * @param long userId
	 * @param long exportId
	 * @return boolean - true/false based on status.
	 * @throws Exception
	 */

	@Override
	public boolean scheduleExport(long userId, long exportId, boolean isChildExport) throws Exception {
		boolean scheduled = false;
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		try {
			// If the export cannot be queued it is marked FAILED and false is returned; the
			// exception is not passed on to the caller.
			ExportProcessManager.getInstance().addNewExport(exportStatusUpdater);
			exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.SCHEDULED);
			scheduled = true;
		} catch (Exception e) {
			exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.FAILED);
		}

		return scheduled;
	}

	/**
	 * 
	 * The method is used for removing the matching export id from the export
	 * history.
	 * 
	 * @param Long exportId
	 * @param Long userId
	 * @throws Exception
	 */

	@Override
	public void remove(Long exportId, Long userId) throws Exception {
		ExportHistory.getInstance().remove(exportId, userId);
		// The DELETE is synced after the local removal. Unlike removeAll, it is sent whether or
		// not an entry was actually removed.
		ADSObjectBuilder.getClusterAdapter().syncData("EXPORT",
				"DELETE",
				new JSONObject().put("directExportId", exportId).put("userId", userId));
	}

	/**
	 * 
	 * The method is used for removing all the export history of the given user.
	 * 
	 * @param Long userId
	 * @throws Exception
	 */

	@Override
	public boolean removeAll(Long userId) throws Exception {
		boolean result = ExportHistory.getInstance().removeAll(userId);
		// DELETE_ALL is sent to other nodes only when the local removal reports success.
		if (result) {
			ADSObjectBuilder.getClusterAdapter().syncData("EXPORT",
					"DELETE_ALL", new JSONObject().put("userId", userId));
		}
		return result;
	}

	/**
	 * 
	 * The method is used for fetch the export history details for current user
	 * based on limit.
	 * 
	 * @param Long userId
	 * @param Long limit
	 * @return JSONArray
	 * @throws Exception
	 */

	@Override
	public JSONArray getHistory(Long userId, Long limit) throws Exception {
		JSONArray returnArray = new JSONArray();
		Map<Long, ExportStatusUpdater> exportStatusUpdaterMap = ExportHistory.getInstance().getExportsData(userId,
				limit, false);

		for (Map.Entry<Long, ExportStatusUpdater> exportStatusUpdaterEntry : exportStatusUpdaterMap.entrySet()) {
			JSONObject exportObject = new JSONObject();
			long exportId = exportStatusUpdaterEntry.getKey();
			ExportStatusUpdater exportStatusUpdater = exportStatusUpdaterEntry.getValue();
			long exportedEntries = exportStatusUpdater.getExportedEntries();
			long totalEntries = exportStatusUpdater.getTotalEntries();
			long startedTime = exportStatusUpdater.getStartedTime();
			// Elapsed time is 0 until a start time has been recorded, so the remaining-time
			// estimate also stays 0 before the export starts.
			long timeTaken = (startedTime != 0) ? System.currentTimeMillis() - startedTime : 0;
			long timeRemaining;
			if (exportedEntries == 0) {
				// Before any entry is exported the estimate is the remaining count times the
				// elapsed time, not a per-entry rate; e.g. 50 entries left after 2000 ms gives
				// 100000.
				timeRemaining = (totalEntries - exportedEntries) * timeTaken;
			} else {
				// Remaining time scales the elapsed time by entries left per entry done; e.g. 200
				// total, 50 done, 10000 ms elapsed gives (150 * 10000) / 50 = 30000 ms.
				timeRemaining = ((totalEntries - exportedEntries) * timeTaken) / exportedEntries;
			}
			// Both counts must be non-zero before dividing, which guards against division by zero;
			// e.g. 50 of 200 gives 25, with integer division rounding down.
			long percentageCompleted = (exportedEntries != 0 && totalEntries != 0)
					? (exportedEntries * 100) / totalEntries
					: 0;

			exportObject.put("EXPORT_ID", exportId);
			ExportStatusUpdater.EXPORT_STATUS exportStatus = exportStatusUpdater.getExportStatus();
			// Each status maps to a set of UI flags. FAILED and STOPPED both count as completed
			// and started, and only FAILED sets the error flag.
			if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.COMPLETED) {
				exportObject.put("IS_COMPLETED", true);
				exportObject.put("IS_STARTED", true);
				exportObject.put("IS_ERROR_OCCURRED", false);
			} else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.EXPORTING) {
				exportObject.put("IS_COMPLETED", false);
				exportObject.put("IS_STARTED", true);
				exportObject.put("IS_ERROR_OCCURRED", false);
			} else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.INITIALIZING) {
				exportObject.put("IS_COMPLETED", false);
				exportObject.put("IS_STARTED", false);
				exportObject.put("IS_ERROR_OCCURRED", false);
				exportObject.put("INITIALIZING", true);
			} else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.SCHEDULED) {
				exportObject.put("IS_COMPLETED", false);
				exportObject.put("IS_STARTED", false);
				exportObject.put("IS_ERROR_OCCURRED", false);
			} else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.FAILED) {
				exportObject.put("IS_COMPLETED", true);
				exportObject.put("IS_STARTED", true);
				exportObject.put("IS_ERROR_OCCURRED", true);
			} else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.CANCELLING) {
				exportObject.put("CANCELLING", true);
				exportObject.put("IS_COMPLETED", false);
				exportObject.put("IS_STARTED", true);
				exportObject.put("IS_ERROR_OCCURRED", false);
			} else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.STOPPED) {
				exportObject.put("FORCE_STOPPED", true);
				exportObject.put("IS_COMPLETED", true);
				exportObject.put("IS_STARTED", true);
				exportObject.put("IS_ERROR_OCCURRED", false);
			}

			exportObject.put("COMPLETED_ENTRIES", exportedEntries);
			exportObject.put("CUSTOM_STATUS_MESSAGE", exportStatusUpdater.getCustomStatusMessage());
			exportObject.put("LOADING_MESSAGE", exportStatusUpdater.getLoadingMessage());
			exportObject.put("TIME_REMAINING", timeRemaining);
			exportObject.put("TOTAL_ENTRIES", totalEntries);
			exportObject.put("PERCENTAGE_COMPLETED", percentageCompleted);
			exportObject.put("EXPORT_NAME", exportStatusUpdater.getExportName());
			exportObject.put("EXPORT_TYPE", exportStatusUpdater.getType());
			exportObject.put("STARTED_TIME", startedTime);
			returnArray.put(exportObject);
		}
		// STARTED_TIME is replaced by a formatted string in the user's date format and time zone,
		// so it is no longer a number in the returned array.
		returnArray = (JSONArray) convertTimeStampValues(returnArray);
		return returnArray;
	}

	/**
	 * Rewrites STARTED_TIME in place for a JSONArray of objects or a single JSONObject; any other
	 * input returns null.
	 */
	public Object convertTimeStampValues(Object object) {
		String format = PersonalizeUtil.getDateTimeFormat("DATE_TIME_FORMAT");
		String timeZone = PersonalizeUtil.getTimeZone();
		if (object instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) object;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.has("STARTED_TIME")) {
					long startedTime = jsonObject.getLong("STARTED_TIME");
					jsonObject.put("STARTED_TIME",
							PersonalizeUtil.convertDateToTimeZone(startedTime, format, timeZone));
				}
			}
			return jsonArray;
		} else if (object instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) object;
			if (jsonObject.has("STARTED_TIME")) {
				long startedTime = jsonObject.getLong("STARTED_TIME");
				jsonObject.put("STARTED_TIME",
						PersonalizeUtil.convertDateToTimeZone(startedTime, format, timeZone));
			}
			return jsonObject;
		}
		return null;
	}

	@Override
	public JSONObject getHistory(Long userId, Long limit, String exportStatus, Long offset) throws Exception {
		return null;
	}

	@Override
	public JSONObject getHistory(Long exportId) throws Exception {
		return null;
	}

	@Override
	public void updateExportStatus(Long exportId, String status) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		// The status string must exactly match an EXPORT_STATUS constant name, or valueOf throws
		// IllegalArgumentException.
		exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.valueOf(status));
	}

	@Override
	public void updateExportStatus(Long exportId, String status, Long userID) throws Exception {
		updateExportStatus(exportId, status);
	}

	/**
	 * The method is used for fetching the export params from the export history
	 * based on export id.
	 * 
	 * @param exportId - the export's execution id.
	 * @return JSONObject with export details.
	 * @throws Exception
	 */
	@Override
	public JSONObject getExportParams(Long exportId) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		return exportStatusUpdater.getExportParams();
	}

	/**
	 * 
	 * The method is used for update the status of export in the export history.
	 * 
	 * @param exportId
	 * @param status
	 * @param fileName
	 * @param startedTime
	 * @throws Exception
	 */

	@Override
	public void updateExportStatus(Long exportId, String status, String fileName, long startedTime) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		// The switch on the status string throws NullPointerException if status is null.
		switch(status) {
		case "COMPLETED":
			String currentStatus = exportStatusUpdater.getExportStatus().getValue();
			// A completion that arrives while a cancel is in progress is recorded as STOPPED with
			// the force-stop flag set, so the export shows as stopped rather than completed.
			if ("CANCELLING".equals(currentStatus)) {
				status = "STOPPED";
				exportStatusUpdater.setForceStop(true);
			}
			// For COMPLETED, including one turned into STOPPED, the created time is taken as the
			// moment of this call.
			exportStatusUpdater.setCreatedTime(System.currentTimeMillis());
			break;

		case "EXPORTING":
			exportStatusUpdater.setStartedTime(startedTime);
			break;
		}

		// A null file name keeps any output file name and path set earlier.
		if (fileName != null) {
			exportStatusUpdater.setOutputFileName(fileName);
			exportStatusUpdater.setFilePath(OnPremFileImpl.buildFilePath(exportStatusUpdater.getUserId(), fileName));
		}
		// The status is set last so the file name, path and times above are already in place when
		// status listeners run, including the cluster sync added in addToHistory.
		exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.valueOf(status));
	}

	/**
	 * The method is used for set the export params in the export history based on
	 * export id.
	 * 
	 * @param exportId     - the export's execution id.
	 * @param exportParams - the export params to be set
	 * @throws Exception
	 */
	@Override
	public void setExportParams(Long exportId, JSONObject exportParams) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		exportStatusUpdater.setExportParams(exportParams);
	}

	@Override
	public void setExportPassword(Long exportId, JSONObject exportParams) {

	}

	/**
	 * 
	 * The method is used for set total entries for current export id in the
	 * export history.
	 * 
	 * @param long exportId
	 * @param long totalEntries
	 * @throws Exception
	 */

	@Override
	public void updateTotalEntries(long exportId, long totalEntries) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		exportStatusUpdater.setTotalEntries(totalEntries);
	}

	/**
	 * 
	 * The method is used for set completed entries(entries that is already
	 * exported) in the export history.
	 * 
	 * @param long exportId
	 * @param long exportedEntries
	 * @return boolean - true if the export is being cancelled
	 * @throws Exception
	 */

	@Override
	public boolean updateExportedEntries(long exportId, long exportedEntries) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		exportStatusUpdater.setExportedEntries(exportedEntries);
		// The return value signals the exporting loop to stop when a cancel has been requested.
		return exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.CANCELLING;
	}

	/**
	 * 
	 * The method is used for get total entries for current export id from the
	 * export history.
	 * 
	 * @param long exportId
	 * @throws Exception
	 * @return long
	 */

	@Override
	public long getTotalEntries(long exportId) throws Exception {
		long userID = ObjectFactory.getInstance().getUserAdapter().getUserId();
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		return exportStatusUpdater.getTotalEntries();
	}

	/**
	 * 
	 * The method is used for get completed entries for current export id from
	 * the export history.
	 * 
	 * @param long exportId
	 * @throws Exception
	 * @return long
	 */

	@Override
	public long getCompletedCount(long exportId) throws Exception {
		long userID = ObjectFactory.getInstance().getUserAdapter().getUserId();
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		return exportStatusUpdater.getExportedEntries();
	}

	/**
	 * The method is used for set the export name in the export history.
	 * 
	 * @param Long   exportId
	 * @param String exportName
	 * @throws Exception
	 */
	@Override
	public void setExportName(Long exportId, String exportName) throws Exception {
		long userID = AuthUtil.getUserCredential().getUserId();
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		exportStatusUpdater.setExportName(exportName);
	}

	/**
	 *
	 * The method is used to get file name for current export
	 *
	 * @param   exportId - The export's execution ID.
	 *
	 */
	@Override
	public String getFileName(Long exportId, boolean isSchedule) throws Exception {
		if (isSchedule) {
			// Scheduled exports keep their file name in the database table, not in the in-memory
			// history.
			return ExportScheduleUtil.getFileNameFromExportHistoryTable(exportId);
		} else {
			ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
			return exportStatusUpdater.getOutputFileName();
		}
	}

	/**
	 * 
	 * The method is used for get current export status for current export id.
	 * 
	 * @param long exportId
	 * @throws Exception
	 * @return String
	 */

	@Override
	public String getExportStatus(long exportId) throws Exception {
		ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
		return exportStatusUpdater.getExportStatus().getValue();
	}

	@Override
	public JSONObject getExportDetails() {
		// Not Working for ONPREM.
		return null;
	}

	@Override
	public JSONObject getExportSetting(long exportEntityID, long userID) throws Exception {
		return null;
	}

	@Override
	public void addUpdateExportSetting(JSONObject exportSettings, long userID) throws Exception {

	}

	@Override
	public String getDefaultDescription(Long exportEntityID) throws Exception {
		return null;
	}

	@Override
	public Boolean getDefaultLogoInHeadersSetting(Long exportEntityID) throws Exception {
		return null;
	}

	@Override
	public String formReadableFileName(String exportName) throws Exception {
		return null;
	}

	@Override
	public JSONObject getFileInfo(Long exportId, boolean isSchedule) throws Exception {
		JSONObject fileInfo = new JSONObject();
		String fileName;
		Long exportUserId;
		if (isSchedule) {

			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
			query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
			query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "USER_ID"));
			query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"));
			query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));
			query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "DOWNLOAD_PATH"));

			// Inner join of the schedule configuration with its history
			query.addJoin(new Join(Table.getTable("ExportScheduleConfigurations"),
					Table.getTable("ExportScheduleHistory"),
					new String[]{"EXPORT_ID"},new String[]{"EXPORT_ID"},2));

			// For scheduled exports, the exportId passed in is compared against the HISTORY_ID of
			// the schedule history, not against EXPORT_ID.
			query.setCriteria(new Criteria(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"), exportId, 0));

			DataObject dObj = CommonUtil.getPersistence().get(query);

			// getFirstValue takes the first joined row, and HISTORY_ID is matched by equality.
			fileName = (String) dObj.getFirstValue("ExportScheduleHistory", "DOWNLOAD_PATH");
			exportUserId = (Long) dObj.getFirstValue("ExportScheduleConfigurations", "USER_ID");

		} else {
			ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
			exportUserId = exportStatusUpdater.getUserId();
			fileName = exportStatusUpdater.getOutputFileName();
		}
		fileInfo.put("FILE_NAME", fileName);
		fileInfo.put("USER_ID", exportUserId);
		return fileInfo;
	}

	@Override
	public boolean isExportDownloadAllowed(JSONObject fileInfo) throws Exception {
		//User and admin can download the onprem export data.
		Long currentUserId = UserHandler.getUserId();
		// Download is allowed to the export's owner or to an admin. optLong returns 0 when USER_ID
		// is absent, so only an admin gets access then.
		return (currentUserId.equals(fileInfo.optLong("USER_ID")) || UserHandler.isAdmin(currentUserId));
	}

	/**
	 * Builds a credential for the given user from the login tables. The user join is outer, while
	 * the account and service joins are inner.
	 */
	public static Credential getUserCredential(long userId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
		query.addJoin(new Join("AaaAccount", "AaaService", new String[] { "SERVICE_ID" }, new String[] { "SERVICE_ID" },
				2));
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), Long.valueOf(userId), 0);
		query.setCriteria(criteria);
		DataObject accountDO = DataAccess.get(query);
		WritableCredential wcr = AuthDBUtil.constructCredential(accountDO);
		return AuthUtil.transform(wcr);
	}
	
	@Override
	public boolean shouldStopExport(long exportStartTime) throws Exception {
		return false;
	}

	@Override
	public JSONObject customisePdfIndexPage(JSONObject indexParams) throws Exception {
		return indexParams;
	}

	@Override
	public ZipOutputStream getZipChildExportHandler(Long userID, Long exportID, JSONArray childExportData, String outputFileName, String password) throws Exception {
		ZipChildExportsHandler zipChildExportsHandler = new ZipChildExportsHandler();
		// Each child export is registered before zipping, so the zip includes every entry of
		// childExportData.
		for (int i = 0;i < childExportData.length(); ++i) {
			zipChildExportsHandler.addScheduleExport(exportID, childExportData.getJSONObject(i));
		}
		return zipChildExportsHandler.zipChildExportFiles(exportID, ObjectFactory.getInstance().getFileAdapter().writeFile(userID, outputFileName), password);
	}

}
