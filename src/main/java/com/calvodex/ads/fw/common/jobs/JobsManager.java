/*
 * Keeps track of background jobs as rows in the ADSJobs table, one row per job for the current
 * user. The two scheduling methods first build a parameter object and register a one-time schedule
 * with the scheduler from ObjectFactory. They then copy the returned ScheduleId into the caller's
 * jobParams as JOB_ID and insert a SCHEDULED row through addScheduledJob, while addJob writes a
 * row straight from a Job object. Reads turn rows into JSON and render START_TIME and END_TIME
 * with the user's personalized date format and time zone. Each update changes one column of the
 * row chosen by UNIQUE_ID, and getUniqueIdFromJobId maps a scheduler JOB_ID to that key. Every
 * method catches Exception and logs it instead of throwing, so callers see a failure only as an
 * empty or partial result, a null or STATUS_CODE "0".
 */
package com.calvodex.ads.fw.common.jobs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobsManager
{
	/**
	 * One static logger serves every method, and it is the only place where the errors each method
	 * catches are reported.
	 */
	private static Logger logger = Logger.getLogger(JobsManager.class.getName());
	/**
	 * Add a onetime job and insert the row in job table
	 * @param jobParams
	 * 		JSON parameters required by Job to run
	 * 		jobParams => {"SCHEDULE_NAME" : "Tenant_Creation",
	 * 					  "SCHEDULE_CLASS":"com.adventnet.ads.extension.utils.tenant.TenantExecuter",
	 * 					  "RETRY_REPETITION_NAME" : "INTERVAL",
	 * 					  "RETRY_TIME" : {"HOURS" : 2},
	 * 					  "FAIL_MAX_COUNT" : 5,
	 *                    "THREAD_POOL" : "MDDevSLThread",
	 *                    "MODULE" : "DIRSync"
	 *                   }
	 * @param inputParams
	 * 		parameters passed on to the scheduler
	 *
	 */
	public void addOneTimeJob(JSONObject jobParams, HashMap<String,String> inputParams)
	{
		try
		{
			// SCHEDULE_NAME, SCHEDULE_CLASS, THREAD_POOL and MODULE are read with getString, so a
			// missing key throws before the scheduler is called, and neither a schedule nor a row
			// is created. org.json's put drops a key whose value is null, so absent retry settings
			// are left out rather than sent as nulls, while a missing FAIL_MAX_COUNT is sent as 0.
			JSONObject schedulerParams = new JSONObject();
			schedulerParams.put("SCHEDULE_NAME",  jobParams.getString("SCHEDULE_NAME"));
			schedulerParams.put("SCHEDULE_CLASS", jobParams.getString("SCHEDULE_CLASS"));
			schedulerParams.put("RETRY_REPETITION_NAME", jobParams.optString("RETRY_REPETITION_NAME", null));			
			schedulerParams.put("RETRY_TIME", jobParams.optJSONObject("RETRY_TIME"));
			schedulerParams.put("FAIL_MAX_COUNT", jobParams.optLong("FAIL_MAX_COUNT"));
			schedulerParams.put("THREAD_POOL", jobParams.getString("THREAD_POOL"));
			schedulerParams.put("MODULE", jobParams.getString("MODULE"));
			// defaults to one second from now
			schedulerParams.put("SCHEDULE_TIME", jobParams.optLong("SCHEDULE_TIME", System.currentTimeMillis()+1000));
			
			
			// The scheduler must answer with a ScheduleId; without it getLong throws after the
			// schedule was already registered, and no ADSJobs row is written for it.
			JSONObject jobDetails = ObjectFactory.getInstance().getScheduler().addOneTimeSchedule(schedulerParams,inputParams);
			Long jobId = jobDetails.getLong("ScheduleId");	
			// The caller's jobParams object is changed here, and this must come before
			// addScheduledJob, which reads JOB_ID from it and otherwise stores -1. addScheduledJob
			// logs its own failures, so this method cannot tell whether the row was written.
			jobParams.put("JOB_ID", jobId);
			addScheduledJob(jobParams);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error occurred while adding one time job :: " + e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @param jobParams JSON parameters required by Job to run
	 * 				 jobParams => {"SCHEDULE_NAME" : "Tenant_Creation",
	 * 							"SCHEDULE_CLASS":"com.adventnet.ads.extension.utils.tenant.TenantExecuter",
	 * 							"RETRY_REPETITION_NAME" : "INTERVAL",
	 * 							"RETRY_TIME" : {"HOURS" : 2},
	 *                          "FAIL_MAX_COUNT" : 5,
	 *                          "THREAD_POOL" : "MDDevSLThread",
	 *                          "MODULE" : "DIRSync",
	 *                          "EXECUTION_TIME": 1403368165000,
	 *                         }
	 * @param inputParams parameters passed on to the scheduler
	 *
	 */
	public void addCalenderRepetitiveJob(JSONObject jobParams,HashMap<String,String> inputParams)
	{
		try
		{
			JSONObject schedulerParams = new JSONObject();
			schedulerParams.put("SCHEDULE_NAME",  jobParams.getString("SCHEDULE_NAME"));
			schedulerParams.put("SCHEDULE_CLASS", jobParams.getString("SCHEDULE_CLASS"));
			schedulerParams.put("RETRY_REPETITION_NAME", jobParams.optString("RETRY_REPETITION_NAME", null));			
			schedulerParams.put("RETRY_TIME", jobParams.optJSONObject("RETRY_TIME"));
			schedulerParams.put("FAIL_MAX_COUNT", jobParams.optLong("FAIL_MAX_COUNT"));
			schedulerParams.put("THREAD_POOL", jobParams.getString("THREAD_POOL"));
			schedulerParams.put("MODULE",   jobParams.getString("MODULE"));
			// Same steps as addOneTimeJob except that EXECUTION_TIME, 0 when absent, is sent
			// instead of SCHEDULE_TIME, and the call is still addOneTimeSchedule.
			schedulerParams.put("EXECUTION_TIME",  jobParams.optLong("EXECUTION_TIME",0));
			
			
			// The scheduler's ScheduleId becomes JOB_ID on the caller's jobParams before the row
			// is inserted, just as for one-time jobs.
			JSONObject jobDetails = ObjectFactory.getInstance().getScheduler().addOneTimeSchedule(schedulerParams,inputParams);
			Long jobId = jobDetails.getLong("ScheduleId");	
			jobParams.put("JOB_ID", jobId);
			addScheduledJob(jobParams);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error occurred while adding calendar repetitive job :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * insert one time jobs into the database
	 * @param job 
	 */
	public static void addJob(Job job)
	{
		try
		{
			// The owner is taken from the current user context rather than from the Job, so the
			// row belongs to whoever is calling.
			long userId = UserHandler.getUserId();
			JSONObject jobRow = new JSONObject();

			jobRow.put("JOB_ID", job.getJobId());
			jobRow.put("USER_ID", userId);
			jobRow.put("MODULE", job.getModule());
			jobRow.put("APP_NAME",job.getAppName());
			jobRow.put("EVENT_NAME", job.getEventName());
			jobRow.put("EVENT_ID",job.getEventId());
			jobRow.put("LINK_TO", job.getLinkTo());
			jobRow.put("LINK_TO_PARAM", job.getLinkToParam());
			jobRow.put("START_TIME", job.getStartTime());
			jobRow.put("END_TIME",job.getEndTime());
			jobRow.put("STATUS", job.getStatus());
			jobRow.put("HAS_CUSTOM_DETAILS",job.isHasCustomDetails());
			jobRow.put("HAS_SUCCESS_DETAILS",job.isHasSuccessDetails());
			jobRow.put("HAS_ERROR_DETAILS",job.isHasErrorDetails());
			// Unlike addScheduledJob, no defaults are applied here: status, times and flags are
			// stored exactly as the Job holds them.
			DBUtil.addRow("ADSJobs", jobRow);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while adding job ", e);
		}
	}
	
	/**
	 * insert scheduled job into the database
	 * @param jobParams 
	 */
	public static void addScheduledJob(JSONObject jobParams)
	{
		try
		{
			long userId = UserHandler.getUserId();
			JSONObject jobRow = new JSONObject();
			// JOB_ID and EVENT_ID fall back to -1, so rows added without a scheduler entry all
			// carry the same JOB_ID of -1.
			jobRow.put("JOB_ID", jobParams.optLong("JOB_ID",-1));
			jobRow.put("USER_ID", userId);
			jobRow.put("MODULE", jobParams.getString("MODULE"));
			jobRow.put("APP_NAME", jobParams.optString("APP_NAME",null));
			jobRow.put("EVENT_NAME", jobParams.optString("EVENT_NAME",null));
			jobRow.put("EVENT_ID", jobParams.optLong("EVENT_ID",-1));
			jobRow.put("LINK_TO", jobParams.optString("LINK_TO",null));
			// Both times default to the current moment, so a new row shows equal start and end
			// until updateJobStatus stamps END_TIME on COMPLETED or ERROR.
			jobRow.put("START_TIME", jobParams.optLong("START_TIME",TimeUtil.getcurrentTimeInMilliSec()));
			jobRow.put("END_TIME", jobParams.optLong("END_TIME",TimeUtil.getcurrentTimeInMilliSec()));		
			// Status is always SCHEDULED here; any STATUS inside jobParams is ignored.
			jobRow.put("STATUS", "SCHEDULED");
			jobRow.put("LINK_TO_PARAM", jobParams.optString("LINK_TO_PARAM",null));
			jobRow.put("HAS_CUSTOM_DETAILS", jobParams.optBoolean("HAS_CUSTOM_DETAILS",false));
			// Success and error details default to true, while custom details default to false.
			jobRow.put("HAS_SUCCESS_DETAILS", jobParams.optBoolean("HAS_SUCCESS_DETAILS",true));
			jobRow.put("HAS_ERROR_DETAILS", jobParams.optBoolean("HAS_ERROR_DETAILS",true));

			DBUtil.addRow("ADSJobs", jobRow);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while adding job ", e);
		}
	}
	
	/**
	 * get the count of the current jobs of the user
	 * @return count of running or scheduled jobs under the key CURRENT
	 */
	public static JSONObject getCurrentJobs()
	{
		JSONObject currentJobs = new JSONObject();
		try
		{
			long userId = UserHandler.getUserId();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSJobs"));
			query.addSelectColumn(Column.getColumn("ADSJobs", "*"));

			// The count is restricted to the calling user's rows and to the two statuses treated
			// as current.
			Criteria userCriteria = new Criteria(Column.getColumn("ADSJobs", "USER_ID"), userId, QueryConstants.EQUAL);
			Criteria scheduledStatusCriteria = new Criteria(Column.getColumn("ADSJobs", "STATUS"), "SCHEDULED", QueryConstants.EQUAL);
			Criteria runningStatusCriteria = new Criteria(Column.getColumn("ADSJobs", "STATUS"), "RUNNING", QueryConstants.EQUAL);

			// The criteria read as USER_ID = user AND (STATUS = SCHEDULED OR STATUS = RUNNING).
			// For example, rows with SCHEDULED, RUNNING and COMPLETED give CURRENT 2. If the query
			// fails, the returned object has no CURRENT key.
			query.setCriteria(userCriteria.and(scheduledStatusCriteria.or(runningStatusCriteria)));

			Integer jobs = DBUtil.getUnmodifiedQueryCount(query);
			currentJobs.put("CURRENT", jobs);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while fetching current jobs", e);
		}
		return currentJobs;
	}
	
	/**
	 * get the jobs of a user created by a module
	 * @param module either a module name, a comma separated list of module names or ALL
	 * @param status either a job status or ALL
	 * @param metaData 
	 * 
	 * @return jobs that satisfy the given criteria i.e. job module and status 
	 */
	public static JSONObject getJobs(String module, String status,JSONObject metaData)
	{
		JSONObject jobs = new JSONObject();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSJobs"));
			query.addSelectColumn(Column.getColumn("ADSJobs", "*"));
			// false makes the sort descending, so the newest START_TIME comes first.
			query.addSortColumn(new SortColumn("ADSJobs", "START_TIME", false));

			JSONArray jobsList = new JSONArray();

			long userId = UserHandler.getUserId();
			Criteria userCriteria = new Criteria(Column.getColumn("ADSJobs", "USER_ID"), userId, QueryConstants.EQUAL);
			Criteria moduleCriteria = null;
			
			// A comma switches to an IN match, so "A,B" gives MODULE IN (A, B). Parts are not
			// trimmed, so "A, B" looks for " B", and "ALL" inside a list is matched as a literal
			// module name.
			if(module.contains(","))
			{
				String[] modulesSplit = module.split(",");
				moduleCriteria = new Criteria(Column.getColumn("ADSJobs", "MODULE"), modulesSplit, QueryConstants.IN);
			}
			else
			{
				// Only a lone "ALL", in any letter case, yields a null module criteria, which is
				// passed to DBUtil.andCriteria together with the others.
				moduleCriteria = !module.equalsIgnoreCase("ALL") ? new Criteria(Column.getColumn("ADSJobs", "MODULE"), module, QueryConstants.EQUAL) : null;
			}
			Criteria statusCriteria = !status.equalsIgnoreCase("ALL") ? new Criteria(Column.getColumn("ADSJobs", "STATUS"), status, QueryConstants.EQUAL) : null;
			Criteria jobsCriteria = DBUtil.andCriteria(userCriteria, moduleCriteria, statusCriteria);
			query.setCriteria(jobsCriteria);
			// Pagination happens only when metaData is given. PAGE_SIZE defaults to 10 and
			// PAGE_NUMBER to 1.
			if (metaData != null)
			{
				JSONObject meta = new JSONObject();
				int pageSize, pageNumber, totalCount;
				pageSize = metaData.optInt("PAGE_SIZE", 10);
				pageNumber = metaData.optInt("PAGE_NUMBER", 1);
				// The total must be counted before setRange limits the query, so it covers every
				// match. With 25 matches and PAGE_NUMBER 3, totalCount is still 25.
				totalCount = (int) DBUtilHandler.getTotalCount(query);
				JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
				query.setRange(DBUtil.constructRange(pageNumber, pageSize));
				jobs.put("meta", meta);
			}
			DataObject jobsObj = CommonUtil.getPersistence().get(query);
			Iterator<Row> itr = jobsObj.getRows("ADSJobs");
			// A null iterator leaves jobsList empty, so the result still carries an empty "jobs"
			// array.
			if (itr != null)
			{
				// The format and zone are read once per call and reused for every row.
				String dateTimeFormat = PersonalizeUtil.getDateTimeFormat();
				TimeZone timeZone = TimeZone.getTimeZone(PersonalizeUtil.getTimeZone());
				while (itr.hasNext())
				{
					JSONObject jobDetails = new JSONObject();
					Row jobsRow = itr.next();
					jobDetails.put("UNIQUE_ID", jobsRow.get("UNIQUE_ID"));
					jobDetails.put("JOB_ID", jobsRow.get("JOB_ID"));
					jobDetails.put("MODULE", jobsRow.get("MODULE"));
					jobDetails.put("APP_NAME", jobsRow.get("APP_NAME"));
					jobDetails.put("EVENT_ID", jobsRow.get("EVENT_ID"));
					jobDetails.put("EVENT_NAME", jobsRow.get("EVENT_NAME"));
					jobDetails.put("LINK_TO", jobsRow.get("LINK_TO"));
					jobDetails.put("LINK_TO_PARAM", jobsRow.get("LINK_TO_PARAM"));
					jobDetails.put("HAS_CUSTOM_DETAILS", jobsRow.get("HAS_CUSTOM_DETAILS"));
					jobDetails.put("HAS_SUCCESS_DETAILS", jobsRow.get("HAS_SUCCESS_DETAILS"));
					jobDetails.put("HAS_ERROR_DETAILS", jobsRow.get("HAS_ERROR_DETAILS"));
					jobDetails.put("MESSAGE", jobsRow.get("MESSAGE"));
					// START_TIME and END_TIME are stored as epoch milliseconds, hence the Long
					// cast before formatting.
					jobDetails.put("START_TIME", TimeUtil.getMillisAsDateString((Long) jobsRow.get("START_TIME"), dateTimeFormat, timeZone));
					jobDetails.put("END_TIME", TimeUtil.getMillisAsDateString((Long) jobsRow.get("END_TIME"), dateTimeFormat, timeZone));			
					jobDetails.put("STATUS", jobsRow.get("STATUS"));
					jobsList.put(jobDetails);
				}
			}
			// An exception partway through skips this put, so a caller may get "meta" without
			// "jobs".
			jobs.put("jobs", jobsList);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while fetching jobs", e);
		}
		return jobs;
	}
	
	/**
	 * get the jobs of a module whose given column has the given value
	 */
	public static JSONArray getCustomJobDetails(String module, String columnName, Object columnValue)
	{
		JSONArray jobsList = new JSONArray();
		try
		{
			String dateTimeFormat = PersonalizeUtil.getDateTimeFormat();
			TimeZone timeZone = TimeZone.getTimeZone(PersonalizeUtil.getTimeZone());
			// columnName is used directly as an ADSJobs column. Unlike getJobs, rows are not
			// limited to the current user and are not sorted.
			Criteria criteria = new Criteria(Column.getColumn("ADSJobs", columnName), columnValue, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSJobs", "MODULE"), module, QueryConstants.EQUAL));
			// The loop guard also covers a null iterator, which yields an empty array.
			Iterator<Row> itr = DBUtil.getRows("ADSJobs", criteria);
			while (itr != null && itr.hasNext())
			{
				JSONObject jobDetails = new JSONObject();
				Row jobsRow = itr.next();
				jobDetails.put("UNIQUE_ID", jobsRow.get("UNIQUE_ID"));
				jobDetails.put("JOB_ID", jobsRow.get("JOB_ID"));
				jobDetails.put("MODULE", jobsRow.get("MODULE"));
				jobDetails.put("APP_NAME", jobsRow.get("APP_NAME"));
				jobDetails.put("EVENT_ID", jobsRow.get("EVENT_ID"));
				jobDetails.put("EVENT_NAME", jobsRow.get("EVENT_NAME"));
				jobDetails.put("LINK_TO", jobsRow.get("LINK_TO"));
				jobDetails.put("LINK_TO_PARAM", jobsRow.get("LINK_TO_PARAM"));
				jobDetails.put("HAS_CUSTOM_DETAILS", jobsRow.get("HAS_CUSTOM_DETAILS"));
				jobDetails.put("HAS_SUCCESS_DETAILS", jobsRow.get("HAS_SUCCESS_DETAILS"));
				jobDetails.put("HAS_ERROR_DETAILS", jobsRow.get("HAS_ERROR_DETAILS"));
				jobDetails.put("MESSAGE", jobsRow.get("MESSAGE"));
				jobDetails.put("START_TIME", TimeUtil.getMillisAsDateString((Long) jobsRow.get("START_TIME"), dateTimeFormat, timeZone));
				jobDetails.put("END_TIME", TimeUtil.getMillisAsDateString((Long) jobsRow.get("END_TIME"), dateTimeFormat, timeZone));			
				jobDetails.put("STATUS", jobsRow.get("STATUS"));
				jobsList.put(jobDetails);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while fetching jobs", e);
		}
		return jobsList;
	}
	/**
	 * Returns {"job": {...}} for one row, without UNIQUE_ID since the caller already has it. If
	 * the lookup fails or finds no row, the error is logged and the object comes back without a
	 * "job" key.
	 */
	public static JSONObject getJobDetails(Long uniqueId)
	{
		JSONObject job = new JSONObject();
		try
		{
			String dateTimeFormat = PersonalizeUtil.getDateTimeFormat();
			TimeZone timeZone = TimeZone.getTimeZone(PersonalizeUtil.getTimeZone());
			JSONObject jobDetails = new JSONObject();
			Row jobsRow = (Row) DBUtil.getRowFromTable("ADSJobs", "UNIQUE_ID", uniqueId);
			jobDetails.put("JOB_ID", jobsRow.get("JOB_ID"));
			jobDetails.put("MODULE", jobsRow.get("MODULE"));
			jobDetails.put("APP_NAME", jobsRow.get("APP_NAME"));
			jobDetails.put("EVENT_ID", jobsRow.get("EVENT_ID"));
			jobDetails.put("EVENT_NAME", jobsRow.get("EVENT_NAME"));
			jobDetails.put("LINK_TO", jobsRow.get("LINK_TO"));
			jobDetails.put("LINK_TO_PARAM", jobsRow.get("LINK_TO_PARAM"));
			jobDetails.put("HAS_CUSTOM_DETAILS", jobsRow.get("HAS_CUSTOM_DETAILS"));
			jobDetails.put("HAS_SUCCESS_DETAILS", jobsRow.get("HAS_SUCCESS_DETAILS"));
			jobDetails.put("HAS_ERROR_DETAILS", jobsRow.get("HAS_ERROR_DETAILS"));
			jobDetails.put("MESSAGE", jobsRow.get("MESSAGE"));
			jobDetails.put("START_TIME", TimeUtil.getMillisAsDateString((Long) jobsRow.get("START_TIME"), dateTimeFormat, timeZone));
			jobDetails.put("END_TIME", TimeUtil.getMillisAsDateString((Long) jobsRow.get("END_TIME"), dateTimeFormat, timeZone));			

			jobDetails.put("STATUS", jobsRow.get("STATUS"));
			job.put("job", jobDetails);
	
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while fetching job details ",e);
		}
		return job;
	}
	/**
	 * delete a job from jobs table using uniqueID of the job
	 * @param uniqueId the unique id of the job to be deleted
	 * @return STATUS_CODE "1" if successfully deleted else "0"
	 */
	public static JSONObject deleteJob(Long uniqueId)
	{
		JSONObject resObj = new JSONObject();
		try
		{
			// The status codes are the strings "1" and "0", not numbers, so callers must compare
			// them as strings.
			DBUtil.deleteRow("ADSJobs",new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL));
			resObj.put("STATUS_CODE", "1");
		}
		catch(Exception e)
		{
			resObj.put("STATUS_CODE", "0");
			logger.log(Level.SEVERE,"Exception while deleting job ",e);
		}
		return resObj;
	}
	/**
	 * update the status of the given job 
	 * @param uniqueId of the job
	 * @param status of the job i.e. RUNNING,COMPLETED, etc.
	 */
	public static void updateJobStatus(long uniqueId,String status)
	{
		try
		{
			// The row is chosen by UNIQUE_ID, the table key, not by the scheduler JOB_ID.
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "STATUS", status);
			// END_TIME is stamped only for COMPLETED or ERROR, in any letter case. For example,
			// "running" changes only the status. These are two separate updates, so the status can
			// change even if the END_TIME update fails.
			if (status.equalsIgnoreCase("COMPLETED") || status.equalsIgnoreCase("ERROR"))
			{
				DBUtil.updateColumn("ADSJobs", jobIdCriteria, "END_TIME", TimeUtil.getcurrentTimeInMilliSec());
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating the status of the job ",e);
		}
	}
	
	/**
	 * get the status of the job
	 * @param uniqueId of the job
	 * @return status of the job i.e. RUNNING,COMPLETED, etc.
	 */
	public static String getJobStatus(long uniqueId)
	{
		String jobStatus = null;
		try
		{
			Row jobsRow = (Row) DBUtil.getRowFromTable("ADSJobs", "UNIQUE_ID", uniqueId);
			// On any failure, including a missing row or STATUS, the method returns null, so
			// callers must check for it.
			jobStatus = jobsRow.get("STATUS").toString();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while fetching the status of the job ",e);
		}
		return jobStatus;
	}
	
	/**
	 * get the uniqueId of the job using jobId
	 * @param jobId of the job
	 * @return uniqueId of the job
	 */
	public static Long getUniqueIdFromJobId(long jobId)
	{
		Long uniqueId = null;
		try
		{
			// Rows inserted without a JOB_ID all share -1, so looking up -1 can match several
			// rows. Which one comes back is left to DBUtil.getRowFromTable.
			Row jobsRow = (Row) DBUtil.getRowFromTable("ADSJobs", "JOB_ID", jobId);
			uniqueId = (Long) jobsRow.get("UNIQUE_ID");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while fetching the uniqueId from jobId of the job ",e);
		}
		return uniqueId;
	}
	
	/**
	 * This setter and those below each update one column of the row whose UNIQUE_ID matches and
	 * only log failures, so the caller cannot tell whether the change was made.
	 */
	public static void updateJobEventId(long uniqueId,long eventId)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "EVENT_ID", eventId);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating EVENT_ID of the job ",e);
		}
	}
	/**
	 * Overwrites EVENT_NAME, which addScheduledJob may have left null when jobParams had none.
	 */
	public static void updateJobEventName(long uniqueId,String eventName)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "EVENT_NAME", eventName);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating EVENT_NAME of the job ",e);
		}
	}
	/**
	 * LINK_TO and LINK_TO_PARAM are set separately, so updating one leaves the other as it was.
	 */
	public static void updateJobLinkTo(long uniqueId,String linkTo)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "LINK_TO", linkTo);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating LINK_TO of the job ",e);
		}
	}
	public static void updateJobLinkToParam(long uniqueId,String linkToParam)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "LINK_TO_PARAM", linkToParam);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating LINK_TO_PARAM of the job ",e);
		}
	}
	
	/**
	 * These three flags are returned as stored by getJobs, getCustomJobDetails and getJobDetails;
	 * addScheduledJob gives them the defaults false, true and true.
	 */
	public static void updateJobHasCustomDetails(long uniqueId,boolean hasCustomDetails)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "HAS_CUSTOM_DETAILS", hasCustomDetails);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating HAS_CUSTOM_DETAILS of the job ",e);
		}
	}
	
	public static void updateJobHasSuccessDetails(long uniqueId,boolean hasSuccessDetails)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "HAS_SUCCESS_DETAILS", hasSuccessDetails);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating HAS_SUCCESS_DETAILS of the job ",e);
		}
	}
	public static void updateJobHasErrorDetails(long uniqueId,boolean hasErrorDetails)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "HAS_ERROR_DETAILS",hasErrorDetails);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating HAS_ERROR_DETAILS of the job ",e);
		}
	}
	
	/**
	 * Changes APP_NAME only; the failure message below mentions the tenant name, but the column
	 * written is APP_NAME.
	 */
	public static void updateJobAppName(long uniqueId,String appName)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "APP_NAME", appName);
		}
		catch(Exception e)
		{

			logger.log(Level.SEVERE,"Exception while updating the tenant name of the job ",e);
		}
	}
	
	/**
	 * Times are epoch milliseconds, the form the readers cast to Long and format.
	 */
	public static void updateJobStartTime(long uniqueId,long startTime)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "START_TIME", startTime);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating START_TIME of the job ",e);
		}
	}
	/**
	 * Unlike updateJobStatus, this sets END_TIME without touching STATUS.
	 */
	public static void updateJobEndTime(long uniqueId,long endTime)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "END_TIME", endTime);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating END_TIME of the job ",e);
		}
	}
	/**
	 * Neither insert method writes MESSAGE, so this setter is the only way it gets a value here.
	 */
	public static void updateJobMessage(long uniqueId,String message)
	{
		try
		{
			Criteria jobIdCriteria = new Criteria(Column.getColumn("ADSJobs", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
			DBUtil.updateColumn("ADSJobs", jobIdCriteria, "MESSAGE", message);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating MESSAGE of the job ",e);
		}
	}
	
}
