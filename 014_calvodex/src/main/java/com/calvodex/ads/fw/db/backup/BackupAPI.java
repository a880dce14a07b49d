/*
 * Decides whether a database backup or restore may go ahead, and starts automatic backups on a
 * background thread. main reads the operation and backup type from its arguments. It then checks
 * the first-run flag, database support and the HA role, and for an HA restore it checks the
 * secondary server and stops a bundled Postgres service. Each refusal is shown in a dialog and
 * ends the JVM with its own exit code. When the requested backup type doesn't suit the database,
 * main stores the other type through AutoBackupHandler and exits with code 4 or 5. backupDB and
 * BackupThread run the actual backup through BackUpRestoreHandler, between a BackupProcessor's pre
 * and post hooks.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.postgres.PostgresBackupHandler;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.Indication;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ha.HAClusterHandler;
import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.ha.HAConstants;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.json.JSONObject;

public class BackupAPI {

    private static final String BACKUP = "Backup";
    private static final String RESTORE = "Restore";

    /**
     * Exit codes that main passes to System.exit, one per outcome.
     */
    private static final int SUCCESS = 0;
    private static final int PRODUCT_NOT_STARTED_ONCE = 1;
    private static final int UNSUPPORTED_DB = 2;
    private static final int HA_SLAVE = 3;
    private static final int BINARY_NOT_SUPPORTED = 4;
    private static final int DUMP_NOT_SUPPORTED  = 5;

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * args[0] is the operation, compared without case against Backup or Restore, and args[1] is
     * the backup type, where "-b" means binary and any other value means non-binary; with no
     * arguments the run is a binary Backup.
     */
    public static void main(String[] args) {
        try {

            String operation = BACKUP;
            String backupType = "-b";
            if (args.length > 0 && args[0] != null) {
                operation = args[0];
            }
            if (args.length > 1 && args[1] != null) {
                backupType = args[1];
            }

            // With operation "Restore" the title reads "RestoreDB Information".
            String title = operation + "DB Information";
            String serverHome = System.getProperty("server.home");
            String supportMailId = "helpdesk@product.example";
            String baseName = System.getProperty("java.i18n.resource.baseName");
            // When the resource bundle base name property is set, the support address in every
            // error message comes from the bundle instead of the default.
            if (baseName != null) {
                ADSResourceBundle rb = new ADSResourceBundle(baseName, new Locale("en", "US"), new Locale("en", "US"));
                supportMailId = rb.getString("ads.common.text.email");
            }

            // Only a backup checks the first-run flag read from the two .dat files under lib; a
            // restore goes straight to persistence setup.
            if (BACKUP.equalsIgnoreCase(operation)) {
                String petName = serverHome + File.separator + "lib" + File.separator + "petinfo.dat";
                String prdName = serverHome + File.separator + "lib" + File.separator + "productinfo.dat";
                Indication indication = Indication.getInstanceToWrite(petName, prdName);
                indication.deSerialize();

                // When getFirstTimeUser returns false, the database is stopped before the dialog
                // and the JVM exits with code 1.
                if (!indication.getFirstTimeUser()) {
                    PersistenceInitializer.stopDB();
                    String errorMessage = "The product must be started at least once before you can back up its database. Please contact" + supportMailId + " for further suppport.";
                    JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                    System.exit(PRODUCT_NOT_STARTED_ONCE);
                }
            }

            String confFileDir = serverHome + File.separator + "conf";
            PersistenceInitializer.initialize(confFileDir);

            Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_DB_PARAMS));
            String dbDriver = props.getProperty("drivername");
            // Refuses when AutoBackupHandler reports the database unsupported, unless the driver
            // is the MySQL driver and the database is the built-in one; the message depends on
            // whether the recorded error key is the version-not-supported key.
            if (!AutoBackupHandler.isDBSupported() && (!"org.gjt.mm.mysql.Driver".equalsIgnoreCase(dbDriver) || !DBUtil.isBuiltInDB())) {
                String errorMessage;
                if (AutoBackupHandler.getErrorKey().equals("ads.admin.autobackup.savesettings.dbversionnotsupported")) {
                    errorMessage = "Configured database version is not supported. Please contact " + supportMailId + " for further suppport.";
                } else {
                    errorMessage = "Only PostgreSQL or MSSQL database " + operation + " is supported. You cannot " + operation + " other database using this command. Please contact" + supportMailId + " for further suppport.";
                }
                JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                System.exit(UNSUPPORTED_DB);
            }

            String startDB = PersistenceInitializer.getConfigurationValue("StartDBServer");
            boolean isBundledDB = startDB.equalsIgnoreCase("true");

            // With HA on, only the master may continue, and a restore also requires the secondary
            // to be down.
            if (HAHandler.isHAEnabled()) {
                HAHandler.setProductHome(serverHome);
                if (!HAHandler.isMasterServer()) {
                    String errorMessage = "Database " + operation + " can be carried out only from the primary server. Please contact" + supportMailId + " for further suppport.";
                    JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                    System.exit(HA_SLAVE);
                }
                if (RESTORE.equalsIgnoreCase(operation)) {
                    // A standalone persistence server is started so the HA settings can be read,
                    // and it is stopped again before exiting if the secondary is found running.
                    StandAlonePersistence sap = new StandAlonePersistence();
                    System.setProperty("concurrent.tablecreation", "false");
                    sap.startServer();
                    String productName = CommonUtil.getProductName();
                    JSONObject settings = HAHandler.getSettings(productName);
                    String productConf = serverHome + File.separator + "conf" + File.separator + "product_detail.conf";
                    Properties prop = new Properties();
                    prop.load(new FileInputStream(productConf));
                    // The SLAVE_* entries are overwritten with this server's protocol, port and
                    // context from product_detail.conf before the SLAVE status check uses them.
                    settings.put("SLAVE_SERVER_PROTOCOL", prop.getProperty("PROTOCOL"));
                    settings.put("SLAVE_SERVER_PORT", prop.getProperty("PORT"));
                    settings.put("SLAVE_CONTEXT_PATH", prop.getProperty("CONTEXT"));

                    if (HAClusterHandler.isServerUp("SLAVE", settings)) {
                        String errorMessage = "RestoreDB cannot be performed while secondary server is running. Please shutdown the server and try again.";
                        JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                        sap.stopDB();
                        System.exit(HA_SLAVE);
                    }
                    // With a bundled database, its Windows service is stopped and the data
                    // directory permissions script is run before the restore proceeds.
                    if (isBundledDB) {
                        // The service name is the product name with spaces removed plus
                        // "Postgres", so "Ab Cd" gives "AbCdPostgres".
                        String serviceName = (CommonUtil.getProductName().replace(" ", "") + "Postgres");
                        HAClusterUtil.runAsAdmin("net", " stop " + serviceName);
                        logger.log(Level.INFO, "Stopping {0} service...", serviceName);
                        String errorLevel;
                        // Poll the list of started services while the Postgres service still shows up
                        do {
                            Thread.sleep(3000);
                            // The started-services listing is piped through find, so the output
                            // stops containing the name once the service is gone; each check
                            // follows a 3 second wait and repeats until then.
                            errorLevel = runAsAdmin("net", " start | find \"" + serviceName + "\"");
                        } while (!errorLevel.isEmpty() && errorLevel.contains(serviceName));
                        String changeDBPerm = serverHome + File.separator + "bin" + File.separator + "change_datadir_perm.bat";
                        HAClusterUtil.runAsAdmin("cmd.exe", changeDBPerm);
                    }
                }
            }

            String DBName = PersistenceInitializer.getConfigurationValue("DBName");
            // A binary Postgres backup that checkBinaryForFullBackup rejects is not done here:
            // DUMP is stored in the backup config and the JVM exits with code 4.
            if ("postgres".equalsIgnoreCase(DBName) && BACKUP.equalsIgnoreCase(operation) && backupType.equals("-b") && !(new PostgresBackupHandler().checkBinaryForFullBackup())) {
                updateBackupConfig("DUMP");
                ConsoleOut.println("\n\nBinary backup is not supported by current version of PgSQL. Hence taking Dump backup...");
                System.exit(BINARY_NOT_SUPPORTED);
            }
            // A Postgres database that the product does not start also can't take a binary backup,
            // so it too switches to DUMP and exits with 4. The else branch covers any other
            // database or a bundled Postgres, and acts only for an MSSQL backup with a type other
            // than "-b": args Backup -d on MSSQL store BINARY and exit with 5.
            if ("postgres".equalsIgnoreCase(DBName) && !isBundledDB) {
                if (BACKUP.equalsIgnoreCase(operation) && backupType.equals("-b")) {
                    updateBackupConfig("DUMP");
                    ConsoleOut.println("\n\nPostgres Online Backup does not support binary backup for installed DB. Hence taking Dump backup...");
                    System.exit(BINARY_NOT_SUPPORTED);
                }
            } else if (BACKUP.equalsIgnoreCase(operation) && "mssql".equalsIgnoreCase(DBName) && !backupType.equals("-b")) {
                updateBackupConfig("BINARY");
                ConsoleOut.println("\n\nMssql does not support dump backup solution. Hence taking binary backup...");
                System.exit(DUMP_NOT_SUPPORTED);
            }

            // Stops the database before the final exit with code 0.
            PersistenceInitializer.stopDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(SUCCESS);
    }

    /**
     * Starts a standalone persistence server just long enough to store BACKUP_CONTENT_TYPE through
     * AutoBackupHandler, then stops it; an exception from any step propagates to main's catch.
     */
    private static void updateBackupConfig(String backupContentType) throws Exception {
        StandAlonePersistence sap = new StandAlonePersistence();
        sap.startServer();
        JSONObject backupConfig = new JSONObject();
        backupConfig.put("BACKUP_CONTENT_TYPE", backupContentType);
        AutoBackupHandler.setBackupConfig(backupConfig);
        sap.stopDB();
    }

    /**
     * Runs cmd with params through the HA run-as-admin executable, passing "replace" as the last
     * argument. All standard output is read before waitFor, so the child can't block on a full
     * pipe. Each line is returned followed by the platform line separator, or an empty string if
     * nothing was printed.
     */
    public static String runAsAdmin(String cmd, String params) throws Exception {
        String runAsExe = HAClusterUtil.getFilePath(HAConstants.HA_RUN_AS_ADMIN);
        ProcessBuilder pb = new ProcessBuilder(runAsExe, cmd, params, "replace");
        Process process = pb.start();
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        StringBuilder output = new StringBuilder();
        String lineSeparator = System.lineSeparator();
        while ((line = br.readLine()) != null) {
            output.append(line).append(lineSeparator);
        }
        process.waitFor();
        return output.toString();
    }

    /**
     * Runs cmd through cmd /c and returns its standard output, each line followed by a line
     * separator; a read failure is logged and the output read so far is returned.
     */
    public static String runWinCmd(String cmd) throws Exception {
        StringBuilder output = new StringBuilder();
        Process p = Runtime.getRuntime().exec("cmd /c " + cmd);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                output.append(line).append(System.lineSeparator());
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to run cmd:: " + cmd, ex);
        }
        return output.toString();
    }

    /**
     * Starts a BackupThread only when the audit details show no backup running and the validated
     * configuration holds a LOCATION; otherwise it returns without a backup. Any exception,
     * including a missing BACKUP_RUNNING key, is logged and swallowed.
     */
    public static void backupDB(JSONObject configuration) {
        try {
            JSONObject auditTableDetails = AutoBackupHandler.getRecentBackupDetails();
            if (auditTableDetails.getBoolean("BACKUP_RUNNING") == false) {
                configuration = AutoBackupHandler.getValidBackupLocation(configuration);

                if (configuration.has("LOCATION")) {
                    BackupThread backup = new BackupThread(configuration);
                    backup.start();
                }
            } else {
                logger.log(Level.INFO, "Already backup DB process is running");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Runs one backup on its own thread; the processor hooks share the configuration object, so
     * postAutoBackup sees the BackupStatus added during the run.
     */
    public static class BackupThread extends Thread {

        private JSONObject configuration = new JSONObject();

        public BackupThread(JSONObject configuration) {
            this.configuration = configuration;
        }

        @Override
        public void run() {
            try {
                String backupProcessorClass = AutoBackupHandler.getBackupProcessorClass(configuration);
                // The processor class name comes from the configuration and is created by
                // reflection through its no-argument constructor; a missing class or failed cast
                // ends the run in the catch block before preAutoBackup.
                BackupProcessor backupProcessorImpl = (BackupProcessor) Class.forName(backupProcessorClass).newInstance();
                backupProcessorImpl.preAutoBackup(configuration);

                if (AutoBackupHandler.isDBSupported()) {
                    String backupDir = configuration.getString("LOCATION");
                    // The status from BackUpRestoreHandler is stored as BackupStatus for
                    // postAutoBackup.
                    int status = BackUpRestoreHandler.backupDB(backupDir, null);
                    configuration.put("BackupStatus", status);
                } else {
                    // When the database is not supported, auto backup is turned off and status 5
                    // is recorded instead of running a backup.
                    AutoBackupHandler.disableAutoBackup();
                    configuration.put("BackupStatus", 5);
                }

                backupProcessorImpl.postAutoBackup(configuration);
            } catch (Exception e) {
                logger.log(Level.INFO, " ", e);
            }
        }
    }
}
