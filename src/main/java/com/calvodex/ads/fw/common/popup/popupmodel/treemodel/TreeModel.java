/*
 * Holds a popup's tree, along with its search data, icon types and empty-state message, and
 * renders them as one JSON object. fillDataModel loads the named filler class and hands it this
 * model. The filler sets the fields through the setters before toJSONObject is called.
 */
package com.calvodex.ads.fw.common.popup.popupmodel.treemodel;

import com.calvodex.ads.fw.common.popup.PopupModel;
import com.calvodex.ads.fw.common.popup.PopupReqParams;
import com.calvodex.ads.fw.common.popup.filldatamodel.FillTreeDataModel;

import org.json.JSONObject;

public class TreeModel implements PopupModel {

	private PopupTreeNode rootNode;
	private JSONObject searchData;
	private JSONObject iconTypes;
	private Boolean emptyState;
	private String emptyStateMsg;

	public void fillDataModel(PopupReqParams popupreqparams,
			String dataSourceClassName) throws Exception {
		// The class name is trimmed before lookup. The class needs a no-argument constructor and
		// must implement FillTreeDataModel, or this line throws.
		FillTreeDataModel fillModel = (FillTreeDataModel) Class.forName(dataSourceClassName.trim()).newInstance();
		fillModel.fillTreeDataModel(popupreqparams, this);
	}

	public JSONObject toJSONObject(){
		JSONObject treeModel = new JSONObject();
		// With no root node, both the tree and iconTypes are left out. Otherwise toJson renders
		// the root and all its children recursively.
		if (this.rootNode!=null) {
			treeModel.put("rootNode", this.rootNode.toJson());
			treeModel.put("iconTypes", this.iconTypes);

		}
		// These keys are put even when there is no tree, but org.json drops any key whose value is
		// null.
		treeModel.put("searchData", this.searchData);
		treeModel.put("emptyState", this.emptyState);
		treeModel.put("emptyStateMsg", this.emptyStateMsg);
		return treeModel;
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
