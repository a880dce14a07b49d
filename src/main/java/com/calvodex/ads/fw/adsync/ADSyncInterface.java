/*
 * Sync callback contract, marked deprecated, layered on OnPremADSyncInterface.
 * ADSyncListener.updateObjects calls setSyncType, then setADSyncListener, then initialize, and
 * reads getTableName into the result.
 */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.onpremise.adsync.OnPremADSyncInterface;

import java.util.ArrayList;
import java.util.Hashtable;

@Deprecated
public interface ADSyncInterface extends OnPremADSyncInterface{

	public String getTableName();
	
	public void setMultiDCTableName(String tableName);

	public void setAttributeList(ArrayList attrList);
	
	public void setSyncType(String syncType);
	
	public String createMultiDCTable(String  dcName);
	
public void setOtherProperties(Hashtable otherPropertiesHash);

/**
 * ADSyncListener.isSyncSuccess returns this value unchanged.
 */
public boolean isSyncSuccess();

	/**
	 * Sets the ADSync Listener
	 *
	 * @param adSyncListener
	 *
	 */
	default void setADSyncListener(ADSyncListener adSyncListener) {

		//overridden by implementers that require this functionality

	}
}
