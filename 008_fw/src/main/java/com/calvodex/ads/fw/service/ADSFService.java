/*
 * Runs the framework's service lifecycle. create adjusts cluster scheduler and reverse proxy
 * settings. start runs an ordered series of steps: secret key regeneration, downtime alarm setup,
 * restoring the integration, subscribing to and running DB sync, HA restore and a tamper scan. It
 * then hands the rest of the startup to a background thread and starts clustering. stop records
 * the stopped status, raises downtime notices, may stop integrated products, prepares RoboUpdate
 * files and stops clustering. The lifecycle methods share state through system properties and
 * product params; for example, skipSingleShutdown is set in start and read in stop.
 */
package com.calvodex.ads.fw.service;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.db.CustomDBHandler;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.changedb.ChangeDBMigrationAlert;
import com.calvodex.ads.fw.db.changedb.ChangeDBServer;
import com.calvodex.ads.fw.db.restore.RestoreDBHandler;
import com.calvodex.ads.fw.dbsync.DBSyncFilter;
import com.calvodex.ads.fw.dbsync.DBSyncListener;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.instanotification.InstaNotificationUtil;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.onpremise.alarm.ServerUpTimeAlarm;
import com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.productsettings.ConnectionHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.roboupdate.CentralizedRoboUpdateUtil;
import com.calvodex.ads.fw.roboupdate.RoboUpdateFileUtil;
import com.calvodex.ads.fw.security.SecretHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.actions.SingleShutDown;
import com.calvodex.ads.startup.actions.SingleStartUp;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class ADSFService implements Service{

	/**
	 * One logger, shared by the lifecycle methods and by the background thread.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");


	@Override
	public void create(DataObject dataObject) throws Exception{
		// This checks that LOAD_BALANCING is configured, as stop does, while startClustering
		// checks that it is enabled.
		if(FeatureUtil.isFeatureConfigured("LOAD_BALANCING")){
			ClusterUtil.setSchedulerStatus();
		}
		ReverseProxyHandler.setReverseProxyMaxLineLength();
	}

	@Override
	public void start() throws Exception
	{
		try
		{
			// Computed once and used twice: to pick the key regeneration branch and to pick how
			// the synchronizer runs further down.
			boolean isProductUpgraded  = CommonUtil.isProductUpgraded(true); 
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			// On a cold start, custom DB changes are applied in cold-start mode. If the
			// regeneration param is set, the DB sync log folder is deleted before the keys are
			// regenerated.
			if(dataProvider.isColdStart())
			{
				updateCustomDBChanges(true);
				if(isRegenerateADSSecretKeysEnabled())
				{
					JSONObject logConfiguration = DBSyncModulesContainer.getLogFileConfiguration();
					File dataFolder = new File(logConfiguration.optString("LOG_FILE_PATH", null));
					FileUtil.deleteDir(dataFolder);
					dataProvider.regenerateADSSecretKeys();
				}
			}
			else if(isProductUpgraded)
			{
				// This is an else-if, so an upgraded product that is also cold-starting takes only
				// the cold-start branch. Here only the two named keys are regenerated.
				dataProvider.regenerateADSSecretKeys(new String[] {"RU_ENCRYPT_DECRYPT","DOWNTIME_NOTIFY_ENCRYPT_DECRYPT"}, true);
			}
			DownTimeAlarm.storeConfig();
			
			// A child product that is integrated tells its parent app. This call passes false, and
			// stop passes true.
			if (!CommonUtil.isParentProduct() && CommonUtil.isProductIntegrated()) {
				DownTimeAlarm.notifyDowntime(CommonUtil.getParentAppName(), false);
			}
			
			IntegrationUtil.restoreProductIntegration();
			ProductUniqueSeqGenerator.rePopulateProductSeqNumber();
			CommonUtil.storeProductDetails(true);

			// Set only after storeProductDetails returns, so the property reads true only once the
			// details have been stored.
			System.setProperty("IS_PRODUCT_DETAILS_POPULATED", "true");

			// The listener is subscribed before the log path is initialized and before either
			// synchronize call runs.
			Messenger.subscribe("PersistenceTopic", new DBSyncListener(), true, new DBSyncFilter());

			DBSyncLogHandler.initializeFilePath();

			DBSynchronizer synchronizer = new DBSynchronizer();
			// After an upgrade, PPM files are cleaned and custom DB changes are applied in
			// non-cold-start mode before synchronize(true). Otherwise a plain synchronize runs.
			if(isProductUpgraded) {
				RoboUpdateFileUtil.cleanUpPPMFiles();
				updateCustomDBChanges(false);
				synchronizer.synchronize(true);
			}
			else {
				synchronizer.synchronize();
			}
			

			RoboUpdateFileUtil.movePatchStatusFromFile();
			RoboUpdateFileUtil.moveRUMAuditFromFile();
			
			// The change-DB reinitialize file and lock file are both cleared once DB sync has
			// finished.
			ChangeDBServer.removeReInitializeFile(false);
			removeChangeDBLockFile();

			HAHandler.restoreHASetup();
			
			if(dataProvider.isColdStart())
			{
				out.log(java.util.logging.Level.INFO,"Cold Start Verification");
				InstaNotificationUtil.setNotficationScheduleState();
			}
			
			String isInternetDenied = CommonUtil.getProductParamValue("DENY_INTERNET_ACCESS");
			// A missing param becomes "false", so the DENY_INTERNET_ACCESS system property is
			// always set.
			isInternetDenied = isInternetDenied == null ? "false" : isInternetDenied;
			System.setProperty("DENY_INTERNET_ACCESS", String.valueOf(isInternetDenied));

			if(FeatureUtil.isFeatureEnabled("PRODUCT_FILE_TAMPER_DETECTION"))
			{
				// In HA with the SHUTDOWN_FOS_SERVER flag set, the flag is reset first, so the
				// next start does not stop again. skipSingleShutdown then keeps stop from shutting
				// down integrated products, and the wrapper stops with exit code 1.
				if(HAHandler.isHAEnabled() && "true".equalsIgnoreCase(CommonUtil.getProductParamValue("SHUTDOWN_FOS_SERVER")))
				{
					CommonUtil.setProductParamValue("SHUTDOWN_FOS_SERVER", "false");
					System.setProperty("skipSingleShutdown", "true");
					WrapperManager.stop(1);
				}
				FileTamperDetectionUtil.instantScan();
			}
			

			// Remaining startup work runs in the background
			Thread serviceThread = new Thread(new Runnable() {
		        @Override
		        public void run(){
		        	asynchronousServiceOperations();
		        }
		    });

			// From here start keeps going while asynchronousServiceOperations runs at the same
			// time. That thread catches its own exceptions.
			serviceThread.start();
			
			if(FeatureUtil.isFeatureEnabled("INCIDENT_WORKFLOW"))
			{
				IMUtil.stopIncidentWorkflows();
			}
			startClustering();
		}
		catch(Exception ex)
		{
			// Any exception above skips all remaining startup steps, including clustering, and is
			// logged as SEVERE.
			out.log(java.util.logging.Level.SEVERE," ",ex);
		}
	}

	/**
	 * Acts only when LOAD_BALANCING is enabled. It starts clustering if clustering is on.
	 * Otherwise, on the first restart after the cluster was removed, it syncs with subscribers
	 * once and clears that flag. Errors are logged at INFO and do not propagate.
	 */
	private void startClustering(){
		try{
			if(FeatureUtil.isFeatureEnabled("LOAD_BALANCING")){
				if(ClusterUtil.isClusteringEnabled()){
					ClusterHandler.startClustering();
				}
				else if(ClusterUtil.isFirstRestartAfterClusterRemoval()){
					DBSynchronizer.syncWithSubscribers();
					ClusterUtil.setFirstRestartAfterClusterRemoval("false");
				}
			}
		}
		catch(Exception e){
			out.log(java.util.logging.Level.INFO, "", e);
		}
	}
	
	@Override
	public void stop()
	{
		// The stopped status is recorded before any notification or shutdown work.
		StartupUtil.setProductDetails("PRODUCT_STATUS", "STOPPED");
		boolean isRoboUpdateRunning = Boolean.parseBoolean(System.getProperty("isRoboUpdateRunning"));
		boolean isRUPatchDownloaded = Boolean.parseBoolean(System.getProperty("isRUPatchDownloaded"));
	    boolean skipDownTimeAlarm   = Boolean.parseBoolean(System.getProperty("skipDownTimeAlarm","false"));
		// A SKIP_DOWNTIME_ALARM product param overrides the system property and is removed at
		// once, so it applies to this one stop only.
		if(CommonUtil.getProductParamValue("SKIP_DOWNTIME_ALARM")!=null)
	    {
	    	skipDownTimeAlarm = Boolean.parseBoolean(CommonUtil.getProductParamValue("SKIP_DOWNTIME_ALARM"));
	    	CommonUtil.removeProductParam(CommonUtil.getProductId(), "SKIP_DOWNTIME_ALARM");
	    }
		// No downtime mail is sent while RoboUpdate is running, even if the alarm is not skipped.
		if(!skipDownTimeAlarm && !isRoboUpdateRunning) {
			out.log(java.util.logging.Level.INFO, "Downtime Alarm Raised from Framework");    //No I18N
			DownTimeAlarm.triggerMail();
		}
		
		if (!CommonUtil.isParentProduct() && CommonUtil.isProductIntegrated()) {
			DownTimeAlarm.notifyDowntime(CommonUtil.getParentAppName(), true);
		}

		String singleShutdown = CommonUtil.getProductParamValue("ENABLE_SINGLE_SHUTDOWN");

        boolean skipSingleShutdown = Boolean.parseBoolean(System.getProperty("skipSingleShutdown","false"));

        if(System.getProperty("isRoboUpdateRunning") != null)
		{
			isRoboUpdateRunning = System.getProperty("isRoboUpdateRunning").equalsIgnoreCase("true");
		}
		// Connection change notification happens before integrated products may be stopped.
		notifyConnectionSettings();
		// Integrated products are stopped only when all four hold: single shutdown is enabled, no
		// RoboUpdate is running, HA is off for this product, and start's FOS shutdown path has not
		// set skipSingleShutdown.
		if("true".equalsIgnoreCase(singleShutdown) && !isRoboUpdateRunning && !HAHandler.isHAEnabled(CommonUtil.getProductName()) && !skipSingleShutdown)
		{
			JSONArray productList       = JumpToHandler.getProductAttribute(true,"TAG_NAME",true);
			JSONArray productDetails    = JumpToHandler.getProductsGUID(productList);
		    if (productDetails != null && productDetails.length()>0)
		    {
		     SingleShutDown.stopIntegratedProducts(productDetails.toString());
		    }
		}
		
		// Either flag is enough to save the mail settings to files for the update.
		if(isRoboUpdateRunning || isRUPatchDownloaded)
		{
			out.log(Level.INFO,"Downtime : Going to save mail settings in file for RoboUpdate");
			RoboUpdateFileUtil.prepareFilesForUpdate();
		}
		try {
			// A failure here is logged as SEVERE and not rethrown, so stop always returns normally
			// from this step.
			if(FeatureUtil.isFeatureConfigured("LOAD_BALANCING")) {
				ClusterHandler.stopClustering();
			}
		}
		catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
	}

	@Override
	public void destroy()
	{
	
	}

	/**
	 * Runs on the background thread started by start. Any exception ends the steps that remain and
	 * is logged at INFO, so later steps such as the SSL keystore update can be skipped.
	 */
	public void asynchronousServiceOperations()
	{
		try
		{
			deleteChangeDBProps();
			ChangeDBMigrationAlert.triggerMigrationMail();
			ChangeDBMigrationAlert.deleteMigrationFile();
			Boolean skipServerupAlarm  = false;

		    // Like SKIP_DOWNTIME_ALARM in stop, this param is one-shot: it is read, then removed,
		    // so only this startup's server-up mail is suppressed.
		    if(CommonUtil.getProductParamValue("SKIP_SERVER_UP_ALARM")!=null)
		    {
		    	skipServerupAlarm = Boolean.parseBoolean(CommonUtil.getProductParamValue("SKIP_SERVER_UP_ALARM"));
		    	CommonUtil.removeProductParam(CommonUtil.getProductId(), "SKIP_SERVER_UP_ALARM");
		    }

		    if(!skipServerupAlarm)
		    {
		        ServerUpTimeAlarm.triggerMail();
		    }
			// Only a parent product moves centralized RoboUpdate statuses to aborted.
			if(CommonUtil.isParentProduct())
			{
				CentralizedRoboUpdateUtil.changeStatusToAbort();
			}
			new AutoBackupHandler();
			AutoBackupHandler.removeFailedBackup();
			String singleStartup = CommonUtil.getProductParamValue("ENABLE_SINGLE_STARTUP");
			// Integrated products are started only on the HA master server and only when single
			// startup is enabled.
			if("true".equalsIgnoreCase(singleStartup) && HAHandler.isMasterServer())
			{
				JSONArray productList       = JumpToHandler.getProductAttributes(true,Arrays.asList(new String[]{"TAG_NAME","SHOW_SPLASHSCREEN"}));
				JSONArray productDetails    = JumpToHandler.getProductsGUID(productList);
			    if (productDetails != null && productDetails.length()>0)
			    {
			     SingleStartUp.startIntegratedProducts(productDetails.toString());
			    }
			}
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			boolean isColdStart =dataProvider.isColdStart();
			String productGUID = CommonUtil.getProductInfoDetails(CommonUtil.getProductId(), "GUID");

			String installationType = null;
			// If the registry read fails, the error is logged and installationType stays null, so
			// the check below treats this as not a single-exe cold start.
			try
			{
				installationType = RegistryUtil.getRegValue(productGUID, "PRODUCT_INSTALL_TYPE");
			}catch (Exception e){
				out.log(java.util.logging.Level.INFO, "Exception in RegistryUtil.getRegValue  : ", e);
			}
			// Example: with a cold start and a registry value of " SINGLE_EXE ", trimming makes it
			// match, so the stored start command runs if it is present.
			boolean isSingleExeColdStart = isColdStart && installationType !=null && installationType.trim().equals("SINGLE_EXE") ;

			if(isSingleExeColdStart){
				String singleExeStartProductCommand  =CommonUtil.getProductParamValue("SINGLE_EXE_START_PRODUCT_COMMAND");
				if(singleExeStartProductCommand != null){
					startRequestedServer(singleExeStartProductCommand);
				}
			}
			SecretHandler.removeADSSecretKeysNonUVHValues();
			notifyConnectionSettingsOnStartup();
			if(FeatureUtil.isFeatureEnabled("DB_RESTORE"))
			{
				RestoreDBHandler.checkLastRestoreStatus();
			}
			SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
			// When SSL is on and the keystore macro was removed, a stored password that differs
			// from the masked form is used to reinitialize SSL. The macro, encrypted password and
			// status flags are then restored, in that order.
			if(sslImpl.isSSLEnabled() && sslImpl.isKeystoreMacroRemoved())
			{
				String keystorePass = sslImpl.getKeystorePass();
				if(!sslImpl.getMaskedKeystorePass().equals(keystorePass))
				{	    
					sslImpl.initalize(null,keystorePass,null,null);
					sslImpl.setKeystoreMacro();
					sslImpl.setEncryptedKeystorePass();
					sslImpl.setKeystoreEncryptionStatus(true);
					sslImpl.setKeystoreMacroRemoveStatus(false);
				}
			}
			// The wrapper.service file under server.home/bin is deleted on each startup if it
			// exists.
			File serviceFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "wrapper.service");
			if(serviceFile.exists())
			{
				FileUtil.deleteFile(serviceFile);
			}
			if(FeatureUtil.isFeatureEnabled("SECURITY_POSTURE"))
			{
				ComplianceUtil.changeRunAnalysisStatusOnStartUp();
			}
		}
		catch(Exception e)
		{
			out.log(java.util.logging.Level.INFO, "Exception in ADSServiceThread  : ", e);
		}
	}

	private void startRequestedServer(String productStartupCommand)
	{
		ProcessUtil.execute(true,productStartupCommand,"-c");
	}
	
	/**
	 * Only for a parent product with both notify params true, it publishes a ProductSync row with
	 * the current port and protocol to child products. Each column carries two values, HTTPS first
	 * and HTTP second, to match createRow's count of 2.
	 */
	private void notifyConnectionSettingsOnStartup()
	{
		try
		{
			if(CommonUtil.isParentProduct() && "true".equalsIgnoreCase(CommonUtil.getProductParamValue("ENABLE_NOTIFY_CONNECTION_CHANGE")))
			{
				String notifyOnStartup = CommonUtil.getProductParamValue("NOTIFY_CONNECTION_CHANGE_ON_STARTUP");

			if("true".equalsIgnoreCase(notifyOnStartup))
				{
			try
			{
						out.log(java.util.logging.Level.INFO,"Publishing parent port/protocol changes to child products");
						Publisher publisher = DBSyncModulesContainer.getPublisher();
						JSONObject connectionDetails = SSLHandler.getConnectionDetails();
						String productName = CommonUtil.getProductName();
						
						publisher.createRow("ProductSync", 2);
						publisher.addColumn("ProductId", productName,productName);
						publisher.addColumn("Port", connectionDetails.optString("HTTPS_PORT"), connectionDetails.optString("HTTP_PORT"));
						publisher.addColumn("Protocol", "HTTPS", "http");
						publisher.addRowtoEvent();
						
						JSONObject toBePublishedEvent = (publisher!=null)?publisher.getEventToPublish():null;
						DBSyncLogHandler.addEvent(toBePublishedEvent);
						// The startup flag is reset only after the event is logged, so a failure
						// above leaves it true and publishing is tried again on the next start.
						CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "NOTIFY_CONNECTION_CHANGE_ON_STARTUP", "false");
						DBSynchronizer.syncWithSubscribers();
					}
					catch(Exception e) {
						out.log(java.util.logging.Level.INFO,"Error occurred while publishing parent port/protocol changes to child products",e);
				}
			}
		}
		}
		catch(Exception e)
		{
			out.log(java.util.logging.Level.INFO, "", e.getMessage());
		}
		
	}
	
	/**
	 * Called from stop. Unlike the parent-only check, this compares against exactly "true",
	 * case-sensitive.
	 */
	private void notifyConnectionSettings() 
	{
		try
		{				
			String notifyConnectionChange = CommonUtil.getProductParamValue("NOTIFY_CONNECTION_CHANGE");

			if(notifyConnectionChange!=null && notifyConnectionChange.equals("true"))
			{
				ConnectionHandler.notifyConnectionSettings();
				// The flag is cleared only after notification succeeds, so if it throws, the
				// notification is tried again on the next stop.
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "NOTIFY_CONNECTION_CHANGE", "false");
			}
		}
		catch(Exception e)
		{
			out.log(java.util.logging.Level.INFO, "Exception in ADSService:updateSessionExpiry:"+e.getMessage());
		}
	}

	/**
	 * File.delete returns false when the file is missing rather than throwing, so a missing
	 * ChangeDB.properties is not logged.
	 */
	private void deleteChangeDBProps()
	{
		try
		{
			String fileName = System.getProperty("server.home") + File.separator + "bin" + File.separator + "ChangeDB.properties";
			File file = new File(fileName);
			file.delete();
		}
		catch(Exception e)
		{
			out.log(java.util.logging.Level.INFO, "Error in deleteChangeDBProps", e.getMessage());
		}
	}
	
	private boolean isRegenerateADSSecretKeysEnabled() 
	{
		// A missing param defaults to "false". parseBoolean ignores case, so "TRUE" also enables
		// regeneration.
		String isEnabled = CommonUtil.getProductParamValue("IS_REGENERATE_ADSSECRETKEYS_ENABLED", "false");
		return Boolean.parseBoolean(isEnabled);
	}
	
	private void removeChangeDBLockFile() 
	{
		File lockfile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "changeDB.lock");
		if(lockfile.exists()) {
			lockfile.delete();
		}
	}
	
	/**
	 * Exceptions are logged and swallowed so that the start sequence continues after a failed
	 * custom DB update.
	 */
	private void updateCustomDBChanges(boolean isColdStart) {
		try {
			CustomDBHandler.updateCustomDBChanges(isColdStart);
		}
		catch(Exception e) {
			out.log(java.util.logging.Level.INFO, "Exception in updateCustomDBChanges() ", e.getMessage());
		}
	}

}
