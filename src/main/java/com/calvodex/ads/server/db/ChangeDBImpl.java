/*
 * Runs checks before and after a database change. Each check returns an empty JSONObject when the
 * change may proceed, or one whose eSTATUS holds a localized message naming the blocking
 * condition. Only the first failing condition is reported, because each check returns at once.
 */
package com.calvodex.ads.server.db;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.changedb.ChangeDBInterface;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.ha.HAHandler;

import org.json.JSONObject;

public class ChangeDBImpl implements ChangeDBInterface {

	/**
	 * Validations to be done before changing the DB
	 */
	@Override
	public JSONObject preValidate() throws Exception {
		// The pre-check reads from the system bundle, while postValidate reads from the bundle of
		// I18N.getInstance().
		ADSResourceBundle rb = I18N.getSystemInstance().getSystemBundle();
		JSONObject output = new JSONObject();
		// The product home must be set from server.home before HA status is queried.
		HAHandler.setProductHome(System.getProperty("server.home"));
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
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONObject output = new JSONObject();
		// Conditions are tested in this order: a running backup, an unfinished DB sync task, and
		// then a robo update flagged by a system property. An absent property parses as false.
		if (AutoBackupHandler.getRecentBackupDetails().getBoolean("BACKUP_RUNNING")) {
			output.put("eSTATUS", rb.getString("ads.admin.dbmigration.backup_process"));
			return output;
		}
		if (!DBSynchronizer.taskCompleted) {
			output.put("eSTATUS", rb.getString("ads.admin.dbmigration.db_sync_process"));
			return output;
		}
		if (Boolean.parseBoolean(System.getProperty("isRoboUpdateRunning"))) {
			output.put("eSTATUS", rb.getString("ads.admin.dbmigration.robo_update_process"));
			return output;
		}
		return output;
	}
}
