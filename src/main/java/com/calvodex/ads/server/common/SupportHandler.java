/*
 * Reports whether a registry command for a free tools launcher exists, and returns that command to
 * a request only when per-request conditions hold. The registry lookup runs once at class load,
 * and its result is cached in a static field.
 */
package com.calvodex.ads.server.common;

import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler class to find freetools installation path 
 *
 */
public class SupportHandler {


	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * This field is null when the registry key is absent, and both public methods test that.
	 */
	private static String freeToolsRegistryPath = null;
	static {
		freeToolsRegistryPath = RegistryUtil.isKeyAvailable("HKCR\\ADFreetools\\shell\\open\\command", "REG_EXPAND_SZ");
	}


	public static boolean isFreeToolsInstalled(){
		return (freeToolsRegistryPath != null);
	}
	
	public static String getFreeToolsPath(HttpServletRequest request) {
		String exePath = null;

		try {
			String remoteClient = ProxyUtil.getClientIpAddress(request);
			String homeDir = "";
			String userDir = System.getProperty("user.dir");
			// Takes the parent of the working directory by cutting at the last backslash, so
			// C:\App\bin gives C:\App. Without a backslash, substring throws and the catch leaves
			// the result null.
			int lastSeparatorIndex = userDir.lastIndexOf("\\");
			homeDir = userDir.substring(0, lastSeparatorIndex);
			// The path is returned only for a client on the same host, with the key present and
			// the product not running as a service. Otherwise the method returns null.
			if(CommonUtil.isSameHost(remoteClient) && freeToolsRegistryPath != null && !StartupUtil.isRunningAsService(homeDir)){
				exePath = freeToolsRegistryPath;
				out.log(Level.INFO, "ADFREETOOLSLOG:Free Tools installed path returned"+freeToolsRegistryPath);
			}
			else{
				out.log(Level.INFO, "ADFREETOOLSLOG:null Returned");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exePath;
	}

}
