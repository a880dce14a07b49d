/*
 * Callable that synchronizes one object ID for one sync request, against a single domain
 * controller or against the whole domain, and then removes its entry from the status updater's
 * pool.
 */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.adsync.syncthreadpool.PriorityCallable;

import java.util.Hashtable;
import java.util.Properties;

public class AsynchronousADSyncThreadHandler implements PriorityCallable<Long>
{
	
	private Properties domainProp;
	private Long regID;
	private Long objectID;
	private Hashtable otherPropertiesHash;
	private String dcName;
	private Boolean multiDC;
	private Integer dataSyncId;
	private int priority;
	
	/**
	 * Returns the priority set at construction; the sequence handler passes the object ID's map
	 * value here.
	 */
	@Override
	public int getPriority() {
		
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public AsynchronousADSyncThreadHandler(Properties domainProp,Long objectID,Integer dataSyncId, Long regID, String dcName, Hashtable otherPropertiesHash, Boolean multiDC, int priority)
	{
		this.domainProp=domainProp;
		this.dataSyncId=dataSyncId;
		this.objectID=objectID;
		this.regID=regID;
		this.otherPropertiesHash=otherPropertiesHash;
		this.dcName = dcName;
		this.multiDC = multiDC;
		this.priority = priority;
	}
	
	/**
	 * Removes the pool entry under the same name used when queuing, the DC name in multi-DC mode
	 * and the domain name otherwise, whether the sync succeeds or throws. Exceptions from the sync
	 * are printed and not rethrown, and the result is always 0.
	 */
	public Long call() throws Exception
	{
		try
		{
			if(multiDC)
			{
				ADMultiDCSyncHandler.synchronizeData(domainProp, objectID, dataSyncId, regID, dcName, otherPropertiesHash);
				ADSyncStatusUpdater.getInstance().removeFromPool(dcName, objectID);
			}
			else
			{
				ADReportSyncHandler.synchronizeData(domainProp, objectID, dataSyncId, regID, otherPropertiesHash);
				ADSyncStatusUpdater.getInstance().removeFromPool((String)domainProp.get("DOMAIN_NAME"), objectID);
			}
	
		}
		catch(Exception e)
		{
			if(multiDC)
			{
				ADSyncStatusUpdater.getInstance().removeFromPool(dcName, objectID);
			}
			else
			{
				ADSyncStatusUpdater.getInstance().removeFromPool((String)domainProp.get("DOMAIN_NAME"), objectID);
			}
			e.printStackTrace();
		}
		
    	return 0l;
	}
}
