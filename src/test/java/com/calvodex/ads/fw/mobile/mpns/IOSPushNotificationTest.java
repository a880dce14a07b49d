package com.calvodex.ads.fw.mobile.mpns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * truncatePayload cuts the bytes by which the APNs payload exceeds 256 from the alert body only; a body shorter than that becomes empty.
 */
class IOSPushNotificationTest {

	@Test
	void aLongTitleWithAShortBodyStillGivesAPayload() throws Exception {
		// Thirty copies of the 16-character phrase make a 480-byte title, so the title alone
		// exceeds 256. The excess is then larger than the 13-byte body, which is cut to empty
		// while the title stays whole.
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

	@Test
	void aCutInsideAnAccentedLetterDropsTheWholeLetter() throws Exception {
		JSONObject alert = new JSONObject().put("title", "").put("body", "caf\u00e9 caf\u00e9 caf\u00e9");
		JSONObject payload = new JSONObject().put("aps", new JSONObject().put("alert", alert));
		// A title that makes the payload 257 bytes, one over the limit, so the cut falls between
		// the two UTF-8 bytes of the last accented letter.
		int titleLength = 257 - payload.toString().getBytes(StandardCharsets.UTF_8).length;
		alert.put("title", "t".repeat(titleLength));

		JSONObject result = IOSPushNotification.truncatePayload(payload);

		// é is two bytes in UTF-8. Removing the one excess byte would split the last é, so the
		// whole letter goes and the body ends in "caf".
		assertEquals("caf\u00e9 caf\u00e9 caf", result.getJSONObject("aps").getJSONObject("alert").getString("body"));
	}
}
