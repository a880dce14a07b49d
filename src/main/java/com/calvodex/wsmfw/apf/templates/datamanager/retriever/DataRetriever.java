package com.calvodex.wsmfw.apf.templates.datamanager.retriever;

import java.util.Collection;

/**
 * Defines a functional interface for retrieving a collection of data items based on a unique identifier and key.
 *
 * @param <D> the type of data items to retrieve
 */
@FunctionalInterface
public interface DataRetriever<D> {

    /**
     * Retrieves the collection of data items associated with the given unique ID and key.
     *
     * @param uniqueId the unique identifier of the data to retrieve
     * @param key      the storage key for which the data is retrieved
     * @return a collection of data items associated with the unique ID and key
     */
    Collection<D> retrieveDataCollection(Long uniqueId, String key);
}
