/*
 * Manages switching the application's backing database among SQL Server, MySQL and PostgreSQL. A
 * lazily created singleton loads conf/database_params.conf once into dbProps, and static helpers
 * read it through getPropertyValue to report the active database and to split its connection URL
 * into parts. Other static helpers build JDBC URLs, test whether a server accepts connections,
 * check for or create a database, and run SQL Server's bcp tool through cmd.exe. To switch
 * databases, a caller builds new properties with getUpdatedDBParams and passes them to
 * updateDBConfigFile, which first sets the database entries in customer-config.xml and then backs
 * up and rewrites database_params.conf.
 */
package com.adventnet.sym.adsm.common.server.mssql;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.SMSServerUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeDBServer {
  
   /**
    * Filled once by loadDBProps in the constructor and never reloaded, so after updateDBConfigFile
    * rewrites the file, getPropertyValue in the same process still returns the old values.
    */
   private Properties dbProps = new Properties();
   /**
    * Created on the first getInstance call; every static property lookup goes through this
    * instance.
    */
   private static ChangeDBServer cdbInstance = null;
   /**
    * Written as is to customer-config.xml by updateXMLFile, but only when that file does not exist
    * and the new server is mssql; on that path StartDBServer stays false whatever the caller
    * passed.
    */
   public static final String MSSQL_PARAMS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<extended-configurations>\n"+
                                            "    <configuration name=\"DBName\" value=\"mssql\"/>\n"+
                                            "    <configuration name=\"StartDBServer\" value=\"false\"/>\n"+
                                            "    <configuration name=\"DSAdapter\" value=\"mssql\"/>\n</extended-configurations>";
   /**
    * Shared prefix for the SQL Server URLs built by getConnectionURL, isDBServerRunning and
    * getUpdatedDBParams; host, port or instance, and options are appended after it.
    */
   public static final String MSSQL_CONNECTION_STRING = "jdbc:sqlserver://";
   public static final String MSSQL_DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  
   /**
    * Builds the instance, and so loads database_params.conf, whenever the field is found null on
    * entry.
    */
   public static ChangeDBServer getInstance(){
       if(cdbInstance == null){
           synchronized(ChangeDBServer.class){
               cdbInstance = new ChangeDBServer();
           }  
       }
       return cdbInstance;
   }

    private ChangeDBServer(){
            loadDBProps();
    }

   /**
    * Connects using the driver named in the active database_params.conf rather than one chosen
    * from serverType, then looks db up in that server's catalog with a parameterised query. Any
    * failure, whether in connecting or in the query, is printed and yields false. uname and pwd
    * are passed even when isWinAuthType is set; that flag only changes the URL.
    */
   public static boolean checkIfDbIsAvailable(String serverType, String serverName, String port, String db, boolean isWinAuthType, String uname,
           String pwd, String instanceName) throws Exception {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        boolean isDbPresent = false;
        String driverName = getPropertyValue("drivername");

        try {
            Class.forName(driverName);
            // The URL names the server, not db: a mysql URL has no database path and a postgres
            // URL opens the default postgres database, so the catalog query runs at server level.
            String connectionURL = getConnectionURL(serverType, serverName, port, isWinAuthType, instanceName);   
            connection = DriverManager.getConnection(connectionURL, uname, pwd);
            String query = null;
            
            // For a type other than mssql, mysql or postgres, query stays null.
            if (serverType.toLowerCase().equalsIgnoreCase("mssql")) {
                query = "select name from sys.databases where name = ?";
            }
            else if (serverType.toLowerCase().equalsIgnoreCase("mysql")) {
                query = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?";
            }
            else if (serverType.toLowerCase().equalsIgnoreCase("postgres")) {
                query = "SELECT datname FROM pg_catalog.pg_database WHERE datname= ?";
            }
            stmt = connection.prepareStatement(query);
            stmt.setString(1, db);
            resultSet = stmt.executeQuery();

            if (resultSet.next()) {
                String currentDBName = resultSet.getString(1);
                // A match is accepted when the returned name is contained in db, so a returned
                // name that is a substring of db also counts as present.
                if (db.contains(currentDBName)) {
                    isDbPresent = true;
                }
            }

        }//No I18N
        catch (Exception e) {
            e.printStackTrace();
        }//No I18N
        finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }//No I18N
            catch (Exception ex) {
                ex.printStackTrace();
            }//No I18N
        }

        return isDbPresent;
    }

    /**
     * Connects at server level through getConnectionURL and issues CREATE DATABASE with the name
     * quoted for stype. The result comes from executeQuery: either its success text or the
     * driver's error message, so a failure shows up in the return value instead of being thrown.
     */
    public static String createDB(String stype, String server, String port, String dbName, boolean isWinAuthType, String user, String pword, String instanceName) throws Exception {
        String conUrl = getConnectionURL(stype, server, port, isWinAuthType, instanceName);
        String query = "create database " + quoteIdentifier(stype, dbName); //No I18N
        return executeQuery(conUrl, user, pword, query, isWinAuthType);
    }

    /**
     * Wraps the name in backticks for mysql and in double quotes for any other stype. Any embedded
     * quote character is doubled so it can't end the identifier early; for example a"b becomes
     * "a""b" and my`db becomes `my``db`. The check is case-sensitive, so "MySQL" gets double
     * quotes.
     */
    public static String quoteIdentifier(String stype, String name) {
        String quote = "mysql".equals(stype) ? "`" : "\""; //No I18N
        return quote + name.replace(quote, quote + quote) + quote;
    }

     public static String dropAndCreateDB(String stype, String server, String port, String dbName, boolean isWinAuthType, String user, String pword, String instanceName) throws Exception {
        String conUrl = getConnectionURL(stype, server, port, isWinAuthType, instanceName);
        String quotedName = quoteIdentifier(stype, dbName);
        // The DROP result is discarded, so only the CREATE outcome reaches the caller; IF EXISTS
        // lets the first run succeed when the database does not exist yet.
        executeQuery(conUrl, user, pword, "DROP DATABASE IF EXISTS " + quotedName, isWinAuthType);
        return executeQuery(conUrl, user, pword, "create database " + quotedName, isWinAuthType);
    }

    /**
     * Maps the configured driver class to a server type: the MySQL and PostgreSQL driver names
     * give mysql and postgres, and any other driver name gives mssql. The drivername property must
     * be present, because equals is called on it.
     */
    public static String getActiveDB() throws Exception {
        String dbName = "mssql";
        String driverName = getPropertyValue("drivername");
        if (driverName.equals("org.gjt.mm.mysql.Driver")) {
            dbName = "mysql";
        }//No I18N
        else if (driverName.equals("org.postgresql.Driver")) {
            dbName = "postgres";
        }

        return dbName;
    }

    /**
     * The first call builds the singleton and so loads the file; a key missing from the file, or a
     * file that failed to load, gives null.
     */
    public static String getPropertyValue(String key) throws Exception {
      return getInstance().dbProps.getProperty(key);
  }

    /**
     * Load the database details from the database_params.conf file
     */
    private void loadDBProps() {
        FileInputStream fis = null;
        // Resolved against the server.home system property, while updateDBConfigFile writes its
        // files under the SERVER_HOME property.
        String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";

        try {
            fis = new FileInputStream(new File(dbfile));
            dbProps.load(fis);
        }//No I18N
        catch (Exception e) {
            // A missing or unreadable file is only printed here, so dbProps stays empty and every
            // lookup returns null.
            e.printStackTrace();
        }//No I18N
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            }//No I18N
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }//No I18N

    

    /**
     * Treats a configuration without a username entry as Windows authentication. This matches
     * getUpdatedDBParams, which leaves username out only for mssql with Windows authentication and
     * always writes it for mysql and postgres.
     */
    public static boolean isWinAuthType() throws Exception {
        String userName = getPropertyValue("username");//No I18N
        if (userName == null) {
            return true;
        }
        return false;
    }

    /**
     * Get the details of the current used DB server
     * @param selectedServer - current used DB server, values will be mysql/mssql/postgres
     * @return Hashmap with server details - HOST,PORT,DATABASE,USERNAME,INSTANCENAME
     * @exception Exception -- Not init or into any exception, Exception will be thrown 
     */    
    public static HashMap getDBDetails(String selectedServer) throws Exception {
        // Builds HOST, PORT, DATABASE, USERNAME and INSTANCENAME from the stored url and username,
        // adding cloudInstance first when the url names an AWS RDS or Azure host; the
        // LinkedHashMap keeps that insertion order. When selectedServer differs from the active
        // database, neither parse branch runs and the defaults are returned: localhost, an empty
        // port and an empty name. INSTANCENAME is always empty because nothing assigns
        // instanceName.
        HashMap hash = new LinkedHashMap();
        String activeDB = getActiveDB();
        String connectionURL = getPropertyValue("url");    //This doesn't differ for mssql/postgres server
        String userName = getPropertyValue("username");  //This doesn't differ for mssql/postgres server
        // initializations
        String dbName = "";
        String dbServer = "localhost";
        String port = "";
        String instanceName = "";
        boolean isAWSInstance = connectionURL.contains("rds.amazonaws.com");
        boolean isAzureInstance = (connectionURL.contains("database.windows.net") || connectionURL.contains("database.azure.com"));
        // The cloud label depends only on the url text, so it is set no matter how the parsing
        // below turns out.
        if(isAWSInstance || isAzureInstance) {
            hash.put("cloudInstance", isAWSInstance ? "AWS Instance" : "AZURE Instance");
        }
        try {
            if (("mysql".equals(activeDB) && selectedServer.equals("mysql"))
                    || ("postgres".equals(activeDB) && selectedServer.equals("postgres"))) {//No I18N
                //// first priority (parsing url as URI)
                URI uri = new URI(connectionURL.substring(5));
                if (uri.getHost() != null && uri.getPort() != -1) {
                    dbServer = uri.getHost();
                    port = Integer.toString(uri.getPort());
                    dbName = uri.getPath().substring(1);
                }
                else {
                    throw new Exception("URI parsing fails.going to parse manually");//No I18N
                }

            }
            else if ("mssql".equals(activeDB) && selectedServer.equals("mssql")) {//No I18N
                //// first priority (parsing url as URI)
                URI uri = new URI(connectionURL.substring(5));
                if (uri.getHost() != null && uri.getPort() != -1) {
                    dbServer = uri.getHost();
                    port = Integer.toString(uri.getPort());
                    dbName = uri.getPath().substring(1);
                    if (dbName.contains(";")) {//No I18N
                        dbName = dbName.substring(0, dbName.indexOf(";"));//No I18N
                    }
                }
                else {
                    throw new Exception("URI parsing fails.going to parse manually");//No I18N
                }
            }
        }
        catch (Exception e) {
            //// second priority (parsing url as String manually)
            e.printStackTrace();
            // The manual parse keeps everything after "://". For mssql,
            // "h:1433;databaseName=x;ssl=request" gives the name x (14 is the length of
            // ";databaseName="), port 1433 taken from between ':' and the first ';', and host h.
            // "h;instance=I;databaseName=x" has no ':', so the host is cut at the first ';' and
            // the port stays empty.
            dbServer = connectionURL.substring(connectionURL.indexOf("://")+3);//No I18N
            if ("mssql".equals(activeDB)) {
                dbName = dbServer.substring(dbServer.indexOf(";databaseName=")+14);//No I18N
                if(dbName.contains(";")){  //No I18N
                    dbName = dbName.substring(0, dbName.indexOf(";")); //No I18N
                }
            }
            else{
                // For mysql and postgres the name is everything after the first '/', so
                // "db1:3306/adsm?useUnicode=true" yields adsm followed by its query string, port
                // 3306 and host db1.
                dbName = dbServer.substring(dbServer.indexOf("/") + 1);
            }
            if (dbServer.indexOf(":") != -1) {//No I18N
                if("mssql".equals(activeDB)){
                    port = dbServer.substring(dbServer.indexOf(":") + 1, dbServer.indexOf(";")); //No I18N
                }
                else{
                    port = dbServer.substring(dbServer.indexOf(":") + 1, dbServer.indexOf("/")); //No I18N
                }
                dbServer = dbServer.substring(0, dbServer.indexOf(":"));//No I18N
            }
            else{
                if("mssql".equals(activeDB)){
                    dbServer = dbServer.substring(0, dbServer.indexOf(";"));    //No I18N
                }
                else{
                    dbServer = dbServer.substring(0, dbServer.indexOf("/"));    //No I18N
                }
            }
        }
        hash.put("HOST",dbServer);//No I18N
        hash.put("PORT",port);//No I18N
        hash.put("DATABASE",dbName);//No I18N
        hash.put("USERNAME",userName);//No I18N
        hash.put("INSTANCENAME", instanceName);
        return hash;
  }

    public static String getConnectionURL(String stype, String server, String port, boolean isWinAuthType, String instanceName) throws Exception {
        String dbUrl = "";

        if ("mssql".equals(stype)) {//No I18N
            if (port != null && !port.equals("")) {
                dbUrl = MSSQL_CONNECTION_STRING + server + ":" + port + ";ssl=request";//No I18N
            }
            else if (instanceName != null && !instanceName.equals("")) {
                dbUrl = MSSQL_CONNECTION_STRING + server + ";instance=" + instanceName + ";ssl=request";//No I18N
            }
            if (isWinAuthType) {
                dbUrl += ";integratedSecurity=true";//No I18N
            }
        }//No I18N
        else if ("mysql".equals(stype)) {//No I18N
            dbUrl = "jdbc:mysql://" + server + ":" + port + "/"; //No I18N
        }//No I18N
        else if("postgres".equals(stype)) {
            dbUrl = "jdbc:postgresql://" + server + ":" + port + "/postgres";
        }
        return dbUrl;
    }

    /**
     * Executes the query using the connection paramertes provided by the user
     * @param conUrl
     * @param user
     * @param pword
     * @param query
     * @return
     * @throws Exception 
     */
    public static String executeQuery(String conUrl, String user, String pword, String query, Boolean isWinAuthType) throws Exception {
        // Runs one update statement on its own connection and reports the outcome as text: this
        // fixed success string, or the exception message when connecting or executing fails, so
        // callers compare the returned text instead of catching. With Windows authentication the
        // credentials are ignored and only the URL is used.
        String message = "Successfully Executed !!!";    //No I18N
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
       
        try{
            // if Windows Autherntication is selected
            if(isWinAuthType){
                conn = DriverManager.getConnection(conUrl);
            } else{
                conn = DriverManager.getConnection(conUrl, user, pword);
            }
            stmt = conn.createStatement();
            stmt.executeUpdate(query);
        } catch (Exception e) {
            message = e.getMessage();
        } finally{
            // close the statement & connection
            try {
                // The connection is closed before the statement, and each close has its own catch
                // so a failure in one still lets the other run.
                if(conn != null && !conn.isClosed()) {
                    conn.close();
                }
            }//No I18N
            catch (Exception conE) {
                conE.printStackTrace();
            }//No I18N
            try{
                if(stmt != null){
                    stmt.close();
                }
            }//No I18N
            catch (Exception stE) {
                stE.printStackTrace();
            }//No I18N
        }
        
        return message;
    }
    
    /**
     * Checks whether DB Server is running or not
     * @param stype
     * @param server
     * @param port
     * @param user
     * @param pword
     * @return
     * @throws Exception 
     */
    public static String isDBServerRunning(String stype, String server, String port, boolean isWinAuthType, String user, String pword, String instanceName) throws Exception {
        // Returns "yes" when a connection opens. Otherwise it returns a dotted message key for a
        // refused connection, bad credentials or an out-of-range port, a sentence naming the host
        // for an unknown host, or the raw exception message. The URL is built as in
        // getConnectionURL but without ssl=request.
        String isRunning = "yes";    //No I18N
        String dbUrl = null;
        if("mssql".equals(stype)){
            if (port != null && !port.equals("")) {
                dbUrl = MSSQL_CONNECTION_STRING + server + ":" + port;//No I18N                
            }
            else if (instanceName != null && !instanceName.equals("")) {
                dbUrl = MSSQL_CONNECTION_STRING + server + ";instance=" + instanceName;//No I18N                
            }
            if(isWinAuthType){ 
                dbUrl += ";integratedSecurity=true";//No I18N                
            }
            // Drivers are loaded by fixed class names instead of from dbProps, so this check also
            // works for a server type other than the active one.
            Class.forName(MSSQL_DRIVER_NAME);//No I18N
        }//No I18N
        else if ("mysql".equals(stype)) {      //No I18N
            dbUrl = "jdbc:mysql://" + server + ":" + port + "/";    //No I18N
            Class.forName("org.gjt.mm.mysql.Driver");    //No I18N
        }
        else if("postgres".equals(stype)) {
            dbUrl = "jdbc:postgresql://" + server + ":" + port + "/postgres";
            Class.forName("org.postgresql.Driver");
        }
        Connection conn = null;
        try {
            if(isWinAuthType){
                conn = DriverManager.getConnection(dbUrl);
            } else{
                conn = DriverManager.getConnection(dbUrl, user, pword);
            }
        }
        catch (Exception e) {
            // Messages are matched by substring. Only the "refused" test is case-sensitive, and
            // indexOf > 0 requires the text to start after the first character. A refused
            // connection on any type other than mssql, postgres included, gets the mysql key.
            if (e.getMessage().indexOf("refused") > 0) {
                if ("mssql".equals(stype)) {
                    isRunning = "admp.changedb.alert.mssql_server_not_running_reasons";//No I18N
                }
                else {
                    isRunning = "admp.changedb.alert.mysql_server_not_running_reasons";//No I18N
                }
            }
            else if (e.getMessage().toLowerCase().indexOf("access denied") > 0) {//No I18N
                isRunning = "admp.changedb.alert.access_denied_check_username_password";//No I18N
            }
            else if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) {//No I18N
                isRunning = "admp.changedb.alert.invalid_port_number";//No I18N
            }
            else if(e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {//No I18N
                isRunning = "Unknown Host "+server+" : Please check the server name you have entered";//No I18N
            }
            else { //No I18N
                isRunning = e.getMessage();
                e.printStackTrace();
            }
        } finally {
            if(conn != null && !conn.isClosed() ) {
                conn.close();
            }
        }

        return isRunning;
  }

    /**
     * Gets the parameters to be updated in database_params.conf
     * @param server
     * @param host
     * @param port
     * @param dbName
     * @param user
     * @param pwd
     * @return
     * @throws Exception 
     */
    public static Properties getUpdatedDBParams(String server, String host, String port, String dbName, boolean isWinAuthType, String user, String pwd, String instanceName) throws Exception {

        // Produces the full set of properties to write to database_params.conf for the chosen
        // server. mysql and postgres store the password only when one was entered and always store
        // username. mssql stores both under SQL Server authentication and neither under Windows
        // authentication, which isWinAuthType later detects from the missing username. Pool bounds
        // of 1 to 20, read-committed isolation, url, driver, adapter and SQL generator are set for
        // every type.
        Properties updatedDBConfig = new Properties();
        String connectionUrl = null;
        String driverName = null;
        String userName = user;
        String passWord = pwd;
        String dbAdapter = null;
        String sqlGenerator = null;
        String portNumber = port;

        EnDecryptAES256Impl enDecrypt = new EnDecryptAES256Impl();
        CryptoUtil.setEnDecryptInstance(enDecrypt);
        // if password is provided then it has to be AES encrypted 
        if (passWord != null) {
            // Encryption uses the AES-256 instance set into CryptoUtil just above, on every call.
            // An empty password is still encrypted, and for mssql that encrypted value is stored.
            passWord = CryptoUtil.encrypt(passWord);   //No I18N
        }

        if ("mysql".equals(server)) {//No I18N
            connectionUrl = "jdbc:mysql://" + host + ":" + portNumber + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8";//No I18N
            driverName = "org.gjt.mm.mysql.Driver";//No I18N
            dbAdapter = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";//No I18N
            sqlGenerator = "com.adventnet.db.adapter.mysql.MysqlSQLGenerator";//No I18N
            if (pwd != null && !pwd.equals("")) {
                updatedDBConfig.setProperty("password", passWord); // No I18N
            }
            updatedDBConfig.setProperty("username", userName); // No I18N
        }//No I18N
        else if ("mssql".equals(server)) {//No I18N
            connectionUrl = MSSQL_CONNECTION_STRING + host;
            if (port != null && !port.equalsIgnoreCase("")) {
                connectionUrl += (":"+ port);
            }
            else if (instanceName != null && !instanceName.equals("")) {
                connectionUrl += (";instance=" + instanceName);
            }
            connectionUrl += (";databaseName=" + dbName +";ssl=request");
            driverName = MSSQL_DRIVER_NAME;//No I18N
            dbAdapter = "com.adventnet.db.adapter.mssql.MssqlDBAdapter";//No I18N
            sqlGenerator = "com.adventnet.db.adapter.mssql.MssqlSQLGenerator";//No I18N
            if (!isWinAuthType) { //"admp.changedb.radio.sql_server_authentication"

                updatedDBConfig.setProperty("password", passWord);//No I18N                
                updatedDBConfig.setProperty("username", userName);//No I18N
            }//No I18N
            else {
                connectionUrl += (";integratedSecurity=true");//No I18N                
            }
            updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.mssql.MssqlExceptionSorter");//No I18N            
        }//No I18N
        else if ("postgres".equals(server)) {
            connectionUrl = "jdbc:postgresql://" + host + ":" + portNumber + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8";
            driverName = "org.postgresql.Driver";
            dbAdapter = "com.adventnet.db.adapter.postgres.PostgresDBAdapter";
            sqlGenerator = "com.adventnet.db.adapter.postgres.PostgresSQLGenerator";
            if (pwd != null && !pwd.equals("")) {
                updatedDBConfig.setProperty("password", passWord); // No I18N
            }
            updatedDBConfig.setProperty("username", userName); // No I18N
            updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.postgres.PostgresExceptionSorter");
        }
        updatedDBConfig.setProperty("minsize", "1");//No I18N
        updatedDBConfig.setProperty("maxsize", "20");//No I18N
        updatedDBConfig.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");//No I18N

        updatedDBConfig.setProperty("url", connectionUrl); // No I18N
        updatedDBConfig.setProperty("drivername", driverName); // No I18N
        updatedDBConfig.setProperty("dbadapter", dbAdapter); // No I18N
        updatedDBConfig.setProperty("sqlgenerator", sqlGenerator); // No I18N

        return updatedDBConfig;
    }

    /**
     * Updates the database_params.conf with the properties provided
     * @param updatedDBConfig
     * @throws Exception 
     */
    public void updateDBConfigFile(String server, String host, String port, String dbName, boolean isWinAuthType, String user, String pwd, Properties updatedDBConfig, String instanceName, boolean isStartDBServer) throws Exception {

        // A null updatedDBConfig is rebuilt from the other arguments; when a config is supplied,
        // only server and isStartDBServer among the other arguments are still used.
        if (updatedDBConfig == null) {
            updatedDBConfig = getUpdatedDBParams(server, host, port, dbName, isWinAuthType, user, pwd, instanceName);
        }
        String dbParamsFile = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "database_params.conf";//No I18N
        String dbPersistenceConfFile = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "customer-config.xml";//No I18N
        // Update customer-config.xml file with the db details
        updateXMLFile(server, dbPersistenceConfFile, String.valueOf(isStartDBServer));
        // customer-config.xml is updated first, so an XML failure throws before
        // database_params.conf is touched. The current database_params.conf is then copied over
        // database_params_postgres.conf; a failed copy is only printed and the rewrite still goes
        // ahead.
        try {
            String copyFile = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "database_params_postgres.conf";
            Files.copy(Paths.get(dbParamsFile), Paths.get(copyFile), StandardCopyOption.REPLACE_EXISTING);
        }//No I18N
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // FileOutputStream truncates the file, so only the keys in updatedDBConfig remain. Each is
        // written as "key = value" in the Properties table's unsorted iteration order, using the
        // platform default charset, and values are written as they are, without the escaping that
        // Properties.store would apply.
        OutputStream out = new FileOutputStream(dbParamsFile);
        for (Enumeration e = updatedDBConfig.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String configLine = key + " = " + updatedDBConfig.getProperty(key) + "\n";
            byte[] buf = configLine.getBytes();
            out.write(buf);
        }//No I18N
        out.close();
    }

    /**
     * Makes sure DBName, StartDBServer and DSAdapter entries exist under extended-configurations
     * with the new values, then writes the whole document back over the same file. serverdir holds
     * the file path, not a directory. When the file is missing, only mssql gets a file, from the
     * MSSQL_PARAMS template; for other servers nothing is written.
     */
    private void updateXMLFile(String newDBServer, String serverdir, String isStartDBServer) throws Exception {

        DocumentBuilder docBuilder;
        Document document;
        File persistanceConfiguration = new File(serverdir);

        if (persistanceConfiguration.exists()) {
            DocumentBuilderFactory docFactory = SMSServerUtil.getSafeDocumentBuilderFactory();
            docBuilder = docFactory.newDocumentBuilder();
            document = docBuilder.parse(new FileInputStream(persistanceConfiguration));
            document.setXmlStandalone(true);
            // Each flag is true when the entry already existed or when the lookup failed, and the
            // loop below overwrites values only for those entries.
            boolean dbNameExist = addIfNotExist(document, "DBName", newDBServer);//No I18N
            boolean startDBServerExist = addIfNotExist(document, "StartDBServer", isStartDBServer);
            boolean dsAdapterExist = addIfNotExist(document, "DSAdapter", newDBServer);//No I18N
            NodeList attributes = document.getElementsByTagName("configuration");
            for (int i = 0; i < attributes.getLength(); i++) {
                Element ele = (Element) attributes.item(i);
                String attributeName = ele.getAttribute("name");

                // entries that were just added already carry the new value
                if (("DBName".equals(attributeName)) && (dbNameExist)) {//No I18N
                    ele.setAttribute("value", newDBServer);
                }//No I18N
                if (("StartDBServer".equals(attributeName)) && (startDBServerExist)) {//No I18N
                    ele.setAttribute("value", isStartDBServer);
                }//No I18N

                if (("DSAdapter".equals(attributeName)) && (dsAdapterExist)) {//No I18N
                    ele.setAttribute("value", newDBServer);
                }
            }

            // The default transformer writes the file back in place with indentation on, including
            // any entries appended above.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("indent", "yes");//No I18N           
            StreamResult result = new StreamResult(new File(serverdir));
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);

        }
        else {
            if ("mssql".equals(newDBServer)) {
                try(FileWriter fileWriter = new FileWriter(serverdir);
                        PrintWriter printWriter = new PrintWriter(fileWriter);){
                    printWriter.print(MSSQL_PARAMS);
                }
            }
        }
    }

    private static boolean addIfNotExist(Document document, String name, String value) {
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xPath.compile("//extended-configurations/configuration[@name ='" + name + "']");//No I18N            
            Object result = expr.evaluate(document, XPathConstants.NODESET);
            NodeList nodes = (NodeList) result;
            if (nodes == null || nodes.getLength() == 0) {
                NodeList rootList = document.getElementsByTagName("extended-configurations");//No I18N
                Element extdConf = (Element) rootList.item(0);
                Element dbNameConf = document.createElement("configuration");//No I18N          
                Attr nameAttribute = document.createAttribute("name");//No I18N
                nameAttribute.setValue(name);
                Attr valueAttribute = document.createAttribute("value"); //No I18N
                valueAttribute.setValue(value);
                dbNameConf.setAttributeNode(nameAttribute);
                dbNameConf.setAttributeNode(valueAttribute);
                extdConf.appendChild(dbNameConf);
                return false;
            }
            return true;
        }//No I18N
        catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
    
    /**
     * Returns "BCP OK" when bcp.exe and bcp.rll exist in server.home's bin directory and running
     * bcp.exe -? through cmd prints at least one line. A silent run gives the native-client
     * message key, and missing files give the copy-files key. The process starts in the JVM's
     * working directory, so cmd finds bcp.exe there or on the PATH, not necessarily in bin. An
     * exception while starting or reading is printed and leaves "BCP OK".
     */
    public static String checkBCPFiles() {
        String bcpError = "BCP OK";
        String binDir = System.getProperty("server.home") + File.separator + "bin" + File.separator; //No I18N
        File bcpexe = new File(binDir+"bcp.exe");
        File bcprll = new File(binDir+"bcp.rll");
        
        if(bcpexe.exists() && bcprll.exists()){
            BufferedReader in = null;
            try {
                Process p = new ProcessBuilder("cmd", "/c", "bcp.exe", "-?").start();//No I18N
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String bcpOut = in.readLine();

                if (bcpOut == null) {
                    bcpError = "admp.changedb.alert.install_sql_native_client";
                }
            }//No I18N
            catch (Exception ex) {
                ex.printStackTrace();
            }//No I18N
            finally{
                if(in != null){
                    try {
                        in.close();
                    }//No I18N
                    catch (Exception ee) {
                        ee.printStackTrace();
                    }//No I18N
                }
            }
        }//No I18N
        else {
            bcpError = "admp.changedb.alert.copy_paste_bcp_files";
        }
        return bcpError;
    }    
    
    /**
     * Runs bcp.exe through cmd.exe as bcp <query> queryout query.out -S server[\instance] -c,
     * adding -T for Windows authentication or -U user otherwise. It returns everything the process
     * printed, with lines joined without separators. Any failure is printed, and whatever output
     * was collected, possibly empty, is returned; query.out is created relative to the process's
     * working directory.
     */
    private static String executeBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String query, String instanceName) {
        
        String output = "";
        BufferedReader in = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command().add("cmd.exe");//No I18N
            processBuilder.command().add("/c");//No I18N
            processBuilder.command().add("bcp.exe");//No I18N
            processBuilder.command().add(query);
            processBuilder.command().add("queryout");//No I18N
            processBuilder.command().add("query.out");//No I18N
            processBuilder.command().add("-S");//No I18N
            // The server argument is server\instance, or the server alone when no instance name is
            // given. Each part is escaped for cmd.exe, which also interprets the arguments.
            String bcpServer = EscapeUtil.escapeCMDChars(serverName);
            if (instanceName != null && !instanceName.isEmpty()) {
                bcpServer += "\\"+EscapeUtil.escapeCMDChars(instanceName);//No I18N
            }
            processBuilder.command().add(bcpServer);
            processBuilder.command().add("-c");//No I18N
            if (isWinAuthType) {
                processBuilder.command().add("-T");//No I18N
            }
            else {
                processBuilder.command().add("-U");//No I18N
                processBuilder.command().add(EscapeUtil.escapeCMDChars(userName));//No I18N
            }
            Process p = processBuilder.start();
            // the password is passed through the process input instead of the command line
            if (pwd != null && !pwd.isEmpty()) {
                // The writer is closed right after the password, which ends the process's standard
                // input before its output is read.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                bw.write(pwd);
                bw.flush();
                bw.close();
            }
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            // Reading until end of stream waits until bcp closes its output, normally when it
            // exits.
            while ((line = in.readLine()) != null) {
                output += line;
            }
        }//No I18N
        catch (Exception ex) {
            ex.printStackTrace();
        }//No I18N
        finally{
            if(in != null){
                try {
                    in.close();
                }//No I18N
                catch (Exception ee) {
                    ee.printStackTrace();
                }//No I18N
            }
        }
        
        return output;
    }
    
    /**
     * Tests bcp connectivity with a query on INFORMATION_SCHEMA.Tables. Output mentioning Named
     * Pipes gives the remote-connections hint, and any other output, including none at all, gives
     * "BCP OK".
     */
    public static String checkBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String instanceName) {
        String queryOut = executeBCPQuery(serverName, isWinAuthType, userName, pwd, "select * from INFORMATION_SCHEMA.Tables", instanceName);
        return (queryOut.indexOf("Named Pipes") != -1 ? "Please enable the option Using both TCP/IP and named pipes in Remote Connections.\n For more information click on OK" : "BCP OK");
    }

    /**
     * Describes the bundled database for whatever getActiveDB reports from the current
     * configuration.
     */
    public static HashMap getInbuildDBDetails() throws Exception {
        String activeDBName = getActiveDB();
        return getInbuildDBDetails(activeDBName);
    }

    /**
     * An mssql argument, in any case, is replaced by getDBName's check for a bundled mysql
     * directory. Only exactly "mysql" gives the MySQL details with user root; any other value,
     * postgres or otherwise, gets the bundled PostgreSQL details with user postgres. Both cases
     * share database adsm on localhost with port 33306 stored as a Long, and the map is printed to
     * standard output.
     */
    public static HashMap getInbuildDBDetails(String dbServer) throws Exception {
        HashMap dbDetails = new HashMap();
        if(dbServer.equalsIgnoreCase("mssql")) {
            dbServer = getDBName();
        }
        if (dbServer.equals("mysql")) {
            dbDetails.put("DB_SERVER_TYPE", "MySQL Server");//No I18N
            dbDetails.put("USERNAME", "root");//No I18N
        }
        else {
            dbDetails.put("DB_SERVER_TYPE", "Bundled PostgreSQL Server");//No I18N
            dbDetails.put("USERNAME", "postgres");//No I18N
        }
        dbDetails.put("DB_SERVER_NAME", dbServer);//No I18N
        dbDetails.put("DB_NAME", "adsm");//No I18N
        dbDetails.put("HOST_NAME", "localhost");//No I18N
        dbDetails.put("PORT", 33306L);//No I18N
        System.out.println(dbDetails);
        return dbDetails;
    }

    /**
     * Reports mysql when a mysql directory exists under server.home, and postgres otherwise.
     */
    private static String getDBName() {
        String dbName = "postgres";
        String dbHome = System.getProperty("server.home") + File.separator + "mysql";
        File file = new File(dbHome);
        if (file.exists()) {
            dbName = "mysql";
        }
        return dbName;
    }
}
