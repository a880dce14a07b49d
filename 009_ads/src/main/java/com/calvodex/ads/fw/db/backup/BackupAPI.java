/*
 * Command-line pre-check run before a database backup or restore: it verifies that the product has
 * been started once, that the server is stopped, that the database is supported, that this is the
 * primary node under HA or clustering, and that the requested backup content type suits the
 * database. Each failed check shows a dialog or console line and ends the process with its own
 * exit code from the constants below. For an HA restore it also makes sure the secondary server is
 * down and stops the bundled Postgres service. The class further offers backupDB, which starts a
 * BackupThread that wraps BackUpRestoreHandler.backupDB in a processor's pre and post hooks, plus
 * helpers that run Windows commands and return their output.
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
     * Process exit codes for main, one per failed check; each path calls System.exit with exactly
     * one of them.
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
    
    /**
     * args[0] selects the operation (default Backup, compared ignoring case) and args[1] the
     * content flag; only the exact string "-b" counts as binary, and any other value is treated as
     * dump.
     */
    public static void main(String[] args) {
        try {
            String operation = BACKUP;
            String backupType = "-b"; //default is binary
            if(args.length > 0 && args[0] != null)
                operation = args[0];
            if(args.length > 1 && args[1] != null)
                backupType = args[1];
            // No space is inserted, so "Backup" gives the title "BackupDB Information".
            String title = operation + "DB Information";
            String serverHome = System.getProperty("server.home");
            String supportMailId = "support@vendor.example";
            String baseName = System.getProperty("java.i18n.resource.baseName");
            ADSResourceBundle rb = null;
            // Without the i18n base-name property, no bundle is loaded, and the built-in English
            // messages and support text are used.
            if (baseName != null) {
                rb = new ADSResourceBundle(baseName, new Locale("en", "US"),new Locale("en", "US"));
                supportMailId = rb.getString("ads.common.text.email");
            }

            if (BACKUP.equalsIgnoreCase(operation)) {
                String petName = serverHome+File.separator+"lib"+File.separator+"petinfo.dat";
                String prdName = serverHome+File.separator+"lib"+File.separator+"productinfo.dat";
                Indication indication = Indication.getInstanceToWrite(petName,prdName);
                indication.deSerialize();
                // If the deserialized indication reports getFirstTimeUser() false, the database is
                // stopped and the process exits with PRODUCT_NOT_STARTED_ONCE.
                if (!indication.getFirstTimeUser()) {
                    PersistenceInitializer.stopDB();
                    String errorMessage = "The product must be started at least once before you can back up its database. Please contact"+ supportMailId+ " for further suppport.";
                    JOptionPane.showMessageDialog(null, errorMessage, title,0);
                    System.exit(PRODUCT_NOT_STARTED_ONCE);
                }
            }

            // A false return from checkShutdownListenerPort is taken to mean the server is
            // running; operations other than Backup or Restore skip this check.
            if ((BACKUP.equalsIgnoreCase(operation) || RESTORE.equalsIgnoreCase(operation)) &&
                    !Starter.checkShutdownListenerPort()) {
                String errorMessage = "Server seems to be running. Please shutdown server and try invoking the script.";
                JOptionPane.showMessageDialog(null, errorMessage, title, 0);
                System.exit(PRODUCT_RUNNING);
            }

            String confFileDir = serverHome+ File.separator+"conf";
            // The database must be initialized here, before StartDBServer and DBName are read
            // below.
            PersistenceInitializer.initializeDB(confFileDir);
            PersistenceInitializer.initializeMickey(true);

            Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_DB_PARAMS));
            String dbDriver = props.getProperty("drivername");

            // An unsupported database still passes when the driver is that MySQL driver and the
            // database is the built-in one; any other unsupported setup exits with UNSUPPORTED_DB.
            if(!AutoBackupHandler.isDBSupported() && (!"org.gjt.mm.mysql.Driver".equalsIgnoreCase(dbDriver) || !DBUtil.isBuiltInDB())){
                String errorMessage;
                // Message order: the fixed version text for the version-not-supported key, then
                // the bundle text for the error key if it is non-empty, then the generic text.
                if( AutoBackupHandler.getErrorKey().equals("ads.admin.autobackup.savesettings.dbversionnotsupported") ){
                    errorMessage = "Configured database version is not supported. Please contact "+ supportMailId+ " for further suppport.";
                }
                else if(rb != null && !rb.getString(AutoBackupHandler.getErrorKey()).isEmpty()) {
                    errorMessage = rb.getString(AutoBackupHandler.getErrorKey());
                }else {
                    errorMessage = "Only PostgreSQL or MSSQL database "+operation+" is supported." +
                            " You cannot "+operation+" other database using this command." +
                            " Please contact"+ supportMailId+ " for further suppport.";}
                JOptionPane.showMessageDialog(null, errorMessage, title, 0);
                System.exit(UNSUPPORTED_DB);
            }

            String startDB = PersistenceInitializer.getConfigurationValue("StartDBServer");
            // A StartDBServer value of "true" marks the bundled database, which drives the service
            // handling and the Postgres dump fallback below.
            boolean isBundledDB = startDB.equalsIgnoreCase("true");
            if(HAHandler.isHAEnabled()){
                HAHandler.setProductHome(serverHome);
                if(!HAHandler.isMasterServer()) {
                    String errorMessage = "Database "+operation+" can be carried out only" +
                            " from the primary server. Please contact"+ supportMailId+ " for further suppport.";
                    JOptionPane.showMessageDialog(null, errorMessage, title,0);
                    System.exit(HA_SLAVE);
                }

                // Restore under HA starts standalone persistence so the HA settings can be read,
                // then overlays the protocol, port and context from product_detail.conf as the
                // SLAVE_* values before checking whether that server is up.
                if(RESTORE.equalsIgnoreCase(operation)){
                    StandAlonePersistence sap = new StandAlonePersistence();
                    // Set before startServer so that it applies to that start.
                    System.setProperty("concurrent.tablecreation", "false");
                    sap.startServer();
                    String productName = CommonUtil.getProductName();
                    JSONObject settings = HAHandler.getSettings(productName);
                    String productConf = serverHome+File.separator+"conf"+File.separator+"product_detail.conf";
                    Properties prop = new Properties();
                    prop.load(new FileInputStream(productConf));
                    settings.put("SLAVE_SERVER_PROTOCOL",prop.getProperty("PROTOCOL"));
                    settings.put("SLAVE_SERVER_PORT",prop.getProperty("PORT"));
                    settings.put("SLAVE_CONTEXT_PATH",prop.getProperty("CONTEXT"));
                    if (HAClusterHandler.isServerUp("SLAVE", settings)){
                        String errorMessage = "RestoreDB cannot be performed while secondary server" +
                                " is running. Please shutdown the server and try again.";
                        JOptionPane.showMessageDialog(null, errorMessage, title,0);
                        sap.stopDB();
                        System.exit(HA_SLAVE);
                    }


                    if (isBundledDB){
                        // The service name is the product name with spaces removed plus
                        // "Postgres", so "My Product" gives "MyProductPostgres".
                        String serviceName = CommonUtil.getProductName().replace(" ","") + "Postgres";
                        HAClusterUtil.runAsAdmin("net"," stop "+serviceName);
                        logger.log(Level.INFO, "Stopping {0} service...", serviceName);
                        String errorLevel;
                        // Polls every 3 seconds, listing started services filtered by the name,
                        // until the name no longer appears; only then is the data-directory
                        // permission script run.
                        do {
                            Thread.sleep(3000);
                            errorLevel = runAsAdmin("net", " start | find \"" + serviceName + "\"");
                        }
                        while (!errorLevel.isEmpty() && errorLevel.contains(serviceName));
                        String changeDBPerm = serverHome + File.separator + "bin" + File.separator + "change_datadir_perm.bat";
                        HAClusterUtil.runAsAdmin("cmd.exe", changeDBPerm);
                    }
                }
            }

            // In a load-balanced cluster only the node flagged as primary may continue; the others
            // exit with LB_SECONDARY.
            if("true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED",null)) &&
                !"true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_PRIMARY"))){
                String errorMessage = "Database "+operation+" can be carried out only" +
                        " from the primary server. Please contact"+ supportMailId+ " for further suppport.";
                JOptionPane.showMessageDialog(null, errorMessage, title,0);
                System.exit(LB_SECONDARY);
            }

            String DBName = PersistenceInitializer.getConfigurationValue("DBName");
            // Each content-type mismatch stores the corrected type through updateBackupConfig and
            // exits with a non-zero code: for a postgres backup with "-b", an unsupported binary
            // full backup or a non-bundled database leads to DUMP and BINARY_NOT_SUPPORTED.
            if ("postgres".equalsIgnoreCase(DBName) && BACKUP.equalsIgnoreCase(operation)) {
                if(backupType.equals("-b")){ //binary
                    if (!new PostgresBackupHandler().checkBinaryForFullBackup()) {
                        updateBackupConfig("DUMP");
                        ConsoleOut.println("\n\nBinary backup is not supported by current version of PgSQL. Hence taking Dump backup...");
                        System.exit(BINARY_NOT_SUPPORTED);
                    }

                    else if(!isBundledDB) {
                        updateBackupConfig("DUMP");
                        ConsoleOut.println("\n\nPostgres Online Backup does not support binary backup for installed DB. Hence taking Dump backup...");
                        System.exit(BINARY_NOT_SUPPORTED);
                    }
                }
            }else if ("postgres".equalsIgnoreCase(DBName) && !isBundledDB){
                    if (BACKUP.equalsIgnoreCase(operation) && backupType.equals("-b")) {
                        updateBackupConfig("DUMP");
                        ConsoleOut.println("\n\nPostgres Online Backup does not support binary backup for installed DB. Hence taking Dump backup...");
                        System.exit(BINARY_NOT_SUPPORTED);
                    }
            }
            else if (BACKUP.equalsIgnoreCase(operation) && "mssql".equalsIgnoreCase(DBName) && !backupType.equals("-b")) {
                updateBackupConfig("BINARY");
                ConsoleOut.println("\n\nMssql does not support dump backup solution. Hence taking binary backup...");
                System.exit(DUMP_NOT_SUPPORTED);
            }

            // Reached only when every check passed, and it stops the database started above before
            // the SUCCESS exit.
            PersistenceInitializer.stopDB();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(SUCCESS);
    }

    /**
     * Hands AutoBackupHandler a config that holds only BACKUP_CONTENT_TYPE.
     */
    static void updateBackupConfig(String backupContentType) throws Exception {
        JSONObject backupConfig = new JSONObject();
        backupConfig.put("BACKUP_CONTENT_TYPE",backupContentType);
        AutoBackupHandler.setBackupConfig(backupConfig);
    }

    /**
     * Launches the run-as-admin helper with the command, its parameters and "replace", then
     * collects standard output line by line until end of stream before waiting for exit, so a full
     * output pipe cannot stall the child; standard error is not read.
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
     * Runs through "cmd /c" and returns whatever standard output was read; a read failure is
     * logged and the partial output returned, and the process is not waited for.
     */
    public static String runWinCmd(String cmd) throws Exception{
        StringBuilder output = new StringBuilder();
        Process p = Runtime.getRuntime().exec("cmd /c " + cmd);
        try(BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                output.append(line).append(System.lineSeparator());
            }
        }
        catch (Exception ex){
            logger.log(Level.INFO,"Unable to run cmd:: "+cmd,ex);
        }
        return output.toString();
    }
    
     /**
      * Returns at once: a BackupThread is started only when the latest audit record says no backup
      * is running and a valid location was resolved into LOCATION; otherwise it only logs.
      */
     public static void backupDB(JSONObject configuration){
     try{
         JSONObject auditTableDetails = AutoBackupHandler.getRecentBackupDetails();
         if(!auditTableDetails.getBoolean("BACKUP_RUNNING")){
             configuration = AutoBackupHandler.getValidBackupLocation(configuration);
             if(configuration.has("LOCATION")) {
                 BackupThread backup = new BackupThread(configuration);
                 backup.start();
             }
         }else{
           logger.log(Level.INFO,"Already backup DB process is running");
         }
     }catch(Exception e){
        logger.log(Level.INFO," ",e);
       }    
    }
     
     public static class BackupThread extends Thread{
        private JSONObject configuration = new JSONObject();
        
        public BackupThread(JSONObject configuration)
        {
            this.configuration = configuration;
        }
        @Override
        public void run()
        {
          try{
         // The processor class named in the config is created reflectively through its no-arg
         // constructor; an exception at any step skips the remaining steps, including
         // postAutoBackup.
         String backupProcessorClass = AutoBackupHandler.getBackupProcessorClass(configuration);
         BackupProcessor backupProcessorImpl = (BackupProcessor) Class.forName(backupProcessorClass).newInstance();
         backupProcessorImpl.preAutoBackup(configuration);
            if(AutoBackupHandler.isDBSupported())
            {
                String backupDir = configuration.optString("LOCATION",null);
                // A null file name makes BackUpRestoreHandler build a timestamped archive name;
                // its 1, 2 or 3 status is stored for the post hook.
                int status = BackUpRestoreHandler.backupDB(backupDir, null);
                configuration.put("BackupStatus", status);
            }else
            {
                // When the database is unsupported, auto backup is turned off and status 5 is
                // recorded instead of running a backup.
                AutoBackupHandler.disableAutoBackup();
                configuration.put("BackupStatus", 5);
            }
         backupProcessorImpl.postAutoBackup(configuration);
        }catch(Exception e){
           logger.log(Level.INFO," ",e);
        }
        }  
     }
}
