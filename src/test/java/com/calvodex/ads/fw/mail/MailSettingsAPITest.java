package com.calvodex.ads.fw.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * The mail server settings saved through the REST handler are answered back, also after persistence
 * is started again (PostgreSQL of conf/database_params.conf, in a schema of this class's own).
 */
class MailSettingsAPITest {

	/**
	 * The conf folder that persistence is opened again from after the stop in the test.
	 */
	private static final String CONF = new File("product/conf").getAbsolutePath();

	@BeforeAll
	static void open() throws Exception {
		WebRequests.openStore(java.nio.file.Path.of("product").toAbsolutePath(), "mail_settings_test");
	}

	@AfterAll
	static void close() throws Exception {
		// Closes the persistence that the test stopped and opened again.
		PersistenceInitializer.stopDB();
	}

	private static JSONObject readBack() {
		WebRequests call = new WebRequests().signedIn(1L, "corp.local");
		// Signed in as user 1 of corp.local, like the save in the test.
		MailSettingsAPI.getInstance().getMailSettings(call.request(), call.response());
		return new JSONObject(call.text()).getJSONObject("MAIL_SETTINGS");
	}

	@Test
	void savedMailSettingsAreAnsweredBackAfterARestart() throws Exception {
		WebRequests save = new WebRequests().signedIn(1L, "corp.local").param("SERVER_NAME", "smtp.corp.local").param("PORT", "25")
				.param("USER_NAME", "mailer").param("PASSWORD", "secret").param("CONNECTION_SECURITY_ID", "1")
				.param("FROM_MAIL_ID", "admp@corp.local").param("ADMIN_MAIL_ID", "admin@corp.local").param("ENABLE_HTML_FORMAT", "true");
		MailSettingsAPI.getInstance().saveMailSettings(save.request(), save.response());
		assertEquals("ads.admin.server_settings.mail_settings.success", new JSONObject(save.text()).getString("sSTATUS"));

		// Stopped and opened again, so the values read back come from the stored rows and not from
		// the running persistence.
		PersistenceInitializer.stopDB();
		PersistenceInitializer.initializeDB(CONF);

		JSONObject settings = readBack();
		// The whole answer is the failure message, so a missing field shows what came back.
		assertEquals("smtp.corp.local", settings.getString("SERVER_NAME"), settings.toString());
		assertEquals("25", settings.getString("PORT"));
		// The saved CONNECTION_SECURITY_ID of 1 is answered back by its name.
		assertEquals("None", settings.getString("CONNECTION_SECURITY"));
	}
}
