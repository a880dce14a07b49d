/*
 * Reads the tree-popup request values: the clicked node id (empty by default), the previously
 * selected and unselected items parsed from JSON object strings, and the search text and START
 * from an optional pageNavigationData object.
 */
package com.calvodex.ads.fw.common.popup.paramshandler;

import com.calvodex.ads.fw.common.popup.PopupReqParams;

import org.json.JSONObject;

/**
 * Parameters for TreeView of the Popup.
 */
public class TreePopupParams extends PopupReqParams
{

	private String nodeClicked, searchText;
	private JSONObject prevSelItems, prevUnSelItems;
	private Integer startIndex;

	@Override
	public void init(JSONObject json) throws Exception
	{

		super.init(json);
		nodeClicked = json.optString("nodeClicked", "");
		prevSelItems = new JSONObject(json.optString("prevSelItems", "{}"));
		prevUnSelItems = new JSONObject(json.optString("prevUnSelItems", "{}"));
		JSONObject obj = json.optJSONObject("pageNavigationData");
		if (obj != null) {
			// When pageNavigationData exists, searchText is never null (it is empty if the key is
			// missing), so CommonDataSource takes its search branch. Without that object, both
			// fields stay null.
			searchText = obj.optString("searchText");
			startIndex = obj.optIntegerObject("START");
		}

	}

	public String getNodeClicked()
	{

		return nodeClicked;
	}

	public JSONObject getPrevSelItems()
	{

		return prevSelItems;
	}

	public JSONObject getPrevUnSelItems()
	{

		return prevUnSelItems;
	}

	public String getSearchText()
	{

		return searchText;
	}

	public Integer getStartIndex()
	{

		return startIndex;
	}

}
