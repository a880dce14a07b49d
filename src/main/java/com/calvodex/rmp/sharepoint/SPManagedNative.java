package com.calvodex.rmp.sharepoint;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.StorageManagedNative;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls into the native SharePoint library that talks to the tenant (connection test, site and
 * list enumeration). The account details go in as JSON text; each call answers a JSON text whose
 * "errorMessage", when present, is thrown.
 */
public class SPManagedNative {

	private static final String LIBRARY_NAME = "CalvoDexRMPSharePoint";

	static {
		// A load failure is logged and not rethrown, so the class still initializes. Each native
		// method then throws UnsatisfiedLinkError when it is called.
		try {
			// System.loadLibrary maps the name to the platform file name; the ".dll" suffix
			// appears only in this log line.
			LogWriter.sharepoint.info("SPManagedNative loadLibrary : " + LIBRARY_NAME + ".dll");
			System.loadLibrary(LIBRARY_NAME);
		} catch (Throwable e) {
			LogWriter.sharepoint.severe("Unable to load " + LIBRARY_NAME + " : " + LogWriter.getStackTrace(e));
		}
	}

	private static native String nativeTestConnection(String accountCredentials, String adminCenterUrl, boolean isAdminCenter);

	private static native String nativeGetLiveLists(String accountCredentials, String siteUrl);

	/** Enumerates the sites of the type; each site found is handed to updateSite of siteEnumerator (a sites.SiteEnumerator). */
	private static native String nativeGetSites(String accountCredentials, String adminCenterUrl, int siteType, Object siteEnumerator);

	/**
	 * Restores the backed up items the restore arguments select (sites, lists, items, options, target) into the
	 * tenant; answers the counts of restored (SUCCESS_COUNT), failed (FAILED_COUNT) and skipped (SKIPPED_COUNT)
	 * items and the total (ITEMS_COUNT). The worker (a restore.RestoreWorker) is given to the library so that it
	 * can add the steps of the run and look for termination.
	 */
	private static native String nativeRestore(String accountCredentials, String restoreArguments, Object restoreWorker);

	/**
	 * Backs up one site collection (its own data) or one site (its webs, lists and items) that the arguments name
	 * (the row of the site collection or site, the backup job and operation, the repository and secret key and the
	 * retention date) into the repository; answers the search documents of what was written (data1Documents for
	 * properties, data3Documents for items) and the count (ITEMS_COUNT) and size (SIZE) transferred.
	 */
	private static native String nativeBackup(String accountCredentials, String backupArguments, Object backupThread);

	private static JSONObject toJSON(String result) {
		// A null or empty answer is turned into an error, so callers never receive a silent empty
		// object. Text that is not JSON makes the JSONObject constructor throw JSONException.
		JSONObject response = (result == null || result.isEmpty()) ? new JSONObject().put("errorMessage", "No response from the native SharePoint library") : new JSONObject(result);
		// Any answer carrying errorMessage throws, even if it also holds data.
		// IllegalStateException is unchecked, so the public methods do not declare it.
		if (response.has("errorMessage")) {
			throw new IllegalStateException(response.getString("errorMessage"));
		}
		return response;
	}

	/** Connects to the tenant with the account credentials; throws when the connection fails. */
	public static void testConnection(JSONObject accountCredentials, String adminCenterUrl, boolean isAdminCenter) {
		toJSON(nativeTestConnection(accountCredentials.toString(), adminCenterUrl, isAdminCenter));
	}

	/** The lists of the site as they are now in the tenant (from "lists" of the answer). */
	public static JSONArray getLiveLists(JSONObject accountCredentials, String siteUrl) {
		// optJSONArray gives null when "lists" is absent or is not an array, so callers must
		// handle null.
		return toJSON(nativeGetLiveLists(accountCredentials.toString(), siteUrl)).optJSONArray("lists");
	}

	/** Enumerates the sites of the type (SPConstants.SiteType ordinal) into the enumerator. */
	public static void getSites(JSONObject accountCredentials, String adminCenterUrl, int siteType, Object siteEnumerator) {
		toJSON(nativeGetSites(accountCredentials.toString(), adminCenterUrl, siteType, siteEnumerator));
	}

	/** Backs up the site collection or site the arguments name; the answer holds the documents to index and the counts. Throws when the backup fails. */
	public static JSONObject backup(JSONObject accountCredentials, JSONObject backupArguments, Object backupThread) {
		return toJSON(nativeBackup(accountCredentials.toString(), backupArguments.toString(), backupThread));
	}

	/** Restores the items the arguments select; the answer holds the counts of the run. Throws when the restore fails. */
	public static JSONObject restore(JSONObject accountCredentials, JSONObject restoreArguments, Object restoreWorker) {
		return toJSON(nativeRestore(accountCredentials.toString(), restoreArguments.toString(), restoreWorker));
	}

	/** Reads a backed up file from the repository path, decrypts it and writes it to destinationPath. */
	public static void downloadFileDecrypted(String sourceFilePath, String destinationPath, String secretKey, long repositoryId, long pathId, long localRepositoryId) throws Exception {
		// The argument order differs from this method's: the local repository id comes first and
		// the source path fifth.
		JSONObject response = StorageManagedNative.downloadFileDecrypted(localRepositoryId, destinationPath, repositoryId, pathId, sourceFilePath, secretKey);
		if (response.has("errorMessage")) {
			// Unlike the other calls, this one throws a checked Exception.
			throw new Exception(response.getString("errorMessage"));
		}
	}
}
