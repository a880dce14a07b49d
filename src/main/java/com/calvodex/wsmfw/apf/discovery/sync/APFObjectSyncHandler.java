/*
 * Tracks the sync status of discovery runs in a shared cache, one entry per object type, and
 * starts those runs. Callers start a sync through one of the initiate methods. These first mark
 * the type of each entity RUNNING with refresh time 0, then hand the entity ids to the discovery
 * controller, naming this class as the callback. When discovery finishes, onComplete maps the
 * history id back to its app config and writes each entity's final status and last refreshed time
 * under the same key. getObjectSyncStatusToCache reads that key and deleteObjectSyncStatusToCache
 * removes it.
 */
package com.calvodex.wsmfw.apf.discovery.sync;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.discovery.api.APFDiscoveryController;
import com.calvodex.wsmfw.apf.discovery.callback.APFDiscoveryCallback;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscoveryResponse;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscEntityStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileWaitingMethod;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFObjectSyncHandler implements APFDiscoveryCallback {
    private static final Logger LOGGER = Logger.getLogger(APFObjectSyncHandler.class.getName());

    @Override
    public void onComplete(APFDiscoveryResponse apfDiscoveryResponse) {
        APFDiscoveryStatus discoveryStatus = apfDiscoveryResponse.getDiscoveryStatus();
        Long discHistoryId = apfDiscoveryResponse.getDiscHistoryId();
        LOGGER.log(Level.INFO, "Callback received from completed APF Discovery process with DiscHistoryId : {0} and it''s Status : {1} with Remarks : {2}", new Object[]{discHistoryId, discoveryStatus.toString(), discoveryStatus.getRemark()});
        try {
            Row discHistoryRow = APFDiscUtil.getDiscHistoryRow(discHistoryId);
            Long appConfigId = discHistoryRow.getLong("APP_CONFIG_ID");
            updateDiscoveryDetailsInCache(apfDiscoveryResponse.getAppEntityDiscStatus(), appConfigId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting appConfigId from discHistoryId : " + discHistoryId, e);
        }
    }

    /**
     * Each entity is handled on its own: a failed refresh-time lookup is logged and skips only
     * that entity. The refreshed-time map is fetched again for every entity, and an id missing
     * from that map caches a null time.
     */
    private static void updateDiscoveryDetailsInCache(Map<Long, APFDiscEntityStatus> entityDiscStatus, Long appConfigId) {
        for (Map.Entry<Long, APFDiscEntityStatus> entry : entityDiscStatus.entrySet()) {
            Long appEntityId = entry.getKey();
            APFDiscEntityStatus entityStatus = entry.getValue();
            try {
                Long lastRefreshedTime = APFDiscoveryController.getEntitiesLastRefreshedTime(appConfigId).get(appEntityId);
                updateObjectSyncStatusToCache(appConfigId, Collections.singletonList(appEntityId), entityStatus, lastRefreshedTime);
            } catch (APFDiscException e) {
                LOGGER.log(Level.SEVERE, "Error while getting last discovered time for the entity id : " + appEntityId, e);
            }
        }
    }

    /**
     * Example: appConfigId 42 and objectType "T" give "OBJECT_SYNC_STATUS_42_T". Keys hold the
     * type name, not the entity id, so entities of the same type share one entry.
     */
    public static String getSyncStatusCacheKey(Long appConfigId, String objectType) {
        return "OBJECT_SYNC_STATUS_" + appConfigId + "_" + objectType;
    }

    /**
     * RUNNING is written before discovery starts so a status read made right away already sees the
     * run, with refreshed time 0 until onComplete writes the real value. The controller's id is
     * returned, and its exceptions propagate to the caller.
     */
    public static Long initiateAzureSyncObjects(Long appConfigId, List<Long> appEntityIds) throws APFDiscException {
        updateObjectSyncStatusToCache(appConfigId, appEntityIds, APFDiscEntityStatus.RUNNING, 0L);
        return APFDiscoveryController.initiateDiscovery("1", appConfigId, appEntityIds, new Properties(), APFObjectSyncHandler.class.getName(), APFDiscProfileWaitingMethod.QUEUE_AND_START_PROFILE_AGAIN);
    }

    /**
     * Same flow as the plain sync, except the properties carry PERFORM_FULL_SYNC as a Boolean true
     * value rather than a string.
     */
    public static Long initiateAzureFullSyncObjects(Long appConfigId, List<Long> appEntityIds) throws APFDiscException {
        updateObjectSyncStatusToCache(appConfigId, appEntityIds, APFDiscEntityStatus.RUNNING, 0L);

        Properties properties = new Properties();
        properties.put("PERFORM_FULL_SYNC", true);

        return APFDiscoveryController.initiateDiscovery("1", appConfigId, appEntityIds, properties, APFObjectSyncHandler.class.getName(), APFDiscProfileWaitingMethod.QUEUE_AND_START_PROFILE_AGAIN);
    }

    /**
     * Each entity's type is resolved from its id, and one map holding the status and refreshed
     * time is stored under that type's key, so the last entity of a given type in the list decides
     * the entry. Failures are caught per entity and logged. The INFO line after the catch still
     * runs, with a null type if resolution failed.
     */
    public static void updateObjectSyncStatusToCache(Long appConfigId, List<Long> appEntityIdList, APFDiscEntityStatus entityStatus, Long lastRefreshedTime) throws APFDiscException {
        for(Long appEntityId : appEntityIdList) {
            String objectType = null;
            try {
                APFAppEntity entity = new APFAppEntity(appEntityId);
                ApplicationConstants.APFEntityType apfEntityType = entity.getEntityType();
                objectType = apfEntityType.getEntityTypeName();

                String cacheName = APFObjectSyncHandler.getSyncStatusCacheKey(appConfigId, objectType);
                Map<String, Object> cacheValue = new HashMap<>();
                cacheValue.put("discEntityStatus", entityStatus);
                cacheValue.put("LastRefreshedTime", lastRefreshedTime);
                CacheHandler.put(cacheName, cacheValue);
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Error while updating sync status cache for appEntityId : " + appEntityId + " and objectType : " + objectType, ex);
            }
            LOGGER.log(Level.INFO, "APF Discovery''s entity : {0} with appEntityId : {1} has EntityStatus : {2}", new Object[]{objectType, appEntityId, entityStatus.toString()});
        }
    }

    /**
     * Returns the map stored by updateObjectSyncStatusToCache, or null when no entry exists for
     * this config and type.
     */
    public static Map<String, Object> getObjectSyncStatusToCache(Long appConfigId, String objectType) {
        String cacheName = APFObjectSyncHandler.getSyncStatusCacheKey(appConfigId, objectType);
        if(CacheHandler.containsKey(cacheName)) {
            return (Map<String, Object>) CacheHandler.get(cacheName);
        }
        return null;
    }

    public static void deleteObjectSyncStatusToCache(Long appConfigId, String objectType) {
        String cacheName = APFObjectSyncHandler.getSyncStatusCacheKey(appConfigId, objectType);
        CacheHandler.removeCache(cacheName);
    }

    /**
     * Unlike the list overload, this one first turns an object type into entity ids through
     * convertObjectTypeToAPFEntityType. It also returns null on any exception instead of throwing.
     */
    public static Long initiateAzureSyncObjects(Long appConfigId, String objectType) {
        try {
            List<ApplicationConstants.APFEntityType> apfEntityTypes = convertObjectTypeToAPFEntityType(objectType);
            List<Long> appEntityIds = APFApplicationCommonUtil.getAppEntitiesIdList(appConfigId, apfEntityTypes);
            LOGGER.log(Level.INFO, "Going to perform APF initiate discovery process for objectType : {0}", objectType);
            return APFObjectSyncHandler.initiateAzureSyncObjects(appConfigId, appEntityIds);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while initiating discovery for the objectType : " + objectType, e);
            return null;
        }
    }

    /**
     * Three object types are swapped for a related entity type: GROUP becomes MEMBER,
     * ADMINISTRATIVE_UNITS becomes ADMINISTRATIVE_UNIT_MEMBER and MAILBOX becomes
     * MAILBOX_GRACE_PERIOD. Any other type maps to itself, and the returned list holds exactly one
     * element.
     */
    public static List<ApplicationConstants.APFEntityType> convertObjectTypeToAPFEntityType(String objectType) throws Exception {
        ApplicationConstants.APFEntityType apfEntityType = ApplicationConstants.APFEntityType.getEntityType(objectType);
        List<ApplicationConstants.APFEntityType> apfEntityTypes = new ArrayList<>();

        if(apfEntityType.equals(ApplicationConstants.APFEntityType.GROUP)) {
            apfEntityTypes.add(ApplicationConstants.APFEntityType.MEMBER);
        } else if(apfEntityType.equals(ApplicationConstants.APFEntityType.ADMINISTRATIVE_UNITS)) {
            apfEntityTypes.add(ApplicationConstants.APFEntityType.ADMINISTRATIVE_UNIT_MEMBER);
        } else if(apfEntityType.equals(ApplicationConstants.APFEntityType.MAILBOX)) {
            apfEntityTypes.add(ApplicationConstants.APFEntityType.MAILBOX_GRACE_PERIOD);
        } else {
            apfEntityTypes.add(ApplicationConstants.APFEntityType.getEntityType(objectType));
        }
        return apfEntityTypes;
    }

    /**
     * No entities gives null, and a single entity is returned whatever its sync level. With
     * several, the first DISCOVERY_ONLY one in list order wins; if none is DISCOVERY_ONLY the
     * result is null.
     */
    public static Long getAppEntityId(Long appConfigId, ApplicationConstants.APFEntityType apfEntity) throws Exception {
        List<APFAppEntity> appEntityList = APFApplicationCommonUtil.getAppEntities(appConfigId, Collections.singletonList(apfEntity));
        if(appEntityList.isEmpty()) {
            return null;
        }
        if(appEntityList.size() == 1) {
            return appEntityList.get(0).getAppEntityId();
        }
        for(APFAppEntity appEntity : appEntityList) {
            if(appEntity.getSyncLevel().equals(ApplicationConstants.APFSyncLevel.DISCOVERY_ONLY)) {
                return appEntity.getAppEntityId();
            }
        }
        return null;
    }
}
