/*
 * Installs a patch file through the update manager, prints a one-line JSON summary via ConsoleOut,
 * then exits the JVM. Success comes from UpdateManagerUtil.getTaskStatus. On failure,
 * STATUS_MESSAGE is chosen from system properties the update run leaves set, and error codes come
 * from the update state and product statistics.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import org.json.JSONObject;

public class UpdatePatch {

	public static void doAction(String version,String buildNo,String ppmPatch) {

		try {
			JSONObject result = new JSONObject();
			String homeDir = System.getProperty("user.dir");
			// Derives home the same way as RoboUpdateProcess.main.
			int m = homeDir.lastIndexOf("\\");
			homeDir = homeDir.substring(0, m);

			boolean updateStatus = false;
			int errorCode = 0;
			String productError = null;
			try {
				System.setProperty("IsWebUpdate", "true");
				System.setProperty("server.home", homeDir);
				String path = homeDir;
				// ppmPatch is a file name inside the home's patch\roboupdate folder.
				String ppmNameFullPath =path+ "\\patch\\roboupdate\\" + ppmPatch;
				String[] arg = new String[] { "-u", "conf", "-h", path, "-c", "-option", "i", "-ppmPath",
						ppmNameFullPath };
				UpdateManagerUtil.setHomeDirectory(path);
				UpdateManager um = new UpdateManager(arg);
				UpdateManager.initLog(homeDir, "conf");
				um.init();
				updateStatus = UpdateManagerUtil.getTaskStatus();
				try {
					errorCode = UpdateManager.getUpdateState().getErrorCode();
					productError = UpdateManager.getProductStat("PRODUCT_ERROR");
				} catch (NoSuchMethodError nsm) {
					result.put("ERROR_MESSAGE", nsm.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (updateStatus) {
				result.put("STATUS_MESSAGE", RoboUpdateConstants.MESSAGE_PATCH_APPLIED);
			} else {
				if (System.getProperty(RoboUpdateConstants.UPDATE_FAILURE_MESSAGE) != null) {
					result.put("STATUS_MESSAGE", "UPDATE_FAILURE_MESSAGE");
				}
				String updateStep = System.getProperty(RoboUpdateConstants.UPDATE_STEP);
				// For example, a step of 4 is below 8 and is reported as a pre-update problem,
				// while a missing or higher step falls to PATCH FAILED. A non-numeric value makes
				// parseLong throw into the outer catch, so no JSON is printed.
				if (updateStep != null && Long.parseLong(updateStep) < RoboUpdateConstants.UPDATE_STEP_PREPROCESSOR_SUCCESS) {
					String updateMessage = System.getProperty(RoboUpdateConstants.UPDATE_MESSAGE);
					if ((updateMessage != null)
							&& (Long.parseLong(updateMessage) == RoboUpdateConstants.UPDATE_MESSAGE_RESTART_REQUIRED)) {
						result.put("STATUS_MESSAGE", RoboUpdateConstants.MESSAGE_RESTART_FOR_NEW_INSTALLER);
					} else {
						result.put("STATUS_MESSAGE", RoboUpdateConstants.MESSAGE_PATCH_PREUPDATE_FAILED);
					}
				} else {
					result.put("STATUS_MESSAGE", RoboUpdateConstants.MESSAGE_PATCH_FAILED);
					// Zero means the update state gave no error code.
					if (errorCode != 0) {
						result.put("ERROR_CODE", errorCode);
					}
					if (productError != null) {
						try {
							// A numeric PRODUCT_ERROR replaces ERROR_CODE, and a non-numeric one
							// is kept as text under PRODUCT_ERROR.
							errorCode = Integer.parseInt(productError);
							result.put("ERROR_CODE", errorCode);
						} catch (Exception e) {
							result.put("PRODUCT_ERROR", productError);
						}
					}

				}
			}
			ConsoleOut.println(result.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Reached on every path, including after a printed exception.
		System.exit(0);
	}

}
