/*
 * Loads delimited data files into SQL Server tables for the shared query-generator interface. The
 * constructor reads the default database properties once and pulls server, port, database,
 * instance and credentials out of the JDBC URL. It tries URI parsing first and falls back to
 * string slicing when that gives no host or port. loadDataQuery then picks one of two paths: with
 * the SQL Server JDBC driver configured, it streams the file through the driver's bulk-copy API,
 * using column metadata from the table definition; otherwise it builds a bcp command line and runs
 * it through dumpData. Files are expected in UTF-16LE with fields split by "|**|", as the getters
 * at the end report.
 */
package com.calvodex.rmp.common.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCSVFileRecord;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;
import com.zoho.cp.LogicalConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class MSSQLQueryGenerator extends AbstractBaseQueryGenerator {

    private String dbName = null;
    private String instanceName = null;
    private String dbPort = null;
    private String dbServer = null;
    private String userName = null;
    private String password = null;
    /**
     * Field separator passed to bcp with -t; it has to match getFieldDelimiter and the split
     * pattern in bulkInsertIntoSQLServer, or rows will not split into columns.
     */
    private String delimiter = "|**|";
    /**
     * Suffix of the bcp error-file name; with its value 0 the file is datainerr0.txt.
     */
    private int count = 0;

    /**
     * Static, so it is shared by every instance; init can only set it to false, never back to
     * true.
     */
    private static Boolean isBCPNeeded = true;

    public MSSQLQueryGenerator() {
        init();
    }

    private void init() {
        Properties dbProp = PersistenceInitializer.getDefaultDBProps();
        String driverName = dbProp.getProperty("drivername");
        // Any other driver keeps bcp as the load path.
        if (driverName.equalsIgnoreCase("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
            isBCPNeeded = false;
        }
        String connectionURL = dbProp.getProperty("url");
        // Spaces are removed so the URL can parse as a URI and so the manual slicing below sees no
        // gaps around separators.
        connectionURL = connectionURL.replaceAll(" ", "");
        try {
            URI uri = new URI(connectionURL.substring(10));
            // A missing host or port is turned into an exception so the catch block handles it the
            // same way as a malformed URI.
            if (uri.getHost() == null || uri.getPort() == -1) {
                throw new Exception("URI parsing fails.going to parse manually");
            }

            this.dbServer = uri.getHost();
            this.dbPort = Integer.toString(uri.getPort());
            // The database name is the path without its leading slash, cut at the first ';' to
            // drop trailing properties; for the path "/rmp;user=x" it gives "rmp".
            this.dbName = uri.getPath().substring(1);
            if (this.dbName.contains(";")) {
                this.dbName = this.dbName.substring(0, this.dbName.indexOf(";"));
            }
        } catch (Exception e) {
            e.printStackTrace();

            // host name begins right after "://"
            this.dbServer = connectionURL.substring(connectionURL.indexOf("://") + 3);

            // 13 is the length of "databaseName=". If the key is absent, the name is taken from
            // the path after the first "/".
            int dbNameIndex = StringUtils.indexOfIgnoreCase(dbServer, "databaseName=");
            this.dbName = (dbNameIndex != -1) ? this.dbServer.substring(dbNameIndex + 13) : StringUtils.substringAfter(this.dbServer, "/");
            if (this.dbName.contains(";")) {
                this.dbName = this.dbName.substring(0, this.dbName.indexOf(";"));
            }
            if (this.dbServer.indexOf(":") != -1) {
                // The port runs from the first ":" to the first ";". For
                // "host:1433;databaseName=x" this gives "1433". With no ";" it runs to the "/" of a
                // path, or to the end.
                this.dbPort = StringUtils.substringBefore(StringUtils.substringBefore(this.dbServer.substring(this.dbServer.indexOf(":") + 1), ";"), "/");
                // The host is what remains before the first ':'.
                this.dbServer = this.dbServer.substring(0, this.dbServer.indexOf(":"));
            } else {
                // With no port, the host ends at the first ';' or '/'; for "host;databaseName=x"
                // it gives "host".
                this.dbServer = StringUtils.substringBefore(StringUtils.substringBefore(this.dbServer, ";"), "/");
            }
        }
        // An instance name is looked up only when no port was found, because the bcp -S target
        // below uses either ",port" or "\instance", not both.
        if (dbPort == null) {
            instanceName = dbProp.getProperty("instanceName");

            if (instanceName == null && StringUtils.indexOfIgnoreCase(connectionURL, "instanceName=") != -1) {

                // 13 is also the length of "instanceName="; the name ends one character before
                // "databaseName=", so "...;instanceName=EXP;databaseName=x" yields "EXP".
                instanceName = connectionURL.substring(StringUtils.indexOfIgnoreCase(connectionURL, "instanceName=") + 13,
                        StringUtils.indexOfIgnoreCase(connectionURL, "databaseName=") - 1);
            }
        }
        // A null user name later selects a trusted connection (-T) for bcp instead of -U/-P.
        userName = dbProp.getProperty("username");
        password = dbProp.getProperty("password");
    }

    /**
     * Returns the result of whichever load path runs, or false if building or running it throws.
     * columnOrder, fieldTerminator, encloseChar and escapeChar are ignored, because the delimiter
     * and encoding come from this class.
     */
    @Override
    public Boolean loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String encloseChar, String escapeChar) {

        String command = null;

        try {
            if (!isBCPNeeded) {
                // The bulk-copy path maps file fields to table columns by position from the table
                // definition and reads the file in the same UTF-16LE encoding the writers use.
                return bulkInsertIntoSQLServer(filePath, fillColumnMetaData(targetTableName), targetTableName, getFileEncoding());
            } else {
                // The bcp target is database.dbo.table, and the file path is quoted so spaces in
                // it survive.
                command = "cmd /c bcp.exe " + this.dbName + ".dbo." + targetTableName + " in \"" + filePath + "\" -S " + dbServer;
                if (dbPort == null || dbPort.equals("")) {
                    if (instanceName != null && !instanceName.equals("")) {
                        command += "\\" + instanceName;
                    }
                } else {
                    // With port 1433 the server part becomes "-S host,1433"; with no port and
                    // instance EXP it becomes "-S host\EXP".
                    command += "," + dbPort;
                }
                // -w makes bcp read Unicode character data, which matches the UTF-16LE files; -e
                // writes rejected rows to a file under ../logs relative to the working directory.
                command += " -t \"" + this.delimiter + "\" -e" + " .." + File.separator + "logs" + File.separator + "datainerr" + count + ".txt" + " -w";
                if (userName == null) {
                    // -T uses a trusted connection, and -k keeps empty columns as nulls rather
                    // than applying column defaults.
                    command += " -T -k";
                } else {
                    command += " -U " + userName + " -P \"" + password + "\" -k";
                }

                return dumpData(command);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;

    }

    /**
     * Runs the command and appends a timestamped line and all of the process's standard output to
     * logs/dbDump.log under server.home. Returns true only when the exit code is 0 and the process
     * printed at least one character, so a silent run counts as a failure even with exit code 0.
     */
    @Override
    public Boolean dumpData(String command) {
        BufferedReader inReader = null;
        FileOutputStream fos = null;
        boolean isDump = false;
        // Starts nonzero so that an exception before waitFor leaves the result false.
        int exitCode = 1;

        try {
            fos = new FileOutputStream(System.getProperty("server.home") + File.separator + "logs" + File.separator + "dbDump.log", true);
            String printCommand = command;
            // Everything from "-P" onward is left out of the logged line, so the password never
            // reaches dbDump.log.
            if (printCommand.indexOf("-P") != -1) {
                printCommand = printCommand.substring(0, printCommand.indexOf("-P"));
            }

            // Synchronizing on this runs the commands of one generator instance one at a time, so
            // their log entries do not interleave.
            synchronized (this) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date();

                fos.write((formatter.format(date) + " Dumping to table - " + printCommand).getBytes());

                Process process = Runtime.getRuntime().exec(command);
                // stdout is read to the end before waitFor, so the process cannot block on a
                // full output pipe.
                inReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                int count;
                while ((count = inReader.read()) != -1) {
                    fos.write(count);
                    isDump = true;
                }

                exitCode = process.waitFor();
                fos.write(("exitCode :" + exitCode).getBytes());
                fos.write(("isDumpSuccess : " + isDump).getBytes());
            }

            if (exitCode == 0 && isDump) {
                return true;
            }

        } catch (Exception ex) {
            LogWriter.general.severe("\nError while executing query to import sql file into database");
            ex.printStackTrace();
        } finally {
            if (inReader != null) {
                try {
                    inReader.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Streams the delimited file into tableName through the physical JDBC connection beneath the
     * pooled logical one. If any step throws, it logs each column's name and type and returns
     * false.
     */
    private boolean bulkInsertIntoSQLServer(String filePath, ArrayList<HashMap> columnList, String tableName, String encoding) {
        Connection conn = null;
        SQLServerBulkCSVFileRecord fileRecord = null;
        SQLServerBulkCopy bulkCopy = null;
        boolean isSuccess = false;

        try {
            synchronized (this) {
                // The pattern is the regex form of "|**|", because the record splits lines with a
                // regular expression in which '|' and '*' are metacharacters; false means the
                // first line is data, not column names.
                fileRecord = new SQLServerBulkCSVFileRecord(filePath, encoding, "\\|\\*\\*\\|", false);
                // register each column's metadata with the file record
                for (int col = 0; col < columnList.size(); col++) {
                    HashMap<String, Object> columnDetails = columnList.get(col);
                    // Positions are 1-based and follow the table definition's column order, so the
                    // fields in the file must appear in that order; scale is always passed as 0.
                    fileRecord.addColumnMetadata(((Integer) columnDetails.get("COLUMN_POSITION")), ((String) columnDetails.get("COLUMN_NAME")),
                            ((Integer) columnDetails.get("COLUMN_DATA_TYPE")), ((Integer) columnDetails.get("PRECISION")), 0);
                }

                RelationalAPI relAPI = RelationalAPI.getInstance();
                conn = relAPI.getConnection();
                SQLServerBulkCopyOptions copyOptions = new SQLServerBulkCopyOptions();
                // Rows go to the server in batches of 5000, and the copy times out after 300
                // seconds.
                copyOptions.setBatchSize(5000);
                copyOptions.setBulkCopyTimeout(300);
                // SQLServerBulkCopy needs the driver's own connection, so the pool wrapper is
                // unwrapped; the cast requires RelationalAPI to hand out a LogicalConnection.
                bulkCopy = new SQLServerBulkCopy(((LogicalConnection) conn).getPhysicalConnection());
                bulkCopy.setDestinationTableName(tableName);
                bulkCopy.setBulkCopyOptions(copyOptions);
                LogWriter.backup.severe(String.format("MSSQLQueryGenerator.bulkInsertIntoSQLServer COPY %1$s FROM %2$s", tableName, filePath));
                bulkCopy.writeToServer(fileRecord);
                bulkCopy.close();
                isSuccess = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isSuccess = false;
            LogWriter.backup.severe("Exception while processing data file : " + filePath + " :: Exception is :: " + ex.getMessage());
            for (int col = 0; col < columnList.size(); col++) {
                HashMap<String, Object> columnDetails = columnList.get(col);
                LogWriter.general.severe("COLUMN_NAME :" + columnDetails.get("COLUMN_NAME") + " : " + columnDetails.get("COLUMN_DATA_TYPE"));
            }
        } finally {
            try {
                if (bulkCopy != null) {
                    bulkCopy.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (fileRecord != null) {
                    fileRecord.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Builds one map per column with the keys COLUMN_NAME, COLUMN_POSITION (1-based), PRECISION
     * and COLUMN_DATA_TYPE. An unknown table or a failed lookup gives an empty list, and the bulk
     * copy then registers no column metadata.
     */
    private ArrayList fillColumnMetaData(String tableName) {
        ArrayList<HashMap> columnList = new ArrayList<>();
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (tableDefinition != null) {
                ArrayList<ColumnDefinition> columnDetailsList = (ArrayList<ColumnDefinition>) tableDefinition.getColumnList();
                for (int col = 0; col < columnDetailsList.size(); col++) {
                    HashMap<String, Object> columnDetails = new HashMap<>();
                    ColumnDefinition colDef = columnDetailsList.get(col);
                    columnDetails.put("COLUMN_NAME", colDef.getColumnName());
                    columnDetails.put("COLUMN_POSITION", (col + 1));
                    columnDetails.put("PRECISION", colDef.getPrecision());
                    columnDetails.put("COLUMN_DATA_TYPE", colDef.getSQLType());
                    columnList.add(col, columnDetails);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return columnList;
    }

    @Override
    public String getFieldDelimiter() {
        return "|**|";
    }

    @Override
    public String getHexPrepender() {
        return "";
    }

    /**
     * Writers must produce data files in this encoding, since both bcp -w and the bulk-copy record
     * read them as UTF-16LE.
     */
    @Override
    public String getFileEncoding() {
        return "UTF-16LE";
    }

    @Override
    public String escapeImportString(String importString) {
        return importString;
    }

    @Override
    public String getBooleanValue(Boolean value) {
        // Booleans are written as 1 or 0, the values a SQL Server bit column accepts.
        return ((value) ? "1" : "0");
    }
}
