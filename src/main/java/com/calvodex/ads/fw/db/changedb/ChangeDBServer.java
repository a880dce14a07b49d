package com.calvodex.ads.fw.db.changedb;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.StopDB;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.tools.prevalent.LUtil;
import com.calvodex.ads.fw.common.adapter.BouncyCastleAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.onpremise.util.SevenZipUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.MickeyLiteUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;
import com.zoho.net.handshake.HandShakeClient;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeDBServer {

    private String separator = File.separator;
    private PrintWriter log = null;
    /**
     * Resource bundle for every localized message this class returns or shows. main and
     * checkAndDownloadPgsqlFolder load it, the two server-running checks load it when it is null,
     * and setADSResourceBundle lets a caller supply it. checkAccessAndDownloadPgsql and
     * downloadBundledPgsql read it without a null check, so one of those must have run first.
     */
    private static ADSResourceBundle rb = null;
    /**
     * Title for the GUI prompts main shows at the end, built once from the product.name system
     * property and the localized change-DB error text.
     */
    private static String alertTitle = null;
    private static final Logger LOGGER = Logger.getLogger(ChangeDBServer.class.getName());
    private static String osName = System.getProperty("os.name");
    /**
     * Computed once from os.name. It picks .bat or .sh for the bundled-DB scripts and
     * setCommonEnv, wrapper.exe and sc versus service commands in main, and copyURLToFile versus
     * wget in downloadBundledPgsql.
     */
    private static boolean isWindows = osName.toUpperCase().contains("WINDOWS");
    /**
     * Set only after changePostgresPassword has both altered the user and stored the new password,
     * so later calls in the same JVM skip the change while a failed attempt can still be retried.
     */
    private static boolean isPostgresUserPasswordChanged = false;
    /**
     * Set by main from the destination IS_BUNDLED flag and read again in main's catch block to
     * stop the bundled destination database after a failure. getUpdatedDBParams declares a local
     * of the same name and never touches this field.
     */
    private static boolean isBundled = false;
    /**
     * main calls getUpdatedDBParams once for the table migration, and updateDBConfigFile calls it
     * a second time. This flag keeps the second call from generating and writing a second,
     * different mssql master key password.
     */
    private static boolean isMssqlCustomMasterKeyPwdUpdated = false;
    /**
     * Product-specific handler created on first use through WhitelistedReflectionHandler from the
     * ads.migration.impl.class service property, defaulting to ChangeDBImpl. checkPgBundleHashCode
     * and updateDBConfigFile share the instance.
     */
    private static ChangeDBImpl changeDBProductHandler = null;
    /**
     * The mssql masterkey.password value read from the persistence configuration just before
     * getUpdatedDBParams overwrote it. It is non-null only after that overwrite, and main's catch
     * block passes it back to updateMasterKeyPwd to restore the earlier setting.
     */
    private static String oldMasterKeyPwd = null;

    /**
     * Runs in two modes chosen by args[0]: "migrateOffline" only spawns a new JVM through
     * migrateOffline, while any other value is the server home for an in-process migration. After
     * an in-process attempt the finally block always closes the process streams and stops the
     * loading GUI. Outside console mode it also shows the success or failure prompt and exits the
     * JVM.
     */
    public static void main(String[] args) throws Exception {
        if (args[0] != null && args[0].equals("migrateOffline")) {
            migrateOffline(Arrays.asList(args));
        } else {
            // Stays true unless the catch block runs; the finally block uses it to choose the
            // success or failure prompt.
            boolean status = true;
            String port1 = "";
            BufferedReader reader1 = null;
            InputStream error = null;
            try {
                boolean migrate = true;
                int dbPropArgIndex = 1;
                System.setProperty("server.home", args[0]);
                // Records this JVM's process id as the MigrationPID migration property: the part
                // of the runtime name before '@', so "4120@host" gives "4120".
                ChangeDBMigrationAlert.setMigrationProperties("MigrationPID", ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
                rb = I18N.getSystemInstance().getSystemBundle();
                alertTitle = System.getProperty("product.name") + " - " + rb.getString("ads.system.changedb.changedb_error");
                LoggerUtil.initLog("ChangeDB");
                LOGGER.info("Server home..... " + System.getProperty("server.home"));
                LOGGER.info("library path..... " + System.getProperty("java.library.path"));
                // An explicit "false" in args[1] turns off migration, so the configuration files
                // are only pointed at the destination, with no table copy and no product restart.
                if (args.length >= 2 && args[1] != null && args[1].equalsIgnoreCase("false")) {
                    migrate = false;
                }
                // Argument layout: args[0] is the server home and args[1] an optional "false"
                // flag. With exactly three arguments the destination JSON is read from args[2];
                // otherwise it is read from args[1].
                if (args.length == 3) {
                    dbPropArgIndex = 2;
                }
                // The destination settings arrive as one JSON object and become Properties. Keys
                // read by this class include DESTINATION_DB, HOST, PORT, DB_NAME, USERNAME,
                // PASSWORD, IS_BUNDLED, MIGRATE_DATA and SUPERUSER_PASS. PORT is kept in port1 so
                // the catch block can stop a bundled destination on it.
                Properties destProps = JSONUtil.getProperties(new JSONObject(args[dbPropArgIndex]));
                isBundled = Boolean.parseBoolean((String) destProps.get("IS_BUNDLED"));
                port1 = (String) destProps.get("PORT");
                // Config-only branch for migrate false. Every other case runs the full sequence:
                // wait for the product to stop, copy the tables, rewrite the configuration and
                // restart the product.
                if (args.length != 1 && !migrate) {
                    updateDBConfigFile(destProps);
                } else {
                    XMLHandler xml = new XMLHandler("server.xml");
                    JSONObject conSettings = xml.getConnectionSettings();
                    // Uses the HTTP port from server.xml when present, otherwise the HTTPS value;
                    // the chosen string must parse as an integer.
                    int prodPort = Integer.valueOf(conSettings.optString("HTTP", conSettings.getString("HTTPS")));
                    LOGGER.info("Product port : " + prodPort);
                    HandShakeClient handShakeClient = HandShakeUtil.getHandShakeClient("localhost", prodPort);
                    // Polls every two seconds until HandShakeUtil returns no client for the
                    // product port, so the table copy begins only after the running product stops
                    // answering there.
                    while (handShakeClient != null) {
                        handShakeClient = HandShakeUtil.getHandShakeClient("localhost", prodPort);
                        LOGGER.info("waiting for handshake...");
                        Thread.sleep(2000);
                    }
                    LOGGER.info("Migration starting..... ");
                    // The connection properties come from getUpdatedDBParams. For an mssql
                    // destination that call may already generate and write a new master key
                    // password and set oldMasterKeyPwd.
                    DBMigrationUtil.migrateTables((String) destProps.get("DESTINATION_DB"), getUpdatedDBParams(destProps));
                    LOGGER.info("Migration over.... ");
                    // Once the tables are copied, removes a .lock file resolved against the
                    // working directory.
                    File lock = new File(".lock");
                    if (lock.exists()) {
                        lock.delete();
                    }
                    LOGGER.info("Updating config files.... ");
                    // If the product currently runs on the built-in postgres, that server is
                    // stopped through the StopBundledDB script, using the port from its configured
                    // URL, before the configuration is switched to the destination.
                    if (DBUtil.isBuiltInDB() && "postgres".equals(CommonUtil.getDBServerName())) {
                        URI connectionURI = ChangeDBHandler.getDBUrlProperties("url");
                        ProcessUtil.executeAdsfScriptFile("StopBundledDB" + (isWindows ? ".bat" : ".sh"), Integer.toString(connectionURI.getPort()), true);
                    }
                    // updateDBConfigFile rebuilds the datasource properties and rewrites
                    // database_params.conf, the persistence settings, wrapper.conf and
                    // setCommonEnv. The bundled destination database is stopped only after this,
                    // on the destination PORT.
                    updateDBConfigFile(destProps);
                    if (isBundled) {
                        ProcessUtil.executeAdsfScriptFile("StopBundledDB" + (isWindows ? ".bat" : ".sh"), port1, true);
                    }
                    // Success is recorded before the product is started. An exception during
                    // startup still reaches the catch block, which records Failed.
                    ChangeDBMigrationAlert.setMigrationProperties("Migration", "Success");
                    LOGGER.info("Starting product.... ");
                    String serverHome = System.getProperty("server.home");
                    Properties prop = getProperties(serverHome + File.separator + "conf" + File.separator + "wrapper.conf");
                    String wrapperPath = serverHome + ObjectFactory.getServiceProperty("ads.wrapper.path", File.separator + "conf" + File.separator + "wrapper.conf");
                    // The service name comes from ads.onprem.service.name, defaulting to
                    // wrapper.ntservice.name in conf/wrapper.conf. wrapperPath likewise defaults
                    // to conf/wrapper.conf under the server home.
                    String serviceName = ObjectFactory.getServiceProperty("ads.onprem.service.name", prop.get("wrapper.ntservice.name").toString());
                    String[] productServiceCommand;
                    String[] productWrapperCommand;
                    String[] serviceQuery;
                    // On Windows the service command is wrapper.exe -t with the wrapper
                    // configuration, and the fallback runs wrapper.exe with the configuration
                    // alone. Elsewhere the service command is "service <name> start", and the
                    // fallback runs the wrapper binary with wrapper.daemonize=TRUE.
                    if (isWindows) {
                        productServiceCommand = new String[]{serverHome + File.separator + "bin" + File.separator + "wrapper.exe", "-t", wrapperPath};
                        productWrapperCommand = new String[]{serverHome + File.separator + "bin" + File.separator + "wrapper.exe", wrapperPath};
                        serviceQuery = new String[]{"sc", "query", "\"" + serviceName + "\""};
                    } else {
                        productServiceCommand = new String[]{"service", serviceName, "start"};
                        productWrapperCommand = new String[]{serverHome + File.separator + "bin" + File.separator + "wrapper", wrapperPath, "wrapper.daemonize=TRUE"};
                        serviceQuery = new String[]{"service", serviceName, "status"};
                    }
                    // The status query's standard output is read to its end and concatenated
                    // without line breaks, so the checks below match substrings across lines.
                    Process process = Runtime.getRuntime().exec(serviceQuery);
                    error = process.getInputStream();
                    reader1 = new BufferedReader(new InputStreamReader(error));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader1.readLine()) != null) {
                        out.append(line);
                    }
                    LOGGER.info("Service detatils:" + out.toString());
                    // The direct wrapper command replaces the service command when the query
                    // printed nothing, on any platform, or when on Windows its output contains
                    // "FAILED 1060".
                    if ((isWindows && (out.toString().contains("FAILED 1060"))) || out.toString().isEmpty()) {
                        productServiceCommand = productWrapperCommand;
                    }
                    process = Runtime.getRuntime().exec(productServiceCommand);
                    error = process.getInputStream();
                    // available() is read again on each pass while read() consumes bytes, so only
                    // output already buffered is logged, one byte value per SEVERE entry. The loop
                    // does not wait for the started process.
                    for (int i = 0; i < error.available(); i++) {
                        LOGGER.log(Level.SEVERE, "" + error.read());
                    }
                    LOGGER.info("Is service : " + WrapperManager.isLaunchedAsService());
                    LOGGER.info("Product started.... ");
                }
            } catch (Throwable ex) {
                // Any Throwable, errors included, ends here. The failure is logged and recorded,
                // database servers that may be running are stopped, and a replaced mssql master
                // key password is written back.
                LOGGER.log(Level.SEVERE, "Exception occurred", ex);
                status = false;
                ChangeDBMigrationAlert.setMigrationProperties("Migration", "Failed");
                if (isBundled) {
                    ProcessUtil.executeAdsfScriptFile("StopBundledDB" + (isWindows ? ".bat" : ".sh"), port1, true);
                }
                // mysql is stopped through StopDB and a built-in postgres through
                // PersistenceInitializer. The server name comes from CommonUtil, so these follow
                // whatever configuration is in effect when the failure occurs.
                if ("mysql".equals(CommonUtil.getDBServerName())) {
                    StopDB.stopDBServer();
                }
                if ("postgres".equals(CommonUtil.getDBServerName()) && DBUtil.isBuiltInDB()) {
                    PersistenceInitializer.stopDB();
                }
                // oldMasterKeyPwd is set only after getUpdatedDBParams has written a new master
                // key password, so null here means there is nothing to restore.
                if (oldMasterKeyPwd != null) {
                    updateMasterKeyPwd(oldMasterKeyPwd);
                }
            } finally {
                if (reader1 != null) {
                    reader1.close();
                }
                if (error != null) {
                    error.close();
                }
                // Stops the separate loading GUI process recorded under DBMigrationLoadingGUIPID,
                // on both success and failure.
                ChangeDBHandler.stopDBMigration("DBMigrationLoadingGUIPID");
                // In GUI mode the prompt is shown first and the JVM is then ended with exit(0)
                // from a new thread, so the exit status is 0 after a failure too. Console mode
                // returns normally.
                if (!ChangeDBServerConsoleGUI.isConsole()) {
                    if (status) {
                        ChangeDBMigrationAlert.GUIMessagePrompt(rb.getString("ads.system.changedb.alert_migration_success"), alertTitle, false);
                    } else {
                        ChangeDBMigrationAlert.GUIMessagePrompt(MessageFormat.format(rb.getString("ads.system.changedb.alert_migration_failed"), rb.getString("ads.common.text.email")), alertTitle, true);
                    }

                    new Thread() {
                        @Override
                        public void run() {
                            Runtime.getRuntime().exit(0);
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Builds a java command that reruns this class's main in a separate JVM, with the classpath
     * from args[1], native libraries from lib/native under server.home, and ".." as the child's
     * server home. The child gets "false" when args[2] does not parse as true, then args[3] as the
     * destination JSON when exactly four arguments are given, matching main's own argument layout.
     * Runtime.exec starts the process without waiting for it, and exceptions are only printed.
     */
    public static void migrateOffline(List<String> args) {
        try {
            String classPath = args.get(1);
            boolean isMigrateEnabled = Boolean.parseBoolean(args.get(2));
            int dbPropArgIndex = 3;
            String productHome = System.getProperty("server.home");
            String command = "java -cp \"" + classPath + "\" -Djava.library.path=\"" + productHome + File.separator
                    + "lib" + File.separator
                    + "native\"  -Djava.util.logging.manager=\"org.apache.juli.ClassLoaderLogManager\" -Duser.language=\"en\" -Dfile.encoding=\"utf8\" com.calvodex.ads.fw.db.changedb.ChangeDBServer \"..\"";
            if (!isMigrateEnabled) {
                command = command + " \"false\"";
            }
            if (args.size() == 4) {
                // Double quotes inside the JSON are backslash-escaped before it is wrapped in
                // quotes. For example, {"PORT":"5432"} is appended as "{\"PORT\":\"5432\"}".
                String encoded = args.get(dbPropArgIndex).replace("\"", "\\\"");
                command = command + " \"" + encoded + "\"";
            }
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the datasource properties that main hands to DBMigrationUtil and that
     * updateDBConfigFile stores in database_params.conf. The password is encrypted once through
     * ChangeDBHandler. Driver, adapter and SQL generator class names come from
     * conf/DefaultDBProps.properties under the mysql_, mssql_ or pgsql_ prefix. For any other
     * DESTINATION_DB the url and class names stay null; Properties.setProperty rejects null
     * values, so the call throws at the common settings.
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
        String superUserPass = (String) destDBProps.get("SUPERUSER_PASS");
        Boolean isWinAuthType = Boolean.parseBoolean((String) destDBProps.get("IS_WIN_AUTH"));
        String pgsqlConfPath = System.getProperty("server.home") + "/conf/DefaultDBProps.properties";
        Properties defaultDBProps = getProperties(pgsqlConfPath);
        Boolean status = Boolean.parseBoolean((String) destDBProps.get("MIGRATE_DATA"));
        Boolean isSuperpassRequired = Boolean.parseBoolean((String) destDBProps.get("IS_SUPERPASS_REQUIRED"));
        Boolean isBundled = Boolean.parseBoolean((String) destDBProps.get("IS_BUNDLED"));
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
        } else if ("mssql".equals(destDB)) {
            // getMssqlConnectionUrl builds the URL from these settings. No instance name is passed
            // here, so the destination is addressed by host and port only.
            HashMap<String, Object> dbSettings = new HashMap<>();
            dbSettings.put("serverName", host);
            dbSettings.put("port", port);
            dbSettings.put("databaseName", dbName);
            dbSettings.put("isWinAuth", isWinAuthType);
            dbSettings.put("domain", domain);
            connectionUrl = getMssqlConnectionUrl(dbSettings);
            // Username and password are optional for mssql, where Windows authentication may
            // supply the identity; empty values are left out of the properties.
            if ((userName != null) && (!userName.equals(""))) {
                updatedDBConfig.setProperty("username", userName);
            }
            if (passWord != null && !"".equals(passWord)) {
                updatedDBConfig.setProperty("password", passWord);
            }
            driverName = defaultDBProps.getProperty("mssql_drivername");
            dbAdapter = defaultDBProps.getProperty("mssql_dbadapter");
            sqlGenerator = defaultDBProps.getProperty("mssql_sqlgenerator");
            updatedDBConfig.setProperty("exceptionsorterclassname", defaultDBProps.getProperty("mssql_exceptionsorterclassname"));
            // The master key password is regenerated only when three things hold:
            // ads.changedb.custom_masterkey_password_length is set, the flag shows no earlier
            // regeneration in this JVM, and the current mssql persistence configuration already
            // has masterkey.password. The length must parse as an int, or NumberFormatException
            // propagates.
            String isCustomMasterKeyPasswdLengthProvided = ObjectFactory.getServiceProperty("ads.changedb.custom_masterkey_password_length");
            if ((isCustomMasterKeyPasswdLengthProvided != null) && (!isMssqlCustomMasterKeyPwdUpdated)) {
                int passwordLength = Integer.parseInt(isCustomMasterKeyPasswdLengthProvided);
                PersistenceInitializer.loadPersistenceConfigurations();
                Properties propVal = PersistenceInitializer.getConfigurationProps("mssql");
                if (propVal.getProperty("masterkey.password") != null) {
                    // Order matters here. The new password goes into the returned properties and
                    // is written encrypted to the persistence configuration. Only then are the
                    // value read before the write kept in oldMasterKeyPwd and the flag set.
                    String generatedMasterKeyPasswd = getMasterKeyPwd(passwordLength);
                    updatedDBConfig.setProperty("masterkey.password", generatedMasterKeyPasswd);
                    updateMasterKeyPwd(generatedMasterKeyPasswd);
                    oldMasterKeyPwd = propVal.getProperty("masterkey.password");
                    isMssqlCustomMasterKeyPwdUpdated = true;
                }
            }
        } else if ("postgres".equals(destDB)) {
            connectionUrl = "jdbc:postgresql://" + host + ":" + port + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8&sslmode=disable";
            updatedDBConfig.setProperty("username", userName);
            if (passWord != null && !"".equals(passWord)) {
                updatedDBConfig.setProperty("password", passWord);
            }
            driverName = defaultDBProps.getProperty("pgsql_drivername");
            dbAdapter = defaultDBProps.getProperty("pgsql_dbadapter");
            sqlGenerator = defaultDBProps.getProperty("pgsql_sqlgenerator");
            updatedDBConfig.setProperty("exceptionsorterclassname", defaultDBProps.getProperty("pgsql_exceptionsorterclassname"));
        }
        // Pool size 1 to 20 and READ_COMMITTED isolation are fixed for every destination type.
        updatedDBConfig.setProperty("minsize", "1");
        updatedDBConfig.setProperty("maxsize", "20");
        updatedDBConfig.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");
        updatedDBConfig.setProperty("url", connectionUrl);
        updatedDBConfig.setProperty("drivername", driverName);
        updatedDBConfig.setProperty("dbadapter", dbAdapter);
        updatedDBConfig.setProperty("sqlgenerator", sqlGenerator);
        // The superuser password is kept only for a bundled destination when MIGRATE_DATA is false
        // or IS_SUPERPASS_REQUIRED is true, and it is encrypted the same way as the user password.
        // Missing flags parse as false.
        if ((isBundled && !status) || (isBundled && isSuperpassRequired)) {
            superUserPass = ChangeDBHandler.getEncryptedPassword(superUserPass);
            updatedDBConfig.setProperty("superuser_pass", superUserPass);
        }
        return updatedDBConfig;
    }

    /**
     * Generates a master key password of the given length from the characters of the matrix
     * string, through StringUtil.generateUniqueCode with a HASH_DRBG secure random source.
     */
    private static String getMasterKeyPwd(int passwordLength) throws Exception {
        String matrix = "ABCDEFGHIJKLM$#%NOPQRSTUVWXYZ$#%0123456789$#%abcdefghijklmn$#%opqrstuvwxyz$#%0123456789$#%";
        return StringUtil.generateUniqueCode(passwordLength, matrix, BouncyCastleAdapter.SecureRandomDRBGType.HASH_DRBG);
    }

    /**
     * Encrypts the password with the algorithm named by the persistence cryptAlgo setting and
     * writes it as masterkey.password in the mssql section of the extended persistence
     * configuration, passing null for the other three maps. main uses this both to install a new
     * password and to restore the old one.
     */
    private static void updateMasterKeyPwd(String password) throws Exception {
        int cryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));
        HashMap<String, Properties> encryptedSqlMap = new HashMap<>();
        Properties encryptedSqlProps = new Properties();
        encryptedSqlProps.put("masterkey.password", CryptoUtil.encrypt(password, cryptAlgo));
        encryptedSqlMap.put("mssql", encryptedSqlProps);
        ConfigurationParser.writeExtendedPersistenceConfFile(null, encryptedSqlMap, null, null);
    }

    /**
     * Checks whether the database exists in the source specified
     *
     * @param stype         Server type for which DB needs to be checked
     * @param server        Server name for which DB needs to be verified
     * @param port          Port for the specified server
     * @param dbName        Database name which needs to be verified
     * @param isWinAuthType whether windows authentication is used
     * @param domain        domain for windows authentication
     * @param user          User name with which db connect needs to be established
     * @param pword         Password for the user
     * @param instanceName  mssql instance name
     * @return "true" or "false", or the error message if the check failed
     */
    static String isDBExists(String stype, String server, String port, String dbName, boolean isWinAuthType, String domain, String user, String pword, String instanceName) throws Exception {
        // The URL has no database name (postgres connects to the "postgres" database), so the
        // check runs against the server catalog.
        String conUrl = getConnectionURL(stype, server, port, isWinAuthType, domain, instanceName);
        // getConnectionURL runs outside the try, so its validation failures propagate as
        // exceptions. For an unsupported stype it returns an empty URL, getConnection fails, and
        // that failure's message is returned.
        String query = null;
        if ("mssql".equalsIgnoreCase(stype)) {
            query = "SELECT * FROM master.dbo.sysdatabases WHERE name =?";
        } else if ("mysql".equalsIgnoreCase(stype)) {
            query = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?";
        } else if ("postgres".equalsIgnoreCase(stype)) {
            query = "SELECT * from pg_database WHERE datname=?;";
        }
        String dbUrl = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rstSet = null;
        String message = "true";
        try {
            conn = DriverManager.getConnection(conUrl, user, pword);
            stmt = conn.prepareStatement(query);
            stmt.setString(1, dbName);
            rstSet = stmt.executeQuery();
            // Any matching row means the database exists; the row's columns are not read.
            if (rstSet.next()) {
                message = "true";
            } else {
                message = "false";
            }
        } catch (Exception e) {
            // On failure the exception message replaces "true" or "false", so callers must compare
            // against those exact strings.
            message = e.getMessage();
        } finally {
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception conE) {
                conE.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception stE) {
                stE.printStackTrace();
            }
            try {
                if (rstSet != null) {
                    rstSet.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Creates a DB in the source specified
     *
     * @param stype         Server type for which DB needs to be created
     * @param server        Server name in which DB needs to be created
     * @param port          Port for the specified server
     * @param dbName        Database name which needs to be created
     * @param isWinAuthType whether windows authentication is used
     * @param domain        domain for windows authentication
     * @param user          User name with which the db connect needs to be established
     * @param pword         Pssword for the user
     * @param instanceName  mssql instance name
     * @return the execution message, or "syntax" if the database name is invalid
     */
    static String createDB(String stype, String server, String port, String dbName, boolean isWinAuthType, String domain, String user, String pword, String instanceName) throws Exception {
        // As in isDBExists, the URL targets the server rather than a database, and validation
        // errors from getConnectionURL propagate.
        String conUrl = getConnectionURL(stype, server, port, isWinAuthType, domain, instanceName);
        // The name is concatenated into the CREATE statement, so only letters, digits and
        // underscores are accepted: "ads_01" passes and "ads-01" returns "syntax". An empty name
        // also matches the pattern, and executeQuery then returns the failure message for the
        // resulting statement.
        if (dbName.matches("^[a-zA-Z0-9_]*$")) {
            return executeQuery(conUrl, user, pword, "create database " + dbName, isWinAuthType);
        } else {
            return "syntax";
        }
    }

    /**
     * Drops the existing bundled database
     */
    protected static void dropExistingDB(String conUrl, String user, String pword) throws Exception {
        // Drops the bundled database named by dbname in ChangeDBHandler's bundled properties, over
        // the given server-level connection. SQL errors propagate wrapped in a new SQLException.
        // Any other exception, including the name check below, is logged and the method returns
        // normally.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rst = null;
        try {
            conn = DriverManager.getConnection(conUrl, user, pword);
            String dbName = ChangeDBHandler.getBundledDBProperties().get("dbname").toString();
            // Removing every letter, digit, '-' and '_' must leave nothing. A name such as "ads
            // db" leaves a space and is rejected.
            String whiteList = dbName.replaceAll("[A-Za-z0-9-_]", "");
            if (!whiteList.equals("")) {
                throw new Exception("invalid Database Name while whitelisting");
            }
            // The maintenance database "postgres" is never dropped, and IF EXISTS makes a missing
            // database a no-op.
            if (dbName != null && !dbName.equals("postgres")) {
                String query = "DROP DATABASE IF EXISTS " + dbName + ";";
                stmt = conn.prepareStatement(query);
                stmt.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new SQLException(ex);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception conE) {
                LOGGER.log(Level.SEVERE, conE.getMessage(), conE);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception stE) {
                LOGGER.log(Level.SEVERE, stE.getMessage(), stE);
            }
            try {
                if (rst != null) {
                    rst.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Get data from user DB params
     */
    private static String getDBParam(String columnName, ArrayList paramList) {
        // Returns the bundled property named columnName when its value appears in paramList,
        // otherwise null. Each loop pass repeats the same contains check, so the result equals a
        // single check. An empty list gives null, and a missing property makes prop.get throw,
        // which is logged and also gives null.
        String fetchedDBParam = null;
        try {
            JSONObject prop = ChangeDBHandler.getBundledDBProperties();
            String dbValue = prop.get(columnName).toString();
            for (int j = paramList.size() - 1; j >= 0; j--) {
                if (paramList.contains(dbValue)) {
                    fetchedDBParam = dbValue;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return fetchedDBParam;
    }

    /**
     * Checks whether the user_exists in the source specified
     */
    protected static boolean checkExistingUser(String conUrl, String superUser, String superPass) throws Exception {
        // Lists every role name in pg_catalog.pg_user and returns true when the bundled database's
        // configured username is among them. Example: with users postgres and adsuser and bundled
        // username adsuser, the result is true. SQL errors propagate wrapped; other errors are
        // logged and give false.
        boolean status = false;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rst = null;
        ArrayList<String> userList = new ArrayList<>();
        String userNames = null;
        try {
            conn = DriverManager.getConnection(conUrl, superUser, superPass);
            stmt = conn.createStatement();
            rst = stmt.executeQuery("SELECT usename FROM pg_catalog.pg_user;");
            while (rst.next()) {
                userNames = rst.getString("usename");
                userList.add(userNames);
            }
            if (getDBParam("username", userList) != null) {
                // existing user
                status = true;
            }
        } catch (SQLException ex) {
            throw new SQLException(ex);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception conE) {
                LOGGER.log(Level.SEVERE, conE.getMessage(), conE);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception stE) {
                LOGGER.log(Level.SEVERE, stE.getMessage(), stE);
            }
            try {
                if (rst != null) {
                    rst.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return status;
    }

    /**
     * Check whether the password under db params is correct or wrong
     */
    protected static boolean checkDBPassword(String url, String superUser, String superPass) {
        // Returns true only when a connection opens with the given credentials. The connection is
        // closed right away, and any failure is logged and gives false.
        Connection connection = null;
        boolean isSuperPassword = false;
        try {
            if (!isSuperPassword) {
                connection = DriverManager.getConnection(url, superUser, superPass);
                isSuperPassword = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (Exception conE) {
                LOGGER.log(Level.SEVERE, conE.getMessage(), conE);
            }
        }
        return isSuperPassword;
    }

    /**
     * This method checks the presence of pgsql folder in the product.
     *
     * @param isBundledDB
     * @return status
     */
    protected static String checkAndDownloadPgsqlFolder(boolean isBundledDB) {
        // Makes sure a usable postgres installation exists in the pgsql folder derived from
        // db.home, and returns "true" or a localized message. ads.changedb.pgsql_bundle_link
        // decides whether missing or wrong-version files are downloaded. "false", the default,
        // means no download and a message saying what is missing; any other value is the base URL
        // passed to downloadBundledPgsql. Exceptions are logged and the status reached so far is
        // returned.
        String status = "true";
        try {
            rb = I18N.getSystemInstance().getSystemBundle();
            // db.home with "mysql" replaced by "pgsql", so a db.home of ../mysql gives ../pgsql. A
            // missing db.home property throws, and the method then returns "true".
            String dbHome = System.getProperty("db.home").replace("mysql", "pgsql");
            String autoDownload = ObjectFactory.getServiceProperty("ads.changedb.pgsql_bundle_link", "false");
            File file = new File(dbHome);
            // A missing folder is created and a download attempted at once. The folder checks
            // below still run afterwards and may set their own status.
            if (!file.exists()) {
                LOGGER.log(Level.WARNING, status);
                file.mkdir();
                String bundleStatus = downloadBundledPgsql(autoDownload);
                // When the folder was missing and downloading is off, the missing-files message is
                // returned; otherwise a failed download's own message is kept.
                if ("false".equals(autoDownload)) {
                    status = MessageFormat.format(rb.getString("ads.system.changedb.required_files_missing"), rb.getString("ads.common.text.email"));
                } else if (!"true".equals(bundleStatus)) {
                    status = bundleStatus;
                }
            }
            boolean binFolder = false;
            boolean libFolder = false;
            boolean dataFolder = false;
            // If the folder could not be created, list() returns null, the loop throws, and the
            // catch returns the status set so far.
            for (String folder : file.list()) {
                if ("bin".equals(folder)) {
                    binFolder = true;
                }
                if ("data".equals(folder)) {
                    dataFolder = true;
                }
                if ("lib".equals(folder)) {
                    libFolder = true;
                }
            }
            // For the bundled database the folder counts as present when any one of bin, data or
            // lib exists; a download is attempted only when all three are missing. A present
            // folder is then checked against ads.changedb.pgsql_max_version, default 10.16. A
            // wrong version either returns the wrong-version message or, with downloading allowed,
            // stops the bundled server and replaces the folder.
            if (isBundledDB) {
                if (!binFolder && !dataFolder && !libFolder) {
                    if ("false".equals(autoDownload)) {
                        status = MessageFormat.format(rb.getString("ads.system.changedb.required_files_missing"), rb.getString("ads.common.text.email"));
                    } else {
                        String bundleStatus = downloadBundledPgsql(autoDownload);
                        if (!"true".equals(bundleStatus)) {
                            status = bundleStatus;
                        }
                    }
                } else if (!ChangeDBHandler.isValidBundledDBVersion(ObjectFactory.getServiceProperty("ads.changedb.pgsql_max_version", "10.16"), dbHome)) {
                    LOGGER.log(Level.WARNING, "Bundled pgsql version is not correct.");
                    if ("false".equals(autoDownload)) {
                        status = MessageFormat.format(rb.getString("ads.system.changedb.wrong_bundled_pgsql_version"), rb.getString("ads.common.text.email"));
                    } else {
                        ChangeDBHandler.executeBundledDBScriptFile("StopBundledDB" + (isWindows ? ".bat" : ".sh"), true);
                        status = checkAccessAndDownloadPgsql(dbHome, autoDownload);
                    }
                }
            } else if (!binFolder) {
                String bundleStatus = downloadBundledPgsql(autoDownload);
                if (!"true".equals(bundleStatus)) {
                    status = rb.getString("ads.system.changedb.pgsql_ext_version_mismatch");
                }
            } else if (!"false".equals(autoDownload)) {
                String pgVersion = ChangeDBHandler.getBundledDBVersion(dbHome);
                String supportedVersion = ObjectFactory.getServiceProperty("ads.changedb.pgsql_max_version", "10.16");
                if (BackupDBUtil.compareMajorVersion(pgVersion, supportedVersion) != 0) {
                    ChangeDBHandler.executeBundledDBScriptFile("StopBundledDB" + (isWindows ? ".bat" : ".sh"), true);
                    status = checkAccessAndDownloadPgsql(dbHome, autoDownload);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while checking pgsql folder: ", e);
        }
        return status;
    }

    /**
     * Replaces the pgsql folder with a fresh download while keeping the old one as a fallback. The
     * folder is first renamed to <dbHome>_old; if that rename fails, the bundle-running message is
     * returned and nothing is downloaded. A failed download deletes any partial new folder and
     * renames the old one back, and a successful one deletes the old folder.
     */
    protected static String checkAccessAndDownloadPgsql(String dbHome, String autoDownload) throws IOException {
        String status = "true";
        File pgBundle = new File(dbHome);
        File oldPgBundle = new File(dbHome + "_old");
        if (pgBundle.renameTo(oldPgBundle)) {
            String bundleStatus = downloadBundledPgsql(autoDownload);
            if (!"true".equals(bundleStatus)) {
                if (pgBundle.exists()) {
                    FileUtils.deleteDirectory(pgBundle);
                }
                oldPgBundle.renameTo(pgBundle);
                status = bundleStatus;
            } else {
                FileUtils.deleteDirectory(oldPgBundle);
            }
        } else {
            status = rb.getString("ads.system.changedb.pgsql_bundle_running");
        }
        return status;
    }

    /**
     * Downloads, verifies and unpacks the trimmed postgres bundle for this OS and JVM bit size.
     * The parameter is the base URL from ads.changedb.pgsql_bundle_link, or "false"; it is reused
     * as the status string, which ends as "true" on success or a localized message otherwise.
     * "false" skips everything and returns the unsupported-version message.
     */
    protected static String downloadBundledPgsql(String status) {
        if (!"false".equals(status)) {
            try {
                String osTypePath, bundleUrl;
                String osType, osTypePathExt, osBitType;
                String serverHome = System.getProperty("server.home");
                // sun.arch.data.model gives the JVM bit size, so a 64-bit Linux JVM selects
                // pgsql_64_lin and the file pgsql_64_lin.zip.
                osBitType = System.getProperty("sun.arch.data.model");
                if (isWindows) {
                    osType = "windows";
                    osTypePathExt = "pgsql_" + osBitType + "_win";
                } else {
                    osType = "linux";
                    osTypePathExt = "pgsql_" + osBitType + "_lin";
                }
                osTypePath = osTypePathExt + ".zip";
                String[] dbVersion = ObjectFactory.getServiceProperty("ads.changedb.pgsql_max_version", "10.16").split("\\.");
                // Example: base <base> with max version 10.16 on 64-bit Linux gives
                // <base>/postgresql_10/POSTGRESQL_10_16/postgres_trimmed/linux/64bit/pgsql_64_lin.zip.
                // A version without a '.' has no second part, so this line throws and the catch
                // only logs it.
                status += "/postgresql_" + dbVersion[0]
                        + "/POSTGRESQL_" + dbVersion[0]
                        + "_" + dbVersion[1] + "/postgres_trimmed/"
                        + osType + "/" + osBitType + "bit/" + osTypePath;
                bundleUrl = status;
                URL url = new URL(bundleUrl);
                // The network-error message is set before downloading, so any later exception,
                // which the catch only logs, leaves it as the returned status.
                status = rb.getString("ads.system.changedb.network_error") + ", " + MessageFormat.format(rb.getString("ads.system.changedb.pgsql_bundle_download"), bundleUrl);
                // The zip is saved in the server home. If a file of that name is already there, it
                // is used without downloading.
                File file = new File(serverHome + File.separator + osTypePath);
                boolean isdownloadStarted = false;
                if (!file.exists()) {
                    LOGGER.log(Level.INFO, "Downloading the pgsql bundle in " + bundleUrl);
                    isdownloadStarted = true;
                    // Windows downloads through commons-io copyURLToFile with a 60 s connect and
                    // 120 s read timeout. Other systems run wget with the same timeouts and a
                    // single try, saving into the server home under the URL's file name, which is
                    // osTypePath. The wget exit code is not checked; the existence test below
                    // decides.
                    if (isWindows) {
                        FileUtils.copyURLToFile(url, file, 60000, 120000);
                    } else {
                        ProcessBuilder processBuilder = new ProcessBuilder();
                        String[] bundle = {"wget", "--connect-timeout=60", "--read-timeout=120", "--tries=1", "-P", serverHome, bundleUrl};
                        processBuilder.command(bundle);
                        Process process = processBuilder.start();
                        process.waitFor();
                    }
                    LOGGER.log(Level.INFO, "Bundled postgres zip file downloaded successfully");
                }
                // If the zip is still missing, the message depends on whether a download was
                // attempted in this call.
                if (!file.exists()) {
                    if (isdownloadStarted) {
                        status = MessageFormat.format(rb.getString("ads.system.changedb.network_error"), osTypePath) + ", " + MessageFormat.format(rb.getString("ads.system.changedb.pgsql_bundle_download"), bundleUrl);
                    } else {
                        status = MessageFormat.format(rb.getString("ads.system.changedb.file_not_exits"), osTypePath) + ", " + MessageFormat.format(rb.getString("ads.system.changedb.pgsql_bundle_download"), bundleUrl);
                    }
                } else if (checkPgBundleHashCode(serverHome + File.separator + osTypePath, osTypePathExt)) {
                    String sevenZipExePath = serverHome + File.separator + "tools" + File.separator + "archiver";
                    File sevenZipFile = new File(SevenZipUtil.get7zPath(sevenZipExePath));
                    if (sevenZipFile.exists()) {
                        SevenZipUtil.unZip(new File(serverHome + File.separator + osTypePath), new File(serverHome), null, null, null, null, (serverHome + File.separator + "tools" + File.separator + "archiver"));
                        LOGGER.log(Level.WARNING, "Unzipped the bundled postgres zip file successfully");
                        // The archive unpacks to a pgsql folder in the server home, which is then
                        // renamed to the pgsql path derived from db.home. On non-Windows systems
                        // the postgres OS user is then given its data, ext_conf and tmp folders.
                        File pgsqlFolder = new File(serverHome + File.separator + "pgsql");
                        File oldPgsqlFolder = new File(System.getProperty("db.home").replace("mysql", "pgsql"));
                        pgsqlFolder.renameTo(oldPgsqlFolder);
                        if (!isWindows) {
                            String dbHome = System.getProperty("db.home").replace("mysql", "pgsql") + File.separator;
                            List foldersList = new ArrayList();
                            foldersList.add(dbHome + "data");
                            foldersList.add(dbHome + "ext_conf");
                            foldersList.add(dbHome + "tmp");
                            FileUtil.updateLinuxFolderUserPermission("postgres", foldersList);
                        }
                        status = "true";
                    } else {
                        LOGGER.log(Level.INFO, "7za file not exists in the product");
                        status = MessageFormat.format(rb.getString("ads.system.changedb.sevenzip_exe_not_exists"), osTypePath, rb.getString("ads.common.text.email"));
                    }
                } else {
                    LOGGER.log(Level.INFO, "Check sum failed for the file: " + osTypePath);
                    status = MessageFormat.format(rb.getString("ads.system.changedb.checksum_error"), rb.getString("ads.common.text.email"));
                }
                // Once this point is reached the zip is deleted whatever the outcome, checksum
                // failure included, so the next attempt downloads it again.
                file.delete();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occured while downloading pgsql bundle.", e);
            }
        } else {
            // With downloading off, the message names the maximum supported version from
            // ads.changedb.pgsql_max_version.
            status = MessageFormat.format(rb.getString("ads.system.changedb.alert_different_version_Exception"), ObjectFactory.getServiceProperty("ads.changedb.pgsql_max_version", "10"));
        }
        return status;
    }

    /**
     * Returns true only when the SHA-256 hex digest of the file equals the entry for bundleName in
     * the handler's hash map. A null map gives false. A missing entry makes the comparison throw,
     * which is logged and gives false, as do read errors.
     */
    protected static boolean checkPgBundleHashCode(String file, String bundleName) {
        boolean status = false;
        try {
            if (changeDBProductHandler == null) {
                // Creates the shared handler on first use, from ads.migration.impl.class or
                // ChangeDBImpl, checked by WhitelistedReflectionHandler against the ChangeDBImpl
                // class name.
                String productHandlingClass = ObjectFactory.getServiceProperty("ads.migration.impl.class", "com.calvodex.ads.fw.db.changedb.ChangeDBImpl");
                changeDBProductHandler = (ChangeDBImpl) new WhitelistedReflectionHandler().forName(productHandlingClass, ChangeDBImpl.class.getName()).newInstance();
            }
            HashMap hash = changeDBProductHandler.getPgBundleHashKey();
            if (hash != null) {
                try (FileInputStream zipFile = new FileInputStream(file)) {
                    if (hash.get(bundleName).equals(DigestUtils.sha256Hex(zipFile))) {
                        status = true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while checking checksum for pgsql bundled zip: ", e);
        }
        return status;
    }

    /**
     * Creates postgres user if existing user !exists
     */
    protected static void createPostgresUser(String conUrl, String superUser, String superPass, String userName, String pass) {
        // Creates the user only when checkExistingUser finds the bundled username missing. All
        // errors, including SQL errors from that check, are logged and not thrown.
        try {
            if (!checkExistingUser(conUrl, superUser, superPass)) {
                String mickeyconUrl = conUrl.replace("/postgres", "/temp");
                PostgresDBAdapter adapter = new PostgresDBAdapter();
                // The adapter starts from the postgres persistence configuration, with the data
                // source name, SQL generator, URL and the new user's credentials set over it.
                Properties props = PersistenceInitializer.getConfigurationProps("postgres");
                props.put("DSName", "RelationalAPI");
                props.put("SQLGeneratorName", props.getProperty("sqlgenerator", "com.zoho.mickey.db.postgres.PostgresSQLModifier"));
                props.put("url", conUrl);
                props.put("username", userName);
                props.put("password", pass);
                adapter.initialize(props);
                CreatePostgresDBUser userCreate = new CreatePostgresDBUser();
                userCreate.createUser(adapter, mickeyconUrl, superUser, superPass, userName, pass, "default");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Generates a random password, applies it with ALTER USER through changePostgresUserPassword,
     * then stores it in the bundled DB settings. The flag is set only when both steps succeed, and
     * exceptions are rethrown unchanged.
     */
    protected static void changePostgresPassword(String conUrl, String superUser, String superPass, String userName) throws Exception {
        if (!isPostgresUserPasswordChanged) {
            try {
                String password = PersistenceUtil.generateRandomPassword();
                changePostgresUserPassword(conUrl, superUser, superPass, userName, password);
                ChangeDBHandler.updateBundledDBSettings("password", password);
                isPostgresUserPasswordChanged = true;
            } catch (Exception e) {
                throw e;
            }
        }
    }

    protected static void changePostgresUserPassword(String conUrl, String superUser, String superPass, String userName, String password) throws SQLException {
        Connection connection = null;
        Statement stmt = null;
        // The username is concatenated unquoted into ALTER USER, so it must be an identifier: a
        // letter or underscore, then letters, digits, underscores or '$'. "ads_user" passes; null,
        // "1user" or "a b" throw before any connection is made.
        if (userName == null || !userName.matches("^[A-Za-z_][A-Za-z0-9_$]*$")) {
            throw new SQLException("invalid user name");
        }
        try {
            connection = DriverManager.getConnection(conUrl, superUser, superPass);
            // single quotes are doubled so the password stays inside the string literal
            String query = "ALTER USER " + userName + " WITH ENCRYPTED PASSWORD '" + password.replace("'", "''") + "'";
            stmt = connection.createStatement();
            stmt.executeUpdate(query);
            LOGGER.log(Level.INFO, "Password updated successfully");
        } finally {
            // CommonUtil.closeSilently closes the connection and statement, while SQL errors from
            // connecting or from the update propagate to the caller.
            CommonUtil.closeSilently(connection, stmt);
        }
    }

    /**
     * Return the database name, for which the product is pointed to
     */
    public static String getActiveDB() throws Exception {
        // Maps the configured JDBC driver class to a server type. The mysql driver class gives
        // mysql, the postgres driver gives postgres, and any other class name, both mssql drivers
        // included, gives mssql. A missing drivername makes equals throw.
        String stype = "mssql";
        String driverName = getPropertyValue("drivername");
        if (driverName.equals("org.gjt.mm.mysql.Driver")) {
            stype = "mysql";
        } else if (driverName.equals("org.postgresql.Driver")) {
            stype = "postgres";
        }
        return stype;
    }

    /**
     * Get property value from database_params.conf
     */
    public static String getPropertyValue(String key) throws Exception {
        // Reads conf/database_params.conf on every call, so values written by updateDBConfigFile
        // are seen at once. A missing file throws. A load error is only printed, and the lookup
        // then runs against whatever was loaded.
        FileInputStream fis = null;
        String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
        if (!new File(dbfile).isFile()) {
            throw new Exception("datasource file not found [" + dbfile + "]");
        }
        Properties pro = new Properties();
        try {
            fis = new FileInputStream(new File(dbfile));
            pro.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return pro.getProperty(key);
    }

    /**
     * Checks whether the configured connection url uses integrated security
     */
    public static boolean isWinAuthType() throws Exception {
        // Accepts both spellings that getMssqlConnectionUrl writes: integratedSecurity for the
        // Microsoft driver and "Integrated Security" for jTDS. A missing url makes contains throw.
        String url = getPropertyValue("url");
        if (!url.contains("integratedSecurity") && !url.contains("Integrated Security")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get HashMap values of host, port, database name, user name, instance name and domain
     *
     * @param selectedServer selected database
     */
    public static HashMap getDBDetails(String selectedServer) throws Exception {
        // Returns HOST, PORT, DATABASE, USERNAME and INSTANCENAME, plus DOMAINNAME for mssql when
        // the URL has one, parsed from the current database_params.conf. The URL is parsed only
        // when selectedServer equals the active server type. Otherwise HOST is localhost and the
        // other values are empty, except USERNAME, which is always the configured one. The
        // LinkedHashMap keeps insertion order, so for mssql DOMAINNAME comes first.
        HashMap hash = new LinkedHashMap();
        String activeDB = getActiveDB();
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
            dbName = connectionURL.substring(connectionURL.indexOf(port) + port.length() + 1, connectionURL.indexOf("?"));
            dbServer = connectionURI != null ? connectionURI.getHost() : "";

        } else if ("mssql".equals(activeDB) && selectedServer.equals("mssql")) {
            // The mssql adapter splits the URL into keys such as Server, Port, DBName and instance
            // or instanceName. Domain may be a top-level key or sit inside urlProps.
            Map connSettings = new MssqlDBAdapter().splitConnectionURL(connectionURL);
            port = (String) connSettings.get("Port");
            if (connectionURL.contains("instance")) {
                instanceName = (connSettings.get("instance") != null) ? (String) connSettings.get("instance") : (String) connSettings.get("instanceName");
            }
            dbName = (String) connSettings.get("DBName");
            if (connSettings.containsKey("Domain")) {
                hash.put("DOMAINNAME", connSettings.get("Domain"));
            } else if (connSettings.containsKey("urlProps")) {
                Properties urlProps = (Properties) connSettings.get("urlProps");
                if (urlProps.containsKey("Domain")) {
                    hash.put("DOMAINNAME", urlProps.getProperty("Domain"));
                }
            }
            // Later put calls overwrite "DATABASE" with the same value.
            hash.put("DATABASE", dbName);
            dbServer = (String) connSettings.get("Server");
        } else if ("postgres".equals(activeDB) && selectedServer.equals("postgres")) {
            String uriString = connectionURL.substring(5);
            connectionURI = URI.create(uriString);
            port = Integer.toString(connectionURI.getPort());
            // The database is the URI path without its leading '/': /ads gives ads, while a path
            // of "/" or none gives "".
            dbName = (connectionURI.getPath() != null && connectionURI.getPath().length() > 1) ? connectionURI.getPath().substring(1) : "";
            dbServer = connectionURI != null ? connectionURI.getHost() : "";
        }
        hash.put("HOST", dbServer);
        hash.put("PORT", port);
        hash.put("DATABASE", dbName);
        hash.put("USERNAME", userName);
        hash.put("INSTANCENAME", instanceName);
        return hash;
    }

    /**
     * Get the connection URL
     *
     * @param stype         Server name for which URL needs to be formed
     * @param server        Server IP
     * @param port          Port number
     * @param isWinAuthType whether windows authentication is used
     * @param domain        domain for windows authentication
     * @param instanceName  mssql instance name
     */
    static String getConnectionURL(String stype, String server, String port, boolean isWinAuthType, String domain, String instanceName) throws Exception {
        // Validates the parameters through ChangeDBHandler, which may throw, loads the JDBC driver
        // class, and returns a URL that points at the server rather than a database: mysql ends at
        // "/", and postgres connects to the postgres database. For mssql, DefaultDBProps decides
        // the URL syntax, while the Microsoft driver is loaded if it is on the classpath and jTDS
        // otherwise. Any other stype returns "" with no driver loaded.
        String dbUrl = "";
        ChangeDBHandler.validateConnectionParams(server, port, domain);
        if ("mssql".equals(stype)) {
            HashMap<String, Object> dbSettings = new HashMap<>();
            dbSettings.put("serverName", server);
            dbSettings.put("port", port);
            dbSettings.put("instanceName", instanceName);
            dbSettings.put("isWinAuth", isWinAuthType);
            dbSettings.put("domain", domain);
            dbUrl = getMssqlConnectionUrl(dbSettings);
            String sqlDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            if (MickeyLiteUtil.getAvailableClass(Arrays.asList(new String[]{"com.microsoft.sqlserver.jdbc.SQLServerDriver"})) != null) {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } else {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
            }
        } else if ("mysql".equals(stype)) {
            dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
            Class.forName("org.gjt.mm.mysql.Driver");
        } else if ("postgres".equals(stype)) {
            dbUrl = "jdbc:postgresql://" + server + ":" + port + "/postgres";
            Class.forName("org.postgresql.Driver");
        }
        return dbUrl;
    }

    /**
     * Executes the query
     *
     * @param conUrl        Url to execute the query
     * @param user          user name for DB
     * @param pword         password for DB
     * @param query         Query to be executed
     * @param isWinAuthType whether windows authentication is used
     * @return the success message or the error message
     */
    //To execute query for create or drop db
    public static String executeQuery(String conUrl, String user, String pword, String query, Boolean isWinAuthType) throws Exception {
        // Runs the query as one executeUpdate on a fresh connection and returns "Successfully
        // Executed !!!" or the exception's message. Failures never propagate, and the connection
        // is closed in finally.
        String message = "Successfully Executed !!!";
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(conUrl, user, pword);
            stmt = conn.createStatement();
            stmt.executeUpdate(query);
        } catch (Exception e) {
            message = e.getMessage();
        } finally {
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception conE) {
                conE.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception stE) {
                stE.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Checks whether the database server is running in the source specified
     *
     * @param stype         Server type for which is server is running needs to be checked
     * @param server        Server name for which server is running needs to be verified
     * @param port          Port for the specified server
     * @param isWinAuthType whether windows authentication is used
     * @param domain        domain for windows authentication
     * @param user          User name with which db connect needs to be established
     * @param pword         Pssword for the user
     * @param instanceName  mssql instance name
     * @return "yes" if running, otherwise the error message
     */
    static String isDBServerRunning(String stype, String server, String port, boolean isWinAuthType, String domain, String user, String pword, String instanceName) throws Exception {
        // The same check with isBundled false, so a refused postgres connection gets the
        // external-postgres message.
        return isDBServerRunning(stype, server, port, isWinAuthType, domain, user, pword, instanceName, false);
    }

    /**
     * Checks whether the database server is running in the source specified
     *
     * @param stype         Server type for which is server is running needs to be checked
     * @param server        Server name for which server is running needs to be verified
     * @param port          Port for the specified server
     * @param isWinAuthType whether windows authentication is used
     * @param domain        domain for windows authentication
     * @param user          User name with which db connect needs to be established
     * @param pword         Pssword for the user
     * @param instanceName  mssql instance name
     * @param isBundled     whether the bundled database is used
     * @return "yes" if running, otherwise the error message
     */
    public static String isDBServerRunning(String stype, String server, String port, boolean isWinAuthType, String domain, String user, String pword, String instanceName, boolean isBundled) throws Exception {
        // Validates the parameters, rejects types listed as unsupported, builds the URL and loads
        // the driver as getConnectionURL does, then tries a connection and turns any failure into
        // a localized message. Returns "yes" only when the connection opens.
        String isRunning = "yes";
        try {
            ChangeDBHandler.validateConnectionParams(server, port, domain);
            if (rb == null) {
                rb = I18N.getSystemInstance().getSystemBundle();
            }
            // ads.not.supported.db.migration is a comma-separated list of types, and its default
            // "null" gives a list that no real type matches. Example: "mysql,mssql" makes both of
            // those return the not-supported message with the type in upper case.
            String[] notSupportedDBs = ObjectFactory.getServiceProperty("ads.not.supported.db.migration", "null").split(",");
            if (!Arrays.asList(notSupportedDBs).contains(stype)) {
                String dbUrl = null;
                if ("mssql".equals(stype)) {
                    HashMap<String, Object> dbSettings = new HashMap<>();
                    dbSettings.put("serverName", server);
                    dbSettings.put("instanceName", instanceName);
                    dbSettings.put("port", port);
                    dbSettings.put("isWinAuth", isWinAuthType);
                    dbSettings.put("domain", domain);
                    dbUrl = getMssqlConnectionUrl(dbSettings);
                    String sqlDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                    if (MickeyLiteUtil.getAvailableClass(Arrays.asList(new String[]{"com.microsoft.sqlserver.jdbc.SQLServerDriver"})) != null) {
                        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                    } else {
                        Class.forName("net.sourceforge.jtds.jdbc.Driver");
                    }
                } else if ("mysql".equals(stype)) {
                    dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
                    Class.forName("org.gjt.mm.mysql.Driver");
                } else if ("postgres".equals(stype)) {
                    dbUrl = "jdbc:postgresql://" + server + ":" + port + "/postgres";
                    Class.forName("org.postgresql.Driver");
                }
                Connection conn = null;
                try {
                    conn = DriverManager.getConnection(dbUrl, user, pword);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    // Messages are matched lower-cased in this order, and the first match wins.
                    // "refused" must occur after the first character. A null message throws here,
                    // and the outer catch turns it into ex.toString().
                    String errorMessage = e.getMessage().toLowerCase();
                    // Inside the refused or network-error branch, certificate problems are
                    // recognized first; after that the server type and the bundled flag choose the
                    // message.
                    if (errorMessage.indexOf("refused") > 0 || errorMessage.contains("network error")) {
                        if (errorMessage.contains("unable to find valid certification path")) {
                            isRunning = rb.getString("ads.system.changedb.jdbc_certificate_exception");
                        } else if (errorMessage.contains("signature check failed")) {
                            isRunning = rb.getString("ads.system.changedb.jdbc_invalid_certificate_exception");
                        } else if ("mssql".equals(stype)) {
                            isRunning = rb.getString("ads.system.changedb.jdbc_mssql_exception");
                        } else if (isBundled) {
                            isRunning = MessageFormat.format(rb.getString("ads.system.changedb.jdbc_bundled_pgsql_exception"), rb.getString("ads.common.text.email"));
                        } else {
                            isRunning = rb.getString("ads.system.changedb.jdbc_pgsql_exception");
                        }
                    } else if (errorMessage.contains("access denied")) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_access_exception");
                    } else if (errorMessage.contains("port out of range")) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_portrange_exception");
                    } else if (errorMessage.contains("unknown server") || errorMessage.contains("no suitable driver")
                            || errorMessage.contains("connection attempt") || errorMessage.contains("unknown host")) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_host_exception");
                    } else if (errorMessage.contains("no pg_hba.conf")) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_hba_exception");
                    } else if (errorMessage.contains("fatal: role") && errorMessage.contains("does not exist")) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_user_exception");
                    } else if (errorMessage.contains("password authentication failed") || errorMessage.contains("login failed")) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_authentication_exception");
                    } else if (errorMessage.contains("protocol_violation")) {
                        isRunning = rb.getString("ads.system.changedb.port_alert");
                    } else if (errorMessage.contains("is not permitted to log in")) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_permission_exception");
                    } else if (errorMessage.contains("connection limit exceeded")) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_maxcon_exception");
                    } else if (errorMessage.contains("server closed")) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_connection_io_exception");
                    } else if ("08003".equals(((SQLException) e).getSQLState())) {
                        isRunning = MessageFormat.format(rb.getString("ads.system.changedb.jdbc_no_instance_found"), instanceName, server);
                    } else {
                        isRunning = e.getMessage();
                    }
                } finally {
                    // A successful connection is closed here, and isRunning stays "yes".
                    if (conn != null && !conn.isClosed()) {
                        conn.close();
                    }
                }
            } else {
                isRunning = MessageFormat.format(rb.getString("ads.system.changedb.not_supported_db"), stype.toUpperCase());
            }
        } catch (Exception ex) {
            // Setup failures, such as invalid parameters, are logged and returned in place of
            // "yes".
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            isRunning = ex.toString();
        }
        return isRunning;
    }

    /**
     * Lets a caller supply the bundle used for messages. The methods that load it on demand then
     * skip that step, and the download helpers have one to use.
     */
    public static void setADSResourceBundle(ADSResourceBundle resourceBundle) {
        rb = resourceBundle;
    }

    /**
     * checks whether active database server is running
     *
     * @return "yes" if running, otherwise the error message
     */
    public static String isActiveDBServerRunning() {
        // Tries a connection using the url, driver and username from database_params.conf and the
        // password decrypted through ChangeDBHandler, with null credentials replaced by "".
        // Connection failures map to localized text. Setup failures, such as a missing file or
        // driver class, return ex.toString().
        String isRunning = "yes";
        try {
            if (rb == null) {
                rb = I18N.getSystemInstance().getSystemBundle();
            }
            String dbUrl = getPropertyValue("url");
            Class.forName(getPropertyValue("drivername"));
            String userName = getPropertyValue("username");
            String passwd = ChangeDBHandler.getDecryptedPassword(getPropertyValue("password"));
            String stype = getActiveDB();
            Connection conn = null;
            try {
                conn = DriverManager.getConnection(dbUrl, userName != null ? userName : "", passwd != null ? passwd : "");
            } catch (Exception e) {
                // Unlike isDBServerRunning, "refused" is matched case-sensitively here; the other
                // texts are matched lower-cased, and each must occur after position 0. A message
                // naming java.net.UnknownHostException matches "unknownhost" once lower-cased.
                if (e.getMessage().indexOf("refused") > 0) {
                    if ("mssql".equals(stype)) {
                        isRunning = rb.getString("ads.system.changedb.jdbc_mssql_exception");
                    } else {
                        isRunning = rb.getString("ads.system.changedb.jdbc_pgsql_exception");
                    }
                } else if (e.getMessage().toLowerCase().indexOf("access denied") > 0) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_access_exception");
                } else if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) {
                    isRunning = rb.getString("ads.system.changedb.jdbc_portrange_exception");
                } else if (e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {
                    isRunning = "Unknown Host " + rb.getString("ads.system.changedb.jdbc_host_exception");
                } else {
                    isRunning = e.getMessage();
                }
            } finally {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isRunning = ex.toString();
        }
        return isRunning;
    }

    /**
     * Updates the configuration file once migration is completed
     *
     * @param destDBProps
     */
    public static void updateDBConfigFile(Properties destDBProps) throws Exception {
        // Points the product at the destination database. Order: build the datasource properties,
        // let the product handler update its own files, update the persistence settings, overwrite
        // database_params.conf, apply FIPS changes for a bundled destination, then edit
        // wrapper.conf and setCommonEnv. updateXMLFile reads the old URL from database_params.conf
        // to find the previous port, so it must run before the store replaces that file.
        // Exceptions are printed and rethrown.
        try {
            Properties updatedDBConfig = getUpdatedDBParams(destDBProps);
            String newHost = (String) destDBProps.get("HOST");
            // PORT must parse as an int. Otherwise NumberFormatException stops the update before
            // this method writes any configuration file, though getUpdatedDBParams may already
            // have written an mssql master key password.
            int newPort = Integer.parseInt((String) destDBProps.get("PORT"));
            String server = (String) destDBProps.get("DESTINATION_DB");
            String productHome = System.getProperty("SERVER_HOME");
            // The product home is SERVER_HOME if set, else server.home, else product.home.
            productHome = (productHome == null) ? ((System.getProperty("server.home") != null) ? System.getProperty("server.home") : System.getProperty("product.home")) : productHome;
            if (changeDBProductHandler == null) {
                String productHandlingClass = ObjectFactory.getServiceProperty("ads.migration.impl.class", "com.calvodex.ads.fw.db.changedb.ChangeDBImpl");
                changeDBProductHandler = (ChangeDBImpl) new WhitelistedReflectionHandler().forName(productHandlingClass, ChangeDBImpl.class.getName(), ChangeDBInterface.class.getName()).newInstance();
            }
            changeDBProductHandler.updateProductFiles(server);
            String dbParmasFile = productHome + File.separator + "conf" + File.separator + "database_params.conf";
            updateXMLFile(server, newPort, newHost, Boolean.parseBoolean((String) destDBProps.get("IS_BUNDLED")));
            // The new properties replace the whole file, so keys not produced by
            // getUpdatedDBParams are not carried over.
            OutputStream out = new FileOutputStream(dbParmasFile);
            updatedDBConfig.store(out, null);
            out.close();
            // FIPS-related database changes apply only when FIPS mode is on and the destination is
            // bundled.
            if (CommonUtil.isFIPSModeEnabled() && Boolean.parseBoolean(destDBProps.getProperty("IS_BUNDLED"))) {
                ChangeDBHandler.configureDBRelatedFIPSChanges(destDBProps);
            }
            updateWrapperConf(server);
            updateDBHomeSetCommonEnv(destDBProps);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Updates the persistence configuration with new dbserver & datasource details
     *
     * @param newDBServer New DB server name
     * @param newPort     New DB port
     * @param newHost     New DB IP
     * @param isBundled   whether the bundled database is used
     */
    private static void updateXMLFile(String newDBServer, int newPort, String newHost, boolean isBundled) throws Exception {
        // Switches the persistence configuration to the new server and decides whether the product
        // starts the database itself. The crash handler defaults to the mysql exception sorter and
        // is read from the postgres or mssql persistence configuration for those targets. The
        // previous port comes from the URL still in database_params.conf, parsed with the mssql
        // adapter for an mssql source and the postgres adapter otherwise.
        int oldPort = 0;
        String dbCrachHandler = "com.adventnet.db.adapter.mysql.MysqlExceptionSorter";
        if ("postgres".equals(newDBServer)) {
            Properties props = PersistenceInitializer.getConfigurationProps("postgres");
            dbCrachHandler = props.getProperty("DBCrashHandler", "com.adventnet.db.adapter.postgres.PostgresExceptionSorter");
        } else if ("mssql".equals(newDBServer)) {
            Properties props = PersistenceInitializer.getConfigurationProps("mssql");
            dbCrachHandler = props.getProperty("DBCrashHandler", "com.adventnet.db.adapter.mssql.MssqlExceptionSorter");
        }
        if ("mssql".equals(getActiveDB())) {
            Map properties = new MssqlDBAdapter().splitConnectionURL(getPropertyValue("url"));
            oldPort = Integer.parseInt((String) properties.get("Port"));
        } else {
            Map properties = new PostgresDBAdapter().splitConnectionURL(getPropertyValue("url"));
            // The mssql adapter returns the port as a String and the postgres adapter as an
            // Integer, hence the different conversions. Every non-mssql source, including
            // mysql, is parsed with the postgres adapter.
            oldPort = (Integer) properties.get("Port");
        }
        String productHome = System.getProperty("SERVER_HOME");
        productHome = (productHome == null) ? ((System.getProperty("server.home") != null) ? System.getProperty("server.home") : System.getProperty("product.home")) : productHome;
        String productConfigFile = productHome + File.separator + "conf" + File.separator + "product-config.xml";
        // If product-config.xml exists, the changes go through ConfigurationParser; otherwise
        // persistence-configurations.xml is edited directly.
        if (new File(productConfigFile).exists()) {
            HashMap<String, String> confNameVsValue = new HashMap<>();
            confNameVsValue.put("DBName", newDBServer);
            // StartDBServer rules, with later ones winning. It is false when the port changes, or
            // when the host is not localhost for a non-bundled target. It is false for any mssql
            // target and true for any bundled target. Example: a bundled postgres moving from port
            // 5433 to 5432 first gets false, then true. When no rule applies, no StartDBServer
            // entry is passed.
            if (oldPort != newPort || (!(newHost.equalsIgnoreCase("localhost")) && !isBundled)) {
                confNameVsValue.put("StartDBServer", "false");
            }
            if ("mssql".equals(newDBServer)) {
                confNameVsValue.put("StartDBServer", "false");
            }
            if (isBundled) {
                confNameVsValue.put("StartDBServer", "true");
            }
            confNameVsValue.put("DSAdapter", newDBServer);
            // DBCrashHandler is written only when the current configuration already has one.
            if (PersistenceInitializer.getConfigurationValue("DBCrashHandler") != null) {
                confNameVsValue.put("DBCrashHandler", dbCrachHandler);
            }
            ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
        } else {
            String xml_path = (productHome + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml");
            String value = "false";
            // External general and parameter entities are turned off before the configuration XML
            // is parsed.
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new FileInputStream(xml_path));
            // Every configuration element is scanned. DBName and DSAdapter get the new server,
            // DBCrashHandler gets the chosen handler, and in this path StartDBServer is always set
            // to "false".
            NodeList attributes = doc.getElementsByTagName("configuration");
            for (int i = 0; i < attributes.getLength(); i++) {
                Element ele = (Element) attributes.item(i);
                String attributeName = ele.getAttribute("name");
                if ("DBName".equals(attributeName)) {
                    ele.setAttribute("value", newDBServer);
                }
                if ("StartDBServer".equals(attributeName)) {
                    ele.setAttribute("value", value);
                }
                if ("DSAdapter".equals(attributeName)) {
                    ele.setAttribute("value", newDBServer);
                }
                if ("DBCrashHandler".equals(attributeName)) {
                    ele.setAttribute("value", dbCrachHandler);
                }
            }
            // The modified document is written back over the same file, with indentation.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("indent", "yes");
            StreamResult result = new StreamResult(new File(xml_path));
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
        }
    }

    /**
     * Update wrapper.conf file with new DB server type
     *
     * @param destDB Destination DB name
     * @throws java.io.IOException
     */
    private static void updateWrapperConf(String destDB) throws IOException {
        // Rewrites the wrapper configuration at server.home plus ads.wrapper.path, default
        // /conf/wrapper.conf. The whole file is read into memory before the writer opens it, so an
        // exception while reading or editing, which is logged and not rethrown, leaves the file
        // unchanged.
        BufferedReader reader = null;
        FileWriter writer = null;
        try {
            String wrapperPath = System.getProperty("server.home") + ObjectFactory.getServiceProperty("ads.wrapper.path", "/conf/wrapper.conf");
            reader = new BufferedReader(new FileReader(wrapperPath));
            ArrayList<String> filecontent = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("Ddb.home")) {
                    // Lines are split on '=', so "wrapper.java.additional.5=-Ddb.home=../mysql/"
                    // gives three parts, and the third becomes "../pgsql/" for postgres. For other
                    // targets the line is rejoined as it was. A matching line with fewer than
                    // three parts throws and abandons the rewrite.
                    String[] tempArr = line.split("=");
                    if (destDB.equalsIgnoreCase("postgres")) {
                        tempArr[2] = "../pgsql/";
                    }
                    line = StringUtil.joinString("=", tempArr);
                } else if (line.contains("DDBType")) {
                    // For a line like "wrapper.java.additional.6=-DDBType=mysql", the third part
                    // becomes destDB, e.g. mssql.
                    String[] tempArr = line.split("=");
                    tempArr[2] = destDB;
                    line = StringUtil.joinString("=", tempArr);
                }
                filecontent.add(line);
            }
            // Every line is written back ending in "\n", whatever line endings the file had
            // before.
            writer = new FileWriter(wrapperPath);
            for (String params : filecontent) {
                writer.write(params + "\n");
            }
            writer.flush();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while changing wrapper.conf ", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Only for a postgres destination. It edits bin/setCommonEnv (.bat or .sh) so DB_HOME lines
     * that mention mysql point to pgsql and, for a bundled destination, the first DB_PORT line
     * takes the new port. As in updateWrapperConf, the file is rewritten only after all lines are
     * processed, and exceptions are logged, not thrown.
     */
    public static void updateDBHomeSetCommonEnv(Properties destDBProps) throws IOException {
        if (destDBProps.getProperty("DESTINATION_DB").equalsIgnoreCase("postgres")) {
            BufferedReader reader = null;
            FileWriter writer = null;
            try {
                String commonEnvPath = System.getProperty("server.home") + File.separator + "bin" + File.separator + "setCommonEnv" + (isWindows ? ".bat" : ".sh");
                reader = new BufferedReader(new FileReader(commonEnvPath));
                ArrayList<String> filecontent = new ArrayList<>();
                boolean status = true;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("DB_HOME") && line.contains("mysql")) {
                        line = line.replace("mysql", "pgsql");
                    } else if (status && destDBProps.getProperty("IS_BUNDLED").equals("true") && line.contains("DB_PORT")) {
                        line = line.replaceAll("\\d+", destDBProps.getProperty("PORT"));
                        status = false;
                    }
                    filecontent.add(line);
                }
                writer = new FileWriter(commonEnvPath);
                for (String params : filecontent) {
                    writer.write(params + "\n");
                }
                writer.flush();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occurred while changing setCommonEnv ", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }

    /**
     * Add commands to List<String> and execute the bcp query
     *
     * @return the output of the bcp command
     */
    private static String executeBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String query, String instanceName) {
        // Builds a bcp.exe command that exports the query result to query.out in character mode
        // (-c). It targets serverName, or server\instance, using a trusted connection (-T) or the
        // given user (-U). A non-empty password is written to the process's standard input.
        // Standard output is read until the process closes it and concatenated without line
        // breaks; any failure is printed and the output read so far is returned.
        String output = "";
        List<String> commandList = new ArrayList<>();
        commandList.add("bcp.exe");
        commandList.add("\"" + query + "\"");
        commandList.add("queryout");
        commandList.add("query.out");
        commandList.add("-S");
        // The server is given as server\instance, or as the server alone when no instance name is given.
        commandList.add("\"" + serverName + (StrUtil.hasLength(instanceName) ? "\\" + instanceName : "") + "\"");
        commandList.add("-c");
        if (isWinAuthType) {
            commandList.add("-T");
        } else {
            commandList.add("-U");
            commandList.add("\"" + userName + "\"");
        }
        String[] commandToExecute = new String[commandList.size()];
        commandList.toArray(commandToExecute);
        BufferedReader in = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command(commandToExecute);
            Process p = processBuilder.start();
            if (pwd != null && !pwd.isEmpty()) {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                bw.write(pwd);
                bw.flush();
                bw.close();
            }
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            while ((line = in.readLine()) != null) {
                output = output + line;
            }
        } catch (Exception ex) {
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
        return output;
    }

    /**
     * Check for BCP query is running or not
     *
     * @return the error message key or "BCP OK"
     */
    public static String checkBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd, String instanceName) {
        // Runs a bcp export of INFORMATION_SCHEMA.Tables. Output mentioning "Named Pipes" returns
        // the message key. Any other output, including none because bcp could not start, returns
        // "BCP OK".
        String queryOut = executeBCPQuery(serverName, isWinAuthType, userName, pwd, "select * from INFORMATION_SCHEMA.Tables", instanceName);
        return queryOut.indexOf("Named Pipes") != -1 ? "ads.system.changedb.alert_bcp_query_error" : "BCP OK";
    }

    /**
     * Get the license type
     */
    public static String getLicenseType() {
        // Reads the license XML under LUtil's license directory and returns the LicenseType
        // attribute of the first UserInfo element. When that is "Registered", "-" and the Type of
        // the first Product element are appended, giving "Registered-<Type>". Any error is printed
        // and the value reached so far, initially "", is returned.
        String productType = "Standard Edition";
        String userType = "Evaluation";
        String licenseType = new String();
        try {
            String license_path = LUtil.getDir() + File.separator + LUtil.getLicenseDir() + File.separator + "AdventNetLicense.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new FileInputStream(license_path));
            licenseType = ((Element) (doc.getElementsByTagName("UserInfo")).item(0)).getAttribute("LicenseType");
            if (licenseType.equals("Registered")) {
                licenseType = licenseType + "-" + ((Element) (doc.getElementsByTagName("Product")).item(0)).getAttribute("Type");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return licenseType;
    }

    /**
     * Gets DB name based on db_home folder
     */
    private static String getDBName() {
        // Returns "mysql" when a mysql folder exists directly under server.home, otherwise
        // "postgres".
        String dbName = "postgres";
        String dbHome = System.getProperty("server.home") + File.separator + "mysql";
        File file = new File(dbHome);
        if (file.exists()) {
            dbName = "mysql";
        }
        return dbName;
    }

    /**
     * Get properties from a conf file
     */
    public static Properties getProperties(String confFileName) {
        // Loads the file into new Properties. A missing file gives empty properties, and a load
        // error is logged before returning whatever was read.
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            if (new File(confFileName).exists()) {
                fis = new FileInputStream(confFileName);
                props.load(fis);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.WARNING, "Caught exception: " + ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return props;
    }

    /**
     * Creates reinitialized file in bin directory
     */
    public static void createReInitializeFile() {
        // Creates the empty .reinitialised marker in bin under the product home. createNewFile
        // returns false when the file already exists, which is only logged.
        String productHome = System.getProperty("SERVER_HOME");
        productHome = (productHome == null) ? ((System.getProperty("server.home") != null) ? System.getProperty("server.home") : System.getProperty("product.home")) : productHome;
        String fileName = productHome + File.separator + "bin" + File.separator + ".reinitialised";
        try {
            File file = new File(fileName);
            Boolean status = file.createNewFile();
            LOGGER.log(Level.INFO, "reinitialised file created status : " + status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove reinitialized file from bin folder
     *
     * @param markForRemoval
     * @return removal status
     */
    public static boolean removeReInitializeFile(boolean markForRemoval) {
        // If .reinitialised exists, markForRemoval renames it to .reinitialisedDelete and false
        // deletes it. Otherwise an existing .reinitialisedDelete is deleted when markForRemoval is
        // false, or counts as true when it is true. With neither file present the result is false.
        boolean status = false;
        String productHome = System.getProperty("SERVER_HOME");
        productHome = (productHome == null) ? ((System.getProperty("server.home") != null) ? System.getProperty("server.home") : System.getProperty("product.home")) : productHome;
        String fileName = productHome + File.separator + "bin" + File.separator + ".reinitialised";
        String markedFileName = productHome + File.separator + "bin" + File.separator + ".reinitialisedDelete";
        try {
            File file = new File(fileName);
            File markedFile = new File(markedFileName);
            if (file.exists()) {
                if (markForRemoval) {
                    status = file.renameTo(markedFile);
                } else {
                    status = file.delete();
                }
            } else if (markedFile.exists() && (!markForRemoval)) {
                status = markedFile.delete();
            } else if (markedFile.exists() && markForRemoval) {
                status = true;
            } else {
                LOGGER.log(Level.INFO, "reinitialised file does not exist");
            }
            LOGGER.log(Level.INFO, "reinitialised file removal status : " + status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Get the mssql jdbc url
     */
    public static String getMssqlConnectionUrl(HashMap settings) {
        String serverName = (String) settings.get("serverName");
        String port = (String) settings.get("port");
        String domain = (String) settings.get("domain");
        String instanceName = (String) settings.get("instanceName");
        String databaseName = (String) settings.get("databaseName");
        boolean isWinAuth = (Boolean) settings.get("isWinAuth");
        // The isMSSQLSSLConnection system property adds encryption with server-certificate
        // checking for the Microsoft driver, or ssl=authenticate for jTDS.
        boolean sslConnection = Boolean.parseBoolean(System.getProperty("isMSSQLSSLConnection"));
        String pgsqlConfPath = System.getProperty("server.home") + "/conf/DefaultDBProps.properties";
        Properties defaultDBProps = getProperties(pgsqlConfPath);
        boolean isSqlDriver = defaultDBProps.getProperty("mssql_drivername").equals("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        String url = isSqlDriver ? "jdbc:sqlserver://" : "jdbc:jtds:sqlserver://";
        url += serverName;
        url += StrUtil.hasLength(port) ? ":" + port : "";
        if (isSqlDriver) {
            url += StrUtil.hasLength(databaseName) ? ";databaseName=" + databaseName : "";
            url += StrUtil.hasLength(instanceName) ? ";instanceName=" + instanceName : "";
        } else {
            url += StrUtil.hasLength(databaseName) ? "/" + databaseName : "";
            url += StrUtil.hasLength(instanceName) ? ";instance=" + instanceName : "";
        }
        if (sslConnection) {
            url += isSqlDriver ? ";encrypt=true;trustServerCertificate=false" : ";ssl=authenticate";
        }
        // A domain adds the NTLM settings. Integrated security is added for Windows authentication
        // with or without a domain.
        if (isWinAuth) {
            if (StrUtil.hasLength(domain)) {
                url += ";Domain=" + domain;
                url += isSqlDriver ? ";authenticationScheme=NTLM" : ";useNTLMv2=true";
            }
            url += isSqlDriver ? ";integratedSecurity=true" : ";Integrated Security=SSPI";
        }
        return url;
    }

    /**
     * checks whether a db is available
     *
     * @return true if the database exists on the mssql server
     */
    public static boolean checkIfDbIsAvailable(String server, String port, String db, boolean isWinAuthType, String userName, String password, String instanceName, String domain) throws Exception {
        // Connects to the mssql server, loading the Microsoft driver when it is on the classpath
        // and jTDS otherwise, and looks the name up in sys.databases. Returns true on a match. Any
        // error, connection failure included, is logged and gives false. The finally block closes
        // the result set and connection even after the early return.
        Connection connection = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            String sqlDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            if (MickeyLiteUtil.getAvailableClass(Arrays.asList(new String[]{"com.microsoft.sqlserver.jdbc.SQLServerDriver"})) != null) {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } else {
                LOGGER.log(Level.INFO, "com.microsoft.sqlserver.jdbc.SQLServerDriver not found hence using net.sourceforge.jtds.jdbc.Driver");
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
            }
            // getConnectionURL loads the driver again and validates the parameters, so validation
            // failures also end as false here.
            String connectionURL = getConnectionURL("mssql", server, port, isWinAuthType, domain, instanceName);
            connection = DriverManager.getConnection(connectionURL, userName, password);
            PreparedStatement prpstmt = connection.prepareStatement("select name from sys.databases where name =?");
            prpstmt.setString(1, db);
            resultSet = prpstmt.executeQuery();
            if (resultSet.next()) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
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
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occured while closing the database connection: " + ex.getMessage(), ex);
            }
        }
        return false;
    }
}
