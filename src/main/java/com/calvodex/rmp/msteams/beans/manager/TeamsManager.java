/*
 * Keeps one process-wide registry from site id to MSTeam, with the manager created lazily through
 * double-checked locking. registerAllTeams reads every RMPSPSites row whose SITE_TYPE matches the
 * MSTeams site type and registers its SITE_ID. getTeam then hands every caller the same MSTeam for
 * a site, and so the same operations lock.
 */
package com.calvodex.rmp.msteams.beans.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.msteams.beans.MSTeam;
import com.calvodex.rmp.sharepoint.SPConstants;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TeamsManager is used to manage objects of type {@link MSTeam}.
 * Use this manager to get and register teams.
 */
public class TeamsManager {

    /**
     * volatile lets the double-checked locking publish a fully constructed instance to threads
     * that skip the synchronized block.
     */
    private static volatile TeamsManager instance = null;
    private Map<Long, MSTeam> teamsHash = new ConcurrentHashMap<>();

    public static TeamsManager getTeamsManager() {
        if (instance == null) {
            synchronized (TeamsManager.class) {
                if (instance == null) {
                    instance = new TeamsManager();
                }
            }
        }
        return instance;
    }

    private TeamsManager() {
    }

    /**
     * Returns null for a site that was never registered.
     */
    public MSTeam getTeam(Long siteId) {
        return teamsHash.get(siteId);
    }

    public void registerTeam(long siteId) {
        // An existing entry is kept, so registering a site again leaves its MSTeam and lock
        // unchanged.
        if (!teamsHash.containsKey(siteId)) {
            teamsHash.put(siteId, new MSTeam(siteId));
        }
    }

    public static void registerAllTeams() {
        try {
            SelectQuery teamsQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
            teamsQuery.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
            // Compares SITE_TYPE with the ordinal of SiteType.MSTeams, so reordering that enum
            // changes which rows match.
            Criteria criteria = new Criteria(new Column("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.MSTeams.ordinal(), 0);
            teamsQuery.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistenceLite().get(teamsQuery);
            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("RMPSPSites");
                while (itr.hasNext()) {
                    Row stsRow = (Row) itr.next();
                    // SITE_ID is cast to Long and unboxed for registerTeam, so a null value throws
                    // and ends the loop through the catch below.
                    TeamsManager.getTeamsManager().registerTeam((Long) stsRow.get("SITE_ID"));
                }
            }
        } catch (Exception e) {
            // Failures are only printed, and teams registered before the failure stay registered.
            e.printStackTrace();
        }
    }
}
