/*
 * Connects the Zoho directory app type to the framework and gives it fixed icon names and initial
 * config flags. addDirectory reads the app config ID and Persistence from the input JSON and runs
 * the setup calls for that ID. postAdd then calls initiateSync for the same ID. Both methods log
 * failures instead of rethrowing them. Most other hooks return fixed answers: no delete work, no
 * extra attributes, no permissions, and every entity counted as valid.
 */
package com.calvodex.wsmfw.apf.directory.server.zoho;

import com.adventnet.persistence.Persistence;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.directory.server.APFDirectory;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFBaseZohoDirectoryImpl implements APFDirectory {

	public static final String APP_NAME = ApplicationConstants.APFAppType.ZOHO_DIRECTORY.toString();
	private static Logger logger = Logger.getLogger(APFBaseZohoDirectoryImpl.class.getName());

	@Override
	public String getSmallIcon() { 
		return "icn-zoho-directory-md";
	}

	@Override
	public String getBigIcon() {
	  return "icn-zoho-directory-rounded";
	}

	@Override
	public JSONObject deleteDirectory(JSONObject jsonObject) {
		return null;
	}

	@Override
	public JSONObject addDirectory(JSONObject jsonObject) {
		// Both keys are read outside the try, so a missing key or a value of the wrong type
		// escapes the method instead of being logged. A missing key makes org.json's get throw
		// JSONException.
		Long appConfigId = (Long) jsonObject.get("APP_CONFIG_ID");
		Persistence persistence = (Persistence) jsonObject.get("PERSISTENCE");
		try {
			// Capabilities are added first, then default sync settings, then the product hook. If
			// one step fails, the remaining steps are skipped, the failure is only logged, and the
			// method still returns null.
			APFDirectoryHandler.addImportSyncCapability(persistence, appConfigId);
			APFDirectoryHandler.addProvisioningCapability(persistence, appConfigId);
			APFDirectoryHandler.getDirectoryImpl().setDefaultSyncSettings(appConfigId);
			APFProductImplHandler.handleDirectoryAddition(appConfigId);
		} catch (Exception exception) {
			logger.log(Level.SEVERE, " Exception :: ", exception);
		}
		return null;
	}
    
	@Override
	public void postAdd(JSONObject jsonObject) {
		try {
			Long appConfigId = (Long) jsonObject.get("APP_CONFIG_ID");
			APFDirectoryHandler.getDirectoryImpl().initiateSync(appConfigId);
		} catch (Exception exception) {
			logger.log(Level.SEVERE, " Exception :: ", exception);
		}
	}

	@Override
	public void getAdditionalAttributes(Long aDirectoryID, JSONObject aJSONObject) { }

	@Override
	public List<Long> getValidEntities(Long appConfigId, List<Long> appEntities) {
		// The given list is returned unchanged, so no entity is filtered out.
		return appEntities;
	}

	@Override
	public boolean hasPermissions(Long appId, Long credentialId) { return false; }

	@Override
	public JSONObject getInitialAppConfigParams() {
		JSONObject directoryParams = new JSONObject();
		try {
			directoryParams.put("EDIT_DIRECTORY_DISABLED", true);
			directoryParams.put("DELETE_DIRECTORY_DISABLED", true);
			directoryParams.put("DIRECTORY_PROVIDER", "ZohoDirectory");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception :: ", e);
		}
		return directoryParams;
	}
}
