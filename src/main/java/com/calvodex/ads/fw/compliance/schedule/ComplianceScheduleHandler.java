/*
 * Handles compliance-policy schedule requests: create or update, delete, enable or disable, and
 * read. Each request reads its parameters from the SCHEDULE_REQUEST_PARAMS object. Create and
 * update build a DataObject through ExportScheduleUtil, name ComplianceScheduleTask as the class
 * the scheduler runs, and hand the DataObject to the scheduler. The other operations first ask
 * ExportScheduleUtil.isActionAllowed whether the user may act on the given export ids. Outcomes
 * are reported as BaseStatusCode values: 0 on success, 7426 when the permission check fails, 7427
 * for missing or malformed JSON fields, and 7429 for other caught failures.
 */
package com.calvodex.ads.fw.compliance.schedule;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.export.util.ExportScheduleUtil;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.response.ResponseBuilder;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceScheduleHandler {

	private static final Logger LOGGER = Logger.getLogger(ComplianceScheduleHandler.class.getName());

	/**
	 * OPERATION decides the path: exactly "CREATE" creates a schedule, and any other value is
	 * treated as an update of the schedule named by EXPORT_ID. The response carries the EXPORT_ID
	 * read from the ExportScheduleConfigurations row of the DataObject given to the scheduler.
	 */
	public static void addOrUpdateSchedule(Long userId, JSONObject requestJSON, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode {

		try {

			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");

			DataObject dobj = null;

			JSONObject additionalParams = request.getJSONObject("ADDITIONAL_PARAMS");

			/*
			 * Days of week are sent as an integer array.
			 * They are sorted and encoded into a single integer for storing in DB.
			 */
			if (additionalParams.has("RUN_ON_WEEKDAYS")) {

				JSONArray daysOfWeek = additionalParams.getJSONArray("RUN_ON_WEEKDAYS");

				// The days are copied into an int array so they can be sorted before encoding. For
				// example, [5, 1, 3] becomes [1, 3, 5].
				int array[] = new int[daysOfWeek.length()];

				for(int index = 0; index < daysOfWeek.length(); index++) {
					array[index] = daysOfWeek.getInt(index);
				}

				// Any FREQUENCY the client sent is overwritten here whenever weekdays are given.
				request.put("FREQUENCY", SchedulerUtil.Frequency.WEEKLY.ordinal()); // DB-stored value should be WEEKLY, if RUN_ON_WEEKDAYS is sent

				// TIME must be present whenever RUN_ON_WEEKDAYS is. Without it, getJSONObject
				// throws JSONException and the caller gets 7427.
				JSONObject timeJSON = request.getJSONObject("TIME");

				Arrays.sort(array);

				int daysOfWeekValue = CalendarRowConfig.encodeDaysOfWeek(array);

				LOGGER.log(Level.FINE, "Setting days of week : {0}", daysOfWeekValue);

				timeJSON.put("DAY_OF_WEEK", daysOfWeekValue);

				request.put("TIME", timeJSON);
			}

			// Set on both create and update, so the stored schedule always runs
			// ComplianceScheduleTask.
			request.put("SCHEDULE_CLASS", ComplianceScheduleTask.class.getCanonicalName());

			if(request.getString("OPERATION").equals("CREATE")) {

				// optString with an empty default makes a missing subject and an empty subject
				// both fall back to SCHEDULE_DISPLAY_NAME.
				if(request.optString("EMAIL_SUBJECT", "").isEmpty()) {

					request.put("EMAIL_SUBJECT", request.getString("SCHEDULE_DISPLAY_NAME")); // Setting schedule name as mail subject


				}

				request.put("TABLE_NAME", "COMPLIANCE_SCHEDULE");
				// The key is built from the policy id; POLICY_ID "12" gives "CompliancePolicy :
				// 12". The update path builds it the same way.
				request.put("REQ_UNIQUE_ID", "CompliancePolicy : " + request.getString("POLICY_ID"));
				
				dobj = ExportScheduleUtil.getNewScheduleDO(request, userId, locale);
			}

			else {
				// An update needs EXPORT_ID. If it is absent, getLong throws JSONException, which
				// becomes 7427.
				if(!ExportScheduleUtil.isActionAllowed(request.getLong("EXPORT_ID"), userId.longValue())) {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				request.put("REQ_UNIQUE_ID", "CompliancePolicy : " + request.getString("POLICY_ID"));
				dobj = ExportScheduleUtil.getUpdatedScheduleDO(request);
			}

			SchedulerUtil.getScheduler().updateSchedule(dobj);

			Row scheduleRow = dobj.getRow("ExportScheduleConfigurations");

			JSONObject response = new JSONObject();

			response.put("EXPORT_ID", (Long)scheduleRow.get("EXPORT_ID"));

			responseBuilder.setResponse(response);

		}

		catch(BaseStatusCode bs) {
			// This catch comes first so that the 7426 thrown by the permission check reaches the
			// caller unchanged, instead of being turned into 7429 by the generic Exception catch
			// below.
			bs.printStackTrace();
			throw bs;
		}
		catch(JSONException je) {
			je.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		catch(Exception dae) {
			dae.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}

		// Reached only when the try block completes. Every caught exception is rethrown, so no
		// success status is set on failure.
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
	}

	/**
	 * The permission check covers the whole EXPORT_IDS array in one call. If it is refused,
	 * nothing is deleted and 7426 is set as the status rather than thrown.
	 */
	public static void deleteSchedule(Long userId,JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode{

		try {

			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");

			if(!request.has("EXPORT_IDS")){
				throw BaseStatusCode.getBaseStatusCode(7427);
			}

			JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");

			if(ExportScheduleUtil.isActionAllowed(exportIdArray, userId.longValue())) {

				ExportScheduleUtil.deleteExportSchedule(exportIdArray);

				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		} catch ( JSONException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}


	}

	/**
	 * Both response parts are built from the single DataObject fetched here. SCHEDULE_DETAILS
	 * comes from ExportScheduleUtil, and COMPLIANCE_DETAILS is the schedule's parsed
	 * ADDITIONAL_PARAMS.
	 */
	public static void getScheduleInfo(Long userId,JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode{

		try {

			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");

			if(!request.has("EXPORT_ID")){
				throw BaseStatusCode.getBaseStatusCode(7427);
			}

			Long exportId = request.getLong("EXPORT_ID");
			
			if(ExportScheduleUtil.isActionAllowed(exportId.longValue(), userId.longValue())) {
			
				SelectQuery selectQuery = ExportScheduleUtil.getScheduleQuery(exportId);

				DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
				
				JSONObject scheduleDetails = ExportScheduleUtil.getScheduleInfo(dobj);
				responseBuilder.addKeyPair("SCHEDULE_DETAILS", scheduleDetails);


				responseBuilder.addKeyPair("COMPLIANCE_DETAILS", getScheduleInfo(dobj));
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		} catch ( JSONException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		
	}

	/**
	 * Parses the ADDITIONAL_PARAMS string of the schedule row and returns the whole object, not
	 * just the policy id. A row without POLICY_ID counts as invalid and raises 7427.
	 */
	private static JSONObject getScheduleInfo(DataObject dataObject) throws BaseStatusCode {

		try {

			Row row = dataObject.getRow("ExportScheduleConfigurations");
			String additionalParams = (String) row.get("ADDITIONAL_PARAMS");

			JSONObject additionalParamsJSON = new JSONObject(additionalParams);

			if (!additionalParamsJSON.has("POLICY_ID")) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			
			return additionalParamsJSON;
		} catch ( JSONException jex) {
			jex.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		} catch ( DataAccessException dae) {
			dae.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}

	}

	/**
	 * Both EXPORT_IDS and IS_ENABLED are required. As in deleteSchedule, a refused permission
	 * check changes nothing and is reported as status 7426.
	 */
	public static void enableDisableSchedule(Long userId, JSONObject requestJSON, ResponseBuilder responseBuilder) throws BaseStatusCode{

		try {

			JSONObject request = requestJSON.getJSONObject("SCHEDULE_REQUEST_PARAMS");

			if(!request.has("EXPORT_IDS") || !request.has("IS_ENABLED")){
				throw BaseStatusCode.getBaseStatusCode(7427);
			}

			JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");
			boolean isEnabled = request.getBoolean("IS_ENABLED");
			if(ExportScheduleUtil.isActionAllowed(exportIdArray, userId.longValue())) {

				ExportScheduleUtil.enableDisableSchedules(exportIdArray, isEnabled);

				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		} catch ( JSONException e) {
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}


	}
}
