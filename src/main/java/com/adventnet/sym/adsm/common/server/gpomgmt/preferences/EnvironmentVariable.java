/*
 * Builds the right-hand panel JSON for environment-variable preference settings: six column
 * definitions, one row per existing setting, empty-state texts with an add button, and the details
 * the add popup needs. Rows come from the inherited getPreferenceSettings(), and labels come from
 * the inherited rb. The inherited tag names, folder kind and server name fill the modal details.
 * Each row's cells follow the column order: actions, name, order, action, value, user.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.preferences;

import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnvironmentVariable extends GPOPreferenceSettings {
	/**
	 * An instance field, so every call on the same object overwrites the same keys and returns the
	 * same object, and a caller holding an earlier result sees it change.
	 */
	JSONObject foldersAndSettingsJSON = new JSONObject();
	@Override
	public JSONObject getRHSForPreferences(JSONObject sessionDetails) throws Exception {
		JSONObject colDetailsJson = new JSONObject();
		JSONArray colDetailsArray = new JSONArray();
		JSONArray rowDetailsArray = new JSONArray();
		JSONObject modalDetails = new JSONObject();

		JSONObject existingPreferenceSettings = null;
		foldersAndSettingsJSON.put("folderType", GPOConstants.ENVIRONMENT_VARIABLE_FOLDER_TYPE);
		// The six column widths add up to 100%: 15, 20, 10, 15, 30 and 10.
		colDetailsJson.put("colName",rb.getString("admp.common.text.actions"));
		colDetailsJson.put("columnName","Actions");
		colDetailsJson.put("isSortable",false);
		colDetailsJson.put("width","15%");
		colDetailsArray.put(colDetailsJson);
		colDetailsJson = new JSONObject();
		colDetailsJson.put("colName",rb.getString("admp.common.attrib_disp_name.name"));
		colDetailsJson.put("columnName","Name");
		colDetailsJson.put("isSortable",false);
		colDetailsJson.put("width","20%");
		colDetailsArray.put(colDetailsJson);
		colDetailsJson = new JSONObject();
		colDetailsJson.put("colName",rb.getString("admp.mgmt.gpoedit.preference.order"));
		colDetailsJson.put("columnName","Order");
		colDetailsJson.put("isSortable",false);
		colDetailsJson.put("width","10%");
		colDetailsArray.put(colDetailsJson);
		colDetailsJson = new JSONObject();
		colDetailsJson.put("colName",rb.getString("admp.admin.ms_sql_server.action"));
		colDetailsJson.put("columnName","Action");
		colDetailsJson.put("isSortable",false);
		colDetailsJson.put("width","15%");
		colDetailsArray.put(colDetailsJson);
		colDetailsJson = new JSONObject();
		colDetailsJson.put("colName",rb.getString("admp.common.attrib_disp_name.unique_value"));
		colDetailsJson.put("columnName","Value");
		colDetailsJson.put("isSortable",false);
		colDetailsJson.put("width","30%");
		colDetailsArray.put(colDetailsJson);
		colDetailsJson = new JSONObject();
		colDetailsJson.put("colName",rb.getString("admp.workflow.workflow_result.text.user"));
		colDetailsJson.put("columnName","User");
		colDetailsJson.put("isSortable",false);
		colDetailsJson.put("width","10%");
		colDetailsArray.put(colDetailsJson);
		foldersAndSettingsJSON.put("colDetails",colDetailsArray);

		// An empty object means no settings exist; the loop is skipped and rowDetails stays an
		// empty array.
		existingPreferenceSettings = this.getPreferenceSettings();
		if(existingPreferenceSettings.length() > 0) {
			// Expects the outer tag to hold a subnodes array whose items each wrap the inner tag;
			// a missing key throws JSONException and aborts the whole panel.
			JSONArray preferenceSettings = existingPreferenceSettings.getJSONObject(outerTagName).getJSONArray(GPOConstants.SUBNODES_STRING);
			for(int i = 0, size = preferenceSettings.length();i < size; i++){
				// Defaults to "0" when a setting carries no disabled attribute.
				String disabled = "0";
				JSONObject dataJSON = new JSONObject();
				JSONArray dataArray = new JSONArray();
				JSONObject linkJSON = new JSONObject();
				JSONObject rowDetailJSON = new JSONObject();

				JSONObject individualSetting = preferenceSettings.getJSONObject(i).getJSONObject(innerTagName);
				JSONObject innerTagAttributes = individualSetting.getJSONObject(GPOConstants.ATTRIBUTES_STRING);
				if(innerTagAttributes.has("disabled")){
					disabled = innerTagAttributes.getString("disabled");
				}
				linkJSON.put("uid",innerTagAttributes.getString("uid"));
				linkJSON.put("type","preference");
				linkJSON.put("disabled",disabled);
				// indexInXml is the zero-based position while the Order cell shows i+1, so the
				// third setting has indexInXml "2" and order "3".
				linkJSON.put("indexInXml",String.valueOf(i));
				// The Actions column cell carries no text.
				dataJSON.put("text","");
				dataArray.put(dataJSON);
				dataJSON = new JSONObject();
				dataJSON.put("text",innerTagAttributes.getString("name"));
				dataArray.put(dataJSON);
				dataJSON = new JSONObject();
				dataJSON.put("text",String.valueOf(i+1));
				dataArray.put(dataJSON);
				dataJSON = new JSONObject();
				// Moves to the attributes of the first child's Properties node; only subnode 0 is
				// read, and it must hold action, user, and value unless the action is D.
				individualSetting = individualSetting.getJSONArray(GPOConstants.SUBNODES_STRING).getJSONObject(0).getJSONObject(GPOConstants.PROPERTIES_STRING).getJSONObject(GPOConstants.ATTRIBUTES_STRING);
				// A two-step lookup: for example, action "U" gives the key
				// admp.common.button.update, which rb turns into the displayed label. An unknown
				// letter throws JSONException.
				dataJSON.put("text",rb.getString(GPOConstants.ACTION_STRING_JSON.getString(individualSetting.getString("action"))));
				dataArray.put(dataJSON);
				dataJSON = new JSONObject();
				// A delete setting shows the not-applicable text, and its value attribute is never
				// read.
				dataJSON.put("text",individualSetting.getString("action").equals("D")?rb.getString("admp.mgmt.user_mgmt.ts_env.input.na"):individualSetting.getString("value"));
				dataArray.put(dataJSON);
				dataJSON = new JSONObject();
				// org.json's getInt also converts a numeric string, so "1" and 1 both show Yes,
				// and any other number shows No.
				dataJSON.put("text",individualSetting.getInt("user") == 1?rb.getString("admp.mgmt.user_mgmt.common.input.yes"):rb.getString("admp.mgmt.user_mgmt.common.input.no"));
				dataArray.put(dataJSON);
				rowDetailJSON.put("data",dataArray);
				rowDetailJSON.put("linkDetails",linkJSON);
				rowDetailsArray.put(rowDetailJSON);
			}
		}
		foldersAndSettingsJSON.put("rowDetails",rowDetailsArray);
		foldersAndSettingsJSON.put("hasButton",true);

		foldersAndSettingsJSON.put("noObjectsText1",rb.getString("admp.gpo_mgmt.preference.i18n.no_environment_variable_preference_setting_available_t1"));
		foldersAndSettingsJSON.put("noObjectsText2",rb.getString("admp.gpo_mgmt.preference.i18n.no_environment_variable_preference_setting_available_t2"));
		foldersAndSettingsJSON.put("buttonValue",rb.getString("admp.gpo_mgmt.preference.i18n.add_environment_variable"));
		foldersAndSettingsJSON.put("popupType","preference");

		modalDetails.put("innerTagName", innerTagName);
		// Matches "Machine" in any letter case.
		modalDetails.put("isMachineFolder", this.machineOrUserFolder.equalsIgnoreCase("Machine"));
		modalDetails.put("popupName", rb.getString("admp.gpo_mgmt.preference.i18n.environment_variable_popup_name"));
		modalDetails.put("serverName", serverName);
		// Throws JSONException if sessionDetails lacks folderId or gpoGuid; by then all rows have
		// already been written into the shared field.
		modalDetails.put("folderId", sessionDetails.getLong("folderId"));
		modalDetails.put("gpoGuid", sessionDetails.getString("gpoGuid"));
		foldersAndSettingsJSON.put("modalDetails",modalDetails);
		return foldersAndSettingsJSON;
	}
}
