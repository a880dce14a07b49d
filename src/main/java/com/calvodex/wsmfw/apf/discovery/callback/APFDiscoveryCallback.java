package com.calvodex.wsmfw.apf.discovery.callback;

import com.calvodex.wsmfw.apf.discovery.dto.APFDiscoveryResponse;

/**
 * <p>The interface used for callback purpose</p>
 * <p>The onComplete method is invoked when discovery is completed.</p>
 */
public interface APFDiscoveryCallback {
    /**
     * Invoked on getting callback about the completion of discovery
     * @param discoveryResponse the discoveryResponse
     */
    void onComplete(APFDiscoveryResponse discoveryResponse);
}
