/*
 * Combines an application configuration with its synced user, group and review-user counts. The
 * counts come from a cache entry keyed by the config id plus "_SYNC_RESULTS". On a cache miss they
 * are computed through APFSyncHandler for the USER and GROUP entity types. init then loads the
 * APFAppConfig and reads the three counts from the map, while the second constructor takes all
 * values directly without touching the cache or the database.
 */
package com.calvodex.wsmfw.apf.sync.model;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFAppSyncResult {
    private static Logger logger = Logger.getLogger("ADSLogger");

    private APFAppConfig appConfig;
    private Integer totalUserCount;
    private Integer totalGroupCount;
    private Integer reviewUserCount;

    public APFAppSyncResult(Long appConfigId) throws Exception {
        try {

        	// For appConfigId 42 the cache key is "42_SYNC_RESULTS". The cached value must be a
        	// HashMap or the cast fails, and that failure is wrapped by the catch below.
        	Map<String,Integer> entitySyncResults = (HashMap<String, Integer>) CacheHandler.get(appConfigId.toString()+"_SYNC_RESULTS");
            if (entitySyncResults == null) {
            	List<ApplicationConstants.APFEntityType> entityType = new ArrayList<>();
            	entityType.add(ApplicationConstants.APFEntityType.USER);
            	entityType.add(ApplicationConstants.APFEntityType.GROUP);
            	entitySyncResults = APFSyncHandler.updateAppConfigResultsEntityCount(appConfigId,entityType);
            }
            init(entitySyncResults,appConfigId);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while loading APFAppConfigSyncResultsModel for appConfigId - " + appConfigId, e);
            throw new Exception("Exception while loading APFAppConfigSyncResultsModel for appConfigId - " + appConfigId, e);
        }
    }

    public APFAppSyncResult(APFAppConfig appConfig, Integer totalUserCount, Integer totalGroupCount, Integer reviewUserCount){
        this.appConfig =appConfig;
        this.totalUserCount= totalUserCount;
        this.totalGroupCount=totalGroupCount;
        this.reviewUserCount =reviewUserCount;
    }

    public APFAppConfig getAppConfig() {
        return appConfig;
    }

    public Integer getTotalUserCount() {
        return totalUserCount;
    }

    public Integer getTotalGroupCount() {
        return totalGroupCount;
    }

    public Integer getReviewUserCount() {
    	return reviewUserCount;
    }
    
    private void init(Map<String,Integer> entitySyncResults,Long appConfigId) throws Exception {
        // Builds a fresh APFAppConfig from the id, which can throw; the counts are read only after
        // it succeeds.
        appConfig = new APFAppConfig(appConfigId);
        // A key absent from the map leaves its count null, so callers must check these Integers
        // before unboxing them.
        totalUserCount=entitySyncResults.get("TOTAL_USER_COUNT");
        totalGroupCount=entitySyncResults.get("TOTAL_GROUP_COUNT");
        reviewUserCount=entitySyncResults.get("REVIEW_USER_COUNT");

    }

}
