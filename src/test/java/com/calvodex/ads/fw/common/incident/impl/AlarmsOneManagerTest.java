package com.calvodex.ads.fw.common.incident.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AlarmsOneManagerTest {

	@Test
	void readsTheCauseOfARefusedAlarmFromJsonOrFromTheErrorPage() {
		AlarmsOneManager manager = new AlarmsOneManager();
		// Without a content type the cause is read from the JSON "message"; for text/html it comes
		// from the errorMsgDiv element, matched by id or by class.
		assertEquals("Invalid webhook", manager.getErrorMessage("{\"message\":\"Invalid webhook\"}", 400, null));
		assertEquals("Entity name is required", manager.getErrorMessage("<html><div id=\"errorMsgDiv\"><ul><li>Entity name is required</li></ul></div></html>", 400, "text/html"));
		assertEquals("Service down", manager.getErrorMessage("<div class=\"errorMsgDiv\">Service down</div>", 503, "text/html"));
		// A plain-text body yields an empty message.
		assertEquals("", manager.getErrorMessage("Bad gateway", 502, "text/plain"));
	}
}
