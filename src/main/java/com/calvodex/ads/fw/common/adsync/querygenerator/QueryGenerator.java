/*
 * Defines the per-database contract for bulk loading. A caller writes a file using
 * getFieldDelimiter, getFileEncoding, getDBNullValue and getEscapedString, builds a load statement
 * for it with loadDataQuery, and runs that statement with dumpDatainTable. The insert and update
 * methods produce statements that copy rows from a source table into a target table.
 */
package com.calvodex.ads.fw.common.adsync.querygenerator;

import com.adventnet.ds.query.Criteria;

import java.sql.SQLException;
import java.util.List;

public abstract interface QueryGenerator
{
  public abstract String loadDataQuery(String tableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar)
    throws SQLException;

  /**
   * As above, reading the file in the given charset; a null charset leaves that clause out.
   */
  public abstract String loadDataQuery(String tableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar, String charset)
    throws SQLException;

  public abstract String getUpdateQuery(String targetTable, String sourceTable, List<String> updateColumns, List<String> matchColumns, List<String> keyColumns, Criteria criteria)
    throws Exception;

  public abstract String getInsertQuery(String targetTable, String sourceTable, List<String> columns, String keyColumn, Criteria crt)
    throws Exception;

  public abstract String getDBNullValue();

  public abstract String getEscapedString(Object obj);

  public abstract String getMDCUpdateQuery(String targetTable, String sourceTable, List<String> columns, String keyColumn, Criteria crt)
          throws Exception;


  /**
   * sql is what loadDataQuery returned for the same file; for SQL Server it is a bcp command line,
   * not SQL.
   */
  public abstract void dumpDatainTable(String sql,String filePath) throws Exception;

  public abstract String getFieldDelimiter() throws Exception;

  public abstract  String getFileEncoding();
}
