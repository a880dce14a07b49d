/*
 * Static entry point for AD data synchronization. Each shorter synchronizeData overload fills in
 * defaults and calls the next longer one, ending in the eight-argument version, which builds an
 * OnPremADSyncHandler and runs it. The remaining static methods pass their arguments straight to
 * the common-package ADSyncHandler of the same simple name and return its result. When the class
 * is loaded, the static initializer runs checkCookieSupportable once.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.onpremise.adsync.OnPremADSyncHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Handles synchronization of data acros domains.
 * 
 * 
 */
public class ADSyncHandler {
	
	private static Logger logger = Logger.getLogger(ADSyncHandler.class.getName());

	public static Object obj = new Object();

	static {
		// Any exception from the OS check is printed and swallowed, so a failed settings update
		// does not stop the class from loading.
		try {
			checkCookieSupportable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void synchronizeData(Properties prop) {
		// Defaults after the whole chain: no object classes, isForcefully false, isFullSync false,
		// no ADSyncInterface, dataSyncId 0, no per-object-type domain details,
		// areObjectsDomainSpecific true.
		synchronizeData(prop, null, false);
	}

	public static void synchronizeData(Properties prop,
			String objectClass[]) {
		synchronizeData(prop, objectClass, false, false, null);
	}
	
	public static void synchronizeData(Properties prop,
			String objectClass[], boolean isForcefully) {
		synchronizeData(prop, objectClass, isForcefully, false, null);
	}
	
	public static void synchronizeData(Properties prop, ADSyncInterface adsync) {
		synchronizeData(prop, null, false, false, adsync);
	}
	
	public static void synchronizeData(Properties prop,
			String objectClass[], boolean isForcefully, boolean isFullSync) {
		synchronizeData(prop, objectClass, isForcefully, isFullSync, null);
	}
	
	public static void synchronizeData(Properties prop,
			String objectClass[], boolean isForcefully, boolean isFullSync, ADSyncInterface adsync) {
		// dataSyncId 0 and a null objectTypesDomainDetail are the defaults for every overload
		// shorter than this one.
		synchronizeData(prop, objectClass, isForcefully, isFullSync, adsync, 0,null);
	}
	
	public static void synchronizeData(Properties prop,
			String objectClass[], boolean isForcefully, boolean isFullSync, ADSyncInterface adsync, int dataSyncId) {
		synchronizeData(prop, objectClass, isForcefully, isFullSync, adsync, dataSyncId,null);
	}

	public static void synchronizeData(Properties prop, String objectClass[], boolean isForcefully, boolean isFullSync, ADSyncInterface adsync, int dataSyncId,
			HashMap<String, Properties> objectTypesDomainDetail){
		// Every overload without the areObjectsDomainSpecific argument passes true here.
		synchronizeData(prop, objectClass, isForcefully, isFullSync,true, adsync, dataSyncId,objectTypesDomainDetail);

	}
	public static void synchronizeData( Properties prop,
			String objectClass[], boolean isForcefully, boolean isFullSync,boolean areObjectsDomainSpecific, ADSyncInterface adsync, int dataSyncId,
			HashMap<String, Properties> objectTypesDomainDetail) {

		// The fully qualified type is needed because it shares the simple name ADSyncHandler with
		// this class. A new handler is built on each call, so this class keeps no sync state
		// between calls.
		com.calvodex.ads.fw.common.adsync.ADSyncHandler  adSyncHandler = new OnPremADSyncHandler(prop, objectClass, isForcefully, isFullSync,areObjectsDomainSpecific, adsync, dataSyncId, objectTypesDomainDetail);
		adSyncHandler.synchronizeData();

	}

	
	
	public static String formCustomSearchString(String searchString, Long objectId) throws Exception{

		return com.calvodex.ads.fw.common.adsync.ADSyncHandler.formCustomSearchString(searchString,objectId);
	}

	public static boolean isOneOClock(Long currentTime) {
		return com.calvodex.ads.fw.common.adsync.ADSyncHandler.isOneOClock(currentTime);
	}

	public static boolean isOneOClockSkipped(Long lastTime, Long interval, Long currentTime) {
		return com.calvodex.ads.fw.common.adsync.ADSyncHandler.isOneOClockSkipped(lastTime, interval, currentTime);
	}



	public static Long getTimeIntervalInMillis(Long interval, String unit) {
		return com.calvodex.ads.fw.common.adsync.ADSyncHandler.getTimeIntervalInMillis(interval, unit);
	}

	public static Hashtable getADSyncResults(Long adSyncId, String objectType, String baseDN) throws Exception{
		return com.calvodex.ads.fw.common.adsync.ADSyncHandler.getADSyncResults(adSyncId,  objectType,  baseDN);
	}

	public static void deleteDomainData(String domainName) {
		com.calvodex.ads.fw.common.adsync.ADSyncHandler.deleteDomainData(domainName);
		
	}

	// to check whether the os support cookie related issues
	public static void checkCookieSupportable() {

		String OSName = System.getProperty("os.name");
		String OSversion = System.getProperty("os.version");

		// check for windows xp service pack 3
		if ((OSName.equalsIgnoreCase("Windows XP")) && (OSversion.equalsIgnoreCase("5.1"))) {
			String OSservicePack = System.getProperty("sun.os.patch.level");
			if (OSservicePack.equalsIgnoreCase("Service Pack 3")) {
				try {
					// No criteria is set on the query, so the update is not limited to chosen rows
					// of ADSADSyncSettings. It switches the stored retrieval method to USN when
					// the service pack is exactly Service Pack 3.
					UpdateQuery updateQuery = new UpdateQueryImpl("ADSADSyncSettings");
					updateQuery.setUpdateColumn("SYNC_RETRIEVAL_METHOD", "USN");
					CommonUtil.getPersistence().update(updateQuery);
				} catch (Exception e) {
					// A persistence failure is only printed, and the stored retrieval method is
					// left as it was.
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean isForestFuntionLevel2000(Properties prop) {
		return com.calvodex.ads.fw.common.adsync.ADSyncHandler.isForestFuntionLevel2000(prop);
	}

}
