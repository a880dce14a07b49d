package com.calvodex.ads.fw.common.antlr.searchquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SearchQueryEngineTest {

	@Test
	void translatesTheSearchBarQueryWithGroupsAndContains() throws Exception {
		// Spaces around "=" are dropped, "contains x" becomes like "*x*", and the parentheses and
		// AND/OR stay as they were written.
		assertEquals("severity=\"error\" AND (eventid=4624 OR source like \"*logon*\")",
				SearchQueryEngine.translateToDSQuery("severity = \"error\" AND (eventid = 4624 OR source contains logon)"));
	}

	@Test
	void refusesAQueryWithSyntaxErrors() {
		Exception error = assertThrows(Exception.class, () -> SearchQueryEngine.translateToDSQuery("(eventid = 4624"));
		assertTrue(error.getMessage().startsWith("line 1:"), error.getMessage());
	}

	@Test
	void negatedRangeLeavesOutBothBounds() throws Exception {
		// "not contains [a TO b]" is the complement of the inclusive range a..b, so the bounds belong to the range only.
		assertEquals("( eventid < 4624 or eventid > 4634 )",
				SearchQueryEngine.translateToDSQuery("eventid not contains [4624 TO 4634]"));
	}

	@Test
	void aLoneStarBecomesAContainsCriterionWithAnEmptyValue() throws Exception {
		// The lone star leaves an empty value. The criterion sits one group deep in the result.
		assertEquals("", SearchQueryEngine.translateToAdvancedCriteria("name = *").getJSONArray("crit").getJSONObject(0)
				.getJSONArray("crit").getJSONObject(0).getString("value"));
	}
}
