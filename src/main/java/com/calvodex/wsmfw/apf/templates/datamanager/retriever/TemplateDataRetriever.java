package com.calvodex.wsmfw.apf.templates.datamanager.retriever;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.templates.datamanager.StorageType;
import com.calvodex.wsmfw.apf.templates.datamanager.dto.TemplateClientData;
import com.calvodex.wsmfw.apf.templates.datamanager.utils.DataHandlerUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@code TemplateDataRetriever} class is responsible for retrieving collections of data items based on provided storage keys and storage type.
 * This class provides strategies for data retrieval from different storage systems like ZOS objects, cache, and persistent cache.
 */
public class TemplateDataRetriever {

    private static final Logger LOGGER = Logger.getLogger(TemplateDataRetriever.class.getName());

    /**
     * Picks a retrieval strategy from the storage type and builds the key with DataHandlerUtil.
     * For CACHE and CACHE_WITH_PERSISTENCE a null uniqueId makes key generation throw
     * IllegalArgumentException before any lookup happens.
     */
    public static Collection<TemplateClientData> retrieveClientDataCollection(Long containerId, Long uniqueId, StorageType type) {

        String objectKey = DataHandlerUtil.generateKey(containerId, uniqueId, type);

        DataRetriever<TemplateClientData> dataRetriever = null;

        // A type not handled below leaves dataRetriever null, and the call on the return line then
        // throws NullPointerException.
        switch (type) {

            case ZOS_OBJECT:
                dataRetriever = RETRIEVE_ZOS_OBJECT_DATA;
                break;

            case CACHE:
            case CACHE_WITH_PERSISTENCE:
                dataRetriever = CACHE_DATA_RETRIEVER;
                break;

        }

        return dataRetriever.retrieveDataCollection(uniqueId, objectKey);
    }

    /**
     * Strategy for retrieving data from ZOS objects by reading serialized data from a specified input stream.
     */
    public static final DataRetriever<TemplateClientData> RETRIEVE_ZOS_OBJECT_DATA = (uniqueId, key) -> {
        // The ZOS key holds only the container id, so one stream can contain data for every client
        // in the container, and filtering by uniqueId happens while reading.
        try (InputStream inputStream = APFDataStorageUtil.readInputStream(key)) {
            if (inputStream == null) {
                throw new RuntimeException(String.format("Failed to get output stream for key: %s", key));
            }

            Collection<TemplateClientData> retrievedData = new ArrayList<>();

            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                 ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream)) {

                // The stream carries no count, so reading goes on until readObject throws
                // EOFException, which ends the loop normally. A null written into the stream also
                // stops the loop early.
                Object object;//read the objects from the object input stream
                while ((object = objectInputStream.readObject()) != null) {
                    // Objects of any other type are skipped silently rather than failing the read.
                    if (object instanceof TemplateClientData) {
                        TemplateClientData clientData = (TemplateClientData) object;

                        // A null uniqueId keeps every TemplateClientData in the stream. Otherwise
                        // only matching items are kept, and an item whose own uniqueId is null
                        // throws NullPointerException.
                        if (Objects.isNull(uniqueId)) {
                            retrievedData.add(clientData);//Adding all data
                        }else if (clientData.getUniqueId().equals(uniqueId)){
                            retrievedData.add(clientData);//Adding only for corresponding client
                        }
                    }
                }
            } catch (EOFException e) {
                // EOF reached - not an error
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Class not found exception occurred: " + e.getMessage());
            }
            // Returns an empty list, never null, when nothing matches.
            return retrievedData;

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "IOException occurred: " + e.getMessage());
            throw new RuntimeException(e);
        }
    };

    /**
     * Strategy for retrieving data from cache.
     */
    public static final DataRetriever<TemplateClientData> CACHE_DATA_RETRIEVER = (uniqueId, key) -> {
        // The cache holds one TemplateClientData per key, so the result is a single-element
        // collection. A missing key returns null rather than an empty collection, so callers must
        // check for null.
        if (CacheHandler.containsKey(key)) {

            // A cached value of another type throws ClassCastException here.
            TemplateClientData clientData = (TemplateClientData) CacheHandler.get(key);

            LOGGER.log(Level.INFO, String.format("Successfully retrieved data from cache for key: %s", key));
            return Collections.singleton(clientData);
        } else {
            LOGGER.log(Level.WARNING, "Data not found in cache for key: " + key);
            return null;
        }
    };

}
