/*
 * Resolves each user or computer object's primary group and records it as a membership link and a
 * base-table value. setProperties builds a map from each group's RID, the last dash-separated part
 * of its SID, to the group's UVH id and name. It also creates the deletion temp table and
 * registers for updates on the user and computer queues. addRow normalizes the GUID, resolves the
 * object, and sends deleted objects to the deletion queue. Otherwise it maps primaryGroupID
 * through the RID map, adds a member link, writes the group name into the base row and caches the
 * object-to-group pairing. finalizeSync flushes and deregisters the base-table updates, then
 * handles the rows marked as deleted.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The class handles the addRow call for primary group ranged attr reading.
 */
public class PrimaryGroupRangedAttrImpl extends RangedAttributeSyncImpl {

    private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");

    /**
     * Keyed by group RID; each value holds the group's UVH id under "UNIQUE_ID" and its name under
     * "DISPLAY_NAME".
     */
    private HashMap<Integer, HashMap<String, String>> ridVsObjectId = new HashMap<Integer, HashMap<String, String>>();

    private int isDeletedCount = 0;

    /**
     * Stays 0 until setProperties registers the user and computer queues; updateBaseTableDetails
     * and finalizeSync both use this registration.
     */
    private Long baseTableQueueRegID = 0L;

    /**
     * Order matches the row built in updateBaseTableDetails: object id, GUID, then the primary
     * group value.
     */
    private String[] BASE_TABLE_COLUMNS = {"UNIQUE_ID","OBJECT_GUID","PRIMARY_GROUP_ID"};

    /**
     * It handles only addition operation.
     * in base dn-filter, "isDeleted" is presented, so handling the deletion part too.
     * @param prop - property values to be handled by this method
     */
    public void addRow(Properties prop) {
        // Publishes the inherited backLinksAddedCount as COUNT before this object is processed, so
        // the value lags by the current call.
        dcStatusObject.put("COUNT", backLinksAddedCount);
        String receivedObjectGUID = RangedAttributeSyncUtil.getSyncProperty(prop, "objectGUID");
        if(receivedObjectGUID.isEmpty()) {
            LOGGER.severe("Received empty GUID.. so can not proceed...:"+prop);
            return;
        }
        String backLinkObjectGUID = "{"+receivedObjectGUID+"}";
        // The GUID is braced and upper-cased before lookup and written back into prop, so later
        // steps see the same form.
        backLinkObjectGUID = backLinkObjectGUID.toUpperCase();
        RangedAttributeSyncUtil.addOrUpdateSyncProperty(prop,"objectGUID",backLinkObjectGUID);
        String backLinkDn = RangedAttributeSyncUtil.getSyncProperty(prop, "distinguishedName" );
        try{
            BackLinkObject backLinkObject=RangedAttributeSyncUtil.getBackLinkObjectInfoFromGUID(linkedAttributeType,backLinkObjectGUID);
            // When the GUID has no known object id, processBackLinkObjectFromAD is given the
            // object and its DN to resolve one; if the id stays null, the deletion and link steps
            // below are skipped.
            if(backLinkObject.backLinkObjectID==null) {
                processBackLinkObjectFromAD(backLinkObject,backLinkDn);
            }
            // An object counts as deleted if isDeleted is "1" or its DN lies under this domain's
            // Deleted Objects container; either way it only goes to the deletion queue.
            if(backLinkObject.backLinkObjectID!=null && (RangedAttributeSyncUtil.getSyncProperty(prop,"isDeleted").equalsIgnoreCase("1") || backLinkDn.endsWith(
                    "CN=Deleted Objects," + domainDN))){
                isDeletedCount++;
                addRowForDeletionQueue(null, backLinkObject.backLinkObjectID);
                return;
            }
            Integer primaryGroupId = RangedAttributeSyncUtil.getSyncIntegerProperty(prop, "primaryGroupID");
            if(primaryGroupId == null) {
                // An object with no primaryGroupID gets an empty group name written to its
                // base-table row.
                updateBaseTableDetails("",backLinkObject);
                return;
            }
            HashMap<String, String> hash = ridVsObjectId.get(primaryGroupId);
            // A RID with no entry means the group was not loaded in setProperties, for example
            // because it had no cached UVH; the object is logged and skipped.
            if(hash==null) {
                LOGGER.severe("Group uvhID for corresponding rid_string is not found :: "+prop);
                return;
            }
            Long frontLinkObjectId = Long.valueOf(hash.get("UNIQUE_ID"));
            if(backLinkObject.backLinkObjectID!=null && frontLinkObjectId!=null) {
                // The primary group is stored in the member link table with the group as front
                // link and this object as back link.
                addRowForAdditionQueue(RangedAttributeSyncUtil.LinkTypes.MEMBER.linkedAttrTableName,frontLinkObjectId,backLinkObject.backLinkObjectID,backLinkObject.backLinkObjectTypeID,true);
                updateBaseTableDetails(hash.get("DISPLAY_NAME"),backLinkObject);
                ObjectUVHCache.getInstance().setObjectUVHVsPrimaryGroupUVH(backLinkObject.backLinkObjectID, frontLinkObjectId);
            }
        }catch (Exception e) {
            LOGGER.severe("Exception in PrimaryGroupRangedAttrImpl - addRow() for :: "+prop);
            e.printStackTrace();
        }

    }

    /**
     * Sets the common ranged sync properties, loads the group RID map and registers for base table updates.
     */
    public void setProperties(String domainName,
                              String baseTableName,
                              String objectType,
                              Long queueRegID,
                              boolean isFullSync,
                              SidQueue queue,
                              ArrayList multiValueTables,
                              Hashtable tableColumns,
                              PrintWriter writer, String tempTableName,
                              Hashtable managerHash, Hashtable additionalProp)
    {
        // Start time for the elapsed-time figure that finalizeSync logs.
        startSyncTime = System.currentTimeMillis();
        setRangedSyncCommonProperties(domainName,baseTableName,objectType,queueRegID,isFullSync,queue,multiValueTables,tableColumns,writer,tempTableName,managerHash,additionalProp);
        dcStatusObject = (Hashtable)additionalProp.get("DC_STATUS_OBJECT");
        linkedAttributeType = RangedAttributeSyncUtil.LinkTypes.PRIMARY_GROUP;
        // The deletion temp table name is derived from queueRegID, so each registration gets its
        // own table.
        linkedAttrDeletionTempTableName = RangedAttributeSyncUtil.getTempTableOfRangedAttrDeletion(queueRegID);
        // A failure here is logged and not rethrown; an empty RID map then makes every addRow that
        // carries a primaryGroupID skip its object.
        try {
            RangedAttributeSyncUtil.createLinkedAttrDeletionTable(linkedAttrDeletionTempTableName);
            fillRidVsObjectIds();
        }catch (Exception e) {
            LOGGER.severe("Exception in PrimaryGroupRangedAttrImpl - setProperties()");
            e.printStackTrace();
        }
        ArrayList baseTableObjId = new ArrayList();
        baseTableObjId.add(DirectoryObjectAPI.getInstance().getObjectClass("user").getId());
        baseTableObjId.add(DirectoryObjectAPI.getInstance().getObjectClass("computer").getId());
        Hashtable hash = new Hashtable();
        ArrayList columns = new ArrayList();
        for(int j =0; j<BASE_TABLE_COLUMNS.length;j++){
            columns.add(BASE_TABLE_COLUMNS[j]);
        }
        // Both base tables share one column list, so rows from either object type use the same
        // layout.
        hash.put("ADSMUserGeneralDetails",columns);
        hash.put("ADSMComputerGeneralDetails",columns);
        baseTableQueueRegID = QueueHandler.getInstance().registerForUpdate(baseTableObjId, hash);
    }


    /**
     * The method is to update the primary group details for back link object.
     * @param primaryGroup - name of the primary group
     * @param backLinkObject BackLink object info
     */
    private void updateBaseTableDetails(String primaryGroup, BackLinkObject backLinkObject) {
        // Row layout is id, delimiter, GUID or null marker, delimiter, then the escaped, quoted
        // group name or null marker. For example, id 1001 with GUID "{AB}" and group "Sales" gives
        // "1001", the delimiter, "{AB}", the delimiter and the quoted "Sales". The GUID is written
        // unquoted.
        try {
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
            Hashtable tableRowMap = new Hashtable();
            StringBuilder sb = new StringBuilder();
            sb.append(String.valueOf(backLinkObject.backLinkObjectID));
            sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
            if(backLinkObject.backLinkObjectGUID!=null) {
                sb.append(backLinkObject.backLinkObjectGUID);
            }else {
                sb.append(queryGen.getDBNullValue());
            }
            sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER);
            if(primaryGroup!=null) {
                sb.append(EscapeUtil.getEscapedQuotedString(primaryGroup));
            }else {
                sb.append(queryGen.getDBNullValue());
            }
            Hashtable hash = new Hashtable();
            hash.put(String.valueOf(backLinkObject.backLinkObjectID),sb.toString());
            String objectSpecificTableName = null;
            // Type id 1 selects the user table and 3 the computer table; objects of any other type
            // get no base-table update.
            switch(backLinkObject.backLinkObjectTypeID) {
                case 1:
                    objectSpecificTableName = "ADSMUserGeneralDetails";
                    break;
                case 3:
                    objectSpecificTableName = "ADSMComputerGeneralDetails";
                    break;
            }
            if(objectSpecificTableName != null) {
                tableRowMap.put(objectSpecificTableName,hash);
                // The row goes to the queue whose id equals the object's type id, under the
                // registration made in setProperties.
                QueueHandler.getInstance().getQueue(backLinkObject.backLinkObjectTypeID).updateData(baseTableQueueRegID,tableRowMap);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the queued primary group details to the user and computer base tables,
     * processes the rows marked as deleted and logs the statistics.
     */
    public void finalizeSync() {
        try {
            // The user and computer queues must be flushed for this registration before
            // postNativeData runs and before deRegister drops it.
            QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClass("user").getId()).updateData(baseTableQueueRegID);
            QueueHandler.getInstance().getQueue(DirectoryObjectAPI.getInstance().getObjectClass("computer").getId()).updateData(baseTableQueueRegID);
            QueueHandler.getInstance().postNativeData(baseTableQueueRegID);
            QueueHandler.getInstance().deRegister(baseTableQueueRegID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finalizeStats();
        // Deleted objects collected in the temp table are processed against the member link table,
        // where addRow stored the primary group links.
        processMarkedAsDeletedRows(linkedAttrDeletionTempTableName, RangedAttributeSyncUtil.LinkTypes.MEMBER.linkedAttrTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID");
        LOGGER.info("*****************PRINTING THE STATISTICS OF PRIMARY GROUP RANGED ATTR*****************");
        LOGGER.info("isDeleted call count :"+isDeletedCount);
        LOGGER.info("total object rows added :" +totalObjectsAddedCount);
        LOGGER.info("total Back link rows for Primary groups added : "+totalBackLinksAddedCount);
        LOGGER.info("get GUID call :"+getGUIDCall);
        LOGGER.info("Taken time for all the above mentioned : "+ (System.currentTimeMillis() - startSyncTime));
        LOGGER.info("*****************END OF STATISTICS OF PRIMARY GROUP RANGED ATTR*****************");
    }


    /**
     * For primary group, there is no range retrieval happening. BUT, the read prop is rid number, and we need
     * objectUVH for that. To lower the search on ObjectUVH cachehandler for get group UVH method, we have this additional
     * method.
     * @throws DataAccessException - if any issue in while querying data through persistence
     */
    private void fillRidVsObjectIds() throws DataAccessException {
        //getting group data from the table.
        String tableName = "ADSMGroupGeneralDetails";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName,"SID_STRING"));
        selectQuery.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName,"GROUP_NAME"));
        // 0 is the equal comparator
        Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
        crit = crit.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"),1,0));
        selectQuery.setCriteria(crit);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if(!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows(tableName);
            Long groupUVHId = null;
            String sidString;
            Row row;
            HashMap<String,String> hash;
            while (iterator.hasNext()){
                row = (Row)iterator.next();
                // Only groups whose GUID has a cached UVH id enter the map; the rest are left out.
                groupUVHId = ObjectUVHCache.getInstance().getGroupUVH((String)row.get("OBJECT_GUID"));
                if(groupUVHId != null) {
                    hash = new HashMap<String,String>();
                    hash.put("UNIQUE_ID",String.valueOf(groupUVHId));
                    hash.put("DISPLAY_NAME",(String)row.get("GROUP_NAME"));
                    sidString = (String)row.get("SID_STRING");
                    // The RID is the text after the last '-'; for example "S-1-5-21-10-20-30-1105"
                    // gives 1105. A later group with the same RID replaces the earlier one.
                    ridVsObjectId.put(Integer.parseInt(sidString.substring(sidString.lastIndexOf('-')+1)),hash);
                }
            }
        }
    }
}
