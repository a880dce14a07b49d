/*
 * Loads the analytics server row and its IP and URL feed rows in one joined query, then keeps them
 * in memory so callers can read and edit feed versions, loaded part counts, file metadata and
 * server status. init must run first: it fills the shared DataObject and row fields and, unless
 * read-only, writes the server status as POLLING at once. The update methods change only the
 * in-memory rows, and nothing more reaches the database until flush. flush also pushes the full
 * versions and provider id into Versioning's cache. In read-only mode every writer and flush
 * returns without effect.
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
import com.calvodex.ads.fw.common.threat.Configuration;
import com.calvodex.ads.fw.common.threat.Versioning;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ThreatAnalyticsTableHandler {
    private static final Logger LOGGER = Logger.getLogger(ThreatAnalyticsTableHandler.class.getName());

    private final Persistence persistence;

    /**
     * Holds the joined result from init; the three Row fields below point into it, so edits to
     * them go out with the next persistence.update of this object.
     */
    private DataObject dataObject;
    private Row serverRow;
    private Row ipFeedRow;
    private Row urlFeedRow;
    /**
     * When true, init skips the POLLING write and every update method and flush return at once,
     * leaving the rows as they were read.
     */
    private boolean isReadOnly;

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
        // Joins feeds to servers on ANALYTICS_SERVER_ID so one query returns the server together
        // with its feed rows.
        selectQuery.addJoin(new Join("ADSThreatAnalyticsServers", "ADSThreatAnalyticsFeeds", new String[] { "ANALYTICS_SERVER_ID" }, new String[] { "ANALYTICS_SERVER_ID" }, 1));
        // Bounds the result by a limit derived from the number of feed types.
        selectQuery.setRange(new Range(0, Configuration.ThreatFeedType.values().length - 1));

        this.dataObject = persistence.get(selectQuery);
        // An empty result means no server row exists, which init reports by throwing rather than
        // leaving the row fields null.
        if (!dataObject.isEmpty()) {
            // Only the first server row is kept; feed rows are picked out by ANALYTICS_FEED_TYPE
            // text, which is the enum constant's name.
            serverRow = dataObject.getFirstRow("ADSThreatAnalyticsServers");
            ipFeedRow = dataObject.getRow("ADSThreatAnalyticsFeeds", new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), Configuration.ThreatFeedType.IP.name(), 0));
            urlFeedRow = dataObject.getRow("ADSThreatAnalyticsFeeds", new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), Configuration.ThreatFeedType.URL.name(), 0));
            LOGGER.log(Level.INFO, "Server: \n" + serverRow);
            LOGGER.log(Level.INFO, "IP: \n" + ipFeedRow);
            LOGGER.log(Level.INFO, "URL: \n" + urlFeedRow);

            if (!isReadOnly) {
                // Status is stored as the enum ordinal, and this write is persisted right away,
                // unlike the later updates, so POLLING is recorded before any feed work starts.
                serverRow.set("ANALYTICS_SERVER_STATUS", Configuration.ThreatServerStatus.POLLING.ordinal());
                dataObject.updateRow(serverRow);
                persistence.update(dataObject);
            }
        } else {
            throw new Exception("Database is empty");
        }
    }

    public Long getFeedVersion(Configuration.ThreatFeedType feedType) {
        // Any type other than IP, DOMAIN included, reads the URL row; every per-feed method below
        // makes the same choice.
        Row row = feedType == Configuration.ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        return (Long) row.get("ANALYTICS_FEED_VERSION");
    }

    public int getFeedLoadedPartFiles(Configuration.ThreatFeedType feedType) {
        Row row = feedType == Configuration.ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        // Unboxing the Integer throws NullPointerException if the column holds null.
        return (Integer) row.get("ANALYTICS_FEED_LOADED_PART_FILES");
    }

    public void updateLoadedPartFiles(Configuration.ThreatFeedType feedType, int partNumber) throws Exception {
        if (isReadOnly) {
            return;
        }

        Row feedRow = feedType == Configuration.ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        // Only the in-memory row changes here; flush writes it.
        feedRow.set("ANALYTICS_FEED_LOADED_PART_FILES", partNumber);
        dataObject.updateRow(feedRow);
    }

    public JSONArray getFileMetaData(Configuration.ThreatFeedType feedType) {
        Row row = feedType == Configuration.ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        String fileMetaData = (String) row.get("ANALYTICS_FEED_FILE_META");
        // The column holds the array's JSON text; a null column gives null rather than an empty
        // array.
        return fileMetaData != null ? new JSONArray(fileMetaData) : null;
    }

    public void updateFileMetaData(Configuration.ThreatFeedType feedType, JSONArray fileMetaData) throws DataAccessException {
        if (isReadOnly) {
            return;
        }

        Row feedRow = feedType == Configuration.ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        // Stores the JSON text form so getFileMetaData can parse it back.
        feedRow.set("ANALYTICS_FEED_FILE_META", fileMetaData != null ? fileMetaData.toString() : null);
        dataObject.updateRow(feedRow);
    }

    public Long getFeedCurrentFullVersion(Configuration.ThreatFeedType feedType) {
        Row row = feedType == Configuration.ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        return (Long) row.get("ANALYTICS_FEED_CURRENT_FULL_VERSION");
    }

    public Long getServerProviderId() {
        return (Long) serverRow.get("ANALYTICS_SERVER_PROVIDER_ID");
    }

    /**
     * Records a new feed version and returns the server to IDLE. Example: a major update with
     * version 42 and providerId 7 sets both the feed version and current full version to 42 and
     * the provider id to 7; a later minor update with version 43 sets only the feed version,
     * leaving the full version at 42 and the provider unchanged.
     */
    public void updateMeta(Configuration.ThreatFeedType feedType, Long version, Long providerId, boolean isMajorUpdate) throws DataAccessException {
        if (isReadOnly) {
            return;
        }

        LOGGER.log(Level.INFO, "For FEED_TYPE: " + feedType.name() + ", Got version: " + version);

        Row feedRow = feedType == Configuration.ThreatFeedType.IP ? ipFeedRow : urlFeedRow;
        feedRow.set("ANALYTICS_FEED_VERSION", version);
        if (isMajorUpdate) {
            LOGGER.log(Level.INFO, "For FEED_TYPE: " + feedType.name() + ", Got version: " + version + ", updating full version feedRow");
            feedRow.set("ANALYTICS_FEED_CURRENT_FULL_VERSION", version);
        }
        dataObject.updateRow(feedRow);

        serverRow.set("ANALYTICS_SERVER_STATUS", Configuration.ThreatServerStatus.IDLE.ordinal());
        // providerId is unboxed only when isMajorUpdate is true, so a null id passes for minor
        // updates; an id of 0 keeps the stored provider.
        if (isMajorUpdate && providerId != 0) {
            LOGGER.log(Level.INFO, "For FEED_TYPE: " + feedType.name() + ", Got version: " + version + ", updating provider id");
            serverRow.set("ANALYTICS_SERVER_PROVIDER_ID", providerId);
        }
        dataObject.updateRow(serverRow);
    }

    public void updateMeta(Configuration.ThreatFeedType feedType, Configuration.ThreatServerStatus status, boolean activityStatus) throws Exception {
        if (isReadOnly) {
            return;
        }

        // Sets the server status straight from the given enum's ordinal; the change waits for
        // flush.
        serverRow.set("ANALYTICS_SERVER_STATUS", status.ordinal());

        dataObject.updateRow(serverRow);
    }

    public void updateMetaFinal() throws Exception {
        if (isReadOnly) {
            return;
        }

        // Resets only a status still at POLLING, so a status set earlier by an updateMeta call
        // survives this final step.
        if (serverRow.get("ANALYTICS_SERVER_STATUS").equals(Configuration.ThreatServerStatus.POLLING.ordinal())) {
            serverRow.set("ANALYTICS_SERVER_STATUS", Configuration.ThreatServerStatus.IDLE.ordinal());
            dataObject.updateRow(serverRow);
        }
    }

    public void flush(Persistence persistence) throws DataAccessException {
        if (isReadOnly) {
            return;
        }
        // The Versioning cache gets the current full versions, not the latest feed versions, plus
        // the server provider id, and it is loaded before the database write.
        Long ipVersion = getFeedCurrentFullVersion(Configuration.ThreatFeedType.IP);
        Long urlVersion = getFeedCurrentFullVersion(Configuration.ThreatFeedType.URL);
        LOGGER.log(Level.INFO, "IP version: " + ipVersion + ", URL version: " + urlVersion);
        Versioning.loadVersionDataToCache(getServerProviderId(), ipVersion, urlVersion);
        LOGGER.log(Level.INFO, "DataObject: \n" + dataObject);
        // Writes through the persistence passed in, not the one held since construction.
        persistence.update(dataObject);
    }
}
