package com.calvodex.ads.fw.common.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The API map that RestAPIUtil builds from the ADSProductAPIs rows and their allowed HTTP methods. */
class RestAPIUtilTest {

	/** An API with an allowed-method row is keyed by that method, so other methods do not reach it. */
	@Test
	void allowedMethodRowKeysTheMapping() throws Exception {
		// The API row and its allowed-method row share one data object and are joined by API_ID 1.
		WritableDataObject apis = new WritableDataObject();
		Row api = new Row("ADSProductAPIs");
		api.set("API_ID", 1L);
		api.set("API_URL", "/api/x");
		api.set("SERVLET_CLASS_NAME", "com.example.X");
		api.set("MTCALL_VALUE", "run");
		apis.addRow(api);
		Row method = new Row("ADSProductAPIsVsAllowedHTTPMethod");
		method.set("API_ID", 1L);
		// Method code 0 is the one that the mapping keys as GET.
		method.set("HTTP_METHOD", 0L);
		apis.addRow(method);

		// The map is keyed by API_URL.
		JSONObject mapping = RestAPIUtil.initializeAPIsFromDO(apis).getJSONObject("/api/x");

		assertTrue(mapping.has("GET"), mapping.toString());
	}
}
