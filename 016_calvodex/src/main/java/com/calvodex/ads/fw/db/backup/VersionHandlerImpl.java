/*
 * Builds the JSON version record stored with a backup and checks a backup's record against a
 * freshly built one before restore. The record holds the build number, the current time in
 * milliseconds, the product name and the DBName setting. isCompatible calls getCurrentVersion
 * itself, so only versionNo and dbName are compared, case-insensitively; backupTime and
 * productName play no part.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

public class VersionHandlerImpl implements VersionHandler {
	
	public String getCurrentVersion() {
		String versionProperties = null;
		JSONObject productDetails = new JSONObject();
		try {
			productDetails.put("versionNo", CommonUtil.getBuildNumber());
			productDetails.put("backupTime",(System.currentTimeMillis()));
			productDetails.put("productName", CommonUtil.getProductName());
			productDetails.put("dbName",PersistenceInitializer.getConfigurationValue("DBName"));
			versionProperties  = productDetails.toString();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return versionProperties ;
 	}
    public boolean isCompatible(String buildNumberZip) {
    	String buildNumberConf = getCurrentVersion();
    	String dbNameConf="";
    	String dbNameZip="";
    	try {
    	JSONObject buildNoConfFile = new JSONObject(buildNumberConf);
    	buildNumberConf = buildNoConfFile.getString("versionNo");
    	dbNameConf = buildNoConfFile.getString("dbName");
    	JSONObject BuildNoZip = new JSONObject(buildNumberZip);
    	buildNumberZip = BuildNoZip.getString("versionNo");
    	dbNameZip = BuildNoZip.getString("dbName");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// Build number is checked first, so a mismatch there prints only the build message even if
    	// the database also differs. If parsing stops partway, fields keep their earlier values;
    	// for example, buildNumberZip stays the raw JSON text and fails the comparison.
    	if(buildNumberConf!=null && !buildNumberConf.equalsIgnoreCase(buildNumberZip)) {
    	    ConsoleOut.println("\n Cannot restore backup.\n Expected build number: "+buildNumberConf+"\tBuild Number found in backup: "+buildNumberZip);
    	    return false;
    	}
    	else if (dbNameConf != null && !dbNameConf.equalsIgnoreCase(dbNameZip)) {
    		ConsoleOut.println("\n Cannot restore backup.\n Expected Database: "+dbNameConf+"\tDatabase found in backup: "+dbNameZip);
    		return false;
    	}
    	else return true;
    }
	@Override
	public long getCurrentBuildNumber() {
		// Throws NumberFormatException when the build number is not a plain decimal integer, such
		// as "1.2".
		return Long.parseLong(CommonUtil.getBuildNumber());
	
	}
}
