package com.calvodex.rmp.sharepoint.explorer;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the backed up channel posts (search hit sources) that a multi-item selection covers. The selection is
 * keyed by post id; a post is covered when its id, or else its channel (channelGuid), is in the selected map and
 * the post id is not in the unselected one.
 */
public class PostsItemSelectionProcessor {

    private final JSONObject selectedItems;
    private final JSONObject unselectedItems;
    private final ArrayList<Object> searchHits;

    public PostsItemSelectionProcessor(JSONObject selectedItems, JSONObject unselectedItems, ArrayList<Object> searchHits) {
        // A null map counts as empty, so with no selected map every hit is dropped.
        this.selectedItems = selectedItems != null ? selectedItems : new JSONObject();
        this.unselectedItems = unselectedItems != null ? unselectedItems : new JSONObject();
        this.searchHits = searchHits;
    }

    public ArrayList<Object> processSearchHitsBasedOnSelection() {
        ArrayList<Object> processedSearchHits = new ArrayList<>();
        for (Object hit : searchHits) {
            Map post = (Map) hit;
            // String.valueOf turns a missing id or channelGuid into "null", which only matches a
            // key named "null".
            String id = String.valueOf(post.get("id"));
            String channelGuid = String.valueOf(post.get("channelGuid"));
            // The unselected map wins: a post listed there is dropped even when it or its channel
            // is selected.
            if (!unselectedItems.has(id) && (selectedItems.has(id) || selectedItems.has(channelGuid))) {
                processedSearchHits.add(hit);
            }
        }
        return processedSearchHits;
    }
}
