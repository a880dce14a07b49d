/*
 * Blocks cluster creation while smart-card authentication is enabled by throwing a
 * ClusterException that carries a message key. Otherwise both checks pass, and configuring an
 * access gateway is never blocked here.
 */
package com.calvodex.ads.server.clustering;

import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.clustering.ClusterException;
import com.calvodex.ads.fw.clustering.LoadBalancerPreCheck;

public class AD360HAPreCheck implements LoadBalancerPreCheck {

    @Override
    public boolean createClusterPreCheck() throws Exception {
        if (SmartCardHandler.isSmartCardEnabled()) {
            throw new ClusterException("ads.cluster.smart_card_enabled");
        }
        return true;
    }

    @Override
    public boolean configureAccessGatewayPreCheck() throws Exception {
        return true;
    }
}
