/*
 * Loads ranged attribute data (for each parent object, a list of linked objects) from discovery
 * result files into a ranged attribute base table, where each row links a front link object to a
 * back link object. The constructor resolves the app entities, temp table names and key
 * attributes, and for a full sync it clears this app config's existing links. processReceivedData
 * then reads each per-request file, turns GUIDs into unique ids, and queues link rows for a buffer
 * table and deletion rows for a deletion info table. handleChanges flushes those rows, copies this
 * call's buffer rows into the base table and applies the deletions. A TableFileParams instance
 * carries one call's queued rows, counters, deleted object ids and touched front link ids, and
 * later SQL steps filter on UD_PROVISIONING_ID equal to that call's unique identifier.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_processor;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.dto.APFBackLinkObjectDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.dto.APFRangedAttributeDTO;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscFileUtil;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;
import com.calvodex.wsmfw.apf.temptable.APFTempTableService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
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
 * Depends on members of APFDiscAttributeProcessorImpl, including dataProcessorState,
 * discHandlerHook, appConfigId, apfAppEntity, dbAdapter and updateUniqueIdentifier. When
 * discHandlerHook implements CachePopulate, GUID to unique id lookups go through the hook instead
 * of APFGuidUniqueIdService.
 */
public class APFDiscRangedAttributeProcessor extends APFDiscAttributeProcessorImpl {
	
	private static final Logger LOGGER = Logger.getLogger(APFDiscRangedAttributeProcessor.class.getName());
	
  /**
   * Holds the ranged attribute name (the entity type name), its base table and the parent entity's
   * base table, all filled once by initRangedAttributeDefaults. The name also keys the link array
   * inside each result JSON.
   */
  protected APFRangedAttributeDTO rangedAttrDTO = new APFRangedAttributeDTO();

	/**
	 * The entity configured for the parent type mapped from this ranged attribute's entity type;
	 * construction fails if it is absent.
	 */
	protected APFAppEntity rangedAttrParentEntity;
    /**
     * Batch size handed to QueryOptimizer for the batched deletes in fullSyncUpdation and
     * deleteFromRangedAttrBaseTable.
     */
    protected static final int DELETE_BATCH_SIZE = 5000;
	/**
	 * Temp table that collects this call's link rows before they are copied into the ranged
	 * attribute base table. On-premise it is named after the entity's base table; otherwise it is
	 * named after the state's buffer table name.
	 */
	protected String bufferTableName;
    /**
     * Temp table that receives deletion rows (front link only, back link only, or both), which
     * processMarkedAsDeletedRows applies to the base table.
     */
    protected String deletedInfoTableName;
	/**
	 * When true, handleUpdates also copies IS_PRIMARY_GROUP_LINK from the update info table, and
	 * front link deletions spare rows whose IS_PRIMARY_GROUP_LINK is not 0.
	 */
	protected Boolean isSyncUSNType = false;
    /**
     * Used in two places: as the number of link lines grouped into one chunk per object in
     * processBufferReader, and as the pending row count that, once exceeded (at 2001 rows),
     * triggers flushAdditionChanges.
     */
    protected static final int BATCH_SIZE = 2000;
    /**
     * Once the deleted object list holds more than 2000 ids, addToBufferTable marks them deleted
     * at once instead of waiting for handleChanges.
     */
    private static final int OBJECT_LIMIT_PER_PROCESS = 2000;
	protected String addRangeName = null;
	protected String removeRangeName = null;
	/**
	 * App entity id of the parent entity type, recorded as the back link type when a deleted
	 * parent object is queued for removal on the back link side.
	 */
	protected Long frontLinkObjectTypeID = null;
	/**
	 * Column names copied from the buffer table into the ranged attribute base table by the INSERT
	 * ... SELECT in moveDataToRangedTableFromBufferTable.
	 */
	protected String[] rangedAttrTableColumnList = null;
    public List<APFAppEntity> appEntityList =  new ArrayList<>();
    /**
     * Keyed by app entity id and filled by setAllEntityMaps for each entity of the app config.
     */
    public Map<Long, APFAppEntity> appEntityIDVsAPFAppEntity = new Hashtable<>();
    /**
     * Keyed by entity type; used to find the parent entity and the user, group and device entities
     * for lookups. If two entities share a type, the later one in appEntityList wins.
     */
    public Map<APFEntityType, APFAppEntity> entityTypeVsAPFAppEntity = new Hashtable<>();
    /**
     * Running totals that only feed log messages: the count of parent GUIDs with no unique id
     * here, and of member DNs with none in processLinksForAddition.
     */
    protected int newGUIDCount = 0;
    protected int newDNCount = 0;
    /**
     * First UNIQUE_IDENTIFIER_COLUMN attribute; its attribute name is the key read from each link
     * row to get the member GUID.
     */
    protected final APFAttribute uniqueAttribute;
    /**
     * First DELETE_COLUMN attribute; its attribute name keys the deleted flag in each result JSON.
     * That flag holds a boolean from the metadata line and later the string "1" or "0".
     */
    protected final APFAttribute deleteAttribute;

    protected int objUVHVsPriGrpUVHMapUpdateCount = 0;
    
    /**
     * Setup runs in a fixed order: table names and key attributes are resolved first, then
     * initializeParams builds the maps and defaults that later methods read. Any failed lookup or
     * check throws, so construction does not complete.
     */
    public APFDiscRangedAttributeProcessor(APFDiscDataProcessorState dataProcessorState) throws Exception {
	super(dataProcessorState);
    bufferTableName = getBufferTableName(dataProcessorState);
    deletedInfoTableName = getDeletedInfoTableName();
    uniqueAttribute = getFirstAttributeByAttributeType(AttributeType.UNIQUE_IDENTIFIER_COLUMN);
    deleteAttribute = getFirstAttributeByAttributeType(AttributeType.DELETE_COLUMN);
    initializeParams();

	}

    /**
     * Selects the deletion info temp table: the APFDiscRangedAttributesDeleteInfo instance
     * on-premise, and the APFDiscRangedAttributesDeleteInfoTemp instance for other product types.
     */
    private String getDeletedInfoTableName() throws Exception {
        if(APFProductImplHandler.getProductType() == APFProductType.ON_PREM) {
            return APFTempTableService.getActiveTempTableInstance("APFDiscRangedAttributesDeleteInfo");
        }
        return APFTempTableService.getActiveTempTableInstance("APFDiscRangedAttributesDeleteInfoTemp");
    }

    /**
     * On-premise, the name comes from the entity's base table read through the dataProcessorState
     * field; otherwise it comes from the passed state's buffer table name.
     */
    private String getBufferTableName(APFDiscDataProcessorState dataProcessorState) throws Exception {
        if(APFProductImplHandler.getProductType() == APFProductType.ON_PREM) {
            return APFTempTableService.getActiveTempTableInstance(this.dataProcessorState.getApfAppEntity().getBaseTableName());
        }
        return APFTempTableService.getActiveTempTableInstance(dataProcessorState.getBufferTableName());
    }

    /**
     * The order is required. setAllEntityMaps fills the map that initRangedAttributeDefaults reads
     * to find the parent entity, fullSyncUpdation needs the table names set by that step, and the
     * cache maps are built from the filled entity map.
     */
    private void initializeParams() throws Exception{
        setAllEntityMaps();
        initRangedAttributeDefaults();
        fullSyncUpdation();
        initializeCustomCacheMap();
    }

    /**
     * Builds per-entity maps only for a CachePopulate hook, for user, group and device in that
     * order.
     */
    private void initializeCustomCacheMap() throws Exception {
        if (discHandlerHook instanceof APFDiscHandlerHook.CachePopulate) {
            initializeCustomCacheMap(APFEntityType.USER);
            initializeCustomCacheMap(APFEntityType.GROUP);
            initializeCustomCacheMap(APFEntityType.DEVICE);
        }
    }

    /**
     * Entity types not configured for the app config are skipped.
     */
    private void initializeCustomCacheMap(APFEntityType entityType) throws Exception {
        APFAppEntity appEntity = entityTypeVsAPFAppEntity.get(entityType);
        if (appEntity != null) {
            ((APFDiscHandlerHook.CachePopulate) discHandlerHook).initializeOtherMap(dataProcessorState.getAppConfigId(), appEntity);
        }
    }

    /**
     * Loads the app config's entities and indexes them by id and by type. An empty entity list
     * stops construction with an APFException.
     */
    public void setAllEntityMaps() throws Exception{
        appEntityList = APFApplicationCommonUtil.getAppEntities(dataProcessorState.getAppConfigId());
        if (appEntityList.isEmpty()) {
            throw new APFException("appEntityList can't be empty");
        }
        for(APFAppEntity appEntity : appEntityList) {
            // Hashtable rejects null keys and values, so an entity with a null id or type makes
            // put throw NullPointerException.
            appEntityIDVsAPFAppEntity.put(appEntity.getAppEntityId(), appEntity);
            entityTypeVsAPFAppEntity.put(appEntity.getEntityType(), appEntity);
        }
        if((appEntityIDVsAPFAppEntity == null || appEntityIDVsAPFAppEntity.isEmpty()))
            throw new APFException("entityTypeVsAPFAppEntity can't be empty");
        if((entityTypeVsAPFAppEntity == null || entityTypeVsAPFAppEntity.isEmpty()))
            throw new APFException("entityTypeVsAPFAppEntity can't be empty");
    }
    
    /**
     * Validates and stores the ranged attribute's name and base table, finds the parent entity
     * type through RangedAttrParentEntityType, and requires that entity to be configured with a
     * base table. Any missing piece throws APFException.
     */
    private void initRangedAttributeDefaults() throws Exception {
    	
    	String rangedAttributeType = dataProcessorState.getApfAppEntity().getEntityType().getEntityTypeName();
    	
    	if(rangedAttributeType==null || rangedAttributeType.trim().equals(""))
    		throw new APFException("Ranged attribute type for Discovery is not provided");
    	
	String ranAttrDiscBaseTable = dataProcessorState.getApfAppEntity().getBaseTableName();
	if(ranAttrDiscBaseTable==null || ranAttrDiscBaseTable.trim().equals(""))
	    throw new APFException("Ranged attribute discovery base table name is not provided");

	// Objects of the parent entity form the front link side of every row in the ranged table.
	ApplicationConstants.APFEntityType rangedAttrParentEntityType =
		APFDiscRangedAttributeSyncUtil.RangedAttrParentEntityType.getParentEntityType(dataProcessorState.getApfAppEntity().getEntityType());

	if (rangedAttrParentEntityType == null) {
	    throw new APFException(
		    "No parent entity is mapped for the given ranged attribute entity in APFDiscRangedAttributeSyncUtil.RangedAttrParentEntityType");
	}

	this.rangedAttrParentEntity = entityTypeVsAPFAppEntity.get(rangedAttrParentEntityType);

	if (this.rangedAttrParentEntity == null) {
	    throw new APFException("The provide parent entity type : " + rangedAttrParentEntityType
		    + " is not available in the entityTypeVsAPFAppEntity map");
	}
	String rangedAttrParentBaseTable = this.rangedAttrParentEntity.getBaseTableName();
	if(rangedAttrParentBaseTable==null || rangedAttrParentBaseTable.trim().equals(""))
	    throw new APFException("Ranged attribute parent attribute discovery base table name is not provided");

	rangedAttrDTO.setRangedAttrName(rangedAttributeType);
	rangedAttrDTO.setRangedAttrBaseTableName(ranAttrDiscBaseTable);
	rangedAttrDTO.setRangedAttrParentBaseTableName(rangedAttrParentBaseTable);

	// Column list of the ranged base table, used later as the column set of the copy from the
	// buffer table.
	this.rangedAttrTableColumnList = APFDiscRangedAttributeSyncUtil.getTableColumnList(rangedAttrDTO.getRangedAttrBaseTableName());
	// The front link type id comes from a separate getAppEntity lookup for the same parent entity
	// type.
	this.frontLinkObjectTypeID =
		APFApplicationCommonUtil.getAppEntity(dataProcessorState.getAppConfigId(), rangedAttrParentEntityType)
			.getAppEntityId();
    }
    
    /**
     * For a full sync, removes every existing link whose front link is a parent object of this app
     * config, so the run inserts the complete set afresh. Incremental syncs and the
     * ad_primary_group_ranged_attribute profile keep the table as it is.
     */
    private void fullSyncUpdation() throws Exception {
    	
    	if(!isFullSync())
    		return;
    	
    	if(isADPrimaryGroupMemberSync(dataProcessorState.getDiscProfileName()))
    		return;

		String rangedAttrParentBaseTableName = rangedAttrDTO.getRangedAttrParentBaseTableName();
		String rangedAttrBaseTableName = rangedAttrDTO.getRangedAttrBaseTableName();

		DeleteQuery deleteQuery = new DeleteQueryImpl(rangedAttrBaseTableName);

		Criteria deleteCriteria =  new Criteria(Column.getColumn(rangedAttrParentBaseTableName, "APP_CONFIG_ID"), dataProcessorState.getAppConfigId(),QueryConstants.EQUAL);

		// Joins each link row to its parent row on FRONTLINK_OBJECT_ID = UNIQUE_ID, so the
		// APP_CONFIG_ID criteria on the parent table can scope the delete.
		Join join = new Join(rangedAttrBaseTableName, rangedAttrParentBaseTableName, new String[]{"FRONTLINK_OBJECT_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN);

		deleteQuery.addJoin(join);

		PrimaryKeyDefinition primaryKeyDefinition = MetaDataUtil.getTableDefinitionByName(rangedAttrBaseTableName).getPrimaryKey();

		// QueryOptimizer walks the ranged table's primary key columns in batches of
		// DELETE_BATCH_SIZE. Each batch criteria is ANDed with the app config criteria before one
		// delete runs, so each batch stays inside this app config.
		QueryOptimizer queryOptimizer = new QueryOptimizer(rangedAttrBaseTableName, Arrays.asList(join), primaryKeyDefinition.getColumnList(), deleteCriteria, CommonUtil.getPersistence(),DELETE_BATCH_SIZE,true);
		while (queryOptimizer.hasNext()){
			Criteria batchCriteria = queryOptimizer.next();
			batchCriteria = batchCriteria.and(deleteCriteria);
			deleteQuery.setCriteria(batchCriteria);
			CommonUtil.getPersistence().delete(deleteQuery);
		}
    }


	protected boolean isFullSync(){
		return dataProcessorState.isFullSync();
	}

    /**
     * Returns the first value in the map's iteration order. A null or empty map throws
     * APFDiscException naming the attribute type.
     */
    protected APFAttribute getFirstAttributeByAttributeType(Long appEntityId, AttributeType attributeType) throws Exception {
        Map<Long, APFAttribute> attributeMap = APFApplicationCommonUtil.getAttributesByType(appEntityId, attributeType);
        if(attributeMap != null && !attributeMap.isEmpty()) {
            return attributeMap.entrySet().stream().findFirst().get().getValue();
        }
        throw new APFDiscException(attributeType.name() + " attribute is not present");
    }

    /**
     * Matches the profile name case-insensitively; a null name throws NullPointerException.
     */
    protected static boolean isADPrimaryGroupMemberSync(String discProfileName){
    	return discProfileName.equalsIgnoreCase("ad_primary_group_ranged_attribute");
	}

	/**
	 * Handles one discovery result. A fresh unique identifier and TableFileParams keep this call's
	 * rows apart from other calls, the files are parsed into queued rows, and handleChanges writes
	 * and applies them.
	 */
	@Override
	public void processReceivedData(String dataStream, boolean deleteImplRequired, boolean ignoreNewData) throws Exception {
        // Passed to the row builders for every queued row and used as the UD_PROVISIONING_ID value
        // in the later criteria.
        long uniqueIdentifier = updateUniqueIdentifier();
		TableFileParams tableFileParams = new TableFileParams(uniqueIdentifier);
		processReceivedRecords(dataStream, tableFileParams);
		handleChanges(deleteImplRequired, tableFileParams);
	}

    @Override
    public void preDiscovery(APFDiscDataProcessorState apfDiscDataProcessorState) throws Exception {

    }

    //##############################    post discovery specific code    ################################

    @Override
    public void postDiscovery(APFDiscDataProcessorState dataProcessorState) throws Exception {
        removeTempTable();
    }

    /**
     * Drops the buffer and deletion temp table instances only on-premise; for other product types
     * they are left in place.
     */
    private void removeTempTable() throws Exception {
        if(APFProductImplHandler.getProductType() == APFProductType.ON_PREM) {
            APFTempTableService.dropTempTableInstance(bufferTableName);
            APFTempTableService.dropTempTableInstance(deletedInfoTableName);
        }
    }

    //##############################    Process received data specific code    ################################
    protected void processReceivedRecords(String resultFileName, TableFileParams tableFileParams) throws Exception{
        // resultFileName names an index file whose lines are paths of per-request files. Each
        // per-request file starts with a metadata line for its first object, and a file whose
        // first line is missing or empty is skipped.
        String eachRequestIdFileName;
        BufferedReader bufferedReader;
        try (BufferedReader bufferedResultFileReader = new BufferedReader(new FileReader(APFDiscFileUtil.getFile(resultFileName)));) {
            bufferedReader = bufferedResultFileReader;
            while((eachRequestIdFileName = bufferedReader.readLine()) != null) {
                try (BufferedReader eachFileBufferedReader = new BufferedReader(new FileReader(APFDiscFileUtil.getFile(eachRequestIdFileName)))) {
                    String eachLine = eachFileBufferedReader.readLine();
                    if(eachLine == null || eachLine.isEmpty()) {
                        continue;
                    }
                    // The first line must be object metadata. The rest of the file goes to
                    // processBufferReader with that object as the current one.
                    JSONObject resultObject = initialResultObject(eachLine,tableFileParams);
                    processBufferReader(eachFileBufferedReader, resultObject, tableFileParams);
                }
            }
        }
    }

    /**
     * Reads link lines for the current object and sends them to the buffer in chunks of up to
     * BATCH_SIZE; a line containing OBJECT_ID closes the current object and opens the next. For
     * example, 4500 link lines yield chunks of 2000, 2000 and 500, and an object with no link
     * lines is still sent once with an empty array.
     */
    private void processBufferReader(BufferedReader eachFileBufferedReader, JSONObject resultObject, TableFileParams tableFileParams) throws Exception {
        String eachResultLine;
        JSONArray resultArray = new JSONArray();
        int resultLineCount = 0;
        boolean batchSent = false;
        while((eachResultLine = eachFileBufferedReader.readLine()) != null) {
            JSONObject changesRow = new JSONObject(eachResultLine);
            // A metadata line for the next object, so the pending lines of the current object are
            // sent first.
            if(changesRow.has("OBJECT_ID")) {
                // The send is skipped only when a full chunk already went out and nothing was
                // added after it. For example, with exactly 2000 lines, the chunk is sent at the
                // 2000th line and not again here. The !batchSent case sends an object with zero
                // lines so that its empty membership is still processed.
                if(resultLineCount > 0 || !batchSent) {
                    addToBufferTable(resultObject, resultArray,tableFileParams);
                }
                resultObject = initialResultObject(eachResultLine,tableFileParams);
                resultArray = new JSONArray();
                resultLineCount = 0;
                batchSent = false;
                continue;
            }
            setResultLineData(resultArray, changesRow);
            resultLineCount++;
            // A full chunk goes out on the same resultObject, whose link array is replaced on each
            // send.
            if(resultLineCount==BATCH_SIZE) {
                resultObject.put(rangedAttrDTO.getRangedAttrName(), resultArray);
                addToBufferTableIfValidGUID(resultObject, tableFileParams);
                batchSent = true;
                // When the reader reports no buffered input right after a full chunk, the method
                // returns without the trailing send below.
                if(!eachFileBufferedReader.ready()) {
                    return;
                }
                resultLineCount = 0;
                resultArray = new JSONArray();
            }
        }
        // Sends the last object's remaining lines, or its empty array if nothing was sent for it
        // yet.
        if(resultLineCount > 0 || !batchSent) {
            addToBufferTable(resultObject, resultArray, tableFileParams);
        }
    }

    /**
     * Builds the JSON for one object from its metadata line: OBJECT_ID becomes GUID, and
     * IS_DELETED becomes the delete attribute. optString yields an empty GUID when OBJECT_ID is
     * absent, which addToBufferTableIfValidGUID later rejects. Deleted ids are also queued for
     * processDeletedObjectsList.
     */
    private JSONObject initialResultObject(String eachResultLine, TableFileParams tableFileParams) {
        JSONObject resultObject = new JSONObject();
        JSONObject metaDataJson = new JSONObject(eachResultLine);
        String objectId = metaDataJson.optString("OBJECT_ID");
        boolean isDeleted = metaDataJson.optBoolean("IS_DELETED");
        if(isDeleted) {
            tableFileParams.deletedObjectList.add(objectId);
        }
        resultObject.put("GUID", objectId);
        resultObject.put(deleteAttribute.getAttributeName(), isDeleted);
        return resultObject;
    }

    private void addToBufferTable(JSONObject resultObject, JSONArray resultArray, TableFileParams tableFileParams) throws Exception {
        resultObject.put(rangedAttrDTO.getRangedAttrName(), resultArray);
        addToBufferTableIfValidGUID(resultObject, tableFileParams);
    }


    /**
     * Hook for subclasses to shape each link line; here the parsed line is appended unchanged.
     */
    protected void setResultLineData(JSONArray resultArray, JSONObject changesRow) {
        resultArray.put(changesRow);
    }

    /**
     * Objects with an empty GUID are logged at SEVERE and dropped. Otherwise the delete flag is
     * parsed with Boolean.parseBoolean, so only a case-insensitive "true" counts as deleted.
     */
    protected void addToBufferTableIfValidGUID(JSONObject resultObject,TableFileParams tableFileParams) throws Exception {

        String guid = APFDiscRangedAttributeSyncUtil.getSyncProperty(resultObject, "GUID");

        if (guid.isEmpty()) {
            LOGGER.log(Level.SEVERE,
                APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(),
                    "Received empty GUID.. so can not proceed...: " + resultObject));
            return;
        }

        boolean isDeleted = Boolean.parseBoolean(APFDiscRangedAttributeSyncUtil.getSyncProperty(resultObject, deleteAttribute.getAttributeName()));
        addToBufferTable(resultObject, guid, isDeleted, tableFileParams);
    }

    /**
     * Writes the queued rows, grouped by table (buffer rows and deletion info rows), as one insert
     * per table; rows whose primary key already exists are ignored. The finally block empties the
     * queue and zeroes the counter even when an insert fails, so failed rows are not retried.
     */
    protected void flushAdditionChanges(TableFileParams tableFileParams) throws Exception {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            List<String> tableNames = tableFileParams.additionRows.getTableNames();
            if(tableNames == null || tableNames.isEmpty()) {
                return;
            }
            for(String tableName : tableNames) {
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
            tableFileParams.reinitDataObject();
            tableFileParams.reinitAdditionCount();
        }
    }

    /**
     * Finishes one call in a fixed order. Queued rows are flushed first, because the next steps
     * read this call's buffer and deletion rows from the database. Then links are moved, deletions
     * are applied and any remaining deleted parents are marked, and a RangedAttributeLookup hook
     * receives a copy of the touched front link ids.
     */
    public void handleChanges(boolean deleteImplRequired, TableFileParams tableFileParams) throws Exception {

        processAddition(tableFileParams);
        handleUpdates(deleteImplRequired, tableFileParams);
        if(!tableFileParams.deletedObjectList.isEmpty()) {
            processDeletedObjectsList(tableFileParams);
        }
        if(discHandlerHook instanceof APFDiscHandlerHook.RangedAttributeLookup) {
            ((APFDiscHandlerHook.RangedAttributeLookup)discHandlerHook).notifyModifiedGroupEntities(appConfigId, apfAppEntity, discProfileId, new ArrayList<>(tableFileParams.modifiedGroupEntities));
        }
        tableFileParams.reinitModifiedEntityList();
    }

    protected void processAddition(TableFileParams tableFileParams) throws Exception {
        flushAdditionChanges(tableFileParams);
    }

    /**
     * Copies the buffer into the base table; then, for USN-type syncs, updates the primary group
     * flag; and finally applies the deletion rows. isSyncUSNType is also passed as the flag that
     * protects primary group links from front link deletions.
     */
    protected void handleUpdates(boolean deleteImplRequired,TableFileParams tableFileParams) throws Exception {
        moveDataToRangedTableFromBufferTable(tableFileParams);
        if(isSyncUSNType){
            processUpdatedRows("APFDiscRangedAttributesUpdateInfo", rangedAttrDTO.getRangedAttrBaseTableName(),tableFileParams);
        }
        processMarkedAsDeletedRows(deletedInfoTableName, rangedAttrDTO.getRangedAttrBaseTableName(), "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID", isSyncUSNType,tableFileParams);
    }
    
    /**
     * Stores the delete flag as "1" or "0" before upsertRow, which compares it against "1". After
     * the row is queued, pending rows are flushed once their count passes BATCH_SIZE, and deleted
     * ids are applied once there are more than OBJECT_LIMIT_PER_PROCESS.
     */
    public void addToBufferTable(JSONObject changesRowJson, String guid, boolean isDeleted,TableFileParams tableFileParams) throws Exception {

        String isDeletedNumber = isDeleted ? "1" : "0" ;
        changesRowJson.put(deleteAttribute.getAttributeName(), isDeletedNumber);
        upsertRow(guid, changesRowJson, tableFileParams);
        if(tableFileParams.additionCount.get() > BATCH_SIZE) {
            flushAdditionChanges(tableFileParams);
        }
        if (tableFileParams.deletedObjectList.size() > OBJECT_LIMIT_PER_PROCESS) {
            processDeletedObjectsList(tableFileParams);
        }
    }

    /**
     * Resolves the parent GUID to its unique id and queues either a deletion or the member links
     * for it. An unknown GUID is logged and skipped. Any exception is logged with the JSON and
     * rethrown as APFException.
     */
    protected void upsertRow(String frontLinkObjectGUID, JSONObject changesRowJson, TableFileParams tableFileParams)
        throws Exception {
        try {
            APFEntityType rangedAttrParentEntityType =
                APFDiscRangedAttributeSyncUtil.RangedAttrParentEntityType.getParentEntityType(dataProcessorState.getApfAppEntity().getEntityType());
            Object frontLinkObjectID  = getUniqueId(frontLinkObjectGUID, changesRowJson, entityTypeVsAPFAppEntity.get(rangedAttrParentEntityType));
            if (frontLinkObjectID == null || frontLinkObjectID.toString().isEmpty()) {
                LOGGER.log(Level.INFO,
                    APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
                        dataProcessorState.getDiscProcessId(),
                        "New group GUID found...Not present in guidVsUniqueIdMap...No of new GUID found : " + ++newGUIDCount));
                return;
            }
            // Recorded before the branch, so an incremental move deletes the base rows of every
            // touched front link, whether deleted or not.
            tableFileParams.modifiedGroupEntities.add(Long.parseLong(frontLinkObjectID.toString()));
            // In an incremental sync, a deleted parent queues two deletion rows. The first has
            // only the front link, which removes the parent's own links; the second has only the
            // back link and the parent type, which removes links where the parent is the back
            // link.
            if (!isFullSync() && APFDiscRangedAttributeSyncUtil.getSyncProperty(changesRowJson, deleteAttribute.getAttributeName()).equals("1")) {
                processFrontLinkDeletion(Long.valueOf(frontLinkObjectID.toString()), tableFileParams);
                addRowForDeletionTable(null, Long.valueOf(frontLinkObjectID.toString()), frontLinkObjectTypeID,
                        tableFileParams);
            } else if (changesRowJson.has(rangedAttrDTO.getRangedAttrName())) {
                // The cast expects the ranged attribute key to hold a JSONArray, which is how
                // processBufferReader puts it.
                JSONArray addedMemberDN = (JSONArray) changesRowJson.get(rangedAttrDTO.getRangedAttrName());
                processLinksForOtherDirSync(Long.valueOf(frontLinkObjectID.toString()), addedMemberDN, tableFileParams);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
                    dataProcessorState.getDiscProcessId(), "Exception while - upsertRow() for :: " + changesRowJson + " "),
                e);
            throw new APFException("Exception occurred while upsert data with ", e);
        }
    }

    /**
     * Collects member GUIDs from each link row, then resolves them against user, group and device
     * entities in that order. Each step looks up only GUIDs still unresolved, so a GUID found as a
     * user is not queried as a group. Duplicate GUIDs collapse into one map key and one link row.
     * GUIDs left over are only logged.
     */
    protected void processLinksForOtherDirSync(Long frontLinkObjectID, JSONArray backLinks, TableFileParams tableFileParams)
        throws Exception {
        if (backLinks != null && !backLinks.isEmpty()) {
            Map<String, String> guidVsNullUniqueIds = new HashMap<>();
            for (Object backLink : backLinks) {
                String backLinkObjectGUID = APFDiscRangedAttributeSyncUtil.getSyncProperty(((JSONObject) backLink), uniqueAttribute.getAttributeName());
                guidVsNullUniqueIds.put(backLinkObjectGUID, null);
            }
            constructRowData(frontLinkObjectID, tableFileParams, APFEntityType.USER, guidVsNullUniqueIds);
            constructRowData(frontLinkObjectID, tableFileParams, APFEntityType.GROUP, guidVsNullUniqueIds);
            constructRowData(frontLinkObjectID, tableFileParams, APFEntityType.DEVICE, guidVsNullUniqueIds);
            List<String> guids = getGuidsPresentWithoutUniqueIds(guidVsNullUniqueIds);
            if (!guids.isEmpty()) {
                guids.forEach(guid -> LOGGER.log(Level.INFO,
                    APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
                        dataProcessorState.getDiscProcessId(),
                        "New GUID : " + guid + " found, while getting members for Group GUID " + frontLinkObjectID
                            + " . Not present in guidVsUniqueIdMap.")));
                LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
                    dataProcessorState.getDiscProcessId(), "Number of new GUID found : " + guids.size()));
            }
        } else if (!isFullSync()) {
            // An empty or missing member list in an incremental sync means the front link has no
            // members left, so all of its links are queued for deletion.
            processFrontLinkDeletion(frontLinkObjectID, tableFileParams);
        }
    }

    /**
     * A null value marks a GUID not yet resolved; processUniqueIds removes entries as they
     * resolve.
     */
    protected static List<String> getGuidsPresentWithoutUniqueIds(Map<String, String> guidVsNullUniqueIds) {
        return guidVsNullUniqueIds.entrySet().stream()
            .filter(entry -> entry.getValue() == null)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }

    /**
     * Resolves the still-unresolved GUIDs for one entity type and queues link rows for the hits.
     * It returns early when no GUIDs remain or the entity type is not configured.
     */
    protected void constructRowData(Long frontLinkObjectID, TableFileParams tableFileParams, APFEntityType appEntityType,
        Map<String, String> guidVsNullUniqueIds) throws Exception {
        List<String> guids = getGuidsPresentWithoutUniqueIds(guidVsNullUniqueIds);
        if (guids.isEmpty()) {
            return;
        }
        APFAppEntity appEntity = entityTypeVsAPFAppEntity.get(appEntityType);
        if (appEntity == null) {
            LOGGER.log(Level.WARNING,
                APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
                    dataProcessorState.getDiscProcessId(),
                    "The given appEntityType :: " + appEntityType + " is not supported for this appConfig: " + appConfigId));
            return;
        }
        if (discHandlerHook instanceof APFDiscHandlerHook.CachePopulate) {
            guids = getGuidsPresentWithoutUniqueIds(guidVsNullUniqueIds);
            if (guids.isEmpty()) {
                return;
            }
            // uniqueIds must be index-aligned with guids, because processUniqueIds pairs them by
            // position.
            List<String> uniqueIds =  ((APFDiscHandlerHook.CachePopulate)discHandlerHook).getUniqueIds(appConfigId, appEntity.getAppEntityId(), guids.toArray(new String[0]));
            processUniqueIds(frontLinkObjectID, tableFileParams, guidVsNullUniqueIds, appEntity, guids, uniqueIds);
            return;
        }
        String guidVsUniqueIdCacheKey =
            APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(appConfigId, appEntity.getAppEntityId());
        List<String> uniqueIds = APFGuidUniqueIdService.getUniqueIds(appConfigId, appEntity.getAppEntityId(),
            guidVsUniqueIdCacheKey, guids.toArray(new String[0]));
        processUniqueIds(frontLinkObjectID, tableFileParams, guidVsNullUniqueIds, appEntity, guids, uniqueIds);
    }

    /**
     * For each position with a non-null id, removes the GUID from the pending map and queues a
     * buffer row linking frontLinkObjectID to that id, typed by the entity's app entity id. For
     * example, guids [a, b] with ids ["17", null] queue one row for a and leave b for the next
     * entity type.
     */
    private void processUniqueIds(Long frontLinkObjectID, TableFileParams tableFileParams, Map<String, String> guidVsNullUniqueIds, APFAppEntity appEntity, List<String> guids, List<String> uniqueIds) {
        for(int i=0; i< guids.size() ; i++){
            if (uniqueIds.get(i) != null) {
                guidVsNullUniqueIds.remove(guids.get(i));
                addRowForAdditionProcess(apfAppEntity.getBaseTableName(), bufferTableName, frontLinkObjectID,
                        Long.valueOf(uniqueIds.get(i)), appEntity.getAppEntityId(), false, tableFileParams);
            }
        }
    }

    /**
     * DN-based variant. Each DN is resolved through getBackLinkObjectFromDn and queued as a buffer
     * row when both ids are present. Elements must be strings, or the cast throws
     * ClassCastException.
     */
    protected void processLinksForAddition(Long frontLinkObjectID, JSONArray backLinksDN, TableFileParams tableFileParams)
	throws Exception {

	for (int eachDNIndex = 0; eachDNIndex < backLinksDN.length(); eachDNIndex++) {
	    String backLinkDN = (String) backLinksDN.get(eachDNIndex);
	    // The element is replaced with JSONObject.NULL once read, so the caller's array no longer
	    // holds the DNs after this loop.
	    backLinksDN.put(eachDNIndex, JSONObject.NULL);

	    APFBackLinkObjectDTO backLinkObject = getBackLinkObjectFromDn(backLinkDN);

	    if (backLinkObject != null) {
		if (backLinkObject.getBackLinkObjectID() != null) {
		    if (backLinkObject.getBackLinkObjectID() != null && frontLinkObjectID != null)
			addRowForAdditionProcess(apfAppEntity.getBaseTableName(), bufferTableName, frontLinkObjectID,
				backLinkObject.getBackLinkObjectID(), backLinkObject.getBackLinkObjectTypeID(), false,
				tableFileParams);
		} else if (backLinkObject.getBackLinkObjectID() == null) {
		    LOGGER.log(Level.INFO,
			APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
				dataProcessorState.getDiscProcessId(),
				"New group DN : " + backLinkDN + " found. Not present in dnVsUniqueIdMap. Number of new DN found : "
					+ ++newDNCount));
		}
	    }

	}

    }

    /**
     * APFDiscRangedAttributeSyncUtil builds and adds the row with this call's unique identifier.
     * The pending count rises only when it reports success, which keeps the flush threshold in
     * step with the rows actually queued.
     */
    protected void addRowForAdditionProcess(String baseTableName, String bufTableName, Long frontLinkID,
        Long backLinkID, Long backLinkTypeID, boolean isPrimaryGroupSync, TableFileParams tableFileParams) {

        boolean isSuccess = APFDiscRangedAttributeSyncUtil.addRowForAdditionProcess(tableFileParams.additionRows, dbAdapter, baseTableName, bufTableName,
            frontLinkID, backLinkID, backLinkTypeID, isPrimaryGroupSync, null, tableFileParams.uniqueIdentifier);
        if(isSuccess) {
            tableFileParams.additionCount.addAndGet(1);
        }
    }
    /**
     * Queues a deletion row with only the front link set; processMarkedAsDeletedRows then removes
     * every base row with that front link.
     */
    protected void processFrontLinkDeletion(Long frontLinkObjectID, TableFileParams tableFileParams){
    	addRowForDeletionTable(frontLinkObjectID, null, null,tableFileParams);
    }
    

    /**
     * Deletion rows share the addition queue and counter, so flushAdditionChanges inserts them
     * into deletedInfoTableName along with the buffer rows. A failure while building a row is
     * logged at INFO and the row is skipped.
     */
    protected void addRowForDeletionTable(Long frontLinkObjectId, Long backLinkObjectId, Long backLinkObjectTypeId,TableFileParams tableFileParams){
		try {
			Row row = new Row(deletedInfoTableName);
			APFDiscRangedAttributeSyncUtil.formLinkedAttributeDeletionTableRow(deletedInfoTableName, row, frontLinkObjectId, backLinkObjectId, backLinkObjectTypeId, tableFileParams.uniqueIdentifier);
            tableFileParams.additionCount.addAndGet(1);
            tableFileParams.additionRows.addRow(row);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(),"Exception occurred in while adding row for deletion "),e);
		}
    }
    
    /**
     * Incremental syncs first delete all base rows of the front links touched in this call, so
     * each touched front link's links are replaced by what this call buffered. Full syncs skip
     * that delete, since the constructor already cleared the table.
     */
    protected void moveDataToRangedTableFromBufferTable(TableFileParams tableFileParams)
        throws Exception {
	    if(!isFullSync()) {
		    deleteGroupDataFromBaseTable(new ArrayList<>(tableFileParams.modifiedGroupEntities));
	    }
    		// Limits the copy to rows buffered by this call.
    		Criteria criteria = new Criteria(Column.getColumn(bufferTableName, "UD_PROVISIONING_ID"), tableFileParams.uniqueIdentifier, QueryConstants.EQUAL);
        insertIntoRangedAttrBaseTable(rangedAttrDTO.getRangedAttrBaseTableName(), bufferTableName, Arrays.asList(rangedAttrTableColumnList), criteria);
    }

	/**
	 * Runs a single delete with an IN list of all the given front link ids.
	 */
	private void deleteGroupDataFromBaseTable(List<Long> frontLinkIdsToRemove) throws DataAccessException {
		String baseTableName = rangedAttrDTO.getRangedAttrBaseTableName();
		DeleteQuery memberBaseDQ = new DeleteQueryImpl(Table.getTable(baseTableName));
		Criteria criteria = new Criteria(Column.getColumn(baseTableName, "FRONTLINK_OBJECT_ID"), frontLinkIdsToRemove.toArray(), QueryConstants.IN);
		memberBaseDQ.setCriteria(criteria);
		CommonUtil.getPersistence().delete(memberBaseDQ);
    }

	/**
	 * Deletes base rows that join to tempTable on joinColumn and match criteria, in QueryOptimizer
	 * batches keyed on UNIQUE_ID. The parameter check throws only when all three names are null.
	 * Any failure is rethrown as APFException.
	 */
	protected void deleteFromRangedAttrBaseTable(String rangedAttrTableName, String tempTable,String joinColumn,Criteria criteria) throws Exception {

        try {

            if(rangedAttrTableName == null && tempTable == null && joinColumn == null) {

                LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(dataProcessorState.getRefId(),dataProcessorState.getDiscHistoryId(),dataProcessorState.getDiscProcessId(),"tableName , bufferTableName and columnList cannot be empty"));
                throw new APFException("need non nullable parameter top process delete operations");
            }


            DeleteQuery deleteQuery = new DeleteQueryImpl(rangedAttrTableName);
            Join join = new Join(rangedAttrTableName,tempTable,new String[] {joinColumn},new String[] {joinColumn},Join.INNER_JOIN);
            deleteQuery.addJoin(join);
			QueryOptimizer queryOptimizer = new QueryOptimizer(rangedAttrTableName, Arrays.asList(join), Arrays.asList("UNIQUE_ID"), criteria, CommonUtil.getPersistence(),DELETE_BATCH_SIZE,true);
			while (queryOptimizer.hasNext()){
				Criteria batchCriteria = queryOptimizer.next();
				batchCriteria = batchCriteria.and(criteria);
				deleteQuery.setCriteria(batchCriteria);
				CommonUtil.getPersistence().delete(deleteQuery);
			}


		}
		catch (Exception e) {
			throw new APFException("Exception occurred while deleting data from ranged attribute base table ", e);
		}
	}


    /**
     * Copies the listed columns from tempTable into the ranged table with one INSERT ... SELECT; a
     * null criteria copies every row of tempTable.
     */
    protected void insertIntoRangedAttrBaseTable(String rangedAttrTableName,String tempTable,List<String> columns, Criteria criteria) throws Exception {

        try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tempTable));
			if( criteria != null){
				selectQuery.setCriteria(criteria);
			}
			for(String column : columns) {
				selectQuery.addSelectColumn(Column.getColumn(tempTable,column));
			}
			InsertQueryImpl insertQuery = new InsertQueryImpl(rangedAttrTableName,selectQuery);
			CommonUtil.getPersistence().add(insertQuery);
        }
        catch (Exception e) {
			throw new APFException("Exception occurred while inserting data from ranged attribute base table ", e);
		}

    }

    /**
     * Called only when isSyncUSNType is set, with the ranged base table as tableName.
     */
    protected void processUpdatedRows(String updateTable, String tableName,TableFileParams tableFileParams)
	    throws Exception {
	// copies IS_PRIMARY_GROUP_LINK from the update table into the matching link rows of this run
	try {
	    String[] criteriaColumns = { "FRONTLINK_OBJECT_ID", "BACKLINK_OBJECT_ID" };
	    Join join = new Join(tableName, updateTable, criteriaColumns, criteriaColumns, Join.INNER_JOIN);
	    
	    Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_TYPE"),
			    Column.getColumn(updateTable, "BACKLINK_OBJECT_TYPE"),
			    QueryConstants.EQUAL);
	    // Restricting to this call's UD_PROVISIONING_ID keeps rows of other calls in the update
	    // table from being applied.
	    criteria = criteria.and(
			    new Criteria(Column.getColumn(updateTable, "UD_PROVISIONING_ID"), tableFileParams.uniqueIdentifier, QueryConstants.EQUAL));
	    UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
	    updateQuery.addJoin(join);
	    updateQuery.setCriteria(criteria);
	    updateQuery.setUpdateColumn("IS_PRIMARY_GROUP_LINK",
		    new Column(updateTable, "IS_PRIMARY_GROUP_LINK"));
	    CommonUtil.getPersistence().update(updateQuery);
	} catch (Exception e) {
	    throw new APFException("Exception occurred while process update rows in ranged attribute  processor", e);
	}
    }

    protected void processMarkedAsDeletedRows(String deletionTempTable, String tableName,
	    String frontLinkColumnName, String backLinkColumnName,TableFileParams tableFileParams) throws Exception {
	processMarkedAsDeletedRows(deletionTempTable, tableName, frontLinkColumnName, backLinkColumnName, false,tableFileParams);
    }

    /**
     * Applies this call's deletion rows to tableName in three deletes, each limited to deletion
     * rows carrying this call's UD_PROVISIONING_ID. They remove links matching both front and back
     * link, all links of front-link-only rows, and all links of back-link-only rows. Full syncs
     * skip this method.
     */
    protected void processMarkedAsDeletedRows(String deletionTempTable, String tableName,
	    String frontLinkColumnName, String backLinkColumnName, boolean isPrimaryGroupLinkExists,TableFileParams tableFileParams)
	    throws Exception {

	if(isFullSync())
		return;

	try {
	    String[] joinColumn = { frontLinkColumnName };
	    Join join = new Join(tableName, deletionTempTable, joinColumn, joinColumn, Join.INNER_JOIN);
	    Criteria criteria = new Criteria(Column.getColumn(deletionTempTable, "UD_PROVISIONING_ID"), tableFileParams.uniqueIdentifier, QueryConstants.EQUAL);

	    // First delete: removes exact links, matched by the front link join plus equal back link
	    // ids.
	    criteria = criteria.and(new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_ID"),
		    Column.getColumn(deletionTempTable, "BACKLINK_OBJECT_ID"), QueryConstants.EQUAL));

	    DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
	    deleteQuery.addJoin(join);
	    deleteQuery.setCriteria(criteria);
	    CommonUtil.getPersistence().delete(deleteQuery);

	    // Second delete: takes front link ids from deletion rows whose back link is null, as
	    // queued by processFrontLinkDeletion.
	    SelectQuery frontLinkSelectQuery = new SelectQueryImpl(Table.getTable(deletionTempTable));
	    frontLinkSelectQuery.addSelectColumn(Column.getColumn(deletionTempTable, frontLinkColumnName));
	    Criteria frontLinkSelectCriteria = new Criteria(Column.getColumn(deletionTempTable, backLinkColumnName),
		    null, QueryConstants.EQUAL);
	    frontLinkSelectCriteria = frontLinkSelectCriteria.and(new Criteria(
		    Column.getColumn(deletionTempTable, "UD_PROVISIONING_ID"), tableFileParams.uniqueIdentifier, QueryConstants.EQUAL));
	    frontLinkSelectQuery.setCriteria(frontLinkSelectCriteria);

	    DerivedColumn frontLinkDerivedColumn = new DerivedColumn(deletionTempTable, frontLinkSelectQuery);

	    deleteQuery = new DeleteQueryImpl(tableName);
	    Criteria frontLinkCriteria = new Criteria(Column.getColumn(tableName, frontLinkColumnName),
		    frontLinkDerivedColumn, QueryConstants.IN);
	    // With the flag set, links whose IS_PRIMARY_GROUP_LINK is not 0 are kept.
	    if (isPrimaryGroupLinkExists) {
		frontLinkCriteria = frontLinkCriteria.and(
			new Criteria(Column.getColumn(tableName, "IS_PRIMARY_GROUP_LINK"), 0, QueryConstants.EQUAL));
	    }
	    deleteQuery.setCriteria(frontLinkCriteria);
	    CommonUtil.getPersistence().delete(deleteQuery);

	    // Third delete: takes back link ids from deletion rows whose front link is null, as queued
	    // for a deleted parent in upsertRow.
	    SelectQuery backLinkSelectQuery = new SelectQueryImpl(Table.getTable(deletionTempTable));
	    backLinkSelectQuery.addSelectColumn(Column.getColumn(deletionTempTable, backLinkColumnName));
	    Criteria backLinkSelectCriteria = new Criteria(Column.getColumn(deletionTempTable, frontLinkColumnName),
		    null, QueryConstants.EQUAL);
	    backLinkSelectCriteria = backLinkSelectCriteria.and(new Criteria(
		    Column.getColumn(deletionTempTable, "UD_PROVISIONING_ID"), tableFileParams.uniqueIdentifier, QueryConstants.EQUAL));
	    backLinkSelectQuery.setCriteria(backLinkSelectCriteria);

	    DerivedColumn backLinkDerivedColumn = new DerivedColumn(deletionTempTable, backLinkSelectQuery);
	    Criteria backLinkCriteria = new Criteria(Column.getColumn(tableName, backLinkColumnName),
		    backLinkDerivedColumn, QueryConstants.IN);

	    deleteQuery = new DeleteQueryImpl(tableName);
	    deleteQuery.setCriteria(backLinkCriteria);
	    CommonUtil.getPersistence().delete(deleteQuery);
}
	catch (Exception e) {
	    throw new APFException(
		    "Exception occurred while deleting rows or data in mainTable which are marked for deletion in deletionTable ",
		    e);
	}
    }

    /**
     * Resolves a DN to a back link id and type using the lookup order chosen below. It returns
     * null, after an INFO log, when no entity yields an id.
     */
    protected APFBackLinkObjectDTO getBackLinkObjectFromDn(String backLinkDn) throws Exception {

	APFBackLinkObjectDTO backLinkObject = new APFBackLinkObjectDTO();

	// The ranged attribute name picks the lookup. "member" tries user, group, then device, and
	// any other name, "primary_group" included, looks only at users.
	switch (rangedAttrDTO.getRangedAttrName()) {

	case "member": {

	    Object memberBackLinkId = getUniqueId(backLinkDn, null, entityTypeVsAPFAppEntity.get(
                APFEntityType.USER));

	    if (memberBackLinkId != null) {
		backLinkObject.setBackLinkObjectID(Long.valueOf(memberBackLinkId.toString()));
		backLinkObject.setBackLinkObjectTypeID(entityTypeVsAPFAppEntity.get(APFEntityType.USER).getAppEntityId());
        }

	if (backLinkObject.getBackLinkObjectID() == null) {
                memberBackLinkId = getUniqueId(backLinkDn, null, entityTypeVsAPFAppEntity.get(APFEntityType.GROUP));
		if (memberBackLinkId != null) {
		backLinkObject.setBackLinkObjectID(Long.valueOf(memberBackLinkId.toString()));
		backLinkObject.setBackLinkObjectTypeID(
			entityTypeVsAPFAppEntity.get(APFEntityType.GROUP).getAppEntityId());
    }
	}

	if (backLinkObject.getBackLinkObjectID() == null) {
            memberBackLinkId = getUniqueId(backLinkDn, null, entityTypeVsAPFAppEntity.get(APFEntityType.DEVICE));
		if (memberBackLinkId != null) {
		backLinkObject.setBackLinkObjectID(Long.valueOf(memberBackLinkId.toString()));
		backLinkObject.setBackLinkObjectTypeID(
			entityTypeVsAPFAppEntity.get(APFEntityType.DEVICE).getAppEntityId());
    }
	}
	break;
	}

	case "primary_group": {

            Object userBackLinkId = getUniqueId(backLinkDn, null, entityTypeVsAPFAppEntity.get(APFEntityType.USER));

	    // The id is taken from the user entity, and the type recorded is the user entity id.
	    if (userBackLinkId != null) {
		backLinkObject.setBackLinkObjectID(Long.valueOf(userBackLinkId.toString()));
		backLinkObject.setBackLinkObjectTypeID(entityTypeVsAPFAppEntity.get(APFEntityType.USER).getAppEntityId());
	    }

	if (backLinkObject.getBackLinkObjectID() == null) {
	    backLinkObject.setBackLinkObjectTypeID(null);
	}

	break;
	}

	default: {

		Object backLinkId = getUniqueId(backLinkDn, null, entityTypeVsAPFAppEntity.get(APFEntityType.USER));

	    if (backLinkId != null) {
		backLinkObject.setBackLinkObjectID(Long.valueOf(backLinkId.toString()));
		backLinkObject.setBackLinkObjectTypeID(entityTypeVsAPFAppEntity.get(APFEntityType.USER).getAppEntityId());
	    }

	break;
	}
	}

	if (backLinkObject.getBackLinkObjectID() == null) {
	    LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
		    dataProcessorState.getDiscProcessId(), "UniqueID for the dn " + backLinkDn + " not available. Unhandled edge case"));
	    backLinkObject = null;
	}

	return backLinkObject;
    }

    /**
     * Resolves like getBackLinkObjectFromDn but keyed by GUID: "primary_group" checks users only,
     * and any other name checks user, group, then device. The GUID is stored on the result, and
     * null is returned when no id is found.
     */
    public APFBackLinkObjectDTO getBackLinkObjectInfoFromGUID(String backLinkObjectGUID) throws Exception {

	APFBackLinkObjectDTO backLinkObject = new APFBackLinkObjectDTO();

	if (rangedAttrDTO.getRangedAttrName().equals("primary_group")) {
            Object backLinkObjectUniqueId = getUniqueId(backLinkObjectGUID, null, entityTypeVsAPFAppEntity.get(APFEntityType.USER));

	    if (backLinkObjectUniqueId != null) {
		backLinkObject.setBackLinkObjectID(Long.valueOf(backLinkObjectUniqueId.toString()));
		backLinkObject.setBackLinkObjectTypeID(entityTypeVsAPFAppEntity.get(APFEntityType.USER).getAppEntityId());
}
	if (backLinkObject.getBackLinkObjectID() == null) {
	    backLinkObject.setBackLinkObjectTypeID(null);
	}
	if (backLinkObject.getBackLinkObjectID() == null) {
	    backLinkObject.setBackLinkObjectTypeID(null);
	}
	} else {
            Object userBackLinkObjectUniqueId = getUniqueId(backLinkObjectGUID, null, entityTypeVsAPFAppEntity.get(APFEntityType.USER));

	    if (userBackLinkObjectUniqueId != null) {
		backLinkObject.setBackLinkObjectID(Long.valueOf(userBackLinkObjectUniqueId.toString()));
		backLinkObject.setBackLinkObjectTypeID(entityTypeVsAPFAppEntity.get(APFEntityType.USER).getAppEntityId());
	    }

	// not a user: fall back to group, then device
	if (backLinkObject.getBackLinkObjectID() == null) {
                Object groupBackLinkObjectUniqueId = getUniqueId(backLinkObjectGUID, null, entityTypeVsAPFAppEntity.get(APFEntityType.GROUP));
	    if (groupBackLinkObjectUniqueId != null) {
		backLinkObject.setBackLinkObjectID(Long.valueOf(groupBackLinkObjectUniqueId.toString()));
		backLinkObject.setBackLinkObjectTypeID(entityTypeVsAPFAppEntity.get(APFEntityType.GROUP).getAppEntityId());
	    }
	}
	if (backLinkObject.getBackLinkObjectID() == null) {
                Object groupBackLinkObjectUniqueId = getUniqueId(backLinkObjectGUID, null, entityTypeVsAPFAppEntity.get(APFEntityType.DEVICE));
	    if (groupBackLinkObjectUniqueId != null) {
		backLinkObject.setBackLinkObjectID(Long.valueOf(groupBackLinkObjectUniqueId.toString()));
		backLinkObject.setBackLinkObjectTypeID(entityTypeVsAPFAppEntity.get(APFEntityType.DEVICE).getAppEntityId());
	    }
	}

	}

	backLinkObject.setBackLinkObjectGUID(backLinkObjectGUID);

	if (backLinkObject.getBackLinkObjectID() == null) {
	    LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
		    dataProcessorState.getDiscProcessId(), "Unique for the guid " + backLinkObjectGUID
			    + " not available. Unhandled edge case"));
	    backLinkObject = null;
	}

	return backLinkObject;
    }

    /**
     * Marks the queued deleted objects as IS_DELETED in the parent base table and resets the list
     * after success. On failure it logs the ids and rethrows, leaving the list unchanged.
     */
    private void processDeletedObjectsList(TableFileParams tableFileParams) throws Exception {
        try {
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(),
                    "Updating isDeleted attribute to true for current app group"));
            String objectBaseTableName = rangedAttrDTO.getRangedAttrParentBaseTableName();
            UpdateQuery updateQuery = new UpdateQueryImpl(objectBaseTableName);
            APFEntityType rangedAttrParentEntityType = APFDiscRangedAttributeSyncUtil.RangedAttrParentEntityType
                    .getParentEntityType(dataProcessorState.getApfAppEntity().getEntityType());
            // The match column comes from the parent entity's UNIQUE_IDENTIFIER_COLUMN attribute,
            // and the values are the OBJECT_ID strings taken from metadata lines.
            Criteria criteria = new Criteria(Column.getColumn(objectBaseTableName, getFirstAttributeByAttributeType(
                    entityTypeVsAPFAppEntity.get(rangedAttrParentEntityType).getAppEntityId(),
                    AttributeType.UNIQUE_IDENTIFIER_COLUMN).getAttributeColumnName()), tableFileParams.deletedObjectList.toArray(),
                    QueryConstants.IN);
            // Only rows not yet marked deleted are updated; rows already marked are left
            // untouched.
            criteria = criteria.and(Column.getColumn(objectBaseTableName, "IS_DELETED"), false, QueryConstants.EQUAL);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_DELETED", true);
            CommonUtil.getPersistence().update(updateQuery);
            tableFileParams.reinitDeleteObjectList();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(),
                    "Exception occurred while updating is deleted to true in the table "
                            + rangedAttrDTO.getRangedAttrParentBaseTableName() + " for the following objects : "
                            + tableFileParams.deletedObjectList));
            throw new APFException("Exception occurred while updating is deleted to true ", e);
        }
    }

    /**
     * Returns whether any row of tableName has this app config's APP_CONFIG_ID, by fetching the
     * matching rows into a DataObject.
     */
    private boolean checkIfTableHasData(String tableName) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), dataProcessorState.getAppConfigId(), QueryConstants.EQUAL));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        return !dataObject.isEmpty();
    }

    /**
     * Maps a GUID to a unique id for the given entity. A CachePopulate hook answers when present;
     * otherwise APFGuidUniqueIdService is asked using the entity's cache key. Callers treat a null
     * result as not found.
     */
    protected String getUniqueId(String frontLinkObjectGUID, JSONObject changesObject, APFAppEntity appEntity) throws Exception {
        if (discHandlerHook instanceof APFDiscHandlerHook.CachePopulate) {
            return ((APFDiscHandlerHook.CachePopulate)discHandlerHook).getUniqueId(appConfigId, appEntity.getAppEntityId(), frontLinkObjectGUID);
        }
        String guidVsUniqueIdCacheKey = APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(appConfigId, appEntity.getAppEntityId());
        return (String) APFGuidUniqueIdService.getUniqueId(appConfigId, appEntity.getAppEntityId(), guidVsUniqueIdCacheKey, frontLinkObjectGUID);
    }

    /**
     * Per-call working state passed through every step of one processReceivedData call: the queued
     * rows and their count, deleted object ids, the call's unique identifier, and the front link
     * ids touched.
     */
    static class TableFileParams {
        AtomicInteger additionCount;
        DataObject additionRows;
        List<String> deletedObjectList;
        long uniqueIdentifier;
        Set<Long> modifiedGroupEntities;


        public TableFileParams(long uniqueIdentifier) {
            additionRows = new WritableDataObject();
            additionCount = new AtomicInteger(0);
            deletedObjectList = new ArrayList<>();
            this.uniqueIdentifier = uniqueIdentifier;
            modifiedGroupEntities = new HashSet<>();
        }

        /**
         * The reinit methods assign new instances rather than clearing the old ones, so references
         * taken earlier keep their contents.
         */
        void reinitModifiedEntityList() {
            modifiedGroupEntities = new HashSet<>();
        }

        void reinitDataObject() {
            additionRows = new WritableDataObject();
        }

        void reinitAdditionCount() {
            additionCount = new AtomicInteger(0);
        }

        public void reinitDeleteObjectList() {
            deletedObjectList = new ArrayList<>();
        }
    }
}
