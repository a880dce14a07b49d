package com.calvodex.ads.fw.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** A query the run-query screen pages through. */
class RunQueryHandlerTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	@Test
	void aPagedQueryKeepsTheCaseOfItsStringLiterals() {
		// Adding paging must not change the case of the quoted literal, so 'Ann' comes back
		// exactly.
		String query = RunQueryHandler.constructQuery("SELECT * FROM AaaUser WHERE FIRST_NAME = 'Ann'", 0, 25);
		assertTrue(query.contains("'Ann'"), query);
	}
}
