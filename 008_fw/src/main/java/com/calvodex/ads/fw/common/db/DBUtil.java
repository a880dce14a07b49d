package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Static helpers over the persistence layer; most swallow exceptions and signal failure by null,
 * false or zero.
 */
public class DBUtil {

	private static Logger logger = Logger.getLogger(DBUtil.class.getName());

	/**
	 * Combines a given array of JOIN critieria's in AND coondition
	 * @param lCriteria - array of criteria's to join
	 * @return Joined criteria
	 */
	public static Criteria andCriteria(Criteria... lCriteria) {
		return combineCriteria(" AND ", lCriteria);
	}
	
	/**
	 * Combines a given array of JOIN critieria's in OR condition
	 * @param lCriteria - array of criteria's to join
	 * @return Joined criteria
	 */
	public static Criteria orCriteria(Criteria... lCriteria) {
		return combineCriteria(" OR ", lCriteria);
	}
	
	/**
	 * Combines a given array of JOIN critieria with the given join condition 
	 * @param condition - type of condition to join the criteria's
	 * @param lCriteria <code>Criteria</code> array of criteria's to join
	 * @return <code>Criteria</code> Combined criteria after joining in the given condition
	 */	
	
	public static Criteria combineCriteria(String condition, Criteria... lCriteria) {
		// Null entries are skipped; if every entry is null or none are given, the result is null.
		Criteria resultCriteria = null;
		for (Criteria criteria : lCriteria) {
			if(criteria != null) {
				if(resultCriteria == null) {
					resultCriteria = criteria;
				} else {
					// Only the exact string " AND " selects and; any other condition text combines
					// with or.
					if(condition.equals(" AND ")) {
						resultCriteria = resultCriteria.and(criteria);
					} else {
						resultCriteria = resultCriteria.or(criteria);
					}
				}
			}
		}
		return resultCriteria;
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table in which the column is present
	 * @param columnName <code>String</code> column name
	 * @param givenCriteria <code>Criteria</code> for the query
	 * @return <code>Object</code> value of the column
	 */
	public static Object getColumnValue(String tableName, String columnName, Criteria givenCriteria) {
		return getColumnValue(tableName, columnName, givenCriteria, true);
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table in which the column is present
	 * @param columnName <code>String</code> column name
	 * @param givenCriteria <code>Criteria</code> for the query
	 * @param isCachedData <code>boolean</code> value set true to obtain cached Persistence
	 * @return <code>Object</code> value of the column
	 */
	public static Object getColumnValue(String tableName, String columnName, Criteria givenCriteria,boolean isCachedData) {
		try
		{
			// Cached persistence is the default for the shorter overload.
			DataObject dataObject = isCachedData ?CommonUtil.getCachedPersistence().get(tableName, givenCriteria) : CommonUtil.getPersistence().get(tableName, givenCriteria);
			// No match and any exception both return null, so callers cannot tell them apart.
			if(dataObject.isEmpty())
			{
				return null;
			}
			
			// When several rows match, only the first one's column value is returned.
			Row matchedFirstRow = dataObject.getFirstRow(tableName);
			return matchedFirstRow.get(columnName);
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param givenCriteria <code>Criteria</code> for the query
	 * @return <code>Iterator</code> type containing the Rows obtained through Query 
	 */
	public static Iterator getRows(String tableName, Criteria givenCriteria) {
		return getRows(tableName, givenCriteria, true);
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param givenCriteria <code>Criteria</code> for the query
	 * @param isCachedData <code>boolean</code> value set true to obtain cached Persistence
	 * @return <code>Iterator</code> type containing the Rows obtained through Query 
	 */
	public static Iterator getRows(String tableName, Criteria givenCriteria,boolean isCachedData) {
		try
		{
			DataObject dataObject = isCachedData ?CommonUtil.getCachedPersistence().get(tableName, givenCriteria) : CommonUtil.getPersistence().get(tableName, givenCriteria);
			// An empty result yields null rather than an empty iterator, so callers must
			// null-check.
			if(dataObject.isEmpty())
			{
				return null;
			}
			
			return dataObject.getRows(tableName);
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param givenCriteria <code>Criteria</code> for the query
	 * @return <code>Row</code> Values of matching row
	 */
	public static Row getFirstRow(String tableName, Criteria givenCriteria) {
		return getFirstRow(tableName, givenCriteria, true);
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param givenCriteria <code>Criteria</code> for the query
	 * @param isCachedData <code>boolean</code> value set true to obtain cached Persistence
	 * @return <code>Row</code> Values of matching row
	 */
	public static Row getFirstRow(String tableName, Criteria givenCriteria,boolean isCachedData) {
		try
		{
			DataObject dataObject = isCachedData ?CommonUtil.getCachedPersistence().get(tableName, givenCriteria) : CommonUtil.getPersistence().get(tableName, givenCriteria);
			if(dataObject.isEmpty())
			{
				return null;
			}
			return dataObject.getFirstRow(tableName);
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be updated
	 * @param givenCriteria <code>Criteria</code> for the query
	 * @param rowDataAsJSON update values as JSON object
	 * @return <code>boolean</code> update result
	 */

	@SuppressWarnings("unchecked")
	public static boolean updateRow(String tableName, Criteria givenCriteria, JSONObject rowDataAsJSON) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, givenCriteria);
			// Only the first matching row is changed even if the criteria match several rows.
			if(dataObject.isEmpty()) {
				return false;
			}
			
			Row matchedFirstRow = dataObject.getFirstRow(tableName);
			
			/* Update each colum and save it in database */
			Iterator<String> eachColumnIterator = rowDataAsJSON.keys();
			// Each JSON key is taken as a column name and its value set unconverted.
			while(eachColumnIterator.hasNext()) {
				String columnName = eachColumnIterator.next();
				matchedFirstRow.set(columnName, rowDataAsJSON.get(columnName));
			}
			
			dataObject.updateRow(matchedFirstRow);
			// The write goes through a fresh non-cached persistence handle.
			CommonUtil.getPersistence().update(dataObject);
			
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param givenCriteria <code>Criteria</code> for the query
	 * @param columnName <code>String</code> name of the column to be updated
	 * @param columnValue <code>String</code> value to be updated
	 * @return <code>boolean</code> update result
	 */
	public static boolean updateRows(String tableName, Criteria givenCriteria, String columnName, String columnValue) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, givenCriteria);
			if(dataObject.isEmpty()) {
				return false;
			}
			
			Iterator paramIterator = dataObject.getRows(tableName);
			// A blank row of the table is built only to read the column's type for conversion.
			Row row = new Row(tableName);
			// The string is converted once and the same value set on every matching row.
			Object value = MetaDataUtil.convert(columnValue, row.getColumnType(columnName));
			
			while(paramIterator.hasNext()) {
				row = (Row)paramIterator.next();
				row.set(columnName, value);
				dataObject.updateRow(row);
			}
			// All matching rows are saved in a single update call.
			CommonUtil.getPersistence().update(dataObject);
			
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be updated
	 * @param rowDataAsJSON add value as JSON object
	 * @return <code>boolean</code> add result
	 */
	@SuppressWarnings("unchecked")
	public static boolean addRow(String tableName, JSONObject rowDataAsJSON) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			
			/* Store each field value in a row */
			Row row = new Row(tableName);
			
			// Keys absent from the JSON are left unset on the new row.
			Iterator<String> eachColumnIterator = rowDataAsJSON.keys();
			while(eachColumnIterator.hasNext()) {
				String columnName = eachColumnIterator.next();
				row.set(columnName, rowDataAsJSON.get(columnName));
			}
			
			/* Perform add action */
			dataObject.addRow(row);
			persistence.add(dataObject);
			
			return true;
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param columnName <code>String</code> name of the column
	 * @param criteria <code>Criteria</code> for the query
	 * @param sortAscending <code>boolean</code> sorting order
	 * @return <code>Row</code> Values of matching row
	 */
	public static Row getFirstRow(String tableName, String columnName, Criteria criteria, boolean sortAscending) {
		return getFirstRow(tableName,columnName,criteria,sortAscending,true);
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param columnName <code>String</code> name of the column
	 * @param criteria <code>Criteria</code> for the query
	 * @param sortAscending <code>boolean</code> sorting order
	 * @return <code>Row</code> Values of matching row
	 */
	public static Row getFirstRow(String tableName, String columnName, Criteria criteria, boolean sortAscending,boolean isCachedData) {
		try {
			
			Row row = null;
			
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			// Selects every column so the returned row is complete.
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			
			SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, columnName), sortAscending);
			query.addSortColumn(sortColumn);
			
			// The criteria is set even when null, unlike the sibling getRows below.
			query.setCriteria(criteria);
			
			// Read-only cached persistence when isCachedData, otherwise the plain one.
			DataObject dataObject = isCachedData ? DBHandler.getCachedReadPersistence().get(query) :   DBHandler.getPersistence().get(query);
			
			if(!dataObject.isEmpty()) {
				row = dataObject.getFirstRow(tableName);
			}
			
			return row;
		} catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param columnName <code>String</code> name of the column
	 * @param sortAscending <code>boolean</code> sorting order
	 * @return <code>Iterator</code> type containing the Rows obtained through Query   
	 */
	public static Iterator getRows(String tableName, String columnName, boolean sortAscending) {
		return getRows(tableName, columnName, sortAscending, null);
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param columnName <code>String</code> name of the column
	 * @param sortAscending <code>boolean</code> sorting order
	 * @param criteria <code>Criteria</code> for the query
	 * @return <code>Iterator</code> type containing the Rows obtained through Query   
	 */
	public static Iterator getRows(String tableName, String columnName, boolean sortAscending, Criteria criteria) {
		return getRows(tableName, columnName, sortAscending, criteria,true);
	}
	
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be obtained
	 * @param columnName <code>String</code> name of the column
	 * @param sortAscending <code>boolean</code> sorting order
	 * @param criteria <code>Criteria</code> for the query
	 * @param isCachedData <code>boolean</code> value set true to obtain cached Persistence
	 * @return <code>Iterator</code> type containing the Rows obtained through Query   
	 */
	public static Iterator getRows(String tableName, String columnName, boolean sortAscending, Criteria criteria,boolean isCachedData) {
		try {
			Iterator iterator = null;
			
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			
			SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, columnName), sortAscending);
			query.addSortColumn(sortColumn);
			
			// A null criteria leaves the query unfiltered, returning the whole table sorted.
			if(criteria != null) {
				query.setCriteria(criteria);
			}
			
			 DataObject dataObject = isCachedData ? DBHandler.getCachedReadPersistence().get(query) : DBHandler.getPersistence().get(query);
			
			// Null, not an empty iterator, when nothing matches.
			if(!dataObject.isEmpty()) {
				iterator = dataObject.getRows(tableName);
			}
			
			return iterator;
		} catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return null;
	}
	/**
	 * 
	 * @param tableName <code>String</code> name of the table from which the rows are to be updated
	 * @param givenCriteria <code>Criteria</code> for the query
	 * @param columnName <code>String</code> name of the column to be updated
	 * @param columnValue <code>String</code> value to be updated
	 * @return <code>boolean</code> update result
	 */
	public static boolean updateColumn(String tableName, Criteria givenCriteria, String columnName, String columnValue) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, givenCriteria);
			if(dataObject.isEmpty()) {
				return false;
			}
			
			Row matchedFirstRow = dataObject.getFirstRow(tableName);
			// The string value is converted to the column's declared type before setting.
			matchedFirstRow.set(columnName, MetaDataUtil.convert(columnValue, matchedFirstRow.getColumnType(columnName)));
			dataObject.updateRow(matchedFirstRow);
			CommonUtil.getPersistence().update(dataObject);
			
			return true;
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		return false;
	}
	
	/**
	 * checks if the database is MSSQL
	 * @return <code>boolean</code>
	 */
	public static boolean isMSSQL() {
		try {
			String dbType = DBHandler.getRelationalAPI().getDBAdapter().getDBType();
			// Comparison ignores case; any lookup failure reports false.
			return "mssql".equalsIgnoreCase(dbType);		
		} catch(Exception ex) {
			logger.log(Level.INFO, "Error in ExternalDBHandler.isMSSQL", ex.getMessage());
			return false;
		}
	}
	
	/**
	 * checks if the database is MySQL
	 * @return <code>boolean</code>
	 */
	public static boolean isMySQL() {
		try {
			String dbType = DBHandler.getRelationalAPI().getDBAdapter().getDBType();
			return "mysql".equalsIgnoreCase(dbType);		
		} catch(Exception ex) {
			logger.log(Level.INFO, "Error in ExternalDBHandler.isMySQL", ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Each alias is table and column joined by an underscore, e.g. USERS and NAME give USERS_NAME.
	 */
	public static List<Column> getSelectColumnListWithAlias(String tableName, String[] columnLists) {
		List<Column> addSelectColumnList = new ArrayList<Column>();
		for (String columnList : columnLists) {
			addSelectColumnList.add(Column.getColumn(tableName, columnList, tableName+"_"+columnList));
		}
		return addSelectColumnList;
	}
	
	
	public static Object[] getValuesFromDO(DataObject dao,String tableName,String columnName) throws DataAccessException
	{
		Object[] retArr = null;
		
		// When size reports -1 for the table, null is returned instead of an array.
		if(dao.size(tableName)!=-1)
		{
			// The array length equals the row count, so each row fills one slot in iteration
			// order.
			retArr = new Object[dao.size(tableName)];
			int i=0;
			Iterator<Row> iter = dao.getRows(tableName);
			while(iter.hasNext())
			{
				Row row = iter.next();
				retArr[i++] = row.get(columnName);
			}
		}
		return retArr;
	}
	
	public static List<Object> getValuesFromDO(DataObject dao,String tableName,String columnName, Criteria cri) throws DataAccessException
	{
		List<Object> retList = new ArrayList<Object>();
		Iterator<Row> iter = dao.getRows(tableName,cri);
		while(iter.hasNext())
		{
			retList.add(iter.next().get(columnName));
		}
		return retList;
	}
	
	public static List<Row> getListOfRows(DataObject dao,String tableName, Criteria cri) throws DataAccessException
	{
		List<Row> retList = new ArrayList<Row>();
		// An empty data object yields an empty list, never null.
		if(!dao.isEmpty())
		{
			Iterator<Row> iter = dao.getRows(tableName,cri);
			while(iter.hasNext())
			{
				retList.add(iter.next());
			}
		}
		return retList;
	}
	
	
	
	/**
	 * Each resource is closed in its own try so one failure does not stop the rest; nulls are
	 * skipped.
	 */
	public static void safeClose( ResultSet rs, DataSet ds, Statement stmt, PreparedStatement pStmt, Connection con ){
		try{
			if( rs != null)				rs.close();
		} catch(Exception ignore){		logger.log(Level.INFO, ignore.getMessage(), ignore);rs = null;
		}
		try{
			if( ds != null)				ds.close();
		} catch(Exception ignore){		logger.log(Level.INFO, ignore.getMessage(), ignore);ds = null;
		}
		try{
			if( stmt != null)			stmt.close();
		} catch(Exception ignore){		stmt = null;							logger.log(Level.INFO, ignore.getMessage(), ignore);
		}
		try{
			if( pStmt != null)			pStmt.close();
		} catch(Exception ignore){		pStmt = null;							logger.log(Level.INFO, ignore.getMessage(), ignore);
		}
		try{
			if( con != null)			con.close();
		} catch(Exception ignore){		con = null;								logger.log(Level.INFO, ignore.getMessage(), ignore);
		}
	}
	public static void safeClose( Closeable closeable )
	{
		// Close failures are swallowed without logging.
		if( closeable != null )
		{
			try {
				closeable.close();
			} catch ( Exception ignore ) {
				closeable = null;
			}
		}
	}
	
	
	public static DataObject getDataObject(String tableName, String criteriaCol, Object critVal) throws DataAccessException{
		// Query constant 0 is passed through to Criteria as the comparison kind.
		return getDataObject(tableName, criteriaCol, critVal, 0);
	}
	
	public static DataObject getDataObject(String tableName, String criteriaCol, Object critVal, int queryConstant) throws DataAccessException{
		Criteria crit = null;
		
		// A null column name means no criteria, so the whole table is read.
		if( criteriaCol != null){
 			crit = new Criteria( Column.getColumn(tableName, criteriaCol), critVal, queryConstant, false);
		}
		return CommonUtil.getPersistence().get(tableName, crit);
	}
	
	public static DataObject getDataObject(Persistence per, String tableName, String criteriaCol, Object critVal) throws DataAccessException{
		Criteria crit = null;
		
		if( criteriaCol != null){
			crit = new Criteria( Column.getColumn(tableName, criteriaCol), critVal, 0, false);
		}
		return per.get(tableName, crit);
	}
	
	public static Row getRowFromTable(String tableName, Criteria criteria) throws DataAccessException{
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
		return dataObject.isEmpty()?null: dataObject.getFirstRow(tableName);
	}
	
	public static Object getRowFromTable(String tableName, String criteriaCol, Object critVal) throws DataAccessException{
		return getRowFromTable(tableName, criteriaCol, critVal, 0);
	}
	
	public static Object getRowFromTable(String tableName, String criteriaCol, Object critVal, int queryConstant) throws DataAccessException{
		DataObject dataObj = getDataObject(tableName, criteriaCol, critVal, queryConstant);
		return dataObj.isEmpty()?null: dataObj.getFirstRow(tableName);
	}
	
	public static Object getRowFromTable(Persistence per, String tableName, String criteriaCol, Object critVal) throws DataAccessException{
		// Uses the three-argument Criteria constructor, unlike getDataObject with a persistence.
		Criteria crit = criteriaCol!=null?new Criteria( Column.getColumn(tableName, criteriaCol), critVal, 0):null;
		DataObject dobj = per.get(tableName, crit);
		return dobj.isEmpty()?null: dobj.getFirstRow(tableName);
	}
	
	public static SelectQuery getJoinQuery(String tableName, String joinTableName, String tableColName, String joinTableColName, int joinType, Criteria joinCriteria){
	          
	        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
	          
	        query.addJoin(new Join(tableName, joinTableName, new String[] {tableColName}, new String[] {joinTableColName}, joinType));
	          
	        if(joinCriteria != null) {
	        	query.setCriteria(joinCriteria);
	        }
	          
	        return query;
	}

	public static Range constructRange(Integer page_number,Integer page_size)
	{
		// Start index is 1-based: page 3 of size 20 starts at (3-1)*20+1 = 41. Null arguments
		// throw on unboxing.
		Integer startIndex = (page_number - 1) * page_size + 1;
		return new Range(startIndex,page_size);		
	}
	
	public static int getUnmodifiedQueryCount(SelectQuery query) {
		int count = 0;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			// Works on a clone so the caller's query keeps its sort columns.
			SelectQuery select = (SelectQuery)query.clone();
			List list = select.getSortColumns();
			Iterator<SortColumn> iterator = list.iterator();
			// Sort columns are removed because the query is wrapped as a derived table only to
			// count its rows.
			while(iterator.hasNext()) {
				SortColumn sortColumn=iterator.next();
				select.removeSortColumn(sortColumn);
			}

			// The inner query becomes COUNT_TABLE and the outer query selects count(*) from it.
			DerivedTable derivedTable=new DerivedTable("COUNT_TABLE",select);
			RelationalAPI relationalAPI=DBHandler.getRelationalAPI();
			connection =relationalAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(derivedTable);
			Column countColumn = new Column(null, "*");
			countColumn.setColumnAlias("COUNT_COLUMN");
			sq.addSelectColumn(countColumn.count());
			String sqlString = relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(sq);
			dataSet = relationalAPI.executeQuery(sq, connection,sqlString);
			if(dataSet.next()) {
				// The count is cast to int; a failure at any step returns 0.
				count = (int)dataSet.getValue(1);
			}
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}finally{
			// The data set and connection are released even after an error.
			safeClose( null, dataSet, null, null,connection);
		}
		return count;
	}

	/**
	 * Unlike the String overload, the value is set without type conversion and failures throw
	 * rather than return false.
	 */
	public static boolean updateColumn(String tableName, Criteria givenCriteria, String columnName, Object columnValue) throws BaseStatusCode {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, givenCriteria);
			if(dataObject.isEmpty()) {
				return false;
			}
			
			Row matchedFirstRow = dataObject.getFirstRow(tableName);
			matchedFirstRow.set(columnName, columnValue);
			dataObject.updateRow(matchedFirstRow);
			CommonUtil.getPersistence().update(dataObject);
			
			return true;
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			//Update column error
			throw BaseStatusCode.getBaseStatusCode(7432);
		}
	}

	public static boolean deleteRow(String tableName, Criteria criteria) throws BaseStatusCode {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			if(dataObject.isEmpty())
			{
				return false;
			}

			// Only the first matching row is deleted.
			Row matchedFirstRow = dataObject.getFirstRow(tableName);

			dataObject.deleteRow(matchedFirstRow);
			CommonUtil.getPersistence().update(dataObject);

			return true;
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			//Delete row error
			throw BaseStatusCode.getBaseStatusCode(7433);
		}
	}

	public static Long getCount(String tableName, Criteria crit) {
		Connection connection = null;
		DataSet dataSet = null;
		Long count = 0l;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column countColumn = Column.getColumn(null, "*");
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(crit);
			// Uses RelationalAPI.getInstance directly rather than the DBHandler adapter.
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			// If several rows came back the last one's value wins; none leaves 0.
			while(dataSet.next()) {
				count = new Long((int) dataSet.getValue(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDataSetAndConnection(dataSet, connection);
		}
		return count;
	}

	/**
	 * Data set is closed before the connection, and a failure closing one does not skip the other.
	 */
	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {
		try
		{
			if(dataSet != null)
			{
				dataSet.close();
			}
		}
		catch (SQLException sqlException)
		{
			sqlException.printStackTrace();
		}

		try
		{
			if(connection != null)
			{
				connection.close();
			}
		}
		catch (SQLException sqlException)
		{
			sqlException.printStackTrace();
		}
	}
}
