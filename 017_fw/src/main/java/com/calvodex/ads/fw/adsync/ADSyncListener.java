package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.ldap.ad.ADSADListener;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.Properties;

/**
 * This is listener class which implements ADSADListener interface which is
 * notified during native synchronization. It delegates the rows to the
 * concerned ADSyncInterface client.
 */
public class ADSyncListener implements ADSADListener {
	/**
	 * Set on each updateObjects call, so addRow delivers rows only to the client of the most
	 * recent call; rows arriving before the first call would hit a null field.
	 */
	private ADSyncInterface adsync = null;
	/**
	 * Zero disables filtering in addRow; any other value is a system-time cutoff for delivered
	 * rows.
	 */
	private Long lastRefreshTime = 0L;
	protected boolean isCompleted = true;
	/**
	 * DNs of the OUs whose objects the native sync must read again in full.
	 */
	protected ArrayList<String> ouDNList = new ArrayList<String>();

	/**
	 * This function will be called by native ADS ADSync threads when the
	 * objects data read from dir service.
	 * 
	 * @param prop
	 *            The properties which contains the object attribute values
	 *            obtained from sync.
	 */
	public void addRow(Properties prop) {
		// When a refresh time is set, each row must carry a non-empty whenChanged list whose last
		// entry is a numeric string, otherwise the cast or parse throws.
		if (lastRefreshTime != 0) {
			ArrayList whenChanged = (ArrayList) prop.get("whenChanged");
			Long modifiedTimeInGMT = new Long((String) whenChanged.get(whenChanged.size() - 1));
			Long modifiedTime = TimeUtil.getSystemTime(modifiedTimeInGMT);
			// Inclusive comparison: a row changed exactly at lastRefreshTime is still delivered,
			// e.g. cutoff 1000 passes a modified time of 1000.
			if (modifiedTime > (lastRefreshTime - 1)) {
				adsync.addRow(prop);
			}
		} else {
			adsync.addRow(prop);
		}
	}

	public void setLastRefreshTime(Long refreshTime) {
		lastRefreshTime = refreshTime;
	}

	/**
	 * Always reports the sync as not completed.
	 */
	public boolean isCompleted() {
		// Deliberately ignores the isCompleted field.
		return false;
	}

	/**
	 * Runs one incremental fetch for a single object type. A null prevHighestUSN selects the
	 * cookie-based search; otherwise a USN-based search is used and deleted-object handling is
	 * bracketed around it. The returned properties gain METHOD "cookie" or "usn" only on success.
	 */
	public Properties updateObjects(Properties domainDetails, String type, int[] cookie, String searchString,
			java.util.ArrayList objectAttrib, Long prevHighestUSN, String dcName, String invocationId,
			boolean isFullSync, ADSyncInterface adsync, String baseDN, long searchSeq) throws Exception {
		Properties prop = null;
		this.adsync = adsync;
		String domainName = (String) domainDetails.get("DOMAIN_NAME");
		// The client must be initialized before the native search starts, since rows are pushed to
		// it through addRow during the call.
		adsync.initialize(type, isFullSync);
		if (prevHighestUSN == null) {
			prop = ADSyncNativeHandler.getModifiedObjects(domainDetails, searchString, objectAttrib, cookie, dcName,
					baseDN, searchSeq, this);
			String result = (String) prop.get("ERR_MSG");
			// Assumes the native result always carries ERR_MSG; a missing value throws here. On
			// "false" or "dcChanges" the properties are returned without waiting and without
			// METHOD set.
			if (result.equalsIgnoreCase("false") || result.equalsIgnoreCase("dcChanges")) {
				/* either an error occurred or the dc changed */
				return prop;
			}
			adsync.waitForCompletion(type);
			prop.put("METHOD", "cookie");
		} else {
			// Deleted-object handling is told the stage before the search, then either "error" or
			// "completed", so it can undo or commit work for this pass.
			adsync.handleDeletedObjects("initial");
			prop = ADSyncNativeHandler.getModifiedObjects(domainDetails, searchString, objectAttrib,
					Long.toString(prevHighestUSN.longValue()), dcName, invocationId, baseDN, this);
			String result = (String) prop.get("ERR_MSG");
			if (result.equalsIgnoreCase("false")) {
				adsync.handleDeletedObjects("error");
				return prop;
			}
			adsync.handleDeletedObjects("completed");
			adsync.waitForCompletion(type);
			prop.put("METHOD", "usn");
		}
		return prop;
	}

	public ArrayList<String> getOUToTriggerFullSync() {
		return ouDNList;
	}

	public void addOUToTriggerFullSync(String ouDN) {
		ouDNList.add(ouDN);
	}
}
