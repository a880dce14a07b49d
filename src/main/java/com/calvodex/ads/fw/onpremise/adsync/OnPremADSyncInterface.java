package com.calvodex.ads.fw.onpremise.adsync;

import com.calvodex.ads.fw.common.adsync.ADSyncCallbackInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public
interface OnPremADSyncInterface
extends ADSyncCallbackInterface
{
	/**
	 * Callback interface that on-premise sync uses to receive and persist fetched AD objects.
	 */
	boolean isCompleted();
	
	void initialize(String domainName, ArrayList objectList, boolean isNewlyAddedDomain);

	String initialize(String tableName, boolean isFullSync, String searchString, ArrayList attributeList, String baseDN);

	/**
	 * Blocks until all fetched objects have been handled; the overload with a name waits for one
	 * object type and reports whether it succeeded.
	 */
	void waitForCompletion();
	
	boolean waitForCompletion(String fetchGroupName);
	
	/**
	 * The table carries OBJECTS, IS_OTHERS_SYNC, IS_FULL_SYNC_ATTEMPT and, on failure,
	 * ERROR_MESSAGE.
	 */
	void postNativeUpdation(Hashtable hashTable);
	
	/**
	 * This method is to be used to compute and handle all the deleted objects.
	 * @param status get set to initial in starting time of native update;<br> on success set to completed; set to error in failed scenarios.<br>
	 */
	void handleDeletedObjects(String status) throws Exception;

	/**
	 * This method is to be used to update the remaining objects other than those specified in
	 * sync list and which are to be included only if no filters are specified.
	 * @param domainDetails details of the domain being synced
	 */
	void updateOtherObjects(Properties domainDetails) throws Exception;
	
	/**
	 * This method gets invoked only when something fails during sync process.<br>
	 * 
	 * @param errorProp -> Contains the error message retrieved from Provider code.<br>
	 */
	boolean handleError(Properties errorProp);
	
}
