/*
 * Bulk-loads a data file into a PostgreSQL table by streaming it to the driver's COPY API, and
 * supplies the text-format rules that writers of such files follow: tab delimiter, \N for null,
 * backslash escapes, t/f booleans and UTF-8. loadDataQuery takes its encoding from
 * getFileEncoding, so the two stay in step. dumpData runs an external command instead and reports
 * success by its exit code.
 */
package com.calvodex.rmp.common.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;

import org.postgresql.PGConnection;

/**
 * Loads data files into a PostgreSQL database with COPY in its text format: values separated by
 * tabs, \N for null, special characters escaped with a backslash.
 */
public class PostgreSQLQueryGenerator extends AbstractBaseQueryGenerator {

    @Override
    public Boolean loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String encloseChar, String escapeChar) {
        StringBuilder copyQuery = new StringBuilder("COPY ").append(targetTableName);
        // With a null columnOrder, COPY fills every column in the table's defined order.
        if (columnOrder != null) {
            copyQuery.append(" (").append(columnOrder).append(")");
        }
        copyQuery.append(" FROM STDIN WITH (FORMAT text, DELIMITER E'\\t', NULL '\\N', ENCODING '").append(getFileEncoding()).append("')");
        Connection connection = null;
        try (InputStream input = new FileInputStream(filePath)) {
            connection = RelationalAPI.getInstance().getConnection();
            // The copy API is reached by unwrapping to PGConnection; copyIn returns the row count
            // the server reports.
            long rows = connection.unwrap(PGConnection.class).getCopyAPI().copyIn(copyQuery.toString(), input);
            LogWriter.backup.info("PostgreSQLQueryGenerator.loadDataQuery " + rows + " rows copied into " + targetTableName);
            return true;
        } catch (Exception e) {
            LogWriter.backup.severe("PostgreSQLQueryGenerator.loadDataQuery " + copyQuery + " failed : " + LogWriter.getStackTrace(e));
            return false;
        } finally {
            // connection stays null when getConnection threw; the file stream is closed by
            // try-with-resources.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LogWriter.backup.severe("PostgreSQLQueryGenerator.loadDataQuery close failed : " + e);
                }
            }
        }
    }

    /** Runs the load command; true when it ends with exit code 0. */
    @Override
    public Boolean dumpData(String command) {
        try {
            // Merging stderr and draining it keeps the child from blocking on a full pipe before
            // waitFor returns.
            Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            return process.waitFor() == 0;
        } catch (Exception e) {
            LogWriter.backup.severe("PostgreSQLQueryGenerator.dumpData failed : " + LogWriter.getStackTrace(e));
            return false;
        }
    }

    @Override
    public String getFieldDelimiter() {
        return "\t";
    }

    @Override
    public String getHexPrepender() {
        // The Java literal is backslash, backslash, x; COPY text format turns the doubled
        // backslash into one, so the field reads as bytea hex input.
        return "\\\\x";
    }

    @Override
    public String getFileEncoding() {
        return "UTF-8";
    }

    @Override
    public String getNullValue() {
        return "\\N";
    }

    @Override
    public String escapeImportString(String importString) {
        // Backslashes are doubled first so the escapes added next are not doubled again; a tab
        // becomes the two characters \t.
        return importString.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public String getBooleanValue(Boolean value) {
        return value ? "t" : "f";
    }
}
