// Stand-in for the host's persistence layer: the persistence service that reads and writes rows.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.SQLException;

public interface Persistence extends ReadOnlyPersistence {

    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    /** Runs an insert query; returns the number of rows added or updated. */
    int add(com.adventnet.ds.query.InsertQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    void delete(Row row) throws DataAccessException;

    void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException;

    void createTable(String moduleName, TableDefinition tableDefinition, String createTableOptions)
            throws DataAccessException;

    void alterTable(AlterTableQuery query) throws DataAccessException;

    void dropTable(String tableName) throws DataAccessException, SQLException;
}
