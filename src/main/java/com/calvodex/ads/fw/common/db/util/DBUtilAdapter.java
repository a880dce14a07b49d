/*
 * Declares the database helpers that DBUtilHandler forwards to: row counts, maximum values, query
 * execution, the relational API and new key values. One implementation is loaded once and shared
 * through that handler.
 */
package com.calvodex.ads.fw.common.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;

public interface DBUtilAdapter {
	
	public long getTotalCount(SelectQuery selectQuery);

	public long getMaximumValue(SelectQuery sq);

    public long getTotalCount(SelectQuery selectQuery, String tablenName, String columnName, boolean isDistinct);
    
    public RelationalAPI getRelationAPI() ;

    /**
     * Both executeQuery overloads take a connection from the caller.
     */
    public DataSet executeQuery(SelectQuery selectQuery, Connection connection);

    public DataSet executeQuery(String selectQuery, Connection connection);

    /**
     * A new generated value for the key column of the table, without storing any row.
     */
    public Object generateUniqueId(String table, String keyAttribute) throws com.adventnet.persistence.DataAccessException;
}
