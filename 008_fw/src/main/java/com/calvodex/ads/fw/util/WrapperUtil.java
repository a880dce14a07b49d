package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperGroup;
import org.tanukisoftware.wrapper.WrapperManager;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * Utility class for wrapper installation and service handling.
 *
 */
public class WrapperUtil {
	public static boolean isServiceInstalled = false;
	private static int setInstallStatus = 0;
	public static final int SERVICE_NOT_INSTALLED = 0;
	public static final int SERVICE_INSTALLED = 1;
	public static final int SERVICE_RUNNING = 2;
	/**
	 * Status values are distinct powers of two, so several can be combined in one int mask and
	 * tested with bitwise AND.
	 */
	public static final int SERVICE_IS_INTERACTIVE = 4;
	public static final int SERVICE_IS_AUTOMATIC = 8;
	public static final int SERVICE_IS_MANUAL = 16;
	public static final int SERVICE_STARTUP_DISABLED = 32;
	public static final int QUERY_FAILURE = 32768;
	private static Logger logger = Logger.getLogger("ADSLogger");
	private static String serviceName;
	
	static {
		try {
			// If the wrapper property cannot be read, the product display name is used as the
			// service name instead.
			serviceName = HAClusterUtil.getWrapperProperty("wrapper.ntservice.name");
		} catch (Exception e) {
			e.printStackTrace();
			serviceName = CommonUtil.getProductDisplayName();
		}
	}
	
	/**
	 * Method to find is service installed
	 * @return boolean
	 */
	public static boolean isInstalledAsService() {
		return ADSNativeHandler.isServiceInstalled(serviceName);
	}
	
	/**
	 * <P>
	 * method to install wrapper as service with local system(default) credentials
	 * NOTE : use this method iff product need to install the service with server 
	 * credentials only. Else use separate credential generating mechanism.
	 * </P>
	 */
	public static void installAsService() {
		try {
			// exec returns as soon as the process starts, so the flag below is set without waiting
			// for wrapper.exe to finish or checking its result.
			Runtime.getRuntime().exec("cmd /c start /b wrapper.exe -i ..\\conf\\wrapper.conf");
			isServiceInstalled = true;
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * <P>
	 * method to install wrapper as a service with service account credentials
	 * </P>
	 * @param cred service account credentials
	 * @return whether the service got installed
	 */
	public static boolean installServiceWithCredentials(JSONObject cred) {
	ArrayList<String> params = new ArrayList<>();
		try {
			if (!ADSNativeHandler.authenticateADCredentials(cred.optString("DOMAIN", null),
					cred.optString("ACCOUNT_NAME", null), cred.optString("PASSWORD", null))) {
				return false;
			}
			// This is reset only after authentication passes, so a rejected credential leaves the
			// previous value untouched.
			isServiceInstalled = false;
			params.add("wrapper.exe");
			params.add("-i");
			params.add("..\\conf\\wrapper.conf");
			params.add("wrapper.ntservice.account=" + cred.optString("DOMAIN", null) + "\\"+ cred.optString("ACCOUNT_NAME", null));
			params.add("wrapper.ntservice.password=" + cred.optString("PASSWORD", null));			
			// Install counts as successful only when an output line names the service display name
			// and does not say "not installed".
			for (Object lineObj : ProcessUtil.executeAndGetOutput(params,null)) {
				String line = (String) lineObj;
				if (line.contains(HAClusterUtil.getWrapperProperty("wrapper.ntservice.displayname"))) {
					if (!line.contains("not installed")) {
						isServiceInstalled = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// After an exception this is false if the reset above already ran, otherwise it is the
		// earlier value.
		return isServiceInstalled;
	}
	
	/**
	 * <P>
	 * method to get service credential, neglect this method iff product don't 
	 * have the service account.
	 * </P>
	 * @return the service credential
	 */
	public static JSONObject getServiceCredential(){
		String id = CommonUtil.getProductParamValue(CommonUtil.getProductId(),
				"SERVICE_CREDENTIAL_ID");

		return CommonUtil.getServiceCredential(id);
	}
	/**
	 * <P>
	 * Method to check given security group is having privilege on current running wrapper service
	 * </P>
	 * @param securityGroupName
	 * @return whether the running user belongs to the group
	 */
	public static boolean isRunningWithPrivilege(String securityGroupName){
		boolean hasPrivilege = false; 
		try {
			for (WrapperGroup  wg : WrapperManager.getUser(true).getGroups()) {
				// Group names are compared case-insensitively, and any failure while reading the
				// groups yields false.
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
	/**
	 * <P>
	 * method to update service credentials
	 * </P>
	 * @param cred service account credentials
	 * @return whether the update succeeded
	 */
	public static boolean updateServiceCredentials(JSONObject cred){
		try {
			String result = null;
			Process updateProcess =null;
			if (ADSNativeHandler.authenticateADCredentials(cred.optString("DOMAIN", null),
					cred.optString("ACCOUNT_NAME", null), cred.optString("PASSWORD", null))) {
				String productName  = HAClusterUtil.getWrapperProperty("wrapper.ntservice.name");
				 updateProcess = Runtime.getRuntime().exec("sc config \""+productName +"\" obj= \"" + cred.optString("DOMAIN", null) + "\\"+ cred.optString("ACCOUNT_NAME", null)+ "\" password= \"" + cred.optString("PASSWORD", null) + "\"");
				BufferedReader in = new BufferedReader(new InputStreamReader(updateProcess.getInputStream()));
				while ((result = in.readLine()) != null) {
					// Only standard output is read, and only a line containing "SUCCESS" counts as
					// an update.
					if(result.contains("SUCCESS")){
						return true;
					}
				}
				
			}
				
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
		
	/**
	 * <P>
	 * important : don't provide wrapper stop anywhere
	 * use this method wisely
	 * </P>
	 * used to stop wrapper
	 * @param isRestart	restart the wrapper instead of stopping it
	 */
	public static void stopWrapper(boolean isRestart) {
		try{
			File serviceFile = new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"wrapper.service");
			// The wrapper.service marker file exists only while running as a service, so it is
			// created or removed to match before stopping.
			if(WrapperManager.isLaunchedAsService()) {
				if (!serviceFile.exists()) {
					logger.log(Level.INFO, "wrapper.service file creation status : {0}", serviceFile.createNewFile());
				}
			} else if (serviceFile.exists()) {
				com.calvodex.ads.fw.onpremise.util.FileUtil.deleteFile(serviceFile);
			}
			if(isRestart) {
				WrapperManager.restartAndReturn();
			} else {
				// Both calls return without waiting, and a stop always uses exit code 0.
				WrapperManager.stopAndReturn(0);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while wrapper stop ", e);
		}
	}
}
