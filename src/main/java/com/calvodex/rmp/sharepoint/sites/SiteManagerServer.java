/*
 * Builds and runs the site queries behind the site pickers and tree views, and checks new site
 * selections against license limits. getSelectQuery and getGroupByList together make one grouped
 * query: each site row plus a count of its backup-object rows, which every listing method turns
 * into an IS_LICENSED flag (count above zero). Paged lists come out as flat JSON arrays. Tree
 * views come out as jstree-style node objects, either loaded lazily one level at a time or as a
 * flat list whose "parent" keys rebuild each site's ancestor chain from an in-memory list of all
 * the account's sites. The two validateSiteSelection overloads compare how many new sites a
 * selection would license with the subscription count LicenseUtil reports.
 */
package com.calvodex.rmp.sharepoint.sites;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.ClientUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and there are no fields. Each query method either opens its own
 * connection or runs on one passed in by the caller.
 */
public class SiteManagerServer {

    /**
     * Returns an aggregate query over RMPSPSites. It is only valid once the caller sets a
     * GroupByClause built from getGroupByList with the same getAll value, because every non-count
     * column it selects has to be grouped. With getAll true it also selects SITE_COLLECTION_ID,
     * GUID and PARENT_GUID, which getHashMap and the tree-node builders need.
     */
    public static SelectQuery getSelectQuery(boolean getAll)
    {
        // The inner query lists one (SITE_ID, SP_OBJ_ID) pair per backup object that belongs to an
        // existing backup job, through the inner join to RMPSPBackupJobs.
        SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));

        /**
         * This is to get Object Backup Table with corresponding SITE_ID, SP_OBJ_ID
         */
        Criteria cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"),
                Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), QueryConstants.EQUAL);
        Join join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", cri, Join.INNER_JOIN);
        siteQuery.addJoin(join);

        cri = new Criteria(Column.getColumn("RMPSPBackupJobs", "SCHEDULE_ID"),
                Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), QueryConstants.EQUAL);
        // SPLicenseManagerServer.getSiteInactiveCriteria is ANDed into this LEFT JOIN's own
        // condition, not set as the query's WHERE criteria.
        cri = cri.and(SPLicenseManagerServer.getSiteInactiveCriteria());
        join = new Join("RMPSPBackupJobs", "SCHEDULED_TASK", cri, Join.LEFT_JOIN);
        siteQuery.addJoin(join);

        siteQuery.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SITE_ID"));
        siteQuery.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "SP_OBJ_ID"));

        // The backup-object query is wrapped as a derived table so the outer query can left-join
        // it to sites and count per site.
        DerivedTable objectBackupTable = new DerivedTable("OBJECT_BACKUPTABLE", siteQuery);

        SelectQuery objectBackupQuery = new SelectQueryImpl(objectBackupTable);
        objectBackupQuery.addSelectColumn(Column.getColumn(objectBackupTable.getTableAlias(), "SITE_ID"));
        objectBackupQuery.addSelectColumn(Column.getColumn(objectBackupTable.getTableAlias(), "SP_OBJ_ID"));


        SelectQuery objectSiteSelect=new SelectQueryImpl(Table.getTable("RMPSPSites"));

        cri = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"),
                Column.getColumn(objectBackupTable.getTableAlias(), "SITE_ID"), QueryConstants.EQUAL);
        // A LEFT JOIN keeps sites that have no backup objects. Their derived-table columns are
        // null, so the count below is 0 for them.
        join = new Join(Table.getTable("RMPSPSites"),
                objectBackupTable, cri, Join.LEFT_JOIN);

        objectSiteSelect.addJoin(join);

        objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
        objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
        objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
        objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
        objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "IS_DELETED"));

        // COUNT over SP_OBJ_ID is aliased back to "SP_OBJ_ID". Readers therefore get a number
        // under that name, not an object id. For example, a site with three backup-object rows
        // yields 3.
        Column col = Column.getColumn(objectBackupTable.getTableAlias(),
                "SP_OBJ_ID", "SP_OBJ_ID").count();
        col.setColumnAlias("SP_OBJ_ID");
        objectSiteSelect.addSelectColumn(col);
        // These extra columns must match the extra GROUP BY columns that getGroupByList(true)
        // adds.
        if (getAll) {
            objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
            objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "GUID"));
            objectSiteSelect.addSelectColumn(Column.getColumn("RMPSPSites", "PARENT_GUID"));
        }

        return objectSiteSelect;
    }

    /**
     * Returns exactly the non-aggregate columns that getSelectQuery selects for the same getAll
     * flag, so the two lists must be changed together.
     */
    public static List getGroupByList(boolean getAll)
    {
        List groupByList = new ArrayList();
        groupByList.add(Column.getColumn("RMPSPSites", "SITE_ID"));
        groupByList.add(Column.getColumn("RMPSPSites", "TITLE"));
        groupByList.add(Column.getColumn("RMPSPSites", "SITE_URL"));
        groupByList.add(Column.getColumn("RMPSPSites", "SITE_TYPE"));
        groupByList.add(Column.getColumn("RMPSPSites", "IS_DELETED"));
        if (getAll) {
            groupByList.add(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"));
            groupByList.add(Column.getColumn("RMPSPSites", "GUID"));
            groupByList.add(Column.getColumn("RMPSPSites", "PARENT_GUID"));
        }
        return groupByList;
    }


    /**
     * Returns one page of sites for an account as a flat JSON array. Title and URL are substring
     * filters, siteType -1 means any type, and live-only wins over deleted-only when both flags
     * are set. Any failure is rethrown as a plain Exception that carries only the original
     * message.
     */
    public static JSONArray getSites(  Long accountId, int pageNo, String sortColumn, boolean isAscending,
            String title, int siteType, String siteURL, JSONArray selectedSites, boolean onlyLiveSites,
            boolean onlyDeletedSites, boolean isSummaryView, boolean isRestoreView )throws Exception
    {
        JSONArray sites = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            SelectQuery siteQuery = getSelectQuery(false);
            Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId,
                    QueryConstants.EQUAL);

            // Title and URL filters are always applied. Both values go through
            // QueryUtil.mickeyCriteriaEscape before the CONTAINS match.
            Criteria titleCriteria = new Criteria(Column.getColumn("RMPSPSites", "TITLE"),
                    QueryUtil.mickeyCriteriaEscape(title), QueryConstants.CONTAINS, false);
            Criteria siteURLCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"),
                    QueryUtil.mickeyCriteriaEscape(siteURL), QueryConstants.CONTAINS, false);
            if(siteType != -1 ) {
                // In restore view, asking for either SharePoint or Teams matches both types. Any
                // other type, or any type outside restore view, matches that type alone.
                if(isRestoreView && (siteType == SPConstants.SiteType.SharePoint.ordinal() || siteType == SPConstants.SiteType.MSTeams.ordinal())) {
                    siteURLCriteria = siteURLCriteria.and( new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"),
                            SPConstants.SiteType.MSTeams.ordinal(),QueryConstants.EQUAL ).or(
                                    new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(),
                                        QueryConstants.EQUAL))  );
                }
                else {
                    siteURLCriteria = siteURLCriteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"),
                            siteType, QueryConstants.EQUAL));
                }
            }
            // Summary view narrows the result to the site ids listed in selectedSites.
            if (isSummaryView) {
                Criteria selectedMbxsCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"),
                        JSONArrayUtil.toLongArray(selectedSites), QueryConstants.IN);
                accountNameCriteria = accountNameCriteria.and(selectedMbxsCriteria);
            }

            // The three branches are exclusive. onlyLiveSites is tested first, so passing both
            // flags true returns live sites only.
            if (onlyLiveSites){
                Criteria liveSitesCriteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false,
                        QueryConstants.EQUAL);
                siteQuery.setCriteria(accountNameCriteria.and(titleCriteria.and(siteURLCriteria.and(liveSitesCriteria))));
            } else if(onlyDeletedSites) {
                Criteria deletedSitesCriteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"),
                        true,QueryConstants.EQUAL);
                siteQuery.setCriteria( accountNameCriteria.and(titleCriteria.and(siteURLCriteria.and(deletedSitesCriteria))) );
            }
            else {
                siteQuery.setCriteria(accountNameCriteria.and(titleCriteria.and(siteURLCriteria)));
            }
            // Pages are zero-based with 100 rows each. pageNo 0 asks for rows 1 to 100, and pageNo
            // 2 asks for rows 201 to 300.
            siteQuery.setRange(new Range(pageNo * 100 + 1, 100));

            SortColumn sortCol = new SortColumn("RMPSPSites", sortColumn, isAscending);
            siteQuery.addSortColumn(sortCol);
            // SITE_ID is a secondary sort key, so rows that tie on the chosen column keep a stable
            // order from page to page.
            sortCol = new SortColumn("RMPSPSites", "SITE_ID", isAscending);
            siteQuery.addSortColumn(sortCol);
            // The grouping collapses the joined backup-object rows back to one row per site.
            GroupByClause gc = new GroupByClause(getGroupByList(false));
            siteQuery.setGroupByClause(gc);
            dataSet = RelationalAPI.getInstance().executeQuery(siteQuery, connection);
            while (dataSet.next()) {
                JSONObject sitesInfo = new JSONObject();

                sitesInfo.put("SITE_ID", dataSet.getValue("SITE_ID"));
                sitesInfo.put("TITLE", dataSet.getAsString("TITLE"));
                sitesInfo.put("SITE_URL",  dataSet.getAsString("SITE_URL"));
                // The numeric type becomes a label: 0 is "SharePoint", 1 is "OneDrive", and any
                // other value is "Teams".
                sitesInfo.put("SITE_TYPE", (dataSet.getAsLong("SITE_TYPE") == 0 ? "SharePoint"
                        : dataSet.getAsLong("SITE_TYPE") == 1 ? "OneDrive" : "Teams"));
                sitesInfo.put("IS_DELETED", dataSet.getAsBoolean("IS_DELETED"));

                // SP_OBJ_ID holds the per-site backup-object count here, so a site is reported as
                // licensed once it has at least one such row.
                long licenseCount = dataSet.getAsLong("SP_OBJ_ID");
                sitesInfo.put("IS_LICENSED", licenseCount>0);

                sites.put(sitesInfo);
            }
        } catch (Exception ex) {
            // The new Exception keeps only the message text, without the original exception type
            // or stack trace.
            throw new Exception(ex.getMessage());
        } finally {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
            if (dataSet != null && !dataSet.isClosed()) {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }
        return sites;
    }


    /**
     * Serves the site tree. params must hold "guid", where "-1" asks for the root level. Other
     * keys are optional: "getChildData", "site_coll_id" (default 0), "ALL_SITES", "DEL_SITES" and
     * "siteType". Failures are printed, and the method returns whatever nodes were built so far.
     */
    public static JSONArray getSitesForTreeView(Long accountId, JSONObject params) throws Exception{
        Connection connection = null;
        DataSet dataSet = null;
        Long siteCollId= 0L;
        Boolean getChildDataForCheckbox = false;
        JSONArray retVal = new JSONArray();
        // getString throws when "guid" is absent. That happens before the try block, so the
        // exception reaches the caller.
        String parentGuid = params.getString("guid");
        boolean isRootFetch = parentGuid.compareTo("-1") == 0;
        if(params.has("getChildData")){
            getChildDataForCheckbox = params.getBoolean("getChildData");
        }
        if(params.has("site_coll_id"))
        {
            siteCollId = params.getLong("site_coll_id");
        }
        // Sites are live-only unless ALL_SITES is present and true. Deleted-only mode needs
        // DEL_SITES to be present and true.
        boolean onlyLiveSites = !params.has("ALL_SITES") || params.getBoolean("ALL_SITES") == false;
        boolean onlyDeletedSites = params.has("DEL_SITES") && params.getBoolean("DEL_SITES");
        try {
            connection = RelationalAPI.getInstance().getConnection();
            //Fetches the deleted sites along with their parent sites.
            if(onlyDeletedSites)
            {
                // Deleted-only mode returns a flat tree in one pass: every deleted site of the
                // account, each with all its ancestors, so the deleted sites show up under their
                // real parents.
                boolean odRootNodeCreated = false;
                boolean teamsRootNodeCreated= false;
                SelectQuery siteQuery = getSelectQuery(true);
                siteQuery.addSortColumn( new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
                Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId,
                                    QueryConstants.EQUAL);
                // The full site list of the account, deleted or not, is the lookup table
                // getParentSitesRecursively uses to find each parent by GUID.
                List<Map> dbSitesInfo = getAllSitesDetails(accountId,connection);
                Criteria deletedSitesCriteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"),
                                    true,QueryConstants.EQUAL);
                siteQuery.setCriteria( accountNameCriteria.and(deletedSitesCriteria) );
                GroupByClause groupClause = new GroupByClause(getGroupByList(true));
                siteQuery.setGroupByClause(groupClause);
                dataSet = RelationalAPI.getInstance().executeQuery(siteQuery, connection);

                // The OneDrive and Teams root nodes are added once each, just before the first
                // site of that type, and they are created opened. Sites come in title order.
                for (Map map : getHashMap(dataSet) ) {
                    if(((Integer) map.get("SITE_TYPE")) == SPConstants.SiteType.OneDrive.ordinal() && !odRootNodeCreated)
                    {
                        retVal.put(constructOneDriveRootNodeObject(true));
                        odRootNodeCreated = true;
                    }
                    if(((Integer) map.get("SITE_TYPE")) == SPConstants.SiteType.MSTeams.ordinal() && !teamsRootNodeCreated)
                    {
                        retVal.put(constructTeamsRootNodeObject(true));
                        teamsRootNodeCreated = true;
                    }        
                    // setColor false here, so deleted sites keep the plain deleted style without
                    // the highlighter class.
                    getParentSitesRecursively(map,retVal,dbSitesInfo,false);
                }
                return retVal;
            }
            if(isRootFetch)
            {
                // The OneDrive root is added when no siteType is given or when siteType is
                // OneDrive. It is created collapsed with "children": true, so its sites load later
                // through the lazy path.
                if(params.has("siteType") == false || (params.has("siteType") && (params.getInt("siteType") == SPConstants.SiteType.OneDrive.ordinal())))
                {
                    retVal.put(constructOneDriveRootNodeObject(false));
                }
                // When a siteType is given that is neither SharePoint nor Teams, the root level
                // stops with just the OneDrive node (if it was added above). For example, siteType
                // OneDrive returns only the OneDrive root.
                if(params.has("siteType") && ( (params.has("siteType") && (params.getInt("siteType") != SPConstants.SiteType.SharePoint.ordinal()) &&
                        (params.getInt("siteType") != SPConstants.SiteType.MSTeams.ordinal())) ) )
                {
                    return retVal;
                }
                // From here on the root holds the Teams node plus the top-level SharePoint sites.
                // For siteType SharePoint this gives no OneDrive node. With no siteType it gives
                // all three kinds.
                retVal.put(constructTeamsRootNodeObject(false));
                SelectQuery sel = getSelectQuery(true);
                sel.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
                Criteria crit = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

                if(onlyLiveSites)
                {
                    crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
                }
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(), QueryConstants.EQUAL));
                // Top-level SharePoint sites are those with a null PARENT_GUID.
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), null, QueryConstants.EQUAL));
                sel.setCriteria(crit);
                GroupByClause gc = new GroupByClause(getGroupByList(true));
                sel.setGroupByClause(gc);
                dataSet = RelationalAPI.getInstance().executeQuery(sel, connection);
                for (Map map : getHashMap(dataSet)) {
                    // Root-level site nodes are built collapsed, with "children": true and no
                    // "parent" key, so the tree asks for their children on expand.
                    retVal.put(constructNodeObject(map,false,false,true,null));
                }
                return retVal;
            }
            // With getChildData set, the whole subtree under guid is flattened into retVal.
            // Otherwise only the direct children are returned as tree nodes.
            if(getChildDataForCheckbox)
            {
                getChildSiteIdsAndTitles(accountId,parentGuid,siteCollId,retVal,onlyLiveSites,onlyDeletedSites,connection);
            }
            else
            {
                return getChildSites(accountId,parentGuid,siteCollId,  onlyLiveSites, onlyDeletedSites,connection);
            }
        }catch (Exception ex) {
            // Errors are printed, not rethrown. The caller gets the partially filled retVal.
            ex.printStackTrace();
        }
        finally {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
            if (dataSet != null && !dataSet.isClosed()) {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }
        return retVal;
    }


    /**
     * Appends to retVal the subtree under guid in depth-first pre-order: each site is added, and
     * then its own children are added right after it. It runs on the caller's connection and
     * closes only its own DataSet. Each level keeps its DataSet open while the deeper calls run
     * their queries.
     */
    public static void getChildSiteIdsAndTitles(Long accountId,String guid,Long siteCollId,JSONArray retVal,boolean onlyLiveSites,boolean onlyDeletedSites,Connection connection) throws Exception {
        DataSet dataSet = null;
        try {
            SelectQuery sel = getSelectQuery(true);
            sel.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
            Criteria crit = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            if(onlyLiveSites)
            {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
            }

            // For the two root pseudo-GUIDs, every site of that type in the account matches. No
            // parent or collection filter applies.
            if(guid.compareTo("ONE_DRIVE_ROOT_GUID") == 0) {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"),  SPConstants.SiteType.OneDrive.ordinal(), QueryConstants.EQUAL));
            }
            else if(guid.compareTo("TEAMS_ROOT_GUID") == 0) {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"),  SPConstants.SiteType.MSTeams.ordinal(), QueryConstants.EQUAL));
            }
            else {
                // For a real GUID, the children are SharePoint sites whose PARENT_GUID equals it
                // within the same site collection.
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(), QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), guid, QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteCollId, QueryConstants.EQUAL));
            }
            sel.setCriteria(crit);
            GroupByClause gc = new GroupByClause(getGroupByList(true));
            sel.setGroupByClause(gc);
            dataSet = RelationalAPI.getInstance().executeQuery(sel, connection);

            while (dataSet.next()) {
                long licenseCount = dataSet.getAsLong("SP_OBJ_ID");
                // Each entry uses the key "site_id" and carries the raw numeric SITE_TYPE as a
                // string under "TYPE". This shape differs from the tree nodes.
                JSONObject jsonObject= new JSONObject().put("site_id", dataSet.getAsLong("SITE_ID"))
                        .put("TITLE", dataSet.getAsString("TITLE")).put("TYPE", dataSet.getAsString("SITE_TYPE"))
                        .put("IS_LICENSED", licenseCount>0).put("IS_DELETED", dataSet.getAsBoolean("IS_DELETED"));
                retVal.put(jsonObject);
                // The recursion descends using the row's own GUID and site collection id. It stops
                // at sites that have no matching children.
                getChildSiteIdsAndTitles(accountId,dataSet.getAsString("GUID"),dataSet.getAsLong("SITE_COLLECTION_ID"),retVal,onlyLiveSites,onlyDeletedSites,connection);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Exceptions at any level are printed and swallowed, so retVal may hold a partial
            // subtree.
            if (dataSet != null && !dataSet.isClosed())
                DBUtil.closeDataSet(dataSet);
        }
    }


    /**
     * Returns the direct children of one node as lazily expandable tree nodes. Under the OneDrive
     * or Teams pseudo-root these are the top-level sites of that type. Under a real GUID they are
     * the SharePoint sites in siteCollId whose parent is that GUID.
     */
    public static JSONArray getChildSites(Long accountId,String guid,Long siteCollId,boolean onlyLiveSites,boolean onlyDeletedSites,Connection connection) throws Exception {
        DataSet dataSet = null;
        JSONArray retVal = new JSONArray();
        try {
            SelectQuery sel = getSelectQuery(true);
            sel.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
            Criteria crit = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            if(onlyLiveSites)
            {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
            }

            // The pseudo-root GUIDs match the "guid" values set on the nodes from
            // constructOneDriveRootNodeObject and constructTeamsRootNodeObject.
            if(guid.compareTo("ONE_DRIVE_ROOT_GUID")==0)
            {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.OneDrive.ordinal(), QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), null, QueryConstants.EQUAL));        
            }
            else if(guid.compareTo("TEAMS_ROOT_GUID")==0)
            {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.MSTeams.ordinal(), QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), null, QueryConstants.EQUAL));        
            }
            else
            {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteCollId, QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(), QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "PARENT_GUID"), guid, QueryConstants.EQUAL));        
            }
            sel.setCriteria(crit); 
            GroupByClause gc = new GroupByClause(getGroupByList(true));
            sel.setGroupByClause(gc);
            dataSet = RelationalAPI.getInstance().executeQuery(sel, connection);
            for (Map map : getHashMap(dataSet)) {
                // The nodes have no "parent" key. Each carries "children": true so it can be
                // expanded in turn.
                retVal.put(constructNodeObject(map,false,false,true,null));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dataSet != null && !dataSet.isClosed()) {
                DBUtil.closeDataSet(dataSet);
            }
        }
        return retVal;
    }


    /**
     * Returns the ids and titles of the sites matching the filter, along with per-type counts.
     * Each count starts at the number of matched sites of that type and is then lowered once for
     * each joined row from the RMPSPBackupObjects join.
     */
    public static JSONObject getFilteredSites(JSONObject siteParams){

        JSONObject filteredSitesDetails = new JSONObject();

        // Defaults are filled in first, so after any failure the caller still gets empty arrays
        // and zero counts.
        filteredSitesDetails.put("FILTERED_SITES_ID", new JSONArray());
        filteredSitesDetails.put("FILTERED_SITES_TITLE", new JSONArray());
        filteredSitesDetails.put("SP_LICENSE_COUNT", 0);
        filteredSitesDetails.put("OD_LICENSE_COUNT", 0);
        filteredSitesDetails.put("TEAMS_LICENSE_COUNT", 0);

        try {

            JSONArray filteredSitesId = new JSONArray();
            JSONArray filteredSitesTitle = new JSONArray();

            // The site filter comes from SPBackupUtil.getFilterCriteria.
            Criteria criteria = SPBackupUtil.getFilterCriteria(siteParams, false);

            // Explicitly selected ids are ORed in, so those sites appear even when they fail the
            // filter.
            if(siteParams.has("SELECTED_SITES_ID") && siteParams.getJSONArray("SELECTED_SITES_ID").length() > 0)
            {
                criteria = criteria.or(new Criteria(new Column("RMPSPSites","SITE_ID"),
                        JSONArrayUtil.toLongArray(siteParams.getJSONArray("SELECTED_SITES_ID")), QueryConstants.IN));
            }

            DataObject siteDobj = CommonUtil.getPersistence().get("RMPSPSites", criteria);
            Iterator iterator = siteDobj.getRows("RMPSPSites");
            long spLicenseCount = 0, odLicenseCount = 0, teamsLicenseCount = 0;
            while(iterator.hasNext())
            {
                Row siteRow = (Row) iterator.next();
                filteredSitesId.put(siteRow.get("SITE_ID"));
                filteredSitesTitle.put(siteRow.get("TITLE").toString());
                // Type 0 counts as SharePoint and 2 as Teams. Every other value counts as
                // OneDrive.
                if((int)siteRow.get("SITE_TYPE") == 0)
                {
                    ++spLicenseCount;
                }
                else if((int)siteRow.get("SITE_TYPE") == 2)
                {
                    ++teamsLicenseCount;
                }
                else
                {
                    ++odLicenseCount;
                }

            }

            // The second query covers only the sites found above that have RMPSPBackupObjects
            // rows. Unlike getSelectQuery, it uses no backup-job or schedule condition.
            Criteria sitesLicenseCriteria = new Criteria(new Column("RMPSPBackupObjects","SITE_ID"),
                    JSONArrayUtil.toLongArray(filteredSitesId), QueryConstants.IN);

            SelectQuery sitesLicenseQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
            sitesLicenseQuery.addSelectColumn(new Column("RMPSPSites", "*"));
            Join join = new Join("RMPSPSites", "RMPSPBackupObjects",
                    new String[] { "SITE_ID" }, new String[] { "SITE_ID" }, Join.INNER_JOIN);
            sitesLicenseQuery.addJoin(join);
            sitesLicenseQuery.setCriteria(sitesLicenseCriteria);
            DataObject sitesDobj = CommonUtil.getPersistence().get(sitesLicenseQuery);
            Iterator licenseCounter = sitesDobj.getRows("RMPSPSites");

            // For example, 5 matched SharePoint sites and 2 SharePoint rows from this join leave
            // SP_LICENSE_COUNT at 3.
            while(licenseCounter.hasNext())
            {
                Row siteRow = (Row) licenseCounter.next();
                if((int)siteRow.get("SITE_TYPE") == 0)
                {
                    --spLicenseCount;
                }
                else if((int)siteRow.get("SITE_TYPE") == 2)
                {
                    --teamsLicenseCount;
                }
                else
                {
                    --odLicenseCount;
                }

            }
            filteredSitesDetails.put("FILTERED_SITES_ID", filteredSitesId);
            filteredSitesDetails.put("FILTERED_SITES_TITLE", filteredSitesTitle);
            filteredSitesDetails.put("SP_LICENSE_COUNT", spLicenseCount);
            filteredSitesDetails.put("OD_LICENSE_COUNT", odLicenseCount);
            filteredSitesDetails.put("TEAMS_LICENSE_COUNT", teamsLicenseCount);

        }catch (Exception e){
            // The error is only logged. The defaults set at the top are what the caller gets.
            LogWriter.sharepoint.severe("Exception while filtering sites using ConditionFilter "+e);
        }
        return filteredSitesDetails;

    }

    /**
     * Builds the same site filter that getSites uses, as a standalone criteria. An accountId of -1
     * means every account, and an empty selectedSites means no id restriction. The Boolean
     * parameters are unboxed, so a null one throws a NullPointerException.
     */
    public static Criteria getConfigureBackupStsCriteria(long accountId, String title, int siteType,
                                                           String siteURL, JSONArray selectedSites, Boolean onlyLiveSites,
                                                           Boolean onlyDeletedSites,Boolean isRestoreView) {

        Criteria criteria =  new Criteria(Column.getColumn("RMPSPSites", "TITLE"),
                QueryUtil.mickeyCriteriaEscape(title), QueryConstants.CONTAINS, false);
        criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_URL")
                , QueryUtil.mickeyCriteriaEscape(siteURL),
                QueryConstants.CONTAINS, false));

        if(siteType != -1 ) {
            // As in getSites, restore view treats SharePoint and Teams as one choice that matches
            // both types.
            if(isRestoreView && (siteType == SPConstants.SiteType.SharePoint.ordinal() || siteType == SPConstants.SiteType.MSTeams.ordinal())) {
                criteria = criteria.and( new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"),
                        SPConstants.SiteType.MSTeams.ordinal(),QueryConstants.EQUAL ).or(
                        new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(),
                                QueryConstants.EQUAL))  );
            }
            else {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"),
                        siteType, QueryConstants.EQUAL));
            }
        }

        if(accountId != -1)
        {
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"),
                    accountId, QueryConstants.EQUAL));
        }

        if(selectedSites.length() > 0)
        {
            Criteria selectedStsCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"),
                    JSONArrayUtil.toLongArray(selectedSites), QueryConstants.IN);
            criteria = criteria.and(selectedStsCriteria);
        }

        // Both deletion flags are applied independently. If both are true, the criteria requires
        // IS_DELETED to be both false and true, so no row matches.
        if(onlyLiveSites)
        {
            Criteria deletionCriteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false,
                    QueryConstants.EQUAL);
            criteria = criteria.and(deletionCriteria);
        }

        if(onlyDeletedSites)
        {
            Criteria deletionCriteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), true,
                    QueryConstants.EQUAL);
            criteria = criteria.and(deletionCriteria);
        }

        return criteria;
    }

    /**
     * Searches sites by title or URL and returns a flat tree of every match plus its ancestors.
     * Matches get the highlighter class, while ancestors added only to place them in the tree do
     * not. Failures are printed, and the method returns the nodes built so far.
     */
    public static JSONArray getFilteredSitesForTreeView(Long spAccountId,JSONObject params) {
        JSONArray result = new JSONArray();
        // flag marks whether the OneDrive root node has been added: 0 means not yet, 1 means
        // added.
        int flag = 0;
        boolean teamsRootNodeCreated= false;
        Connection connection = null;
        DataSet dataSet = null;
        boolean onlyLiveSites = !params.has("ALL_SITES") || params.getBoolean("ALL_SITES") == false;
        boolean onlyDeletedSites = params.has("DEL_SITES") && params.getBoolean("DEL_SITES");
        try {
            connection = RelationalAPI.getInstance().getConnection();
            List dbSitesInfo = getAllSitesDetails(spAccountId,connection);
            // "searchByTitleURL" equal to "Title" searches titles. Any other value searches URLs.
            // Both keys are required, and getString throws if either is absent.
            Boolean isSearchForTitle = params.getString("searchByTitleURL").equals("Title");
            String queryToSearch = params.getString("query");
            SelectQuery sel  = getSelectQuery(true);
            sel.addSortColumn( new SortColumn(Column.getColumn("RMPSPSites", "TITLE"), true));
            Criteria crit = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
            if(isSearchForTitle)
            {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "TITLE"), QueryUtil.
                        mickeyCriteriaEscape(queryToSearch), QueryConstants.CONTAINS, false));
            }
            else
            {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_URL"), QueryUtil.
                        mickeyCriteriaEscape(queryToSearch), QueryConstants.CONTAINS, false));
            }

            if(params.has("siteType"))
            {
                // A missing "isRestoreView" counts as false. In restore view a SharePoint or Teams
                // siteType matches both types.
                boolean isRestoreView = params.has("isRestoreView") ? params.getBoolean("isRestoreView") : false;
                int siteType = params.getInt("siteType");
                if(isRestoreView && (siteType == SPConstants.SiteType.SharePoint.ordinal() || siteType == SPConstants.SiteType.MSTeams.ordinal())) {
                    crit = crit.and( new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"),
                            SPConstants.SiteType.MSTeams.ordinal(),QueryConstants.EQUAL ).or(
                                    new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(),
                                        QueryConstants.EQUAL))  );
                }
                else {
                    crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"),
                        params.getInt("siteType"), QueryConstants.EQUAL));
                }
            }
            // Live-only wins over deleted-only here, the same as in getSites.
            if(onlyLiveSites)
            {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL));
            }
            else if(onlyDeletedSites)
            {
                crit = crit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), true, QueryConstants.EQUAL));
            }
            sel.setCriteria(crit);
            GroupByClause gc = new GroupByClause(getGroupByList(true));
            sel.setGroupByClause(gc);
            dataSet = RelationalAPI.getInstance().executeQuery(sel, connection);
            for (Map map : getHashMap(dataSet)) {
                // Each pseudo-root is added once, opened, just before the first matching site of
                // its type.
                if(((Integer) map.get("SITE_TYPE")) == SPConstants.SiteType.OneDrive.ordinal() && flag == 0)
                {
                    result.put(constructOneDriveRootNodeObject(true));
                    flag = 1;
                }
                if(((Integer) map.get("SITE_TYPE")) == SPConstants.SiteType.MSTeams.ordinal() && !teamsRootNodeCreated)
                {
                    result.put(constructTeamsRootNodeObject(true));
                    teamsRootNodeCreated = true;
                }
                Long siteID = (Long) map.get("SITE_ID");
                // A match may already be in the result as an ancestor of an earlier match. In that
                // case only its style is switched to highlighted, so it is not added a second
                // time.
                Boolean couldUpdate = updateColorIfExist(result,siteID);
                if(!couldUpdate)
                {
                    // setColor true highlights this match. The recursive calls for its ancestors
                    // pass false.
                    getParentSitesRecursively(map,result,dbSitesInfo,true);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }finally{
            // Close failures are swallowed, so they cannot replace the result.
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
                if (dataSet != null && !dataSet.isClosed()) {
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
            }
            catch(Exception e){}
        }
        return result;
    }

    /**
     * Loads every site of the account, with no live or deleted filter, as maps shaped by
     * getHashMap. The tree builders use it for parent lookups. On failure it logs and returns
     * null.
     */
    public static  List<Map> getAllSitesDetails(long accountId,Connection connection) throws Exception
    {
        DataSet dataSet = null;
        try {
            SelectQuery siteQuery = getSelectQuery(true);
            Criteria accountNameCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), accountId,
                    QueryConstants.EQUAL);
            siteQuery.setCriteria(accountNameCriteria);
            GroupByClause gc = new GroupByClause(getGroupByList(true));
            siteQuery.setGroupByClause(gc);
            dataSet = RelationalAPI.getInstance().executeQuery(siteQuery, connection);
            return getHashMap(dataSet);
        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in getAllSitesDetails()");
        } finally {
            if (dataSet != null && !dataSet.isClosed()) {
                DBUtil.closeDataSet(dataSet);
            }
        }
        // Reached only after an exception, since the try block returns directly.
        return null;
    }

    //Copies the dataset rows into a list of maps.
    private static List<Map> getHashMap(DataSet dataSet)
    {
        // The DataSet must include the columns from getSelectQuery(true), because
        // SITE_COLLECTION_ID, GUID and PARENT_GUID are read for every row. A read error stops the
        // loop silently and returns the rows gathered so far.
        List list = new ArrayList();
        try
        {
            while(dataSet.next())
            {
                Map map = new HashMap();
                map.put("SITE_ID",dataSet.getValue("SITE_ID"));
                map.put("TITLE",dataSet.getValue("TITLE"));
                map.put("SITE_URL",dataSet.getValue("SITE_URL"));
                map.put("SITE_TYPE",dataSet.getValue("SITE_TYPE"));
                map.put("IS_DELETED",dataSet.getValue("IS_DELETED"));
                map.put("SP_OBJ_ID",dataSet.getValue("SP_OBJ_ID"));
                map.put("SITE_COLLECTION_ID",dataSet.getValue("SITE_COLLECTION_ID"));
                map.put("GUID",dataSet.getValue("GUID"));
                map.put("PARENT_GUID",dataSet.getValue("PARENT_GUID"));
                list.add(map);
            }
        }catch(Exception e)
        {
        }
        return list;
    }


    /**
     * Adds a site's node to the flat tree result, adding any missing ancestors first. For example,
     * with C under B under top-level A and none of them present, it adds A (parent "#"), then B
     * (parent A's id), then C (parent B's id). Parents always come before children, as jstree's
     * flat format expects.
     */
    private static void getParentSitesRecursively(Map map, JSONArray result,List<Map> dbSitesInfo,boolean setColor)  {
        try {
            String parentGuid = (map.get("PARENT_GUID") != null ) ? map.get("PARENT_GUID").toString() : "";
            String topLevelParentGuid = (map.get("GUID") != null ) ? map.get("GUID").toString() : "";
            // A site counts as top-level when its PARENT_GUID is null, empty, or equal to its own
            // GUID.
            if (parentGuid == null || parentGuid.isEmpty() || parentGuid.equalsIgnoreCase(topLevelParentGuid)) {
                // Top-level SharePoint sites hang off the jstree root "#". OneDrive and Teams
                // sites hang off the matching pseudo-root id.
                String parentId = "#";
                if ((Integer) map.get("SITE_TYPE") == SPConstants.SiteType.OneDrive.ordinal()) {
                    parentId = "ONE_DRIVE_ROOT_ID";
                }

                if ((Integer) map.get("SITE_TYPE") == SPConstants.SiteType.MSTeams.ordinal()) {
                    parentId = "TEAMS_ROOT_ID";
                }
                // Top-level nodes are added only if they are not already present, so shared
                // ancestors appear once.
                if (entryExist(result, (Long) map.get("SITE_ID")) == false) {
                    result.put(constructNodeObject(map, setColor, true, false, parentId));
                }
                return;
            }
            long parentSiteCollectionId = (Long) map.get("SITE_COLLECTION_ID");
            // The parent is looked up by GUID inside the same site collection. If no parent is
            // found, neither this site nor any ancestor is added.
            Map map1 = getEntryByGuidAndSiteCollectionId(dbSitesInfo, parentGuid, parentSiteCollectionId);
            if (map1 != null) {
                if (entryExist(result, (Long) map1.get("SITE_ID")) == false) {
                    // Ancestors are added without the highlighter, because setColor false is
                    // passed up the chain.
                    getParentSitesRecursively(map1, result,dbSitesInfo,false);
                }
                // The node's "parent" is the parent site's SITE_ID as a string.
                result.put(constructNodeObject(map, setColor, true, false, String.valueOf(map1.get("SITE_ID") != null ? map1.get("SITE_ID").toString() : "")));
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether a node with this SITE_ID is already in the result.
     */
    private static Boolean entryExist(JSONArray result,Long siteID)
    {
        try {
            for (int i = 0; i < result.length(); i++) {
                // The pseudo-root nodes are skipped because their string ids would make getLong
                // throw.
                if(result.getJSONObject(i).get("id").toString().equals("ONE_DRIVE_ROOT_ID") || result.getJSONObject(i).get("id").toString().equals("TEAMS_ROOT_ID"))
                {
                    continue;
                }
                if (result.getJSONObject(i).getLong("id") == siteID.longValue()) {
                    return true;
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Finds an existing node by SITE_ID and gives it the highlighted search-hit style. It returns
     * true when a node was found and false otherwise, including after an exception.
     */
    private static Boolean updateColorIfExist(JSONArray result,Long siteID)
    {
        try{
            for(int i=0;i<result.length();i++)
            {
                if(result.getJSONObject(i).get("id").toString().equals("ONE_DRIVE_ROOT_ID") || result.getJSONObject(i).get("id").toString().equals("TEAMS_ROOT_ID"))
                {
                    continue;
                }
                if(result.getJSONObject(i).getLong("id") == siteID.longValue())
                {
                    // This replaces the node's whole a_attr object with one holding only the
                    // class.
                    result.getJSONObject(i).put("a_attr", (new JSONObject()).put("class", "hovertip jstree-search-hit jstree-highlighter"));
                    return true;
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the first site in the list with the given site collection id and a GUID equal to guid,
     * ignoring case. An exception, such as a null list or a null SITE_COLLECTION_ID, is printed
     * and yields null.
     */
    public static Map getEntryByGuidAndSiteCollectionId(List<Map> dbSitesInfo,String guid,long siteCollectionId)
    {
        try {
            for (Map map : dbSitesInfo) {
                if ((Long) map.get("SITE_COLLECTION_ID") == siteCollectionId && map.get("GUID") != null && map.get("GUID").toString().equalsIgnoreCase(guid)) {
                    return map;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the "OneDrive Sites" pseudo-root. Its "guid" value is the key that getChildSites and
     * getChildSiteIdsAndTitles recognize, and its site_coll_id is -1.
     */
    private static JSONObject constructOneDriveRootNodeObject(boolean showChild)
    {
        JSONObject node = new JSONObject();
        try {
            node.put("text","OneDrive Sites").put("id", "ONE_DRIVE_ROOT_ID").put("icon", "tree-icn-cloud").
                put("site_coll_id", -1).put("guid", "ONE_DRIVE_ROOT_GUID").put("TITLE", "").put("URL", "").
                put("li_attr", new JSONObject().put("first_load", true).put("title", "OneDrive Sites")).
                put("a_attr", new JSONObject().put("title", "OneDrive Sites").put("class", "hovertip")).
                put("state", new JSONObject().put("opened", showChild));
            // Collapsed nodes are marked "children": true for lazy loading. Opened nodes are
            // placed under "#" for the flat trees that list their children directly.
            if(!showChild)
            {
                node.put("children",true);
            }
            else
            {
                node.put("parent", "#");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return node;
    }

    /**
     * Builds the "Team Sites" pseudo-root. It follows the same rules as the OneDrive root, with
     * its own id and guid values.
     */
    private static JSONObject constructTeamsRootNodeObject(boolean showChild)
    {
        JSONObject node = new JSONObject();
        try {
            node.put("text","Team Sites").put("id", "TEAMS_ROOT_ID").put("icon", "tree-icn-teams").
                put("site_coll_id", -1).put("guid", "TEAMS_ROOT_GUID").put("TITLE", "").put("URL", "").
                put("li_attr", new JSONObject().put("first_load", true).put("title", "Team Sites")).
                put("a_attr", new JSONObject().put("title", "Team Sites").put("class", "hovertip")).
                put("state", new JSONObject().put("opened", showChild));
            if(!showChild)
            {
                node.put("children",true);
            }
            else
            {
                node.put("parent", "#");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return node;
    }

    /**
     * Turns one site map from getHashMap into a jstree node. isOpened sets state.opened,
     * hasChildren adds "children": true only when true, and parentId adds "parent" only when
     * non-null.
     */
    private static JSONObject constructNodeObject(Map map,Boolean setColor,Boolean isOpened,Boolean hasChildren,String parentId)
    {
        JSONObject node = new JSONObject();
        try
        {
            // The display text is HTML-escaped, while the raw title is also kept under "TITLE".
            String str = ClientUtil.htmlEscape(map.get("TITLE") != null ? map.get("TITLE").toString() : "");
            String classAttr = "";

            // Deleted sites get the jstree-delete class and live sites get jstree-search-hit.
            // setColor adds jstree-highlighter in both cases.
            if ((Boolean) map.get("IS_DELETED"))
            {
                classAttr = setColor ? "hovertip jstree-delete jstree-highlighter" : "hovertip jstree-delete";
            }
            else
            {
                classAttr = setColor ? "hovertip jstree-search-hit jstree-highlighter" : "hovertip jstree-search-hit";
            }
            // SP_OBJ_ID holds the backup-object count. A null makes Long.parseLong throw before
            // any key is set, so the method then returns an empty object.
            long licenseCount = Long.parseLong(map.get("SP_OBJ_ID") != null ? map.get("SP_OBJ_ID").toString() : "");

            // SharePoint nodes keep their real PARENT_GUID. Teams and OneDrive nodes point to
            // their pseudo-root GUIDs instead, and their icon depends on the type.
            node.put("id",map.get("SITE_ID")).put("icon",(int)map.get("SITE_TYPE") == SPConstants.SiteType.OneDrive.ordinal() ? "tree-icn-cloud" :
                    ((int)map.get("SITE_TYPE") == SPConstants.SiteType.MSTeams.ordinal() ? "tree-icn-teams" : "tree-icn-site-blue")).put("site_coll_id",map.get("SITE_COLLECTION_ID")).
                    put("guid",map.get("GUID")).put("PARENT_GUID",(int)map.get("SITE_TYPE") == SPConstants.SiteType.SharePoint.ordinal() ? map.get("PARENT_GUID") :
                            ((int)map.get("SITE_TYPE") == SPConstants.SiteType.MSTeams.ordinal() ? "TEAMS_ROOT_GUID" : "ONE_DRIVE_ROOT_GUID")).
                    put("URL",map.get("SITE_URL")).put("TITLE",map.get("TITLE")).put("TYPE", map.get("SITE_TYPE")).
                    put("IS_LICENSED", licenseCount > 0).
                    put("IS_DELETED",((Boolean) map.get("IS_DELETED")).booleanValue()).
                    put("li_attr", new JSONObject().put("title", map.get("SITE_URL")).put("first_load", true)).
                    put("a_attr", (new JSONObject()).put("title", map.get("SITE_URL")).put("class",classAttr)).
                    put("state", (new JSONObject()).put("opened",isOpened)).
                    put("text", str);
            if(parentId != null) {
                node.put("parent", parentId);
            }
            if(hasChildren)
            {
                node.put("children",hasChildren);
            }
            return node;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return node;
    }


    /**
     * Checks whether newlyLicensedCount more sites of this type fit in the subscription. Sites
     * already licensed count as live sites of the type that have backup objects in existing jobs,
     * where SharePoint also includes Teams. For example, subscription 10, licensed 7 and new 5: 5
     * > 3, so SUCCESS is false and Count is 2, the excess. With new 3, SUCCESS is true and Count
     * is 3. An exception leaves the returned object empty.
     */
    public static JSONObject validateSiteSelection(Long newlyLicensedCount, SPConstants.SiteType siteType) {
        LogWriter.sharepoint.info("validateSiteSelection() called Site Type: "+siteType.ordinal() +"newlyLicensedCount: "+newlyLicensedCount);
        JSONObject statusMsg = new JSONObject();
        try {

            SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));

            Criteria cri = new Criteria(Column.getColumn("RMPSPBackupObjects","SITE_ID"), Column.getColumn("RMPSPSites","SITE_ID"),  QueryConstants.EQUAL);

            Join join = new Join("RMPSPBackupObjects", "RMPSPSites", cri, Join.INNER_JOIN);
            siteQuery.addJoin(join);

            Criteria criteria =    new Criteria(Column.getColumn("RMPSPSites","IS_DELETED"), false, QueryConstants.EQUAL);
            // criteria.and(A.or(B)) builds the OR first, so the result is "not deleted AND
            // (SharePoint OR Teams)".
            if(siteType.ordinal() == SPConstants.SiteType.SharePoint.ordinal()) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType.ordinal(), QueryConstants.EQUAL)
                        .or(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.MSTeams.ordinal(), QueryConstants.EQUAL) ));
            }
            else
            {
                criteria = criteria.and((new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType.ordinal(), QueryConstants.EQUAL)));
            }

            cri = new Criteria(Column.getColumn("RMPSPBackupObjects","BACKUP_JOB_ID"),
                    Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), QueryConstants.EQUAL);
            join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", cri, Join.INNER_JOIN);
            siteQuery.addJoin(join);

            cri = new Criteria(Column.getColumn("RMPSPBackupJobs","SCHEDULE_ID"),
                    Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), QueryConstants.EQUAL);
            join = new Join("RMPSPBackupJobs", "SCHEDULED_TASK", cri, Join.LEFT_JOIN);
            siteQuery.addJoin(join);

            // Here the inactive-site criteria is part of the WHERE criteria, not the LEFT JOIN's
            // condition as in getSelectQuery.
            criteria = criteria.and(SPLicenseManagerServer.getSiteInactiveCriteria());
            siteQuery.setCriteria(criteria);
            siteQuery.addSelectColumn(Column.getColumn("RMPSPSites","SITE_ID"));

            // size returns -1 when the DataObject has no RMPSPSites rows, which is treated as 0.
            int licensedCount = CommonUtil.getPersistence().get(siteQuery).size("RMPSPSites");
            licensedCount = (licensedCount == -1) ? 0 : licensedCount;
            // Ordinals 0 and 2 share the sharepoint license pool, and any other type uses the
            // onedrive pool.
            int subCount = LicenseUtil.licenseSubscriptionCount(
                    (siteType.ordinal() == 0 || siteType.ordinal() == 2) ? Environment.sharepoint : Environment.onedrive);
            // A subscription count of -1 skips the limit, and the request succeeds with its own
            // count.
            if(subCount != -1 && newlyLicensedCount > (subCount - licensedCount))
            {
                long count = newlyLicensedCount - (subCount - licensedCount);
                statusMsg.put("SUCCESS", false);
                statusMsg.put("Count", count);
            }
            else
            {
                statusMsg.put("SUCCESS", true);
                statusMsg.put("Count", newlyLicensedCount);
            }

        }catch (Exception e)
        {
        }

        return statusMsg;
    }

    /**
     * Returns the distinct ids of live sites of exactly this type that have backup objects in
     * existing jobs, using the same joins and inactive criteria as validateSiteSelection. Teams is
     * not merged into SharePoint here. On failure it logs and returns what was collected.
     */
    private static List<Long> getLicensedSites(SPConstants.SiteType siteType) {
        List<Long> licensedSites = new ArrayList<>();
        Connection connection = null;
        DataSet dataSet = null;

        try {
            connection = RelationalAPI.getInstance().getConnection();

            SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupObjects"));

            Criteria cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "SITE_ID"), Column.getColumn("RMPSPSites", "SITE_ID"), QueryConstants.EQUAL);
            Join join = new Join("RMPSPBackupObjects", "RMPSPSites", cri, Join.INNER_JOIN);
            siteQuery.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType.ordinal(), QueryConstants.EQUAL));

            cri = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"),
                    Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), QueryConstants.EQUAL);
            join = new Join("RMPSPBackupObjects", "RMPSPBackupJobs", cri, Join.INNER_JOIN);
            siteQuery.addJoin(join);

            cri = new Criteria(Column.getColumn("RMPSPBackupJobs", "SCHEDULE_ID"),
                    Column.getColumn("SCHEDULED_TASK", "SCHEDULE_ID"), QueryConstants.EQUAL);
            join = new Join("RMPSPBackupJobs", "SCHEDULED_TASK", cri, Join.LEFT_JOIN);
            siteQuery.addJoin(join);

            criteria = criteria.and(SPLicenseManagerServer.getSiteInactiveCriteria());
            siteQuery.setCriteria(criteria);
            siteQuery.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID").distinct());

            dataSet = RelationalAPI.getInstance().executeQuery(siteQuery, connection);

            while (dataSet.next()) {
                licensedSites.add(dataSet.getAsLong("SITE_ID"));
            }

        } catch (Exception e) {
            LogWriter.sharepoint.severe("Exception in getLicensedSites : " + LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return licensedSites;
    }

    /**
     * Checks a backup's configured sites against the license pools. Only sites not already
     * licensed count as new. SharePoint and Teams share one check, and OneDrive has its own. The
     * returned object carries SUCCESS, Count and an ERROR_MSG built from resource-bundle messages.
     */
    public static JSONObject validateSiteSelection(Long backupId) {
        JSONObject result = new JSONObject();
        try {
            JSONArray selectedSites = SPBackupServer.getConfiguredSites(backupId);
            List<Long> spSiteIds = new ArrayList<>();
            List<Long> odSiteIds = new ArrayList<>();
            List<Long> teamsSiteIds = new ArrayList<>();
            // The sites are split by the SITE_TYPE label from SPBackupServer.getConfiguredSites.
            // Labels other than the three listed are ignored.
            for (int i = 0; i < selectedSites.length(); i++) {
                if (selectedSites.getJSONObject(i).get("SITE_TYPE").equals("SharePoint")) {
                    spSiteIds.add((Long) selectedSites.getJSONObject(i).get("SITE_ID"));
                } else if (selectedSites.getJSONObject(i).get("SITE_TYPE").equals("OneDrive")) {
                    odSiteIds.add((Long) selectedSites.getJSONObject(i).get("SITE_ID"));
                } else if (selectedSites.getJSONObject(i).get("SITE_TYPE").equals("Teams")) {
                    teamsSiteIds.add((Long) selectedSites.getJSONObject(i).get("SITE_ID"));
                }
            }
            List<Long> spLicensedSites = getLicensedSites(SPConstants.SiteType.SharePoint);
            List<Long> odLicensedSites = getLicensedSites(SPConstants.SiteType.OneDrive);
            List<Long> teamsLicensedSites = getLicensedSites(SPConstants.SiteType.MSTeams);
            // removeAll leaves only the configured sites that are not yet licensed.
            spSiteIds.removeAll(spLicensedSites);
            odSiteIds.removeAll(odLicensedSites);
            teamsSiteIds.removeAll(teamsLicensedSites);
            Long spLicenseCount = (long) spSiteIds.size();
            Long odLicenseCount = (long) odSiteIds.size();
            Long teamsLicenseCount = (long) teamsSiteIds.size();

            // Teams sites are added to the SharePoint count, because that overload checks both
            // against the sharepoint pool.
            result = validateSiteSelection(spLicenseCount+teamsLicenseCount, SPConstants.SiteType.SharePoint);
            JSONObject result1 = validateSiteSelection(odLicenseCount, SPConstants.SiteType.OneDrive);

            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

            // When both pools fail, one message reports both excess counts on the SharePoint
            // result.
            if(!result.getBoolean("SUCCESS") && !result1.getBoolean("SUCCESS"))
            {
                result.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams( resourceBundle.getString("rmp.sharepoint.license_management.sp_od.failure_message"),
                        result.get("Count").toString(), result1.get("Count").toString()) );
            }
            else if(!result.getBoolean("SUCCESS"))
            {
                result.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams( resourceBundle.getString("rmp.sharepoint.license_management.sp.failure_message"),
                        result.get("Count").toString(), result.get("Count").toString()) );
            }
            else if(!result1.getBoolean("SUCCESS"))
            {
                result1.put("ERROR_MSG", GeneralUtil.getI18NValueWithParams( resourceBundle.getString("rmp.sharepoint.license_management.od.failure_message"),
                        result1.get("Count").toString(), result1.get("Count").toString()) );
                // When only OneDrive fails, the OneDrive result becomes the returned object.
                result = result1;
            }
            else
            {
                // On success, Count holds the requested number for each pool. For example, 2
                // SharePoint plus 1 Teams plus 4 OneDrive gives 3 + 4 = 7 licenses consumed.
                // ERROR_MSG is empty when there are no new sites.
                int totalConsumedLicense = Integer.parseInt(result.get("Count").toString()) + Integer.parseInt(result1.get("Count").toString());
                result.put("ERROR_MSG", (spLicenseCount+odLicenseCount+teamsLicenseCount > 0) ?
                        GeneralUtil.getI18NValueWithParams( resourceBundle.getString("rmp.sharepoint.license_management.license_consumed"), String.valueOf(totalConsumedLicense))  : "");
            }
        }
        catch (Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in validateSiteSelection : "+LogWriter.getStackTrace(ex));
        }
        return result;
    }
}
