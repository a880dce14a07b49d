/*
 * Gates a service-pack update on the state of the install. It checks the failover pair's node
 * states, the installed build number, the architecture, the region, the Java version and the
 * database state, and it patches metadata before the parent class loads it. allowProductUpgrade
 * reads product.conf and returns false at the first failing check. It reports that failure either
 * as a system property (web update) or as a dialog, and otherwise defers to the parent.
 * isServerDown adds bundled-database, first-start and changed-database checks, then starts the
 * Postgres service. errorStr is shared by the checks and holds whichever message was built last.
 */
package com.calvodex.ads.patchupdate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPatchValidator;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.slave.CoreMasterHealthDetector;
import com.adventnet.persistence.fos.slave.MasterHealthDetector;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.clustering.ppmupdate.ClusterPPMUpdateHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class AD360PatchValidator extends DefaultPatchValidator
 {
	 /**
	  * Build this pack installs: installs already at or above it are rejected in
	  * allowProductUpgrade, and it is passed to the cluster update handler.
	  */
	 public static final int NEW_BUILD_NUMBER = Integer.parseInt("4504");
	 
	 public static final String PPM_BUILD_REGION = "GLOBAL";
	 
	 private Logger logger = Logger.getLogger(AD360PatchValidator.class.getName());
	 /**
	  * Last failure text built by a check; allowProductUpgrade and isServerDown both overwrite it
	  * before reporting.
	  */
	 String errorStr = null;
	 String header = "Update Manager Information";
	 /**
	  * Name of the system property that receives the failure text during a web update instead of a
	  * dialog.
	  */
	 private String udpateFailureMessage = "UPDATE_FAILURE_MESSAGE";
	 
	 /**
	  * Suffix for the Windows service name, e.g. a product.name of 'My App' gives 'MyAppPostgres'.
	  */
	 private static String haDBPostgres = "Postgres";
	 
	 /**
	  * Passes at once when failover is off. With failover on, it requires every health detector to
	  * report the peer as down. On a non-master server it also refuses when the build-number data
	  * already holds a row for this node's IP, asking for the master to be updated first. Any
	  * exception is logged, shown and turned into false.
	  */
	 @Override
	protected boolean isFosReadyForUpgrade() {
		try 
		{
		HAHandler.setProductHome(System.getProperty("server.home"));
	    if (!HAHandler.isHAEnabled()) 
	    {
	      logger.info("FOS is not enabled in the current system. Hence skipping the handling");
	      return true;
	    } 
	    logger.info("FOS is enabled.Initializing FOS for preValidation");
	    FOS fos = new FOS();
	    // The detectors are initialized here because the peer check below reads them.
	    fos.initialize();
	    fos.initializeMasterHealthDetectors();
	    DataObject maxDO = DBUtil.getMaxBuildNumberDO();
	    
	      // Matches FOSNodeDetails rows whose IP equals this node's configured address; used only
	      // by the non-master check further down.
	      Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), fos.getFOSConfig().ipaddr(), 0);
	    if (maxDO.isEmpty()) 
		{
		  displayError("Fos node details are missing");
	      return false;
		}
	    
	    String peerIP = fos.getOtherAliveNode();
	    if (peerIP != null) 
	    {
	      List<MasterHealthDetector> detectorList = fos.getMasterHealthDetectors();
	      // The first detector is cast to the core type and asked through checkMasterStatus, while
	      // the rest, from index 1, are asked isMasterDown. Any one reporting the peer as up
	      // blocks the patch, and an empty list throws here and ends in the catch as false.
	      CoreMasterHealthDetector detector = (CoreMasterHealthDetector) detectorList.get(0);
	      if (!detector.checkMasterStatus(peerIP, true)) 
	      {
	        displayError("Other node : [" + peerIP + "] is alive. PPM can be applied only if both nodes are down");
	        return false;
	      }
	      
	      for (int index = 1; index < detectorList.size(); index++) 
	      {
	        if (!detectorList.get(index).isMasterDown(peerIP)) 
	        {
	          logger.log(Level.INFO, "Master Health Detector: [ {0} ] isMasterDown:[ false ]", detectorList
	              .get(index).getName());
	          displayError("Other node : [" + peerIP + "] is alive. PPM can be applied only if both nodes are down");
	          return false;
	        } 
	      } 
	    } else {
	      logger.info("No other live node present in the system");
	    } 
	    if (HAHandler.isHAEnabled() && !HAHandler.isMasterServer()) 
	    {
	      // A non-master node whose IP already has a row in the build-number data is refused.
	      if (maxDO.getRow("FOSNodeDetails", cr) != null) 
	      {
	        displayError("Please update the master server " + fos.getOtherNode() + " first and then upgrade the secondary server");
	        return false;
	      } 
	    } 
		} catch (Exception exc) 
		{
		  logger.log(Level.SEVERE, (String) null, exc);
		  displayError(exc.getMessage());
		  return false;
		} 
	return true;
	}
	 
	/**
	 * Runs the product checks in order and returns false on the first failure. Each failure sets a
	 * product-status code through UpdateManager. Only when all checks pass, or when product.conf
	 * is absent, does it hand over to the parent check.
	 */
	@Override
	public boolean allowProductUpgrade(Connection con, XmlData xmlData) 
	{
	  logger.info("Inside allowProductUpgrade, starting product ppm pre checks");
	   String confPath= UpdateUtil.getHomeDirectory() + File.separator + "conf";
	   boolean allowProductUpgrade = true;
	   try 
	   {
		   String installFile = confPath + File.separator + "product.conf";
		   // When IsWebUpdate is 'true' in any case, messages go to a system property instead of a
		   // dialog, and the architecture prompt is skipped.
		   boolean isWebUpdate = "true".equalsIgnoreCase(System.getProperty("IsWebUpdate"));
		   if(new File(installFile).exists())
		   {
			   Properties installProp = getProperties(installFile);
			   // A missing or non-numeric product.build_number throws NumberFormatException, which
			   // the outer catch turns into false.
			   int buildNumber = Integer.parseInt(installProp.getProperty("product.build_number"));
			   logger.log(Level.INFO, "Checking the build number for Migration: ");
			   logger.log(Level.INFO, "The build number is: " + buildNumber);
			   String architecture = installProp.getProperty("product.processor_architecture");
			   // A missing architecture property also throws here and ends in the outer catch.
			   if (!architecture.equals("64")) {
				   errorStr = "Support for 32-bit build architecture will soon be discontinued from AD360. " +
					    "We recommend that you migrate to the 64-bit architecture. " + 
					    "Kindly contact our support team for the migration steps. " + 
					    "To continue installing the upgrade, click OK.";
				   if (!isWebUpdate) {
					    // Option type 2 is OK/Cancel; any answer other than OK (0), including
					    // closing the dialog, aborts the update.
					    int returnedOption = JOptionPane.showConfirmDialog(UpdateManagerUtil.getParent(), errorStr, "WARNING", 2);
					    if (returnedOption != 0) {
					      UpdateManager.setProductStats("PRODUCT_ERROR", "ads.support.product_not_update_due_to_unsupported_architecture");
					      return false;
					    } 
					  } 
				 } 
			   // The accepted range is BASE_BUILD_NUMBER <= build < NEW_BUILD_NUMBER, so 4500 to
			   // 4503 pass, while 4499 fails here and 4504 fails further down.
			   int BASE_BUILD_NUMBER=4500;
			   if(buildNumber < BASE_BUILD_NUMBER)
			   {
				   errorStr = "This Service Pack can be applied only on " + BASE_BUILD_NUMBER + 
						        " or later versions. Please update your product to "+BASE_BUILD_NUMBER+"" +
						        " build or contact support@helpdesk.example for further suppport.";
				     if (isWebUpdate) {
				        System.setProperty(this.udpateFailureMessage, errorStr);
				      } else {
				        displayError(errorStr);
				      } 
				     UpdateManager.setProductStats("PRODUCT_ERROR", String.valueOf(1100));
				     return false;
			   }
			   // A missing region defaults to GLOBAL and passes; any other value, compared without
			   // case, is rejected.
			   String buildRegion = installProp.getProperty("product.build_region", "GLOBAL");
			   boolean isPPMCompatibleWithRegion = "GLOBAL"
			        .equalsIgnoreCase(buildRegion);
			      if (!isPPMCompatibleWithRegion) {
			        errorStr = "The PPM file you are trying to install is not compatible with your region.";
			        if (isWebUpdate) {
			          System.setProperty(this.udpateFailureMessage, errorStr);
			        } else {
			          displayError(errorStr);
			        } 
			        UpdateManager.setProductStats("PRODUCT_ERROR", String.valueOf(1100));
			        return false;
			      } 
			   
			   if (buildNumber >= NEW_BUILD_NUMBER) {
			        errorStr = "This Service Pack is not compatible with the current version. " +
						        "Please contact support@helpdesk.example for further suppport.";
			        if (isWebUpdate) {
			          System.setProperty(this.udpateFailureMessage, errorStr);
			        } else {
			          UpdateUtil.displayWarning(errorStr);
			        } 
			       UpdateManager.setProductStats("PRODUCT_ERROR", String.valueOf(1100));
			       return false;
			      } 
			   logger.log(Level.INFO, "Validated Build number");
			   // Backup renaming runs only for web updates, while both process kills run for every
			   // update that got past the build checks.
			   if (isWebUpdate)
			        roboupdateBackupIssueFix(); 
			      killTrayIconProcess();
			      killDownTimeProcess();
			      
			      String version = System.getProperty("java.version");
			      String jreNewFolder = UpdateUtil.getHomeDirectory() + File.separator + "jre_new";
			      // Rejects only when a jre_new folder exists and the running Java version string
			      // lacks '1.8'; without that folder any version passes.
			      if (!version.contains("1.8") && new File(jreNewFolder).exists()) {
			        errorStr = "JRE version should be 8 to proceed. Please contact support@helpdesk.example for further support.";
			        if (isWebUpdate) {
			          System.setProperty(this.udpateFailureMessage, errorStr);
			        } else {
			          displayError(errorStr);
			        } 
			        UpdateManager.setProductStats("PRODUCT_ERROR", "ads.support.robo_update.patch.jre_not_upgraded");
			        return false;
			      } 
			      // A failure here returns false without a message or status code of its own.
			      try {
			          ClusterPPMUpdateHandler.validateClusterPPMAndInitiateUpdate(NEW_BUILD_NUMBER);
			        } catch (Exception e) {
			          return false;
			        } 
			   
		   } 
		   
		   
		   
	   }
	   catch(Exception e)
	   {
		   e.printStackTrace();
		   return false;
	   }  
	   logger.info("Inside allowProductUpgrade, ad360 ppm pre checks completed call super");
	   // Also reached when product.conf does not exist, so every product check is skipped in that
	   // case.
	   return super.allowProductUpgrade(con, xmlData);
	}

	/**
	 * Builds a database adapter from the persistence configuration. It returns true only when HA
	 * is off, the adapter marks the database as bundled and the Postgres initializer finds a
	 * server at the configured Server and Port. The cast is reached only for bundled databases,
	 * and any failure, including a failed cast, yields false.
	 */
	private boolean checkIsBundledDBRunning() {
      try {
        this.logger.log(Level.INFO, "Checking whether bundled db is running or not");
        PersistenceInitializer.loadPersistenceConfigurations();
        Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
        dbAdapter.initialize(dbProps);
        HAHandler.setProductHome(UpdateUtil.getHomeDirectory());
        return (!HAHandler.isHAEnabled() && dbAdapter.isBundledDB() && ((DefaultPostgresDBInitializer)dbAdapter.getDBInitializer())
        	      .checkServerStatus((String) dbAdapter.getDBProps().get("Server"), ((Integer)dbAdapter.getDBProps().get("Port")).intValue()));
      } catch (Exception e) {
        this.logger.log(Level.INFO, "Error in checkIsBundledDBRunning", e);
        return false;
      } 
    }

    /**
     * Returns an empty Properties object when the file is missing or cannot be read, so callers
     * then get null for every key rather than an exception.
     */
    public static Properties getProperties(String confFileName) {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
          if ((new File(confFileName)).exists()) {
            fis = new FileInputStream(confFileName);
            props.load(fis);
            fis.close();
          } 
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          try {
            if (fis != null)
              fis.close(); 
          } catch (Exception ex) {
            ex.printStackTrace();
          } 
        } 
        return props;
    }
    
    
    /**
     * Runs after the parent's server-down check passes. A running bundled database (desktop
     * updates only), a product never started, or a pending database change each block the update
     * with a dialog. Only when all of these pass does it start the Postgres service and return
     * true.
     */
    @Override
    	protected boolean isServerDown() {
    		if (!super.isServerDown()) 
    		{
    			return false; 
    		}
    	    	boolean isWebUpdate = "true".equalsIgnoreCase(System.getProperty("IsWebUpdate"));
    		    if (!isWebUpdate && checkIsBundledDBRunning()) 
    		    {
    		    	errorStr = "Bundled Postgres Database is running. Please run " + UpdateUtil.getHomeDirectory() + 
    		    		        "\\bin\\stopDB.bat and try again or contact support@helpdesk.example for further support.";
    		        displayError(errorStr);
    		        return false;
    		      } 
    		    if (StartupUtil.isFirstTimeStartup()) 
    		    {
    		        errorStr = "Migration is not allowed if the product has not been started at-least once. " +
    		        		    "Kindly install the latest version. Please contact support@helpdesk.example" +
    		        		    " for further support.";
    		        displayError(errorStr);
    		        return false;
    		      }
    		    if (!isProductStartedAfterChangeDB()) 
    		    {
    		    	errorStr = "Database is changed, so kindly start the product at-least once and try upgrade or" +
    		    				" contact support@helpdesk.example for further support.";
	    		    displayError(errorStr);
	    		    return false;
	    		 }
    		    startPostgresService();
    		    return true;
        	}

    		/**
    		 * A conf/changeDB.lock file under server.home counts as a database change not yet
    		 * followed by a product start.
    		 */
    		private static boolean isProductStartedAfterChangeDB() {
    		  File lockfile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "changeDB.lock");
    		  return !lockfile.exists();
    		}

    		/**
    		 * Starts the service through an elevated 'net start' when this is an HA master, or
    		 * when the service query finds it. A missing product.name throws from the replace
    		 * call, while start failures are only printed.
    		 */
    		private static void startPostgresService () {
    		  HAHandler.setProductHome(UpdateUtil.getHomeDirectory());
    		  Properties props = getProperties(UpdateUtil.getProductConfPath());
    		  String serviceName = (props.getProperty("product.name")).replace(" ", "") + haDBPostgres;
    		  if ((HAHandler.isHAEnabled() && HAHandler.isMasterServer()) || isPostgresInstalledAsService(serviceName)) 
    		  {
    		      try {
    		          UpdateUtil.runAsAdmin("net", "start " + serviceName);
    		        } catch (Exception e) {
    		          e.printStackTrace();
    		        } 
    		    } 
    		}
    	
    		/**
    		 * Runs 'sc query' for the name and treats the service as installed unless the
    		 * collected output contains '1060:'. If the command cannot be started, the result
    		 * stays false.
    		 */
    		private static  boolean isPostgresInstalledAsService(String serviceName) {
    			boolean isInstalledAsService = false;
    		    Process process = null;
    		    InputStream inputStream = null;
    		    InputStreamReader inputStreamReader = null;
    		    BufferedReader bufferedReader = null;
    		    
    		    try {
    		      process = new ProcessBuilder(new String[] { "sc", "query", serviceName }).start();
    		      inputStream = process.getInputStream();
    		      inputStreamReader = new InputStreamReader(inputStream);
    		      bufferedReader = new BufferedReader(inputStreamReader);
    		      String line = "";
    		      String serviceOutput = "";
    		      while ((line = bufferedReader.readLine()) != null)
    		          serviceOutput = serviceOutput + line + "\n"; 
    		      if (!serviceOutput.contains("1060:"))
    		          isInstalledAsService = true; 
    		      bufferedReader.close();
    		      inputStreamReader.close();
    		      inputStream.close();
    		    } catch (Exception e) {
    		      e.printStackTrace();
    		    } finally {
    		      try {
    		        if (bufferedReader != null)
    		            bufferedReader.close(); 
    		        if (inputStreamReader != null)
    		            inputStreamReader.close(); 
    		        if (inputStream != null)
    		            inputStream.close(); 
    		      } catch (Exception e) {
    		        e.printStackTrace();
    		      } 
    		    } 
    		    return isInstalledAsService;
    		    
    		}
    		
	/* Renames backup files ending in .zip.zip back to .zip */
	public void roboupdateBackupIssueFix() 
	{
		try 
		{
			// Only files directly in Patch/BackupDB are examined, e.g. db.zip.zip becomes db.zip.
			// The rename is skipped when the target .zip already exists, so that archive is never
			// overwritten.
			File dir = new File(UpdateUtil.getHomeDirectory() + File.separator + "Patch" + File.separator + "BackupDB");
			File[] directoryListing = dir.exists() ? dir.listFiles() : null;
			if (directoryListing != null) 
			{
				for (File file : directoryListing) 
				{
					String fileName = file.getName();
					if (fileName.endsWith(".zip.zip")) 
					{
						File newFile = new File(dir, fileName.replace(".zip.zip", ".zip"));
						if (!newFile.exists()) 
						{
							boolean status = file.renameTo(newFile);
							logger.log(Level.INFO, "Going to rename from - " + fileName + " to - " + newFile.getName()
									+ " Status:" + status);
						}
					}
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Asks WMIC to terminate java.exe processes whose command line names the tray icon class and
	 * whose executable lies under the product home. It returns true when the output contains
	 * 'Method execution successful'. Backslashes in the home path are doubled for the LIKE
	 * pattern, e.g. C:\App becomes C:\\App.
	 */
	private boolean killTrayIconProcess() {
	    boolean result = false;
	    this.logger.log(Level.INFO, "killTrayIconJavaProcess method invoked.");
	    try {
	      String[] command = { "WMIC", "/LOCALE:MS_409", "PROCESS", "where", 
	          "(NAME='java.exe' AND commandline like '%com.calvodex.ads.startup.trayicon.TrayIconHandler%' AND ExecutablePath LIKE '" + UpdateUtil.getHomeDirectory()
	          .replaceAll("\\\\", "\\\\\\\\") + "%')", "call", "terminate" };
	      ProcessBuilder pb = new ProcessBuilder(command);
	      Process process = pb.start();
	      BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	      StringBuilder output = new StringBuilder();
	      String s;
	      while ((s = inStreamReader.readLine()) != null)
	        output.append(s); 
	      if (output.indexOf("Method execution successful") != -1)
	        result = true; 
	      this.logger.log(Level.INFO, "wmic ouput  " + output);
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return result;
	  }

	  /**
	   * Same WMIC termination as killTrayIconProcess, aimed at java.exe processes running the
	   * downtime alarm class from this home.
	   */
	  private boolean killDownTimeProcess() {
	    boolean result = false;
	    this.logger.log(Level.INFO, "killDownTimeProcess method invoked.");
	    try {
	      String[] command = { "WMIC", "/LOCALE:MS_409", "PROCESS", "where", 
	          "(NAME='java.exe' AND commandline like '%com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm%' AND ExecutablePath LIKE '" + UpdateUtil.getHomeDirectory()
	          .replaceAll("\\\\", "\\\\\\\\") + "%')", "call", "terminate" };
	      ProcessBuilder pb = new ProcessBuilder(command);
	      Process process = pb.start();
	      BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	      StringBuilder output = new StringBuilder();
	      String s;
	      while ((s = inStreamReader.readLine()) != null)
	        output.append(s); 
	      if (output.indexOf("Method execution successful") != -1)
	        result = true; 
	      this.logger.log(Level.INFO, "wmic ouput  " + output);
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return result;
	  }
	 
	  /**
	   * Checks Postgres only. A version below 9.2 is allowed only when the product starts its own
	   * database server and the database home lies inside the product home. The version is
	   * compared as major.minor, e.g. 9.1 fails and 10.0 passes.
	   */
	  @Override
	  protected boolean isDBVersionCompatible(Connection con) throws SQLException, IOException 
	  {
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		boolean startDBServer = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
 		if (dbName.equals("postgres")) {
 			DatabaseMetaData dbmd = con.getMetaData();
 			Float dbVer = new Float(dbmd.getDatabaseMajorVersion() + "." + dbmd.getDatabaseMinorVersion());
 			
 			if (dbVer < new Float("9.2")) {
 				if (!startDBServer) {
 					displayError("PostgreSQL (" + dbmd.getDatabaseProductVersion() + ") is incompatible with latest version of product.\nKindly upgrade PostgreSQL to latest version.");
 					return false;
 				}
 				// db.home falls back to server.home/pgsql; canonical paths resolve links and
 				// relative parts before the containment test.
 				File dbHome = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString())).toFile();
 				File serverHome = Paths.get(UpdateManagerUtil.getHomeDirectory()).toFile();
 				if (!dbHome.getCanonicalPath().contains( serverHome.getCanonicalPath() ) ) {
 					displayError("PostgreSQL (" + dbmd.getDatabaseProductVersion() + ") located out of product home directory is incompatible with latest version of product.\nKindly upgrade PostgreSQL to latest version.");
 					return false;
 				}
 			}
 		}
		return true;
	  }
	  
	  /**
	   * On an HA non-master server, adds a non-null ISUNIQUE column to ColumnDetails before the
	   * parent loads the metadata. On MSSQL the statement is 'ALTER TABLE ColumnDetails ADD
	   * ISUNIQUE BIT DEFAULT 0 NOT NULL', and elsewhere it uses COLUMN and BOOLEAN DEFAULT FALSE.
	   * Errors are logged, and the parent load still runs.
	   */
	  @Override
	  protected void loadMetaData() 
	  {
				try 
				{
					HAHandler.setProductHome(UpdateManagerUtil.getHomeDirectory());
					Statement statement = null;
					Connection con = null;
					RelationalAPI rel = RelationalAPI.getInstance();
					con = rel.getConnection();
					statement = con.createStatement();
					try 
					{
						if (HAHandler.isHAEnabled() && !HAHandler.isMasterServer()) 
					    {
							String dbName = PersistenceInitializer.getConfigurationValue("DBName");
							StringBuilder queryBuilder = new StringBuilder();
						    queryBuilder.append("ALTER TABLE ColumnDetails ADD ");
					        queryBuilder.append(dbName.equalsIgnoreCase("mssql") ? "ISUNIQUE " : "COLUMN ISUNIQUE ");
					        queryBuilder.append(dbName.equalsIgnoreCase("mssql") ? "BIT DEFAULT 0 " : "BOOLEAN DEFAULT FALSE ");
					        queryBuilder.append("NOT NULL");
					        int rowsAffected = statement.executeUpdate(queryBuilder.toString());
					        logger.log(Level.INFO, "ALTER TABLE query executed successfully :: " + rowsAffected + " :: Query :: " + queryBuilder);
					    } 
					} catch (Exception e) 
					{
					  logger.log(Level.SEVERE, "Exception occurred in addRemovedColumn :: " + e);
					} finally 
					{
					  // The statement and connection are closed here whether or not the ALTER ran.
					  if (statement != null)
						try 
					    {
					        statement.close();
					    } catch (Exception e) {
					          logger.log(Level.SEVERE, " ", e);
					    }
					  
					  if (con != null) 
					  {
					        try {
					          con.close();
					        } catch (Exception e) {
					          logger.log(Level.SEVERE, " ", e);
					        } 
					  }
					}
				}
				catch(Exception ex) 
				{
					logger.log(Level.SEVERE, " Exception in loadMetaData override method: ", ex);
				}
			super.loadMetaData();
		}
}
