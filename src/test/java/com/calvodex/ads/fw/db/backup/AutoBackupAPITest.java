package com.calvodex.ads.fw.db.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * The backup screen's REST handler (AutoBackupAPI) on the product's database (PostgreSQL of
 * conf/database_params.conf, in a schema of this class's own): the backup settings saved are
 * answered back, backupNow writes the backup zip into the folder and the backup history lists it.
 * Needs PostgreSQL on localhost (.ci/run).
 */
class AutoBackupAPITest {

	private static final String CONF = new File("product/conf").getAbsolutePath();

	@TempDir
	Path backups;

	@BeforeAll
	static void open() throws Exception {
		// A schema of this class's own keeps its rows apart from the other tests.
		WebRequests.openStore(Path.of("product").toAbsolutePath(), "auto_backup_api_test");
		// the signed-in administrator, whose date format the history is shown in
		AuthUtil.setUserCredential(new Credential(1L, null, null, null, null, "admin", null, null, null, null, null));
	}

	@AfterAll
	static void close() throws Exception {
		PersistenceInitializer.stopDB();
	}

	/**
	 * params come in name/value pairs; an odd count throws on the missing value.
	 */
	private static String call(String method, String... params) {
		WebRequests call = new WebRequests().signedIn(1L, "corp.local");
		for (int i = 0; i < params.length; i += 2) {
			call.param(params[i], params[i + 1]);
		}
		AutoBackupAPI api = AutoBackupAPI.getInstance();
		switch (method) {
		case "saveSchedulerSettings": api.saveSchedulerSettings(call.request(), call.response()); break;
		case "getBackupSettings": api.getBackupSettings(call.request(), call.response()); break;
		case "backupNow": api.backupNow(call.request(), call.response()); break;
		// Any other method name falls through to getBackupHistory.
		default: api.getBackupHistory(call.request(), call.response());
		}
		return call.text();
	}

	@Test
	void savedSettingsAreAnsweredAndBackupNowWritesTheZipThatTheHistoryLists() throws Exception {
		String folder = backups.toString();
		// The scheduled backup stays disabled; the test expects exactly one zip, the one backupNow
		// writes.
		String saved = call("saveSchedulerSettings", "ADSM", "true", "ENABLE_BACKUP", "false", "LOCATION", folder, "DAYS_TO_OVERWRITE", "30",
				"REPEAT_FREQUENCY", "Daily", "HOURS", "02", "MINUTES", "30", "DAY_OF_WEEK", "1", "DATE_OF_MONTH", "1");
		assertTrue(new JSONArray(saved).getJSONObject(0).getBoolean("STATUS"), saved);
		String settings = call("getBackupSettings");
		JSONObject scheduler = new JSONObject(settings).getJSONObject("SCHEDULER_SETTINGS");
		assertEquals(folder, scheduler.getString("LOCATION"), settings);
		assertEquals(30, scheduler.getInt("DAYS_TO_OVERWRITE"), settings);

		String started = call("backupNow", "ADSM", "true", "LOCATION", folder, "DAYS_TO_OVERWRITE", "30");
		assertEquals("ads.admin.autobackup.backupnow.status", new JSONObject(started).getString("sSTATUS"), started);
		String history = call("getBackupHistory");
		// the backup runs on a thread of its own; its history row ends as success or failed
		for (int i = 0; i < 240 && !history.matches(".*autobackup\\.status\\.(success|failed).*"); i++) {
			Thread.sleep(500);
			history = call("getBackupHistory");
		}
		File[] zip = backups.toFile().listFiles((d, n) -> n.endsWith(".zip"));
		assertEquals(1, zip.length, history);
		// The first history entry carries the latest backup.
		JSONObject latest = new JSONArray(history).getJSONObject(0).getJSONObject("LATEST_BACKUP");
		assertEquals("ads.admin.autobackup.status.success", latest.getString("STATUS"), history);
		assertEquals(folder, latest.getString("BACKUP_LOCATION"), history);
	}
}
