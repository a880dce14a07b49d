/*
 * Adapts scheduling calls to an on-premise scheduler adapter that is loaded by reflection once,
 * when the class initializes. Most methods forward unchanged to that adapter. The periodic add
 * rewrites its input first, the calendar add builds the schedule itself through
 * CalendarScheduleImpl, and the calendar update writes job inputs to Default_Task_Input before
 * forwarding. The one-time add can instead run the job class directly on a new thread.
 */
package com.calvodex.wsmfw.apf.scheduler.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.wsmfw.apf.util.JSONUtil;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFOnPremSchedulerImpl implements SchedulerAdapter
{
	/**
	 * Shared by every instance. It is null when the reflective load fails, and then each method
	 * that forwards to it throws a NullPointerException.
	 */
	private static final SchedulerAdapter SCHEDULE_ADAPTER;
	static
	{
		SchedulerAdapter scheduler;
		try
		{
			// Needs an accessible no-argument constructor; any exception during lookup or
			// construction is swallowed here.
			Class<?> clazz = Class.forName("com.calvodex.ads.fw.onpremise.scheduler.OnPremSchedulerImpl");
			scheduler = (SchedulerAdapter) clazz.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			scheduler = null;
		}
		SCHEDULE_ADAPTER = scheduler;
	}

	/**
	 * Mutates the caller's JSON before forwarding. TIME must be an object holding HOUR, or
	 * getJSONObject or get throws a JSONException.
	 */
	@Override
	public JSONObject addPeriodicRepetitiveSchedule(JSONObject schedulerInput, HashMap<String, String> defaultTaskInputs)
			throws Exception
	{
		// the underlying scheduler expects the hour under "HOURS"
		schedulerInput.getJSONObject("TIME").put("HOURS", schedulerInput.getJSONObject("TIME").get("HOUR"));
		return SCHEDULE_ADAPTER.addPeriodicRepetitiveSchedule(schedulerInput, defaultTaskInputs);
	}

	/**
	 * Builds the calendar schedule locally rather than forwarding. FREQUENCY is required, and each
	 * optional key below is applied only when present.
	 */
	@Override
	public JSONObject addCalenderRepetitiveSchedule(JSONObject schedulerInput, HashMap<String, String> defaultTaskInputs)
			throws Exception
	{
		JSONObject result = new JSONObject();
		CalendarScheduleImpl calendarScheduleImpl = SchedulerUtil.getCalendarSchedule(schedulerInput.getInt("FREQUENCY"), schedulerInput);
		if (schedulerInput.has("EXECUTE_IMMEDIATELY"))
		{
			calendarScheduleImpl.setExecuteImediately(schedulerInput.getBoolean("EXECUTE_IMMEDIATELY"));
		}
		if (schedulerInput.has("INITIAL_SCHEDULE_TIME"))
		{
			// The value must be a java.util.Date object stored in the JSON, not a string, or the
			// cast throws ClassCastException. UNITS_OF_TIME and DEPENDENT_DO likewise need the
			// actual enum and DataObject instances.
			calendarScheduleImpl.setInitialScheduleTime((Date) schedulerInput.get("INITIAL_SCHEDULE_TIME"));
		}
		if (schedulerInput.has("SKIP_MISSED_SCHEDULE"))
		{
			calendarScheduleImpl.setSkipMissedSchedule(schedulerInput.getBoolean("SKIP_MISSED_SCHEDULE"));
		}
		if (schedulerInput.has("UNITS_OF_TIME"))
		{
			calendarScheduleImpl.setUnitsOfTime((BaseScheduleImpl.UnitofTime) schedulerInput.get("UNITS_OF_TIME"));
		}
		if (schedulerInput.has("DEPENDENT_DO"))
		{
			calendarScheduleImpl.addDependentDO((DataObject) schedulerInput.get("DEPENDENT_DO"));
		}
		// All options are set before createSchedule, while the default task inputs are attached
		// after it; a null map skips that step.
		calendarScheduleImpl.createSchedule();
		if (defaultTaskInputs != null)
		{
			calendarScheduleImpl.setDefaultTaskInput(defaultTaskInputs);
		}
		// Returns the created schedule's details with JobCreated always true; a failure surfaces
		// as an exception instead.
		result.put("ConfigRow", calendarScheduleImpl.getConfigRow());
		result.put("ScheduledDataObject", calendarScheduleImpl.getDataObject());
		result.put("InitialScheduleTime", calendarScheduleImpl.getInitialScheduleTime());
		result.put("ScheduleExecutor", calendarScheduleImpl.getScheduleExecutor());
		result.put("ScheduleId", calendarScheduleImpl.getScheduleId());
		result.put("UnitsOfTime", calendarScheduleImpl.getUnitsOfTime());
		result.put("JobCreated", true);
		return result;
	}

	@Override
	public JSONObject addOneTimeSchedule(JSONObject schedulerInput, HashMap<String, String> defaultTaskInputs) throws Exception
	{
		return SCHEDULE_ADAPTER.addOneTimeSchedule(schedulerInput, defaultTaskInputs);
	}
	/**
	 * With isDirectExecute false this is the plain one-time add. With true nothing is scheduled,
	 * and an empty JSON object returns before the job finishes.
	 */
	@Override
	public JSONObject addOneTimeSchedule(JSONObject schedulerInput, HashMap<String, String> defaultTaskInputs, boolean isDirectExecute)
			throws Exception
	{
		if (!isDirectExecute)
		{
			return addOneTimeSchedule(schedulerInput, defaultTaskInputs);
		}
		JSONObject response = new JSONObject();
		// Read on the caller's thread, so a missing SCHEDULE_CLASS throws to the caller rather
		// than inside the worker.
		String scheduleClass = schedulerInput.getString("SCHEDULE_CLASS");
		// runs the job's execute(HashMap) right away on a new thread instead of scheduling it
		new Thread(() -> {
			try
			{
				// The job class needs an accessible no-argument constructor and a public
				// execute(HashMap) method, the shape JobAction declares. defaultTaskInputs is
				// passed as is and may be null.
				Class<?> jobClass = Class.forName(scheduleClass);
				Object instance = jobClass.getDeclaredConstructor().newInstance();
				Method method = jobClass.getMethod("execute", HashMap.class);
				method.invoke(instance, defaultTaskInputs);
			}
			catch (Exception e)
			{
				// The wrapped exception ends the worker thread and never reaches the caller, which
				// has already returned.
				throw new RuntimeException(e);
			}
		}).start();
		return response;
	}

	@Override
	public JSONObject forceAddOneTimeSchedule(JSONObject schedulerInput, HashMap<String, String> defaultTaskInputs)
			throws Exception
	{
		return SCHEDULE_ADAPTER.forceAddOneTimeSchedule(schedulerInput, defaultTaskInputs);
	}

	/**
	 * This method and the ones after it forward unchanged to the loaded adapter, except the
	 * calendar update below.
	 */
	@Override
	public void updatePeriodicRepetitiveSchedule(Long scheduleId, JSONObject schedulerInput) throws Exception
	{
		SCHEDULE_ADAPTER.updatePeriodicRepetitiveSchedule(scheduleId, schedulerInput);
	}

	@Override
	public void updatePeriodicRepetitiveSchedule(Long[] scheduleId, JSONObject schedulerInput) throws Exception
	{
		SCHEDULE_ADAPTER.updatePeriodicRepetitiveSchedule(scheduleId, schedulerInput);
	}

	@Override
	public void updateCalenderRepetitiveSchedule(Long scheduleId, JSONObject schedulerInput) throws Exception
	{
		// Optional JOB_INPUTS are flattened to a string map and written to the stored defaults
		// before the schedule itself is updated.
		JSONObject defaultInputJSON = schedulerInput.has("JOB_INPUTS") ? schedulerInput.getJSONObject("JOB_INPUTS") : null;
		if (defaultInputJSON != null)
		{
			HashMap<String, String> defaultInput = JSONUtil.convertJSONToHashMapString(defaultInputJSON);
			setDefaultTaskInput(defaultInput, schedulerInput);
		}
		SCHEDULE_ADAPTER.updateCalenderRepetitiveSchedule(scheduleId, schedulerInput);
	}
	/**
	 * Runs one UPDATE per variable on Default_Task_Input, matching the schedule's instance id and
	 * the variable name. A variable with no existing row matches nothing, so no row is added. An
	 * empty map skips the instance lookup, so SCHEDULE_NAME is only required when there are
	 * inputs.
	 */
	private void setDefaultTaskInput(HashMap<String, String> variables, JSONObject schedulerInput) throws DataAccessException
	{
		if (!variables.isEmpty())
		{
			Long instance_id = com.calvodex.ads.fw.util.SchedulerUtil.getInstanceID(schedulerInput.getString("SCHEDULE_NAME"));
			Persistence persistence = CommonUtil.getPersistence();
			for (String variable : variables.keySet())
			{
				UpdateQuery updateQuery = new UpdateQueryImpl("Default_Task_Input");
				Criteria criteria = new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instance_id, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), variable, 0));
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("VARIABLE_VALUE", variables.get(variable));
				persistence.update(updateQuery);
			}
		}
	}

	@Override
	public void deleteSchedule(JSONArray scheduleIds) throws Exception
	{
		SCHEDULE_ADAPTER.deleteSchedule(scheduleIds);
	}

	@Override
	public JSONArray enableOrDisableSchedule(JSONArray scheduleIds, Boolean flag) throws Exception
	{
		return SCHEDULE_ADAPTER.enableOrDisableSchedule(scheduleIds, flag);
	}

	@Override
	public void preProcessJob(Row uncommitedJobRow, HashMap<String, String> defaultInputs) throws Exception
	{
		SCHEDULE_ADAPTER.preProcessJob(uncommitedJobRow, defaultInputs);
	}

	@Override
	public void bulkAddOneTimeJobs(List<JSONObject> schedulerInputs, String jobClass) throws Exception
	{
		SCHEDULE_ADAPTER.bulkAddOneTimeJobs(schedulerInputs, jobClass);
	}

	@Override
	public JSONArray bulkAddOneTimeJobs(List<JSONObject> schedulerInputs, List<HashMap<String, String>> defaultInputs, String jobClass)
			throws Exception
	{
		return SCHEDULE_ADAPTER.bulkAddOneTimeJobs(schedulerInputs, defaultInputs, jobClass);
	}

	@Override
	public void updateOneTimeJob(Long scheduleId, JSONObject schedulerInput) throws Exception
	{
		SCHEDULE_ADAPTER.updateOneTimeJob(scheduleId, schedulerInput);
	}

	@Override
	public JSONArray bulkAddPeriodicRepetitiveSchedule(List<JSONObject> schedulerInput, List<HashMap<String, String>> defaultTaskInputs,
			String jobClass) throws Exception
	{
		return SCHEDULE_ADAPTER.bulkAddPeriodicRepetitiveSchedule(schedulerInput, defaultTaskInputs, jobClass);
	}

	@Override
	public JSONArray bulkAddCalendarRepetitiveSchedule(List<JSONObject> schedulerInput, List<HashMap<String, String>> defaultTaskInputs,
			String jobClass) throws Exception
	{
		return SCHEDULE_ADAPTER.bulkAddCalendarRepetitiveSchedule(schedulerInput, defaultTaskInputs, jobClass);
	}

	@Override
	public Long getNextScheduleTime(Long scheduleId) throws Exception
	{
		return SCHEDULE_ADAPTER.getNextScheduleTime(scheduleId);
	}

	/**
	 * Declares no checked exceptions, so the forwarded call can only fail with unchecked ones.
	 */
	@Override
	public void postProcessJob(Long jobId, HashMap<String, String> defaultInputs)
	{
		SCHEDULE_ADAPTER.postProcessJob(jobId, defaultInputs);
	}

	@Override
	public Boolean isPreviousPeriodic(Long schJobId) throws Exception
	{
		return SCHEDULE_ADAPTER.isPreviousPeriodic(schJobId);
	}
}
