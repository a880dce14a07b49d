/*
 * Manages the product's service wrapper on Windows by running wrapper.exe with the config in
 * ..\conf to query the service, install it with or without a domain account, and check the running
 * user's groups, then marks the run mode before stopping or restarting. The query and both install
 * methods share the static isServiceInstalled flag, and the two that read output use the same
 * display-name test.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.Iterator;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import org.tanukisoftware.wrapper.WrapperGroup;
import org.tanukisoftware.wrapper.WrapperManager;

public class WrapperUtil {
  
    /**
     * Reset to false at the start of each query or credential install, and set true only by a
     * matching output line, or at once when installAsService launches its command.
     */
    public static boolean isServiceInstalled = false;
    private static int setInstallStatus = 0;
    
    public static boolean isInstalledAsService()
    {
        isServiceInstalled = false;
        try
        {
            // The -q switch asks wrapper.exe for the service status, and the relative config path
            // resolves against the current working directory.
            Iterator itr = ProcessUtil.executeAndGetOutput(false, "cmd", "/c" + " start /b wrapper.exe -q ..\\conf\\wrapper.conf").iterator();
            while(itr.hasNext())
            {
                String line = (String)itr.next();
                // A line holding the configured display name passes unless it also holds "not
                // installed", so a status ending "is not installed" leaves the flag false.
                if(line.contains(HAClusterUtil.getWrapperProperty("wrapper.ntservice.displayname")) && !line.contains("not installed"))
                {
                    isServiceInstalled = true;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure leaves the flag false, so the method reports the service as not
            // installed.
            ex.printStackTrace();
        }
        return isServiceInstalled;
    }
    
    public static void installAsService()
    {
        try
        {
            // exec returns once the command starts, so the flag is set without waiting for the
            // install result.
            Runtime.getRuntime().exec("cmd /c start /b wrapper.exe -i ..\\conf\\wrapper.conf");
            isServiceInstalled = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static boolean installServiceWithCredentials(JSONObject cred)
    {
        try
        {
            // A failed domain check returns false before the flag is reset, leaving its earlier
            // value unchanged.
            if(!ADSNativeHandler.authenticateADCredentials(cred.getString("DOMAIN"), cred.getString("ACCOUNT_NAME"), cred.getString("PASSWORD")))
            {
                return false;
            }
            isServiceInstalled = false;
            // Separate arguments keep values such as DOMAIN\ACCOUNT_NAME intact even if they hold
            // spaces.
            ProcessBuilder pb = new ProcessBuilder(new java.io.File("wrapper.exe").getAbsolutePath(), "-i", "..\\conf\\wrapper.conf", "wrapper.ntservice.account=" + cred.getString("DOMAIN")+"\\"+cred.getString("ACCOUNT_NAME"), "wrapper.ntservice.password=" + cred.getString("PASSWORD"));
            // Merging stderr into stdout lets the single reader below drain both streams.
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            java.util.List<String> output = new java.util.ArrayList<String>();
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(proc.getInputStream())))
            {
                String outLine;
                while((outLine = reader.readLine()) != null)
                {
                    output.add(outLine);
                }
            }
            Iterator itr = output.iterator();
            while(itr.hasNext())
            {
                String line = (String)itr.next();
                // Same display-name test as isInstalledAsService.
                if(line.contains(HAClusterUtil.getWrapperProperty("wrapper.ntservice.displayname")) && !line.contains("not installed"))
                {
                    isServiceInstalled = true;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // An exception after the reset leaves the result false.
            ex.printStackTrace();
        }
        return isServiceInstalled;
    }

    public static JSONObject getServiceCredential()
    {
        String id= CommonUtil.getProductParamValue(CommonUtil.getProductId(),"SERVICE_CREDENTIAL_ID");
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
			// Passing true asks WrapperManager to include the user's groups, and names match
			// case-insensitively.
			for (WrapperGroup  wg : WrapperManager.getUser(true).getGroups()) {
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
	 * Stops (or restarts) the product through the service wrapper. bin/wrapper.service records
	 * whether the product runs as a service, so that the next start knows how it was run.
	 */
	public static void stopWrapper(boolean isRestart) {
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ADSLogger");
		try {
			java.io.File serviceFile = new java.io.File(System.getProperty("server.home") + java.io.File.separator + "bin" + java.io.File.separator + "wrapper.service");
			// The marker is created when launched as a service and deleted otherwise, so its
			// presence mirrors the current mode.
			if (WrapperManager.isLaunchedAsService()) {
				if (!serviceFile.exists()) {
					logger.log(java.util.logging.Level.INFO, "wrapper.service file creation status : {0}", serviceFile.createNewFile());
				}
			} else if (serviceFile.exists()) {
				logger.log(java.util.logging.Level.INFO, "wrapper.service file deletion status : {0}", serviceFile.delete());
			}
			if (isRestart) {
				WrapperManager.restartAndReturn();
			} else {
				WrapperManager.stopAndReturn(0);
			}
		} catch (Exception e) {
			// A failure in the marker handling also skips the stop or restart call.
			logger.log(java.util.logging.Level.SEVERE, "Exception while wrapper stop ", e);
		}
	}
}
