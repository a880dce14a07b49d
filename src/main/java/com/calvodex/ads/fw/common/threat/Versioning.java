/*
 * Keeps the threat provider id and the current full versions of the IP and URL feeds in static
 * fields shared by all callers, backed by a cache entry and, on a miss, by a database query. init
 * must run first to supply the Persistence source. getVersionFromCache reads the cache and falls
 * back to fetchDataFromDB, which writes the values back through loadVersionDataToCache.
 * getThreatAnalyticsTreeName loads lazily while any field is still -1, and the
 * getCreatorTaxiiTreeName overloads build names from their arguments alone.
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
import com.calvodex.ads.fw.common.threat.Configuration.ThreatFeedType;
import com.calvodex.ads.fw.common.threat.TableNameConstants.ADSThreatAnalyticsFeeds;
import com.calvodex.ads.fw.common.threat.TableNameConstants.ADSThreatAnalyticsServers;
import com.calvodex.ads.fw.common.threat.util.Supplier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Versioning {

    private static final Logger LOGGER = Logger.getLogger(Versioning.class.getName());

    /**
     * A value of -1 marks a field not yet loaded, and getThreatAnalyticsTreeName checks all three
     * against it. A failed load sets providerId to 1 but sets both versions back to -1, so the
     * next tree-name call queries again.
     */
    public static Long providerId = -1L;
    public static Long ipFullVersion = -1L;
    public static Long urlFullVersion = -1L;
    /**
     * This suffix is appended to the cache key, so each suffix addresses its own entry. For
     * example, suffix "_b" and provider 3 give "ATA_3_VERSION_DATA_b".
     */
    public static String commonSpaceRedisSuffix = "";
    private static Supplier<Persistence> persistenceSupplier;


    public static void init (Supplier<Persistence> persistenceSupplier) {
        init (persistenceSupplier, "");
    }

    public static void init (Supplier<Persistence> persistenceSupplier, String commonSpaceRedisSuffix) {
        Versioning.commonSpaceRedisSuffix = commonSpaceRedisSuffix;
        Versioning.persistenceSupplier = persistenceSupplier;
    }

    /**
     * Reads the provider id and both full versions in one joined query, then stores them and
     * writes the cache. Any exception, including an empty result, is logged and replaced by
     * providerId 1 and versions -1. Those fallback values are not written to the cache.
     */
    private static void fetchDataFromDB () {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSThreatAnalyticsServers"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_CURRENT_FULL_VERSION"));
            selectQuery.addJoin(new Join("ADSThreatAnalyticsServers", "ADSThreatAnalyticsFeeds", new String[]{"ANALYTICS_SERVER_ID"}, new String[]{"ANALYTICS_SERVER_ID"}, 1));
            // Only IP and URL feed rows are selected, matching the two versions read below.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.IP.name(), 0)
                    .or(new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.URL.name(), 0)));
            // With three ThreatFeedType values this passes 2, one per selected feed type.
            selectQuery.setRange(new Range(0, Configuration.ThreatFeedType.values().length - 1)); // change length based on feed_type count

            DataObject dataObject = persistenceSupplier.get().get(selectQuery);
            if (dataObject.isEmpty()) {
                throw new Exception("Database is empty");
            }

            Row analyticsServersRow, analyticsFeedsRow;

            // Only the first server row is used, and its provider id goes into the cache key and
            // the tree names.
            analyticsServersRow = dataObject.getFirstRow("ADSThreatAnalyticsServers");
            providerId = (Long) analyticsServersRow.get(ADSThreatAnalyticsServers.ANALYTICS_SERVER_PROVIDER_ID);

            analyticsFeedsRow = dataObject.getRow("ADSThreatAnalyticsFeeds", new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.IP.name(), 0));
            ipFullVersion = (Long) analyticsFeedsRow.get(ADSThreatAnalyticsFeeds.ANALYTICS_FEED_CURRENT_FULL_VERSION);

            analyticsFeedsRow = dataObject.getRow("ADSThreatAnalyticsFeeds", new Criteria(Column.getColumn("ADSThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.URL.name(), 0));
            urlFullVersion = (Long) analyticsFeedsRow.get(ADSThreatAnalyticsFeeds.ANALYTICS_FEED_CURRENT_FULL_VERSION);

            loadVersionDataToCache (providerId, ipFullVersion, urlFullVersion);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to load data from DB");
            // default values
            providerId = 1L;
            ipFullVersion = -1L;
            urlFullVersion = -1L;
        }
    }

    /**
     * Sets the static fields first, then caches them. For example, provider 3, IP 7 and URL 9
     * store {"IP":7,"URL":9} under "ATA_3_VERSION_DATA" plus the suffix.
     */
    public static void loadVersionDataToCache (Long providerId, Long ipFullVersion, Long urlFullVersion) {
        Versioning.providerId = providerId;
        Versioning.ipFullVersion = ipFullVersion;
        Versioning.urlFullVersion = urlFullVersion;

        JSONObject versionData;
        try {
            versionData = new JSONObject();
            versionData.put(ThreatFeedType.IP.name(), ipFullVersion);
            versionData.put(ThreatFeedType.URL.name(), urlFullVersion);

            LOGGER.log(Level.INFO, "Loading: " + versionData);
            LOGGER.log(Level.INFO, "Loading to VERSION_CACHE_KEY: ATA_" + providerId + "_VERSION_DATA");
            CacheHandler.put("ATA_" + providerId + "_VERSION_DATA" + commonSpaceRedisSuffix, versionData.toString(), 5000L, false, false, true);
        } catch (JSONException e) {
            // the data always be valid. so catch is never doing anything.
        }
    }

    /**
     * Starts from the in-memory version and looks up the key for the current providerId, which is
     * -1 until loaded or 1 after a failed load. On a miss it reloads from the database and returns
     * the refreshed field. On a hit it takes the feed's entry and updates the matching field:
     * cached {"IP":7,"URL":9} with URL returns 9 and sets urlFullVersion to 9. A missing key or
     * unparsable text returns the in-memory value.
     */
    public static Long getVersionFromCache (ThreatFeedType feedType) {
        Long version = (feedType == ThreatFeedType.IP ? ipFullVersion : urlFullVersion);
        String versionDataString = (String) CacheHandler.get("ATA_" + providerId + "_VERSION_DATA" + commonSpaceRedisSuffix, false, false, true);
        // The logged key leaves out the suffix that the lookup appends.
        LOGGER.log(Level.INFO, "VERSION_CACHE_KEY: ATA_" + providerId + "_VERSION_DATA");
        if (versionDataString == null) {
            LOGGER.log(Level.INFO, "Getting version data from DB");
            fetchDataFromDB();
            version = (feedType == ThreatFeedType.IP ? ipFullVersion : urlFullVersion);
        } else {
            try {
                LOGGER.log(Level.INFO, "Fetched: " + versionDataString);
                JSONObject jsonObject = new JSONObject(versionDataString);
                if (jsonObject.has(feedType.name())) {
                    version = jsonObject.getLong(feedType.name());
                    if (feedType == ThreatFeedType.IP) {
                        ipFullVersion = version;
                    } else {
                        urlFullVersion = version;
                    }
                }
            } catch (JSONException e) {
                // malformed cache data keeps the in-memory version
            }
        }

        return version;
    }

    @Deprecated
    static String getCreatorTaxiiTreeName(Long serverId, String treeSetName) {
        return "THREAT_" + serverId + "___" + treeSetName;
    }


    public static String getCreatorTaxiiTreeName(Long serverId, Configuration.MapDBMapName treeSetName) {
        return "THREAT_" + serverId + "___" + treeSetName.toString();
    }

    /**
     * firstFullVersion comes from the caller, and the lazy load only supplies providerId. For
     * example, provider 2, version 5 and IP_RANGE give "THREAT_TA_2_5___IP_RANGE".
     */
    public static String getThreatAnalyticsTreeName(Long firstFullVersion, Configuration.MapDBMapName treeName) {
        if (providerId == -1L || ipFullVersion == -1L || urlFullVersion == -1L) {
            fetchDataFromDB ();
        }
        return "THREAT_TA_" + providerId + "_" + firstFullVersion + "___" + treeName.toString();
    }

    /**
     * Puts the version between the server id and the map name, so server 4, version 6 and URLHASH
     * give "THREAT_4_6___URLHASH".
     */
    public static String getCreatorTaxiiTreeName(Long serverId, long version, Configuration.MapDBMapName treeSetName) {
        return "THREAT_" + serverId + "_" + version + "___" + treeSetName.toString();
    }

}
