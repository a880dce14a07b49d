/*
 * Runs as a command-line gate before a database backup or restore, and also starts scheduled
 * backups inside the product. main reads the operation and its option from the arguments, then
 * walks a fixed series of checks: first-run state, running server, database support, HA and
 * cluster role, and backup type per database. Each check that refuses exits with its own status
 * constant so the calling script can tell which one stopped it. Embedded persistence is started
 * partway through and stopped before each later refusal exit. backupDB guards against overlapping
 * runs and hands a configuration with a valid location to BackupThread, which wraps the backup in
 * the processor's pre and post hooks.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.postgres.PostgresBackupHandler;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.Indication;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ha.HAClusterHandler;
import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.ha.HAConstants;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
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
     * Process exit codes returned by main; each refusing check exits with its own code, and every
     * other path, including a caught exception, ends with SUCCESS.
     */
    private static final int SUCCESS = 0;
    private static final int PRODUCT_NOT_STARTED_ONCE = 1;
    private static final int UNSUPPORTED_DB = 2;
    private static final int HA_SLAVE = 3;
    private static final int BINARY_NOT_SUPPORTED = 4;
    private static final int DUMP_NOT_SUPPORTED = 5;
    private static final int LB_SECONDARY = 6;
    private static final int PRODUCT_RUNNING = 7;

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static void main(String[] args) {
        try {
            // Defaults: with no arguments the operation is a backup of type -b. The second
            // argument is read as the backup type for Backup and as a 0/1 wait flag for Restore,
            // and is ignored for any other operation.
            String operation = "Backup";
            String backupType = "-b";
            int waitForShutdown = 0;
            if (args.length > 0 && args[0] != null) {
                operation = args[0];
            }
            if(args.length > 1 && args[1] != null){
                if ("Backup".equalsIgnoreCase(operation)) {
                    backupType = args[1];
                } else if ("Restore".equalsIgnoreCase(operation)) {
                    // A non-numeric value throws here; the outer catch prints the stack trace and
                    // the process still exits with SUCCESS.
                    waitForShutdown = Integer.valueOf(args[1]);
                }
            }

            String title = operation + "DB Information";
            String serverHome = System.getProperty("server.home");
            String supportMailId = "helpdesk@vendor.example";
            // Without the resource-bundle property the hard-coded support address stays and rb
            // remains null, so later messages fall back to built-in English text.
            String baseName = System.getProperty("java.i18n.resource.baseName");
            ADSResourceBundle rb = null;
            if (baseName != null) {
                rb = new ADSResourceBundle(baseName, new Locale("en", "US"), new Locale("en", "US"));
                supportMailId = rb.getString("ads.common.text.email");
            }

            if ("Backup".equalsIgnoreCase(operation)) {
                String petName = serverHome + File.separator + "lib" + File.separator + "petinfo.dat";
                String prdName = serverHome + File.separator + "lib" + File.separator + "productinfo.dat";
                // Reads the indication files from server.home/lib; if getFirstTimeUser reports
                // false, the database is stopped and the process exits with code 1 before any
                // other check runs.
                Indication indication = Indication.getInstanceToWrite(petName, prdName);
                indication.deSerialize();
                if (!indication.getFirstTimeUser()) {
                    PersistenceInitializer.stopDB();
                    String errorMessage = "The product must be started at least once before you can back up its database. Please contact"
                            + supportMailId + " for further suppport.";
                    JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            }
            // checkShutdownListenerPort returning false is taken to mean the server is still
            // running. A Restore launched with wait flag 1 polls every 300 ms, with no time limit,
            // until it returns true; any other case shows an error and exits with PRODUCT_RUNNING.
            if (("Backup".equalsIgnoreCase(operation) || "Restore".equalsIgnoreCase(operation)) && !Starter.checkShutdownListenerPort()) {
                if ("Restore".equalsIgnoreCase(operation) && waitForShutdown == 1) {
                    while (!Starter.checkShutdownListenerPort()) {
                        Thread.sleep(300);
                    }
                } else {
                    String errorMessage = "Server seems to be running. Please shutdown server and try invoking the script.";
                    JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                    System.exit(PRODUCT_RUNNING);
                }
            }
            String confFileDir = serverHome + File.separator + "conf";
            // Embedded persistence is started only after the running-server check, so each refusal
            // from here on stops the database before exiting.
            System.setProperty("concurrent.tablecreation", "false");
                StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
                standAlonePersistence.startServer();
            CommonUtil.intializeCacheRepository();
            Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_DB_PARAMS));
            String dbDriver = props.getProperty("drivername");
            // The operation is refused when BackupDBUtil rejects the database, unless the driver
            // is the MySQL driver and the database is the built-in one; both conditions must hold
            // to continue.
            if (!BackupDBUtil.isDBSupported() && (!"org.gjt.mm.mysql.Driver".equalsIgnoreCase(dbDriver) || !DBUtil.isBuiltInDB())) {
                String errorMessage;
                // The message is chosen in order: the version-not-supported key gets a fixed text,
                // then a non-empty bundle entry for the error key, then a generic text naming the
                // operation.
                if (BackupDBUtil.getErrorKey().equals("ads.admin.autobackup.savesettings.dbversionnotsupported")) {
                    errorMessage = "Configured database version is not supported. Please contact " + supportMailId
                            + " for further suppport.";
                } else if (rb != null && !rb.getString(BackupDBUtil.getErrorKey()).isEmpty()) {
                    errorMessage = rb.getString(BackupDBUtil.getErrorKey());
                } else {
                    errorMessage = "Only PostgreSQL or MSSQL database " + operation + " is supported. You cannot " + operation
                            + " other database using this command. Please contact" + supportMailId + " for further suppport.";
                }
                JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                standAlonePersistence.stopDB();
                System.exit(UNSUPPORTED_DB);
            }
            String startDB = PersistenceInitializer.getConfigurationValue("StartDBServer");
            // StartDBServer set to true marks the database as bundled; this decides the Postgres
            // service handling on restore and the backup-type fallback below.
            boolean isBundledDB = startDB.equalsIgnoreCase("true");

            if (HAHandler.isHAEnabled()) {
                HAHandler.setProductHome(serverHome);
                // Under HA only the master may run either operation; any other node exits with
                // HA_SLAVE.
                if (!HAHandler.isMasterServer()) {
                    String errorMessage = "Database " + operation + " can be carried out only from the primary server. Please contact"
                            + supportMailId + " for further suppport.";
                    JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                    PersistenceInitializer.stopDB();
                    System.exit(HA_SLAVE);
                }

                if ("Restore".equalsIgnoreCase(operation)) {
                    // For restore, the stored HA settings are completed with the protocol, port
                    // and context read from conf/product_detail.conf so isServerUp can probe the
                    // secondary; a reachable secondary aborts with HA_SLAVE.
                    String productName = CommonUtil.getProductName();
                    JSONObject settings = HAHandler.getSettings(productName);
                    String productConf = serverHome + File.separator + "conf" + File.separator + "product_detail.conf";
                    Properties prop = new Properties();
                    prop.load(new FileInputStream(productConf));
                    settings.put("SLAVE_SERVER_PROTOCOL", prop.getProperty("PROTOCOL"));
                    settings.put("SLAVE_SERVER_PORT", prop.getProperty("PORT"));
                    settings.put("SLAVE_CONTEXT_PATH", prop.getProperty("CONTEXT"));

                    if (HAClusterHandler.isServerUp("SLAVE", settings)) {
                        String errorMessage = "RestoreDB cannot be performed while secondary server is running. Please shutdown the server and try again.";
                        JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                        standAlonePersistence.stopDB();
                        System.exit(HA_SLAVE);
                    }

                    // For the bundled database, the Postgres service is stopped and polled every 3
                    // s until "net start" no longer lists it before data directory permissions are
                    // changed. The loop continues while the output still contains the service
                    // name.
                    if (isBundledDB) {
                        String serviceName = CommonUtil.getProductName().replace(" ", "") + "Postgres";
                        HAClusterUtil.runAsAdmin("net", " stop " + serviceName);
                        logger.log(Level.INFO, "Stopping {0} service...", serviceName);
                        String errorLevel;
                        do {
                            Thread.sleep(3000);
                            // runAsAdmin returns the output of net start filtered by find, so the
                            // text contains the service name for as long as the service is still
                            // running.
                            errorLevel = runAsAdmin("net", " start | find \"" + serviceName + "\"");
                        } while (errorLevel.contains(serviceName));
                        String changeDBPerm = serverHome + File.separator + "bin" + File.separator
                                + "change_datadir_perm.bat";
                        HAClusterUtil.runAsAdmin("cmd.exe", changeDBPerm);
                    }
                }
            }
            

            // When clustering is enabled and this node is not marked primary, the operation exits
            // with LB_SECONDARY.
            if (("true").equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED",
                    null)) && !"true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_PRIMARY"))) {
                String errorMessage = "Database " + operation + " can be carried out only from the primary server. Please contact"
                        + supportMailId + " for further suppport.";
                JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                standAlonePersistence.stopDB();
                System.exit(LB_SECONDARY);
            }
            String DBName = PersistenceInitializer.getConfigurationValue("DBName");
            // Backup-type fallbacks: each stores the type that should be used in the auto-backup
            // configuration and exits with a distinct code instead of proceeding. Example: a
            // Postgres backup with -b whose binary check fails stores DUMP and exits 4; an MSSQL
            // backup with any type other than -b stores BINARY and exits 5.
            if ("postgres".equalsIgnoreCase(DBName) && "Backup".equalsIgnoreCase(operation) && backupType.equals("-b") && !new PostgresBackupHandler().checkBinaryForFullBackup()) {
                updateBackupConfig("DUMP");
                ConsoleOut.println("\n\nBinary backup is not supported by current version of PgSQL. Hence taking Dump backup...");
                standAlonePersistence.stopDB();
                System.exit(BINARY_NOT_SUPPORTED);
            }
            // A non-bundled Postgres never takes a binary backup from here, and the MSSQL branch
            // is reached only when the database is not a non-bundled Postgres.
            if ("postgres".equalsIgnoreCase(DBName) && !isBundledDB) {
                if ("Backup".equalsIgnoreCase(operation) && backupType.equals("-b")) {
                    updateBackupConfig("DUMP");
                    ConsoleOut.println("\n\nPostgres Online Backup does not support binary backup for installed DB. Hence taking Dump backup...");
                    standAlonePersistence.stopDB();
                    System.exit(BINARY_NOT_SUPPORTED);
                }
            } else if ("Backup".equalsIgnoreCase(operation) && "mssql".equalsIgnoreCase(DBName) && !backupType.equals("-b")) {
                updateBackupConfig("BINARY");
                ConsoleOut.println("\n\nMssql does not support dump backup solution. Hence taking binary backup...");
                standAlonePersistence.stopDB();
                System.exit(DUMP_NOT_SUPPORTED);
            }

            if ("Restore".equalsIgnoreCase(operation)) {
                // On restore with both SSL and keystore encryption on, the keystore macro is
                // removed and the flags record that encryption is now off and the macro was
                // removed.
                SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
                if (sslImpl.isSSLEnabled() && sslImpl.isKeystoreEncryptionEnabled()) {
                    sslImpl.removeKeystoreMacro();
                    sslImpl.setKeystoreEncryptionStatus(false);
                    sslImpl.setKeystoreMacroRemoveStatus(true);
                }
            }
            // Reaching here means every check passed; the database is stopped and the process
            // exits with SUCCESS so the caller can continue.
            PersistenceInitializer.stopDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(SUCCESS);
    }
    
    /**
     * Passes a configuration holding only BACKUP_CONTENT_TYPE, DUMP or BINARY, to the auto-backup
     * handler.
     */
    private static void updateBackupConfig(String backupContentType) throws Exception {
        JSONObject backupConfig=new JSONObject();
        backupConfig.put("BACKUP_CONTENT_TYPE", backupContentType);
        AutoBackupHandler.setBackupConfig(backupConfig);
    }

    /**
     * Launches the HA run-as-admin helper with the command, its parameters and a trailing replace
     * argument. All standard output is read before waitFor, so the helper cannot block on a full
     * pipe, and the text is returned with platform line separators.
     */
    public static String runAsAdmin(String cmd, String params) throws Exception {
        String runAsExe = HAClusterUtil.getFilePath(HAConstants.HA_RUN_AS_ADMIN);
        ProcessBuilder pb = new ProcessBuilder(runAsExe, cmd, params, "replace");
        Process process = pb.start();
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder output = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            output.append(line).append(System.lineSeparator());
        }
        process.waitFor();
        return output.toString();
    }

    /**
     * Runs the command through cmd /c and returns its standard output; a read failure is logged
     * and whatever was read so far is returned, and the process is not waited on.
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
     * Entry point for a scheduled or requested backup. When FAILOVER_LB_RP is configured and the
     * cluster adapter accepts the request, the backup runs on another node and nothing happens
     * locally.
     */
    public static void backupDB(JSONObject configuration) {
        try {
			if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") && ADSObjectBuilder.getClusterAdapter().backupDBInCluster(configuration)) {
				logger.log(Level.INFO, "Backup forwarded to scheduler node");
				return;
			}
            JSONObject auditTableDetails = AutoBackupHandler.getRecentBackupDetails();
            // Only one backup runs at a time: the latest audit record's BACKUP_RUNNING flag blocks
            // a new thread. getValidBackupLocation may return a configuration without LOCATION, in
            // which case no backup starts.
            if (!auditTableDetails.getBoolean("BACKUP_RUNNING")) {
                configuration = AutoBackupHandler.getValidBackupLocation(configuration);
                if (configuration.has("LOCATION")) {
                    BackupThread backup = new BackupThread(configuration);
                    backup.start();
                }
            } else {
            	logger.log(Level.INFO, "Already a backup process has been running.");
            }
        } catch (Exception e) {
        	logger.log(Level.INFO, " ", e);
        }
    }
    
    /**
     * Runs one backup off the caller's thread. The processor class named by the configuration gets
     * preAutoBackup first and postAutoBackup last, with BackupStatus set to the handler's result
     * or to 5 when the database is unsupported. An exception in between skips postAutoBackup.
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
                // newInstance needs a public no-argument constructor; a missing class or failed
                // cast is logged and no backup runs.
                BackupProcessor backupProcessorImpl = (BackupProcessor) Class.forName(backupProcessorClass).newInstance();
                backupProcessorImpl.preAutoBackup(configuration);
                if (BackupDBUtil.isDBSupported()) {
                    // A missing LOCATION is passed on to the handler as null.
                    String backupDir = configuration.optString("LOCATION", null);
                    int status = BackUpRestoreHandler.backupDB(backupDir, null);
                    configuration.put("BackupStatus", status);
                } else {
                    AutoBackupHandler.disableAutoBackup();
                    // 5 marks the database as unsupported
                    configuration.put("BackupStatus", 5);
                }
                backupProcessorImpl.postAutoBackup(configuration);
            } catch (Exception e) {
            	logger.log(Level.INFO, " ", e);
            }
        }
    }
}
