package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A rawlog-formatted message is one JSON line whose "message" field holds the event fields as a
 * JSON object text.
 */
class SyslogForwarderTest {

	@Test
	void aRawlogMessageIsValidJsonWithTheEventFieldsInside() {
		HashMap<String, String> msg = new HashMap<>();
		msg.put("OPERATION", "Reset Password");
		msg.put("TECHNICIAN", "admin");
		HashMap<String, Object> config = new HashMap<>();
		config.put("version", "rawlog");
		config.put("PRODUCT_NAME", "ADSelfService Plus");

		String line = new SyslogForwarder().formatMessage(msg, config);

		// Trimming allows a line break or spaces around the single JSON line.
		JSONObject outer = new JSONObject(line.trim());
		assertEquals("ADSelfService Plus", outer.getString("productName"));
		// The "message" field is a string, not a nested object. It must parse as JSON itself, so
		// the event fields are escaped inside it.
		JSONObject inner = new JSONObject(outer.getString("message"));
		assertEquals("Reset Password", inner.getString("OPERATION"));
		assertEquals("admin", inner.getString("TECHNICIAN"));
	}
}
