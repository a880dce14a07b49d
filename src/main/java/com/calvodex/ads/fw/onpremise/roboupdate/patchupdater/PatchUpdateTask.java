/*
 * A scheduled task that, when HA is not enabled, fetches the patch list from a creator URL and
 * checks the download quota for the first entry. If allowed, it downloads that patch with
 * RoboUpdateDownloader and waits for the thread. It then unzips into
 * <server.home>/Patch/Patchupdate, replaces the contents of <server.home>/fixes with the jar files
 * from there, and records the patch in the DB and the audit. Finally it flags the restart alarms
 * and restarts the product. Any exception is logged and ends the run.
 */
package com.calvodex.ads.fw.onpremise.roboupdate.patchupdater;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.roboupdate.RoboUpdateDownloader;
import com.calvodex.ads.fw.onpremise.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.onpremise.wrapper.WrapperHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class PatchUpdateTask implements Task
{
	private Logger logger = Logger.getLogger("ADSLogger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		logger.log(Level.INFO, "Executing PatchUpdateTask Task......");
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		String productName = CommonUtil.getProductName();
		if (!HAHandler.isHAEnabled())
		{
			try
			{
				logger.log(Level.INFO, "Patch(Fix) Update Scheduler");
				ADSResourceBundle rb = I18N.getInstance().getBundle(
						Locale.getDefault());
				String creatorURL = PatchUpdateUtil.getPUMParam(productName)
						+ "&raw=true";
				// processCreatorURL gives null on failure; parsePUMCreatorList is handed both the
				// URL and that result.
				String patchString = RoboUpdateUtil.processCreatorURL(creatorURL);
				List<Properties> patchListFromCreator = PatchUpdateUtil
						.parsePUMCreatorList(creatorURL, patchString,
								"Patch_Update_Manager"); // No I18N
				logger.log(Level.INFO, "patchListFromCreator : " + patchListFromCreator);
				if (patchListFromCreator != null
						&& patchListFromCreator.size() > 0)
				{
					// Only the first patch in the list is considered per run.
					Properties prop = patchListFromCreator.get(0);
					// A missing or non-numeric count throws NumberFormatException, which the outer
					// catch logs, so the run ends without downloading.
					long maxCount =Long.parseLong(prop
							.getProperty("DOWNLOAD_LIMIT"));
					long downloadedCount = Long.parseLong(prop
							.getProperty("DOWNLOADED_COUNT"));
					String isLicensedUser="false";
					// Code "R" switches to the CX limit and count and marks the user as licensed
					// for the later DB and audit records.
					if("R".equals(LicenseManager.getLicenseCode()))
					{
						maxCount=Long.parseLong(prop.getProperty("CX_DOWNLOAD_LIMIT"));
						downloadedCount=Long.parseLong(prop.getProperty("CX_DOWNLOADED_COUNT"));
						isLicensedUser="true";
						
					}
					prop.setProperty("IS_LICENSED_USER", isLicensedUser);
					// A limit of 0 means no limit; with limit 5, a count of 4 downloads and a
					// count of 5 skips.
					if(maxCount == 0 || downloadedCount <maxCount){
						// Relative path; the downloader's createFolder prepends server.home, and
						// the same full path is rebuilt below.
						String path = File.separator+ "Patch"+File.separator+"Patchupdate";
						prop.setProperty("PATCH_LOCATION", path);
						RoboUpdateDownloader downloadPatch = new RoboUpdateDownloader(prop);
						downloadPatch.setProxy(proxySettings);
						// start followed by join runs the download synchronously, so status and
						// file path are read only after it finishes.
						downloadPatch.start();
						downloadPatch.join();
						if(downloadPatch.getDownloadStatus()){
							// The count is updated before unzipping, so a later unzip or copy
							// failure still counts as a download.
							PatchUpdateUtil.updateDownloadedPatchCount(prop);
							String homeDir = System.getProperty("server.home");
							File file = new File(homeDir + path);
							String filePath = downloadPatch.getFilePath();
							FileUtil.unZip(filePath, homeDir + path);
							logger.log(Level.INFO, "Gonna remove exising files");
							File fixesDir= new File(homeDir+File.separator+"fixes");
							if(fixesDir.exists())
							{
								// All earlier contents of fixes are removed, so only jars from
								// this patch remain after the copy.
								FileUtils.cleanDirectory(fixesDir);
							}
							logger.log(Level.INFO, "Gonna copy files");
							copyFiles(file, fixesDir);
							logger.log(Level.INFO, "Going to delete Patchupdate folder");
							// The archive was saved inside this folder, so deleting it also
							// removes the downloaded zip.
							FileUtils.deleteDirectory(file);
							
							PatchUpdateUtil.addPatchDetailsToDB(prop);
							PatchUpdateUtil.updatePatchAudit(prop);
							
							String message = "";
							try
							{
								// String.valueOf turns a missing FIXES into "null", which is
								// non-empty and selects the description variant.
								String description = String.valueOf(prop.get("FIXES"));
								message = !description.equals("") ? MessageFormat.format(rb.getString("ads.support.roboupdate.patch_update.mail.patches_downloaded_with_description"), description) : rb.getString("ads.support.roboupdate.patch_update.mail.patches_downloaded");
							}
							catch (Exception ex)
							{
								logger.log(Level.INFO, "Exception while parsing message. Setting default value");
								message = rb.getString("ads.support.roboupdate.patch_update.mail.patches_downloaded");
							}
							
							//Restart the application
							System.setProperty("skipDownTimeAlarm", "true");
							CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()),"SKIP_SERVER_UP_ALARM", "true");
							logger.log(Level.INFO, "Fixes have been downloaded. Restarting product to apply the fixes");
							// Runs only after the DB and audit updates, since the product restarts
							// to load the new fixes.
							WrapperHandler.restartAndReturn();
						}
					}
				}
			}
			catch (Exception e)
			{
				logger.log(Level.INFO,"Error occured while trying to download and applying Patch file : "+ e);
				e.printStackTrace();
			}
		}
	}
	
	public void stopTask() throws TaskExecutionException
	{
	}
	
	/**
	 * Sends an HTML mail to the ADMIN_MAIL_ID recipients only when that key exists; failures are
	 * logged, not thrown.
	 */
	public static void sendMail(String title ,String message)
	{
		JSONObject mailSettings = MailHandler.getMailSettings();
		Logger logger = Logger.getLogger("ADSLogger");
		try
		{
			if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID"))
			{
				JSONObject settings = new JSONObject();
				settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID",null));
				settings.put("TO_ADDRESSES", mailSettings.optString("ADMIN_MAIL_ID",null));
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
	
	 /**
	  * Copies only .fjar, .wjar and .jar files. Subdirectories are walked with destDir itself as
	  * target, so nested jars land flat in destDir and later same-named files overwrite earlier
	  * ones. sourceDir must be an existing directory, or listFiles returns null and the loop
	  * throws.
	  */
	 public static void copyFiles(File sourceDir, File destDir) throws IOException {
	        if (!destDir.exists()) {
	            // mkdir creates only the last level, so the parent of destDir must exist.
	            destDir.mkdir();
	        }
	        File[] children = sourceDir.listFiles();
	        for (File sourceChild : children) {
	            String name = sourceChild.getName();
	            File destChild = new File(destDir, name);
	            if (sourceChild.isDirectory()) {
	                copyFiles(sourceChild, destDir);
	            } else {
	            	if(name.endsWith(".fjar") || name.endsWith(".wjar") || name.endsWith(".jar"))
	            	{
	                FileUtils.copyFile(sourceChild, destChild);
	            	}
	            }
	        }
	    }

}
