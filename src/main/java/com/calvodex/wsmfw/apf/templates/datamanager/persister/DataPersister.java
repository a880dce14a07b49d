/*
 * Defines the single operation that stores a collection of items under a data container ID with a
 * given storage type and returns the container ID and the object IDs.
 */
package com.calvodex.wsmfw.apf.templates.datamanager.persister;

import com.calvodex.wsmfw.apf.templates.datamanager.StorageType;
import com.calvodex.wsmfw.apf.templates.datamanager.dto.ObjectIdCollectionDO;

import java.util.Collection;
import java.util.Optional;

import org.json.JSONObject;

@FunctionalInterface
public interface DataPersister<D> {

    ObjectIdCollectionDO persistDataCollection(Long dataContainerId, Long uniqueId, StorageType storageType, Collection<D> data, Optional<JSONObject> dataStorageParamsOptional);
}
