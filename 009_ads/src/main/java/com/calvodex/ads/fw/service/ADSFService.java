/*
 * Runs the framework service lifecycle. create records the scheduler status. start runs an ordered
 * chain of startup steps: downtime configuration, integration restore, sequence repopulation, DB
 * sync subscription and synchronization, update-file migration, HA restore and clustering. It also
 * starts a background thread for asynchronousServiceOperations. stop records the stopped status,
 * raises downtime notices, can stop integrated products and prepares update files. Steps share
 * state through system properties and one-shot product parameters, which are read once and then
 * removed or reset to "false".
 */
package com.calvodex.ads.fw.service;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.changedb.ChangeDBServer;
import com.calvodex.ads.fw.dbsync.DBSyncFilter;
import com.calvodex.ads.fw.dbsync.DBSyncListener;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.instanotification.InstaNotificationUtil;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.onpremise.alarm.ServerUpTimeAlarm;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.productsettings.ConnectionHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateFileUtil;
import com.calvodex.ads.fw.security.SecretHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.actions.SingleShutDown;
import com.calvodex.ads.startup.actions.SingleStartUp;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ADSFService implements Service {

  private static Logger out = Logger.getLogger("ADSLogger");

  /**
   * <p>
   * Called on service creation.
   *
   * @param service {@link DataObject}
   */
  @Override
  public void create(DataObject service) {
    // Only the scheduler status is recorded here; all other setup waits for start.
    ClusterUtil.setSchedulerStatus();
  }

  /**
   * <p>
   * Called on service startup.
   */
  public void start() {
    try {
      // The downtime configuration is stored before anything else. An integrated child product
      // then tells its parent app with a false flag; stop sends the same call with true.
      DownTimeAlarm.storeConfig();
      if (!CommonUtil.isParentProduct() && CommonUtil.isProductIntegrated()) {

        DownTimeAlarm.notifyDowntime(CommonUtil.getParentAppName(), false);
      }
      IntegrationUtil.restoreProductIntegration();
      ProductUniqueSeqGenerator.rePopulateProductSeqNumber();
      CommonUtil.storeProductDetails(true);
      // The listener and filter are registered on the persistence topic before the synchronization
      // below runs.
      Messenger.subscribe("PersistenceTopic", new DBSyncListener(), true,new DBSyncFilter());
      DBSyncLogHandler.initializeFilePath();
      DBSynchronizer synchronizer = new DBSynchronizer();
      // After a product upgrade the PPM files are removed and synchronize(true) is used; otherwise
      // the no-argument form runs.
      if (CommonUtil.isProductUpgraded()) {

        RoboUpdateFileUtil.cleanUpPPMFiles();
        synchronizer.synchronize(true);
      } else {

        synchronizer.synchronize();
      }
      RoboUpdateFileUtil.movePatchStatusFromFile();
      RoboUpdateFileUtil.moveRUMAuditFromFile();
      ChangeDBServer.removeReInitializeFile(false);
      HAHandler.restoreHASetup();
      if (PersistenceInitializer.isColdStart()) {


        out.log(Level.INFO, "Cold Start Verification");
        InstaNotificationUtil.setNotficationScheduleState();
      }

      // A missing parameter becomes "false", so System.setProperty never receives a null value,
      // which it would reject with a NullPointerException.
      String isInternetDenied=CommonUtil.getProductParamValue("DENY_INTERNET_ACCESS");
      isInternetDenied = isInternetDenied == null ? "false"
          : isInternetDenied;
      System.setProperty("DENY_INTERNET_ACCESS", String.valueOf(isInternetDenied));

      // The slower work runs on its own thread, so start returns without waiting for it. That work
      // can overlap with the incident-workflow and clustering steps below.
      Thread serviceThread = new Thread(new Runnable() {
        @Override
        public void run() {
          asynchronousServiceOperations();
        }
      });
      serviceThread.start();
      IMUtil.stopIncidentWorkflows();
      // When clustering is off but this is the first restart after cluster removal, subscribers
      // are synced once. The flag is then reset to "false" so later restarts skip the sync.
      if(ClusterUtil.isClusteringEnabled()) {
    	  
    	  ClusterHandler.startClustering();
      }
      else if(ClusterUtil.isFirstRestartAfterClusterRemoval()) {
    	  
    	  DBSynchronizer.syncWithSubscribers();
    	  ClusterUtil.setFirstRestartAfterClusterRemoval("false"); //No I18N
      }
    }
    catch (Exception ex) {

      // Any exception ends the whole chain, so every step after the failing one is skipped; it is
      // only logged at INFO.
      out.log(Level.INFO, " ", ex);
    }
  }

  /**
   * <p>
   * Called on service stop.
   */
  @Override
  public void stop() {
	  // The STOPPED status is written first, before any step that could throw, since stop has no
	  // catch.
	  StartupUtil.setProductDetails("PRODUCT_STATUS", "STOPPED"); //No I18N  
    
    // Unset properties parse to false.
    boolean isRoboUpdateRunning = Boolean.parseBoolean(System.getProperty("isRoboUpdateRunning"));
    boolean isRUPatchDownloaded = Boolean.parseBoolean(System.getProperty("isRUPatchDownloaded"));
    boolean skipDownTimeAlarm = Boolean.parseBoolean(System.getProperty("skipDownTimeAlarm","false"));
    // The product parameter overrides the system property and is then removed, so it affects one
    // stop only. For example, with the parameter set to "true" and the property unset, the alarm
    // is skipped now and the next stop uses the property again.
    if(CommonUtil.getProductParamValue("SKIP_DOWNTIME_ALARM") != null) {
      skipDownTimeAlarm =Boolean.parseBoolean(CommonUtil.getProductParamValue("SKIP_DOWNTIME_ALARM"));
      CommonUtil.removeProductParam(CommonUtil.getProductId(), "SKIP_DOWNTIME_ALARM"); //No I18N
    }
    // The downtime mail is skipped when the skip flag is set or an update is running.
    if(!skipDownTimeAlarm && !isRoboUpdateRunning) {
      out.log(Level.INFO, "Downtime Alarm Raised from Framework");    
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
    notifyConnectionSettings();
    // Integrated products are stopped only when ENABLE_SINGLE_SHUTDOWN is "true" in any case, no
    // update is running, HA is disabled for this product and skipSingleShutdown is not set.
    if("true".equalsIgnoreCase(singleShutdown) && !isRoboUpdateRunning && !HAHandler.isHAEnabled(CommonUtil.getProductName()) && !skipSingleShutdown)
    {
       JSONArray productList = JumpToHandler.getProductAttribute(true,"TAG_NAME", true);
       JSONArray productDetails = JumpToHandler.getProductsGUID(productList);
       // A null or empty GUID list means there is nothing to stop.
       if(productDetails != null && productDetails.length() > 0)
       {
         SingleShutDown.stopIntegratedProducts(productDetails.toString());
       }
    }
    // The update files are prepared when an update is running or a patch has already been
    // downloaded.
    if(isRoboUpdateRunning || isRUPatchDownloaded)
		{
			out.log(Level.INFO, "Downtime : Going to save mail settings in file for RoboUpdate");
			RoboUpdateFileUtil.prepareFilesForUpdate();
		}
    if(ClusterUtil.isClusteringEnabled()) {
    	  
    	ClusterHandler.stopClustering();
      }
  }

  /**
   * <p>
   * Called on service destroy.
   */
  @Override
  public void destroy() {

  }

  /**
   * Runs on the thread created in start. Exceptions stop the remaining steps and are logged at
   * INFO.
   */
  public void asynchronousServiceOperations() {

    try {

      deleteChangeDBProps();
      Boolean skipServerupAlarm = false;

      // SKIP_SERVER_UP_ALARM works like SKIP_DOWNTIME_ALARM in stop: it is read once and then
      // removed, so only the next startup is affected.
      if(CommonUtil.getProductParamValue("SKIP_SERVER_UP_ALARM") != null) {

        skipServerupAlarm = Boolean.parseBoolean(CommonUtil.getProductParamValue("SKIP_SERVER_UP_ALARM"));
        CommonUtil.removeProductParam(CommonUtil.getProductId(), "SKIP_SERVER_UP_ALARM");//No I18N
      }
      if (!skipServerupAlarm) {  

        ServerUpTimeAlarm.triggerMail();
      }
      

      // The constructor is called only for its effects; the instance is not kept.
      new AutoBackupHandler();
      AutoBackupHandler.removeFailedBackup();
      String singleStartup = CommonUtil.getProductParamValue("ENABLE_SINGLE_STARTUP");
      // Only the master server starts integrated products. Its query also requests
      // SHOW_SPLASHSCREEN, which the shutdown path does not.
      if("true".equalsIgnoreCase(singleStartup) && HAHandler.isMasterServer())
      {
         JSONArray productList = JumpToHandler.getProductAttributes(true,Arrays.asList("TAG_NAME","SHOW_SPLASHSCREEN"));
         JSONArray productDetails = JumpToHandler.getProductsGUID(productList);
         if(productDetails != null && productDetails.length() > 0)
         {
           SingleStartUp.startIntegratedProducts(productDetails.toString());
         }
      }
      SecretHandler.removeADSSecretKeysNonUVHValues();
    }
    catch(Exception e) {

      out.log(Level.INFO, "Exception in ADSServiceThread  : ", e);
    }
  }

  /**
   * Called from stop. Only the exact, case-sensitive value "true" triggers a notification; the
   * parameter is then set to "false" so it is sent once per change.
   */
  private void notifyConnectionSettings() {

    try {

       String notifyConnectionChange = CommonUtil.getProductParamValue("NOTIFY_CONNECTION_CHANGE");
       if(notifyConnectionChange != null && notifyConnectionChange.equals("true")) {

         ConnectionHandler.notifyConnectionSettings();
         CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "NOTIFY_CONNECTION_CHANGE", "false");
       }     
     } 
     catch(Exception e) {

       out.log(Level.INFO, "Exception in ADSService:updateSessionExpiry:" + e.getMessage());
    }
  }
  
  /**
   * The file path is built from server.home; if that property is unset, the path begins with
   * "null". File.delete returns false instead of throwing when the file is absent.
   */
  private void deleteChangeDBProps() {

    try {
      String fileName = System.getProperty("server.home") + File.separator + "bin" + File.separator + "ChangeDB.properties"; //No I18N
      File file = new File(fileName);
      file.delete();
    }
    catch(Exception e) {

      out.log(Level.INFO, "Error in deleteChangeDBProps", e.getMessage()); //No I18N
    }
  }
}
