/*
 * Marks Active Directory objects as deleted or disabled in the per-domain
 * RMPObjCurrentInfo_<domainId> table by running LDAP searches against the domain's first listed
 * controller, with this object passed as the listener. Each result reaches addRow, which picks a
 * handler from the isTombStoneSync and isDeletedObjSync flags. The handler maps the object's GUID
 * through backedupObjectsData to a CURRENTINFO_ID. Deleted and disabled scans buffer these ids and
 * flush them in batches through bulk UPDATE queries that add a SYNC_STATUS flag mask, with a final
 * flush after each search. The tombstone scan works the other way: it loads the stored ids of a
 * type, strikes out each object the search still finds, and flags the rest as deleted, while
 * static helpers register two recurring scheduler tasks.
 */
package com.calvodex.rmp.ad.datamigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.adsync.ADSyncNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADListener;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.ad.adsync.SyncFilter;
import com.calvodex.rmp.ad.backup.BackedupObjectsCache;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.scheduler.ScheduleManager;
import com.calvodex.rmp.util.DataTypeUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class ADCustomOperations implements ADSADListener {
		
/**
 * Serves both as the flush threshold for buffered deleted or disabled ids and as the chunk size
 * for tombstone updates; because the counters are tested by modulo, flushes happen at totals of
 * 500, 1000, 1500 and so on.
 */
public static final int MAX_BATCH_COMMIT_COUNT = 500;	
	
 /**
  * Tombstone working set: the CURRENTINFO_IDs of the current type, minus those the search finds
  * live; whatever remains gets marked deleted.
  */
 ArrayList<Long> allObjList;
 /**
  * Ids buffered by a deleted-object scan since the last flush; replaced by a fresh list after each
  * bulk update.
  */
 ArrayList<Long> deletedObjList;
 /**
  * Same buffering, for the disabled-user scan.
  */
 ArrayList<Long> disabledObjList;
 /**
  * Map from an object's GUID string to its JSON record, read for CURRENTINFO_ID; a GUID missing
  * here leaves the object unresolved, so it is skipped.
  */
 HashMap<String,JSONObject> backedupObjectsData;
 /**
  * Running count of ids queued by deleted scans, never reset there, so the flush test uses the
  * total across object types; in the tombstone scan it instead counts live objects found and is
  * reset per type.
  */
 Long deletedObjCount; 
 Long disabledObjCount; 
 /**
  * Connection details read by the searches (DOMAIN_CONTROLLER_LIST, DEFAULT_NAMING_CONTEXT,
  * DOMAIN_NAME); updateDNSInfo adds the DNS zone entries to it.
  */
 Properties domainDetails;
 Long domainId;
 /**
  * Routing flags read by addRow; isTombStoneSync takes precedence when both are set.
  */
 boolean isDeletedObjSync;
 boolean isTombStoneSync;


 /**
  * Keeps a reference to the caller's Properties rather than a copy, so the zone entries written by
  * updateDNSInfo also appear in the caller's object.
  */
 public ADCustomOperations( Properties domainDetails, Long domainId )
	{
		this.domainDetails = domainDetails;
		this.domainId = domainId;
		this.deletedObjCount = 0L; 
		this.disabledObjCount = 0L;
		this.backedupObjectsData = BackedupObjectsCache.getInstance().getCurrentInfoData(domainId);
		this.allObjList = new ArrayList<Long>();
		this.deletedObjList = new ArrayList<Long>();
		this.disabledObjList = new ArrayList<Long>();
		// Must run after domainDetails is assigned, since it reads DOMAIN_NAME from it.
		updateDNSInfo();
	}
 
 public ADCustomOperations (Long domainId){
	 // Loads the domain details itself; otherwise matches the other constructor.
	 this.domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
	 this.domainId = domainId;
	 this.deletedObjCount = 0L; 
	 this.disabledObjCount = 0L;
	 this.backedupObjectsData = BackedupObjectsCache.getInstance().getCurrentInfoData(domainId);
	 this.allObjList = new ArrayList<Long>();
	 this.deletedObjList = new ArrayList<Long>();
	 this.disabledObjList = new ArrayList<Long>();
	 updateDNSInfo ();
 }

 /**
  * Runs one search per type from getSyncObjects for tombstoned objects, lets addRow buffer and
  * batch-flush ids, then flushes the leftover ids after each type. Any failure, such as an empty
  * controller list, is logged and ends the whole run; batches already flushed stay applied.
  */
 public void deletedObjSync()
 {		
	try
	{

		LogWriter.general.info("deletedObjSync called for domainID : "+domainId);
		// Set before any search so that addRow sends results to deletedObjSyncBulkUpdate instead
		// of the disabled handler.
		isDeletedObjSync = true;
		ArrayList attributeList = new ArrayList();
		attributeList.add(0,"lastKnownParent");
		attributeList.add(1,"distinguishedName");
		attributeList.add(2,"objectClass");
		attributeList.add(3,"objectGUID");
		
		ArrayList dcList  = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
		// Only the first controller is queried; an empty list throws here, and the catch ends the
		// run.
		String dcName     = dcList.get(0).toString();
		String[] syncObj = getSyncObjects();
		for(int i=0; i < syncObj.length; i++)
		{
			LogWriter.general.severe("Sync started for Object type : "+syncObj[i]);
			// For the user type the filter is (&(objectClass=user)(isDeleted=TRUE)), searched
			// under the domain's default naming context.
			ADSyncNativeHandler.getModifiedObjects(domainDetails,"(&(objectClass="+syncObj[i]+")(isDeleted=TRUE))",attributeList,null,dcName,domainDetails.get("DEFAULT_NAMING_CONTEXT").toString(),0L,this,false);
			// Flushes the tail left under the threshold: after 730 user ids, 500 went out during
			// the search and these 230 go now. The count is not reset, so the next flush comes at
			// a total of 1000, after 270 more.
			if(!deletedObjList.isEmpty()) { //No I18N
				LogWriter.general.severe("updating Deleted obj status start domain : "+domainId);	
				bulkUpdateDeletedObjectState(deletedObjList,true,null);
				LogWriter.general.severe("updating Deleted obj status end domain : "+domainId);
				LogWriter.general.severe("Updating deleted obj count : "+deletedObjCount);
				deletedObjList = new ArrayList<Long>();
			}
			LogWriter.general.severe("Sync completed for Object type : "+syncObj[i]);
		}		
		LogWriter.general.info("Completed updating Deleted object state in deletedObjSync for domain : "+domainId);
	}
	catch(Exception e) 
	{
		LogWriter.general.severe("updating Deleted obj failed"); //No I18N
		e.printStackTrace();
	}	
 }
	
	/**
	 * Per-object handler for the deleted scan: resolves the object's id, queues its CURRENTINFO_ID
	 * and flushes when the running total reaches a multiple of 500. Any exception, such as a
	 * missing distinguishedName, skips only this object.
	 */
	public void deletedObjSyncBulkUpdate(Properties properties)
	{
		try{	
			UUID objId = null;
			long cid = 0;
			
			String distinguishedName = BackupUtil.getString(properties, "distinguishedName");
			//GPO Object id should be extracted from DN, for other these getGuid should be used
			if(distinguishedName.contains("CN=Policies,CN=System") && distinguishedName.startsWith("CN={"))
			{
				// Group policy containers under CN=Policies,CN=System take their id from the DN
				// through GpoUtil rather than from objectGUID; an unparsable result makes
				// UUID.fromString throw, and the object is skipped.
				objId = UUID.fromString(GpoUtil.getGpoId(distinguishedName));
			}			
			else
			{
				objId = BackupUtil.getGuid(properties, "objectGUID");
			}
			
			if(objId!=null) {
				try
					{
						// For a GUID absent from backedupObjectsData, get returns null and getLong
						// throws; cid then stays 0 and nothing is queued.
						cid = backedupObjectsData.get(objId.toString()).getLong("CURRENTINFO_ID");
					}
				catch(Exception e)
					{
						LogWriter.backup.info("cid not available for guid : " + objId.toString());  //No I18N
					}
				if(cid!=0){
					deletedObjList.add(cid);
					deletedObjCount++;
				}
			}
			
			//BulkUpdate Start
			if(!deletedObjList.isEmpty() && deletedObjCount%MAX_BATCH_COMMIT_COUNT == 0) { //No I18N
				// Reached only right after an id was queued, because a flush empties the list; for
				// example the 500th queued id triggers one update covering all 500.
				LogWriter.general.severe("Bulk updating Deleted obj status start domain : "+domainId);	
				bulkUpdateDeletedObjectState(deletedObjList,true,null);
				LogWriter.general.severe("Bulk updating Deleted obj status end domain : "+domainId);
				LogWriter.general.severe("Bulk Updating deleted obj count" + deletedObjCount);
				deletedObjList = new ArrayList<Long>();
			}
			//BulkUpdate End
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Runs a single search for disabled user accounts, then flushes the remaining buffered ids.
	 * Unlike the deleted scan it covers users only and sets no flag, so routing depends on both
	 * flags being false.
	 */
	public void disabledObjSync(){		
		try
		{
			LogWriter.general.info("disabledObjSync called for domainID : "+domainId);
			ArrayList attributeList = new ArrayList();
			attributeList.add(0,"lastKnownParent");
			attributeList.add(1,"distinguishedName");
			attributeList.add(2,"objectClass");
			attributeList.add(3,"objectGUID");
			attributeList.add(4,"userAccountControl");
			
			ArrayList dcList  = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
			String dcName     = dcList.get(0).toString();
				// Keeps objectClass=user entries whose userAccountControl has bit 2 set, using the
				// bitwise-AND matching rule, and excludes one sAMAccountType value;
				// userAccountControl is requested so that the handler can check the bit again.
				ADSyncNativeHandler.getModifiedObjects(domainDetails,"(&(objectClass=user)(!sAMAccountType=805306370)(userAccountControl:1.2.840.113556.1.4.803:=2))",attributeList,null,dcName,domainDetails.get("DEFAULT_NAMING_CONTEXT").toString(),0L,this,false);
				if(!disabledObjList.isEmpty()) { //No I18N
					LogWriter.general.severe("updating Disabled obj status start domain : "+domainId);	
					bulkUpdateDisabledObjectState(disabledObjList);
					LogWriter.general.severe("updating Disabled obj status end domain : "+domainId);
					LogWriter.general.severe("Updating Disabled obj count : " +disabledObjCount);
					disabledObjList = new ArrayList<Long>();
				}
			LogWriter.general.info("Completed updating Disabled object state in disabledObjSync for domain : "+domainId);
		}
		catch(Exception e) 
		{
			LogWriter.general.severe("updating Disabled obj failed"); //No I18N
			e.printStackTrace();
		}						
	}
	
	/**
	 * Delegates the DN refresh for this domain to ADObjectsDNSync; failures are logged and
	 * swallowed.
	 */
	public void updateLatestDN(){				
		try{			
			LogWriter.backup.info("updateLatestDN called form schedule for domain id : "+domainId);			
			ADObjectsDNSync adObjectsDNSync = new ADObjectsDNSync(domainId);
			adObjectsDNSync.getLatestDN();		
			LogWriter.backup.info("updateLatestDN Completed for domain id : "+domainId);
		}
		catch (Exception e) {
			LogWriter.general.severe("updating Latest DN failed !!"); //No I18N
			e.printStackTrace();
		}
	}
	
	/**
	 * Per-object handler for the disabled scan, mirroring deletedObjSyncBulkUpdate but queueing
	 * into disabledObjList and counting with disabledObjCount.
	 */
	public void disabledObjSyncBulkUpdate(Properties properties) {
		try
		{	
			UUID objId = null;
			long cid = 0;
			
			String distinguishedName = BackupUtil.getString(properties, "distinguishedName");
			//GPO Object id should be extracted from DN, for other these getGuid should be used
			if(distinguishedName.contains("CN=Policies,CN=System") && distinguishedName.startsWith("CN={"))
			{
				objId = UUID.fromString(GpoUtil.getGpoId(distinguishedName));
			}			
			else
			{
				objId = BackupUtil.getGuid(properties, "objectGUID");
			}
			
			int uacValue =  BackupUtil.getInteger(properties, "userAccountControl");
			// Masks the ACCOUNTDISABLE bit: 514 gives 2 and 512 gives 0. An entry without the bit
			// is only logged and is still queued below.
			int uacResult=uacValue & 0x0002;
			if (uacResult !=2){
			LogWriter.general.severe("Non disable object " + uacValue); //No I18N
			}
			
			if(objId!=null) {
				try
				{
					cid = backedupObjectsData.get(objId.toString()).getLong("CURRENTINFO_ID");
				}
				catch(Exception e)
				{
					LogWriter.backup.info("cid not available for guid : " + objId.toString());  //No I18N
					}
				if(cid!=0){
					disabledObjList.add(cid);
					disabledObjCount++;
				}
			}
			//BulkUpdate Start
			if(!disabledObjList.isEmpty() && disabledObjCount%MAX_BATCH_COMMIT_COUNT == 0) { //No I18N
				LogWriter.general.severe("Bulk updating Disabled obj status start domain : "+domainId);	
				bulkUpdateDisabledObjectState(disabledObjList);
				LogWriter.general.severe("Bulk updating Disabled obj status end domain : "+domainId);
				LogWriter.general.severe("Bulk Updating Disabled obj count" + disabledObjCount);
				disabledObjList = new ArrayList<Long>();
			}
			//BulkUpdate End
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
 	/**
 	 * Finds stored objects that no longer exist in AD. For each type it loads the stored ids, runs
 	 * the type's configured search so that addRow strikes out each object still present, and marks
 	 * the remainder deleted. A type with no ADSADSyncObjects row for this domain gets no update.
 	 */
 	public void tombStoneObjUpdateSync(){
 		try{
 			ArrayList attributeList = new ArrayList();
 			attributeList.add(0,"lastKnownParent");
 			attributeList.add(1,"distinguishedName");
 			attributeList.add(2,"objectClass");
 			attributeList.add(3,"objectGUID");
 			// isDeleted is requested so that the handler can ignore tombstoned entries the
 			// configured search returns.
 			attributeList.add(4,"isDeleted");
 			ArrayList dcList  = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
 			String dcName     = dcList.get(0).toString();
 			String[] syncObj = getSyncObjects();
 			// Set before the loop so that addRow routes each result to tombStoneObjSyncBulkUpdate,
 			// ahead of isDeletedObjSync.
 			isTombStoneSync = true;
 			for(int i=0; i < syncObj.length; i++) {
 				ObjectType objType = ObjectType.parse(syncObj[i]);
 				// Replaces the previous type's list; it must be loaded before the search, because
 				// the handler removes entries from it.
 				allObjList = getAllObjectsCid(objType);
 				
 				// Reads the stored search filter and base DN for this type and domain; only the
 				// first matching row is used.
 				DataObject ldapQuery = DataAccess.get("ADSADSyncObjects", new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), syncObj[i], 0).and(new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0)));
 				Iterator itr=ldapQuery.getRows("ADSADSyncObjects");
 				if(itr.hasNext()){
 					Row row = (Row) itr.next();
 					String searchString=(String) row.get("SEARCH_STRING");
 					String container=(String) row.get("BASE_DN");
 					ADSyncNativeHandler.getModifiedObjects(domainDetails,searchString,attributeList,null,dcName,container,0L,this,false);
 					LogWriter.general.severe("Sync completed for Object type : "+syncObj[i]);
 					LogWriter.general.severe("Search Query ::  "+searchString);
 					LogWriter.general.severe("Search Container ::  "+container);
 					// Must follow the search: only once every live object has been removed does
 					// allObjList hold just the missing ones.
 					tombStoneObjBulkUpdate(syncObj[i]);
 				}
 			}		
 			isTombStoneSync = false;
 			LogWriter.general.info("Completed updating Deleted object state in ActiveObjSync for domain : "+domainId);
 		}
 		catch(Exception e) {
 			LogWriter.general.severe("updating Deleted obj failed : "+allObjList.size());
 			e.printStackTrace();
 		}
 	}
 	
 	/**
 	 * Marks each id left in allObjList as deleted, in chunks of MAX_BATCH_COMMIT_COUNT, then
 	 * resets the list and the live-object counter for the next type.
 	 */
 	public void tombStoneObjBulkUpdate(String objectType)
 	{
 		LogWriter.general.info("Start processing bulk update for objectType : "+ objectType);
 		LogWriter.general.severe("Processing update deleted object List "+allObjList);
 		
 		// With 1234 ids the chunks are [0,500), [500,1000) and [1000,1234); an empty list runs no
 		// update.
 		for(int i=0; i< allObjList.size();i=i+MAX_BATCH_COMMIT_COUNT)
 		{
 			List<Long> dumpList=getChunk(allObjList, i, MAX_BATCH_COMMIT_COUNT);
 			LogWriter.general.severe("updating Deleted obj status start");
 			bulkUpdateDeletedObjectState(dumpList,true,null);
 			LogWriter.general.severe("updating Deleted obj status end");
 		}
 		LogWriter.general.info("Completed processing deleted obj state update count : "+allObjList.size());
 		LogWriter.general.info("Active obj exclude count : "+deletedObjCount);
 		LogWriter.general.info("Complete processing bulk update for objectType : "+ objectType);
 		deletedObjCount=0L;
 		allObjList=new ArrayList<Long>();
 	}
 	
 	/**
 	 * Returns a subList view of objList, not a copy. The third argument acts as a length clamped
 	 * to the list's end, so for a list of 1234, getChunk(list, 1000, 500) covers indices 1000 to
 	 * 1233. The views stay valid because nothing modifies allObjList while tombStoneObjBulkUpdate
 	 * uses them.
 	 */
 	public List<Long> getChunk(ArrayList<Long> objList,int startIndex,int endIndex) {
 		endIndex =Math.min(startIndex + (endIndex), objList.size());
 		
 		return objList.subList(startIndex, endIndex);
 	}
	
	/**
	 * Per-object handler for the tombstone scan: removes each live object's CURRENTINFO_ID from
	 * allObjList so that it is not marked deleted.
	 */
	public void tombStoneObjSyncBulkUpdate(Properties properties)
	{
		try
		{	
			UUID objId = null;
			long cid = 0;
			// Entries with isDeleted=true are tombstones and must stay in allObjList; the null
			// check avoids unboxing a missing value.
			if(properties.containsKey("isDeleted") && BackupUtil.getBoolean(properties, "isDeleted") != null && BackupUtil.getBoolean(properties, "isDeleted") == true){
				return;
			}
			
			String distinguishedName = BackupUtil.getString(properties, "distinguishedName");
			//GPO Object id should be extracted from DN, for other these getGuid should be used
			if(distinguishedName.contains("CN=Policies,CN=System") && distinguishedName.startsWith("CN={"))
			{
				objId = UUID.fromString(GpoUtil.getGpoId(distinguishedName));
			}			
			else
			{
				objId = BackupUtil.getGuid(properties, "objectGUID");
			}
			
			LogWriter.general.severe("Active user obj guid : "+objId);
			LogWriter.general.severe("Active User obj dn : "+distinguishedName);
			if(objId!=null) {
				try
				{
					cid = backedupObjectsData.get(objId.toString()).getLong("CURRENTINFO_ID");
				}
				catch(Exception e)
				{
					LogWriter.backup.info("cid not available for guid : " + objId.toString());  //No I18N
					}
				if(cid!=0){
					try
					{
						// Long.valueOf selects remove(Object), which matches by value rather than
						// by index. It drops only the first match, so an id stored twice keeps one
						// copy and is still marked deleted; the count rises even when nothing was
						// removed.
						allObjList.remove(Long.valueOf(cid));
						deletedObjCount++;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						LogWriter.backup.info("cid not available in enabled user list : " + objId.toString());  //No I18N
					}
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Copies DOMAIN_DNS_ZONES from the ADSDomainConfiguration row matching DOMAIN_NAME, and
	 * FOREST_DNS_ZONES from that domain's ADSForestConfiguration row, into domainDetails. With no
	 * matching domain row nothing is set. A null zone value makes Properties.setProperty throw;
	 * the catch absorbs it, and any later entry stays unset.
	 */
	public void updateDNSInfo(){
		try{
			DataObject domainDob = (DataObject)DataAccess.get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainDetails.get("DOMAIN_NAME").toString(), 0));
			Iterator domainItr=domainDob.getRows("ADSDomainConfiguration");
			if(domainItr.hasNext()){
				Row domainRow = (Row) domainItr.next();
				Long forestID=(Long) domainRow.get("FOREST_ID");
				String domainDns=(String) domainRow.get("DOMAIN_DNS_ZONES");
				domainDetails.setProperty("DOMAIN_DNS_ZONES", domainDns);
				DataObject forestDob = (DataObject)DataAccess.get("ADSForestConfiguration", new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"), forestID, 0));
				Iterator forestItr=forestDob.getRows("ADSForestConfiguration");
				if(forestItr.hasNext()){
					Row forestRow = (Row) forestItr.next();
					String forestDns=(String) forestRow.get("FOREST_DNS_ZONES");
					domainDetails.setProperty("FOREST_DNS_ZONES", forestDns);
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Listener callback that receives one search result as Properties; handler exceptions are
	 * caught here, so none propagates back to the search code.
	 */
	public void addRow(Properties properties) {
		try{
			// Tombstone scans are routed by isTombStoneSync. Otherwise routing depends on
			// isDeletedObjSync. It stays false until deletedObjSync runs, and nothing resets it.
			// After deletedObjSync, a later disabled scan on the same instance would still be
			// handled as a deleted-object scan.
			if(isTombStoneSync)tombStoneObjSyncBulkUpdate(properties);
			else if(isDeletedObjSync)deletedObjSyncBulkUpdate(properties);
			else disabledObjSyncBulkUpdate(properties); 
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isCompleted() {
		return false;
	}
	
	/**
	 * Fixed order of scanned types: user, computer, contact, group; both the deleted and tombstone
	 * scans iterate over it.
	 */
	public String[] getSyncObjects()
	{
		return new String[]{SyncFilter.user.name(),SyncFilter.computer.name(),SyncFilter.contact.name(),SyncFilter.group.name()};
	}

  
	public ArrayList<String> getOUToTriggerFullSync() {
		return null;
	}
	
	/**
	 * Builds one UPDATE on RMPObjCurrentInfo_<domainId> limited to the given ids and to a test
	 * comparing SYNC_STATUS masked with IsDeleted against 0. State true adds the mask and state
	 * false subtracts it; because the change is arithmetic, adding it where the bit is already set
	 * would carry into higher bits, so the masked test limits which rows change. Callers here pass
	 * non-empty lists and a null restoreDN. Failures are only logged, and callers still discard
	 * the batch.
	 */
	public void bulkUpdateDeletedObjectState(List deletedObj,Boolean state,String restoreDN) //state true sets the deleted flag, false clears it
	{
		
		try{
			
			Column isDeleted = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn("RMPObjCurrentInfo_"+domainId, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue}); //No I18N 
			isDeleted.setType(Types.INTEGER);
			
			UpdateQuery updQry = new UpdateQueryImpl("RMPObjCurrentInfo_"+domainId);
			Criteria crt = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "CURRENTINFO_ID"), deletedObj.toArray(), 8);
			Column oper;
			if(state){	
				crt = crt.and(new Criteria( isDeleted, 0, 0));
				oper = Column.createOperation(Operation.operationType.ADD, Column.getColumn("RMPObjCurrentInfo_"+domainId, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue); //No I18N 
				oper.setType(Types.INTEGER);
			}
			else{
				crt = crt.and(new Criteria( isDeleted, 0, 5));
				oper = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("RMPObjCurrentInfo_"+domainId, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue); //No I18N 
				oper.setType(Types.INTEGER);
			}
			
			updQry.setCriteria(crt);
			updQry.setUpdateColumn("SYNC_STATUS",oper);
			// restoreDN, when given, also overwrites OBJECT_DN in the same update.
			if(restoreDN!=null){
				updQry.setUpdateColumn("OBJECT_DN",restoreDN);
			}
			com.adventnet.persistence.Persistence persistence = CommonUtil.getPersistence();
			persistence.update(updQry);
		}catch(Exception e)
		{
			LogWriter.backup.severe("BackupUtil.bulkUpdateDeletedObjectState currentInfoId: "+deletedObj+"\nExcep: "+LogWriter.getStackTrace(e));
		}
	
	}
	/**
	 * Same pattern as the deleted update but with the IsDisabled mask; this method only ever adds
	 * the mask, never subtracts it.
	 */
	public void bulkUpdateDisabledObjectState(List disabledObj) //sets the disabled flag
	{
		try{
			Column isDisabled = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn("RMPObjCurrentInfo_"+domainId, "SYNC_STATUS"), RMPCommonFlags.IsDisabled.maskValue}); //No I18N 
			isDisabled.setType(Types.INTEGER);
			
			UpdateQuery updQry = new UpdateQueryImpl("RMPObjCurrentInfo_"+domainId);
			Criteria crt = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "CURRENTINFO_ID"), disabledObj.toArray(), 8);
			crt = crt.and(new Criteria( isDisabled, 0, 0));
			Column oper;
			oper = Column.createOperation(Operation.operationType.ADD, Column.getColumn("RMPObjCurrentInfo_"+domainId, "SYNC_STATUS"), RMPCommonFlags.IsDisabled.maskValue); //No I18N 
			oper.setType(Types.INTEGER);
			updQry.setCriteria(crt);
			updQry.setUpdateColumn("SYNC_STATUS",oper);
			com.adventnet.persistence.Persistence persistence = CommonUtil.getPersistence();
			persistence.update(updQry);
		}catch(Exception e)
		{
			LogWriter.backup.severe("BackupUtil.bulkUpdateDisabledObjectState currentInfoId: "+disabledObj+"\nExcep: "+LogWriter.getStackTrace(e));
		}
	
	}
	/**
	 * Collects each CURRENTINFO_ID passing a criterion on OBJECT_TYPE against the type's mask
	 * value. Returns an empty list when the table is missing, and whatever was read so far when an
	 * error occurs.
	 */
	public ArrayList<Long> getAllObjectsCid(ObjectType objectType){
		ArrayList<Long> allobjectcid = new ArrayList<Long>();
		String rmpCurrentInfoTable = "RMPObjCurrentInfo_"+domainId;
		if(DBUtil.isTableExists(rmpCurrentInfoTable))
		{
			Connection connection = null;
			Statement stmt = null;
			ResultSet resultSet = null;
			try {
				RelationalAPI rapi = RelationalAPI.getInstance();
				LogWriter.backup.severe("before executing query current");
				connection = rapi.getConnection();
				// Auto-commit is turned off along with the fetch size of 1000; some JDBC drivers
				// only stream rows in fetch-size batches under that setting, which keeps a large
				// table from loading all at once.
				connection.setAutoCommit(false);
				stmt = connection.createStatement ();
				stmt.setFetchSize(1000);
				SelectQuery query = new SelectQueryImpl(Table.getTable(rmpCurrentInfoTable));
				query.addSelectColumn(Column.getColumn(rmpCurrentInfoTable, "CURRENTINFO_ID"));
				query.setCriteria(new Criteria(Column.getColumn(rmpCurrentInfoTable,"OBJECT_TYPE"), objectType.maskValue, 0)); //No I18N
				resultSet = stmt.executeQuery(rapi.getSelectSQL(query));
				LogWriter.backup.severe("after executing query current");
				while(resultSet.next()) {
					allobjectcid.add(resultSet.getLong(1));
				}
				LogWriter.general.severe(String.format("CurrentInfoTable total count %d for domainId %d",allobjectcid.size(),domainId));
				// Duplicates are only logged and are kept in the returned list.
				Set<Long> set = new HashSet<>(allobjectcid);
				if(allobjectcid.size() > set.size())
				{
					LogWriter.general.severe("Duplicate found");
				}				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					DBUtil.closeResultsetAndConnection(resultSet, connection, stmt);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return allobjectcid;
		
	}
	
	/**
	 * Registers two infinite monthly tasks for the domain: the deleted-object update with week
	 * list [1] and the disabled-object update with week list [2], each identified to
	 * ADCustomSchedule by its adCustomTask id. Each schedule id is then recorded in
	 * RMPBackupScheduler. A single try covers both, so a failure while creating the first leaves
	 * the second uncreated.
	 */
	public static void addScheduler(Long domainId) {
		try
		{
		//Schedule Delete Obj data update start
		HashMap<String , String> deleteObjdataInputTask = new HashMap<String , String>();
		deleteObjdataInputTask.put("domainId", String.valueOf(domainId));
		deleteObjdataInputTask.put("adCustomTask", String.valueOf(ADCustomTask.deletedObjUpdater.scheduleId));
		deleteObjdataInputTask.put("isPaused", String.valueOf(false));
		ScheduleManager deletedObjScheduleManager = new ScheduleManager("AD_UPDATE_DELETED_OBJ_TASK_"+domainId+"_0","com.calvodex.rmp.dashboard.ADCustomSchedule","AD_UPDATE_DELETED_OBJ_SCHEDULE_"+domainId+"_0");
		int[] selectedWeeks = getSelectedWeeks(1);
		Long scheduleId = deletedObjScheduleManager.setInfiniteMonthlySchedule(12, 0, selectedWeeks);
		deletedObjScheduleManager.scheduleTask(deleteObjdataInputTask);
		// scheduleId is unboxed for the long parameter, so a null id throws here and the catch
		// skips the disabled-object task.
		updateBackupScheduleTable(domainId, scheduleId);
		
		//Schedule Delete Obj data update end
		
		//Schedule Disabled Obj data update start
		HashMap<String , String> disabledObjdataInputTask = new HashMap<String , String>();
		disabledObjdataInputTask.put("domainId", String.valueOf(domainId));
		disabledObjdataInputTask.put("adCustomTask", String.valueOf(ADCustomTask.disabledObjUpdater.scheduleId));
		disabledObjdataInputTask.put("isPaused", String.valueOf(false));
		ScheduleManager disabledObjScheduleManager = new ScheduleManager("AD_UPDATE_DISABLED_OBJ_TASK_"+domainId+"_0","com.calvodex.rmp.dashboard.ADCustomSchedule","AD_UPDATE_DISABLED_OBJ_SCHEDULE_"+domainId+"_0");
		int[] selectedWeeks1 = getSelectedWeeks(2);
		Long scheduleId1 = disabledObjScheduleManager.setInfiniteMonthlySchedule(12, 0, selectedWeeks1);
		disabledObjScheduleManager.scheduleTask(disabledObjdataInputTask);
		updateBackupScheduleTable(domainId, scheduleId1);
		//Schedule Disabled Obj data update end
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds the scheduler to the RMPBackupScheduler table.
	 * @param domainId
	 * @param scheduleId
	 */
	private static void updateBackupScheduleTable(long domainId, long scheduleId) {
		// Inserts one row per schedule with BACKUP_TYPE 2; a failed insert is only logged, leaving
		// the task scheduled but unrecorded.
		try{
			DataObject dataObject = new WritableDataObject();
			Row backupSchedule = new Row("RMPBackupScheduler");
			backupSchedule.set("DOMAIN_ID", domainId);
			backupSchedule.set("SCHEDULER_ID", scheduleId);
			backupSchedule.set("BACKUP_TYPE", 2);
			dataObject.addRow(backupSchedule);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("BackupScheduler : "+e);
		}
		
	}
	/**
	 * Turns a bit mask into the 1-based positions of its set bits among the low seven: 1 gives
	 * [1], 2 gives [2], 5 gives [1, 3].
	 */
	private static int[] getSelectedWeeks(int weekMask) {
		ArrayList<Integer> selectedWeeks=new ArrayList<Integer>();
		for(int i=0;i<7;i++) {
		 if((weekMask & (1<<i))!=0) {
			  selectedWeeks.add(i+1);
		  }
	   }
		return DataTypeUtil.getArrayListAsIntArray(selectedWeeks);

	}
}
