/*
 * Extends the backup version text with the current ECTag. The parent's version JSON is parsed,
 * persistence configurations are reloaded, and the decrypted ECTag is added before the JSON is
 * returned as text.
 */
package com.calvodex.o365.server.db.backup;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365BackupRestoreHandler extends BackUpRestoreHandler {

	private static Logger logger = Logger.getLogger(O365BackupRestoreHandler.class.getName());

	@Override
	public String getCurrentVersion() {
		JSONObject version = new JSONObject(super.getCurrentVersion());
		try {
			PersistenceInitializer.loadPersistenceConfigurations();
			version.put("ECTag", CryptoUtil.decrypt(PersistenceInitializer.getConfigurationValue("ECTag")));
		} catch (Exception e) {
			// On failure the version is returned without ECTag, so RestoreDB refuses that backup
			// on Postgres with its generic error.
			logger.log(Level.SEVERE, "Exception occurred while reading persistence configurations");
		}
		return version.toString();
	}
}
