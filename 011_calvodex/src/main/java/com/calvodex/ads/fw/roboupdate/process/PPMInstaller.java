/*
 * Applies a downloaded patch archive by running the update manager inside this process. preInstall
 * copies JCE policy jars when AES is limited below 256-bit keys. install builds the update manager
 * command line, swaps in a newer script file from the patch area, runs the update and turns the
 * task status, update step and error codes into a STATUS_MESSAGE. revert copies the script file
 * saved by install back into the home directory, and postInstall only logs. revert and copyJCEJars
 * read the server.home system property, which install sets.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.util.FileUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class PPMInstaller implements ProcessorInterface{
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Copies the JCE policy jars when needed.
	 * @see com.calvodex.ads.fw.roboupdate.process.ProcessorInterface#preInstall(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Properties preInstall(String version, String buildNo, String ppmLocation) {
		logger.log(Level.INFO,"InstallPPMProcessor preInstall : "+version+" : "+buildNo+" : "+ppmLocation);
		Properties prop=new Properties();
		try {
			// The success entries are set before the copy and stay even if copyJCEJars fails,
			// since it catches its own exceptions.
			prop.put("STATUS_MESSAGE", "Pre Install sucess");
			prop.put("STATUS", "true");
			copyJCEJars(buildNo);
		} catch (Exception e) {
		}
		return prop;
	}

	
	/**
	 * this method will be used to Update buildNo..
	 * @see com.calvodex.ads.fw.roboupdate.process.ProcessorInterface#install(org.json.JSONObject, com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser)
	 */
	@Override
	public Properties install(JSONObject patchDetails,RoboUpdateInfoParser parser) {
		Properties prop=new Properties();
		try {
			String homeDir=System.getProperty("user.dir");
			int lastSeparatorIndex = homeDir.lastIndexOf("\\");
			homeDir = homeDir.substring(0, lastSeparatorIndex);
			boolean updateStatus = false;
		
			int errorCode = 0;
			String productError=null;
			try {
				String ppmPatch=patchDetails.optString("patchFile",null);
				// Keeps the text after the last slash, so a patchFile of a/b/fix.ppm gives
				// fix.ppm. A missing patchFile throws here and leaves the update unapplied.
				String ppmFileName=ppmPatch.substring(ppmPatch.lastIndexOf("/")+1);

				System.setProperty("IsWebUpdate", "true");
				System.setProperty("server.home", homeDir);
				String path = homeDir;
				// The patch file is expected under patch\roboupdate in the home directory.
				String ppmNameFullPath=path+"\\patch\\roboupdate\\"+ppmFileName;
				String[] arg = { "-u", "conf", "-h", path, "-c", "-option", "i", "-ppmPath",ppmNameFullPath };


				String[] newArg=null;
				// Extra arguments come from the comma-separated updateManagerAdditionalArgs
				// property and are appended after the fixed ones, so a value x,y yields the nine
				// fixed entries followed by x and y.
				if(parser.getProperty("updateManagerAdditionalArgs") != null){
					String[] additionalArgs = parser.getProperty("updateManagerAdditionalArgs").split(",");
					newArg = new String[arg.length+additionalArgs.length];
					System.arraycopy(arg, 0, newArg, 0, arg.length);
					System.arraycopy(additionalArgs, 0, newArg, arg.length, additionalArgs.length);
				} else {
					newArg = arg;
				}
				// The script is swapped and its old copy saved before the update runs, which gives
				// revert a file to restore.
				replaceScriptFile(path, parser);
			
				// Runs the update manager in this process so the task status can be read back
				UpdateManagerUtil.setHomeDirectory(path);
				UpdateManager um =  new UpdateManager(newArg);
				UpdateManager.initLog(homeDir, "conf");
				um.init();
				// The result is read back from static state of the update manager classes after
				// init returns.
				updateStatus=UpdateManagerUtil.getTaskStatus();
				try{
					 errorCode = UpdateManager.getUpdateState().getErrorCode();
					 productError = UpdateManager.getProductStat("PRODUCT_ERROR");
				} catch(NoSuchMethodError nsm) {
					prop.put("ERROR_MESSAGE", nsm.getMessage());
				}
				
				} catch (Exception e) {
					e.printStackTrace();
			}

			if(updateStatus){
				prop.put("STATUS_MESSAGE", "PATCH APPLIED");
			} else {
				if(System.getProperty("UPDATE_FAILURE_MESSAGE") != null) {
					prop.put("STATUS_MESSAGE", "UPDATE_FAILURE_MESSAGE");
				}
				String updateStep = System.getProperty("UPDATE_STEP");
				// An update step below 8 counts as a pre-update failure. UPDATE_MESSAGE equal to 0
				// then asks for a restart with the new installer.
				if(updateStep != null && Long.parseLong(updateStep) < 8 ) {
						
						String updateErrorMessage =  System.getProperty("UPDATE_MESSAGE");
						if(updateErrorMessage != null && Long.parseLong(updateErrorMessage) == 0 ) {
							prop.put("STATUS_MESSAGE", "RESTART FOR NEW INSTALLER");
						} else {
							prop.put("STATUS_MESSAGE", "PATCH PREUPDATE FAILED");
						}
				} else {
					prop.put("STATUS_MESSAGE", "PATCH FAILED");
				// A nonzero update error code is reported first. A numeric PRODUCT_ERROR such as
				// 1205 then replaces it as ERROR_CODE, while text that does not parse is kept
				// under PRODUCT_ERROR.
				if(errorCode != 0){
							prop.put("ERROR_CODE", Integer.toString(errorCode));
						}
						if(productError != null){
							try {
								errorCode = Integer.parseInt(productError);
								prop.put("ERROR_CODE", Integer.toString(errorCode));
							}catch(Exception e) {
								prop.put("PRODUCT_ERROR", productError);
							}
				
						}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}	
		return prop;
	}

	
	private void replaceScriptFile(String path, RoboUpdateInfoParser parser) {
		try
		{
			Properties props = parser.getProcessProperties("InstallPatch");
			String scriptFileName = props.getProperty("um.bat");
			// Nothing is replaced unless the InstallPatch properties name a script and both the
			// patch copy in Patch/Roboupdate/temp and the installed copy exist.
			if(scriptFileName != null) 
			{
				File ppmScripFile = new File(path + File.separator + "Patch"+ File.separator +"Roboupdate" + File.separator + "temp" +  File.separator + scriptFileName);
				File existingScriptFile = new File(path + File.separator + scriptFileName);
				if(ppmScripFile.exists() && existingScriptFile.exists())
				{
					if(FileUtil.isFilesDiffer(ppmScripFile,existingScriptFile))
					{
						File backupScriptFile=  new File(path + File.separator + "Patch"+ File.separator +"Roboupdate" + File.separator + "backup" + File.separator + scriptFileName);
						// The installed script is saved to Patch/Roboupdate/backup before being
						// overwritten, which is the file revert restores.
						FileUtils.copyFile(existingScriptFile, backupScriptFile);
						FileUtils.copyFile(ppmScripFile, existingScriptFile); //replacing ppm script file to existing script file
						logger.log(Level.INFO,"Successfully replaced the script File : " + scriptFileName);
					} 
					else 
					{
						logger.log(Level.INFO,"No change in script file, so skipped file replacement");
					}
				}
			} 
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,"Exception occurred while replacing ScriptFile : " + e);
		}
	}
	/**
	 * Restores the backed up script file.
	 * @see com.calvodex.ads.fw.roboupdate.process.ProcessorInterface#revert(org.json.JSONObject, com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser, java.lang.Long)
	 */
	@Override
	public Properties revert(JSONObject patchDetails,RoboUpdateInfoParser parser ,Long processStatus) {
		try
		{
			// The home directory comes from server.home, so revert relies on that property being
			// set, as install does.
			String homeDir = System.getProperty("server.home");
			Properties props = parser.getProcessProperties("InstallPatch");
			String scriptFileName = props.getProperty("um.bat");
			if(scriptFileName != null) 
			{
				File backupScriptFile= new File(homeDir + File.separator + "Patch"+ File.separator +"Roboupdate" + File.separator + "backup" + File.separator + scriptFileName);
				if(backupScriptFile.exists())
				{
					File existingScriptFile = new File(homeDir + File.separator + scriptFileName);
					FileUtils.copyFile(backupScriptFile, existingScriptFile);
					logger.log(Level.INFO,"Successfully reverted the script File : " + scriptFileName);
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO,"Exception occurred while revert backed ScriptFile : " + e);
		}
		// Success is returned whether or not the script was restored.
		Properties prop=new Properties();
		prop.put("STATUS_MESSAGE", "Revert Pre Install Success");
		prop.put("STATUS", "true");
		return prop;
	}
	/**
	 * Only logs the call.
	 * @see com.calvodex.ads.fw.roboupdate.process.ProcessorInterface#postInstall(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public Properties postInstall(String version, String buildNo, String ppmLocation , boolean processStatus ) {
		logger.log(Level.INFO,"InstallPPMProcessor postInstall : "+version+" : "+buildNo+" : "+ppmLocation+" : "+processStatus);
		//Do Nothing
		return new Properties();
	}
	/***
	 * Method to copy jce jars from temp folder to jre path.
	 * @param buildNo
	 */
	protected void copyJCEJars(String buildNo){
		try{
			// The jars are copied only when the runtime limits AES below 256-bit keys. Each jar
			// present in the patch temp jre/lib/security folder replaces the one under
			// server.home.
			int keyLength = Cipher.getMaxAllowedKeyLength("AES");
			if(keyLength < 256){
				String[] jceJars = {"local_policy.jar","US_export_policy.jar"};
				String patchTmpPath = System.getProperty("server.home") + "/Patch/Roboupdate" + File.separator + "temp";
				String jrePath = File.separator +"jre" + File.separator + "lib" + File.separator + "security" + File.separator;
				for(int i = 0; i < jceJars.length; i++){
	
					File srcFile = new File(patchTmpPath+jrePath+jceJars[i]);
					File destFile = new File(System.getProperty("server.home")+jrePath+jceJars[i]);
					if(srcFile.exists()){
						Logger.getLogger("ADSLogger").info("Going to copy Src:"+srcFile.getPath()+" Dest:"+destFile.getPath());
						FileUtils.copyFile(srcFile, destFile);
					}
				}
			}else{
				logger.info("JCE Unlimited already exists"+keyLength);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

}
