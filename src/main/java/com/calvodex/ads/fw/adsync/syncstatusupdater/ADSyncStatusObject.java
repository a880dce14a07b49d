/*
 * Tracks the progress of one registration's sync, one sync id at a time. The constructor builds
 * one status hashtable per domain, or per domain controller in multi-DC mode, for every id in the
 * non-ranged, ranged, async and total id maps; each starts at YET_TO_START with a zero count. Both
 * updateStatus variants, updateFailedStatus and updateViewColumnID change those hashtables and
 * then run checkViewSyncStatus followed by checkTotalSyncStatus, which raise the completion flags.
 * Total completion is evaluated only once view completion is reached, so the two checks must run
 * in that order. syncIdVSSyncThreadList links sync ids to worker threads so their priority can be
 * raised.
 */
package com.calvodex.ads.fw.adsync.syncstatusupdater;

import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.AsynchronousADSyncThreadHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncStatusObject {
	/**
	 * Logs under the ADSyncLoadBalancer logger name, so this class's messages appear in that
	 * category.
	 */
	private static Logger logger = Logger.getLogger( ADSyncLoadBalancer.class.getName() );
	private Long regId=null;
	public String syncStatusMsg=null;
	/**
	 * The check methods only set these flags to true; only updateViewColumnID clears any of them,
	 * and it clears just the non-ranged and total flags.
	 */
	public Boolean isNonRangedSyncCompleted=false;
	public Boolean isASyncCompleted=false;
	public Boolean isRangedSyncCompleted=false;
	public Boolean isViewSyncCompleted=false;
	public Boolean isTotalSyncCompleted=false;
	public Boolean isMultiDC=false;
	
	public HashMap<Long,Long> nonRangedViewSyncIDList=null;
	public HashMap<Long,Long> aSyncIDList=null;
	public HashMap<Long,Long> rangedAttrSyncIDList=null;
	public HashMap<Long,Long> totalSyncIdList=null;
	
	public ArrayList<String> domainNameList=null;
	public ArrayList<String> dcNameList=null;
	
	/**
	 * Maps a sync id to the AsynchronousADSyncThreadHandler objects registered through
	 * addTotalSyncThread; the raw list is cast on read.
	 */
	public Hashtable<Long,ArrayList>syncIdVSSyncThreadList=null;
	/**
	 * Core tracking table: sync id to a list of status hashtables, one per domain or DC name, each
	 * holding that name, COUNT, STATUS and REPORT_TYPE.
	 */
	public Hashtable<Long,ArrayList<Hashtable>>syncIdVSDomainStatusList=null;
	/**
	 * Filled by addDCStatus with one Properties object per call.
	 */
	public ArrayList<Properties> dcDBStatusList=null;
	public HashMap<Long,String> syncIdVSSyncStatusMsg=null; // status message per sync id
	
	/**
	 * nonRangedViewSyncIDList, totalSyncIdList and domainListProp must be non-null because they
	 * are iterated without checks; a null ranged or async map is skipped. The maps are stored by
	 * reference, so later changes through either side are shared.
	 */
	ADSyncStatusObject(Long regId,ArrayList<Properties> domainListProp,
		HashMap<Long,Long>nonRangedViewSyncIDList,HashMap<Long,Long>aSyncIDList,
		HashMap<Long,Long>rangedAttrSyncIDList,HashMap<Long,Long>totalSyncIdList,
		Boolean isMultiDc,ArrayList<String> reportTypes){
		this.regId=regId;
		try{
			// Each pass over reportTypes replaces the tables with new ones, so the surviving
			// entries carry the last report type in the list; with an empty list the tables stay
			// null and later calls on them throw NullPointerException.
			Iterator<String>repIt=reportTypes.iterator();
			while(repIt.hasNext()){
				String reportType=repIt.next();
				this.nonRangedViewSyncIDList=nonRangedViewSyncIDList;
				this.aSyncIDList=aSyncIDList;
				this.rangedAttrSyncIDList=rangedAttrSyncIDList;
				this.totalSyncIdList=totalSyncIdList;
				this.syncIdVSDomainStatusList=new Hashtable();

				dcDBStatusList=new ArrayList();
				this.syncIdVSSyncThreadList=new Hashtable();
				this.isMultiDC=isMultiDc;
				if(!isMultiDC){
					this.domainNameList=new ArrayList();
					Iterator<Properties> domainIt=domainListProp.iterator();
					while(domainIt.hasNext()){
						Properties domainProp=domainIt.next();
						String domainName=domainProp.getProperty(ADSyncStatusContants.DOMAIN_NAME);
						domainNameList.add(domainName);
					}
					// A sync id present in several maps is written once per map, and each put
					// replaces the previous list, so the list built for the last map processed
					// (total ids) is the one kept.
					for (Long nr : nonRangedViewSyncIDList.keySet()) {
						ArrayList list=new ArrayList();
						Iterator<String> itrt=domainNameList.iterator();
						while(itrt.hasNext()){
							String domainName=itrt.next();
							Hashtable hash=new Hashtable();
							hash.put(ADSyncStatusContants.DOMAIN_NAME, domainName);
							// Every entry starts at COUNT 0 and STATUS YET_TO_START (0).
							hash.put(ADSyncStatusContants.COUNT, 0);
							hash.put(ADSyncStatusContants.STATUS, ADSyncStatusContants.YET_TO_START);
							hash.put(ADSyncStatusContants.REPORT_TYPE, reportType);
							list.add(hash);
						}
						syncIdVSDomainStatusList.put(nr,list);
					}
					if(rangedAttrSyncIDList!=null){
						for (Long nr : rangedAttrSyncIDList.keySet()) {
							ArrayList list=new ArrayList();
							Iterator<String> itrt=domainNameList.iterator();
							while(itrt.hasNext()){
								String domainName=itrt.next();
								Hashtable hash=new Hashtable();
								hash.put(ADSyncStatusContants.DOMAIN_NAME, domainName);
								hash.put(ADSyncStatusContants.COUNT, 0);
								hash.put(ADSyncStatusContants.STATUS, ADSyncStatusContants.YET_TO_START);
								hash.put(ADSyncStatusContants.REPORT_TYPE, reportType);
								list.add(hash);
							}
							syncIdVSDomainStatusList.put(nr,list);
						}
					}
					if(aSyncIDList!=null){
						for (Long nr : aSyncIDList.keySet()) {
							ArrayList list=new ArrayList();
							Iterator<String> itrt=domainNameList.iterator();
							while(itrt.hasNext()){
								String domainName=itrt.next();
								Hashtable hash=new Hashtable();
								hash.put(ADSyncStatusContants.DOMAIN_NAME, domainName);
								hash.put(ADSyncStatusContants.COUNT, 0);
								hash.put(ADSyncStatusContants.STATUS, ADSyncStatusContants.YET_TO_START);
								hash.put(ADSyncStatusContants.REPORT_TYPE, reportType);
								list.add(hash);
							}
							syncIdVSDomainStatusList.put(nr,list);
						}
					}
					for (Long nr : totalSyncIdList.keySet()) {
						ArrayList list=new ArrayList();
						Iterator<String> itrt=domainNameList.iterator();
						while(itrt.hasNext()){
							String domainName=itrt.next();
							Hashtable hash=new Hashtable();
							hash.put(ADSyncStatusContants.DOMAIN_NAME, domainName);
							hash.put(ADSyncStatusContants.COUNT, 0);
							hash.put(ADSyncStatusContants.STATUS, ADSyncStatusContants.YET_TO_START);
							hash.put(ADSyncStatusContants.REPORT_TYPE, reportType);
							list.add(hash);
						}
						syncIdVSDomainStatusList.put(nr,list);
					}
				}else{
					this.domainNameList=new ArrayList(); 
					Iterator<Properties> domainIt=domainListProp.iterator();
					while(domainIt.hasNext()){
						Properties domainProp=domainIt.next();
						String domainName=domainProp.getProperty(ADSyncStatusContants.DOMAIN_NAME);
						domainNameList.add(domainName);
					}
					this.dcNameList=new ArrayList();
					// A second pass over the same domain properties flattens each domain's
					// DOMAIN_CONTROLLER_LIST into one list; a domain without that list throws
					// NullPointerException, and a DC name repeated across domains is added twice.
					domainIt=domainListProp.iterator();
					while(domainIt.hasNext()){
						Properties domainProp=domainIt.next();
						ArrayList<String> dcList=(ArrayList)domainProp.get("DOMAIN_CONTROLLER_LIST");
						Iterator<String> dcIt=dcList.iterator();
						while(dcIt.hasNext()){
							String dcName=dcIt.next();
							dcNameList.add(dcName);
						}
					}
					for (Long nr : nonRangedViewSyncIDList.keySet()) {
						ArrayList list=new ArrayList();
						Iterator<String> itrt=dcNameList.iterator();
						while(itrt.hasNext()){
							String dcName=itrt.next();
							Hashtable hash=new Hashtable();
							hash.put(ADSyncStatusContants.DC_NAME, dcName);
							hash.put(ADSyncStatusContants.COUNT, 0);
							hash.put(ADSyncStatusContants.STATUS, ADSyncStatusContants.YET_TO_START);
							hash.put(ADSyncStatusContants.REPORT_TYPE, reportType);
							list.add(hash);
						}
						syncIdVSDomainStatusList.put(nr,list);
					}
					// Ranged and async ids get identical per-DC entries; Arrays.asList lets both
					// maps share one loop, and a null map is skipped.
					for (HashMap<Long,Long> syncIdList : Arrays.asList(rangedAttrSyncIDList, aSyncIDList)) {
						if(syncIdList==null){
							continue;
						}
						for (Long nr : syncIdList.keySet()) {
							ArrayList list=new ArrayList();
							Iterator<String> itrt=dcNameList.iterator();
							while(itrt.hasNext()){
								String dcName=itrt.next();
								Hashtable hash=new Hashtable();
								hash.put(ADSyncStatusContants.DC_NAME, dcName);
								hash.put(ADSyncStatusContants.COUNT, 0);
								hash.put(ADSyncStatusContants.STATUS, ADSyncStatusContants.YET_TO_START);
								hash.put(ADSyncStatusContants.REPORT_TYPE, reportType);
								list.add(hash);
							}
							syncIdVSDomainStatusList.put(nr,list);
						}
					}
					for (Long nr : totalSyncIdList.keySet()) {
						ArrayList list=new ArrayList();
						Iterator<String> itrt=dcNameList.iterator();
						while(itrt.hasNext()){
							String dcName=itrt.next();
							Hashtable hash=new Hashtable();
							hash.put(ADSyncStatusContants.DC_NAME, dcName);
							hash.put(ADSyncStatusContants.COUNT, 0);
							hash.put(ADSyncStatusContants.STATUS, ADSyncStatusContants.YET_TO_START);
							hash.put(ADSyncStatusContants.REPORT_TYPE, reportType);
							list.add(hash);
						}
						syncIdVSDomainStatusList.put(nr,list);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public Long getRegId(){
		return regId;
	}
	public String getSyncStatusMsg(){
		return syncStatusMsg;
	}
	public void setSyncStatusMsg(String statusMsg){
		this.syncStatusMsg=statusMsg;
		
	}
	public HashMap<Long,String> getSyncIdVSSyncStatusMsg(){
		return syncIdVSSyncStatusMsg;
	}
	/**
	 * Creates the per-sync-id message map on first use; a repeated sync id overwrites its earlier
	 * message.
	 */
	public void setSyncIdVSSyncStatusMsg(Long syncId,String statusMsg){
		if(syncIdVSSyncStatusMsg==null)
			syncIdVSSyncStatusMsg=new HashMap();
		syncIdVSSyncStatusMsg.put(syncId,statusMsg);
		
	}

	/**
	 * Records a DC's USN value, invocation id and start time as one entry; entries accumulate with
	 * no check for an existing DC. Because Properties is a Hashtable, a null argument makes put
	 * throw NullPointerException.
	 */
	public void addDCStatus(String type,String dcName,Long usnValue,String invocationId,Long startsTime){
		Properties prop=new Properties();
		prop.put(ADSyncStatusContants.DC_NAME,dcName);
		prop.put(ADSyncStatusContants.OBJECT_TYPE,type);
		prop.put("USN_VALUE",usnValue);
		prop.put("INVOCATION_ID",invocationId);
		prop.put("START_TIME",startsTime);
		dcDBStatusList.add(prop);
	}
	
	/**
	 * Sets STATUS on every entry of syncId whose DC name (multi-DC) or domain name equals
	 * domainName; the loop does not stop at the first match. For example, updateStatus(7L, "dc1",
	 * REPORT_FINISHED) sets dc1's entry for sync 7 to 3. The syncId must have a status list, or
	 * the iterator call throws NullPointerException.
	 */
	public void updateStatus(Long syncId,String domainName,Integer status)
	{
		ArrayList<Hashtable>domainStatusList=syncIdVSDomainStatusList.get(syncId);
		String hashDomainName=null;
		Hashtable hash=null;
		if(isMultiDC){
			Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
			while(domainStatusListIt.hasNext()){
				hash=domainStatusListIt.next();
				hashDomainName=(String)hash.get(ADSyncStatusContants.DC_NAME);
				if(hashDomainName.equals(domainName)){
					hash.put(ADSyncStatusContants.STATUS, status);
				}
			}
		}else{
			Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
			while(domainStatusListIt.hasNext()){
				hash=domainStatusListIt.next();
				hashDomainName=(String)hash.get(ADSyncStatusContants.DOMAIN_NAME);
				if(hashDomainName.equals(domainName)){
					hash.put(ADSyncStatusContants.STATUS, status);
				}
			}
		}
		// View flags are recomputed first because checkTotalSyncStatus does nothing until
		// isViewSyncCompleted is true.
		checkViewSyncStatus();
		checkTotalSyncStatus();
	}
	
	/**
	 * Copies every key of updatedHashtable into the matching entry, so it can overwrite STATUS or
	 * COUNT or add new keys. The table must carry the identifier key (DC_NAME in multi-DC mode,
	 * otherwise DOMAIN_NAME); without it the name is null and no entry matches.
	 */
	public void updateStatus(Long syncID,Hashtable updatedHashtable){
		ArrayList<Hashtable>domainStatusList=syncIdVSDomainStatusList.get(syncID);
		String domainIdetifierKey=ADSyncStatusContants.DOMAIN_NAME;
		if(isMultiDC){
			domainIdetifierKey=ADSyncStatusContants.DC_NAME;
		}
		String domainName=(String)updatedHashtable.get(domainIdetifierKey);
		Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
		while(domainStatusListIt.hasNext()){
			Hashtable hash=domainStatusListIt.next();
			String hashDomainName=(String)hash.get(domainIdetifierKey);
			if(hashDomainName.equals(domainName)){
				Enumeration eKeys=updatedHashtable.keys();
				while(eKeys.hasMoreElements()){
					String key=(String)eKeys.nextElement();
					hash.put(key,updatedHashtable.get(key));
				}
			}
		}
		checkViewSyncStatus();
		checkTotalSyncStatus();
	}
	/**
	 * Marks the named domain or DC as REPORT_FAILED in every sync id's list but leaves
	 * REPORT_FINISHED entries alone; for example, entries at 0, 1 and 3 become 2, 2 and 3. The
	 * checks count FAILED as done, so completion can still be reached.
	 */
	public void updateFailedStatus(String domainName){
		String domainIdetifierKey=ADSyncStatusContants.DOMAIN_NAME;
		if(isMultiDC){
			domainIdetifierKey=ADSyncStatusContants.DC_NAME;
		}
		Iterator<Long>syncIdIt=syncIdVSDomainStatusList.keySet().iterator();
		while(syncIdIt.hasNext()){
			Long syncId=syncIdIt.next();
			ArrayList<Hashtable> domainStatusList=syncIdVSDomainStatusList.get(syncId);
			Hashtable hash=null;
			Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
			while(domainStatusListIt.hasNext()){
				hash=domainStatusListIt.next();
				String hashDomainName=(String)hash.get(domainIdetifierKey);
				int status=(Integer)hash.get(ADSyncStatusContants.STATUS);
				if(hashDomainName.equals(domainName) && ADSyncStatusContants.REPORT_FINISHED!=status){
					hash.put(ADSyncStatusContants.STATUS, ADSyncStatusContants.REPORT_FAILED);
				}
			}
		}
		checkViewSyncStatus();
		checkTotalSyncStatus();
	}
	
	/**
	 * Evaluated only after view completion; an entry at YET_TO_START or REPORT_STARTED keeps the
	 * flag false, while FAILED or FINISHED entries count as done.
	 */
	private void checkTotalSyncStatus(){
		if(isViewSyncCompleted){
			Boolean isAllTotalSyncIdFinished=true;
			for(Long totalSyncId:totalSyncIdList.keySet()){
				ArrayList<Hashtable> domainStatusList=syncIdVSDomainStatusList.get(totalSyncId);
				Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
				while(domainStatusListIt.hasNext()){
					Hashtable hash=domainStatusListIt.next();
					Integer status=(Integer)hash.get(ADSyncStatusContants.STATUS);
					// Comparing the Integer with an int constant unboxes it, so values are
					// compared rather than references; an entry without STATUS would throw
					// NullPointerException here.
					if(status==ADSyncStatusContants.YET_TO_START || status==ADSyncStatusContants.REPORT_STARTED){
						isAllTotalSyncIdFinished=false;
						// The break leaves only the inner loop; the outer loop continues, but the
						// flag cannot become true again.
						break;
					}
				}
			}
			if(isAllTotalSyncIdFinished){
				isTotalSyncCompleted=true;
			}
		}
	}
	
	/**
	 * Each id in nonRangedViewSyncIDList must have a list in syncIdVSDomainStatusList, or the
	 * lookup result throws NullPointerException when iterated; a null async or ranged map counts
	 * as finished.
	 */
	private void checkViewSyncStatus(){
		Boolean isAllNonRangedSyncIdFinished=true;
		for(Long nonRangedSyncId:nonRangedViewSyncIDList.keySet()){
			ArrayList<Hashtable> domainStatusList=syncIdVSDomainStatusList.get(nonRangedSyncId);
			Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
			while(domainStatusListIt.hasNext()){
				Hashtable hash=domainStatusListIt.next();
				Integer status=(Integer)hash.get(ADSyncStatusContants.STATUS);
				if(status==ADSyncStatusContants.YET_TO_START || status==ADSyncStatusContants.REPORT_STARTED){
					isAllNonRangedSyncIdFinished=false;
					break;
				}
			}
		}
		// Flags are only raised here, never lowered, so once true they stay true unless
		// updateViewColumnID clears them.
		if(isAllNonRangedSyncIdFinished){
			isNonRangedSyncCompleted=true;
		}
		
		Boolean isALLaSyncIdFinished=true;
		if(aSyncIDList!=null){
			for(Long nonRangedSyncId:aSyncIDList.keySet()){
				ArrayList<Hashtable> domainStatusList=syncIdVSDomainStatusList.get(nonRangedSyncId);
				Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
				while(domainStatusListIt.hasNext()){
					Hashtable hash=domainStatusListIt.next();
					Integer status=(Integer)hash.get(ADSyncStatusContants.STATUS);
					if(status==ADSyncStatusContants.YET_TO_START || status==ADSyncStatusContants.REPORT_STARTED){
						isALLaSyncIdFinished=false;
						break;
					}
				}
			}
		}
		if(isALLaSyncIdFinished){
			isASyncCompleted=true;
		}
		
		
		Boolean isAllRangedSyncIdFinished=true;
		if(rangedAttrSyncIDList!=null){
			for(Long rangedSyncId:rangedAttrSyncIDList.keySet()){
				ArrayList<Hashtable> domainStatusList=syncIdVSDomainStatusList.get(rangedSyncId);
				Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
				while(domainStatusListIt.hasNext()){
					Hashtable hash=domainStatusListIt.next();
					Integer status=(Integer)hash.get(ADSyncStatusContants.STATUS);
					if(status==ADSyncStatusContants.YET_TO_START || status==ADSyncStatusContants.REPORT_STARTED){
						isAllRangedSyncIdFinished=false;
						break;
					}
				}
			}
		}
		if(isAllRangedSyncIdFinished){
			isRangedSyncCompleted=true;
		}
		// View completion needs all three groups. For example, if the non-ranged and async groups
		// are done but one ranged entry is still at REPORT_STARTED, the flag stays false and total
		// completion is not evaluated.
		if(isNonRangedSyncCompleted && isRangedSyncCompleted && isASyncCompleted){
			isViewSyncCompleted=true;
		}
	}
	/**
	 * Returns the stored entry itself, so a caller's edits change the tracked state. With several
	 * matches the last one is returned; with none the result is null.
	 */
	public Hashtable getDCStatusHash(Long syncId,String name){
		ArrayList<Hashtable>domainStatusList=syncIdVSDomainStatusList.get(syncId);
		Hashtable hash=null;
		if(isMultiDC){
			Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
			while(domainStatusListIt.hasNext()){
				Hashtable hash1=domainStatusListIt.next();
				String hashDomainName=(String)hash1.get(ADSyncStatusContants.DC_NAME);
				if(hashDomainName.equals(name)){
					hash=hash1;
				}
			}
		}else{
			Iterator<Hashtable> domainStatusListIt=domainStatusList.iterator();
			while(domainStatusListIt.hasNext()){
				Hashtable hash1=domainStatusListIt.next();
				String hashDomainName=(String)hash1.get(ADSyncStatusContants.DOMAIN_NAME);
				if(hashDomainName.equals(name)){
					hash=hash1;
				}
			}
		}
		return hash;
	}
	/**
	 * Clears non-ranged and total completion and adds ids not yet tracked; ids already tracked
	 * keep their value. It then raises every registered thread of each id to HIGHEST_PROIRITY (0),
	 * and null thread slots are logged as SEVERE. Each id needs a status list before the checks at
	 * the end run, because checkViewSyncStatus looks each one up.
	 */
	public void updateViewColumnID(HashMap<Long,Long> objectIDList){
		isNonRangedSyncCompleted=false;
		isTotalSyncCompleted=false;
		for( Map.Entry<Long, Long> eachObject:objectIDList.entrySet()){
				if(!nonRangedViewSyncIDList.containsKey(eachObject.getKey())){
					nonRangedViewSyncIDList.put(eachObject.getKey(),eachObject.getValue());
				}
				ArrayList list=syncIdVSSyncThreadList.get(eachObject.getKey());
				if(list!=null){
					for(int i=0;i<list.size();i++){
						AsynchronousADSyncThreadHandler aSyncThread=(AsynchronousADSyncThreadHandler)list.get(i);
						if(aSyncThread!=null){
							aSyncThread.setPriority(ADSyncStatusContants.HIGHEST_PROIRITY);
						}else{
							logger.log(Level.SEVERE,"AsynchronousADSyncThreadHandler not found in StatusObject!!");
						}
					}
				}
		}
		checkViewSyncStatus();
		checkTotalSyncStatus();
	}
	/**
	 * Appends the thread to the id's list and creates the list on first use; the same thread added
	 * twice appears twice.
	 */
	public void addTotalSyncThread(Long objectID,AsynchronousADSyncThreadHandler aSyncThread){
		ArrayList list=syncIdVSSyncThreadList.get(objectID);
		if(list==null){
			list=new ArrayList();
		}
		list.add(aSyncThread);
		syncIdVSSyncThreadList.put(objectID,list);
	}
	/**
	 * Writes the flags and all tracking tables to the log at INFO level rather than returning a
	 * string.
	 */
	public void toString2(){
		logger.log(Level.INFO,"\n\n Start\t");
		logger.log(Level.INFO,"SyncCompleted\t"+isNonRangedSyncCompleted);
		logger.log(Level.INFO,"ASyncCompleted\t"+isASyncCompleted);
		logger.log(Level.INFO,"isRangedSync\t"+isRangedSyncCompleted);
		logger.log(Level.INFO,"isViewSync\t\t"+isViewSyncCompleted);
		logger.log(Level.INFO,"isTotalSyn\t\t"+isTotalSyncCompleted);
		logger.log(Level.INFO,"isMultiDC\t\t"+isMultiDC);
		logger.log(Level.INFO,"nonRangedView\t"+nonRangedViewSyncIDList);
		logger.log(Level.INFO,"rangedAttr\t\t"+rangedAttrSyncIDList);
		logger.log(Level.INFO,"totalSyncIdList\t"+totalSyncIdList);
		logger.log(Level.INFO,"domainNameList\t"+domainNameList);
		logger.log(Level.INFO,"dcNameList\t\t"+dcNameList);
		logger.log(Level.INFO,"syncIdVSSync\t"+syncIdVSSyncThreadList);
		logger.log(Level.INFO,"syncIdVSDomain\t"+syncIdVSDomainStatusList);
		logger.log(Level.INFO,"\n\n End \t");
	}
	/**
	 * Wraps the tracking table under the key STATUS_LIST in a new map; the table inside is the
	 * same object this instance keeps updating.
	 */
	public HashMap getDCStatusHash(){
		HashMap status=new HashMap();
		status.put("STATUS_LIST", syncIdVSDomainStatusList);
		return status;
	}
}
