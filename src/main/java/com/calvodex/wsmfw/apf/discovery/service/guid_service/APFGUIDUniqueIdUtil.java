package com.calvodex.wsmfw.apf.discovery.service.guid_service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.cache.APFCache;
import com.calvodex.wsmfw.apf.cache.APFCacheComponent;
import com.calvodex.wsmfw.apf.lock.APFLock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class APFGUIDUniqueIdUtil {

//	Common methods
	
	public static void ensureCacheConsistency(Long appConfigId, APFAppEntity appEntity, String cacheKey, String hashFieldColumn, String dummyKey) throws Exception {
		String tableName = appEntity.getBaseTableName();
		long recordsInCache = APFCache.getHashLength(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, cacheKey);
		
		long recordsInDB = DBUtilHandler.getTotalCount(getBaseTableSQ(appConfigId, tableName)); 
		
		// The cache holds one entry per base table row plus the dummy key, so it counts as
		// consistent only when it holds at least that many entries and the dummy key is present.
		if(recordsInCache >= (recordsInDB + 1) && APFCache.getHash(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, cacheKey, dummyKey) != null) {
			return;
		}
		
		// Pages of 5000 rows, ordered by UNIQUE_ID so that the pages do not overlap between
		// queries.
		int startRange = 0;
		int endRange = 5000;
		
		while(true){
			// The Range is built as (start, 5000), so the second argument acts as a page size; the
			// pages start at 0, 5000, 10000 and so on.
			Range range = new Range(startRange, endRange);
			
			DataObject discBaseTableDO = getBaseTableDO(appConfigId, tableName, hashFieldColumn, range);
			
			// The loop ends only when a page comes back empty, so the dummy key is always written
			// last and marks a finished load.
			if(discBaseTableDO.isEmpty()) {
				/*
				 * The dummy key marks the cache as populated, also when the base table
				 * has no records for this app config
				 */
				Map<String, String> guidVsUniqueIdMap = new HashMap<>();
				guidVsUniqueIdMap.put(dummyKey, dummyKey);
				final String LOCK_NAME = APFGuidUniqueIdService.getGuidVsUniqueIdCacheLock(appConfigId, appEntity.getAppEntityId());
				APFLock.synchronize(LOCK_NAME,
						() -> APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId, appEntity, cacheKey, guidVsUniqueIdMap));
				return;
			}

			Iterator<Row> discRows = discBaseTableDO.getRows(tableName);
			Map<String, String> guidVsUniqueIdMap = new HashMap<>();
			// String.valueOf turns a null column value into the text "null", not a null map entry.
			discRows.forEachRemaining(row -> {
				String accountGUID = String.valueOf(row.get(hashFieldColumn));
				String uniqueId = String.valueOf(row.get("UNIQUE_ID"));
				guidVsUniqueIdMap.put(accountGUID, uniqueId);
			});
			
			// Each page is written under the same per-entity lock that getGuidVsUniqueIdCacheLock
			// builds, so writers never interleave within a batch.
			final String LOCK_NAME = APFGuidUniqueIdService.getGuidVsUniqueIdCacheLock(appConfigId, appEntity.getAppEntityId());
			APFLock.synchronize(LOCK_NAME,
					() -> APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId, appEntity, cacheKey, guidVsUniqueIdMap));
			startRange += endRange;
		}
	}
	
	/**
	 * Returns one page of hash field and UNIQUE_ID rows for the app config, as limited by the
	 * given range.
	 */
	public static DataObject getBaseTableDO(Long appConfigId, String baseTableName, String hashFieldColumn , Range range) throws DataAccessException {
		SelectQuery sq = getBaseTableSQ(appConfigId, baseTableName, hashFieldColumn);
		sq.setRange(range);
		DataObject discBaseTableDO = CommonUtil.getPersistence().get(sq);
		return discBaseTableDO;
	}
	
	/**
	 * 
	 * @param appConfigId
	 * @param baseTableName
	 * @param hashFieldColumn
	 * @return the select query construction against base table by applying app config id related
	 *         condition on the same
	 */
	public static SelectQuery getBaseTableSQ(Long appConfigId, String baseTableName, String hashFieldColumn) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
		sq.addSelectColumn(Column.getColumn(baseTableName, hashFieldColumn));
		sq.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
		sq.addSelectColumn(Column.getColumn(baseTableName, "APP_CONFIG_ID"));
		// The sort is what keeps the range paging stable; without it, pages could repeat rows or
		// skip them.
		sq.addSortColumn(new SortColumn(Column.getColumn(baseTableName, "UNIQUE_ID"), true));
		sq.setCriteria(new Criteria(Column.getColumn(baseTableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		return sq;
	}
	
	/**
	 * 
	 * @param appConfigId
	 * @param baseTableName
	 * @return the select query construction against base table by applying app config id related
	 *         condition on the same
	 */
	public static SelectQuery getBaseTableSQ(Long appConfigId, String baseTableName) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.setCriteria(new Criteria(Column.getColumn(baseTableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		return sq;
	}
	
//	Service specific methods
	/**
	 * Ensures the cache consistency for the ZUID vs AAA_USER_ID mapping
	 *
	 * @param appConfigId the application configuration ID
	 * @param appEntity the application entity
	 * @param cacheKey the cache key to use
	 * @param dummyKey the key marking the cache as populated
	 * @throws Exception if an error occurs during the cache consistency check
	 */
	public static void ensureCacheConsistencyForZuidVsAaaUserID(long appConfigId, APFAppEntity appEntity,
			String cacheKey, String dummyKey) throws Exception {

		// The count covers all AaaUser rows with no app config filter, while the cache key passed
		// in is per-entity.
		int totalRowCount = getAaaTableRowCount();

		Long cacheSize=APFCache.getHashLength(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, cacheKey);
		// The +1 allows for the dummy key. Unlike the base table check, this one does not test
		// whether the dummy key is present.
		if(cacheSize< totalRowCount+1){
			populateCacheFromAaaTable(appConfigId, appEntity,cacheKey,dummyKey);
		}

	}

	/**
	 * Returns the number of rows in the AaaUser table
	 *
	 */

	public static int getAaaTableRowCount() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		return DBUtil.getUnmodifiedQueryCount(query);
	}
	/**
	 * Populates the cache with ZUID vs AAA_USER_ID mapping from the AaaUser table
	 *
	 * @param appConfigId the application configuration ID
	 * @param appEntity the application entity
	 * @param cacheKey the cache key to use
	 * @param dummyKey the key marking the cache as populated
	 * @throws Exception if an error occurs during cache population
	 */
	public static void populateCacheFromAaaTable(Long appConfigId, APFAppEntity appEntity,
			String cacheKey, String dummyKey) throws Exception {
		// This lock name comes from the cache key, not from getGuidVsUniqueIdCacheLock, so it
		// locks out only callers that use the same key.
		final String LOCK_NAME = cacheKey+"_LOCK";
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		// Every AaaUser row is loaded in a single query; only the cache writes are split into
		// batches.
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		HashMap<String, String> zuidVsAaaUserId = new HashMap<>();
		// Here the dummy key goes into the first batch, not the last, so it can be present even
		// when a later batch fails.
		zuidVsAaaUserId.put(dummyKey,dummyKey);
		if (!dataObject.isEmpty()) {
			Iterator<Row> aaaRows = dataObject.getRows("AaaUser");
			while (aaaRows.hasNext()) {
				Row aaaRow = aaaRows.next();
				// toString throws NullPointerException on a row whose ZUID or USER_ID is null.
				zuidVsAaaUserId.put(aaaRow.get("ZUID").toString(), aaaRow.get("USER_ID").toString());
				// Writes and starts a new map once 5000 entries have built up; the first batch
				// counts the dummy key among them.
				if (zuidVsAaaUserId.size() >= 5000) {
					HashMap<String, String> finalZuidVsAaaUserId = zuidVsAaaUserId;
					APFLock.synchronize(LOCK_NAME, () -> APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(
							appConfigId, appEntity, cacheKey, finalZuidVsAaaUserId));
					zuidVsAaaUserId = new HashMap<>();
				}
			}
			if (!zuidVsAaaUserId.isEmpty()) {
				HashMap<String, String> finalZuidVsAaaUserId = zuidVsAaaUserId;
				APFLock.synchronize(LOCK_NAME, () -> APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(
						appConfigId, appEntity, cacheKey, finalZuidVsAaaUserId));
			}
		}
	}
}
