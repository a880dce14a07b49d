package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.ldap.ad.ADSADListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class ADSyncListener implements ADSADListener {

	protected static Logger adSyncLogger   = Logger.getLogger("ADSyncLogger");
	private ADSyncInterface adsync 		   = null;
	private	Long			lastRefreshTime = 0L;
	protected boolean 		isCompleted  = true;
	protected ArrayList<String> ouDNList = new ArrayList<String>();


	/**
	 * With a refresh time set, a row is passed on only if its last whenChanged value, converted to
	 * system time, is at or after that time. Because the comparison is > t-1, it means >= t.
	 */
	public void addRow(Properties prop){

		if( lastRefreshTime != 0){

			ArrayList whenChanged = (ArrayList)prop.get("whenChanged");

			// whenChanged must be present and hold a numeric string, or this throws.
			Long modifiedTimeInGMT = new Long((String)whenChanged.get(whenChanged.size()-1));

			Long modifiedTime = TimeUtil.getSystemTime(modifiedTimeInGMT);

			if(modifiedTime > (lastRefreshTime-1)){

					adsync.addRow(prop);
			}

		}else{

			adsync.addRow(prop);
		}

	}

	/** The callback the fetched rows are passed on to. */
	public void setAdSync(ADSyncInterface adsync){

		this.adsync = adsync;

	}

	public void setLastRefreshTime(Long t){

		lastRefreshTime = t;

	}

	public boolean isCompleted(){

		//specific for FX ADSync -> true means invoke boolean waitForCompletion


		return false;
	}
	/**
	 * These overloads default managedByAsDN, isMultiDc and excludeSubTreeSearch to false.
	 */
	public Properties updateObjects(Properties domainDetails, String type, HashMap<String, Properties> objectTypesDomainDetail, int[] cookie, String searchString, ArrayList objectAttrib, Long prevHighestUSN, String dcName, String invocationId, boolean isFullSync, ADSyncInterface adsync, String baseDN, long searchPref) throws Exception {

		return updateObjects( domainDetails,  type, objectTypesDomainDetail, cookie, searchString, objectAttrib, prevHighestUSN, dcName, invocationId, isFullSync,  adsync,  baseDN,  searchPref, false, false, false);
	}
	public Properties updateObjects(Properties domainDetails, String type, HashMap<String, Properties> objectTypesDomainDetail, int[] cookie, String searchString, ArrayList objectAttrib, Long prevHighestUSN, String dcName, String invocationId, boolean isFullSync, ADSyncInterface adsync, String baseDN, long searchPref, boolean managedByAsDN) throws Exception {

		return  updateObjects( domainDetails,  type, objectTypesDomainDetail, cookie, searchString, objectAttrib, prevHighestUSN, dcName, invocationId, isFullSync,  adsync,  baseDN,  searchPref, managedByAsDN, false, false);
	}

	public Properties updateObjects(Properties domainDetails, String type, HashMap<String, Properties> objectTypesDomainDetail, int[] cookie, String searchString, ArrayList objectAttrib, Long prevHighestUSN, String dcName, String invocationId, boolean isFullSync, ADSyncInterface adsync, String baseDN, long searchPref, boolean managedByAsDN, boolean isMultiDc) throws Exception {

		return  updateObjects( domainDetails,  type, objectTypesDomainDetail, cookie, searchString, objectAttrib, prevHighestUSN, dcName, invocationId, isFullSync,  adsync,  baseDN,  searchPref, managedByAsDN, isMultiDc, false);
	}


	 /**
     *
     * @param domainDetails  -             Properties - contains the domain specific information about the domain
     * @param objectType     -             object type of the query
     * @param objectTypesDomainDetail  -   HashMap<String, Properties> - contains domain specific informations needed for sync for all domains and its corresponding object type
     * @param cookie                  -    int [] - contains cookie information of a search
     * @param searchString            -    String - Base String of Given search
     * @param objectAttrib            -    ArrayList - Attribute List for the given object
     * @param prevHighestUSN          -    Long value for prevHighestUSN in a case of USN sync
     * @param dcName                  -    String - Name of the Domain Controller
     * @param invocationId            -    String - InvocationId of a particular DC
     * @param isFullSync              -    boolean - whether full sync or not
     * @param adsync                  -    ADSyncInterface - In built of ADSyncInterface
     * @param baseDN                  -    String - Base DN for a search operartion
     * @param searchPref              -    long - search Pref for the search
     * @param managedByAsDN           -    boolean - true if managed by as DN is an attribute
     * @param isMultiDc               -    boolean
     * @param excludeSubTreeSearch    -    boolean - true if subTree search has to be excluded
     * @return {@link Properties}
     * @throws Exception
     */
public Properties updateObjects(Properties domainDetails, String objectType, HashMap<String, Properties> objectTypesDomainDetail, int[] cookie, String searchString, ArrayList objectAttrib, Long prevHighestUSN, String dcName, String invocationId, boolean isFullSync, ADSyncInterface adsync, String baseDN, long searchPref, boolean managedByAsDN, boolean isMultiDc, boolean excludeSubTreeSearch ) throws Exception {

		

		Properties  prop  =  null;
		boolean isSyncSuccess=true;
		this.adsync = 	adsync;
	   String domainName = (String) domainDetails.get("DOMAIN_NAME");
   // A null prevHighestUSN selects cookie sync. Any other value selects USN sync.
   String syncType = "USN"; //No I18N

	if(prevHighestUSN == null){

        syncType = "COOKIE";                //No I18N

	}
	
	adsync.setSyncType(syncType); 

		 // The listener must be set and initialize must run before handleDeletedObjects, because
		 // these set tableName, isFullSync and the criteria.
		 adsync.setADSyncListener(this);
		 searchString = adsync.initialize(objectType, isFullSync, searchString, objectAttrib, baseDN);

		Properties objectwisedomainDetails = domainDetails;
		if(objectTypesDomainDetail!=null){

			// The per-type details are used only by the cookie search; the multi-DC and USN
			// searches use domainDetails.
			objectwisedomainDetails=objectTypesDomainDetail.get(objectType);
		}
		// The multi-DC path assumes prevHighestUSN is not null, because Long.toString unboxes it.
		if(isMultiDc){

			// This must run before the search, so rows not seen during it stay UNKNOWN and are
			// later marked DELETED.
			adsync.handleDeletedObjects("initial");

			try {

				prop=ADSyncNativeHandler.getQueryedObjects(domainDetails,  searchString,  objectAttrib,  Long.toString(prevHighestUSN),  dcName,invocationId, this, baseDN, managedByAsDN);
				isSyncSuccess = adsync.waitForCompletion(objectType);

			} catch (Exception e) {
				adSyncLogger.severe("Exception in multiDC sync of type " +objectType+" after initial stage, reverting isDeleted flags from unknown to available : "+e);
				// The UNKNOWN marks are reverted before rethrowing, so existing rows are not left
				// half-classified.
				adsync.handleDeletedObjects("error");
				throw e;
			}

			// The native result must always contain ERR_MSG, or this throws a
			// NullPointerException. The value "false" means the search failed.
			String result=(String)(prop.get("ERR_MSG"));

			if(result.equalsIgnoreCase("false")){

				prop.put("IS_SYNC_SUCCESS", false);					//No I18N
				adsync.handleDeletedObjects("error");
				return prop;
			}

			// This runs only after success, and converts rows that are still UNKNOWN into DELETED.
			adsync.handleDeletedObjects("completed");
			prop.put("METHOD", "usn");									//No I18N

			if(adsync.getTableName() != null){

				prop.put("TABLE_NAME",adsync.getTableName());
			}

		}else if(prevHighestUSN==null){

			prop = ADSyncNativeHandler.getModifiedObjects(objectwisedomainDetails, searchString, objectAttrib, cookie, dcName, baseDN, searchPref, this, managedByAsDN, excludeSubTreeSearch);
			isSyncSuccess = adsync.waitForCompletion(objectType);

			String result=(String)(prop.get("ERR_MSG"));

			// Cookie sync marks nothing beforehand, so there is nothing to revert. "dcChanges" is
			// also treated as a failure.
			if(result.equalsIgnoreCase("false")||result.equalsIgnoreCase("dcChanges")){

				prop.put("IS_SYNC_SUCCESS", false);			//No I18N
				return prop;
			}

			prop.put("METHOD","cookie");								//No I18N

			if(adsync.getTableName() != null){

				prop.put("TABLE_NAME",adsync.getTableName());
			}

		// USN Sync
		}else{

			//Mark the existing objects as unknown before the search
			adsync.handleDeletedObjects("initial");

			try{
				prop = ADSyncNativeHandler.getModifiedObjects(domainDetails, searchString, objectAttrib, Long.toString(prevHighestUSN),dcName, invocationId, baseDN, this, managedByAsDN, excludeSubTreeSearch);
				isSyncSuccess = adsync.waitForCompletion(objectType);					

			}catch(Exception e){

				adSyncLogger.severe("Exception in USN sync of type " +objectType+" after initial stage, reverting isDeleted flags from unknown to available : "+e);
				adsync.handleDeletedObjects("error");

				throw e;
			}

			String result=(String)(prop.get("ERR_MSG"));

			if(result.equalsIgnoreCase("false")){

				prop.put("IS_SYNC_SUCCESS", false);					//No I18N
				adsync.handleDeletedObjects("error");
				return prop;
			}

			//handling the objects that are still unknown after the search
			adsync.handleDeletedObjects("completed");
			prop.put("METHOD", "usn");									//No I18N

			if(adsync.getTableName() != null){

				prop.put("TABLE_NAME",adsync.getTableName());
			}

		}

		// The success flag from waitForCompletion is applied only on the success paths; failure
		// paths have already returned false.
		prop.put("IS_SYNC_SUCCESS", isSyncSuccess);
		
	return prop;




	}

	public boolean isSyncSuccess(){

		// Passes the call to the adsync last given to updateObjects, so calling it earlier throws
		// a NullPointerException.
		return adsync.isSyncSuccess();

	}


    @Override
    public ArrayList<String> getOUToTriggerFullSync() {

        return ouDNList;
    }
    
    public void addOUToTriggerFullSync(String ouDN) {
    	
    	ouDNList.add(ouDN);
    }
}
