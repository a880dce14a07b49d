package com.calvodex.ads.fw.clustering.reverseproxy;

import org.json.JSONObject;

/**
 * The load balancer / reverse proxy that runs in front of the cluster nodes. The class is named
 * by the product (AccessModeHandler.getLoadBalancerInstance) and needs a public no-argument
 * constructor.
 */
public interface ReverseProxyServer {

	/** Builds the proxy rule and interceptors from the config and starts serving. */
	void init(JSONObject config) throws Exception;

	/**
	 * Takes no config, so the proxy serves with the one given to init.
	 */
	void start() throws Exception;

	/**
	 * Declares no checked exception, unlike start and restart.
	 */
	void stop();

	/** Applies a changed config to the running proxy. */
	void reload(JSONObject config);

	boolean isRunning();

	/** Stops the proxy and starts it again with the config. */
	void restart(JSONObject config) throws Exception;

	/** Drops sticky sessions whose nodes are no longer in use. */
	void deleteExpiredClusterStickySessions();
}
