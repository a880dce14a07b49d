/*
 * Builds one filter tab of a popup from a DOM element. init reads the tab's name and turns each
 * ADSPopupViewModel element into a view model marked as a filter model; toJSON serializes the name
 * and those models in list order. init must run before toJSON, because the list is only created in
 * init.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FilterTab {
	private String filterName;
	private ArrayList<PopupViewModel> popupViewModelList;
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("filterName", this.filterName);
		JSONArray popupDataModelList = new JSONArray();
		for(PopupViewModel popupViewModel : this.popupViewModelList) {
			popupDataModelList.put(popupViewModel.toJSON());
		}
		json.put("popupViewModelList", popupDataModelList);
		return json;
	}
	
	public void init(Popup popup, Element filterTab) throws Exception {
		this.filterName = filterTab.getAttribute("FILTER_NAME");
		this.popupViewModelList = new ArrayList<>();
		// getElementsByTagName matches descendants at any depth, in document order, not only
		// direct children.
		NodeList adsPopupViewModel = filterTab.getElementsByTagName("ADSPopupViewModel");
		for(int i=0;i<adsPopupViewModel.getLength(); i++) {
			Element popupViewModel = (Element) adsPopupViewModel.item(i);
			PopupViewModel viewModel = new PopupViewModel();
			viewModel.setFilterDataModel(true);
			viewModel.setPopupDataHandler(popup.popupDataHandler);
			viewModel.init(popup, popupViewModel);
			this.popupViewModelList.add(viewModel);
		}
	}
}
