/*
 * Resolves GUIDs to unique ids stored as fields of a hash in APFCache. A fixed sentinel field,
 * DUMMY_KEY, tells a live hash from an expired one. The consistency methods hand the sentinel to
 * APFGUIDUniqueIdUtil, and every lookup asks for the sentinel first.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.guid_service;

import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.cache.APFCache;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGUIDUniqueIdInterface;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGUIDUniqueIdUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class APFOnPremGuidUniqueIdService implements APFGUIDUniqueIdInterface {
    private static final String DUMMY_KEY = "DUMMY_KEY";
    @Override
    public void ensureCacheConsistency(Long appConfigId, APFAppEntity appEntity, String keyName, String attributeToFetch) throws Exception {
        APFGUIDUniqueIdUtil.ensureCacheConsistency(appConfigId, appEntity, keyName, attributeToFetch, DUMMY_KEY);
    }

    @Override
    public Object getUniqueId(Long appConfigId, Long appEntityId, String keyName, String guidToFetch) throws Exception {
        List<String> uniqueIds = validateAndGetUniqueIds(keyName, guidToFetch);
        // A single GUID goes through the varargs path, so the list holds one value and its first
        // element is returned.
        return uniqueIds.get(0);
    }

    @Override
    public void insertGUIDVsUniqueIdMap(Long appConfigId, APFAppEntity appEntity, String cacheKey, Map<String, String> guidVsUniqueIdMap) throws Exception {
        // Stores the given map as it is under cacheKey; no sentinel field is added here.
        APFCache.putHash(null, null, cacheKey, guidVsUniqueIdMap, null);
    }

    @Override
    public List<String> getUniqueIds(Long appConfigId, Long appEntityId, String keyName, String[] guidsToFetch) throws Exception {
        return validateAndGetUniqueIds(keyName, guidsToFetch);
    }

    @Override
    public void ensureCacheConsistencyForZuidVsAaaUserID(Long appConfigId, APFAppEntity appEntity, String keyName) throws Exception {
        APFGUIDUniqueIdUtil.ensureCacheConsistencyForZuidVsAaaUserID(appConfigId, appEntity, keyName, DUMMY_KEY);
    }

    /**
     * Prepends DUMMY_KEY to the requested fields, and a null value for it is treated as an expired
     * hash. Otherwise the first value is dropped, so results line up with the input: GUIDs [a, b]
     * fetch [DUMMY_KEY, a, b] and return the values for a and b.
     */
    private List<String> validateAndGetUniqueIds(String keyName, String... guidsToFetch) throws Exception {
        String[] finalGuidsToFetch = Stream.concat(Stream.of(DUMMY_KEY), Arrays.stream(guidsToFetch)).toArray(String[]::new);
        List<String> uniqueIds = APFCache.getHash(null, null, keyName, finalGuidsToFetch);
        if(uniqueIds.get(0) == null) {
            throw new APFException("Cache expired");
        }
        return uniqueIds.subList(1, uniqueIds.size());
    }
}
