package com.calvodex.wsmfw.apf.discovery.api;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscEntityStatusDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscHistoryDTO;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileWaitingMethod;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.input.APFDiscInput;
import com.calvodex.wsmfw.apf.discovery.input.APFDiscInputDirector;
import com.calvodex.wsmfw.apf.discovery.service.APFDiscovery;
import com.calvodex.wsmfw.apf.discovery.service.APFDiscoveryFactory;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class APFDiscoveryController {
    private static final Logger LOGGER = Logger.getLogger(APFDiscoveryController.class.getName());

    /**
     * Initiates attribute collection process for the given app entities
     * @param refId reference id of the discovery
     * @param appConfigId appConfigId of the application for which discovery need to be initiated
     * @param appEntityIds list of entity ids for which discovery need to be triggered
     * @param discoveryProperties properties specific for that discovery
     * @param callBackClassName class which implements APFDiscoveryCallback , callback called on discovery completion
     * @param profileWaitingMethod profile waiting method for the discovery
     * @return discHistoryId
     * @throws APFDiscException When there is any exception in starting the discovery
     */
    public static Long initiateDiscovery(String refId, Long appConfigId, List<Long> appEntityIds, Properties discoveryProperties, String callBackClassName, APFDiscProfileWaitingMethod profileWaitingMethod) throws APFDiscException {
        // Builds the input from the entity list, and the factory picks the discovery
        // implementation from it. The returned id is the new discovery history id.
        APFDiscInput discInputData = APFDiscInputDirector.getDiscInitiateInputBuilder(refId, appConfigId, appEntityIds, callBackClassName, discoveryProperties, profileWaitingMethod).build();
        APFDiscovery discovery = APFDiscoveryFactory.getNewInstance(discInputData);
        return discovery.registerAndInitiateDiscovery();
    }

    /**
     * Initiates attribute collection process for the given entities and their attributes
     * @param refId reference id of the discovery
     * @param appConfigId appConfigId of the application for which discovery need to be initiated
     * @param entityVsAttributes entity vs attributes that need to be triggered
     * @param discoveryProperties properties specific for that discovery
     * @param callBackClassName class which implements APFDiscoveryCallback , callback called on discovery completion
     * @param profileWaitingMethod profile waiting method for the discovery
     * @return discHistoryId
     * @throws APFDiscException When there is any exception in starting the discovery
     */
    public static Long initiateDiscovery(String refId, Long appConfigId, Map<Long, List<Long>> entityVsAttributes, Properties discoveryProperties, String callBackClassName, APFDiscProfileWaitingMethod profileWaitingMethod) throws APFDiscException {
        // Same as the list form, but it limits collection to the given attributes of each entity.
        APFDiscInput discInputData = APFDiscInputDirector.getDiscInitiateInputBuilder(refId, appConfigId, entityVsAttributes, callBackClassName, discoveryProperties, profileWaitingMethod).build();
        APFDiscovery discovery = APFDiscoveryFactory.getNewInstance(discInputData);
        return discovery.registerAndInitiateDiscovery();
    }

    /**
     * Stops the discovery of the given history id
     * @param discHistoryId discovery identifier
     * @param remark remark to be updated for discovery history.
     * @param forceStop whether the discovery is to be stopped forcefully
     * @throws APFDiscException When there is any exception in stopping the discovery
     */
    public static void stopDiscovery(Long discHistoryId, String remark, boolean forceStop) throws APFDiscException {
        // Any failure, including a missing history row or a failed cast, is wrapped in
        // APFDiscException so callers handle a single type.
        try {
            Row discHistoryRow = APFDiscUtil.getDiscHistoryRow(discHistoryId);
            // Ref id, app config and callback class are read back from the stored history row. The
            // stop path then runs on the same implementation that started the discovery, without
            // the caller supplying them again.
            String refId = (String) discHistoryRow.get("REF_ID");
            Long appConfigId = (Long) discHistoryRow.get("APP_CONFIG_ID");
            String callbackClassName = (String) discHistoryRow.get("CALLBACK_CLASS_PATH");
            APFDiscInput discInputData = APFDiscInputDirector.getDiscStopInputBuilder(refId, appConfigId, callbackClassName).build();
            APFDiscovery discovery = APFDiscoveryFactory.getNewInstance(discInputData);
            discovery.stopDiscovery(discHistoryId, remark, forceStop);
        } catch (Exception ex) {
            throw new APFDiscException(ex);
        }
    }

    /**
     * Forcefully stops the running discoveries for the given start time
     * @param startTime discovery History start time
     * @param remark remark to be updated for discovery history.
     * @throws DataAccessException When there is any exception in getting the running discoveries
     */
    public static void stopDiscovery(long startTime, String remark) throws DataAccessException {
        // Each running discovery is force-stopped on its own. A failure is logged and skipped, so
        // one bad history cannot block stopping the rest. Only DataAccessException from fetching
        // the list reaches the caller.
        List<Long> runningDiscHistoryId = APFDiscUtil.getRunningDiscHistoryIds(startTime);
        for (Long discHistoryId : runningDiscHistoryId) {
            try {
                APFDiscoveryController.stopDiscovery(discHistoryId, remark, true);
            } catch (Exception ex) {
                // The exception itself is not logged, only the history id and a message.
                LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discHistoryId, "Exception occurred while trying to stop discovery"));
            }
        }
    }

    /**
     * Stops the discovery histories which exceed the threshold time limit
     * @param appAccountIdentifier unique identifier for the app account
     * @param thresholdInSecs time limit in seconds
     * @throws Exception When there is any exception in stopping the discovery
     */
    public static void stopDiscHistoryExceedingThresholdTime(String appAccountIdentifier, int thresholdInSecs) throws Exception {
        // The appAccountIdentifier is used only in log messages and does not filter which
        // histories are selected.
        DataObject discHistoryDO = APFDiscUtil.getDiscHistoryExceedingThresholdTimeLimitDO(thresholdInSecs);
        if (discHistoryDO.isEmpty()) {
            LOGGER.info("No disc history that exceeds threshold time (" + thresholdInSecs + " seconds) for app account id :: " + appAccountIdentifier);
            return;
        }
        Iterator<Row> discHistoryRows = discHistoryDO.getRows("APFDiscHistory");
        while (discHistoryRows.hasNext()) {
            Row discHistoryRow = discHistoryRows.next();
            Long discHistoryId = (Long) discHistoryRow.get("DISC_HISTORY_ID");
            Long appConfigId = (Long) discHistoryRow.get("APP_CONFIG_ID");
            // Two stopped runs in a row for one app config are logged as severe so they stand out.
            // The current run is stopped either way.
            if (APFDiscUtil.isLastCompletedDiscStopped(appConfigId)) {
                LOGGER.severe("Previous discovery is also STOPPED for discHistoryId :: " + discHistoryId + ", appConfigId ::  " + appConfigId + ", app account id ::  " + appAccountIdentifier + ", check!");
            }
            // A non-forced stop with the execution-time-exceeded remark key. Unlike the start-time
            // variant, a failure here propagates and leaves the remaining rows unstopped.
            APFDiscoveryController.stopDiscovery(discHistoryId, "apf.discovery.status.remark.execution_time_exceeded", false);
        }
    }

    /**
     * Gets the status of the attribute collection tasks for the given DiscHistoryId
     * @param discHistoryId discovery history Id for which the tasks status to be get
     * @return all the entity's status belongs to the disc history id
     * @throws APFDiscException While getting the status there may occur some exception, then it will be wrapped by discException
     */
    public static Map<Long, APFDiscEntityStatusDTO> getDiscEntityStatus(long discHistoryId) throws APFDiscException {
        try {
            // The delegating getters below add no logic. They only turn any exception into
            // APFDiscException.
            return APFDiscUtil.getDiscEntityStatus(discHistoryId);
        } catch (Exception ex) {
            throw new APFDiscException(ex);
        }
    }

    /**
     * Gets the status of the discovery histories for the given AppConfigId
     * @param appConfigId appConfigId for which the discHistory status to be get
     * @param startIndex discovery start index
     * @param noOfObjects number of discoveries
     * @param status discovery status
     * @return all the discHistory's status belongs to the appConfigId
     * @throws APFDiscException While getting the status there may occur some exception, then it will be wrapped by discException
     */
    public static Map<Long, APFDiscHistoryDTO> getDiscHistoryStatus(long appConfigId, int startIndex, int noOfObjects, APFDiscoveryStatus status) throws APFDiscException {
        try {
            // The paging values and status filter go through unchanged, so any range rules are the
            // ones APFDiscUtil applies.
            return APFDiscUtil.getDiscHistoryStatuses(appConfigId, startIndex, noOfObjects, status);
        } catch (Exception ex) {
            throw new APFDiscException(ex);
        }
    }

    /**
     * Gets the latest last refreshed times of the entities
     * @param appConfigId application configuration id
     * @return appEntityId vs latest last refreshed time
     * @throws APFDiscException when exception occurs while getting last refreshed times
     */
    public static Map<Long, Long> getEntitiesLastRefreshedTime(long appConfigId) throws APFDiscException {
        try {
            return APFDiscUtil.getEntitiesLastRefreshedTime(appConfigId);
        } catch (Exception ex) {
            throw new APFDiscException(ex);
        }
    }

    /**
     * Provides whether any of the given discovery processes are running
     * @param appConfigId appConfigId used for getting discHistory of appConfigId
     * @param appEntityId appEntityId used for getting discHistory of appEntityId
     * @param startTime start time used for getting the discHistory
     * @return whether any discovery process are running
     * @throws APFDiscException when any exception occurs while getting discovery process running details
     */
    public static boolean isAnyDiscProcessRunning(long appConfigId, long appEntityId, long startTime) throws APFDiscException {
        try {
            // This reports whether any discovery for the config or entity is running from
            // startTime on, as APFDiscUtil decides.
            return APFDiscUtil.isAnyDiscProcessRunning(appConfigId, appEntityId, startTime);
        } catch (Exception ex) {
            throw new APFDiscException(ex);
        }
    }
}
