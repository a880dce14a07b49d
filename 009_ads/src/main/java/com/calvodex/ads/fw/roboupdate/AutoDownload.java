/*
 * Runs as a scheduled task that checks for newer patches and then, depending on the scheduler
 * settings, either downloads them and restarts the server or only mails the administrator. It asks
 * CheckPatchVersion for eligible patches and starts one DownloadPatch thread per patch. It waits
 * for all of them, and records the patches and restarts only when every download succeeded.
 * Product status flags are written through RoboUpdateUtil along the way, and a failure during the
 * check marks the connection as failed.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.wrapper.WrapperHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AutoDownload implements Task
{

	private Logger logger = Logger.getLogger("ADSLogger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
		String productName = CommonUtil.getProductName();
		try
		{
			// The task does nothing unless the database type is supported, HA and clustering are
			// both off, and the previous upgrade of this product did not fail.
			if (AutoBackupHandler.isDBSupported() && !HAHandler.isHAEnabled() && !RoboUpdateUtil.isPreviousUpgradeFailed(productName) && !ClusterUtil.isClusteringEnabled())
			{
				logger.log(Level.INFO, "Executing AutoDownload Task......");

				ADSResourceBundle rb = I18N.getInstance().getBundle(Locale.getDefault());
				// Both settings are compared case-insensitively with "true". UPDATE_MY_SELF is
				// tested first, so NOTIFY_ADMIN only matters when automatic update is off.
				String updateMySelf = (String) schedulerSettings.get("UPDATE_MY_SELF");
				String notifyAdmin = (String) schedulerSettings.get("NOTIFY_ADMIN");
				RoboUpdateUtil.updateColumnsSelfProduct(productName, false, false);
				try
				{
					CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
					checkPatchVersion.setProxy(proxySettings);
					boolean patchAvailableForDownload = checkPatchVersion.isPatchAvailableForDownload(productName);
					List<Properties> patchList = checkPatchVersion.getPatchList();
					if (patchAvailableForDownload)
					{
						RoboUpdateUtil.updateIsPatchAvailable(productName, true);
						Properties patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
						if (updateMySelf.equalsIgnoreCase("true"))
						{
							boolean allPatchesDownloaded = true;
							List <DownloadPatch> downloadPatchList = new ArrayList<DownloadPatch> ();
							// Downloads run in parallel, one thread per patch, all using the same
							// proxy settings.
							for(Properties patch : patchList) {
								DownloadPatch downloadPatch = new DownloadPatch(patch);
								downloadPatch.setProxy(proxySettings); 
								downloadPatch.start();
								downloadPatchList.add(downloadPatch);
								
							}
							// A thread that threw leaves its status false, so one failed download
							// fails the whole batch.
							for(DownloadPatch downloadPatch : downloadPatchList) {
								downloadPatch.join();
								if(!downloadPatch.getDownloadStatus()) {
									allPatchesDownloaded = false;
								}
									
							}
							// Patches are added to the database and the restart requested only
							// after every download succeeded; otherwise only a failure mail is
							// sent.
							if(allPatchesDownloaded) {
								for(Properties patch : patchList) 
									RoboUpdateUtil.addToDB(patch);
								sendMail(rb.getString("ads.support.roboupdate.title"), rb.getString("ads.support.roboupdate.mail.patches_downloaded"));
								System.setProperty("isRoboUpdateRunning", "true");
								WrapperHandler.restartAndReturn();
							}  
							else {
								sendMail(rb.getString("ads.support.robo_update.updatefailed.title"), rb.getString("ads.support.robo_update.autoupdatefailed.message"));
							}
								
						}
						else if (notifyAdmin.equalsIgnoreCase("true"))
						{
							String statusMessage = RoboUpdateUtil.getNotifyAdminMessage(patchDetails, rb);
							sendMail(rb.getString("ads.support.roboupdate.title"), statusMessage);
						}

					}
					else
					{
						// With nothing new to download, the server still restarts when a recorded
						// patch detail exists (read with skipReadyForUpdate true) and automatic
						// update is on; otherwise the product is marked as having no patch.
						if (checkPatchVersion.getLatestPatchDetails(true) != null && updateMySelf.equalsIgnoreCase("true"))
						{
							logger.log(Level.INFO, "Restarting from AutoDownload for Patch Update");
							sendMail(rb.getString("ads.support.roboupdate.title"), rb.getString("ads.support.roboupdate.mail.patches_downloaded"));
							System.setProperty("isRoboUpdateRunning", "true");
							WrapperHandler.restartAndReturn();
						}
						else
						{
							RoboUpdateUtil.updateIsPatchAvailable(productName, false);
						}
					}
				}
				catch (Exception e)
				{
					// Any failure in the check or the downloads is recorded as a connection
					// failure for the product and logged, not rethrown.
					RoboUpdateUtil.updateIsConnectionFailed(productName, true);
					logger.log(Level.INFO, "Error in automatic download");
					logger.log(Level.INFO, " ", e);

				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}

	/**
	 * Mails the configured ADMIN_MAIL_ID as HTML. Nothing is sent when the mail settings are
	 * absent or lack that key, and send errors are only logged, so callers such as the restart
	 * path carry on.
	 */
	public static void sendMail(String title, String message)
	{
		JSONObject mailSettings = MailHandler.getMailSettings();

		Logger logger = Logger.getLogger("ADSLogger");
		try
		{
			if ((mailSettings != null) && mailSettings.has("ADMIN_MAIL_ID"))
			{

				JSONObject settings = new JSONObject();
				settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
				settings.put("TO_ADDRESSES", mailSettings.optString("ADMIN_MAIL_ID", null));
				settings.put("SUBJECT", title);
				settings.put("MESSAGE", message);
				settings.put("ENABLE_HTML_FORMAT", true);
				MailAction.sendMail(settings);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}
}
