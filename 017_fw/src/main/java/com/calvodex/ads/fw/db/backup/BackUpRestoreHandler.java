/*
 * Runs a full database dump into a zip file through a backup handler loaded by class name, and
 * falls back to the database adapter's own backup when a needed class can't be loaded. It also
 * builds the version JSON (versionNo, backupTime, productName) and checks whether a backup's
 * version JSON matches the running build. backupDB returns 0 when an exception stops it, 1 when
 * the backup completes, 3 while it is in progress and 2 for any other status. Each call to
 * backupDB overwrites the static dbAdapter.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.VersionHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackUpRestoreHandler implements VersionHandler {

	/**
	 * Set on each backupDB call that reaches the handler path; the field is static, so calls that
	 * overlap replace each other's value.
	 */
	public static PostgresDBAdapter dbAdapter;
    public static Logger logger = Logger.getLogger("ADSLogger");

	public static int backupDB(String backupDir, String backupFile) {
		int backUpStatus = 0;
		try {
			// Loads the parameter class by name, so that a missing class ends in the
			// ClassNotFoundException branch and the adapter's own backup is used instead. A
			// configured handler class that can't be found at the Class.forName call below takes
			// the same fallback.
			Class.forName("com.adventnet.db.adapter.BackupDBParams");
			BackupDBParams params = new BackupDBParams();
			// The cast needs a PostgreSQL adapter; any other adapter throws ClassCastException,
			// which the outer catch only logs, so the method returns 0.
			dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
			// A "backuphandler" entry in the DB properties overrides the default handler class.
			String PostgresBackupHandlerClassName = dbAdapter.getDBProps().getProperty("backuphandler") != null
					? dbAdapter.getDBProps().getProperty("backuphandler")
					: "com.calvodex.ads.fw.db.backup.ADSPostgresBackupHandler";
			BackupHandler postgresBackupHandler = (BackupHandler) (Class.forName(PostgresBackupHandlerClassName)
					.newInstance());
			params.backupStartTime = System.currentTimeMillis();
			backupFile = (backupFile == null) ? getBackupZipFileName() : backupFile;
			// ".zip" is always appended on this path, so a caller passing "nightly.zip" gets
			// "nightly.zip.zip". The fallback path below does not append it.
			backupFile = backupFile + ".zip";
			params.zipFileName = backupFile;
			params.backupFolder = new File(backupDir);
			params.backupLabelWaitDuration = 200;
			params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
			params.incrementalBackupEnabled = false;
			params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
			BackupResult backupResult = postgresBackupHandler.doBackup(params);
			if (backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED) {
				backUpStatus = 1;
			} else if (backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS) {
				backUpStatus = 3;
			} else {
				backUpStatus = 2;
			}

		} catch (ClassNotFoundException e) {
			// BackupDBParams is unavailable, so fall back to the adapter's own backup
			try {
				backupFile = (backupFile == null) ? getBackupZipFileName() : backupFile;
				// isValidLocation creates the directory when it is missing; if the directory can't
				// be created, null is passed and the adapter picks the location.
				backupDir = BackupDBUtil.isValidLocation(backupDir) ? backupDir : null;
				final RelationalAPI relAPI = RelationalAPI.getInstance();
				backUpStatus = relAPI.getDBAdapter().backupDB(backupDir, backupFile);
			} catch (final SQLException e1) {
				BackUpRestoreHandler.logger.log(Level.INFO, " ", e1);
			} catch (Exception e2) {
				BackUpRestoreHandler.logger.log(Level.INFO, " ", e2);
			}
		} catch (Exception e) {
			BackUpRestoreHandler.logger.log(Level.INFO, " ", e);
		}
		return backUpStatus;
	}

	/**
	 * Builds the product display name followed by "_Backup" and a 14-digit local timestamp
	 * (yyyyMMddHHmmss), for example "Desk_Backup" plus those digits.
	 */
	private static String getBackupZipFileName() {
		Calendar calender = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Long productId = CommonUtil.getProductId();
		String displayName = CommonUtil.getProductDisplayName(productId);
		String retVal = "_Backup" + dateFormat.format(calender.getTime());
		retVal = displayName + retVal;
		return retVal;
	}

	/**
	 * Finds the constant of enum className whose name matches objectType, ignoring case, and
	 * stores it in the public field fieldType of backupParams by reflection; any failure is only
	 * logged.
	 */
	private static void setBackupField(String className, String objectType, String fieldType, Object backupParams) {
		try {
			Class c = Class.forName(className);
			Enum obj[] = (Enum[]) c.getEnumConstants();
			for (Enum enumObj : obj) {
				if (enumObj.name().equalsIgnoreCase(objectType)) {
					backupParams.getClass().getField(fieldType).set(backupParams, enumObj);
				}
			}
		} catch (Exception e) {
			BackUpRestoreHandler.logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Returns null when the product details lack a numeric product.build_number, because the parse
	 * exception is caught and only logged.
	 */
	public String getCurrentVersion() {
		String versionProperties = null;
		try {
			JSONObject versionFileDetails = new JSONObject();
			Properties productDetails = CommonUtil.getProductDetails();
			versionFileDetails.put("versionNo", Long.parseLong(productDetails.getProperty("product.build_number").toString()));
			versionFileDetails.put("backupTime", System.currentTimeMillis());
			versionFileDetails.put("productName", productDetails.getProperty("product.name"));
			versionProperties = versionFileDetails.toString();
		} catch (Exception e) {
			BackUpRestoreHandler.logger.log(Level.INFO, " ", e);
		}
		return versionProperties;
	}

	
	/**
	 * Returns false only when the current versionNo is non-null and differs, ignoring case, from
	 * the zip's versionNo. If a parse step throws, the error is only logged and the comparison
	 * uses whatever the two strings hold at that point.
	 */
	public boolean isCompatible(String buildNumberFromZip) {
		JSONObject buildNoConfFile;
		JSONObject BuildNoFromZip;
		String buildNumberConf = getCurrentVersion();
		try {
			buildNoConfFile = new JSONObject(buildNumberConf);
			buildNumberConf = buildNoConfFile.getString("versionNo");
			BuildNoFromZip = new JSONObject(buildNumberFromZip);
			buildNumberFromZip = BuildNoFromZip.getString("versionNo");
		} catch(Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		if ((buildNumberConf != null) && !buildNumberConf.equalsIgnoreCase(buildNumberFromZip)) {
			BackUpRestoreHandler.logger.log(Level.INFO, "BuildNumber in conf file " + buildNumberConf + " Build Number in version conf file " + buildNumberFromZip);
			ConsoleOut.println("Versions from zip file  ::: " +buildNumberFromZip);
			ConsoleOut.println("Versions from product.conf file ::: "+buildNumberConf);
			return false;
		}
		return true;
	}
}
