package com.calvodex.ads.fw.common.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The embed link of a dashboard tab, made and asked for again through Layout. */
class LayoutEmbedTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	/** A link first made without a domain name is the one given back when asked for again. */
	@Test
	void linkWithoutDomainIsGivenBackAgain() throws Exception {
		// The params carry no domain name, and the same object is passed to both calls.
		JSONObject params = new JSONObject().put("userId", 1L).put("tabId", 31L).put("locale", "en_US");
		JSONObject created = Layout.updateEmbedDashboardDetails(params);

		// The second call must find the link made by the first and give it back, not make a new
		// one.
		JSONObject again = Layout.updateEmbedDashboardDetails(params);

		// optLong and optString give a default on a missing key instead of throwing, so the assert
		// reports the whole response.
		assertEquals(created.getLong("ID"), again.optLong("ID"), again.toString());
		assertEquals(created.getString("ACCESS_TOKEN"), again.optString("ACCESS_TOKEN"));
	}
}
