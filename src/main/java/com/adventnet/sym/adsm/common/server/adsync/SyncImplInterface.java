package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.SidQueue;
import com.calvodex.ads.fw.adsync.ADSyncListener;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Per object type handler of an AD sync: it is given the sync settings, receives every object read
 * from the directory and writes it to the database tables of that type.
 */
public interface SyncImplInterface {

	/**
	 * Called once for each object read from the directory.
	 */
	void addRow(Properties prop);

	/**
	 * Gives the settings that addRow uses, so a setProperties call comes before the first addRow.
	 * Each longer overload adds further parameters to the shorter one.
	 */
	void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue);

	void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multipleTableNames, Hashtable tableWithAttributes, PrintWriter writer, String tempTableName, Hashtable managerHash);

	void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multipleTableNames, Hashtable tableWithAttributes, PrintWriter writer, String tempTableName, Hashtable managerHash, Hashtable additionalprop);

	void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multipleTableNames, Hashtable tableWithAttributes, PrintWriter writer, String tempTableName, Hashtable managerHash, Hashtable additionalprop, ADSyncListener adSyncListener);

	void setListener(Hashtable listenerHash);

	String getTableName();

	void finalizeSync();

	/**
	 * Reports the outcome of the sync this handler ran.
	 */
	boolean isSyncSuccess();

	long getDeletedMemberCount();

	void updateMemberDetails();

	void updateCrossDomainMemberDetails();

	void updateEmptyValuesGuidProp();
}
