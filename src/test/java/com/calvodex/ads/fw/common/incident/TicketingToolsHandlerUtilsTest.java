package com.calvodex.ads.fw.common.incident;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TicketingToolsHandlerUtilsTest {

	@Test
	void thePriorityNamedExactlyIsPickedOverOneThatOnlyContainsIt() {
		// "Very High" comes first and contains "High", so a contains match would give id 10. Only
		// an exact match gives 2.
		JSONArray priorities = new JSONArray()
				.put(new JSONObject().put("name", "Very High").put("id", "10"))
				.put(new JSONObject().put("name", "High").put("id", "2"));
		assertEquals("2", TicketingToolsHandlerUtils.getPropertyValueFromArray(priorities, "name", "id", "High"));
	}
}
