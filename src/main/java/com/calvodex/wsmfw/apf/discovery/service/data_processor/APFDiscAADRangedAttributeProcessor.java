/*
 * Reads per-object member files produced by discovery, turns each member line into link rows
 * between a holding object (front link) and the objects it lists (back links), and applies those
 * rows to the ranged attribute base table. processReceivedData drives one pass. It tags every
 * staged row with one unique identifier, collects additions and deletion markers in
 * TableFileParams, and flushes them in chunks to the buffer and deletion-info temp tables. It then
 * copies the tagged buffer rows into the base table and deletes the base rows that the tagged
 * deletion-info rows point at. GUIDs become numeric unique ids through either a handler hook cache
 * or APFGuidUniqueIdService, trying user, group and device entities in that order. The constructor
 * finishes all setup, including the full-sync wipe, before any data is read, and postDiscovery
 * drops the temp tables on on-premise products.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_processor;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryOptimizer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;
import com.calvodex.wsmfw.apf.temptable.APFTempTableService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Processes the incoming AAD ranged attribute data and syncs it into the ranged attribute base table.
 * <p>
 * Note : FrontLink refers to the object which holds the ranged attribute values.
 * BackLink refers to the objects referenced by those values.
 */
public class APFDiscAADRangedAttributeProcessor extends APFDiscAttributeProcessorImpl {

    /**
     * Assigned once in the static block below, before any instance is built.
     */
    private static final Logger LOGGER;
    // Ranged Attribute
    protected String rangedAttributeName;
    /**
     * Base table of the processed entity: it receives rows copied from the buffer table, and every
     * delete in this class targets it.
     */
    protected String rangedAttributeBaseTableName;
    /**
     * Temp table instance whose rows tagged with the current pass's UD_PROVISIONING_ID are copied
     * into the base table by moveDataFromBufferToRangedTable.
     */
    protected String rangedAttributeBufferTableName;
    /**
     * Temp table fed by addRowForDeletionTable. A row with both front and back link marks one
     * link; a row with only a front link clears that holder; a row with only a back link and type
     * clears that object as a member everywhere.
     */
    protected String rangedAttributeDeletedInfoTableName;
    // AppGroup
    protected String rangedAttributeFrontLinkObjectBaseTableName;

    /**
     * Column list of the base table, reused as the select list when copying from the buffer, so
     * the buffer table must carry the same columns.
     */
    protected String[] rangedAttributeTableColumnNames;
    /**
     * Entity used to resolve each header's GUID, and whose id is written as back-link type when a
     * deleted front link is also removed as a member of other objects.
     */
    protected APFAppEntity rangedAttributeFrontLinkObjectAppEntity;
    protected Map<Long, APFAppEntity> appEntityIdVsAppEntityMap;
    /**
     * Keyed by entity type; if two entities of the config share a type, the later one in the list
     * replaces the earlier.
     */
    protected Map<ApplicationConstants.APFEntityType, APFAppEntity> appEntityTypeVsAppEntityMap;
    /**
     * Its attribute name is the JSON key that holds each member's GUID. Field initializers run
     * after the superclass constructor and before the constructor body.
     */
    protected final APFAttribute uniqueAttribute = getFirstAttributeByAttributeType(AttributeType.UNIQUE_IDENTIFIER_COLUMN);
    /**
     * Its attribute name is the key under which initialRangedDataObject stores the object's
     * deleted flag, read back in upsertRow.
     */
    protected final APFAttribute deleteAttribute = getFirstAttributeByAttributeType(AttributeType.DELETE_COLUMN);
    /**
     * The constructor sets only FULL_SYNC or DIFFERENTIAL_SYNC; the INCREMENTAL_SYNC branches run
     * only when this field holds that value.
     */
    protected RangedAttrSyncType rangedAttrSyncType;
    private Long frontLinkTypeId;
    /**
     * Counts front-link GUIDs skipped in upsertRow because they had no unique id; it feeds only a
     * log message.
     */
    private int ignoredGuids;

    static {
        LOGGER = Logger.getLogger(APFDiscAADRangedAttributeProcessor.class.getName());
    }

    /**
     * Member lines gathered for one object before they are staged. An object with 4500 members is
     * staged as chunks of 2000, 2000 and 500, each going through upsertRow separately.
     */
    private static final int BATCH_SIZE = 2000;
    /**
     * Batch size handed to QueryOptimizer for the full-sync wipe.
     */
    protected static final int DELETE_BATCH_SIZE = 5000;
    /**
     * Staged rows or deleted ids are flushed once they exceed this. The check runs after each
     * chunk, so the staged count can pass it: 1500 staged plus a 2000-member chunk gives 3500
     * before the flush.
     */
    private static final int OBJECT_LIMIT_PER_PROCESS = 2000;


    /**
     * The buffer and deletion-info table names are resolved first, then the sync type; initialize
     * depends on all of these and on the state set by the superclass.
     */
    public APFDiscAADRangedAttributeProcessor(APFDiscDataProcessorState dataProcessorState) throws Exception {
        super(dataProcessorState);
        this.rangedAttributeBufferTableName = getBufferTableName(dataProcessorState);
        this.rangedAttributeDeletedInfoTableName = getDeletedInfoTableName();
        // A full sync wipes this config's base rows in initialize, so later passes only need to
        // insert.
        this.rangedAttrSyncType = dataProcessorState.isFullSync() ? RangedAttrSyncType.FULL_SYNC : RangedAttrSyncType.DIFFERENTIAL_SYNC;
        initialize(dataProcessorState);
    }

    /**
     * Order matters: the entity maps feed populateRangedAttributeDefaults, the full-sync delete
     * needs the table names it sets, and the hook caches are filled last.
     */
    private void initialize(APFDiscDataProcessorState dataProcessorState) throws Exception {
        populateAppEntityMaps(dataProcessorState);
        populateRangedAttributeDefaults();
        if (rangedAttrSyncType.equals(RangedAttrSyncType.FULL_SYNC)) performFullSyncUpdate();
        initializeCustomCacheMaps();
    }

    /**
     * Only a hook implementing CachePopulate keeps its own GUID caches; otherwise
     * APFGuidUniqueIdService is used for lookups.
     */
    private void initializeCustomCacheMaps() throws Exception {
        if (!(this.discHandlerHook instanceof APFDiscHandlerHook.CachePopulate)) {
            return;
        }
        initializeCustomCacheMap(ApplicationConstants.APFEntityType.USER);
        initializeCustomCacheMap(ApplicationConstants.APFEntityType.GROUP);
        initializeCustomCacheMap(ApplicationConstants.APFEntityType.DEVICE);
    }

    /**
     * Entity types not configured for this app config are skipped, so the hook is asked only for
     * existing entities.
     */
    private void initializeCustomCacheMap(ApplicationConstants.APFEntityType entityType) throws Exception {
        if(!this.appEntityTypeVsAppEntityMap.containsKey(entityType)) {
            return;
        }
        APFAppEntity appEntity = this.appEntityTypeVsAppEntityMap.get(entityType);
        ((APFDiscHandlerHook.CachePopulate)this.discHandlerHook).initializeOtherMap(this.dataProcessorState.getAppConfigId(),appEntity);
    }

    /**
     * Deletes every base-table row whose front link belongs to this app config, in batches rather
     * than one large delete.
     */
    private void performFullSyncUpdate() throws Exception {
        DeleteQuery deleteQuery=new DeleteQueryImpl(this.rangedAttributeBaseTableName);
        Criteria deleteCriteria = new Criteria(Column.getColumn(rangedAttributeFrontLinkObjectBaseTableName,"APP_CONFIG_ID"),appConfigId,0);
        // The join links each base row's FRONTLINK_OBJECT_ID to the front-link object's UNIQUE_ID,
        // which lets the APP_CONFIG_ID filter on the front-link table pick the rows.
        Join join=new Join(rangedAttributeBaseTableName,rangedAttributeFrontLinkObjectBaseTableName,new String[]{"FRONTLINK_OBJECT_ID"},new String[]{"UNIQUE_ID"},2);
        deleteQuery.addJoin(join);
        PrimaryKeyDefinition primaryKeyDefinition = MetaDataUtil.getTableDefinitionByName(rangedAttributeBaseTableName).getPrimaryKey();
        // QueryOptimizer is built from the base table's primary-key columns and DELETE_BATCH_SIZE.
        // Each criteria it yields is combined with the app-config filter, so a batch only reaches
        // this config's rows.
        QueryOptimizer queryOptimizer = new QueryOptimizer(rangedAttributeBaseTableName,Collections.singletonList(join),primaryKeyDefinition.getColumnList(),deleteCriteria,CommonUtil.getPersistence(), DELETE_BATCH_SIZE,true);
        while (queryOptimizer.hasNext()){
            Criteria batchCriteria = queryOptimizer.next();
            batchCriteria=batchCriteria.and(deleteCriteria);
            deleteQuery.setCriteria(batchCriteria);
            CommonUtil.getPersistence().delete(deleteQuery);
        }
    }

    /**
     * Derives the front-link entity from the processed entity's type through
     * RangedAttrParentEntityType and caches the table names and column list used by every later
     * query.
     */
    private void populateRangedAttributeDefaults() throws MetaDataException, APFException {
        ApplicationConstants.APFEntityType rangedAttributeFrontLinkEntityType = APFDiscRangedAttributeSyncUtil.RangedAttrParentEntityType.getParentEntityType(dataProcessorState.getApfAppEntity().getEntityType());
        this.rangedAttributeFrontLinkObjectAppEntity = appEntityTypeVsAppEntityMap.get(rangedAttributeFrontLinkEntityType);
        // The entity type name doubles as the JSON key under which each object's member array is
        // stored.
        this.rangedAttributeName = dataProcessorState.getApfAppEntity().getEntityType().getEntityTypeName();
        this.rangedAttributeBaseTableName = dataProcessorState.getApfAppEntity().getBaseTableName();
        this.rangedAttributeFrontLinkObjectBaseTableName = rangedAttributeFrontLinkObjectAppEntity.getBaseTableName();
        this.rangedAttributeTableColumnNames = APFDiscRangedAttributeSyncUtil.getTableColumnList(this.rangedAttributeBaseTableName);
        this.frontLinkTypeId = APFApplicationCommonUtil.getAppEntity(dataProcessorState.getAppConfigId(), ApplicationConstants.APFEntityType.GROUP).getAppEntityId();
    }

    /**
     * Fails with APFDiscException when the config has no app entities, since every GUID lookup
     * depends on these maps.
     */
    private void populateAppEntityMaps(APFDiscDataProcessorState dataProcessorState) throws APFException, APFDiscException {
        List<APFAppEntity> appEntities = APFApplicationCommonUtil.getAppEntities(dataProcessorState.getAppConfigId());
        if (appEntities.isEmpty())
            throw new APFDiscException("appEntities cannot be empty for appConfigId: " + dataProcessorState.getAppConfigId());

        this.appEntityIdVsAppEntityMap = new HashMap<>();
        this.appEntityTypeVsAppEntityMap = new HashMap<>();
        appEntities.forEach(appEntity -> {
            this.appEntityIdVsAppEntityMap.put(appEntity.getEntityId(), appEntity);
            this.appEntityTypeVsAppEntityMap.put(appEntity.getEntityType(), appEntity);
        });
    }

    /**
     * On-premise products use an instance of one temp table template; other products use an
     * instance of a second template. removeTempTable drops the instance only on-premise.
     */
    private String getDeletedInfoTableName() throws Exception {
        if (APFProductImplHandler.getProductType() == APFProductType.ON_PREM) {
            return APFTempTableService.getActiveTempTableInstance("APFDiscRangedAttributesDeleteInfo");
        }
        return APFTempTableService.getActiveTempTableInstance("APFDiscRangedAttributesDeleteInfoTemp");
    }

    /**
     * On-premise, the buffer instance is derived from the processed entity's base table name;
     * otherwise from the buffer table name in the state.
     */
    private String getBufferTableName(APFDiscDataProcessorState dataProcessorState) throws Exception {
        if (APFProductImplHandler.getProductType() == APFProductType.ON_PREM) {
            return APFTempTableService.getActiveTempTableInstance(this.dataProcessorState.getApfAppEntity().getBaseTableName());
        }
        return APFTempTableService.getActiveTempTableInstance(dataProcessorState.getBufferTableName());
    }

    @Override
    public void preDiscovery(APFDiscDataProcessorState dataProcessorState) throws Exception {

    }

    /**
     * dataStream is the path of an index file, not the data itself. Every row staged in this call
     * carries the same uniqueIdentifier, which the later SQL steps filter on.
     */
    @Override
    public void processReceivedData(String dataStream, boolean deleteImplRequired, boolean ignoreNewData) throws Exception {
        long uniqueIdentifier = updateUniqueIdentifier();
        TableFileParams tableFileParams = new TableFileParams(uniqueIdentifier);
        processReceivedRecords(dataStream,tableFileParams);
        // Runs only after every listed file has been read, so the SQL steps see the whole pass.
        handleChanges(deleteImplRequired, tableFileParams);
    }

    /**
     * Order of steps: flush staged rows, copy the buffer into the base table, apply deletion
     * markers, flag deleted objects, notify the hook, then reset the modified set for the next
     * pass.
     */
    private void handleChanges(boolean deleteImplRequired, TableFileParams tableFileParams) throws Exception {
        // Flushing first matters because moveDataFromBufferToRangedTable and
        // processMarkedAsDeletedRows read only rows that are already in the temp tables.
        processAddition(tableFileParams);
        handleUpdates(deleteImplRequired, tableFileParams);
        // Ids left over after the threshold flushes in addToBufferTable are handled here.
        if(!tableFileParams.deletedObjectList.isEmpty())
            processDeletedObjectsList(tableFileParams);
        // Hooks implementing RangedAttributeLookup get a copy of the front-link ids touched in
        // this pass, including objects with no members.
        if (this.discHandlerHook instanceof APFDiscHandlerHook.RangedAttributeLookup)
            ((APFDiscHandlerHook.RangedAttributeLookup) this.discHandlerHook).notifyModifiedGroupEntities(this.appConfigId, this.apfAppEntity, this.discProfileId, new ArrayList<>(tableFileParams.modifiedGroupEntities));
        tableFileParams.reinitModifiedEntityList();
    }

    private void handleUpdates(boolean deleteImplRequired, TableFileParams tableFileParams) throws Exception {
        moveDataFromBufferToRangedTable(tableFileParams);
        processMarkedAsDeletedRows(this.rangedAttributeDeletedInfoTableName, this.rangedAttributeBaseTableName, "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID", tableFileParams);
    }

    /**
     * Applies this pass's deletion-info rows to the base table in three deletes: single links,
     * whole front links, and objects removed as members everywhere.
     */
    private void processMarkedAsDeletedRows(String deletionTempTable, String tableName, String frontLinkColumnName, String backLinkColumnName, TableFileParams tableFileParams) throws APFException {
        // A full sync already emptied the base table, and processDeletedFrontLink writes no
        // markers in that mode, so there is nothing to apply.
        if (this.rangedAttrSyncType.equals(RangedAttrSyncType.FULL_SYNC)) return;
        try {
            String[] joinColumn = new String[]{frontLinkColumnName};
            // First delete: base rows whose front link, back link id and back link type all match
            // a marker row of this pass; these come from processUniqueIdsDeletion.
            Join join = new Join(tableName, deletionTempTable, joinColumn, joinColumn, 2);
            Criteria criteria = new Criteria(Column.getColumn(deletionTempTable, "UD_PROVISIONING_ID"), tableFileParams.uniqueIdentifier, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_ID"), Column.getColumn(deletionTempTable, "BACKLINK_OBJECT_ID"), 0));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_TYPE"), Column.getColumn(deletionTempTable, "BACKLINK_OBJECT_TYPE"), 0));

            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            deleteQuery.addJoin(join);
            deleteQuery.setCriteria(criteria);
            CommonUtil.getPersistence().delete(deleteQuery);

            // Second delete: base rows whose front link appears in marker rows written with no
            // back link, as written by processFrontLinkDeletion and the first row of
            // processDeletedFrontLink.
            SelectQuery frontLinkSelectQuery = new SelectQueryImpl(Table.getTable(deletionTempTable));
            frontLinkSelectQuery.addSelectColumn(Column.getColumn(deletionTempTable, frontLinkColumnName));
            Criteria frontLinkSelectCriteria = new Criteria(Column.getColumn(deletionTempTable, backLinkColumnName), null, 0);
            frontLinkSelectCriteria = frontLinkSelectCriteria.and(new Criteria(Column.getColumn(deletionTempTable, "UD_PROVISIONING_ID"), tableFileParams.uniqueIdentifier, 0));
            frontLinkSelectQuery.setCriteria(frontLinkSelectCriteria);
            DerivedColumn frontLinkDerivedColumn = new DerivedColumn(deletionTempTable, frontLinkSelectQuery);
            deleteQuery = new DeleteQueryImpl(tableName);
            Criteria frontLinkCriteria = new Criteria(Column.getColumn(tableName, frontLinkColumnName), frontLinkDerivedColumn, 8);
            deleteQuery.setCriteria(frontLinkCriteria);
            CommonUtil.getPersistence().delete(deleteQuery);

            // Third delete: base rows whose back link appears in marker rows written with no front
            // link and a matching back-link type, as in the second row of processDeletedFrontLink.
            // A deleted group is thereby removed as a member of other objects.
            SelectQuery backLinkSelectQuery = new SelectQueryImpl(Table.getTable(deletionTempTable));
            backLinkSelectQuery.addSelectColumn(Column.getColumn(deletionTempTable, backLinkColumnName));
            Criteria backLinkSelectCriteria = new Criteria(Column.getColumn(deletionTempTable, frontLinkColumnName), null, 0);
            backLinkSelectCriteria = backLinkSelectCriteria.and(new Criteria(Column.getColumn(deletionTempTable, "BACKLINK_OBJECT_TYPE"), Column.getColumn(tableName, "BACKLINK_OBJECT_TYPE"), 0));
            backLinkSelectCriteria = backLinkSelectCriteria.and(new Criteria(Column.getColumn(deletionTempTable, "UD_PROVISIONING_ID"), tableFileParams.uniqueIdentifier, 0));

            backLinkSelectQuery.setCriteria(backLinkSelectCriteria);
            DerivedColumn backLinkDerivedColumn = new DerivedColumn(deletionTempTable, backLinkSelectQuery);
            Criteria backLinkCriteria = new Criteria(Column.getColumn(tableName, backLinkColumnName), backLinkDerivedColumn, 8);
            deleteQuery = new DeleteQueryImpl(tableName);
            deleteQuery.setCriteria(backLinkCriteria);
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            throw new APFException("Exception occurred while deleting rows or data in mainTable which are marked for deletion in deletionTable ", e);
        }

    }

    /**
     * Copies this pass's buffer rows into the base table. In incremental sync it first removes all
     * base rows of the touched front links, so the copied rows replace their old links.
     */
    private void moveDataFromBufferToRangedTable(TableFileParams tableFileParams) throws DataAccessException, APFException {
        if (this.rangedAttrSyncType.equals(RangedAttrSyncType.INCREMENTAL_SYNC))
            deleteGroupDataFromBaseTable(new ArrayList<>(tableFileParams.modifiedGroupEntities));
        Criteria criteria = new Criteria(Column.getColumn(this.rangedAttributeBufferTableName, "UD_PROVISIONING_ID"), tableFileParams.uniqueIdentifier, 0);
        insertIntoRangedAttrBaseTable(this.rangedAttributeBaseTableName, this.rangedAttributeBufferTableName, Arrays.asList(this.rangedAttributeTableColumnNames), criteria);
    }

    /**
     * Builds one insert-from-select: the listed columns of the buffer rows that match the criteria
     * go into the base table; with null criteria every buffer row is copied.
     */
    private void insertIntoRangedAttrBaseTable(String rangedAttributeBaseTableName, String rangedAttributeBufferTableName, List<String> columnList, Criteria criteria) throws APFException {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(rangedAttributeBufferTableName));
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            for (String column : columnList) {
                selectQuery.addSelectColumn(Column.getColumn(rangedAttributeBufferTableName, column));
            }
            InsertQueryImpl insertQuery = new InsertQueryImpl(rangedAttributeBaseTableName, selectQuery);
            CommonUtil.getPersistence().add(insertQuery);
        } catch (Exception e) {
            throw new APFException("Exception occurred while inserting data from ranged attribute base table ", e);
        }
    }

    /**
     * Deletes base rows selected by FRONTLINK_OBJECT_ID against the given front-link ids.
     */
    private void deleteGroupDataFromBaseTable(List<Long> frontLinkIdsToRemove) throws DataAccessException {
        String baseTableName = this.rangedAttributeBaseTableName;
        DeleteQuery memberBaseDQ = new DeleteQueryImpl(Table.getTable(baseTableName));
        Criteria criteria = new Criteria(Column.getColumn(baseTableName, "FRONTLINK_OBJECT_ID"), frontLinkIdsToRemove.toArray(), 8);
        memberBaseDQ.setCriteria(criteria);
        CommonUtil.getPersistence().delete(memberBaseDQ);
    }

    /**
     * Nothing is flushed when no rows are staged, which saves an empty round of inserts.
     */
    private void processAddition(TableFileParams tableFileParams) throws APFException {
        if (tableFileParams.additionCount.get() != 0) {
            flushAdditionChanges(tableFileParams);
        }
    }

    /**
     * Each line of the index file is a path to one data file. A data file starts with a header
     * line holding OBJECT_ID and IS_DELETED, followed by one JSON line per member; further header
     * lines may start more objects in the same file.
     */
    private void processReceivedRecords(String dataStream, TableFileParams tableFileParams) throws Exception {
      try(BufferedReader bufferedReader = new BufferedReader(new FileReader(dataStream));){
          String eachGroupIdFileName;
          while ((eachGroupIdFileName = bufferedReader.readLine()) != null) {
              try(BufferedReader eachFileBufferedReader = new BufferedReader(new FileReader(eachGroupIdFileName))){
                  String eachDataLine = eachFileBufferedReader.readLine();
                  // A file whose first line is missing or empty produces no rows.
                  if (eachDataLine == null || eachDataLine.isEmpty()) {
                      /* empty file ignore */
                      continue;
                  }
                  JSONObject rangedDataObject = initialRangedDataObject(eachDataLine, tableFileParams);
                  processBufferReader(eachFileBufferedReader, rangedDataObject, tableFileParams);
              }
          }
      }
    }

    /**
     * Gathers member lines for the current object and stages them in chunks of BATCH_SIZE. A
     * header line ends the current object and starts the next one.
     */
    private void processBufferReader(BufferedReader eachFileBufferedReader, JSONObject resultDataObject, TableFileParams tableFileParams) throws Exception {
        JSONArray rangedDataArray = new JSONArray();
        String eachDataLine;
        int lineReadCount = 0;
        while ((eachDataLine = eachFileBufferedReader.readLine()) != null) {
            JSONObject changesRow = new JSONObject(eachDataLine);
            /* a new object header line: flush the current object's data and start collecting for the new object */
            if (changesRow.has("OBJECT_ID")) {
                // The previous object's gathered members are staged before its result object is
                // replaced.
                addToBufferTable(resultDataObject, rangedDataArray, tableFileParams);
                /* resetting current file related values to init */
                resultDataObject = initialRangedDataObject(eachDataLine, tableFileParams);
                rangedDataArray = new JSONArray();
                lineReadCount = 0;
                /* resetting end */
                continue;
            }
            setResultLineData(rangedDataArray, changesRow);
            lineReadCount += 1;
            // After 2000 members the chunk is staged and a fresh array is started, which bounds
            // memory for large objects.
            if (lineReadCount == BATCH_SIZE) {
                resultDataObject.put(this.rangedAttributeName, rangedDataArray);
                addToBufferTable(resultDataObject, rangedDataArray, tableFileParams);
                // If the reader has nothing ready, the method returns here and the empty final
                // chunk is not staged.
                if (!eachFileBufferedReader.ready())
                    return;
                lineReadCount = 0;
                rangedDataArray = new JSONArray();
            }
        }
        // The last chunk is staged even when empty. An object with no member lines still reaches
        // upsertRow, is marked modified, and in incremental sync has its links cleared.
        addToBufferTable(resultDataObject, rangedDataArray, tableFileParams);
    }

    private void setResultLineData(JSONArray rangedDataArray, JSONObject changesRow) {
        rangedDataArray.put(changesRow);
    }

    /**
     * Attaches the chunk under rangedAttributeName, then drops the chunk if the object has an
     * empty GUID.
     */
    private void addToBufferTable(JSONObject resultDataObject, JSONArray rangedDataArray, TableFileParams tableFileParams) throws Exception {
        resultDataObject.put(this.rangedAttributeName, rangedDataArray);
        String guid = validateAndGetGUID(resultDataObject);
        if (guid == null) {
            return;
        }
        addToBufferTable(resultDataObject, guid, tableFileParams);
    }

    /**
     * Stages the chunk, then flushes staged rows or deleted ids once either passes
     * OBJECT_LIMIT_PER_PROCESS.
     */
    private void addToBufferTable(JSONObject resultDataObject, String guid, TableFileParams tableFileParams) throws Exception {
        upsertRow(guid, resultDataObject, tableFileParams);
        if (tableFileParams.additionCount.get() > OBJECT_LIMIT_PER_PROCESS)
            flushAdditionChanges(tableFileParams);
        if (tableFileParams.deletedObjectList.size() > OBJECT_LIMIT_PER_PROCESS)
            processDeletedObjectsList(tableFileParams);
    }

    /**
     * Sets IS_DELETED to true on front-link rows whose unique identifier column matches the
     * gathered object ids and that are not already marked. The list is reset only on success.
     */
    private void processDeletedObjectsList(TableFileParams tableFileParams) throws APFException {
        try {
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Updating isDeleted attribute to true for current app group"));
            String objectBaseTableName = this.rangedAttributeFrontLinkObjectBaseTableName;
            UpdateQuery updateQuery = new UpdateQueryImpl(objectBaseTableName);
            // The column is the unique-identifier attribute of the GROUP entity, applied to the
            // front-link base table; the ids are the header OBJECT_ID values.
            Criteria criteria = new Criteria(Column.getColumn(objectBaseTableName, getFirstAttributeByAttributeType(appEntityTypeVsAppEntityMap.get(ApplicationConstants.APFEntityType.GROUP).getAppEntityId(), AttributeType.UNIQUE_IDENTIFIER_COLUMN).getAttributeColumnName()), tableFileParams.deletedObjectList.toArray(), 8);
            criteria = criteria.and(Column.getColumn(objectBaseTableName, "IS_DELETED"), false, 0);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_DELETED", true);
            CommonUtil.getPersistence().update(updateQuery);
            tableFileParams.reinitDeleteObjectList();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Exception occurred while updating is deleted to true in the table " + this.rangedAttributeFrontLinkObjectBaseTableName + " for the following objects : " + tableFileParams.deletedObjectList));
            throw new APFException("Exception occurred while updating is deleted to true ", e);
        }
    }

    /**
     * Returns the first value in the map's iteration order, and fails with APFDiscException when
     * no attribute of that type exists for the entity.
     */
    protected APFAttribute getFirstAttributeByAttributeType(Long appEntityId, AttributeType attributeType) throws Exception {
        Map<Long, APFAttribute> attributeMap = APFApplicationCommonUtil.getAttributesByType(appEntityId, attributeType);
        if (attributeMap != null && !attributeMap.isEmpty())
            return attributeMap.entrySet().stream().findFirst().get().getValue();
        else
            throw new APFDiscException(attributeType.name() + " attribute is not present");
    }


    /**
     * Inserts every staged row, which covers both buffer rows and deletion-info rows, one insert
     * per table. Rows whose primary key already exists are skipped.
     */
    private void flushAdditionChanges(TableFileParams tableFileParams) throws APFException {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            List<String> tableNames = tableFileParams.additionRows.getTableNames();
            if (tableNames == null || tableNames.isEmpty()) {
                return;
            }
            for (String tableName : tableNames) {
                // additionCount is used as the insert's size hint and counts rows across all
                // tables, so it can be larger than this table's share.
                InsertQueryImpl insertQuery = new InsertQueryImpl(tableName, tableFileParams.additionCount.get(), InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
                Iterator<Row> rows = tableFileParams.additionRows.getRows(tableName);
                while (rows.hasNext()) {
                    insertQuery.addRow(rows.next());
                }
                persistence.add(insertQuery);
            }
        } catch (Exception e) {
            throw new APFException("Exception occurred while dumping data to buffer table ", e);
        } finally {
            // Staged rows and the count are reset even when the insert fails, so a failed chunk is
            // dropped after the exception is raised.
            tableFileParams.reinitDataObject();
            tableFileParams.reinitAdditionCount();
        }
    }

    /**
     * Resolves the object's GUID to its front-link unique id, splits the chunk's members into
     * added and removed, and stages the matching rows.
     */
    private void upsertRow(String guid, JSONObject resultDataObject, TableFileParams tableFileParams) throws Exception {
        // Insert or Update row
        try {
            // An unresolved front link cannot be keyed in the base table, so its whole chunk is
            // skipped.
            String frontLinkObjectId = getUniqueId(guid, this.rangedAttributeFrontLinkObjectAppEntity);
            if (frontLinkObjectId == null || frontLinkObjectId.isEmpty()) {
                // front link object is not known yet, log and skip it
                LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "New group GUID found...Not present in guidVsUniqueIdMap...No of new GUID found : " + ++this.ignoredGuids));
                return;
            }
            // The unique id must parse as a long. A set is used, so an object staged in several
            // chunks is recorded once.
            tableFileParams.modifiedGroupEntities.add(Long.parseLong(frontLinkObjectId));
            // Reads back the deleted flag that initialRangedDataObject stored under the delete
            // attribute's name.
            boolean isFrontLinkObjectDeleted = Boolean.parseBoolean(APFDiscRangedAttributeSyncUtil.getSyncProperty(resultDataObject, this.deleteAttribute.getAttributeName()));
            JSONArray memberList = (JSONArray) resultDataObject.get(this.rangedAttributeName);
            JSONArray addedMembers = new JSONArray();
            JSONArray removedMembers = new JSONArray();
            segregateAddedAndRemovedMembers(memberList, removedMembers, addedMembers);
            processLinks(Long.valueOf(frontLinkObjectId), isFrontLinkObjectDeleted, addedMembers, removedMembers, tableFileParams);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Exception while - upsertRow() for :: " + resultDataObject + " "), e);
            throw new APFException("Exception occurred while upsert data with ", e);
        }
    }

    /**
     * A deleted front link replaces all member handling. Otherwise removals are staged before
     * additions, and the empty-member check sits between them.
     */
    private void processLinks(Long frontLinkObjectId, boolean isFrontLinkObjectDeleted, JSONArray addedMembers, JSONArray removedMembers, TableFileParams tableFileParams) throws Exception {
        boolean isHandled = processDeletedFrontLink(frontLinkObjectId, isFrontLinkObjectDeleted, tableFileParams);
        if (isHandled) return;
        processRemovedLinks(frontLinkObjectId, removedMembers, tableFileParams);
        processEmptyAdditionLinks(frontLinkObjectId, addedMembers, tableFileParams);
        processAdditionLinks(frontLinkObjectId, addedMembers, tableFileParams);
    }

    /**
     * Outside full sync, a deleted front link gets two markers: one clearing its own links, and
     * one, typed with the front-link entity id, removing it as a member elsewhere. It returns true
     * so no member rows follow.
     */
    private boolean processDeletedFrontLink(Long frontLinkObjectId, boolean isFrontLinkObjectDeleted, TableFileParams tableFileParams) {
        if (!this.rangedAttrSyncType.equals(RangedAttrSyncType.FULL_SYNC) && isFrontLinkObjectDeleted) {
            addRowForDeletionTable(frontLinkObjectId, null, null, tableFileParams);
            addRowForDeletionTable(null, frontLinkObjectId, rangedAttributeFrontLinkObjectAppEntity.getAppEntityId(), tableFileParams);
            return true;
        }
        return false;
    }

    /**
     * Collects the added GUIDs as keys mapped to null and resolves them, then logs those still
     * unresolved. A GUID listed twice is resolved once because map keys are unique.
     */
    private void processAdditionLinks(Long frontLinkObjectId, JSONArray addedMembers, TableFileParams tableFileParams) throws Exception {
        if (addedMembers == null || addedMembers.isEmpty()) {
            return;
        }
        Map<String, String> guidVsNullUniqueIds = new HashMap<>();
        for (Object backLink : addedMembers) {
            // Each value is wrapped in a one-key object so it goes through the same
            // getSyncProperty reading as other properties.
            String backLinkObjectGUID = APFDiscRangedAttributeSyncUtil.getSyncProperty(new JSONObject().put(this.uniqueAttribute.getAttributeName(), backLink), this.uniqueAttribute.getAttributeName());
            guidVsNullUniqueIds.put(backLinkObjectGUID, null);
        }
        constructRowData(frontLinkObjectId, tableFileParams, guidVsNullUniqueIds);
        // log unknown object Ids
        List<String> guids = getGuidsPresentWithoutUniqueIds(guidVsNullUniqueIds);
        if (!guids.isEmpty()) {
            guids.forEach(guid -> {
                LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Unknow GUID found for addition : " + guid + " for the group GUID " + frontLinkObjectId + ". Not present in guidVsUniqueIdMap."));
            });
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Number of new GUID found : " + guids.size()));
        }
    }

    /**
     * Same lookup chain as the per-type constructRowData, but resolved ids become deletion markers
     * instead of buffer rows.
     */
    protected void constructFrontLinkBackLinkDeletionRowData(TableFileParams tableFileParams, ApplicationConstants.APFEntityType apfEntityType, Long frontLinkObjectId, Map<String, String> guidVsNullUniqueIds) throws Exception {
        List<String> guids = getGuidsPresentWithoutUniqueIds(guidVsNullUniqueIds);
        if (guids.isEmpty()) {
            return;
        }
        APFAppEntity appEntity = this.appEntityTypeVsAppEntityMap.get(apfEntityType);
        if (appEntity == null) {
            LOGGER.log(Level.WARNING, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "The given appEntityType :: " + apfEntityType + " is not supported for this appConfig: " + appConfigId));
            return;
        }

        if (this.discHandlerHook instanceof APFDiscHandlerHook.CachePopulate) {
            /* get the list of non mapped guids for this appEntity type */
            guids = getGuidsPresentWithoutUniqueIds(guidVsNullUniqueIds);
            if (guids.isEmpty()) {
                return;
            }

            // The hook returns one entry per requested GUID, in the same order, with null for
            // GUIDs it does not know.
            List<String> uniqueIds = ((APFDiscHandlerHook.CachePopulate) this.discHandlerHook).getUniqueIds(this.appConfigId, appEntity.getAppEntityId(), guids.toArray(new String[]{}));
            processUniqueIdsDeletion(tableFileParams, frontLinkObjectId, guidVsNullUniqueIds, appEntity, guids, uniqueIds);
            return;
        }
        // The cache key is built from the app config and entity id, so each entity type has its
        // own GUID map.
        String guidVsUniqueIdCacheKey = APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(appConfigId, appEntity.getAppEntityId());
        List<String> uniqueIds = APFGuidUniqueIdService.getUniqueIds(appConfigId, appEntity.getAppEntityId(), guidVsUniqueIdCacheKey, guids.toArray(new String[]{}));
        processUniqueIdsDeletion(tableFileParams, frontLinkObjectId, guidVsNullUniqueIds, appEntity, guids, uniqueIds);
    }

    protected void constructRowData(Long frontLinkObjectId, TableFileParams tableFileParams, Map<String, String> guidVsNullUniqueIds) throws Exception {
        // Resolution runs USER first, then GROUP, then DEVICE. A GUID that matches as a user is removed from
        // the map, so it is never looked up as a group.
        constructRowData(frontLinkObjectId, tableFileParams, ApplicationConstants.APFEntityType.USER, guidVsNullUniqueIds);
        constructRowData(frontLinkObjectId, tableFileParams, ApplicationConstants.APFEntityType.GROUP, guidVsNullUniqueIds);
        constructRowData(frontLinkObjectId, tableFileParams, ApplicationConstants.APFEntityType.DEVICE, guidVsNullUniqueIds);
    }

    /**
     * Resolves the GUIDs that are still unmapped against one entity type and stages a buffer row
     * for each hit. GUIDs that stay null are left for the next type.
     */
    protected void constructRowData(Long frontLinkObjectId, TableFileParams tableFileParams, ApplicationConstants.APFEntityType apfEntityType, Map<String, String> guidVsNullUniqueIds) throws Exception {
        /* get the list of non mapped guids for this appEntity type */
        List<String> guids = getGuidsPresentWithoutUniqueIds(guidVsNullUniqueIds);
        if (guids.isEmpty()) {
            return;
        }

        APFAppEntity appEntity = this.appEntityTypeVsAppEntityMap.get(apfEntityType);
        if (appEntity == null) {
            LOGGER.log(Level.WARNING, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "The given appEntityType :: " + apfEntityType + " is not supported for this appConfig: " + this.appConfigId));
            return;
        }

        if (this.discHandlerHook instanceof APFDiscHandlerHook.CachePopulate) {
            guids = getGuidsPresentWithoutUniqueIds(guidVsNullUniqueIds);
            if (guids.isEmpty()) {
                return;
            }
            /* get the uid from custom handler cache if exists else null */
            List<String> uniqueIds = ((APFDiscHandlerHook.CachePopulate) this.discHandlerHook).getUniqueIds(this.appConfigId, appEntity.getAppEntityId(), guids.toArray(new String[]{}));
            processUniqueIdsAddition(frontLinkObjectId, tableFileParams, guidVsNullUniqueIds, appEntity, guids, uniqueIds);
            return;
        }
        /* operate on guid vs uid map */
        String guidVsUniqueIdCacheKey = APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(this.appConfigId, appEntity.getAppEntityId());
        List<String> uniqueIds = APFGuidUniqueIdService.getUniqueIds(this.appConfigId, appEntity.getAppEntityId(), guidVsUniqueIdCacheKey, guids.toArray(new String[]{}));
        processUniqueIdsAddition(frontLinkObjectId, tableFileParams, guidVsNullUniqueIds, appEntity, guids, uniqueIds);
    }

    /**
     * Null values mark GUIDs not yet resolved; resolved GUIDs are removed from the map rather than
     * given a value, so this returns every key still in it.
     */
    protected static List<String> getGuidsPresentWithoutUniqueIds(Map<String, String> guidVsNullUniqueIds) {
        return guidVsNullUniqueIds.entrySet().stream()
                .filter(entry -> entry.getValue() == null)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * uniqueIds must line up with guids by index. A GUID resolved as a user is removed from the
     * map, so the GROUP and DEVICE passes never see it.
     */
    private void processUniqueIdsAddition(Long frontLinkObjectId, TableFileParams tableFileParams, Map<String, String> guidVsNullUniqueIds, APFAppEntity appEntity, List<String> guids, List<String> uniqueIds) {
        for (int i = 0; i < guids.size(); i++) {
            // A null entry means this entity type does not know the GUID, so it stays in the map
            // for the next type.
            if (uniqueIds.get(i) == null) {
                continue;
            }
            // remove this guid from the guidVsNullUid as this is mapped
            guidVsNullUniqueIds.remove(guids.get(i));
            // addition or updation  rows
            addRowForAdditionProcess(this.apfAppEntity.getBaseTableName(), this.rangedAttributeBaseTableName, frontLinkObjectId, Long.valueOf(uniqueIds.get(i)), appEntity.getAppEntityId(), false, tableFileParams);
        }
    }

    /**
     * Mirror of processUniqueIdsAddition: each resolved member gets a deletion marker whose
     * back-link type is the id of the entity that resolved it.
     */
    private void processUniqueIdsDeletion(TableFileParams tableFileParams, Long frontLinkObjectId, Map<String, String> guidVsNullUniqueIds, APFAppEntity appEntity, List<String> guids, List<String> uniqueIds) {
        for (int i = 0; i < guids.size(); i++) {
            if (uniqueIds.get(i) == null) {
                continue;
            }
            // remove this guid from the guidVsNullUid as this is mapped
            guidVsNullUniqueIds.remove(guids.get(i));
            // deletion rows
            addRowForDeletionTable(frontLinkObjectId, Long.valueOf(uniqueIds.get(i)), appEntity.getAppEntityId(), tableFileParams);
        }
    }

    /**
     * The row is built and added by the util; the staged count grows only when the util reports
     * success, so a rejected row does not move the flush threshold.
     */
    private void addRowForAdditionProcess(String baseTableName, String bufferTableName, Long frontLinkObjectId, Long backLinkObjectId, Long backLinkType, boolean isPrimaryGroupSync, TableFileParams tableFileParams) {
        boolean isSuccess = APFDiscRangedAttributeSyncUtil.addRowForAdditionProcess(tableFileParams.additionRows, dbAdapter, baseTableName, bufferTableName, frontLinkObjectId, backLinkObjectId, backLinkType, isPrimaryGroupSync, null, tableFileParams.uniqueIdentifier);
        if (isSuccess)
            tableFileParams.additionCount.addAndGet(1);

    }

    /**
     * Builds a GUID map for the removed members and resolves it in user, group, device order into
     * deletion markers, then logs the GUIDs still unknown.
     */
    private void processRemovedLinks(Long frontLinkObjectId, JSONArray removedMembers, TableFileParams tableFileParams) throws Exception {
        if (removedMembers == null || removedMembers.isEmpty()) {
            return;
        }
        Map<String, String> guidVsNullUniqueIds = new HashMap<>();
        for (Object backLink : removedMembers) {
            String backLinkObjectGUID = APFDiscRangedAttributeSyncUtil.getSyncProperty(new JSONObject().put(this.uniqueAttribute.getAttributeName(), backLink), this.uniqueAttribute.getAttributeName());
            guidVsNullUniqueIds.put(backLinkObjectGUID, null);
        }
        constructFrontLinkBackLinkDeletionRowData(tableFileParams, frontLinkObjectId, guidVsNullUniqueIds);
        // log unknown object Ids
        List<String> guids = getGuidsPresentWithoutUniqueIds(guidVsNullUniqueIds);
        if (!guids.isEmpty()) {
            guids.forEach(guid -> {
                LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Unknow GUID found for removal : " + guid + " for the group GUID " + frontLinkObjectId + ". Not present in guidVsUniqueIdMap."));
            });
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Number of new GUID found : " + guids.size()));
        }

    }

    /**
     * Runs the deletion lookup per entity type in the same order as additions, with each pass
     * seeing only GUIDs not yet resolved.
     */
    protected void constructFrontLinkBackLinkDeletionRowData(TableFileParams tableFileParams, Long frontLinkObjectId, Map<String, String> guidVsNullUniqueIds) throws Exception {
        constructFrontLinkBackLinkDeletionRowData(tableFileParams, ApplicationConstants.APFEntityType.USER, frontLinkObjectId, guidVsNullUniqueIds);
        constructFrontLinkBackLinkDeletionRowData(tableFileParams, ApplicationConstants.APFEntityType.GROUP, frontLinkObjectId, guidVsNullUniqueIds);
        constructFrontLinkBackLinkDeletionRowData(tableFileParams, ApplicationConstants.APFEntityType.DEVICE, frontLinkObjectId, guidVsNullUniqueIds);
    }

    /**
     * In incremental sync, a chunk with no added members clears the front link's existing links
     * through a marker with no back link.
     */
    private void processEmptyAdditionLinks(Long frontLinkObjectId, JSONArray addedMembers, TableFileParams tableFileParams) {
        if (this.rangedAttrSyncType.equals(RangedAttrSyncType.INCREMENTAL_SYNC) && (addedMembers == null || addedMembers.isEmpty()))
            processFrontLinkDeletion(frontLinkObjectId, tableFileParams);
    }

    private void processFrontLinkDeletion(Long frontLinkObjectId, TableFileParams tableFileParams) {
        addRowForDeletionTable(frontLinkObjectId, null, null, tableFileParams);
    }

    /**
     * Deletion markers are staged beside the buffer rows and counted in additionCount, so
     * flushAdditionChanges writes both. A row that fails to build is logged and dropped.
     */
    private void addRowForDeletionTable(Long frontLinkObjectId, Long backLinkObjectId, Long backLinkObjectType, TableFileParams tableFileParams) {
        try {
            Row row = new Row(this.rangedAttributeDeletedInfoTableName);
            APFDiscRangedAttributeSyncUtil.formLinkedAttributeDeletionTableRow(this.rangedAttributeDeletedInfoTableName, row, frontLinkObjectId, backLinkObjectId, backLinkObjectType, tableFileParams.uniqueIdentifier);
            tableFileParams.additionCount.addAndGet(1);
            tableFileParams.additionRows.addRow(row);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Exception occurred in while adding row for deletion "), e);
        }
    }

    /**
     * The GUID sits under the unique attribute's name; a member whose optional RANGED_DELETED flag
     * is true counts as removed, and any other member counts as added.
     */
    private void segregateAddedAndRemovedMembers(JSONArray memberList, JSONArray removedMembers, JSONArray addedMembers) {
        for (int i = 0; i < memberList.length(); i++) {
            JSONObject memberData = memberList.getJSONObject(i);
            String objectGuid = memberData.get(this.uniqueAttribute.getAttributeName()).toString();
            boolean isRemoved = memberData.optBoolean("RANGED_DELETED", false);
            if (isRemoved) {
                removedMembers.put(objectGuid);
                continue;
            }
            addedMembers.put(objectGuid);
        }
    }

    /**
     * The hook cache takes precedence when present; otherwise the per-entity cache of
     * APFGuidUniqueIdService is used.
     */
    private String getUniqueId(String objectGuid, APFAppEntity appEntity) throws Exception {
        if (this.discHandlerHook instanceof APFDiscHandlerHook.CachePopulate)
            return ((APFDiscHandlerHook.CachePopulate) this.discHandlerHook).getUniqueId(this.appConfigId, appEntity.getAppEntityId(), objectGuid);
        String guidVsUniqueIdCacheKey = APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(this.appConfigId, appEntity.getAppEntityId());
        return (String) APFGuidUniqueIdService.getUniqueId(this.appConfigId, appEntity.getAppEntityId(), guidVsUniqueIdCacheKey, objectGuid);
    }

    /**
     * An empty GUID is logged and turned into null, which makes the caller drop the chunk.
     */
    private String validateAndGetGUID(JSONObject resultDataObject) {
        String guid = APFDiscRangedAttributeSyncUtil.getSyncProperty(resultDataObject, "GUID");
        if (guid.isEmpty()) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Received empty GUID.. so can not proceed...: " + resultDataObject));
            return null;
        }
        return guid;
    }

    /**
     * Parses a header line into a fresh result object holding the GUID and deleted flag. A deleted
     * object's id is also queued for the IS_DELETED update.
     */
    private JSONObject initialRangedDataObject(String eachDataLine, TableFileParams tableFileParams) {
        JSONObject rangedDataObject = new JSONObject();
        JSONObject metaDataJson = new JSONObject(eachDataLine);
        String objectId = metaDataJson.optString("OBJECT_ID");
        // A missing IS_DELETED reads as false.
        boolean isDeleted = metaDataJson.optBoolean("IS_DELETED");
        if (isDeleted) {
            tableFileParams.deletedObjectList.add(objectId);
        }
        rangedDataObject.put("GUID", objectId);
        rangedDataObject.put(this.deleteAttribute.getAttributeName(), isDeleted);
        return rangedDataObject;
    }

    /**
     * Only on-premise products drop the two temp table instances; other products keep them.
     */
    @Override
    public void postDiscovery(APFDiscDataProcessorState dataProcessorState) throws Exception {
        removeTempTable();
    }

    private void removeTempTable() throws Exception {
        if (APFProductImplHandler.getProductType() == APFProductType.ON_PREM) {
            APFTempTableService.dropTempTableInstance(this.rangedAttributeBufferTableName);
            APFTempTableService.dropTempTableInstance(this.rangedAttributeDeletedInfoTableName);
        }
    }


    /**
     * Chooses how the base table is brought up to date: a full sync wipes and reinserts,
     * incremental replaces the links of each touched front link, and differential applies only the
     * listed additions and removals.
     */
    public enum RangedAttrSyncType {
        FULL_SYNC, INCREMENTAL_SYNC, DIFFERENTIAL_SYNC;
    }

    /**
     * Working state for one processReceivedData call. It is shared by all staging methods and
     * reset in parts after each flush.
     */
    public static class TableFileParams {
        /**
         * Counts staged rows across the buffer and deletion-info tables; it is compared against
         * OBJECT_LIMIT_PER_PROCESS.
         */
        AtomicInteger additionCount;
        DataObject additionRows = new WritableDataObject();
        /**
         * Header OBJECT_ID values of objects flagged deleted, waiting for
         * processDeletedObjectsList.
         */
        List<String> deletedObjectList;
        /**
         * Written into every staged row and used by the SQL steps to select only this pass's temp
         * rows.
         */
        long uniqueIdentifier;
        /**
         * Front-link unique ids seen in this pass; incremental sync clears their base rows, and
         * the hook is notified with them.
         */
        Set<Long> modifiedGroupEntities;

        public TableFileParams(long uniqueIdentifier) {
            this.additionCount = new AtomicInteger(0);
            this.deletedObjectList = new ArrayList<>();
            this.uniqueIdentifier = uniqueIdentifier;
            this.modifiedGroupEntities = new HashSet<>();
        }

        /**
         * Each reinit method replaces the object rather than clearing it, so a copy taken earlier
         * keeps its contents.
         */
        void reinitModifiedEntityList() {
            this.modifiedGroupEntities = new HashSet<>();
        }

        void reinitDataObject() {
            this.additionRows = new WritableDataObject();
        }

        void reinitAdditionCount() {
            this.additionCount = new AtomicInteger(0);
        }

        public void reinitDeleteObjectList() {
            this.deletedObjectList = new ArrayList<>();
        }

    }

}
