/*
 * Caches the threat analytics server row and its IP and URL feed rows, exposes their versions,
 * part-file progress and file metadata, and stages changes to them in one DataObject. init must
 * run first: it loads the rows, fails when there are none and, unless read-only, marks the server
 * POLLING and writes that at once. The update methods change the cached rows in memory only. flush
 * pushes the current full versions into the Versioning cache and then persists everything, while
 * read-only mode makes every update and flush return with no effect.
 */
package com.calvodex.ads.fw.common.threat.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.threat.Configuration.ThreatFeedType;
import com.calvodex.ads.fw.common.threat.Configuration.ThreatServerStatus;
import com.calvodex.ads.fw.common.threat.Versioning;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ThreatAnalyticsTableHandler {
    private static final Logger LOGGER = Logger.getLogger(ThreatAnalyticsTableHandler.class.getName());
    /**
     * Set once at construction; when true, init skips its status write and every update method and
     * flush return at once.
     */
    private boolean isReadOnly;
    /**
     * Filled by init and read by every getter and update; any feed type other than IP selects the
     * URL row.
     */
    private Row serverRow, ipFeedRow, urlFeedRow;
    /**
     * Holds all staged row changes until flush persists it.
     */
    private DataObject dataObject;
    private final Persistence persistence;

    /**
     * Defaults to a writable handler.
     */
    public ThreatAnalyticsTableHandler(Persistence persistence) {
        this(persistence, false);
    }

    public ThreatAnalyticsTableHandler(Persistence persistence, boolean isReadOnly) {
        this.persistence = persistence;
        this.isReadOnly = isReadOnly;
    }

    public void init() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSThreatAnalyticsServers"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_VERSION"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_CURRENT_FULL_VERSION"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_LOADED_PART_FILES"));
        selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_FILE_META"));
        // Joins each server to its feeds on ANALYTICS_SERVER_ID and keeps only IP and URL feeds.
        selectQuery.addJoin(new Join("ADSThreatAnalyticsServers", "ADSThreatAnalyticsFeeds", new String[]{"ANALYTICS_SERVER_ID"}, new String[]{"ANALYTICS_SERVER_ID"}, 1));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.IP.name(), 0)
                .or(new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.URL.name(), 0)));
        selectQuery.setRange(new Range(0, ThreatFeedType.values().length - 1));
        dataObject = persistence.get(selectQuery);
        // No matching rows means no server is configured, so init fails with "Database is empty".
        if (!dataObject.isEmpty()) {
            serverRow = dataObject.getFirstRow("ADSThreatAnalyticsServers");
            // Each feed row is picked by type from the fetched result, so later calls need no
            // further query.
            ipFeedRow = dataObject.getRow("ADSThreatAnalyticsFeeds", new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.IP.name(), 0));
            urlFeedRow = dataObject.getRow("ADSThreatAnalyticsFeeds", new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.URL.name(), 0));
            LOGGER.log(Level.FINE, "Server provider ID: {0}, IP currentFullVersion: {1}, URL currentFullVersion: {2}", new String[]{String.valueOf(getServerProviderId()), String.valueOf(getFeedCurrentFullVersion(ThreatFeedType.IP)), String.valueOf(getFeedCurrentFullVersion(ThreatFeedType.URL))});
            // POLLING is persisted immediately, unlike later changes, which wait for flush;
            // updateMetaFinal returns the status to IDLE if nothing else changed it.
            if (!isReadOnly) {
                serverRow.set("ANALYTICS_SERVER_STATUS", ThreatServerStatus.POLLING.ordinal());
                dataObject.updateRow(serverRow);
                persistence.update(dataObject);
            }
        } else {
            throw new Exception("Database is empty");
        }
    }

    public Long getFeedVersion(ThreatFeedType feedType) {
        Row row = feedType == ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        return (Long) row.get("ANALYTICS_FEED_VERSION");
    }

    public int getFeedLoadedPartFiles(ThreatFeedType feedType) {
        Row row = feedType == ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        return (Integer) row.get("ANALYTICS_FEED_LOADED_PART_FILES");
    }

    /**
     * Records progress in memory only; it reaches the database through flush.
     */
    public void updateLoadedPartFiles(ThreatFeedType feedType, int partNumber) throws Exception {
        if (isReadOnly) {
            return;
        }
        Row feedRow = feedType == ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        feedRow.set("ANALYTICS_FEED_LOADED_PART_FILES", partNumber);
        dataObject.updateRow(feedRow);
    }

    public JSONArray getFileMetaData(ThreatFeedType feedType) {
        Row row = feedType == ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        String fileMetaData = (String) row.get("ANALYTICS_FEED_FILE_META");
        // A null result matches the null fileMetaData that processUpdateInputStream treats as a
        // cue to read the header from the stream.
        return fileMetaData != null ? new JSONArray(fileMetaData) : null;
    }

    public void updateFileMetaData(ThreatFeedType feedType, JSONArray fileMetaData) throws DataAccessException {
        if (isReadOnly) {
            return;
        }
        Row feedRow = feedType == ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        // Stored as JSON text, or null to clear the column.
        feedRow.set("ANALYTICS_FEED_FILE_META", fileMetaData != null ? fileMetaData.toString() : null);
        dataObject.updateRow(feedRow);
    }

    public Long getFeedCurrentFullVersion(ThreatFeedType feedType) {
        Row row = feedType == ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        return (Long) row.get("ANALYTICS_FEED_CURRENT_FULL_VERSION");
    }

    public Long getServerProviderId() {
        return (Long) serverRow.get("ANALYTICS_SERVER_PROVIDER_ID");
    }

    /**
     * Sets the feed version. A major update also makes it the current full version and, for a
     * non-zero providerId, replaces the server's provider ID. The server status becomes IDLE in
     * every case.
     */
    public void updateMeta(ThreatFeedType feedType, Long version, Long providerId, boolean isMajorUpdate) throws DataAccessException {
        if (isReadOnly) {
            return;
        }
        LOGGER.log(Level.INFO, "FEED_TYPE: {0}, version: {1}, providerId: {2}, isMajorUpdate: {3}", new String[]{feedType.name(), String.valueOf(version), String.valueOf(providerId), String.valueOf(isMajorUpdate)});
        Row feedRow = feedType == ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        feedRow.set("ANALYTICS_FEED_VERSION", version);
        if (isMajorUpdate) {
            feedRow.set("ANALYTICS_FEED_CURRENT_FULL_VERSION", version);
        }
        dataObject.updateRow(feedRow);
        serverRow.set("ANALYTICS_SERVER_STATUS", ThreatServerStatus.IDLE.ordinal()); //Versions are updated, so set the threat server status to IDLE.
        if (isMajorUpdate && providerId != 0) {
            serverRow.set("ANALYTICS_SERVER_PROVIDER_ID", providerId);
        }
        dataObject.updateRow(serverRow);
    }

    /**
     * Sets only the server status, to the given status's ordinal.
     */
    public void updateMeta(ThreatFeedType feedType, ThreatServerStatus status, boolean activityStatus) throws Exception {
        if (isReadOnly) {
            return;
        }
        serverRow.set("ANALYTICS_SERVER_STATUS", status.ordinal());
        dataObject.updateRow(serverRow);
    }

    public void updateMetaFinal() throws Exception {
        if (isReadOnly) {
            return;
        }
        // Only a server still POLLING, as init left it, moves to IDLE; any status set meanwhile is
        // kept.
        if (serverRow.get("ANALYTICS_SERVER_STATUS").equals(ThreatServerStatus.POLLING.ordinal())) {
            serverRow.set("ANALYTICS_SERVER_STATUS", ThreatServerStatus.IDLE.ordinal());
            dataObject.updateRow(serverRow);
        }
    }

    /**
     * Writes through the Persistence passed in, not the constructor's. The current full versions,
     * not the latest feed versions, go to the cache with the provider ID: after updateMeta(IP, 12,
     * p, true) the IP value sent is 12.
     */
    public void flush(Persistence persistence) throws DataAccessException {
        if (isReadOnly) {
            return;
        }
        Long ipVersion = getFeedCurrentFullVersion(ThreatFeedType.IP);
        Long urlVersion = getFeedCurrentFullVersion(ThreatFeedType.URL);
        LOGGER.log(Level.INFO, "IP version: {0}, URL version: {1}", new String[]{String.valueOf(ipVersion), String.valueOf(urlVersion)});
        Versioning.loadVersionDataToCache(getServerProviderId(), ipVersion, urlVersion);
        // Commits every staged row change, including those from updateLoadedPartFiles and
        // updateFileMetaData.
        persistence.update(dataObject);
    }
}
