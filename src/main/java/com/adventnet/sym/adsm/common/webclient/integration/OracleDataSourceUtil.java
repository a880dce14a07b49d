/*
 * Connects to Oracle servers over JDBC thin URLs and keeps per-configuration settings in the
 * OracleInputConfig table. Each connection helper tries two URL forms, SID style first and then
 * service-name style, and stops at the first one that connects. Metadata lookups then read the
 * columns and primary keys of a chosen table. The validators combine those column lists with GROUP
 * BY queries to check that the user's chosen key columns exist, hold no nulls and are unique.
 * Server credentials come from DBDataSourceUtil.getDBServerDetails with "oracle", and most
 * failures are logged and turned into return values instead of being thrown.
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
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OracleDataSourceUtil {
	/**
	 * Shared by every method here that logs; it is the only static state in the class.
	 */
	private static java.util.logging.Logger sIMFLogger = java.util.logging.Logger.getLogger("SIMFLogger");
	 
	public static String getUrlString(String serverName,String portNumber,String databaseName,int databaseNameType)
	{
		String url="";
		switch(databaseNameType)
		{
			case 1: 
					url = "jdbc:oracle:thin:@"+serverName+":"+portNumber+":"+databaseName+"";
					break;
			case 2: 
					url = "jdbc:oracle:thin:@//"+serverName+":"+portNumber+"/"+databaseName;
					break;		
			default:
					url = "jdbc:oracle:thin:@"+serverName+":"+portNumber+":"+databaseName+"";
				    break;				
		}
		return url;
	}
	
	/**
	 * Builds an HTML fragment: a localized lead sentence, then at most one hint chosen by
	 * substring, then "<br />" and the raw driver message. The message must be non-null because
	 * contains is called on it.
	 */
	private static String parseErrorMessage(String message,AdventNetResourceBundle rb) {
		StringBuffer response = new StringBuffer();;
		response.append(rb.getString("admp.admin.db_integration.cant_establish_connection"));
		// The "IO Error" check comes first, so a message that contains both markers gets only the
		// TCP/IP hint.
		if(message.contains("IO Error")) {
			response.append(rb.getString("admp.admin.ms_sql_server.tcp_ip_error"));	
		}
		else if (message.contains("ORA-12505")) {
			response.append(rb.getString("admp.admin.oracle.ora_error_12505"));	
		}
		response.append("<br />");
		response.append("Error message: ");
		response.append(message);		
		return response.toString();
	}
	
	/**
	 * Tries URL type 1 and then type 2, and returns the response from the last attempt. The loop
	 * moves on only when the attempt failed and carries the "SQLException" marker, so other
	 * failures, such as a missing driver class, end it at once. For example, if type 1 fails with
	 * ORA-12505, type 2 is tried; if that connects, the result has connectionStatus true and
	 * dbInstanceNameType 2.
	 */
	public static JSONObject checkDBConnection(String serverName,String portNumber,
			String username, String password,String databaseName,AdventNetResourceBundle rb){
			
			JSONObject connectionResponse=new JSONObject();
			
			ArrayList<Integer> dbInstanceNameTypes = new ArrayList<Integer>(Arrays.asList(1,2));			
			for(Integer dbInstanceNameType : dbInstanceNameTypes) {
				sIMFLogger.log(Level.INFO, "Trying to check DB Connection with the type: " + dbInstanceNameType);
				connectionResponse = checkDBConnection(serverName,portNumber,username,password,databaseName,dbInstanceNameType,rb);
				boolean connectionStatus = connectionResponse.getBoolean("connectionStatus");
				if(connectionStatus || !connectionResponse.has("SQLException")) {
					break;
				}
			}
			return connectionResponse;
	}
	/**
	 * Makes one connection attempt, used only as a test, and closes the connection in finally. On
	 * success it records dbInstanceNameType so the caller knows which URL form worked. On failure
	 * the message holds the localized text from parseErrorMessage.
	 */
	public static JSONObject checkDBConnection(String serverName,String portNumber,
	String username, String password,String databaseName,int dbInstanceNameType,AdventNetResourceBundle rb){
		JSONObject responseObject = new JSONObject();
		Connection conn = null;
	    try {
		    String url = getUrlString(serverName,portNumber,databaseName,dbInstanceNameType);
		    String driverClass = "oracle.jdbc.driver.OracleDriver";
		    Class.forName(driverClass);
		    conn = DriverManager.getConnection(url, username, password);
		    responseObject.put("connectionStatus", true);
		    responseObject.put("message", "success");
		    responseObject.put("dbInstanceNameType",dbInstanceNameType);
	    }catch (java.sql.SQLException sqe){
	    	sIMFLogger.log(Level.INFO, "SQLException occured when checking with dbInstanceNameType: "+dbInstanceNameType+". Error message: "+sqe.getMessage());
	    	responseObject.put("connectionStatus", false);
	    	responseObject.put("message", parseErrorMessage(sqe.getMessage(),rb));
	    	// The empty value does not matter; the presence of this key tells the two-attempt
	    	// overload that the other URL form is worth trying.
	    	responseObject.put("SQLException", "");
	    }
	    catch (Exception ex) {
	    	sIMFLogger.log(Level.INFO, "Exception occured while checking the Database connection for the given credentials. Error message: "+ex.getMessage());
	        ex.printStackTrace();
	        try {
	        	responseObject.put("connectionStatus", false);
	        	responseObject.put("message",parseErrorMessage(ex.getMessage(),rb));
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	    } finally {
	    	if(conn != null){
		    	try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    return responseObject;
	}
	
	/**
	 * Reads the first OracleInputConfig row whose CONFIG_ID matches configId. It returns an empty
	 * Hashtable when no row matches or when any step throws. Hashtable rejects null values, so a
	 * null SID throws; the catch then returns the table with whatever was put before that point.
	 */
	public static Hashtable getDBSpecificDetails(int configId) {
		
		Hashtable configData = new Hashtable();
		
		try {
			String tableName = "OracleInputConfig";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow(tableName);
				configData.put("SID", r.get("SID"));
				// Upper-cased before the split. For example, "hr.employees" becomes
				// INPUT_TABLE_NAME "HR.EMPLOYEES" and TABLE_NAME "EMPLOYEES".
				String inputTableName = ((String) r.get("TABLE_NAME")).toUpperCase();
				String schemaName = "";
				String table_Name = "";
				// The regex split keeps only the first two dot-separated parts; any further parts
				// are ignored.
				if(inputTableName.contains(".")) {
					schemaName = inputTableName.split("\\.")[0];
					table_Name = inputTableName.split("\\.")[1];
				}
				else {
					table_Name = inputTableName;
				}
				configData.put("INPUT_TABLE_NAME", inputTableName);
				configData.put("TABLE_NAME", table_Name);
				// IS_VALID is stored as the string "true" or "false", not as a Boolean.
				configData.put("IS_VALID", Boolean.toString((Boolean) r.get("IS_VALID")));
			}
		}
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting DB Specific Details. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
		return configData;
	}

	/**
	 * Inserts a new OracleInputConfig row from the "sid" and "tableName" entries of props, with
	 * IS_VALID set to true. It returns false if the persistence layer throws, for example on a
	 * repeated key.
	 */
	public static boolean addDBConfigData(Hashtable<String, String> props, Integer configId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row3 =new Row("OracleInputConfig");
			row3.set("SID", props.get("sid"));
			row3.set("TABLE_NAME", props.get("tableName"));
			row3.set("CONFIG_ID", configId);
			row3.set("IS_VALID", true);
			dataObject.addRow(row3);
			CommonUtil.getPersistence().add(dataObject);
			return true;
		}
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while adding DB Config data. Error message: "+e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Overwrites SID and TABLE_NAME on the first row for configId and marks it valid again. It
	 * returns true even when no row matches, because that case adds nothing and raises nothing. It
	 * returns false only on an exception.
	 */
	public static boolean updateDBConfigData(Integer configId,Hashtable<String, String> props) {
		try {
			String tableName = "OracleInputConfig";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow(tableName);
				r.set("SID", props.get("sid"));
				r.set("TABLE_NAME", props.get("tableName"));
				r.set("IS_VALID", true);
				dataObject.updateRow(r);
				CommonUtil.getPersistence().update(dataObject);
			}
			return true;
		}
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while updating DB Config Data. Error message: "+e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the column names from the metadata lookup, sorted. The list is empty when the table
	 * is missing, when no connection could be made, or when the lookup failed. Names keep the case
	 * the database reports, so the later contains checks against user-supplied names are
	 * case-sensitive.
	 */
	public static ArrayList getColumnList(Integer serverID, String databaseName, String tableName) {
		Iterator it = getColumnNameVsTypeMapping(serverID,databaseName,tableName).keys();
		ArrayList result = new ArrayList();
		while(it.hasNext()) {
			result.add(it.next());
		}
		Collections.sort(result);
		return result;
	}

	private static Connection prepareConnectionObject(Integer serverID) {
		return prepareConnectionObject(serverID,null);
	}

	/**
	 * Uses the same two-form retry as the other connection code, but with dbSid as the database
	 * part of the URL. It returns an open connection that the caller must close, or null when both
	 * forms fail or the server details lookup throws.
	 */
	public static Connection prepareConnectionObject(Integer serverID, String dbSid) {
		Connection connection = null;
		try {
			Hashtable dbDetails = DBDataSourceUtil.getDBServerDetails(serverID,"oracle");
			String username = (String) dbDetails.get("username");
			String password = (String) dbDetails.get("password");
			String serverName = (String) dbDetails.get("serverName");
			String portNumber = (String) dbDetails.get("portNumber");
			ArrayList<Integer> dbInstanceNameTypes = new ArrayList<Integer>(Arrays.asList(1,2));
			for(Integer dbInstanceNameType : dbInstanceNameTypes) {
				try {
					sIMFLogger.log(Level.INFO, "Trying to prepare Connection Object with the type: " + dbInstanceNameType);
				    String url = getUrlString(serverName,portNumber,dbSid,dbInstanceNameType);
				    String driverClass = "oracle.jdbc.driver.OracleDriver";
				    Class.forName(driverClass);
				    connection = DriverManager.getConnection(url, username, password);
				    if(connection != null) {
				    	break;
				    }
				}
				catch(Exception e) {
					sIMFLogger.log(Level.SEVERE, "Exception occurred while preparing connection object with the type: " + dbInstanceNameType);
					e.printStackTrace();
					continue;
				}
			}
		}
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while preparing connection object. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return connection;
	}
	
	/**
	 * Returns true only if the query yields at least one row. A failed connection or query also
	 * returns false, so false does not tell "no rows" apart from an error.
	 */
	public static boolean isDuplicateRowsAvailable(Integer serverId, String databaseName, String selectQuery) {
		Connection conn = null;
		ResultSet resultSet = null;
		Statement stmt = null;
		try {
			
			conn = prepareConnectionObject(serverId,databaseName);
			if(conn == null) {
				sIMFLogger.log(Level.SEVERE, "Not able to establish Connection Exception.");
				throw new Exception("Not able to establish Connection Exception.");
			}

			stmt = conn.createStatement();
			resultSet = stmt.executeQuery(selectQuery);
			if(resultSet.next()) {
				return true;
			}
		}
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while checking is duplicate rows available. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {
				if(conn != null) {
					conn.close();
				}
				if(resultSet != null) {
					resultSet.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Like isDuplicateRowsAvailable, but it throws on a missing connection or a query error, so
	 * validateCustomerChosenPrimaryKeys can report "failed" instead of reading an error as "no
	 * rows". Resources close in reverse order: the result set, then the statement, then the
	 * connection in finally.
	 */
	private static boolean hasRows(Integer serverId, String databaseName, String query) throws Exception {
		Connection conn = prepareConnectionObject(serverId, databaseName);
		if(conn == null) {
			throw new Exception("Not able to establish Connection Exception.");
		}
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			return rs.next();
		} finally {
			conn.close();
		}
	}

	/**
	 * Returns "failed", "NULL_VALUES_Found", "Duplicate_Rows_Found" or "success". attrMapping must
	 * be a JSON array of objects whose dbColumnName and isPrimary values are strings. If no entry
	 * is primary, both queries get an empty GROUP BY, the database rejects them, and the catch
	 * returns "failed".
	 */
	public static String validateCustomerChosenPrimaryKeys(Hashtable<String, String> props) {
		try {
			String dbColumnName;
			String isPrimary;
			JSONObject jsonObj;
			Integer serverId = Integer.parseInt(props.get("serverID"));
			String databaseName = props.get("sid");
			String tableName = props.get("tableName");
			StringBuffer queryColumns = new StringBuffer();
			String nullCondition="";
			ArrayList columnList = getColumnList(serverId, databaseName, tableName);
			JSONArray jsonArr  = new JSONArray(props.get("attrMapping"));
			for(int ii=0;ii<jsonArr.length();ii++) {
				jsonObj = (JSONObject) jsonArr.get(ii);
				dbColumnName = (String) jsonObj.get("dbColumnName");
				isPrimary = (String) jsonObj.get("isPrimary");
				if(isPrimary.equalsIgnoreCase("true")) {
					// Every chosen key must appear in the metadata column list; otherwise the
					// method returns before running any query.
					if(!columnList.contains(dbColumnName)) {
						sIMFLogger.log(Level.SEVERE, "Column not found in the table: " + dbColumnName);
						return "failed";
					}
					// For keys ID and CODE this builds the column list "ID","CODE" (each name
					// double-quoted) and the condition that either quoted column is null. Quoting
					// keeps the exact case that the metadata reported.
					String quotedColumn = quoteIdentifier(dbColumnName);
					if(queryColumns.length() > 0) {
						queryColumns.append(",");
					}
					queryColumns.append(quotedColumn);
					if(nullCondition.isEmpty()) {
						nullCondition = nullCondition + quotedColumn +" is null";
					} else {
						nullCondition = nullCondition + " or " + quotedColumn +" is null";
					}
				}
			}
			String qualifiedTableName;
			// "hr.emp" becomes the upper-cased, separately quoted "HR"."EMP". Unlike the key
			// columns, table parts are upper-cased before quoting.
			if(tableName.contains(".")) {
				String[] tableParts = tableName.split("\\.");
				qualifiedTableName = quoteIdentifier(tableParts[0].toUpperCase()) + "." + quoteIdentifier(tableParts[1].toUpperCase());
			}
			else {
				qualifiedTableName = quoteIdentifier(tableName.toUpperCase());
			}
			String selectionCriteria = queryColumns.toString();
			// Grouping by the keys with a HAVING clause on nulls yields a row for each group where
			// any key is null. The duplicate query keeps only key groups that contain more than
			// one row.
			String selectQueryNullCheck = "SELECT count(*) FROM "+ qualifiedTableName +" GROUP BY "+selectionCriteria+" HAVING "+nullCondition;
			String selectQuery = "SELECT "+selectionCriteria+" ,count(*) FROM "+qualifiedTableName+" GROUP BY "+selectionCriteria+" HAVING count(*) > 1";
			// Both queries always run; the null result is checked first, so a table with both
			// nulls and duplicates reports NULL_VALUES_Found.
			boolean duplicateRowsPresent = hasRows(serverId, databaseName, selectQuery);
			boolean nullRowsPresent = hasRows(serverId, databaseName, selectQueryNullCheck);
			if(nullRowsPresent)
			{
				return "NULL_VALUES_Found";
			}else if(!duplicateRowsPresent) {
				return "success";
			}
			else
				return "Duplicate_Rows_Found";
		}
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while validating customer chosen primary keys. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return "failed";
	}

	/**
	 * Doubles any embedded double quote and wraps the result, so a"b becomes "a""b". The name is
	 * used literally as an identifier, not spliced in as SQL.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Checks in order that the table has columns, that every mapped column exists and that a
	 * connection opens. Then a declared primary key on the table is enough for success; without
	 * one, at least one mapping must have isPrimary "true". On an exception it returns the
	 * exception message, so callers can get free text instead of a status code.
	 */
	public static String validateConnection(Hashtable<String, String> props) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try {
			JSONObject jsonObj;
			Integer serverID = Integer.parseInt(props.get("serverID"));
			String dbSid = props.get("sid");
			String inputTableName = props.get("tableName");
			ArrayList columnList = getColumnList(serverID,dbSid,inputTableName);
			// An empty list also results when the server cannot be reached, so connection problems
			// show up here as table_does_not_exists.
			if(columnList.size() == 0) {
				return "table_does_not_exists";
			}
			JSONArray jsonArr = new JSONArray(props.get("attrMapping"));
			for(int i=0;i<jsonArr.length();i++) {
				jsonObj = (JSONObject) jsonArr.get(i);
				String column = (String) jsonObj.get("dbColumnName");
				if(!columnList.contains(column)) {
					return "column_does_not_exists";
				}
			}
			// The schema is upper-cased here and the table name at the metadata call. Both match
			// the upper-case form that getColumnNameVsTypeMapping uses.
			String schemaName = null;
			String tableName = "";
			if(inputTableName.contains(".")) {
				schemaName = inputTableName.split("\\.")[0].toUpperCase();
				tableName = inputTableName.split("\\.")[1];
			}
			else {
				tableName = inputTableName;
			}
			conn = prepareConnectionObject(serverID,dbSid);
		    if(conn != null) {
		    	DatabaseMetaData meta = conn.getMetaData();
			    // In JDBC an empty schema matches only objects without a schema, while null, used
			    // here and in getColumnNameVsTypeMapping, does not filter by schema at all.
			    resultSet = meta.getPrimaryKeys(null, schemaName, tableName.toUpperCase());
			    if (!resultSet.next()) {
			    	JSONObject jsonObject;
			    	String isPrimary;
			    	JSONArray jsonArray  = new JSONArray(props.get("attrMapping"));
					for(int ii=0;ii<jsonArray.length();ii++) {
						jsonObject = (JSONObject) jsonArray.get(ii);
						isPrimary = (String) jsonObject.get("isPrimary");
						if(isPrimary.equalsIgnoreCase("true")) {
							return "success";
						}
					}
					return "empty_primary_keys_list";
			    }
			    else {
				    return "success";
			    }
		    }
			else {
				sIMFLogger.log(Level.SEVERE, "Not able to establish connection exception.");
				throw new Exception("Not able to establish Connection Exception.");
			}
		}
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while validating connection. Error message: "+e.getMessage());
			e.printStackTrace();
			return e.getMessage();
		} finally {
			// The result set is closed before the helper closes the connection it came from.
			if(resultSet != null) {
				try {
					resultSet.close();
				}
			    catch(SQLException e) {
			    	e.printStackTrace();
			    }
		    }
			DBUtil.closeStmtAndConnection(stmt, conn);
		}
	}

	/**
	 * Connects with the stored instanceName using the same two URL forms and returns the first
	 * column of each row of global_name. If neither form connects, conn stays null,
	 * createStatement throws a NullPointerException, and the catch leaves the list empty.
	 */
	public static ArrayList<String> getAvailableDBNames(Integer serverID) {
		ArrayList<String> dbList = new ArrayList<String>();
		Connection conn =null;
		Statement stmt = null;
		ResultSet resultSet=null;
		try{
			Hashtable dbDetails= DBDataSourceUtil.getDBServerDetails(serverID,"oracle");
			String username = (String) dbDetails.get("username");
			String password = (String) dbDetails.get("password");
			String serverName = (String) dbDetails.get("serverName");
			String portNumber = (String) dbDetails.get("portNumber");
			String databaseName = (String) dbDetails.get("instanceName");
			ArrayList<Integer> dbInstanceNameTypes = new ArrayList<Integer>(Arrays.asList(1,2));
			for(Integer dbInstanceNameType : dbInstanceNameTypes) {
				try {
					sIMFLogger.log(Level.INFO, "Trying to get DB Connection with the type: " + dbInstanceNameType);
				    String url = getUrlString(serverName,portNumber,databaseName,dbInstanceNameType);
				    String driverClass = "oracle.jdbc.driver.OracleDriver";
				    Class.forName(driverClass);
				    conn = DriverManager.getConnection(url, username, password);
				    if(conn != null) {
				    	break;
				    }
				}
				catch(Exception e) {
					sIMFLogger.log(Level.SEVERE, "Exception occurred while getting connection with the type: " + dbInstanceNameType);
					e.printStackTrace();
					continue;
				}
			}
			stmt = conn.createStatement();
			resultSet = stmt.executeQuery("select * from global_name");
			if(resultSet != null){
				while(resultSet.next()){
					String val = resultSet.getString(1);
					dbList.add(val);
				  }
			}
	    }
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting available DB Names. Error message: "+e.getMessage());
			System.out.println("Connection exception occurred...");
			e.printStackTrace();
		}
		finally {
			try {
				if(resultSet != null) {
				     resultSet.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			DBUtil.closeStmtAndConnection(stmt, conn);
		}
		return dbList;
	}
	
	/**
	 * Maps each column name to its type name for the table, using a fresh connection built like
	 * the one in prepareConnectionObject. It returns an empty object at once for a null or empty
	 * database or table name. It also returns an empty object when both URL forms fail, because
	 * the null connection throws inside the try.
	 */
	public static JSONObject getColumnNameVsTypeMapping(Integer serverID, String databaseName, String inputTableName)
	 {
		Connection conn =null;
		ResultSet resultSet=null;
		JSONObject  columnDataTypeMap = new JSONObject();
		if(databaseName == null || databaseName.equals("") || inputTableName == null || inputTableName.equals("")) {
			return columnDataTypeMap;
		}
		try{
			Hashtable dbDetails= DBDataSourceUtil.getDBServerDetails(serverID,"oracle");
			String username = (String) dbDetails.get("username");
			String password = (String) dbDetails.get("password");
			String serverName = (String) dbDetails.get("serverName");
			String portNumber = (String) dbDetails.get("portNumber");
			ArrayList<Integer> dbInstanceNameTypes = new ArrayList<Integer>(Arrays.asList(1,2));
			for(Integer dbInstanceNameType : dbInstanceNameTypes) {
				try {
					sIMFLogger.log(Level.INFO, "Trying to check DB Connection with the type: " + dbInstanceNameType);
				    String url = getUrlString(serverName,portNumber,databaseName,dbInstanceNameType);
				    String driverClass = "oracle.jdbc.driver.OracleDriver";
				    Class.forName(driverClass);
				    conn = DriverManager.getConnection(url, username, password);
				    if(conn != null) {
				    	break;
				    }
				}
				catch(Exception e) {
					sIMFLogger.log(Level.SEVERE, "Exception occurred while getting connection with the type: " + dbInstanceNameType);
					e.printStackTrace();
					continue;
				}
			}
			String schemaName = null;
			String tableName = "";
			if(inputTableName.contains(".")) {
				schemaName = inputTableName.split("\\.")[0].toUpperCase();
				tableName = inputTableName.split("\\.")[1];
			}
			else {
				tableName = inputTableName;
			}
			// A null catalog and a null column pattern mean no filter. A null schema searches
			// every schema, and the table name is a JDBC pattern, so "_" or "%" in it also match
			// other characters.
			resultSet = conn.getMetaData().getColumns(null,schemaName, tableName.toUpperCase(),null);			
			if(resultSet != null){
				while(resultSet.next()){
					// JSONObject.put overwrites, so when the same column name is reported twice,
					// for example for matching tables in two schemas, the last type read wins.
					columnDataTypeMap.put(resultSet.getString("COLUMN_NAME"),resultSet.getString("TYPE_NAME"));
				  }
			}
	    }
		catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting column name vs type mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		finally {
			// The connection is closed before its result set; each close has its own catch, so a
			// failure in one does not skip the other.
			if(conn != null) {
				try {
					conn.close();
				}
			    catch(SQLException e) {
			    	e.printStackTrace();
			    }
		    }
			if(resultSet != null) {
				try {
					resultSet.close();
				}
			    catch(SQLException e) {
			    	e.printStackTrace();
			    }
		    }
		}
		return columnDataTypeMap;
	}
}
