package com.calvodex.ads.fw.mobile.mpns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * truncatePayload cuts the bytes by which the APNs payload exceeds 256 from the alert body only; a body shorter than that becomes empty.
 */
class IOSPushNotificationTest {

	@Test
	void aLongTitleWithAShortBodyStillGivesAPayload() throws Exception {
		StringBuilder title = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			title.append("Password expiry ");
		}
		JSONObject alert = new JSONObject().put("title", title.toString()).put("body", "Change it now");
		JSONObject payload = new JSONObject().put("aps", new JSONObject().put("alert", alert));

		JSONObject result = IOSPushNotification.truncatePayload(payload);

		JSONObject resultAlert = result.getJSONObject("aps").getJSONObject("alert");
		assertEquals(title.toString(), resultAlert.getString("title"));
		assertEquals("", resultAlert.getString("body"));
	}
}
