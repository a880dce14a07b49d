package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

class EnvironmentalVariableActionTest {

	/** A technician without the environment variable right (5305) may not have a script run through the test action. */
	@Test
	void aTechnicianWithoutTheEnvironmentVariableRightCannotTestAScript() throws Exception {
		WebRequests.home();
		// The params make a complete script request, so the only thing that can refuse it is the
		// right check.
		WebRequests w = new WebRequests().signedIn(2L, "corp.local", 1001L).param("params",
				new JSONObject().put("VAR_VALUE", "test.ps1").put("TIMEOUT", 10L).put("VAR_NAME", "v")
						.put("ARGUMENTS", new org.json.JSONArray()).put("objectDetails", new JSONObject()).toString());
		new EnvironmentalVariableAction().testCustomScript(w.request(), w.response());
		// optBoolean falls back to true here, so an answer without isAuthorized also fails the
		// test.
		assertFalse(new JSONObject(w.text()).optBoolean("isAuthorized", true));
	}
}
