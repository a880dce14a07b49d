/*
 * Static front for the GUID to unique id cache, which lets callers avoid choosing a
 * product-specific implementation. When the class is loaded, getInstance reads the product type
 * and builds either the SAS or the on-premise implementation by reflection. Every lookup and
 * insert method then hands its arguments unchanged to that single instance. The two string helpers
 * build the per-app-config, per-entity hash key and the lock name that APFGUIDUniqueIdUtil holds
 * around each batch insert.
 */
package com.calvodex.wsmfw.apf.discovery.service.guid_service;

import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.util.List;
import java.util.Map;

public class APFGuidUniqueIdService {

	/**
	 * Built once during static initialisation. If getInstance throws, initialising the class
	 * fails, so the class cannot be used from then on.
	 */
	private static final APFGUIDUniqueIdInterface GUID_UNIQUE_ID_INTERFACE = getInstance();

	public static void ensureCacheConsistency(Long appConfigId, APFAppEntity appEntity, String cacheKey,
			String hashFieldColumn) throws Exception {
		GUID_UNIQUE_ID_INTERFACE.ensureCacheConsistency(appConfigId, appEntity, cacheKey, hashFieldColumn);
	}
	
	public static void ensureCacheConsistencyForZuidVsAaaUserID(Long appConfigId, APFAppEntity appEntity, String cacheKey)
			throws Exception {
		GUID_UNIQUE_ID_INTERFACE.ensureCacheConsistencyForZuidVsAaaUserID(appConfigId, appEntity, cacheKey);
	}

	public static Object getUniqueId(Long appConfigId, Long appEntityId, String cacheKey, String guid)
			throws Exception {
		return GUID_UNIQUE_ID_INTERFACE.getUniqueId(appConfigId, appEntityId, cacheKey, guid);
	}

	public static void insertGUIDVsUniqueIdMap(Long appConfigId, APFAppEntity appEntity, String cacheKey,
			Map<String, String> guidVsUniqueIdMap) throws Exception {
		GUID_UNIQUE_ID_INTERFACE.insertGUIDVsUniqueIdMap(appConfigId, appEntity, cacheKey, guidVsUniqueIdMap);
	}

	public static List<String> getUniqueIds(Long appConfigId, Long appEntityId, String cacheKey, String[] guids)
			throws Exception {
		return GUID_UNIQUE_ID_INTERFACE.getUniqueIds(appConfigId, appEntityId, cacheKey, guids);
	}

	public static String getGUIDVsUniqueIdCacheKey(Long appConfigId, Long appEntityId) {
		// For example, appConfigId 7 and appEntityId 3 give "GUID_VS_UNIQUE_ID_7_3".
		return "GUID_VS_UNIQUE_ID" + "_" + appConfigId + "_" + appEntityId;
	}

	public static String getGuidVsUniqueIdCacheLock(Long appConfigId, Long appEntityId) {
		// The lock name is built from the cache key, so every writer of one key uses the same
		// lock, e.g. "GUID_VS_UNIQUE_ID_7_3_LOCK".
		return getGUIDVsUniqueIdCacheKey(appConfigId, appEntityId) + "_LOCK";
	}
	
	private static APFGUIDUniqueIdInterface getInstance() {
		try {
			APFProductType moduleType=APFProductImplHandler.getProductType();
			// Only SAS picks the SAS class; any other product type, including null, picks the
			// on-premise class.
			Class<?> clazz =moduleType== APFProductType.SAS ? Class.forName("com.calvodex.wsmfw.apf.discovery.sas.service.guid_service.APFSasGuidUniqueIdService") : Class.forName("com.calvodex.wsmfw.apf.discovery.onpremise.service.guid_service.APFOnPremGuidUniqueIdService");
			// The class needs an accessible no-argument constructor. A missing class or
			// constructor, or a failed cast, ends up wrapped in the RuntimeException below.
			return (APFGUIDUniqueIdInterface)clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Failed to create instance object for APFGUIDUniqueIdInterface",e);
		}
	}
		
}
