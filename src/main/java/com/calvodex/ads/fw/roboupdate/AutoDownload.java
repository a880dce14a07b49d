/*
 * Runs as a scheduled task that asks CheckPatchVersion whether a patch is available and acts on
 * the scheduler settings. It reads the stored proxy and scheduler settings, and records on the
 * product whether a patch was found or the check failed. It mails the administrator when
 * NOTIFY_ADMIN is "true". When UPDATE_MY_SELF is "true", it downloads every listed patch in
 * parallel DownloadPatch threads. Only when all downloads succeed are the patches recorded with
 * RoboUpdateUtil.addToDB and the service wrapper restarted.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

/** This class has functions for Auto download of patches.
 * 
 *  It checks whether a newer patch is available for the current product.
 *  If there is any update, it notifies the administrator by mail and,
 *  based on the scheduler settings, downloads the patches and restarts the server.
 * 
 */
public class AutoDownload implements Task{
	
	/**
	 * Method That downloads all the patches to Patch/RoboUpdate folder.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException{
		Logger logger = Logger.getLogger("ADSLogger");
		// Null when no proxy is stored, which makes CheckPatchVersion and DownloadPatch connect
		// directly.
		JSONObject proxySettings =  ProxyHandler.getProxySettings();
		JSONObject schedulerSettings = RoboUpdateHandler.getSchedulerSettings();
		String productName =  CommonUtil.getProductName();
		try{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			// A null scheduler setting or a missing key throws here and lands in the outer catch.
			// In that case no check runs and no connection failure is recorded.
			String updateMySelf = (String)schedulerSettings.get("UPDATE_MY_SELF");
			String notifyAdmin = (String) schedulerSettings.get("NOTIFY_ADMIN");
			RoboUpdateUtil.updateColumnsSelfProduct(productName, false, false);
			try{
			//Check for latest Patch
				CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
				checkPatchVersion.setProxy(proxySettings);
				boolean patchAvailable = checkPatchVersion.isPatchAvailableForDownload(productName);
				List<Properties> patchList = checkPatchVersion.getPatchList();
				if(patchAvailable){
					RoboUpdateUtil.updateIsPatchAvailable(productName, true);
					Properties patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
					String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.mail.latest_version_available"),(String)patchDetails.get("EXISTING_BUILD_NO"),(String)patchDetails.get("BUILD_NO"));
					// Both flags are compared case-insensitively with "true"; any other value
					// turns that step off.
					if(notifyAdmin.equalsIgnoreCase("true")){
						sendMail(rb.getString("ads.support.roboupdate.title"),statusMessage);
					}
					if(updateMySelf.equalsIgnoreCase("true")){
						List<DownloadPatch> downloadPatchList = new ArrayList<DownloadPatch>();  
						for(Properties patch : patchList){
							DownloadPatch downloadPatch = new DownloadPatch(patch);
							downloadPatch.setProxy(proxySettings);
							// Every thread starts before any is joined, so the downloads run at
							// the same time.
							downloadPatch.start();
							downloadPatchList.add(downloadPatch);
						}
						boolean allPatchesDownloaded = true;
						for(DownloadPatch downloadPatch : downloadPatchList){
							// join waits for the thread to end before its status is read, so the
							// value is final. A thread whose doAction threw reports false.
							downloadPatch.join();	
							if(!downloadPatch.getDownloadStatus()){
								allPatchesDownloaded = false;
							}
						}if(allPatchesDownloaded){
							for(Properties patch : patchList){
								RoboUpdateUtil.addToDB(patch);
							}
							// restartAndReturn asks the wrapper to restart the JVM and returns at
							// once.
							WrapperManager.restartAndReturn();
						}
						else{
							sendMail("AutoDownload", "Problem in AutoDownload");
						}
						
					}	
				}
				else{
					RoboUpdateUtil.updateIsPatchAvailable(productName, false);

				}
			}catch(Exception e){
				// Any failure from the check through the downloads marks the connection as failed,
				// whether or not it was a network error.
				RoboUpdateUtil.updateIsConnectionFailed(productName, true);
				logger.log(Level.INFO,"Error in automatic download");
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	public void stopTask()throws TaskExecutionException{

	}
	/** This method send mail to the admin.
	 * @param title Mail title
	 * @param message Mail Content 
	 */
	public static void sendMail(String title, String message){
		JSONObject mailSettings = MailHandler.getMailSettings();
		try{
			// Mail is sent only when mail settings exist and include ADMIN_MAIL_ID. A missing
			// FROM_MAIL_ID throws, and that exception is only printed.
			if(mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) {
				JSONObject settings = new JSONObject();
				settings.put("FROM_MAIL_ID",mailSettings.getString("FROM_MAIL_ID"));
				settings.put("TO_ADDRESSES",mailSettings.getString("ADMIN_MAIL_ID"));
				settings.put("SUBJECT",title);
				settings.put("MESSAGE",message);			
				MailAction.sendMail(settings);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
}
