/*
 * Builds SQL Server JDBC URLs and opens connections, trying the Microsoft driver first and falling
 * back to jTDS. It uses those connections to test connectivity, list databases, read column types
 * and check the primary keys chosen for an input table. Server-id based methods get credentials
 * through prepareConnectionObject, which reads the stored details from
 * DBDataSourceUtil.getDBServerDetails, and each caller closes the connection it gets. Per-config
 * database and table settings are written to and read from the MsSqlInputConfig table through the
 * persistence layer. Most methods log exceptions and return empty collections, false, null or
 * status strings instead of throwing.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSSQLDataSourceUtil {

	/**
	 * Shared by every method here, both for progress messages and for failures that are swallowed
	 * rather than rethrown.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	/**
	 * Loaded by Class.forName on the first connection attempt in getConnection.
	 */
	private static String driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	/**
	 * Loaded only on the second attempt, after the Microsoft driver attempt has thrown.
	 */
	private static String jtdsDriverClass = "net.sourceforge.jtds.jdbc.Driver";

	/**
	 * Passes a null database, so the URL gets no databaseName property.
	 */
	private static String getConnectionUrl(String serverName, String portNumber, String domainName, String instanceName, String authenticationType) {
		return getConnectionUrl(serverName, portNumber, domainName, null, instanceName, authenticationType);
	}

	public static String getConnectionUrl(String serverName, String portNumber, String domainName, String databaseName, String instanceName, String authenticationType)
	{
		StringBuffer url = new StringBuffer();
		url.append("jdbc:sqlserver://"+serverName+":"+portNumber);
		// Null and empty both collapse to "", so no empty instanceName property is ever written;
		// the database name on the next lines follows the same rule.
		instanceName = (null != instanceName)?((!instanceName.isEmpty())?(";instanceName="+instanceName):""):"";
		url.append(instanceName);
		databaseName = (null != databaseName)?((!databaseName.isEmpty())?(";databaseName="+databaseName):""):"";
		url.append(databaseName);
		if ("windows".equals(authenticationType)) {
			url.append(";integratedSecurity=true;authenticationScheme=NTLM;domain="+domainName);
			sIMFLogger.log(Level.INFO, "Using Windows Authentication with NTLM for SQL Server Integration");
		}
		else if ("native".equals(authenticationType)){
			url.append(";integratedSecurity=true;authenticationScheme=nativeAuthentication;");
			sIMFLogger.log(Level.INFO, "Using Native Authentication Scheme for SQL Server Integration");
		}
		else if ("aad-password".equals(authenticationType)) {
			url.append(";encrypt=true;loginTimeout=30;authentication=ActiveDirectoryPassword");
			sIMFLogger.log(Level.INFO, "Using Azure Active Directory - Password Authentication for SQL Server Integration");
		} else {
			sIMFLogger.log(Level.INFO, "Using SQL Authentication for SQL Server Integration");
		}
		return url.toString();
	}
	
	/**
	 * Uses the same host, port, instance and database layout as getConnectionUrl, but with the
	 * jTDS prefix. Only "windows" adds properties here, so "native", "aad-password" and SQL
	 * authentication all produce the same URL.
	 */
	public static String getConnectionUrlForJtds(String serverName, String portNumber, String domainName, String databaseName, String instanceName, String authenticationType)
	{
		StringBuffer url = new StringBuffer();
		url.append("jdbc:jtds:sqlserver://"+serverName+":"+portNumber);
		instanceName = (null != instanceName)?((!instanceName.isEmpty())?(";instanceName="+instanceName):""):"";
		url.append(instanceName);
		databaseName = (null != databaseName)?((!databaseName.isEmpty())?(";databaseName="+databaseName):""):"";
		url.append(databaseName);
		if ("windows".equals(authenticationType)) {
			url.append(";useNTLMv2=true;domain="+domainName);
		}		
		return url.toString();
	}
	
	/**
	 * Starts with the generic "cannot connect" resource text and adds at most one hint. "Login
	 * failed" is checked before the TCP/IP and "Connection refused" texts, so a message containing
	 * both gets only the login hint. The raw driver message is appended after an HTML line break.
	 */
	private static String parseErrorMessage(String message, AdventNetResourceBundle rb)
	{
		StringBuffer response = new StringBuffer();
		response.append(rb.getString("admp.admin.db_integration.cant_establish_connection"));
		if (message.contains("Login failed")){
			response.append(rb.getString("admp.admin.ms_sql_server.login_failed_for_user"));
		}else if (message.contains("TCP/IP") || message.contains("Connection refused")) {
			response.append(rb.getString("admp.admin.ms_sql_server.tcp_ip_error"));
		}
		response.append("<br />");
		response.append("Error message: ");
		response.append(message);
		return response.toString();
	}

	/**
	 * True only for the "windows" type with an empty username; getConnection then switches the
	 * type to "native". The username must be non-null because isEmpty is called on it.
	 */
	public static boolean isNativeAuthentication(String authenticationType, String username) {
		return username.isEmpty() && "windows".equals(authenticationType);
	}

	/**
	 * Opens a connection with no database selected only to prove that it can be made, then closes
	 * it at once. On success the JSON carries connectionStatus true, dbInstanceNameType 1 and
	 * "Success". On failure it carries false and the parsed error text. Because getConnection
	 * rethrows only the second failure, that text comes from the jTDS attempt.
	 */
	public static JSONObject checkDBConnection(String serverName, String portNumber, String domainName, String username, String password,String instanceName, String authenticationType, AdventNetResourceBundle rb) throws JSONException {
		JSONObject responseObject = new JSONObject();
		boolean connectionSuccess = false;
		Connection conn = null;
		String exceptionMessage = "Failed";
		try {			
			// getConnection takes instanceName before portNumber, unlike the URL builders, so the
			// argument order differs from this method's own parameters.
			conn = getConnection(serverName, instanceName, portNumber, null, authenticationType, domainName, username, password);
			connectionSuccess = true;
		} catch (Exception e) {
			exceptionMessage = parseErrorMessage(e.getMessage(), rb);
		}finally {
			if(conn!=null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		if(connectionSuccess) {
			responseObject.put("connectionStatus", true);
			responseObject.put("dbInstanceNameType", 1);
			responseObject.put("message", "Success");
		}else {
			responseObject.put("connectionStatus", false);
			responseObject.put("message", exceptionMessage);
		}
		return responseObject;
	}

	/**
	 * Makes at most two attempts: attempt 0 uses the Microsoft driver URL, and attempt 1 uses the
	 * jTDS URL. The loop ends once a connection is returned, which sets isInterrupted. A failure
	 * on attempt 0 is logged and retried, and a failure on attempt 1 is rethrown to the caller.
	 * Because authenticationType is reassigned in place, a switch to "native" on attempt 0 also
	 * carries into the jTDS URL, which adds no properties for that type.
	 */
	private static Connection getConnection(String serverName, String instanceName, String portNumber, String databaseName, String authenticationType, String domainName, String username, String password) throws SQLException, ClassNotFoundException {
		int retryCounter = 0;
		boolean isInterrupted = false;
		Connection connection=null;
		String url="";
		while(!isInterrupted && retryCounter < 2) {
			try {
				if(retryCounter == 0) {
					boolean canUseNativeAuth = MSSQLDataSourceUtil.isNativeAuthentication(authenticationType, username);
					if(canUseNativeAuth) {
						authenticationType = "native";
					}
					url=MSSQLDataSourceUtil.getConnectionUrl(serverName, portNumber, domainName, databaseName, instanceName, authenticationType);
					Class.forName(MSSQLDataSourceUtil.driverClass);
					sIMFLogger.log(Level.FINE, "cDriver class used for MSSQLConnection: "+driverClass);
				}else {
					url = MSSQLDataSourceUtil.getConnectionUrlForJtds(serverName, portNumber, domainName, databaseName, instanceName, authenticationType);
					Class.forName(jtdsDriverClass);
					sIMFLogger.log(Level.FINE, "cDriver class used for MSSQLConnection: "+jtdsDriverClass);
				}
				connection=DriverManager.getConnection(url,username,password);
				isInterrupted = true;
			}catch (Exception e) {
				retryCounter = retryCounter + 1;
				sIMFLogger.log(Level.SEVERE, "Exception occured while preparing connection object. Error message: "+e.getMessage());
				e.printStackTrace();
				if(retryCounter >= 2) {
					throw e;
				}
			}
		}
		return connection;
	}

	/**
	 * Returns the stored settings for configId as strings keyed by column name, or an empty table
	 * when no row matches or the query fails. For a stored name "sales.orders.v2",
	 * INPUT_TABLE_NAME keeps the whole value and TABLE_NAME gets "orders.v2", because the split is
	 * limited to two parts at the first dot. Hashtable rejects null values, so a null column here
	 * raises NullPointerException. The catch then logs it and returns the keys put so far.
	 */
	public static Hashtable getDBSpecificDetails(int configId) {
		Hashtable configData = new Hashtable();
		try {
			String tableName = "MsSqlInputConfig";			
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow(tableName);
				configData.put("DATABASE_NAME", r.get("DATABASE_NAME"));
				String inputTableName = (String)r.get("TABLE_NAME");
				String schemaName = "";
				String table_Name = "";
				if(inputTableName.contains(".")) {
					schemaName = inputTableName.split("\\.")[0];
					table_Name = inputTableName.split("\\.",2)[1];
				}else {					
					table_Name = inputTableName;
				}
				configData.put("INPUT_TABLE_NAME", inputTableName);
				configData.put("TABLE_NAME", table_Name);
				configData.put("IS_VALID", Boolean.toString((Boolean)r.get("IS_VALID")));
				Boolean isDataEncrypted = (Boolean)r.get("IS_DATA_ENCRYPTED");
				configData.put("IS_DATA_ENCRYPTED", Boolean.toString(isDataEncrypted));
				String keyStoreProvider = (String)r.get("KEYSTORE_PROVIDER");
				// A missing provider is reported as "notEncrypted", matching the value the add and
				// update methods store when encryption is off.
				keyStoreProvider = keyStoreProvider == null? "notEncrypted":keyStoreProvider;
				configData.put("KEYSTORE_PROVIDER", keyStoreProvider);
				// The Azure client values are returned only for encrypted data whose provider is
				// "azure", compared case-insensitively.
				if (isDataEncrypted && keyStoreProvider.equalsIgnoreCase("azure")){
					configData.put("AZURE_CLIENT_ID", (String)r.get("AZURE_CLIENT_ID"));
					configData.put("AZURE_CLIENT_KEY", (String)r.get("AZURE_CLIENT_KEY"));
				}
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting DB Specific Details. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
		return configData;
	}

	/**
	 * Inserts one new MsSqlInputConfig row built from the request properties and returns false on
	 * any exception. IS_VALID is always set to true. Boolean.valueOf gives false for a missing
	 * "isDataEncrypted", so the provider is then stored as "notEncrypted". The Azure client id and
	 * key are stored as given, whatever the encryption flag.
	 */
	public static boolean addDBConfigData(Hashtable<String, String> props, Integer configId)
	{
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row newRow = new Row("MsSqlInputConfig");
			newRow.set("DATABASE_NAME", props.get("dbName"));
			newRow.set("TABLE_NAME", props.get("tableName"));
			newRow.set("CONFIG_ID", configId);
			newRow.set("IS_VALID", true);
			Boolean isDataEncrypted = Boolean.valueOf(props.get("isDataEncrypted"));
			newRow.set("IS_DATA_ENCRYPTED", isDataEncrypted);
			newRow.set("KEYSTORE_PROVIDER",  isDataEncrypted?props.get("keyStoreProvider"):"notEncrypted");
			newRow.set("AZURE_CLIENT_ID", props.get("azureClientID"));
			newRow.set("AZURE_CLIENT_KEY", props.get("azureClientKey"));
			dataObject.addRow(newRow);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while adding DB Config data. Error message: "+e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Applies the same property-to-column mapping as addDBConfigData to the existing row for
	 * configId. If no row matches, nothing is written and the method still returns true. Only an
	 * exception makes it return false.
	 */
	public static boolean updateDBConfigData(Integer configId, Hashtable<String, String> props)
	{
		try {
			String tableName = "MsSqlInputConfig";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				Row currentRow = dataObject.getFirstRow(tableName);
				currentRow.set("DATABASE_NAME", props.get("dbName"));
				currentRow.set("TABLE_NAME", props.get("tableName"));
				currentRow.set("IS_VALID", true);
				Boolean isDataEncrypted = Boolean.valueOf(props.get("isDataEncrypted"));
				currentRow.set("IS_DATA_ENCRYPTED", isDataEncrypted);
				currentRow.set("KEYSTORE_PROVIDER",  isDataEncrypted?props.get("keyStoreProvider"):"notEncrypted");
				currentRow.set("AZURE_CLIENT_ID", props.get("azureClientID"));
				currentRow.set("AZURE_CLIENT_KEY", props.get("azureClientKey"));
				dataObject.updateRow(currentRow);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while updating DB Config Data. Error message: "+e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the column names of the table, sorted by String natural order, which is
	 * case-sensitive. The list is empty when the table has no columns or the lookup failed,
	 * because the mapping method returns an empty JSON object in both cases.
	 */
	public static ArrayList getColumnList(Integer serverID, String databaseName, String tableName)
	{
		Iterator it = getColumnNameVsTypeMapping(serverID, databaseName, tableName).keys();
		ArrayList result = new ArrayList();

		while (it.hasNext()) {
			result.add(it.next());
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * The table name is split at the first dot into schema and table, and the schema defaults to
	 * "dbo" when there is no dot. So "hr.emp" queries schema hr and table emp, and "emp" queries
	 * dbo and emp. Both values are bound as parameters of the INFORMATION_SCHEMA query. The result
	 * maps each COLUMN_NAME to its DATA_TYPE and is empty on any failure.
	 */
	public static JSONObject getColumnNameVsTypeMapping(Integer serverId, String databaseName, String inputTableName)
	{
		Connection conn = null;
		ResultSet  resultSet = null;
		JSONObject columnDataTypeMap = new JSONObject();
		String schemaName = "dbo";
		String tableName = "";
		if (inputTableName.contains(".")) {
			schemaName = inputTableName.split("\\.")[0];
			tableName = inputTableName.split("\\.", 2)[1];
		} else {
			tableName = inputTableName;
		}
		try {
			conn = prepareConnectionObject(serverId, databaseName);
			if (conn == null) {
				sIMFLogger.log(Level.SEVERE, "Not able to establish connection exception.");
				throw new Exception("Not able to establish Connection Exception.");
			} else {
				String query = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? and TABLE_NAME=?";
				PreparedStatement pstmt = conn.prepareStatement(query);
				pstmt.setString(1, schemaName);
				pstmt.setString(2, tableName);
				resultSet = pstmt.executeQuery();
				if (resultSet != null) {
					while (resultSet.next()) {
						columnDataTypeMap.put(resultSet.getString("COLUMN_NAME"), resultSet.getString("DATA_TYPE"));
					}
				}
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting column name vs type mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}finally{
			if(conn!=null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(resultSet!=null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return columnDataTypeMap;
	}

	/**
	 * Passes a null database, so the connection is opened without a databaseName property.
	 */
	private static Connection prepareConnectionObject(Integer serverId)
	{
		return prepareConnectionObject(serverId, null);
	}

	/**
	 * Reads the stored connection details for serverId with the "mssql" type and opens a
	 * connection through getConnection, passing the requested database. Failures from the lookup
	 * or from both drivers are logged and turned into null, so every caller must check for null
	 * and close the connection it receives.
	 */
	public static Connection prepareConnectionObject(Integer serverId, String databaseName)
	{
		Connection connection = null;
		try {
			Hashtable dbDetails = DBDataSourceUtil.getDBServerDetails(serverId, "mssql");
			String username = (String) dbDetails.get("username");
			String password = (String) dbDetails.get("password");
			String serverName = (String) dbDetails.get("serverName");
			String portNumber = (String) dbDetails.get("portNumber");
			String instanceName = (String) dbDetails.get("instanceName");
			String authenticationType = (String) dbDetails.get("authenticationType");
			String domainName = (String) dbDetails.get("domainName");
			try {
				connection = getConnection(serverName, instanceName, portNumber, databaseName, authenticationType, domainName, username, password);
			}catch (Exception e) {
				sIMFLogger.log(Level.SEVERE, "Exception occured while preparing connection object. Error message: "+e.getMessage());
				e.printStackTrace();
			}
			if (connection == null) {
				return null;
			}
		}  catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while preparing connection object. Error message: "+e.getMessage());
			e.printStackTrace();
			return null;
		}
		return connection;
	}

	/**
	 * Runs the caller's query text exactly as given and returns true if it yields at least one
	 * row. No rows, no connection and any exception all give false, so false does not tell an
	 * empty result apart from a failure.
	 */
	public static boolean isDuplicateRowsAvailable(Integer serverId, String databaseName, String selectQuery)
	{
		Connection conn = null;
		ResultSet  resultSet = null;
		Statement stmt   = null;
		try {
			conn = prepareConnectionObject(serverId, databaseName);
			if (conn == null) {
				sIMFLogger.log(Level.SEVERE, "Not able to establish Connection Exception.");
				throw new Exception("Not able to establish Connection Exception.");
			} else {
				stmt = conn.createStatement();
				resultSet = stmt.executeQuery(selectQuery);
				if (resultSet.next()) {
					return true;
				}
			}
		}  catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while checking is duplicate rows available. Error message: "+e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)  {
					conn.close();
				}
				if (resultSet != null)  {
					resultSet.close();
				}
				if (stmt != null)  {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Unlike isDuplicateRowsAvailable, this lets exceptions propagate, so the caller can tell a
	 * failed query from an empty result. The statement and result set close through
	 * try-with-resources, and the connection closes in finally.
	 */
	private static boolean hasRows(Integer serverId, String databaseName, String query) throws Exception
	{
		Connection conn = prepareConnectionObject(serverId, databaseName);
		if (conn == null) {
			throw new Exception("Not able to establish Connection Exception.");
		}
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			return rs.next();
		} finally {
			conn.close();
		}
	}

	/**
	 * Builds two GROUP BY queries over the columns marked isPrimary "true", compared
	 * case-insensitively. For columns id and code on table "t", the duplicate check is "SELECT
	 * [id],[code] ,count(*) FROM [dbo].[t] GROUP BY [id],[code] HAVING count(*) > 1". The null
	 * check ends in "HAVING [id] is null or [code] is null". Both queries run, but finding nulls
	 * takes precedence over finding duplicates in the result. Any exception gives "failed".
	 */
	public static String validateCustomerChosenPrimaryKeys(Hashtable<String, String> props)
	{
		try {
			Integer serverID = Integer.parseInt(props.get("serverID"));
			String databaseName = props.get("dbName");
			String inputTableName = props.get("tableName");
			String schemaName = "dbo";
			String tableName = "";
			if (inputTableName.contains(".")) {
				schemaName = inputTableName.split("\\.")[0];
				tableName = inputTableName.split("\\.",2)[1];
			} else {
				tableName = inputTableName;
			}
			// closing brackets are doubled so the names stay inside the bracketed identifiers
			String qualifiedTableName = "["+schemaName.replace("]", "]]")+"].[" + tableName.replace("]", "]]")+"]";
			StringBuffer queryColumns = new StringBuffer();
			String nullCondition = "";
			// Each entry must carry dbColumnName and isPrimary as JSON strings, because both are
			// cast to String. A JSON boolean for isPrimary makes the cast throw, and the method
			// then returns "failed".
			JSONArray jsonArr  = new JSONArray(props.get("attrMapping"));
			for (int i = 0; i < jsonArr .length(); i++) {
				JSONObject jsonObj = (JSONObject)jsonArr .get(i);
				String dbColumnName = (String)jsonObj.get("dbColumnName");
				String isPrimary = (String)jsonObj.get("isPrimary");
				if (isPrimary.equalsIgnoreCase("true")) {
					String quotedColumnName = "[" + dbColumnName.replace("]", "]]") + "]";
					if (queryColumns.length() > 0) {
						queryColumns.append(",");
					}
					queryColumns.append(quotedColumnName);
					//adding condition to find any of selected primary key's value is null
					if (nullCondition.isEmpty()) {
						nullCondition = nullCondition + quotedColumnName + " is null";
					} else {
						nullCondition = nullCondition + " or " + quotedColumnName + " is null";
					}
				}
			}
			String selectionCriteria = queryColumns.toString();
			// If no entry is marked primary, the GROUP BY list is empty, SQL Server rejects the
			// statement, and hasRows throws, giving "failed".
			String selectQueryNullCheck = "SELECT count(*) FROM "+qualifiedTableName+" GROUP BY "+selectionCriteria+" HAVING "+nullCondition;
			String selectQuery = "SELECT "+selectionCriteria+" ,count(*) FROM "+qualifiedTableName+" GROUP BY "+selectionCriteria+" HAVING count(*) > 1";
			boolean duplicateRowsPresent = hasRows(serverID, databaseName, selectQuery);
			boolean nullRowsPresent = hasRows(serverID, databaseName, selectQueryNullCheck);
			if (nullRowsPresent) {
				return "NULL_VALUES_Found";
			} else if (!duplicateRowsPresent) {
				return "success";
			} else {
				return "Duplicate_Rows_Found";
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while validating customer chosen primary keys. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return "failed";
	}
	
	/**
	 * The checks run in order and stop at the first failure. First, no columns found gives
	 * "table_does_not_exists", which also covers a failed connection because getColumnList returns
	 * empty. Next, any mapped column that is absent from the list gives "column_does_not_exists",
	 * matched case-sensitively. Otherwise a second connection reads the primary key metadata:
	 * "success" comes back if the table has a key or any mapping entry is marked primary, and
	 * "empty_primary_keys_list" if neither holds.
	 */
	public static String validateConnection (Hashtable<String, String> props)
	{
		Connection conn = null;
		ResultSet  resultSet = null;
		ArrayList  columnList = new ArrayList();
		try {
			Integer serverId = Integer.parseInt(props.get("serverID"));
			String databaseName = props.get("dbName");
			String inputTableName = props.get("tableName");
			columnList = getColumnList(serverId, databaseName, inputTableName);
			if (columnList.size() == 0) {
				return "table_does_not_exists";
			}
			JSONArray jsonArr  = new JSONArray(props.get("attrMapping"));
			for (int i = 0; i < jsonArr .length(); i++) {
				JSONObject jsonObj = (JSONObject)jsonArr .get(i);
				String column = (String)jsonObj.get("dbColumnName");
				// The exception message "invalid_column_name" becomes the return value through the
				// catch below.
				if(column.contains("/**/") || column.contains("+'-'+")) {
					throw new Exception("invalid_column_name");
				}
				if (!columnList.contains(column)) {
					return "column_does_not_exists";
				}
			}
			String schemaName = "dbo";
			String tableName = "";
			if (inputTableName.contains(".")) {
				schemaName = inputTableName.split("\\.")[0];
				tableName = inputTableName.split("\\.", 2)[1];
			} else {
				tableName = inputTableName;
			}
			conn = prepareConnectionObject(serverId, databaseName);
			if (conn != null) {
				DatabaseMetaData meta = conn.getMetaData();
				// A null catalog does not restrict the lookup by catalog. The connection is
				// already opened on databaseName, and the schema and table are split as in
				// getColumnNameVsTypeMapping.
				resultSet = meta.getPrimaryKeys(null, schemaName, tableName);
				if(resultSet.next()){
					return "success";
				} else {
					jsonArr  = new JSONArray(props.get("attrMapping"));
					for (int i = 0; i < jsonArr .length(); i++) {
						JSONObject jsonObj = (JSONObject)jsonArr .get(i);
						String isPrimary = (String)jsonObj.get("isPrimary");
						if (isPrimary.equalsIgnoreCase("true")) {
							return "success";
						}
					}
					return "empty_primary_keys_list";
				}
			} else {
				sIMFLogger.log(Level.SEVERE, "Not able to establish connection exception.");
				throw new Exception("Not able to establish Connection Exception.");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while validating connection. Error message: "+e.getMessage());
			e.printStackTrace();
			// Callers receive the exception text itself as the status, for example
			// "invalid_column_name" or the connection failure message.
			return e.getMessage();
		} finally {
			if(conn!=null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(resultSet!=null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends a one-byte datagram to the host on port 1434, waits up to 6000 ms, and reads at most
	 * 1024 bytes of reply. Errors are logged and printed, but parsing still runs on the buffer. If
	 * nothing was received, the buffer is all zero chars, which trim removes, so the result is
	 * empty. The result maps each instance name to its port.
	 */
	public static Hashtable getInstanceList(String hostName){

		int len = 0;
		byte[] bytBuffer = new byte[1024];
		try {
			DatagramSocket ds = new DatagramSocket();
			ds.setSoTimeout(6000);
			InetAddress iadd = InetAddress.getByName(hostName);
			ds.connect(iadd,1434);
			byte[] msg = new byte[1];
			msg[0] = 2;
			DatagramPacket dp = new DatagramPacket(msg,msg.length);
			ds.send(dp);
			DatagramPacket dpr = new DatagramPacket(bytBuffer,bytBuffer.length);
			ds.receive(dpr);
		} catch (PortUnreachableException ure) {
			System.out.println("unable_to_fetch_sql_server_instances");
			sIMFLogger.log(Level.SEVERE, "Exception! Unable to fetch sql server instances. Error message: "+ure.getMessage());
			ure.printStackTrace();
		}catch (UnknownHostException uhe){
			System.out.println("unknown_host");
			sIMFLogger.log(Level.SEVERE, "Exception! Unkown host. Error message: "+uhe.getMessage());
			uhe.printStackTrace();
		}catch (SocketTimeoutException ste){
			System.out.println("socket_timeout_while_fetching_instances_from_host");
			sIMFLogger.log(Level.SEVERE, "Exception! Socket timeout while fetching instances from host. Error message: "+ste.getMessage());
			ste.printStackTrace();
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception! Error message: "+e.getMessage());
			e.printStackTrace();
		}
		// Decodes with the platform default charset. The unused tail of the buffer stays as zero
		// chars and is removed by the trim below.
		String instances = new String(bytBuffer);
		// The reply is split on ";;" into one record per instance, then each record on ";" into
		// alternating key and value. Keys are read at even positions and values at the next
		// position.
		String[] instance = instances.split(";;");
		len = instance.length;
		ArrayList instanceList = new ArrayList();
		ArrayList portNumberList = new ArrayList();
		String[] temp = null;
		for (int i=0; i<len; i++) {
			if (!instance[i].trim().equals("")) {
				temp = instance[i].split(";");
				for(int j=0; j<temp.length; j+=2) {
					// Keys are matched by substring, and any key containing "ServerName" is
					// skipped. A record such as "InstanceName;SQLEXPRESS;tcp;5000" adds SQLEXPRESS
					// to one list and 5000 to the other.
					if(temp[j].indexOf("ServerName")<0) {
						if(temp[j].indexOf("InstanceName")>=0) {
							instanceList.add(temp[j+1].trim());
						} else if (temp[j].indexOf("tcp")>=0) {
							portNumberList.add(temp[j+1].trim());					
						}
					}
				}
			}
		}
		Hashtable instanceHash = new Hashtable();
		// Instance names and ports are paired by their position in the two lists, so the nth
		// instance found gets the nth tcp value found.
		for(int i=0; i<instanceList.size(); i++) {
			instanceHash.put(instanceList.get(i), portNumberList.get(i));
		}
		return instanceHash;
	}

	/**
	 * Connects without a database, then lists every catalog name that the driver reports from
	 * metadata. Column 1 of getCatalogs is the catalog name. The list is empty when the connection
	 * or the query fails.
	 */
	public static ArrayList<String> getAvailableDBNames(Integer serverId) {
		ArrayList<String> dbList = new ArrayList<>();
		Connection conn = null;
		ResultSet catalogRS = null;
		try {
			conn = prepareConnectionObject(serverId);
			if (conn == null) {
				sIMFLogger.log(Level.SEVERE, "Not able to establish connection exception.");
				throw new Exception("Not able to establish Connection Exception.");
			} else {
				conn.getMetaData();
				catalogRS = conn.getMetaData().getCatalogs();
				while (catalogRS.next()) {
					dbList.add(catalogRS.getString(1));
				}
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting available DB Names. Error message: "+e.getMessage());
			e.printStackTrace();
		} finally {
			if(conn!=null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(catalogRS!=null) {
				try {
					catalogRS.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return dbList;
	}

  }
