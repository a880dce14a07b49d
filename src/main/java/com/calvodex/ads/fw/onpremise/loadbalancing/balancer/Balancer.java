/*
 * Lifecycle of a load balancer: it can be set up, started, stopped, reloaded and restarted, and
 * asked whether it is running.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.balancer;

public interface Balancer
{
	void init() throws Exception;

	void start() throws Exception;

	void stop() throws Exception;

	void reload() throws Exception;

	void restart() throws Exception;

	boolean isRunning();
}
