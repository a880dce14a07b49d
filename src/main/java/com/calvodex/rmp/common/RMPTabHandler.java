package com.calvodex.rmp.common;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.admin.authentication.ADSAuthHandler;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tabs of the product: the tab actions (ADSActions of ACTION_TYPE_ID 1) the user's roles allow.
 */
public class RMPTabHandler {

	private static final int TAB_ACTION_TYPE = 1;

	/**
	 * mainTabs: the allowed top-level tabs in priority order ({TAB_NAME, DISPLAY_NAME, ACTION_ID});
	 * subTabs: the allowed child tabs of each main tab, keyed by the main tab's TAB_NAME.
	 */
	public static JSONObject getMainTabs(HttpSession session) {
		JSONArray mainTabs = new JSONArray();
		JSONObject subTabs = new JSONObject();
		try {
			ArrayList<Long> userRoles = (ArrayList<Long>) session.getAttribute("userRoles");
			DataObject actions = ADSAuthHandler.getAuthorizedActionsDO(userRoles);
			JSONObject tabNames = new JSONObject();
			ArrayList<Row> childRows = new ArrayList<Row>();
			// Child rows are held back until the loop ends, because a child can come before its
			// parent in the rows.
			for (Iterator<?> rows = actions.getRows("ADSActions"); rows.hasNext();) {
				Row row = (Row) rows.next();
				// Rows without a type or of another action type are skipped.
				if (row.get("ACTION_TYPE_ID") == null || ((Number) row.get("ACTION_TYPE_ID")).intValue() != TAB_ACTION_TYPE) {
					continue;
				}
				Object parent = row.get("PARENT_ACTION_ID");
				// A missing, zero or negative PARENT_ACTION_ID marks a main tab.
				if (parent == null || ((Number) parent).longValue() <= 0) {
					mainTabs.put(getTab(row));
					// Keyed by the id as text so that String.valueOf of a child's PARENT_ACTION_ID
					// matches whatever number type either column comes back as.
					tabNames.put(String.valueOf(row.get("ACTION_ID")), String.valueOf(row.get("ACTION_NAME")));
				} else {
					childRows.add(row);
				}
			}
			for (Row row : childRows) {
				// Children whose parent is not an allowed main tab are dropped, and so is any
				// deeper level.
				String parentName = tabNames.optString(String.valueOf(row.get("PARENT_ACTION_ID")), null);
				if (parentName != null) {
					if (!subTabs.has(parentName)) {
						subTabs.put(parentName, new JSONArray());
					}
					subTabs.getJSONArray(parentName).put(getTab(row));
				}
			}
		} catch (Exception e) {
			// After a failure the tabs gathered so far are still returned.
			LogWriter.general.severe("Exception in RMPTabHandler.getMainTabs : " + LogWriter.getStackTrace(e));
		}
		return new JSONObject().put("mainTabs", mainTabs).put("subTabs", subTabs);
	}

	private static JSONObject getTab(Row row) {
		JSONObject tab = new JSONObject();
		tab.put("TAB_NAME", String.valueOf(row.get("ACTION_NAME")));
		tab.put("DISPLAY_NAME", String.valueOf(row.get("DISPLAY_NAME")));
		tab.put("ACTION_ID", row.get("ACTION_ID"));
		return tab;
	}
}
