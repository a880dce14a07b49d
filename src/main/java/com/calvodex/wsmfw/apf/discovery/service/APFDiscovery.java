/*
 * Declares discovery operations keyed by a history id: register to obtain the id, then initiate or
 * stop by that id, or register and initiate in one call.
 */
package com.calvodex.wsmfw.apf.discovery.service;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

/**
 * Interface for APF Discovery operations
 * 
 */
public interface APFDiscovery {
    Long registerDiscovery() throws APFDiscException;

    void initiateDiscovery(Long discHistoryId) throws APFDiscException;

    long registerAndInitiateDiscovery() throws APFDiscException;

    void stopDiscovery(Long discHistoryId, String remark, boolean isForceStop) throws APFDiscException;
}
