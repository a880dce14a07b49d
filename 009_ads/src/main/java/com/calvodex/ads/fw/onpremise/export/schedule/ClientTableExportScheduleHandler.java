/*
 * Serves create, update, delete, enable/disable and read requests for scheduled exports. Each
 * public method validates the request JSON and, where export ids are supplied, checks through
 * ExportScheduleUtil that the user may act on them. It then performs the change and writes a
 * status and any payload into the caller's ResponseBuilder. JSON errors become status 7427, and in
 * the create/update and read paths other failures become 7429. Scheduled runs are carried out by
 * ClientTableExportScheduleTask or a subclass of it, which addOrUpdateSchedule enforces.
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
     * Converts the optional RUN_ON_WEEKDAYS list into a weekly schedule, then creates or updates
     * the schedule. On success it puts the schedule's EXPORT_ID in the response and sets status 0.
     * That status is set after the try, so no failure path reaches it.
     */
    public static void addOrUpdateSchedule (Long userId, JSONObject request,
                                                Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        try
        {
            JSONObject additionalParams = request.optJSONObject(ExportColumnNameConstants.ADDITIONAL_PARAMS);
            // A weekday list replaces any FREQUENCY the client sent with the WEEKLY ordinal and
            // requires a TIME object; a missing TIME throws JSONException and maps to 7427.
            if (additionalParams != null && additionalParams.has("RUN_ON_WEEKDAYS"))
            {
                JSONArray daysOfWeek = additionalParams.getJSONArray("RUN_ON_WEEKDAYS");
                int[] array = new int[daysOfWeek.length()];
                for (int index = 0; index < daysOfWeek.length(); index++) {
                    array[index] = daysOfWeek.getInt(index);
                }

                request.put("FREQUENCY", SchedulerUtil.Frequency.WEEKLY.ordinal());
                JSONObject timeJSON = request.getJSONObject("TIME");
                // Sorting before encoding turns, for example, [5, 1, 3] into [1, 3, 5], so the
                // same set of days always reaches encodeDaysOfWeek in the same order.
                Arrays.sort(array);
                int daysOfWeekValue = CalendarRowConfig.encodeDaysOfWeek(array);
                LOGGER.log(Level.FINE,"Setting days of week : {0}",daysOfWeekValue);
                timeJSON.put("DAY_OF_WEEK", daysOfWeekValue);
                request.put("TIME", timeJSON);

            }

            // Without a SCHEDULE_CLASS the default task class is used; a supplied name must load
            // as that class or a subclass, otherwise the request is rejected with 7427.
            String scheduleClass = request.optString("SCHEDULE_CLASS", ClientTableExportScheduleTask.class.getCanonicalName());
            if (!isExportScheduleTask(scheduleClass))
            {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            request.put("SCHEDULE_CLASS", scheduleClass);
            request.put("SCHEDULE_NAME", request.getString("SCHEDULE_DISPLAY_NAME"));
            DataObject dobj;
            // OPERATION is required; any value other than CREATE is treated as an update of an
            // existing schedule.
            if (request.getString("OPERATION").equals("CREATE")) {
                request.put("UNIQUE_ID", request.getString("REQ_UNIQUE_ID"));
                // An absent or empty subject falls back to the schedule display name.
                if(request.optString("EMAIL_SUBJECT", "").isEmpty()) {
                    request.put("EMAIL_SUBJECT", request.getString("SCHEDULE_DISPLAY_NAME"));
                }
                dobj = ExportScheduleUtil.getNewScheduleDO(request, userId, locale);
            } else {
                dobj = ExportScheduleUtil.getUpdatedScheduleDO(request);
            }
            SchedulerUtil.getScheduler().updateSchedule(dobj);
            // Read from the same DataObject that was just passed to updateSchedule.
            Row scheduleRow = dobj.getRow(ExportTableNameConstants.EXPORT_SCHEDULE_CONFIGURATIONS);
            JSONObject response = new JSONObject();
            response.put(ExportColumnNameConstants.EXPORT_ID, scheduleRow.get(ExportColumnNameConstants.EXPORT_ID));
            responseBuilder.setResponse(response);
        }
        catch(BaseStatusCode bs)
        {
            bs.printStackTrace();
            throw bs;
        }
        catch(JSONException je)
        {
            je.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        catch(Exception dae)
        {
            dae.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
    }

    /**
     * Loads the class without running its static initializers and accepts it only if it is
     * ClientTableExportScheduleTask or a subclass; an unknown name or a linkage failure returns
     * false instead of throwing.
     */
    private static boolean isExportScheduleTask(String className)
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A thread without a context class loader falls back to the loader that loaded the task
        // class.
        if (loader == null)
        {
            loader = ClientTableExportScheduleTask.class.getClassLoader();
        }
        try
        {
            Class<?> taskClass = Class.forName(className, false, loader);
            return ClientTableExportScheduleTask.class.isAssignableFrom(taskClass);
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            return false;
        }
    }
    
    /**
     * Requires EXPORT_IDS, and the whole array must pass the permission check, otherwise 7426 is
     * thrown and nothing is deleted. Only JSON errors are translated here.
     */
    public static void deleteSchedule (Long userId, JSONObject request, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try
        {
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
     * Throws 7426 before any query if the user may not act on this export; otherwise the loaded
     * DataObject is converted to JSON and returned under SCHEDULE_DETAILS.
     */
    public static void getScheduleInfo (Long userId, Long exportID, ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        try
        {
            if (!ExportScheduleUtil.isActionAllowed(exportID, userId))
            {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            SelectQuery selectQuery = ExportScheduleUtil.getScheduleQuery(exportID);
            DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
            JSONObject scheduleDetails  = ExportScheduleUtil.getScheduleInfo(dobj);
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


    public static void enableDisableSchedule(Long userId, JSONObject request, ResponseBuilder responseBuilder)
        throws BaseStatusCode {
        try
        {
            // Both keys are required; a request missing either fails with 7427 before any
            // permission check.
            if (!request.has("EXPORT_IDS") || !request.has("STATUS"))
            {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            JSONArray exportIdArray = request.getJSONArray("EXPORT_IDS");
            // Only the exact string ENABLE enables; any other STATUS value, including a lowercase
            // enable, disables the schedules.
            boolean isEnabled = request.getString("STATUS").equals("ENABLE");
    
    
            // Unlike deleteSchedule, a failed permission check sets status 7426 on the response
            // instead of throwing.
            if (ExportScheduleUtil.isActionAllowed(exportIdArray, userId))
            {
                ExportScheduleUtil.enableDisableSchedules(exportIdArray, isEnabled);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
            else
            {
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
