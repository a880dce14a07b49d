package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import com.calvodex.o365.server.reports.ReportConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The profile definitions (O365ProfileDetails), the tables a profile reads
 * (O365ProfileVsTables), the tenants' profiles built on them (O365ReportProfiles) and their runs
 * (O365ReportProfileGenerationDetails).
 */
public class ProfileHandler {

	private static final Logger logger = Logger.getLogger("O365Logger");

	private static final String PROFILES = "O365ProfileDetails";
	private static final String PROFILE_TABLES = "O365ProfileVsTables";
	private static final String REPORT_PROFILES = "O365ReportProfiles";
	private static final String PROFILE_GENERATIONS = "O365ReportProfileGenerationDetails";

	/** PROFILE_ID of the built-in profile that shows the alerts of all alert profiles. */
	public static final Long allAlertProfileId = ProfileConstants.ALL_ALERTS_PROFILE;

	/** The pool that runs the profiles' collections, one for the server. */
	private static final ProfilesTaskPool taskPool = new ProfilesTaskPool();

	/** Queues a profile run (PROFILE_ID, O365_ACCOUNT_ID, ...) for its listener. */
	public static void addProfileToQueue(JSONObject profileProps) throws Exception {
		taskPool.addProfileToQueue(profileProps);
	}

	/** Queues a run of profiles that collect through the Management Activity API. */
	public static void addManagementAPIProfileToQueue(JSONObject profileProps) throws Exception {
		taskPool.addManagementProfileToQueue(profileProps);
	}

	/** The profile's base table row (TABLE_NAME, TABLE_INDEX_NAME, KEY_COLUMN, ...); null when it has none. */
	public static Row getBaseTableRow(Long profileId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(PROFILE_TABLES, "PROFILE_ID"), profileId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(PROFILE_TABLES, "IS_BASE_TABLE"), true, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(PROFILE_TABLES, criteria);
			return dataObject.isEmpty() ? null : dataObject.getFirstRow(PROFILE_TABLES);
		} catch (Exception e) {
			logger.log(Level.INFO, "ProfileHandler - unable to read the base table of profile " + profileId, e);
			return null;
		}
	}

	/** The profile (PROFILE_ID) a tenant's report profile is built on; null when there is none. */
	public static Long getProfileId(Long reportProfileId) throws Exception {
		DataObject dataObject = DataAccess.get(REPORT_PROFILES, new Criteria(Column.getColumn(REPORT_PROFILES, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(REPORT_PROFILES).get("PROFILE_ID");
	}

	/** The profile with this name as JSON (PROFILE_ID, DISPLAY_NAME, ...); empty when there is none. */
	public static JSONObject getProfileDetails(String profileName) throws Exception {
		DataObject dataObject = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, "PROFILE_NAME"), profileName, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? new JSONObject() : DBUtil.rowToJson(dataObject.getFirstRow(PROFILES));
	}

	/**
	 * Fills the given details (REPORT_PROFILE_ID) with the stored report profile
	 * (O365ReportProfiles: REPORT_PROFILE_NAME, DESCRIPTION, PROFILE_ID, ...) and the profile it is
	 * built on (O365ProfileDetails); keys the caller already set are kept.
	 */
	public static void getProfileDetails(JSONObject reportProfile) throws Exception {
		DataObject reportProfiles = DataAccess.get(REPORT_PROFILES, new Criteria(Column.getColumn(REPORT_PROFILES, "REPORT_PROFILE_ID"), reportProfile.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
		if (reportProfiles.isEmpty()) {
			return;
		}
		Row reportProfileRow = reportProfiles.getFirstRow(REPORT_PROFILES);
		copyMissing(reportProfileRow, reportProfile);
		if (reportProfileRow.get("PROFILE_ID") != null) {
			DataObject profiles = DataAccess.get(PROFILES, new Criteria(Column.getColumn(PROFILES, "PROFILE_ID"), reportProfileRow.get("PROFILE_ID"), QueryConstants.EQUAL));
			if (!profiles.isEmpty()) {
				copyMissing(profiles.getFirstRow(PROFILES), reportProfile);
			}
		}
	}

	private static void copyMissing(Row row, JSONObject details) {
		for (String column : row.getColumns()) {
			if (row.get(column) != null && !details.has(column)) {
				details.put(column, row.get(column));
			}
		}
	}

	/**
	 * The report profile's newest successful run (START_TIME, ...) as JSON; null when it has not
	 * succeeded yet. A run still going is not successful, so it is never the one returned.
	 */
	public static JSONObject getLastExecutedProfileGenerationDetails(Long reportProfileId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(PROFILE_GENERATIONS, "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(PROFILE_GENERATIONS, "STATUS"), ReportConstants.SUCCESS, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(PROFILE_GENERATIONS, criteria);
			if (dataObject.isEmpty()) {
				return null;
			}
			dataObject.sortRows(PROFILE_GENERATIONS, new SortColumn[]{new SortColumn(Column.getColumn(PROFILE_GENERATIONS, "START_TIME"), false)});
			return DBUtil.rowToJson(dataObject.getFirstRow(PROFILE_GENERATIONS));
		} catch (Exception e) {
			logger.log(Level.INFO, "ProfileHandler - unable to read the runs of report profile " + reportProfileId, e);
			return null;
		}
	}
}
