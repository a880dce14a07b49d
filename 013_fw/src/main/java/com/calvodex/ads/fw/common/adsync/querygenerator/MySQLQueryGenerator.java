/*
 * Builds a MySQL LOAD DATA LOCAL INFILE statement from a file path, a table and optional format
 * settings, and runs such a statement over a connection from DBHandler. Callers pass
 * loadDataQuery's result to dumpDatainTable as sql. The filePath given to dumpDatainTable appears
 * only in its error message.
 */
package com.calvodex.ads.fw.common.adsync.querygenerator;

import com.calvodex.ads.fw.common.db.DBHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the class that returns the required SQL queries for mysql
 */
public class MySQLQueryGenerator extends SQLGenerator {
    
    private static final Logger LOGGER = Logger.getLogger(MySQLQueryGenerator.class.getName());

    @Override
    public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) throws SQLException {
       
        // Delegates with a null charset, so no CHARACTER SET clause is written.
        return loadDataQuery(targetTableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar, null);
    }

    public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar, String charset) throws SQLException {
        LOGGER.log(Level.INFO, "Entering query construction for file dump");
        StringBuilder loadDataBuffer = new StringBuilder();
        // Each value goes between single quotes unchanged. Callers must therefore pass text
        // already in MySQL string-literal form, for example a tab terminator written as \t.
        loadDataBuffer.append("load data local infile ");
        loadDataBuffer.append("'");
        loadDataBuffer.append(filePath);
        loadDataBuffer.append("'");
        loadDataBuffer.append(" into table ");
        loadDataBuffer.append(targetTableName);
        // A null argument leaves its clause out so MySQL's default applies. The clauses always
        // follow one order: charset, field terminator, escape, enclosure, line terminator, then
        // columns.
        if (charset != null) {
            loadDataBuffer.append(" CHARACTER SET ").append(charset).append(" ");
        }
        if (fieldTerminator != null) {
            loadDataBuffer.append(" fields terminated by ");
            loadDataBuffer.append("'");
            loadDataBuffer.append(fieldTerminator);
            loadDataBuffer.append("'");
        }

        if (escapeChar != null) {
            loadDataBuffer.append(" escaped by ");
            loadDataBuffer.append("'");
            loadDataBuffer.append(escapeChar);
            loadDataBuffer.append("'");
        }
        if (encloseChar != null) {
            loadDataBuffer.append(" ENCLOSED BY ");
            loadDataBuffer.append("'");
            loadDataBuffer.append(encloseChar);
            loadDataBuffer.append("'");
        }
        if (lineTerminator != null) {
            loadDataBuffer.append(" lines terminated by ");
            loadDataBuffer.append("'");
            loadDataBuffer.append(lineTerminator);
            loadDataBuffer.append("'");
        }
        // Qualifies every column with the table name, so table T with columnOrder A,B gives
        // (T.A,T.B). A non-null columnOrder needs at least one name, or nextToken throws
        // NoSuchElementException.
        if(columnOrder != null) {
            loadDataBuffer.append(" (");
            StringTokenizer columns = new StringTokenizer(columnOrder,",");
            loadDataBuffer.append(targetTableName).append(".").append(columns.nextToken());
            while(columns.hasMoreTokens()) {
                loadDataBuffer.append(",").append(targetTableName).append(".").append(columns.nextToken());
            }
            loadDataBuffer.append(")");
        }

        return loadDataBuffer.toString();
    }
    /**
     * Implementation of {@link ADSyncDBDumpInterface#dumpDatainTable(java.lang.String, java.lang.String) }
     * @param sql
     * @param filePath 
     * @throws java.lang.Exception 
     */
    @Override
	public void dumpDatainTable(String sql, String filePath) throws Exception {
        // Try-with-resources closes the statement and connection whether or not execute succeeds.
        try (Connection connection = DBHandler.getRelationalAPI().getConnection();
                Statement statement = connection.createStatement();) {
            statement.execute(sql);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured with e : ", ex);
            // The cause is logged above, and the caller receives a new Exception naming only the
            // file path.
            throw new Exception("file dump failed for "+filePath);
        }
    }
}
