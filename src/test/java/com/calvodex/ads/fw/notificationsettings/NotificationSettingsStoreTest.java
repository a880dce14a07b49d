package com.calvodex.ads.fw.notificationsettings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;

/**
 * The notification settings saved through their action are read back, after persistence started
 * again, from the shipped down time alarm row and the task inputs of the named alarm schedules
 * (conf/data/notifications.xml), in a schema of this class's own. Needs PostgreSQL on localhost (.ci/run).
 */
class NotificationSettingsStoreTest {

	/**
	 * The conf folder that persistence is opened again from after the stop in the test.
	 */
	private static final String CONF = new File("product/conf").getAbsolutePath();

	@BeforeAll
	static void open() throws Exception {
		WebRequests.openStore(java.nio.file.Path.of("product").toAbsolutePath(), "notification_settings_test");
	}

	@AfterAll
	static void close() throws Exception {
		PersistenceInitializer.stopDB();
	}

	/**
	 * The params are name and value pairs; an odd count throws on the last name.
	 */
	private static JSONObject run(String method, String... params) throws Exception {
		WebRequests call = new WebRequests().signedIn(1L, "corp.local").param("methodToCall", method);
		for (int i = 0; i < params.length; i += 2) {
			call.param(params[i], params[i + 1]);
		}
		call.run(new NotificationSettings(), null);
		return new JSONObject(call.text());
	}

	@Test
	void savedAlarmsAreReadBackAfterARestart() throws Exception {
		// Both flags are off in the shipped row, so a true read after the restart can only come
		// from the update.
		JSONObject shipped = run("getNotificationSettings").getJSONObject("NOTIFICATION_SETTINGS");
		assertEquals("false", shipped.getString("IS_ENABLED"), shipped.toString());
		assertEquals("false", shipped.getString("ENABLE_LICENSE_EXPIRY"), shipped.toString());

		run("updateNotificationSettings", "IS_ENABLED", "true", "ENABLE_LICENSE_EXPIRY", "true", "INSTANT_NOTIFICATION_STATUS", "false",
				"EVENT_NOTIFICATION_STATUS", "false", "INSTA_NOTIFICATION_TYPES_STATUS", "{}");
		// The update already sets the admin status of the down time schedule's task input, before
		// any restart.
		assertEquals(3, SchedulerUtil.getTaskInputAdminStatus("AutomaticDownTimeSchedule"));

		// Stopped and opened again, so the flags read back come from the stored rows.
		PersistenceInitializer.stopDB();
		PersistenceInitializer.initializeDB(CONF);

		JSONObject read = run("getNotificationSettings").getJSONObject("NOTIFICATION_SETTINGS");
		assertEquals("true", read.getString("IS_ENABLED"), read.toString());
		assertEquals("true", read.getString("ENABLE_LICENSE_EXPIRY"), read.toString());
	}
}
