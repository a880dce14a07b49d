/*
 * Schedules audit profile collections on the native execution queue and starts a listener thread
 * for each one once its session is ready. Per-profile items are kept in a static synchronized list
 * as well as in the native queue, so removeProfile can cancel them in both, stop their jobs and
 * sessions, and clear the listener's queued and collecting bookkeeping. The native queue calls
 * onSessionPrepared to build the command and launch the listener, or onFailed to finish the job
 * with an error. Management API items cover several child profiles with one REST session and go
 * only to the native queue.
 */
package com.calvodex.o365.server.profiles;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.profiles.handler.ProfileCommandBuilder;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import com.calvodex.o365.server.profiles.listener.ManagementAPIListener;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProfilesTaskPool extends Thread {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Holds profiles from addProfileToQueue until onFailed, removeFinishedProfiles or
	 * removeProfile takes them out; management API items are never added.
	 */
	private static List<Profile> queue = Collections.synchronizedList(new ArrayList<Profile>());

	/** A copy of the queued and running profiles, taken under the list lock. */
	public static List<Profile> getQueue() {
		synchronized (queue) {
			// Callers iterate a snapshot, so later changes to the pool do not affect them.
			return new ArrayList<>(queue);
		}
	}
	
	/**
	 * Removes only the first entry that matches both ids; the Long arguments are unboxed to
	 * compare with the primitive fields.
	 */
	public static void removeFinishedProfiles(Long accountId, Long profileId) {
		synchronized (queue) {
			Iterator<Profile> itr = queue.iterator();
			while(itr.hasNext()){
				Profile obj = itr.next();
				if(obj.accountId == accountId && obj.profileId == profileId){
					itr.remove();
					break;
				}
			}
		}
	}

	public static void removeProfile(Long profileId, Long accountId) throws Exception {
		removeProfile(profileId, accountId, false);
	}

	public static void removeAllProfiles() throws Exception {
		removeProfile(null, null, true);
	}

	/**
	 * Matching profiles, or all with removeAll, are dropped from the native queue; then they are
	 * stopped and removed, and their listener bookkeeping is cleared.
	 */
	public static void removeProfile(Long profileId, Long accountId, boolean removeAll) throws Exception {
		// The list lock is held across both passes and the listener cleanup, so nothing is added
		// to or removed from the list midway.
		synchronized (queue) {
			Iterator<Profile> queueObjects = queue.iterator();
			logger.info("Remove profile called... Going to remove profile from native queue...");
			// First pass withdraws every matching item from the native queue, even when several
			// match, before any running work is stopped.
			while (queueObjects.hasNext()) {
				Profile queued = queueObjects.next();
				if(removeAll || (queued.profileId == profileId && queued.accountId == accountId)) {
					NativeExecutionQueue.getInstance().removeFromQueue(queued);
				}
			}
			logger.info("Rremoved profiles from native queue...");
			logger.info("Going to stop profiles from execution...");
			Iterator<Profile> itr = queue.iterator();
			while (itr.hasNext()) {
				Profile obj = itr.next();
				// Second pass removes the entry and stops its job and any session operations; for
				// a single profile it ends at the first match, while removeAll walks the whole
				// list.
				if(removeAll || (obj.profileId == profileId && obj.accountId == accountId)) {
					itr.remove();
					if(obj.profileJob != null) {
						obj.profileJob.stopJob();
					}
					if(obj.sessionInfo != null) {
						logger.info("Going to stopOperationsForSession : " + obj.profileId + " " + obj.accountId);
						PSNativeHandler.stopOperationsForSession(obj.sessionInfo);
						logger.info("Completed stopOperationsForSession");
					}
					if(!removeAll) {
						break;
					}
				}
			}
			
			// Cleared for all profiles only with removeAll; otherwise only the removed profile.
			if(removeAll) {
				AbstractListener.getProfilesInQueue().clear();
				AbstractListener.getProfilesCollectingData().clear();
			} else {
				AbstractListener.removeAccountProfileQueue(accountId, profileId);
				AbstractListener.removeAccountProfileCollecting(accountId, profileId);
			}
		}
	}

	public void addProfileToQueue(JSONObject request) throws Exception {
		Profile obj = new Profile(request);
		// The pool entry exists before the native queue receives the item, so onFailed and
		// removeProfile can find it once the native queue acts on it.
		queue.add(obj);
		// Per-profile items may use a second credential; management API items may not.
		obj.setCanUseSecondCred(true);	
		logger.log(Level.INFO,"Profile Added to queue :: "+obj.profileId+ " accId: "+obj.accountId);
		NativeExecutionQueue.getInstance().addToQueue(obj);
	}
	
	public void addManagementProfileToQueue(JSONObject request) throws Exception {
		ManagementAPIProfile obj = new ManagementAPIProfile(request);
		obj.setCanUseSecondCred(false);
		logger.log(Level.INFO,"Profiles Added to queue :: "+Arrays.toString(obj.profileIds.toArray())+ " accId: "+obj.accountId + " contentType: "+obj.contentType);
		// Only the native queue holds this item, so removeProfile's passes over the pool list
		// never see it.
		NativeExecutionQueue.getInstance().addToQueue(obj);
	}

	private static String getListenerClassName(Long profileId) throws Exception{
		// The mail trace profile gets its own listener; every other profile id uses the periodic
		// Exchange listener, whatever its CLASS_NAME.
		if(profileId.equals(AuditHandler.getMailTraceProfileId())) {
			return "com.calvodex.o365.server.profiles.listener.ExchangeMailTraceAPIListener";
		}
		return "com.calvodex.o365.server.profiles.listener.ExchangePeriodicListener";
	}
	
	/**
	 * One profile run, carrying the request properties, the base table names used to hold report
	 * generation, and the ProfileJob that reports progress.
	 */
	public static class Profile extends QueueObject {
		public JSONObject profileProps;
		public long profileId;
		public long accountId;
		public int status;
		public String baseTableName;
		public String baseTableIndexName;
		public ProfileJob profileJob;
		
		public Profile(JSONObject profileProps) throws Exception {
			
			// The module string and session types are both derived from CLASS_NAME before any
			// field is set, so an unrecognised class name fails construction.
			super(
					Profile.getModule(profileProps), 
					false,
					(O365CredentialProvider.O365Credential) profileProps.get("O365_CREDENTIAL"),
					3,
					Profile.getRequiredSessions(profileProps)
					);
			
			this.profileProps = profileProps;
			// Only the first session type is recorded; each branch of getRequiredSessions yields
			// exactly one.
			this.profileProps.put("SESSION_TYPE", requiredSessions[0]);
			profileId = profileProps.getLong("PROFILE_ID");
			// Without a base table row both names stay null, and holdReportGeneration then waits
			// only on archiving.
			Row baseTableRow = ProfileHandler.getBaseTableRow(profileId);
			if(baseTableRow != null) {
				baseTableName = (String)baseTableRow.get("TABLE_NAME");
				baseTableIndexName = (String)baseTableRow.get("TABLE_INDEX_NAME");
			}
			accountId = profileProps.getLong("O365_ACCOUNT_ID");
			profileJob = new ProfileJob(profileProps.optString("PROFILE_DISPLAY_NAME"), profileId, profileProps.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()), accountId, profileProps.optBoolean("TRIGGERED_BY_REPORT"), profileProps.optBoolean("IS_USER_GENERATED"), profileProps.optString("PROFILE_NAME", null));
			// The job id is stored in the properties that onSessionPrepared later hands to the
			// listener.
			profileProps.put("PROFILE_JOB_ID", profileJob.getJobId());
		}

		@Override
		public boolean holdReportGeneration() {
			boolean holdReportGeneration = false;
			List<String> duplicateBaseTables = ReportHandler.baseTableList.get(accountId);
			
			// Holds while the account's report base-table list contains this profile's table or
			// index name in lower case; for example base table Audit_Log holds when the list has
			// audit_log.
			holdReportGeneration = (duplicateBaseTables != null && ((baseTableName != null && duplicateBaseTables.contains(baseTableName.toLowerCase())) || (baseTableIndexName != null && duplicateBaseTables.contains(baseTableIndexName.toLowerCase()))));
			
			// Archiving that waits for the native queue or is in progress also holds, whatever the
			// tables.
			holdReportGeneration = holdReportGeneration || ArchiveUtil.isArchiveWaitingForNativeQueue || ArchiveUtil.isDataArchiveInProgress();
			return holdReportGeneration;
		}

		@Override
		public int getRunningCount() {
			int count = 0;
			try {
				HashMap<Long, HashSet<Long>> runningProfiles = AbstractListener.getProfilesCollectingData();
				// An account with no collecting entry throws here, and the count falls back to 0.
				count = runningProfiles.get(accountId).size();
			}
			catch(Exception e) {
				logger.log(Level.INFO, "Exception while getting running reports count");
			}
			return count;
		}

		
		private static O365SessionHandler.SessionType[] getRequiredSessions (JSONObject request) throws Exception {
			String mClass = request.optString("CLASS_NAME", null);
			
			// Names are matched by substring in this order, so the first match wins; any other
			// class name throws.
			if(mClass.contains("ExchangeListener") || mClass.contains("ExchangePeriodicListener")) {
				return new O365SessionHandler.SessionType[] {O365SessionHandler.SessionType.EXCHANGE};
			}
			else if(mClass.contains("MSOnlineListener")) {
				return new O365SessionHandler.SessionType[] {O365SessionHandler.SessionType.MSOL};
			}
			else if(mClass.contains("AzureADListener")) {
				return new O365SessionHandler.SessionType[] {O365SessionHandler.SessionType.AZURE};
			}
			else if(mClass.contains("SkypeListener")) {
				return new O365SessionHandler.SessionType[] {O365SessionHandler.SessionType.SKYPE};
			}
			else if(mClass.contains("TeamsListener")) {
				return new O365SessionHandler.SessionType[] {O365SessionHandler.SessionType.TEAMS};
			}
			
			throw new Exception("Invalid session type");
		}
		
		private static String getModule(JSONObject profileProps) throws Exception {
			String module = "AUDIT";
			
			O365CredentialProvider.O365Credential credential = (O365CredentialProvider.O365Credential) profileProps.get("O365_CREDENTIAL");
			O365SessionHandler.SessionType[] requiredSessions = Profile.getRequiredSessions(profileProps);
			
			// With a credential the module carries its session limit, so a maximum of 4 Exchange
			// sessions gives AUDIT_4; without one it is plain AUDIT.
			return credential != null ? (module + "_" + credential.getMaxSessionCount(requiredSessions[0])) : module;
		}

		@Override
		public void onSessionPrepared() {
			try {
				if (profileProps != null) {
					// The start time, generation id and command are all stored in profileProps
					// before the listener receives it in executeTask.
					ProfileHandler.getExecutionStartTime(profileProps);
					profileProps.put("AUDIT_GENERATION_ID", ProfileHandler.addProfileExecutionDetails(profileProps));
					profileProps.put("COMMAND", ProfileCommandBuilder.buildCommand(profileId, profileProps));
					Class classToInvoke = Class.forName(ProfilesTaskPool.getListenerClassName(profileId));
					ProfilesTaskInterface obj = (ProfilesTaskInterface)classToInvoke.newInstance();
					profileProps.put("SESSION_INFO", sessionInfo);
					// The listener is kept as the executing thread, so the chosen class must be a
					// Thread as well as a ProfilesTaskInterface.
					executingThread = (Thread)obj;
					obj.executeTask(profileProps);
					obj.setProfileJob(profileJob);
					profileJob.setRunning(true);
					
					logger.log(Level.INFO,"Profile Execution started :: "+profileId+ " for account Id ::"+accountId);
				} 
			} 
			catch(Exception e){
					// Errors here are only logged; the job is not completed and the entry stays in
					// the pool.
					logger.log(Level.INFO,"Profile Execution failed :: "+profileId+ " for account Id ::"+accountId);
					logger.log(Level.INFO, e.getMessage(), e);
			}
		}

		@Override
		public void onFailed(Exception ne) {
			// The profile leaves the queued bookkeeping whatever the failure.
			AbstractListener.removeAccountProfileQueue(accountId, profileId);
			String message = null;

			try {
				if(ne instanceof NativeException){
					// For an Exchange session the Exchange-specific message is tried first; if it
					// is null, the error JSON's NATIVE_ERROR_MESSAGE is used, or the exception
					// text when there is no error JSON.
					for (O365SessionHandler.SessionType type : requiredSessions) {
						if(type == O365SessionHandler.SessionType.EXCHANGE) {
							message = CommonUtil.getEXOErrorMessage(((NativeException)ne));
							break;
						}
					}
					if(message == null) {
						message = ((NativeException)ne).getErrorMessage() != null ? ((NativeException)ne).getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null) : ne.getMessage();
					}
					profileProps.put("NATIVE_ERROR_MESSAGE", message);
				}
				else{
					message = ne.getMessage();
				}
				profileJob.completeJobWithError(message, true);
			}
			catch(Exception e) {
				// A failure while building the message still completes the job, with a generic
				// message key.
				profileJob.completeJobWithError("o365.job.unexpected_exception", true);
				logger.log(Level.INFO, "Exception in ProfilesTaskPool:: onFailed() ", e);
			}
			// Removal from the pool comes last, after the job is completed.
			queue.remove(this);
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public Boolean getCompleted() {
			return null;
		}

	}

	/**
	 * One native queue item covering several child profiles of an account through a single REST
	 * API session, labelled by audit log content type.
	 */
	private static class ManagementAPIProfile extends QueueObject {
		
		private Set<Long> profileIds = null;
		private Long accountId = null;
		private String contentType = null;
		private JSONObject profileProps = null;
		public ProfileJob profileJob;

		public ManagementAPIProfile(JSONObject profileProps) throws Exception {
			
			super(
					"MGMT_API",
					false,
					(O365CredentialProvider.O365Credential) profileProps.get("O365_CREDENTIAL"),
					3,
					new O365SessionHandler.SessionType[] {O365SessionHandler.SessionType.RESTAPI}
					);
			
			// CHILD_PROFILES must hold a HashSet of profile ids as a Java object inside the JSON,
			// not a JSON array.
			profileIds = (HashSet<Long>) profileProps.get("CHILD_PROFILES");
			accountId = profileProps.getLong("O365_ACCOUNT_ID");
			contentType = AuditLogSourceType.getAuditLogSoureType(profileProps.getInt("PROFILE_SOURCE_TYPE")).getValue();
			this.profileProps = profileProps;
			
			// A missing PROFILE_ID gives 0 and a missing PROFILE_NAME gives an empty string,
			// unlike Profile, which passes null.
			profileJob = new ProfileJob(profileProps.optString("PROFILE_DISPLAY_NAME"), profileProps.optLong("PROFILE_ID"), profileProps.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()), accountId, profileProps.optBoolean("TRIGGERED_BY_REPORT"), profileProps.optBoolean("IS_USER_GENERATED"), profileProps.optString("PROFILE_NAME"));
			profileProps.put("PROFILE_JOB_ID", profileJob.getJobId());
		}
		
		@Override
		public void onSessionPrepared() throws Exception {
			try {
				if (profileProps != null) {
					ProfilesTaskInterface obj = new ManagementAPIListener();
					profileProps.put("SESSION_INFO", sessionInfo);
					executingThread = (Thread)obj;
					obj.executeTask(profileProps);
					obj.setProfileJob(profileJob);
					profileJob.setRunning(true);
					logger.log(Level.INFO,"Profile Execution started for :: " + contentType);
				} 
			} 
			catch(Exception e){
					logger.log(Level.INFO, "Profile Execution failed :: " + contentType);
					logger.log(Level.INFO, e.getMessage(), e);
			}
		}

		@Override
		public void onFailed(Exception ne) {
			// Every child profile leaves the queued bookkeeping before the shared job is completed
			// with the error.
			for (Long profileId : profileIds) {
				AbstractListener.removeAccountProfileQueue(accountId, profileId);
			}
			profileJob.completeJobWithError(ne.getMessage(),true);
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public Boolean getCompleted() {
			return null;
		}
	}
}
