/*
 * Keeps one process-wide set of three lookup maps loaded from database tables. The first maps
 * naming-context, source and destination keys to UNIQUE_ID from ADSMReplNCGUIDMapping. The second
 * maps nTDSDSA object GUIDs to DC names from ADSMReplEnvDetails, and the third maps
 * lingering-object keys to UNIQUE_ID from ADSMLingeringObjectDetails. getInstance builds the
 * singleton, whose constructor loads all three maps at once, and each map sits behind a
 * SoftReference that the garbage collector may clear under memory pressure; its getter then
 * reloads it from the table under its own lock. Callers add new keys through getNewUniqueId and
 * later persist them through updateGuidToTable.
 */
package com.adventnet.sym.adsm.common.server.replication;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ReplicationUVHCache {
	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static ReplicationUVHCache cache = null;

	/**
	 * Keys are NAMING_CONTEXT_GUID, SOURCE_DSA_GUID and DESTINATION_DC joined by underscores;
	 * values are UNIQUE_ID.
	 */
	private SoftReference<HashMap<String, Long>> ncGuidVsUVH = null;
	/**
	 * Guards only the check-and-reload in getNCCache; the other two maps have their own locks, so
	 * reloading one table does not block the others.
	 */
	private Object ncCacheLock = new Object();
	private SoftReference<HashMap<String, String>> uuidVsDCName = null;
	private Object uuidCacheLock = new Object();

	private SoftReference<HashMap<String, Long>> lingeringObjCache = null;
	private Object lobjCacheLock = new Object();

	/**
	 * Runs three database queries; each fill method catches its own exceptions, so a failing query
	 * leaves its map empty or partly filled instead of failing construction.
	 */
	private ReplicationUVHCache() {
		ncGuidVsUVH = new SoftReference<HashMap<String, Long>>(fillNCCache());
		uuidVsDCName = new SoftReference<HashMap<String, String>>(fillDCNameCache());
		lingeringObjCache = new SoftReference<HashMap<String, Long>>(fillLingeringObjCache());
	}

	/**
	 * Locking on the class object makes the null check and the construction one step, so
	 * concurrent first callers share one instance.
	 */
	public static ReplicationUVHCache getInstance() {
		synchronized (ReplicationUVHCache.class) {
			if (ReplicationUVHCache.cache == null) {
				ReplicationUVHCache.cache = new ReplicationUVHCache();
			}
		}
		return ReplicationUVHCache.cache;
	}

	/**
	 * Hands out the live map, not a copy, so entries a caller puts, such as through
	 * getNewUniqueId, are seen by later callers until the map is collected and reloaded.
	 */
	public HashMap<String, Long> getNCCache() {
		synchronized (ncCacheLock) {
			if (ncGuidVsUVH.get() == null) {
				ncGuidVsUVH = new SoftReference<HashMap<String, Long>>(fillNCCache());
			}
		}
		return ncGuidVsUVH.get();
	}

	/**
	 * Returns HashMap of any existing entries in ADSMReplNCGUIDMapping table
	 * 
	 * @return
	 */
	private HashMap<String, Long> fillNCCache() {
		HashMap<String, Long> ncCache = new HashMap<String, Long>();
		try {
			Table table = Table.getTable("ADSMReplNCGUIDMapping");
			SelectQuery sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn("ADSMReplNCGUIDMapping", "UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMReplNCGUIDMapping", "MAPPING_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMReplNCGUIDMapping", "NAMING_CONTEXT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMReplNCGUIDMapping", "SOURCE_DSA_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMReplNCGUIDMapping", "DESTINATION_DC"));

			DataObject dObj = CommonUtil.getPersistence().get(sq);
			if (dObj != null && !dObj.isEmpty()) {
				Iterator itr = dObj.getRows("ADSMReplNCGUIDMapping");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					// Builds the key format that updateGuidToTable splits apart again: NC guid
					// "nc1", source "dsaA" and destination "dc1" give "nc1_dsaA_dc1". A duplicate
					// key keeps the UNIQUE_ID of the last row read.
					String constructedGuid = (String) r.get("NAMING_CONTEXT_GUID") + "_" + (String) r.get("SOURCE_DSA_GUID") + "_"
							+ (String) r.get("DESTINATION_DC");
					ncCache.put(constructedGuid, (Long) r.get("UNIQUE_ID"));
				}
			}
		} catch (Exception e) {
			// On any error the stack trace is printed and the map built so far, possibly empty, is
			// returned.
			e.printStackTrace();
		}
		return ncCache;
	}

	/**
	 * Updates the mapping table with new entries from the cache
	 * 
	 * @param cacheMap
	 */
	public void updateGuidToTable(HashMap<String, Long> cacheMap) {
		try {
			// Starts with every UNIQUE_ID in the map; IDs already stored are removed below,
			// leaving only those that need new rows.
			ArrayList<Long> cachedUIDList = new ArrayList<Long>(cacheMap.values());
			// 8 = IN
			Criteria crit = new Criteria(Column.getColumn("ADSMReplNCGUIDMapping", "UNIQUE_ID"), cachedUIDList.toArray(new Long[] {}),
					8);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMReplNCGUIDMapping", crit);
			if (dObj != null && !dObj.isEmpty()) {
				Iterator rowItr = dObj.getRows("ADSMReplNCGUIDMapping");
				while (rowItr.hasNext()) {
					Row r = (Row) rowItr.next();
					Long existingUID = (Long) r.get("UNIQUE_ID");
					// existingUID is a Long, so this resolves to remove(Object) and drops the
					// matching value, not the element at an index.
					cachedUIDList.remove(existingUID);
				}
			}
			dObj = CommonUtil.getPersistence().constructDataObject();
			Iterator<String> cacheItr = cacheMap.keySet().iterator();
			while (cacheItr.hasNext()) {
				String cacheGuid = cacheItr.next();
				Long uniqueId = cacheMap.get(cacheGuid);
				if (cachedUIDList.contains(uniqueId)) {
					// Splits the key at its first two underscores: "nc1_dsaA_dc_1" gives ncGuid
					// "nc1", srcDSAGuid "dsaA" and destDC "dc_1", so only the destination part may
					// contain underscores.
					int firstOccurence = cacheGuid.indexOf("_");
					String ncGuid = cacheGuid.substring(0, firstOccurence);
					String srcDSAGuid = cacheGuid.substring(firstOccurence + 1, cacheGuid.indexOf("_", firstOccurence + 1));
					firstOccurence = cacheGuid.indexOf("_", firstOccurence + 1);
					String destDC = cacheGuid.substring(firstOccurence + 1, cacheGuid.length());

					Row r = new Row("ADSMReplNCGUIDMapping");
					r.set("UNIQUE_ID", uniqueId);
					r.set("NAMING_CONTEXT_GUID", ncGuid);
					r.set("SOURCE_DSA_GUID", srcDSAGuid);
					r.set("DESTINATION_DC", destDC);

					dObj.addRow(r);
				}
			}
			// All new rows are written by one add call on the collected DataObject.
			CommonUtil.getPersistence().add(dObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new UniqueId Also adds the generated uniqueId into cache directly
	 * 
	 * @param guid
	 * @param cacheMap
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	public Long getNewUniqueId(String guid, HashMap<String, Long> cacheMap, String tableName) throws Exception {
		// Stays 0 and the map is left unchanged when no column of the table has unique value
		// generation.
		Long uniqueId = 0L;
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		List<ColumnDefinition> colDefList = tableDef.getColumnList();
		for (ColumnDefinition colDef : colDefList) {
			// Every column with a generator gets a value; if several do, each is put under the
			// same guid and the last one wins both in the map and as the result.
			if (colDef.getUniqueValueGeneration() != null) {
				uniqueId = Long.parseLong(DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(),
						tableDef));
				// The map changes before any row is written; updateGuidToTable must run later for
				// the new key to be stored.
				cacheMap.put(guid, uniqueId);
			}
		}
		return uniqueId;
	}

	/*------------------ADSMReplEnvDetails - DC Name cache----------------------------*/

	public HashMap<String, String> getDCNameCache() {
		// Same lazy reload as getNCCache, under its own lock.
		synchronized (uuidCacheLock) {
			if (uuidVsDCName.get() == null) {
				uuidVsDCName = new SoftReference<HashMap<String, String>>(fillDCNameCache());
			}
		}
		return uuidVsDCName.get();
	}

	/**
	 * Returns a HashMap of UUID vs DCName from ADSMReplEnvDetails table
	 * 
	 * @return
	 */
	private HashMap<String, String> fillDCNameCache() {
		HashMap<String, String> dcNameCache = new HashMap<String, String>();
		try {
			Table table = Table.getTable("ADSMReplEnvDetails");
			SelectQuery sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn("ADSMReplEnvDetails", "UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMReplEnvDetails", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMReplEnvDetails", "PARAMS"));
			sq.addSelectColumn(Column.getColumn("ADSMReplEnvDetails", "OBJECT_TYPE"));
			sq.addSelectColumn(Column.getColumn("ADSMReplEnvDetails", "DISTINGUISHED_NAME"));

			// 0 = EQUAL
			Criteria ntdsCrit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "OBJECT_TYPE"), "nTDSDSA", 0);
			Criteria serverCrit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "OBJECT_TYPE"), "server", 0);
			// Loading both object types in one query lets each nTDSDSA row find its server row in
			// memory below without another database call.
			sq.setCriteria(ntdsCrit.or(serverCrit));

			DataObject dObj = CommonUtil.getPersistence().get(sq);
			if (dObj != null && !dObj.isEmpty()) {
				// Only nTDSDSA rows are walked; server rows serve just as lookup targets.
				Iterator itr = dObj.getRows("ADSMReplEnvDetails", ntdsCrit);
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					String objectGuid = (String) r.get("OBJECT_GUID");
					String param = (String) r.get("PARAMS");
					JSONObject paramJson = new JSONObject(param);
					// Follows nTDSDSA PARAMS server_dn to the server row with that
					// DISTINGUISHED_NAME, then reads that row's PARAMS serverReference. Its name
					// from StrUtil.getNameFromDN becomes the value keyed by the nTDSDSA
					// OBJECT_GUID, and rows lacking either JSON key are skipped.
					if (paramJson.has("server_dn")) {
						String serverDN = paramJson.getString("server_dn");
						Criteria crit = new Criteria(Column.getColumn("ADSMReplEnvDetails", "DISTINGUISHED_NAME"), serverDN,
								0);
						Row serverRow = dObj.getRow("ADSMReplEnvDetails", crit.and(serverCrit));
						String serverParam = (String) serverRow.get("PARAMS");
						JSONObject serverJson = new JSONObject(serverParam);
						if (serverJson.has("serverReference")) {
							String compDN = serverJson.getString("serverReference");
							dcNameCache.put(objectGuid, StrUtil.getNameFromDN(compDN));
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception in any row, such as PARAMS that is not JSON, ends the loop and the
			// entries gathered so far are returned.
			e.printStackTrace();
		}
		return dcNameCache;
	}

	/*-------------------ADSMLingeringObjectDetails - Cache--------------------------------------*/

	public HashMap<String, Long> getLingObjCache() {
		// Same lazy reload as getNCCache, under its own lock.
		synchronized (lobjCacheLock) {
			if (lingeringObjCache.get() == null) {
				lingeringObjCache = new SoftReference<HashMap<String, Long>>(fillLingeringObjCache());
			}
		}
		return lingeringObjCache.get();
	}

	private HashMap<String, Long> fillLingeringObjCache() {
		HashMap<String, Long> lingObjCache = new HashMap<String, Long>();
		try {
			Table table = Table.getTable("ADSMLingeringObjectDetails");
			SelectQuery sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn("ADSMLingeringObjectDetails", "UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMLingeringObjectDetails", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMLingeringObjectDetails", "SOURCE_DC"));
			sq.addSelectColumn(Column.getColumn("ADSMLingeringObjectDetails", "DEST_DC"));

			DataObject dObj = CommonUtil.getPersistence().get(sq);
			if (dObj != null && !dObj.isEmpty()) {
				Iterator itr = dObj.getRows("ADSMLingeringObjectDetails");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long uId = (Long) r.get("UNIQUE_ID");
					String objGuid = (String) r.get("OBJECT_GUID");
					String srcDC = (String) r.get("SOURCE_DC");
					String destDC = (String) r.get("DEST_DC");
					// Key is OBJECT_GUID, SOURCE_DC and DEST_DC joined by underscores; a duplicate
					// key keeps the last row's UNIQUE_ID.
					lingObjCache.put(objGuid + "_" + srcDC + "_" + destDC, uId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lingObjCache;
	}

}
