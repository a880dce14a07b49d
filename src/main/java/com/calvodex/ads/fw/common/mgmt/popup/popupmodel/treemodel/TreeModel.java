/*
 * Holds a popup tree: a root PopupTreeNode plus search data, icon types and an empty-state flag
 * with its message. fillDataModel builds the filler class named by the caller through reflection
 * and lets it populate this model through the setters. toJSONObject then serialises the root
 * recursively, and toLayoutData returns exactly the same payload.
 */
package com.calvodex.ads.fw.common.mgmt.popup.popupmodel.treemodel;

import com.calvodex.ads.fw.common.mgmt.popup.PopupModel;
import com.calvodex.ads.fw.common.mgmt.popup.PopupReqParams;
import com.calvodex.ads.fw.common.mgmt.popup.filldatamodel.FillTreeDataModel;

import org.json.JSONObject;

public class TreeModel implements PopupModel {
    private PopupTreeNode rootNode;
    private JSONObject searchData;
    private JSONObject iconTypes;
    private Boolean emptyState;
    private String emptyStateMsg;
    @Override
    public void fillDataModel(PopupReqParams popupreqparams, String dataSourceClassName) throws Exception {
        // The named class needs a public no-argument constructor and must implement
        // FillTreeDataModel; the name is trimmed first.
        FillTreeDataModel fillTreeDataModel = (FillTreeDataModel) Class.forName(dataSourceClassName.trim()).newInstance();
        fillTreeDataModel.fillTreeDataModel(popupreqparams,this);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject treeModel = new JSONObject();
        // iconTypes is written only when a root exists, so a model without a root never carries
        // icon types even if they were set.
        if(this.rootNode != null){
            treeModel.put("rootNode",this.rootNode.toJson());
            treeModel.put("iconTypes",this.iconTypes);
        }
        // Unset (null) fields are omitted because org.json drops null values.
        treeModel.put("searchData",this.searchData);
        treeModel.put("emptyState",this.emptyState);
        treeModel.put("emptyStateMsg",this.emptyStateMsg);
        return treeModel;
    }
    @Override
    public JSONObject toLayoutData() {
        // Builds a fresh object on each call, identical in content to toJSONObject.
        return toJSONObject();
    }

    public PopupTreeNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(PopupTreeNode rootNode) {
        this.rootNode = rootNode;
    }

    public JSONObject getSearchData() {
        return searchData;
    }

    public void setSearchData(JSONObject searchData) {
        this.searchData = searchData;
    }

    public JSONObject getIconTypes() {
        return iconTypes;
    }

    public void setIconTypes(JSONObject iconTypes) {
        this.iconTypes = iconTypes;
    }

    public Boolean getEmptyState() {
        return emptyState;
    }

    public void setEmptyState(Boolean emptyState) {
        this.emptyState = emptyState;
    }

    public String getEmptyStateMsg() {
        return emptyStateMsg;
    }

    public void setEmptyStateMsg(String emptyStateMsg) {
        this.emptyStateMsg = emptyStateMsg;
    }
}
