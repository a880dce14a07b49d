package com.calvodex.ads.fw.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * The SMS settings saved through the Struts action (/SMSAction) are answered back by it, on
 * persistence opened in a schema of this class's own; the provider Custom ships in conf/data/mail.xml.
 */
class SMSActionTest {

	@BeforeAll
	static void open() throws Exception {
		WebRequests.openStore(java.nio.file.Path.of("product").toAbsolutePath(), "sms_action_test");
	}

	@AfterAll
	static void close() throws Exception {
		PersistenceInitializer.stopDB();
	}

	@Test
	void savedSettingsAreAnsweredBack() throws Exception {
		JSONObject api = new JSONObject().put("API_TYPE", "HTTP").put("ACCESS_PARAM", new JSONObject().put("CUSTOM_HTTP_URL", "https://sms.corp.local/send"));
		// Custom is a provider that ships in conf/data/mail.xml, so the save does not depend on
		// data added by the test.
		WebRequests save = new WebRequests().signedIn(1L, "corp.local").param("methodToCall", "setSMSSettings")
				.param("SMS_SETTINGS", new JSONObject().put("SELECTED_PROVIDER", "Custom").put("API_SETTINGS", api).toString());
		save.run(new SMSAction(), null);
		assertEquals("ads.admin.server_settings.sms_settings.success", new JSONObject(save.text()).getString("sSTATUS"));

		WebRequests get = new WebRequests().signedIn(1L, "corp.local").param("methodToCall", "getSMSSettings");
		get.run(new SMSAction(), null);
		JSONObject settings = new JSONObject(get.text());
		// optString gives "" when the field is missing, and the message then shows the whole
		// answer.
		assertEquals("Custom", settings.optString("SELECTED_PROVIDER"), get.text());
		assertEquals("HTTP", settings.getJSONObject("API_SETTINGS").getString("API_TYPE"));
		assertEquals("https://sms.corp.local/send", new JSONObject(settings.getJSONObject("API_SETTINGS").getString("ACCESS_PARAM")).getString("CUSTOM_HTTP_URL"));
	}
}
