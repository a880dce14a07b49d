package com.adventnet.sym.adsm.common.webclient.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

/** Comparing GPO settings. */
class GPOReportResultUtilTest {

	/**
	 * The first nested element is the same name on every GPO and the second holds the value, so
	 * two values differ only in a later element.
	 */
	private static JSONObject value(String second) {
		JSONArray rows = new JSONArray().put(new JSONObject().put("name", "Size")).put(new JSONObject().put("val", second));
		return new JSONObject().put("curStateText", "Enabled").put("showMoreLink", true)
				.put("uiOrder", new JSONArray().put(new JSONObject().put("rows", rows)));
	}

	@Test
	void settingDifferingInALaterNestedElementIsADifference() {
		JSONObject data = new JSONObject();
		data.put("allFolderIds", new JSONArray().put(0));
		data.put("gpoIdVsName", new JSONObject().put("g1", "GPO One").put("g2", "GPO Two"));
		// Folder 0 lists setting 1000, and the setting holds one value per GPO id.
		data.put("0", new JSONObject().put("name", "Folder").put("settings", new JSONArray().put("1000")));
		data.put("1000", new JSONObject().put("settingName", "Max size").put("categoryId", 0)
				.put("g1", value("10")).put("g2", value("20")));

		// The result is read as differences, keyed by setting id.
		JSONObject differences = GPOReportResultUtil.getDifferenceOrDuplicate(data, true);

		assertTrue(differences.has("1000"), "a setting whose values differ must be listed as a difference");
	}

	@Test
	void folderNameSearchKeepsTheSettingOfEveryGPO() {
		JSONObject details = new JSONObject();
		JSONArray folderIds = new JSONArray();
		JSONArray settingIds = new JSONArray();
		JSONObject folderNames = new JSONObject();
		JSONObject settingNames = new JSONObject();
		AdventNetResourceBundle rb = new AdventNetResourceBundle();
		// Both GPOs are inserted with the same category and setting name, so the second insert
		// meets the setting the first one created.
		for (String gpo : new String[] { "g1", "g2" }) {
			JSONObject gpoDetails = new JSONObject();
			gpoDetails.put("categoryNames", new JSONArray().put("Account Policies"));
			gpoDetails.put("Account Policies", new JSONObject().put("path", "Computer").put("header", "Policy")
					.put("settingsArr", new JSONArray().put(new JSONObject().put("name", "Minimum password length").put("value", "8"))));
			// The search text "account" matches the folder name Account Policies but not the
			// setting name.
			GPOReportResultUtil.insertIntoResultant(gpo, gpoDetails, folderIds, settingIds, folderNames, settingNames, details, false, true, rb, "account");
		}

		// settingNames maps a setting name to its ids; the first id finds the merged setting in
		// details.
		JSONObject setting = details.optJSONObject(String.valueOf(settingNames.getJSONArray("Minimum password length").getInt(0)));
		assertTrue(setting != null && setting.has("g1") && setting.has("g2"), "both GPOs' values must stay: " + details);
	}
}
