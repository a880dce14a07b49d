package com.adventnet.sym.adsm.common.server.layout.component;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Exporting a multi-value rule value whose append flag is a JSON boolean, as the CSV import builds it. */
class FcMultiValueExportTest {

	@Test
	void exportReadsBooleanAppendFlag() {
		JSONArray multipleInput = new JSONArray();
		multipleInput.put(new JSONObject().put("value", "a").put("label", "a").put("isSelected", "true"));
		multipleInput.put(new JSONObject().put("value", "b").put("label", "b").put("isSelected", "true"));
		// The append flag is the row labelled appendValue; its value is the boolean true, not the
		// string "true", and it is unselected.
		multipleInput.put(new JSONObject().put("value", true).put("label", "appendValue").put("isSelected", "false"));
		JSONArray fieldValues = new JSONArray().put(new JSONObject().put("multipleInput", multipleInput));

		Properties exported = FcMultiValue.getValueForExport(fieldValues, new Properties());

		// Only the selected rows, joined with ';' in their order; the append row is not among
		// them.
		assertEquals("a;b", exported.get("value"));
		assertEquals("true", exported.get("appendValue"));
	}
}
