package com.adventnet.sym.adsm.common.server.layout.component;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Workflow rule conditions on the request's action names, checked one after another for the same request. */
class WFRequestActionNameTest {

	/**
	 * One multipleInput row per action name, the shape of a condition value.
	 */
	private static JSONObject rows(String... values) throws Exception {
		JSONArray multipleInput = new JSONArray();
		for (String value : values) {
			multipleInput.put(new JSONObject().put("value", value));
		}
		return new JSONObject().put("multipleInput", multipleInput);
	}

	@Test
	void requestActionsStayAsTheyWereAcrossConditions() throws Exception {
		Hashtable requestdetails = new Hashtable();
		requestdetails.put("requestType", new ArrayList<String>(Arrays.asList("admp.workflow.actions.reset_password")));
		requestdetails.put("requestChildActionList", new ArrayList<String>(Arrays.asList("admp.workflow.actions.unlock_user")));
		WFRequestActionName condition = new WFRequestActionName();
		JSONObject valueObj = rows("admp.workflow.actions.reset_password");

		// Run twice on the same details, so a check that rewrote the request's lists would show on
		// the second run.
		condition.isConditionSatisfied(valueObj, 1, requestdetails, "requestType", null);
		condition.isConditionSatisfied(valueObj, 1, requestdetails, "requestType", null);

		// Still exactly the original action after both checks.
		assertEquals(Arrays.asList("admp.workflow.actions.reset_password"), requestdetails.get("requestType"));
	}

	@Test
	void allRowsMatchedCountsEachRowOnce() throws Exception {
		Hashtable requestdetails = new Hashtable();
		// Two folder-permission actions both map onto the set-folder-permission row.
		requestdetails.put("requestType", new ArrayList<String>(Arrays.asList(
				"admp.auto.automations.perm_mgmt.set_folder_permission",
				"admp.auto.automations.perm_mgmt.remove_folder_permission")));
		// Two rows. Counting matches per action would give two, equal to the row count, although
		// the reset-password row matches nothing.
		JSONObject valueObj = rows("admp.workflow.actions.perm_mgmt.set_folder_permission", "admp.workflow.actions.reset_password");

		// The reset-password row is not among the request's actions, so "all rows matched" is false.
		assertFalse(new WFRequestActionName().isConditionSatisfied(valueObj, 1, requestdetails, "requestType", null));
	}
}
