package com.calvodex.rmp.sharepoint.sites;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.sharepoint.SPConstants;

import java.sql.Connection;

/**
 * SharePoint, OneDrive and Teams site licenses: a live site (RMPSPSites) takes a license while it
 * is in a backup job (RMPSPBackupObjects) whose schedule is not disabled.
 */
public class SPLicenseManagerServer
{
    /** ADMIN_STATUS of a disabled task-engine schedule (3 enabled, 4 disabled). */
    private static final int SCHEDULE_DISABLED = 4;

    /**
     * Leaves out the backup jobs whose schedule (SCHEDULED_TASK, left-joined on SCHEDULE_ID) is
     * disabled; a job without a schedule counts as active.
     */
    public static Criteria getSiteInactiveCriteria()
    {
        Column adminStatus = Column.getColumn("SCHEDULED_TASK", "ADMIN_STATUS");
        // The left join leaves ADMIN_STATUS null for a job without a schedule. NOT_EQUAL alone
        // does not match null, so the null branch keeps those jobs.
        return new Criteria(adminStatus, SCHEDULE_DISABLED, QueryConstants.NOT_EQUAL)
                .or(new Criteria(adminStatus, null, QueryConstants.EQUAL));
    }

    /** Number of licensed sites of the type (SharePoint counts its Teams sites too, they share one license). */
    public static int getLicensedSitesCount(SPConstants.SiteType siteType)
    {
        // The enum ordinal is the stored SITE_TYPE value, so reordering SiteType changes which
        // rows match.
        Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType.ordinal(), QueryConstants.EQUAL);
        if (siteType == SPConstants.SiteType.SharePoint)
        {
            criteria = criteria.or(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.MSTeams.ordinal(), QueryConstants.EQUAL));
        }
        return getLicensedSitesCountByTenant(criteria);
    }

    /** Number of licensed sites among the RMPSPSites rows that match siteCriteria. */
    public static int getLicensedSitesCountByTenant(Criteria siteCriteria)
    {
        int count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));
            // These are inner joins, so a site in no backup job takes no license.
            siteQuery.addJoin(new Join("RMPSPBackupObjects", "RMPSPSites", new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), Column.getColumn("RMPSPSites", "SITE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
            siteQuery.addJoin(new Join("RMPSPBackupObjects", "RMPSPBackupJobs", new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
            siteQuery.addJoin(new Join("RMPSPBackupJobs", "SCHEDULED_TASK", new Criteria(Column.getColumn("RMPSPBackupJobs", "SCHEDULE_ID"), Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), QueryConstants.EQUAL), Join.LEFT_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL);
            // A null siteCriteria counts the live sites of all tenants.
            if (siteCriteria != null)
            {
                criteria = criteria.and(siteCriteria);
            }
            siteQuery.setCriteria(criteria.and(getSiteInactiveCriteria()));
            // Site ids are distinct, so a site in two active jobs is counted once.
            siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID").distinct());

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(siteQuery, connection);
            while (dataSet.next())
            {
                count++;
            }
        }
        catch (Exception e)
        {
            // The count reached before the failure is returned, so a failed query reads as fewer
            // licensed sites.
            LogWriter.sharepoint.severe("Exception in SPLicenseManagerServer.getLicensedSitesCountByTenant : " + LogWriter.getStackTrace(e));
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }
}
