package com.calvodex.ads.fw.iprestriction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * The IP restriction settings saved through the REST handler (/RestAPI/WC/IPRestriction) are what it
 * answers back, on persistence opened in a schema of this class's own. A copy of the shipped product
 * home takes the web server's RemoteIpValve that an enabled restriction writes into conf/server.xml.
 */
class IPRestrictionAPITest {

	@TempDir
	static Path home;

	@BeforeAll
	static void open() throws Exception {
		WebRequests.openStore(WebRequests.shippedHome(home), "ip_restriction_api_test");
	}

	@AfterAll
	static void close() throws Exception {
		PersistenceInitializer.stopDB();
	}

	@Test
	void savedAddressesAreAnsweredBack() throws Exception {
		// One single address and one range, with the restriction enabled, which is what makes the
		// valve be written.
		WebRequests save = new WebRequests().signedIn(1L, "corp.local").param("ipDetails", new JSONObject().put("PRODUCT_ID", 1)
				.put("IS_ENABLED", true).put("IS_ALLOWED_IPS", true).put("IS_URL_ENABLED", false)
				.put("IP_ADDRESS", new JSONObject().put("uniqueAddress", new String[] {"10.0.0.5"})
						.put("ipRange", new JSONObject[] {new JSONObject().put("fromIP", "10.1.0.1").put("toIP", "10.1.0.9")})).toString());
		IPRestrictionAPI.getInstance().saveSettings(save.request(), save.response());
		// An empty eSTATUS means the save reported no error.
		assertEquals("", new JSONObject(save.text()).getString("eSTATUS"), save.text());

		WebRequests get = new WebRequests().signedIn(1L, "corp.local");
		IPRestrictionAPI.getInstance().getSettings(get.request(), get.response());
		JSONObject settings = new JSONObject(get.text());
		assertTrue(settings.getBoolean("IS_ENABLED"), get.text());
		// IP_ADDRESS is answered as a JSON string, so it is parsed a second time.
		JSONObject addresses = new JSONObject(settings.getString("IP_ADDRESS"));
		assertEquals("10.0.0.5", addresses.getJSONArray("uniqueAddress").getString(0));
		assertEquals("10.1.0.9", addresses.getJSONArray("ipRange").getJSONObject(0).getString("toIP"));
		// The valve goes into the copy's server.xml, which is why the shipped home is copied.
		assertTrue(Files.readString(home.resolve("conf/server.xml")).contains("org.apache.catalina.valves.RemoteIpValve"));
	}
}
