/*
 * Switches the product to a different database server and provides the checks a setup screen needs
 * before that switch. When main gets the product home, it waits for the running product to stop
 * answering. It then migrates the tables using the destination settings from ChangeDB.properties,
 * rewrites conf/database_params.conf and the persistence configuration, and starts the product
 * again. Alternatively, migrateOffline relaunches main in a child JVM. The public static helpers
 * build JDBC URLs for the server types "mssql", "mysql" and "postgres", test connectivity, check
 * for or create a database, and read the current settings back from database_params.conf. Many
 * helpers report failure as a returned string instead of throwing, so callers must compare that
 * text.
 */
package com.calvodex.ads.fw.db.changedb;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.XMLHandler;
import com.zoho.net.handshake.HandShakeClient;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeDBServer {
    
    private String separator = File.separator;
    private PrintWriter log = null;
    private static final Logger LOGGER = Logger.getLogger(ChangeDBServer.class.getName());

    /**
     * Entry point with three modes chosen by the arguments: a relaunch request, a full migration
     * when the product home is the only argument, or a configuration-only update when more
     * arguments follow. Whatever happens, the JVM is shut down with status 0 in the finally block.
     */
    public static void main(String args[]) throws Exception {
        // When the first argument is "migrateOffline", the work is handed to a child JVM and this
        // process returns without touching any files.
        if ((args[0] != null) && args[0].equals("migrateOffline")) {
          migrateOffline(Arrays.asList(args));
          return;
        }
        try {
            // In every other mode the first argument is the product home. It is published as
            // server.home because getPropertyValue, getUpdatedDBParams, updateXMLFile and the
            // wrapper.conf lookup all build their paths from that property.
            System.setProperty("server.home", args[0]);
                LoggerUtil.initLog("ChangeDB");
                LOGGER.info("Server home..... " + System.getProperty("server.home"));
                LOGGER.info("library path..... " + System.getProperty("java.library.path"));
                // The destination settings (DESTINATION_DB, HOST, PORT, DB_NAME, USERNAME,
                // PASSWORD, DOMAIN, IS_WIN_AUTH) are read relative to the working directory.
                // getProperties returns empty Properties if the file is missing.
                Properties destProps = getProperties("ChangeDB.properties");
                // The file is deleted right after loading, so from here on destProps is the only
                // copy of the destination settings in this run.
                new File("ChangeDB.properties").delete();

                // Exactly one argument means a full migration. Any extra argument, such as the
                // "false" that migrateOffline appends, takes the else branch, which only rewrites
                // the configuration files.
                if (args.length == 1) {
                    XMLHandler xml = new XMLHandler("server.xml");
                    JSONObject conSettings = xml.getConnectionSettings();
                    // The product's HTTP port comes from the connection settings in server.xml and
                    // is the port probed by the handshake loop below.
                    int prodPort = Integer.valueOf((String) conSettings.get("HTTP"));
                    LOGGER.info("Product port : " + conSettings.get("HTTP"));

                    HandShakeClient handShakeClient = HandShakeUtil.getHandShakeClient("localhost", prodPort);
                    // Polls every two seconds for as long as a handshake client can still be
                    // obtained on localhost at that port. Migration therefore begins only after
                    // the product stops answering, and if it keeps answering this loop does not
                    // end.
                    while (handShakeClient != null) {
                        handShakeClient = HandShakeUtil.getHandShakeClient("localhost", prodPort);
                        LOGGER.info("waiting for handshake...");
                        Thread.sleep(2000);
                    }
                    LOGGER.info("Migration starting..... ");
                    // Table migration gets the destination type plus the full connection
                    // properties built by getUpdatedDBParams, including the encrypted password and
                    // the pool settings.
                    DBMigrationUtil.migrateTables((String) destProps.get("DESTINATION_DB"), getUpdatedDBParams(destProps));
                    LOGGER.info("Migration over.... ");

                    // The .lock file in the working directory is removed after the migration and
                    // before the configuration is rewritten.
                    File lock = new File(".lock");
                    if (lock.exists()) {
                      lock.delete();
                    }
                    LOGGER.info("Updating config files.... ");
                    // The configuration must be rewritten before the restart so that the product
                    // comes up against the new database.
                    updateDBConfigFile(destProps);
                    LOGGER.info("Starting product.... ");

                    // wrapper.conf is loaded as plain properties only to learn the name of the
                    // installed service.
                    Properties prop = getProperties(System.getProperty("server.home") + "/conf/wrapper.conf");

                    // The output of sc query is joined into one string without line breaks, which
                    // is enough for the substring test below.
                    Process process = Runtime.getRuntime().exec("sc query \"" + prop.get("wrapper.ntservice.name") + "\"");
                    InputStream error = process.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(error));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }
                    LOGGER.info(out.toString());

                    String command = "wrapper.exe -t ..\\conf\\wrapper.conf";
                    // If sc query reports failure 1060, the code Windows uses for a service that
                    // does not exist, the -t flag is dropped from the wrapper command. Otherwise
                    // the command runs with -t.
                    if (out.toString().contains("FAILED 1060")) {
                        command = "wrapper.exe ..\\conf\\wrapper.conf";
                    }

                    process = Runtime.getRuntime().exec(command);
                    error = process.getInputStream();
                    // Only the bytes already available right after launch are logged, each as its
                    // decimal value. The started process is not waited for.
                    for (int i = 0; i < error.available(); i++) {
                        LOGGER.log(Level.SEVERE, "" + error.read());
                    }

                    LOGGER.info("Is service : " + WrapperManager.isLaunchedAsService());
                    LOGGER.info("Product started.... ");
                } else {                    
                    updateDBConfigFile(destProps);
                }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        } catch (Throwable ex) {
            ex.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception occurred", ex);
        } finally {
            // Exit runs on a separate thread from the finally block, so the JVM ends with status 0
            // after success, after a caught Exception or after any other Throwable.
            Thread thread = new Thread() {
                @Override
                public void run() {
                   Runtime.getRuntime().exit(0);
                }
             };
           thread.start();
        }
   }
    
    /**
     * Relaunches this class in a new JVM. args.get(1) is the class path and args.get(2) is parsed
     * as a boolean that decides whether the child performs the full migration. The child is
     * started and not waited for, and any failure is only printed.
     */
    public static void migrateOffline(List<String> args) {
        try{
          String classPath = args.get(1); 
          boolean isMigrateEnabled = Boolean.parseBoolean(args.get(2)); 
          String productHome = System.getProperty("server.home");
          // The child's only positional argument is "..", so its server home is the parent of its
          // working directory. The native library path, by contrast, is taken from this JVM's
          // server.home.
          String command = new StringBuilder().append("java -cp \"").append(classPath).
              append("\" -Djava.library.path=\"").append(productHome).append(File.separator).append("lib").append(File.separator).append("native\" ").
              append(" -Djava.util.logging.manager=\"org.apache.juli.ClassLoaderLogManager\" -Duser.language=\"en\" -Dfile.encoding=\"utf8\" com.calvodex.ads.fw.db.changedb.ChangeDBServer ").append("\"..\"").toString();
          // Appending "false" gives the child two arguments, which sends its main down the
          // configuration-only branch. For example, args ["migrateOffline", cp, "false"] end in
          // ... ChangeDBServer ".." "false".
          if(!isMigrateEnabled){
            command += " \"false\"";
          }
          Runtime.getRuntime().exec(command);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
    }

    /**
     * Builds the connection properties for database_params.conf from the ChangeDB destination
     * keys. Driver, adapter, SQL generator and exception sorter class names are taken from
     * conf/DefaultDBProps.properties under prefixes mysql_, mssql_ and pgsql_. An unrecognised
     * DESTINATION_DB leaves url, drivername, dbadapter and sqlgenerator null.
     */
    public static Properties getUpdatedDBParams(Properties destDBProps) throws Exception {
        Properties updatedDBConfig = new Properties();
        String connectionUrl = null;
        String driverName = null;
        String userName = (String) destDBProps.get("USERNAME");
        String passWord = (String) destDBProps.get("PASSWORD");
        String domain = (String) destDBProps.get("DOMAIN");
        String dbAdapter = null;
        String sqlGenerator = null;
        String host = (String) destDBProps.get("HOST");
        String port = (String) destDBProps.get("PORT");
        String destDB = (String) destDBProps.get("DESTINATION_DB");
        String dbName = (String) destDBProps.get("DB_NAME");
        Boolean isWinAuthType = Boolean.parseBoolean((String) destDBProps.get("IS_WIN_AUTH"));
        Properties defaultDBProps = getProperties(System.getProperty("server.home") + "/conf/DefaultDBProps.properties");

        // The password is encrypted before it is stored, so database_params.conf holds only the
        // encrypted form. isActiveDBServerRunning decrypts it again before connecting.
        passWord = ChangeDBHandler.getEncryptedPassword(passWord);
        if ("mysql".equals(destDB)) {
            updatedDBConfig.setProperty("username", userName);
            connectionUrl = "jdbc:mysql://" + host + ":" + port + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8";
            driverName = defaultDBProps.getProperty("mysql_drivername");
            dbAdapter = defaultDBProps.getProperty("mysql_dbadapter");
            sqlGenerator = defaultDBProps.getProperty("mysql_sqlgenerator");
            if (passWord != null && !"".equals(passWord)) {
                updatedDBConfig.setProperty("password", passWord);
            }
        }else if ("mssql".equals(destDB)) {
            connectionUrl = "jdbc:jtds:sqlserver://" + host;
            if(port != null && !port.equalsIgnoreCase("")){
                connectionUrl += ":"+port;
            }
            connectionUrl += "/" + dbName;
            // The domain suffix is added only when IS_WIN_AUTH is "true" and DOMAIN is non-empty,
            // for example ads;Domain=CORP;useNTLMv2=true.
            if (isWinAuthType && domain != null && !domain.equals("")) {
                connectionUrl += ";Domain=" + domain + ";useNTLMv2=true";
            }
            // For SQL Server an empty user name leaves the username key out entirely.
            // isWinAuthType later reads that absence as Windows authentication.
            if (userName != null && !userName.equals("")) {
                updatedDBConfig.setProperty("username", userName);
            }
            if (passWord != null && !"".equals(passWord)) {
                updatedDBConfig.setProperty("password", passWord);
            }
            driverName = defaultDBProps.getProperty("mssql_drivername");
            dbAdapter = defaultDBProps.getProperty("mssql_dbadapter");
            sqlGenerator = defaultDBProps.getProperty("mssql_sqlgenerator");
            updatedDBConfig.setProperty("exceptionsorterclassname", defaultDBProps.getProperty("mssql_exceptionsorterclassname"));
        }else if ("postgres".equals(destDB)) {
            connectionUrl = "jdbc:postgresql://" + host + ":" + port + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8";
            updatedDBConfig.setProperty("username", userName);
            if (passWord != null && !"".equals(passWord)) {
                updatedDBConfig.setProperty("password", passWord);
            }
            driverName = defaultDBProps.getProperty("pgsql_drivername");
            dbAdapter = defaultDBProps.getProperty("pgsql_dbadapter");
            sqlGenerator = defaultDBProps.getProperty("pgsql_sqlgenerator");
            updatedDBConfig.setProperty("exceptionsorterclassname", defaultDBProps.getProperty("pgsql_exceptionsorterclassname"));
        }
        // Pool size and isolation level are fixed, the same for every server type.
        updatedDBConfig.setProperty("minsize", "1");
        updatedDBConfig.setProperty("maxsize", "20");
        updatedDBConfig.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");

        updatedDBConfig.setProperty("url", connectionUrl);
        updatedDBConfig.setProperty("drivername", driverName);
        updatedDBConfig.setProperty("dbadapter", dbAdapter);
        updatedDBConfig.setProperty("sqlgenerator", sqlGenerator);
        return updatedDBConfig;
    }

    /**
     * Reports whether dbName exists on the server by querying the server catalog. The result is
     * "true" or "false", or the exception message if connecting or querying fails. Only mssql and
     * postgres have a catalog query here.
     */
    public static String isDBExists(String stype, String server, String port, String dbName, boolean isWinAuthType, String domain, String user, String pword, String instanceName) throws Exception {
        // The URL names no database, so the connection is made at server level, where the catalog
        // tables can be read.
        String conUrl = getConnectionURL(stype, server, port, isWinAuthType, domain, instanceName);
        String query = null;
        if ("mssql".equalsIgnoreCase(stype)) {
            query = "SELECT * FROM master.dbo.sysdatabases WHERE name = ?";
        }
        else if ("postgres".equalsIgnoreCase(stype)) {
            query = "SELECT * from pg_database WHERE datname=?";
        }
        String dbUrl = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rstSet = null;
        String message = "true";
        try {
            conn = DriverManager.getConnection(conUrl, user, pword);
            stmt = conn.prepareStatement(query);
            // The database name is bound as a parameter rather than concatenated into the SQL.
            stmt.setString(1, dbName);
            rstSet = stmt.executeQuery();
            // Any matching row means the database exists.
            message = rstSet.next() ? "true" : "false";
        }
        catch (Exception e) {
            message = e.getMessage();
        }
        finally {
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            }
            catch (Exception conE) {
                conE.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception stE) {
                stE.printStackTrace();
            }
            try {
                if (rstSet != null) {
                    rstSet.close();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Issues CREATE DATABASE with the name quoted for the server type. The result is "Successfully
     * Executed !!!" or the driver's error message, as returned by executeQuery.
     */
    public static String createDB(String stype, String server, String port, String dbName, boolean isWinAuthType, String domain, String user, String pword, String instanceName) throws Exception {
        String conUrl = getConnectionURL(stype, server, port, isWinAuthType, domain, instanceName);
        return executeQuery(conUrl, user, pword, "create database " + quoteIdentifier(stype, dbName), isWinAuthType);
    }

    /**
     * Quotes a name as an identifier, doubling any closing quote character inside it so that the
     * name cannot end the quoting early. For example, "a]b" for mssql becomes [a]]b], "x`y" for
     * mysql becomes `x``y`, and any other type uses double quotes, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String stype, String name) {
        if ("mssql".equalsIgnoreCase(stype)) {
            return "[" + name.replace("]", "]]") + "]";
        }
        if ("mysql".equalsIgnoreCase(stype)) {
            return "`" + name.replace("`", "``") + "`";
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Infers the active server type from the drivername key in database_params.conf. The two
     * listed driver classes map to mysql and postgres, and any other value counts as mssql.
     */
    public static String getActiveDB() throws Exception {
        String stype = "mssql";
        String driverName = getPropertyValue("drivername");
        if (driverName.equals("org.gjt.mm.mysql.Driver")) {
            stype = "mysql";
        }
        else if (driverName.equals("org.postgresql.Driver")) {
            stype = "postgres";
        }
        return stype;
    }

    /**
     * Reads one key from conf/database_params.conf under server.home, loading the file again on
     * every call. A missing file raises an exception. A load failure is only printed, after which
     * the lookup returns null, as it does for any absent key.
     */
    public static String getPropertyValue(String key) throws Exception {
        FileInputStream fis = null;
        String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
        if (!new File(dbfile).isFile()) {
            throw new Exception("datasource file not found [" + dbfile + "]");
        }
        Properties pro = new Properties();
        try {
            fis = new FileInputStream(new File(dbfile));
            pro.load(fis);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fis != null) {
                fis.close();
            }
        }
        return pro.getProperty(key);
    }

    /**
     * True exactly when database_params.conf has no username key, which getUpdatedDBParams
     * produces for SQL Server when the user name is empty.
     */
    public static boolean isWinAuthType() throws Exception {
        String userName = getPropertyValue("username");
        if (userName == null) {
            return true;
        }
        return false;
    }

    /**
     * Splits the stored connection URL back into HOST, PORT, DATABASE, USERNAME and INSTANCENAME,
     * plus DOMAINNAME and PASSWORD for SQL Server. The map is filled only when selectedServer
     * equals the active type. Otherwise it keeps the defaults "localhost" and empty strings, with
     * USERNAME still read from the file. The LinkedHashMap keeps the keys in insertion order.
     */
    public static HashMap getDBDetails(String selectedServer) throws Exception {
        HashMap hash = new LinkedHashMap();
        String activeDB   = getActiveDB();
        String connectionURL = getPropertyValue("url");
        String userName = getPropertyValue("username");

        String dbName = "";
        String dbServer = "localhost";
        String port = "";
        String instanceName = "";

        URI connectionURI = null;

        LOGGER.info("connectionURL : " + connectionURL);
        if ("mysql".equals(activeDB) && selectedServer.equals("mysql")) {
          String uriString = connectionURL.substring(5);
          connectionURI = URI.create(uriString);

          port = Integer.toString(connectionURI.getPort());
          dbName = connectionURL.substring(connectionURL.indexOf(port)+port.length()+1, connectionURL.indexOf("?"));
          dbServer = connectionURI == null ? "" : connectionURI.getHost();
        }else if ("mssql".equals(activeDB) && selectedServer.equals("mssql")) {
            String uriString = connectionURL.substring(10);
            connectionURI = URI.create(uriString);

            port = (connectionURI.getPort() != -1) ? Integer.toString(connectionURI.getPort()) : "1433";
            if(connectionURL.contains("instance")) {
                // The instance name is the text between "instance=" and ";databaseName". The URL
                // must contain both markers in that order for this slice to work.
                instanceName = connectionURL.substring(connectionURL.indexOf("instance=") + 9, connectionURL.indexOf(";databaseName"));
            }
            if (connectionURL.indexOf("Domain=") != -1) {
                // Example: ...;databaseName=ads;Domain=CORP;useNTLMv2=true gives the database
                // "ads" and, from after "Domain=" up to the last ";", the domain "CORP".
                dbName = connectionURL.substring(connectionURL.indexOf("databaseName=") + 13, connectionURL.indexOf(";Domain="));
                String domainName = connectionURL.substring(connectionURL.indexOf("Domain") + 7, connectionURL.lastIndexOf(";"));
                hash.put("DOMAINNAME", domainName);
            }else if (connectionURL.indexOf("databaseName=") != -1) {
                dbName = connectionURL.substring(connectionURL.indexOf("databaseName=") + 13, connectionURL.length());
            }
            else {
                // Without a databaseName parameter, the database is whatever follows the last "/",
                // as in URLs written by getUpdatedDBParams without a domain.
                dbName = connectionURL.substring(connectionURL.lastIndexOf("/") + 1, connectionURL.length());
            }
            // The password is returned as stored in the file and is not decrypted here.
            String password = getPropertyValue("password");
            if(password != null) {
                hash.put("PASSWORD", password);
            }

            hash.put("DATABASE", dbName);
            // When URI finds no host, the host is taken as the text between "://" and the first
            // ";".
            dbServer = connectionURI == null ? "" : (connectionURI.getHost() != null) ? connectionURI.getHost() : uriString.substring(uriString.indexOf("://") + 3, uriString.indexOf(";"));
        }else if ("postgres".equals(activeDB) && selectedServer.equals("postgres")) {
            String uriString = connectionURL.substring(5);
            connectionURI = URI.create(uriString);

            // The PostgreSQL branch fills only host and port, so DATABASE stays empty for that
            // type.
            port = Integer.toString(connectionURI.getPort());
            dbServer = connectionURI == null ? "" : connectionURI.getHost();
        }

        hash.put("HOST", dbServer);
        hash.put("PORT",port);
        hash.put("DATABASE", dbName);
        hash.put("USERNAME", userName);
        hash.put("INSTANCENAME", instanceName);

        return hash;
    }

    public static String getConnectionURL(String stype, String server, String port, boolean isWinAuthType, String domain, String instanceName) throws Exception {
        String dbUrl = "";
        if ("mssql".equals(stype)) {
            if(!port.trim().equals(""))
            {
                port = ":"+port;
            }
            if(isWinAuthType)
            {
                // With Windows authentication, the domain and integrated security are put into the
                // URL.
                dbUrl = "jdbc:jtds:sqlserver://"+server+port+";Domain="+domain+";instance="+instanceName+";Integrated Security=SSPI;";
            }
            else
            {
                dbUrl = "jdbc:jtds:sqlserver://"+server+port+";instance="+instanceName+";";
            }
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        }
        else if ("mysql".equals(stype)) {
            dbUrl = "jdbc:mysql://"+server+":"+port+"/";
            Class.forName("org.gjt.mm.mysql.Driver");
        }
        else if ("postgres".equals(stype)) {
            dbUrl = "jdbc:postgresql://"+server+":"+port+"/";
            Class.forName("org.postgresql.Driver");
        }
        return dbUrl;
    }

    /**
     * Runs one update statement on a fresh connection and closes that connection afterwards. The
     * result is "Successfully Executed !!!" on success, or else the exception message, which may
     * be null.
     */
    public static String executeQuery(String conUrl, String user, String pword, String query, Boolean isWinAuthType) throws Exception {
        String message = "Successfully Executed !!!";
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(conUrl, user, pword);
            stmt = conn.createStatement();
            stmt.executeUpdate(query);
        }
        catch (Exception e) {
            message = e.getMessage();
        }
        finally {
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            }
            catch (Exception conE) {
                conE.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception stE) {
                stE.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Tries a server-level connection and returns "yes" if it opens. On failure it returns a
     * localized message picked by matching the lowercased driver error text, or else the raw
     * message. Any other exception, including a driver error with no message, returns the
     * exception's toString.
     */
    public static String isDBServerRunning(String stype, String server, String port, boolean isWinAuthType, String domain, String user, String pword, String instanceName) throws Exception {
        String isRunning = "yes";
        try {
            ADSResourceBundle rb = I18N.getSystemInstance().getSystemBundle();
            String dbUrl = null;
            if ("mssql".equals(stype)) {
                // The port is prefixed with ":" only when it is non-blank, so an empty port yields
                // a URL without one.
                if(!port.trim().equals(""))
                {
                    port = ":"+port;
                }
                if(isWinAuthType)
                {
                    // A non-empty domain selects NTLMv2. Otherwise integrated security is
                    // requested.
                    if ((domain != null) && !domain.equals("")) {
                        dbUrl = "jdbc:jtds:sqlserver://"+server+port+";Domain="+domain+";useNTLMv2=true";
                    }
                    else
                    {
                        dbUrl = "jdbc:jtds:sqlserver://"+server+port+";Domain="+domain+";Integrated Security=SSPI;";
                    }
                }
                else
                {
                    dbUrl = "jdbc:jtds:sqlserver://"+server+port+";";
                }
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
            }
            else if ("mysql".equals(stype)) {
                dbUrl = "jdbc:mysql://"+server+":"+port+"/";
                Class.forName("org.gjt.mm.mysql.Driver");
            }
            else if ("postgres".equals(stype)) {
                dbUrl = "jdbc:postgresql://"+server+":"+port+"/";
                Class.forName("org.postgresql.Driver");
            }
            Connection conn = null;
            try {
                conn = DriverManager.getConnection(dbUrl, user, pword);
            }
            catch (Exception e) {
                String errorMessage = e.getMessage().toLowerCase();
                // The checks run in order and the first match wins, so a message containing both
                // "refused" and "access denied" is reported as a server-not-running error.
                // Connection-refused errors map to the SQL Server text for mssql and to the
                // PostgreSQL text for every other type.
                if ((errorMessage.indexOf("refused") > 0) || (errorMessage.contains("network error"))) {
                    if ("mssql".equals(stype)) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_mssql_exception");
                    }
                    else {
                        isRunning = rb.getString("ads.system.changedb.jdbc_pgsql_exception");
                    }
                }else if (errorMessage.contains("access denied")) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_access_exception");
                }
                else if (errorMessage.contains("port out of range")) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_portrange_exception");
                }
                else if (errorMessage.contains("unknown server") || errorMessage.contains("no suitable driver") || errorMessage.contains("connection attempt") || errorMessage.contains("unknown host")) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_host_exception");
                }
                else if (errorMessage.contains("no pg_hba.conf")) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_hba_exception");
                }
                else if (errorMessage.contains("fatal: role") && errorMessage.contains("does not exist")) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_user_exception");
                }
                else if ((errorMessage.contains("password authentication failed")) || errorMessage.contains("login failed")) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_authentication_exception");
                }
                else if (errorMessage.contains("protocol_violation")) {
                    isRunning = rb.getString("ads.system.changedb.port_alert");
                }
                else if (errorMessage.contains("is not permitted to log in")) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_permission_exception");
                }
                else if (errorMessage.contains("connection limit exceeded")) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_maxcon_exception");
                }
                else {
                    isRunning = e.getMessage();
                }
            }
            finally {
                if ((conn != null) && !conn.isClosed()) {
                    conn.close();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            isRunning = ex.toString();
        }
        return isRunning;
    }

    /**
     * Same kind of check as isDBServerRunning, but it uses the URL, driver and credentials already
     * in database_params.conf. The stored password is decrypted first, and a missing user name or
     * password is sent as an empty string. This variant recognises fewer error texts and matches
     * case-sensitively for "refused".
     */
    public static String isActiveDBServerRunning() {
        String isRunning ="yes";
        try {
            ADSResourceBundle rb = I18N.getSystemInstance().getSystemBundle();
            String dbUrl = getPropertyValue("url");
            Class.forName(getPropertyValue("drivername"));
            String userName=getPropertyValue("username");
            String passwd = getPropertyValue("password");
            passwd = ChangeDBHandler.getDecryptedPassword(passwd);
            String stype = getActiveDB();
            Connection conn = null;
            try {
                conn = DriverManager.getConnection(dbUrl, (userName !=null) ? userName : "",(passwd !=null) ? passwd : "");
            }
            catch (Exception e) {
                if (e.getMessage().indexOf("refused") > 0) {
                    if ("mssql".equals(stype)) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_mssql_exception");
                    }
                    else {
                        isRunning = rb.getString("ads.system.changedb.jdbc_pgsql_exception");
                    }
                }
                else {
                    if (e.getMessage().toLowerCase().indexOf("access denied") > 0) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_access_exception");
                    }
                    else {
                        if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) {
                            isRunning = rb.getString("ads.system.changedb.jdbc_portrange_exception");
                        }
                        else {
                            if (e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {
                                isRunning = "Unknown Host "+rb.getString("ads.system.changedb.jdbc_host_exception");
                            }
                            else {
                                isRunning = e.getMessage();
                            }
                        }
                    }
                }
            }
            finally {
                if ((conn != null) && !conn.isClosed()) {
                    conn.close();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            isRunning = ex.toString();
        }
        return isRunning;
    }
    /**
     * Points the product at the destination database. The persistence XML is updated first, and
     * then database_params.conf is replaced. Any failure is printed and rethrown to the caller.
     */
    public static void updateDBConfigFile(Properties destDBProps) throws Exception {
    	try {
            Properties updatedDBConfig = getUpdatedDBParams(destDBProps);
            String newHost = (String)destDBProps.get("HOST");
            // PORT must be a numeric string. Otherwise parsing fails before any file is touched.
            int newPort = Integer.parseInt((String)destDBProps.get("PORT")); 
            String server = (String)destDBProps.get("DESTINATION_DB");
            // The product home is taken from SERVER_HOME, then server.home, then product.home, in
            // that order.
            String productHome =  System.getProperty("SERVER_HOME");
            if(productHome == null){
                productHome =  System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("product.home");
            }
            String dbParmasFile = productHome + File.separator + "conf" + File.separator +  "database_params.conf";
            // This must run before the new properties are written, because updateXMLFile reads the
            // old URL from database_params.conf to compare the previous port with newPort.
            updateXMLFile(server,newPort,newHost);
            OutputStream out = new FileOutputStream(dbParmasFile);
            // store replaces the whole file with only the keys built by getUpdatedDBParams, so any
            // earlier keys not produced there are dropped.
            updatedDBConfig.store(out, null);
            out.close();    		
    	}
    	catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
    /**
     * Updates DBName, DSAdapter, StartDBServer and DBCrashHandler either through
     * product-config.xml, when that file exists, or directly in
     * Persistence/persistence-configurations.xml.
     */
    private static void updateXMLFile(String newDBServer,int newPort, String newHost) throws Exception {
        int oldPort = 0;
        // The exception sorter defaults to the MySQL one, with postgres and mssql mapped to their
        // own sorters.
        String dbCrachHandler = "postgres".equals(newDBServer) ? "com.adventnet.db.adapter.postgres.PostgresExceptionSorter" : "com.adventnet.db.adapter.mysql.MysqlExceptionSorter";
        if("mssql".equals(newDBServer)) {
            dbCrachHandler = "com.adventnet.db.adapter.mssql.MssqlExceptionSorter";
        }
        // The old port is read from the URL still in database_params.conf. The SQL Server adapter
        // returns it as a String and the PostgreSQL adapter as an Integer, hence the different
        // conversions. Every type other than mssql is parsed with the PostgreSQL adapter.
        if("mssql".equals(getActiveDB())) {
            Map properties = new MssqlDBAdapter().splitConnectionURL(getPropertyValue("url"));
            oldPort = Integer.parseInt((String) properties.get("Port"));
        }
        else {
            Map properties = new PostgresDBAdapter().splitConnectionURL(getPropertyValue("url"));
            oldPort = (Integer) properties.get("Port");
        }
        
        String productHome =  System.getProperty("SERVER_HOME");
        if(productHome == null){
            productHome =  System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("product.home");
        }
        
        String productConfigFile = productHome+File.separator+"conf"+File.separator+"product-config.xml";
        if(new File(productConfigFile).exists()){
            HashMap<String, String> confNameVsValue = new HashMap<String, String>();
            
            confNameVsValue.put("DBName", newDBServer);
            // StartDBServer is set to "false" when the port changes or the host is not localhost.
            // Example: old port 33356 with new port 5432 on localhost sets it to false. The same
            // port on localhost leaves the key out of the map.
            if(oldPort != newPort || !(newHost.equalsIgnoreCase("localhost"))){
                confNameVsValue.put("StartDBServer", "false");
            }
            // For SQL Server the product never starts the database server itself.
            if("mssql".equals(newDBServer)){
                confNameVsValue.put("StartDBServer", "false");
            }
            confNameVsValue.put("DSAdapter", newDBServer);
            // The crash handler is written only if one is already configured.
            if(PersistenceInitializer.getConfigurationValue("DBCrashHandler") != null){
                confNameVsValue.put("DBCrashHandler", dbCrachHandler);
            }
            ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue,null,null,null);
        }
        else{
            String xml_path =  productHome + File.separator + "conf"+File.separator + "Persistence" +File.separator +"persistence-configurations.xml";
            // In this fallback path StartDBServer is always set to "false", regardless of host or
            // port.
            String value= "false";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new FileInputStream(xml_path));
            NodeList attributes = doc.getElementsByTagName("configuration");
            // Every configuration element is scanned, and only the four known names are changed.
            // All other elements are written back unchanged.
            for (int i=0 ; i < attributes.getLength() ; i++){
                Element ele = (Element)attributes.item(i);
                String attributeName = ele.getAttribute("name");
                if("DBName".equals(attributeName)){
                    ele.setAttribute("value", newDBServer);
                }
                if("StartDBServer".equals(attributeName)){
                    ele.setAttribute("value", value);
                }
                if("DSAdapter".equals(attributeName)){
                    ele.setAttribute("value", newDBServer);
                }
                if("DBCrashHandler".equals(attributeName)){
                    ele.setAttribute("value", dbCrachHandler);
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(new File(xml_path));
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
        }
    }
    
    /**
     * Runs the SQL Server bcp tool to export the query result to query.out in the working
     * directory. It returns the tool's standard output with the lines joined without separators,
     * or an empty string if the launch fails.
     */
    private static String executeBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String query, String instanceName) {
        String output="";
        List<String> commandToExecute = new ArrayList<String>();
        commandToExecute.add("bcp.exe");
        commandToExecute.add(query);
        commandToExecute.add("queryout");
        commandToExecute.add("query.out");
        commandToExecute.add("-S");
        // A named instance is addressed as server\instance.
        commandToExecute.add((instanceName != null && !instanceName.isEmpty()) ? serverName+"\\"+instanceName : serverName);
        commandToExecute.add("-c");
        // -T requests a trusted (Windows) connection. Otherwise the user name and password follow
        // -U and -P.
        if (isWinAuthType) {
            commandToExecute.add("-T");
        } else {
            commandToExecute.add("-U");
            commandToExecute.add(userName);
            commandToExecute.add("-P");
            commandToExecute.add(pwd);
        }
        BufferedReader in = null;
        try
        {
            Process p = Runtime.getRuntime().exec(commandToExecute.toArray(new String[0]));
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            while ((line = in.readLine()) != null)
            {
                output = output + line;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        }
        return output;
    }
    
    /**
     * Runs a sample bcp export and returns "BCP OK" unless the output mentions Named Pipes. In
     * that case it returns the resource key itself, not the localized text, so the caller must
     * look it up.
     */
    public static String checkBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String instanceName) {
      String queryOut = executeBCPQuery(serverName, isWinAuthType, userName, pwd, "select * from INFORMATION_SCHEMA.Tables", instanceName);
      return queryOut.indexOf("Named Pipes") == -1 ? "BCP OK" : "ads.system.changedb.alert_bcp_query_error";
      
    }

    /**
     * Reads the LicenseType attribute of the first UserInfo element in the license XML under lib.
     * A "Registered" value gets the first Product element's Type appended, for example
     * Registered-<Type>. Any failure returns an empty string.
     */
    public static String getLicenseType() 
    {
      String productType = "Standard Edition";
      String userType = "Evaluation";
      String licenseType = new String();
      try {
        String license_path = System.getProperty("server.home") + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new FileInputStream(license_path));
        licenseType = ((Element)doc.getElementsByTagName("UserInfo").item(0)).getAttribute("LicenseType");
        if (licenseType.equals("Registered")) {
          licenseType = licenseType + "-" + ((Element)doc.getElementsByTagName("Product").item(0)).getAttribute("Type");
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return licenseType;
    }

    /**
     * Reports "mysql" when a mysql directory exists under server.home, and "postgres" otherwise.
     */
    private static String getDBName() 
    {
      String dbName = "postgres";
      String dbHome = System.getProperty("server.home") + File.separator + "mysql";
      File file = new File(dbHome);
      if (file.exists()) {
        dbName = "mysql";
       }
      return dbName;
    }
    /**
     * Loads a properties file if it exists. A missing file or a read error yields empty or partly
     * filled Properties rather than an exception, so callers should check values for null.
     */
    public static Properties getProperties(String confFileName) {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            if (new File(confFileName).exists()) {
                fis = new FileInputStream(confFileName);
                props.load(fis);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.WARNING, "Caught exception: "+ex);
        } finally {
            try {
                if (fis != null){
                    fis.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    return props;
   }
}
