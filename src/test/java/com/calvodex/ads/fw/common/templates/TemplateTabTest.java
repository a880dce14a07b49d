package com.calvodex.ads.fw.common.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A tab written to JSON and rebuilt from it keeps its style classes. */
class TemplateTabTest {

	@Test
	void styleClassesSurviveJsonRoundTrip() throws Exception {
		TemplateTab tab = new TemplateTab();
		tab.templateTabId = 7L;
		tab.tabName = "general";
		tab.styleClasses = "wide-tab";

		TemplateTab rebuilt = new TemplateTab();
		// The rebuilt tab starts without styleClasses, so the test passes only if toJSONObject
		// writes it and init reads it back.
		rebuilt.init(new Template(), tab.toJSONObject(), 0);

		assertEquals("wide-tab", rebuilt.styleClasses);
	}
}
