package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler of a table holding several rows per object of the base table (one per value of a
 * multi-valued attribute). Queued data maps the object key to the list of its rows, each holding
 * every column of the table in table order; an empty list means the object has no values any more.
 * A dump replaces the stored rows of each object queued with a list by its new rows.
 */
public class MultiValueTableObject extends SingleValueTableObject {

    private static Logger logger = Logger.getLogger(MultiValueTableObject.class.getName());

    public MultiValueTableObject(String baseTableName, String tableName) {
        super(tableName);
        // Set after super so getBaseTableForeignKey can find the key to the base table.
        this.baseTableName = baseTableName;
    }

    /**
     * Every column of the table is registered, as the rows carry all of them.
     */
    @Override
    public void registerForUpdate(Long registrationId, Hashtable tableNameVsColumns) {
        // Tables not asked for in this registration get no working table.
        if (tableNameVsColumns.get(this.tableName) == null) {
            return;
        }
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(this.tableName);
            ArrayList<String> columns = new ArrayList<String>();
            List<ColumnDefinition> columnList = tableDef.getColumnList();
            // The columns are kept in definition order, which is the order of the values in every
            // queued row.
            for (ColumnDefinition colDef : columnList) {
                columns.add(colDef.getColumnName());
            }
            this.regIDVsColumns.put(registrationId, columns);
            QueueUtil.createTempTable(this.tableName, registrationId, columns);
        } catch (Exception e) {
            // On failure no columns are stored for the registration ID, and the error is only
            // logged.
            logger.log(Level.SEVERE, "Cannot create the working table of " + this.tableName + " for Reg. ID : " + registrationId, e);
        }
    }

    @Override
    protected void mergeRows(Long registrationId, String tempTableName, List<String> columns, Hashtable keyVsRows) throws Exception {
        // Stored rows are deleted before the working table is inserted, so an object's rows are
        // replaced rather than duplicated. An object queued with an empty list loses all its rows
        // and gets none back.
        deleteRowsOfObjects(keyVsRows);
        insertRows(tempTableName, columns);
    }

    protected void insertRows(String tempTableName, List<String> columns) {
        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        DBUtil.executeQuery(queryGen.getInsertQuery(this.tableName, tempTableName, columns, null));
    }

    /**
     * Deletes the stored rows of the objects whose queued data is a row list.
     */
    protected void deleteRowsOfObjects(Hashtable keyVsRows) throws Exception {
        ArrayList keys = new ArrayList();
        for (Iterator it = keyVsRows.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            // Objects whose queued data is not a row list keep their stored rows.
            if (keyVsRows.get(key) instanceof Collection) {
                keys.add(key);
            }
        }
        ForeignKeyDefinition fk = getBaseTableForeignKey();
        // Nothing is deleted when no object has a row list or no foreign key to the base table
        // exists.
        if (keys.isEmpty() || fk == null) {
            return;
        }
        DeleteQuery deleteQuery = new DeleteQueryImpl(this.tableName);
        // Rows are matched only on the first column of the foreign key.
        deleteQuery.setCriteria(new Criteria(Column.getColumn(this.tableName, fk.getFkColumns().get(0)), keys.toArray(), 8));
        CommonUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * The foreign key of this table that refers to the base table, or null.
     */
    protected ForeignKeyDefinition getBaseTableForeignKey() throws Exception {
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(this.tableName);
        List<ForeignKeyDefinition> fkList = tableDef.getForeignKeyList();
        if (fkList != null) {
            for (ForeignKeyDefinition fk : fkList) {
                // The table name is compared case-insensitively, and the first matching key is
                // used.
                if (this.baseTableName.equalsIgnoreCase(fk.getMasterTableName())) {
                    return fk;
                }
            }
        }
        return null;
    }
}
