/*
 * Provides a command-line entry point that checks the preconditions for a database backup or
 * restore done with the server stopped, and records a substitute backup content type when needed.
 * It also provides helpers for running Windows commands and for starting an in-product backup on a
 * worker thread. main reads the operation, which defaults to Backup, and then a backup-type flag
 * or a restore wait flag. When a check fails it shows a dialog or console message and exits with a
 * distinct code: product never started, server running, unsupported database, HA or cluster
 * secondary, or an unusable content type. It starts standalone persistence for the database
 * checks, and the success path and most later failure paths stop the database before exiting.
 * backupDB(JSONObject) forwards the request to the scheduler node under load balancing, or
 * otherwise starts a BackupThread that wraps BackUpRestoreHandler.backupDB between the processor's
 * pre and post hooks.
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
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.json.JSONObject;

public class BackupAPI
{


    private static final String BACKUP = "Backup";
    private static final String RESTORE = "Restore";

    /**
     * Process exit codes used by main; the literal 0 that ends main matches SUCCESS.
     */
    private static final  int SUCCESS = 0;
    private static final  int PRODUCT_NOT_STARTED_ONCE = 1; //The product has not been started once
    private static final int UNSUPPORTED_DB = 2; //The product is unable to support your current DB for backup/restore
    private static final int HA_SLAVE = 3; //Backup or Restore is not supported in secondary server in HA environment.
    private static final int BINARY_NOT_SUPPORTED = 4;//Binary backup is not supported by current version of PgSQL(or) Postgres Online Backup does not support binary backup for installed DB.
    private static final int DUMP_NOT_SUPPORTED = 5;//Mssql does not support dump backup solution.
	private static final int LB_SECONDARY = 6;//DB backup/restore  is permitted only in the Primary server.
    private static final  int PRODUCT_RUNNING = 7; // DB backup/restore is permitted, only when the product is not running.
	

	
    private static Logger logger = Logger.getLogger("ADSLogger");


    /**
     * args[0] is the operation. args[1] is the backup flag for Backup (default -b) or, for
     * Restore, 1 to wait for the server to stop instead of failing. A non-numeric wait value
     * throws, prints the trace and exits 0. Operation names other than Backup and Restore skip the
     * started and running checks but still go through the database checks.
     */
    public static void main(String[] args)
    {
        try
        {
            String operation = BACKUP;
            String backupType = "-b";
        	int waitForShutdown = 0;

            if (args.length > 0 && args[0] != null)
            {
                operation = args[0];
            }

            if (args.length > 1 && args[1] != null)
            {
                if (BACKUP.equalsIgnoreCase(operation))
                {
                    backupType = args[1];
                }
                else if (RESTORE.equalsIgnoreCase(operation))
                {
                    waitForShutdown = Integer.valueOf(args[1]);
                }
            }
            
            // No space is inserted, so Backup gives "BackupDB Information".
            String title = operation + "DB Information";
            String serverHome = System.getProperty("server.home"); //NO I18N
            String supportMailId = "support@helpdesk.example";//NO I18N

            String baseName = System.getProperty("java.i18n.resource.baseName"); //NO I18N
            ADSResourceBundle rb = null;
            // Without the resource base-name property, the default support text and the built-in
            // English messages are used.
            if (baseName != null)
            {
                rb = new ADSResourceBundle(baseName, new Locale("en", "US"), new Locale("en", "US")); //NO I18N
                supportMailId = rb.getString("ads.common.text.email");
            }

            if (BACKUP.equalsIgnoreCase(operation))
            {
                String petName = serverHome + File.separator + "lib" + File.separator + "petinfo.dat"; //NO I18N
                String prdName = serverHome + File.separator + "lib" + File.separator + "productinfo.dat"; //NO I18N
                Indication indication = Indication.getInstanceToWrite(petName, prdName);
                indication.deSerialize();
                // A false flag from the Indication read from the two lib data files is treated as
                // the product never having started, which exits with code 1.
                if (!indication.getFirstTimeUser())
                {
                    PersistenceInitializer.stopDB();
                    String errorMessage = "The product must be started at least once before you can back up its database. Please contact" + supportMailId + " for further suppport."; //NO I18N 

                    JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                    System.exit(PRODUCT_NOT_STARTED_ONCE);
                }
            }

            if(BACKUP.equalsIgnoreCase(operation) || RESTORE.equalsIgnoreCase(operation))
            {
                // A false port check is treated as the server still running. Restore with wait
                // flag 1 polls every 300 ms, with no time limit, until the check passes; any other
                // case shows an error and exits with code 7 without stopping the database.
                if(!Starter.checkShutdownListenerPort()){
                	if(RESTORE.equalsIgnoreCase(operation) && waitForShutdown==1){
                		while(true){
                			if(Starter.checkShutdownListenerPort()){
                				break;
                			}else{
                				Thread.sleep(300L);
                			}
                		}
                	}else{
                	 String errorMessage = "Server seems to be running. Please shutdown server and try invoking the script."; //NO I18N

                     JOptionPane.showMessageDialog(null, errorMessage,title,JOptionPane.ERROR_MESSAGE);
                     System.exit(PRODUCT_RUNNING);
                	}
                }
            }



            String confFileDir = serverHome + File.separator + "conf"; //NO I18N
            System.setProperty("concurrent.tablecreation","false");

            StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
            standAlonePersistence.startServer();

            // The driver name is used only to exempt a built-in database with this MySQL driver
            // from the unsupported-database exit.
            Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_DB_PARAMS));
            String dbDriver = props.getProperty("drivername"); //NO I18N
            
            
            if ((!BackupDBUtil.isDBSupported()) && (! ("org.gjt.mm.mysql.Driver".equalsIgnoreCase(dbDriver) &&  DBUtil.isBuiltInDB())))
            {
                String errorMessage;
                // The message is chosen in this order: fixed text for the unsupported-version key,
                // then the bundle text for the error key when a bundle exists and that text is
                // non-empty, then a generic text naming the operation.
                if(BackupDBUtil.getErrorKey().equals("ads.admin.autobackup.savesettings.dbversionnotsupported")){
                    errorMessage = "Configured database version is not supported. Please contact "+supportMailId+" for further suppport.";//no i18n
                }else if (rb != null && !rb.getString(BackupDBUtil.getErrorKey()).isEmpty())
                {
                    errorMessage = rb.getString(BackupDBUtil.getErrorKey());
                }
                else
                {
                    errorMessage = "Only PostgreSQL or MSSQL database "+operation+" is supported. You cannot "+operation +" other database using this command. Please contact" + supportMailId + " for further suppport."; //NO I18N
                }

                JOptionPane.showMessageDialog(null, errorMessage,title,JOptionPane.ERROR_MESSAGE);
                standAlonePersistence.stopDB();
                System.exit(UNSUPPORTED_DB);
            }

            String startDB =PersistenceInitializer.getConfigurationValue("StartDBServer");
            // StartDBServer equal to true marks the bundled database; the value must be configured
            // because it is dereferenced.
            boolean isBundledDB = startDB.equalsIgnoreCase("true");
            
            
            
            if(HAHandler.isHAEnabled())
            {
                HAHandler.setProductHome(serverHome);
                // Only the HA master may proceed; a secondary exits with code 3.
                if(!HAHandler.isMasterServer())
                {
                    String errorMessage = "Database " + operation + " can be carried out only from the primary server. Please contact" + supportMailId + " for further suppport."; //NO I18N

                    JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                    PersistenceInitializer.stopDB();
                    System.exit(HA_SLAVE);
                }

                if (RESTORE.equalsIgnoreCase(operation))
                {
                    // The secondary's protocol, port and context path are taken from this
                    // machine's product_detail.conf and written into the HA settings used to probe
                    // it; a running secondary stops the restore with code 3.
                    String productName = CommonUtil.getProductName();
                    JSONObject settings = HAHandler.getSettings(productName);

                    String productConf = serverHome + File.separator + "conf" + File.separator + "product_detail.conf";

                    Properties prop = new Properties();
                    prop.load(new FileInputStream(productConf));

                    settings.put("SLAVE_SERVER_PROTOCOL", prop.getProperty("PROTOCOL"));
                    settings.put("SLAVE_SERVER_PORT", prop.getProperty("PORT"));
                    settings.put("SLAVE_CONTEXT_PATH", prop.getProperty("CONTEXT"));

                    if (HAClusterHandler.isServerUp("SLAVE", settings))
                    {
                        String errorMessage = "RestoreDB cannot be performed while secondary server is running. Please shutdown the server and try again.";//NO I18N

                        JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                        standAlonePersistence.stopDB();
                        System.exit(HA_SLAVE);
                    }
				
					// For the bundled DB, the Windows service named after the product without
					// spaces plus Postgres (for example "My App" gives MyAppPostgres) is stopped
					// through the elevated helper, and change_datadir_perm.bat is run afterwards.
					if(isBundledDB){
				
					String serviceName = CommonUtil.getProductName().replace(" ","") + "Postgres";//NO I18N
					HAClusterUtil.runAsAdmin("net"," stop "+serviceName);//NO I18N
					logger.log(Level.INFO,"Stopping {0} service...", serviceName);
						String errorLevel ="";
						// Polls every 3 s and repeats while the trimmed output of the filtered
						// started-service list equals the service name; the loop ends once that
						// output is empty or different.
						do{
							Thread.sleep(3000);
							errorLevel = runAsAdmin("net", " start | find \"" + serviceName+"\"");
						}while(!errorLevel.trim().isEmpty() && errorLevel.trim().equals(serviceName));//Wait while the service is still listed as started
						
					String changeDBPerm = serverHome + File.separator +"bin"+File.separator+ "change_datadir_perm.bat";//NO I18N
					HAClusterUtil.runAsAdmin("cmd.exe", changeDBPerm);
					}
                }
            }


            // In a load-balanced cluster only the node marked primary proceeds; any other node
            // exits with code 6.
            if("true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED", null)) && !"true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_PRIMARY")))//NO I18N
            {
                String errorMessage = "Database " + operation + " can be carried out only from the primary server. Please contact" + supportMailId + " for further suppport."; //NO I18N

                JOptionPane.showMessageDialog(null, errorMessage, title, JOptionPane.ERROR_MESSAGE);
                standAlonePersistence.stopDB();
                System.exit(LB_SECONDARY);
            }
            String DBName = PersistenceInitializer.getConfigurationValue("DBName");
            // These checks follow BackUpRestoreHandler.updateBackupContentType, but they save the
            // substitute type and exit instead of continuing. The code treats -b as binary and any
            // other flag as dump. An unsupported postgres binary backup exits with code 4.
            if ("postgres".equalsIgnoreCase(DBName) && BACKUP.equalsIgnoreCase(operation) && backupType.equals("-b")) {
                boolean inputForFullCheckBinary = new  PostgresBackupHandler().checkBinaryForFullBackup();
            	if(!inputForFullCheckBinary)
            	{updateBackupConfig("DUMP");
                     ConsoleOut.println("\n\nBinary backup is not supported by current version of PgSQL. Hence taking Dump backup...");
                    standAlonePersistence.stopDB();
                        System.exit(BINARY_NOT_SUPPORTED);
                 }
             }if ("postgres".equalsIgnoreCase(DBName) && !isBundledDB)
             {	
             if (BACKUP.equalsIgnoreCase(operation) && backupType.equals("-b")) {
               
                  updateBackupConfig("DUMP");
                  ConsoleOut.println("\n\nPostgres Online Backup does not support binary backup for installed DB. Hence taking Dump backup...");
                  standAlonePersistence.stopDB();
                  System.exit(BINARY_NOT_SUPPORTED);                
                }
             }else if (BACKUP.equalsIgnoreCase(operation) && "mssql".equalsIgnoreCase(DBName) && !backupType.equals("-b")){
                updateBackupConfig("BINARY");
                ConsoleOut.println("\n\nMssql does not support dump backup solution. Hence taking binary backup...");
                standAlonePersistence.stopDB();
                System.exit(DUMP_NOT_SUPPORTED);
            }
            
            
            // Before a restore, an encrypted keystore has its macro removed, is marked
            // unencrypted, and the removal is recorded.
            if(RESTORE.equalsIgnoreCase(operation))
            {
                SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();

                if(sslImpl.isSSLEnabled() && sslImpl.isKeystoreEncryptionEnabled())
                {
                    sslImpl.removeKeystoreMacro();
                    sslImpl.setKeystoreEncryptionStatus(false);
                    sslImpl.setKeystoreMacroRemoveStatus(true);
                }

            }

            // The success path stops the database and falls through to exit 0; an exception prints
            // its trace and also exits 0.
            PersistenceInitializer.stopDB();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        System.exit(0);
    }

    /**
     * Builds a new JSON object holding only BACKUP_CONTENT_TYPE and passes it to
     * AutoBackupHandler.setBackupConfig.
     */
    private static void updateBackupConfig(String backupContentType) throws Exception {
    	JSONObject backupConfig = new JSONObject();
        backupConfig.put("BACKUP_CONTENT_TYPE",backupContentType);
         AutoBackupHandler.setBackupConfig(backupConfig);
    }
    
    
	
	
	/**
	 * Runs cmd with params through the elevated-run executable from the HA file paths, with
	 * replace as the last argument. Stdout is collected line by line, and the method waits for the
	 * process after the stream ends. Only standard output is returned; the exit code is not
	 * checked.
	 */
	public static String runAsAdmin(String cmd, String params) throws Exception{
		String runAsExe = HAClusterUtil.getFilePath(HAConstants.HA_RUN_AS_ADMIN);
		ProcessBuilder pb = new ProcessBuilder(runAsExe, cmd, params, "replace");//NO I18N
		Process process = pb.start();
		
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder output = new StringBuilder();
		String line;
		
		while((line=br.readLine()) != null){
			output.append(line).append(System.lineSeparator());
		}
		process.waitFor();
		return output.toString();
	}
	
	/**
	 * Runs the command through cmd /c and returns the standard output read. A read error is logged
	 * and the partial output returned, an exec failure propagates, and the process is not waited
	 * for.
	 */
	public static String runWinCmd(String cmd) throws Exception{
		StringBuilder output = new StringBuilder();
		Process p = Runtime.getRuntime().exec("cmd /c " + cmd);//NO I18N;
		try
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
			{
				String line;
				while((line=in.readLine()) != null)
				{
					output.append(line).append(System.lineSeparator());
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Unable to run cmd:: " + cmd, ex);
		}
		return output.toString();
	}

    /**
     * Under load balancing, a node that is not the scheduler sends the configuration to the
     * scheduler node as a BACKUP_DB_NOW message and returns. Otherwise a backup starts only when
     * no backup is marked running and getValidBackupLocation leaves a LOCATION key. Errors are
     * logged, not thrown.
     */
    public static void backupDB(JSONObject configuration)
    {
        try
        {
            if(FeatureUtil.isFeatureConfigured("LOAD_BALANCING") && !ClusterUtil.isSchedulerRunningNode())//NO I18N
            {
                HashMap<String, Object> data = new HashMap<>();
                data.put("OPERATION","BACKUP_DB_NOW");//NO I18N
                data.put("PARAMS",configuration);//NO I18N
                ClusterManager.getInstance().sendMessage(data,ClusterUtil.getSchedulerRunningNode());
                return;
            }

            JSONObject auditTableDetails = AutoBackupHandler.getRecentBackupDetails();
            // getBoolean throws when BACKUP_RUNNING is absent, which ends in the catch without a
            // backup.
            if(!auditTableDetails.getBoolean("BACKUP_RUNNING"))//NO I18N
            {
                configuration = AutoBackupHandler.getValidBackupLocation(configuration);
                if(configuration.has("LOCATION"))//NO I18N
                {
                    BackupThread backup = new BackupThread(configuration);
                    backup.start();
                }
            }
            else
            {
                logger.log(Level.INFO, "Already backup DB process is running");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " ", e);
        }

    }

    /**
     * Runs one backup off the caller's thread, framed by the pre and post hooks of a
     * BackupProcessor chosen from the configuration.
     */
    public static class BackupThread extends Thread
    {

        private JSONObject configuration = new JSONObject();

        public BackupThread(JSONObject configuration)
        {
            this.configuration = configuration;
        }


        @Override
        public void run()
        {
            try
            {
                // The processor class named by the configuration needs a public no-argument
                // constructor for newInstance.
                String backupProcessorClass = AutoBackupHandler.getBackupProcessorClass(configuration);

                BackupProcessor backupProcessorImpl = (BackupProcessor)Class.forName(backupProcessorClass).newInstance();

                backupProcessorImpl.preAutoBackup(configuration);

                // DB support is checked again on the worker thread; when it is unsupported,
                // auto-backup is disabled and BackupStatus 5 is recorded, a value backupDB itself
                // does not return.
                if(BackupDBUtil.isDBSupported())
                {
                    String backupDir = configuration.optString("LOCATION",null);
                    // A null file name makes BackUpRestoreHandler generate a timestamped one, and
                    // it reads the stored backup config rather than this configuration's other
                    // keys.
                    int status = BackUpRestoreHandler.backupDB(backupDir,null);
                    configuration.put("BackupStatus",status);
                }
                else
                {
                    AutoBackupHandler.disableAutoBackup();
                    configuration.put("BackupStatus",5);
                }

                // postAutoBackup runs only if nothing above threw, and the configuration it
                // receives carries BackupStatus.
                backupProcessorImpl.postAutoBackup(configuration);
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, " ", e);
            }
        }
    }
}
