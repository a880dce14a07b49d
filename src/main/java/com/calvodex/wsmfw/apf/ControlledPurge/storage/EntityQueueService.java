/*
 * Keeps a per-account deletion queue and a matching reliability queue as scored cache entries,
 * with entity ids stored as strings. The score mixes priority and enqueue time, and a fetch takes
 * the lowest scores first. Popping a batch moves each id, with its score, into the reliability
 * queue. The ids stay there until they are marked processed, or until they are put back by
 * reAddFailedEntities or recoverUnprocessedEntities, which keep the original score and so the
 * original place in line. Adds and lookups run through a three-attempt retry that returns false
 * instead of throwing; the other operations let cache exceptions propagate.
 */
package com.calvodex.wsmfw.apf.ControlledPurge.storage;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.wsmfw.apf.ControlledPurge.storage.interfaces.EntityStorageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class EntityQueueService implements EntityStorageService<Long> {

    private static final Logger LOGGER = Logger.getLogger(EntityQueueService.class.getName());
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * The same prefix is used to build keys and to find them again in getAllAppAccountKeys, so the
     * two must stay the same.
     */
    public final static String DELETION_QUEUE_PREFIX = "DELETE_QUEUE:";
    public final static String RELIABILITY_QUEUE_PREFIX = "RELIABILITY_QUEUE:";

    private String generateQueueKey(String appAccountId) {
        return DELETION_QUEUE_PREFIX + appAccountId;
    }

    private String generateReliabilityQueueKey(String appAccountId) {
        return RELIABILITY_QUEUE_PREFIX + appAccountId;
    }

    /**
     * Each priority step adds 1,000,000 ms. For example, HIGH at t=5,000,000 scores 6,000,000,
     * while MEDIUM enqueued at t=3,500,000 scores 5,500,000 and is fetched first. The sum stays
     * well below 2^53, so the double holds it exactly.
     */
    private double calculateScore(int priority) {
        long timestamp = System.currentTimeMillis();
        return (priority * 1000000L) + timestamp; // Lower score = higher priority
    }

    @Override
    public boolean addEntityToQueue(String appAccountId, Long entityId, int priority) {
        Objects.requireNonNull(appAccountId, "App Account ID cannot be null");
        Objects.requireNonNull(entityId, "Entity ID cannot be null");

        double score = calculateScore(priority);
        // The score is computed once, before the retry, so every attempt writes the same score.
        return retryWithFallback(() -> {
            CacheHandler.zadd(CacheMetaData.CacheScope.GLOBAL, generateQueueKey(appAccountId), score, entityId.toString(), null);
            return true;
        }, "Failed to add entity to priority queue for app-account: " + appAccountId);
    }

    @Override
    public boolean addEntitiesToQueue(String appAccountId, Collection<Long> entityIds, int priority) {
        Objects.requireNonNull(appAccountId, "App Account ID cannot be null");
        Objects.requireNonNull(entityIds, "Entity ID list cannot be null or empty");
        if (entityIds.isEmpty()) {
            LOGGER.log(Level.WARNING, "Entity ID list is empty for app-account: {0}", appAccountId);
            return false;
        }

        // Null ids are dropped, and duplicate ids keep their first score. Each id gets its own
        // calculateScore call, so scores in one batch may differ by a few milliseconds.
        final Map<String, Double> entitiesWithScores = entityIds.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(String::valueOf, id -> calculateScore(priority), (first, second) -> first));

        return retryWithFallback(() -> {
            CacheHandler.zadd(CacheMetaData.CacheScope.GLOBAL, generateQueueKey(appAccountId), entitiesWithScores, null);
            return true;
        }, "Failed to add multiple entities to priority queue for app-account: " + appAccountId);
    }

    @Override
    public boolean isEntityInQueue(String appAccountId, Long entityId) {

        Objects.requireNonNull(appAccountId, "App Account ID must not be null.");
        Objects.requireNonNull(entityId, "Entity ID must not be null.");

        return retryWithFallback(() -> {
            Double score = CacheHandler.zscore(CacheMetaData.CacheScope.GLOBAL, generateQueueKey(appAccountId), entityId.toString());
            return score != null;
        }, String.format("Failed to verify entity existence in the queue for appAccountId: %s", appAccountId));
    }

    @Override
    public List<Long> popEntitiesForProcessing(String appAccountId, int batchSize) {
        Objects.requireNonNull(appAccountId, "App Account ID cannot be null");

        // Zero or negative sizes return an empty list without touching the cache, unlike a failed
        // fetch, which throws to the caller.
        if (batchSize <= 0) {
            LOGGER.log(Level.WARNING, "Batch size is invalid: {0}", batchSize);
            return Collections.emptyList();
        }

        String queueKey = generateQueueKey(appAccountId);
        String reliabilityQueueKey = generateReliabilityQueueKey(appAccountId);

        // The range covers every non-negative score, and the limit takes the first batchSize
        // entries from offset 0.
        List<String> entities = CacheHandler.zrangebyscore(CacheMetaData.CacheScope.GLOBAL, queueKey, 0.0, Double.MAX_VALUE, 0, batchSize);
        List<Long> entityIds = new ArrayList<>();

        // A member that is not a number makes parseLong throw partway through, leaving the earlier
        // ids already moved.
        for (String entityIdStr : entities) {
            Long entityId = Long.parseLong(entityIdStr);
            entityIds.add(entityId);
            double score = CacheHandler.zscore(CacheMetaData.CacheScope.GLOBAL, queueKey, entityIdStr);
            // The id is added to the reliability queue before it is removed from the main queue,
            // so an interruption between the two steps leaves it in both queues rather than in
            // neither.
            CacheHandler.zadd(CacheMetaData.CacheScope.GLOBAL, reliabilityQueueKey, score, entityIdStr, null);
            CacheHandler.zrem(CacheMetaData.CacheScope.GLOBAL, queueKey, entityIdStr);
        }

        return entityIds;
    }

    @Override
    public boolean markEntitiesAsProcessed(String appAccountId, List<Long> entityIds) {
        Objects.requireNonNull(appAccountId, "App Account ID cannot be null");
        Objects.requireNonNull(entityIds, "Entity ID list cannot be null");

        String reliabilityQueueKey = generateReliabilityQueueKey(appAccountId);
        // Only the reliability queue is touched, and the method returns true whether or not each
        // id was present; a null element throws.
        for (Long entityId : entityIds) {
            CacheHandler.zrem(CacheMetaData.CacheScope.GLOBAL, reliabilityQueueKey, entityId.toString());
        }
        return true;
    }

    @Override
    public boolean reAddFailedEntities(String appAccountId, List<Long> entityIds) {
        Objects.requireNonNull(appAccountId, "App Account ID cannot be null");
        Objects.requireNonNull(entityIds, "Entity ID list cannot be null");

        // Each id goes back with the score it had, so it takes its old place in line rather than
        // joining the back.
        String reliabilityQueueKey = generateReliabilityQueueKey(appAccountId);
        String queueKey = generateQueueKey(appAccountId);
        for (Long entityId : entityIds) {
            String entityIdStr = entityId.toString();
            double score = CacheHandler.zscore(CacheMetaData.CacheScope.GLOBAL, reliabilityQueueKey, entityIdStr);
            CacheHandler.zadd(CacheMetaData.CacheScope.GLOBAL, queueKey, score, entityIdStr, null);
            CacheHandler.zrem(CacheMetaData.CacheScope.GLOBAL, reliabilityQueueKey, entityIdStr);
        }
        return true;
    }

    @Override
    public void recoverUnprocessedEntities(String appAccountId) {
        Objects.requireNonNull(appAccountId, "App Account ID cannot be null");

        final String reliabilityQueueKey = generateReliabilityQueueKey(appAccountId);
        final String queueKey = generateQueueKey(appAccountId);

        // All parked ids are read in one range call, then moved one at a time with
        // add-before-remove, as in popEntitiesForProcessing.
        List<String> entityIds = CacheHandler.zrangebyscore(CacheMetaData.CacheScope.GLOBAL, reliabilityQueueKey, 0.0, Double.MAX_VALUE);
        if (entityIds.isEmpty()) {
            return;
        }

        LOGGER.info("Re-adding unprocessed entities for app account: " + appAccountId);
        for (String entityIdStr : entityIds) {
            double score = CacheHandler.zscore(CacheMetaData.CacheScope.GLOBAL, reliabilityQueueKey, entityIdStr);
            CacheHandler.zadd(CacheMetaData.CacheScope.GLOBAL, queueKey, score, entityIdStr, null);
            CacheHandler.zrem(CacheMetaData.CacheScope.GLOBAL, reliabilityQueueKey, entityIdStr);
        }
    }

    @Override
    public long getQueueSize(String appAccountId) {
        Objects.requireNonNull(appAccountId, "App Account ID cannot be null");
        String queueKey = generateQueueKey(appAccountId);
        // Counts only the main queue; ids parked in the reliability queue are not included.
        return CacheHandler.zcard(CacheMetaData.CacheScope.GLOBAL, queueKey);
    }

    @Override
    public boolean clearQueue(String appAccountId) {
        Objects.requireNonNull(appAccountId, "App Account ID cannot be null");

        String queueKey = generateQueueKey(appAccountId);
        // Only the main queue key is removed; the reliability queue for the account is left as it
        // is.
        CacheHandler.removeCache(CacheMetaData.CacheScope.GLOBAL, queueKey);
        return true;
    }

    @Override
    public List<String> getAllAppAccountKeys() {
        // Scans from cursor "0" for keys matching the deletion-queue prefix; it does not match
        // reliability-queue keys.
        return CacheHandler.scan("0", DELETION_QUEUE_PREFIX + "*");
    }

    /**
     * Retries only when an exception is thrown, up to three attempts in all. If the operation
     * returns false, that value is returned at once without a retry; after three failures it
     * returns false.
     */
    private boolean retryWithFallback(RetryableOperation operation, String errorMessage) {
        int attemptCount = 0;
        while (attemptCount < MAX_RETRY_COUNT) {
            try {
                return operation.execute();
            } catch (Exception e) {
                attemptCount++;
                LOGGER.log(Level.SEVERE, errorMessage + " Attempt {0}: {1}", new Object[]{attemptCount, e.getMessage()});
            }
        }
        return false;
    }

    @FunctionalInterface
    private interface RetryableOperation {

        boolean execute() throws Exception;
    }
}
