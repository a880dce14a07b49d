/*
 * Static front for one DBUtilAdapter implementation, looked up once from ObjectFactory under the
 * key DBUTIL_IMPL_CLASS when the class is initialised and then shared by every caller. Most
 * methods pass their arguments straight to that adapter. The helpers that take a table name first
 * build a SelectQuery with an aggregate column (COUNT(*) or MAX) and the given criteria. sortRows
 * instead loads a DataObject through DBHandler and reorders it by one column.
 */
package com.calvodex.ads.fw.common.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtilHandler {
	
	protected final static DBUtilAdapter DBUTIL_ADAPTER;
	   static Logger logger = Logger.getLogger(DBUtilHandler.class.getName());
	static
	{
	    DBUtilAdapter dbUtilAdapter = null;
	    try {
	        dbUtilAdapter = (DBUtilAdapter) ObjectFactory.getInstance().getImpl("DBUTIL_IMPL_CLASS");
	    } catch (Exception e) {
	        logger.log(Level.INFO, "Exception in getting DBUtilHandler", e);
	    } finally{
	        // Assigning in finally gives the final field exactly one value on every path. If the
	        // lookup throws, DBUTIL_ADAPTER is null, and every forwarding call below then fails
	        // with NullPointerException.
	        DBUTIL_ADAPTER = dbUtilAdapter;
	    }
	}

	public  static long getTotalCount(SelectQuery passedQuery, String tablenName, String columnName, boolean isDistinct){
		return DBUTIL_ADAPTER.getTotalCount(passedQuery, tablenName, columnName, isDistinct);
	}
	
	public static RelationalAPI getRelationalAPI(){
		return DBUTIL_ADAPTER.getRelationAPI();
	}
	
	public static long getTotalCount(SelectQuery passedQuery){
		return DBUTIL_ADAPTER.getTotalCount(passedQuery);
	}
	
	public static DataSet executeQuery(SelectQuery selectQuery, Connection connection){
		return DBUTIL_ADAPTER.executeQuery(selectQuery, connection);
	}
	
	public static DataSet executeQuery(String selectQuery, Connection connection){
		return DBUTIL_ADAPTER.executeQuery(selectQuery, connection);
	}

	/**
	 * A new generated value for the key column of the table, without storing any row.
	 */
	public static Object generateUniqueId(String table, String keyAttribute) throws DataAccessException {
		return DBUTIL_ADAPTER.generateUniqueId(table, keyAttribute);
	}

	/**
	 * Counts the rows of tableName that match crit by selecting COUNT(*) and passing the query to
	 * the adapter's getTotalCount.
	 */
	public static long getTotalCount(String tableName, Criteria crit)
	{
    	   SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
           Column countColumn = Column.getColumn(null, "*");
    	   sq.addSelectColumn(countColumn.count());
    	   sq.setCriteria(crit);
    	   return getTotalCount(sq);
	}

	/**
	 * Builds SELECT MAX(columnName) FROM tableName with the given criteria and returns the
	 * adapter's result as a long.
	 */
	public static long getMaximumValue(String tableName, String columnName,
			Criteria criteria) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		Column desiredColumn = Column.getColumn(tableName, columnName);
		sq.addSelectColumn(desiredColumn.maximum());
		sq.setCriteria(criteria);	
        return DBUTIL_ADAPTER.getMaximumValue(sq);	
	}

	/**
	 * This method is for sorting data in database level.While joining two table,it will append the
	 * data of other table to the sorted table.
	 * @throws DataAccessException
	 */
	public static DataObject sortRows(List tableNames, Criteria criteria,String sortTable,String columnName,boolean isAscending) throws DataAccessException {

		// Loads the rows of every listed table that match criteria, then reorders the sortTable
		// rows by columnName, ascending when isAscending is true.
		DataObject dataObject = DBHandler.getPersistenceObject().get(tableNames, criteria);
		dataObject.sortRows(sortTable, new SortColumn[]{new SortColumn(new Column(sortTable, columnName), isAscending)});
		
		return dataObject;
	}
	
}
