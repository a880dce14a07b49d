/*
 * Holds one discovery input and hands each operation to static helpers: registration goes to
 * APFDiscUtil, while initiation and stopping go to APFDiscQueueService. Any exception from those
 * calls is rethrown wrapped in APFDiscException. A failed initiation is first passed to
 * APFDiscQueueHandler along with the app config id, ref id and history id.
 * registerAndInitiateDiscovery queues only after registration succeeds, since initiation needs the
 * id that registration returns.
 */
package com.calvodex.wsmfw.apf.discovery.service;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.input.APFDiscInput;
import com.calvodex.wsmfw.apf.discovery.service.queue.APFDiscQueueHandler;
import com.calvodex.wsmfw.apf.discovery.service.queue.APFDiscQueueService;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation for interacting with APF Discovery Module
 * 
 */
public final class APFDiscoveryImpl implements APFDiscovery {

    private static final Logger LOGGER = Logger.getLogger(APFDiscoveryImpl.class.getName());

    /**
     * Used by every operation of this instance; its ref id and app config id tag the log messages
     * and the queue calls.
     */
    private final APFDiscInput discInputData;

    /*
     * Constructors
     */
    APFDiscoveryImpl(final APFDiscInput discInputData) {
        this.discInputData = discInputData;
    }

    @Override
    public Long registerDiscovery() throws APFDiscException {
        try {
            final Long discHistoryId = APFDiscUtil.registerDiscovery(discInputData);
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discInputData.getRefId(), discHistoryId, "Registered discovery"));
            return discHistoryId;
        } catch(final Exception e) {
            throw new APFDiscException(e);
        }
    }

    @Override
    public void initiateDiscovery(final Long discHistoryId) throws APFDiscException {
        try {
            APFDiscQueueService.queueDiscProcess(discHistoryId, discInputData);
        } catch(final Exception e) {
            // Runs before the wrap, so the failure handler gets the original exception together
            // with this discovery's identifiers.
            APFDiscQueueHandler.handleInitiateDiscoveryException(e, discInputData.getAppConfigId(), discInputData.getRefId(), discHistoryId);
            throw new APFDiscException(e);
        }
    }

    @Override
    public long registerAndInitiateDiscovery() throws APFDiscException {
        // If registration throws, initiation is never attempted; the returned Long is unboxed to
        // the primitive return type.
        final Long discHistoryId = registerDiscovery();
        initiateDiscovery(discHistoryId);
        return discHistoryId;
    }

    @Override
    public void stopDiscovery(final Long discHistoryId, final String remark, final boolean isForceStop) throws APFDiscException {
        try {
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discInputData.getRefId(), discHistoryId, "Proceeding to stop discovery"));
            APFDiscQueueService.stopDiscovery(discInputData.getAppConfigId(), discInputData.getRefId(), discHistoryId, remark,
                isForceStop);
        } catch(final Exception e) {
            throw new APFDiscException(e);
        }
    }
}
