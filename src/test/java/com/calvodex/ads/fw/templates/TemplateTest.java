package com.calvodex.ads.fw.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The layout list of one template component, built from the loaded template rows. */
class TemplateTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	@Test
	void aComponentWhoseHandlerFailsDoesNotNullTheLayoutList() throws Exception {
		DataObject d = new WritableDataObject();
		Row mapping = new Row("ADSTemplateCompMapping");
		mapping.set("TEMPLATE_COMPONENT_ID", 1L);
		mapping.set("TEMPLATE_COMP_UNIQUE_ID", 10L);
		d.addRow(mapping);
		Row defn = new Row("ADSTemplateCompDefinition");
		defn.set("UNIQUE_ID", 10L);
		defn.set("UI_COMPONENT_ID", 5L);
		// PRIORITY 1 and 2 give the two fields of component 1 their order.
		defn.set("PRIORITY", 1L);
		d.addRow(defn);
		Row ui = new Row("ADSUIComponents");
		ui.set("UI_COMPONENT_ID", 5L);
		// A handler class that cannot be loaded makes this first field fail to build.
		ui.set("COMPONENT_HANDLER", "com.calvodex.ads.fw.templates.NoSuchHandler");
		d.addRow(ui);
		// a second field of the same component, with the default handler
		Row mapping2 = new Row("ADSTemplateCompMapping");
		mapping2.set("TEMPLATE_COMPONENT_ID", 1L);
		mapping2.set("TEMPLATE_COMP_UNIQUE_ID", 11L);
		d.addRow(mapping2);
		Row defn2 = new Row("ADSTemplateCompDefinition");
		defn2.set("UNIQUE_ID", 11L);
		// This definition has no UI_COMPONENT_ID, so the field is built with the default handler.
		defn2.set("PRIORITY", 2L);
		defn2.set("LABEL", "Name");
		d.addRow(defn2);

		// Both mapping rows belong to template component 1.
		JSONArray layouts = new Template().buildComponent(d, 1L);
		assertNotNull(layouts, "the layout list of the component");
		// The failing field is dropped rather than turning the whole list null, leaving one
		// layout.
		assertEquals(1, layouts.length(), "the field that could be built stays in the list");
	}
}
