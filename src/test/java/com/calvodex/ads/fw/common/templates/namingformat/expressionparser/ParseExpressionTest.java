package com.calvodex.ads.fw.common.templates.namingformat.expressionparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ParseExpressionTest {

	private final JSONObject user = new JSONObject().put("givenName", "John").put("sn", "Smith");

	@Test
	void buildsANameFromTheNamingFormat() {
		// "John" and "Smith" give left 1 "J", lowered to "j", then "." and "smith".
		assertEquals("j.smith", ParseExpression.evaluate("lower(left({givenName},1)) + '.' + lower({sn})", user).getString("RESULT"));
	}

	@Test
	void givesNoResultForABrokenFormat() {
		// An unclosed parenthesis leaves RESULT out rather than throwing.
		assertFalse(ParseExpression.evaluate("lower({sn} +", user).has("RESULT"));
	}
}
