/*
 * Resolves GUIDs to unique ids from a hash kept in the HYPERMEM cache at app-account scope under
 * the given cache key. Both lookup methods go through validateAndGetUniqueIds, which also asks for
 * a fixed dummy field and throws "Cache expired" when that field has no value. The consistency
 * methods delegate to APFGUIDUniqueIdUtil and pass it the same dummy key. insertGUIDVsUniqueIdMap
 * writes the caller's map into the hash as given.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.guid_service;

import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.cache.APFCache;
import com.calvodex.wsmfw.apf.cache.APFCacheComponent;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGUIDUniqueIdInterface;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGUIDUniqueIdUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class APFSasGuidUniqueIdService implements APFGUIDUniqueIdInterface {

    /**
     * Field name in the cached hash whose value decides whether the hash is treated as still
     * present.
     */
    private static final String DUMMY_KEY = "DUMMY_KEY";

    @Override
    public void ensureCacheConsistency(Long appConfigId, APFAppEntity appEntity, String cacheKey, String hashKey) throws Exception {
        APFGUIDUniqueIdUtil.ensureCacheConsistency(appConfigId, appEntity, cacheKey, hashKey, DUMMY_KEY);
    }

    @Override
    public Object getUniqueId(Long appConfigId, Long appEntityId, String cacheKey, String guid) throws Exception {
        List<String> uniqueIds = validateAndGetUniqueIds(cacheKey, guid);
        // For one guid "g" the cache is asked for [DUMMY_KEY, "g"], the dummy's value is dropped,
        // and the single remaining value is returned.
        return uniqueIds.get(0);
    }

    @Override
    public void insertGUIDVsUniqueIdMap(Long appConfigId, APFAppEntity appEntity, String cacheKey, Map<String, String> guidVsUniqueIdMap) throws Exception {
        // Adds only the supplied entries; the dummy field is not written here.
        APFCache.putHash(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, cacheKey, guidVsUniqueIdMap, null);
    }

    @Override
    public List<String> getUniqueIds(Long appConfigId, Long appEntityId, String cacheKey, String[] guids) throws Exception {
        return validateAndGetUniqueIds(cacheKey, guids);
    }

    @Override
    public void ensureCacheConsistencyForZuidVsAaaUserID(Long appConfigId, APFAppEntity appEntity, String cacheKey) throws Exception {
        APFGUIDUniqueIdUtil.ensureCacheConsistencyForZuidVsAaaUserID(appConfigId, appEntity, cacheKey, DUMMY_KEY);
    }

    // The dummy key is looked up first; a missing value means the cached hash has expired
    private List<String> validateAndGetUniqueIds(String cacheKey, String...guids) throws Exception {
        // For guids ["a", "b"] this asks for ["DUMMY_KEY", "a", "b"], so position i + 1 in the
        // result belongs to guids[i].
        String[] internalGuids = Stream.concat(Stream.of(DUMMY_KEY), Arrays.stream(guids)).toArray(String[]::new);
        List<String> uniqueIds = APFCache.getHash(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, cacheKey, internalGuids);
        if (uniqueIds.get(0) == null) {
            throw new APFException("Cache expired");
        }
        // Drops the dummy's value, leaving the values in the same order as the requested guids.
        return uniqueIds.subList(1, uniqueIds.size());
    }
}
