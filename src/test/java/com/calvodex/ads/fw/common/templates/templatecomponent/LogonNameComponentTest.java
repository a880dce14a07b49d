package com.calvodex.ads.fw.common.templates.templatecomponent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A logon name without a domain part is still numbered and renamed when a user is duplicated. */
class LogonNameComponentTest {

	@Test
	void nameWithoutDomain() {
		LogonNameComponent component = new LogonNameComponent();
		// The name has no domain part, so the number goes straight on the end: jsmith + 1 =
		// jsmith1.
		assertEquals("jsmith1", component.appendValue("jsmith", "1"));
		assertEquals("john.smith", component.getNamingFomatValue("jsmith", "john.smith"));
	}
}
