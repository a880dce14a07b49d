/*
 * Runs the product's framework service lifecycle. start() performs an ordered startup sequence: it
 * tells the parent the product is up, restores integration and sequence numbers, subscribes the
 * database sync listener, synchronizes and restores the HA setup. It then hands backup cleanup and
 * optional single startup of integrated products to a background thread. stop() marks the product
 * stopped, decides on the downtime mail and parent notice, and, when single shutdown applies,
 * pushes pending connection settings before stopping integrated products.
 */
package com.calvodex.ads.fw.service;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.dbsync.DBSyncFilter;
import com.calvodex.ads.fw.dbsync.DBSyncListener;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.instanotification.InstaNotificationUtil;
import com.calvodex.ads.fw.productsettings.ConnectionAction;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.actions.SingleShutDown;
import com.calvodex.ads.startup.actions.SingleStartUp;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ADSFService implements Service
{
	private static Logger out = Logger.getLogger("ADSLogger");

	@Override
	public void create(DataObject dataObject) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void start()
	{
		// All steps share this one try, so an exception in any step skips every later one, the
		// background thread included, and is only logged.
		try
		{
			// Only a product integrated under a different parent reports to it; false here ends
			// the downtime that stop() opens with true.
			if(!CommonUtil.isParentProduct() && CommonUtil.isProductIntegrated())
			{
				DownTimeAlarm.notifyDowntime(CommonUtil.getParentAppName(), false);
			}
			IntegrationUtil.restoreProductIntegration();
			ProductUniqueSeqGenerator.rePopulateProductSeqNumber();
			CommonUtil.storeProductDetails(true);
			Messenger.subscribe("PersistenceTopic", new DBSyncListener(), true, new DBSyncFilter());
			DBSyncLogHandler.initializeFilePath();

			{
				DBSynchronizer synchronizer = new DBSynchronizer();
				// After an upgrade the synchronizer is called with true; otherwise the no-argument
				// form runs.
				if(CommonUtil.isProductUpgraded())
				{
					synchronizer.synchronize(true);
				}
				else
				{
					synchronizer.synchronize();
				}
			}
			HAHandler.restoreHASetup();
			
			if(PersistenceInitializer.isColdStart())
			{
				out.log(Level.INFO,"Cold Start Verification");
				InstaNotificationUtil.setNotficationScheduleState();
			}
		
			// The background thread lets start() return without waiting for backup cleanup or
			// single startup; stopIncidentWorkflows runs concurrently with it.
			Thread serviceThread = new Thread(new Runnable()
			{
				public void run(){
					asynchronousServiceOperations();
				}
			});	
			
			serviceThread.start();
			IMUtil.stopIncidentWorkflows();
		}
		catch(Exception ex)
		{
			out.log(Level.INFO, " ", ex);
		}
	}
	
	public void asynchronousServiceOperations()
	{
		try
		{
			new AutoBackupHandler();
			AutoBackupHandler.removeFailedBackup();
			
			String singleStartup =  CommonUtil.getProductParamValue("ENABLE_SINGLE_STARTUP");
			// Integrated products are started only when the parameter is "true" in any case and
			// this server is the HA master; a null or empty attribute list starts nothing.
			if("true".equalsIgnoreCase(singleStartup) && HAHandler.isMasterServer()){
				JSONArray productDetails = JumpToHandler.getProductAttributes(true,Arrays.asList("TAG_NAME","IS_VISIBLE"));
				if(productDetails != null && productDetails.length() > 0){
					SingleStartUp.startIntegratedProducts(productDetails.toString());
				}
			}
		}
		catch (Exception ex) 
		{
			out.log(Level.INFO, "Exception in ADSServiceThread  : " , ex);
		}
	}

	@Override
	public void stop() 
	{
		// stop() has no try block, so an exception from any call below propagates and skips the
		// remaining steps.
		StartupUtil.setProductDetails("PRODUCT_STATUS", "STOPPED");
		boolean roboUpdate = Boolean.parseBoolean(System.getProperty("isRoboUpdateRunning"));
		boolean isDownTimeMailsDisabled = Boolean.parseBoolean(System.getProperty("skipDownTimeAlarm", "false"));
		// The stored parameter overrides the skipDownTimeAlarm property and is removed once read,
		// so a stored "true" suppresses only this one mail.
		if(CommonUtil.getProductParamValue("SKIP_DOWNTIME_ALARM") != null)
		{
			isDownTimeMailsDisabled = Boolean.parseBoolean(CommonUtil.getProductParamValue("SKIP_DOWNTIME_ALARM"));
			CommonUtil.removeProductParam(CommonUtil.getProductId(), "SKIP_DOWNTIME_ALARM");
		}
		if(!isDownTimeMailsDisabled && !roboUpdate){
			out.log(Level.INFO, "Downtime Alarm Raised from Framework");
			DownTimeAlarm.triggerMail();
		}
		if(!CommonUtil.isParentProduct() && CommonUtil.isProductIntegrated())
		{	
			DownTimeAlarm.notifyDowntime(CommonUtil.getParentAppName(), true);
		}
		
		String singleShutdown =  CommonUtil.getProductParamValue("ENABLE_SINGLE_SHUTDOWN");
		boolean skipSingleShutdown = Boolean.parseBoolean(System.getProperty("skipSingleShutdown", "false"));
		
		if(System.getProperty("isRoboUpdateRunning")!=null)
		{
			roboUpdate = (System.getProperty("isRoboUpdateRunning").equalsIgnoreCase("true") ? true : false);
		}

		// Single shutdown needs the parameter "true", no robo update, HA disabled for this product
		// and no skipSingleShutdown property.
		if("true".equalsIgnoreCase(singleShutdown) && !roboUpdate && !HAHandler.isHAEnabled(CommonUtil.getProductName()) && !skipSingleShutdown)
		{
			JSONArray productDetails = JumpToHandler.getProductAttribute(false,"TAG_NAME");
			if(productDetails != null && productDetails.length() > 0)
			{
				notifyConnectionSettings();
				SingleShutDown.stopIntegratedProducts(productDetails.toString());
			}
		}
	}
	
	/**
	 * Acts only when NOTIFY_CONNECTION_CHANGE is exactly "true", case-sensitive, then stores
	 * "false" so repeated stops notify once; failures are logged and do not stop the shutdown.
	 */
	private void notifyConnectionSettings()
	{
		try
		{
			String traversalAction = CommonUtil.getProductParamValue("NOTIFY_CONNECTION_CHANGE");
			if(traversalAction != null && traversalAction.equals("true"))
			{
				ConnectionAction.notifyConnectionSettings();
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "NOTIFY_CONNECTION_CHANGE", "false");
			}
		}
		catch (Exception ex) 
		{
			out.log(Level.INFO, "Exception in ADSService:updateSessionExpiry:"+ex.getMessage());
		}
	}
}
