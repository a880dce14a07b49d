package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Calls into the native Exchange library that connects to an organization (EWS or Exchange
 * PowerShell) and keeps its PowerShell runspaces. Each native call answers a JSON text.
 */
public class ExchangeManagedNative {

	/**
	 * System.loadLibrary maps this name to the platform file name, which on Windows is
	 * CalvoDexRMPExchange.dll, as the log line below shows.
	 */
	private static final String LIBRARY_NAME = "CalvoDexRMPExchange";

	static {
		// Throwable is caught because a failed load raises UnsatisfiedLinkError, which is an
		// Error. The class still initializes, and each wrapper below catches the failure of its
		// own native call later.
		try {
			LogWriter.general.info("ExchangeManagedNative loadLibrary : " + LIBRARY_NAME + ".dll");
			System.loadLibrary(LIBRARY_NAME);
		} catch (Throwable e) {
			LogWriter.general.severe("Unable to load " + LIBRARY_NAME + " : " + LogWriter.getStackTrace(e));
		}
	}

	private static native String nativeConnectToOrganization(String accountDetails, String ewsUrl, long accountId, int exchangeType);

	private static native void nativeCloseExchangePowerShellRunspaces();

	private static native String nativeBackupMailbox(String backupRequest);

	private static native String nativeGetMailboxes(String accountDetails, String ewsUrl, long accountId, int exchangeType);

	private static native String nativeGetGroupMailboxOwner(long accountId, String groupGuid);

	private static native void nativeStopMailboxBackup(long backupId, long mailboxId);

	/**
	 * Connects to the organization of the account. The answer has "status" (true when connected)
	 * and, when not connected, "errorMsg", a resource key of the reason.
	 */
	public static HashMap<String, Object> connectToOrganization(Properties accountDetails, String ewsUrl, Long accountId, Integer exchangeType) {
		// These are the defaults. An empty answer, or a call that throws, is reported as not
		// connected, with the generic reason.
		HashMap<String, Object> connectionStatus = new HashMap<>();
		connectionStatus.put("status", false);
		connectionStatus.put("errorMsg", "rmp.exchange.common.connect_organization_failed");
		try {
			JSONObject details = new JSONObject();
			// Only entries whose key and value are both Strings are passed, defaults included. The
			// native side gets one flat JSON object of text values.
			for (String key : accountDetails.stringPropertyNames()) {
				details.put(key, accountDetails.getProperty(key));
			}
			String result = nativeConnectToOrganization(details.toString(), ewsUrl, accountId, exchangeType);
			if (result != null && !result.isEmpty()) {
				JSONObject response = new JSONObject(result);
				// A missing "status" counts as not connected. "errorMsg" keeps the generic key
				// unless the answer carries its own.
				connectionStatus.put("status", response.optBoolean("status", false));
				if (response.has("errorMsg")) {
					connectionStatus.put("errorMsg", response.getString("errorMsg"));
				}
			}
		} catch (Throwable e) {
			LogWriter.general.severe("Exception in ExchangeManagedNative.connectToOrganization : " + LogWriter.getStackTrace(e));
		}
		return connectionStatus;
	}

	/** Closes the Exchange PowerShell runspaces the native library keeps open. */
	public static void closeExchangePowerShellRunspaces() {
		try {
			nativeCloseExchangePowerShellRunspaces();
		} catch (Throwable e) {
			LogWriter.general.severe("Exception in ExchangeManagedNative.closeExchangePowerShellRunspaces : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Backs up one mailbox over the connection of its organization: the native library reads the
	 * folders and items of the mailbox (skipping the excluded folder ids), writes the items under the
	 * backup data path of the repository and answers what it backed up: "status" (1 done, 2 done with
	 * warnings, 0 failed), "errorMsg", "mailboxNotFound", "invalidLicense", "itemsCount", "backupSize",
	 * "successItems", "warningItems", "failedItems", and the documents to index, "folders" and "items".
	 * A call that fails answers status 0 with the reason in errorMsg.
	 */
	public static JSONObject backupMailbox(JSONObject backupRequest) {
		JSONObject response = new JSONObject();
		try {
			// Any non-empty answer is returned as the native library gave it, including one with
			// status 0. Text that is not JSON throws and ends in the failure answer below.
			String result = nativeBackupMailbox(backupRequest.toString());
			if (result != null && !result.isEmpty()) {
				return new JSONObject(result);
			}
			response.put("status", 0);
			response.put("errorMsg", "rmp.exchange.common.backup_has_failed");
		} catch (Throwable e) {
			LogWriter.general.severe("Exception in ExchangeManagedNative.backupMailbox : " + LogWriter.getStackTrace(e));
			response.put("status", 0);
			response.put("errorMsg", "rmp.exchange.common.backup_has_failed");
		}
		return response;
	}

	/** Asks the native library to stop the backup of the mailbox that is running in the backup. */
	public static void stopMailboxBackup(long backupId, long mailboxId) {
		try {
			nativeStopMailboxBackup(backupId, mailboxId);
		} catch (Throwable e) {
			LogWriter.general.severe("Exception in ExchangeManagedNative.stopMailboxBackup : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * The mailboxes of the organization of the account: "status", "errorMsg" when it failed, and
	 * "mailboxes", each with GUID, DISPLAY_NAME, PRIMARY_SMTP_ADDRESS, UPN and MAILBOX_TYPE
	 * (O365Constants.RecipientType ordinal).
	 */
	public static JSONObject getMailboxes(Properties accountDetails, String ewsUrl, Long accountId, Integer exchangeType) {
		try {
			JSONObject details = new JSONObject();
			for (String key : accountDetails.stringPropertyNames()) {
				details.put(key, accountDetails.getProperty(key));
			}
			String result = nativeGetMailboxes(details.toString(), ewsUrl, accountId, exchangeType);
			if (result != null && !result.isEmpty()) {
				return new JSONObject(result);
			}
		} catch (Throwable e) {
			LogWriter.general.severe("Exception in ExchangeManagedNative.getMailboxes : " + LogWriter.getStackTrace(e));
		}
		// This is reached when the answer is null or empty, or when the call or the parse throws.
		return new JSONObject().put("status", false).put("errorMsg", "rmp.exchange.common.mailbox_refresh_failed");
	}

	/** The UPN of an owner of the group mailbox, over the connection of the account; null when none. */
	public static String getGroupMailboxOwner(long accountId, String groupGuid) {
		try {
			// A null from the native library is passed on as null, the same as the value after a
			// failure.
			return nativeGetGroupMailboxOwner(accountId, groupGuid);
		} catch (Throwable e) {
			LogWriter.general.severe("Exception in ExchangeManagedNative.getGroupMailboxOwner : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
}
