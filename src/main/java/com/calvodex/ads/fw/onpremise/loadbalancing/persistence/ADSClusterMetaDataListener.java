package com.calvodex.ads.fw.onpremise.loadbalancing.persistence;

import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.db.persistence.metadata.MetaDataChangeListener;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.MetaDataPreChangeEvent;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class ADSClusterMetaDataListener.
 */
public class ADSClusterMetaDataListener implements MetaDataChangeListener {

    /**
     * The logger.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * {@inheritDoc}
     */
    public void metaDataChanged(MetaDataChangeEvent metaDataChangeEvent) {//NO I18N

        try {

            // Operation codes 1 to 5 map to add, alter, remove, add-many and remove-many; any
            // other code leaves data null and nothing is sent.
            final int opType = metaDataChangeEvent.getOperationType();
            TableDefinition td = null;
            String tableName = null;
            HashMap<String, Object> data = null;
            List<TableDefinition> definitions = null;
            List<String> tableNames = null;

            switch (opType) {

                case 1: // add table definition

                    // For a single add the event carries only the table name, so the full
                    // definition is looked up locally to ship it to peers.
                    tableName = (String) metaDataChangeEvent.getObject();
                    td = MetaDataUtil.getTableDefinitionByName(tableName);

                    data = ClusterUtil.constructData("ADD_TABLE_DEF");//NO I18N
                    data.put("TABLE_DEF", td);//NO I18N
                    break;

                case 2: // alter table definition

                    AlterTableQuery tableQuery = (AlterTableQuery) metaDataChangeEvent.getObject();

                    data = ClusterUtil.constructData("ALTER_TABLE_DEF");//NO I18N
                    data.put("ALTER_QUERY", tableQuery);//NO I18N
                    break;

                case 3: // remove table definition

                    // For a single remove only the table name is sent, since peers just need the
                    // name to drop their copy.
                    td = (TableDefinition) metaDataChangeEvent.getObject();

                    data = ClusterUtil.constructData("REMOVE_TABLE_DEF");//NO I18N
                    data.put("TABLE_NAME", td.getTableName());//NO I18N
                    break;

                case 4: // add table definitions

                    definitions = (List<TableDefinition>) metaDataChangeEvent.getObject();

                    data = ClusterUtil.constructData("ADD_TABLE_DEFS");//NO I18N
                    data.put("TABLE_DEFS", definitions);//NO I18N
                    break;

                case 5: // remove table definitions

                    definitions = (List<TableDefinition>) metaDataChangeEvent.getObject();

                    data = ClusterUtil.constructData("REMOVE_TABLE_DEFS");//NO I18N
                    // Only names are sent for a bulk remove, matching removeTableDefs on the
                    // receiving side which takes a list of names.
                    tableNames = new ArrayList<String>();
                    for (TableDefinition def : definitions) {
                        tableNames.add(def.getTableName());
                    }
                    data.put("TABLE_NAMES", tableNames);//NO I18N
                    break;
            }

            // The change is broadcast with no target list and -1 as the last argument to
            // sendMessage.
            if (data != null) {
                //*********************************************
                // Send the metadata change to other nodes.
                //*********************************************
                ClusterManager.getInstance().sendMessage(data, (List) null, -1L);
            }
        } catch (Exception e) {
            // Any failure is only logged at INFO, so a metadata change that fails to reach peers
            // does not fail the local change.
            logger.log(Level.INFO, "", e);//NO I18N
        }
    }

    /**
     * {@inheritDoc}
     */
    public void preMetaDataChange(MetaDataPreChangeEvent metaDataPreChangeEvent) {
        //Not Used.
    }

    /**
     * Adds the table definition.
     *
     * @param td the td
     */
    public static void addTableDefinition(TableDefinition td) {
        try {
            // The definition is registered under the module named in the definition itself.
            MetaDataUtil.addTableDefinition(td.getModuleName(), td);
        } catch (MetaDataException e) {
            logger.log(Level.INFO, "", e);//NO I18N
        }
    }

    /**
     * Alter table def.
     *
     * @param alterTableQuery the alter table query
     */
    public static void alterTableDef(AlterTableQuery alterTableQuery) {
        try {
            MetaDataUtil.alterTableDefinition(alterTableQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);//NO I18N
        }
    }

    /**
     * Removes the table def.
     *
     * @param tableName the table name
     */
    public static void removeTableDef(String tableName) {
        try {
            MetaDataUtil.removeTableDefinition(tableName);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);//NO I18N
        }
    }

    /**
     * Adds the table defs.
     *
     * @param defs the defs
     */
    public static void addTableDefs(List<TableDefinition> defs) {
        try {
            // Each definition is added one by one; since addTableDefinition logs and swallows its
            // own error, one bad definition does not stop the rest.
            for (TableDefinition def : defs) {
                addTableDefinition(def);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);//NO I18N
        }
    }

    /**
     * Removes the table defs.
     *
     * @param tableNames the table names
     */
    public static void removeTableDefs(List<String> tableNames) {
        try {
            // Each removal catches its own error, so a missing table name does not stop the
            // remaining removals.
            for (String name : tableNames) {
                removeTableDef(name);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);//NO I18N
        }
    }
}
