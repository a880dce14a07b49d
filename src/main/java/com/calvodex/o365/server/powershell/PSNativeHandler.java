package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs PowerShell commands in the Microsoft 365 runspaces of the native .NET library (loaded at
 * startup by OMPIntegrationHandler.loadDLL). A runspace is kept per session id, so a command runs in
 * the session slot acquired for it from the account's O365Credential; the session limits of the
 * modules come from conf/SessionConfiguration.json.
 */
public class PSNativeHandler {

	private static final Logger logger = Logger.getLogger("O365Logger");

	/** Whether the commands go through the configured proxy. */
	public static boolean proxyConfigured = ProductHandler.isProxyConfigured();

	/** MODULE (and MODULE_n for MAX_LIMIT_n) to its maximum session count, plus MODULE_MIN for MIN_LIMIT. */
	private static Map<String, Integer> moduleVsSessionConfig = null;
	/**
	 * Null means the execution policy has not been read yet. A false result is cached too, until
	 * resetCanUseEXOModuleStatus.
	 */
	private static Boolean canUseEXOModule = null;

	/**
	 * sessionId is the decimal session id and selects the runspace. Errors of the run are added to
	 * nativeException instead of being thrown.
	 */
	private static native Hashtable exchangeCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException, boolean proxyConfigured, boolean useEXOModule);

	private static native List<Hashtable> exchangeCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException, boolean proxyConfigured, boolean useEXOModule);

	public static native Hashtable executeMSOnlineCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException);

	public static native List<Hashtable> executeMSOnlineCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException);

	public static native Hashtable executeAzureADCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException);

	public static native List<Hashtable> executeAzureADCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException);

	public static native List<Hashtable> executeTeamsCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException, boolean proxyConfigured);

	public static native List<Hashtable> executeSkypeCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException nativeException, boolean proxyConfigured);

	/** Runs a command in a local PowerShell runspace (no Microsoft 365 session). */
	private static native List<Hashtable> executePSCommand(String command, String[] columns, NativeException nativeException);

	private static native void removeRunSpaceCache(String module, Properties creds, String sessionId, NativeException nativeException);

	private static native void stopOperations(String module, String sessionId);

	/** Logs the garbage collection details of the native runtime. */
	public static native void logGCDetails();

	public static Hashtable executeExchangeCommandSyncHashTable(String command, String[] columns, O365CredentialProvider.O365Credential credential, String sessionId, NativeException nativeException, boolean proxyConfigured) {
		Hashtable result = exchangeCommandSyncHashTable(command, columns, credential.getCreds(), sessionId, nativeException, proxyConfigured, canUseEXOModule());
		// Session ids are numeric strings, so this parse holds for ids from acquireSessions. The
		// status is updated after every call, even one that returned no result.
		updateSessionStatus(credential, O365SessionHandler.SessionType.EXCHANGE, Long.valueOf(sessionId), nativeException);
		return result;
	}

	public static Hashtable execExchangeCommandSyncHashtable(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException nativeException) {
		// The caller has to hold an EXCHANGE session; without one getSessionId gives null and
		// toString throws NullPointerException.
		return executeExchangeCommandSyncHashTable(command, columns, sessionInfo.credential, sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), nativeException, proxyConfigured);
	}

	public static List<Hashtable> execExchangeCommandSyncList(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException nativeException) {
		Long sessionId = sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE);
		List<Hashtable> result = exchangeCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionId.toString(), nativeException, proxyConfigured, canUseEXOModule());
		updateSessionStatus(sessionInfo.credential, O365SessionHandler.SessionType.EXCHANGE, sessionId, nativeException);
		return result;
	}

	public static Hashtable execMSOnlineCommandSyncHashtable(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException nativeException) {
		Long sessionId = sessionInfo.getSessionId(O365SessionHandler.SessionType.MSOL);
		Hashtable result = executeMSOnlineCommandSyncHashTable(command, columns, sessionInfo.credential.getCreds(), sessionId.toString(), nativeException);
		updateSessionStatus(sessionInfo.credential, O365SessionHandler.SessionType.MSOL, sessionId, nativeException);
		return result;
	}

	public static List<Hashtable> execMSOnlineCommandSyncList(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException nativeException) {
		Long sessionId = sessionInfo.getSessionId(O365SessionHandler.SessionType.MSOL);
		List<Hashtable> result = executeMSOnlineCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionId.toString(), nativeException);
		updateSessionStatus(sessionInfo.credential, O365SessionHandler.SessionType.MSOL, sessionId, nativeException);
		return result;
	}

	public static List<Hashtable> execAzureADCommandSyncList(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException nativeException) {
		Long sessionId = sessionInfo.getSessionId(O365SessionHandler.SessionType.AZURE);
		List<Hashtable> result = executeAzureADCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionId.toString(), nativeException);
		updateSessionStatus(sessionInfo.credential, O365SessionHandler.SessionType.AZURE, sessionId, nativeException);
		return result;
	}

	/** Runs the command in the session of the given type held by sessionInfo. */
	public static List<Hashtable> executeCommandSyncList(O365SessionHandler.SessionType sessionType, String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException nativeException) {
		// Only the SKYPE and TEAMS branches use these values. A null id of a type not held fails
		// at toString there.
		Long sessionId = sessionInfo.getSessionId(sessionType);
		Properties creds = sessionInfo.credential.getCreds();
		List<Hashtable> result;
		switch (sessionType) {
			case EXCHANGE:
				// The Exchange, MSOnline and Azure AD helpers update the session status
				// themselves, so they return at once rather than reaching the second update below.
				return execExchangeCommandSyncList(command, columns, sessionInfo, nativeException);
			case MSOL:
				return execMSOnlineCommandSyncList(command, columns, sessionInfo, nativeException);
			case AZURE:
				return execAzureADCommandSyncList(command, columns, sessionInfo, nativeException);
			case SKYPE:
				result = executeSkypeCommandSyncList(command, columns, creds, sessionId.toString(), nativeException, proxyConfigured);
				break;
			case TEAMS:
				result = executeTeamsCommandSyncList(command, columns, creds, sessionId.toString(), nativeException, proxyConfigured);
				break;
			default:
				// RESTAPI sessions have no PowerShell runspace.
				throw new IllegalArgumentException("No PowerShell session for " + sessionType);
		}
		updateSessionStatus(sessionInfo.credential, sessionType, sessionId, nativeException);
		return result;
	}

	public static List<Hashtable> execPSCommand(String command, String[] columns, NativeException nativeException) {
		return executePSCommand(command, columns, nativeException);
	}

	public static List<Hashtable> execPSCommand(String command, NativeException nativeException) {
		return executePSCommand(command, new String[]{}, nativeException);
	}

	/** A session that ran without errors may be reused by callers that cannot create sessions. */
	private static void updateSessionStatus(O365CredentialProvider.O365Credential credential, O365SessionHandler.SessionType sessionType, Long sessionId, NativeException nativeException) {
		// Any error recorded in nativeException marks the session failed, even when the command
		// also returned data. A NativeException reused over several commands carries earlier
		// errors into this check.
		if (nativeException == null || nativeException.getErrors() == null || nativeException.getErrors().isEmpty()) {
			credential.addSuccessSessions(sessionType, sessionId);
		} else {
			credential.addFailureSession(sessionType, sessionId);
		}
	}

	public static O365SessionHandler.SessionInfo acquireSessions(O365CredentialProvider.O365Credential credential, O365SessionHandler.SessionType[] sessionTypes) throws NativeException {
		return acquireSessions(credential, true, sessionTypes);
	}

	/**
	 * Claims a free session slot of the credential for every type; null (with nothing held) when a
	 * type has no free slot. Without isAllowedToCreate only slots whose session worked before qualify.
	 */
	public static O365SessionHandler.SessionInfo acquireSessions(O365CredentialProvider.O365Credential credential, boolean isAllowedToCreate, O365SessionHandler.SessionType[] sessionTypes) throws NativeException {
		if (credential == null || credential.isDeleted()) {
			return null;
		}
		O365SessionHandler.SessionInfo sessionInfo = new O365SessionHandler.SessionInfo(credential);
		// An empty sessionTypes array gives an empty SessionInfo, not null.
		for (O365SessionHandler.SessionType sessionType : sessionTypes) {
			long sessionId = credential.getFreeSession(sessionType, isAllowedToCreate);
			if (sessionId == -1) {
				// All or nothing: slots already claimed for earlier types are given back before
				// null is returned.
				sessionInfo.releaseSession();
				return null;
			}
			sessionInfo.addSessionId(sessionType, sessionId);
		}
		return sessionInfo;
	}

	/** Stops the commands running in the sessions held by sessionInfo. */
	public static void stopOperationsForSession(O365SessionHandler.SessionInfo sessionInfo) {
		// Locks the same monitor as the SessionInfo methods, so releaseSession cannot clear the
		// map during the iteration.
		synchronized (sessionInfo) {
			for (Map.Entry<O365SessionHandler.SessionType, Long> session : sessionInfo.acquiredSessions.entrySet()) {
				try {
					stopOperations(session.getKey().name(), session.getValue().toString());
				} catch (Throwable e) {
					logger.log(Level.INFO, "Unable to stop the operations of session " + session, e);
				}
			}
		}
	}

	private static void removeRunSpaceCache(O365SessionHandler.SessionType sessionType, O365CredentialProvider.O365Credential credential, long sessionId, NativeException nativeException) {
		try {
			removeRunSpaceCache(sessionType.name(), credential.getCreds(), String.valueOf(sessionId), nativeException);
		} finally {
			// Marked failed before it is given back, so callers that may not create sessions will
			// not pick this slot.
			credential.addFailureSession(sessionType, sessionId);
			credential.releaseSession(sessionType, sessionId);
		}
	}

	public static void removeExchangeRunSpaceCache(O365CredentialProvider.O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpaceCache(O365SessionHandler.SessionType.EXCHANGE, credential, sessionId, nativeException);
	}

	public static void removeMSOnlineRunSpaceCache(O365CredentialProvider.O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpaceCache(O365SessionHandler.SessionType.MSOL, credential, sessionId, nativeException);
	}

	public static void removeAzureADRunSpaceCache(O365CredentialProvider.O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpaceCache(O365SessionHandler.SessionType.AZURE, credential, sessionId, nativeException);
	}

	public static void removeSkypeRunSpaceCache(O365CredentialProvider.O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpaceCache(O365SessionHandler.SessionType.SKYPE, credential, sessionId, nativeException);
	}

	public static void removeTeamsRunSpaceCache(O365CredentialProvider.O365Credential credential, long sessionId, NativeException nativeException) {
		removeRunSpaceCache(O365SessionHandler.SessionType.TEAMS, credential, sessionId, nativeException);
	}

	public static String getSystemArchitecture() {
		// os.arch reports the architecture of the running JVM, so a 32-bit JVM on a 64-bit system
		// reports x86.
		return System.getProperty("os.arch");
	}

	/** Whether Exchange sessions use the Exchange Online module (EXO_MODULE of the execution policy). */
	private static synchronized boolean canUseEXOModule() {
		if (canUseEXOModule == null) {
			JSONObject policy = ProductHandler.getExecutionPolicy();
			// Any one of the three flags is enough; a missing policy means no EXO module.
			canUseEXOModule = policy != null && (policy.optBoolean("EXO_MODULE", false) || policy.optBoolean("FORCE_EXO_MODULE", false) || policy.optBoolean("MANDATE_EXO_MODULE", false));
		}
		return canUseEXOModule;
	}

	public static synchronized void resetCanUseEXOModuleStatus() {
		canUseEXOModule = null;
	}

	/**
	 * Reads conf/SessionConfiguration.json: [{"MODULE":"REPORT","MAX_LIMIT":2,"MIN_LIMIT":1,"MAX_LIMIT_3":2},..].
	 * Null when the file is absent.
	 */
	public static synchronized Map<String, Integer> getModuleVsSessionConfig() {
		if (moduleVsSessionConfig == null) {
			File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "SessionConfiguration.json");
			if (!file.isFile()) {
				// An absent file is not cached; the file is checked again on each call.
				return null;
			}
			try {
				JSONArray modules = new JSONArray(FileUtil.fileToString(file.getAbsolutePath()));
				Map<String, Integer> config = new HashMap<>();
				for (int i = 0; i < modules.length(); i++) {
					JSONObject module = modules.getJSONObject(i);
					// A module without MODULE, or with a non-integer limit, throws here and
					// rejects the whole file.
					String name = module.getString("MODULE");
					for (String key : module.keySet()) {
						// For {"MODULE":"REPORT","MAX_LIMIT":2,"MIN_LIMIT":1,"MAX_LIMIT_3":2} this
						// gives REPORT=2, REPORT_3=2 and REPORT_MIN=1. Other keys are ignored, and
						// a later entry with the same MODULE overwrites the earlier one.
						if (key.equals("MAX_LIMIT")) {
							config.put(name, module.getInt(key));
						} else if (key.startsWith("MAX_LIMIT_")) {
							config.put(name + "_" + key.substring("MAX_LIMIT_".length()), module.getInt(key));
						} else if (key.equals("MIN_LIMIT")) {
							config.put(name + "_MIN", module.getInt(key));
						}
					}
				}
				// Published only after the whole array parsed, so a partly read configuration is
				// never cached.
				moduleVsSessionConfig = config;
			} catch (Exception e) {
				logger.log(Level.INFO, "Unable to read the session configuration", e);
				// A failed read is not cached, so every call reads the file again and logs again.
				return null;
			}
		}
		return moduleVsSessionConfig;
	}

	public static synchronized void resetSessionConfig() {
		moduleVsSessionConfig = null;
	}

	/** Maximum sessions of a module (e.g. REPORT_3, MANAGEMENT); -1 when not configured. */
	public static int getSessionLimit(String module) {
		// getSessionLimit is not synchronized itself; the map is never changed after it is
		// published.
		Map<String, Integer> config = getModuleVsSessionConfig();
		if (config == null) {
			return -1;
		}
		Integer limit = config.get(module);
		return limit != null ? limit : -1;
	}

	/** Minimum sessions of a module; -1 when not configured. */
	public static int getMinimumLimit(String module) {
		// Matches the "_MIN" suffix that getModuleVsSessionConfig gives MIN_LIMIT.
		return getSessionLimit(module + "_MIN");
	}
}
