/*
 * Applies a PPM patch file through the update manager library and turns its outcome into
 * Properties holding STATUS_MESSAGE, ERROR_CODE and the product stats the library reports.
 * preInstall copies JCE policy jars from the patch temp area when AES is limited below 256 bits.
 * install builds the update manager arguments from the home directory and patch file name, runs
 * it, then sorts a failure by the UPDATE_STEP and UPDATE_MESSAGE system properties. revert and
 * postInstall only report or log.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class PPMInstaller implements ProcessorInterface{

	private static Logger logger = Logger.getLogger("ADSLogger");

	public Properties preInstall(String version, String buildNo, String ppmLocation){

		logger.log(Level.INFO,"InstallPPMProcessor preInstall : "+version+" : "+buildNo+" : "+ppmLocation );
		Properties prop = new Properties();
		try {

			// Success is set before copyJCEJars runs, and both that method and this catch swallow
			// exceptions, so preInstall always reports success.
			prop.put("STATUS_MESSAGE", "Pre Install sucess");
			prop.put("STATUS", "true");

			copyJCEJars(buildNo);

		} catch (Exception e) {

		}

		return prop;
	}

	public Properties install(JSONObject patchDetails, RoboUpdateInfoParser parser){
		Properties prop = new Properties();
		try {
			String homeDir = System.getProperty("user.dir");
			// Home is user.dir cut at its last backslash; a user.dir without one makes substring
			// throw into the outer catch, which returns empty properties.
			int lastSeparatorIndex = homeDir.lastIndexOf("\\");
			homeDir = homeDir.substring(0, lastSeparatorIndex);

			int errorCode = 0;

			boolean updateStatus = false;
			String productError = null;
			try
			{
				String ppmPatch = patchDetails.optString("patchFile",null);
				// Keeps the text after the last slash: a patchFile of updates/5/Sample.ppm becomes
				// Sample.ppm, looked for under home\patch\roboupdate. A missing patchFile makes
				// substring throw; the inner catch leaves updateStatus false, so the failure
				// branch below still runs.
				String ppmFileName = ppmPatch.substring(ppmPatch.lastIndexOf("/") + 1);

				System.setProperty("IsWebUpdate","true");
				// server.home is also read by copyJCEJars, which falls back to the same cut of
				// user.dir when it is unset.
				System.setProperty("server.home",homeDir);

				String path = homeDir;
				String ppmNameFullPath = path+"\\patch\\roboupdate\\"+ppmFileName;
				String arg[] =  {"-u","conf","-h", path, "-c", "-option","i","-ppmPath",ppmNameFullPath };

				UpdateManagerUtil.setHomeDirectory(path);

				UpdateManager um = new UpdateManager(arg);
				UpdateManager.initLog(homeDir, "conf");

				um.init();
				// Task status alone decides success; the error code and product stats read next
				// only describe a failure or pass stats through.
				updateStatus = UpdateManagerUtil.getTaskStatus();
				try
				{
					errorCode = UpdateManager.getUpdateState().getErrorCode();



					Hashtable<String, String> hash	= UpdateManager.getProductStats();
					logger.log(Level.INFO,"ProductStats returned by PPM : "+hash);
					Set<String> keys = hash.keySet();
					for (String key : keys)
					{
						prop.put(key, hash.get(key));
					}

					productError = UpdateManager.getProductStat("PRODUCT_ERROR");
				}
				catch (NoSuchMethodError nsm)
				{
					// If the library lacks one of these methods, its message is stored and any
					// values read before it stay in prop.
					prop.put("ERROR_MESSAGE", nsm.getMessage());
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}

			if (updateStatus) {
				prop.put("STATUS_MESSAGE", RoboUpdateConstants.MESSAGE_PATCH_APPLIED);
			}
			else {
				if(System.getProperty(RoboUpdateConstants.UPDATE_FAILURE_MESSAGE) != null){
					prop.put("STATUS_MESSAGE", RoboUpdateConstants.UPDATE_FAILURE_MESSAGE);
				}
				String updateStep = System.getProperty(RoboUpdateConstants.UPDATE_STEP);
				// A missing UPDATE_STEP, or one at or past UPDATE_STEP_PREPROCESSOR_SUCCESS (8),
				// is a patch failure with error details; earlier steps such as 4 go to the
				// pre-update branch. A non-numeric value throws NumberFormatException into the
				// outer catch, returning only what was put so far.
				if (updateStep == null || (Long.parseLong(updateStep) >= RoboUpdateConstants.UPDATE_STEP_PREPROCESSOR_SUCCESS)) {
					prop.put("STATUS_MESSAGE", RoboUpdateConstants.MESSAGE_PATCH_FAILED);
					if (errorCode != 0) {
						prop.put("ERROR_CODE", Integer.toString(errorCode));
					}
					// A numeric PRODUCT_ERROR such as 1200 replaces the ERROR_CODE taken from the
					// update state; a non-numeric one is passed on as PRODUCT_ERROR and the
					// earlier code stays.
					if (productError != null) {
						try {
							errorCode = Integer.parseInt(productError);
							prop.put("ERROR_CODE", Integer.toString(errorCode));
						}
						catch (Exception e) {
							prop.put("PRODUCT_ERROR", productError);
						}
					}
				}
				else {
					String updateMessage = System.getProperty(RoboUpdateConstants.UPDATE_MESSAGE);
					// UPDATE_MESSAGE equal to UPDATE_MESSAGE_RESTART_REQUIRED (0) asks for a
					// restart for a new installer; an absent or other number is a pre-update
					// failure.
					if ((updateMessage != null) && (Long.parseLong(updateMessage) == RoboUpdateConstants.UPDATE_MESSAGE_RESTART_REQUIRED)) {
						prop.put("STATUS_MESSAGE", RoboUpdateConstants.MESSAGE_RESTART_FOR_NEW_INSTALLER);
					}
					else {
						prop.put("STATUS_MESSAGE", RoboUpdateConstants.MESSAGE_PATCH_PREUPDATE_FAILED);
					}
				}
			}



		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}


	public Properties revert(JSONObject patchDetails, RoboUpdateInfoParser parser, Long status)
	{
		Properties prop = new Properties();
		prop.put("STATUS_MESSAGE", "Revert Pre Install Success");
		prop.put("STATUS", "true");
		return prop;
	}

	public Properties postInstall(String version, String buildNo, String ppmLocation, boolean status)
	{
		logger.log(Level.INFO,"InstallPPMProcessor postInstall : " + version + " : " + buildNo + " : " + ppmLocation + " : " + status);
		return new Properties();
	}



	protected void copyJCEJars(String buildNo)
	{
		try
		{

			// Limited JCE policy gives a maximum below 256 for AES, while unlimited policy gives
			// Integer.MAX_VALUE and skips the copy.
			int keyLength = Cipher.getMaxAllowedKeyLength("AES");

			if(keyLength < 256)
			{
				String jceJars[] = {"local_policy.jar","US_export_policy.jar"};
				// Uses server.home when set, otherwise the same home that install derives from user.dir.
				String serverHome = System.getProperty("server.home");
				if(serverHome == null)
				{
					String userDir = System.getProperty("user.dir");
					serverHome = userDir.substring(0, userDir.lastIndexOf("\\"));
				}
				// Sources are home/Patch/Roboupdate/temp/jre/lib/security and targets
				// home/jre/lib/security; a missing source jar is skipped and an existing target is
				// overwritten.
				String patchTmpPath = serverHome+RoboUpdateConstants.PATCH_LOCATION + File.separator+"temp";

				String jrePath =File.separator+ "jre" + File.separator+"lib"+File.separator+"security"+File.separator;

				for(int i=0;i < jceJars.length;i++)
				{
					File srcFile = new File(patchTmpPath+jrePath+jceJars[i]);
					File destFile = new File(serverHome+jrePath+jceJars[i]);

					if(srcFile.exists())
					{
						Logger.getLogger("ADSLogger").info("Going to copy Src:"+srcFile.getPath()+" Dest:"+destFile.getPath());
						FileUtils.copyFile(srcFile,destFile);
					}

				}
			}
			else
			{
				logger.info("JCE Unlimited already exists"+keyLength);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
