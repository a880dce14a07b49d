/*
 * Installs this application as a Windows service and manages it at run time, using wrapper.exe,
 * the `sc` tool, a native handler and the Java Service Wrapper's WrapperManager. The service name
 * is resolved once, when the class loads, and the service check reads it from there. The two
 * install methods share the static isServiceInstalled flag, and the credential-based install also
 * returns it. Before either credential method runs any command, it checks the account through the
 * native handler, and it returns false straight away if that check fails. stopWrapper first makes
 * the marker file match how the process was launched, and then asks the wrapper to stop or
 * restart.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperGroup;
import org.tanukisoftware.wrapper.WrapperManager;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class WrapperUtil {
	/**
	 * Written by installAsService and installServiceWithCredentials; the second returns it, so
	 * after that call it holds that call's outcome.
	 */
	public static boolean isServiceInstalled = false;

	private static int setInstallStatus = 0;
	/**
	 * The status values are distinct powers of two (1, 2, 4 … 32, 32768), so several can be ORed
	 * into one int and tested bit by bit.
	 */
	public static final int SERVICE_NOT_INSTALLED = 0;
	public static final int SERVICE_INSTALLED = 1;
	public static final int SERVICE_RUNNING = 2;
	public static final int SERVICE_IS_INTERACTIVE = 4;
	public static final int SERVICE_IS_AUTOMATIC = 8;
	public static final int SERVICE_IS_MANUAL = 16; // demand service
	public static final int SERVICE_STARTUP_DISABLED = 32;
	public static final int QUERY_FAILURE = 32768;

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	private static String serviceName;
	
	static {
		// Runs once at class load: the service name comes from the wrapper property, and if that
		// lookup throws, the product display name is used instead.
		try {
			serviceName = HAClusterUtil.getWrapperProperty("wrapper.ntservice.name");
		} catch (Exception e) {
			e.printStackTrace();
			serviceName = CommonUtil.getProductDisplayName();
		}
	}

	/**
	 * 
	 * @return true if the software is installed as a service
	 */
	public static boolean isInstalledAsService() {
		// Asks the native layer about the name resolved at class load, not a freshly read
		// property.
		return ADSNativeHandler.isServiceInstalled(serviceName);

	}

	public static void installAsService() {
		try {
			// `start /b` runs wrapper.exe in the background, and exec does not wait for it, so the
			// flag is set once the command is launched, whether or not the install later succeeds.
			Runtime.getRuntime().exec("cmd /c start /b wrapper.exe -i ..\\conf\\wrapper.conf");
			isServiceInstalled = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean installServiceWithCredentials(JSONObject cred) {
		ArrayList<String> params = new ArrayList<String>();
		boolean isPrivilegesExist = false;
		try {
			// Missing keys become null arguments; if authentication fails, the method returns
			// false before the flag is touched.
			isPrivilegesExist = ADSNativeHandler.authenticateADCredentials(cred.optString("DOMAIN", null), cred.optString("ACCOUNT_NAME", null), cred.optString("PASSWORD", null));
			if (!isPrivilegesExist) {
				return false;
			}
			// Cleared first, so a run whose output never confirms the install returns false.
			isServiceInstalled = false;

			params.add("wrapper.exe");
			params.add("-i");
			params.add("..\\conf\\wrapper.conf");
			// The account is written as DOMAIN\ACCOUNT_NAME; for example, DOMAIN "CORP" and
			// ACCOUNT_NAME "svc" give wrapper.ntservice.account=CORP\svc.
			params.add("wrapper.ntservice.account" + "=" + cred.optString("DOMAIN", null) + "\\" + cred.optString("ACCOUNT_NAME", null));
			params.add("wrapper.ntservice.password" + "=" + cred.optString("PASSWORD", null));
			List<String> lines = null;
			lines = ProcessUtil.executeAndGetOutput(params, null);
			for (String line : lines) 
			{
				// A line counts as a success only if it contains the configured display name and
				// does not contain "not installed"; the first such line ends the scan.
				if (line.contains( HAClusterUtil.getWrapperProperty("wrapper.ntservice.displayname")) && !line.contains("not installed")) 
				{
					WrapperUtil.isServiceInstalled = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays false if any step above throws.
		return isServiceInstalled;
	}

	/**
	 * Returns the service credential details configured for this product
	 *
	 * @return
	 */
	public static JSONObject getServiceCredential() {
		// Two steps: the product's SERVICE_CREDENTIAL_ID parameter gives an id, and that id
		// selects the credential object.
		String id = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "SERVICE_CREDENTIAL_ID");
		return CommonUtil.getServiceCredential(id);
	}

	/**
	 *
	 * @param securityGroupName
	 * @return true if the running user belongs to the given group
	 */
	public static boolean isRunningWithPrivilege(String securityGroupName) {
		boolean hasPrivilege = false;

		try {
			// Matches group names case-insensitively and stops at the first hit; it returns false
			// when no group matches or the lookup throws.
			List<WrapperGroup> groups = WrapperManager.getUser(true).getGroups();
			for (WrapperGroup wg : groups) {
				if (wg.getGroup().equalsIgnoreCase(securityGroupName)) {
					hasPrivilege = true;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return hasPrivilege;
	}
	
	public static boolean updateServiceCredentials(JSONObject cred) {
		
		try {
			String result = null;
			Process updateProcess = null;
			boolean isPrivilegesExist = ADSNativeHandler.authenticateADCredentials(cred.optString("DOMAIN", null), cred.optString("ACCOUNT_NAME", null), cred.optString("PASSWORD", null));
			if (!isPrivilegesExist) 
			{
				return false;
			}

			// Reads the wrapper property again here, instead of using the name cached at class
			// load.
			String productName =  HAClusterUtil.getWrapperProperty("wrapper.ntservice.name");
			List<String> command = new ArrayList<>();
			command.add("sc");
			command.add("config");
			command.add(productName);
			// `sc config` takes each `key=` and its value as separate tokens, so `obj=` and
			// `password=` are added apart from their values.
			command.add("obj=");
			command.add(cred.optString("DOMAIN", null) + "\\" + cred.optString("ACCOUNT_NAME", null));
			command.add("password=");
			command.add(cred.optString("PASSWORD", null));
			ProcessBuilder processBuilder = new ProcessBuilder(command);

			updateProcess = processBuilder.start();

			BufferedReader in = new BufferedReader(new InputStreamReader(updateProcess.getInputStream()));

			// Returns true on the first output line containing "SUCCESS"; it returns false if the
			// output ends without one or anything throws.
			while ((result = in.readLine()) != null) {
				if (result.contains("SUCCESS")) {
					return true;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static void stopWrapper(boolean isRestart) {

		try {
			// Marker file at <server.home>/bin/wrapper.service.
			File serviceFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "wrapper.service");
			// When launched as a service, the marker is created if it is missing; otherwise any
			// existing marker is deleted, so before stopping the file shows the current launch
			// mode.
			if (WrapperManager.isLaunchedAsService()) {
				if (!serviceFile.exists()) {
					logger.log(Level.INFO, "wrapper.service file creation status : {0}", serviceFile.createNewFile());
				}
			} else {
				if (serviceFile.exists()) {
					com.calvodex.ads.fw.onpremise.util.FileUtil.deleteFile(serviceFile);
				}
			}

			// Both calls return to the caller instead of blocking; a plain stop requests exit code
			// 0.
			if (isRestart) {
				WrapperManager.restartAndReturn();
			} else {
				WrapperManager.stopAndReturn(0);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while wrapper stop ", e);
		}

	}
}
