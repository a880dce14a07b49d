package com.calvodex.ads.fw.clustering.reverseproxy;

import org.json.JSONObject;

/**
 * Default dispatch strategy settings: no strategy of its own, so the reverse proxy uses its
 * default dispatching (session stickiness over the live nodes) with no extra settings.
 */
public class StrategyDetailsImpl implements StrategyDetails {

    @Override
    public JSONObject getConfigDetailsForNodes(String proxyId, String nodeId) {
        // Empty rather than null, meaning no per-node settings.
        return new JSONObject();
    }

    @Override
    public JSONObject getCommonConfigDetails(String proxyId) {
        return new JSONObject();
    }

    @Override
    public String getStrategyName(String proxyId) {
        // null selects the proxy's default strategy.
        return null;
    }

    @Override
    public boolean canFallbackToDefaultStrategy(String proxyId) {
        // True, because with no strategy of its own the default one is the only one.
        return true;
    }
}
