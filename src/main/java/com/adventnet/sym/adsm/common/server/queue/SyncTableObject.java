package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler of a table that a sync rebuilds (e.g. group members or linked attributes): a full sync
 * first clears the domain's rows with deleteTableData and then only inserts; any other sync
 * replaces the rows of each object queued with a row list, like a multi-valued table.
 */
public class SyncTableObject extends MultiValueTableObject {

    private static Logger logger = Logger.getLogger(SyncTableObject.class.getName());

    /** registration id vs QueueProperties, as set by the queue before each batch */
    private Hashtable regIDVsQueueProps = new Hashtable();

    public SyncTableObject(String baseTableName, String tableName) {
        super(baseTableName, tableName);
    }

    @Override
    public void setQueueObject(Hashtable inQueueprop) {
        // A null map keeps the one held before.
        if (inQueueprop != null) {
            this.regIDVsQueueProps = inQueueprop;
        }
    }

    @Override
    protected void mergeRows(Long registrationId, String tempTableName, List<String> columns, Hashtable keyVsRows) throws Exception {
        QueueProperties queueProp = (QueueProperties) this.regIDVsQueueProps.get(registrationId);
        // No properties count as a non-full sync. The queued objects' rows are deleted and the new
        // ones inserted, so each object's row list replaces its old one. On a full sync
        // deleteTableData has already cleared the domain, so rows are only inserted.
        if (queueProp == null || !queueProp.isFullSync()) {
            deleteRowsOfObjects(keyVsRows);
        }
        insertRows(tempTableName, columns);
    }

    /**
     * Deletes the rows of the domain from this table when tableName names it: by its DOMAIN_NAME
     * column, else through the base table rows of the domain, else (no way to tell the domain of a
     * row) all rows.
     */
    @Override
    public void deleteTableData(String domainName, String tableName) {
        // Called for any table name; it acts only on its own table, with case ignored.
        if (!this.tableName.equalsIgnoreCase(tableName)) {
            return;
        }
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl(this.tableName);
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(this.tableName);
            TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(this.baseTableName);
            ForeignKeyDefinition fk = getBaseTableForeignKey();
            if (tableDef.getColumnDefinitionByName("DOMAIN_NAME") != null) {
                deleteQuery.setCriteria(new Criteria(Column.getColumn(this.tableName, "DOMAIN_NAME"), domainName, 0));
            } else if (fk != null && baseTableDef != null && baseTableDef.getColumnDefinitionByName("DOMAIN_NAME") != null) {
                SelectQuery baseQuery = new SelectQueryImpl(Table.getTable(this.baseTableName));
                // Only the first column of the foreign key is used, so a key of several columns is
                // matched on its first column alone.
                baseQuery.addSelectColumn(Column.getColumn(this.baseTableName, fk.getFkRefColumns().get(0)));
                baseQuery.setCriteria(new Criteria(Column.getColumn(this.baseTableName, "DOMAIN_NAME"), domainName, 0));
                DerivedColumn domainRows = new DerivedColumn(this.baseTableName, baseQuery);
                deleteQuery.setCriteria(new Criteria(Column.getColumn(this.tableName, fk.getFkColumns().get(0)), domainRows, 8));
            }
            // With neither DOMAIN_NAME route no criteria is set, and every row of the table is
            // deleted.
            int count = CommonUtil.getPersistence().delete(deleteQuery);
            logger.log(Level.INFO, "Deleted " + count + " rows of domain " + domainName + " from " + this.tableName);
        } catch (Exception e) {
            // Errors are logged, not thrown, so the sync goes on with the old rows in place.
            logger.log(Level.SEVERE, "Cannot delete the rows of domain " + domainName + " from " + this.tableName, e);
        }
    }
}
