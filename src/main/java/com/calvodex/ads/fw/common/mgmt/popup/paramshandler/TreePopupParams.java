/*
 * Parses a tree popup request: the clicked node id, the previously selected and unselected items,
 * and the search text and start index from pageNavigationData. CommonDataSource uses these values
 * to choose its tree path.
 */
package com.calvodex.ads.fw.common.mgmt.popup.paramshandler;

import com.calvodex.ads.fw.common.mgmt.popup.PopupReqParams;

import org.json.JSONObject;

public class TreePopupParams extends PopupReqParams
{
    
    private String nodeClicked;
    private JSONObject prevSelItems;
    private JSONObject prevUnSelItems;
    private String searchText;
    private Integer startIndex;
    
    @Override
    public void init(JSONObject json) throws Exception
    {
        super.init(json);
        // An empty nodeClicked tells CommonDataSource to build the whole tree.
        nodeClicked = json.optString("nodeClicked","");
        // Both item sets arrive as JSON strings and default to empty objects. A malformed string
        // makes init throw.
        prevSelItems = new JSONObject(json.optString("prevSelItems","{}"));
        prevUnSelItems = new JSONObject(json.optString("prevUnSelItems","{}"));
        JSONObject obj = json.optJSONObject("pageNavigationData");
        if(obj != null)
        {
            // With no default, optString gives an empty string for a missing key. So searchText is
            // non-null whenever pageNavigationData exists and stays null only when that object is
            // absent. startIndex is null when START is missing.
            searchText = obj.optString("searchText");
            startIndex = obj.optIntegerObject("START");
        }
        
    }
    
    public String getNodeClicked() {
        return nodeClicked;
    }
    
    public JSONObject getPrevSelItems() {
        return prevSelItems;
    }
    
    public JSONObject getPrevUnSelItems() {
        return prevUnSelItems;
    }

    public String getSearchText() {
        return searchText;
    }
    
    public Integer getStartIndex() {
        return startIndex;
    }
    
}
