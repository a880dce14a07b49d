/*
 * Clears cached dashboard graph data so the graphs are built again. Each public method first reads
 * graph ids from O365_DASHBOARD_GRAPHS by user, then deletes the matching rows of
 * O365_DASHBOARD_GRAPHS_VS_CACHE. One method is limited to one user and one account; the other
 * covers several users and every account. Exceptions are logged at INFO and not passed to the
 * caller.
 */
package com.calvodex.o365.server.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.o365.server.cache.constants.DashboardCacheConstants;
import com.calvodex.o365.server.db.DBUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DashboardHandler {

    private static final Logger logger = Logger.getLogger(DashboardHandler.class.getName());

    /**
     * Drops the cached graph data of the user's dashboard graphs for the account, so the
     * graphs are built again from the fresh report data.
     */
    public static void updateDashboard(Long userId, Long accountId) {
        try {
            List<Long> graphIds = getGraphIds(new Criteria(Column.getColumn(DashboardCacheConstants.O365_DASHBOARD_GRAPHS, DashboardCacheConstants.USER_ID), userId, QueryConstants.EQUAL));
            // Skips the delete when the user has no graphs, so no IN criteria is built from an
            // empty id list.
            if (!graphIds.isEmpty()) {
                // The account condition keeps other accounts' cache rows for the same graphs.
                DBUtil.deleteRows(new Criteria(Column.getColumn(DashboardCacheConstants.O365_DASHBOARD_GRAPHS_VS_CACHE, DashboardCacheConstants.DASHBOARD_GRAPH_ID), graphIds.toArray(), QueryConstants.IN)
                        .and(new Criteria(Column.getColumn(DashboardCacheConstants.O365_DASHBOARD_GRAPHS_VS_CACHE, DashboardCacheConstants.O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL)));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating dashboard", e);
        }
    }

    /**
     * Drops the cached graph data of all dashboard graphs of the given users.
     */
    public static void invalidateGraphCachesForUsers(List<Long> userIds) {
        try {
            // A null or empty list returns before any query is run.
            if (userIds == null || userIds.isEmpty()) {
                return;
            }
            List<Long> graphIds = getGraphIds(new Criteria(Column.getColumn(DashboardCacheConstants.O365_DASHBOARD_GRAPHS, DashboardCacheConstants.USER_ID), userIds.toArray(), QueryConstants.IN));
            if (!graphIds.isEmpty()) {
                // There is no account condition here, so the cache rows of every account for these
                // graphs are dropped.
                DBUtil.deleteRows(new Criteria(Column.getColumn(DashboardCacheConstants.O365_DASHBOARD_GRAPHS_VS_CACHE, DashboardCacheConstants.DASHBOARD_GRAPH_ID), graphIds.toArray(), QueryConstants.IN));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while invalidating graph caches", e);
        }
    }

    private static List<Long> getGraphIds(Criteria criteria) {
        // DBUtil returns an empty list when the read fails, so the callers then delete nothing.
        return DBUtil.getColumnValuesAsArray(DashboardCacheConstants.O365_DASHBOARD_GRAPHS, DashboardCacheConstants.DASHBOARD_GRAPH_ID, criteria);
    }
}
