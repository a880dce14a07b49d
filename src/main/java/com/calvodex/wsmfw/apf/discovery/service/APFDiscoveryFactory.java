package com.calvodex.wsmfw.apf.discovery.service;

import com.calvodex.wsmfw.apf.discovery.input.APFDiscInput;

/**
 * Factory for creating instances of {@link APFDiscovery}, which performs all
 * the discovery operations
 */
public class APFDiscoveryFactory {

    /**
     * Not instantiable; use getNewInstance.
     */
    private APFDiscoveryFactory() {
    }

    /**
     * Each call returns a new instance bound to the given input.
     */
    public static APFDiscovery getNewInstance(final APFDiscInput discInputData) {
        return new APFDiscoveryImpl(discInputData);
    }
}
