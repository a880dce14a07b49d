/*
 * Starts the per-object AD synchronization work for one domain sync request, either on this node
 * or by forwarding it to another cluster node. initiateSyncThreads checks the failover feature,
 * and when this node is not the report sync node for the domain's base DN it sends the whole
 * argument set as a cluster message. If that send does not return TRUE, or the feature is off, an
 * Action thread is started here. Action turns each object ID map entry into an
 * AsynchronousADSyncThreadHandler, queues it on a thread pool executor through getSyncPoolObject,
 * and registers it with the request's ADSyncStatusObject, whose flags it polls between phases.
 * initiateSyncThreadsFromNode is the receiving side of the forwarded message.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.adsync.syncthreadpool.ADSyncThreadPoolExecutor;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncSequenceThreadHandler 
{
	private static Logger logger=Logger.getLogger(ADSyncSequenceThreadHandler.class.getName());
	protected static Logger adSyncLogger = Logger.getLogger("ADSyncLogger");
	/**
	 * Lock object that guards lookups in domainObjIdVsObject.
	 */
	private Object syncObj=null;
	/**
	 * Pool objects keyed by a domain or DC name, an underscore and the object ID; for example,
	 * name D and object ID 12 give the key "D_12".
	 */
	private Hashtable<String,ADSyncPoolObject> domainObjIdVsObject=new Hashtable<String,ADSyncPoolObject>();
	private static ADSyncSequenceThreadHandler instance=null;
	
	/**
	 * Creates the instance on first use and checks again inside the class lock, so a caller that
	 * waited on the lock reuses the instance the first caller built.
	 */
	public static ADSyncSequenceThreadHandler getInstance()
	{
		if(instance==null)
		{
			synchronized(ADSyncSequenceThreadHandler.class)
			{
				if(instance==null)
				{
					instance=new ADSyncSequenceThreadHandler();
				}
			}
		}
		
		return instance;
	}
	
	public ADSyncSequenceThreadHandler()
	{
		domainObjIdVsObject=new Hashtable<String,ADSyncPoolObject>();
		syncObj=new Object();
	}

	/**
	 * Returns the pool object stored under name_objectId, or a new ADSyncPoolObject when none is
	 * stored. The map is only read here, so the new object is not kept for later calls. objectId
	 * must be non-null because its toString is called.
	 */
	public ADSyncPoolObject getSyncPoolObject(String domainName,Long objectId)
	{
		ADSyncPoolObject syncPoolObject=null;
		synchronized(syncObj)
		{
		
			syncPoolObject=domainObjIdVsObject.get(domainName+"_"+objectId.toString());
			if(syncPoolObject==null)
			{
				syncPoolObject=new ADSyncPoolObject();
			}
		}
		return syncPoolObject;
	}

	/**
	 * Each map goes from object ID to a value that becomes that task's priority. Any non-null
	 * dcList, even an empty one, switches Action to per-DC sync of the non-ranged view map only.
	 */
	public void initiateSyncThreads(Properties domainProp , HashMap<Long, Long> nonRangedViewSyncIDList, HashMap<Long,Long> aSyncIDList,HashMap<Long,Long> rangedAttrSyncIDList,HashMap<Long,Long> totalSyncIDList,ArrayList<Long> rangedAttrList, ArrayList<String> objectTypes, Long loginId, Long regID,ArrayList<String> dcList , Hashtable otherPropertiesHash, Integer dataSyncId){
		
		// With the failover feature on, the request is sent to the node ADSyncUtil names for this
		// base DN. Only a TRUE reply from that node skips local execution.
		if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
			String baseDN=(String)domainProp.get("DEFAULT_NAMING_CONTEXT");
			if(!ADSyncUtil.isReportSyncNode(baseDN)) {
				String syncNode = ADSyncUtil.getReportSyncNodeName(baseDN);
				Boolean status = initiateSyncThreadsInSyncNode(syncNode, domainProp, nonRangedViewSyncIDList, aSyncIDList, rangedAttrSyncIDList, totalSyncIDList, rangedAttrList, objectTypes, loginId, regID, dcList, otherPropertiesHash, dataSyncId);
				if(status) {
					return;
				}
			}
		}
		
		// On the local path the work runs on its own thread, so this call returns without waiting
		// for any phase.
		Action action = new Action(domainProp, nonRangedViewSyncIDList, aSyncIDList, rangedAttrSyncIDList, totalSyncIDList, rangedAttrList, objectTypes, loginId, regID, dcList, otherPropertiesHash, dataSyncId);
		action.start();
		
	}	
	
	
	/**
	 * Packs every argument under fixed keys, which initiateSyncThreadsFromNode reads back, plus
	 * OWNER_NODE with this node's name, and sends them as a REPORT_SYNC_INITIATE message. The
	 * reply is cast to Boolean. Any exception is printed and leaves the result FALSE, so the
	 * caller runs the sync locally.
	 */
	private Boolean initiateSyncThreadsInSyncNode(String syncNode, Properties domainProp , HashMap<Long, Long> nonRangedViewSyncIDList, HashMap<Long,Long> aSyncIDList,HashMap<Long,Long> rangedAttrSyncIDList,HashMap<Long,Long> totalSyncIDList,ArrayList<Long> rangedAttrList, ArrayList<String> objectTypes, Long loginId, Long regID,ArrayList<String> dcList , Hashtable otherPropertiesHash, Integer dataSyncId) {
		Boolean status=Boolean.FALSE;
		try {
			
			adSyncLogger.info("Initaitng sync : " + regID + " for domain " + domainProp.get("DOMAIN_NAME") + " in node : " + syncNode);
			HashMap params = new HashMap<>();
			params.put("REG_ID", regID);
			params.put("DOMAIN_PROPS", domainProp);
			params.put("VIEW_SYNC_NON_RANGED", nonRangedViewSyncIDList);
			params.put("VIEW_SYNC_ASYNC", aSyncIDList);
			params.put("VIEW_SYNC_RANGED", rangedAttrSyncIDList);
			params.put("TOTAL_SYNC", totalSyncIDList);
			params.put("RANGED_ATTRS", rangedAttrList);
			params.put("OBJECT_TYPES", objectTypes);
			params.put("LOGIN_ID", loginId);
			params.put("DC_LIST", dcList);
			params.put("OTHER_PROPERTIES_HASH", otherPropertiesHash);
			params.put("DATA_SYNC_ID", dataSyncId);
			params.put("OWNER_NODE", ADSObjectBuilder.getClusterAdapter().getCurrNodeName());
			status = (Boolean) ADSObjectBuilder.getClusterAdapter().sendMessage(syncNode, "REPORT_SYNC_INITIATE", params);
			adSyncLogger.info("Initaited sync in node : " +  syncNode);
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		if (!status) {
			logger.log(Level.SEVERE, "Failed to initate syncin node" + syncNode);
		
		}
		return status;
	}
	
	
	
	/**
	 * Submits one request's tasks in phases: non-ranged view, asynchronous view, ranged attribute,
	 * then total sync. It polls the status object's completion flag after each of the first three
	 * phases before moving on.
	 */
	class Action extends Thread {
		Properties domainProp=null;
		HashMap <Long,Long> nonRangedViewSyncIDList=null;
		HashMap <Long,Long> aSyncIDList=null;
		HashMap <Long,Long> rangedAttrSyncIDList=null;
		HashMap <Long,Long> totalSyncIDList=null;
		ArrayList <Long> rangedAttrList=null;
		ArrayList <String> objectTypes=null;
		Long loginId=0l;
		Long regID=0l;
		ArrayList <String> dcList = null;
		Hashtable otherPropertiesHash = null;
		Integer dataSyncId =0;
		ADSyncStatusObject statusObj=null;
	
		public Action(Properties domainProp , HashMap<Long, Long> nonRangedViewSyncIDList, HashMap<Long,Long> aSyncIDList,HashMap<Long,Long> rangedAttrSyncIDList,HashMap<Long,Long> totalSyncIDList,ArrayList<Long> rangedAttrList, ArrayList<String> objectTypes, Long loginId, Long regID,ArrayList<String> dcList, Hashtable otherPropertiesHash, Integer dataSyncId ){
			this.domainProp=domainProp;
			this.nonRangedViewSyncIDList=nonRangedViewSyncIDList;
			this.aSyncIDList=aSyncIDList;
			this.rangedAttrSyncIDList=rangedAttrSyncIDList;
			this.dataSyncId=dataSyncId;
			this.objectTypes=objectTypes;
			this.loginId=loginId;
			this.totalSyncIDList=totalSyncIDList;
			this.rangedAttrList=rangedAttrList;
			this.regID=regID;
			this.otherPropertiesHash=otherPropertiesHash;
			// Looked up once by regID; it collects every submitted task and exposes the phase
			// flags polled in run.
			this.statusObj = ADSyncStatusUpdater.getInstance().getSyncStatusObject(regID);
			this.dcList = dcList;
		}
		
		public void run() 
		{
			boolean isMultiDCSync = Boolean.FALSE;
			if(dcList != null){
				isMultiDCSync = Boolean.TRUE;
			}
			String domainName=(String)domainProp.get("DOMAIN_NAME");
			try{
				if(isMultiDCSync == Boolean.TRUE){
					// Multi-DC branch: one task per object ID and domain controller, so 2 objects
					// and 3 DCs give 6 tasks, all on the view attribute pool and keyed by DC name.
					// The other maps are unused here, and nothing is awaited.
					for(Long objectID:nonRangedViewSyncIDList.keySet()){
						for(String dcName:dcList){
							ArrayList list = new ArrayList();
							list.add(dcName);
							// Each task gets its own copy of the properties, so putting a
							// one-element DOMAIN_CONTROLLER_LIST for this DC does not change what
							// the other tasks see.
							Properties prop = (Properties)domainProp.clone();
							prop.put("DOMAIN_CONTROLLER_LIST", list);
							AsynchronousADSyncThreadHandler aSyncThread = new AsynchronousADSyncThreadHandler(prop, objectID, dataSyncId, regID, dcName, otherPropertiesHash,isMultiDCSync,nonRangedViewSyncIDList.get(objectID).intValue());
							getSyncPoolObject(dcName, objectID).addToPool(regID, dcName, objectID, aSyncThread,ADSyncThreadPoolExecutor.VIEW_ATTR_THREAD_POOL_EXECUTOR);
							statusObj.addTotalSyncThread(objectID, aSyncThread);
							
						}
					}
				}
				else{
					for (Iterator iterator = nonRangedViewSyncIDList.entrySet().iterator(); iterator.hasNext();) 
					{
						Map.Entry eachEntry = (Map.Entry) iterator.next();
						Long objectID=(Long) eachEntry.getKey();
						Long value=(Long)eachEntry.getValue();
						AsynchronousADSyncThreadHandler aSyncThread=new AsynchronousADSyncThreadHandler(domainProp,objectID,dataSyncId,regID,null, otherPropertiesHash,isMultiDCSync,value.intValue());
						getSyncPoolObject(domainName,objectID).addToPool(regID,domainName,objectID,aSyncThread,ADSyncThreadPoolExecutor.VIEW_ATTR_THREAD_POOL_EXECUTOR);
						statusObj.addTotalSyncThread(objectID,aSyncThread);
					
					}
					// Polls every 100 ms until the non-ranged phase is marked done. An empty map
					// skips the wait.
					while(statusObj!=null && !statusObj.isNonRangedSyncCompleted && !nonRangedViewSyncIDList.isEmpty()){
							Thread.sleep(100);
					}
					if(aSyncIDList!=null)
					{
						for (Iterator iterator = aSyncIDList.entrySet().iterator(); iterator.hasNext();) 
	    				{
	    					Map.Entry eachEntry = (Map.Entry) iterator.next();
	    					Long objectID=(Long) eachEntry.getKey();
	    					Long value=(Long)eachEntry.getValue();
	    					AsynchronousADSyncThreadHandler aSyncThread=new AsynchronousADSyncThreadHandler(domainProp,objectID,dataSyncId,regID,null, otherPropertiesHash,isMultiDCSync,value.intValue());
		    				getSyncPoolObject(domainName,objectID).addToPool(regID,domainName,objectID,aSyncThread,ADSyncThreadPoolExecutor.VIEW_ATTR_THREAD_POOL_EXECUTOR);
			    			statusObj.addTotalSyncThread(objectID,aSyncThread);
		    			
	    				}
						while(statusObj!=null && !statusObj.isASyncCompleted && !aSyncIDList.isEmpty()){
								Thread.sleep(100);
						}
					}
					if(rangedAttrSyncIDList!=null)
					{
						// Sorts the entries by value in ascending order, so {7=3, 5=1} submits
						// object 5 before object 7.
						List<Entry<Long, Long>> rangedAttrSyncIDEntryList = new ArrayList<Entry<Long, Long>>( rangedAttrSyncIDList.entrySet());
						Collections.sort(rangedAttrSyncIDEntryList, Entry.comparingByValue());
						for (Map.Entry<Long, Long> entry : rangedAttrSyncIDEntryList) {
	    					Long objectID = entry.getKey();
	    					logger.info("printing ranged object list:" + objectID);
	    					AsynchronousADSyncThreadHandler aSyncThread=new AsynchronousADSyncThreadHandler(domainProp,objectID,dataSyncId,regID,null, otherPropertiesHash,isMultiDCSync,rangedAttrSyncIDList.get(objectID).intValue());
		    				// Ranged tasks go to the ranged attribute pool and also receive
		    				// rangedAttrList.
		    				getSyncPoolObject(domainName,objectID).addToPool(regID,domainName,objectID,aSyncThread,ADSyncThreadPoolExecutor.RANGED_ATTR_THREAD_POOL_EXECUTOR,rangedAttrList);
			    			statusObj.addTotalSyncThread(objectID,aSyncThread);
		    			
	    			
	    				}
					}
					
					// This wait sits outside the null check above, so it is skipped both for a
					// null map and for an empty one.
					while(statusObj!=null && !statusObj.isRangedSyncCompleted && rangedAttrSyncIDList!=null && !rangedAttrSyncIDList.isEmpty()){
							Thread.sleep(100);
					}
					// Total sync entries are also submitted in ascending value order, and no wait
					// follows, so run ends once they are queued.
					List<Entry<Long, Long>> totalSyncIDEntryList = new ArrayList<Entry<Long, Long>>( totalSyncIDList.entrySet());
					Collections.sort(totalSyncIDEntryList, Entry.comparingByValue());
					for (Map.Entry<Long, Long> entry : totalSyncIDEntryList) {
						Long objectID = entry.getKey();
						AsynchronousADSyncThreadHandler aSyncThread=new AsynchronousADSyncThreadHandler(domainProp,objectID,dataSyncId,regID,null, otherPropertiesHash,isMultiDCSync,totalSyncIDList.get(objectID).intValue());
						// Objects listed in rangedAttrList go to the ranged pool; all others go to
						// the total attribute pool.
						if(rangedAttrList.contains(objectID))
						{
							getSyncPoolObject(domainName,objectID).addToPool(regID,domainName,objectID,aSyncThread,ADSyncThreadPoolExecutor.RANGED_ATTR_THREAD_POOL_EXECUTOR,rangedAttrList);
						}
						else
						{
							getSyncPoolObject(domainName,objectID).addToPool(regID,domainName,objectID,aSyncThread,ADSyncThreadPoolExecutor.TOTAL_ATTR_THREAD_POOL_EXECUTOR);
						}
						statusObj.addTotalSyncThread(objectID,aSyncThread);
	    			
    				}
					
					
				}
			}catch(Exception e){
				// Any exception, including an interrupt during a sleep, prints a trace and ends
				// submission of the remaining phases.
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Returns true when no ADSADSynchronization row matches the domain name, object ID and data
	 * sync ID. The whole table is fetched from cached persistence with a null criteria, and getRow
	 * applies the combined criteria in memory.
	 */
	public Boolean IsFirstTimeSync(String domainName,Long objectId, Integer dataSyncId) throws DataAccessException 
	{
		Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"),objectId,QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"),dataSyncId,QueryConstants.EQUAL));
		
		DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSADSynchronization", (Criteria) null);
		Row row = dataObj.getRow("ADSADSynchronization", c);
		
		if (row == null)
		{
			return true;
		}		
		else
		{
			return false;
		}
	}
	
	/**
	 * The status object for REG_ID must already exist on this node, or an exception is thrown
	 * before anything starts. The other keys are cast back to the types they were sent with, and
	 * OWNER_NODE is not read.
	 */
	public void initiateSyncThreadsFromNode(HashMap<?, ?> params) throws Exception {
		Long regId = (Long) params.get("REG_ID");
	
		if(!ADSyncStatusUpdater.getInstance().isSyncStatusObjectExists(regId)) {
			throw new Exception("ADSyncStatusObject not initialized!!");
		}
		Properties domainProp = (Properties) params.get("DOMAIN_PROPS");
	
		HashMap<Long, Long>  nonRangedViewSyncIDList = (HashMap<Long, Long>) params.get("VIEW_SYNC_NON_RANGED");
		HashMap<Long, Long> asyncIDList = (HashMap<Long, Long>) params.get("VIEW_SYNC_ASYNC");
		HashMap<Long, Long> rangedAttrSyncIDList = (HashMap<Long, Long>) params.get("VIEW_SYNC_RANGED");
		HashMap<Long, Long> totalSyncIDList = (HashMap<Long, Long>) params.get("TOTAL_SYNC");
		ArrayList<Long> rangedAttrList = (ArrayList<Long>) params.get("RANGED_ATTRS");
		ArrayList<String> reportTypes = (ArrayList<String>) params.get("OBJECT_TYPES");
		Long loginId = (Long) params.get("LOGIN_ID");
		ArrayList<String> dcList = (ArrayList<String>) params.get("DC_LIST");
		Hashtable otherPropertiesHash = (Hashtable) params.get("OTHER_PROPERTIES_HASH");
		Integer dataSyncId = (Integer) params.get("DATA_SYNC_ID");
		
		// Goes through the normal entry point, so the failover check runs again on this node.
		initiateSyncThreads(domainProp, nonRangedViewSyncIDList, asyncIDList, rangedAttrSyncIDList, totalSyncIDList, rangedAttrList, reportTypes, loginId, regId, dcList, otherPropertiesHash, dataSyncId); 
		
	}
	
	
	
}
