/*
 * Builds a map from lower-cased user principal name to unique id out of each incoming changeset
 * batch and writes it into the GUID/unique-id store. The store key is built from the app config
 * id, the entity id and "USER_PRINCIPAL_NAME". notifyIncomingEntities hands the batch to
 * updateUPNVsUniqueIdCache, which builds the map and passes it to updateCache. updateCache does
 * nothing for an empty map; otherwise it runs the insert inside APFLock.synchronize, under a lock
 * key made by appending "_LOCK" to the store key.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscChangesetDTO;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.lock.APFLock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APFDiscAADUserHandlerHook extends APFDiscAADFullSyncHandlerHook implements APFDiscHandlerHook, APFDiscHandlerHook.CommonAttributeLookup {

    @Override
    public void notifyIncomingEntities(long appConfigId, APFAppEntity appEntity, long discProfileId, List<APFDiscChangesetDTO> changesetDTOList) throws Exception {
        updateUPNVsUniqueIdCache(appConfigId, appEntity, changesetDTOList);
    }

    public void updateUPNVsUniqueIdCache(long appConfigId, APFAppEntity appEntity, List<APFDiscChangesetDTO> changesetDTOList) throws Exception {
        // Despite its name, this map holds lower-cased principal names, not distinguished names.
        Map<String, String> dnVsUniqueIdMap = getUniqueIdMapFromChangeSet(changesetDTOList);
        String uniqueIdMapKey = APFDiscUtil.getUniqueIdMapKey(appConfigId, appEntity.getAppEntityId(), "USER_PRINCIPAL_NAME");
        updateCache(appConfigId, appEntity, uniqueIdMapKey, dnVsUniqueIdMap);
    }

    protected void updateCache(long appConfigId, APFAppEntity appEntity, String uniqueIdMapKey, Map<String, String> uniqueIdMap) throws Exception {
        // An empty batch, or one where no changeset touched the principal name, returns here
        // without taking the lock.
        if (uniqueIdMap.isEmpty()) {
            return;
        }
        String cacheLockKey = getCacheLockKey(uniqueIdMapKey);
        // For a store key K the lock key is "K_LOCK", so writers to the same map are serialized
        // while different maps do not block each other.
        APFLock.synchronize(cacheLockKey, () -> APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId, appEntity, uniqueIdMapKey, uniqueIdMap));
    }

    protected String getCacheLockKey(String cacheKey) {
        return cacheKey + "_LOCK";
    }

    private static Map<String, String> getUniqueIdMapFromChangeSet(List<APFDiscChangesetDTO> changesetDTOList){
        Map<String, String> uPNVsUniqueIdMap = new HashMap<>();

        for (APFDiscChangesetDTO changesetDTO : changesetDTOList) {
            Map<String, Object> changesData = changesetDTO.getChangesData();
            long uniqueId = changesetDTO.getUniqueId();
            // Changesets that did not change the principal name are skipped, so only changed or
            // new names are written.
            if (!changesData.containsKey("USER_PRINCIPAL_NAME")) {
                continue;
            }
            String uPNName = String.valueOf(changesData.get("USER_PRINCIPAL_NAME"));
            // Keys are lower-cased, so names that differ only in case collapse to one entry; the
            // later changeset in the list wins. A null attribute value becomes the key "null"
            // through String.valueOf.
            uPNVsUniqueIdMap.put(uPNName.toLowerCase(), Long.toString(uniqueId));
        }

        return uPNVsUniqueIdMap;
    }

}
