/*
 * Serves create, update, delete, fetch and enable/disable requests for scheduled client-table
 * exports. Each call checks ExportScheduleUtil.isActionAllowed before it acts on an existing
 * schedule. Each public method reads its input, turns JSON errors into code 7427, and on success
 * writes status 0 into the given ResponseBuilder. addOrUpdateSchedule first turns a weekday
 * selection into a weekly frequency with an encoded DAY_OF_WEEK. It then checks that the schedule
 * class is ClientTableExportScheduleTask or a subclass, builds a DataObject through
 * ExportScheduleUtil and hands it to the scheduler.
 */
package com.calvodex.ads.fw.onpremise.export.schedule;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.export.constants.ExportConstants.ExportColumnNameConstants;
import com.calvodex.ads.fw.onpremise.export.constants.ExportConstants.ExportTableNameConstants;
import com.calvodex.ads.fw.onpremise.export.constants.ExportConstants.ScheduleConstants;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableExportScheduleHandler
{

	private static final Logger LOGGER = Logger.getLogger(ClientTableExportScheduleHandler.class.getName());

	/**
	 * Works on request in place, adding FREQUENCY, DAY_OF_WEEK, SCHEDULE_CLASS and SCHEDULE_NAME,
	 * plus UNIQUE_ID and a default EMAIL_SUBJECT on create. OPERATION must be present, and any
	 * value other than CREATE is handled as an update that needs EXPORT_ID. The success status is
	 * set only if no exception escapes.
	 */
	public static void addOrUpdateSchedule(Long userId, JSONObject request, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode
	{
		try
		{
			JSONObject additionalParams = request.optJSONObject(ExportColumnNameConstants.ADDITIONAL_PARAMS);
			// A weekday selection replaces whatever FREQUENCY the request sent, and TIME must then
			// exist, or getJSONObject throws and the call ends with 7427.
			if (additionalParams != null && additionalParams.has("RUN_ON_WEEKDAYS"))
			{
				JSONArray daysOfWeek = additionalParams.getJSONArray("RUN_ON_WEEKDAYS");
				int[] array = new int[daysOfWeek.length()];
				for (int index = 0; index < daysOfWeek.length(); index++)
				{
					array[index] = daysOfWeek.getInt(index);
				}
				request.put("FREQUENCY", SchedulerUtil.Frequency.WEEKLY.ordinal());
				JSONObject timeJSON = request.getJSONObject("TIME");
				// Sorted so encodeDaysOfWeek receives the days in ascending order, for example [5,
				// 1, 3] becomes [1, 3, 5].
				Arrays.sort(array);
				int daysOfWeekValue = CalendarRowConfig.encodeDaysOfWeek(array);
				LOGGER.log(Level.FINE, "Setting days of week : {0}", daysOfWeekValue);
				timeJSON.put("DAY_OF_WEEK", daysOfWeekValue);
				request.put("TIME", timeJSON);
			}
			// Defaults to ClientTableExportScheduleTask, and a class named by the client is
			// accepted only if it loads and is assignable to that task type.
			String scheduleClass = request.optString("SCHEDULE_CLASS", ClientTableExportScheduleTask.class.getCanonicalName());
			if (!isExportTaskClass(scheduleClass))
			{
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			request.put("SCHEDULE_CLASS", scheduleClass);
			// SCHEDULE_DISPLAY_NAME is required on both paths: it becomes the schedule name and,
			// on create, the fallback email subject.
			request.put("SCHEDULE_NAME", request.getString("SCHEDULE_DISPLAY_NAME"));
			DataObject dobj;
			if (request.getString("OPERATION").equals("CREATE"))
			{
				request.put(ScheduleConstants.UNIQUE_ID, request.getString("REQ_UNIQUE_ID"));
				// An absent subject and an empty one both fall back to the display name.
				if (request.optString(ScheduleConstants.EMAIL_SUBJECT, "").isEmpty())
				{
					request.put(ScheduleConstants.EMAIL_SUBJECT, request.getString("SCHEDULE_DISPLAY_NAME"));
				}
				dobj = ExportScheduleUtil.getNewScheduleDO(request, userId, locale);
			}
			else
			{
				// On the update path the user must be allowed on this EXPORT_ID, otherwise 7426 is
				// thrown before any DataObject is built.
				if (!ExportScheduleUtil.isActionAllowed(request.getLong(ExportColumnNameConstants.EXPORT_ID), userId))
				{
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				dobj = ExportScheduleUtil.getUpdatedScheduleDO(request);
			}
			SchedulerUtil.getScheduler().updateSchedule(dobj);

			// The EXPORT_ID in the response comes from the DataObject's schedule row after
			// updateSchedule, not from the request, so create and update answer the same way.
			Row scheduleRow = dobj.getRow(ExportTableNameConstants.EXPORT_SCHEDULE_CONFIGURATIONS);
			JSONObject response = new JSONObject();
			response.put(ExportColumnNameConstants.EXPORT_ID, scheduleRow.get(ExportColumnNameConstants.EXPORT_ID));
			responseBuilder.setResponse(response);
		}
		catch (BaseStatusCode bs)
		{
			// Rethrown unchanged so that the generic Exception catch below cannot turn 7426 or
			// 7427 into 7429.
			bs.printStackTrace();
			throw bs;
		}
		catch (JSONException je)
		{
			je.printStackTrace();
			// Any missing or mistyped field, such as OPERATION or SCHEDULE_DISPLAY_NAME, ends as
			// 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		catch (Exception dae)
		{
			dae.printStackTrace();
			// Every other failure, including one from ExportScheduleUtil or the scheduler, ends as
			// 7429.
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
	}

	/**
	 * Loads the class without initializing it, so its static initializers do not run just for this
	 * check. A class that cannot be found or linked is logged and rejected.
	 */
	private static boolean isExportTaskClass(String className)
	{
		try
		{
			Class<?> taskClass = Class.forName(className, false, ClientTableExportScheduleHandler.class.getClassLoader());
			return ClientTableExportScheduleTask.class.isAssignableFrom(taskClass);
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			LOGGER.log(Level.WARNING, "Unknown schedule class : {0}", className);
			return false;
		}
	}

	public static void deleteSchedule(Long userId, JSONObject request, ResponseBuilder responseBuilder) throws BaseStatusCode
	{
		try
		{
			// A missing EXPORT_IDS key gets the same code as a JSON parsing error.
			if (!request.has("EXPORT_IDS"))
			{
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");
			if (!ExportScheduleUtil.isActionAllowed(exportIdArray, userId))
			{
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			ExportScheduleUtil.deleteExportSchedule(exportIdArray);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Checks permission before running the query, adds the result under SCHEDULE_DETAILS, and
	 * turns database errors into 7429.
	 */
	public static void getScheduleInfo(Long userId, Long exportID, ResponseBuilder responseBuilder) throws BaseStatusCode
	{
		try
		{
			if (!ExportScheduleUtil.isActionAllowed(exportID, userId))
			{
				throw BaseStatusCode.getBaseStatusCode(7426);
			}

			SelectQuery selectQuery = ExportScheduleUtil.getScheduleQuery(exportID);
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
			JSONObject scheduleDetails = ExportScheduleUtil.getScheduleInfo(dobj);
			responseBuilder.addKeyPair("SCHEDULE_DETAILS", scheduleDetails);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
	}

	public static void enableDisableSchedule(Long userId, JSONObject request, ResponseBuilder responseBuilder) throws BaseStatusCode
	{
		try
		{
			if (!request.has("EXPORT_IDS") || !request.has("STATUS"))
			{
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");
			// Any STATUS other than exactly ENABLE, including lowercase enable, disables the
			// schedules.
			boolean isEnabled = request.getString("STATUS").equals("ENABLE");
			if (ExportScheduleUtil.isActionAllowed(exportIdArray, userId))
			{
				ExportScheduleUtil.enableDisableSchedules(exportIdArray, isEnabled);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
			else
			{
				// Unlike the other methods, a denied request sets 7426 on the builder and returns
				// normally instead of throwing.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
}
