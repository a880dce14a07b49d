/*
 * Runs as an update pre/post-process hook that hardens a bundled Postgres or MySQL database and
 * can undo it. install gives a password-less super user a password. On Postgres, when the
 * configured user is still postgres, it also creates a separate owner user, hands it the tables,
 * views, sequences and the database, moves trust entries in pg_hba.conf to md5 and records the
 * super user password in DBCredentialsAudit. revert restores backed-up configuration copies and
 * undoes those changes. Both start the database server when it is down and stop it again in a
 * finally block. Marker files written by install tell revert which steps to undo.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mysql.MySqlDBInitializer;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.mickey.crypto.DESUtil;
import com.zoho.mickey.exception.PasswordException;
import com.zoho.mickey.ha.HAMigrationUtil;
import com.zoho.mickey.tools.CreateDBUser;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;
import com.zoho.mickey.tools.postgres.SetupPostgresDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no state between calls except systemProperties. The protected hooks getPostgresUserName
 * and getPassword return null here, so the Postgres user creation and password steps only get past
 * their checks when a subclass overrides them.
 */
public class DBUserCreator implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(DBUserCreator.class.getName());
    /**
     * Set only by executeChangeDirPermsScript from OSNAME. When the OS name matches none of the
     * listed names, the previous value is kept (false at start), so the .sh script is chosen.
     */
    private static boolean isWindows;
    /**
     * Read once when the class loads. trim drops surrounding spaces so the exact equals checks
     * against "linux" and "sunos" can match.
     */
    private static final String OSNAME = System.getProperty("os.name").trim();
    /**
     * Filled by loadSystemProperties from conf/system_properties.conf. Only gen.db.password is
     * read from it, and that key defaults to "true" when the file or key is missing.
     */
    protected Properties systemProperties = new Properties();

    /**
     * Returns the error message shown when the update fails.
     *
     * @return error message
     */
    @Override
    public String getErrorMsg() {
        final String message = "Error Occured...";
        return message;
    }

    /**
     * Function return the list of file names required to modify
     *
     * @return null
     */
    @Override
    public Object[] getFilesToModify() {
        // Callers receive null here, not an empty array.
        return null;
    }

    /**
     * Takes back the rights granted to the user named by getPostgresUserName, first in the
     * database of the url and then in template1, logging in with the username and password in
     * dbProps. dropCreatedUser calls it after ownership has moved back, so the created user holds
     * nothing before it is dropped. A failing REVOKE stops the remaining ones with SQLException
     * once that block's statement and connection are closed.
     */
    protected void revokePermission(DBAdapter dbAdapter, Properties dbProps) throws SQLException {
        LOGGER.info("Going to revoke permissions");
        Connection con = null;
        Statement stmt = null;
        String url = dbProps.getProperty("url");
        try {
            con = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password"));
            stmt = con.createStatement();
            DatabaseMetaData dbm = con.getMetaData();
            // Builds a float from the major and minor numbers. For example, server 12.4 gives
            // "12.4" and 12.4f, which is at least 10 but below 15, so the older function names
            // below are kept.
            Float version = new Float(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
            String backupStartFunction = "pg_start_backup";
            String backupStopFunction = "pg_stop_backup(boolean, boolean)";
            // From version 15 the backup functions are named pg_backup_start and pg_backup_stop.
            // Below that, the two-argument pg_stop_backup overload is named by its signature.
            if (version >= 15.0f) {
                backupStartFunction = "pg_backup_start";
                backupStopFunction = "pg_backup_stop";
            }
            // These function and pg_monitor rights are only granted on version 10 and above (see
            // changeOwnershipForUser), so they are only revoked there. Older servers go straight
            // to the schema revoke.
            if (version >= new Float("10")) {
                LOGGER.info("Going to revoke permission for incremental backup and monitoring purpose.");
                stmt.execute("REVOKE EXECUTE ON FUNCTION " + backupStopFunction + " FROM " + getPostgresUserName());
                stmt.execute("REVOKE EXECUTE ON FUNCTION " + backupStartFunction + " FROM " + getPostgresUserName());
                stmt.execute("REVOKE EXECUTE ON FUNCTION pg_switch_wal() FROM " + getPostgresUserName());
                stmt.execute("REVOKE pg_monitor FROM " + getPostgresUserName());
                // The zero-argument pg_stop_backup() exists only before version 15, so it is
                // revoked only on those servers.
                if (version < 15.0f) {
                    stmt.execute("REVOKE EXECUTE ON FUNCTION pg_stop_backup() FROM " + getPostgresUserName());
                }

                LOGGER.info("Permission for incremental backup and monitoring purpose has been revoked successfully.");
            }
            // Runs on every version, after the version-specific revokes.
            stmt.execute("REVOKE ALL ON SCHEMA public FROM " + getPostgresUserName());
            LOGGER.info("revoked permission from default database.");
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (con != null) {
                con.close();
            }
        }

        Map urlProps = dbAdapter.splitConnectionURL(url);
        String database = (String) urlProps.get("DBName");
        url = url.replaceAll(database, "template1");
        try {
            con = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password"));
            stmt = con.createStatement();
            DatabaseMetaData dbm = con.getMetaData();
            Float version = new Float(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
            String backupStartFunction = "pg_start_backup";
            String backupStopFunction = "pg_stop_backup(boolean, boolean)";
            if (version >= 15.0f) {
                backupStartFunction = "pg_backup_start";
                backupStopFunction = "pg_backup_stop";
            }
            // Same revokes as the first pass, with the schema revoke first. Below version 10 only
            // the schema revoke runs.
            if (version >= new Float("10")) {
                stmt.execute("REVOKE ALL ON SCHEMA public FROM " + getPostgresUserName());
                stmt.execute("REVOKE EXECUTE ON FUNCTION " + backupStopFunction + " FROM " + getPostgresUserName());
                stmt.execute("REVOKE EXECUTE ON FUNCTION " + backupStartFunction + " FROM " + getPostgresUserName());
                stmt.execute("REVOKE EXECUTE ON FUNCTION pg_switch_wal() FROM " + getPostgresUserName());
                stmt.execute("REVOKE pg_monitor FROM " + getPostgresUserName());
                if (version < 15.0f) {
                    stmt.execute("REVOKE EXECUTE ON FUNCTION pg_stop_backup() FROM " + getPostgresUserName());
                }
            } else {
                stmt.execute("REVOKE ALL ON SCHEMA public FROM " + getPostgresUserName());
            }
            LOGGER.info("Revoked all permissions!!");
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (con != null) {
                con.close();
            }
        }
    }

    /**
     * Inserts one DBCredentialsAudit row for user postgres holding the given super user password,
     * encrypted in SQL by the adapter's generator, and creates the table first when the database
     * lacks it. A null or empty password is rejected with IllegalArgumentException before any
     * connection is opened. The password may arrive DES-encrypted or as plain text.
     */
    private void addSuperUserPasswordEntryInAuditTable(DBAdapter dbAdapter, Properties dbProps, String superUserPassword) throws Exception {
        if (superUserPassword == null || superUserPassword.isEmpty()) {
            throw new IllegalArgumentException("Super user password cannot be null or empty.");
        }
        Connection conn = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        try {
            // The relational API is initialized from server.home/conf (the working directory when
            // unset) so that RelationalAPI.createTable below can run.
            PersistenceInitializer.initializeRelationalAPI(Paths.get(System.getProperty("server.home", "."), "conf").toString());
            File advPerJar = Paths.get(System.getProperty("server.home", "."), "lib", "AdvPersistence.jar").toFile();
            String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
            // The table definition is read directly from meta-dd.xml inside lib/AdvPersistence.jar
            // through a URL of the form jar:file:<canonical jar path>!/<entry>. getCanonicalPath
            // resolves a relative server.home such as "." first.
            String metaDDURLPath = "jar:file:" + advPerJar.getCanonicalPath() + "!/" + metaDDEntry;
            URL metaDDURL = new URL(metaDDURLPath);
            DataDictionary dataDictionary = ElementTransformer.getDataDictionary(metaDDURL);
            // The existence check uses this method's connection, while createTable goes through
            // the relational API. A second call finds the table and only inserts.
            if (!dbAdapter.isTablePresentInDB(conn, null, "DBCredentialsAudit")) {
                LOGGER.info("Going to create 'DBCredentialsAudit' table in database.");
                RelationalAPI.getInstance().createTable(dataDictionary.getTableDefinitionByName("DBCredentialsAudit"), null);
                LOGGER.info("Table created successfully in database.");
            }
            // The data dictionary's definition of PASSWORD is attached so the generator can
            // produce the encryption expression for that column's type.
            ColumnDefinition colDef = dataDictionary.getTableDefinitionByName("DBCredentialsAudit").getColumnDefinitionByName("PASSWORD");
            Column col = new Column("DBCredentialsAudit", "PASSWORD");
            col.setDefinition(colDef);
            String decryptedSUPassword = "";
            // When DESUtil.decrypt throws IllegalArgumentException, the value is taken as not
            // encrypted and used as is.
            try {
                decryptedSUPassword = DESUtil.decrypt(superUserPassword);
            } catch (IllegalArgumentException iae) {
                decryptedSUPassword = superUserPassword;
            }
            // The plain password is wrapped in single quotes as an SQL literal. The generator
            // returns the database-specific expression that encrypts it during the insert.
            String encryptColSQl = dbAdapter.getSQLGenerator().getDBSpecificEncryptionString(col, "'" + decryptedSUPassword + "'");
            // LAST_MODIFIED_TIME gets Timestamp.toString() in the form yyyy-mm-dd
            // hh:mm:ss.fffffffff inside quotes. USERNAME is always the literal 'postgres'.
            String sql = "INSERT INTO " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " ( " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " , " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD") + " , " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("LAST_MODIFIED_TIME") + " )  VALUES('postgres', " + encryptColSQl + " ,'" + new Timestamp(System.currentTimeMillis()) + "')";
            LOGGER.info("Going to add entry in DBCredentialsAudit ");
            Statement stmt = conn.createStatement();
            try {
                stmt.execute(sql);
                LOGGER.info("Added entry in DBCredentialsAudit");
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Demotes the configured user from super user to an ordinary role that keeps backup and
     * monitoring rights. This happens only when the user is not postgres, pg_roles reports
     * rolsuper true and the server is version 10 or later; otherwise nothing changes. It logs in
     * as that same user, so the GRANTs run while the user still has super user rights, and the
     * ALTER USER that removes them comes last.
     */
    private void checkForNormalUser(DBAdapter dbAdapter, Properties dbProps) throws SQLException {
        boolean isSuperUser = false;
        boolean isPgVerGrt10 = false;
        String userName = dbProps.getProperty("username");
        if (!userName.equals("postgres")) {
            Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), userName, dbProps.getProperty("password"));
            try {
                DatabaseMetaData dbm = connection.getMetaData();
                // A 13.2 server yields 13.2f, so isPgVerGrt10 is set. A 9.6 server yields 9.6f,
                // which leaves it false and skips the demotion below.
                Float version = new Float(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
                if (version >= new Float("10")) {
                    isPgVerGrt10 = true;
                    LOGGER.info("postgres version is " + version);
                }
                Statement stmt = connection.createStatement();
                try {
                    // When no pg_roles row matches, the loop never runs and isSuperUser stays
                    // false.
                    ResultSet rs = stmt.executeQuery("SELECT rolsuper FROM pg_roles WHERE rolname = '" + userName + "'");
                    try {
                        while (rs.next()) {
                            isSuperUser = rs.getBoolean(1);
                            LOGGER.info("is super user: " + isSuperUser);
                        }
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
                if (isSuperUser && isPgVerGrt10) {
                    String backupStartFunction = "pg_start_backup";
                    String backupStopFunction = "pg_stop_backup(boolean, boolean)";
                    if (version >= 15.0f) {
                        backupStartFunction = "pg_backup_start";
                        backupStopFunction = "pg_backup_stop";
                    }
                    LOGGER.info("Going to change " + userName + " from super user to normal user.");
                    Statement stmt1 = connection.createStatement();
                    try {
                        // Mirrors the grants in changeOwnershipForUser (pg_monitor, backup start
                        // and stop, schema public), so the demoted role can still call the backup
                        // and monitoring functions.
                        stmt1.execute("GRANT pg_monitor TO " + userName);
                        stmt1.execute("GRANT EXECUTE ON FUNCTION " + backupStartFunction + " TO " + userName);
                        stmt1.execute("GRANT EXECUTE ON FUNCTION " + backupStopFunction + " TO " + userName);
                        stmt1.execute("GRANT ALL ON SCHEMA public TO " + userName);
                        // Runs only below 15, where the zero-argument pg_stop_backup() still
                        // exists. This is the only statement here that double-quotes the role
                        // name.
                        if (version < 15.0f) {
                            stmt1.execute("GRANT EXECUTE ON FUNCTION pg_stop_backup() TO \"" + userName + "\"");
                        }
                        // Keeps CREATEDB, LOGIN and REPLICATION and drops role creation and super
                        // user status. It must follow the GRANTs, because granting on system
                        // functions and roles needs the rights this statement removes.
                        stmt1.execute("ALTER USER " + userName + " CREATEDB NOCREATEROLE LOGIN REPLICATION NOSUPERUSER");
                        LOGGER.info("super user " + userName + " has been successfully altered to normal user.");
                    } finally {
                        if (stmt1 != null) {
                            stmt1.close();
                        }
                    }
                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

    /**
     * Creates the Postgres extensions in two steps with the login in dbProps:
     * SetupPostgresDB.createExtensions, then the adapter's own check on a fresh connection. The
     * cast requires dbAdapter to be a PostgresDBAdapter; install calls this only on its Postgres
     * branch.
     */
    private void createExtensionInPostgres(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        LOGGER.info("Going to create extension.");
        SetupPostgresDB setupDB = new SetupPostgresDB();
        setupDB.createExtensions(dbAdapter, dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        Connection conn = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        try {
            ((PostgresDBAdapter) dbAdapter).checkAndCreatePostgresExtensions(conn);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Reads the database params file again. When its password decrypts with DESUtil to a different
     * value, that plain text replaces the password in dbProps, but only if dbProps still holds
     * exactly the file's encrypted text. Example: file and dbProps both hold C, which decrypts to
     * P, so dbProps gets P. If decrypt throws IllegalArgumentException, the value equals itself
     * and nothing changes. A blank or missing file password changes nothing; otherwise dbProps
     * must contain a password, since it is compared directly.
     */
    protected void checkForDESEncryptedPassword(Properties dbProps) throws Exception {
        File file = new File(PersistenceInitializer.getDBParamsFilePath());
        Properties properties = new Properties();
        FileInputStream fis = null;
        String passwordInActualForm;
        try {
            fis = new FileInputStream(file);
            properties.load(fis);
            passwordInActualForm = properties.getProperty("password");
            if (passwordInActualForm != null && !passwordInActualForm.trim().isEmpty()) {
                String passwordAfterDecrypt = null;
                try {
                    passwordAfterDecrypt = DESUtil.decrypt(passwordInActualForm);
                } catch (IllegalArgumentException iae) {
                    passwordAfterDecrypt = passwordInActualForm;
                }
                if (!passwordInActualForm.equals(passwordAfterDecrypt)) {
                    if (dbProps.getProperty("password").equals(passwordInActualForm)) {
                        LOGGER.info("Setting the plain text password in db properties");
                        dbProps.setProperty("password", passwordAfterDecrypt);
                    }
                }
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Sets the super user password of the bundled database and, for postgres,
     * creates the normal database user.
     *
     * @return 1 on success or when nothing has to be done, 9 on error.
     */
    @Override
    public int install(Properties properties) {
        // Works only on a bundled postgres or mysql database with StartDBServer set to true; every
        // other case returns 1 without changes. Once the update manager is initialized, anything
        // thrown, including a server that fails to start, is printed and turned into 9.
        try {
            // With either HA mode on, the database is left alone and success is reported.
            if (HAMigrationUtil.isHAEnabled() || HAMigrationUtil.isDataBaseHAEnabled()) {
                return 1;
            }
            // The update manager must be initialized from the passed properties before the
            // configuration calls below. A failure here returns 9.
            try {
                UpdateManagerUtil.init(properties);
                loadSystemProperties();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                return 9;
            }
            UpdateManagerUtil.handleEncryptionAlgorithm();
            PersistenceInitializer.loadPersistenceConfigurations();
            if (!(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) && !(PersistenceInitializer.getConfigurationValue("DBName").equals("mysql"))) {
                LOGGER.info("Since the database type is not postgres / mysql, super user updation will not happen!!");
                return 1;
            }
            if (!PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
                LOGGER.info("Database is not a bundled one as StartDBServer is false. Hence ignoring!!");
                return 1;
            }
            // dbProps starts as the params file contents, with a DES-encrypted password swapped
            // for plain text so the JDBC logins below can use it. It then takes the configuration
            // properties of the database type, which overwrite equal keys.
            Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            checkForDESEncryptedPassword(dbProps);
            dbProps.putAll(PersistenceInitializer.getConfigurationProps(PersistenceInitializer.getConfigurationValue("DBName")));
            // The adapter is initialized from a copy. Later edits to dbProps, such as the new
            // password set by the change-password steps, therefore do not reach the adapter's
            // properties, and the reverse holds too.
            Properties clonedProps = new Properties();
            clonedProps.putAll(dbProps);
            DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(clonedProps);
            Properties dbAdapterProps = null;
            File pg_Home = null;
            boolean isDBServerRunning = false;
            dbAdapter.initialize(clonedProps);
            // Server, Port and username for the running-server checks come from the adapter's
            // properties as filled by initialize.
            dbAdapterProps = dbAdapter.getDBProps();
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) {
                Class.forName("org.postgresql.Driver");
                // The Postgres home is db.home, or server.home/pgsql when that property is unset.
                // Without that folder the database is treated as not bundled.
                String dbhome = System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString());
                pg_Home = Paths.get(dbhome).toFile();
                if (!pg_Home.exists()) {
                    LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                    return 1;
                }
                // Whether the server was already up decides whether the finally block stops it
                // again. The server therefore ends in the state it was found in.
                isDBServerRunning = ((DefaultPostgresDBInitializer) (dbAdapter.getDBInitializer())).checkServerStatus(dbAdapterProps.getProperty("Server"), (Integer) dbAdapterProps.get("Port"), dbAdapterProps.getProperty("username"));
                if (!isDBServerRunning) {
                    LOGGER.info("DB server is not running. Hence going to start.");
                    boolean isStarted = startDBServer(dbAdapter, dbProps);
                    if (!isStarted) {
                        throw new Exception("DB Server has failed to start!!");
                    }
                }
                try {
                    // When the configured user is not postgres, only the audit row for postgres is
                    // reconciled and the user is demoted if it is still a super user.
                    if (!dbProps.getProperty("username").equals("postgres")) {
                        checkForAuditEntry(dbAdapter, dbProps);
                        checkForNormalUser(dbAdapter, dbProps);
                    } else {
                        // Returning here still passes through the finally block below, so a server
                        // started by this method is stopped again.
                        if (!dbAdapter.isBundledDB()) {
                            LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                            return 1;
                        }
                        // The order matters. Extensions are made with the current super user
                        // login. changePasswordForPostgresSuperUser then stores the new password
                        // in dbProps, so createUserForPostgres can log in with it. pg_hba.conf is
                        // moved from trust to md5 only after both passwords exist.
                        createExtensionInPostgres(dbAdapter, dbProps);
                        changePasswordForPostgresSuperUser(dbAdapter, dbProps);
                        createUserForPostgres(dbAdapter, dbProps);
                        modifyPGHbaConf(dbAdapter, dbProps);
                        // The backup copy is written by changePasswordForPostgresSuperUser or
                        // createUserForPostgres before they rewrite the live file, so it holds the
                        // earlier settings. If those name postgres, their stored password is
                        // recorded in the audit table, which rejects a null or empty value.
                        File backUpdbParamsFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "database_params.conf").toFile();
                        if (backUpdbParamsFile.exists()) {
                            Properties backupParams = PersistenceInitializer.getDBProps(backUpdbParamsFile.getAbsolutePath());
                            if (backupParams.getProperty("username").equals("postgres")) {
                                addSuperUserPasswordEntryInAuditTable(dbAdapter, dbProps, backupParams.getProperty("password"));
                            }
                        }

                    }
                } finally {
                    // Stops the server only when this method started it. An exception from the
                    // steps above still reaches the outer catch after the stop.
                    if (!isDBServerRunning) {
                        this.stopDBServer(dbAdapter, dbProps);
                    }
                }
            } else if (PersistenceInitializer.getConfigurationValue("DBName").equals("mysql")) {
                File mysql_Home = null;
                // For MySQL only root with a blank password is handled; any other login skips
                // everything and returns 1.
                Class.forName("org.gjt.mm.mysql.Driver");
                String pwd = dbProps.getProperty("password");
                if (dbProps.getProperty("username").equals("root") && (pwd == null || pwd.trim().length() == 0)) {
                    String dbhome = System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "mysql").toString());
                    mysql_Home = Paths.get(dbhome).toFile();
                    if (!mysql_Home.exists()) {
                        LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                        return 1;
                    }
                    // MySQL reports its running state through isServerStarted, which takes the
                    // port before the host.
                    isDBServerRunning = ((MySqlDBInitializer) (dbAdapter.getDBInitializer())).isServerStarted(((Integer) dbAdapterProps.get("Port")), dbAdapterProps.getProperty("Server"));
                    if (!isDBServerRunning) {
                        LOGGER.info("DB server is not running. Hence going to start.");
                        boolean isStarted = startDBServer(dbAdapter, dbProps);
                        if (!isStarted) {
                            throw new Exception("DB Server has failed to start!!");
                        }
                    }
                    try {
                        // Checked after the server is up. Returning here still runs the finally
                        // block, so a server started here is stopped.
                        if (!dbAdapter.isBundledDB()) {
                            LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                            return 1;
                        }
                        changePasswordForMysqlSuperUser(dbAdapter, dbProps);
                    } finally {
                        if (!isDBServerRunning) {
                            stopDBServer(dbAdapter, dbProps);
                        }
                    }
                }
            }
            return 1;
        } catch (Throwable error) {
            error.printStackTrace();
            return 9;
        }
    }

    /**
     * Makes DBCredentialsAudit hold the postgres password returned by
     * PostgresUtil.getMatchingDBPassword. The candidates are the stored value (when a row exists),
     * getPassword("postgres") and the two values from getDefaultPostgresPasswords. A result that
     * differs from the stored value replaces it; with no row, the result is inserted as a new row.
     */
    private void checkForAuditEntry(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DBCredentialsAudit"));
        selectQuery.addSelectColumn(Column.getColumn("DBCredentialsAudit", "USERNAME"));
        selectQuery.addSelectColumn(Column.getColumn("DBCredentialsAudit", "PASSWORD"));
        Criteria criteria = new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", 0, true);
        selectQuery.setCriteria(criteria);
        // The SQL comes from the SelectQuery, so table and column names appear in the
        // database-specific form. Only whether a row exists is used, not its values.
        String selectSQL = dbAdapter.getSQLGenerator().getSQLForSelect(selectQuery);
        boolean isPresent = false;
        Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        try {
            Statement statement = connection.createStatement();
            try {
                ResultSet resultSet = statement.executeQuery(selectSQL);
                try {
                    if (resultSet.next()) {
                        isPresent = true;
                    }
                } finally {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                }
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        // By here the query connection is closed; each helper below opens and closes its own.
        if (isPresent) {
            LOGGER.log(Level.INFO, "DBCredentialsAudit entry already present in database.");
            String[] uuids = PostgresUtil.getDefaultPostgresPasswords();
            String passwordInDB = getEntryFromAuditTable(dbAdapter, dbProps);
            String superUserPassword = PostgresUtil.getMatchingDBPassword("postgres", dbProps.getProperty("url"), passwordInDB, getPassword("postgres"), uuids[0], uuids[1]);
            // Only a differing password causes an UPDATE. A match leaves the row and its
            // LAST_MODIFIED_TIME untouched.
            if (!superUserPassword.equals(passwordInDB)) {
                updateSuperUserPasswordEntryInAuditTable(dbAdapter, dbProps, superUserPassword);
            }
        } else {
            // No entry for the super user in the audit table yet.
            String[] uuids = PostgresUtil.getDefaultPostgresPasswords();
            // Without a stored row there is one fewer candidate. The result goes to
            // addSuperUserPasswordEntryInAuditTable, which rejects null or empty.
            String superUserPassword = PostgresUtil.getMatchingDBPassword("postgres", dbProps.getProperty("url"), getPassword("postgres"), uuids[0], uuids[1]);
            addSuperUserPasswordEntryInAuditTable(dbAdapter, dbProps, superUserPassword);
        }
    }

    /**
     * Returns the decrypted PASSWORD of the first DBCredentialsAudit row whose USERNAME is
     * postgres, or null when there is none. The decryption happens in SQL: the generator wraps the
     * column name in the database-specific decryption expression.
     */
    private String getEntryFromAuditTable(DBAdapter dbAdapter, Properties dbProps) throws SQLException {
        String passwordFromDb;
        Column col = new Column("DBCredentialsAudit", "PASSWORD");
        // A column definition built here with type SCHAR, not read from the data dictionary, tells
        // the generator which decryption expression to produce.
        ColumnDefinition colDef = new ColumnDefinition();
        colDef.setColumnName("PASSWORD");
        colDef.setDataType("SCHAR");
        col.setDefinition(colDef);
        Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        try {
            Statement stmt = connection.createStatement();
            try {
                String decryptColSQl = dbAdapter.getSQLGenerator().getDBSpecificDecryptionString(col, dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD"));
                String selectSQL = "SELECT " + " " + decryptColSQl + " FROM " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " WHERE " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = " + "'postgres'";
                ResultSet rs = stmt.executeQuery(selectSQL);
                try {
                    if (rs.next()) {
                        LOGGER.info("Password exists in Credential table.");
                        passwordFromDb = rs.getString(1);
                    } else {
                        // Returning null here still runs each finally block, so the result set,
                        // statement and connection are closed.
                        return null;
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return passwordFromDb;
    }

    /**
     * Overwrites PASSWORD and LAST_MODIFIED_TIME on every DBCredentialsAudit row whose USERNAME is
     * postgres. The new password is quoted as a literal and encrypted in SQL through the same
     * SCHAR-typed definition used for reading. When no row matches, nothing changes and no error
     * is raised.
     */
    private void updateSuperUserPasswordEntryInAuditTable(DBAdapter dbAdapter, Properties dbProps, String superUserPassword) throws SQLException {
        Column col = new Column("DBCredentialsAudit", "PASSWORD");
        ColumnDefinition colDef = new ColumnDefinition();
        colDef.setColumnName("PASSWORD");
        colDef.setDataType("SCHAR");
        col.setDefinition(colDef);
        Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        try {
            Statement stmt = connection.createStatement();
            try {
                String encryptColSQl = dbAdapter.getSQLGenerator().getDBSpecificEncryptionString(col, "'" + superUserPassword + "'");
                String updatesql = "UPDATE " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " SET " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD") + " = " + encryptColSQl + " , LAST_MODIFIED_TIME = " + "'" + new Timestamp(System.currentTimeMillis()) + "'" + " WHERE " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = " + "'postgres'";
                stmt.executeUpdate(updatesql);
                LOGGER.log(Level.WARNING, "Changed password with actual password as current password in audit table does not match with actual password of postgres user.");
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Gives the MySQL super user a password when dbProps holds none; if a password is already set,
     * it only logs. getPassword must return a non-empty value even though gen.db.password (default
     * "true") replaces it with a random one. The live database_params.conf is backed up first.
     * Only when changePassword returns true are the conf file, dbProps and the
     * PasswordSetForSuperUser marker updated; resetPassword in revert checks for that marker.
     */
    private void changePasswordForMysqlSuperUser(DBAdapter dbAdapter, Properties dbProps) throws PasswordException, PersistenceException, IOException, SQLException, ClassNotFoundException {
        String pwd = dbProps.getProperty("password");
        if (pwd == null || pwd.trim().isEmpty()) {
            String backUpDir;
            String userName = dbProps.getProperty("username");
            String newPassword = getPassword(userName);
            if (StringUtils.isEmpty(newPassword)) {
                throw new IllegalArgumentException("Database Password cannot be null / empty!!");
            }
            // Any value other than the exact string "true" keeps the password from getPassword.
            if (systemProperties.getProperty("gen.db.password", "true").equals("true")) {
                LOGGER.info("Since 'gen.db.password' property is enabled, password will be randomly generated!!.");
                newPassword = PersistenceUtil.generateRandomPassword();
            }
            // The conf file gets the provider's encrypted form, while dbProps keeps the plain text
            // for later logins in this run.
            String encryptedPassword = PersistenceUtil.getDBPasswordProvider("mysql").getEncryptedPassword(newPassword);
            backUpDir = System.getProperty("backUpDir");
            File backUpdbParamsFile = Paths.get(backUpDir, "dbparams", "database_params.conf").toFile();
            // The copy is taken before the conf file is rewritten, so the backup keeps the old
            // credentials that revertDBParams restores.
            FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFile);
            LOGGER.info("database_params.conf is copied to " + backUpdbParamsFile.getAbsolutePath());
            // Logs in with the old, blank password, and the change goes through this same
            // connection.
            Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            try {
                if (dbAdapter.changePassword(dbProps.getProperty("username"), dbProps.getProperty("password"), newPassword, connection)) {
                    PersistenceUtil.updatePasswordInDBConf(encryptedPassword);
                    dbProps.setProperty("password", newPassword);
                    File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "PasswordSetForSuperUser").toFile();
                    // createNewFile returns false when the marker already exists, and that case is
                    // accepted silently.
                    if (touchFile.createNewFile()) {
                        LOGGER.info("Touch file for setting the password for super user has been created.");
                    }
                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        } else {
            LOGGER.info("Already password has been set for super user. Hence ignorning change password!!");
        }
    }

    /**
     * Sets a password for the postgres super user only when pg_shadow shows it without one (passwd
     * is null); otherwise it only logs. The new password comes from getPassword for dbProps'
     * username and must be non-empty; this is checked before connecting. gen.db.password is not
     * consulted on this path. When changePassword returns true, the encrypted form goes to the
     * conf file, the plain text to dbProps, and the PasswordSetForSuperUser marker is created for
     * revert.
     */
    private void changePasswordForPostgresSuperUser(DBAdapter dbAdapter, Properties dbProps) throws PasswordException, PersistenceException, IOException, SQLException, ClassNotFoundException {
        String newPassword = getPassword(dbProps.getProperty("username"));
        if (newPassword == null || newPassword.trim().isEmpty()) {
            throw new IllegalArgumentException("Database Password cannot be null / empty!!");
        }
        boolean isPasswordToBeChanged = false;
        Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
        try {
            Statement stmt = connection.createStatement();
            try {
                ResultSet rs = null;
                try {
                    // Any returned row sets the flag. The query looks only at the postgres user,
                    // whatever user dbProps logs in as.
                    rs = stmt.executeQuery("SELECT * FROM pg_shadow WHERE usename='postgres' AND passwd is null");
                    while (rs.next()) {
                        isPasswordToBeChanged = true;
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
            if (isPasswordToBeChanged) {
                String encryptedPassword = PersistenceUtil.getDBPasswordProvider("postgres").getEncryptedPassword(newPassword);
                LOGGER.info("Going to change database password for super user!!");
                String backUpDir = System.getProperty("backUpDir");
                File backUpdbParamsFile = Paths.get(backUpDir, "dbparams", "database_params.conf").toFile();
                // The copy is taken before updatePasswordInDBConf rewrites the live file, so the
                // backup keeps the earlier credentials.
                FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFile);
                LOGGER.info("database_params.conf is copied to " + backUpdbParamsFile.getAbsolutePath());
                // The password change runs on the connection still open from the pg_shadow check.
                if (dbAdapter.changePassword(dbProps.getProperty("username"), dbProps.getProperty("password"), newPassword, connection)) {
                    PersistenceUtil.updatePasswordInDBConf(encryptedPassword);
                    dbProps.setProperty("password", newPassword);
                    File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "PasswordSetForSuperUser").toFile();
                    if (touchFile.createNewFile()) {
                        LOGGER.info("Touch file for setting the password for super user has been created.");
                    }
                }
            } else {
                LOGGER.info("Already password has been set for super user. Hence ignorning change password!!");
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Returns null in this class. createUserForPostgres throws IllegalArgumentException on an
     * empty name, so install's user-creation step only completes when a subclass overrides this.
     * The revoke and drop statements and the Postgres server start and stop also use this name.
     */
    protected String getPostgresUserName() {
        return null;
    }

    /**
     * Returns null in this class for every user. Both change-password methods and
     * createUserForPostgres throw IllegalArgumentException on an empty result, and resetPassword
     * writes this value to the conf file when a revert fails. An overriding subclass therefore has
     * to supply the values for those steps to run.
     */
    protected String getPassword(String userName) {
        return null;
    }

    /**
     * Backs up data/pg_hba.conf under the Postgres home to backUpDir/dbparams, where
     * revertPgHbaConf later finds it, then changes the live rules through PostgresConfUtil. When
     * OSCheckUtil.getOS() returns 1, it calls revokeAccessForHost with an empty host, "all" and
     * "trust", and sets the Unix socket auth mode to db.default.authmode (md5 when unset). On
     * every platform, each trust record whose USER field is "all" is switched to md5.
     */
    protected void modifyPGHbaConf(DBAdapter dbAdapter, Properties dbProps) throws IOException {
        String dbhome = System.getProperty("db.home", Paths.get(System.getProperty("server.home", "."), "pgsql").toString());
        String confFileWithPath = Paths.get(dbhome, "data", "pg_hba.conf").toString();
        String backUpDir = System.getProperty("backUpDir");
        File backUppgHbaFile = Paths.get(backUpDir, "dbparams", "pg_hba.conf").toFile();
        FileUtils.copyFile(new File(confFileWithPath), backUppgHbaFile);
        LOGGER.info("pg_hba.conf is copied to " + backUppgHbaFile.getAbsolutePath());
        Properties dbAdapterProps = dbAdapter.getDBProps();
        String userName = dbAdapterProps.getProperty("username");
        // Read from the adapter's properties, which createUserForPostgres has just reinitialized,
        // not from dbProps.
        String authMode = dbAdapterProps.getProperty("db.default.authmode", "md5");
        if (OSCheckUtil.getOS() == 1) {
            PostgresConfUtil.revokeAccessForHost("", "all", true, "trust");
        }
        if (OSCheckUtil.getOS() == 1) {
            PostgresConfUtil.changeAuthModeForUnixSocket(authMode, true);
        }
        // Records are gathered first and then changed one at a time. A trust record for a named
        // user other than all keeps trust.
        List<Properties> trustRecords = PostgresConfUtil.getAllTrustModeRecords();
        for (Properties prop : trustRecords) {
            if ("all".equalsIgnoreCase((String) prop.get(PostgresConfUtil.HBAFields.USER))) {
                PostgresConfUtil.changeAuthModeToMD5(prop);
            }
        }
    }

    /**
     * Runs a query whose rows are complete SQL statements, then executes them in the order
     * returned. All rows are read and the first connection is closed before a second connection
     * runs them; an empty result runs nothing. A failing statement ends the loop with
     * SQLException. Statements already run stay applied, because a JDBC connection starts in
     * auto-commit mode.
     */
    private void changeOwner(String sql, String userName, Properties dbProps) throws SQLException {
        Connection connection = null;
        Statement stmt = null;
        List<String> sqls = new ArrayList<>();
        try {
            connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            LOGGER.info("Going to get alter ownership sqls");
            stmt = connection.createStatement();
            ResultSet rs = null;
            try {
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    sqls.add(rs.getString(1));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        try {
            connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            stmt = connection.createStatement();
            // Each string runs as a separate statement on the same Statement object.
            for (String modifySQL : sqls) {
                LOGGER.info("Going to execute ownership sql: " + modifySQL);
                stmt.execute(modifySQL);
            }
            LOGGER.info("Ownership has changed successfully!!");
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Transfers ownership of the user-schema tables, views, sequences and materialized views, and
     * then of the database, to userName. It then grants pg_monitor and the backup functions on
     * version 10 and later, plus all rights on schema public. Every login uses dbProps'
     * credentials. install passes the newly created user; dropCreatedUser passes the restored
     * params file's username, handing everything back before the created user is dropped.
     */
    protected void changeOwnershipForUser(DBAdapter dbAdapter, Properties dbProps, String userName) throws Exception {
        // Each result row is one statement. For a table public.orders and userName appuser, the
        // row is "ALTER TABLE public.orders OWNER TO appuser;". pg_catalog and information_schema
        // are excluded.
        String sql = "SELECT 'ALTER TABLE '|| schemaname || '.' || tablename ||' OWNER TO " + userName + ";' FROM pg_tables WHERE NOT schemaname IN ('pg_catalog', 'information_schema') ORDER BY schemaname, tablename;";
        changeOwner(sql, userName, dbProps);
        sql = "SELECT 'ALTER VIEW '|| table_schema || '.' || table_name ||' OWNER TO " + userName + ";' FROM information_schema.views WHERE NOT table_schema IN ('pg_catalog', 'information_schema') ORDER BY table_schema, table_name;";
        changeOwner(sql, userName, dbProps);
        sql = "SELECT 'ALTER SEQUENCE '|| sequence_schema || '.' || sequence_name ||' OWNER TO " + userName + ";' FROM information_schema.sequences WHERE NOT sequence_schema IN ('pg_catalog', 'information_schema') ORDER BY sequence_schema, sequence_name";
        changeOwner(sql, userName, dbProps);
        // oid::regclass::text renders each relation's name, schema-qualified when it is not on the
        // search path, for the generated statement.
        sql = "SELECT 'ALTER TABLE '|| oid::regclass::text ||' OWNER TO " + userName + ";' FROM pg_class WHERE relkind = 'm' ORDER BY oid;"; //For Materialized views
        changeOwner(sql, userName, dbProps);
        String url = dbProps.getProperty("url");
        Map properties = dbAdapter.splitConnectionURL(url);
        String dbName = (String) properties.get("DBName");

        LOGGER.info("Going to change the ownership of the database " + dbName);
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
            stmt = connection.createStatement();
            // The database name is double-quoted so a mixed-case name is matched as written.
            stmt.execute("ALTER DATABASE \"" + dbName + "\" OWNER TO " + userName);
            LOGGER.info("Ownership of the database has changed successfully!!");

            DatabaseMetaData dbm = connection.getMetaData();
            Float version = new Float(dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion());
            // A "14.5" server gives 14.5f. That is at least 10, so the grants run, and below 15,
            // so the old function names plus pg_stop_backup() are used.
            if (version >= new Float("10")) {
                String backupStartFunction = "pg_start_backup";
                String backupStopFunction = "pg_stop_backup(boolean, boolean)";
                if (version >= 15.0f) {
                    backupStartFunction = "pg_backup_start";
                    backupStopFunction = "pg_backup_stop";
                }
                LOGGER.info("Going to grant permission for incremental backup.");
                stmt.execute("GRANT pg_monitor TO " + userName);
                stmt.execute("GRANT EXECUTE ON FUNCTION " + backupStartFunction + " TO " + userName);
                stmt.execute("GRANT EXECUTE ON FUNCTION " + backupStopFunction + " TO " + userName);
                if (version < 15.0f) {
                    stmt.execute("GRANT EXECUTE ON FUNCTION pg_stop_backup() TO \"" + userName + "\"");
                }
                LOGGER.info("Permission for incremental backup has been given successfully!!");
            }

            LOGGER.info("Going to grant permission for current database.");
            // Runs on every version, including below 10 where the backup grants are skipped.
            stmt.execute("GRANT ALL ON SCHEMA public TO " + userName);
            LOGGER.info("Permission has been granted.");
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Loads conf/system_properties.conf under server.home (the working directory when unset) into
     * systemProperties when the file exists. A missing file leaves it unchanged, so the
     * gen.db.password default applies. Each call adds to and overwrites what earlier calls loaded.
     */
    private void loadSystemProperties() throws FileNotFoundException, IOException {
        Path sysPropsFilePath = Paths.get(System.getProperty("server.home", "."), "conf", "system_properties.conf");
        FileInputStream fis = null;
        try {
            if (sysPropsFilePath.toFile().exists()) {
                fis = new FileInputStream(sysPropsFilePath.toFile());
                systemProperties.load(fis);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Creates the Postgres user named by getPostgresUserName with password getPassword(name) and
     * gives it ownership and rights through changeOwnershipForUser. It then points
     * database_params.conf at the new user and reinitializes the adapter with the new login.
     * dbProps must still hold the super user login, which createUser and the ownership change use;
     * dbProps itself is not updated.
     */
    protected void createUserForPostgres(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        String encryptedPassword;
        String userName = getPostgresUserName();
        if (StringUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("Database username cannot be null / empty!!");
        }
        String password = getPassword(userName);
        if (StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Database Password cannot be null / empty!!");
        }
        // A random password replaces the supplied one only when gen.db.password is "true" (the
        // default) and the password equals the user name. User appuser with password appuser gets
        // a random one; any other password is kept.
        if (systemProperties.getProperty("gen.db.password", "true").equals("true") && password.equals(userName)) {
            LOGGER.info("Since 'gen.db.password' property is enabled, password will be randomly generated!!.");
            password = PersistenceUtil.generateRandomPassword();
        }
        encryptedPassword = PersistenceUtil.getDBPasswordProvider("postgres").getEncryptedPassword(password);
        String dbUserCreatorClassName = null;
        // The creator class can be set with the dbusercreator key of the postgres configuration;
        // otherwise CreatePostgresDBUser is used.
        Properties postgresProps = PersistenceInitializer.getConfigurationProps("postgres");
        if (postgresProps != null) {
            dbUserCreatorClassName = postgresProps.getProperty("dbusercreator");
        }
        if (dbUserCreatorClassName == null) {
            dbUserCreatorClassName = CreatePostgresDBUser.class.getName();
        }

        // Loaded through the thread's context class loader and built with newInstance. The class
        // therefore needs an accessible no-argument constructor and must implement CreateDBUser,
        // or the cast fails.
        CreateDBUser createDBUser = (CreateDBUser) Thread.currentThread().getContextClassLoader().loadClass(dbUserCreatorClassName).newInstance();
        createDBUser.createUser(dbAdapter, dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"), userName, password, "default");
        changeOwnershipForUser(dbAdapter, dbProps, userName);
        String backUpDir = System.getProperty("backUpDir");
        File backUpdbParamsFile = Paths.get(backUpDir, "dbparams", "database_params.conf").toFile();
        // An existing backup, such as the one made by changePasswordForPostgresSuperUser, is kept,
        // so it still holds the settings from before this update.
        if (!backUpdbParamsFile.exists()) {
            FileUtils.copyFile(Paths.get(System.getProperty("server.home"), "conf", "database_params.conf").toFile(), backUpdbParamsFile);
            LOGGER.info("database_params.conf is copied to " + backUpdbParamsFile.getAbsolutePath());
        } else {
            LOGGER.info("already datbase_params.conf is in backup directory.");
        }
        PersistenceUtil.updateUserNameInDBConf(userName);
        LOGGER.info("New user name has been written to database_params.conf");
        // The conf file receives the encrypted password, while the adapter below gets the plain
        // one.
        PersistenceUtil.updatePasswordInDBConf(encryptedPassword);
        LOGGER.info("Password has been written to database_params.conf");
        // The CreatedPostgresUser marker makes revert run dropCreatedUser and backUpPgLogs.
        File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "CreatedPostgresUser").toFile();
        if (touchFile.createNewFile()) {
            LOGGER.info("Touch file for postgres user creation has been created.");
        }
        // Reinitialized with the new user and plain password, so steps that read the adapter's
        // properties afterwards, such as modifyPGHbaConf, see the new login.
        Properties dbAdapterProps = dbAdapter.getDBProps();
        dbAdapterProps.setProperty("username", userName);
        dbAdapterProps.setProperty("password", password);
        LOGGER.info("Going reload the db adapter properties.");
        dbAdapter.initialize(dbAdapterProps);
        LOGGER.info("DBAdapter properties has been reloaded.");
    }

    /**
     * Starts the server through the adapter's initializer, using the host and port parsed from
     * dbProps' url and dbProps' password. The user passed is getPostgresUserName for Postgres and
     * dbProps' username otherwise. install and revert treat a false result as a failed start and
     * throw.
     */
    private boolean startDBServer(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        String url = dbProps.getProperty("url");
        Map properties = dbAdapter.splitConnectionURL(url);
        String host = (String) properties.get("Server");
        Integer port = (Integer) properties.get("Port");
        String dbType = PersistenceInitializer.getConfigurationValue("DBName");
        String userName = null;
        if (dbType.equals("postgres")) {
            userName = this.getPostgresUserName();
        } else {
            userName = dbProps.getProperty("username");
        }
        return dbAdapter.getDBInitializer().startDBServer(port, host, userName, dbProps.getProperty("password"));
    }

    /**
     * Mirrors startDBServer with the same host, port and user choice, and stops the server through
     * the initializer.
     */
    private void stopDBServer(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        String url = dbProps.getProperty("url");
        Map properties = dbAdapter.splitConnectionURL(url);
        String host = (String) properties.get("Server");
        Integer port = (Integer) properties.get("Port");
        String dbType = PersistenceInitializer.getConfigurationValue("DBName");
        String userName = null;
        if (dbType.equals("postgres")) {
            userName = this.getPostgresUserName();
        } else {
            userName = dbProps.getProperty("username");
        }
        dbAdapter.getDBInitializer().stopDBServer(port, host, userName, dbProps.getProperty("password"));
    }

    /**
     * Reports that no files need backing up; install makes its own copies under
     * backUpDir/dbparams.
     */
    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    /**
     * Runs only when the CreatedPostgresUser marker exists. It copies data/pg_log into a new
     * logs/pguserchangelogs_<stamp> folder under server.home, where the stamp is the current time
     * as yyyyMMddHHmmss, so reverts in different seconds keep separate copies. Without a pg_log
     * folder, only the empty backup folder is created.
     */
    private void backUpPgLogs() throws IOException {
        File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "CreatedPostgresUser").toFile();
        if (touchFile.exists()) {
            String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            File logsBackupFolder = Paths.get(System.getProperty("server.home", "."), "logs", "pguserchangelogs_" + suffix).toFile();
            logsBackupFolder.mkdirs();
            // Here db.home is taken as the folder that contains pgsql, with server.home as the
            // fallback.
            File pg_Home = Paths.get(System.getProperty("db.home", System.getProperty("server.home", ".")), "pgsql").toFile();
            File pgLogs = Paths.get(pg_Home.getAbsolutePath(), "data", "pg_log").toFile();
            if (pgLogs.exists()) {
                copyDirectory(pgLogs, new File(logsBackupFolder, "pg_log"));
            }
        }
    }

    /**
     * Copies src to dest recursively. Directories are created when missing and walked entry by
     * entry, and files are copied with FileUtils.copyFile. The log line is written only when a
     * directory had to be created.
     */
    private static void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.exists()) {
                dest.mkdir();
                LOGGER.log(Level.INFO, "Copied {0} To {1}", new Object[]{src.getAbsolutePath(), dest.getAbsolutePath()});
            }
            String[] files = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyDirectory(srcFile, destFile);
            }
        } else {
            FileUtils.copyFile(src, dest);
        }
    }

    /**
     * Restores conf/database_params.conf from Patch/<patchversion>/<context>/dbparams, resolved
     * against the working directory. Patchversion P and context C give
     * Patch/P/C/dbparams/database_params.conf. Without that backup nothing changes.
     */
    private void revertDBParams(Properties properties) throws Exception {
        String backUpDir = "Patch/" + properties.getProperty("patchversion") + "/" + properties.getProperty("context") + "/";
        File backUpdbParamsFile = Paths.get(backUpDir, "dbparams", "database_params.conf").toFile();
        if (backUpdbParamsFile.exists()) {
            LOGGER.info("Going to revert the database_params.conf from " + backUpdbParamsFile.getAbsolutePath());
            FileUtils.copyFile(backUpdbParamsFile, Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile());
            LOGGER.info("database_params.conf file has been reverted!!");
        }
    }

    /**
     * Restores data/pg_hba.conf under the Postgres home from the same patch backup folder and then
     * runs the change_datadir_perm script. Without a backup, neither happens.
     */
    private void revertPgHbaConf(Properties properties) throws Exception {
        String backUpDir = "Patch/" + properties.getProperty("patchversion") + "/" + properties.getProperty("context") + "/";
        File backUpPgHbaFile = Paths.get(backUpDir, "dbparams", "pg_hba.conf").toFile();
        if (backUpPgHbaFile.exists()) {
            LOGGER.info("Going to revert the pg_hba.conf from " + backUpPgHbaFile.getAbsolutePath());
            String dbhome = System.getProperty("db.home", Paths.get(System.getProperty("server.home", "."), "pgsql").toString());
            FileUtils.copyFile(backUpPgHbaFile, Paths.get(dbhome, "data", "pg_hba.conf").toFile());
            LOGGER.info("pg_hba.conf file has been reverted!!");
            executeChangeDirPermsScript();
        }
    }

    /**
     * Picks change_datadir_perm.bat on Windows and change_datadir_perm.sh otherwise from
     * server.home/tools/postgres/bin, sets mode 755 on it and runs it. Its output is dumped to the
     * logger and the method waits for it to finish. The process is destroyed in the finally block
     * even when dumping or waiting fails.
     */
    private void executeChangeDirPermsScript() throws IOException, InterruptedException {
        if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows")) {
            isWindows = true;
        } else if (OSNAME.toLowerCase(Locale.ENGLISH).equals("linux") || OSNAME.toLowerCase(Locale.ENGLISH).equalsIgnoreCase("sunos") || OSNAME.toLowerCase(Locale.ENGLISH).contains("mac os")) {
            isWindows = false;
        }

        List<String> commandList = new ArrayList<>();
        String serverHome = System.getProperty("server.home", ".");
        String scriptLocation = Paths.get(serverHome, "tools", "postgres", "bin", "change_datadir_perm" + (isWindows ? ".bat" : ".sh")).toString();
        // On Windows the path is quoted so a server.home that contains spaces stays one command
        // argument.
        commandList.add(isWindows ? UpdateManagerUtil.encloseQuotes(scriptLocation) : scriptLocation);
        UpdateManagerUtil.changePermissionOfFile(scriptLocation, false, "755");
        Process changeDataDirProcess = UpdateManagerUtil.executeCommand(commandList, null, null);
        try {
            UpdateManagerUtil.dump(changeDataDirProcess, LOGGER);
            changeDataDirProcess.waitFor();
        } finally {
            changeDataDirProcess.destroy();
        }
    }

    /**
     * Reverts the database user and password changes done by install.
     *
     * @return 1 on success or when nothing has to be done, 9 if the update
     * manager could not be initialized, else the value of halt.
     */
    @Override
    public int revert(Properties properties) {
        // Undoes install for a bundled Postgres or MySQL database under the same HA, type and
        // StartDBServer checks, starting the server when needed and stopping it afterwards. A
        // failure after initialization returns whatever UpdateManagerUtil.halt() yields.
        int returnVal = 0;
        try {
            if (HAMigrationUtil.isHAEnabled() || HAMigrationUtil.isDataBaseHAEnabled()) {
                return 1;
            }
            try {
                UpdateManagerUtil.init(properties);
                loadSystemProperties();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                return 9;
            }
            PersistenceInitializer.loadPersistenceConfigurations();
            if (!(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) && !(PersistenceInitializer.getConfigurationValue("DBName").equals("mysql"))) {
                LOGGER.info("Since the database type is not postgres / mysql, super user updation will not happen!!");
                return 1;
            }
            if (!PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
                LOGGER.info("Database is not a bundled one as StartDBServer is false. Hence ignoring!!");
                return 1;
            }
            // dbProps holds the params file as currently written, before revertDBParams restores
            // it. Its password is the login resetPassword uses to reach the server.
            Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            dbProps.putAll(PersistenceInitializer.getConfigurationProps(PersistenceInitializer.getConfigurationValue("DBName")));
            Properties clonedProps = new Properties();
            clonedProps.putAll(dbProps);
            DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(clonedProps);
            Properties dbAdapterProps = null;
            dbAdapter.initialize(clonedProps);
            dbAdapterProps = dbAdapter.getDBProps();
            File pg_Home = null;
            boolean isDBServerRunning = false;
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) {
                String dbhome = System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString());
                pg_Home = Paths.get(dbhome).toFile();
                if (!pg_Home.exists()) {
                    LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                    return 1;
                }
                Class.forName("org.postgresql.Driver");
                isDBServerRunning = ((DefaultPostgresDBInitializer) (dbAdapter.getDBInitializer())).checkServerStatus(dbAdapterProps.getProperty("Server"), (Integer) dbAdapterProps.get("Port"), dbAdapterProps.getProperty("username"));
                if (!isDBServerRunning) {
                    LOGGER.info("DB server is not running. Hence going to start.");
                    boolean isStarted = startDBServer(dbAdapter, dbProps);
                    if (!isStarted) {
                        throw new Exception("DB Server has failed to start!!");
                    }
                }
                try {
                    if (!dbAdapter.isBundledDB()) {
                        LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                        return 1;
                    }
                    // The order matters. pg_hba.conf is restored and reloaded first, so the
                    // connections below are checked against the restored rules.
                    // database_params.conf is restored next, because resetPassword and
                    // dropCreatedUser read the old username and password from it.
                    revertPgHbaConf(properties);
                    PostgresConfUtil.reloadConf();
                    revertDBParams(properties);
                    resetPassword(dbAdapter, dbProps);
                    dropCreatedUser(dbAdapter);
                    // Runs after the user is dropped and is gated by the same CreatedPostgresUser
                    // marker as dropCreatedUser.
                    backUpPgLogs();
                } finally {
                    if (!isDBServerRunning) {
                        stopDBServer(dbAdapter, dbProps);
                    }
                }
            } else if (PersistenceInitializer.getConfigurationValue("DBName").equals("mysql")) {
                // The MySQL revert skips the pg_hba and user steps; it only restores the params
                // file and resets root's password.
                File mysql_Home;
                String dbhome = System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "mysql").toString());
                mysql_Home = Paths.get(dbhome).toFile();
                if (!mysql_Home.exists()) {
                    LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                    return 1;
                }
                Class.forName("org.gjt.mm.mysql.Driver");
                isDBServerRunning = ((MySqlDBInitializer) (dbAdapter.getDBInitializer())).isServerStarted(((Integer) dbAdapterProps.get("Port")), dbAdapterProps.getProperty("Server"));
                if (!isDBServerRunning) {
                    LOGGER.info("DB server is not running. Hence going to start.");
                    boolean isStarted = startDBServer(dbAdapter, dbProps);
                    if (!isStarted) {
                        throw new Exception("DB Server has failed to start!!");
                    }
                }
                try {
                    if (!dbAdapter.isBundledDB()) {
                        LOGGER.info("DataBase is not a bundled one. Hence ignoring!!");
                        return 1;
                    }
                    revertDBParams(properties);
                    resetPassword(dbAdapter, dbProps);
                } finally {
                    if (!isDBServerRunning) {
                        stopDBServer(dbAdapter, dbProps);
                    }
                }
            }
            returnVal = 1;
        } catch (Exception e) {
            e.printStackTrace();
            // halt's return value becomes the result here, where install would return 9.
            returnVal = UpdateManagerUtil.halt();
        }
        return returnVal;
    }

    /**
     * Runs only when the PasswordSetForSuperUser marker exists. It logs in as postgres or root
     * with dbProps' password and reads the restored params file with its password decrypted. An
     * empty password on Postgres becomes ALTER USER ... PASSWORD null, which removes the password;
     * any other value goes through changePassword. On failure, getPassword for that user is
     * written to the conf file and the exception is rethrown.
     */
    private void resetPassword(DBAdapter dbAdapter, Properties dbProps) throws Exception {
        File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "PasswordSetForSuperUser").toFile();
        if (touchFile.exists()) {
            LOGGER.info("Going to reset the password for super user!!");
            Connection con = null;
            String userName = null;
            String dbType = PersistenceInitializer.getConfigurationValue("DBName");
            if (dbType.equals("postgres")) {
                userName = "postgres";
            } else if (dbType.equals("mysql")) {
                userName = "root";
            }
            try {
                // For a database type other than postgres or mysql, userName stays null here.
                con = DriverManager.getConnection(dbProps.getProperty("url"), userName, dbProps.getProperty("password"));
                Properties props = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
                checkForDESEncryptedPassword(props);
                // A missing password counts as empty.
                String password = props.getProperty("password") == null ? "" : props.getProperty("password");
                if (password.trim().isEmpty() && dbType.equals("postgres")) {
                    Statement stmt = null;
                    try {
                        stmt = con.createStatement();
                        stmt.execute("ALTER USER " + props.getProperty("username") + " PASSWORD null");
                    } finally {
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                } else {
                    dbAdapter.changePassword(props.getProperty("username"), dbProps.getProperty("password"), password, con);
                }
                LOGGER.info("Password for super user has been reverted successfully!!");
            } catch (Exception e) {
                LOGGER.severe("Exception occurred while resetting the password: " + e.getMessage());
                LOGGER.severe("Going to update the old password for super user.");
                PersistenceUtil.updatePasswordInDBConf(getPassword(userName));
                throw e;
            } finally {
                if (con != null) {
                    con.close();
                }
            }
        }
    }

    /**
     * Runs only when the CreatedPostgresUser marker exists. Using the restored params file, whose
     * username is the one in use before install, it hands ownership back to that user and revokes
     * the created user's rights. It then drops the user named by getPostgresUserName while
     * connected to the postgres database. DROP USER IF EXISTS does not fail when the user is
     * already gone.
     */
    protected void dropCreatedUser(DBAdapter dbAdapter) throws Exception {
        File touchFile = Paths.get(System.getProperty("backUpDir"), "dbparams", "CreatedPostgresUser").toFile();
        if (touchFile.exists()) {
            Properties props = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            checkForDESEncryptedPassword(props);
            Properties dbAdapterProps = dbAdapter.getDBProps();
            String url = dbAdapterProps.getProperty("url");
            url = url.replaceAll(dbAdapterProps.getProperty("DBName"), "postgres");
            // Ownership must move first, because Postgres refuses to drop a role that still owns
            // objects or a database.
            changeOwnershipForUser(dbAdapter, props, props.getProperty("username"));
            // The rights are revoked too, since a role that still holds granted privileges cannot
            // be dropped either.
            revokePermission(dbAdapter, props);
            Connection connection = null;
            Statement stmt = null;
            LOGGER.info("Going to drop user!!");
            String dropsql = "DROP USER IF EXISTS " + getPostgresUserName();
            try {
                connection = DriverManager.getConnection(url, props.getProperty("username"), props.getProperty("password"));
                stmt = connection.createStatement();
                stmt.execute(dropsql);
                LOGGER.info("deleted the user successfully!!");
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

}
