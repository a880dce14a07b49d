package com.calvodex.ads.fw.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Conflict resolution of sync events for a module that defines no unique columns: as documented,
 * any two rows of that module match, so of two adds only the newer one is executed.
 */
class EventConflictResolverTest {

	/**
	 * Builds an add event (OPERATION 1) for one row with a single NAME column, in a module without
	 * unique columns.
	 */
	private static JSONObject addEvent(String eventId, String value) throws Exception {
		JSONObject column = new JSONObject().put("NAME", "NAME").put("VALUE", value);
		JSONObject row = new JSONObject().put("MODULE_NAME", "ModuleWithoutUniqueColumns")
				.put("OPERATION", 1).put("COLUMNS", new JSONArray().put(column));
		return new JSONObject().put("EVENT_ID", eventId).put("PRODUCT_ID", "1")
				.put("ROWS", new JSONArray().put(row));
	}

	@Test
	void theNewerOfTwoAddsOfAModuleWithoutUniqueColumnsIsKept() throws Exception {
		// The NAME values differ, so the two rows match only because the module defines no unique
		// columns. The second EVENT_ID starts with the larger number.
		JSONArray events = new JSONArray()
				.put(addEvent("1000,0,0", "first"))
				.put(addEvent("2000,0,120", "second"));

		JSONArray resolved = new EventConflictResolver(events).getResolvedEvents();

		assertEquals(1, resolved.length(), resolved.toString());
		assertEquals("2000,0,120", resolved.getJSONObject(0).getString("EVENT_ID"));
	}
}
