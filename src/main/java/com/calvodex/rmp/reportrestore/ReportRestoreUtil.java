package com.calvodex.rmp.reportrestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportRestoreUtil {

	/** The JSON's keys as properties; JSON arrays become lists, other values their text. */
	public static Properties jsonToProperties(JSONObject json) {
		Properties properties = new Properties();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			// An array becomes a list of its raw elements; nested objects are kept as they are.
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				ArrayList<Object> list = new ArrayList<Object>();
				for (int i = 0; i < array.length(); i++) {
					list.add(array.get(i));
				}
				properties.put(key, list);
			} else if (value != null && value != JSONObject.NULL) {
				properties.setProperty(key, value.toString());
			}
		}
		return properties;
	}

	/** Puts the domain controller that logged the event (SOURCE) first in the domain's DC list, so the restore writes there. */
	public static void updateDcListwithsource(Properties domainDetails, JSONObject restoreObjectInfo) {
		String source = restoreObjectInfo.optString("SOURCE", "").trim();
		// A blank SOURCE leaves the DC list unchanged.
		if (source.isEmpty()) {
			return;
		}
		ArrayList<Object> dcList = new ArrayList<Object>();
		dcList.add(source);
		Object current = domainDetails.get("DOMAIN_CONTROLLER_LIST");
		// A current value that is not a list is replaced by the source alone.
		if (current instanceof List) {
			for (Object dc : (List) current) {
				// The source is dropped from the rest ignoring case, so it appears only once. For
				// example [dc1, DC2] with source "dc2" gives [dc2, dc1].
				if (!source.equalsIgnoreCase(String.valueOf(dc))) {
					dcList.add(dc);
				}
			}
		}
		// This changes the caller's domainDetails in place.
		domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList);
	}
}
