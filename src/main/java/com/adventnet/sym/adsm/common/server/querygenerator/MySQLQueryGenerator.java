/*
 * Builds MySQL statements for bulk loading, table and column changes, paged unions, merging staged
 * rows into target tables, and batched deletes. Some methods only return SQL text for the caller
 * to run. Others run their statements at once through a RelationalAPI connection or DBUtil.
 * backupTable and restoreTable form a pair: the export uses the base class's field delimiter,
 * optional double-quote enclosure and CRLF line ends, and restoreTable passes those same settings
 * to loadDataQuery, which runs the import through dumpData and also returns the statement text.
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MySQLQueryGenerator extends BaseQueryGenerator
{
    @Override
    public String getAddIndexQuery(String tableName, String indexName, String columnName, int length)
    {
        StringBuilder sb = new StringBuilder();
        // Builds a prefix index over the first length characters of the column; for example ("T",
        // "IX", "NAME", 10) gives "CREATE INDEX IX ON T(NAME(10))".
        sb.append("CREATE INDEX " + indexName + " ON " + tableName + "(" + columnName + "(" + length + "))");
        return sb.toString();
    }
  

    @Override
    public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) 
    {
        // Each optional clause is added only when its argument is non-null, so a null leaves the
        // MySQL default for that setting. Values are placed between single quotes exactly as
        // passed.
        StringBuilder loadDataBuffer = new StringBuilder();
        loadDataBuffer.append("load data local infile ");
        loadDataBuffer.append("'");
        loadDataBuffer.append(filePath);
        loadDataBuffer.append("'");
        loadDataBuffer.append(" into table ");
        loadDataBuffer.append(targetTableName);
        if(fieldTerminator != null) {
            loadDataBuffer.append(" fields terminated by ");
            loadDataBuffer.append("'");
            loadDataBuffer.append(fieldTerminator);
            loadDataBuffer.append("'");
        }

        //by default escape character is  '\\'. for replacing with other character need to pass that character as param
        if(escapeChar != null) {
            loadDataBuffer.append(" escaped by ");
            loadDataBuffer.append("'");
            loadDataBuffer.append(escapeChar);
            loadDataBuffer.append("'");
        }

        if(encloseChar != null){
            loadDataBuffer.append(" ENCLOSED BY ");
            loadDataBuffer.append("'");
            loadDataBuffer.append(encloseChar);
            loadDataBuffer.append("'");
        }
        
        if(lineTerminator != null) {
            loadDataBuffer.append(" lines terminated by ");
            loadDataBuffer.append("'");
            loadDataBuffer.append(lineTerminator);
            loadDataBuffer.append("'");
        }
        // columnOrder is split on commas and each name is qualified with the table, so "A,B" for
        // table T gives "(T.A,T.B)". An empty string has no first token, and nextToken then throws
        // NoSuchElementException.
        if(columnOrder != null){
            loadDataBuffer.append(" (");
            StringTokenizer columns = new StringTokenizer(columnOrder,",");
            loadDataBuffer.append(targetTableName+"."+columns.nextToken());
            while(columns.hasMoreTokens()){
                loadDataBuffer.append(","+targetTableName+"."+columns.nextToken());
            }
            loadDataBuffer.append(")");
        }

        // The statement is run here and the same text is returned to the caller.
        dumpData(loadDataBuffer.toString());
        return loadDataBuffer.toString();
    }

  
  /**
   * function to alter table
   * @param oldName - table name 
   * @param newName - table new name
   */
  @Override
  public void alterTable(String oldName, String newName) 
  {
      // Only the table is renamed; its constraint and index names stay as they are.
      DBUtil.executeQuery("alter table " + oldName + " rename " + newName);
  }

    /**
     * function to retrieve the name of foreign table referenced in a foreign constraint.
     * @param constraintName - name of the foreign constraint.
     * @return - foreign table name
     */
    @Override
    public String getForeignRefTable(String constraintName) 
    {
        Connection conn = null;
        PreparedStatement stmt  = null;
        ResultSet rs = null;
        String foreignTableName = null;
        try 
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            // The constraint name is bound as a parameter, and the schema is fixed to 'adsm'. A
            // multi-column key gives one row per column; each row names the same referenced table,
            // and the last row read is kept. The result is null when nothing matches or the query
            // fails.
            String alterQuery = "SELECT TABLE_NAME,COLUMN_NAME,CONSTRAINT_NAME, REFERENCED_TABLE_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE REFERENCED_TABLE_SCHEMA = 'adsm' AND CONSTRAINT_NAME = ?";
            stmt = conn.prepareStatement(alterQuery);
            stmt.setString(1, constraintName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                foreignTableName = rs.getString("REFERENCED_TABLE_NAME");
            }
        } 
        catch(Exception e) 
        {
            e.printStackTrace();
        } finally {
            try { if (rs != null) { rs.close(); } } catch (Exception e){ e.printStackTrace(); } 
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
        return foreignTableName;
    }

    /**
     * To alter Column to AutoIncrement
     * @param tableName - table name
     * @param columnName - column name
     */
    @Override
    public void alterColumnToAutoIncrement(String tableName, String columnName) 
    {
        Connection connection = null;
        Statement statement = null;
        try 
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            // MODIFY COLUMN changes the column in place, so existing values are kept. The
            // statement runs without an explicit transaction, and a failure is only printed.
            String alterQuery = "ALTER TABLE " + tableName + " MODIFY COLUMN " + columnName + " BIGINT NOT NULL AUTO_INCREMENT";
            statement.executeUpdate(alterQuery);
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        } finally {
            DBUtil.closeStmtAndConnection(statement, connection);
        }
    }
  
     @Override
    public String getUnionQuery(int startIndex,int numOfObjects, String sortColumn, boolean ascending, ArrayList queryList)
    {
	return getUnionQuery(startIndex, numOfObjects, sortColumn, ascending, queryList, false);
    }
  
    @Override
    public String getUnionQuery(int startIndex, int numOfObjects, String sortColumn, boolean ascending, ArrayList queryList,boolean isUnionAll)
    {
        String queryString = null;
        try
        {
            StringBuffer queryBuffer = new StringBuffer();
			String unionStr = " UNION ";
			if(isUnionAll){
				unionStr = " UNION ALL ";
			}
            // queryList must hold at least two queries. With fewer, get(1) throws, the exception
            // is printed and null is returned.
            queryBuffer.append(queryList.get(0)+unionStr+queryList.get(1));

            if(queryList.size() > 2)
            {
                for(int q =2; q < queryList.size(); q++)
                {
                    queryBuffer.append(unionStr+queryList.get(q));
                }
            }

            // The ORDER BY applies to the whole union result. DESC is added only when a sort
            // column is given.
            if(sortColumn!=null && sortColumn.length()>0)
            {
                queryBuffer.append(" ORDER BY "+sortColumn);
            }
            if(!ascending && sortColumn!=null && sortColumn.length()>0)
            {
                queryBuffer.append(" DESC");
            }
            
            if(numOfObjects > 0)
            {
                // startIndex is 1-based, so start 11 with 10 objects gives "LIMIT 10 OFFSET 10",
                // which is rows 11 through 20. A numOfObjects of zero or less returns every row.
                queryBuffer.append(" LIMIT " + numOfObjects + " OFFSET " + (startIndex-1));
            }
            queryString = queryBuffer.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return queryString;
    }
  
  @Override
  public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String criteriaField, String objectClass, List<String> primaryColumns) 
  {
      try {
            // Column types are read from the temp table's definition, not from the target's.
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
          StringBuilder sb = new StringBuilder();
          sb.append("update "+targetTableName+" join "+tempTableName+" on "+criteriaField+" SET ");
          for(int i=0; i<columns.size(); i++)
          {
              //primary key column will not be updated
              if(!primaryColumns.contains(columns.get(i)))
              {
                  // Each assignment keeps the target's value unless the temp row holds a usable
                  // value.
                  ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
                  String dataType = colDef.getDataType();
                  String columnName = colDef.getColumnName();
                  sb.append(targetTableName+".");
                  sb.append(columns.get(i)+"=");
                  sb.append("CASE WHEN ");
                  sb.append(tempTableName+".");
                  // For BIGINT and INTEGER columns, a temp value of -1 or lower keeps the target's
                  // value; for example, temp.X = -1 leaves target.X unchanged. GROUPTYPE is tested
                  // only for null, so its negative values are copied. Other types are copied
                  // whenever they are not null.
                  if(dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INTEGER")){
                      if(columnName.equalsIgnoreCase("GROUPTYPE")){
                          sb.append(columns.get(i)+" IS NOT NULL THEN ");
                      }else{
                          sb.append(columns.get(i)+">-1 THEN ");
                      }
                  }else{
                      sb.append(columns.get(i)+" IS NOT NULL THEN ");
                  }
                  sb.append(tempTableName+".");
                  sb.append(columns.get(i)+" ELSE ");
                  sb.append(targetTableName+".");
                  sb.append(columns.get(i)+" END,");
              }
          }
          // Removes the comma after the last assignment.
          sb.replace(sb.lastIndexOf(","), sb.length(), "");
          return sb.toString();
      }catch(Exception e){
          e.printStackTrace();
      }
    return null;
  }
  
  @Override
  public String getMDCUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String criteriaField) 
  {
      // Joins the two tables with a comma. criteriaField in the WHERE clause decides which target
      // row each temp row updates.
      StringBuilder sb = new StringBuilder("UPDATE "+ targetTableName+ ", "+ tempTableName +" SET ");
      StringBuilder temp = new StringBuilder();
      // LAST_LOGON_TIME is assigned last so the other columns compare against its old value
      List<String> orderedColumns = new ArrayList<String>();
      for(String c : columns){ if(!c.equalsIgnoreCase("LAST_LOGON_TIME")){ orderedColumns.add(c); } }
      for(String c : columns){ if(c.equalsIgnoreCase("LAST_LOGON_TIME")){ orderedColumns.add(c); } }
      for(int i=0; i<orderedColumns.size(); i++){
          String column = orderedColumns.get(i);
          if(temp.length()>0){
              temp.append(",");
          }
          temp.append(targetTableName+".");
          temp.append(column+"=");
          // These three columns follow whichever row has the newer LAST_LOGON_TIME. For example, a
          // target time of 100 and a temp time of 200 take all three values from temp.
          if(column.equalsIgnoreCase("LAST_LOGON_TIME") || column.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || column.equalsIgnoreCase("DOMAIN_CONTROLLER_NAME")){
              temp.append("(CASE WHEN "+targetTableName+".LAST_LOGON_TIME <"+tempTableName+".LAST_LOGON_TIME THEN "+tempTableName+"."+column+" ELSE "+targetTableName+"."+column+" END)");
            }else if(column.equalsIgnoreCase("BAD_PASSWORD_TIME")){
            temp.append("(CASE WHEN "+targetTableName+"."+column+" < "+tempTableName+"."+column+" THEN "+tempTableName+"."+column+" ELSE "+targetTableName+"."+column+" END)");
            
          }else if(column.equalsIgnoreCase("LOGON_COUNT") || column.equalsIgnoreCase("BAD_PASSWORD_COUNT")){
            temp.append("("+targetTableName+"."+column+"+ "+tempTableName+"."+column+")");
          }else{
          // Every other column is overwritten with the temp value.
          temp.append(tempTableName+".");
          temp.append(column);
          }
      }
      sb.append(temp);
    sb.append(" WHERE "+criteriaField);
    return sb.toString();
  }
  
  @Override
  public String getInsertQuery(String targetTableName, String tempTableName, List<String> columns, String criteriaField) 
  {
      StringBuilder sb = new StringBuilder();
      StringBuilder sb1 = new StringBuilder();
      // Copies temp rows into the target, listing the same columns on both sides in the same
      // order.
      sb.append("INSERT INTO "+targetTableName+"(");
      sb1.append("SELECT ");
      for(int i=0; i<columns.size(); i++){
          if(i != 0){
              sb.append(",");
              sb1.append(",");
          }
          sb.append(targetTableName+".");
          sb.append(columns.get(i));
          sb1.append(tempTableName+".");
          sb1.append(columns.get(i));
      }
      sb1.append(" FROM "+tempTableName);
      sb.append(") " + sb1.toString());
      // The NOT EXISTS subquery is evaluated for each temp row, so criteriaField can compare
      // target columns with temp columns to skip rows already present.
      sb.append(" WHERE NOT EXISTS ( SELECT * FROM "+targetTableName+" WHERE "+criteriaField+" )");
      return sb.toString();
  }
  
    @Override
    public String getInsertQueryForResultTable(String targetTableName, String tempTableName, String columnOrder, String criteriaField)
    {
        // No column list is given, so columnOrder must list temp columns in the target's column
        // order. DISTINCT drops duplicate temp rows, and a null criteriaField inserts every row.
        String query = "INSERT INTO "+targetTableName+" SELECT DISTINCT "+columnOrder+"  FROM "+tempTableName;
        if(criteriaField != null){
            query += " WHERE NOT EXISTS ( SELECT 1 FROM "+targetTableName+" WHERE "+criteriaField+")";
        }
        
        return query;
    }
  
    @Override
    public void cleanUpObjectGenerationDetails(String tableName, String idColumn, Long diffTime, String columnName)
    {
        RelationalAPI rapi  =   null;
        Connection con      =   null;
        Statement stmt      =   null;
        String query        =   null;
        
        int flag            =   0;
        try{
            rapi    =   RelationalAPI.getInstance( );
            con     =   rapi.getConnection( );
            stmt    =   con.createStatement( );
            // LIMIT 20 bounds how many rows each statement deletes.
            query   =   "delete from " + tableName + " where " + columnName + " < " + diffTime + " limit 20;";
            System.out.println("CleanUp objectgeneraldetails query "+query);
            
            // delete in batches of 20 until a batch comes back short
            int count = 20;
            // The loop stops at the first pass that deletes fewer than 20 rows. An exact multiple
            // of 20 therefore ends with one extra pass that deletes 0 rows. flag counts the
            // passes. Any exception is printed and not rethrown.
            while(count == 20){
                flag++;
                count = stmt.executeUpdate(query);
                System.out.println("Deleted "+count+" rows in iteration "+flag);
            }
            System.out.println("Deletion completed with "+flag+" iterations....");
        }catch(Exception e){
            System.out.println("Exception while deleting rows from the reportresult tables");
            e.printStackTrace();
        }finally{
            DBUtil.closeStmtAndConnection(stmt, con);
        }
    }
    
     @Override
    public String updateTempTable(String targetTableName,String baseTableName,List<String> tempTableColumns,List<String> baseTableColumns,String criteriaField,String ONCriteria){
        StringBuilder sb = new StringBuilder();      
        // Pairs tempTableColumns and baseTableColumns by position, so both lists must be the same
        // length; for example, [A] and [B] give "T.A=B.B".
        sb.append("UPDATE "+targetTableName+" INNER JOIN "+baseTableName+" ON "+ONCriteria+" SET ");
        for(int i=0; i<tempTableColumns.size(); i++){
            sb.append(targetTableName+"."+tempTableColumns.get(i)+"=");
            sb.append(baseTableName+"."+baseTableColumns.get(i)+",");
        }
        // The trailing comma is replaced by a space, and a WHERE clause is added only when
        // criteriaField is non-null.
        sb.replace(sb.lastIndexOf(","), sb.length(), " ");
        if(criteriaField != null){
            sb.append(" WHERE "+criteriaField);
        }
        return sb.toString();
    }
    
    @Override
    public void deleteFromSIDTable(String tableName, int sidIdentifier) {
        // Deletes up to 1000 rows per statement and repeats while the returned count is exactly
        // 1000.
        String query = "DELETE FROM "+ tableName +" WHERE SID_IDENTIFIER="+Integer.toString(sidIdentifier)+" LIMIT 1000";
        int count = 1000;
        while(count == 1000){
            count = DBUtil.executeQuery(query);
        }
    }

    /**
     * Backup the table
     * @param table table to be backup
     * @param backupDir backup directory
     */
    @Override
    public void backupTable(String table, String backupDir) throws Exception {
        Connection connection = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try 
        {
            System.out.println("Backup Directory:"+ backupDir);
        // The connection and statement are opened before the directory is created, so both are
        // closed in the finally block whatever happens.
        connection = RelationalAPI.getInstance().getConnection();
            stmt = connection.createStatement();
        File file = new File(backupDir);
            if(!file.exists() && !file.isDirectory()) {
                file.mkdirs();
            }
        String fileName = backupDir + File.separator+table+".txt";
        // Backslashes are doubled because MySQL treats a backslash inside the quoted file name as
        // an escape; for example, C:\b\T.txt becomes C:\\b\\T.txt.
        fileName = fileName.replace("\\", "\\\\");
        // MySQL writes the OUTFILE on the database server's host and refuses to overwrite an
        // existing file. Fields are split by the field delimiter, optionally enclosed in double
        // quotes, and each line ends with CRLF.
        String query = "SELECT * INTO OUTFILE \""+fileName+"\" FIELDS TERMINATED BY '" + getFieldDelimiter() + "' OPTIONALLY ENCLOSED BY '\"' LINES TERMINATED BY '\r\n' FROM "+table;
        resultSet = stmt.executeQuery(query);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            // Unlike the other methods here, a failure is wrapped and rethrown to the caller.
            throw new Exception(e);
        } finally {
            try{if(resultSet!=null) resultSet.close();}catch(Exception e) { e.printStackTrace(); }
            try{DBUtil.closeStmtAndConnection(stmt, connection);}catch(Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Restore the table from file
     * @param table table name
     * @param fileName name of the file with the data to be loaded 
     */
    @Override
    public void restoreTable(String table, String fileName, Connection con){
        // Reads the file with the same delimiter, CRLF line ends and double-quote enclosure that
        // backupTable writes. A null escape keeps the default backslash, and a null column order
        // loads fields in table order, matching SELECT *.
        loadDataQuery(table, null, fileName, getFieldDelimiter(), "\r\n", "\"" ,null);
    }

}
