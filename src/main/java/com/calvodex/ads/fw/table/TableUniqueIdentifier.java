/*
 * Reads a table request JSON into a table name, a unique id, optional request parameters and a
 * locale. The unique id comes from CUSTOM_STRUCTURE.UNIQUE_ID when that object is present;
 * otherwise it is the table name itself.
 */
package com.calvodex.ads.fw.table;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TableUniqueIdentifier {

	private String tableName = null;
	private String uniqueId = null;
	private JSONObject customStructureRequest = null;
	private Locale locale = null;
	public TableUniqueIdentifier(JSONObject  request, Locale loc) {
		try {
			tableName = request.getString("TABLE_NAME");
			if(request.has("CUSTOM_STRUCTURE")) {
				uniqueId = request.getJSONObject("CUSTOM_STRUCTURE").getString("UNIQUE_ID");
				if(request.getJSONObject("CUSTOM_STRUCTURE").has("REQUEST_PARAMS")) {
					customStructureRequest = request.getJSONObject("CUSTOM_STRUCTURE").getJSONObject("REQUEST_PARAMS");
				}
			}
			else {
				uniqueId = tableName.toString();
			}
			locale = loc;
		} catch (JSONException e) {
			// The error is only printed, so fields read before the failure keep their values and
			// the rest stay null, including the locale, which is set last.
			e.printStackTrace();
		}
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public String getUniqueId() {
		return uniqueId;
	}
	
	public JSONObject getCustomStructureRequest(){
		return customStructureRequest;
	}
	
	public Locale getLocale() {
		return locale;
	}
}
