/*
 * Splits a risk-assessment scan for one schedule into parallel one-time jobs, and runs one job's
 * share of rule evaluations. dispatchScan reads the profile, its sources and its policies in one
 * joined query. It builds a map from "ruleClass#hostId" to arrays of {profileId, policyId,
 * ruleId}, cuts the keys into contiguous slices, caches each slice under "RA#" plus its schedule
 * name and queues one job per slice. runWorker reads the inputs built for such a job, loads its
 * slice from cache, runs each evaluator and bumps a shared executed counter. The run whose
 * increment reaches the cached total writes the final LAST_SCAN_STATUS (1 without errors, 3 with)
 * and clears the shared keys.
 */
package com.calvodex.ads.fw.common.risk.riskassessment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and cannot be instantiated, so all state between dispatch and workers
 * lives in CacheHandler and the RAProfile table.
 */
public final class RiskAssessmentCommonUtil {

	private static final Logger LOGGER = Logger.getLogger(RiskAssessmentCommonUtil.class.getName());
	/**
	 * Used when MAX_JOB_COUNT is null, zero or negative, so such a profile is scanned by a single
	 * worker.
	 */
	private static final int DEFAULT_MAX_JOBS = 1;

	private RiskAssessmentCommonUtil() {
	}

	/**
	 * Returns without queuing or touching the status when there is nothing to run (no rows, or an
	 * empty class map) or when the profile is disabled.
	 */
	public static void dispatchScan(long scheduleId) throws Exception {
		Object[] scanData = loadProfileScanData(scheduleId);
		if (scanData == null) {
			LOGGER.log(Level.WARNING, "No scan data found for scheduleId: {0}", scheduleId);
			return;
		}
		// Positions follow the array built in loadProfileScanData: map, profile id, job cap,
		// enabled flag.
		JSONObject classMap = (JSONObject) scanData[0];
		Long profileId = (Long) scanData[1];
		int maxJobs = (Integer) scanData[2];
		boolean isEnabled = (Boolean) scanData[3];
		if (!isEnabled) {
			LOGGER.log(Level.INFO, "Skipping scan: profile {0} disabled (scheduleId: {1})", new Object[] { profileId, scheduleId });
			return;
		}
		configureOneTimeJobs(classMap, profileId, scheduleId, maxJobs);
	}

	public static void runWorker(Map<String, String> inputs) throws Exception {
		String scheduleName = inputs.get("SCHEDULE_NAME");
		String profileId = inputs.get("profileId");
		String startIndex = inputs.get("startIndex");
		String endIndex = inputs.get("endIndex");
		// This is parsed before the try, so a missing or non-numeric value throws without updating
		// status or clearing any cache key.
		long scanStartTime = Long.parseLong(inputs.get("scanStartTime"));
		String uuidInput = inputs.get("uuid");
		// buildJobInputs never sets "uuid", so workers of one dispatch normally share the scan
		// start time as sid, e.g. "12345".
		String executionSid = uuidInput != null ? uuidInput : String.valueOf(scanStartTime);
		RiskAssessmentAdapter adapter = RiskAssessmentAdapter.getInstance();
		LOGGER.log(Level.INFO, "Worker started - profile: {0}, range: [{1}, {2})", new Object[] { profileId, startIndex, endIndex });
		try {
			JSONObject workerMap = loadWorkerMapFromCache(scheduleName);
			if (workerMap == null) {
				// Unlike the catch below, this path leaves the shared total and executed counters
				// in place.
				LOGGER.log(Level.SEVERE, "Worker map cache missing for schedule: {0}", scheduleName);
				updateProfileScanStatus(Long.parseLong(profileId), 3);
				return;
			}
			boolean hasErrors = runRules(workerMap, profileId, executionSid, scanStartTime, adapter);
			// Reached only when runRules returns normally; an exception skips this call and goes
			// to the catch.
			adapter.closeProducer();
			LOGGER.log(Level.INFO, "Worker completed - profile: {0}, range: [{1}, {2}), errors: {3}", new Object[] { profileId, startIndex, endIndex, hasErrors });
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Worker error - profile: " + profileId + " range: [" + startIndex + ", " + endIndex + ")", e);
			// Removing the total makes later workers read total 0, so their completion check never
			// passes and the status 3 written here is not overwritten.
			updateProfileScanStatus(Long.parseLong(profileId), 3);
			CacheHandler.removeCache("RA#TOTALRULES" + profileId);
			CacheHandler.removeCache("RA#EXECUTED#" + profileId);
			throw e;
		} finally {
			// The worker's own slice is dropped on every outcome, including the missing-map
			// return.
			CacheHandler.removeCache("RA#" + scheduleName);
		}
	}

	/**
	 * Returns {classMap, profileId, maxJobs, enabled}, or null when the query yields nothing.
	 * Because all joins are inner, a profile with no sources or no policies produces no rows. Only
	 * the first RAProfile row is read.
	 */
	private static Object[] loadProfileScanData(long scheduleId) throws Exception {
		DataObject scanDO = DBHandler.getPersistenceObject().get(buildScanQuery(scheduleId));
		if (scanDO == null || scanDO.isEmpty()) {
			return null;
		}
		Iterator<Row> profileIt = scanDO.getRows("RAProfile");
		if (!profileIt.hasNext()) {
			return null;
		}
		Row profileRow = profileIt.next();
		Long profileId = (Long) profileRow.get("UID");
		Integer maxJobCount = (Integer) profileRow.get("MAX_JOB_COUNT");
		int maxJobs = (maxJobCount != null && maxJobCount > 0) ? maxJobCount : DEFAULT_MAX_JOBS;
		// A null IS_ENABLED counts as disabled.
		boolean isEnabled = Boolean.TRUE.equals(profileRow.get("IS_ENABLED"));
		if (!isEnabled) {
			// A non-null result with an empty map lets dispatchScan tell "disabled" apart from
			// "nothing to scan".
			return new Object[] { new JSONObject(), profileId, maxJobs, false };
		}
		Set<Long> hostIds = new HashSet<>();
		Iterator<Row> hostIt = scanDO.getRows("RAProfileVsSources");
		while (hostIt.hasNext()) {
			hostIds.add((Long) hostIt.next().get("SOURCE_ID"));
		}
		JSONObject classMap = new JSONObject();
		// A policy UID already handled is skipped, so its rules are not appended twice to the same
		// keys.
		Set<Long> seenPolicies = new HashSet<>();
		Iterator<Row> policyIt = scanDO.getRows("RAPolicy");
		while (policyIt.hasNext()) {
			Row policyRow = policyIt.next();
			Long policyId = (Long) policyRow.get("UID");
			if (!seenPolicies.add(policyId)) {
				continue;
			}
			String policyName = (String) policyRow.get("POLICY_NAME");
			List<RuleDefinition> rules = RuleRegistry.getInstance().getRulesForPolicy(policyName);
			for (RuleDefinition rule : rules) {
				// Entries with class name MANUAL_CHECK are never put in the map and so never
				// dispatched.
				if ("MANUAL_CHECK".equals(rule.getClassName())) {
					continue;
				}
				for (Long hostId : hostIds) {
					// Example: class a.b.C used by two rules and hosts 7 and 9 gives keys
					// "a.b.C#7" and "a.b.C#9", each holding two entries; evaluateClassGroup splits
					// the key at its last '#'.
					String key = rule.getClassName() + "#" + hostId;
					if (!classMap.has(key)) {
						classMap.put(key, new JSONArray());
					}
					classMap.getJSONArray(key).put(
						new JSONObject()
							.put("profileId", profileId)
							.put("policyId", policyId)
							.put("ruleId", rule.getRuleId())
					);
				}
			}
		}
		// Null also when every rule was MANUAL_CHECK, so dispatchScan logs "no scan data".
		return classMap.isEmpty() ? null : new Object[] { classMap, profileId, maxJobs, true };
	}

	private static SelectQuery buildScanQuery(long scheduleId) {
		SelectQuery query = new SelectQueryImpl(new Table("RAProfile"));
		query.addSelectColumn(Column.getColumn("RAProfile", "UID"));
		query.addSelectColumn(Column.getColumn("RAProfile", "MAX_JOB_COUNT"));
		query.addSelectColumn(Column.getColumn("RAProfile", "IS_ENABLED"));
		query.addSelectColumn(Column.getColumn("RAProfileVsSources", "RAProfile_ID"));
		query.addSelectColumn(Column.getColumn("RAProfileVsSources", "SOURCE_ID"));
		query.addSelectColumn(Column.getColumn("RAProfileVsPolicy", "RAProfile_ID"));
		query.addSelectColumn(Column.getColumn("RAProfileVsPolicy", "RAPolicy_ID"));
		query.addSelectColumn(Column.getColumn("RAPolicy", "UID"));
		query.addSelectColumn(Column.getColumn("RAPolicy", "POLICY_NAME"));
		query.addJoin(new Join("RAProfile", "RAProfileVsSources",
			new Criteria(Column.getColumn("RAProfile", "UID"), Column.getColumn("RAProfileVsSources", "RAProfile_ID"), Criteria.EQUAL),
			Join.INNER_JOIN));
		query.addJoin(new Join("RAProfile", "RAProfileVsPolicy",
			new Criteria(Column.getColumn("RAProfile", "UID"), Column.getColumn("RAProfileVsPolicy", "RAProfile_ID"), Criteria.EQUAL),
			Join.INNER_JOIN));
		query.addJoin(new Join("RAProfileVsPolicy", "RAPolicy",
			new Criteria(Column.getColumn("RAProfileVsPolicy", "RAPolicy_ID"), Column.getColumn("RAPolicy", "UID"), Criteria.EQUAL),
			Join.INNER_JOIN));
		// Selects the profile or profiles bound to this schedule id.
		query.setCriteria(new Criteria(new Column("RAProfile", "SCHEDULE_ID"), scheduleId, Criteria.EQUAL));
		return query;
	}

	/**
	 * Spreads keys as evenly as possible: total 10, maxJobs 4 gives base 2, remainder 2 and slices
	 * [0,3), [3,6), [6,8), [8,10). total is at least 1 here because loadProfileScanData returns
	 * null on an empty map, so workers is never zero.
	 */
	private static void configureOneTimeJobs(JSONObject classMap, Long profileId, long scheduleId, int maxJobs) throws Exception {
		// The slices are cut from this one list, so each key goes to exactly one worker. start and
		// end travel to workers only as inputs that runWorker logs.
		List<String> classNames = new ArrayList<>(classMap.keySet());
		int total = classNames.size();
		int workers = Math.min(maxJobs, total);
		int baseSize = total / workers;
		int remainder = total % workers;
		long scanStartTime = System.currentTimeMillis();
		String threadPool = RiskAssessmentAdapter.getInstance().getThreadPool();
		List<JSONObject> jobSpecs = new ArrayList<>(workers);
		List<HashMap<String, String>> jobInputs = new ArrayList<>(workers);
		int start = 0;
		for (int i = 0; i < workers; i++) {
			int end = start + baseSize + (i < remainder ? 1 : 0);
			// Index and start time make each worker's name, and so its cache key, distinct within
			// and across dispatches.
			String scheduleName = "RiskAssessment-" + profileId + "-" + scanStartTime + "-" + i;
			JSONObject workerMap = new JSONObject();
			for (String className : classNames.subList(start, end)) {
				workerMap.put(className, classMap.getJSONArray(className));
			}
			// The slice is cached before any job is queued, so a worker that starts at once still
			// finds it.
			CacheHandler.put("RA#" + scheduleName, workerMap.toString());
			jobSpecs.add(buildJobSpec(scheduleName, threadPool));
			jobInputs.add(buildJobInputs(scheduleName, scheduleId, profileId, start, end, scanStartTime));
			start = end;
		}
		// Clears a previous scan's error flag. The total counts keys, the unit by which runRules
		// increments the executed counter.
		CacheHandler.removeCache("RA#ERRORS#" + profileId);
		CacheHandler.put("RA#TOTALRULES" + profileId, String.valueOf(total));
		// The profile is marked as scanning (status 2) before jobs are queued, so a worker's final
		// status is written after it; a failure here is logged but does not stop the dispatch.
		markProfileScanning(profileId);
		try {
			ObjectFactory.getInstance().getScheduler().bulkAddOneTimeJobs(jobSpecs, jobInputs, threadPool);
		} catch (Exception e) {
			// If queuing fails the status becomes 3; slices and the total stay cached.
			updateProfileScanStatus(profileId, 3);
			throw e;
		}
		LOGGER.log(Level.INFO, "Dispatched {0} workers for profile {1}, total classes: {2}", new Object[] { workers, profileId, total });
	}

	/**
	 * The executor class is resolved from the RISK_ASSESSMENT_EXECUTOR_CLASS key, and
	 * FAIL_MAX_COUNT is fixed at 3 for each worker job.
	 */
	private static JSONObject buildJobSpec(String scheduleName, String threadPool) {
		return new JSONObject()
			.put("SCHEDULE_NAME", scheduleName)
			.put("SCHEDULE_CLASS", ObjectFactory.getImplClass("RISK_ASSESSMENT_EXECUTOR_CLASS"))
			.put("FAIL_MAX_COUNT", 3L)
			.put("THREAD_POOL", threadPool)
			.put("SCHEDULE_TIME", System.currentTimeMillis());
	}

	/**
	 * These keys are the ones runWorker reads; scanStartTime is shared by all workers of one
	 * dispatch.
	 */
	private static HashMap<String, String> buildJobInputs(String scheduleName, long scheduleId, Long profileId, int start, int end, long scanStartTime) {
		HashMap<String, String> inputs = new HashMap<>();
		inputs.put("SCHEDULE_NAME", scheduleName);
		inputs.put("scheduleId", String.valueOf(scheduleId));
		inputs.put("profileId", String.valueOf(profileId));
		inputs.put("startIndex", String.valueOf(start));
		inputs.put("endIndex", String.valueOf(end));
		inputs.put("scanStartTime", String.valueOf(scanStartTime));
		return inputs;
	}

	/**
	 * Errors are logged and swallowed so dispatch continues even if the status stays unchanged.
	 */
	private static void markProfileScanning(Long profileId) {
		try {
			UpdateQuery update = new UpdateQueryImpl("RAProfile");
			update.setCriteria(new Criteria(Column.getColumn("RAProfile", "UID"), profileId, Criteria.EQUAL));
			update.setUpdateColumn("LAST_SCAN_STATUS", 2);
			DBHandler.getPersistenceObject().update(update);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to mark profile SCANNING: " + profileId, e);
		}
	}

	private static JSONObject loadWorkerMapFromCache(String scheduleName) {
		Object cached = CacheHandler.get("RA#" + scheduleName);
		// The slice is stored as JSON text and parsed back here.
		return cached != null ? new JSONObject(cached.toString()) : null;
	}

	/**
	 * Returns true if any key in this slice failed. The executed counter is bumped after every
	 * key, failed or not. Example: with total 10 split 3, 3, 2, 2, whichever worker's increment
	 * returns 10 finalizes the scan. A missing total reads as 0, so no worker finalizes.
	 */
	private static boolean runRules(JSONObject workerMap, String profileId, String executionSid, long scanStartTime, RiskAssessmentAdapter adapter) {
		boolean hasErrors = false;
		String totalKey = "RA#TOTALRULES" + profileId;
		String executedKey = "RA#EXECUTED#" + profileId;
		String errorsKey = "RA#ERRORS#" + profileId;
		for (String key : workerMap.keySet()) {
			JSONArray entries = workerMap.getJSONArray(key);
			if (!evaluateClassGroup(Long.parseLong(profileId), key, entries, executionSid, scanStartTime, adapter)) {
				hasErrors = true;
				// Shares the failure with whichever worker finalizes, which may not be this one.
				CacheHandler.put(errorsKey, "true");
			}
			long executed = CacheHandler.incr(executedKey);
			Object totalObj = CacheHandler.get(totalKey);
			long total = totalObj != null ? Long.parseLong(totalObj.toString()) : 0;
			// ">=" still finalizes if the counter has run past the total.
			if (executed >= total && total > 0) {
				try {
					// Failures seen by any worker of this profile are recorded in the shared
					// errors key and affect the final status written.
					updateProfileScanTimes(Long.parseLong(profileId), hasErrors || CacheHandler.get(errorsKey) != null ? 3 : 1, scanStartTime);
					if (adapter.isRiskScoreNeeded()) {
						scheduleRiskScoreJob(Long.parseLong(profileId), scanStartTime);
					}
				} finally {
					// The shared keys are removed even if the status write or risk-score
					// scheduling throws, so a later scan starts from clean counters.
					CacheHandler.removeCache(totalKey);
					CacheHandler.removeCache(executedKey);
					CacheHandler.removeCache(errorsKey);
				}
			}
		}
		return hasErrors;
	}

	/**
	 * Returns true on success or when host credentials are missing, and false when the class
	 * cannot be loaded or evaluation throws.
	 */
	private static boolean evaluateClassGroup(Long profileId, String key, JSONArray entries, String executionSid, long scanStartTime, RiskAssessmentAdapter adapter) {
		int sep = key.lastIndexOf('#');
		String className = key.substring(0, sep);
		Long hostId = Long.parseLong(key.substring(sep + 1));
		// Used only in log messages, e.g. "C" for "a.b.C".
		String shortName = className.substring(className.lastIndexOf('.') + 1);
		long startTime = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "Rule started: {0} host={1} rules={2}", new Object[] { shortName, hostId, entries.length() });
		try {
			WhitelistedReflectionHandler handler = new WhitelistedReflectionHandler();
			// The loaded instance is cast to BaseRARuleEvaluator and configured with host and
			// profile data before evaluate receives the entry array.
			handler.forName(className, BaseRARuleEvaluator.class.getName(), BaseRARuleEvaluator.class.getName());
			BaseRARuleEvaluator rule = (BaseRARuleEvaluator) handler.newInstance();
			rule.setHostId(hostId);
			rule.init(profileId, executionSid, scanStartTime, adapter);
			rule.evaluate(entries);
			LOGGER.log(Level.INFO, "Rule completed: {0} host={1} time={2}ms", new Object[] { shortName, hostId, (System.currentTimeMillis() - startTime) });
			return true;
		} catch (ClassNotFoundException | IllegalAccessException e) {
			LOGGER.log(Level.SEVERE, "Rule class not found or not allowed: " + className, e);
			return false;
		} catch (NoSuchElementException e) {
			// Missing credentials are logged and counted as success, so they do not push the
			// profile to status 3.
			LOGGER.log(Level.INFO, "Skipping rule - host credentials missing: {0} host={1} profile={2} ({3})", new Object[] { shortName, hostId, profileId, e.getMessage() });
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error evaluating class: " + className + " host: " + hostId + " profile: " + profileId + " time: " + (System.currentTimeMillis() - startTime) + "ms", e);
			return false;
		}
	}

	/**
	 * Writes time and status in one update; a failure is only logged, so the finalizing worker
	 * continues and its cleanup still runs.
	 */
	private static void updateProfileScanTimes(Long profileId, int scanStatus, long scanStartTime) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RAProfile");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RAProfile", "UID"), profileId, Criteria.EQUAL));
			updateQuery.setUpdateColumn("LAST_SCAN_TIME", scanStartTime);
			updateQuery.setUpdateColumn("LAST_SCAN_STATUS", scanStatus);
			DBHandler.getPersistenceObject().update(updateQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to update scan times for profile: " + profileId, e);
		}
	}

	/**
	 * Changes only the status and leaves LAST_SCAN_TIME as it was; errors are logged and
	 * swallowed.
	 */
	private static void updateProfileScanStatus(Long profileId, int scanStatus) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RAProfile");
			updateQuery.setCriteria(new Criteria(Column.getColumn("RAProfile", "UID"), profileId, Criteria.EQUAL));
			updateQuery.setUpdateColumn("LAST_SCAN_STATUS", scanStatus);
			DBHandler.getPersistenceObject().update(updateQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to update scan status for profile: " + profileId, e);
		}
	}

	/**
	 * Queues one job named from profile and scan time, with FAIL_MAX_COUNT 10 and the same thread
	 * pool as the workers. A failure is only logged, since the final status has already been
	 * written.
	 */
	private static void scheduleRiskScoreJob(long profileId, long scanStartTime) {
		try {
			String threadPool = RiskAssessmentAdapter.getInstance().getThreadPool();
			JSONObject spec = new JSONObject()
				.put("SCHEDULE_NAME", "RiskScore-" + profileId + "-" + scanStartTime)
				.put("SCHEDULE_CLASS", ObjectFactory.getImplClass("RISK_SCORE_JOB_CLASS"))
				.put("FAIL_MAX_COUNT", 10L)
				.put("THREAD_POOL", threadPool)
				.put("SCHEDULE_TIME", System.currentTimeMillis());
			HashMap<String, String> inputs = new HashMap<>();
			inputs.put("profileId", String.valueOf(profileId));
			inputs.put("scanTime", String.valueOf(scanStartTime));
			ObjectFactory.getInstance().getScheduler().bulkAddOneTimeJobs(
				Collections.singletonList(spec), Collections.singletonList(inputs), threadPool);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to schedule risk-score job for profile " + profileId, e);
		}
	}
}
