package com.calvodex.ads.fw.onpremise.loadbalancing.persistence;

import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;

import java.util.List;

/**
 * The Class ADSCacheRepoImpl.
 */

public class ADSCacheRepoImpl extends CacheRepositoryImpl
{

	/**
	 * Instantiates a new ADS cache repo impl.
	 */
	public ADSCacheRepoImpl()
	{
		// Registers this instance with the cluster handler as soon as it is built, so the
		// repository is reachable before any cache call arrives.
		ClusterHandler.registerPersistenceCacheRepo(this);
	}

	/**
	 * Clears the cached data, also on the other cluster nodes.
	 */
	@Override
	public void clearCachedData()
	{
		// The local cache is cleared first; peers are only told when clustering is enabled and
		// active, so a single-node setup never sends messages.
		super.clearCachedData();
		if (ClusterUtil.isClusteringEnabledAndActive())
		{
			ClusterUtil.clearCacheOnOtherNodes(null);
		}
	}

	/**
	 * Clear cached data wo cluster.
	 */

	public void clearCachedDataWOCLuster()
	{
		// Clears only this node; meant for handling a clear that another node already broadcast,
		// so it is not echoed back to the cluster.
		super.clearCachedData();
	}

	/**
	 * Clear cached data.
	 *
	 * @param dbID the db ID
	 */
	@Override
	public void clearCachedData(String dbID)
	{
		super.clearCachedData(dbID);
		if (ClusterUtil.isClusteringEnabledAndActive())
		{
			ClusterUtil.clearCacheOnOtherNodes(dbID);
		}
	}

	/**
	 * Clear cached data W ocluster.
	 *
	 * @param dbID the db ID
	 */

	public void clearCachedDataWOCluster(String dbID)
	{
		super.clearCachedData(dbID);
	}

	/**
	 * Removes the cached data.
	 *
	 * @param refId the ref id
	 */
	@Override
	public void removeCachedData(Object refId)
	{
		super.removeCachedData(refId);
		if (ClusterUtil.isClusteringEnabledAndActive())
		{
			ClusterUtil.removeCacheOnOtherNodes(refId);
		}
	}

	/**
	 * Removes the cached data.
	 *
	 * @param tablesList the tables list
	 * @return the list
	 */
	@Override
	public List removeCachedData(List tablesList)
	{
		// The local result is kept and returned as is; broadcasting to peers does not change what
		// the caller gets back.
		List list = super.removeCachedData(tablesList);
		if (ClusterUtil.isClusteringEnabledAndActive())
		{
			ClusterUtil.removeCacheOnOtherNodes(tablesList);
		}
		return list;
	}

	/**
	 * Removes the cache data W ocluster.
	 *
	 * @param tablesList the tables list
	 * @return the list
	 */
	public List removeCacheDataWOCluster(List tablesList)
	{
		// Local-only variant for handling removals received from other nodes, so they are not
		// rebroadcast.
		return super.removeCachedData(tablesList);
	}

	/**
	 * Removes the cache data W ocluster.
	 *
	 * @param refId the ref id
	 */
	public void removeCacheDataWOCluster(Object refId)
	{
		super.removeCachedData(refId);
	}

}
