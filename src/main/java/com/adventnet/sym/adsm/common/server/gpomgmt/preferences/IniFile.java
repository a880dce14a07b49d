/*
 * Builds the JSON model for an eight-column table of INI file preference entries: headers with
 * fixed widths, one row per entry from the inherited preference settings, and the button,
 * empty-list texts and popup details. Rows follow the same path as the folder table, then add
 * section, property and value cells read from the first child's Properties attributes. The result
 * is the instance field foldersAndSettingsJSON itself, refilled and returned on every call, so a
 * later call changes the object earlier callers received.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.preferences;

import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class IniFile extends GPOPreferenceSettings {

    /**
     * Created once per instance; each getRHSForPreferences call puts its keys into this same
     * object.
     */
    JSONObject foldersAndSettingsJSON = new JSONObject();

    /**
     * folderId must be readable as a long and gpoGuid as a string; both are read only at the end,
     * so a missing one throws after the table keys are already set.
     */
    @Override
    public JSONObject getRHSForPreferences(JSONObject sessionDetails) throws Exception {

        // COLUMN DETAILS
        JSONObject colDetailsJson = new JSONObject();

        JSONArray colDetailsArray = new JSONArray();

        JSONArray rowDetailsArray = new JSONArray();

        JSONObject modalDetails = new JSONObject();

        JSONObject existingPreferenceSettings = null;

        this.foldersAndSettingsJSON.put("folderType", GPOConstants.INI_FILE_FOLDER_TYPE);

        // Actions
        colDetailsJson.put("colName", this.rb.getString("admp.common.text.actions"));
        // Widths 15+15+5+10+25+10+10+10 add up to 100%; the eight columns must stay in the same
        // order as the eight cells built per row.
        colDetailsJson.put("columnName", "Actions");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "15%");
        colDetailsArray.put(colDetailsJson);
        // Each column gets its own object because the array keeps a reference, and further puts
        // would change the column already added.
        colDetailsJson = new JSONObject();

        // Name
        colDetailsJson.put("colName", this.rb.getString("admp.common.attrib_disp_name.name"));
        colDetailsJson.put("columnName", "Name");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "15%");
        colDetailsArray.put(colDetailsJson);
        colDetailsJson = new JSONObject();

        // Order
        colDetailsJson.put("colName", this.rb.getString("admp.mgmt.gpoedit.preference.order"));
        colDetailsJson.put("columnName", "Order");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "5%");
        colDetailsArray.put(colDetailsJson);
        colDetailsJson = new JSONObject();

        // Action
        colDetailsJson.put("colName", this.rb.getString("admp.admin.ms_sql_server.action"));
        colDetailsJson.put("columnName", "Action");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "10%");
        colDetailsArray.put(colDetailsJson);
        colDetailsJson = new JSONObject();

        // Path
        colDetailsJson.put("colName", this.rb.getString("admp.mgmt.gpo_mgmt.placeholder.path"));
        colDetailsJson.put("columnName", "Path");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "25%");
        colDetailsArray.put(colDetailsJson);
        colDetailsJson = new JSONObject();

        // Section
        colDetailsJson.put("colName", this.rb.getString("admp.gpo_mgmt.preference.section"));
        colDetailsJson.put("columnName", "Section");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "10%");
        colDetailsArray.put(colDetailsJson);
        colDetailsJson = new JSONObject();

        // Property
        colDetailsJson.put("colName", this.rb.getString("admp.mgmt.gpoedit.preference.property"));
        colDetailsJson.put("columnName", "Property");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "10%");
        colDetailsArray.put(colDetailsJson);
        colDetailsJson = new JSONObject();

        // Value
        colDetailsJson.put("colName", this.rb.getString("admp.common.attrib_disp_name.unique_value"));
        colDetailsJson.put("columnName", "Value");
        colDetailsJson.put("isSortable", false);
        colDetailsJson.put("width", "10%");
        colDetailsArray.put(colDetailsJson);

        this.foldersAndSettingsJSON.put("colDetails", colDetailsArray);

        // Zero keys means no rows are built; a non-empty result must contain outerTagName holding
        // a subnodes array.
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

                // The entry sits under innerTagName inside each subnode, and its attributes must
                // include uid and name.
                JSONObject individualSetting = preferenceSettings.getJSONObject(index).getJSONObject(this.innerTagName);

                JSONObject innerTagAttributes = individualSetting.getJSONObject("attributes");

                // Without a disabled attribute the row is reported as enabled with "0".
                if (innerTagAttributes.has("disabled")) {
                    disabled = innerTagAttributes.getString("disabled");
                }

                linkJSON.put("uid", innerTagAttributes.getString("uid"));
                linkJSON.put("type", "preference");
                linkJSON.put("disabled", disabled);
                // Zero-based index kept as a string; the Order cell below is one-based, so the
                // first entry gets "0" here and "1" there.
                linkJSON.put("indexInXml", String.valueOf(index));

                // Blank cell for the Actions column, keeping the cells aligned with the headers.
                dataJSON.put("text", "");
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                dataJSON.put("text", innerTagAttributes.getString("name"));
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                dataJSON.put("text", String.valueOf(index + 1));
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                // Reads only the first child subnode, which must have a Properties object;
                // individualSetting now refers to those attributes, which supply the remaining
                // cells.
                individualSetting = individualSetting.getJSONArray("subnodes").getJSONObject(0).getJSONObject("Properties").getJSONObject("attributes");
                // Two lookups: the action code selects a text key in ACTION_STRING_JSON, and that
                // key gives the shown text; an unmapped code throws.
                dataJSON.put("text", this.rb.getString(GPOConstants.ACTION_STRING_JSON.getString(individualSetting.getString("action"))));
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                dataJSON.put("text", individualSetting.getString("path"));
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                // section and property are read for every entry whatever its action, so each entry
                // needs both.
                dataJSON.put("text", individualSetting.getString("section"));
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                dataJSON.put("text", individualSetting.getString("property"));
                dataArray.put(dataJSON);

                dataJSON = new JSONObject();
                // For action "D" the not-applicable text is shown and value is never read, so such
                // entries may omit it; any other action requires value.
                dataJSON.put("text", individualSetting.getString("action").equals("D") ? this.rb.getString("admp.mgmt.user_mgmt.ts_env.input.na") : individualSetting.getString("value"));
                dataArray.put(dataJSON);

                rowDetailJSON.put("data", dataArray);
                rowDetailJSON.put("linkDetails", linkJSON);
                rowDetailsArray.put(rowDetailJSON);
            }
        }

        // Put even when no rows were built, so rowDetails is present on every call that returns.
        this.foldersAndSettingsJSON.put("rowDetails", rowDetailsArray);

        this.foldersAndSettingsJSON.put("hasButton", true);
        this.foldersAndSettingsJSON.put("noObjectsText1", this.rb.getString("admp.gpo_mgmt.preference.i18n.no_ini_file_preference_setting_available_t1"));
        this.foldersAndSettingsJSON.put("noObjectsText2", this.rb.getString("admp.gpo_mgmt.preference.i18n.no_ini_file_preference_setting_available_t2"));
        this.foldersAndSettingsJSON.put("buttonValue", this.rb.getString("admp.gpo_mgmt.preference.i18n.add_ini_file"));
        this.foldersAndSettingsJSON.put("popupType", "preference");

        modalDetails.put("innerTagName", this.innerTagName);
        // true only when machineOrUserFolder equals "Machine" ignoring case; "User" gives false.
        modalDetails.put("isMachineFolder", this.machineOrUserFolder.equalsIgnoreCase("Machine"));
        modalDetails.put("popupName", this.rb.getString("admp.gpo_mgmt.preference.i18n.ini_file_popup_name"));
        modalDetails.put("serverName", this.serverName);
        modalDetails.put("folderId", sessionDetails.getLong("folderId"));
        modalDetails.put("gpoGuid", sessionDetails.getString("gpoGuid"));
        this.foldersAndSettingsJSON.put("modalDetails", modalDetails);

        return this.foldersAndSettingsJSON;
    }

}
