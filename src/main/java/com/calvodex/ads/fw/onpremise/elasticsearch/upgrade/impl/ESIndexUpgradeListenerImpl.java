/*
 * Default listener that logs each stage and removes indices after a job ends. On COMPLETED it
 * deletes the old index; on any other status it deletes the new index, and the old one too if the
 * job is archived. Deletion goes through the handler's static deleteIndices, so a strategy must
 * already be set.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.impl;

import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.ESIndexUpgradeHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.ESIndexMetadata;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.ESIndexUpgradeListener;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.IndexUpgradeStatus;

import java.util.logging.Logger;

public class ESIndexUpgradeListenerImpl implements ESIndexUpgradeListener {

    private static final Logger LOGGER = Logger.getLogger("ESLogger");

    public ESIndexUpgradeListenerImpl() {

    }

    @Override
    public void beforeReindexing(ESIndexMetadata indexMetadata){
        LOGGER.info("BeforeReindexing called for obj "+indexMetadata);
    }

    @Override
    public void afterReindexing(ESIndexMetadata indexMetadata){
        LOGGER.info("AfterReindexing called for obj "+indexMetadata);
        // Every status except COMPLETED, including RUNNING and STOPPED, takes the cleanup branch
        // below.
        if(indexMetadata.getCurrentStatus()== IndexUpgradeStatus.COMPLETED){
            ESIndexUpgradeHandler.deleteIndices(indexMetadata.getOldIndexName());
        }else{
            ESIndexUpgradeHandler.deleteIndices(indexMetadata.getNewIndexName());
            // For an archived job that did not complete, both the new and the old index are
            // deleted.
            if(indexMetadata.isArchived()){
                ESIndexUpgradeHandler.deleteIndices(indexMetadata.getOldIndexName());
            }
        }
    }

    @Override
    public void afterReindexing(ESIndexMetadata indexMetadata, Exception exception) {
        LOGGER.info("Reindexing failed with exception "+exception.getMessage()+" Object: "+indexMetadata.toString());
        // Delegates after logging, so failed jobs get the same index cleanup as stopped ones.
        afterReindexing(indexMetadata);
    }
}
