package com.calvodex.ads.fw.onpremise.delegation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

/** A component product's failed reply, recorded in the response's ROWS. */
class CentralisedTechnicianHandlerTest {

	@Test
	void failedProductIsRecordedForTheUser() {
		JSONArray users = new JSONArray().put(new JSONObject().put("domainName", "d").put("userList", new JSONArray().put("alice")));
		JSONObject response = new JSONObject();
		ArrayList failed = new ArrayList();
		// An empty JSONObject as the product's reply must count as a failure. Product id 7 goes
		// into the failed list, and the domain's user into ROWS.
		CentralisedTechnicianHandler.getInstance().handleApiResponse(7L, new JSONObject(), users, null, response, failed,
				new ADSResourceBundle("none", Locale.ENGLISH, Locale.ENGLISH));
		assertTrue(failed.contains(7L));
		// The failure message shows the ROWS that were actually built.
		assertTrue(response.opt("ROWS").toString().contains("alice"), String.valueOf(response.opt("ROWS")));
	}
}
