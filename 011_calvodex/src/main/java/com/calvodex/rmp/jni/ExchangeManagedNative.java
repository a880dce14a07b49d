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

	private static final String LIBRARY_NAME = "CalvoDexRMPExchange";

	static {
		try {
			LogWriter.general.info("ExchangeManagedNative loadLibrary : " + LIBRARY_NAME + ".dll");
			System.loadLibrary(LIBRARY_NAME);
		} catch (Throwable e) {
			LogWriter.general.severe("Unable to load " + LIBRARY_NAME + " : " + LogWriter.getStackTrace(e));
		}
	}

	private static native String nativeConnectToOrganization(String accountDetails, String ewsUrl, long accountId, int exchangeType);

	private static native void nativeCloseExchangePowerShellRunspaces();

	/**
	 * Connects to the organization of the account. The answer has "status" (true when connected)
	 * and, when not connected, "errorMsg", a resource key of the reason.
	 */
	public static HashMap<String, Object> connectToOrganization(Properties accountDetails, String ewsUrl, Long accountId, Integer exchangeType) {
		HashMap<String, Object> connectionStatus = new HashMap<>();
		connectionStatus.put("status", false);
		connectionStatus.put("errorMsg", "rmp.exchange.common.connect_organization_failed");
		try {
			JSONObject details = new JSONObject();
			for (String key : accountDetails.stringPropertyNames()) {
				details.put(key, accountDetails.getProperty(key));
			}
			String result = nativeConnectToOrganization(details.toString(), ewsUrl, accountId, exchangeType);
			if (result != null && !result.isEmpty()) {
				JSONObject response = new JSONObject(result);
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
}
