/*
 * Runs the product's startup and shutdown as a framework service, with branches for cold start and
 * upgrade. start prepares database changes and secret keys, then restores integration and product
 * details, subscribes a DB sync listener to persistence messages, synchronizes, and hands the rest
 * of the work to a background thread running asynchronousServiceOperations. stop raises downtime
 * alarms, may stop integrated products and prepares RoboUpdate files. Product parameters read
 * through CommonUtil and JVM system properties act as shared flags between these steps;
 * SKIP_DOWNTIME_ALARM and SKIP_SERVER_UP_ALARM are removed once read. Exceptions in start and in
 * the background work are logged, not rethrown.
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
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.instanotification.InstaNotificationUtil;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.onpremise.alarm.ServerUpTimeAlarm;
import com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionUtil;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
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
import com.calvodex.ads.fw.util.ProductAccessHostHandler;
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
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.tanukisoftware.wrapper.WrapperManager;

public class ADSFService implements Service {

	/**
	 * Shared logger for every message in this class; failures in start and in the background work
	 * are logged here at INFO.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");
	
	public void create(DataObject dataObject) throws Exception {
		ReverseProxyHandler.setReverseProxyMaxLineLength(); 
	}

	public void start() throws Exception {
		try {
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			// Read once and reused: on a non-cold start it decides whether the two named keys are
			// regenerated, and later whether PPM files are cleaned, custom DB changes are
			// reapplied and synchronize(true) runs.
			boolean isProductUpgraded = CommonUtil.isProductUpgraded(true);
			
			// Cold start path: custom DB changes are applied with true, and only when
			// IS_REGENERATE_ADSSECRETKEYS_ENABLED is "true" is the DB sync log folder deleted
			// before the keys are regenerated.
			if (dataProvider.isColdStart()) {
				updateCustomDBChanges(true);
				if(isRegenerateADSSecretKeysEnabled()){
					org.json.JSONObject logConfiguration = DBSyncModulesContainer.getLogFileConfiguration();
					// The folder is taken from LOG_FILE_PATH in the DB sync log configuration.
					File dataFolder = new File(logConfiguration.optString("LOG_FILE_PATH", null));
					FileUtil.deleteDir(dataFolder);
					dataProvider.regenerateADSSecretKeys();
				}
			} else { //upgrade
				// On an upgrade that is not a cold start, only the two named keys are regenerated.
				if(isProductUpgraded){
					dataProvider.regenerateADSSecretKeys(new String[] {"RU_ENCRYPT_DECRYPT","DOWNTIME_NOTIFY_ENCRYPT_DECRYPT"},true); //No i18n
				}
			}
			DownTimeAlarm.storeConfig();
			// An integrated child product reports to its parent app with false here, while stop
			// passes true for the same call.
			if(!CommonUtil.isParentProduct() && CommonUtil.isProductIntegrated()){
				DownTimeAlarm.notifyDowntime(CommonUtil.getParentAppName(), false);
			}
			IntegrationUtil.restoreProductIntegration();				
			ProductUniqueSeqGenerator.rePopulateProductSeqNumber();
			CommonUtil.storeProductDetails(true);
			// Wrapped on its own, so a failed password sync request is logged and the rest of
			// start still runs.
			try {
			    if(!CommonUtil.isPPMApplied() && CommonUtil.isProductIntegrated() && dataProvider.allowPasswordSyncFromLeadProduct()){
			    	ForcePasswordResetHandler.checkAndRequestForPasswordSync(dataProvider.getLeadProductId());
			    }
			} catch (Exception e) {
				out.log(Level.INFO, "ADSFService : Exception while triggering password sync request "+e.getMessage()); //No i18n
			}
			// Set only after storeProductDetails has returned.
			System.setProperty("IS_PRODUCT_DETAILS_POPULATED", "true");
			// Second cold-start check: a parent product discovers local products, and a child
			// notifies local host integration.
			if (dataProvider.isColdStart()) {
				if(CommonUtil.isParentProduct()){
					IntegrationUtil.discoverLocalProducts();
				}else{
					IntegrationUtil.notifyLocalHostIntegration();
				}
			}

			// The listener and filter are subscribed before the initial synchronize call below.
			Messenger.subscribe("PersistenceTopic", new DBSyncListener(), true, new DBSyncFilter()); //No i18n

			// The log file path is initialized before the DBSynchronizer is created and run.
			DBSyncLogHandler.initializeFilePath();
			DBSynchronizer synchronizer = new DBSynchronizer();
			if(FeatureUtil.isFeatureEnabled("FW_PRODUCT_ACCESS_HOSTS_SYNC")){
				ProductAccessHostHandler.updateRealTimeProductHosts();
				ProductAccessHostHandler.syncProductHostDetails();
			}
			// After an upgrade, PPM files are cleaned and custom DB changes are applied with false
			// before synchronize(true); otherwise the no-argument synchronize runs.
			if(isProductUpgraded){
				RoboUpdateFileUtil.cleanUpPPMFiles();
				updateCustomDBChanges(false);
				synchronizer.synchronize(true);
			} else{
				synchronizer.synchronize();
			}
			RoboUpdateFileUtil.movePatchStatusFromFile();
			RoboUpdateFileUtil.moveRUMAuditFromFile();
			
			// Clears change-DB leftovers: the reinitialize file through ChangeDBServer and
			// conf/changeDB.lock under server.home.
			ChangeDBServer.removeReInitializeFile(false);
			removeChangeDBLockFile();
			HAHandler.restoreHASetup();

			if (dataProvider.isColdStart()) {
				out.log(Level.INFO, "Cold Start Verification"); //No i18n
				InstaNotificationUtil.setNotficationScheduleState();
			}
			String isInternetDenied = CommonUtil.getProductParamValue("DENY_INTERNET_ACCESS");
			// A missing DENY_INTERNET_ACCESS parameter becomes "false", so the system property is
			// always set.
			isInternetDenied = isInternetDenied == null ? "false" : isInternetDenied;//No i18n
			System.setProperty("DENY_INTERNET_ACCESS", String.valueOf(isInternetDenied)); //No i18n
			if(FeatureUtil.isFeatureEnabled("PRODUCT_FILE_TAMPER_DETECTION")){
				// With HA enabled and SHUTDOWN_FOS_SERVER "true", the flag is reset to "false" and
				// skipSingleShutdown is set before WrapperManager.stop(1), so stop skips stopping
				// the integrated products.
				if(HAHandler.isHAEnabled() && "true".equalsIgnoreCase(CommonUtil.getProductParamValue("SHUTDOWN_FOS_SERVER"))) { //No i18n
					CommonUtil.setProductParamValue("SHUTDOWN_FOS_SERVER", "false"); //No i18n
					System.setProperty("skipSingleShutdown", "true"); //No i18n
					WrapperManager.stop(1);
				}
				FileTamperDetectionUtil.instantScan();
			}
			if(FeatureUtil.isFeatureEnabled("SAML_SSO")) {
				// The Bouncy Castle provider is registered before OpenSAML is initialized; a
				// failed initialization is logged at SEVERE and start continues.
				CommonUtil.setBouncyCastleProvider();
			  	try {
		        	InitializationService.initialize();
		    	} catch (final InitializationException ie) {
		        	out.log(Level.SEVERE,"SAMLAuthnRequestBuilder.generateAuthnRequest :: OpenSAML Initialization failed", ie);
		      	}
			}
			// The remaining startup work runs on its own thread, so start returns without waiting
			// for it; that method catches and logs its own errors.
			Thread serviceThread = new Thread(new Runnable() {			
				public void run() {
					ADSFService.this.asynchronousServiceOperations();
				}			
			});
			serviceThread.start();
			// Runs on this thread while the background work may still be running.
			if(FeatureUtil.isFeatureEnabled("INCIDENT_WORKFLOW")){
				IMUtil.stopIncidentWorkflows();
			}
		} catch (Exception ex) {
			out.log(Level.INFO, " ", ex); //No i18n
		}
	}

	public void stop() {
		StartupUtil.setProductDetails("PRODUCT_STATUS", "STOPPED"); //No i18n
		boolean isRoboUpdateRunning = Boolean.parseBoolean(System.getProperty("isRoboUpdateRunning"));
		boolean isRUPatchDownloaded = Boolean.parseBoolean(System.getProperty("isRUPatchDownloaded"));
		// A stored SKIP_DOWNTIME_ALARM overrides the system property and is deleted once read, so
		// it affects one stop only. Example: the parameter is "true" and the property is unset, so
		// the alarm is skipped and the parameter removed; the next stop falls back to the property
		// default of false.
		boolean skipDownTimeAlarm = Boolean.parseBoolean(System.getProperty("skipDownTimeAlarm", "false")); //No i18n
		if (CommonUtil.getProductParamValue("SKIP_DOWNTIME_ALARM") != null) {//No i18n
			skipDownTimeAlarm = Boolean.parseBoolean(CommonUtil.getProductParamValue("SKIP_DOWNTIME_ALARM"));//No i18n
			CommonUtil.removeProductParam(CommonUtil.getProductId(),"SKIP_DOWNTIME_ALARM"); //No i18n
		}
		// Mail and SMS downtime alarms go out unless they are skipped or a RoboUpdate is running.
		if (!skipDownTimeAlarm && !isRoboUpdateRunning) {
			out.log(Level.INFO, "Downtime Alarm Raised from Framework"); //NO I18N
			DownTimeAlarm.triggerMail();
			DownTimeAlarm.triggerSMS();
		}
		if(!CommonUtil.isParentProduct()&&CommonUtil.isProductIntegrated()){
			DownTimeAlarm.notifyDowntime(CommonUtil.getParentAppName(), true);
		}
		String singleShutdown = CommonUtil.getProductParamValue("ENABLE_SINGLE_SHUTDOWN");//No i18n
		boolean skipSingleShutdown = Boolean.parseBoolean(System.getProperty("skipSingleShutdown", "false")); //No i18n
		if (System.getProperty("isRoboUpdateRunning") != null) {
			isRoboUpdateRunning = System.getProperty("isRoboUpdateRunning").equalsIgnoreCase("true");
		}
		notifyConnectionSettings();
		// Integrated products are stopped only when ENABLE_SINGLE_SHUTDOWN is "true", no
		// RoboUpdate is running, HA is not enabled for this product and skipSingleShutdown was not
		// set by start.
		if ("true".equalsIgnoreCase(singleShutdown) && (!isRoboUpdateRunning) && (!HAHandler.isHAEnabled(CommonUtil.getProductName())) && (!skipSingleShutdown))//No i18n
		{
			
			JSONArray productList = null;
			// The GUIDs of the tagged products are passed as one JSON string; a null or empty
			// result skips the call.
			productList = JumpToHandler.getProductAttribute(true,"TAG_NAME", true);//No i18n
			JSONArray productDetails = JumpToHandler.getProductsGUID(productList);
			if (productDetails != null && productDetails.length() > 0) {
				SingleShutDown.stopIntegratedProducts(productDetails.toString());
			}
		}
		
		// Runs when a RoboUpdate is running or its patch was downloaded, after the alarms and the
		// single shutdown.
		if(isRoboUpdateRunning || isRUPatchDownloaded){
			out.log(Level.INFO, "Downtime : Going to save mail settings in file for RoboUpdate"); //No i18n
			RoboUpdateFileUtil.prepareFilesForUpdate();
		}
	}

	public void destroy() {
	}
	
	/**
	 * All steps run in order inside one try, so an exception in any step skips every later one and
	 * is logged once.
	 */
	public void asynchronousServiceOperations(){
		try{
			// Removes ChangeDB.properties from server.home/bin; File.delete returns false rather
			// than throwing when the file is absent.
			deleteChangeDBProps();
			ChangeDBMigrationAlert.triggerMigrationMail();
			ChangeDBMigrationAlert.deleteMigrationFile();
			// SKIP_SERVER_UP_ALARM is consumed once, the same way stop treats SKIP_DOWNTIME_ALARM.
			Boolean skipServerupAlarm = false;
			if (CommonUtil.getProductParamValue("SKIP_SERVER_UP_ALARM") != null) {//No i18n
				skipServerupAlarm = Boolean.parseBoolean(CommonUtil.getProductParamValue("SKIP_SERVER_UP_ALARM"));//No i18n
				CommonUtil.removeProductParam(CommonUtil.getProductId(),"SKIP_SERVER_UP_ALARM"); //No i18n
			}if(!skipServerupAlarm){
				ServerUpTimeAlarm.triggerMail();
				ServerUpTimeAlarm.triggerSMS();
			}
			if(CommonUtil.isParentProduct()){
				CentralizedRoboUpdateUtil.changeStatusToAbort();
			}
			// The constructor is called only for its side effects; the instance is not kept.
			new AutoBackupHandler();
			AutoBackupHandler.removeFailedBackup();
			
			String singleStartup = CommonUtil.getProductParamValue("ENABLE_SINGLE_STARTUP");//No i18n
			// Integrated products are started only when ENABLE_SINGLE_STARTUP is "true" and this
			// server is the HA master.
			if("true".equalsIgnoreCase(singleStartup) && HAHandler.isMasterServer()){
				JSONArray productList = null;
				productList = JumpToHandler.getProductAttributes(true,Arrays.asList("TAG_NAME","SHOW_SPLASHSCREEN"));//No i18n
				JSONArray productDetails = JumpToHandler.getProductsGUID(productList);
				if(productDetails != null && productDetails.length()>0){
					SingleStartUp.startIntegratedProducts(productDetails.toString());
				}
			}
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			boolean isColdStart = dataProvider.isColdStart();
			String productGUID = CommonUtil.getProductInfoDetails(CommonUtil.getProductId(),"GUID");//No I18N
			// Provision to start the integrated product
			String installationType = null; 
			// A failed registry read is logged and leaves installationType null, which counts as
			// not a single-exe install.
			try{
				installationType = RegistryUtil.getRegValue(productGUID, "PRODUCT_INSTALL_TYPE");//No I18N
			}catch(Exception e){
				out.log(Level.INFO, "Exception in RegistryUtil.getRegValue  : ",e);
			}
			// Example: on a cold start with a registry value of " SINGLE_EXE ", the trimmed value
			// matches, so SINGLE_EXE_START_PRODUCT_COMMAND is run if it is set.
			boolean isSingleExeColdStart = ((isColdStart) && (installationType != null) && (installationType.trim().equals("SINGLE_EXE"))) ? true: false;//No I18N
			if(isSingleExeColdStart){
				String singleExeStartProductCommand = CommonUtil.getProductParamValue("SINGLE_EXE_START_PRODUCT_COMMAND");//No I18N
				if(singleExeStartProductCommand != null){
					startRequestedServer(singleExeStartProductCommand);
				}
			}
			SecretHandler.removeADSSecretKeysNonUVHValues();
			notifyConnectionSettingsOnStartup();
			if (FeatureUtil.isFeatureEnabled("DB_RESTORE")) {
				RestoreDBHandler.checkLastRestoreStatus();
			}
			SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
			// When SSL is enabled, the keystore macro was removed and the masked password differs
			// from the stored one, SSL is initialized with that password, then the macro,
			// encrypted password and both status flags are restored in that order.
			if(sslImpl.isSSLEnabled(true) && sslImpl.isKeystoreMacroRemoved() ) {
				String keystorePass = sslImpl.getKeystorePass();
				if (!(sslImpl.getMaskedKeystorePass().equals(keystorePass))) {
					sslImpl.initalize(null, keystorePass, null, null);
					sslImpl.setKeystoreMacro();
					sslImpl.setEncryptedKeystorePass();
					sslImpl.setKeystoreEncryptionStatus(true);
					sslImpl.setKeystoreMacroRemoveStatus(false);	
				}	
			}
			// The wrapper.service file in server.home/bin is deleted at each startup where it
			// exists.
			File serviceFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "wrapper.service");
			if(serviceFile.exists()) {
				FileUtil.deleteFile(serviceFile);
			}
			if(FeatureUtil.isFeatureEnabled("SECURITY_POSTURE")) {
				ComplianceUtil.changeRunAnalysisStatusOnStartUp();
			}
			// When SAML is enabled, the response cache scheduler status is set to "1".
			if(SAMLIDPAuthHandler.isSAMLEnabled()) {
				SAMLIDPAuthHandler.changeSamlRespCacheSchedulerStatus("1");
			}
			
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in ADSServiceThread  : ",e);
		}
	}

	private void startRequestedServer(String productStartupCommand) {
		// Runs the stored command through ProcessUtil.execute with true and "-c".
		ProcessUtil.execute(Boolean.valueOf(true), productStartupCommand, "-c");
		
	}
	
	/**
	 * Acts only on a parent product whose ENABLE_NOTIFY_CONNECTION_CHANGE and
	 * NOTIFY_CONNECTION_CHANGE_ON_STARTUP are both "true".
	 */
	private void notifyConnectionSettingsOnStartup(){
		try{
			if(CommonUtil.isParentProduct() && "true".equalsIgnoreCase(CommonUtil.getProductParamValue("ENABLE_NOTIFY_CONNECTION_CHANGE"))){
				String notifyOnStartup = CommonUtil.getProductParamValue("NOTIFY_CONNECTION_CHANGE_ON_STARTUP");
				if("true".equalsIgnoreCase(notifyOnStartup)){
					try{
						 out.log(Level.INFO, "Publishing parent port/protocol changes to child products");
					     Publisher publisher = DBSyncModulesContainer.getPublisher();
					     JSONObject connectionDetails = SSLHandler.getConnectionDetails();
					     String productName = CommonUtil.getProductName();
					     // Builds one ProductSync row of product name, ports and protocols, with
					     // the HTTPS value given first and the HTTP value second in each column.
					     publisher.createRow("ProductSync", 2); //No I18N
					     publisher.addColumn("ProductId", productName, productName); //No I18N
					     publisher.addColumn("Port", connectionDetails.optString("HTTPS_PORT"), connectionDetails.optString("HTTP_PORT")); //No I18N
					     publisher.addColumn("Protocol", "HTTPS", "http"); //No I18N
					     publisher.addRowtoEvent();
					     JSONObject toBePublishedEvent = publisher != null ? publisher.getEventToPublish() : null;
					     DBSyncLogHandler.addEvent(toBePublishedEvent);
					     // The flag is reset after the event is logged and before the sync, so the
					     // notification is sent on one startup only.
					     CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "NOTIFY_CONNECTION_CHANGE_ON_STARTUP", "false");
					     DBSynchronizer.syncWithSubscribers();
					}catch(Exception e){
						out.log(Level.INFO, "Error occurred while publishing parent port/protocol changes to child products", e);
					}
				}
			}
		}catch(Exception e){
			out.log(Level.INFO, "", e.getMessage());
		}
	}
	/**
	 * Called from stop: when NOTIFY_CONNECTION_CHANGE is "true" it notifies through
	 * ConnectionHandler and resets the flag, then disables SAML if that feature is enabled.
	 */
	private void notifyConnectionSettings(){
		
		try{
			String notifyConnectionChange = CommonUtil.getProductParamValue("NOTIFY_CONNECTION_CHANGE");
			if(notifyConnectionChange!=null && notifyConnectionChange.equals("true")){
				ConnectionHandler.notifyConnectionSettings();
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(),"NOTIFY_CONNECTION_CHANGE", "false");
			}
			if(FeatureUtil.isFeatureEnabled("SAML_SSO")){
				SAMLIDPUtil.disableSaml();
			}
		}catch(Exception e){
			out.log(Level.INFO, "Exception in ADSService:updateSessionExpiry:"+e.getMessage());
		}
	}

	private void deleteChangeDBProps(){
	
	try{
		String filename = System.getProperty("server.home") + File.separator + "bin" + File.separator + "ChangeDB.properties"; //No i18n
		File file = new File(filename);
		file.delete();
	}
	catch(Exception e){
		out.log(Level.INFO,"Error in deleteChangeDBProps", e.getMessage()); //No i18n
	}
	}
	
	private boolean isRegenerateADSSecretKeysEnabled(){
		// Defaults to "false", so a missing parameter means regeneration is off.
		String isEnabled = CommonUtil.getProductParamValue("IS_REGENERATE_ADSSECRETKEYS_ENABLED", "false"); //No i18n
		return Boolean.parseBoolean(isEnabled);
	}
	
	private void removeChangeDBLockFile(){
		File lockfile = new File(System.getProperty("server.home")+ File.separator+"conf"+File.separator +"changeDB.lock");
		if(lockfile.exists()){
			lockfile.delete();
		}
	}
	
	/**
	 * Wraps CustomDBHandler so that a failure is logged and start goes on.
	 */
	private void updateCustomDBChanges(boolean isColdStart){
		try {
			CustomDBHandler.updateCustomDBChanges(isColdStart);
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in updateCustomDBChanges() ", e.getMessage());
		}
	}

}
