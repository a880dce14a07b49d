package com.calvodex.ads.fw.common.adsync.querygenerator;

import com.calvodex.ads.fw.common.adsync.handler.ADSyncDBDumpInterface;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Streams a file into PostgreSQL with COPY ... FROM STDIN through the driver's CopyManager.
 */
public class PostGreSQLQueryGenerator extends SQLGenerator{

  private static final Logger LOGGER = Logger.getLogger(PostGreSQLQueryGenerator.class.getName());

  @Override
  public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) throws SQLException {
    LOGGER.log(Level.INFO,"Entering query construction for file dump");
    StringBuilder loadDataBuffer = new StringBuilder();
    loadDataBuffer.append("COPY ");
    loadDataBuffer.append(targetTableName);
    if (columnOrder != null) {
      // The column list is passed through as given, without table qualification.
      loadDataBuffer.append(" (").append(columnOrder).append(")");
    }
    loadDataBuffer.append(" FROM STDIN ");
    if (fieldTerminator != null) {
      // The E'' string form lets escape sequences in the terminator, such as \t, be interpreted.
      loadDataBuffer.append("DELIMITER E'");
      loadDataBuffer.append(fieldTerminator);
      loadDataBuffer.append("'");
      // CSV mode, the ESCAPE character and NULL '\N' are added only when a field terminator is
      // given; otherwise COPY uses its default text format.
      loadDataBuffer.append(" CSV");
      if (escapeChar != null) {
        loadDataBuffer.append(" ESCAPE ");
        loadDataBuffer.append("'").append(escapeChar).append("'");
      }
      else
      {
        loadDataBuffer.append(" ESCAPE ");
        loadDataBuffer.append("'\\'");
      }
      /*ENCLOSED parameter is not supported in Posgres.
      NULL param, by default postgres specifies empty as null in input.We specify explicitly \N
      We need to specify null if query bulk copies and fetch the data.
      Also if the empty string is specified  the column values set as empty string which was null for entities
      */
      loadDataBuffer.append(" NULL " + "'" + "\\" + "N" + "' ");
      /*Line terminator is not supported in posgres */
    }
    return loadDataBuffer.toString();
  }

  @Override
  public void dumpDatainTable(String sql, String filePath) throws Exception {
    LOGGER.log(Level.INFO,"dumping data into table fro  file");
    Connection connection = null;
    BufferedReader freader =null;
    try{
      connection=  ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getConnection();
      // FileReader uses the platform default charset, so the file must be written in that
      // encoding.
      freader= new BufferedReader(new FileReader(filePath));
      // The pooled connection is unwrapped so CopyManager gets the driver's BaseConnection.
      BaseConnection postgreSQLConnection = (BaseConnection)((ADSyncDBDumpInterface) ObjectFactory.getInstance().getImpl(
        "ADSYNC_DBHANDLER", true)).getBaseConnection(connection);
      CopyManager copyManager = new CopyManager(postgreSQLConnection);
      long rowCount = copyManager.copyIn(sql, freader);
      LOGGER.log(Level.INFO,"no of Rows inserted  : "+rowCount);
    } catch(Exception ex) {
      LOGGER.log(Level.SEVERE,"Exception occured with e : ",ex);
      // The original cause is only logged; callers get a message naming the file.
      throw new Exception("file dump failed for "+filePath);
    }finally{
      if(connection != null){
        connection.close();
      }
      if(freader != null){
        freader.close();
      }
    }
  }
}
