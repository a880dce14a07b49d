/*
 * Backs up the product database before an update and restores it on revert, as one step of the
 * update process. preInstall starts the database, imports two signer certificates into the
 * keystore under conf and records mail settings, then stops the database. install renames any
 * earlier backup for the current build number and takes a fresh one through DisasterHandler.
 * revert restores from the archive named after the build number unless the process status is 4.
 * Each step reports through a Properties map keyed by STATUS_MESSAGE, and install and revert also
 * append an entry to the process audit file.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateFileUtil;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.roboupdate.RoboUpdater;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.tools.CertificateUtil;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackupProcessor implements ProcessorInterface {

	private static Logger logger = Logger.getLogger("ADSLogger");
	String userDir = System.getProperty("user.dir");
	int lastSeparatorIndex = userDir.lastIndexOf("\\");
	/**
	 * Home directory is the parent of the working directory, cut at the last backslash: a working
	 * directory of C:\Prod\bin gives C:\Prod. The working directory must contain a backslash, or
	 * construction throws.
	 */
	String homeDir = userDir.substring(0, lastSeparatorIndex);
	/**
	 * Filled on first use by getInstanceConfig and kept for later calls.
	 */
	InstanceConfig instanceConfig =null;


	/**
	 * Imports the signer certificates and stores the mail handler settings.
	 * @see com.calvodex.ads.fw.roboupdate.process.ProcessorInterface#preInstall(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Properties preInstall(String version, String buildNo, String ppmLocation) {
		String oldCertURL = "https://www.calvodex.com/certificate/ppmsigner_publickey.crt";
		String newCertURL = "https://updates.calvodex.com/certificates/latest.crt";

		// The standalone instance is set up before the database is started. stopDB below is
		// reached unless one of these two calls throws, since the certificate and mail steps catch
		// their own exceptions.
		RoboUpdateUtil.initializeStandAloneInstance();

		RoboUpdateUtil.startDB();
		logger.log(Level.INFO, "BackupProcessor preInstall : "+version+" : "+buildNo+" : "+ppmLocation);
		// Both certificates go through the same temporary file, which each call clears first and
		// deletes afterwards, so the calls must run one after the other. A failed download only
		// skips that certificate.
		downloadAndImportCertificate(oldCertURL);
		downloadAndImportCertificate(newCertURL);
		storeMailHandler();
		RoboUpdateUtil.stopDB();

		return new Properties();
	}

	public void storeMailHandler(){
		try{
			JSONObject mailSettings = RoboUpdateFileUtil.getMailSettingsFromFile();
			// Settings are written only when no MAIL_HANDLER entry exists yet, so a repeated run
			// keeps what is already stored.
			if(!mailSettings.has("MAIL_HANDLER")){
				RoboUpdateFileUtil.setMailSettingsToFile();
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while storeMailHandler : " + e.getMessage(), e);
		}

	}

	public void downloadAndImportCertificate(String address) {
		try {
			// The temporary directory is removed and recreated before each download so that a file
			// left from an earlier call cannot be imported in place of this one.
			Path certTempDir = Paths.get(this.homeDir, "Patch", "certTempDir");
			Path certFileFilePath = Paths.get(certTempDir.toString(), "ppmsigner_publickey.crt");
			String certFile = certFileFilePath.toString();
			HttpURLConnection connection = null;
			try {
				if (Files.exists(certTempDir)) {
					FileUtil.deleteFiles(new String[] { certTempDir.toString() });
				}
				certTempDir.toFile().mkdirs();
				connection = ADSURLConnection.openADSURLConnectionWithProxy(new URL(address), true);

				logger.log(Level.INFO, "Going to download certificate with the URL : " + address);
				NetworkUtil.downloadFile(certFile, connection);
				logger.log(Level.INFO, "Certificate downloaded successfully");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while downloading certificate from configured URL,", e);
			} finally {
				if (connection != null) {
					((HttpURLConnection) connection).disconnect();
				}
			}
			try {
				// The import runs only when the download produced the file. A missing instance
				// config makes the password lookup fail, which is logged as a warning.
				if (Files.exists(certFileFilePath)) {
					//Import downloaded certificate to ADS keystore
					CertificateUtil.importCertificate(certFile, this.homeDir + File.separator + "conf", getInstanceConfig().getKeyStorePassword());
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while import keystore file", e);
			} finally {
				// Deletion is attempted whether or not the import worked; if the file is held by
				// another process, the failure is only logged.
				try {
					FileUtil.deleteFiles(new String[] { certTempDir.toString() });
				} catch (IOException e) {
					logger.log(Level.INFO, "Deletion of downloaded certificate {0} failed. The certificate could be held by some other process(es)", certFileFilePath.toFile().getAbsolutePath());
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in downloadCertificate "+e.getMessage(), e);
		}
	}


	/**
	 * Returns the cached config or reads conf/um_instance.config under the home directory. On
	 * failure the field stays null, so the next call tries again.
	 */
	private InstanceConfig getInstanceConfig() {
		if (this.instanceConfig == null) {
			try {
				String instanceConfigPath = this.homeDir + File.separator + "conf" + File.separator + "um_instance.config";
				this.instanceConfig = UpdateManagerUtil.getInstanceConfig(instanceConfigPath);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while reading/generating instance config : " + e.getMessage(), e);
			}
		}
		return this.instanceConfig;
	}

	/**
	 * this method will be used to BackUp ADS from buildNo..
	 * @see com.calvodex.ads.fw.roboupdate.process.ProcessorInterface#install(org.json.JSONObject, com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser)
	 */
	@Override
	public Properties install(JSONObject patchDetails,RoboUpdateInfoParser parser) {
		Properties prop=new Properties();
		try {
			

			String productBuildNo = CommonUtil.getBuildNumber();
			// backUpDir is appended to the home path as is, so its value has to begin with a
			// separator.
			String currentDir = this.homeDir + System.getProperty("backUpDir");

			// Any earlier backup named after this build number is renamed with a time suffix
			// first, so the new backup does not replace it.
			DisasterHandler.changeFNIfExists(currentDir, productBuildNo);

			String status = DisasterHandler.backupDB(currentDir, productBuildNo);
			
			prop.put("STATUS_MESSAGE", status);
			// Only the text BACKUP SUCCESS, in any case, counts as success. Anything else mails a
			// failure notice and marks the step as retryable.
			String isUpdated="BACKUP SUCCESS".equalsIgnoreCase(status)?"true":"false";
			if(isUpdated.equals("false")){
				ADSResourceBundle rb = RoboUpdater.getRUBundle(parser.getProcessInfo("BackUpRestore", "resourceBundleName"));
				RoboUpdater.sendMail(rb.getString("ads.support.robo_update.updatefailed.title"), MessageFormat.format(rb.getString("ads.support.robo_update.backupfailed.message"), patchDetails.optString("buildNo", null)), rb);
				//If DB backup Failed. we will reschedule
				prop.put("IS_RETRYABLE_FAILURE", "true");
			}
			// The audit entry is written for both outcomes under the process name BackUpRestore.
			RoboUpdateFileUtil.updateProcessAuditToFile(patchDetails.optString("productId", null), patchDetails.optString("buildNo",null), patchDetails.optString("version",null), isUpdated, status, "BackUpRestore",String.valueOf(new Date().getTime()));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while backing up database", e);
			// An exception, including one from the mail or audit step, reports failure as
			// retryable without an audit entry.
			prop.put("STATUS_MESSAGE", "BACKUP FAILED");
			prop.put("IS_RETRYABLE_FAILURE", "true");
		}
		return prop;
	}

	
	@Override
	public Properties revert(JSONObject patchDetails,
			RoboUpdateInfoParser parser,Long processStatus) {
		Properties prop=new Properties();
		try {
			
			// Status 4 skips the restore and reports success without touching the database or the
			// audit file.
			if(processStatus!=4){
				String productBuildNo = CommonUtil.getBuildNumber();
				String currentDir = this.homeDir + System.getProperty("backUpDir");
	
				// The archive path is rebuilt from the current build number, so it finds the
				// backup made by install only if the build number has not changed since.
				String fileName=currentDir+"\\"+productBuildNo+BackUpRestoreHandler.archiveExtension;
				RoboUpdateProcessUtil.printMessage("fileName"+fileName);
				String status = DisasterHandler.restoreDB(fileName);
				prop.put("STATUS_MESSAGE", status);
				// Restore outcomes are audited under RestoreDB, apart from the BackUpRestore
				// entries of install.
				String isUpdated="RESTORE SUCCESS".equalsIgnoreCase(status)?"true":"false";
				RoboUpdateFileUtil.updateProcessAuditToFile(patchDetails.optString("productId", null), patchDetails.optString("buildNo",null), patchDetails.optString("version",null), isUpdated, status, "RestoreDB",String.valueOf(new Date().getTime()));
			}else{
				String status="BACKUP REVERT SUCCESS";
				prop.put("STATUS_MESSAGE", status);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while restoring database", e);
			String status = "RESTORE FAILED";
			prop.put("STATUS_MESSAGE", status);
			// The failure audit has its own try so that an error while writing it still returns
			// RESTORE FAILED.
			try {
				RoboUpdateFileUtil.updateProcessAuditToFile(patchDetails.optString("productId", null), patchDetails.optString("buildNo",null), patchDetails.optString("version",null), "false", status, "RestoreDB",String.valueOf(new Date().getTime()));
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while writing restore audit", ex);
			}
		}
		return prop;
	}
	/**
	 * Only logs the call.
	 * @see com.calvodex.ads.fw.roboupdate.process.ProcessorInterface#postInstall(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public Properties postInstall(String version, String buildNo, String ppmLocation , boolean processStatus) {
		logger.log(Level.INFO, "BackupProcessor postInstall : "+version+" : "+buildNo+" : "+ppmLocation+" : "+processStatus);
		//Do nothing
		return new Properties();
	}

}
