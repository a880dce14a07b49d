package com.calvodex.rmp.sharepoint.explorer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the backed up list items (search hit sources) that a multi-item selection covers. The selection is keyed
 * by UniqueId: an item is covered when it, or the nearest of its folders (by ParentUniqueId) that is named in
 * either map, is in the selected map rather than the unselected one; the rule is the same in document libraries
 * and other lists. In a version restore the value of a selected item may be the array of its VersionIds to keep.
 */
public class ItemSelectionProcessor {

    private final JSONObject selectedItems;
    private final JSONObject unselectedItems;
    private final ArrayList<Object> searchHits;
    private final boolean isItemVersionRestore;

    public ItemSelectionProcessor(JSONObject selectedItems, JSONObject unselectedItems, ArrayList<Object> searchHits, boolean isDocumentLibrary, boolean isItemVersionRestore) {
        // A null map acts as empty; with both empty no hit is kept.
        this.selectedItems = selectedItems != null ? selectedItems : new JSONObject();
        this.unselectedItems = unselectedItems != null ? unselectedItems : new JSONObject();
        this.searchHits = searchHits;
        this.isItemVersionRestore = isItemVersionRestore;
    }

    public ArrayList<Object> processSearchHitsBasedOnSelection() {
        // Built only from the hits, so a folder absent from the hits ends the parent chain.
        Map<String, String> parentByUniqueId = new HashMap<>();
        for (Object hit : searchHits) {
            Map item = (Map) hit;
            if (item.get("UniqueId") != null && item.get("ParentUniqueId") != null) {
                parentByUniqueId.put(item.get("UniqueId").toString(), item.get("ParentUniqueId").toString());
            }
        }
        ArrayList<Object> processedSearchHits = new ArrayList<>();
        for (Object hit : searchHits) {
            Map item = (Map) hit;
            Object uniqueId = item.get("UniqueId");
            // Hits without a UniqueId are always dropped.
            if (uniqueId != null && isSelected(uniqueId.toString(), parentByUniqueId) && isVersionSelected(uniqueId.toString(), item.get("VersionId"))) {
                processedSearchHits.add(hit);
            }
        }
        return processedSearchHits;
    }

    private boolean isSelected(String uniqueId, Map<String, String> parentByUniqueId) {
        String id = uniqueId;
        // A folder chain is finite; the bound only guards against a parent that names itself.
        for (int depth = 0; id != null && depth <= parentByUniqueId.size(); depth++) {
            // Unselected is checked first, so an id in both maps counts as unselected.
            if (unselectedItems.has(id)) {
                return false;
            }
            if (selectedItems.has(id)) {
                return true;
            }
            // Steps to the folder: an item in folder F, itself in root R, is checked as item, then
            // F, then R.
            id = parentByUniqueId.get(id);
        }
        return false;
    }

    private boolean isVersionSelected(String uniqueId, Object versionId) {
        // The version filter applies only in a version restore, and only to hits with a VersionId.
        if (!isItemVersionRestore || versionId == null) {
            return true;
        }
        // Looked up under the item's own id only. An item covered through a folder, or selected
        // with a value that is not an array, keeps every version.
        JSONArray versionIds = selectedItems.optJSONArray(uniqueId);
        if (versionIds == null) {
            return true;
        }
        for (int i = 0; i < versionIds.length(); i++) {
            // Compared as strings, so 5 and "5" match.
            if (versionIds.get(i).toString().equals(versionId.toString())) {
                return true;
            }
        }
        return false;
    }
}
