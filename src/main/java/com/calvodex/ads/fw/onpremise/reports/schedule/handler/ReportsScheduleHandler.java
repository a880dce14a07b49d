/*
 * Static entry points that enable, disable, delete, create and update scheduled report exports,
 * and read back their details and report selections. Most changing calls first refuse in demo
 * mode, check the required request keys, and ask ExportScheduleUtil whether the user may act on
 * the given export IDs before changing anything. Schedule changes go through ExportScheduleUtil
 * and the scheduler. Report and group-element selections are then stored through the
 * ReportsScheduleAdapter, and an audit entry is written through the ReportsAdapter when the
 * factory supplies one. Failures reach callers as BaseStatusCode values.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.ReportsConstants;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsScheduleAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.reports.schedule.task.ReportsScheduleTask;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsScheduleHandler {
	private static final Logger LOGGER = Logger.getLogger(ReportsScheduleHandler.class.getName());
	/**
	 * Fetched once when the class loads and used only by getSelectedReportDetails; the other
	 * readers take a handle from DBHandler on each call.
	 */
	private static final Persistence PERSISTENCE_LITE = CommonUtil.getPersistenceLite();

	/**
	 * Switches every schedule listed in EXPORT_IDS on or off according to IS_ENABLED, then writes
	 * a single audit entry naming the affected schedules; both keys are required and the
	 * permission check covers the whole array before any schedule is touched.
	 */
	public static void enableDisableSchedules(Long userId, JSONObject requestJSON) throws BaseStatusCode {
		try {

			if (CommonUtil.isDemo()) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}

			if (!requestJSON.has("EXPORT_IDS") || !requestJSON.has("IS_ENABLED")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}

			JSONArray exportIdArray = requestJSON.getJSONArray("EXPORT_IDS");
			boolean isEnabled = requestJSON.getBoolean("IS_ENABLED");

			if (!ExportScheduleUtil.isActionAllowed(exportIdArray, userId)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}

			// The returned schedule names are used only for the audit entry.
			ArrayList<String> scheduleNames = ExportScheduleUtil.enableDisableSchedules(exportIdArray, isEnabled);
			ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
			// When the factory has no reports adapter, auditing is skipped and the change still
			// stands.
			if (reportsAdapter != null) {
				reportsAdapter.addScheduleAuditEntry(isEnabled ? ReportsConstants.AuditConstants.ENABLED : ReportsConstants.AuditConstants.DISABLED, scheduleNames);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Other failures are reported to the caller as the generic status 65535.
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	/**
	 * Deletes the schedules in EXPORT_IDS after the same demo, key and permission checks as
	 * enableDisableSchedules, then audits the returned names as DELETED.
	 */
	public static void deleteSchedule(Long userId, JSONObject request) throws BaseStatusCode {
		try {

			if (CommonUtil.isDemo()) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			if (!request.has("EXPORT_IDS")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}

			JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");

			if (!ExportScheduleUtil.isActionAllowed(exportIdArray, userId)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}

			ArrayList<String> scheduleNames = ExportScheduleUtil.deleteExportSchedule(exportIdArray);
			ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
			if (reportsAdapter != null) {
				reportsAdapter.addScheduleAuditEntry(ReportsConstants.AuditConstants.DELETED, scheduleNames);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	/**
	 * Creates a schedule when OPERATION is ADD_SCHEDULE and otherwise updates the one named by
	 * EXPORT_ID, then stores its report and group-element selections and returns an object holding
	 * EXPORT_ID. The demo check sits outside the try, so its status is thrown directly. The nested
	 * request object is changed in place with derived fields before ExportScheduleUtil reads it.
	 */
	public static JSONObject addOrUpdateSchedule(Long userId, JSONObject reqJSONObject, Locale locale)
			throws BaseStatusCode {
		if (CommonUtil.isDemo()) {
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
		JSONObject response = new JSONObject();
		try {

			JSONObject request = reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			boolean isAddSchedule = reqJSONObject.getString("OPERATION").equals("ADD_SCHEDULE");

			DataObject dobj = null;

			JSONObject additionalParams = request.getJSONObject("ADDITIONAL_PARAMS");
			// For weekday runs the chosen day numbers are sorted and packed by
			// CalendarRowConfig.encodeDaysOfWeek into one value stored as TIME.DAY_OF_WEEK, and
			// FREQUENCY is overwritten with the WEEKLY ordinal; for input [5, 1, 3] the encoder
			// receives [1, 3, 5].
			if (additionalParams.has("RUN_ON_WEEKDAYS")) {
				JSONArray daysOfWeek = additionalParams.getJSONArray("RUN_ON_WEEKDAYS");
				int[] array = new int[daysOfWeek.length()];
				for (int i = 0; i < daysOfWeek.length(); i++) {
					array[i] = daysOfWeek.getInt(i);
				}

				// runs on selected weekdays are scheduled with weekly frequency
				request.put("FREQUENCY", SchedulerUtil.Frequency.WEEKLY.ordinal());
				JSONObject timeJSON = request.getJSONObject("TIME");
				Arrays.sort(array);
				int daysOfWeekValue = CalendarRowConfig.encodeDaysOfWeek(array);
				LOGGER.log(Level.FINE, "Setting days of week : {0}", daysOfWeekValue);
				timeJSON.put("DAY_OF_WEEK", daysOfWeekValue);
				request.put("TIME", timeJSON);
			}
			// Names ReportsScheduleTask as the schedule class for both new and updated schedules.
			request.put("SCHEDULE_CLASS", ReportsScheduleTask.class.getCanonicalName());

			if (isAddSchedule) {
				request.put("TABLE_NAME", "ADS_SCHEDULED_REPORTS_TABLE");
				// getString throws when REQ_UNIQUE_ID is missing, so such a request fails with
				// 65535 before any schedule is built.
				request.put("REQ_UNIQUE_ID", request.getString("REQ_UNIQUE_ID"));
				dobj = ExportScheduleUtil.getNewScheduleDO(request, userId, locale);
			} else {
				request.put("REQ_UNIQUE_ID", request.getString("REQ_UNIQUE_ID"));
				// Only updates check permission here, against the existing EXPORT_ID; adds build a
				// new schedule for this user.
				if (!ExportScheduleUtil.isActionAllowed(request.getLong("EXPORT_ID"), userId)) {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				dobj = ExportScheduleUtil.getUpdatedScheduleDO(request);
			}

			// If the scheduler rejects the schedule, the call fails with 65535 before any
			// selection mapping is written.
			try {
				SchedulerUtil.getScheduler().updateSchedule(dobj);
			} catch (Exception e) {
				e.printStackTrace();
				throw BaseStatusCode.getBaseStatusCode(65535);
			}

			// The export ID is read from the ExportScheduleConfigurations row after the scheduler
			// call and keys both mappings and the response.
			Row scheduleRow = dobj.getRow("ExportScheduleConfigurations");
			Long exportId = (Long) scheduleRow.get("EXPORT_ID");
			configureGroupElementMapping(exportId, request.getJSONObject("SELECTED_ELEMENTS"));
			configureReportsMapping(exportId, request.getJSONObject("SELECTED_REPORTS"), userId);

			response.put("EXPORT_ID", exportId);

			ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
			if (reportsAdapter != null) {
				ArrayList<String> scheduleNames = new ArrayList<>();
				scheduleNames.add(request.getString("SCHEDULE_DISPLAY_NAME"));
				// The audit names the schedule by SCHEDULE_DISPLAY_NAME; the tracker entry for the
				// selected reports is written only when adding.
				reportsAdapter.addScheduleAuditEntry(isAddSchedule ? ReportsConstants.AuditConstants.ADDED : ReportsConstants.AuditConstants.MODIFIED, scheduleNames);

				if(isAddSchedule) {
					reportsAdapter.addMetrackerReportScheduleEntry(request.getJSONObject("SELECTED_REPORTS"));
				}
			}

		} catch (BaseStatusCode bs) {
			// Rethrown as is so a specific status, such as 7426 from the permission check, reaches
			// the caller unchanged.
			throw bs;
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return response;
	}

	/**
	 * Both mapping helpers do nothing when the factory has no schedule adapter, so the schedule is
	 * then saved without selections.
	 */
	private static void configureGroupElementMapping(Long exportId, JSONObject selectedElements) throws Exception {
		ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
		if (scheduleAdapter != null) {
			scheduleAdapter.saveGroupElementsMapping(exportId, selectedElements);
		}
	}

	private static void configureReportsMapping(Long exportId, JSONObject selectedReportsJSON, Long userId) throws Exception {
		ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
		if (scheduleAdapter != null) {
			scheduleAdapter.saveReportsMapping(exportId, selectedReportsJSON, userId);
		}
	}

	/**
	 * Returns the schedule description built by ExportScheduleUtil.getScheduleInfo; optLong yields
	 * 0 when EXPORT_ID is missing or not numeric, so 0 is rejected as a bad request with 7427,
	 * database errors give 7429 and other failures 65535.
	 */
	public static JSONObject getExportDetails(Long userId, JSONObject reqJSONObject) throws BaseStatusCode {
		try {

			JSONObject request = reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			Long exportId = request.optLong("EXPORT_ID");

			if (exportId == 0) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}

			if (!ExportScheduleUtil.isActionAllowed(exportId, userId)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}

			SelectQuery selectQuery = ExportScheduleUtil.getScheduleQuery(exportId);

			DataObject dobj = DBHandler.getPersistenceLiteObject().get(selectQuery);

			JSONObject scheduleDetails = ExportScheduleUtil.getScheduleInfo(dobj);

			return scheduleDetails;

		} catch (DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}

	/**
	 * Returns the REPORT_ID values linked to the export under REPORT_DETAILS, with the adapter's
	 * group-element mapping merged in; a user who may not act on the export gets an empty object
	 * rather than an error.
	 */
	public static JSONObject getReportScheduleInfo(Long userId, JSONObject reqJSONObject) throws BaseStatusCode {
		JSONObject result = new JSONObject();
		try {

			JSONObject request = null;


			request = reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			Long exportId = request.optLong("EXPORT_ID");
			if (ExportScheduleUtil.isActionAllowed(exportId, userId)) {

				JSONArray reportIds = new JSONArray();
				// Loads the configuration row for this EXPORT_ID together with its linked
				// FwReportsVsExportSchedule rows, and each linked row adds one REPORT_ID to the
				// array.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
				selectQuery.addJoin(new Join("ExportScheduleConfigurations", "FwReportsVsExportSchedule", new String[] { "EXPORT_ID" }, new String[] { "EXPORT_ID" }, 1));
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));
				selectQuery.setCriteria(
						new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), exportId, 0));
				DataObject dObj = DBHandler.getPersistenceLiteObject().get(selectQuery);
				Iterator<?> reportIterator = dObj.getRows("FwReportsVsExportSchedule");
				while (reportIterator.hasNext()) {
					Row row = (Row)reportIterator.next();
					reportIds.put(row.get("REPORT_ID"));
				}
				result.put("REPORT_DETAILS", reportIds);

				ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
				if(scheduleAdapter != null) {
					JSONObject jsonObject = scheduleAdapter.getGroupElementsMapping(exportId);
					// Merging puts REPORT_DETAILS and the group-element keys into one response
					// object.
					result = JSONUtil.mergeJSONObject(jsonObject, result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return result;
	}

	/**
	 * Lists the reports whose IDs are in selectedReportIDs, grouped by report group; each group
	 * holds its localized name, its ID and an array of entries with value set to REPORT_ID and
	 * title set to REPORT_NAME. A bundle failure gives 65535, missing or malformed JSON gives
	 * 7427, and database errors give 7429.
	 */
	public static JSONObject getSelectedReportDetails(JSONObject reqJSONObject, Locale locale) throws BaseStatusCode {
		JSONObject result = new JSONObject();
		ADSResourceBundle resourceBundle;
		try {
			resourceBundle = I18N.getInstance().getBundle(locale);
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		try {
			JSONArray reportList =  reqJSONObject.getJSONArray("selectedReportIDs");
			final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsGroups"));
			selectQuery.addJoin(new Join("FwReportsGroups", "FwReports", new String[] { "GROUP_ID" },
					new String[] { "GROUP_ID" }, 1));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			// The selected IDs are turned into a string array and used as the REPORT_ID criterion,
			// so only those reports and their joined groups are fetched.
			selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"),JSONUtil.toStringArray(reportList) , 8));

			DataObject dataObject = PERSISTENCE_LITE.get(selectQuery);
			JSONArray groups = new JSONArray();
			// With no matching rows the response still carries selectedReportDetails.groups as an
			// empty array.
			if (!dataObject.isEmpty()) {
				final Iterator<?> reportGroupIt = dataObject.getRows("FwReportsGroups");
				while (reportGroupIt.hasNext()) {
					final Row reportGroupRow = (Row) reportGroupIt.next();
					final JSONObject eachGroup = new JSONObject();
					Object groupID = reportGroupRow.get("GROUP_ID");
					eachGroup.put("groupName",ReportsUtil.getDisplayName(reportGroupRow, "GROUP_NAME", resourceBundle));
					eachGroup.put("groupID",groupID);

					// Reports are filtered in memory from the already fetched rows by GROUP_ID, so
					// each group lists only its selected reports without another query.
					final Iterator<?> reportsIt = dataObject.getRows("FwReports",
							new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupID, 0));
					JSONArray reports = new JSONArray();
					while (reportsIt.hasNext()) {
						Row reportsRow = (Row)reportsIt.next();
						final JSONObject eachReport = new JSONObject();
						eachReport.put("value", reportsRow.get("REPORT_ID"));
						eachReport.put("title", reportsRow.get("REPORT_NAME"));
						reports.put(eachReport);
					}
					eachGroup.put("groupReports",reports);
					groups.put(eachGroup);
				}
			}
			JSONObject selectedReportDetails = new JSONObject();

			selectedReportDetails.put("groups", groups);
			result.put("selectedReportDetails", selectedReportDetails);
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}catch (JSONException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		
		return result;
	}

	/**
	 * Returns null rather than an empty object when no schedule adapter is configured, and
	 * otherwise wraps the adapter's data under GROUP_ELEMENT_DATA; any failure is reported as
	 * 7427.
	 */
	public static JSONObject getGroupElementData() throws BaseStatusCode {
		try {
			ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
			if (scheduleAdapter == null) {
				return null;
			}
			return new JSONObject().put("GROUP_ELEMENT_DATA", scheduleAdapter.getGroupElementData());
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

}
