/*
 * Builds the JSON model for a five-column table of folder preference entries: column headers with
 * fixed widths, one row per entry read from the inherited preference settings, and the button,
 * empty-list texts and popup details. getRHSForPreferences fills the instance field
 * foldersAndSettingsJSON and returns that same object, so a later call overwrites the keys on the
 * object an earlier caller already holds.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.preferences;

import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class Folder extends GPOPreferenceSettings {

    /**
     * Created once per instance and refilled, never replaced, by each call to
     * getRHSForPreferences.
     */
    JSONObject foldersAndSettingsJSON = new JSONObject();

    /**
     * sessionDetails must hold a long folderId and a string gpoGuid; they are read last, so a
     * missing key throws a JSONException after columns and rows have already been written into the
     * field.
     */
    @Override
    public JSONObject getRHSForPreferences(JSONObject sessionDetails) throws Exception {

        // COLUMN DETAILS
        JSONObject colDetailsJson = new JSONObject();

        JSONArray colDetailsArray = new JSONArray();

        JSONArray rowDetailsArray = new JSONArray();

        JSONObject modalDetails = new JSONObject();

        JSONObject existingPreferenceSettings = null;

        this.foldersAndSettingsJSON.put("folderType", GPOConstants.FOLDER_FOLDER_TYPE);

        // Actions
        colDetailsJson.put("colName", this.rb.getString("admp.common.text.actions"));
        // Widths 15+20+10+15+40 total 100%, and this column order must match the order in which
        // cells are added to each row below.
        colDetailsJson.put("columnName", "Actions");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "15%");
        colDetailsArray.put(colDetailsJson);
        // A fresh object per column is needed; reusing one would let put overwrite the previous
        // column's keys in the object already placed in the array.
        colDetailsJson = new JSONObject();

        // Name
        colDetailsJson.put("colName", this.rb.getString("admp.common.attrib_disp_name.name"));
        colDetailsJson.put("columnName", "Name");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "20%");
        colDetailsArray.put(colDetailsJson);
        colDetailsJson = new JSONObject();

        // Order
        colDetailsJson.put("colName", this.rb.getString("admp.mgmt.gpoedit.preference.order"));
        colDetailsJson.put("columnName", "Order");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "10%");
        colDetailsArray.put(colDetailsJson);
        colDetailsJson = new JSONObject();

        // Action
        colDetailsJson.put("colName", this.rb.getString("admp.admin.ms_sql_server.action"));
        colDetailsJson.put("columnName", "Action");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "15%");
        colDetailsArray.put(colDetailsJson);
        colDetailsJson = new JSONObject();

        // Path
        colDetailsJson.put("colName", this.rb.getString("admp.mgmt.gpo_mgmt.placeholder.path"));
        colDetailsJson.put("columnName", "Path");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "40%");
        colDetailsArray.put(colDetailsJson);

        this.foldersAndSettingsJSON.put("colDetails", colDetailsArray);

        // An empty result yields no rows; otherwise it must hold outerTagName with a subnodes
        // array, or getJSONObject throws.
        existingPreferenceSettings = getPreferenceSettings();

        // ROW DETAILS
        if (existingPreferenceSettings.length() > 0) {
            JSONArray preferenceSettings = existingPreferenceSettings.getJSONObject(this.outerTagName).getJSONArray("subnodes");

            int size = preferenceSettings.length();

            for (int index = 0; index < size; index++) {
                String disabled = "0";
                JSONObject dataJSON = new JSONObject();
                JSONArray dataArray = new JSONArray();
                JSONObject linkJSON = new JSONObject();

                JSONObject rowDetailJSON = new JSONObject();

                // Each subnode must wrap the entry under innerTagName, whose attributes need uid
                // and name; a missing required key throws.
                JSONObject individualSetting = preferenceSettings.getJSONObject(index).getJSONObject(this.innerTagName);

                JSONObject innerTagAttributes = individualSetting.getJSONObject("attributes");

                // Entries with no disabled attribute are treated as enabled, "0".
                if (innerTagAttributes.has("disabled")) {
                    disabled = innerTagAttributes.getString("disabled");
                }

                linkJSON.put("uid", innerTagAttributes.getString("uid"));
                linkJSON.put("type", "preference");
                linkJSON.put("disabled", disabled);
                // indexInXml is the zero-based position in subnodes, while the Order cell shows
                // index + 1; for the third entry these are "2" and "3".
                linkJSON.put("indexInXml", String.valueOf(index));

                // Empty text fills the Actions column.
                dataJSON.put("text", "");
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                dataJSON.put("text", innerTagAttributes.getString("name"));
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                dataJSON.put("text", String.valueOf(index + 1));
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                // Only the first child subnode is read and it must carry Properties; from here
                // individualSetting holds those Properties attributes, not the entry itself.
                individualSetting = individualSetting.getJSONArray("subnodes").getJSONObject(0).getJSONObject("Properties").getJSONObject("attributes");
                // The action code is mapped through ACTION_STRING_JSON to a text key, which is
                // then looked up, so a code absent from that map throws.
                dataJSON.put("text", this.rb.getString(GPOConstants.ACTION_STRING_JSON.getString(individualSetting.getString("action"))));
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                dataJSON.put("text", individualSetting.getString("path"));
                dataArray.put(dataJSON);

                rowDetailJSON.put("data", dataArray);
                rowDetailJSON.put("linkDetails", linkJSON);
                rowDetailsArray.put(rowDetailJSON);
            }
        }

        this.foldersAndSettingsJSON.put("rowDetails", rowDetailsArray);

        this.foldersAndSettingsJSON.put("hasButton", true);
        this.foldersAndSettingsJSON.put("noObjectsText1", this.rb.getString("admp.gpo_mgmt.preference.i18n.no_folder_preference_setting_available_t1"));
        this.foldersAndSettingsJSON.put("noObjectsText2", this.rb.getString("admp.gpo_mgmt.preference.i18n.no_folder_preference_setting_available_t2"));
        this.foldersAndSettingsJSON.put("buttonValue", this.rb.getString("admp.gpo_mgmt.preference.i18n.add_folder"));
        this.foldersAndSettingsJSON.put("popupType", "preference");

        modalDetails.put("innerTagName", this.innerTagName);
        // True for "Machine" in any letter case, such as "machine"; any other value gives false.
        modalDetails.put("isMachineFolder", this.machineOrUserFolder.equalsIgnoreCase("Machine"));
        modalDetails.put("popupName", this.rb.getString("admp.gpo_mgmt.preference.i18n.folder_popup_name"));
        modalDetails.put("serverName", this.serverName);
        modalDetails.put("folderId", sessionDetails.getLong("folderId"));
        modalDetails.put("gpoGuid", sessionDetails.getString("gpoGuid"));
        this.foldersAndSettingsJSON.put("modalDetails", modalDetails);

        return this.foldersAndSettingsJSON;
    }

}
