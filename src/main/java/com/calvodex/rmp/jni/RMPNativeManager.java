package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;

/**
 * Calls into the native library of the product's Windows operations.
 */
public class RMPNativeManager {

	/**
	 * System.loadLibrary maps this name to CalvoDexRMPNative.dll on Windows.
	 */
	private static final String LIBRARY_NAME = "CalvoDexRMPNative";

	static {
		try {
			LogWriter.general.info("RMPNativeManager loadLibrary : " + LIBRARY_NAME + ".dll");
			// Every native method of this class needs this load to have succeeded; until then each
			// call has no implementation to bind to.
			System.loadLibrary(LIBRARY_NAME);
		} catch (Exception e) {
			LogWriter.general.severe("Unable to load " + LIBRARY_NAME + " : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Connects to ("connect") or disconnects from ("disconnect") the network share of the path with the
	 * account; answers the result of the call as text.
	 */
	public static native String checkCredentials(String path, String userName, String password, String action);

	/**
	 * Restores the selected Active Directory objects (JSON array text) of the domain from their backups, with
	 * the given credentials (JSON object text, empty for the domain's configured account); answers a JSON object
	 * text with the count of recovered objects (COUNT) and the resulting status id (STATUS_ID).
	 */
	public static native String recoverObjects(long domainId, String restoreData, String credentials);
	/**
	 * Backs up the domain's objects as the operation: all of them for an initial or full backup,
	 * the changes since the last backup otherwise (BackupType ordinal), into the domain's tables and
	 * the indices of the full backup; answers a JSON object text with the count of backed up objects
	 * (COUNT) and the resulting status id (STATUS_ID).
	 */
	public static native String backupObjects(long domainId, long operationId, long fullBackupId, int backupType);
}
