package com.calvodex.rmp.sharepoint.beans.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.beans.Site;
import com.calvodex.rmp.sharepoint.beans.SiteCollection;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SiteManager keeps one {@link Site} per row of RMPSPSites and one {@link SiteCollection} per row
 * of RMPSPSiteCollections. Registering again keeps the existing objects (and their locks) and
 * refreshes their details.
 */
public class SiteManager {

    /**
     * Volatile is what makes the double-checked locking below correct: without it, another thread
     * could see a reference to a not yet constructed SiteManager.
     */
    private static volatile SiteManager instance = null;
    private final Map<Long, Site> sitesHash = new ConcurrentHashMap<>();
    private final Map<Long, SiteCollection> siteCollectionsHash = new ConcurrentHashMap<>();

    public static SiteManager getSiteManager() {
        if (instance == null) {
            synchronized (SiteManager.class) {
                // Checked again under the lock, as two threads can both pass the first check; only
                // one creates the instance.
                if (instance == null) {
                    instance = new SiteManager();
                }
            }
        }
        return instance;
    }

    private SiteManager() {
    }

    /**
     * The registered site; a site not yet registered is read from RMPSPSites. Null when there is
     * no such site.
     */
    public Site getSite(Long siteId) {
        // A registered site is answered from memory with no database read, so its details are only
        // as fresh as the last registration.
        Site site = sitesHash.get(siteId);
        if (site == null) {
            try {
                DataObject dObj = CommonUtil.getPersistenceLite().get("RMPSPSites", new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), siteId, QueryConstants.EQUAL));
                if (!dObj.isEmpty()) {
                    // Registering here means later calls, and every thread, get this same Site and
                    // its lock.
                    site = registerSite(dObj.getFirstRow("RMPSPSites"));
                }
            } catch (Exception e) {
                // On failure the site is not registered and null is answered, the same as for an
                // unknown id.
                LogWriter.sharepoint.severe("Exception in SiteManager.getSite : " + LogWriter.getStackTrace(e));
            }
        }
        return site;
    }

    private Site registerSite(Row row) {
        Long siteId = (Long) row.get("SITE_ID");
        // computeIfAbsent keeps an existing Site, so threads holding its lock or listed in its
        // operations keep the same object. Only the fields below are refreshed.
        Site site = sitesHash.computeIfAbsent(siteId, id -> new Site(id, (String) row.get("GUID"), (String) row.get("PARENT_GUID"), (Long) row.get("SITE_COLLECTION_ID"), (Boolean) row.get("IS_DELETED"), (String) row.get("TITLE"), (String) row.get("SITE_URL")));
        site.guid = (String) row.get("GUID");
        site.parentGuid = (String) row.get("PARENT_GUID");
        site.siteCollectionId = (Long) row.get("SITE_COLLECTION_ID");
        // Null counts as not deleted.
        site.isDeleted = Boolean.TRUE.equals(row.get("IS_DELETED"));
        site.title = (String) row.get("TITLE");
        site.url = (String) row.get("SITE_URL");
        // TEAM_GUID is not a constructor argument; it is set only here, also for new sites.
        site.teamGuid = (String) row.get("TEAM_GUID");
        return site;
    }

    /**
     * Registers every row of RMPSPSites. Failures are logged; the sites registered before stay.
     */
    public static void registerAllSites() {
        try {
            // A null criteria reads every row of the table.
            DataObject dObj = CommonUtil.getPersistenceLite().get("RMPSPSites", (Criteria) null);
            for (Iterator<?> itr = dObj.getRows("RMPSPSites"); itr.hasNext();) {
                // A row that throws stops the loop: sites before it stay registered and later ones
                // are skipped.
                getSiteManager().registerSite((Row) itr.next());
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SiteManager.registerAllSites : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Registers every row of RMPSPSiteCollections. Failures are logged; the collections
     * registered before stay.
     */
    public static void registerAllSiteCollections() {
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get("RMPSPSiteCollections", (Criteria) null);
            for (Iterator<?> itr = dObj.getRows("RMPSPSiteCollections"); itr.hasNext();) {
                Row row = (Row) itr.next();
                // An existing SiteCollection object is kept and only its details are refreshed.
                SiteCollection siteCollection = getSiteManager().siteCollectionsHash.computeIfAbsent((Long) row.get("SITE_COLLECTION_ID"), id -> new SiteCollection(id, (String) row.get("GUID"), (Boolean) row.get("IS_DELETED")));
                siteCollection.guid = (String) row.get("GUID");
                siteCollection.isDeleted = Boolean.TRUE.equals(row.get("IS_DELETED"));
            }
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in SiteManager.registerAllSiteCollections : " + LogWriter.getStackTrace(e));
        }
    }
}
