package com.calvodex.ads.fw.db.adapter.oracle;

import com.adventnet.db.adapter.Jdbc20DBAdapter;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.cp.LogicalConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;

/**
 * Oracle adapter: schema-scoped table listing, a forward-only result set adapter, value
 * conversions for Oracle types, and lock-before-DDL handling.
 */
public class ADSOracleDBAdapter extends Jdbc20DBAdapter {
    Logger out = Logger.getLogger(ADSOracleDBAdapter.class.getName());
    protected ResultSet getTablesFromDB(DatabaseMetaData metaData) throws SQLException{
    	// Oracle treats the user name as the schema, so only the connected user's tables are
    	// listed.
    	return getTablesFromDB(metaData, metaData.getUserName());
    }

    protected ResultSet getTablesFromDB(DatabaseMetaData metaData, String schemaName) throws SQLException {
    	return metaData.getTables(null, schemaName, "%", new String[]{"TABLE"});
    }

    protected String getUniqueKeyName(String ukName) {
    	// No unique key name is used
        return "";
    }
    
    protected ResultSetAdapter getResultSetAdapter(ResultSet rs) throws SQLException{
    	ResultSetAdapter ra = new ADSOracleResultSetAdapter(rs);
    	// Marks range handling as done by the adapter, which moves the cursor forward with
    	// relative().
    	ra.setRangeHandled(true);
    	return ra;
    }

 	   public void dropTable(Statement stmt, String tableName, 
 			   boolean cascade, List relatedTables) throws SQLException {
 			try
 			{
				
 				if(tableName != null){
	 				// The table is locked before it is dropped; a lock failure here stops the
	 				// drop.
	 				String lockSQL = sqlGen.getSQLForLock(tableName);
        				execute(stmt, lockSQL);
 				}

        			if(relatedTables != null && !relatedTables.isEmpty())
 				{
 					int relSize = relatedTables.size();
 					for(int i=0; i< relSize; i++)
 	 				{
 	 					String lockSQL = sqlGen.getSQLForLock( (String) relatedTables.get(i) );
 	 					try
 	 					{
 	 						// Lock failures on related tables are ignored, since those tables may
 	 						// already have been dropped.
 	 						execute(stmt, lockSQL);
 	 					}
 	 					catch(SQLException excp)
 	 					{
 	 						out.log(Level.FINER, "Table already dropped");
 	 					}
 	 				}
 				}

 				String dropSQL = sqlGen.getSQLForDrop(tableName, cascade);
 				execute(stmt, dropSQL);
 			}
 			catch(QueryConstructionException excp)
 			{
 				throw new SQLException(excp.getMessage());
 			}
 		}


 		public void createTable(Statement stmt, String createSQL, List relatedTables) throws SQLException
 		{
 			try
 			{
        		// Every related table must lock successfully before the create runs; any lock
        		// failure is thrown.
        		if(relatedTables != null && !relatedTables.isEmpty())
 				{
 					int relSize = relatedTables.size();
 					for(int i=0; i< relSize; i++)
 	 				{
 	 					String lockSQL = sqlGen.getSQLForLock( (String) relatedTables.get(i) );
 						execute(stmt, lockSQL);
 	 				}
 				}
 				execute(stmt, createSQL);
 			}
 			catch(QueryConstructionException excp)
 			{
 				throw new SQLException(excp.getMessage());
 			}
 		}

 		/**
  		 * Creates a table with the given definition.
  		 *
  		 * @param stmt the statement to create the table
  		 * @param tabDefn the table definition
  		 * @param createTableOptions the options to be specified in create table statement
  		 * @param relatedTables is a list the tables, a table in which is impacted by this operation
  		 * @exception java.sql.SQLException if any database error occurs
  		 */
  		@Override
  		public void createTable(
  			Statement stmt, TableDefinition tabDefn, String createTableOptions, List relatedTables
  		)throws SQLException
  		{
  			super.createTable(stmt, tabDefn, createTableOptions, relatedTables);
  		}

  	        /**
  		 * Creates an index for each foreign key whose columns differ from the primary key columns.
  		 *
  		 * @param stmt
  		 * @param tabDefn
  		 * @throws java.sql.SQLException
  		 */
  		private void createIndexes(Statement stmt, TableDefinition tabDefn) throws SQLException
  		{
  			//Index for foreign keys
  			List fkList = tabDefn.getForeignKeyList();
  			String tableName = tabDefn.getTableName();
  			PrimaryKeyDefinition pkDef = tabDefn.getPrimaryKey();
  			if(fkList == null || fkList.size() == 0)
  			{
  				return;
  			}
  			int fkSize = fkList.size();
  			for(int i=0; i<fkSize; i++)
  			{
  				ForeignKeyDefinition fkDefn = (ForeignKeyDefinition)fkList.get(i);
  				List fkColumns = fkDefn.getFkColumns();
  				// An index is skipped when the foreign key columns exactly match the primary key
  				// columns, in the same order.
  				if(fkColumns.equals(pkDef.getColumnList()))
  				{
  					continue;
  				}
  				List uniqueKeys = tabDefn.getUniqueKeys();
  				if(uniqueKeys != null)
  				{
  					int uqSize = uniqueKeys.size();
  					for(int u=0; u<uqSize; u++)
  					{
  						UniqueKeyDefinition uqDef = (UniqueKeyDefinition)uniqueKeys.get(u);
  						if(fkColumns.equals(uqDef.getColumns()))
  						{
  						}
  					}
  				}

  				String fkName = fkDefn.getName();
  				// Index names follow the table name plus the foreign key position, e.g.
  				// ORDERS_IDX2; past 30 characters the foreign key name plus _IDX is used instead.
  				String indexName = tableName + "_IDX" + String.valueOf(i);
  				if(indexName.length() > 30)
  				{
  					indexName = fkName + "_IDX";
  				}
  				StringBuffer idxBuffer = new StringBuffer();
  				idxBuffer.append("CREATE INDEX ").append(indexName).append(" ON ").append(tableName).append(" (");

  				List fkCols = fkDefn.getForeignKeyColumns();
  				int fkColsSize = fkCols.size();
  				for(int j=0; j<fkColsSize; j++)
  				{
  					ForeignKeyColumnDefinition fkColDefn = (ForeignKeyColumnDefinition)fkCols.get(j);
  					ColumnDefinition colDefn = fkColDefn.getLocalColumnDefinition();
  					String colName = colDefn.getColumnName();
  					if(j != 0)
  					{
  						idxBuffer.append(",");
  					}
  					idxBuffer.append(colName);
  				}
  				idxBuffer.append(")");
  				try
  				{
  					execute(stmt, idxBuffer.toString());
  				}
  				catch(SQLException excp)
  				{
  					int errCode = excp.getErrorCode();
  			                Throwable cause = excp.getCause();
  				        if (cause != null && cause instanceof SQLException){
  					     // A wrapped SQLException's error code takes precedence over the outer
  					     // one.
  					     errCode = cause != null ? ((SQLException)cause).getErrorCode() : errCode;
  				        }	
  					// Error code 1408 means the column list is already indexed; any other error is
  					// rethrown.
  					if(errCode != 1408) //Ignore only "such column list already indexed" error
  					{
  						throw excp;
  					}
  					out.log(Level.FINER, "Index already defined for this column(s)");
  				}
  			}
  		}

  	    /**
  	 	 * Sets the value specified in the PreparedStatement for the specified column 
  	 	 * in the PreparedStatement. The values of the SQL types BLOB, BOOLEAN, TIMESTAMP, DATE 
  	 	 * and empty CHAR/VARCHAR values are set appropriately. For the rest of the SQL types,
  	 	 * the appropriate super class method is invoked.
  	 	 *
  	 	 * @param ps the PreparedStatement.
  	 	 * @param columnIndex a column index.
  	 	 * @param sqlType the type of the value.
  	 	 * @param value a java.lang.Object value.
  	 	 * @exception java.sql.SQLException if any database error occurs.
  	 	 * @see java.sql.Types
  	 	 */
  	 	@Override
  	 	public void setValue(PreparedStatement ps, int columnIndex, int sqlType, Object value) throws SQLException{
  		if(sqlType == Types.BLOB && value != null ){
  			// A session-duration temporary BLOB is built on the physical connection, so ps must
  			// come from a LogicalConnection pool connection.
  			BLOB newblob = BLOB.createTemporary(((LogicalConnection)ps.getConnection()).getPhysicalConnection(),true,BLOB.DURATION_SESSION);
  			BufferedInputStream bis = null;
  			try {
  				InputStream is = (InputStream)value;
  				bis = new BufferedInputStream(is,2048);
  				int bytesRead = 0;
  				long offset = 1;
  				byte[] bytes = new byte[2048];
  				// Reading continues until the end of the stream, even after short reads.
  				do{
  					bytesRead = bis.read(bytes);
  					if(bytesRead > 0) {
  						// BLOB offsets start at 1; for example, after a full 2048-byte chunk the
  						// next write starts at offset 2049.
  						newblob.putBytes(offset, bytes, bytesRead);
  						offset=offset+bytesRead;
  					}
  				}while(bytesRead != -1);
  			}
  			catch (IOException ioe) {
  				throw new SQLException(ioe.getMessage());
  			}
  			finally
  			{
  				try{
  					if(bis!=null)
  						bis.close();
  				}
  				catch(Exception e)
  				{
  					out.log(Level.INFO,"Exception has occured while closing the stream :"+e);
  				}
  			}
  			
  			ps.setObject(columnIndex, newblob);
  		}
  		else if(sqlType == Types.BOOLEAN) {
  			if(value == null) {
  				ps.setNull(columnIndex, Types.CHAR);
  			}
  			else {
  				// Booleans are stored as "0" only for text equal to "false", ignoring case; any
  				// other value is stored as "1".
  				ps.setString(columnIndex, (value.toString().equalsIgnoreCase("false")) ? "0" : "1");
  			}  			
  		}
  		else if(sqlType == Types.TIMESTAMP && value != null){
  			try{
  				// The value may be epoch milliseconds or JDBC timestamp text; both are sent as
  				// formatted text.
  				value = new java.sql.Timestamp(Long.parseLong(value.toString()));
  			}catch (NumberFormatException e) {
  				value = java.sql.Timestamp.valueOf(value.toString());
  			}
  			// The text uses the JVM default locale for month names and AM/PM, so the session's
  			// date format has to agree with it.
  			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss.SSS a");
  			ps.setString(columnIndex, sdf.format(value));
  		}
  		else if(sqlType == Types.DATE && value != null){
  			try{
  				value = new java.sql.Date(Long.parseLong(value.toString()));
  			}catch (NumberFormatException e) {
  				value = java.sql.Date.valueOf(value.toString());
  			}
  			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
  			ps.setString(columnIndex, sdf.format(value));
  		}
  		else if((sqlType == Types.CHAR || sqlType == Types.VARCHAR )&& (value != null && value.toString().length() == 0))
  		{
  			// Oracle stores an empty string as NULL, so a marker is written instead;
  			// ADSOracleResultSetAdapter.getString turns it back into "".
  			ps.setObject(columnIndex, "${{empty}}");
  		}
  		else{
  			super.setValue(ps, columnIndex, sqlType, value);
  		}
  	}  
  	
      /**
       * Switches the session of the given connection to the given schema.
       *   
       * @param connection a database connection
       * @param schemaName the schema name
       * @throws java.sql.SQLException if any database error occurs
       */
      public void connectTo(Connection connection, String schemaName) throws SQLException {
          Statement stmt = connection.createStatement();
          try {
              // The schema name is joined straight into the SQL, so it must be a plain identifier.
              execute(stmt, "ALTER SESSION SET CURRENT_SCHEMA=" + schemaName);
          }finally{
              stmt.close();
          }
      }
      
      /**
       * Creates a database user with the given credentials and grants it the CONNECT and RESOURCE roles.
       *
       * @param connection the database connection.
       * @param dbName the name of the database.
       */
      public void createDB(Connection connection, String dbName, String userName, String passWord) throws SQLException{
          Statement stmt = connection.createStatement();
          try {
              // User name and password are joined straight into the SQL, so both must be valid
              // Oracle identifiers.
              execute(stmt,"CREATE USER "+userName+" IDENTIFIED BY "+passWord);        
              execute(stmt,"GRANT CONNECT, RESOURCE TO "+userName);
          }finally{
              stmt.close();
          }
      }

      /**
       * Returns the user name of the connection as the name of the current database.
       *
       * @param connection the database connection.
       * @throws java.sql.SQLException if any database error occurs.
       * @return the name of the current database.
       */
      public String getDefaultDB(Connection connection) throws SQLException {
          return connection.getMetaData().getUserName();
      }

      /**
       * Returns the user name of the given connection as the name of the DB.
       *
       * @param connection the database connection.
       * @throws java.sql.SQLException if any database error occurs.
       * @return the name of the DB.
       */
      public String getDBName(Connection connection) throws SQLException {
          return connection.getMetaData().getUserName();
      }
      
      protected int getBatchFailureIndex(BatchUpdateException bue) {        
        int[] updateCounts = bue.getUpdateCounts();
        if (updateCounts != null) {
            // Number of update counts returned, taken as the index of the failed statement; -1
            // when the driver gives none.
            return updateCounts.length;
        }    
        return -1;            
      }
      
      protected void dropTableDetailsFK(Connection connection) throws SQLException {
    	  out.log(Level.WARNING, "dropTableDetailsFK is not implemented");
      }
      @Override
      public void dropAllTables(Connection connection, boolean onlyProductTables) throws SQLException, MetaDataException {
    	  Statement stmt = null;
    	  try{
    		  try{
    			  stmt = connection.createStatement();
    			  // Rows of DominantTableConfig are deleted first; a failure there is only printed
    			  // so that the table drop still runs.
    			  String deleteSQL = sqlGen.getSQLForDelete("DominantTableConfig", null);
    			  execute(stmt,deleteSQL);
    		  }catch(Exception e){
    			  e.printStackTrace();
    		  }
    		  super.dropAllTables(connection, onlyProductTables);
    	  }finally{
    		  try{
    			  if(stmt!=null){
    				  stmt.close();
    			  }
    		  }catch(Exception exc){
    			  exc.printStackTrace();
    		  }
    	  }
      }

      public boolean isActive(Connection c) {
        Statement s = null;
        try {
          s = c.createStatement();
          // Any failure of the probe query is reported as an inactive connection, never thrown.
          return s.execute("SELECT 1 FROM DUAL");
        } catch(Exception e) {
          return false;
        } finally {
          if(s != null) {
            try {
              s.close();
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
      protected String getErrorCodeTableName(){
    	  return "OracleErrorCode";
      }
      @Override
      public Map splitConnectionURL(String databaseURL){
    	  Map properties = super.splitConnectionURL(databaseURL);
    	  if(properties.get("Port") == null){
    		  // 1521 is used as the port when the URL gives none.
    		  properties.put("Port", new Integer(1521));
    	  }
    	  return properties;
      }
      public String getIdentifiersFileName() {
            return "oracle_identifiers.txt";
      }
      /**
  	 * Returns the if the table specified by the second parameter is present in the database or not.
  	 *
  	 * @param connection the database connection.
  	 * @param schemaName the name of the schema,in which the table is present.
  	 * @param tableName the table name for which the presence is asked for.
  	 * @return a value <code>true</code> or <code>false</code>.
  	 */
  	public boolean isTablePresentInDB(
                Connection connection, String schemaName, String tableName)      
                throws SQLException {      
            // The name is upper-cased with the English locale because Oracle stores unquoted names
            // in upper case, and the default locale could change letters such as "i".
            return isTableExists(connection, schemaName, tableName.toUpperCase(Locale.ENGLISH));
  	}
	
    public boolean isTableNotFoundException(SQLException e) {
        return false;                    
    }
}
