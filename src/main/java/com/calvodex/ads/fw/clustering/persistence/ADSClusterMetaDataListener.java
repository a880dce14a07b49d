/*
 * Replicates table-definition changes across cluster nodes and applies such changes to local
 * metadata. metaDataChanged turns a local metadata event into a map from
 * ClusterUtil.constructData, tagged with an operation name and carrying the payload that operation
 * needs. It then broadcasts that map through the cluster instance. Each static method applies one
 * of those five kinds of change to this node's metadata. Every path catches its exceptions and
 * logs them at INFO instead of throwing, so a failed replication or apply never interrupts the
 * caller. preMetaDataChange is empty, so only completed changes are sent.
 */
package com.calvodex.ads.fw.clustering.persistence;

import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.db.persistence.metadata.MetaDataChangeListener;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.MetaDataPreChangeEvent;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.calvodex.ads.fw.clustering.ClusterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ADSClusterMetaDataListener class listens to MetaDataChangeEvent and will construct the data to
 * be send to other nodes.
 */
public class ADSClusterMetaDataListener implements MetaDataChangeListener
{
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     *  Constructs data to for addding/altering/removing table defintion.
     * @param metaDataChangeEvent
     */
    public void metaDataChanged(MetaDataChangeEvent metaDataChangeEvent)
    {
        try
        {
            // Any operation type other than 1 to 5 leaves data null, and no message is sent.
            int opType = metaDataChangeEvent.getOperationType();
            TableDefinition td = null;
            HashMap<String, Object> data = null;
            List<TableDefinition> defs = null;
            // 1: add table, 2: alter table, 3: remove table, 4: add table list, 5: remove table list
            switch (opType)
            {
                case 1:
                {
                    // The add event carries only the table name, so the full definition is looked
                    // up locally before it is sent.
                    String tableName = (String) metaDataChangeEvent.getObject();
                    td = MetaDataUtil.getTableDefinitionByName(tableName);
                    data = ClusterUtil.constructData("ADD_TABLE_DEF");
                    data.put("TABLE_DEF", td);
                    break;
                }
                case 2:
                {
                    AlterTableQuery tableQuery = (AlterTableQuery) metaDataChangeEvent.getObject();
                    data = ClusterUtil.constructData("ALTER_TABLE_DEF");
                    data.put("ALTER_QUERY", tableQuery);
                    break;
                }
                case 3:
                {
                    // Removal carries the definition, but only its table name is sent, because
                    // removing a table needs nothing more.
                    td = (TableDefinition) metaDataChangeEvent.getObject();
                    data = ClusterUtil.constructData("REMOVE_TABLE_DEF");
                    data.put("TABLE_NAME", td.getTableName());
                    break;
                }
                case 4:
                {
                    defs = (List<TableDefinition>) metaDataChangeEvent.getObject();
                    data = ClusterUtil.constructData("ADD_TABLE_DEFS");
                    data.put("TABLE_DEFS", defs);
                    break;
                }
                case 5:
                {
                    // The definitions are reduced to their names. For example, definitions for T1
                    // and T2 give ["T1", "T2"] under TABLE_NAMES.
                    defs = (List<TableDefinition>) metaDataChangeEvent.getObject();
                    data = ClusterUtil.constructData("REMOVE_TABLE_DEFS");
                    List<String> tableNames = new ArrayList<String>();
                    for (TableDefinition def : defs)
                    {
                        tableNames.add(def.getTableName());
                    }
                    data.put("TABLE_NAMES", tableNames);
                    break;
                }
            }
            // A message is sent only when one of the five cases built one.
            if (data != null)
            {
                ClusterUtil.getClusterInstance().sendMessage(data, (List) null, -1L);
            }
        }
        catch (Exception e)
        {
            // This also catches a ClassCastException when the payload has an unexpected type. Such
            // failures are only logged, so the local change that fired the event stands
            // regardless.
            logger.log(Level.INFO, "", e);
        }
    }

    @Override
    public void preMetaDataChange(MetaDataPreChangeEvent metaDataPreChangeEvent)
    {

    }

    /**
     * Adds table definition.
     * @param td
     */
    public static void addTableDefinition(TableDefinition td)
    {
        try
        {
            // The module to register under is taken from the definition itself.
            MetaDataUtil.addTableDefinition(td.getModuleName(), td);
        }
        catch (MetaDataException e)
        {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Alter table definition.
     * @param alterTableQuery
     */
    public static void alterTableDef(AlterTableQuery alterTableQuery)
    {
        try
        {
            MetaDataUtil.alterTableDefinition(alterTableQuery);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Remove table definition.
     * @param tableName
     */
    public static void removeTableDef(String tableName)
    {
        try
        {
            MetaDataUtil.removeTableDefinition(tableName);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Add table definitions.
     * @param defs
     */
    public static void addTableDefs(List<TableDefinition> defs)
    {
        try
        {
            // addTableDefinition catches its own MetaDataException, so one failing definition does
            // not stop the rest. The outer catch handles failures such as a null list.
            for (TableDefinition def : defs)
            {
                ADSClusterMetaDataListener.addTableDefinition(def);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Remove table definitions.
     * @param tableNames
     */
    public static void removeTableDefs(List<String> tableNames)
    {
        try
        {
            // removeTableDef catches its own exceptions, so every remaining name is still tried
            // after one fails.
            for (String name : tableNames)
            {
                ADSClusterMetaDataListener.removeTableDef(name);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "", e);
        }
    }
}
