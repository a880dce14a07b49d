package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;

import java.util.UUID;
import java.util.logging.Logger;

/**
 * <p>
 * Holds the key generates based on time for Rest API.<br>
 * When cluster is enabled the node name is appended in key value
 * </p>
 */
public class RestAPIKey
{
	/**
    * Used for logging.
    */
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    /**
    * RestAPIKey instance.
    */
	private static RestAPIKey instance = null;
	/**
	 * Holds the unique value to authenticate Rest API.
	 */
	private static String key = null;
	/**
	 * Holds the generated time of the unique key generated.
	 */
	private static Long generatedTime = null;
	/**
	 * Gives the instance of RestAPIKey.
	 * @return RestAPIKey
	 */
	public synchronized static RestAPIKey getInstance()
	{
		// Lazily created; synchronized so only one instance is made.
		if(instance==null)
		{
			instance=new RestAPIKey();
		}
		return instance;
	}
	
	/**
	 * <p>
	 * It generates the unique id using UUID.
	 * </p>
	 */
	public synchronized static void generateKey()
	{
	    Long currentTime = System.currentTimeMillis();
		key = UUID.randomUUID().toString();
		// In a cluster the current node name is appended to the key.
		if(ClusterUtil.isClusteringEnabled()){
			// Gives "<uuid>_<node name>".
			key = key + "_" + ClusterUtil.getCurrNodeName();
		}
		generatedTime = currentTime;
	}
	/**
	 * Validates the key whether the key generated within 2 mins if not the unique key will generate again.
	 * @return String Unique Key
	 */
	public synchronized static String getKey()
	{
		Long currentTime = System.currentTimeMillis();
		// The same key is returned until it is older than 2 minutes (120000 ms): generated at t,
		// still valid at t+120000, replaced at t+120001.
		if(key == null || generatedTime+(2*60*1000) < currentTime)
		{
			generateKey();
		}
		return key;
	}
	
}
