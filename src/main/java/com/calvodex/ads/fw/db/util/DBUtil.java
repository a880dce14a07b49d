package com.calvodex.ads.fw.db.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil extends com.calvodex.ads.fw.common.db.DBUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * To close DataSet and Connection
	 * 
	 * @param dataSet    - The dataSet that is to be closed
	 * @param connection - The Connection that is to be closed
	 * @exception - All errors are caught and printed
	 */
	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {

		// Each resource is closed in its own try, so a failure closing the data set still lets the
		// connection close.
		try {
			if (dataSet != null) {
				dataSet.close();
			}
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
		}
	}

	/**
	 * Get the count of a select query
	 * 
	 * @param sq The SelectQuery
	 * @return Long - Size of the SelectQuery
	 */
	public static Long getCount(SelectQuery sq) {

		Connection connection = null;
		DataSet dataSet = null;
		// Counts by walking every row of the result, so the cost grows with the row count; on
		// failure the rows counted so far are returned.
		Long ret = 0L;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				ret++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDataSetAndConnection(dataSet, connection);
		}
		return ret;
	}

	/**
	 * Get the count of rows in a table
	 * 
	 * @param String tableName - The dataObjectTable name
	 * @param Criteria         - The criteria to query table
	 * @return Long - Number of matching rows
	 */
	public static Long getCount(String tableName, Criteria crit) {

		Connection connection = null;
		DataSet dataSet = null;
		Long count = 0L;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			// A null table name with "*" yields COUNT(*), so the count includes rows whose columns
			// are null.
			Column countColumn = Column.getColumn(null, "*");
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				// The value is cast to Integer, so a driver that returns COUNT as Long ends up in
				// the catch block and the method returns 0.
				count = new Long((Integer) dataSet.getValue(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDataSetAndConnection(dataSet, connection);
		}
		return count;

	}

	/**
	 * To get column using Column Name
	 * 
	 * @param String   - tableName - The dataObjectTable name
	 * @param String[] - The Selected Columns that to be select
	 * @return Arraylist<Column> - Returns a column
	 */
	public static ArrayList<Column> getSelectColumnList(String tableName, String[] columnLists) {

		ArrayList<Column> addSelectColumnList = new ArrayList<Column>();
		for (String columnList : columnLists) {
			addSelectColumnList.add(Column.getColumn(tableName, columnList));
		}
		return addSelectColumnList;

	}

	/**
	 * To execute a query for a condition
	 * 
	 * @param String  - query - The Query that is to be run
	 * @param Boolean - isUpdate - To check whether it contains an update operation
	 * @return int processedRow - Returns the number of updated rows, 0 for a
	 *         non-update query
	 */
	public static int executeQuery(String query, Boolean isUpdate) {

		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int processedRow = 0;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			// isUpdate is a Boolean, so passing null throws NullPointerException, which is caught,
			// giving 0.
			if (isUpdate) {
				processedRow = stmt.executeUpdate();
			} else {
				// The result set is opened only to run the statement and is closed at once; a
				// select always returns 0 here.
				rs = stmt.executeQuery();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes in order: result set, statement, connection. Each close is guarded on its
			// own, so one failure does not stop the rest.
			safeClose(rs, stmt, conn);
		}
		return processedRow;

	}

	/**
	 * To close connections
	 * 
	 * @param ResultSet, Statement, Connection
	 * @return void
	 */
	public static void safeClose(ResultSet rs, Statement stmt, Connection con) {
		safeClose(rs, null, stmt, null, con);
	}

	/**
	 * To close connections
	 * 
	 * @param ResultSet, DataSet, Statement, PreparedStatement, Connection
	 * @return void
	 */
	public static void safeClose(ResultSet rs, DataSet ds, Statement stmt, PreparedStatement pStmt, Connection con) {

		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Setting the parameter to null only changes the local copy; the caller's reference is
			// not affected.
			rs = null;
		}
		try {
			if (ds != null) {
				ds.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ds = null;
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			stmt = null;
			e.printStackTrace();
		}
		try {
			if (pStmt != null) {
				pStmt.close();
			}
		} catch (Exception e) {
			pStmt = null;
			e.printStackTrace();
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
			con = null;
			e.printStackTrace();
		}

	}

	/**
	 * To iterate the dataSet and to get the count of rows
	 * 
	 * @param query
	 * @param tableName
	 * @param columnName
	 * @param isDistinct
	 * @return int count - Returns the size of rows in dataSet
	 */
	public static int getQueryResultCount(SelectQuery query, String tableName, String columnName, boolean isDistinct) {

		int count = 0;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			// Only the first table, the joins, the criteria and the group-by are copied; the
			// select columns, sort order and range of the given query are dropped, so the count
			// ignores paging.
			SelectQuery sq = new SelectQueryImpl(query.getTableList().get(0));
			for (Join j : query.getJoins()) {
				sq.addJoin(j);
			}
			sq.setCriteria(query.getCriteria());
			Column countColumn = Column.getColumn(tableName, columnName);
			if (isDistinct) {
				countColumn = countColumn.distinct();
			}
			GroupByClause gbc = query.getGroupByClause();
			boolean isGroupByQuery = false;
			if (gbc != null) {
				isGroupByQuery = true;
				sq.setGroupByClause(gbc);
			}
			// distinct() has to be applied before count() so the SQL becomes COUNT(DISTINCT col)
			// rather than a distinct list of counts.
			countColumn = countColumn.count();
			countColumn.setColumnAlias("COUNT_COLUMN");
			sq.addSelectColumn(countColumn);
			dataSet = relationalAPI.executeQuery(sq, connection);
			int dataSetLen = 0;
			while (dataSet.next()) {
				// The cast assumes the driver returns COUNT as Integer; any other type throws, is
				// caught, and the method returns the value reached so far.
				count = (Integer) dataSet.getValue(1);
				dataSetLen++;
			}
			// With GROUP BY the query yields one count per group, so the number of groups is the
			// result; three groups give 3 whatever their sizes. Without GROUP BY the single row
			// holds the count.
			if (isGroupByQuery) {
				count = dataSetLen;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			safeClose(null, dataSet, null, null, connection);
		}
		return count;

	}

	public static int getQueryResultCount(SelectQuery query) {
		return getQueryResultCount(query, null, "*", false);
	}

	/**
	 * Get table size of any table
	 * 
	 * @param String tableName - The DataObjectTable name
	 * @return Long size - Returns the table size
	 */
	public static Long getTableSize(String tableName) {

		Long size = 0L;
		RelationalAPI relapi = RelationalAPI.getInstance();
		DBAdapter dbAdapter = relapi.getDBAdapter();
		Connection conn = null;
		DataSet ds = null;
		try {
			String dbType = dbAdapter.getDBType();
			conn = relapi.getConnection();

			String sql = "";
			String colName = ""; // No I18N
			if (dbType.equalsIgnoreCase("postgres")) { // No I18N
				// The table name is concatenated into the SQL text unquoted by any helper, so it
				// must be a plain table name containing no single quote.
				sql = "SELECT pg_table_size('" + tableName + "');";
				colName = "pg_table_size";
			} else if (dbType.equalsIgnoreCase("mssql")) { // No I18N
				// used_pages counts 8 KB pages, so the sum times 8*1024 gives bytes; 10 used pages
				// reports 81920.
				sql = "SELECT t.NAME AS TableName,p.rows AS RowCounts,  SUM(a.used_pages) * 8*1024 AS UsedSpace FROM sys.tables t ";
				sql += " INNER JOIN sys.schemas s ON s.schema_id = t.schema_id INNER JOIN sys.indexes i ON t.OBJECT_ID = i.object_id INNER JOIN sys.partitions p ON i.object_id = p.OBJECT_ID AND i.index_id = p.index_id INNER JOIN sys.allocation_units a ON p.partition_id = a.container_id";
				sql += " WHERE t.NAME='" + tableName + "'";
				sql += " GROUP BY t.Name, s.Name, p.Rows ORDER BY s.Name, t.Name";
				colName = "UsedSpace"; // No I18N
			} else if (dbType.equalsIgnoreCase("mysql")) {
				colName = "table size"; // No I18N
				String dbName = dbAdapter.getDBName(conn);
				sql = "SELECT table_name, (data_length + index_length) \"table size\" FROM information_schema.TABLES WHERE table_schema = '"
						+ dbName + "' AND table_name = '" + tableName + "';"; // No I18N
			}

			ds = relapi.executeQuery(sql, conn);
			if (ds.next()) {
				size = ds.getAsLong(colName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			safeClose(null, ds, null, null, conn);
		}
		return size;
	}

	/**
	 * Get the highest size among the given tables
	 * 
	 * @param Object tableNames - The DataObjectTable names, as a quoted
	 *               comma-separated list
	 * @return Long size - Returns the table HighestSize
	 */
	public static Long getTableHighestSize(Object tableNames) {

		Long size = 0L;
		RelationalAPI relapi = RelationalAPI.getInstance();
		DBAdapter dbAdapter = relapi.getDBAdapter();
		Connection conn = null;
		DataSet ds = null;
		try {
			String dbType = dbAdapter.getDBType();
			conn = relapi.getConnection();

			String sql = "";
			String colName = ""; // No I18N
			if (dbType.equalsIgnoreCase("postgres")) { // No I18N
				sql = "SELECT pg_total_relation_size(C.oid) from pg_class C where relname in (" + tableNames
						+ ")order by pg_total_relation_size(C.oid) desc limit 1";
				colName = "pg_total_relation_size";
			} else if (dbType.equalsIgnoreCase("mssql")) { // No I18N
				sql = "SELECT top 1 t.NAME AS TableName,p.rows AS RowCounts,  SUM(a.used_pages) * 8*1024 AS UsedSpace FROM sys.tables t ";
				sql += " INNER JOIN sys.schemas s ON s.schema_id = t.schema_id INNER JOIN sys.indexes i ON t.OBJECT_ID = i.object_id INNER JOIN sys.partitions p ON i.object_id = p.OBJECT_ID AND i.index_id = p.index_id INNER JOIN sys.allocation_units a ON p.partition_id = a.container_id";
				sql += " WHERE t.NAME in (" + tableNames + ")";
				sql += " GROUP BY t.Name, s.Name, p.Rows ORDER BY SUM(a.used_pages) * 8 * 1024 desc";
				colName = "UsedSpace"; // No I18N
			} else if (dbType.equalsIgnoreCase("mysql")) {
				colName = "table_size"; // No I18N
				String dbName = dbAdapter.getDBName(conn);
				// Like the postgres and mssql branches, rows are ordered by size descending so
				// LIMIT 1 returns the largest matching table.
				sql = "SELECT table_name, (data_length + index_length) \"table_size\" FROM information_schema.TABLES WHERE table_schema = '"
						+ dbName + "' AND table_name in ( " + tableNames + ") order by (data_length + index_length) desc limit 1;"; // No I18N
			}

			ds = relapi.executeQuery(sql, conn);
			if (ds.next()) {
				size = ds.getAsLong(colName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			safeClose(null, ds, null, null, conn);
		}
		return size;
	}

	/**
	 * To get all the database attributes
	 * 
	 * @param void
	 * @return JSONObject params - Returns the Json object of DBTYPE, DBNAME
	 *         and DBSIZE
	 */
	public static JSONObject getDBAttributes() {

		RelationalAPI relapi = RelationalAPI.getInstance();
		DBAdapter dbAdapter = relapi.getDBAdapter();
		Connection conn = null;
		JSONObject params = new JSONObject();
		String DB_TYPE = "DB_TYPE"; // No I18N
		String DB_NAME = "DB_NAME"; // No I18N
		String DB_SIZE = "DB_SIZE"; // No I18N
		try {
			conn = relapi.getConnection();
			params.put(DB_TYPE, dbAdapter.getDBType());
			params.put(DB_NAME, dbAdapter.getDBName(conn));
			Class aClass = dbAdapter.getClass();

			// Prefer the adapter's getSizeOfDB(Connection) when available
			Method method = null;

			// The adapter method taking a Connection is tried first; only when it is absent does
			// the no-argument overload get used, and if neither exists DB_SIZE is left out of the
			// result.
			try {
				method = aClass.getMethod("getSizeOfDB", Connection.class); // No I18N
			} catch (NoSuchMethodException e) {
				LOGGER.log(Level.INFO, "getSizeOfDB with connection as arg not exists", e.getMessage()); // No I18N
			}

			if (method != null) {
				// The reflective result is cast to Long; a null return or another type throws, is
				// caught, and leaves DB_SIZE absent while DB_TYPE and DB_NAME stay set.
				params.put(DB_SIZE, ((Long) method.invoke(dbAdapter, conn)).longValue());
			} else {
				method = aClass.getMethod("getSizeOfDB");

				params.put(DB_SIZE, ((Long) method.invoke(dbAdapter)).longValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			safeClose(null, null, null, null, conn);
		}
		return params;

	}

	public static Boolean isBuiltInDB() throws Exception {
		String startDBServer = PersistenceInitializer.getConfigurationValue("StartDBServer"); // No I18N

		// The configuration is loaded only when the value is missing, then read once more; a value
		// that is still null makes Boolean.valueOf return false.
		if (startDBServer == null || startDBServer.isEmpty()) {
			PersistenceInitializer.loadPersistenceConfigurations();
			startDBServer = PersistenceInitializer.getConfigurationValue("StartDBServer"); // No I18N

		}

		return Boolean.valueOf(startDBServer);

	}

	public static Long getMaxValue(String tableName, String columnName, Criteria criteria) {
		Connection connection = null;
		DataSet dataSet = null;
		// Returns 0 when no row comes back; when the matching set is empty MAX gives SQL NULL, so
		// null can be returned instead.
		Long maxValue = 0L;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column desiredColumn = Column.getColumn(tableName, columnName);
			sq.addSelectColumn(desiredColumn.maximum());
			sq.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				maxValue = (Long) dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both closes share one try, so if closing the data set throws, the connection is left
			// unclosed.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
		return maxValue;
	}
	
	
	 public static JSONObject getRowAsJSON(Row row) throws JSONException {
	        return getRowAsJSON(row, new JSONObject());
	    }
	    public static JSONObject getRowAsJSON(Row row, JSONObject jsonRow) throws JSONException {
	        JSONObject rowObj = row.getAsJSON();
	        Iterator<String> it = rowObj.keys();
	        while (it.hasNext()) {
	            String key = it.next();
	            Object val = rowObj.get(key);
	            // Keys are upper-cased, so two keys that differ only in case overwrite each other,
	            // the later one winning; entries already in jsonRow with the same key are
	            // replaced.
	            jsonRow.put(key.toUpperCase(), val);
	        }
	        return jsonRow;
	    }
	public static Long getMaxValue(SelectQuery query) {
		Connection connection = null;
		DataSet dataSet = null;
		Long maxValue = 0L;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			// Keeps the first column of the last row; the query is expected to select a single
			// numeric maximum that the driver returns as Long.
			while (dataSet.next()) {
				maxValue = (Long) dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
		return maxValue;
	}
	
	public static Long getUVHValues(String uvhString, String tableName) {
		// Returns null when no UVHValues row matches or the lookup fails; with several matches
		// getRow yields one of them.
		Long uvh = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhString, QueryConstants.EQUAL);
			// A null tableName leaves the match on PATTERN alone, across all tables.
			if (tableName != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistence().get("UVHValues", criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getRow("UVHValues");
				uvh = (Long) row.get("GENVALUES");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uvh;
	}


	private static final Object OBJECT = new Object();
	
	public static boolean isColumnExists(String tableName, String columnName) {
        // Both metadata checks lock on the same private object, so lookups run one at a time.
        synchronized (OBJECT) {
            try {
            	
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                if (tableDefinition == null) {
                    // A missing table goes through the catch, is logged as SEVERE, and yields
                    // false just like a missing column.
                    throw new Exception("No such table Exists" + tableName);
                }

                ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                return columnDefinition != null;
            } catch (Exception e) {
            	 LOGGER.log(Level.SEVERE, "Exception occurred while checking column exists for table", e);

            }
            return false;
        }
    }
	

	public static boolean isTableExists(String tableName) {
        synchronized (OBJECT) {
            try {
               
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                return tableDefinition != null;
            } catch (MetaDataException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while checking table exists", e);

            }
            return false;
        }
    }
}
