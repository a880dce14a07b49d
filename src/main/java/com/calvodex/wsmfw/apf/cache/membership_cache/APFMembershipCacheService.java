/*
 * Provides a lazily created singleton that keeps no per-request state. For every call it obtains a
 * fresh APFMembershipDataProcessor from the membership type for the given app config and delegates
 * to it. Removal runs in a fixed order: all parent ids are written to a buffer table in one call,
 * each parent is processed in turn, and the buffer table is removed in a finally block. Reading
 * and removing cache entries are passed straight to the processor.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.wsmfw.apf.cache.membership_cache.data_provider.APFMembershipDataProcessor;
import com.calvodex.wsmfw.apf.cache.membership_cache.dto.APFMemberCache;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFMembershipType;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFMembershipCacheService {

    private static final Logger LOGGER = Logger.getLogger(APFMembershipCacheService.class.getName());
    /**
     * Assigned once, inside the synchronized block of getInstance.
     */
    private static APFMembershipCacheService membershipCacheService = null;

    private APFMembershipCacheService() {
    }

    public static APFMembershipCacheService getInstance() {
        // Fast path that takes no lock once the instance exists.
        if (membershipCacheService != null) {
            return membershipCacheService;
        }
        synchronized (APFMembershipCacheService.class) {
            // A second thread may have passed the first check while this one waited for the lock.
            // Rechecking here keeps a second instance from being created.
            if (membershipCacheService != null) {
                return membershipCacheService;
            }
            membershipCacheService = new APFMembershipCacheService();
        }
        return membershipCacheService;
    }

    public void computeAndRemoveMembershipData(APFMembershipType membershipType, Long appConfigId, List<Object> parentIds) throws Exception {

        APFMembershipDataProcessor dataProcessor = membershipType.getNewInstance(appConfigId);
        computeAndRemoveMembershipDataInternal(dataProcessor, parentIds);
    }

    private void computeAndRemoveMembershipDataInternal(APFMembershipDataProcessor dataProcessor, List<Object> parentObjectIds) throws Exception {

        // The start time feeds both log lines; the second one logs the elapsed milliseconds.
        long time = System.currentTimeMillis();

        try {

            LOGGER.log(Level.FINE, "started membership remove cache process @ :: " + time);

            // The whole id list is dumped before any parent is processed. With an empty list, the
            // dump still runs, the loop does nothing, and the buffer is then removed.
            dataProcessor.dumpDataToBufferTable(parentObjectIds);

            for (Object parentId : parentObjectIds) {
                dataProcessor.process(parentId);
            }
        } finally {

            // This runs after success or failure. An exception from dump or process propagates
            // after cleanup, unless removeBufferTable itself throws, in which case its exception
            // replaces the earlier one.
            dataProcessor.removeBufferTable();
            LOGGER.log(Level.FINE, "Completed membership remove cache process @ :: " + (System.currentTimeMillis() - time) + " ms");
        }
    }


    /**
     * Each lookup builds its own processor, so no processor state carries over between calls.
     */
    public Map<Long, APFMemberCache> getObjectInfoMap(APFMembershipType membershipType, Long appConfigId, List<Long> objectIds, APFGroupMemberType memberType) throws APFException, DataAccessException {

        APFMembershipDataProcessor membershipDataProcessor = membershipType.getNewInstance(appConfigId);
        return membershipDataProcessor.getOrComputeCache(memberType, objectIds);
    }


    public void removeMembershipCache(APFMembershipType membershipType, APFGroupMemberType memberType, Long appConfigId, List<Long> objectIds) throws APFException {

        APFMembershipDataProcessor membershipDataProcessor = membershipType.getNewInstance(appConfigId);
        membershipDataProcessor.removeCache(memberType, objectIds);
    }
}
