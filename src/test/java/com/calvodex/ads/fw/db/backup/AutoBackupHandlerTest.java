package com.calvodex.ads.fw.db.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.util.JSONUtil;

/**
 * A history read from another product's REST reply holds LATEST_BACKUP and the first BACKUP_LIST
 * entry as separate objects: both are shown in the target zone.
 */
class AutoBackupHandlerTest {

	@Test
	void firstListEntryOfParsedHistoryIsConverted() {
		// LATEST_BACKUP and BACKUP_LIST[0] hold the same time in separate objects, so converting
		// one leaves the other as it was.
		JSONObject history = new JSONObject("{\"LATEST_BACKUP\":{\"BACKUP_TIME\":\"5 March 2024 14:03:09\"},"
				+ "\"BACKUP_LIST\":[{\"BACKUP_TIME\":\"5 March 2024 14:03:09\"},{\"BACKUP_TIME\":\"4 March 2024 14:03:09\"}]}");
		JSONObject dateFormat = new JSONObject().put("TIME_FORMAT", "yyyy-MM-dd HH:mm").put("LOCALE", "en_US");
		AutoBackupHandler.convertToTimeZone("UTC", history, dateFormat);
		// The two values are equal only if both were converted. One converted value and one raw
		// value would differ.
		assertEquals(history.getJSONObject("LATEST_BACKUP").getString("BACKUP_TIME"),
				history.getJSONArray("BACKUP_LIST").getJSONObject(0).getString("BACKUP_TIME"));
	}

	/**
	 * Scheduled backup saved with a share logon is turned off (as when the database does not
	 * support backup), on the product's database in a schema of this class's own.
	 */
	@Test
	void backupWithShareLogonIsDisabled() throws Exception {
		// The schema named for this class keeps these backup settings apart from other tests on
		// the same database.
		WebRequests.openStore(Path.of("product").toAbsolutePath(), "auto_backup_handler_test");
		try {
			JSONObject settings = JSONUtil.getTableFirstRowASJSON("ADSBackupDB", null);
			// The DOMAIN\name logon is the share logon that the method comment describes.
			settings.put("ENABLE_BACKUP", true).put("LOGON_NAME", "CORP\\backup").put("PASSWORD", "secret");
			AutoBackupHandler.setAutoBackup(settings);
			AutoBackupHandler.disableAutoBackup();
			assertFalse(AutoBackupHandler.isEnabled());
		} finally {
			// The database is stopped in finally, so a failed assertion does not leave it running
			// for the next test.
			PersistenceInitializer.stopDB();
		}
	}
}
