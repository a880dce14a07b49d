/*
 * Builds one popup tab from its DOM element and serializes it. init copies four attributes, then
 * creates one PopupViewModel per ADSPopupViewModel element and one FilterTab per
 * ADSPopupFilterTabs element, in element order. toJSON emits the tab name, both lists and the
 * remaining attributes. setPopupDataHandler must run before init, because the handler is handed to
 * the view models while they are built.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class PopupTab {

	protected String popupTabName;
	protected String popupTabDisplayName;
	protected ArrayList<PopupViewModel> popupViewModelList;
	protected ArrayList<FilterTab> popupFilterTabs;
	protected String objectTypeName;
	protected String summaryColumnName;
	public PopupDataHandler popupDataHandler;
	
	/**
	 * Both lists are created only in init, so calling this before init fails on a null list.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("popupTabName", this.popupTabName);
		
		JSONArray popupDataModelList = new JSONArray();
		for(PopupViewModel popupViewModel : this.popupViewModelList) {
			popupDataModelList.put(popupViewModel.toJSON());
		}
		json.put("popupViewModelList", popupDataModelList);
		JSONArray popupFilterTabs = new JSONArray();
		for(FilterTab filterTab : this.popupFilterTabs) {
			popupFilterTabs.put(filterTab.toJSON());
		}
		json.put("popupFilterTabs", popupFilterTabs);
		json.put("popupTabDisplayName", this.popupTabDisplayName);
		json.put("objectTypeName", this.objectTypeName);
		json.put("summaryColumnName", this.summaryColumnName);
		return json;
	}
	
	public void init(Popup popup, Element popupTab) throws Exception {
		this.popupTabName = popupTab.getAttribute("POPUP_TAB_NAME");
		this.popupTabDisplayName = popupTab.getAttribute("POPUP_TAB_DISPLAY_NAME");
		this.objectTypeName = popupTab.getAttribute("OBJECT_TYPE_NAME");
		this.summaryColumnName = popupTab.getAttribute("SUMMARY_COLUMN_NAME");
		
		this.popupViewModelList = new ArrayList<>();
		this.popupFilterTabs = new ArrayList<>();
		
		ArrayList<Element> popupViewModelElementList = PopupUtils.getChildElements(popupTab, "ADSPopupViewModel");
		for(int i = 0; i< popupViewModelElementList.size(); i++) {
			Element popupViewModel = popupViewModelElementList.get(i);
			PopupViewModel viewModel = new PopupViewModel();
			// View models here get this tab's handler, while filter tabs take theirs from the
			// popup itself.
			viewModel.setPopupDataHandler(this.popupDataHandler);
			viewModel.init(popup, popupViewModel);
			this.popupViewModelList.add(viewModel);
		}
		ArrayList<Element> filterTabElementList = PopupUtils.getChildElements(popupTab, "ADSPopupFilterTabs");
		for(int i =0; i< filterTabElementList.size(); i++) {
			Element filterTab = filterTabElementList.get(i);
			FilterTab filter = new FilterTab();
			// No handler is set here; FilterTab.init reads popup.popupDataHandler and marks its
			// models as filter models.
			filter.init(popup, filterTab);
			this.popupFilterTabs.add(filter);
		}
	}

	public void setPopupDataHandler(PopupDataHandler popupDataHandler) {
		this.popupDataHandler = popupDataHandler;
	}

}
