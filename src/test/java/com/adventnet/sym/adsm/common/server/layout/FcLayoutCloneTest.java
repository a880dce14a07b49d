package com.adventnet.sym.adsm.common.server.layout;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Copies of a layout made through its JSON form, as the layout cache and clone() make them. */
class FcLayoutCloneTest {

	/**
	 * Smallest layout JSON the tests use: an empty FcRhsLayoutTab array and no domainName key
	 * unless a test adds one.
	 */
	private static JSONObject layoutJson() throws Exception {
		JSONObject json = new JSONObject();
		json.put("layoutId", 7L);
		json.put("layoutName", "Sales users");
		json.put("templateCategoryId", 6L);
		json.put("createdTime", 1L);
		json.put("description", "Modify sales users");
		json.put("modifiedTime", 1L);
		json.put("defaultValue", 1);
		json.put("FcRhsLayoutTab", new JSONArray());
		return json;
	}

	/** A layout with no domain keeps its tab list, so a copy of it can be made again. */
	@Test
	void layoutWithoutDomainCanBeCopiedAgain() throws Exception {
		FcLayout layout = new FcLayout();
		layout.init(layoutJson());

		// The tab list must survive init, because the copy is built from the layout's JSON form.
		assertNotNull(layout.getFcLayoutTabList());
		FcLayout copy = layout.clone();
		assertEquals("Sales users", copy.getLayoutName());
		assertNotNull(copy.getFcLayoutTabList());
	}

	/** A custom layout is still custom after it is copied. */
	@Test
	void customLayoutStaysCustomInCopy() throws Exception {
		JSONObject json = layoutJson();
		// With a domain set, the case the first test leaves out.
		json.put("domainName", "corp.local");
		json.put("isCustomLayout", true);
		FcLayout layout = new FcLayout();
		layout.init(json);

		assertTrue(layout.clone().isCustomLayout());
	}
}
