package com.calvodex.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This is a do-nothing implementation. Rows only get their GUID wrapped in braces, and no
 * deleted-object tracking is done.
 */
public class ADSyncDefaultImpl implements ADSyncInterface{

	public void addRow(Properties prop)
	{

		ArrayList objectGUID= (ArrayList)prop.get("objectGUID");
		// Unlike ADSADSyncImpl, the GUID is not upper-cased, so "ab" becomes "{ab}".
		String guid     = "{"+(String)objectGUID.get(0)+"}";
		ArrayList resultGuid=new ArrayList<String>();
		resultGuid.add(guid);
		prop.put("objectGUID",resultGuid);
	}

	public boolean isCompleted()
	{
	    // Always reports completion, so there is nothing to wait for.
	    return true;	//No I18N
	}

	public void initialize(String domainName , ArrayList objects, boolean isNewlyAddedDomain)
	{

	}

	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN){

		return searchString;	
		}

	/**
	 * This method is to wait for complete the domain sync upon Condition. For FX ADS Sync
	 *
	 */
	public void waitForCompletion(){

		

	}
	
public boolean waitForCompletion(String type){

		

		return true;
	}
	

	/**
	 * This method is used  to update the Other Base DN Values in the Existing Object's Table
	 *
	 */
	public void postNativeUpdation(Hashtable prop){

		
		
		
	}
	
	public void handleDeletedObjects(String stage) throws Exception
	{


	}
	
	/**
     * This method is to update Non-AD Specific Objects (Dynamic OUs) in the sync table.
     * @throws Exception
     */
    @Override
    public void updateOtherObjects(Properties domainDetails) throws Exception {
    	
    }

    /**
     * Tries to handle error object which cannot be handled by native call
     *
     * @param prop
     * @return returns boolean for retry and remove the error object
     *
     */

	public boolean handleError(Properties prop){

		return false;

	}
	public void setAttributeList(ArrayList attrList){


	}
	
	public String getTableName(){
		
		// A null table name keeps ADSyncListener from putting TABLE_NAME into the result.
		return null;
	}

	public void setMultiDCTableName(String tableName){


	}
	
	public String createMultiDCTable(String dcName){
		
		return null;
	}
	
public void setOtherProperties(Hashtable otherPropertiesHash){

	

}

	public void setSyncType(String syncType) {

		
	}

public boolean isSyncSuccess(){

	return false;
}
}
