package com.calvodex.ads.fw.clustering.reverseproxy;

import org.json.JSONObject;

/**
 * Dispatch strategy settings sent to a standalone reverse proxy with its sync details
 * (ReverseProxyHandler.getReverseProxySyncDetails). The implementation is named by the
 * LB_DISPATCH_STRATEGY_DETAILS param; StrategyDetailsImpl is the default.
 */
public interface StrategyDetails {

    /**
     * @return the strategy settings of one cluster node, sent as "additional_node_details"
     */
    JSONObject getConfigDetailsForNodes(String proxyId, String nodeId);

    /**
     * @return the strategy settings common to all nodes, sent as "dispatch_strategy_details"
     */
    JSONObject getCommonConfigDetails(String proxyId);

    /**
     * @return the name of the dispatch strategy the proxy is to use, or null for the proxy's
     * default strategy
     */
    String getStrategyName(String proxyId);

    /**
     * @return whether the proxy may dispatch by its default strategy when this strategy gives
     * no node
     */
    boolean canFallbackToDefaultStrategy(String proxyId);
}
