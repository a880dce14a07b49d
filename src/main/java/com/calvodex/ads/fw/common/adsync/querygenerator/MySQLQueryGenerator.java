/*
 * Builds MySQL LOAD DATA LOCAL INFILE statements for a delimited file and runs them on a pooled
 * connection. loadDataQuery only assembles text. dumpDatainTable runs whatever statement it
 * receives, so the server reads the path embedded in that statement; filePath only names the file
 * in the error.
 */
package com.calvodex.ads.fw.common.adsync.querygenerator;

import com.calvodex.ads.fw.common.db.DBHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MySQLQueryGenerator extends SQLGenerator {
  private static final Logger LOGGER = Logger.getLogger(MySQLQueryGenerator.class.getName());

  @Override
  public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) throws SQLException {
    // Passes a null charset, so no CHARACTER SET clause is produced.
    return loadDataQuery(targetTableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar, null);
  }

  @Override
  public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar, String charset) throws SQLException {
    LOGGER.log(Level.INFO, "Entering query construction for file dump");
    StringBuilder loadDataBuffer = new StringBuilder();
    loadDataBuffer.append("load data local infile ");
    loadDataBuffer.append("'").append(filePath).append("'");
    loadDataBuffer.append(" into table ");
    loadDataBuffer.append(targetTableName);
    // Clauses are appended in the order LOAD DATA requires: CHARACTER SET, then the FIELDS
    // options, then LINES, then the column list. A null argument leaves its clause out.
    if (charset != null) {
      loadDataBuffer.append(" CHARACTER SET ").append(charset).append(" ");
    }
    if (fieldTerminator != null) {
      loadDataBuffer.append(" fields terminated by ");
      loadDataBuffer.append("'").append(fieldTerminator).append("'");
    }
    if (escapeChar != null) {
      loadDataBuffer.append(" escaped by ");
      loadDataBuffer.append("'").append(escapeChar).append("'");
    }
    if (encloseChar != null) {
      loadDataBuffer.append(" ENCLOSED BY ");
      loadDataBuffer.append("'").append(encloseChar).append("'");
    }
    if (lineTerminator != null) {
      loadDataBuffer.append(" lines terminated by ");
      loadDataBuffer.append("'").append(lineTerminator).append("'");
    }
    // Each comma-separated column is qualified with the table, so "ID,NAME" on table T gives "
    // (T.ID,T.NAME)". An empty string has no token, so nextToken throws NoSuchElementException.
    if (columnOrder != null) {
      loadDataBuffer.append(" (");
      StringTokenizer columns = new StringTokenizer(columnOrder,",");
      loadDataBuffer.append(targetTableName).append(".").append(columns.nextToken());
      while(columns.hasMoreTokens())
      {
        loadDataBuffer.append(",").append(targetTableName).append(".").append(columns.nextToken());
      }
      loadDataBuffer.append(")");
    }
    return loadDataBuffer.toString();
  }

  @Override
  public void dumpDatainTable(String sql, String filePath) throws Exception {
    try(Connection connection = DBHandler.getRelationalAPI().getConnection()){
      try(Statement statement = connection.createStatement()){
        statement.execute(sql);
      }
    } catch(Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception occured with e : ",ex);
      // Any failure, including getting the connection, is logged with its cause and replaced by an
      // exception that names only the file. try-with-resources has already closed the statement
      // and connection.
      throw new Exception("file dump failed for "+filePath);
    }
  }
}
