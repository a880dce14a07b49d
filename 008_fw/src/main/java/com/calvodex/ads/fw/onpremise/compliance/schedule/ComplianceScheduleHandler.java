/*
 * Handles compliance schedule requests to create or update, delete, fetch and enable or disable
 * schedules. Each request method reads its parameters from the SCHEDULE_REQUEST_PARAMS object of
 * the request JSON and writes its outcome into the given ResponseBuilder. Storage and scheduling
 * go through ExportScheduleUtil and the scheduler. Schedules are rows in
 * ExportScheduleConfigurations keyed by EXPORT_ID: addOrUpdateSchedule returns that ID, and the
 * other request methods take it back and check the user with isActionAllowed first, setting 7426
 * when refused. Stored schedules are expected to carry POLICY_ID in ADDITIONAL_PARAMS, which
 * getScheduleInfo requires and deleteScheduleOnComplianceDelete searches when a policy goes away.
 */
package com.calvodex.ads.fw.onpremise.compliance.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils.AuditActionType;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.Frequency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceScheduleHandler {

	private static final Logger LOGGER = Logger.getLogger(ComplianceScheduleHandler.class.getName());


	/**
	 * Creates or updates the schedule for the policy in POLICY_ID. It first requires at least one
	 * ComplianceCategoryCriteria row joined to the policy on LAYOUT_ID. It then fills derived keys
	 * into the request, has ExportScheduleUtil build the schedule DataObject, audits the change,
	 * hands the DataObject to the scheduler and answers with its EXPORT_ID.
	 */
	public static void addOrUpdateSchedule(Long userId, JSONObject requestJSON, Locale locale, 
			ResponseBuilder responseBuilder) throws BaseStatusCode {
		Long policyID;
		try
		{
			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");

			// A missing POLICY_ID yields null here, so parseLong throws NumberFormatException,
			// which the last catch turns into 7429.
			policyID = Long.parseLong(request.optString("POLICY_ID", null));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComplianceCategoryCriteria"));
			selectQuery.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "LAYOUT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ComplianceCategoryCriteria", "TAB_ID"));
			Table compPol = Table.getTable("CompliancePolicy");
			Join comp_old = new Join(Table.getTable("ComplianceCategoryCriteria"), compPol, new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"},Join.INNER_JOIN);
			selectQuery.addJoin(comp_old);
			selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "POLICY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "LAYOUT_ID"));

			Criteria compCrt = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyID, QueryConstants.EQUAL);
			selectQuery.setCriteria(compCrt);
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> atRow = dataObject.getRows("ComplianceCategoryCriteria");
						
			// A policy with no category criteria gets status 7427 and nothing is saved; returning
			// here also skips the status 0 set after the try.
			if (!atRow.hasNext()) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				responseBuilder.setCustomStatusMsg("ads.compliance.schedule.no_sources_configured");
				return;
			}

			// The display name is copied from SCHEDULE_NAME and later used as the name in the
			// audit entry.
			request.put("SCHEDULE_DISPLAY_NAME", request.getString("SCHEDULE_NAME"));
			
			DataObject dobj = null;

			JSONObject additionalParams = request.getJSONObject("ADDITIONAL_PARAMS"); 
			// Weekday runs override any frequency sent: FREQUENCY becomes the WEEKLY ordinal, and
			// TIME gains DAY_OF_WEEK, the chosen days packed into one int by
			// CalendarRowConfig.encodeDaysOfWeek.
			if(additionalParams.has("RUN_ON_WEEKDAYS")) {

				JSONArray daysOfWeek = additionalParams.getJSONArray("RUN_ON_WEEKDAYS");
				int[] array = new int[daysOfWeek.length()];

				for (int index = 0; index < daysOfWeek.length(); index++) {
					array[index] = daysOfWeek.getInt(index);
				}

				request.put("FREQUENCY", Frequency.WEEKLY.ordinal());
				JSONObject timeJSON = request.getJSONObject("TIME");
				// Sorting first means the encoder gets the day numbers in ascending order,
				// whatever order the client sent them in.
				Arrays.sort(array);
				int daysOfWeekValue = CalendarRowConfig.encodeDaysOfWeek(array);
				LOGGER.log(Level.FINE, "Setting days of week : {0}",daysOfWeekValue);
				timeJSON.put("DAY_OF_WEEK", daysOfWeekValue);
				request.put("TIME", timeJSON);
			}

			// Names ComplianceScheduleTask as the class to run; that task reads the saved row back
			// by its schedule ID.
			request.put("SCHEDULE_CLASS", com.calvodex.ads.fw.onpremise.compliance.schedule.ComplianceScheduleTask.class.getCanonicalName());
			// Only the exact value CREATE creates a schedule; any other OPERATION, or none, takes
			// the update path.
			if (request.optString("OPERATION").equals("CREATE")) {

				if(request.optString("EMAIL_SUBJECT", "").isEmpty()) {
					request.put("EMAIL_SUBJECT", I18N.getInstance().getBundle().getString("ads.compliance.schedule.default_mail_subject"));
				}

				// deleteScheduleOnComplianceDelete selects rows on this same TABLE_NAME value.
				request.put("TABLE_NAME", "COMPLIANCE_SCHEDULE");

				// For policy 42 the key is "CompliancePolicy : 42"; the update branch builds it
				// the same way.
				request.put("REQ_UNIQUE_ID", "CompliancePolicy"+" : "+request.optString("POLICY_ID",null));
				dobj = ExportScheduleUtil.getNewScheduleDO(request, userId, locale);
				ComplianceUtils.auditComplianceChange(new ArrayList<String>(Arrays.asList(request.getString("SCHEDULE_DISPLAY_NAME"))), AuditActionType.ADDED, true);
			} else {				
				request.put("REQ_UNIQUE_ID", "CompliancePolicy"+" : "+request.optString("POLICY_ID",null));
				dobj = ExportScheduleUtil.getUpdatedScheduleDO(request);
				ComplianceUtils.auditComplianceChange(new ArrayList<String>(Arrays.asList(request.getString("SCHEDULE_DISPLAY_NAME"))), AuditActionType.UPDATED, true);
			}

			// Both branches end here, so the scheduler receives the new or changed DataObject
			// either way.
			SchedulerUtil.getScheduler().updateSchedule(dobj);

			// This EXPORT_ID is the handle that deleteSchedule, getScheduleInfo and
			// enableDisableSchedule take back.
			Row scheduleRow = dobj.getRow("ExportScheduleConfigurations");
			JSONObject response = new JSONObject();
			response.put("EXPORT_ID",(Long)scheduleRow.get("EXPORT_ID"));

			responseBuilder.setResponse(response);
		} 
		catch(BaseStatusCode bs) {
			// This catch comes before the general Exception handler, so a status code raised
			// inside the try keeps its own code instead of becoming 7429.
			bs.printStackTrace();
			throw bs;
		}
		catch (JSONException je) {
			je.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);

		}
		catch (Exception dae) {
			dae.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		// Reached only when the try finishes without returning, so the success status is set last.
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
	}

	/**
	 * Deletes the schedules in EXPORT_IDS only if isActionAllowed accepts the whole array for this
	 * user; otherwise it sets 7426 and deletes nothing. A missing EXPORT_IDS throws 7427, and here
	 * storage errors also map to 7427.
	 */
	public static void deleteSchedule(Long userId, JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode {
		try {
			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			if(!request.has("EXPORT_IDS")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");

			if(ExportScheduleUtil.isActionAllowed(exportIdArray, userId.longValue())) {
				// Names are read before the rows are deleted, and the audit entry that uses them
				// is written after.
				ArrayList<String> scheduleNames = ExportScheduleUtil.getScheduleNameForExportID(exportIdArray);
				ExportScheduleUtil.deleteExportSchedule(exportIdArray);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				ComplianceUtils.auditComplianceChange(scheduleNames, AuditActionType.DELETED, true);
			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		}
		catch(JSONException | DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Answers with two views of one schedule: SCHEDULE_DETAILS from ExportScheduleUtil, and
	 * COMPLIANCE_DETAILS, the parsed ADDITIONAL_PARAMS from the private overload. The 7427 that
	 * overload throws when POLICY_ID is absent is not caught here and reaches the caller.
	 */
	public static void getScheduleInfo(Long userId, JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode {
		try {	
			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			if(!request.has("EXPORT_ID")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}

			Long exportId  = request.getLong("EXPORT_ID");

			if(ExportScheduleUtil.isActionAllowed(exportId.longValue(), userId.longValue())) {
				SelectQuery selectQuery = ExportScheduleUtil.getScheduleQuery(exportId);
				DataObject dobj = CommonUtil.getPersistence().get(selectQuery);

				JSONObject scheduleDetails = ExportScheduleUtil.getScheduleInfo(dobj);
				responseBuilder.addKeyPair("SCHEDULE_DETAILS", scheduleDetails);

				responseBuilder.addKeyPair("COMPLIANCE_DETAILS",getScheduleInfo(dobj));
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		catch (DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Parses the stored ADDITIONAL_PARAMS text of the ExportScheduleConfigurations row and throws
	 * 7427 unless it names a POLICY_ID.
	 */
	private static JSONObject getScheduleInfo(DataObject dataObject) throws BaseStatusCode {
		try {
			Row row = dataObject.getRow("ExportScheduleConfigurations");
			String additionalParams = (String)row.get("ADDITIONAL_PARAMS");
			JSONObject additionalParamsJSON = new JSONObject(additionalParams);
			if(!additionalParamsJSON.has("POLICY_ID")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			return additionalParamsJSON;
		}
		catch (JSONException jex) {
			jex.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Turns every listed schedule on or off to match IS_ENABLED, after the same permission check
	 * as deleteSchedule. A missing key of either name throws 7427.
	 */
	public static void enableDisableSchedule(Long userId, JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode {
		try {
			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			if(!request.has("EXPORT_IDS") || !request.has("IS_ENABLED")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			JSONArray exportIdArray  = request.getJSONArray("EXPORT_IDS");
			boolean isEnabled = request.getBoolean("IS_ENABLED");

			if(ExportScheduleUtil.isActionAllowed(exportIdArray, userId.longValue())) {		
				ExportScheduleUtil.enableDisableSchedules(exportIdArray, isEnabled);		
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				// Here the names are read after the update, and the audit action is ENABLED or
				// DISABLED to match the flag.
				ComplianceUtils.auditComplianceChange(ExportScheduleUtil.getScheduleNameForExportID(exportIdArray), isEnabled ? AuditActionType.ENABLED : AuditActionType.DISABLED, true);
			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		}
		catch (JSONException | DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Removes each compliance schedule whose ADDITIONAL_PARAMS names this policy. The query
	 * narrows rows by TABLE_NAME and a text match, then each row is rechecked with policyPattern
	 * before its EXPORT_ID is collected. Errors are only printed, so the caller is never told of a
	 * failure.
	 */
	public static void deleteScheduleOnComplianceDelete (Long policyID) {
		SelectQuery selectQuery;
		DataObject dataObject;
		JSONArray exportIDs = new JSONArray();
		try {
			selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
			selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"));
			// The optional quote accepts both stored forms, and the lookahead (?![0-9]) rejects a
			// digit after the ID, which is how 420 is told apart from 42.
			Pattern policyPattern = Pattern.compile("\"POLICY_ID\":\"?" + policyID + "(?![0-9])");

			Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), "COMPLIANCE_SCHEDULE", QueryConstants.EQUAL);

			// POLICY_ID may be stored in ADDITIONAL_PARAMS either as a number or as a string
			Criteria criteria2 = new Criteria(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"), "*\"POLICY_ID\":"+policyID + "*", QueryConstants.LIKE);

			// Example for policy 42: matches both "POLICY_ID":42 and "POLICY_ID":"42". The unquoted
			// pattern also matches longer IDs such as 420; policyPattern skips those rows below.
			criteria2 = criteria2.or(new Criteria(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"), "*\"POLICY_ID\":\""+policyID + "\"*", QueryConstants.LIKE));
			criteria = criteria.and(criteria2);
			selectQuery.setCriteria(criteria);
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator configTableRows = dataObject.getRows("ExportScheduleConfigurations");
			while (configTableRows.hasNext()) {
				Row configTableRow = (Row) configTableRows.next();
				String params = (String) configTableRow.get("ADDITIONAL_PARAMS");
				// Rows with null params are skipped rather than matched.
				if (params != null && policyPattern.matcher(params).find())
					exportIDs.put(configTableRow.get("EXPORT_ID"));
			}
			// No delete call is made when no row matched.
			if(exportIDs.length() > 0)
				ExportScheduleUtil.deleteExportSchedule(exportIDs);
		} 
		catch (DataAccessException | BaseStatusCode e) {
			e.printStackTrace();
		}
	}
	
}
