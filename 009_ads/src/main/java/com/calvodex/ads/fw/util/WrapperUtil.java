/*
 * Installs, checks and reconfigures the product's Windows service, using the Java Service Wrapper
 * executable, the sc command and native calls, and it also checks the running user's group
 * membership. The service name is resolved once, when the class loads, and is used only by the
 * native installed check. The two credential-based methods authenticate the domain account
 * natively before they launch an external process. The public isServiceInstalled flag is shared
 * state: both install methods write it, and installServiceWithCredentials returns it, so
 * concurrent callers can see each other's result.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperGroup;
import org.tanukisoftware.wrapper.WrapperManager;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class WrapperUtil
{
	public static boolean isServiceInstalled = false;
	private static int setInstallStatus = 0;

	/**
	 * Each state flag is a distinct power of two, so states can be combined with OR and tested
	 * with AND; for example, running plus automatic is 0x0002 | 0x0008 = 0x000A.
	 */
	public static final int SERVICE_NOT_INSTALLED      = 0x0000;
	public static final int SERVICE_INSTALLED          = 0x0001;
	public static final int SERVICE_RUNNING            = 0x0002;
	public static final int SERVICE_IS_INTERACTIVE     = 0x0004;
	public static final int SERVICE_IS_AUTOMATIC       = 0x0008;
	public static final int SERVICE_IS_MANUAL          = 0x0010;
	public static final int SERVICE_STARTUP_DISABLED   = 0x0020;

	public static final int QUERY_FAILURE            = 0x8000;

	private static String serviceName;

	static{
		try{
			// If the wrapper property lookup throws, the product display name is used instead, so
			// the native installed check still receives a name.
			serviceName = HAClusterUtil.getWrapperProperty("wrapper.ntservice.name");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			serviceName = CommonUtil.getProductDisplayName();
		}
	}

	/**
	 * Method to check if Product is installed as a windows service
	 */
	public static boolean isInstalledAsService(){
		return ADSNativeHandler.isServiceInstalled(serviceName);
	}

	/**
	 * Installs the product as windows service.
	 */
	public static void installAsService(){
		try{
			// The relative conf path resolves against the process working directory. The flag is
			// set as soon as exec returns without an exception, before the wrapper has reported
			// any result.
			Runtime.getRuntime().exec("cmd /c start /b wrapper.exe -i ..\\conf\\wrapper.conf");
			isServiceInstalled = true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Installs the product as windows service running under the given account.
	 */
	public static boolean installServiceWithCredentials(JSONObject cred){
		try{
			String line;
			// Authenticating the user Credentials
			if(ADSNativeHandler.authenticateADCredentials(cred.optString("DOMAIN", null),
															cred.optString("ACCOUNT_NAME", null), cred.optString("PASSWORD", null)))
			{
				// The flag is reset before installing, so only a matching output line below can
				// turn it true; a failed authentication returns false without touching it.
				isServiceInstalled = false;
				ArrayList<String> installOutput = new ArrayList<String>();
				ProcessBuilder installBuilder = new ProcessBuilder("wrapper.exe", "-i", "..\\conf\\wrapper.conf",
								"wrapper.ntservice.account=" + cred.optString("DOMAIN", null) + "\\" + cred.optString("ACCOUNT_NAME", null),
								"wrapper.ntservice.password=" + cred.optString("PASSWORD", null));
				// Stderr is merged into stdout so one reader drains all output, and reading to the
				// end before waitFor keeps the child from blocking on a full pipe.
				installBuilder.redirectErrorStream(true);
				Process installProcess = installBuilder.start();
				BufferedReader installReader = new BufferedReader(new InputStreamReader(installProcess.getInputStream()));
				try {
					String outputLine;
					while ((outputLine = installReader.readLine()) != null) {
						installOutput.add(outputLine);
					}
				} finally {
					installReader.close();
				}
				installProcess.waitFor();
				for(Iterator<String> it = installOutput.iterator();it.hasNext();)
				{
					line = it.next();
					// Success means a line that names the service display name and does not
					// contain "not installed"; the first such line ends the scan.
					if(line.contains(HAClusterUtil.getWrapperProperty("wrapper.ntservice.displayname")) && !line.contains("not installed"))
					{
						isServiceInstalled = true;
						break;
					}
				}
			}
			else
			{
				return false;
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// After an exception this returns whatever the shared flag holds at that moment, which can
		// be a value left by an earlier call.
		return isServiceInstalled;
	}
	
	/**
	 * Method to get Service Credential
	 * @return JSONObject
	 */
	public static JSONObject getServiceCredential()
	{
		String id = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "SERVICE_CREDENTIAL_ID");
		return CommonUtil.getServiceCredential(id);
	}

	/**
	 * Checks if the user running the product belongs to the given security group
	 * @param securityGroupName
	 * @return boolean
	 */
	public static boolean isRunningWithPrivilege(String securityGroupName){
		boolean hasPrivilege = false;
		try
		{
			for(WrapperGroup wg:WrapperManager.getUser(true).getGroups())
			{
				if(wg.getGroup().equalsIgnoreCase(securityGroupName))
				{
					hasPrivilege = true;
					break;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return hasPrivilege;
	}

	public static boolean updateServiceCredentials(JSONObject cred) {
		try {
			String result = null;
			Process updateProcess = null;
			// Authenticating the user Credentials
			if (ADSNativeHandler.authenticateADCredentials(cred.optString("DOMAIN", null),
					cred.optString("ACCOUNT_NAME", null), cred.optString("PASSWORD", null))) {
				String productName = HAClusterUtil.getWrapperProperty("wrapper.ntservice.name");
				updateProcess = Runtime.getRuntime().exec(
						"sc config \"" + productName + "\" obj= \"" + cred.optString("DOMAIN", null) + "\\" +
								cred.optString("ACCOUNT_NAME", null) +
								"\" password= \"" + cred.optString("PASSWORD", null) + "\"");
				BufferedReader in = new BufferedReader(new InputStreamReader(updateProcess.getInputStream()));
				while ((result = in.readLine()) != null) {
					// Returns true on the first output line that contains SUCCESS; if the output
					// ends without one, or authentication fails, the method falls through to
					// false.
					if (result.contains("SUCCESS")) {
						return true;
					}
				}
			}
		}  catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
