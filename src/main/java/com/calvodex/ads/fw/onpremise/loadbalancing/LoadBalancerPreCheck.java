package com.calvodex.ads.fw.onpremise.loadbalancing;

/**
 * Each load balanced ADS Product should implement this interface if it wants to include its specific prechecks to be
 * performed before creating and updating the clustering configuration.
 * 
 *
 */
public interface LoadBalancerPreCheck
{

    /**
     * Throwing an exception is what blocks creation; the returned boolean is not checked by the
     * callers here.
     */
    public boolean createClusterPreCheck() throws Exception;

}
