package com.calvodex.ads.fw.clustering.persistence;

import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.calvodex.ads.fw.clustering.ClusterUtil;

import java.util.List;

/**
 * Persistence cache repository that repeats each clear or remove on the other cluster nodes when
 * clustering is enabled and active. The WOCluster variants act on the local cache only.
 */
public class ADSCacheRepoImpl extends CacheRepositoryImpl
{
    /**
     * Default constructor of ADSCacheRepoImpl.
     */
    public ADSCacheRepoImpl()
    {
        // Each instance registers itself with ClusterUtil as soon as it is constructed.
        ClusterUtil.registerPersistenceCacheRepo(this);
    }

    @Override
    public void clearCachedData()
    {
        // The local cache is cleared first, then the clear is broadcast, and only while clustering
        // is active.
        super.clearCachedData();

        if (ClusterUtil.isClusteringEnabledAndActive()) {
            // Null is passed here, whereas the table-specific overload passes the table name.
            ClusterUtil.clearCacheOnOtherNodes(null);
        }
    }

    /**
     * clear persistence cache without sending msg to other nodes.
     */
    public void clearCachedDataWOCLuster() {
        super.clearCachedData();
    }

    @Override
    public void clearCachedData(String tableName)
    {
        super.clearCachedData(tableName);

        if (ClusterUtil.isClusteringEnabledAndActive()) {
            ClusterUtil.clearCacheOnOtherNodes(tableName);
        }
    }

    /**
     * clear persistence cache without sending msg to other nodes.
     */
    public void clearCachedDataWOCluster(String tableName) {
        super.clearCachedData(tableName);
    }

    @Override
    public void removeCachedData(Object obj)
    {
        super.removeCachedData(obj);

        if (ClusterUtil.isClusteringEnabledAndActive()) {
            ClusterUtil.removeCacheOnOtherNodes(obj);
        }
    }

    @Override
    public List removeCachedData(List tableList)
    {
        // Only the locally removed rows are returned. Peers receive the same table list, but their
        // results are not collected.
        List removedRows = super.removeCachedData(tableList);

        if (ClusterUtil.isClusteringEnabledAndActive()) {
            ClusterUtil.removeCacheOnOtherNodes(tableList);
        }
        return removedRows;
    }

    /**
     * Remove cache Data without sending to peer.
     * @param tableList
     * @return
     */
    public List removeCacheDataWOCluster(List tableList) {
        List removedRows = super.removeCachedData(tableList);
        return removedRows;
    }

    /**
     * Remove cache Data without sending to peer.
     * @param obj
     */
    public void removeCacheDataWOCluster(Object obj) {
        super.removeCachedData(obj);
    }
}
