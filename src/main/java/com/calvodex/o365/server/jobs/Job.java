/*
 * Base class for tracked background jobs that register with JobManager on construction and report
 * progress, errors and completion through it. A job can be linked to other jobs on three
 * dependency levels: pre-level jobs must finish before it counts as unpaused, and current- and
 * post-level jobs must finish before its own completion is finalized. Completion runs completeJob,
 * then resumePostLevel, then postCompletion. postCompletion re-schedules itself through
 * JobNotifier callbacks until every dependent job is done, then sets the flags, merges errors,
 * records performance counters, wakes threads waiting on JobManager.jobNotify and fires this job's
 * notifiers. toJson without a resource bundle and fromJson with setDependentJobFromJSON form a raw
 * round trip of the job state.
 */
package com.calvodex.o365.server.jobs;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.ArrayListMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply notifyError, printJobStatus and getFailureDetails; all shared state is held in
 * the fields below.
 */
public abstract class Job {
	protected static Logger logger = Logger.getLogger("O365Logger");
	protected static final Logger PERFLOGGER = Logger.getLogger("PerformanceLogger");

	// Job properties
	
	protected Long userId				= -1L;
	protected Long accountId			= null;
	protected Long startTime			= null;
	protected Long collectionStartTime	= null;
	protected Long collectionEndTime	= null;
	protected Long endTime				= null;
	protected Long estimatedTime		= 0L;
	
	/**
	 * getStatus reads these flags in a fixed order, so hasError wins over isCompleted, which wins
	 * over isWaiting.
	 */
	protected boolean isCompleted 		= false;
	protected boolean isWaiting 		= true;
	protected boolean isRunning 		= false;
	protected boolean isStopped 		= false;
	protected boolean isUserGenerated	= false;
	protected boolean hasError			= false;
	protected boolean isHidden			= false;
	
	protected String module				= null;
	protected String message			= null;
	protected String name				= null;
	protected String linkTo				= null;
	
	/**
	 * setSeenBy compares by getSeenByType, so setting the same value again does not push an update
	 * to JobManager.
	 */
	protected JobConstants.SEEN_BY seenBy = JobConstants.SEEN_BY.NONE;
	protected JobConstants.REMOVE_BY removeBy = JobConstants.REMOVE_BY.NONE;
	
	/**
	 * Accumulated through increaseCount and written as RECORD_COUNT in the performance row.
	 */
	protected Long count				= 0L;
	
	// Default private properties
	private Long			jobId		    	= null;
	/**
	 * Only part of the pause state; isPaused() also reports true while any pre-level job is
	 * unfinished.
	 */
	private boolean 		isPaused 			= false;
	/**
	 * Created on first addJobNotifier and cleared after postCompletion fires them, so each
	 * notifier runs at most once.
	 */
	private ArrayList<JobNotifier> 	jobNotifiers	= null;
	
	/**
	 * Dependency lists filled by setDependentJobs or setDependentJobFromJSON; each stays null when
	 * its level has no jobs.
	 */
	private List<Job> preLevel		= null;
	private List<Job> currentLevel	= null;
	private List<Job> postLevel		= null;
	
	// % of completion (progress) - non-persistable, runtime var specifically used for the progress bar.
	private int percentageCompleted = 0;
	
	/**
	 * Unlike the other constructors, this one sets no start time and registers nothing with
	 * JobManager.
	 */
	public Job() { }
	
	/**
	 * Start time is stamped before registerJob, so JobManager always receives a job with a start
	 * time.
	 */
	public Job(Long jobUserId, String jobName)  {
		this.userId = jobUserId;
		this.name = jobName;
		this.startTime = System.currentTimeMillis();
		
		registerJob();
	}

	public Job(Long jobUserId, Long accountID, String jobName)  {
		this.userId = jobUserId;
		// Both null and -1 become null, so a caller passing -1L gets a job with no account.
		this.accountId = (!(accountID == null || accountID == -1L))? accountID:null;
		this.name = jobName;
		this.startTime = System.currentTimeMillis();
		
		registerJob();
	}
	public List<Job> getPreLevel() {
		return preLevel;
	}

	public List<Job> getCurrentLevel() {
		return currentLevel;
	}

	public List<Job> getPostLevel() {
		return postLevel;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountID) {
		this.accountId = accountID;
	}	
	
	
	public void setCollectionStartTime(Long collectionStartTime) {
		this.collectionStartTime = collectionStartTime;
	}

	/**
	 * Takes no argument and always stamps the current time.
	 */
	public void setCollectionEndTime() {
		this.collectionEndTime = System.currentTimeMillis();
	}
	
	/**
	 * Completion runs even when hasError is false, in which case the message is stored and the job
	 * can still finish as a success.
	 */
	public void completeJobWithError(String message, boolean hasError)  {	
		this.setError(message, hasError);
		completeJob();
	}
	
	public void setSeenBy(JobConstants.SEEN_BY seenByValue) {
		if(this.seenBy.getSeenByType() != seenByValue.getSeenByType()) {		
			this.seenBy = seenByValue;
			JobManager.getInstance().updateCurrentJob(this);
		}
	}

	public void setRemoveBy(JobConstants.REMOVE_BY removeByValue) {
		this.removeBy = removeByValue;
		JobManager.getInstance().updateCurrentJob(this);
	}
	
	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getCollectionStartTime() {
		return collectionStartTime;
	}

	public Long getCollectionEndTime() {
		return collectionEndTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getModule() {
		return module;
	}
	
	/**
	 * If the default-admin lookup throws, the exception is logged and addJob is never reached, so
	 * the job stays unregistered.
	 */
	public void registerJob()  {
		try {
			if(this.userId == null || this.userId == -1L) {
				this.userId = RoleHandler.getDefaultAdminUserId();
			}
			
			JobManager.getInstance().addJob(userId, this);
		}
		catch(DataAccessException dE) {
			logger.log(Level.INFO, "Exception while getting default userId as the userId passed in the job object was null at regesterJob", dE);
		}
	}
		
	public void addJobNotifier(JobNotifier jobNotifier) {
		if(jobNotifiers == null){
			jobNotifiers = new ArrayList<JobNotifier>();
		}
		jobNotifiers.add(jobNotifier);
	}
	
	public void removeJobNotifier() {
		jobNotifiers = null;
	}
		
	
	/**
	 * Entered from completeJob and re-entered from notifiers attached to unfinished dependent
	 * jobs, so the finalizing steps below run only once the last current- and post-level job has
	 * completed.
	 */
	void postCompletion() {
		// While dependent jobs are still pending, wait for the first unfinished one and retry on its completion.
		synchronized(JobManager.jobNotify) {
			if(!isCompleted(currentLevel) || !isCompleted(postLevel)){
				List<Job> jobs = new ArrayList<Job>();	
				if(currentLevel != null) {
					jobs.addAll(currentLevel);
				}
				if(postLevel != null) {
					jobs.addAll(postLevel);
				}
				// Only the first unfinished job gets a notifier; for example, with current level
				// [A done, B pending] and post level [C pending], B gets one, and when B finishes
				// this method runs again and attaches to C.
				for(Job j:jobs){
					if(!j.isCompleted()){
						j.addJobNotifier(new JobNotifier(){
							public void onSuccess() {
								postCompletion();
							}

							public void onFailed() {
								postCompletion();
							}					
						});
						printJobStatus();
						return;
					}
				}
			}
		}
	
		// printJobStatus runs here before the flags below change, so at that point the job still
		// reads as not completed.
		endTime = System.currentTimeMillis();
		printJobStatus();
	
	
		isCompleted = true;
		isWaiting = false;
		isRunning = false;
	
		// Errors gathered from dependent jobs also mark this job as failed, even if its own
		// hasError was false.
		Set<String> errors = readErrors();
		if(errors.size() > 0){
			notifyError(errors);
			hasError = true;
		}
	
		if(!ProductHandler.isIntegratedProduct) {
			persistPerformanceParameters();
		}	

		// notifyAll requires holding the jobNotify monitor; lastModifiedTime is bumped first so
		// woken waiters see the change.
		synchronized(JobManager.jobNotify) {
			try {
				JobManager.lastModifiedTime = System.nanoTime();
				JobManager.jobNotify.notifyAll();
			}
			catch(Exception nE) {
				logger.log(Level.INFO, nE.getMessage(), nE);
			}
		}

		// hasError decides whether every notifier gets onFailed or onSuccess; one try covers the
		// whole loop, so an exception from one notifier is logged and the notifiers after it are
		// skipped.
		if(jobNotifiers != null) {
			try {
				Iterator it = jobNotifiers.iterator();
				if(hasError) {							
					while(it.hasNext()){
						JobNotifier jobNotifier = (JobNotifier) it.next();
						jobNotifier.onFailed();
					}				
				} 
				else {
					while(it.hasNext()){
						JobNotifier jobNotifier = (JobNotifier) it.next();
						jobNotifier.onSuccess();
					}		
				}
			}
			catch(Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
			this.removeJobNotifier();
		}

		// Pushes the final completed state to JobManager after the notifiers have run.
		JobManager.getInstance().updateCurrentJob(this);
	}
	
	/**
	 * Post-level jobs are resumed first, receiving this job's error if there is one, and only then
	 * does postCompletion wait for them.
	 */
	public void completeJob(){
		this.setCollectionEndTime();
		resumePostLevel();
		postCompletion();
	}
	
	public void setError(String message, boolean hasError) {
		this.hasError = hasError;
		this.message = message;
	}
	
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	public Long getUserId() {
		return userId;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * Waiting is always set to the opposite of running, and the collection start time is restamped
	 * on every call, including calls with false.
	 */
	public void setRunning(boolean running) {
		this.isWaiting = !running;
		this.isRunning = running;			
		this.setCollectionStartTime(System.currentTimeMillis());		
		JobManager.refreshJobs();
		JobManager.getInstance().updateCurrentJob(this);
	}
	
	public boolean isWaiting() {
		return isWaiting;
	}
	
	public void setWaiting(boolean waiting) {
		this.isWaiting = waiting;
	}
	
	public boolean isCompleted() {
		return isCompleted;
	}
	
	/**
	 * A null or empty list counts as completed.
	 */
	public boolean isCompleted(List<Job> jobs) {
		if(jobs != null){
			for(Job job:jobs){
				if(!job.isCompleted()) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * The base implementation always returns 0; the progress bar uses percentageCompleted instead.
	 */
	public float getProgressPercent(){
		return 0F;
	}
	
	public void increaseCount() {
		this.count++;
	}
	
	public Long getCount() {
		return count;
	}
	
	public void increaseCount(Long value) {
		this.count = this.count + value;
	}
	
	public boolean isHasError() {
		return hasError;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Returns -1 for an error, 1 for completed, 2 for waiting and 0 otherwise; a completed job
	 * with an error gives -1.
	 */
	public int getStatus() {
		return this.hasError?-1:this.isCompleted?1:this.isWaiting?2:0;
	}
	
	public boolean isStopped()
	{
		return isStopped;
	}
	
	/**
	 * Stops every job on all three levels recursively, then publishes this job's state.
	 */
	public void stopJob(){
		isStopped = true;

		stopJob(preLevel);
		stopJob(currentLevel);
		stopJob(postLevel);
	
		JobManager.getInstance().updateCurrentJob(this);
	}

	private void stopJob(List<Job> jobs) {
		if(jobs != null){
			for(Job job : jobs) {
				job.stopJob();
			}
		}
	}

	/**
	 * Only the first call publishes an update; later calls do nothing.
	 */
	public void hideJob(){
		if(!isHidden){
			isHidden = true;
			JobManager.getInstance().updateCurrentJob(this);
		}
	}
	
	public boolean isPaused() {
		if(preLevel != null){
			for(Job parentJob : preLevel){
				if (!parentJob.isCompleted()){
					return true;
				}
			}
		}

		return isPaused;
	}
	
	/**
	 * Returns null rather than an empty set when no job in the list has hasError set; readErrors
	 * relies on that null to choose which levels to read.
	 */
	private Set<String> readError(List<Job> jobs) {
		Set<String> error = null;
		if(jobs != null){
			for (Job j : jobs){
				if (j.hasError){
					if(error == null){
						error = new HashSet<String>();
					}
					error.addAll(j.readErrors());
				}
			}
		}
		return error;
	}
	
	/**
	 * Copies this job's message into each job only when this job itself has an error.
	 */
	private void fillError(List<Job> jobs){
		if (jobs!=null && this.hasError){
			for (Job job : jobs){
				job.setError(message, true);
			}
		}
	}
	
	/**
	 * When no pre-level job is pending, one pre-level error is adopted as this job's message, and
	 * because the set is a HashSet which one is not fixed. The current-level jobs are then
	 * resumed.
	 */
	public boolean canResume() {		
		if(!isPaused()){
			Set<String> error = readError(preLevel);
			if(error != null && !error.isEmpty()) {
				this.setError(error.iterator().next(), true);
			}
			this.resume(currentLevel);
			
			return true;
		}
		return false;
	}

	public void pause() {
		isPaused = true;		
	}
	
	/**
	 * Resuming the pre-level also passes this job's error down to those jobs through fillError.
	 */
	public void resume() {
		isPaused = false;
		this.resume(preLevel);
	}
	
	
	/**
	 * With a bundle the output is localized for display; with a null bundle it holds the raw
	 * values that fromJson and setDependentJobFromJSON read back. Any exception is logged and the
	 * object filled so far is returned.
	 */
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
		JSONObject job = new JSONObject();
		try {
			job.put("JOB_ID", getJobId());
			job.put("USER_ID", userId);
			job.put("O365_ACCOUNT_ID", accountId);
			job.put("MODULE", module != null ? module : JobManager.getInstance().getModuleForClassName(this.getClass().getName()));
			job.put("COUNT", count);
			job.put("LINK_TO", linkTo);
			// Written as the inverse of isCompleted, so a waiting job is also reported as running;
			// fromJson reverses this.
			job.put("IS_RUNNING", !isCompleted);
			job.put("IS_WAITING", isWaiting);
			job.put("IS_HIDDEN", isHidden);
			job.put("HAS_ERROR", hasError);
			job.put("IS_USER_GENERATED", isUserGenerated);
			job.put("STATUS", this.getStatus());
			
			// Included only when strictly between 0 and 100, so 0 and 100 are left out.
			int percent = this.getPercentageCompleted();
			if(percent > 0 && percent < 100) {
				job.put("RUNNING_PERCENTAGE", percent);
			}
			
			if(rb != null) {
				String jobName = (name != null) ? rb.getString(name) : "-";
				job.put("NAME", jobName);	
				job.put("ERROR_MESSAGE", (hasError && message != null) ? rb.getString(message) : null);			
				job.put("TITLE", rb.handleGetObject((hasError) ? "o365.jobs.btm_common_fail" : "o365.jobs.btm_common_success", new String[] {jobName}));
				
				String startedTime = sdf.format(new Date(startTime));
				String endedTime = (endTime != null) ? sdf.format(new Date(endTime)) : "-";
				
				job.put("START_TIME", startedTime);
				job.put("END_TIME", endedTime);
				// A job that completed without error shows its end time; any other job shows its
				// start time.
				job.put("MESSAGE", (isCompleted && !hasError) ? endedTime : startedTime);	
				job.put("BTM_MESSAGE",  (isCompleted && !hasError) ? (endTime != null) ? rb.handleGetObject("o365.jobs.btm_end_msg", new String[] {endedTime}) : "-" : rb.handleGetObject("o365.jobs.btm_start_msg", new String[] {startedTime}));
				
				boolean jobsSeen = false;

				// Seen is true when seenBy is ALL or matches the viewer's role; a
				// NullPointerException here, for example with no auth object, counts as not seen.
				try {
					jobsSeen = (seenBy == JobConstants.SEEN_BY.ALL || seenBy == (HDTAuthHandler.getAuthObject().isDefaultAdmin ? JobConstants.SEEN_BY.ADMIN : JobConstants.SEEN_BY.USER));
				} catch(NullPointerException nE) {				
					jobsSeen = false;
				}
				
				job.put("SEEN", jobsSeen);				
			} 
			else {
				job.put("NAME", name);
				job.put("ERROR_MESSAGE", message);			
				job.put("START_TIME", startTime);
				job.put("COLLECTION_TIME", collectionStartTime);
				job.put("COLLECTION_END_TIME", collectionEndTime);
				job.put("END_TIME", endTime);
				job.put("SEEN", seenBy.getSeenByType());
				job.put("REMOVE_BY", removeBy.getRemoveByType());
				// Keys "-1", "0" and "1" map to the pre, current and post levels, matching
				// setDependentJobFromJSON.
				job.put("DEPENDENT_JOBS", new JSONObject().put("-1", getJobIdsFromJobList(this.preLevel)).put("0", getJobIdsFromJobList(this.currentLevel)).put("1", getJobIdsFromJobList(this.postLevel)));
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		return job;
	} 
	
	/**
	 * A null list gives an empty array.
	 */
	public JSONArray getJobIdsFromJobList(List<Job> jobs) {
		JSONArray jobIds = new JSONArray();
		if(jobs != null) {
			for(Job currentJob : jobs) {
				jobIds.put(currentJob.getJobId());
			}
		}
		return jobIds;
	}
	
	/**
	 * A null object leaves the job unchanged; absent keys fall back to -1 for the user, 0 for the
	 * count and the seen and remove codes, false for flags and null otherwise.
	 */
	public void fromJson(JSONObject json) {
		if(json == null) {
			return;
		}
		
		this.setJobId(json.optLongObject("JOB_ID", null));		
		this.userId = json.optLong("USER_ID", -1L);
		this.accountId = json.optLongObject("O365_ACCOUNT_ID", null);
		this.module = json.optString("MODULE", null);		
		this.count = json.optLong("COUNT");		
		this.linkTo = json.optString("LINK_TO", null);
		
		this.isRunning = json.optBoolean("IS_RUNNING");
		this.isCompleted = !isRunning;
		this.isWaiting = json.optBoolean("IS_WAITING");
		this.isHidden = json.optBoolean("IS_HIDDEN");
		this.hasError = json.optBoolean("HAS_ERROR");
		this.isUserGenerated = json.optBoolean("IS_USER_GENERATED");

		this.setName(json.optString("NAME", null));
		this.message = json.optString("ERROR_MESSAGE", null);
		this.startTime = json.optLongObject("START_TIME", null);
		this.collectionStartTime = json.optLongObject("COLLECTION_TIME", null);
		this.collectionEndTime = json.optLongObject("COLLECTION_END_TIME", null);
		this.endTime = json.optLongObject("END_TIME", null);

		this.seenBy = JobConstants.SEEN_BY.getSeenByType(json.optInt("SEEN"));
		this.removeBy = JobConstants.REMOVE_BY.getRemoveByType(json.optInt("REMOVE_BY"));
	}
	
	/**
	 * Expects DEPENDENT_JOBS with all three level keys, because getJSONObject and getJSONArray
	 * throw when a key is missing; ids are turned into jobs through JobManager.
	 */
	public void setDependentJobFromJSON(JSONObject json) {
		if(json == null) {
			return;
		}
		
		JSONObject dependentJobs = json.getJSONObject("DEPENDENT_JOBS");
		
		this.preLevel = JobManager.getInstance().getJobsAsList(dependentJobs.getJSONArray("-1"));
		this.currentLevel = JobManager.getInstance().getJobsAsList(dependentJobs.getJSONArray("0"));
		this.postLevel = JobManager.getInstance().getJobsAsList(dependentJobs.getJSONArray("1"));
	}

	
	// To be implemented in each class.
	protected abstract JSONObject getFailureDetails();
	
	/**
	 * Receives the merged error set from postCompletion, and only when that set is non-empty.
	 */
	protected abstract void notifyError(Set<String> errors);
		
	/**
	 * Called on each postCompletion pass, including passes that return early while dependent jobs
	 * are pending.
	 */
	protected abstract void printJobStatus();
		
	private void resumePostLevel(){		
		this.resume(postLevel);
	}
	
	/**
	 * Errors are filled before resuming, so each dependent job already carries this job's error
	 * when it resumes.
	 */
	private void resume(List<Job> jobs) {
		this.fillError(jobs);

		if(jobs != null){
			for(Job job : jobs){
				job.resume();	
			}
		}
	}
		
	/**
	 * Pre-level errors, when present, are returned alone; otherwise the current-level errors are
	 * taken, plus post-level errors if this job has none, or else its own message. For example, if
	 * a pre-level job failed, current- and post-level errors are ignored.
	 */
	public Set<String> readErrors(){
		Set<String> errors = new HashSet<String>();
		Set<String> err = readError(preLevel);
		if(err != null){
			errors.addAll(err);
		}
		else {
			err = readError(currentLevel);
			if(err != null){
				errors.addAll(err);
			}
			if (!hasError){
				err = readError(postLevel);
				if(err != null){
					errors.addAll(err);
				}
			}	
			else {
				if(this.message != null) {
					errors.add(this.message);
				}
			}
		}		
		return errors;
	}
	
	public void setDependentJobs(ArrayListMultimap<Integer, Job> jobs) {
		this.setDependentJobs(jobs, 0);
	}
	
	/**
	 * Multimap keys are relative levels, and Guava's get never returns null, only an empty view.
	 * With keys -1, 0, 1 and 2, the root takes -1, 0 and 1, and the first job of level 1 is called
	 * with level 1 and takes key 2 as its postLevel. Only the first job of each outer level gets
	 * links, and it gets just the outward direction.
	 */
	public void setDependentJobs(ArrayListMultimap<Integer, Job> jobs, int level) {
		// 0 is the current level. -1 is below level and +1 is upper level.
		if(level <= 0){
			if(jobs.get(level - 1).size() > 0){
				preLevel = jobs.get(level - 1);
				preLevel.get(0).setDependentJobs(jobs, level - 1);
			}
		}
		if(level == 0) {
			if(jobs.get(0).size() > 0){			
				currentLevel = jobs.get(0);
			}
		}
		if(level >= 0){
			if(jobs.get(level + 1).size() > 0){			
				postLevel = jobs.get(level + 1);
				postLevel.get(0).setDependentJobs(jobs, level + 1);
			}
		}
	}
	
	/**
	 * Stores one row with this job's timings and count, plus one column per counter category and
	 * attribute holding the average trend value between startTime and endTime. For example,
	 * category CPU and attribute Usage give the column CPU_Usage_AVG.
	 */
	public void persistPerformanceParameters() {
		DataSet dataSet = null;
		Connection connection = null;

		try {
			Row row = new Row("O365DataCollectionPerformanceMonitor");

			ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale("en_US"));	

			row.set("O365_ACCOUNT_ID", this.getAccountId());
			row.set("USER_ID", this.getUserId());
			// The name is looked up in the en_US bundle and stored translated when the key exists,
			// otherwise stored as is.
			row.set("NAME", (rb.containsKey(getName())) ? rb.getString(getName()) : getName());
			row.set("MODULE", this.getModule());
			row.set("START_TIME", this.getStartTime());
			row.set("COLLECTION_START_TIME", this.getCollectionStartTime());
			row.set("COLLECTION_END_TIME", this.getCollectionEndTime());
			row.set("END_TIME", this.getEndTime());

			// Durations are written only when both ends exist; for example, start 1000 and end
			// 4500 give 3500.
			if(this.getStartTime() != null && this.getEndTime() != null) {
				row.set("TOTAL_TIME_TAKEN", (this.getEndTime() - this.getStartTime()));
			}
			if(this.getCollectionStartTime() != null && this.getCollectionEndTime() != null) {
				row.set("ACTUAL_TIME_TAKEN", (this.getCollectionEndTime() - this.getCollectionStartTime()));
			}

			row.set("RECORD_COUNT", this.getCount());
			// Uses the same -1 and 1 codes as getStatus, but only for the error and success cases.
			row.set("STATUS", (this.isHasError()) ? -1 : 1);
			
			DataObject obj = new WritableDataObject();
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("FwPerfCounterTrend"));
			query.addJoin(new Join("FwPerfCounterTrend", "FwPerfCounterCategoryAttributeMapping", new String[] {
					"CATEGORY_ATTRIBUTE_ID"
				}, new String[] {
					"CATEGORY_ATTRIBUTE_ID"
				}, 2));

			query.addJoin(new Join("FwPerfCounterCategoryAttributeMapping", "FwPerfCounterAttributes", new String[] {
					"ATTRIBUTE_ID"
				}, new String[] {
					"ATTRIBUTE_ID"
				}, 2));

			query.addJoin(new Join("FwPerfCounterCategoryAttributeMapping", "FwPerfCounterCategories", new String[] {
					"CATEGORY_ID"
				}, new String[] {
					"CATEGORY_ID"
				}, 2));

			Column categoryAttributeIdCol = Column.getColumn("FwPerfCounterCategoryAttributeMapping", "CATEGORY_ATTRIBUTE_ID", "CATEGORY_ATTRIBUTE_ID");
			Column valueCol = Column.getColumn("FwPerfCounterTrend", "VALUE");
			Column valueAvgCol = valueCol.average();
			valueAvgCol.setColumnAlias("AVERAGE_VALUE");

			List<Column> columns = new ArrayList<>();
			columns.add(categoryAttributeIdCol);
			columns.add(Column.getColumn("FwPerfCounterAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_NAME"));
			columns.add(Column.getColumn("FwPerfCounterCategories", "CATEGORY_NAME", "CATEGORY_NAME"));			
			GroupByClause groupByClause = new GroupByClause(columns);
			query.addSelectColumns(columns);
			query.addSelectColumn(valueAvgCol);
			query.setGroupByClause(groupByClause);
			query.setCriteria(new Criteria(Column.getColumn("FwPerfCounterTrend", "TIME"), startTime, 4).and(new Criteria(Column.getColumn("FwPerfCounterTrend", "TIME"), endTime, 6)));

			StringBuilder logMessage = new StringBuilder();
			logMessage.append("Job completed! Performance parameters for module: ").append(module).append(" for the report/task: ").append(name).append(" as follows.");

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			String attributeName, categoryName, columnName;
			Double averageValue;
			while(dataSet.next()){
				averageValue = (Double) dataSet.getValue("AVERAGE_VALUE");
				attributeName = (String) dataSet.getValue("ATTRIBUTE_NAME");
				categoryName = (String) dataSet.getValue("CATEGORY_NAME");

				columnName = categoryName+"_"+attributeName+"_"+"AVG";
				row.set(columnName, averageValue);
				logMessage.append("\n").append(categoryName).append(";").append(attributeName).append(" : average value: ").append(averageValue);
			}

			PERFLOGGER.log(Level.FINE, logMessage.toString());
			obj.addRow(row);
			CommonUtil.getPersistenceLite().add(obj);
		}
		catch(Exception e) {
			PERFLOGGER.log(Level.SEVERE, "Exception occurred while persisting performance parameters:: ", e);
		}
		finally {
			// Runs whether or not the query or insert failed, closing the connection and the
			// result set.
			DBUtil.safeClose(connection, dataSet);
		}
	}

	public int getPercentageCompleted() {
		return percentageCompleted;
	}

	/**
	 * Any multiple of 5 triggers a refresh, including 0 and 100; for example, 35 refreshes and 37
	 * does not.
	 */
	public void setPercentageCompleted(int percentageCompleted) {
		this.percentageCompleted = percentageCompleted;
		// For every 5% change refresh job status.
		if(percentageCompleted % 5 == 0){
			JobManager.refreshJobs();
		}
	}
}
