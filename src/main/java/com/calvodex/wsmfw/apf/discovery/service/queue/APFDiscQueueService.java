/*
 * Starts, completes and stops queued discovery runs through static calls. queueDiscProcess takes
 * the requested discovery profiles, adds the profiles each one requires, orders them through a
 * profile graph and passes that linear order to the queue handler. completeDiscProcess and
 * stopDiscovery do their handler work inside APFLock.synchronize, using a lock name derived from
 * the app configuration id. If completing a process fails, the discovery is stopped with an
 * internal server error remark.
 */
package com.calvodex.wsmfw.apf.discovery.service.queue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.input.APFDiscInput;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.lock.APFLock;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFDiscQueueService {
    private static final Logger LOGGER = Logger.getLogger(APFDiscQueueService.class.getName());

    
    public static void queueDiscProcess(Long discHistoryId, APFDiscInput discInputData) throws Exception {

        List<Long> discProfileIds = APFDiscQueueUtil.getDiscProfileIds(discInputData);

        List<Long> allDiscProfileIds = APFDiscQueueUtil.getAllDiscProfileIds(discInputData.getAppConfigId());

        // The mandatory-profile map is built over every profile of the app configuration. The next
        // step narrows it to the requested profiles.
        Map<Long, List<Long>> allDiscProfileVsMandatoryDiscProfiles = APFDiscQueueUtil.getDiscProfileVsMandatoryDiscProfiles(allDiscProfileIds);

        Map<Long, List<Long>> discProfileVsMandatoryDiscProfiles = APFDiscQueueUtil.getMandatoryDiscProfilesForGivenProfiles(discProfileIds, allDiscProfileVsMandatoryDiscProfiles);

        // initiateDiscProcess receives the graph's linear ordering, not the request order.
        APFDiscProfileGraph discProfileGraph = APFDiscProfileGraph.constructProfileGraph(discProfileIds, discProfileVsMandatoryDiscProfiles);
        List<Long> linearDiscProfileIds = discProfileGraph.getLinearProfileOrdering();

        APFDiscQueueHandler.initiateDiscProcess(discInputData, discHistoryId, linearDiscProfileIds, discProfileVsMandatoryDiscProfiles);
    }

    public static void completeDiscProcess(Long appConfigId, String refId, Long discHistoryId, Long discProcessId, APFDiscProfileStatus discProfileStatus, String remark) {
        try {
            String discoveryLockName = APFDiscQueueUtil.getDiscoveryQueueLockName(appConfigId);
            // Any exception from taking the lock or handling completion falls through to the
            // non-forced stop below.
            APFLock.synchronize(discoveryLockName, () -> APFDiscQueueHandler.handleDiscProcessCompletion(appConfigId, refId, discHistoryId, discProcessId, discProfileStatus, remark));
        }catch (Exception e) {
            try {
                LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, discProcessId, "Exception occurred while completing the discProcess"), e);
                // This is a non-forced stop, so the callback is triggered. If the discovery is
                // already completed, the APFDiscException it throws is only logged by the inner
                // catch.
                stopDiscovery(appConfigId, refId, discHistoryId, "apf.error.internal_server_error", false);
            } catch (Exception throwable) {
                LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, discProcessId, "Exception occurred while stopping discovery for the failed to complete discProcessId"), throwable);
            }
        }
    }

     public static void stopDiscovery(long appConfigId, String refId, long discHistoryId, String remark, boolean isForceStop) throws Exception {

         Row discHistoryRow = APFDiscUtil.getDiscHistoryRow(discHistoryId);
         // The status is read before the lock is taken.
         APFDiscoveryStatus discoveryStatus = APFDiscoveryStatus.getStatus((Integer) discHistoryRow.get("STATUS"));
         // A non-forced stop of a completed discovery is rejected. A forced stop goes ahead
         // whatever the status.
         if(!isForceStop && discoveryStatus.isCompleted()) {
             throw new APFDiscException("discovery is already completed with status "+discoveryStatus);
         }

         String lockName = APFDiscQueueUtil.getDiscoveryQueueLockName(appConfigId);
         APFLock.synchronize(lockName, () -> {
             DataObject discProcessDO = APFDiscQueueUtil.getDiscProcessDO(discHistoryId);
             // The callback fires only for non-forced stops.
             boolean triggerCallback = !isForceStop;
             APFDiscQueueHandler.stopDiscProcess(discProcessDO, refId, appConfigId, discHistoryId, remark, triggerCallback);
         });
     }
}
