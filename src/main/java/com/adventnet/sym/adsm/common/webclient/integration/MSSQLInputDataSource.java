/*
 * Supplies the SQL Server details for a database-backed input source: a JDBC URL built from stored
 * configuration, the driver class, a select statement over the configured columns, and a table
 * existence check. The inherited configData, configId and connection fields provide the settings
 * and the open connection. getSelectQuery asks DBDataSourceUtil for each column's type so that
 * date-like columns come back as text.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSSQLInputDataSource extends DBInputDataSource {
	public static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	public static final String WINDOWS_AUTH = "windows";
	public static final String SQL_AUTH = "sql";
	public static final String NATIVE_AUTH_SCHEME = "native";
	public static final String AAD_PASSWORD_AUTH = "aad-password";
	
	public MSSQLInputDataSource(int configId, Long scheduleId, ScheduledRequest robo) throws Exception {
		super(configId, scheduleId, robo);
	}

	@Override
	protected String getUrlString() {
		// All values come from the configuration table loaded through getConfigData; missing keys
		// are null.
		String serverName = configData.get("SERVER_NAME");
		String port = configData.get("PORT_NUMBER");
		String instanceName = configData.get("INSTANCE_NAME");
		String databaseName = configData.get("DATABASE_NAME");
		String domainName = configData.get("DOMAIN_NAME");
		String authenticationType = configData.get("AUTHENTICATION_TYPE");
		String username = configData.get("USER_NAME");
		String password = configData.get("PASSWORD");		
		// When MSSQLDataSourceUtil reports native authentication for this type and user, the
		// stored authentication type is replaced by "native" before the URL is built.
		if(MSSQLDataSourceUtil.isNativeAuthentication(authenticationType,username)) {
			authenticationType = NATIVE_AUTH_SCHEME;
		}
		return MSSQLDataSourceUtil.getConnectionUrl(serverName, port, domainName, databaseName, instanceName, authenticationType);
	}

	@Override
	protected String getDriverClass() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
	
	/**
	 * Wraps the name in brackets, doubling any "]" (e.g. a]b becomes [a]]b]). Date and time types
	 * are converted with style 120 and aliased back to the bracketed name, so the result column
	 * keeps its name: CONVERT(VARCHAR,[Hired],120)[Hired],. Every result ends with a comma that
	 * getSelectQuery trims; a null dataType throws on toLowerCase.
	 */
	private String prepareQueryColumn(String dataType, String columnName) {
		columnName = "[" + columnName.replace("]", "]]") + "]";
		String result = "";
		dataType = dataType.toLowerCase();
		switch (dataType) {
		case "date":
		case "datetime":
		case "datetime2":
		case "datetimeoffset":
		case "smalldatetime":
			/* 
			 * 120 - format yyyy-mm-dd hh:mi:ss
			 */
			result = "CONVERT(VARCHAR," + columnName+",120)"+columnName+",";
			break;
		default:
			result = columnName+",";
		}
		return result;
	}

	@Override
	protected String getSelectQuery(HashSet configuredDBColumns) {
		StringBuilder query = new StringBuilder();
		// HashSet.toString gives "[a, b]"; the brackets are stripped and items split on commas and
		// trimmed, so column order follows the set's iteration order.
		String selectColumns = configuredDBColumns.toString();
		selectColumns = selectColumns.substring(1, selectColumns.lastIndexOf(']'));
		String[] columnsToQuery = selectColumns.split(",");
		StringBuffer queryColumns = new StringBuffer();
		JSONObject columnTypeMap = DBDataSourceUtil.getColumnNameVsTypeMapping(configId);//here we get the datatype of configured columns with their name
		for (String columnName : columnsToQuery) {
			columnName = columnName.trim();
			String queryColumn = prepareQueryColumn((String) (columnTypeMap.get(columnName)), columnName); 
			queryColumns.append(queryColumn);
		}
		String inputTableName = configData.get("INPUT_TABLE_NAME");
		String schemaName = "dbo";
		String tableName = "";
		// A name given as schema.table keeps its own schema; a bare table name falls back to "dbo".
		if (inputTableName.contains(".")) {
			// A limit of 2 keeps later dots in the table part: "a.b.c" gives schema [a] and table
			// [b.c].
			schemaName = inputTableName.split("\\.")[0];
			tableName = inputTableName.split("\\.",2)[1];
		} else {
			tableName = inputTableName;
		}
		String qualifiedTableName = "[" + schemaName.replace("]", "]]") + "].[" + tableName.replace("]", "]]") + "]";
		/*
		 * To remove an extra "," after the last column name added in query
		 */
		selectColumns = queryColumns.substring(0,queryColumns.length()-1);
		query.append("select "+ selectColumns +" from " + qualifiedTableName + " ");
		return query.toString();
	}

	@Override
	protected Hashtable getConfigData(int configId) {
		// Returns an empty table if loading fails, so later lookups yield null rather than
		// throwing here.
		Hashtable configData = new Hashtable();
		try {
			configData = DBDataSourceUtil.getConfigDetails(configId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configData;
	}

	@Override
	public GenericData readData(final String syncType, final Boolean isGenericResponseNeeded) {
		return null;
	}

	@Override
	protected boolean isTableExists(String tableName) {
		ResultSet tables = null;
        try {
			DatabaseMetaData meta = connection.getMetaData();
			// The table name is passed as a metadata pattern with no catalog or schema filter, so
			// a match in any schema counts; errors are logged and reported as false, and the
			// result set is closed in all cases.
			tables = meta.getTables(null, null, tableName, null);
			if (tables.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while checking is table exists. Error message: "+e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			if (tables != null) {
				try {
					tables.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean addCurrentRecordsToDB(final String tableName, final Hashtable ldapVsFormatValue,
			final ScheduledRequest robo) {
		return false;
	}
	
}
