/*
 * Keeps recently created jobs in memory, persists every job as a row in the O365Jobs table, and
 * builds job lists for the UI filtered by each technician's delegated accounts and modules. addJob
 * writes the row first, then puts the job in the live map and at the front of the owner's id list,
 * and evicts completed jobs once the map grows past the configured limits. Readers merge live jobs
 * with stored rows by rebuilding Job objects through the JOB_MODULE_ID to class-name map loaded
 * once in getInstance. Removal is two-sided: admin and owner each mark a job, and the job is
 * deleted from memory and DB only once both sides have removed it. Changes to the live set update
 * lastModifiedTime and notify threads waiting on jobNotify.
 */
package com.calvodex.o365.server.jobs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.ProfileJob;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JobManager {
	/**
	 * Monitor that guards lastModifiedTime updates; notifyAll on it wakes any thread waiting for a
	 * change to the job list.
	 */
	public static Object jobNotify = new Object();
	/**
	 * Set from System.nanoTime on each change, so it only orders changes within one JVM run and is
	 * not a wall-clock time.
	 */
	public static volatile long lastModifiedTime = -1L;
	private static JobManager jobManager = null;
	/**
	 * Live jobs keyed by JOB_ID; the skip-list map iterates keys in ascending order, so eviction
	 * in addJob and the admin listing in getAllJobs visit the smallest ids first.
	 */
	private static ConcurrentSkipListMap<Long, Job> jobs = new ConcurrentSkipListMap<Long, Job>();
	/**
	 * Per-user live job ids, newest first because addJob inserts at index 0; kept in step with
	 * jobs by every removal path.
	 */
	private static ConcurrentHashMap<Long, List<Long>> jobVsUser = new ConcurrentHashMap<Long, List<Long>>();
	/**
	 * Filled lazily on the first isModuleSupported call.
	 */
	private static List<String> jobModules = null;
	private JSONObject persistingConfig = null;
	/**
	 * Keyed by JOB_MODULE_ID; each value holds JOB_CLASS_NAME and JOB_MODULE_NAME from one
	 * O365JobClassModules row.
	 */
	private Map<Integer, Map<String, String>> jobClassVsModuleNames = new HashMap<>();
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Synchronized lazy singleton; the first call also loads the class-to-module map and persist
	 * limits, which every later row conversion and limit lookup depends on.
	 */
	public static synchronized JobManager getInstance() {
		if (jobManager == null) {
			lastModifiedTime = System.nanoTime();
			jobManager = new JobManager();
			jobManager.getAllClassVsModuleEnums();
		}
		return jobManager;
	}

	public static ConcurrentSkipListMap<Long, Job> getAllLiveJobs() {
		return jobs;
	}

	public static void clearExcessJobsFromDB() {
		try {
			int persistJobCount = getInstance()
					.getPersistingConfig(JobConstants.JOBS_PERSIST_CONF.JOBS_PERSIST_COUNT);
			logger.log(Level.INFO,
					"Going to clear excess saved jobs from the DB after the persist count of: "
							+ persistJobCount);
			Column jobIdColumn = Column.getColumn("O365Jobs", "JOB_ID");
			SelectQuery selectQueryJobsTable = new SelectQueryImpl(
					Table.getTable("O365Jobs"));
			selectQueryJobsTable.addSelectColumn(jobIdColumn);
			selectQueryJobsTable
					.addSortColumn(new SortColumn(jobIdColumn, false));

			// Rows are sorted by JOB_ID descending and the range starts at the persist count, so
			// the single row fetched marks the boundary id; with no such row, nothing is deleted.
			selectQueryJobsTable.setRange(new Range(persistJobCount, 1));
			DataObject dataObjectJobs = CommonUtil.getPersistenceLite()
					.get(selectQueryJobsTable);
			if (!dataObjectJobs.isEmpty()) {
				// Deletion combines a comparison against the boundary JOB_ID with an IS_COMPLETED
				// condition, so only completed rows on the old side of the boundary are cleared.
				CommonUtil
						.getPersistenceLite()
						.delete(DBUtil
								.andCriteria(
										new Criteria(
												jobIdColumn,
												dataObjectJobs
														.getFirstRow("O365Jobs")
														.get("JOB_ID"),
												7),
										new Criteria(
												Column.getColumn("O365Jobs",
														"IS_COMPLETED"),
												true, 0)));
			}
			logger.log(Level.INFO,
					"Clearing excess saved jobs from DB completed successfully.");
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception while removing old saved jobs from DB", e);
		}
	}

	/**
	 * Forces a job into the completed state. stopState true also stamps endTime with the current
	 * time. Jobs that are not yet flagged with an error get the restart error key, so they show as
	 * failed. Already completed jobs are left untouched.
	 */
	private static void updateJobCompleteState(Job job, boolean stopState) {
		if ((job != null) && (!job.isCompleted)) {
			job.isCompleted = true;
			job.isWaiting = false;
			job.isRunning = false;
			if (stopState) {
				job.endTime = System.currentTimeMillis();
			}
			if (!job.hasError) {
				job.setError("o365.job.product_restart_error", true);
			}
		}
	}

	/**
	 * Null and "GENERAL" are always supported. A name in the five licensed modules, uppercased
	 * first, is supported only if LicenseManager.moduleVsService has it as a key. Any other name
	 * returns true, e.g. "export" is accepted while "reports" depends on the license.
	 */
	public static boolean isModuleSupported(String module) {
		if (jobModules == null) {
			jobModules = new ArrayList<String>();
			jobModules.add("REPORTS");
			jobModules.add("MANAGEMENT");
			jobModules.add("SECURITY");
			jobModules.add("AUTOMATION");
			jobModules.add("AUDIT");
		}
		if (module != null) {
			if (module.equals("GENERAL")) {
				return true;
			}
			LicenseManager.getInstance();
			Set<String> supportedModules = LicenseManager.moduleVsService
					.keySet();
			if (jobModules.contains(module.toUpperCase())) {
				return supportedModules.contains(module.toUpperCase());
			}
		}
		return true;
	}

	/**
	 * Values are JSON text strings, not nested objects, so a single lookup parses the string and
	 * returns its CLIENT_VALUE resource key. A null module returns the whole map. An unknown
	 * module parses "{}" and yields null.
	 */
	public static Object getDisplayJobModules(String module) {
		JSONObject modules = new JSONObject().put("ALL",
				"{\"CLIENT_VALUE\": \"o365.jobs.module_all\", \"SERVER_VALUE\": \"-99\"}")
				.put("GENERAL",
						"{\"CLIENT_VALUE\": \"o365.jobs.module_general\", \"SERVER_VALUE\": \"GENERAL\"}")

				.put("REPORTS",
						"{\"CLIENT_VALUE\": \"o365.jobs.module_report\", \"SERVER_VALUE\": \"REPORTS\"}")

				.put("MANAGEMENT",
						"{\"CLIENT_VALUE\": \"o365.jobs.module_mgmt\", \"SERVER_VALUE\": \"MANAGEMENT\"}")
				.put("AUTOMATION",
						"{\"CLIENT_VALUE\": \"o365.jobs.module_automation\", \"SERVER_VALUE\": \"AUTOMATION\"}")

				.put("SECURITY",
						"{\"CLIENT_VALUE\": \"o365.jobs.module_search\", \"SERVER_VALUE\": \"SECURITY\"}")
				.put("EXPORT",
						"{\"CLIENT_VALUE\": \"o365.jobs.module_export\", \"SERVER_VALUE\": \"EXPORT\"}")

				.put("SCHEDULE",
						"{\"CLIENT_VALUE\": \"o365.jobs.module_schedule\", \"SERVER_VALUE\": \"SCHEDULE\"}")
				.put("HOME",
						"{\"CLIENT_VALUE\": \"o365.jobs.module_dashboard\", \"SERVER_VALUE\": \"DASHBOARD\"}");
		// AUDIT is offered only when ProfileJob.getShowJob() is true.
		if (ProfileJob.getShowJob()) {
			modules.put("AUDIT",
					"{\"CLIENT_VALUE\": \"o365.jobs.module_audit\", \"SERVER_VALUE\": \"AUDIT\"}");
		}
		if (module == null) {
			return modules;
		}
		// The server value for HOME is DASHBOARD, so a DASHBOARD request is mapped back to the
		// HOME key before lookup.
		if (module.equals("DASHBOARD")) {
			module = "HOME";
		}
		return new JSONObject(modules.optString(module, "{}")).optString(
				"CLIENT_VALUE", null);
	}

	public static void refreshJobs() {
		getInstance().updateLastModifiedTime();
	}

	/**
	 * Updates the timestamp and wakes waiters inside the same monitor, so a waiter that rechecks
	 * lastModifiedTime under jobNotify sees the new value.
	 */
	public void updateLastModifiedTime() {
		synchronized (jobNotify) {
			lastModifiedTime = System.nanoTime();
			jobNotify.notifyAll();
		}
	}

	/**
	 * Load the job class vs module mapping from DB and the job persisting
	 * configuration from the product params.
	 */
	private void getAllClassVsModuleEnums() {
		// Any failure here is only logged. In that case persistingConfig stays null and the class
		// map may be partly filled.
		try {
			Iterator jobClassVsModuleRows = CommonUtil
					.getPersistenceLite()
					.get("O365JobClassModules", (Criteria) null)
					.getRows("O365JobClassModules");
			while (jobClassVsModuleRows.hasNext()) {
				Row currentRow = (Row) jobClassVsModuleRows.next();
				Map<String, String> classVsModule = new HashMap<>();
				classVsModule.put("JOB_CLASS_NAME",
						(String) currentRow.get("JOB_CLASS_NAME"));
				classVsModule.put("JOB_MODULE_NAME",
						(String) currentRow.get("JOB_MODULE_NAME"));
				this.jobClassVsModuleNames.put(
						((Integer) currentRow.get("JOB_MODULE_ID")).intValue(),
						classVsModule);
			}
			this.persistingConfig = new JSONObject();
			JSONObject paramValues = CommonUtil.getProductParamValue(CommonUtil
					.getProductId());
			// Each limit falls back to its default when the product params lack it: 1000 stored
			// jobs, 100 live jobs, and a threshold of 50 above that.
			this.persistingConfig.put("NUMBER_OF_JOBS_TO_PERSIST",
					paramValues.optInt("NUMBER_OF_JOBS_TO_PERSIST", 1000));
			this.persistingConfig.put("LIVE_JOBS_BEFORE_THRESHOLD",
					paramValues.optInt("LIVE_JOBS_BEFORE_THRESHOLD", 100));
			this.persistingConfig.put("LIVE_JOBS_THRESHOLD_COUNT",
					paramValues.optInt("LIVE_JOBS_THRESHOLD_COUNT", 50));
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception while getting all the Class Enum for jobs.", e);
		}
	}

	/**
	 * Get the Class Enum value from the class name passed.
	 */
	private int getClassEnumValue(String className) {
		// Matches the class name case-insensitively. An unmatched class falls back to CommonJob's
		// id. If CommonJob itself is unmapped, the recursion stops and -1 is returned. An empty
		// map also gives -1.
		if (!this.jobClassVsModuleNames.isEmpty()) {
			for (Integer integer : this.jobClassVsModuleNames.keySet()) {
				int currentClassId = integer.intValue();
				if (((String) ((Map) this.jobClassVsModuleNames
						.get(Integer.valueOf(currentClassId)))
						.get("JOB_CLASS_NAME")).equalsIgnoreCase(className)) {
					return currentClassId;
				}
			}
			if (!className.equals(CommonJob.class.getName())) {
				return getClassEnumValue(CommonJob.class.getName());
			}
		}
		return -1;
	}

	/**
	 * Get the Class Module value from the class name passed.
	 */
	public String getModuleForClassName(String className) {
		// Same lookup as getClassEnumValue but returns JOB_MODULE_NAME, falling back to
		// CommonJob's module or null.
		if (!this.jobClassVsModuleNames.isEmpty()) {
			for (Integer integer : this.jobClassVsModuleNames.keySet()) {
				int currentClassId = integer.intValue();
				if (((String) ((Map) this.jobClassVsModuleNames
						.get(Integer.valueOf(currentClassId)))
						.get("JOB_CLASS_NAME")).equalsIgnoreCase(className)) {
					return (String) ((Map) this.jobClassVsModuleNames
							.get(Integer.valueOf(currentClassId)))
							.get("JOB_MODULE_NAME");
				}
			}
			if (!className.equals(CommonJob.class.getName())) {
				return getModuleForClassName(CommonJob.class.getName());
			}
		}
		return null;
	}

	/**
	 * Each case repeats the default used when loading, so a missing key yields the same value as
	 * an absent product param. Other keys give -1.
	 */
	public int getPersistingConfig(JobConstants.JOBS_PERSIST_CONF key) {
		switch (key) {
		case JOBS_PERSIST_COUNT:
			return this.persistingConfig.optInt("NUMBER_OF_JOBS_TO_PERSIST",
					1000);
		case JOBS_LIVE_COUNT:
			return this.persistingConfig.optInt("LIVE_JOBS_BEFORE_THRESHOLD",
					100);
		case JOBS_THRESHOLD_COUNT:
			return this.persistingConfig.optInt("LIVE_JOBS_THRESHOLD_COUNT", 50);
		}
		return -1;
	}

	/**
	 * Build the job object from the passed DB Row
	 */
	private Job getJobFromRow(Row currentRow, boolean includeDependentJob) {
		try {
			// The JOBS_DETAILS column is read as a byte stream of UTF-8 JSON. A row lacking an id
			// or details yields null.
			Long currentJobId = (Long) currentRow.get("JOB_ID");
			ByteArrayInputStream jsonByteArrayInputStream = (ByteArrayInputStream) currentRow
					.get("JOBS_DETAILS");
			if ((currentJobId == null) || (jsonByteArrayInputStream == null)) {
				return null;
			}
			int currentJobClassVsModuleId = ((Integer) currentRow
					.get("JOB_MODULE_ID")).intValue();
			// The concrete Job subclass is chosen by JOB_MODULE_ID through the loaded map and
			// built with its public no-arg constructor. An unmapped id or a missing constructor
			// throws, is logged below, and the method returns null.
			Job oldJob = (Job) Class
					.forName(
							(String) ((Map) this.jobClassVsModuleNames
									.get(Integer
											.valueOf(currentJobClassVsModuleId)))
									.get("JOB_CLASS_NAME")).getConstructor()
					.newInstance(new Object[0]);
			JSONObject jobsObject = new JSONObject(
					IOUtils.toString(jsonByteArrayInputStream,
							StandardCharsets.UTF_8));

			// Older payloads may lack JOB_ID or MODULE, so the row's id and the mapped module name
			// fill them in before fromJson.
			if (!jobsObject.has("JOB_ID")) {
				jobsObject.put("JOB_ID", currentJobId);
			}
			if (!jobsObject.has("MODULE")) {
				jobsObject
						.put("MODULE",
								this.jobClassVsModuleNames
										.get(Integer
												.valueOf(currentJobClassVsModuleId))
										.get("JOB_MODULE_NAME"));
			}
			// When DEPENDENT_JOBS is present, it must contain arrays under "-1", "0" and "1".
			// getJSONArray throws on a missing key, which ends in the catch and a null job.
			if (jobsObject.has("DEPENDENT_JOBS")) {
				JSONObject dependentJobs = jobsObject
						.getJSONObject("DEPENDENT_JOBS");

				cleanDependentJob(currentJobId, dependentJobs.getJSONArray("-1"));
				cleanDependentJob(currentJobId, dependentJobs.getJSONArray("0"));
				cleanDependentJob(currentJobId, dependentJobs.getJSONArray("1"));
			}
			oldJob.fromJson(jobsObject);
			// Dependent jobs are restored only on request; list views pass false and single-job or
			// update paths pass true.
			if (includeDependentJob) {
				oldJob.setDependentJobFromJSON(jobsObject);
			}
			return oldJob;
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception while creating job object from passed Row", e);
		}
		return null;
	}

	/**
	 * Remove the job itself from its own dependent job list.
	 */
	private void cleanDependentJob(Long currentJobId, JSONArray jobs) {
		// Removes the current job's id in place from the given JSON array through its iterator.
		// Elements are read as Integer and widened to Long before being compared with the row's
		// id.
		Long jobId;
		Iterator itr = jobs.iterator();
        while(itr.hasNext()) {
            jobId = Long.valueOf(((Integer)itr.next()).intValue());
            
            if(jobId.equals(currentJobId)) {
            	  logger.log(Level.INFO, "cleanDependentJob - " +jobId+ " removed from dependent jobs");
            	itr.remove();
            }
        }
	}

	/**
	 * Get all the jobs from DB for the given User(If userId is null it gets all
	 * the jobs) and add them to the passed JSONArray
	 */
	private void processAllOldJobs(Long userId, JSONArray result,
			ADSResourceBundle rb, SimpleDateFormat sdf) {
		// Appends stored jobs to result, newest JOB_ID first. Rows that cannot be rebuilt are
		// skipped, and errors are only logged.
		try {
			SelectQuery selectQueryJobsTable = new SelectQueryImpl(
					Table.getTable("O365Jobs"));

			selectQueryJobsTable.addSelectColumn(Column.getColumn("O365Jobs",
					"*"));
			selectQueryJobsTable.addSortColumn(new SortColumn(Column.getColumn(
					"O365Jobs", "JOB_ID"), false));

			int maxJobRange = getPersistingConfig(JobConstants.JOBS_PERSIST_CONF.JOBS_PERSIST_COUNT);

			Criteria criteria = null;
			// Ids already in result go into a criteria and shrink the range by their count, so
			// live and stored entries together stay near the persist count. For example, 1000
			// persisted with 30 live entries leaves a range of 970.
			if (!result.isEmpty()) {
				Long[] existingJobs = new Long[result.length()];
				for (int i = 0; i < result.length(); i++) {
					existingJobs[i] = Long.valueOf(result.getJSONObject(i)
							.getLong("JOB_ID"));
				}

				criteria = DBUtil
						.andCriteria(criteria, new Criteria(Column.getColumn(
								"O365Jobs", "JOB_ID"), existingJobs,
								9));
				maxJobRange -= existingJobs.length;
			}

			selectQueryJobsTable.setRange(new Range(0, maxJobRange));
			HDTAuthObject authObject = null;
			// For a technician, the query filters on their USER_ID and on REMOVE_BY against the
			// user-removal type. The account condition is a null O365_ACCOUNT_ID or-ed with the
			// delegated account list. That second alternative is null when the delegated set holds
			// -1.
			if (userId != null) {
				authObject = HDTAuthObject.getHDTAuthObject(userId);
				HashSet<Long> delegatedAccountIds = authObject.delegatedAccounts;

				criteria = DBUtil.andCriteria(criteria, new Criteria(
						Column.getColumn("O365Jobs", "USER_ID"), userId,
						0), new Criteria(Column.getColumn(
						"O365Jobs", "REMOVE_BY"),
						JobConstants.REMOVE_BY.USER_RMV.getRemoveByType(),
						1),
						DBUtil.orCriteria(new Criteria(Column.getColumn(
								"O365Jobs", "O365_ACCOUNT_ID"), null,
								0),
								!delegatedAccountIds.contains(Long.valueOf(-1L)) ? new Criteria(
										Column.getColumn("O365Jobs",
												"O365_ACCOUNT_ID"),
										delegatedAccountIds.toArray(),
										8)
										: null));
			} else {
				// The admin view applies only the REMOVE_BY condition against the admin-removal
				// type.
				criteria = DBUtil.andCriteria(
						criteria,
						new Criteria(Column.getColumn("O365Jobs", "REMOVE_BY"),
								JobConstants.REMOVE_BY.ADMIN_RMV
										.getRemoveByType(), 1));
			}
			selectQueryJobsTable.setCriteria(criteria);
			Iterator<?> rows = CommonUtil.getPersistenceLite()
					.get(selectQueryJobsTable).getRows("O365Jobs");
			while (rows.hasNext()) {
				Job oldJob = getJobFromRow((Row) rows.next(), false);

				if (oldJob == null) {
					continue;
				}
				// Rows passing the query still need module delegation per account. Hidden jobs,
				// jobs without an account and the admin view (authObject null) skip this check.
				if ((oldJob.getAccountId() != null)
						&& ((!oldJob.isHidden)
								&& (authObject != null) && 
					  		(!checkJobModuleDelegated(authObject, oldJob.module,
					  				oldJob.getAccountId())))) {
					 	continue;
				}
				result.put(oldJob.toJson(rb, sdf));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting all jobs from DB.",
					e);
		}
	}

	/**
	 * Return the live job for the passed jobID, or build it from DB.
	 */
	public Job getJob(Long jobId) {
		// Live jobs win over stored rows, so callers see in-memory state that may not yet be
		// written. Otherwise the row is rebuilt with its dependent jobs, or null if absent or on
		// error.
		if (jobs.containsKey(jobId)) {
			return jobs.get(jobId);
		}
		try {
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("O365Jobs"));
			selectQuery.addSelectColumn(Column.getColumn("O365Jobs", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("O365Jobs",
					"JOB_ID"), jobId, 0));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(
					selectQuery);
			if (dataObject.isEmpty()) {
				return null;
			}
			return getJobFromRow(dataObject.getFirstRow("O365Jobs"), true);
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception while creating job from DB for JOB_ID: " + jobId,
					e);
		}
		return null;
	}

	/**
	 * Get all Jobs for the passed JobIds from DB as a List.
	 */
	public List<Job> getJobsAsList(JSONArray jobIdsArray) {
		return getJobsAsList(JSONUtil.toLongList(jobIdsArray));
	}

	/**
	 * Get all Jobs for the passed JobIds from DB as a List.
	 */
	public List<Job> getJobsAsList(List<Long> jobIds) {
		// Always returns a list, empty when nothing matches or the query fails. Rows that fail to
		// rebuild are left out, so the result can be shorter than jobIds.
		List<Job> allJobsList = new ArrayList<>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("O365Jobs",
					"JOB_ID"), jobIds.toArray(), 8);
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("O365Jobs"));
			selectQuery.addSelectColumn(Column.getColumn("O365Jobs", "*"));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistenceLite().get(
					selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator<Row> allJobsRow = dataObject.getRows("O365Jobs");
				while (allJobsRow.hasNext()) {
					Job oldJob = getJobFromRow(allJobsRow.next(), true);
					if (oldJob != null) {
						allJobsList.add(oldJob);
					}
				}
			}
		} catch (Exception e) {
			logger.log(
					Level.INFO,
					"Exception while creating jobs from DB for jobIds: "
							+ jobIds, e);
		}
		return allJobsList;
	}

	/**
	 * Mark all the non completed jobs in DB that are not live as completed.
	 */
	public void updateAllFailedJobsInDB() {
		logger.log(Level.INFO, "Going to update non completed jobs in DB.");
		try {
			Criteria criteria = null;
			// Live job ids go into a criteria together with IS_COMPLETED false, so unfinished rows
			// for jobs no longer in memory are marked completed.
			if (!jobs.isEmpty()) {
				criteria = new Criteria(Column.getColumn("O365Jobs", "JOB_ID"),
						jobs.keySet().toArray(), 9);
			}
			criteria = DBUtil.andCriteria(criteria, new Criteria(
					Column.getColumn("O365Jobs", "IS_COMPLETED"), false,
					0));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(
					"O365Jobs", criteria);
			if (!dataObject.isEmpty()) {
				Iterator<?> rows = dataObject.getRows("O365Jobs");
				while (rows.hasNext()) {
					Row currentRow = (Row) rows.next();
					// Each row is rebuilt to a Job and marked completed with stopState false,
					// keeping its stored endTime. The row is rewritten from it, and all rows go
					// back in one update call.
					Job currentJob = getJobFromRow(currentRow, true);
					if (currentJob == null) {
						continue;
					}
					updateJobCompleteState(currentJob, false);
					dataObject.updateRow(getDBEntryRow(currentRow, currentJob));
				}
				CommonUtil.getPersistenceLite().update(dataObject);
			}
			logger.log(Level.INFO,
					"Updated all non completed jobs in DB successfully.");
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception while updating all non completed jobs in DB.", e);
		}
	}

	/**
	 * Update all the live jobs in the server which were not completed.
	 */
	public void updateAllLiveJobsToDB() {
		logger.log(Level.INFO, "Going to update all live jobs to DB.");
		try {
			// Counterpart of updateAllFailedJobsInDB: works from the in-memory Job objects of
			// unfinished live rows and stamps endTime now via stopState true.
			if (!jobs.isEmpty()) {
				Criteria criteria = DBUtil.andCriteria(new Criteria(Column
						.getColumn("O365Jobs", "JOB_ID"), jobs.keySet()
						.toArray(), 8), new Criteria(
						Column.getColumn("O365Jobs", "IS_COMPLETED"), false,
						0));
				DataObject dataObject = CommonUtil.getPersistenceLite().get(
						"O365Jobs", criteria);
				if (!dataObject.isEmpty()) {
					Iterator<?> rows = dataObject.getRows("O365Jobs");
					while (rows.hasNext()) {
						Row currentRow = (Row) rows.next();
						Job currentJob = jobs.get((Long) currentRow
								.get("JOB_ID"));
						if (currentJob == null) {
							continue;
						}
						updateJobCompleteState(currentJob, true);
						dataObject.updateRow(getDBEntryRow(currentRow,
								currentJob));
					}
					CommonUtil.getPersistenceLite().update(dataObject);
				}
			}
			logger.log(Level.INFO,
					"Updated all live Jobs to DB successfully.");
		} catch (Exception e) {
			logger.log(
					Level.INFO,
					"Exception while updating all live jobs.", e);
		}
	}

	/**
	 * Persist the current state of the passed job.
	 */
	public void updateCurrentJob(Job currentJob) {
		// Only rewrites an existing row; a job with no stored row is silently skipped, and
		// failures are only logged.
		if (currentJob == null) {
			return;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get(
					"O365Jobs",
					new Criteria(Column.getColumn("O365Jobs", "JOB_ID"),
							currentJob.getJobId(), 0));
			if (!dataObject.isEmpty()) {
				dataObject.updateRow(getDBEntryRow(
						dataObject.getFirstRow("O365Jobs"), currentJob));
				CommonUtil.getPersistenceLite().update(dataObject);
			}
		} catch (Exception e) {
			logger.log(
					Level.INFO,
					"Exception while updating current job with ID: "
							+ currentJob.getJobId(), e);
		}
	}

	/**
	 * Prepare the DB Row for the persisting including all the job details.
	 */
	private Row getDBEntryRow(Row jobRow, Job job) throws Exception {
		// A null row starts a new O365Jobs row; otherwise the given row is overwritten in place.
		// The whole job is also serialized into JOBS_DETAILS as JSON text, which getJobFromRow
		// reads back.
		if (jobRow == null) {
			jobRow = new Row("O365Jobs");
		}
		jobRow.set("JOB_MODULE_ID",
				Integer.valueOf(getClassEnumValue(job.getClass().getName())));
		jobRow.set("NAME", job.name);
		// A null or -1 userId is stored as the default admin's id, and a null or -1 accountId is
		// stored as null.
		jobRow.set(
				"USER_ID",
				(job.userId != null) && (job.userId.longValue() != -1L) ? job.userId
						: RoleHandler.getDefaultAdminUserId());
		jobRow.set(
				"O365_ACCOUNT_ID",
				(job.accountId != null) && (job.accountId.longValue() != -1L) ? job.accountId
						: null);
		jobRow.set("IS_COMPLETED", Boolean.valueOf(job.isCompleted));
		jobRow.set("HAS_ERROR", Boolean.valueOf(job.hasError));
		jobRow.set("IS_HIDDEN", Boolean.valueOf(job.isHidden));
		jobRow.set("IS_USER_GENERATED", Boolean.valueOf(job.isUserGenerated));
		jobRow.set("STATUS", Integer.valueOf(job.getStatus()));
		jobRow.set("START_TIME", job.getStartTime());
		jobRow.set("END_TIME", job.getEndTime());
		jobRow.set("SEEN", Integer.valueOf(job.seenBy.getSeenByType()));
		jobRow.set("REMOVE_BY", Integer.valueOf(job.removeBy.getRemoveByType()));
		jobRow.set("JOBS_DETAILS", job.toJson(null, null).toString());
		return jobRow;
	}

	/**
	 * Persist the passed Job to the DB and return the generated jobID
	 */
	private Long createJobEntry(Job job) {
		// JOB_ID is read back from the same row after the add. Null is returned if building or
		// adding the row throws.
		Long jobId = null;
		try {
			DataObject dataObject = new WritableDataObject();
			Row jobRow = getDBEntryRow(null, job);
			dataObject.addRow(jobRow);
			CommonUtil.getPersistenceLite().add(dataObject);
			jobId = (Long) jobRow.get("JOB_ID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while persisting job.", e);
		}
		return jobId;
	}

	/**
	 * Persist and add the passed Job to the JobManager container for the given
	 * userId.
	 */
	public synchronized void addJob(Long userId, Job job) {
		// The row is written before the job enters memory, so its id comes from the DB and the
		// live map and DB share one key.
		Long jobId = createJobEntry(job);
		job.setJobId(jobId);

		jobs.put(jobId, job);
		if (!jobVsUser.containsKey(userId)) {
			List<Long> userJobs = new ArrayList<Long>();
			jobVsUser.put(userId, userJobs);
		}
		((List) jobVsUser.get(userId)).add(0, jobId);

		// Eviction starts only when the live count exceeds live limit plus threshold, e.g. 100 +
		// 50, so at 151 jobs. It then removes completed jobs from the smallest ids up until fewer
		// than 100 remain, here 99, or no keys are left. Unfinished jobs are never evicted, and
		// evicted jobs stay in the DB.
		int liveJobsCount = getPersistingConfig(JobConstants.JOBS_PERSIST_CONF.JOBS_LIVE_COUNT);
		if (jobs.size() > liveJobsCount
				+ getPersistingConfig(JobConstants.JOBS_PERSIST_CONF.JOBS_THRESHOLD_COUNT)) {
			Iterator<Long> iterator = jobs.keySet().iterator();
			while ((iterator.hasNext()) && (jobs.size() >= liveJobsCount)) {
				Long lastId = iterator.next();
				Job removeJob = jobs.get(lastId);
				if (!removeJob.isCompleted) {
					continue;
				}
				if (jobVsUser.containsKey(removeJob.userId)) {
					jobVsUser.get(removeJob.userId).remove(lastId);
				}
				jobs.remove(lastId);
			}
		}
		synchronized (jobNotify) {
			try {
				lastModifiedTime = System.nanoTime();
				jobNotify.notifyAll();
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
	}

	/**
	 * Remove the passed Job from the container and the DB.
	 */
	private void removeJobFromAll(Job job) {
		// Unlike the account and user cleanups, this also deletes the DB row. Errors are logged
		// and any earlier in-memory removal stays.
		try {
			Long jobId = job.getJobId();
			if (jobVsUser.containsKey(job.userId)) {
				((List) jobVsUser.get(job.userId)).remove(jobId);
			}
			jobs.remove(jobId);

			DBUtil.deleteRows(new Criteria(Column.getColumn("O365Jobs",
					"JOB_ID"), jobId, 0));
		} catch (Exception e) {
			logger.log(
					Level.INFO,
					"Exception while Removing Job from All Objects and DB, ID: "
							+ job.getJobId(), e);
		}
	}

	/**
	 * Return all Jobs visible to the default admin or to the given user.
	 */
	public JSONArray getAllJobs(boolean isDefaultAdmin, boolean initJobs,
			Long userId, List<Long> notCompletedJobs) {
		// The admin walks every live job in ascending id order. A technician walks their own list,
		// newest first. Jobs failing isUserAllowedForJob are dropped.
		JSONArray result = new JSONArray();

		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);

		Iterator<Long> iterator = null;

		if (isDefaultAdmin) {
			iterator = jobs.keySet().iterator();
		} else if (jobVsUser.containsKey(userId)) {
			iterator = jobVsUser.get(userId).iterator();
		}

		HDTAuthObject userAuthObject = isDefaultAdmin ? null
				: HDTAuthObject.getHDTAuthObject(userId);
		if (iterator != null) {
			while (iterator.hasNext()) {
				Long jobId = iterator.next();
				// notCompletedJobs holds ids the caller still tracks. Each id found live is struck
				// off, so what remains are jobs that left memory and must be read from the DB.
				if (notCompletedJobs != null) {
					notCompletedJobs.remove(jobId);
				}
				Job job = getJob(jobId);
				if (!isUserAllowedForJob(isDefaultAdmin, job, userAuthObject)) {
					continue;
				}
				result.put(job.toJson(rb, sdf));
			}
		}
		// With initJobs, stored rows are appended through processAllOldJobs, and any ids left in
		// notCompletedJobs are not used.
		if (initJobs) {
			processAllOldJobs(isDefaultAdmin ? null : userId, result, rb, sdf);
		} else {
			if ((notCompletedJobs != null) && (!notCompletedJobs.isEmpty())) {
				List<Job> completedJobs = getJobsAsList(notCompletedJobs);
				for (Job job : completedJobs) {
					if (!isUserAllowedForJob(isDefaultAdmin, job,
							userAuthObject)) {
						continue;
					}
					result.put(job.toJson(rb, sdf));
				}
			}
		}
		return result;
	}

	/**
	 * Return true after checking all the mandatory conditions to get the Job
	 * details for the given Technician UI.
	 */
	private static boolean isUserAllowedForJob(boolean isDefaultAdmin,
			Long userId, Job job) {
		return isUserAllowedForJob(isDefaultAdmin, job,
				isDefaultAdmin ? null : HDTAuthObject
						.getHDTAuthObject(userId));
	}

	/**
	 * A null job, or one already removed by the viewer's side, is hidden. A job tied to an account
	 * is shown to a technician only if the account is delegated and the job is hidden or its
	 * module is delegated for that account. The admin and account-less jobs pass.
	 */
	private static boolean isUserAllowedForJob(boolean isDefaultAdmin,
			Job job, HDTAuthObject userAuthObject) {
		HashSet<Long> delegatedAccountIds = userAuthObject == null ? null
				: userAuthObject.delegatedAccounts;
		if ((job == null)
				|| (job.removeBy == (isDefaultAdmin ? JobConstants.REMOVE_BY.ADMIN_RMV
						: JobConstants.REMOVE_BY.USER_RMV))) {
			return false;
		}
		if ((job.getAccountId() != null) && (userAuthObject != null)) {
			return ((delegatedAccountIds.contains(Long.valueOf(-1L))) || (delegatedAccountIds
					.contains(job.getAccountId())))
					&& ((job.isHidden) || (checkJobModuleDelegated(
							userAuthObject, job.module, job.getAccountId())));
		}
		return true;
	}

	/**
	 * GENERAL and TROUBLESHOOTING map to the ADMIN tab and DASHBOARD to MANAGEMENT_DASHBOARD. If
	 * that tab is delegated, its account set decides. Otherwise the per-account menus are checked,
	 * with EXPORT and SCHEDULE renamed to their report menu names. A menu map keyed -1 allows
	 * every module.
	 */
	private static boolean checkJobModuleDelegated(HDTAuthObject authObject,
			String jobModule, Long accountId) {
		HashMap<String, HashSet<Long>> delegatedAccountVsTabs = authObject.accountVsTabs;
		if ((jobModule.equals("GENERAL"))
				|| (jobModule.equals("TROUBLESHOOTING"))) {
			jobModule = "ADMIN";
		} else if (jobModule.equals("DASHBOARD")) {
			jobModule = "MANAGEMENT_DASHBOARD";
		}
		if (delegatedAccountVsTabs.containsKey(jobModule)) {
			return (delegatedAccountVsTabs.get(jobModule).contains(
					Long.valueOf(-1L)))
					|| (delegatedAccountVsTabs.get(jobModule).contains(
							accountId));
		}
		HashMap<Long, HashSet<String>> accountVsMenus = authObject.accountVsMenus;
		if (jobModule.equals("EXPORT")) {
			jobModule = "EXPORT_REPORTS";
		} else if (jobModule.equals("SCHEDULE")) {
			jobModule = "SCHEDULE_REPORTS";
		}
		return (accountVsMenus.containsKey(Long.valueOf(-1L)))
				|| ((accountVsMenus.containsKey(accountId)) && (accountVsMenus
						.get(accountId).contains(jobModule)));
	}

	/**
	 * Get Job Failure details for the UI.
	 */
	public JSONObject getJobFailureDetails(Long userId, Long jobId) {
		JSONObject details = new JSONObject();
		try {
			Job job = getJob(jobId);
			// Admin status is derived by comparing userId with the default admin id rather than
			// taken from the caller.
			boolean isDefaultAdmin = (userId != null)
					&& userId.equals(RoleHandler.getDefaultAdminUserId());
			if (!isUserAllowedForJob(isDefaultAdmin, userId, job)) {
				return details;
			}
			
			details = job.toJson(
					HDTAuthHandler.getDefaultADSResourceBundle(userId),
					TimeZoneHandler.getSimpleDateFormat(userId));
			
			// The failure entry's DETAILS replaces anything toJson put under that key.
			details.put("DETAILS", job.getFailureDetails().get("DETAILS"));
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return details;
	}

	/**
	 * Drops live jobs for the account from memory and from their owners' lists; their DB rows are
	 * left as they are.
	 */
	public void removeJobAccount(Long accountID) {
		try {
			Iterator<Long> iterator = jobs.navigableKeySet().iterator();
			while (iterator.hasNext()) {
				Long jobId = iterator.next();
				Job job = jobs.get(jobId);
				if ((job == null) || (job.accountId == null)
						|| (!job.accountId.equals(accountID))) {
					continue;
				}
				if (jobVsUser.containsKey(job.userId)) {
					((List) jobVsUser.get(job.userId)).remove(jobId);
				}
				jobs.remove(jobId);
			}
			updateLastModifiedTime();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Remove All the user Jobs when the user is deleted
	 */
	public void removeUserJobs(Long userId) {
		try {
			Iterator<Long> iterator = jobs.navigableKeySet().iterator();
			while (iterator.hasNext()) {
				Long jobId = iterator.next();
				Job job = jobs.get(jobId);
				if ((job == null) || (job.userId == null)
						|| (!job.userId.equals(userId))) {
					continue;
				}
				jobs.remove(jobId);
			}
			jobVsUser.remove(userId);
			updateLastModifiedTime();
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception while removing user jobs after the technician was deleted.",
					e);
		}
	}

	/**
	 * Mark the passed Job as seen by UI
	 */
	public void markAsSeen(Long jobId, Long userId, boolean isDefaultAdmin) {
		Job job = getJob(jobId);
		if ((job != null) && (job.isCompleted)
				&& (isUserAllowedForJob(isDefaultAdmin, userId, job))) {
			// Seen state merges both sides. The owner who is admin sets ALL. A non-admin owner
			// sets USER, or ALL if the admin had already seen it. A non-owner sets ADMIN, or ALL
			// after the owner.
			if ((job.userId.equals(userId)) && (isDefaultAdmin)) {
				job.setSeenBy(JobConstants.SEEN_BY.ALL);
			} else if (job.userId.equals(userId)) {
				job.setSeenBy(job.seenBy == JobConstants.SEEN_BY.ADMIN ? JobConstants.SEEN_BY.ALL
						: JobConstants.SEEN_BY.USER);
			} else {
				job.setSeenBy(job.seenBy == JobConstants.SEEN_BY.USER ? JobConstants.SEEN_BY.ALL
						: JobConstants.SEEN_BY.ADMIN);
			}
		}
	}

	/**
	 * Remove the job from given Technician UI
	 */
	public void removeJob(Long jobId, Long userId, boolean isDefaultAdmin) {
		Job job = getJob(jobId);
		// Only completed jobs can be removed. The job leaves memory and DB once both sides have
		// removed it. An admin removing their own job deletes it at once. Otherwise the job only
		// gets this side's removal mark, which isUserAllowedForJob then filters for that side.
		if ((job != null) && (job.isCompleted)) {
			if (isUserAllowedForJob(isDefaultAdmin, userId, job)) {
				if (job.userId.equals(userId)) {
					if ((job.removeBy == JobConstants.REMOVE_BY.ADMIN_RMV)
							|| (isDefaultAdmin)) {
						removeJobFromAll(job);
					} else {
						if (jobVsUser.containsKey(job.userId)) {
							((List) jobVsUser.get(job.userId)).remove(jobId);
						}
						job.setRemoveBy(JobConstants.REMOVE_BY.USER_RMV);
					}
				} else {
					if (job.removeBy == JobConstants.REMOVE_BY.USER_RMV) {
						removeJobFromAll(job);
					} else {
						job.setRemoveBy(JobConstants.REMOVE_BY.ADMIN_RMV);
					}
				}
			}
		}
	}
}
