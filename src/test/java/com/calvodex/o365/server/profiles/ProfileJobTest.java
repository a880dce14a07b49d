package com.calvodex.o365.server.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A profile job of an account that is no longer configured still renders for the job listing,
 * without an account name.
 */
class ProfileJobTest {

	@Test
	void rendersAJobWhoseAccountIsGone() throws Exception {
		ProfileJob job = new ProfileJob();
		// No configured account has this id, so toJson finds no account name.
		job.fromJson(new JSONObject().put("O365_ACCOUNT_ID", 987654321L).put("MODULE", "AUDIT").put("START_TIME", System.currentTimeMillis()));
		// No such bundle exists, and the asserted fields do not depend on localised text.
		ADSResourceBundle rb = new ADSResourceBundle("no.such.bundle", Locale.ENGLISH, Locale.ENGLISH);

		JSONObject json = job.toJson(rb, new SimpleDateFormat("yyyy-MM-dd HH:mm"));

		assertEquals(987654321L, json.getLong("O365_ACCOUNT_ID"));
		// The id is kept, and the name key is left out rather than set to null or empty.
		assertFalse(json.has("ACCOUNT_NAME"));
	}
}
