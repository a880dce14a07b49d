/*
 * Runs as a scheduled task that checks for patches newer than the installed build, but only when
 * database backup is supported, HA is off, the previous upgrade for the product has not failed and
 * FAILOVER_LB_RP is not configured. The scheduler settings choose the outcome. UPDATE_MY_SELF
 * downloads the selected patches on parallel DownloadPatch threads, records them and restarts
 * through WrapperHandler. NOTIFY_ADMIN only mails the administrator. Each notification goes
 * through sendMail. A failed check marks a connection failure for the product, and other
 * exceptions are only logged.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.wrapper.WrapperHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AutoDownload implements Task{
	private Logger logger=Logger.getLogger("ADSLogger");
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
		String productName = CommonUtil.getProductName() ;
		try{
			if(BackupDBUtil.isDBSupported() && !HAHandler.isHAEnabled() && !RoboUpdateUtil.isPreviousUpgradeFailed(productName) && !FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")){
				logger.log(Level.INFO,"Executing AutoDownload Task......");
				ADSResourceBundle rb = I18N.getInstance().getBundle(Locale.getDefault());
				// JSONObject.get throws if the key is absent, and because this is outside the
				// inner try, that ends the task through the outer catch without setting the
				// connection-failed flag.
				String updateMySelf = (String)schedulerSettings.get("UPDATE_MY_SELF");
				String notifyAdmin = (String)schedulerSettings.get("NOTIFY_ADMIN");
				boolean isAutomaticCheck = false;
				RoboUpdateUtil.updateColumnsSelfProduct(productName,isAutomaticCheck,false);
				try{
					CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
					checkPatchVersion.setProxy(proxySettings);
					// This call must come first, because getPatchList and
					// getLatestPatchDetailsForDownload only read state it fills.
					boolean patchAvailableForDownload = checkPatchVersion.isPatchAvailableForDownload(productName);
					List<Properties> patchList = checkPatchVersion.getPatchList();
					if(patchAvailableForDownload) {
						RoboUpdateUtil.updateIsPatchAvailable(productName, true);
						Properties patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
						// Self update takes precedence: when it is true, NOTIFY_ADMIN is not
						// consulted.
						if(updateMySelf.equalsIgnoreCase("true")){
							List<DownloadPatch> downloadPatchList = new ArrayList <> ();
							// Every thread is started before any is joined, so the downloads run
							// concurrently.
							for(Properties patch : patchList) {
								DownloadPatch downloadPatch = new DownloadPatch(patch);
								downloadPatch.setProxy(proxySettings);
								downloadPatch.start();
								downloadPatchList.add(downloadPatch);
							}
							boolean allPatchesDownloaded = true;
							// All threads are joined even after one fails, so none is still
							// running when the outcome is decided.
							for(DownloadPatch downloadPatch : downloadPatchList) {
								downloadPatch.join();
								if(!downloadPatch.getDownloadStatus()) {
									allPatchesDownloaded = false;
								}
							}
							// Patches are recorded in the database only when every download
							// succeeded; a partly failed batch records nothing and only sends the
							// failure mail.
							if(allPatchesDownloaded) {
								for(Properties patch : patchList) {
									RoboUpdateUtil.addToDB(patch);
								}
								sendMail(rb.getString("ads.support.roboupdate.title"),rb.getString("ads.support.roboupdate.mail.patches_downloaded"));	//NO I18N
								// The property is set before the restart call.
								System.setProperty("isRoboUpdateRunning","true");
								WrapperHandler.restartAndReturn();
							} else {
								sendMail(rb.getString("ads.support.robo_update.updatefailed.title"),rb.getString("ads.support.robo_update.autoupdatefailed.message"));	//NO I18N
							}
						} else if(notifyAdmin.equalsIgnoreCase("true")){
							String statusMessage = RoboUpdateUtil.getNotifyAdminMessage(patchDetails, rb);
							sendMail(rb.getString("ads.support.roboupdate.title"),statusMessage);	//NO I18N
						}
					} else if(checkPatchVersion.getLatestPatchDetails(true) != null && updateMySelf.equalsIgnoreCase("true")){
						logger.log(Level.INFO,"Restarting from AutoDownload for Patch Update");
						sendMail(rb.getString("ads.support.roboupdate.title"),rb.getString("ads.support.roboupdate.mail.patches_downloaded"));	//NO I18N
						System.setProperty("isRoboUpdateRunning","true");
						WrapperHandler.restartAndReturn();
					} else{
						RoboUpdateUtil.updateIsPatchAvailable(productName, false);
					}
				}
				catch(Exception e){
					// Any exception from the check, the downloads or an interrupted join lands
					// here and sets the connection-failed flag.
					RoboUpdateUtil.updateIsConnectionFailed(productName, true);
					logger.log(Level.INFO,"Error in automatic download");	//NO I18N
					logger.log(Level.INFO," ",e);	//NO I18N
				}    
			}    
		}
		catch(Exception e){
			logger.log(Level.INFO," ",e);	//NO I18N
		}    
	}
	@Override
	public void stopTask() throws TaskExecutionException {
	}
	/**
	 * Sends nothing unless the stored settings hold ADMIN_MAIL_ID, and swallows every exception,
	 * so a mail failure cannot stop the caller's following restart.
	 */
	public static void sendMail(String title,String message){
		JSONObject mailSettings = MailHandler.getMailSettings();
		Logger logger = Logger.getLogger("ADSLogger");
		try{
			if(mailSettings!=null && mailSettings.has("ADMIN_MAIL_ID")){
				JSONObject settings = new JSONObject();
				settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID",null)); //NO I18N
				settings.put("TO_ADDRESSES", mailSettings.optString("ADMIN_MAIL_ID",null)); //No I18N
				settings.put("SUBJECT", title);	//No I18N
				settings.put("MESSAGE", message); //NO I18N
				settings.put("ENABLE_HTML_FORMAT", true); //NO I18N
				MailAction.sendMail(settings);
			}
		}
		catch(Exception e){
			logger.log(Level.INFO," ",e);	//NO I18N
		}
	}

}
