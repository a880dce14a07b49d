package com.calvodex.ads.fw.common.table.handler;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A filter that cannot be built must not come back as an empty criteria, which would list every row. */
class ClientTableDBHandlerTest {

	/**
	 * There is one column, CONFIG_ID 1 with alias NAME, so a filter on any other field name has no
	 * column to build criteria on.
	 */
	private static JSONArray columns() {
		return new JSONArray().put(new JSONObject().put("CONFIG_ID", 1).put("ALIAS_NAME", "NAME").put("FIELD_TYPE", 102));
	}

	@Test
	void filterOnUnknownFieldIsNotDropped() {
		JSONArray filters = new JSONArray().put(new JSONObject().put("fieldName", "OTHER").put("value", "x").put("queryCondition", 0));
		// The test only requires some RuntimeException, so the handler may choose which one. An
		// empty criteria would list every row.
		assertThrows(RuntimeException.class, () -> ClientTableDBHandler.getTableFilterCriteria(columns(), filters));
	}

	@Test
	void defaultCriteriaThatCannotBeBuiltIsNotDropped() {
		JSONArray defaults = new JSONArray().put(new JSONObject().put("COLUMN_ID", 1).put("DEFAULT_VALUE", "x"));
		assertThrows(RuntimeException.class, () -> ClientTableDBHandler.getTableDefaultCriteria(columns(), defaults));
	}
}
