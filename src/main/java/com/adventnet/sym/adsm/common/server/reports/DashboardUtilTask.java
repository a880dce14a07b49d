/*
 * Declares a callback that adds chart points for a synced domain.
 */
package com.adventnet.sym.adsm.common.server.reports;

public interface DashboardUtilTask {
    public void addChartPointsForSyncDomain(final Long dataSourceId, final String domainNETBIOSName);
}
