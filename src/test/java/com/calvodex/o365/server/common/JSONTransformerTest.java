package com.calvodex.o365.server.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Values the transformer gives for records where a field is null, missing or at the start.
 */
class JSONTransformerTest {

	private static JSONObject transform(String key, String path, JSONObject record, boolean toNew) {
		return new JSONTransformer(new JSONObject().put(key, path)).transform(record, toNew);
	}

	@Test
	void aNullPrefixFieldGivesAnEmptyValue() {
		// A JSONObject.NULL field gives "", not the text "null".
		JSONObject out = transform("domain", "mail<SubStringByCharsPrefix>@", new JSONObject().put("mail", JSONObject.NULL), true);
		assertEquals("", out.get("domain"));
	}

	@Test
	void aRemovedKeyIsLeftOutOfTheNewResult() {
		JSONObject out = transform("drop", "secret<RemoveKey>", new JSONObject().put("secret", "x").put("name", "a"), true);
		// RemoveKey drops the named field from the result while other fields pass through.
		assertFalse(out.has("secret"));
		assertEquals("a", out.get("name"));
	}

	@Test
	void aNullTimestampGivesNoHourOfDay() {
		JSONObject out = transform("hour", "time<HourOfDay>", new JSONObject().put("time", JSONObject.NULL), true);
		// isNull holds both for a missing key and for JSONObject.NULL.
		assertTrue(out.isNull("hour"));
	}

	@Test
	void anOUAtTheStartOfTheNameIsKept() {
		JSONObject out = transform("ou", "dn<CSVKeyValues>OU", new JSONObject().put("dn", "OU=Sales,OU=Staff,DC=corp,DC=com"), true);
		// The first OU of the name, Sales, must be kept; the OUs join in reverse as Staff/Sales.
		assertEquals("Staff/Sales", out.get("ou"));
	}

	@Test
	void aUserWithoutALoginFieldGetsNoLoginName() {
		// With toNew false and no login field in the record, no login key is added at all.
		JSONObject out = transform("login", "<setSPUserLoginName>", new JSONObject().put("name", "a"), false);
		assertFalse(out.has("login"));
	}
}
