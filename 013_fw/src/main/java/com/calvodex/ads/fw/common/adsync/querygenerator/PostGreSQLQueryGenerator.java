/*
 * Builds a PostgreSQL COPY ... FROM STDIN statement and feeds a local file into it through the
 * JDBC driver's CopyManager. This process reads the file and streams it over the connection, so
 * the server never opens the path itself. loadDataQuery produces the statement that
 * dumpDatainTable must receive as sql. dumpDatainTable opens the file named by filePath and logs
 * the inserted row count.
 */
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
 * Implementation for {@link SQLGenerator}for postgre.
 */
public class PostGreSQLQueryGenerator extends SQLGenerator {

    
    private static final Logger LOGGER = Logger.getLogger(PostGreSQLQueryGenerator.class.getName());
    
    @Override
    public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) throws SQLException {
	// Delegates with a null charset.
	return loadDataQuery(targetTableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar, null);
    }
  /**
   * copy table_name [ ( column_name [, ...] ) ] 
  from stdin
  [ [ with ] ( option [, ...] ) ];
  * @param targetTableName
  * @param columnOrder
  * @param filePath
  * @param fieldTerminator
  * @param lineTerminator
  * @param encloseChar
  * @param escapeChar
  * @param charset
  * @return query
  * @throws SQLException 
  */
 
    @Override
    public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar, String charset) throws SQLException {
        LOGGER.log(Level.INFO, "Entering query construction for file dump");
        StringBuilder loadDataBuffer = new StringBuilder();
        loadDataBuffer.append("COPY ");
        loadDataBuffer.append(targetTableName);
        if (columnOrder != null) {
            // The column list is inserted as given, so A,B becomes (A,B).
            loadDataBuffer.append(" (").append(columnOrder).append(")");
        }
        loadDataBuffer.append(" FROM STDIN ");
        
        // Without a field terminator no options follow and COPY uses its default text format. With
        // one, the CSV format is chosen.
        if (fieldTerminator != null)
        {
        	
        	// The E'' form makes PostgreSQL read backslash escapes in the delimiter, so a
        	// terminator passed as \t becomes a tab.
        	loadDataBuffer.append("DELIMITER E'");
        	
            loadDataBuffer.append(fieldTerminator);
            loadDataBuffer.append("'");
            
            loadDataBuffer.append(" CSV");
            if (escapeChar != null)
            {
                loadDataBuffer.append(" ESCAPE ");
                loadDataBuffer.append("'");
                loadDataBuffer.append(escapeChar);
                loadDataBuffer.append("'");
            }
            else
            {
                // The escape defaults to a single backslash. Example: terminator \t and no escape
                // give COPY T FROM STDIN DELIMITER E'\t' CSV ESCAPE '\' NULL '\N'.
                loadDataBuffer.append(" ESCAPE ");
                loadDataBuffer.append("'\\'");
            }
        
         // A field written as \N is loaded as NULL.
         loadDataBuffer.append(" NULL '\\N' ");
        }

        return loadDataBuffer.toString();
    }
    /**
     * Implementation of {@link ADSyncDBDumpInterface#dumpDatainTable(java.lang.String, java.lang.String) }
     * @param sql
     * @param filePath 
     */
    @Override
	public void dumpDatainTable(String sql, String filePath) throws Exception {
        LOGGER.log(Level.INFO,"dumping data into table from file: {0} ",new Object[] { filePath});
        Connection connection = null;
        BufferedReader freader = null;
        try {
            connection = ObjectFactory.getInstance().getDBAdapter().getRelationalApi(new String[0]).getConnection();
            // FileReader decodes the file with the platform default charset.
            freader = new BufferedReader(new FileReader(filePath));
            // CopyManager needs the driver's BaseConnection, so the ADSYNC_DBHANDLER
            // implementation is asked to supply it for this connection.
            CopyManager copyManager = new CopyManager((BaseConnection) ((ADSyncDBDumpInterface) ObjectFactory.getInstance().getImpl("ADSYNC_DBHANDLER", true)).getBaseConnection(connection));
            // Streams the whole reader to the server and returns the row count COPY reports.
            long rowCount = copyManager.copyIn(sql, freader);
            LOGGER.log(Level.INFO,"no of Rows inserted  : {0} ", new Object[] { rowCount});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occurred with e : ",ex);
            throw new Exception("file dump failed for "+filePath);
        }
        finally
        {
            // Closes the connection before the reader. An exception from either close propagates
            // out of the method.
            if(connection!=null)
            {
                connection.close();
            }
            if(freader !=null)
            {
                freader.close();
            }
        }
    }
}
