/*
 * Loads, exports and restores SQL Server tables through the bcp command-line tool, and supplies
 * SQL Server SQL for renaming tables, rebuilding a key column as an identity, batched deletes and
 * paged UNION queries. The constructor parses the default database properties once into server,
 * port, instance, database and credential fields. getBcpServer, loadDataQuery and backupTable
 * build bcp commands from those fields, and dumpData runs each command, passing the password on
 * standard input. backupTable and loadDataQuery share the same field delimiter and Unicode mode,
 * so restoreTable can load an exported file back. Each schema method opens its own connection from
 * RelationalAPI and closes it before returning.
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSSQLQueryGenerator extends BaseQueryGenerator {

    private String dbName = null;
    private String instanceName = null;
    private String dbPort = null;
    private String dbServer = null;
    private String userName = null;
    private String password = null;
    /**
     * Field terminator passed to bcp with -t on both import and export, and returned by
     * getFieldDelimiter, so generated data files and bcp agree on column boundaries.
     */
    private String delimiter = "|**|";
    /**
     * Only appears in the bcp error-file name built by loadDataQuery; while it stays 0 that file
     * is datainerr0.txt.
     */
    private int count = 0;
    /**
     * Receives each bcp command, with any -P part cut off, and the tool's captured output.
     */
    private static Logger bcpLogger = Logger.getLogger("BCPLogger");

    public MSSQLQueryGenerator() {
        init();
    }

    /**
     * Fills the connection fields from the default DB properties. It tries java.net.URI first,
     * then falls back to string splitting, then scans for an instance name either way.
     */
    private void init() {

        Properties dbProp = PersistenceInitializer.getDefaultDBProps();

        String connectionURL = dbProp.getProperty("url");
        // URI rejects raw spaces, so they are percent-encoded before parsing.
        connectionURL = connectionURL.replace(" ", "%20");
        try {

            // Drops the first five characters, such as a "jdbc:" prefix, so the rest can parse as
            // a hierarchical URI. Both host and port must be present for this branch to be used.
            URI uri = new URI(connectionURL.substring(5));
            if (uri.getHost() != null && uri.getPort() != -1) {
                dbServer = uri.getHost();
                dbPort = Integer.toString(uri.getPort());
                // The path keeps its leading "/" and any ";" options. For "/db;x=y", substring(1)
                // gives "db;x=y" and the cut below gives "db".
                dbName = uri.getPath().substring(1);
                if(dbName.contains(";")){
                    dbName=dbName.substring(0,dbName.indexOf(";"));
                }
            } else {
                // Forces the manual parse below whenever host or port is missing from the URI.
                throw new Exception("URI parsing fails.going to parse manually");
            }

        } catch (Exception e) {
            e.printStackTrace(); 
            dbServer = connectionURL.substring(connectionURL
                    .indexOf("://") + 3);
            // The name follows "databaseName=" or, without that key, the first "/".
            int dbNameIndex = dbServer.indexOf("databaseName=");
            dbName = dbNameIndex != -1 ? dbServer.substring(dbNameIndex + 13)
                    : (dbServer.indexOf("/") != -1 ? dbServer.substring(dbServer.indexOf("/") + 1) : "");
            if(dbName.contains(";")){
                dbName=dbName.substring(0,dbName.indexOf(";"));
            }
            // Without ":", dbPort stays null, which lets getBcpServer fall back to a named
            // instance.
            if (dbServer.indexOf(":") != -1) {
                dbPort = dbServer.substring(dbServer
                        .indexOf(":") + 1).split("[;/]")[0];
                dbServer = dbServer.substring(0, dbServer.indexOf(":"));
            } else {
                dbServer = dbServer.split("[;/]")[0];
            }
        }
        // ChangeDBServer writes a named instance as ";instance=", the driver's own key is "instanceName=".
        for (String part : connectionURL.split(";")) {
            // Runs after either parse path and checks every ";" segment, so the last matching key
            // wins.
            if (part.startsWith("instance=") || part.startsWith("instanceName=")) {
                instanceName = part.substring(part.indexOf("=") + 1);
            }
        }
        // A null user name later selects Windows authentication (-T) in the bcp commands.
        userName = dbProp.getProperty("username");
        password = dbProp.getProperty("password");
    }

    /**
     * Server argument of bcp. A port takes precedence over a named instance. The server is written
     * as "host,port" or "host\instance".
     */
    private String getBcpServer() {
        // A port set by either parse path hides any instance name. For host "h", port "1433" and
        // instance "X", the result is "h,1433".
        if (dbPort != null && !dbPort.equals("")) {
            return dbServer + "," + dbPort;
        } else if (instanceName != null && !instanceName.equals("")) {
            return dbServer + "\\" + instanceName;
        }
        return dbServer;
    }

    /**
     * Rolls back the connection's open transaction; a failure is only printed.
     */
    private static void rollbackQuietly(Connection con) {
        if (con != null) {
            try {
                con.rollback();
            } catch (Exception re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Puts the connection back into auto-commit before it is closed; a failure is only printed.
     */
    private static void restoreAutoCommit(Connection con) {
        try {
            if (con != null) {
                con.setAutoCommit(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String loadDataQuery(String targetTableName, String columnOrder, String filePath,
            String fieldTerminator, String lineTerminator, String encloseChar,
            String escapeChar) {
        String command = null;

        try {
            // Only the target table and file path reach the command; the other parameters don't
            // enter it. The password is not put on the command line, because dumpData writes it to
            // bcp's standard input.
            command = "cmd /c bcp.exe "+"\"[" + dbName + "].[dbo].[" + targetTableName + "]\""+" in \""+ filePath +"\""+" -S "+getBcpServer();
            // -e names a per-load error file under ../logs. -w makes bcp read Unicode, which
            // matches the UTF-16LE encoding reported by getFileEncoding.
            command+= " -t \"" + delimiter + "\"" + " -e .." + File.separator + "logs" + File.separator + "datainerr" + count + ".txt -w";
            // -k keeps empty fields as NULL instead of applying column defaults.
            if (userName == null) {
                command += " -T -k";
            } else {
                command += " -U " + userName  + " -k";
            }
            this.dumpData(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The command is returned even if the run fails, since dumpData logs and absorbs its own
        // exceptions.
        return command;
    }

    @Override
    public void alterTable(String oldName, String newName) {
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = rapi.getConnection();
            // The constraint renames and the table rename commit or roll back together.
            con.setAutoCommit(false);
            stmt = con.createStatement();

            // Names are collected first because running executeUpdate on the same Statement closes
            // the open ResultSet.
            List<String> idxList = new ArrayList<>();
            rs = stmt.executeQuery("select CONSTRAINT_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where TABLE_NAME = '"+ oldName +"'");
            while (rs.next()) {
                idxList.add(rs.getString("CONSTRAINT_NAME"));
            }
            Iterator<String> iterator = idxList.iterator();
            while (iterator.hasNext()) {
                String indexName = iterator.next();
                // Keeps the suffix from the last "_". For example, "OLDTAB_PK" renamed for
                // "NEWTAB" becomes "NEWTAB_PK". A name without "_" makes substring(-1) throw,
                // which rolls everything back.
                String indName = newName.concat(indexName.substring(indexName.lastIndexOf("_")));
                stmt.executeUpdate("sp_rename '"+ indexName +"', '"+ indName +"'");
                System.out.println("Renamed index from " + indexName + " to " + indName);
            }
            // The table is renamed last, after its constraints have been renamed.
            stmt.executeUpdate("sp_rename '" + oldName + "', '" + newName + "'");
            con.commit();
        } catch (Exception e) {
            e.printStackTrace();
            // Rolls back, then rethrows unchecked so callers see the failure.
            rollbackQuietly(con);
            throw new RuntimeException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Restores auto-commit before the pooled connection is closed.
            restoreAutoCommit(con);

            try {
                DBUtil.closeStmtAndConnection(stmt, con);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    
    public String getForeignRefTable(String constraintName) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String foreignTableName = null;
        try {
             RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();            
            stmt = conn.createStatement();
            // One row comes back per key column. A multi-column key therefore yields several rows
            // that all name the same referenced table.
            String alterQuery = "SELECT f.name AS foreign_key_name,OBJECT_NAME(f.parent_object_id) AS table_name,COL_NAME(fc.parent_object_id, fc.parent_column_id) AS constraint_column_name  ,OBJECT_NAME (f.referenced_object_id) AS referenced_object,COL_NAME(fc.referenced_object_id, fc.referenced_column_id) AS referenced_column_name FROM sys.foreign_keys AS f INNER JOIN sys.foreign_key_columns AS fc ON f.object_id = fc.constraint_object_id WHERE f.name='"+constraintName+"';";
            rs = stmt.executeQuery(alterQuery);
            // Keeps the last row's value. The result stays null when no constraint matches or the
            // query fails.
            while(rs.next()){
                foreignTableName= rs.getString("referenced_object");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if (rs != null) {
                    rs.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
        return foreignTableName;
    }

    
    @Override
    public void alterColumnToAutoIncrement(String tableName, String columnName) {
        Connection connection = null;
        Statement statement = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();            
            connection.setAutoCommit(false);
            statement = connection.createStatement();
            // The primary key constraint, assumed to be named <table>_PK, must be dropped before
            // the column it covers can be dropped.
            statement.executeUpdate("ALTER TABLE "+tableName+" DROP CONSTRAINT "+tableName+"_PK");
            statement.executeUpdate("ALTER TABLE "+tableName+" DROP COLUMN "+columnName);
            // The column is recreated rather than altered. Its old values are lost, and rows get
            // new identity values starting at 1 in one transaction with the drops.
            statement.executeUpdate("ALTER TABLE "+tableName+" ADD "+columnName+" BIGINT NOT NULL IDENTITY(1,1) CONSTRAINT "+tableName+"_PK PRIMARY KEY");
            connection.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            rollbackQuietly(connection);
            throw new RuntimeException(ex);
        } finally {
            restoreAutoCommit(connection);
            DBUtil.closeStmtAndConnection(statement, connection);
        }
    }
    
    @Override
    public void cleanUpObjectGenerationDetails(String tableName, String idColumn, Long diffTime, String columnName) 
    {
        RelationalAPI rapi = null;
        Connection con = null;
        Statement stmt = null;
        String query = null;
        int flag = 0;
        try 
        {
            rapi = RelationalAPI.getInstance();
            con = rapi.getConnection();
            stmt = con.createStatement();

            // Deletes in batches of 20, so no single statement removes every matching row at once.
            query = "DELETE TOP (20) FROM " + tableName + " WHERE " + columnName + " < " + diffTime;
            System.out.println("CleanUp objectgeneraldetails query " + query);

            // Shadows the instance field. It starts at 20 so the loop runs at least once.
            int count = 20;

            // A short batch ends the loop. Traced: 45 matching rows delete 20, 20, 5 in 3
            // iterations; 40 rows delete 20, 20, 0, also in 3 iterations.
            while(count == 20){
                flag++;
                count = stmt.executeUpdate(query);
                System.out.println("Deleted " + count + " rows in iteration " + flag);;
            }

            System.out.println("Deletion completed with " + flag + " iterations....");
        } 
        catch (Exception e) 
        {
            System.out.println("Exception while deleting rows from the reportresult tables");
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeStmtAndConnection(stmt, con);
        }
    }

    @Override
    public String getFieldDelimiter() {
        return delimiter;
    }

    @Override
    public String getFileEncoding() {
        return "UTF-16LE";
    }
    @Override
    public String getDBNullValue(){
        return "";
    }

    @Override
    public String getUniqueId() {
        return "0";
    }
    @Override
    public String getUnionQuery(int startIndex, int numOfObjects, String sortColumn,
            boolean ascending, ArrayList queryList) {
        // Defaults to UNION, which removes duplicate rows across the queries.
        return getUnionQuery(startIndex, numOfObjects, sortColumn, ascending, queryList, false);
    }

    @Override
    public String getUnionQuery(int startIndex, int numOfObjects, String sortColumn,
            boolean ascending, ArrayList queryList, boolean unionAll) {
        String  queryString = null;
        try {
            StringBuffer queryBuffer = new StringBuffer();
            String unionString = " UNION ";
            if (unionAll) {
                unionString = " UNION ALL ";
            }
            queryBuffer.append("SELECT * FROM (SELECT *,ROW_NUMBER() OVER (ORDER BY "
                    + sortColumn);

            if (!ascending) {
                queryBuffer.append(" DESC");
            }
            queryBuffer.append(" ) AS ROWNUM FROM (");
            // At least two queries are required. With fewer, get(1) throws, the exception is
            // printed and null is returned.
            queryBuffer.append(queryList.get(0) + unionString + queryList.get(1));
            if (queryList.size() > 2) {
                for (int q = 2; q < queryList.size(); q++) {
                    queryBuffer.append(unionString + queryList.get(q));
                }
            }
            queryBuffer.append(" )TEMP2 )TEMP");
            // ROW_NUMBER starts at 1, so startIndex is 1-based. Traced: startIndex 11 and
            // numOfObjects 10 give BETWEEN 11 AND 20. A count of zero or less returns every row.
            if (numOfObjects > 0) {
                queryBuffer.append(" WHERE TEMP.ROWNUM BETWEEN " + startIndex + " AND "
                        + (startIndex + numOfObjects - 1));
            }
            queryString = queryBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryString;
    }
    @Override
    public String getEscapedString(Object value) {
        // A null value is written as "-"; any other value uses its toString unchanged.
        if (value != null) {
            return value.toString();
        }
        return "-";
    }

    @Override
    public void getEscapedString(Object value, StringBuilder tableString) {
        if (value != null) {
            tableString.append(value.toString());
        } else {
            tableString.append("-");
        }
    }

    @Override
    public String getDBSpecificColumnName(String columnName) {
        // Brackets let names that are reserved words or contain spaces be used as identifiers.
        return "["+columnName + "]";
    }

    @Override
    public void dumpData(String command) {
        BufferedReader in = null;
        try {
            String printCommand = command;
            // Logs only the part before any "-P" so a password argument never reaches the log.
            if (printCommand.indexOf("-P") != -1) {
                printCommand = printCommand.substring(0, printCommand.indexOf("-P"));
            }
            // Serializes bcp runs started through this instance and keeps each command's log lines
            // together.
            synchronized (this) {
                bcpLogger.log(Level.INFO, "Dumping to table - " + printCommand);
                Process p = Runtime.getRuntime().exec(command);
                // With -U set and no -P, bcp prompts for the password, so it is written to stdin
                // and the stream is closed.
                if(password!= null && !password.isEmpty()){
                    //pass the password through standard input
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                    bw.write(password);
                    bw.flush();
                    bw.close();
                }
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder output = new StringBuilder();
                String line = "";
                // Reads stdout until bcp closes it, so the method returns only after the tool's
                // output has ended.
                while ((line = in.readLine()) != null) {
                    output.append(line);
                    output.append(System.getProperty("line.separator"));
                }
                bcpLogger.log(Level.INFO, output.toString());
            }
        } catch (Exception ex) {
            System.out.println("\nError while executing query to import sql file into database");
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    @Override
    public void backupTable(String table, String backupDir) throws Exception {
        String command = "";
        System.out.println("Backup Directory:" + backupDir);
        File file = new File(backupDir);
        // Creates the backup directory and any missing parents.
        if (!file.exists() && !file.isDirectory()) {
            file.mkdirs();
        }

        String fileName = backupDir + File.separator + table + ".txt";
        // Exports the table in the same delimiter and Unicode format that loadDataQuery imports,
        // so restoreTable can read the file back.
        command = "cmd /c bcp.exe "+"\"[" + dbName + "].[dbo].[" + table + "]\""+" out \""+ fileName +"\""+" -S "+getBcpServer();
        command+= " -t \"" + delimiter + "\"";
        command+=" -w";
        // Export uses the same -t delimiter, -w mode and authentication choice as loadDataQuery,
        // which keeps backup files loadable.
        if (userName == null) {
            command += " -T -k";
        } else {
            command += " -U " + userName  + " -k";
        }
        this.dumpData(command);
    }

    @Override
    public void restoreTable(String table, String fileName, java.sql.Connection con) {
        // The connection argument isn't used, because bcp opens its own session. The file is
        // loaded with loadDataQuery's fixed delimiter and Unicode settings.
        this.loadDataQuery(table, null, fileName, null, null, null, null);
    }


}
