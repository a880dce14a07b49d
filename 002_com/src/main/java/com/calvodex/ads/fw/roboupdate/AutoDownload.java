/*
 * Runs as a scheduled task that checks for newer patches for the running product and acts on the
 * stored scheduler settings. It proceeds only when the configured database name is postgres, HA is
 * off, and the previous upgrade did not fail. When UPDATE_MY_SELF is true, every listed patch is
 * downloaded on its own thread. Only if all downloads succeed are the patches recorded and the
 * admin mailed before the service restarts. Otherwise, with NOTIFY_ADMIN true, the admin is only
 * mailed the latest patch details. sendMail is shared by these branches and never throws.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.wrapper.WrapperHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AutoDownload implements Task {
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		Logger logger = Logger.getLogger("ADSLogger");
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		// Assigned only on the self-update path; starts true and turns false as soon as any
		// download thread reports failure.
		boolean allPatchesDownloaded;
		JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
		String productName = CommonUtil.getProductName();
		try{
			String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
			logger.log(Level.INFO, "In AutoDownload class - Bundled DB Name: "+bundledDBName);
			// Any other database name ends the run without logging anything more than the name
			// above.
			if(bundledDBName.equalsIgnoreCase("postgres")){
				if(!HAHandler.isHAEnabled()){
					if(!RoboUpdateUtil.isPreviousUpgradeFailed(productName)){
						ADSResourceBundle rb = I18N.getInstance().getBundle(Locale.getDefault());
						String updateMySelf = (String)schedulerSettings.get("UPDATE_MY_SELF");
						String notifyAdmin = (String)schedulerSettings.get("NOTIFY_ADMIN");
						RoboUpdateUtil.updateColumnsSelfProduct(productName, false, false);
						boolean isPatchAvailableForDownload;
						try{
							CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
							checkPatchVersion.setProxy(proxySettings);
							isPatchAvailableForDownload = checkPatchVersion.isPatchAvailableForDownload(productName);
							List<Properties> patchList = checkPatchVersion.getPatchList();
							if(isPatchAvailableForDownload){
								RoboUpdateUtil.updateIsPatchAvailable(productName,true);
								Properties patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
								// UPDATE_MY_SELF is checked first, so when both settings are
								// "true" the patches are downloaded and no notify-only mail is
								// sent.
								if(updateMySelf.equalsIgnoreCase("true")){
									List<DownloadPatch> downloadPatchList = new ArrayList<>();
									// Every thread is started before any is joined, so the
									// downloads run concurrently, one per patch.
									for(Properties patch : patchList)
									{
										DownloadPatch downloadPatch = new DownloadPatch(patch);
										downloadPatch.setProxy(proxySettings);
										downloadPatch.start();
										downloadPatchList.add(downloadPatch);
									}
									allPatchesDownloaded = true;
									// The loop joins every thread even after a failure, so no
									// download is still running when the overall result is
									// decided.
									for(DownloadPatch downloadPatch : downloadPatchList)
									{
										downloadPatch.join();
										if(!downloadPatch.getDownloadStatus()){
											allPatchesDownloaded = false;
										}
									}
									// Patches are recorded only when every download succeeded; for
									// example, with three patches and one failed download, none is
									// added and the failure mail goes out instead.
									if(allPatchesDownloaded){
										for(Properties patch : patchList)
										{
											RoboUpdateUtil.addToDB(patch);
										}
										sendMail(rb.getString("ads.support.roboupdate.title"),rb.getString("ads.support.roboupdate.mail.patches_downloaded"));
										// Set in this JVM before the restart call so that an
										// update run is flagged while the restart is under way.
										System.setProperty("isRoboUpdateRunning", "true");
										WrapperHandler.restartAndReturn();
									} else {
										sendMail(rb.getString("ads.support.robo_update.updatefailed.title"), rb.getString("ads.support.robo_update.autoupdatefailed.message"));
									}
								} else if(notifyAdmin.equalsIgnoreCase("true")) {
									String statusMessage = RoboUpdateUtil.getNotifyAdminMessage(patchDetails,rb);
									sendMail(rb.getString("ads.support.roboupdate.title"),statusMessage);
								}
							} else if(checkPatchVersion.getLatestPatchDetails()!=null && updateMySelf.equalsIgnoreCase("true")){
								logger.log(Level.INFO, "Restarting from AutoDownload for Patch Update");
								sendMail(rb.getString("ads.support.roboupdate.title"),rb.getString("ads.support.roboupdate.mail.patches_downloaded"));
								System.setProperty("isRoboUpdateRunning", "true");
								WrapperHandler.restartAndReturn();
							} else{
								// Reached when no download is pending and either no latest details
								// exist or self-update is off.
								RoboUpdateUtil.updateIsPatchAvailable(productName,false);
							}
						}catch(Exception e){
							RoboUpdateUtil.updateIsConnectionFailed(productName, true);
							logger.log(Level.INFO, "Error in automatic download");
							logger.log(Level.INFO, " ", e);
						}
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO, " ", e);
		}
	}	

	@Override
	public void stopTask() throws TaskExecutionException{

	}

	/**
	 * Sends only when mail settings exist and contain ADMIN_MAIL_ID; a missing FROM_MAIL_ID makes
	 * getString throw, which is logged, and no mail is sent.
	 */
	public static void sendMail(String title, String message){
		JSONObject mailSettings = MailHandler.getMailSettings();
		Logger logger = Logger.getLogger("ADSLogger");
		try{
			if(mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")){
				JSONObject settings = new JSONObject();
				settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
				settings.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
				settings.put("SUBJECT", title);
				settings.put("MESSAGE", message);
				settings.put("ENABLE_HTML_FORMAT",true);
				MailAction.sendMail(settings);
			}
		}catch(Exception e){
			logger.log(Level.INFO, " ", e);
		}
	}
}
