/*
 * Backs up the product database before a patch is applied and restores it on revert, as one step
 * of the update process. preInstall first makes sure conf/calvodex.keystore exists, downloading
 * and importing the signer certificate when it does not. install and revert both build the backup
 * location from the home directory and the current product build number, so revert finds the
 * archive install wrote only while that build number is unchanged. install and revert set
 * STATUS_MESSAGE on every path and append outcomes to the process audit file.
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
	/**
	 * homeDir is the parent of user.dir, cut at the last backslash: a user.dir of C:\App\bin gives
	 * C:\App. Field initializers run in order, so userDir must come first; a user.dir with no
	 * backslash makes lastIndexOf return -1 and substring throw, failing construction.
	 */
	int lastSeparatorIndex = userDir.lastIndexOf("\\");
	String homeDir = userDir.substring(0, lastSeparatorIndex);
	/**
	 * Filled by getInstanceConfig and null until a read succeeds.
	 */
	InstanceConfig instanceConfig = null;

	/**
	 * Runs the certificate step and returns empty properties, so the caller sees nothing of what
	 * the download did.
	 */
	public Properties preInstall(String version, String buildNo, String ppmLocation) {
		logger.log(Level.INFO, "BackupProcessor preInstall : " + version + " : " + buildNo + " : " + ppmLocation);
		downloadCertificate();
		return new Properties();
	}

	/**
	 * Fetches the signer's public certificate and imports it into conf/calvodex.keystore, only
	 * when that keystore is missing. Failures are logged or printed, never thrown to the caller.
	 */
	public void downloadCertificate() {
		try {

			Path keystorePath = Paths.get(homeDir, "conf", "calvodex.keystore");
			if(Files.exists(keystorePath)) {
				return ;
			}



			// The standalone instance and database are started only after the keystore check, so
			// an existing keystore skips both and the matching stopDB.
			RoboUpdateUtil.initializeStandAloneInstance();

			RoboUpdateUtil.startDB();

			String address = "https://certs.example/certificate/ppmsigner_publickey.crt";

			Path certTempDir = Paths.get(homeDir, "Patch", "certTempDir");

			Path certFileFilePath = Paths.get(certTempDir.toString(), "ppmsigner_publickey.crt");

			String certFile = certFileFilePath.toString();
			HttpURLConnection connection = null;
			try {
				// The previous temp directory is removed and recreated so a stale certificate file
				// cannot be imported when this download fails.
				if (Files.exists(certTempDir)) {
					FileUtil.deleteFiles(new String[] { certTempDir.toString() });
				}

				certTempDir.toFile().mkdirs();
				connection = ADSURLConnection.openADSURLConnectionWithProxy(new URL(address), true);
				NetworkUtil.downloadFile(certFile, connection);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while downloading certificate from configured URL,", e);

			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			try {
				// Import runs only when the download left a file; the keystore password comes from
				// the cached instance config, and a null config fails here and is logged as a
				// warning.
				if (Files.exists(certFileFilePath)) {
					CertificateUtil.importCertificate(certFile, homeDir + File.separator + "conf", getInstanceConfig().getKeyStorePassword());
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while import keystore file", e);
			} finally {
				try {
					// Runs whether or not the import succeeded, so the downloaded certificate
					// stays in Patch/certTempDir only if deletion itself fails.
					FileUtil.deleteFiles(new String[] { certTempDir.toString() });
				} catch (IOException e) {
					logger.log(
							Level.INFO,
							"Deletion of downloaded certificate {0} failed. The certificate could be held by some other process(es)",
							certFileFilePath.toFile().getAbsolutePath());
				}
			}
			RoboUpdateUtil.stopDB();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lazily reads conf/um_instance.config under homeDir; on failure it logs and returns null, and
	 * because the field stays null the next call reads again.
	 */
	private InstanceConfig getInstanceConfig() {
        if (instanceConfig == null) {
            try {
                String instanceConfigPath = homeDir + File.separator + "conf" + File.separator + "um_instance.config";
                instanceConfig = UpdateManagerUtil.getInstanceConfig(instanceConfigPath);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Problem while reading/generating instance config : " + e.getMessage(), e);
            }
        }
        return instanceConfig;
	}

	/**
	 * Backs up to homeDir plus the backUpDir system property, named by the current build number.
	 * Any status other than BACKUP SUCCESS, compared ignoring case, sends a failure mail built
	 * from the patch's buildNo and marks the failure retryable; the audit entry goes under
	 * BackUpRestore with the current epoch milliseconds. An exception anywhere reports BACKUP
	 * FAILED as retryable and writes no audit entry.
	 */
	public Properties install(JSONObject patchDetails, RoboUpdateInfoParser parser) {
		Properties prop = new Properties();
		try {
			String productBuildNo = CommonUtil.getBuildNumber();
			String folder = homeDir + System.getProperty("backUpDir");
			DisasterHandler.changeFNIfExists(folder, productBuildNo);
			String status = DisasterHandler.backupDB(folder, productBuildNo);
			prop.put("STATUS_MESSAGE", status);
			String isUpdated = (RoboUpdateConstants.MESSAGE_BACKUP_SUCCESS.equalsIgnoreCase(status)) ? "true" : "false";
			if (isUpdated.equals("false")) {
				ADSResourceBundle rb = RoboUpdater.getRUBundle(parser.getProcessInfo("BackUpRestore", "resourceBundleName"));
				RoboUpdater.sendMail(rb.getString("ads.support.robo_update.updatefailed.title"),
				MessageFormat.format(rb.getString("ads.support.robo_update.backupfailed.message"), patchDetails.optString("buildNo", null)));
				prop.put("IS_RETRYABLE_FAILURE", "true");
			}

			RoboUpdateFileUtil.updateProcessAuditToFile(patchDetails.optString("productId", null),
			patchDetails.optString("buildNo", null), patchDetails.optString("version", null), isUpdated, status,
			RoboUpdateConstants.PROCESS_NAME_BACKUP, String.valueOf(new Date().getTime()));

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while backing up database", e);
			prop.put("STATUS_MESSAGE", RoboUpdateConstants.MESSAGE_BACKUP_FAILED);
			prop.put("IS_RETRYABLE_FAILURE", "true");
		}
		return prop;
	}


	/**
	 * When processStatus equals STATUS_BACKUP_FAILED (4) no restore is attempted, and BACKUP
	 * REVERT SUCCESS is returned without an audit entry.
	 */
	public Properties revert(JSONObject patchDetails, RoboUpdateInfoParser parser, Long processStatus) {

		Properties prop = new Properties();
		try {
			// processStatus is a Long compared with a long constant, so it is unboxed; a null
			// processStatus throws here and the catch sets RESTORE FAILED and writes an audit entry.
			if (processStatus != RoboUpdateConstants.STATUS_BACKUP_FAILED) {
				String productBuildNo = CommonUtil.getBuildNumber();
				String folder = homeDir + System.getProperty("backUpDir");

				// Same folder and build number as install, joined with a backslash: build 12345
				// gives the folder, then \12345 and the archive extension, so a build number that
				// changed since install points at a different file.
				String fileName = folder + "\\" + productBuildNo + BackUpRestoreHandler.archiveExtension;
				RoboUpdateProcessUtil.printMessage("fileName" + fileName);
				String status = DisasterHandler.restoreDB(fileName);
				prop.put("STATUS_MESSAGE", status);
				// Any status other than RESTORE SUCCESS, ignoring case, is audited as not updated
				// under RestoreDB.
				String isUpdated = (RoboUpdateConstants.MESSAGE_RESTORE_SUCCESS.equalsIgnoreCase(status)) ? "true" : "false";

				RoboUpdateFileUtil.updateProcessAuditToFile(patchDetails.optString("productId", null),
				patchDetails.optString("buildNo", null), patchDetails.optString("version", null), isUpdated, status,
				"RestoreDB", String.valueOf(new Date().getTime()));
			} else {
				String status = RoboUpdateConstants.MESSAGE_BACKUP_REVERT_SUCCESS;
				prop.put("STATUS_MESSAGE", status);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while restoring database", e);
			String status = RoboUpdateConstants.MESSAGE_RESTORE_FAILED;
			prop.put("STATUS_MESSAGE", status);
			// The audit write is wrapped so its failure cannot replace the RESTORE FAILED result
			// already set.
			try {
				RoboUpdateFileUtil.updateProcessAuditToFile(patchDetails.optString("productId", null),
				patchDetails.optString("buildNo", null), patchDetails.optString("version", null), "false", status,
				"RestoreDB", String.valueOf(new Date().getTime()));
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while writing restore audit", ex);
			}
		}
		return prop;
	}

	public Properties postInstall(String version, String buildNo, String ppmLocation, boolean processStatus) {
		logger.log(Level.INFO, "BackupProcessor postInstall : " + version + " : " + buildNo + " : " + ppmLocation + " : " + processStatus);
		return new Properties();
	}


}
