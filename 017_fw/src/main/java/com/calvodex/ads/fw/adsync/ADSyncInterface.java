package com.calvodex.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Client interface notified during native synchronization. Its functions are
 * called by the sync engine at the appropriate time.
 */
public interface ADSyncInterface {
	/**
	 * This function is used to add the attribute values of the object read from directory service.
	 * 
	 * @param prop Properties which contains the attribute/values of the object
	 */
	public void addRow(java.util.Properties prop);

	/**
	 * This function is used to determine whether the current search operation is completed or not.
	 * @return boolean true if search is completed, false otherwise
	 */
	public boolean isCompleted();

	/**
	 * This function is used to initialize domain details and the object list for which search has to be performed.
	 *   
	 * @param domain Name of the domain which has to be synced
	 * @param obj ArrayList contains object type in which search has to be performed.
	 * @param needAllObjects If true, search has to be done on all objects.
	 */
	public void initialize(String domain, ArrayList obj,boolean needAllObjects);
	/**
	 * Single-object-type variant; ADSyncListener.updateObjects calls it once per type before any
	 * rows are delivered, passing whether this is a full sync.
	 */
	public void initialize(String objectType, boolean needAllObjects); 

	/**
	 * This function is used to wait until the updation of the object attribute values is complete.
	 */
	public void waitForCompletion();
	/**
	 * Per-type variant; ADSyncListener.updateObjects calls it after a successful fetch for that
	 * type, but not when the fetch reported an error or a DC change.
	 */
	public void waitForCompletion(String str); 

	/**
 	 * This function will be used to post updation if any, on the results returned
 	 * @param inHashTable 	 
 	 */
 	public void postNativeUpdation(Hashtable inHashTable);
	
 	/**
	 * This function is used to handle objects which need to be deleted.
	 * @param stage The current stage of the sync ("initial", "error" or "completed").
	 * @throws Exception
	 */
	public void handleDeletedObjects(String stage) throws Exception;
	
	/**
	 * This function is used to update the objects other than computers, users and groups.
	 * @param domainDetails
	 * @throws Exception
	 */
	public void updateOtherObjects(Properties domainDetails) throws Exception;
	
	/**
	 * This function is used to handle the error encountered during synchronization with Dir service.
	 * @param errDetails the Details of the error like Error code, message.
	 * @return boolean whether the error was handled
	 */
	public boolean handleError(Properties errDetails);
}
