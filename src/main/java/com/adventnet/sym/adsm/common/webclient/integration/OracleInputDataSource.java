package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OracleInputDataSource extends DBInputDataSource {
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

	public OracleInputDataSource(int configId, Long scheduleId, ScheduledRequest robo) throws Exception {
		super(configId, scheduleId, robo);
	}

	/**
	 * This function is to get the Url String.
	 * Tries each database instance name type and returns the url of the first one that connects;
	 * the test connection is closed afterwards.
	 */
	@Override
	protected String getUrlString() {
		String serverName = configData.get("SERVER_NAME");
		String port = configData.get("PORT_NUMBER");
		String sid = configData.get("SID");
		String username = configData.get("USER_NAME");
		String password = configData.get("PASSWORD");
		String databaseName = configData.get("DATABASE_NAME");
		String url = "";

		// Both instance name types are tried in order, 1 then 2; the first that yields a non-null
		// connection wins, and if neither does, the url of the last attempt is returned.
		ArrayList<Integer> dbInstanceNameTypes = new ArrayList<>(Arrays.asList(Integer.valueOf(1), Integer.valueOf(2)));
		for(Integer dbInstanceNameType : dbInstanceNameTypes) {
			try {
				url = OracleDataSourceUtil.getUrlString(serverName, port, sid, dbInstanceNameType);
				sIMFLogger.log(Level.INFO, "Trying to check connection with the url: " + url);

				String driverClass = "oracle.jdbc.driver.OracleDriver";

				Class.forName(driverClass);
				connection = DriverManager.getConnection(url, username, password);
				// A null connection skips to the next type; the finally block still runs before
				// moving on.
				if(connection == null) {
					continue;
				}
				return url;
			} catch (Exception e) {
				sIMFLogger.log(Level.SEVERE, "Exception occurred while checking connection with the type: " + dbInstanceNameType);
				e.printStackTrace();
			}finally {
				
				// The test connection is closed even on success, so callers must open their own
				// connection from the returned url.
				if (connection != null) {
					try {
						connection.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return url;
	}
	
	/**
	 * This function is to get the required class to get the connection.
	 * @return driverClass - String (required to get the connection to oracle database)
	 */
	@Override
	protected String getDriverClass() {
		String driverClass = "oracle.jdbc.driver.OracleDriver";
		return driverClass;
	}
	
	private String prepareQueryColumn(String dataType, String columnName) {
		// Column names are double-quoted so Oracle keeps their case as configured instead of
		// folding them to upper case.
		columnName = ("\"" + columnName + "\"");
		String result = "";
		dataType = dataType.toLowerCase();
		switch(dataType) {
		case "datetime":
		case "date":
		case "smalldatetime":
		case "datetime2":
		case "datetimeoffset":
			// Date-like types are formatted as month-day-year text and aliased back to the quoted
			// column name, so result columns keep their original names.
			result = "TO_CHAR(" + columnName + ", 'MM-dd-yyyy') " + columnName + ",";
			break;
		default:
			result = columnName + ",";
			break;
		}
		return result;
	}
	
	/**
	 * This function is to get the select query to read data from database.
	 * @param configuredDBColumns - Set of the configured columns
	 * @return query String (To get required data from the database)
	 */
	@Override
	protected String getSelectQuery(HashSet configuredDBColumns) {
		StringBuilder query = new StringBuilder();
		// The column list is taken from the set's bracketed string form, e.g. "[A, B]" becomes "A,
		// B" and then splits into A and B, so a column name containing a comma would be split
		// wrongly.
		String selectColumns = configuredDBColumns.toString();
		selectColumns = selectColumns.substring(1, selectColumns.lastIndexOf(']'));
		String[] columnsToQuery = selectColumns.split(",");
		StringBuffer queryColumns = new StringBuffer();

		JSONObject columnTypeMap = DBDataSourceUtil.getColumnNameVsTypeMapping(configId);

		for (String columnName : columnsToQuery) {
			columnName = columnName.trim();
			// Every column must have an entry in the type mapping, since a missing type leads to a
			// failure when it is lower-cased.
			String queryColumn = prepareQueryColumn((String) columnTypeMap.get(columnName), columnName);
			queryColumns.append(queryColumn);
		}

		// Drops the trailing comma left by the last column.
		selectColumns = queryColumns.substring(0, queryColumns.length() - 1);
		query.append("select " + selectColumns + " from " + configData.get("INPUT_TABLE_NAME") + "");
		return query.toString();
	}
	
	/**
	 * This function is to get the Config Details for the particular configuration.
	 * @param configId
	 */
	@Override
	protected Hashtable getConfigData(int configId) {
		Hashtable configData = DBDataSourceUtil.getConfigDetails(configId);
		return configData;
	}
	
	@Override
	protected boolean isTableExists(String tableName) {
		ResultSet tables = null;
		try {
			DatabaseMetaData meta = connection.getMetaData();
			// Table name matching follows the database's stored case, so the name must match
			// exactly.
			tables = meta.getTables(null, null, tableName, null);
			if(tables.next()) {
				return true;
			}
			return false;
		} catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while checking is table exists. Error message: " + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			if(tables != null) {
				try {
					tables.close();
				}catch(SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public GenericData readData(String syncType, Boolean isGenericResponseNeeded) {
		return null;
	}

	@Override
	public boolean addCurrentRecordsToDB(String tableName, Hashtable ldapVsFormatValue, ScheduledRequest robo) {
		return false;
	}
	
}
