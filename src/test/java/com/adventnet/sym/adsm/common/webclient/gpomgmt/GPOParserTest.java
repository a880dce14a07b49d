package com.adventnet.sym.adsm.common.webclient.gpomgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Searching the accordion view of a GPO's settings.
 */
class GPOParserTest {

	/**
	 * node and setting build the shapes the search reads: heading, settingsArr and subnodes, and
	 * name and state.
	 */
	private static JSONObject node(String heading, JSONArray settings, JSONArray subnodes) throws Exception {
		return new JSONObject().put("heading", heading).put("settingsArr", settings).put("subnodes", subnodes);
	}

	private static JSONObject setting(String name, String state) throws Exception {
		return new JSONObject().put("name", name).put("state", state);
	}

	/**
	 * A node with a matching setting and a matching child heading: the search result shows the
	 * node with only the matching child, once; the other child is not shown.
	 */
	@Test
	void searchShowsOnlyMatchingChildrenOnce() throws Exception {
		JSONObject policies = node("Policies", new JSONArray().put(setting("Foo setting", "Enabled")).put(setting("Other", "Disabled")),
				new JSONArray().put(node("Foo child", new JSONArray(), new JSONArray()))
						.put(node("Unrelated", new JSONArray().put(setting("x", "y")), new JSONArray())));
		JSONObject top = node("Computer Configuration (Enabled)", new JSONArray(), new JSONArray().put(policies));
		JSONObject polSettings = new JSONObject().put("gpoName", "G").put("accordionView", new JSONArray().put(top));

		// The search text is "foo" while the names use "Foo", so this also requires matching to
		// ignore case.
		JSONObject result = GPOParser.getaccordionSearchData(polSettings, new JSONObject().put("searchTxt", "foo"));

		// The top node does not match itself; it is kept only as the path down to Policies.
		JSONObject found = result.getJSONArray("accordionView").getJSONObject(0).getJSONArray("subnodes").getJSONObject(0);
		assertEquals("Policies", found.getString("heading"));
		// Only "Foo setting" is kept, and "Other" is dropped.
		assertEquals(1, found.getJSONArray("settingsArr").length());
		JSONArray children = found.getJSONArray("subnodes");
		// Exactly one child: "Unrelated" is left out, and "Foo child" is not listed twice even
		// though both the node and the child match.
		assertEquals(1, children.length());
		assertEquals("Foo child", children.getJSONObject(0).getString("heading"));
	}
}
