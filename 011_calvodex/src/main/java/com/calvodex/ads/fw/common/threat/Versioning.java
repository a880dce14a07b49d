/*
 * Keeps the current provider id and the full versions of the IP and URL threat feeds in static
 * fields, and mirrors them into a shared cache entry as JSON. init must run first, because the
 * database reload reads through the supplied persistence supplier and every cache key ends with
 * the given suffix. Readers call getVersionFromCache, which prefers the cache, falls back to a
 * database reload when the entry is absent, and keeps the static fields in step. The static
 * provider id is also built into MapDB tree names.
 */
package com.calvodex.ads.fw.common.threat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.threat.util.Supplier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Versioning {
    private static final Logger LOGGER = Logger.getLogger(Versioning.class.getName());

    /**
     * All three start at -1, and getThreatAnalyticsTreeName treats -1 as not yet loaded and
     * triggers a database reload.
     */
    public static Long providerId = -1L;
    public static Long ipFullVersion = -1L;
    public static Long urlFullVersion = -1L;
    /**
     * Appended to every cache key, and stays empty unless the two-argument init is used.
     */
    public static String commonSpaceRedisSuffix = "";

    private static Supplier<Persistence> persistenceSupplier;

    public static void init(Supplier<Persistence> persistenceSupplier) {
        init(persistenceSupplier, "");
    }

    public static void init(Supplier<Persistence> persistenceSupplier, String commonSpaceRedisSuffix) {
        Versioning.commonSpaceRedisSuffix = commonSpaceRedisSuffix;
        Versioning.persistenceSupplier = persistenceSupplier;
    }

    /**
     * Reads the provider id and the IP and URL full versions from the servers table joined to the
     * feeds table on ANALYTICS_SERVER_ID. It stores them in the static fields and writes them to
     * the cache. The first server row supplies the provider id, and each feed row is picked by its
     * feed type name.
     */
    private static void fetchDataFromDB() {
        // reload version from DB
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSThreatAnalyticsServers"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_CURRENT_FULL_VERSION"));
            selectQuery.addJoin(new Join("ADSThreatAnalyticsServers", "ADSThreatAnalyticsFeeds", new String[]{"ANALYTICS_SERVER_ID"}, new String[]{"ANALYTICS_SERVER_ID"}, 1));
            // Bounds the result with a range derived from the number of feed types.
            selectQuery.setRange(new Range(0, Configuration.ThreatFeedType.values().length - 1));
            final DataObject dataObject = persistenceSupplier.get().get(selectQuery);

            // Throwing here sends an empty result into the same fallback as any other failure.
            if (dataObject.isEmpty()) {
                throw new Exception("Database is empty");
            }

            Row analyticsServersRow = dataObject.getFirstRow("ADSThreatAnalyticsServers");
            providerId = (Long) analyticsServersRow.get("ANALYTICS_SERVER_PROVIDER_ID");

            Row analyticsFeedsRow = dataObject.getRow("ADSThreatAnalyticsFeeds", new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), Configuration.ThreatFeedType.IP.name(), 0));
            ipFullVersion = (Long) analyticsFeedsRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION");

            analyticsFeedsRow = dataObject.getRow("ADSThreatAnalyticsFeeds", new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), Configuration.ThreatFeedType.URL.name(), 0));
            urlFullVersion = (Long) analyticsFeedsRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION");
            loadVersionDataToCache(providerId, ipFullVersion, urlFullVersion);
            LOGGER.log(Level.INFO, "providerId : {0}, ipFullVersion : {1}, urlFullVersion : {2}", new String[]{String.valueOf(providerId), String.valueOf(ipFullVersion), String.valueOf(urlFullVersion)});
        } catch (Exception e) {
            // On any failure the provider id becomes 1 and both versions become -1, with nothing
            // written to the cache. Because the versions are -1, the next
            // getThreatAnalyticsTreeName call tries the database again.
            LOGGER.log(Level.SEVERE, "Failed to load data from DB");
            providerId = 1L;
            ipFullVersion = -1L;
            urlFullVersion = -1L;
        }
    }

    /**
     * Updates the static fields first, so they change even if building the JSON fails. For
     * example, provider 3, IP 12 and URL 9 with an empty suffix give the key ATA_3_VERSION_DATA
     * and a value mapping IP to 12 and URL to 9.
     */
    public static void loadVersionDataToCache(Long providerId, Long ipFullVersion, Long urlFullVersion) {
        Versioning.providerId = providerId;
        Versioning.ipFullVersion = ipFullVersion;
        Versioning.urlFullVersion = urlFullVersion;
        try {
            final JSONObject versionData = new JSONObject();
            versionData.put(Configuration.ThreatFeedType.IP.name(), ipFullVersion);
            versionData.put(Configuration.ThreatFeedType.URL.name(), urlFullVersion);
            // The logged key leaves out commonSpaceRedisSuffix.
            LOGGER.log(Level.INFO, "Loading: {0} to VERSION_CACHE_KEY: ATA_{1}_VERSION_DATA", new String[]{String.valueOf(versionData), String.valueOf(providerId)});
            CacheHandler.put(
                    "ATA_" + providerId + "_VERSION_DATA" + commonSpaceRedisSuffix,
                    versionData.toString(),
                    5000L,
                    false,
                    false,
                    true);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Starts from the in-memory version and replaces it with the cached value when one is present.
     * A missing cache entry triggers a full database reload, which also rewrites the cache. If the
     * cached entry lacks this feed type or fails to parse, the in-memory value is returned.
     */
    public static Long getVersionFromCache(final Configuration.ThreatFeedType feedType) {
        Long version = feedType == Configuration.ThreatFeedType.IP ? ipFullVersion : urlFullVersion;

        // The key is built from the current providerId, so the entry is found only if
        // loadVersionDataToCache used the same id.
        String versionDataString = (String) CacheHandler.get(
                "ATA_" + providerId + "_VERSION_DATA" + commonSpaceRedisSuffix,
                false,
                false,
                true
        );

        if (versionDataString == null) {
            fetchDataFromDB();
            version = feedType == Configuration.ThreatFeedType.IP ? ipFullVersion : urlFullVersion;
        } else {
            try {
                final JSONObject jsonObject = new JSONObject(versionDataString);
                if (jsonObject.has(feedType.name())) {
                    version = jsonObject.getLong(feedType.name());

                    if (feedType == Configuration.ThreatFeedType.IP) {
                        ipFullVersion = version;
                    } else {
                        urlFullVersion = version;
                    }
                }
            } catch (JSONException ignored) {
            }
        }

        return version;
    }

    @Deprecated
    static String getCreatorTaxiiTreeName(final Long serverId, final String treeSetName) {
        return "THREAT_" + serverId + "___" + treeSetName;
    }

    public static String getCreatorTaxiiTreeName(final Long serverId, final Configuration.MapDBMapName treeSetName) {
        return "THREAT_" + serverId + "___" + treeSetName.toString();
    }

    /**
     * Only the provider id comes from static state, and firstFullVersion is supplied by the
     * caller. If any static value is still -1, a reload is tried first. For example, provider 2,
     * version 15 and map M give THREAT_TA_2_15___M, using the map name's toString.
     */
    public static String getThreatAnalyticsTreeName(final Long firstFullVersion, final Configuration.MapDBMapName treeName) {
        if (providerId == -1L || ipFullVersion == -1L || urlFullVersion == -1L) {
            fetchDataFromDB();
        }
        return "THREAT_TA_" + providerId + "_" + firstFullVersion + "___" + treeName.toString();
    }

    /**
     * Puts the collection count between the server id and the map name; for example, server 7 with
     * count 4 gives THREAT_7_4___ followed by the map name.
     */
    public static String getCreatorTaxiiTreeName(final Long serverId, final long collectionCount, final Configuration.MapDBMapName treeSetName) {
        return "THREAT_" + serverId + "_" + collectionCount + "___" + treeSetName.toString();
    }
}
