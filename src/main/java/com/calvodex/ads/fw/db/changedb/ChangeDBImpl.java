package com.calvodex.ads.fw.db.changedb;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.ha.HAHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Default checks before and after the database is changed; a product names its own class in
 * ADS_DBMIGRATION_IMPL_CLASS to add more.
 */
public class ChangeDBImpl implements ChangeDBInterface {

	/**
	 * Validations to be done before changing the DB
	 */
	@Override
	public JSONObject preValidate() throws Exception {
		ADSResourceBundle rb = I18N.getSystemInstance().getSystemBundle();
		JSONObject output = new JSONObject();
		// Product home must be set before asking whether HA is enabled.
		HAHandler.setProductHome(System.getProperty("server.home"));
		// Checks stop at the first blocking condition; an empty object means the change may
		// proceed, otherwise eSTATUS holds the localized reason.
		if (HAHandler.isHAEnabled()) {
			output.put("eSTATUS", rb.getString("ads.system.changedb.alert_ha_enabled"));
			return output;
		}
		if (DBMigrationUtil.isDBMigrationRunning()) {
			output.put("eSTATUS", rb.getString("ads.system.changedb.alert_migration_inprogress"));
			return output;
		}
		return output;
	}

	/**
	 * Validations to be done after changing the DB
	 */
	@Override
	public JSONObject postValidate() throws Exception {
		// Uses the request-level bundle, unlike preValidate, which uses the system bundle.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONObject output = new JSONObject();
		// getBoolean throws when BACKUP_RUNNING is absent, so a missing key is not treated as
		// false.
		if (AutoBackupHandler.getRecentBackupDetails().getBoolean("BACKUP_RUNNING")) {
			output.put("eSTATUS", rb.getString("ads.admin.dbmigration.backup_process"));
			return output;
		}
		// This reads the shared static flag directly, so the check reflects the synchronizer's
		// state at this moment.
		if (!DBSynchronizer.taskCompleted) {
			output.put("eSTATUS", rb.getString("ads.admin.dbmigration.db_sync_process"));
			return output;
		}
		// An absent property parses as false, so this blocks only when it is explicitly "true".
		if (Boolean.parseBoolean(System.getProperty("isRoboUpdateRunning"))) {
			output.put("eSTATUS", rb.getString("ads.admin.dbmigration.robo_update_process"));
			return output;
		}
		return output;
	}

	/**
	 * Settings of the bundled postgres database (host, port, username, password, dbname and
	 * superuser_pass), read from the "pgsql_" entries of conf/DefaultDBProps.properties; null when
	 * that file names no port.
	 */
	public JSONObject getBundledDBSettings() throws Exception {
		Properties defaultDBProps = ChangeDBServer.getProperties(getDefaultDBPropsPath());
		// A missing port means no bundled settings at all, even when other "pgsql_" entries are
		// present.
		if (defaultDBProps.getProperty("pgsql_port") == null) {
			return null;
		}
		JSONObject settings = new JSONObject();
		String[] keys = {"host", "port", "username", "password", "dbname", "superuser_pass"};
		for (String key : keys) {
			// A missing host falls back to "localhost" and any other missing key falls back to "".
			// For example, a file with only pgsql_port=5432 yields host "localhost", port "5432"
			// and four empty strings.
			settings.put(key, defaultDBProps.getProperty("pgsql_" + key, "host".equals(key) ? "localhost" : ""));
		}
		return settings;
	}

	/**
	 * SHA-256 checksums of the downloadable postgres bundles by bundle file name, from the
	 * "pgsql_bundle_hash_" entries of conf/DefaultDBProps.properties.
	 */
	public HashMap getPgBundleHashKey() {
		HashMap<String, String> hashes = new HashMap<>();
		Properties defaultDBProps = ChangeDBServer.getProperties(getDefaultDBPropsPath());
		for (String name : defaultDBProps.stringPropertyNames()) {
			if (name.startsWith("pgsql_bundle_hash_")) {
				// The map key is the property name without its prefix, so
				// "pgsql_bundle_hash_a.zip" is stored under "a.zip".
				hashes.put(name.substring("pgsql_bundle_hash_".length()), defaultDBProps.getProperty(name));
			}
		}
		return hashes;
	}

	/**
	 * Hook for a product to update its own files for the new database server; the framework has
	 * none of its own.
	 */
	public void updateProductFiles(String server) throws Exception {
	}

	private static String getDefaultDBPropsPath() {
		// This is built from the same server.home property that preValidate passes to HAHandler.
		return System.getProperty("server.home") + File.separator + "conf" + File.separator + "DefaultDBProps.properties";
	}
}
