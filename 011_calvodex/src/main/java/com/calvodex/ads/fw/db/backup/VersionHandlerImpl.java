/*
 * Builds a JSON version stamp of the running product and checks a backup's stamp against it before
 * restore. getCurrentVersion gathers build number, current time, product name and database name.
 * isCompatible parses both stamps and compares the build number first, then the database name,
 * case-insensitively. It prints the first mismatch to the console. On a mismatch it deletes the
 * restore_started marker under server.home/bin.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;

import org.json.JSONObject;

public class VersionHandlerImpl implements VersionHandler{
	public VersionHandlerImpl() {
	}

	/**
	 * Returns null if any lookup or put throws.
	 */
	public String getCurrentVersion() {
		String versionProperties = null;
		JSONObject productDetails = new JSONObject();
		try {
			productDetails.put("versionNo", CommonUtil.getBuildNumber());
			productDetails.put("backupTime", System.currentTimeMillis());
			productDetails.put("productName", CommonUtil.getProductName());
			productDetails.put("dbName", PersistenceInitializer.getConfigurationValue("DBName"));
		 	versionProperties = productDetails.toString();
  		}
       	catch(Exception ex){
   			ex.printStackTrace();
      	}
       	return versionProperties;
	}

	public boolean isCompatible(String buildNumberZip) {
		String buildNumberConf = getCurrentVersion();
		String dbNameConf = "";
		String dbNameZip = "";
		try {
			JSONObject buildNoConfFile = new JSONObject(buildNumberConf);
			buildNumberConf = buildNoConfFile.optString("versionNo", null);
			dbNameConf = buildNoConfFile.optString("dbName", null);
			
			JSONObject BuildNoZip = new JSONObject(buildNumberZip);
			buildNumberZip = BuildNoZip.optString("versionNo", null);
			dbNameZip = BuildNoZip.optString("dbName", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean isCompatible = true;
		// A null current build number skips this check. When the backup text fails to parse,
		// buildNumberZip keeps the whole raw string, so it will not equal a plain version number.
		if (buildNumberConf != null && !buildNumberConf.equalsIgnoreCase(buildNumberZip)) {
			ConsoleOut.println("\n Cannot restore backup.\n Expected build number: " + buildNumberConf + "\tBuild Number found in backup: " + buildNumberZip );
			isCompatible = false;
		}
		else if (dbNameConf != null && !dbNameConf.equalsIgnoreCase(dbNameZip)) {
			ConsoleOut.println("\n Cannot restore backup.\n Expected Database: " + dbNameConf + "\tDatabase found in backup: " + dbNameZip );
			isCompatible = false;
		}
		if(!isCompatible) {
			try {
				String restoreFilePathName = System.getProperty("server.home") + File.separator + "bin" + File.separator + "restore_started";
				File restoreFile = new File(restoreFilePathName);
				// The boolean from delete is ignored, so a missing marker is not an error.
				restoreFile.delete();
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return isCompatible;
	}

	public long getCurrentBuildNumber() {
		// Throws NumberFormatException if the build number is not numeric.
		return Long.parseLong(CommonUtil.getBuildNumber());
	}
}
