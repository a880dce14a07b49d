/*
 * Tracks each report request accepted for generation in one static list and sends it to one of two
 * executors. REST API reports go straight to a RestAPIQueue with a listener created by reflection;
 * all others go to the native execution queue, which calls back into Report through
 * onSessionPrepared once sessions are ready or onFailed when they cannot be made. The same list
 * answers status, running-count, archive and running-report questions. It is trimmed by
 * removeReportFromQueue when a user stops a report, by removeFinishedReports, and by onFailed.
 * Methods that walk the list hold the list's own monitor while doing so.
 */
package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler.GenerationType;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIQueue;
import com.calvodex.o365.server.restapi.RestAPIQueue.RestAPIQueueType;
import com.calvodex.o365.server.util.CommonUtil;

import java.lang.Thread.State;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsThreadPool {

	/**
	 * Entries stay here from addReportToQueue until a user stop, a session failure or the
	 * finished-report cleanup removes them.
	 */
	private static List<Report> queue = Collections.synchronizedList(new ArrayList<Report>());
	private static List<String> auditReports = null;
	private static Logger logger = Logger.getLogger("O365Logger");

	/** A copy of the queued and running reports, taken under the list lock. */
	public static List<Report> getQueue() {
		synchronized (queue) {
			return new ArrayList<>(queue);
		}
	}

	/**
	 * Building an instance replaces the shared list with a new empty plain list, so any entries
	 * tracked before are dropped.
	 */
	public ReportsThreadPool() {
		queue = new ArrayList<>();
	}

	/**
	 * The Report constructor creates the job and picks the session type. The entry is added to the
	 * list before dispatch, so status and running-count queries see it at once; it is registered
	 * as running for the user only after dispatch succeeds.
	 */
	public static void addReportToQueue(JSONObject request) throws Exception {
		Report report = new Report(request);
		// This check runs only when the request names a result index and Elasticsearch is enabled.
		// If the check returns a message, the generation is marked FAILURE, the job ends with that
		// error, and the report never enters the list.
		if (request.optString("RESULT_TABLE_INDEX_NAME", null) != null && ProductHandler.isESEnabled) {
			String errorMessage = ProductHandler.checkForESProcess();
			if (errorMessage != null) {
				AbstractListener.setGenerationStatus(report.reportJob.getGenId(), "FAILURE", errorMessage);
				report.reportJob.completeJobWithError(errorMessage, true);
				logger.info("Elasticsearch not ready, so report not added to queue. Reason : " + errorMessage + " Report Id : " + report.reportId + " Account id : " + report.accountId);
				return;
			}
		}
		queue.add(report);
		// The first required session decides the route. An empty array, as from the logs listener,
		// goes to the native queue.
		if (report.requiredSessions.length > 0 && report.requiredSessions[0].equals(O365SessionHandler.SessionType.RESTAPI)) {
			// CLASS_NAME is already known to be present here, because the Report constructor
			// derived the sessions from it.
			String listenerClass = request.optString("CLASS_NAME", null).trim();
			Class<?> classToInvoke = Class.forName(listenerClass);
			RestAPILifeCycleListener listener = (RestAPILifeCycleListener) classToInvoke.newInstance();
			request.put("JOB", report.reportJob);
			RestAPIQueueType queueType = RestAPIQueueType.REST_API_QUEUE;
			// The Exchange object check comes first, so such a listener never reaches the advanced
			// queue.
			if (ReportHandler.isExchangeRestAPIObjectListener(listenerClass)) {
				queueType = RestAPIQueueType.EXCHANGE_OBJECTS_REST_API_QUEUE;
			} else if(ReportHandler.canAddToAdvancedRESTAPIQueue(listenerClass, request.optString("REPORT_NAME"))) {
				queueType = RestAPIQueueType.ADVANCED_REST_API_QUEUE;
			}
			RestAPIQueue.addToQueue(listener, request, queueType);
			// The listener is stored as the executing thread so that stop and cleanup can reach
			// it; the cast requires the listener class to extend Thread.
			report.executingThread = (Thread) listener;
		} else {
			NativeExecutionQueue.getInstance().addToQueue(report);
		}
		AbstractListener.addRunningReportsForUser(report);
	}

	/**
	 * Stops the first queued entry that matches the account and either the given id or the id
	 * resolved from its report name. For a proxy report whose parent name is in the proxy map, the
	 * queued entry for the mapped id also matches. An entry still waiting in the native queue is
	 * simply dropped. A running entry stays in the list with status STOPPED until
	 * removeFinishedReports clears it.
	 */
	public static void removeReportFromQueue(long reportId, long accountId) throws Exception {

		synchronized (queue) {
			Iterator<Report> itr = queue.iterator();

			while (itr.hasNext()) {
				Report report = itr.next();
				
				//Check whether the report is a parent or a proxy report; for a proxy report the queued parent report is matched as well
				JSONObject repDets = ReportHandler.getReportDetails(reportId, null);
				// The parent name takes priority over the report's own name, and the result may be
				// null.
				String reportName = repDets.optString(ReportConstants.PARENT_REPORT_NAME, repDets.optString(ReportConstants.REPORT_NAME, null));
				Long rId = null;
				if(ReportHandler.getProxyReportMap().containsKey(reportName)) {
					rId = ReportHandler.getProxyReportMap().get(reportName);
				} else {
					rId = ReportHandler.getReportId(reportName);
				}
				// When rId is null, only a direct id match counts.
				if((report.reportId == reportId || (rId == null?false:report.reportId == rId.longValue())) && report.accountId == accountId){
					// The job may carry a different report id (ACTUAL_REPORT_ID), so the running
					// registration is removed for both ids.
					AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"),report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT");
					if(!report.reportJob.getReportId().equals(report.reportId)){
						AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportJob.getReportId(), report.request.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT");
					}
					// True means the native queue still held the entry, so it had not started and
					// needs no stopping.
					if (NativeExecutionQueue.getInstance().removeFromQueue(report)) {
						itr.remove();
					} else {
						// executingThread is still null if the listener was never created, and
						// then only the status is set.
						AbstractListener listener = (AbstractListener) report.executingThread;
						if (listener != null) {
							listener.stopReport();
							// REST API sessions have no native operations to stop.
							if (listener.getSessionType() != O365SessionHandler.SessionType.RESTAPI) {
								if(report.sessionInfo != null) {
									PSNativeHandler.stopOperationsForSession(report.sessionInfo);
								}
								for(SessionInfo sessionInfo : report.sessionInfos){
									PSNativeHandler.stopOperationsForSession(sessionInfo);
								}
							}
						}
						AbstractListener.setGenerationStatus(report.reportJob.getGenId(), ReportConstants.STOPPED, null);
					}
					// Both branches end the job with the stop message, and the loop stops at the
					// first match.
					report.reportJob.completeJobWithError("o365.reports.stopped_by_user", true); // No I18N
					break;
				}
			}
		}
	}

	/**
	 * Scans from the end so that the newest entry wins when the same report is queued twice. It
	 * returns -1 when no entry matches; onSessionPrepared sets the status to 0.
	 */
	public static int getreportStatus(long reportId, long accountId) {
		synchronized (queue) {
			for (int i = queue.size() - 1; i >= 0; i--) {
				Report report = queue.get(i);
				if (report.reportId == reportId && report.accountId == accountId) {
					return report.runningStatus;
				}
			}
			return -1;
		}
	}

	/**
	 * The Long arguments are unboxed in the comparison, so a null userId or accountId throws.
	 * Whatever matched, an entry is removed only when its job is completed; a matching entry whose
	 * job is still open stays in the list.
	 */
	public static void removeFinishedReports(Long userId, Long accountId, Long reportId) {
		synchronized (queue) {
			Iterator<Report> itr = queue.iterator();
			while (itr.hasNext()) {
				Report report = itr.next();
				if((report.executingThread != null && (report.executingThread.getState() == State.TERMINATED || report.reportJob.isCompleted()) ) || (report.request.optLong("USER_ID") == userId && report.accountId == accountId && report.reportId == reportId)) {
					if(report.reportJob.isCompleted()){
						try {
							AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"),report.accountId, report.reportId, report.request.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT");
							// This compares the caller's reportId, not the entry's, with the job's
							// report id.
							if(!reportId.equals(report.reportJob.getReportId())){
								AbstractListener.removeRunningReportForUser(report.request.getLong("USER_ID"), report.accountId, report.reportJob.getReportId(), report.request.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT");
							}
						} catch (JSONException e) {
							logger.log(Level.INFO, e.getMessage(), e);
						}
						// Before the entry is dropped, the job's generation id is reset to the one
						// the request carried.
						if(report.request.has("GENERATION_ID")){
							report.reportJob.setGenId(report.request.optLong("GENERATION_ID"));  
						}
						itr.remove();
					}
				}
			}
		}
	}

	/**
	 * True when any running entry (status 0) that needs at least one session belongs to an
	 * archive-supported report. Any exception is logged and the method returns false.
	 */
	public static boolean isArchiveSupportedReportsRunning() {
		boolean isArchiveSupportedReportsRunning = false;
		try {
			synchronized (queue) {
				for (int i = 0; i < queue.size(); i++) {
					Report report = queue.get(i);
					if (ReportHandler.getArchiveSupportedReportIds().contains(report.reportId) && report.runningStatus == 0 && report.requiredSessions.length > 0) {
						isArchiveSupportedReportsRunning = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while checking whether archive supported reports are running");
		}
		return isArchiveSupportedReportsRunning;
	}

	/**
	 * A queue entry for the native queue that carries the request, the report and account ids, the
	 * job, and the lower-cased base table name used to hold back duplicate generations.
	 */
	public static class Report extends QueueObject {
		public JSONObject request;
		public long reportId;
		public long accountId;
		public ReportsJob reportJob = null;
		public String baseTableName;

		public Report(JSONObject request) throws Exception {
			// The module and sessions must be known before the object exists, so static helpers
			// read them straight from the request; CREDENTIALS may be absent.
			super(getModule(request), true, (O365Credential) request.opt("CREDENTIALS"), 2, getRequiredSessions(request));
			boolean hideJob = request.optBoolean("HIDE_JOB", false);
			this.request = request;
			// BASE_TABLE_NAME must be present, since toLowerCase runs on it directly.
			this.baseTableName = request.optString("BASE_TABLE_NAME", null).toLowerCase();
			if (requiredSessions.length > 0) {
				request.put("SESSION_TYPE", requiredSessions[0]);
			}
			reportId = request.getLong("REPORT_ID");
			accountId = request.getLong("O365_ACCOUNT_ID");
			reportJob = ReportHandler.createJob(request, request.getLong("ACTUAL_REPORT_ID"), request.optString("ACTUAL_REPORT_DISPLAY_NAME", null), request.getLong("USER_ID"), accountId, request.optBoolean("PAUSE", false), hideJob,request.optString("REPORT_NAME", null));
			// GENERATION_TYPE must hold a GenerationType object, not its name, or the cast fails.
			reportJob.setGenerationType((GenerationType)request.get(ReportConstants.GENERATION_TYPE));
			// The graph id is read only when IS_GRAPH is true, and the model type only when the
			// request has it.
			reportJob.setGraph(request.optBoolean("IS_GRAPH")?request.getLong("GRAPH_ID"):null, request.has("MODEL_TYPE")?request.optLong("MODEL_TYPE"):null);
			request.put("JOB", reportJob);
			setJob(reportJob);
		}

		@Override
		public int getRunningCount() {
			int count = 0;
			try {
				SessionType currentSessionType = requiredSessions.length > 0 ? requiredSessions[0] : null;
				synchronized (queue) {
					for (int i = 0; i < queue.size(); i++) {
						Report report = queue.get(i);
						SessionType sessionType = report.requiredSessions.length > 0 ? report.requiredSessions[0] : null;
						if (report.runningStatus == 0 && currentSessionType != null && sessionType != null && currentSessionType == sessionType && module.equals(report.module) && report.accountId == accountId) {
								if(report.sessionInfos.size() > 1){
									count += report.sessionInfos.size();
								}else{
									count++;
								}
						}
					}
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while getting running reports count");
			}
			return count;
		}

		/**
		 * Example: an ExchangeObjectListener whose credential allows 4 sessions gets
		 * "OBJECT_REPORT_4", or falls back to "REPORT_4" if the config lacks that key. Without
		 * sessions, a credential or a config, it stays "REPORT".
		 */
		private static String getModule(JSONObject request) throws Exception {
			String module = "REPORT";
			O365Credential credential = (O365Credential) request.opt("CREDENTIALS");
			SessionType[] requiredSessions = getRequiredSessions(request);
			if (requiredSessions.length > 0 && credential != null) {
				int maxLimit = credential.getMaxSessionCount(requiredSessions[0]);
				if (PSNativeHandler.getModuleVsSessionConfig() != null) {
					module = request.optString("CLASS_NAME").contains("ExchangeObjectListener") ? "OBJECT_REPORT" : request.optString("CLASS_NAME").contains("ExchangePeriodicListener") ? "AUDIT_REPORT" : "REPORT";
					module = module + "_" + maxLimit;
					if (!PSNativeHandler.getModuleVsSessionConfig().containsKey(module)) {
						module = "REPORT_" + maxLimit;
					}
				}
			}
			return module;
		}

		/**
		 * Matching is by substring and in this order, so the first fragment found in the class
		 * name decides. A missing CLASS_NAME throws on contains, and an unmatched name throws
		 * "Invalid session type".
		 */
		private static SessionType[] getRequiredSessions(JSONObject request) throws Exception {
			String mClass = request.optString("CLASS_NAME", null);
		if (mClass.contains("ExchangeListener") || mClass.contains("ExchangeObjectSyncListener") || mClass.contains("ExchangePeriodicListener")) {
				return new SessionType[] { SessionType.EXCHANGE };
			} else if (mClass.contains("ExchangeObjectListener")) {
				int requiredSessionCount = PSNativeHandler.getMinimumLimit("OBJECT_REPORT");
				// A minimum of -1 is treated as one session, so an object report always asks for
				// at least one EXCHANGE session.
				requiredSessionCount = requiredSessionCount == -1 ? 1 : requiredSessionCount;
				SessionType[] sessionTypes=new SessionType[requiredSessionCount];
				for (int i=0; i<requiredSessionCount; i++){
					sessionTypes[i]=SessionType.EXCHANGE;
				}
				return sessionTypes;
			} else if (mClass.contains("MSOnlineListener")) {
			return new SessionType[] { SessionType.MSOL };
			} else if (mClass.contains("AzureADListener")) {
			return new SessionType[] { SessionType.AZURE };
			} else if (mClass.contains("SkypeListener")) {
			return new SessionType[] { SessionType.SKYPE };
			} else if(mClass.contains("TeamsListener")) {
			return new SessionType[] {SessionType.TEAMS };
			} else if (mClass.contains("LogsReportListener")) {
				return new SessionType[] {};
			} else if (ReportHandler.isRestAPIListener(mClass) || ReportHandler.isExchangeRestAPIListener(mClass)) {
				return new SessionType[] { SessionType.RESTAPI };
			}

			throw new Exception("Invalid session type");
		}

		@Override
		public String toString() {
			return "Report{" + "native =" + super.toString() + ", reportId=" + reportId + ", accountId=" + accountId + '}';
		}

		@Override
		public void onSessionPrepared() throws Exception {
			runningStatus = 0;
			request.put("SESSION_INFO", sessionInfo);
			request.put("SESSION_INFOS", (Object) sessionInfos);
			Class<?> classToInvoke = Class.forName(request.optString("CLASS_NAME", null).trim());
			ReportTask listener = (ReportTask) classToInvoke.newInstance();
			listener.setGenerationId(request.getLong(ReportConstants.GENERATION_ID));
			listener.setAccountId(this.accountId);
			listener.setLoginId(request.getLong("USER_ID"));
			listener.setReportJob(reportJob);
			listener.init(this.request);
			executingThread = (Thread) listener;
			listener.executeTask(request);
			reportJob.setRunning(true);
		}

		@Override
		public void onFailed(Exception e) {
			try {
				queue.remove(this);
				String status = "SESSION_FAILURE";
				String message = null;
				if (e instanceof NativeException) {
					for (SessionType type : requiredSessions) {
						if (type == SessionType.EXCHANGE) {
							message = CommonUtil.getEXOErrorMessage((NativeException) e);
							break;
						}
					}
					if (message == null) {
						message = ((NativeException) e).getErrorMessage() != null ? ((NativeException) e).getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null) : "STOPPED.";
					}
				} else if (e instanceof IllegalStateException) {
					message = e.getMessage();
				} else {
					status = ReportConstants.STOPPED;
				}
				AbstractListener.setGenerationStatus(request.getLong(ReportConstants.GENERATION_ID), status, message);
				AbstractListener.removeRunningReportForUser(request.getLong("USER_ID"), accountId, reportId, request.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT");
				// reportJob.getReportId() is unboxed here for the comparison with the primitive
				// id.
				if(reportId != reportJob.getReportId()) {
					AbstractListener.removeRunningReportForUser(request.getLong("USER_ID"), accountId, reportJob.getReportId(), request.getBoolean("IS_GRAPH")?"_GRAPH":"_REPORT");
				}
				if (ReportConstants.STOPPED.equalsIgnoreCase(status)) {
					reportJob.completeJobWithError("o365.reports.stopped_by_user", true); // No I18N
				} else {
					String jobMessage = new JSONObject().put("ERROR", message).put("REPORT_NAME", reportJob.getName()).toString();
					reportJob.completeJobWithError(jobMessage, true);
				}
			} catch (Exception ee) {
				reportJob.completeJob();
				logger.log(Level.INFO, ee.getMessage(), ee);
			}
			AbstractListener.updateMETrack(reportId, reportJob); 
		}

		@Override
		public int getType() {
			return 0;
		}
		
		@Override
		public Boolean getCompleted() {
			return null;
		}

		@Override
		public boolean holdReportGeneration() {
			boolean holdReportGeneration = false;
			List<String> duplicateBaseTables = ReportHandler.baseTableList.get(accountId);
			holdReportGeneration = (duplicateBaseTables != null && duplicateBaseTables.contains(baseTableName));
			holdReportGeneration = holdReportGeneration || ((ArchiveUtil.isArchiveWaitingForNativeQueue || ArchiveUtil.isDataArchiveInProgress()) && ReportHandler.getArchiveSupportedReportIds().contains(reportId));
			return holdReportGeneration;
		}
	}

	/**
	 * Maps each account id to the set of its running report ids (status 0). After an exception,
	 * the map built so far is returned.
	 */
	public static HashMap getRunningReports(){
		HashMap<Long,HashSet<Long>> runningReports = new HashMap<>();
		try {
			synchronized (queue) {
				for (int i = 0; i < queue.size(); i++) {
					Report report = queue.get(i);
					if (report.runningStatus == 0) {
						if(!runningReports.containsKey(report.accountId)){
							runningReports.put(report.accountId, new HashSet<Long>());
						}
						HashSet<Long> reports = runningReports.get(report.accountId);
						reports.add(report.reportId);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting running reports");
		}
		return runningReports;
	}
}
