/*
 * Declares two boolean pre-checks, each of which may throw any Exception.
 */
package com.calvodex.ads.fw.clustering;

public interface LoadBalancerPreCheck{
	public boolean createClusterPreCheck() throws Exception;
	public boolean configureAccessGatewayPreCheck() throws Exception;
}
