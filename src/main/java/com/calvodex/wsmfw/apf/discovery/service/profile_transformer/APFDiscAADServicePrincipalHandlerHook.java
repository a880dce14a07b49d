/*
 * Keeps a mapping for service principals keyed by APP_ID up to date as changesets arrive. Each
 * incoming batch is turned into a map via the AD hook's helper, a cache key is built from the app
 * config, entity id and APP_ID, and the map is inserted through the GUID unique-id service under a
 * named lock. Full-sync table cleanup is inherited from the parent.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscChangesetDTO;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.lock.APFLock;

import java.util.List;
import java.util.Map;

public class APFDiscAADServicePrincipalHandlerHook extends APFDiscAADFullSyncHandlerHook implements APFDiscHandlerHook, APFDiscHandlerHook.CommonAttributeLookup {

    @Override
    public void notifyIncomingEntities(long appConfigId, APFAppEntity appEntity, long discProfileId, List<APFDiscChangesetDTO> changesetDTOList) throws Exception {
        // This overrides the parent's membership-cache eviction, so deleted service principals are
        // not removed from the group membership cache here.
        updateAPPIDVsUniqueIdCache(appConfigId, appEntity, changesetDTOList);
    }


    public void updateAPPIDVsUniqueIdCache(long appConfigId, APFAppEntity appEntity, List<APFDiscChangesetDTO> changesetDTOList) throws Exception {

        Map<String, String> dnVsUniqueIdMap = APFDiscADHandlerHook.getUniqueIdMapFromChangeSet(changesetDTOList, "APP_ID");

        String uniqueIdMapKey = APFDiscUtil.getUniqueIdMapKey(appConfigId, appEntity.getAppEntityId(), "APP_ID");
        updateCache(appConfigId, appEntity, uniqueIdMapKey, dnVsUniqueIdMap);

    }

    protected void updateCache(long appConfigId, APFAppEntity appEntity, String uniqueIdMapKey, Map<String, String> uniqueIdMap) throws Exception {
        // An empty map returns before any lock is taken or insert is made.
        if (uniqueIdMap.isEmpty()) {
            return;
        }
        String cacheLockKey = getCacheLockKey(uniqueIdMapKey);

        // The insert runs under a lock named after the map key with _LOCK appended, for example K
        // becomes K_LOCK, so writers using the same key run one at a time.
        APFLock.synchronize(cacheLockKey, () -> APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId, appEntity, uniqueIdMapKey, uniqueIdMap));
    }

    protected String getCacheLockKey(String cacheKey) {
        return cacheKey + "_LOCK";
    }

}
