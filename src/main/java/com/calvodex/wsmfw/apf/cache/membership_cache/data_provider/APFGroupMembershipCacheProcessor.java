/*
 * Keeps a per-app membership old-state table and a per-object membership cache in step with the
 * parent/child memberships currently read from the database. dumpDataToBufferTable must run first:
 * it picks the active buffer table, stores its name in a field, and fills that table in batches
 * from the subclass's getDataSQ. process then, for one parent, compares APFMembershipOldState with
 * the buffer, flags unchanged rows in the buffer as deleted, applies removals and additions to the
 * old state in a transaction, and evicts the cache keys of every child involved. getOrComputeCache
 * answers lookups from the cache and loads misses from the membership and object tables the
 * subclass names, and removeBufferTable drops the on-prem buffer table when the run ends.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache.data_provider;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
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
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsm.cache.CacheManager;
import com.calvodex.wsmfw.apf.cache.APFCache;
import com.calvodex.wsmfw.apf.cache.APFCacheComponent;
import com.calvodex.wsmfw.apf.cache.APFDiskCacheScope;
import com.calvodex.wsmfw.apf.cache.membership_cache.dto.APFMemberCache;
import com.calvodex.wsmfw.apf.cache.membership_cache.dto.APFMembershipCacheData;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.cache.membership_cache.util.APFMembershipUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;
import com.calvodex.wsmfw.apf.temptable.APFTempTableService;
import com.calvodex.wsmfw.apf.transaction.APFDBTransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class APFGroupMembershipCacheProcessor extends APFMembershipDataProcessor {
    /**
     * Set only by dumpDataToBufferTable and read by every buffer query through
     * getMembershipBufferTableName, so it stays null until that method has run; removeBufferTable
     * drops the table it names.
     */
    public String membershipBufferTableName;

    /**
     * Resolved once in the constructor for this app config; convertToSimpleMemberType compares raw
     * membership entity ids against these three values.
     */
    protected final Long userAppEntityId;
    protected final Long groupAppEntityId;

    protected final Long deviceAppEntityId;

    /**
     * Field initializers run before the constructor body, so the module is fixed per instance;
     * every CacheManager read, write and eviction here uses it, which keeps lookups and evictions
     * in the same store.
     */
    private final String cacheModule = getCacheModule();

    /**
     * The ids are resolved after super so getAppConfigId already returns the configured id;
     * validateEntityIds then throws APFException if any of the three is null, so a constructed
     * instance never holds a null entity id.
     */
    public APFGroupMembershipCacheProcessor(Long udProvisioningId, Long appConfigId) throws Exception {
        super(udProvisioningId, appConfigId);
        this.userAppEntityId = APFApplicationCommonUtil.getAppEntityId(getAppConfigId(), ApplicationConstants.APFEntityType.USER);
        this.groupAppEntityId = APFApplicationCommonUtil.getAppEntityId(getAppConfigId(), ApplicationConstants.APFEntityType.GROUP);
        this.deviceAppEntityId = APFApplicationCommonUtil.getAppEntityId(getAppConfigId(), ApplicationConstants.APFEntityType.DEVICE);
        validateEntityIds();
    }

    private String getCacheModule() {
        // ON_PREM products use the rocks-db module, every other product type uses the hyper-mem
        // module.
        return APFProductImplHandler.getProductType() == APFProductType.ON_PREM ? "object_filter_rocks_db" : "object_filter_hyper_mem";
    }

    private void validateEntityIds() throws APFException {
        throwIfNull(userAppEntityId, "Invalid user entityId");
        throwIfNull(groupAppEntityId, "Invalid group entityId");
        throwIfNull(deviceAppEntityId, "Invalid device entityId");
    }

    protected abstract String getMembershipTypeColumnName();

    /**
     * Fails with the given message on a null id and does nothing otherwise.
     */
    protected void throwIfNull(Long entityId, String errorString) throws APFException {
        if (entityId == null) {
            throw new APFException(errorString);
        }
    }

    protected abstract SelectQuery getDataSQ(List<Object> parentIds) throws APFException;

    @Override
    public void dumpDataToBufferTable(List<Object> parentIds) throws Exception {
        // The base buffer table name depends on the product type; getActiveTempTableInstance turns
        // it into the concrete table name that is kept for the rest of the run.
        String membershipBufferTable = APFProductImplHandler.getProductType() == APFProductType.ON_PREM ? "APFMembershipBuffer" : "APFMembershipTemp";
        this.membershipBufferTableName = APFTempTableService.getActiveTempTableInstance(membershipBufferTable);
        // Must finish before process is called for any parent, because process reads only what
        // this insert put into the buffer table.
        dumpParentToBufferTable(parentIds);
    }

    @Override
    public void process(Object groupId) throws Exception {
        // groupId must be a Long or the cast throws ClassCastException. The flagging step must run
        // before the new-children read, because that read keeps only buffer rows with IS_DELETED
        // false; the removed-children read joins on parent, child and type and ignores IS_DELETED.
        // Example: old state for parent 7 holds users {1,2} and the buffer holds {2,3}; removed is
        // {1}, row 2 is flagged deleted, new is {3}.
        Long parentId = (Long) groupId;
        //Members removed from the current parent
        Map<APFGroupMemberType, Set<Long>> childrenRemovedFromCurrentParent = getChildrenRemovedFromCurrentParent(parentId);

        //For the children present in both 'APFMembershipOldState' and the buffer table, mark them as deleted in the buffer table
        removeOverlappingRecordsInBuffer(parentId);

        //new members added to the current parent
        Map<APFGroupMemberType, Set<Long>> newChildrenAddedToTheParent = getNewChildrenAddedToTheParent(parentId);

        // The three reads above run outside the transaction; only the old-state writes and the
        // cache eviction run inside it, with REQUIRES propagation.
        APFDBTransactionManager.executeTransaction(APFDBTransactionManager.Propagation.REQUIRES, () -> updateOldStateAndCache(parentId, childrenRemovedFromCurrentParent, newChildrenAddedToTheParent));
    }

    /**
     * Continuing the example from process, old state ends as users {2,3} and the cache entries for
     * users 1 and 3 are evicted, because both their parent lists changed.
     */
    private void updateOldStateAndCache(Long parentId, Map<APFGroupMemberType, Set<Long>> childrenRemovedFromCurrentParent, Map<APFGroupMemberType, Set<Long>> newChildrenAddedToTheParent) throws DataAccessException {
        //remove old records (childrenRemovedFromCurrentParent) and add new records (newChildrenAddedToTheParent)
        updateOldState(parentId, childrenRemovedFromCurrentParent, newChildrenAddedToTheParent);

        // Despite the name, this is the per-type union of removed and added children, each of
        // whose cached parent lists is now stale.
        Map<APFGroupMemberType, Set<Long>> objectIdsToRemove = mergeMaps(childrenRemovedFromCurrentParent, newChildrenAddedToTheParent);

        //remove stale cache entries
        removeFromCache(objectIdsToRemove);
    }

    /**
     * Neither input is modified; the result holds an entry for every APFGroupMemberType, empty
     * when neither map has that type, and an id in both inputs appears once. Example: {USER:[1]}
     * and {USER:[3], GROUP:[9]} give USER:[1,3], GROUP:[9], DEVICE:[].
     */
    private Map<APFGroupMemberType, Set<Long>> mergeMaps(Map<APFGroupMemberType, Set<Long>> map1, Map<APFGroupMemberType, Set<Long>> map2) {
        Map<APFGroupMemberType, Set<Long>> newMap = new HashMap<>();
        for (APFGroupMemberType memberType: APFGroupMemberType.values()) {
            newMap.putIfAbsent(memberType, new HashSet<>());

            Set<Long> map1Set = map1.getOrDefault(memberType, new HashSet<>());
            newMap.get(memberType).addAll(map1Set);

            Set<Long> map2Set = map2.getOrDefault(memberType, new HashSet<>());
            newMap.get(memberType).addAll(map2Set);
        }

        return newMap;
    }

    /**
     * Types with empty sets are skipped, which is needed because mergeMaps fills in every type;
     * each remaining type is evicted with one removeAll call.
     */
    private void removeFromCache(Map<APFGroupMemberType, Set<Long>> listOfUserIdsToRemoveMap) {
        for (Map.Entry<APFGroupMemberType, Set<Long>> entrySet: listOfUserIdsToRemoveMap.entrySet()) {
            APFGroupMemberType memberType = entrySet.getKey();
            Set<Long> objectList = entrySet.getValue();
            if (objectList.isEmpty()) {
                continue;
            }
            String[] keyNameArrayForObjectList = getKeyNameArrayForObjectList(objectList, memberType);
            CacheManager.removeAll(cacheModule, Arrays.asList(keyNameArrayForObjectList), APFDiskCacheScope.APP_ACCOUNT);
        }
    }

    /**
     * Keys follow the collection's iteration order; getDataFromCache and
     * getObjectInfoToSaveInCache build keys with the same APFMembershipUtil call, so evictions hit
     * the keys that lookups and loads use.
     */
    private String[] getKeyNameArrayForObjectList(Collection<Long> objectList, APFGroupMemberType memberType) {
        String[] keyNameArray = new String[objectList.size()];
        int i = 0;
        for (Long objectId: objectList) {
            keyNameArray[i] = APFMembershipUtil.getObjectInfoCacheName(getAppConfigId(), objectId, memberType);
            i++;
        }

        return keyNameArray;
    }

    /**
     * All deletions run before all insertions. The maps from process only hold types that had at
     * least one child, so neither helper receives an empty set from there.
     */
    private void updateOldState(Long parentId, Map<APFGroupMemberType, Set<Long>> childrenRemovedFromCurrentParent, Map<APFGroupMemberType, Set<Long>> newChildrenAddedToTheParent) throws DataAccessException {
        for (Map.Entry<APFGroupMemberType, Set<Long>> entrySet: childrenRemovedFromCurrentParent.entrySet()) {
            APFGroupMemberType memberType = entrySet.getKey();
            Set<Long> childrenSetRemovedFromParent = entrySet.getValue();
            deleteRemovedChildrenFromOldState(childrenSetRemovedFromParent, parentId, memberType);
        }

        for (Map.Entry<APFGroupMemberType, Set<Long>> entrySet: newChildrenAddedToTheParent.entrySet()) {
            APFGroupMemberType memberType = entrySet.getKey();
            Set<Long> newChildrenSetAddedToTheParent = entrySet.getValue();
            addNewChildrenToOldState(newChildrenSetAddedToTheParent, parentId, memberType);
        }
    }

    private void dumpParentToBufferTable(List<Object> parentIds) throws Exception {
        // Parents are sent five at a time, one INSERT ... SELECT per batch. Example: 12 ids give
        // batches [0,5), [5,10) and [10,12); an empty list runs no query.
        int batchSize = 5;
        for (int i = 0; i < parentIds.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, parentIds.size());
            List<Object> batchParentIds = parentIds.subList(i, endIndex);

            dumpParentToBufferTableForBatch(batchParentIds);
        }
    }

    private void dumpParentToBufferTableForBatch(List<Object> batchParentIds) throws APFException, MetaDataException, DataAccessException {
        SelectQuery dataSQ = getDataSQ(batchParentIds);

        String membershipBufferTableName = getMembershipBufferTableName();
        // The select columns of getDataSQ must line up, in count and order, with these six buffer
        // columns, because the rows are copied by position.
        InsertQueryImpl insertQuery = new InsertQueryImpl(membershipBufferTableName, new String[]{ "PARENT_ID", "CHILD_ID", "MEMBERSHIP_TYPE", "IS_DELETED", "APP_CONFIG_ID", "UD_PROVISIONING_ID" }, dataSQ);
        CommonUtil.getPersistence().add(insertQuery);
    }

    /**
     * All new rows go into one DataObject and are written with a single update call for this
     * parent and member type.
     */
    private void addNewChildrenToOldState(Set<Long> newChildrenAddedToTheParent, Long parentId, APFGroupMemberType memberType) throws DataAccessException {
        DataObject newDO = CommonUtil.getPersistence().constructDataObject();
        for (Long newChildId: newChildrenAddedToTheParent) {
            Row oldStateRow = getOldStateRow(newChildId, parentId, memberType);
            newDO.addRow(oldStateRow);
        }

        CommonUtil.getPersistence().update(newDO);
    }

    private Row getOldStateRow(Long newChildId, Long parentId, APFGroupMemberType memberType) {
        Row oldStateRow = new Row("APFMembershipOldState");
        oldStateRow.set("APP_CONFIG_ID", getAppConfigId());
        oldStateRow.set("PARENT_ID", parentId);
        oldStateRow.set("CHILD_ID", newChildId);
        // The stored type is the code for this app config, which getGroupMemberType turns back
        // into a member type when old-state rows are read.
        oldStateRow.set("MEMBERSHIP_TYPE", memberType.getMembershipTypeCode(getAppConfigId()));

        return oldStateRow;
    }

    private void deleteRemovedChildrenFromOldState(Set<Long> childrenRemovedFromCurrentParent, Long parentId, APFGroupMemberType memberType) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("APFMembershipOldState"));
        // Limits the delete to this app config, parent and member type, and to children in the
        // given set, so other parents' rows and other types are untouched.
        Criteria criteria = new Criteria(Column.getColumn("APFMembershipOldState", "APP_CONFIG_ID"), getAppConfigId(), 0)
                .and(Column.getColumn("APFMembershipOldState", "PARENT_ID"), parentId, 0)
                .and(Column.getColumn("APFMembershipOldState", "MEMBERSHIP_TYPE"), memberType.getMembershipTypeCode(getAppConfigId()), 0)
                .and(Column.getColumn("APFMembershipOldState", "CHILD_ID"), childrenRemovedFromCurrentParent.toArray(), QueryConstants.IN);

        deleteQuery.setCriteria(criteria);
        CommonUtil.getPersistence().delete(deleteQuery);
    }

    private long populateMembershipCacheForBatch(DataSet dataSet, String membershipBufferTableName) throws DataAccessException, SQLException, APFException {
        DataObject newDO = CommonUtil.getPersistence().constructDataObject();
        long updatedCount = 0;

        while(dataSet.next()) {
            Long parentData = (Long) dataSet.getValue("PARENT_COLUMN_NAME");
            Long childData = (Long) dataSet.getValue("CHILD_COLUMN_NAME");
            Long memberTypeAppEntityId = (Long) dataSet.getValue("MEMBERSHIP_TYPE");

            APFGroupMemberType memberType = convertToSimpleMemberType(memberTypeAppEntityId);

            Row membershipBufferRow = getMembershipBufferRow(membershipBufferTableName, parentData, childData, memberType);

            newDO.addRow(membershipBufferRow);
            updatedCount++;
        }

        CommonUtil.getPersistence().update(newDO);

        return updatedCount;
    }

    /**
     * Maps a raw membership entity id to USER, GROUP or DEVICE by comparing it with the ids
     * resolved in the constructor; any other value throws APFException, and a null argument throws
     * NullPointerException on equals.
     */
    protected APFGroupMemberType convertToSimpleMemberType(Long memberTypeAppEntityId) throws APFException {
        if (memberTypeAppEntityId.equals(userAppEntityId)) {
            return APFGroupMemberType.USER;
        } else if (memberTypeAppEntityId.equals(groupAppEntityId)) {
            return APFGroupMemberType.GROUP;
        } else if (memberTypeAppEntityId.equals(deviceAppEntityId)) {
            return APFGroupMemberType.DEVICE;
        }

        throw new APFException("Invalid Membership AppEntityId");
    }

    private Row getMembershipBufferRow(String membershipBufferTableName, Long parentData, Long childData, APFGroupMemberType memberType) {
        Row membershipBufferRow = new Row(membershipBufferTableName);
        membershipBufferRow.set("PARENT_ID", parentData);
        membershipBufferRow.set("CHILD_ID", childData);
        membershipBufferRow.set("APP_CONFIG_ID", getAppConfigId());
        membershipBufferRow.set("IS_DELETED", false);
        membershipBufferRow.set("UD_PROVISIONING_ID", getUdProvisioningId());
        membershipBufferRow.set("MEMBERSHIP_TYPE", memberType.getMembershipTypeCode(getAppConfigId()));
        return membershipBufferRow;
    }

    //returns the members which are removed from the given parent
    private Map<APFGroupMemberType, Set<Long> > getChildrenRemovedFromCurrentParent(Long parentId) throws DataAccessException, APFException {
        // Only types that have at least one removed child get an entry, because sets are created
        // per row with putIfAbsent.
        Map<APFGroupMemberType, Set<Long>> childrenRemovedForCurrentParent = new HashMap<>();

        SelectQuery removedChildrenSQ = getRemovedChildrenSQ(parentId);
        DataObject removedChildrenDO = CommonUtil.getPersistence().get(removedChildrenSQ);

        if (removedChildrenDO.isEmpty()) {
            return childrenRemovedForCurrentParent;
        }

        Iterator<Row> oldStateRows = removedChildrenDO.getRows("APFMembershipOldState");
        while (oldStateRows.hasNext()) {
            Row oldStateRow = oldStateRows.next();
            Long childId = oldStateRow.getLong("CHILD_ID");
            Integer membershipTypeCode = (Integer) oldStateRow.getInt("MEMBERSHIP_TYPE");
            // Turns the stored membership code back into a member type so the children can be
            // grouped per type.
            APFGroupMemberType memberType = APFGroupMemberType.getGroupMemberType(membershipTypeCode);

            childrenRemovedForCurrentParent.putIfAbsent(memberType, new HashSet<>());
            childrenRemovedForCurrentParent.get(memberType).add(childId);
        }

        return childrenRemovedForCurrentParent;
    }

    /**
     * Left-joins old-state rows to buffer rows on parent, child and type. The provisioning-id
     * condition is part of the join, so buffer rows from other provisioning runs never count as a
     * match. Old-state rows of this parent whose buffer columns come back null are children no
     * longer present in the source data.
     */
    private SelectQuery getRemovedChildrenSQ(Long parentId) {
        SelectQuery removedChildrenSQ = new SelectQueryImpl(Table.getTable("APFMembershipOldState"));
        removedChildrenSQ.addSelectColumn(Column.getColumn(null, "*"));

        String membershipBufferTableName = getMembershipBufferTableName();
        Criteria joinCriteria = new Criteria(Column.getColumn("APFMembershipOldState", "PARENT_ID"), Column.getColumn(membershipBufferTableName, "PARENT_ID"), 0)
                .and(Column.getColumn("APFMembershipOldState", "CHILD_ID"), Column.getColumn(membershipBufferTableName, "CHILD_ID"), 0)
                .and(Column.getColumn("APFMembershipOldState", "MEMBERSHIP_TYPE"), Column.getColumn(membershipBufferTableName, "MEMBERSHIP_TYPE"), 0)
                .and(Column.getColumn(membershipBufferTableName, "UD_PROVISIONING_ID"), getUdProvisioningId(), 0);
        // A left join keeps old-state rows with no buffer partner, and those are the rows the null
        // checks below select.
        Join bufferJoin = new Join("APFMembershipOldState", membershipBufferTableName, joinCriteria, Join.LEFT_JOIN);
        removedChildrenSQ.addJoin(bufferJoin);

        Criteria criteria = new Criteria(Column.getColumn("APFMembershipOldState", "PARENT_ID"), parentId, 0)
                .and(Column.getColumn(membershipBufferTableName, "PARENT_ID"), null, 0)
                .and(Column.getColumn(membershipBufferTableName, "PARENT_ID"), null, 0)
                .and(Column.getColumn(membershipBufferTableName, "MEMBERSHIP_TYPE"), null, 0);
        removedChildrenSQ.setCriteria(criteria);

        return removedChildrenSQ;
    }

    /**
     * Marks as deleted the buffer rows of this run that already exist in old state for this parent
     * and app config. These are unchanged memberships, so after this step the undeleted buffer
     * rows for the parent are exactly the additions.
     */
    private void removeOverlappingRecordsInBuffer(Long parentId) throws DataAccessException {
        String membershipBufferTableName = getMembershipBufferTableName();
        UpdateQuery overlappingRecordFinderUQ = new UpdateQueryImpl(membershipBufferTableName);
        overlappingRecordFinderUQ.setUpdateColumn("IS_DELETED", true);

        // The inner join matches on parent, child and membership type, so only exact duplicates of
        // old-state rows are flagged.
        Join oldStateJoin = new Join(membershipBufferTableName, "APFMembershipOldState", new String[]{"PARENT_ID", "CHILD_ID", "MEMBERSHIP_TYPE"}, new String[]{"PARENT_ID", "CHILD_ID", "MEMBERSHIP_TYPE"}, Join.INNER_JOIN);
        overlappingRecordFinderUQ.addJoin(oldStateJoin);

        Criteria criteria = new Criteria(Column.getColumn("APFMembershipOldState", "APP_CONFIG_ID"), getAppConfigId(), 0)
                .and(Column.getColumn("APFMembershipOldState", "PARENT_ID"), parentId, 0)
                .and(Column.getColumn(membershipBufferTableName, "UD_PROVISIONING_ID"), getUdProvisioningId(), 0);
        overlappingRecordFinderUQ.setCriteria(criteria);

        CommonUtil.getPersistence().update(overlappingRecordFinderUQ);
    }

    //returns the members newly added to the given parent
    private Map<APFGroupMemberType, Set<Long>> getNewChildrenAddedToTheParent(Long parentId) throws DataAccessException, APFException {
        // Despite the variable name, this collects the children newly added to the parent, grouped
        // by member type, from the buffer rows left undeleted.
        Map<APFGroupMemberType, Set<Long>> childrenRemovedFromCurrentParent = new HashMap<>();

        String membershipBufferTableName = getMembershipBufferTableName();
        SelectQuery bufferDataSQ = getBufferDataSQ(parentId, membershipBufferTableName);
        DataObject bufferDataDO = CommonUtil.getPersistence().get(bufferDataSQ);

        if (bufferDataDO.isEmpty()) {
            return childrenRemovedFromCurrentParent;
        }

        Iterator<Row> membershipBufferRows = bufferDataDO.getRows(membershipBufferTableName);
        while (membershipBufferRows.hasNext()) {
            Row membershipBufferRow = membershipBufferRows.next();
            Long userId = membershipBufferRow.getLong("CHILD_ID");
            Integer membershipTypeCode = (Integer) membershipBufferRow.getInt("MEMBERSHIP_TYPE");
            APFGroupMemberType memberType = APFGroupMemberType.getGroupMemberType(membershipTypeCode);

            childrenRemovedFromCurrentParent.putIfAbsent(memberType, new HashSet<>());
            childrenRemovedFromCurrentParent.get(memberType).add(userId);
        }

        return childrenRemovedFromCurrentParent;
    }

    /**
     * Selects this parent's buffer rows from the current provisioning run that
     * removeOverlappingRecordsInBuffer did not flag.
     */
    private SelectQuery getBufferDataSQ(Long parentId, String membershipBufferTableName) {
        SelectQuery membershipBufferSQ = new SelectQueryImpl(Table.getTable(membershipBufferTableName));
        membershipBufferSQ.addSelectColumn(Column.getColumn(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn(membershipBufferTableName, "PARENT_ID"), parentId, 0)
                            .and(Column.getColumn(membershipBufferTableName, "UD_PROVISIONING_ID"), getUdProvisioningId(), 0)
                            .and(Column.getColumn(membershipBufferTableName, "IS_DELETED"), false, 0);
        membershipBufferSQ.setCriteria(criteria);

        return membershipBufferSQ;
    }

    /**
     * Returns null if dumpDataToBufferTable has not run on this instance.
     */
    private String getMembershipBufferTableName() {
        return this.membershipBufferTableName;
    }

    @Override
    public Map<Long, APFMemberCache> getOrComputeCache(APFGroupMemberType memberType, List<Long> objectIds) throws APFException, DataAccessException {
        // The key changes once per minute through integer division; for example 120,000 ms gives
        // "CACHE_RATE_LIMIT_2" and 179,999 ms gives the same key.
        String rateLimitKeyForCustomer = "CACHE_RATE_LIMIT_" + System.currentTimeMillis() / 60000;

        // The block check runs before any cache read, so a blocked account gets APFException and
        // no cache or database access.
        boolean cacheFetchBlockedForCustomer = isCacheFetchBlockedForCustomer();
        if (cacheFetchBlockedForCustomer) {
            throw new APFException("Cache fetch blocked for customer");
        }

        List<Long> objectIdsToFetchFromDB = new ArrayList<>();
        Map<Long, APFMemberCache> responseMap = new HashMap<>();
        // Fills responseMap with cache hits and collects the ids that missed into
        // objectIdsToFetchFromDB.
        getDataFromCache(memberType, objectIds, objectIdsToFetchFromDB, responseMap);

        // Ids that exist in neither the cache nor the object table are missing from both the
        // returned map and the cache.
        Map<Long, APFMemberCache> newMap = populateMissingDataFromDBToCache(memberType, objectIdsToFetchFromDB);

        responseMap.putAll(newMap);

        // The count is the number of objects loaded from the database, not the number of ids
        // requested.
        incrementRateLimitForMissingKeys(rateLimitKeyForCustomer, newMap.size());

        return responseMap;
    }

    /**
     * cacheIncrMimic returns the size it is given, so the count compared with 50000 is the number
     * of entries loaded in this one call.
     */
    private void incrementRateLimitForMissingKeys(String rateLimitKeyForCustomer, int size) {
        long newCount = cacheIncrMimic(rateLimitKeyForCustomer, size);
        if (newCount > 50000) {
            blockCacheForCustomer();
        }
    }

    private void blockCacheForCustomer() {
        String cacheBlockKey = getCacheBlockKey();
        // Writes true under the fixed block key in the APP_ACCOUNT scope with a time-to-live
        // argument of 300, and isCacheFetchBlockedForCustomer reads that key.
        APFCache.put(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, cacheBlockKey, true, 300l);
    }

    private long cacheIncrMimic(String rateLimitKeyForCustomer, int size) {
        return size;
    }

    private boolean isCacheFetchBlockedForCustomer() {
        String cacheBlockKey = getCacheBlockKey();
        Boolean isCacheBlocked = (Boolean) APFCache.get(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, cacheBlockKey);

        // A missing entry reads as null and means the account is not blocked.
        return isCacheBlocked != null && isCacheBlocked;
    }

    private String getCacheBlockKey() {
        return "MEMBERSHIP_CACHE_BLOCK";
    }

    /**
     * An empty miss list returns an empty map without a query. Otherwise each loaded entry is
     * written to the cache by its key and returned by its object id.
     */
    private Map<Long, APFMemberCache> populateMissingDataFromDBToCache(APFGroupMemberType memberType, List<Long> objectIdsToFetchFromDB) throws APFException, DataAccessException {
        if (objectIdsToFetchFromDB.isEmpty()) {
            return new HashMap<>();
        }

        Map<Long, APFMemberCache> cacheMap = new HashMap<>();
        Map<String, APFMemberCache> cacheData = new HashMap<>();
        List<APFMembershipCacheData> objectInfoToSaveInCache = getObjectInfoToSaveInCache(objectIdsToFetchFromDB, memberType);

        for (APFMembershipCacheData membershipCacheData: objectInfoToSaveInCache) {
            String cacheKey = membershipCacheData.getMembershipCacheKey();
            Long objectId = membershipCacheData.getObjectId();
            APFMemberCache membershipCacheValue = membershipCacheData.getMembershipCacheValue();
            cacheMap.put(objectId, membershipCacheValue);
            cacheData.put(cacheKey, membershipCacheValue);
        }

        addDataToCache(cacheData);

        return cacheMap;
    }

    private void addDataToCache(Map<String, APFMemberCache> cacheMap) {
        // Passes a null time-to-live to cachePutAll.
        cachePutAll(cacheMap, null);
    }

    private void cachePutAll(Map<String, APFMemberCache> cacheMap, Long ttl) {
        // Copies the map only to widen the value type to Object for CacheManager.putAll; keys come
        // from a map, so toMap sees no duplicate keys.
        Map<String, Object> newMap = cacheMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        CacheManager.putAll(cacheModule, newMap, APFDiskCacheScope.APP_ACCOUNT, ttl);
    }

    private Map<Long, APFMemberCache> populateEmptyCache(List<Long> objectIdsToFetchFromDB) {
        Map<Long, APFMemberCache> responseMap = new HashMap<>();
        objectIdsToFetchFromDB.forEach(objectId -> responseMap.put(objectId, APFMemberCache.buildEmptyCache()));
        return responseMap;
    }

    /**
     * A null response is treated as a miss and added to the fetch list; every hit is cast to
     * APFMemberCache and placed in responseMap under its object id.
     */
    protected void getDataFromCache(APFGroupMemberType memberType, List<Long> objectIds, List<Long> objectIdsToFetchFromDB, Map<Long, APFMemberCache> responseMap) {
        String[] keyNameArrayForObjectList = getKeyNameArrayForObjectList(objectIds, memberType);
        Map<String, Object> responses = cacheGetAllMimic(keyNameArrayForObjectList);
        for (Long objectId: objectIds) {
            Object response = responses.get(APFMembershipUtil.getObjectInfoCacheName(getAppConfigId(), objectId, memberType));
            if (response == null) {
                objectIdsToFetchFromDB.add(objectId);
                continue;
            }

            responseMap.put(objectId, (APFMemberCache) response);
        }
    }

    private Map<String, Object> cacheGetAllMimic(String[] keyNameArrayForObjectList) {
        // Reads all keys in one call against the same module and scope used for writes and
        // evictions.
        return CacheManager.getAll(cacheModule, Arrays.asList(keyNameArrayForObjectList), APFDiskCacheScope.APP_ACCOUNT);
    }

    @Override
    public void removeCache(APFGroupMemberType memberType, List<Long> objectIds) {
        // Evicts the given objects' entries in one removeAll, using the same keys as lookups.
        String[] keyNameArrayForObjectList = getKeyNameArrayForObjectList(objectIds, memberType);
        CacheManager.removeAll(cacheModule, Arrays.asList(keyNameArrayForObjectList), APFDiskCacheScope.APP_ACCOUNT);
    }

    /** @param objectIds
     * @return List<APFMembershipCacheData> --> the list of membership values to be stored in cache
     * @throws DataAccessException
     * @throws APFException
     */
    public List<APFMembershipCacheData> getObjectInfoToSaveInCache(Collection<Long> objectIds, APFGroupMemberType memberType) throws DataAccessException, APFException {
        // One query loads the object rows together with their joined membership rows, and each
        // object row becomes one cache entry. An empty result returns an empty list.
        String membershipDataTableName = getMembershipTableName();
        String membershipObjectTableName = getObjectDataTableName(memberType);
        String membershipParentColumnName = getMembershipParentColumnName();
        String membershipChildColumnName = getMembershipChildColumnName();

        SelectQuery objectDataSQ = getObjectDataSQ(membershipDataTableName, membershipObjectTableName, membershipChildColumnName, objectIds);
        DataObject objectDO = CommonUtil.getPersistence().get(objectDataSQ);
        if (objectDO.isEmpty()) {
            return new ArrayList<>();
        }

        String dnColumnName = APFMembershipUtil.getDNColumnName(memberType);
        String ouColumnName = APFMembershipUtil.getOUColumnName(memberType);
        List<APFMembershipCacheData> responseData = new ArrayList<>();

        Iterator<Row> objectDataRows = objectDO.getRows(membershipObjectTableName);
        while (objectDataRows.hasNext()) {
            Row objectRow = objectDataRows.next();
            Long objectId = objectRow.getLong("UNIQUE_ID");
            String dn = objectRow.getString(dnColumnName);
            String ouName = objectRow.getString(ouColumnName);
            // Reads the parent ids from the membership rows joined to this object row in the same
            // DataObject, without another query.
            List<Long> parentGroupIds = getParentGroupIdsFromDO(objectDO, objectRow, membershipDataTableName, membershipParentColumnName);

            APFMemberCache cacheData = APFMembershipUtil.constructObjectCacheData(dn, ouName, parentGroupIds);
            // Uses the same key function as getDataFromCache, so a later lookup finds this entry.
            String cacheName = APFMembershipUtil.getObjectInfoCacheName(getAppConfigId(), objectId, memberType);

            responseData.add(new APFMembershipCacheData(objectId, cacheName, cacheData));
        }

        return responseData;
    }

    /**
     * Walks the membership rows that the DataObject links to the given object row. Returns null
     * rather than an empty list when there are none, so an object with no memberships is cached
     * with a null parent list.
     */
    protected List<Long> getParentGroupIdsFromDO(DataObject objectDO, Row objectRow, String membershipDataTableName, String membershipParentColumnName) throws DataAccessException {
        List<Long> parentGroupIds = new ArrayList<>();

        Iterator<Row> membershipRows = objectDO.getRows(membershipDataTableName, objectRow);
        while (membershipRows.hasNext()) {
            Row membershipRow = membershipRows.next();
            Long groupId = membershipRow.getLong(membershipParentColumnName);
            parentGroupIds.add(groupId);
        }

        return parentGroupIds.isEmpty() ? null : parentGroupIds;
    }

    /**
     * The left join keeps objects that have no membership rows, so they still get cache entries;
     * the IN criteria limits the query to the requested object ids.
     */
    protected SelectQuery getObjectDataSQ(String membershipDataTableName, String membershipObjectTableName, String membershipChildColumnName, Collection<Long> objectIds) {
        SelectQuery objectDataSQ = new SelectQueryImpl(Table.getTable(membershipObjectTableName));
        objectDataSQ.addSelectColumn(Column.getColumn(null, "*"));

        Join memberJoin = new Join(membershipObjectTableName, membershipDataTableName, new String[]{"UNIQUE_ID"}, new String[]{membershipChildColumnName}, Join.LEFT_JOIN);
        objectDataSQ.addJoin(memberJoin);

        Criteria criteria = new Criteria(Column.getColumn(membershipObjectTableName, "UNIQUE_ID"), objectIds.toArray(), QueryConstants.IN);
        objectDataSQ.setCriteria(criteria);

        return objectDataSQ;
    }

    protected abstract String getObjectDataTableName(APFGroupMemberType memberType) throws APFException;

    protected abstract String getMembershipParentColumnName();

    protected abstract String getMembershipChildColumnName();

    protected abstract String getMembershipTableName();

    @Override
    public void removeBufferTable() throws Exception {
        // Only ON_PREM instances drop the buffer table here; the instance used by other product
        // types is left in place by this method.
        if (APFProductImplHandler.getProductType() == APFProductType.ON_PREM) {
            APFTempTableService.dropTempTableInstance(this.membershipBufferTableName);
        }
    }
}
