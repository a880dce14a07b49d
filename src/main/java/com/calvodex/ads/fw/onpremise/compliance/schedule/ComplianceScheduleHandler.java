package com.calvodex.ads.fw.onpremise.compliance.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler class for scheduling compliance exports.
 * Contains methods for adding/editing/enabling/disabling/deleting schedules.
 * Any methods if contains actions to enable/disable/delete/edit a schedule
 * must check for permissions if the requesting user can actually run that action
 *
 */

public class ComplianceScheduleHandler {
	private static final Logger LOGGER = Logger.getLogger(ComplianceScheduleHandler.class.getName());

	/**
	 * Adds or Updates the schedule based on the operation. It expects the
	 * schedule parameters to be provided via json object.
	 * 
	 * @param requestJSON
	 *            : contains SCHEDULE_REQUEST_PARAMS with the following parameters:
	 *            OPERATION : CREATE for a new schedule, otherwise the schedule is updated.
	 *            ADDITIONAL_PARAMS : may contain RUN_ON_WEEKDAYS, an array of
	 *            integers representing the days of the week to run the schedule on.
	 *            TIME : DAY_OF_WEEK under this json object is deduced from RUN_ON_WEEKDAYS
	 *            within this method.
	 *            EMAIL_SUBJECT : [optional] a default subject is used when empty on create.
	 *            SCHEDULE_DISPLAY_NAME : Display name of the schedule.
	 * 
	 * @param userId
	 *            : The id of the user who created/modified this schedule
	 * @param locale
	 * @param responseBuilder
	 * @throws BaseStatusCode
	 */
	public static void addOrUpdateSchedule(Long userId, JSONObject requestJSON,
                                           Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode {

		// Every exit path sets a status: a BaseStatusCode is rethrown, JSON errors map to 7427,
		// any other failure maps to 7429, and a denied update sets 7426 and returns early. Code 0
		// is set only after the schedule is saved.
		try {
			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			DataObject dobj = null;

			JSONObject additionalParams = request.getJSONObject("ADDITIONAL_PARAMS");

			// Setting up the day of week for weekly schedule
			if(additionalParams.has("RUN_ON_WEEKDAYS")) {
				JSONArray daysOfWeek = additionalParams.getJSONArray("RUN_ON_WEEKDAYS");
				int[] array = new int[daysOfWeek.length()];
				for(int index = 0; index < daysOfWeek.length(); index++) {
					array[index] = daysOfWeek.getInt(index);
				}
				// The presence of RUN_ON_WEEKDAYS forces a weekly frequency, overriding any
				// FREQUENCY that was sent in the request.
				request.put("FREQUENCY", SchedulerUtil.Frequency.WEEKLY.ordinal());
				JSONObject timeJSON = request.getJSONObject("TIME");

				// Sort the selected days before encoding
				Arrays.sort(array);
				int daysOfWeekValue = CalendarRowConfig.encodeDaysOfWeek(array);
				LOGGER.log(Level.FINE, "Setting days of week : {0}", daysOfWeekValue);
				timeJSON.put("DAY_OF_WEEK", daysOfWeekValue);
				request.put("TIME", timeJSON);
			}
			// The scheduler runs ComplianceScheduleTask for both created and updated schedules.
			request.put("SCHEDULE_CLASS", ComplianceScheduleTask.class.getCanonicalName());
			if(request.optString("OPERATION").equals("CREATE")) {
				// If email subject is not specified then set default subject
				if(request.optString("EMAIL_SUBJECT", "").isEmpty()) {
					request.put("EMAIL_SUBJECT",
							I18N.getInstance().getBundle().getString("ads.compliance.schedule.default_mail_subject"));
				}
				// ComplianceScheduleTask and deleteScheduleOnComplianceDelete find compliance
				// schedules by this TABLE_NAME value, so it must stay the same.
				request.put("TABLE_NAME", "COMPLIANCE_SCHEDULE");
				// If POLICY_ID is absent, optString returns null and the id becomes
				// "CompliancePolicy : null".
				request.put("REQ_UNIQUE_ID", "CompliancePolicy : " + request.optString("POLICY_ID", null));
				dobj = ExportScheduleUtil.getNewScheduleDO(request, userId, locale);
				//audit log
				ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(new String[]{request.getString("SCHEDULE_DISPLAY_NAME")})), ComplianceUtils.AuditActionType.ADDED, true);
			}
			else {
				request.put("REQ_UNIQUE_ID", "CompliancePolicy : " + request.optString("POLICY_ID", null));
				dobj = ExportScheduleUtil.getUpdatedScheduleDO(request);
				//Update the schedule only if the current user is allowed to
				Long updateExportId = (Long) dobj.getRow("ExportScheduleConfigurations").get("EXPORT_ID");
				if(updateExportId == null || !ExportScheduleUtil.isActionAllowed(updateExportId.longValue(), userId.longValue())) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
					return;
				}
				//audit log
				ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(new String[]{request.getString("SCHEDULE_DISPLAY_NAME")})), ComplianceUtils.AuditActionType.UPDATED, true);
			}
			// The same call persists both new and updated schedules. EXPORT_ID is read back from
			// the DataObject after this call.
			SchedulerUtil.getScheduler().updateSchedule(dobj);
			Row scheduleRow = dobj.getRow("ExportScheduleConfigurations");
			JSONObject response = new JSONObject();
			response.put("EXPORT_ID", (Long) scheduleRow.get("EXPORT_ID"));
			responseBuilder.setResponse(response);

		}
		catch(BaseStatusCode bs) {
			bs.printStackTrace();
			throw bs;
		}
		catch (JSONException je) {
			je.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		catch(Exception dae) {
			dae.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}

		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
	}

	/**
	 * Deletes the schedules based on the export id and user id.
	 * 
	 * @param requestJSON
	 *            : contains EXPORT_IDS : array of exportIds for the schedules to
	 *            be deleted
	 * @param userId
	 *            : The user who made the request
	 * @param responseBuilder
	 * @throws BaseStatusCode
	 */
	public static void deleteSchedule(Long userId, JSONObject requestJSON, 
			ResponseBuilder responseBuilder) throws BaseStatusCode {
		try {
			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			if(!request.has("EXPORT_IDS")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");

			// The permission check covers the whole array at once, so either every id is deleted
			// or none is.
			if(ExportScheduleUtil.isActionAllowed(exportIdArray, userId.longValue())) {
				//Delete the schedules only if the current user is allowed to
                ArrayList<String> scheduleNames = ExportScheduleUtil.getScheduleNameForExportID(exportIdArray );
				ExportScheduleUtil.deleteExportSchedule(exportIdArray);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

				//audit log
                ComplianceUtils.auditComplianceChange(scheduleNames, ComplianceUtils.AuditActionType.DELETED, true);
			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		} catch (JSONException | DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Returns details about a schedule based on EXPORT_ID.
	 * 
	 * @param requestJSON
	 *            : contains EXPORT_ID : The id of the schedule to get details of.
	 * @param userId
	 *            : The user who made the request.
	 * @param responseBuilder
	 * @throws BaseStatusCode
	 */
	public static void getScheduleInfo(Long userId, JSONObject requestJSON, 
			ResponseBuilder responseBuilder) throws BaseStatusCode {
		try {
			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			if(!request.has("EXPORT_ID")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			Long exportId = request.getLong("EXPORT_ID");
			if(ExportScheduleUtil.isActionAllowed(exportId.longValue(), userId.longValue())) {
				//Only users allowed to act on the schedule can get its details
				SelectQuery selectQuery = ExportScheduleUtil.getScheduleQuery(exportId);
				DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
				JSONObject scheduleDetails = ExportScheduleUtil.getScheduleInfo(dobj);
				responseBuilder.addKeyPair("SCHEDULE_DETAILS", scheduleDetails);
				// Returns the stored ADDITIONAL_PARAMS as COMPLIANCE_DETAILS. A schedule without
				// POLICY_ID fails with 7427.
				responseBuilder.addKeyPair("COMPLIANCE_DETAILS", getScheduleInfo(dobj));
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Gets the schedule info from the DataObject to fill in additional details to the final response.
	 *
	 * @param dataObject
	 *			: Input DataObject to query from
	 *
	 * @return a JSONObject of the required details
     *
	 * @throws BaseStatusCode
	 */
	private static JSONObject getScheduleInfo(DataObject dataObject) throws BaseStatusCode {
		try {
			Row row = dataObject.getRow("ExportScheduleConfigurations");

			String additionalParams = (String) row.get("ADDITIONAL_PARAMS");
			JSONObject additionalParamsJSON = new JSONObject(additionalParams);
			if(!additionalParamsJSON.has("POLICY_ID")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}

			return additionalParamsJSON;
		} catch (JSONException jex) {
			jex.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	/**
	 * Enables/Disables a schedule based on EXPORT_ID
	 * 
	 * @param requestJSON
	 *            : Contains EXPORT_IDS : array of EXPORT_IDs to be enabled/disabled
	 *            IS_ENABLED : True(enable)/False(disable)
	 * @param userId
	 *            : The user who has sent the request
	 * @param responseBuilder
	 * @throws BaseStatusCode
	 */
	public static void enableDisableSchedule(Long userId, JSONObject requestJSON, 
			ResponseBuilder responseBuilder) throws BaseStatusCode {
		try {
			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");
			if(!request.has("EXPORT_IDS") || !request.has("IS_ENABLED")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");
			boolean isEnabled = request.getBoolean("IS_ENABLED");

			if(ExportScheduleUtil.isActionAllowed(exportIdArray, userId.longValue())) {
				//Only users allowed to act on the schedules can enable/disable them
				ExportScheduleUtil.enableDisableSchedules(exportIdArray, isEnabled);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				//audit log
                ComplianceUtils.auditComplianceChange(ExportScheduleUtil.getScheduleNameForExportID(exportIdArray ), isEnabled ? ComplianceUtils.AuditActionType.ENABLED : ComplianceUtils.AuditActionType.DISABLED, true);
			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		} catch (JSONException | DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
         * deletes schedule on compliance delete
         *
         * @param policyID
         */
        public static void deleteScheduleOnComplianceDelete(Long policyID) {
                JSONArray exportIDs = new JSONArray();
                try {
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
                        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
                        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), "COMPLIANCE_SCHEDULE", 0);
                        // Policy id may be stored either as a number or as a string; a number must be
                        // followed by ',' or '}', so policy 12 does not match 123
                        Criteria criteria2 = new Criteria(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"), "*\"POLICY_ID\":" + policyID +",*", 2);
                        criteria2 = criteria2.or(new Criteria(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"), "*\"POLICY_ID\":" + policyID +"}*", 2));
                        criteria2 = criteria2.or(new Criteria(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"), "*\"POLICY_ID\":\"" + policyID +"\"*", 2));
                        criteria = criteria.and(criteria2);
                        selectQuery.setCriteria(criteria);
                        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                        Iterator iterator = dataObject.getRows("ExportScheduleConfigurations");
                        while(iterator.hasNext()) {
                                Row configTableRow = (Row) iterator.next();
                                exportIDs.put(configTableRow.get("EXPORT_ID"));
                        }
                        // The delete is skipped when no schedules match, so an empty array is
                        // never passed on.
                        if(exportIDs.length() > 0) {
                                ExportScheduleUtil.deleteExportSchedule(exportIDs);
                        }
                } catch (DataAccessException | BaseStatusCode e) {
                        e.printStackTrace();
                }
        }
}
