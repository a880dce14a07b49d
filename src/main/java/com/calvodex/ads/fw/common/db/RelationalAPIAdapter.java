/*
 * Declares the database operations implemented by RelationalAPIImpl: counting what a select query
 * matches, running a query object or SQL string on a connection, reaching the RelationalAPI, and
 * producing a generated key value for a table.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;

/**
 * Interface class for RelationalAPI specific operations
 */
public interface RelationalAPIAdapter {

	public long getTotalCount(SelectQuery selectQuery);

	public DataSet executeQuery(final SelectQuery sql, final Connection connection);

	public DataSet executeQuery(final String sql, final Connection connection);

	public long getRowCount(SelectQuery selectQuery);

	public long getTotalCount(SelectQuery selectQuery, String tableName, String columnName, boolean isDistinct);

	public RelationalAPI getRelationalAPI();

	public Object generateUniqueId(String table, String keyAttribute) throws DataAccessException;
	

}
