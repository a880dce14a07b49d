/*
 * Stores collections of TemplateClientData by StorageType, either as one serialized stream in
 * object storage or as separate cache entries. persistClientDataCollection maps the storage type
 * to one of three DataPersister constants and wraps the result in an Optional. The object-storage
 * path writes every item to a single key derived from the container ID. The cache paths write each
 * item under its own key, built from the container ID and an object ID. Each path creates the
 * container ID when none is given and returns an ObjectIdCollectionDO listing the object IDs in
 * write order.
 */
package com.calvodex.wsmfw.apf.templates.datamanager.persister;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.templates.datamanager.StorageType;
import com.calvodex.wsmfw.apf.templates.datamanager.dto.ObjectIdCollectionDO;
import com.calvodex.wsmfw.apf.templates.datamanager.dto.TemplateClientData;
import com.calvodex.wsmfw.apf.templates.datamanager.utils.DataHandlerUtil;
import com.calvodex.wsmfw.apf.templates.datamanager.utils.UUIDGeneratorHelper;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TemplateDataPersister {

    private static final Logger LOGGER = Logger.getLogger(TemplateDataPersister.class.getName());

    public static Optional<ObjectIdCollectionDO> persistClientDataCollection(Long dataContainerId, Long uniqueId, StorageType storageType, Collection<TemplateClientData> dataCollection, Optional<JSONObject> dataStorageParamsOptional) {
        DataPersister<TemplateClientData> dataPersister = null;
        switch (storageType) {
            case ZOS_OBJECT -> dataPersister = PERSIST_ZOS_OBJECT_DATA;
            case CACHE -> dataPersister = PERSIST_DATA_TO_CACHE;
            case CACHE_WITH_PERSISTENCE -> dataPersister = PERSIST_DATA_TO_CACHE_WITH_DB;
            // Any other StorageType value is rejected before anything is stored.
            default -> throw new IllegalArgumentException("Unsupported StorageType");
        }
        if (Objects.nonNull(dataPersister)) {
            return Optional.ofNullable(dataPersister.persistDataCollection(dataContainerId, uniqueId, storageType, dataCollection, dataStorageParamsOptional));
        }
        return Optional.empty();
    }

    public static final DataPersister<TemplateClientData> PERSIST_ZOS_OBJECT_DATA = (dataContainerId, uniqueId, storageType, dataCollection, dataStorageParamsOptional) -> {
        // Object IDs on this path come from each item, so a caller-supplied ID is refused.
        if(Objects.nonNull(uniqueId)) {
            throw new IllegalArgumentException(String.format("Unique ID must be null. Found non-null unique ID: %d", uniqueId));
        }
        String key = null;
        if (Objects.isNull(dataContainerId)) {
            try {
                // Keep generating container ids until one is not yet used in storage
                do {
                    dataContainerId = UUIDGeneratorHelper.generateUniqueID();
                    key = DataHandlerUtil.generateKey(dataContainerId, storageType);
                } while (APFDataStorageUtil.doesObjectExist(key));
            } catch (Exception e) {
                throw new RuntimeException(String.format("Failed to check presence of object is ZOSBucket for key: %s", key));
            }
        } else {
            // A given container ID is not checked for an existing object.
            key = DataHandlerUtil.generateKey(dataContainerId, storageType);
        }

        final ObjectIdCollectionDO objectIdCollectionDO = new ObjectIdCollectionDO(dataContainerId);
        final UUIDGeneratorHelper uuidGeneratorHelper = new UUIDGeneratorHelper();
        final OutputStream os = APFDataStorageUtil.getOutputStream(key, dataStorageParamsOptional.orElse(null));

        if (Objects.isNull(os)) {
            throw new RuntimeException(String.format("Failed to get output stream for key: %s", key));
        }
        // Closing the ObjectOutputStream also closes the storage stream.
        try (final ObjectOutputStream oos = new ObjectOutputStream(os)) {
            for(TemplateClientData tempData: dataCollection) {
                // The ID is generated, if missing, before writeObject, so the stored copy carries
                // the same ID that is returned; an item that already has an ID keeps it.
                Long objectId = tempData.getOrGenerateUniqueId(uuidGeneratorHelper);
                oos.writeObject(tempData);
                objectIdCollectionDO.addObjectUniqueId(objectId);
            }
            oos.flush();

        } catch (IOException e) {
            LOGGER.severe(String.format("Error while writing object details to DFS with key: %s", key));
            throw new RuntimeException(e);
        }
        return objectIdCollectionDO;
    };

    /**
     * Always returns true or throws; the caller ignores the result.
     */
    private static <D> boolean persistDataInCache(String key, D data, boolean isPersistent) {
        try {
            CacheHandler.put(key, data, isPersistent);
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Error persisting data in cache", e);
        }
    }

    public static final DataPersister<TemplateClientData> PERSIST_DATA_TO_CACHE = (dataContainerId, uniqueId, storageType, dataCollection, dataStorageParamsOptional) -> {
        return persistDataInCacheHelper(dataContainerId, uniqueId,storageType, dataCollection, false);
    };

    public static final DataPersister<TemplateClientData> PERSIST_DATA_TO_CACHE_WITH_DB = (dataContainerId, uniqueId, storageType, dataCollection, dataStorageParamsOptional) -> {
        return persistDataInCacheHelper(dataContainerId, uniqueId,storageType, dataCollection, true);
    };

    private static ObjectIdCollectionDO persistDataInCacheHelper(Long dataContainerId, Long uniqueId, StorageType storageType, Collection<TemplateClientData> dataCollection, boolean isPersistent) {
        // A missing container ID is generated once, without the existence check used on the
        // object-storage path.
        dataContainerId = Objects.isNull(dataContainerId) ? UUIDGeneratorHelper.generateUniqueID() : dataContainerId;
        final UUIDGeneratorHelper uuidGeneratorHelper = new UUIDGeneratorHelper();
        final ObjectIdCollectionDO objectIdCollectionDO = new ObjectIdCollectionDO(dataContainerId);

        final Iterator<TemplateClientData> dataItr = dataCollection.iterator();
        while (dataItr.hasNext()) {
            // With a caller-supplied uniqueId every item gets that same ID and the same cache key;
            // for example, uniqueId 7 with three items yields IDs [7, 7, 7]. Generated IDs are not
            // set on the item itself, unlike on the object-storage path.
            final Long objectId = Objects.isNull(uniqueId) ? uuidGeneratorHelper.generateUUID() : uniqueId;
            final String dataCacheKey = DataHandlerUtil.generateKey(dataContainerId, objectId, storageType);
            final TemplateClientData tempData = dataItr.next();
            // isPersistent is false for CACHE and true for CACHE_WITH_PERSISTENCE.
            persistDataInCache(dataCacheKey, tempData, isPersistent);
            objectIdCollectionDO.addObjectUniqueId(objectId);
        }
        return objectIdCollectionDO;
    }
}
