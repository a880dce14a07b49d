package com.calvodex.wsmfw.apf.ControlledPurge.storage.interfaces;

import java.util.Collection;
import java.util.List;

/**
 * Generic interface for entity storage operations
 */
public interface EntityStorageService<T> {
    
    /**
     * Add entity to processing queue
     * @param appAccountKey Application account identifier
     * @param entity Entity to add
     * @param priority Priority level
     * @return true if successfully added
     */
    boolean addEntityToQueue(String appAccountKey, T entity, int priority);
    
    /**
     * Add multiple entities to processing queue
     * @param appAccountKey Application account identifier
     * @param entities Collection of entities to add
     * @param priority Priority level
     * @return true if the entities were successfully added
     */
    boolean addEntitiesToQueue(String appAccountKey, Collection<T> entities, int priority);
    
    /**
     * Check if entity is already in processing queue
     * @param appAccountKey Application account identifier
     * @param entity Entity to check
     * @return true if entity is in queue
     */
    boolean isEntityInQueue(String appAccountKey, T entity);
    
    /**
     * Pick entities for processing
     * @param appAccountKey Application account identifier
     * @param maxCount Maximum number of entities to pick
     * @return List of entities selected for processing
     */
    List<T> popEntitiesForProcessing(String appAccountKey, int maxCount);
    
    /**
     * Mark entities as processed
     * @param appAccountKey Application account identifier
     * @param entities Entities that were processed
     * @return true if successfully marked
     */
    boolean markEntitiesAsProcessed(String appAccountKey, List<T> entities);
    
    /**
     * Re-add failed entities back to the queue
     * @param appAccountKey Application account identifier
     * @param entities Entities that failed processing
     * @return true if successfully re-added
     */
    boolean reAddFailedEntities(String appAccountKey, List<T> entities);
    
    /**
     * Recover unprocessed entities
     * @param appAccountKey Application account identifier
     */
    void recoverUnprocessedEntities(String appAccountKey);
    
    /**
     * Get current queue size
     * @param appAccountKey Application account identifier
     * @return Number of entities in queue
     */
    long getQueueSize(String appAccountKey);
    
    /**
     * Clear all entities from the queue
     * @param appAccountKey Application account identifier
     * @return true if successfully cleared
     */
    boolean clearQueue(String appAccountKey);
    
    /**
     * Get all application account keys currently in storage
     * @return List of application account keys
     */
    List<String> getAllAppAccountKeys();
}
