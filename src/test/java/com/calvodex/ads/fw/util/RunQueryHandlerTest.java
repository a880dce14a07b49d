/*
 * Calls RunQueryHandler's static methods after WebRequests.home has run once. constructQuery,
 * given the arguments 0 and 25, must keep a quoted literal's case. validateQuery must accept a
 * lone SELECT and throw when another statement follows it.
 */
package com.calvodex.ads.fw.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** A query the run-query screen pages through or checks. */
class RunQueryHandlerTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	@Test
	void aPagedQueryKeepsTheCaseOfItsStringLiterals() {
		String query = RunQueryHandler.constructQuery("SELECT * FROM AaaUser WHERE FIRST_NAME = 'Ann'", 0, 25);
		// The built query is the failure message, so a changed literal shows the whole text.
		assertTrue(query.contains("'Ann'"), query);
	}

	@Test
	void aSecondStatementAfterAnAllowedQueryIsRefused() throws Exception {
		javax.servlet.http.HttpServletRequest request = new WebRequests().request();
		// The same SELECT passes on its own, so the throw below can only come from the TRUNCATE
		// after the semicolon.
		RunQueryHandler.validateQuery("SELECT * FROM AaaUser;", new JSONObject(), request);
		assertThrows(Exception.class, () -> RunQueryHandler.validateQuery("SELECT * FROM AaaUser; TRUNCATE TABLE AaaUser", new JSONObject(), request));
	}
}
