/*
 * Reads the application table layout for directory entities from the APF metadata tables. All
 * three methods run the same join from attribute rows through the app-entity mapping to the entity
 * and to its sync properties, and pass the query to APFCommonUtil.appendServiceEndpoint before
 * running it. Each then folds the distinct pairs of base table and attribute table into a map
 * keyed by fixed string names. getAllEntitiesDirectoryApplication calls getApplicationTables once
 * per result row and linked entity. Every method catches and logs its failure and returns the map
 * as built up to that point.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFEntityHandler
{

    private static final Logger LOGGER = Logger.getLogger(APFEntityHandler.class.getName());


    /**
     * Returns DIR_APP_BASE_TABLES, the distinct base tables in first-seen order, and
     * DIR_APP_CHILD_TABLES, a map from each base table to its attribute tables that differ from
     * it. When no rows match, the result holds an empty list and an empty map. A null list fails
     * at toArray, and any failure returns a map with neither key.
     */
    public static HashMap<String, Object> getDirectoryApplicationTables(List<String> entityNames) throws Exception
    {
        HashMap<String, Object> appTables = new HashMap<String, Object>();

        Connection connection = null;
        DataSet dataSet = null;
        try {
            Criteria queryCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityNames.toArray(), 8, false);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAttributes"));
            selectQuery.setCriteria(queryCrit);
            selectQuery.addJoin(new Join("APFAttributes", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 2));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "BASE_TABLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_TABLE_NAME"));
            // Distinct removes repeated pairs of base table and attribute table, so each pair adds
            // at most one child entry.
            selectQuery.setDistinct(true);
            APFCommonUtil.appendServiceEndpoint(selectQuery);


            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            String appTable = null;
            ArrayList<String> appBaseTables = new ArrayList<String>();
            // Child lists are grouped by runs of consecutive rows. storeChildTables collects the
            // rows of the current appTable and is stored in this map when a row brings a different
            // base table, compared ignoring case.
            HashMap<String, ArrayList<String>> appChildTables = new HashMap<String, ArrayList<String>>();
            ArrayList<String> storeChildTables = new ArrayList<String>();
            while (dataSet.next()) {
                String appBaseTable = (String) dataSet.getValue("BASE_TABLE_NAME");
                if (appTable == null) {
                    appTable = appBaseTable;
                } else if (!appTable.equalsIgnoreCase(appBaseTable)) {
                    // For rows (A,A), (A,X), (B,Y), the third row stores [X] under A and starts a
                    // fresh list. The step after the loop then stores [Y] under B, and the base
                    // tables become [A, B].
                    appChildTables.put(appTable, storeChildTables);
                    appTable = appBaseTable;
                    storeChildTables = new ArrayList<String>();
                }
                String appChildTable = (String) dataSet.getValue("ATTRIBUTE_TABLE_NAME");
                // The first row seen for a base table registers that base table. Every row adds
                // its attribute table as a child when it differs from the base table, ignoring
                // case.
                if (!appBaseTables.contains(appBaseTable)) {
                    appBaseTables.add(appBaseTable);
                }
                if (!appBaseTable.equalsIgnoreCase(appChildTable)) {
                    storeChildTables.add(appChildTable);
                }
            }
            // The loop never stores the last run, so it is stored here. appTable is still null
            // only when no row came back, and then the child map stays empty.
            if (appTable != null) {
                appChildTables.put(appTable, storeChildTables);
            }
            appTables.put("DIR_APP_BASE_TABLES", appBaseTables);
            appTables.put("DIR_APP_CHILD_TABLES", appChildTables);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting the directory application tables :: ", e);
        } finally {
            // Runs on every path, including after a failed query when dataSet or connection may
            // still be null.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return appTables;
    }

    /**
     * For one entity name, maps each base table found to a map from every linked entity name to
     * that entity's base table in the same application. Rows that share a base table but differ in
     * APP_ID or attribute table each rebuild that entry, so the row read last wins.
     */
    public static HashMap<String, Object> getAllEntitiesDirectoryApplication(String entityName, List<String> entityNamesToBeLinked) throws Exception {
        HashMap<String, Object> appTables = new HashMap<String, Object>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Criteria queryCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, 0, false);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAttributes")); //No I18N
            selectQuery.setCriteria(queryCrit);
            selectQuery.addJoin(new Join("APFAttributes", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 2)); //No i18N
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2)); //No i18N
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 2)); //No i18N
            selectQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "BASE_TABLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_TABLE_NAME"));
            selectQuery.setDistinct(true);
            APFCommonUtil.appendServiceEndpoint(selectQuery);

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                String appBaseTable = (String) dataSet.getValue("BASE_TABLE_NAME");
                HashMap<String, Object> appEntityLinks = new HashMap<String, Object>();
                Long appId = (Long) dataSet.getValue("APP_ID");
                for (int i = 0; i < entityNamesToBeLinked.size(); i++) {
                    String entity = entityNamesToBeLinked.get(i);
                    // Opens a separate query and connection while this method's dataSet is still
                    // open, giving rows times linked entities queries in all. If the linked entity
                    // has no tables in that application, APP_BASE_TABLE is absent and a null is
                    // stored for it.
                    HashMap<String,Object> appEntityTables = getApplicationTables(appId, entity);
                    String appBaseEntity = (String) appEntityTables.get("APP_BASE_TABLE");
                    appEntityLinks.put(entity, appBaseEntity);
                }
                appTables.put(appBaseTable, appEntityLinks);
            }

        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while getting the directory application tables :: ", e);
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return appTables;
    }

    /**
     * Returns APP_BASE_TABLE, taken from the first row, and APP_CHILD_TABLES, the attribute tables
     * that differ from it, for one application and entity name. With no matching rows, only an
     * empty APP_CHILD_TABLES comes back. A null entity fails at toString and leaves the map empty.
     */
    public static HashMap<String, Object> getApplicationTables(Long appId, String entity) throws Exception {
        HashMap<String, Object> appTables = new HashMap<String, Object>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Criteria queryCrit = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, 0);
            queryCrit = queryCrit.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entity.toString(), 0));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAttributes"));
            selectQuery.setCriteria(queryCrit);
            selectQuery.addJoin(new Join("APFAttributes", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 2));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "BASE_TABLE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_TABLE_NAME"));
            selectQuery.setDistinct(true);
            APFCommonUtil.appendServiceEndpoint(selectQuery);

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            ArrayList<String> appChildTables = new ArrayList<String>();
            while (dataSet.next()) {
                String appBaseTable = (String) dataSet.getValue("BASE_TABLE_NAME");
                String appChildTable = (String) dataSet.getValue("ATTRIBUTE_TABLE_NAME");
                // Only the first row sets the base table. Every row adds its attribute table when
                // it differs from the base table, ignoring case.
                if (!appTables.containsKey("APP_BASE_TABLE")) {
                    appTables.put("APP_BASE_TABLE", dataSet.getValue("BASE_TABLE_NAME"));
                }
                // The list is not split by base table, so children from every row are gathered
                // into one list whatever base table each row carries.
                if (!appBaseTable.equalsIgnoreCase(appChildTable)) {
                    appChildTables.add(appChildTable);
                }
            }
            appTables.put("APP_CHILD_TABLES", appChildTables);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting the modification template component for access management :: ", e);

        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return appTables;
    }
}
