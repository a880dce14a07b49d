package com.calvodex.rmp.sharepoint.explorer;

import com.calvodex.rmp.sharepoint.SPConstants;

import org.json.JSONObject;

/**
 * A field (column) of backed up SharePoint list items, attachments or channel posts: its internal name (the
 * key of the value in the search index), the name shown, its SharePoint type, and where the explorer shows it.
 */
public class Field {

    public String name;
    public String displayName;
    public String type;
    public boolean hidden;
    public boolean showInVersionsTable;
    public SPConstants.UISearchType uiSearchType;

    public Field(String name, String displayName, String type, boolean hidden, boolean showInVersionsTable) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.hidden = hidden;
        this.showInVersionsTable = showInVersionsTable;
        // Only the exact type "DateTime" gets the date search. Every other type, and null, gets
        // KEYWORD.
        this.uiSearchType = "DateTime".equals(type) ? SPConstants.UISearchType.DATETIME : SPConstants.UISearchType.KEYWORD;
    }

    /** The field as the explorer shows it; the search filter sends back INTERNAL_NAME and UI_SEARCH_TYPE. */
    public JSONObject constructJSON() {
        JSONObject json = new JSONObject();
        json.put("INTERNAL_NAME", name);
        json.put("DISPLAY_NAME", displayName);
        json.put("TYPE", type);
        // Sent as an ordinal, so reordering UISearchType changes the value the filter sends back.
        json.put("UI_SEARCH_TYPE", uiSearchType.ordinal());
        // hidden is not part of the JSON.
        json.put("SHOW_IN_VERSIONS_TABLE", showInVersionsTable);
        return json;
    }
}
