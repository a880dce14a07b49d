/*
 * Checks for a duplicate in an external MSSQL or Oracle database. searchScope names the database,
 * and the properties give the table, column and server id. It runs a case-insensitive equality
 * query and returns one list entry per matching row. checkObjectExists treats any non-empty list
 * as a duplicate.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.webclient.integration.MSSQLDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.OracleDataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

public class FcDBDuplicationCheckDS extends FcDuplicateCheckDS{
	@Override
	public ArrayList getObjectsList(String duplicationLevel,String attributeName, String attributeValue, String searchScope,Properties value,String objectClass,boolean useWildCard) {
		ArrayList objectsList = new ArrayList();
		String dbName = searchScope;
		String inputTableName = (String)value.get("inputTableName");
		String dbColumnName = (String)value.get("dbColumnName");
		Integer server_id = (Integer)value.get("server_id");
		Connection conn = null;
		ResultSet resultSet = null;
		PreparedStatement pstmt = null;
		String tableName = "";
		// Drops everything up to the first dot. For example, "dbo.Users" becomes "Users", and
		// "a.b.c" becomes "b.c".
		if(inputTableName.contains(".")){
			tableName = inputTableName.split("\\." , 2)[1];
		}else{
			tableName = inputTableName;
		}
		try {
			// Any level other than MSSQL, in any letter case, uses the Oracle connection.
			if(duplicationLevel.equalsIgnoreCase("MSSQL")){
				conn  = MSSQLDataSourceUtil.prepareConnectionObject(server_id, dbName);
			}else{
				conn = OracleDataSourceUtil.prepareConnectionObject(server_id, dbName);
			}
			if(conn == null){
				// The exception is caught below, so a failed connection returns an empty list,
				// meaning no duplicate.
				throw new Exception("Not able to establish Connection Exception.");
			}
			// Identifiers cannot be bound as parameters; escape closing brackets so they stay quoted
			String quotedColumnName = dbColumnName.replace("]", "]]");
			String quotedTableName = tableName.replace("]", "]]");
			// Both sides are lowercased, so a stored value "Alice" matches an input of "alice".
			String query = "SELECT ["+quotedColumnName+"]  FROM ["+quotedTableName+ "] WHERE lower(["+quotedColumnName+"]) = ?";
			pstmt = conn .prepareStatement(query);
			pstmt.setString(1, attributeValue.toLowerCase());
			resultSet = pstmt.executeQuery();
			if(resultSet!=null){
				while (resultSet.next()){
					// Adds one entry per matching row, so the list size equals the match count.
					objectsList.add(attributeValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
				// A failure while closing one resource skips closing the ones after it, but only
				// prints the error.
				try{
					if(conn != null){
						conn .close();
					}
					if(resultSet != null){
						resultSet.close();
					}
					if(pstmt != null){
						pstmt.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		return objectsList;
	}
	
	@Override
	public boolean checkObjectExists(ArrayList objectsList, String attributeName,String attributeValue, String tableName,boolean isPrefixEnabled) {
		if(objectsList.size()>0){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public ArrayList getObjectsList(String duplicationLevel, String attributeName,ArrayList attributeValue, String searchScope,Properties value) {
		// The multi-value variant is not supported here and returns null.
		return null;
	}

}
