/*
 * Serves report-schedule requests: enabling, disabling, deleting, adding and updating schedules,
 * and reading their details, linked reports, group-element data and filter fields. Most public
 * methods first read a JSON request and check through ExportScheduleUtil that the user may act on
 * the given export ids. Storage is then left to ExportScheduleUtil and the scheduler, while report
 * mappings, group-element mappings, filters and audit entries go to adapters from ReportsFactory.
 * Each adapter is optional, and the step that needs it is skipped when the factory returns null.
 * Errors reach callers as BaseStatusCode values, most often 65535.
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
import com.calvodex.ads.fw.common.reports.ReportsConstants;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsScheduleAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.reports.schedule.task.ReportsScheduleTask;
import com.calvodex.ads.fw.onpremise.reports.schedule.util.ReportScheduleUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsScheduleHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ReportsScheduleHandler.class.getName());
	
	private static final Persistence PERSISTENCE_LITE = CommonUtil.getPersistenceLite();
	
	/**
	 * Needs both EXPORT_IDS and IS_ENABLED in the request, with 7427 raised when either is missing
	 * and 7426 raised in demo mode or when the permission check fails. The names returned by the
	 * toggle are written as one ENABLED or DISABLED audit entry, chosen by the flag, but only when
	 * a reports adapter exists.
	 */
	public static void enableDisableSchedules(Long userId, JSONObject requestJSON) throws BaseStatusCode {
		
		try {
			if ( CommonUtil.isDemo() ) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			
			if ( !requestJSON.has("EXPORT_IDS") || !requestJSON.has("IS_ENABLED") ) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			
			JSONArray exportIdArray = requestJSON.getJSONArray("EXPORT_IDS");
			boolean isEnabled = requestJSON.getBoolean("IS_ENABLED");
			if ( !ExportScheduleUtil.isActionAllowed(exportIdArray, userId) ) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			
			ArrayList<String> scheduleNames = ExportScheduleUtil.enableDisableSchedules(exportIdArray, isEnabled); 
			ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
			if ( reportsAdapter != null ) {
				reportsAdapter.addScheduleAuditEntry(isEnabled ? ReportsConstants.AuditConstants.ENABLED : ReportsConstants.AuditConstants.DISABLED, scheduleNames);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
	
	/**
	 * Follows the same order as enableDisableSchedules: demo check, then the EXPORT_IDS check,
	 * then permission, then deletion, then a DELETED audit entry built from the names the deletion
	 * returns.
	 */
	public static void deleteSchedule(Long userId, JSONObject request) throws BaseStatusCode{
		
		try {
			if ( CommonUtil.isDemo() ) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			
			if ( !request.has("EXPORT_IDS") ) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			
			JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");
			if ( !ExportScheduleUtil.isActionAllowed(exportIdArray, userId) ){
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			
			ArrayList<String> scheduleNames = ExportScheduleUtil.deleteExportSchedule(exportIdArray); 
			ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
			if ( reportsAdapter != null ) {
				reportsAdapter.addScheduleAuditEntry(ReportsConstants.AuditConstants.DELETED, scheduleNames);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
	
	/**
	 * An OPERATION of "ADD_SCHEDULE" builds a new schedule, and any other value updates the
	 * schedule named by EXPORT_ID. The demo check sits outside the try block, so its 7426 goes
	 * straight to the caller.
	 */
	public static JSONObject addOrUpdateSchedule(Long userId, JSONObject reqJSONObject, Locale locale)
			throws BaseStatusCode {
		if ( CommonUtil.isDemo() ) {
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
		JSONObject response = new JSONObject();
		try {

			JSONObject request = reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			boolean isAddSchedule = reqJSONObject.getString("OPERATION").equals("ADD_SCHEDULE");

			DataObject dobj = null;

			JSONObject additionalParams = request.getJSONObject("ADDITIONAL_PARAMS");
			// When weekdays are supplied, FREQUENCY is forced to weekly and the day list is packed
			// into a single DAY_OF_WEEK value inside TIME, overriding any frequency the request
			// carried.
			if (additionalParams.has("RUN_ON_WEEKDAYS")) {

				JSONArray daysOfWeek = additionalParams.getJSONArray("RUN_ON_WEEKDAYS");
				int array[] = new int[daysOfWeek.length()];

				for (int i = 0; i < daysOfWeek.length(); i++) {
					array[i] = daysOfWeek.getInt(i);
				}

				request.put("FREQUENCY", SchedulerUtil.Frequency.WEEKLY.ordinal());

				JSONObject timeJSON = request.getJSONObject("TIME");

				// The days are sorted before encoding, so a list of [5,1,3] and a list of [1,3,5]
				// are both encoded from the same ordered array [1,3,5].
				Arrays.sort(array);
				int daysOfWeekValue = CalendarRowConfig.encodeDaysOfWeek(array);
				LOGGER.log(Level.FINE, "Setting days of week : {0}", daysOfWeekValue);
				timeJSON.put("DAY_OF_WEEK", daysOfWeekValue);
				request.put("TIME", timeJSON);

			}

			// Names ReportsScheduleTask as the class the scheduler runs for this schedule.
			request.put("SCHEDULE_CLASS", ReportsScheduleTask.class.getCanonicalName());

			ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
			if (scheduleAdapter != null) {
				// The adapter edits the request before any data object is built, so its changes
				// reach the stored schedule.
				scheduleAdapter.modifyRequest(request);
			}

			if (isAddSchedule) {
				// Uses TABLE_UNAME as the table name when present, and
				// "ADS_SCHEDULED_REPORTS_TABLE" otherwise.
				request.put("TABLE_NAME", request.optString("TABLE_UNAME", "ADS_SCHEDULED_REPORTS_TABLE"));
				// getString throws when REQ_UNIQUE_ID is absent, so both branches require it, and
				// the resulting exception ends as 65535.
				request.put("REQ_UNIQUE_ID", request.getString("REQ_UNIQUE_ID"));
				dobj = ExportScheduleUtil.getNewScheduleDO(request, userId, locale);
			}
			else {
				request.put("REQ_UNIQUE_ID", request.getString("REQ_UNIQUE_ID"));
				// The ownership check is done only for updates, because an add has no existing
				// EXPORT_ID to check.
				if ( !ExportScheduleUtil.isActionAllowed(request.getLong("EXPORT_ID"), userId) ){
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				dobj = ExportScheduleUtil.getUpdatedScheduleDO(request);
			}

			try {
				// The schedule is stored before the mappings below, which are keyed by its
				// EXPORT_ID.
				SchedulerUtil.getScheduler().updateSchedule(dobj);
			} catch (Exception e) {
				e.printStackTrace();
				throw BaseStatusCode.getBaseStatusCode(65535);
			}
			
			// The export id is read back from the ExportScheduleConfigurations row of the same
			// data object, which serves both the add and the update branch.
			Row scheduleRow = dobj.getRow("ExportScheduleConfigurations");
			Long exportId = (Long) scheduleRow.get("EXPORT_ID");

			// SELECTED_ELEMENTS is optional and passed as null when absent, SELECTED_REPORTS is
			// required, and FILTER_CRITERIA may be null.
			configureGroupElementMapping(exportId, request.optJSONObject("SELECTED_ELEMENTS", null));
			configureReportsMapping(exportId, request.getJSONObject("SELECTED_REPORTS"), userId, request.optString("FILTER_CRITERIA", null));
			
			response.put("EXPORT_ID", exportId);
			ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
			if ( reportsAdapter != null ) {
				ArrayList<String> scheduleNames = new ArrayList<String>();
				scheduleNames.add(request.getString("SCHEDULE_DISPLAY_NAME"));
				reportsAdapter.addScheduleAuditEntry(isAddSchedule ? ReportsConstants.AuditConstants.ADDED : ReportsConstants.AuditConstants.MODIFIED, scheduleNames);
				// The metrics entry is added only for new schedules, while the audit entry is
				// written for both adds and updates.
				if ( isAddSchedule ) {
					reportsAdapter.addMetrackerReportScheduleEntry(request.getJSONObject("SELECTED_REPORTS"));
				}
			}
		}  catch (BaseStatusCode bs) {
			// BaseStatusCode values are rethrown unchanged so that codes such as the 7426 from the
			// permission check are not replaced by the generic 65535 below.
			throw bs;
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return response;
	}
	
	/**
	 * Does nothing when no schedule adapter is configured, and otherwise passes the selection
	 * through, which may be null.
	 */
	private static void configureGroupElementMapping(Long exportId, JSONObject selectedElements) throws Exception {

		ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
		if ( scheduleAdapter != null ) {
			scheduleAdapter.saveGroupElementsMapping(exportId, selectedElements);
		}
	}

	/**
	 * Does nothing when no schedule adapter is configured, and otherwise passes the reports, the
	 * user and the optional filter to it.
	 */
	private static void configureReportsMapping(Long exportId, JSONObject selectedReportsJSON, Long userId, String filterCriteria) throws Exception {

		ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
		if ( scheduleAdapter != null ) {
			scheduleAdapter.saveReportsMapping(exportId, selectedReportsJSON, userId, filterCriteria);
		}
		
	}

	/**
	 * optLong returns 0 when EXPORT_ID is missing or not numeric, so 0 is treated as a missing id
	 * and gives 7427. Database failures map to 7429 and any other failure to 65535.
	 */
	public static JSONObject getExportDetails(Long userId, JSONObject reqJSONObject) throws BaseStatusCode {
		try {
			JSONObject request = reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS");

			Long exportId = request.optLong("EXPORT_ID");

			if (exportId.longValue() == 0) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}	
			
			if ( !ExportScheduleUtil.isActionAllowed(exportId, userId) ) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			
			SelectQuery selectQuery = ExportScheduleUtil.getScheduleQuery(exportId);
			DataObject dobj = DBHandler.getPersistenceLiteObject().get(selectQuery);
			JSONObject scheduleDetails = ExportScheduleUtil.getScheduleInfo(dobj);
			
			// REPORT_ID defaults to -1 when absent, and the resulting filter is added to the
			// schedule details.
			JSONObject filterCriteria = ReportScheduleUtil.getFilterCriteria(exportId, request.optLong("REPORT_ID", -1));
			scheduleDetails.put("FILTER_CRITERIA", filterCriteria);
			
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
	 * Unlike getExportDetails, this method does not reject a zero EXPORT_ID, and a failed
	 * permission check returns an empty object instead of an error.
	 */
	public static JSONObject getReportScheduleInfo(Long userId, JSONObject reqJSONObject) throws BaseStatusCode {

		JSONObject result = new JSONObject();
		try {
			JSONObject request = null;
			request = reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS");

			Long exportId = request.optLong("EXPORT_ID");
			if ( !ExportScheduleUtil.isActionAllowed(exportId, userId) ) {
				return result;
			}
			
			JSONArray reportIds = new JSONArray();

			// Joins the schedule table to FwReportsVsExportSchedule on EXPORT_ID and filters on
			// the requested id, so each linked report row adds its REPORT_ID. For example, two
			// linked reports give a REPORT_DETAILS array of two elements.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
			selectQuery.addJoin(new Join("ExportScheduleConfigurations", "FwReportsVsExportSchedule",
					new String[] { "EXPORT_ID" }, new String[] { "EXPORT_ID" }, 1));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			selectQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"),
					exportId, 0));

			DataObject dObj = DBHandler.getPersistenceLiteObject().get(selectQuery);
			Iterator<?> reportIterator = dObj.getRows("FwReportsVsExportSchedule");

			while (reportIterator.hasNext()) {
				Row row = (Row) reportIterator.next();
				reportIds.put(row.get("REPORT_ID"));
			}

			result.put("REPORT_DETAILS", reportIds);

			ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
			if (scheduleAdapter != null) {
				JSONObject jsonObject = scheduleAdapter.getGroupElementsMapping(exportId);
				// Merges the adapter's group-element mapping with the report list to form the
				// final result.
				result = JSONUtil.mergeJSONObject(jsonObject, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(65535);
		}

		return result;
	}

	/**
	 * Returns null rather than an empty object when no adapter exists, and any adapter failure
	 * becomes 7427.
	 */
	public static JSONObject getGroupElementData() throws BaseStatusCode {

		try {
			ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
			if ( scheduleAdapter == null ) {
				return null;
			}
			return new JSONObject().put("GROUP_ELEMENT_DATA", scheduleAdapter.getGroupElementData());
		} catch (Exception e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	/**
	 * A missing REPORT_ID reaches the adapter as 0. Without an adapter the result is an empty
	 * object with no FIELDS key, and errors are logged before being turned into 7427.
	 */
	public static JSONObject getScheduleFilterFields(JSONObject reqJSON) throws Exception {
		
		try {
			Long reportId = reqJSON.optLong("REPORT_ID");
			JSONObject fields = new JSONObject();	
			ReportsScheduleAdapter scheduleAdapter = ReportsFactory.getInstance().getScheduleReportDataAdapter();
			if (scheduleAdapter != null) {
				fields.put("FIELDS", scheduleAdapter.getScheduleFilterFields(reportId));
			}
			return fields;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error in getting schedule filter fields ",e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
}
