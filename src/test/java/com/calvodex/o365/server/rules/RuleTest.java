package com.calvodex.o365.server.rules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.db.ColumnDataType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A rule on a date-time field: the field's UTC timestamp ("yyyy-MM-ddTHH:mm:ssZ") is compared as
 * epoch milliseconds, in both the JSON and the Map variant of validate.
 */
class RuleTest {

	/** 2024-01-15T06:00:00Z */
	private static final long SIX_AM = 1705298400000L;

	private static Rule createdAfterSixAm() {
		// DATETIME makes the rule parse the field's string into epoch milliseconds before the
		// GREATER_EQUAL comparison.
		Condition condition = new Condition("1", "createdDateTime", Operator.GREATER_EQUAL, SIX_AM);
		condition.setDataType(ColumnDataType.DATETIME);
		Rule rule = new Rule("created after six");
		rule.addCondition(condition);
		return rule;
	}

	@Test
	void aNoonTimestampIsAfterSixInTheMorning() throws Exception {
		// 12:30Z is 1705321800000, which is 23400000 ms (6.5 hours) after SIX_AM.
		assertTrue(createdAfterSixAm().validate(new JSONObject().put("createdDateTime", "2024-01-15T12:30:00Z")));
		Map<String, Object> row = new HashMap<>();
		row.put("createdDateTime", "2024-01-15T12:30:00Z");
		// The Map variant, given null as its second argument, must agree with the JSON variant.
		assertTrue(createdAfterSixAm().validate(row, null));
	}

	@Test
	void aTimestampThatDoesNotParseFailsTheRule() throws Exception {
		// With milliseconds, the string does not match the expected pattern. A value that fails to
		// parse makes the rule false rather than throwing.
		assertFalse(createdAfterSixAm().validate(new JSONObject().put("createdDateTime", "2024-01-15T12:30:00.123Z")));
		Map<String, Object> row = new HashMap<>();
		row.put("createdDateTime", "2024-01-15T12:30:00.123Z");
		assertFalse(createdAfterSixAm().validate(row, null));
	}
}
