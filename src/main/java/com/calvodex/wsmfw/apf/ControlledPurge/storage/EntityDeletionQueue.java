/*
 * Gives static access to one shared EntityQueueService and turns any exception from it into a
 * SEVERE log entry plus a fallback result. Failed list calls return null, so callers can tell a
 * failure apart from an empty list; failed boolean calls return false. The calls follow one order:
 * enqueue ids, fetch a batch (which parks it in a reliability queue), then remove the processed
 * ids. enqueueUnprocessedEntities puts back anything left parked, for example after a crash.
 */
package com.calvodex.wsmfw.apf.ControlledPurge.storage;

import com.calvodex.wsmfw.apf.ControlledPurge.storage.interfaces.EntityStorageService;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityDeletionQueue {

    private final static Logger LOGGER = Logger.getLogger(EntityDeletionQueue.class.getName());
    /**
     * One instance is shared by every static method; it holds no per-call state, and all data
     * lives under cache keys.
     */
    private final static EntityStorageService<Long> ENTITY_STORAGE_SERVICE = new EntityQueueService();

    public static List<String> getAllAppAccountKeys() {
        try {
            return ENTITY_STORAGE_SERVICE.getAllAppAccountKeys();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to retrieve app-account keys: {0}", e.getMessage());
            // A null result means the lookup failed; an account with no queues gives whatever list
            // the service returns.
            return null;
        }
    }

    /**
     * A null priority throws inside the try, so the call returns false instead of propagating the
     * exception.
     */
    public static boolean enqueueEntity(String appAccountId, Long entityId, Priority priority) {
        try {
            return ENTITY_STORAGE_SERVICE.addEntityToQueue(appAccountId, entityId, priority.getPriorityLevel());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to enqueue entity: {0}", e.getMessage());
            return false;
        }
    }

    public static boolean enqueueEntities(String appAccountId, Collection<Long> entityIds, Priority priority) {
        try {
            return ENTITY_STORAGE_SERVICE.addEntitiesToQueue(appAccountId, entityIds, priority.getPriorityLevel());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to enqueue entities: {0}", e.getMessage());
            return false;
        }
    }

    public static boolean isEntityInQueue(String appAccountId, Long entityId) {
        try {
            // The service already retries and returns false on repeated failure, so false here
            // means either absent or not checkable.
            return ENTITY_STORAGE_SERVICE.isEntityInQueue(appAccountId, entityId);
        } catch (Exception e) {
            // Unlike the other methods, this one logs the exception itself as well, so the stack
            // trace is kept.
            LOGGER.log(Level.SEVERE, String.format("Failed to check entity existence in queue for appAccountId: %s, entityId: %d. Exception: %s",
                    appAccountId, entityId, e.getMessage()), e);
            return false;
        }
    }

    public static List<Long> fetchEntities(String appAccountKey, int batchSize) {
        try {
            // The returned ids are now held in the reliability queue until removeProcessedEntities
            // or enqueueUnprocessedEntities is called for them.
            return ENTITY_STORAGE_SERVICE.popEntitiesForProcessing(appAccountKey, batchSize);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to retrieve entities for processing: {0}", e.getMessage());
            return null;
        }
    }

    public static boolean removeProcessedEntities(String appAccountKey, List<Long> entityIds) {
        try {
            return ENTITY_STORAGE_SERVICE.markEntitiesAsProcessed(appAccountKey, entityIds);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to remove processed entities: {0}", e.getMessage());
            return false;
        }
    }

    public static void enqueueUnprocessedEntities(String appAccountId) {
        try {
            ENTITY_STORAGE_SERVICE.recoverUnprocessedEntities(appAccountId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to re-add unprocessed entities: {0}", e.getMessage());
        }
    }

    /**
     * The level becomes the multiplier in the queue score, so HIGH (1) sorts ahead of LOW (3) when
     * enqueue times are close.
     */
    public enum Priority {
        HIGH(1),
        MEDIUM(2),
        LOW(3);

        private final int priorityLevel;

        Priority(int priorityLevel) {
            this.priorityLevel = priorityLevel;
        }

        public int getPriorityLevel() {
            return priorityLevel;
        }
    }
}
