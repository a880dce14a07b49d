/*
 * Syncs a manager-style linked attribute for user and contact objects. addRow wraps and uppercases
 * each object's GUID, resolves or creates its unique id, writes MANAGER and MANAGER_DN to the
 * object's base table through a separately registered queue, then adds, clears or marks links
 * through the ranged-attribute base class. setProperties must run before addRow, because it
 * registers the base-table queue that updateBaseTableDetails writes to. finalizeSync resets the
 * manager columns to "-" for rows tied to back links in the deletion temp table, flushes and
 * deregisters every queue recorded in queueRegIdVsObjectType, then processes marked rows and logs
 * statistics.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

public class ManagerSyncImpl extends RangedAttributeSyncImpl {
	
	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");
	private Long baseTableQueueRegID = 0L;
	private String baseTableNameStr;
	/**
	 * Column order matches the row strings built in updateBaseTableDetails and
	 * updateManagerValueInBaseTables: id, manager name, manager DN.
	 */
	private String[] BASE_TABLE_COLUMNS = {"UNIQUE_ID","MANAGER","MANAGER_DN"};
	private String[] BASE_TABLES = {"ADSMUserGeneralDetails","ADSMContactGeneralDetails"};
	/**
	 * Parallel to BASE_TABLES: the class id at index i is the one used to register and fetch the
	 * queue for the table at index i.
	 */
	private Integer[] BASE_TABLE_OBJ_CLS_IDS = {ADSyncConstants.USER_CLASS_ID,ADSyncConstants.CONTACT_CLASS_ID};
	/**
	 * Every queue registration this class makes is recorded here, so finalizeSync can flush, post
	 * and deregister each one; the value is the object type used to fetch that queue.
	 */
	private HashMap<Long,Integer> queueRegIdVsObjectType = new HashMap<>();
	@Override
	public void addRow(Properties prop) { 

		// Set at the start of each row, so it holds the back-link count reached before this row is
		// processed.
		dcStatusObject.put("COUNT", backLinksAddedCount); 
		String receivedObjectGUID = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
		// With an empty GUID there is nothing to resolve, so the row is dropped before any lookup
		// or queue write.
		if(receivedObjectGUID.isEmpty())
		{
			LOGGER.severe("Received empty GUID.. so can not proceed...:" + prop);
			return;
		}
		// For example "ab-12" becomes "{AB-12}"; it is written back into prop so that
		// updateBaseTableDetails reads the same normalized GUID.
		String frontLinkObjectGUID="{"+ receivedObjectGUID + "}";
		frontLinkObjectGUID= frontLinkObjectGUID.toUpperCase();
		RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop, "objectGUID", frontLinkObjectGUID);
		try {
			Long frontLinkObjectID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType, frontLinkObjectTypeID, frontLinkObjectGUID);
			// When no id is known for the GUID, one is taken from ObjectUVHCache and a row for it
			// is queued in the object-specific table.
			if(frontLinkObjectID == null)
			{
				frontLinkObjectID = Long.valueOf(ObjectUVHCache.getUniqueIdForGuid(frontLinkObjectGUID,
						frontLinkObjectTypeID,
						domainName));
				RangedAttributeSyncUtil.addRowForObjectSpeicifcTable(queueRegID, String.valueOf(frontLinkObjectID),
						frontLinkObjectGUID, "",
						frontLinkObjectTypeID, domainName);
			}
			// Runs before link processing and returns early on its own for deleted objects.
			updateBaseTableDetails(prop);
			updateManagerHash(prop);
			// process for deletion of front link object
			if(RangedAttributeSyncUtil.getSyncProperty(prop,"isDeleted").equalsIgnoreCase("1") )
			{
				processFrontLinkDeletion(frontLinkObjectID);
				// A deleted object loses its own links and is also queued for deletion, with a
				// null first argument.
				addRowForDeletionQueue(null,frontLinkObjectID);
			}
			//add new Ranges and they take care of trimming the list
			else if(prop.containsKey(linkedAttributeType.linkName))
			{ 
				ArrayList<String> managerDN= (ArrayList)prop.get(linkedAttributeType.linkName);
				// The attribute is present but has no values, so the existing links of this object
				// are removed.
				if(managerDN.size() == 0)
				{
					processFrontLinkDeletion(frontLinkObjectID);
				}
				else
				{
					processLinksForAddition(frontLinkObjectID,managerDN);
				}
			}
			//This is done here to say that the entire range is sent completely. and it is not sending the values. so making Front link row has to be zero
			else if(isSyncUSNType){
				// In USN-type sync, an absent attribute is treated as a cleared one, so the
				// front-link rows are removed.
				processFrontLinkDeletion(frontLinkObjectID); 
			}
		}
		catch (Exception e) {
			LOGGER.severe("Exception in ManagerSyncImpl - addRow() for :: "+prop);

			e.printStackTrace();
		}
	}

	protected void processBackLinksDeletion(String backLinkObjectGUID) throws MetaDataException, DataAccessException {
		// Resolves the back-link GUID through the same lookup and type id used for front links;
		// when no id is found, nothing is queued.
		Long backLinkObjectID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType, frontLinkObjectTypeID,
				backLinkObjectGUID);
		if(backLinkObjectID != null)
		{
			//Marking back links as Deleted
			addRowForDeletionQueue(null,backLinkObjectID);
		}
	}

	@Override
	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID,
			boolean isFullSync, SidQueue queue, ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer,
			String tempTableName, Hashtable managerHash,Hashtable additionalProp) {
		super.setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multiValueTables, tableColumns,
				writer, tempTableName, managerHash,additionalProp);
		ArrayList baseTableObjId = new ArrayList();
		baseTableObjId.add(frontLinkObjectTypeID);

		Hashtable hash = new Hashtable();
		ArrayList columns = new ArrayList();
		for (int j = 0; j < BASE_TABLE_COLUMNS.length; j++) {
			columns.add(BASE_TABLE_COLUMNS[j]);
		} 
		// The base table comes from the object class of the front-link type, and the queue is
		// registered for just the three BASE_TABLE_COLUMNS.
		baseTableNameStr = DirectoryObjectAPI.getInstance().getObjectClass(frontLinkObjectTypeID).getBaseTable();
		hash.put(baseTableNameStr, columns);
		// This id is the one updateBaseTableDetails writes to; it is also recorded in the map so
		// finalizeSync flushes and deregisters it.
		baseTableQueueRegID = QueueHandler.getInstance().registerForUpdate(baseTableObjId,hash);
		queueRegIdVsObjectType.put(baseTableQueueRegID, this.frontLinkObjectTypeID);

	}
	private void updateBaseTableDetails(Properties prop)
	{
		try {

			// Deleted objects get no base-table update; their links are handled in addRow.
			if(RangedAttributeSyncUtil.getSyncProperty(prop,"isDeleted").equalsIgnoreCase("1") )
			{
				return;
			}
			
			String objectGUID = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
			Long uvhID = RangedAttributeSyncUtil.getFrontLinkObjectIDFromGUID(linkedAttributeType, frontLinkObjectTypeID,
					objectGUID);
			
			
			// "-" is stored when the attribute is absent, has no values, or its first DN lies
			// under the Deleted Objects container of this domain; only the first DN is used.
			String  managerDN = "-"; 
			String manager = "-";
			if(prop.containsKey(linkedAttributeType.linkName))
			{ 
				ArrayList<String> managerDNList= (ArrayList)prop.get(linkedAttributeType.linkName);
				if(managerDNList.size()>0)
				{
					String managerDnValue=managerDNList.get(0);
					if(managerDnValue.endsWith("CN=Deleted Objects,"+domainDN)  )
					{
						//manager remains -
					}
					else {
						managerDN = managerDnValue; // if Empty send "-" to DB
						manager = StrUtil.getNameFromDN(managerDnValue);
					}
				}
			}
			QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
			Hashtable tableRowMap = new Hashtable();

			StringBuilder sb = new StringBuilder();
			// Builds one row of id, quoted manager name and quoted DN, joined by the copy
			// delimiter in BASE_TABLE_COLUMNS order, and keyed by the id string.
			sb.append(String.valueOf(uvhID)+ QueueUtil.COPY_FILE_TO_DB_DELIMITER+ EscapeUtil.getEscapedQuotedString(manager)
					+ QueueUtil.COPY_FILE_TO_DB_DELIMITER+ EscapeUtil.getEscapedQuotedString(managerDN));

			Hashtable hash = new Hashtable();
			hash.put(String.valueOf(uvhID), sb.toString());
			tableRowMap.put(baseTableNameStr, hash);
			QueueHandler.getInstance().getQueue(frontLinkObjectTypeID).updateData(baseTableQueueRegID,tableRowMap);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	public void updateManagerValueInBaseTables() {
		try{
			// Subquery of back-link ids from the deletion temp table, used as a derived column in
			// the criteria below.
			SelectQuery backLinkSelectQuery = new SelectQueryImpl(Table.getTable(linkedAttrDeletionTempTableName));
			backLinkSelectQuery.addSelectColumn(Column.getColumn(linkedAttrDeletionTempTableName , "BACKLINK_OBJECT_ID"));
			DerivedColumn backLinkDerivedColumn = new DerivedColumn(linkedAttrDeletionTempTableName,backLinkSelectQuery);
			SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSMLinkedAttrManagerDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMLinkedAttrManagerDetails", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "UNIQUE_ID"));
			Criteria crit = new Criteria(Column.getColumn("ADSMLinkedAttrManagerDetails", "BACKLINK_OBJECT_ID"), backLinkDerivedColumn, 8);		
			// Both base tables are joined on FRONTLINK_OBJECT_ID = UNIQUE_ID, so a single query
			// returns the matching user and contact rows.
			selectQuery.addJoin(new Join("ADSMLinkedAttrManagerDetails", "ADSMUserGeneralDetails",new String[] {"FRONTLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},1));
			selectQuery.addJoin(new Join("ADSMLinkedAttrManagerDetails", "ADSMContactGeneralDetails",new String[] {"FRONTLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},1));
			selectQuery.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			//updating User general details and Contact general details.

			for(int index= 0; index<BASE_TABLES.length;index++)
			{
				Hashtable hash = new Hashtable();
				String tableName = BASE_TABLES[index];
				Iterator it = dataObject.getRows(tableName);
				boolean isUpdate = Boolean.FALSE;
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					StringBuilder sb = new StringBuilder();
					// Each matched row becomes id, "-", "-", which clears the manager name and DN
					// of that object.
					String val = String.valueOf(row.get("UNIQUE_ID"));
					sb.append(val+ QueueUtil.COPY_FILE_TO_DB_DELIMITER+ "-"
							+ QueueUtil.COPY_FILE_TO_DB_DELIMITER+ "-");
					hash.put(val, sb.toString());
					isUpdate = Boolean.TRUE;
				}
				// A fresh queue is registered for a table only when it has rows to reset; it is
				// recorded in the map so the loop in finalizeSync flushes it.
				if(isUpdate)
				{
					Hashtable tableRowMap = new Hashtable(); 
					Hashtable tableNameVsColumns = new Hashtable();
					ArrayList baseTableObjIds = new ArrayList();
					baseTableObjIds.add(BASE_TABLE_OBJ_CLS_IDS[index]);
					tableNameVsColumns.put(tableName, new ArrayList(Arrays.asList(BASE_TABLE_COLUMNS)));
					Long queueRegId = QueueHandler.getInstance().registerForUpdate(baseTableObjIds,tableNameVsColumns);
					queueRegIdVsObjectType.put(queueRegId, this.BASE_TABLE_OBJ_CLS_IDS[index]);
					tableRowMap.put(tableName, hash);
					QueueHandler.getInstance().getQueue(BASE_TABLE_OBJ_CLS_IDS[index]).updateData(queueRegId,tableRowMap);
				}
			}
			
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The manager reset must run first, since it registers queues that the loop below then
	 * flushes.
	 */
	@Override
	public void finalizeSync() {
		//reset the manager values in the base tables before the queues are flushed
		updateManagerValueInBaseTables();
		try {
			for(Long queueRegId : queueRegIdVsObjectType.keySet())
			{
				// For each registration, the queued data is pushed, posted natively and then
				// deregistered, in that order.
				QueueHandler.getInstance().getQueue(queueRegIdVsObjectType.get(queueRegId)).updateData(queueRegId);
				QueueHandler.getInstance().postNativeData(queueRegId);
				QueueHandler.getInstance().deRegister(queueRegId);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		// Runs only after every queue has been flushed, turning the marked rows of the temp table
		// into changes on the linked-attribute table.
		processMarkedAsDeletedRows(linkedAttrDeletionTempTableName, linkedAttributeType.linkedAttrTableName,
				"FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID");

		finalizeStats();
		LOGGER.info("*****************PRINTING THE STATISTICS OF RANGED ATTR*****************");
		LOGGER.info("total object rows added :"+totalObjectsAddedCount);
		LOGGER.info("total Back link rows added : "+totalBackLinksAddedCount);
		LOGGER.info("total Back link rows removed :"+totalBackLinksRemovedCount);

		LOGGER.info("total Front link rows removed :"+totalFrontLinksRemovedCount);
		LOGGER.info("get GUID call :"+getGUIDCall);
		// Elapsed milliseconds since startSyncTime.
		LOGGER.info("Taken time for all the above mentioned : "+(System.currentTimeMillis()-startSyncTime));
		LOGGER.info("*****************END OF STATISTICS OF RANGED ATTR*****************");
	}
}
