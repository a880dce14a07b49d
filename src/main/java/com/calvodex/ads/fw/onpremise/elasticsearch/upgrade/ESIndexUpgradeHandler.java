/*
 * Drains a queue of index reindexing jobs through a strategy chosen by the ES version, calling
 * every attached listener before and after each job. The strategy and version are static, so each
 * new handler replaces them for all instances and for the static deleteIndices that listeners
 * call. The constructors that take no argument or a version run init, which loads the strategy by
 * reflection and attaches a default listener; the strategy constructor skips init, so it starts
 * with no listeners. startReindexing keeps the job in progress in currentReindexingIndex, where
 * stopReindexing and getCurrentObjStatus read it.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.upgrade;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexUpgradeStrategy;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.impl.ESIndexUpgradeListenerImpl;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.ESIndexMetadata;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.ESIndexUpgradeListener;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.IndexUpgradeStatus;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ESIndexUpgradeHandler {

    /**
     * Holds the job being reindexed and is null between jobs.
     */
    private ESIndexMetadata currentReindexingIndex = null;

    private static final Logger LOGGER = Logger.getLogger("ESLogger");

    /**
     * Listeners are called in the order they were attached, with the default listener first
     * whenever init has run.
     */
    private final ArrayList<ESIndexUpgradeListener> listeners = new ArrayList<>();

    private ESIndexUpgradeListener defaultListener;

    /**
     * Static so that deleteIndices can reach it without an instance; it stays null until some
     * handler sets it.
     */
    private static ESIndexUpgradeStrategy indexUpgradeStrategy;

    private final ConcurrentLinkedQueue<ESIndexMetadata> queue;

    private static String esVersion;

    public ESIndexUpgradeHandler() {
        // When the property is missing the version is "", which is not "6.5.4", so the 5.6.4
        // transport strategy is chosen.
        esVersion = ESFileUtils.getESProperty("es.version", String.class, "");
        init(esVersion);
        queue = new ConcurrentLinkedQueue<>();
    }

    public ESIndexUpgradeHandler(String esVersion) {
        ESIndexUpgradeHandler.esVersion = esVersion;
        init(esVersion);
        queue = new ConcurrentLinkedQueue<>();
    }

    public ESIndexUpgradeHandler(ESIndexUpgradeStrategy esIndexUpgradeStrategy) {
        indexUpgradeStrategy = esIndexUpgradeStrategy;
        queue = new ConcurrentLinkedQueue<>();
    }

    public void init(String esVersion) {
        try {
            // Only the exact string "6.5.4" selects the REST client strategy; any other value,
            // including null-free blanks or other versions, falls back to 5.6.4.
            if(esVersion.equals("6.5.4")){
                indexUpgradeStrategy = (ESIndexUpgradeStrategy)Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4.ESIndexUpgradeStrategyImpl").newInstance();
            }else {
                indexUpgradeStrategy = (ESIndexUpgradeStrategy)Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4.ESIndexUpgradeStrategyImpl").newInstance();
            }
            defaultListener = new ESIndexUpgradeListenerImpl();
            attachListener(defaultListener);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching Index Upgrade Strategy: ", e);
            // Rethrows as unchecked, so the constructor that called init fails and no half-built
            // handler is returned.
            throw new RuntimeException("Error while fetching Index Upgrade Strategy: " + e.getMessage(), e);
        }
    }

    public static boolean deleteIndices(String... indices) {
        return indexUpgradeStrategy.deleteIndices(indices);
    }

    public void startReindexing() {
        // Jobs added while the loop runs are processed too, since the loop stops only when the
        // queue is empty; poll can still return null if another thread empties the queue between
        // the size check and the poll, hence the null check.
        while(queue.size() != 0) {
            currentReindexingIndex = queue.poll();
            if(currentReindexingIndex!= null) {
                try {
                    for (ESIndexUpgradeListener listener : listeners) {
                        listener.beforeReindexing(currentReindexingIndex);
                    }
                    indexUpgradeStrategy.startReindexing(currentReindexingIndex);
                    for (ESIndexUpgradeListener listener : listeners) {
                        listener.afterReindexing(currentReindexingIndex);
                    }
                }catch (Exception e){
                    LOGGER.info("Exception occurred during reindexing, "+e.getMessage());
                    indexUpgradeStrategy.handleFailure(currentReindexingIndex);
                    for(ESIndexUpgradeListener listener : listeners){
                        listener.afterReindexing(currentReindexingIndex, e);
                    }
                }
                // Cleared on both success and failure, so stopReindexing does nothing between
                // jobs.
                currentReindexingIndex = null;
            }
        }
    }

    public void stopReindexing() {
        LOGGER.info("Stopping the Reindexing process");
        // Acts only while a job is in progress and not yet COMPLETED; with an empty queue or
        // between jobs the call only logs.
        if(currentReindexingIndex!=null
                && !(currentReindexingIndex.getCurrentStatus()== IndexUpgradeStatus.COMPLETED)) {
            indexUpgradeStrategy.stopReindexing(currentReindexingIndex);
            for (ESIndexUpgradeListener listener : listeners) {
                listener.afterReindexing(currentReindexingIndex);
            }
        }
    }

    public void addToQueue(ESIndexMetadata indexMetadata){
        queue.add(indexMetadata);
    }

    public void addAllToQueue(List<ESIndexMetadata> indexMetadatas){
        // Skips jobs already in the queue by equals, which for ESIndexMetadataImpl compares the
        // old index name only. Duplicates inside the given list are not filtered, because contains
        // checks the queue before any of them are added: an empty queue plus the list [A, A] ends
        // up holding A twice.
        queue.addAll(indexMetadatas.stream().filter(indexMetadata -> !queue.contains(indexMetadata)).collect(Collectors.toList()));
    }

    public void removeFromQueue(List<ESIndexMetadata> indexMetadatas){
        // Removal also matches by equals, so any job with the same old index name is removed.
        queue.removeAll(indexMetadatas);
    }

    public void clearQueue(){
        queue.clear();
    }

    public void attachListener(ESIndexUpgradeListener listener){
        listeners.add(listener);
    }

    public void detachListener(ESIndexUpgradeListener listener){
        listeners.remove(listener);
    }

    public void detachDefaultListener(){
        // Removes the listener that init attached; when init never ran defaultListener is null and
        // nothing is removed.
        detachListener(defaultListener);
    }

    public ESIndexMetadata getCurrentObjStatus(){
        return currentReindexingIndex;
    }
}
