/*
 * Builds one filter tab of a popup from its XML element and renders it as JSON. init must run
 * before toJSON, because toJSON iterates the list that init creates.
 */
package com.calvodex.ads.fw.common.popup;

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
        for(PopupViewModel popupViewModel : popupViewModelList) {
            popupDataModelList.put(popupViewModel.toJSON());
        }
        json.put("popupViewModelList", popupDataModelList);
        return json;
    }

    public void init(Popup popup, Element filterTab) throws Exception{
        filterName = filterTab.getAttribute("FILTER_NAME");
        popupViewModelList = new ArrayList<>();
        // getElementsByTagName searches all descendants, not only direct children, so nested
        // ADSPopupViewModel elements are collected too.
        NodeList adsPopupViewModel = filterTab.getElementsByTagName("ADSPopupViewModel");
        for (int i = 0 ; i < adsPopupViewModel.getLength(); i++) {
            Element popupViewModel = (Element)adsPopupViewModel.item(i);
            PopupViewModel viewModel = new PopupViewModel();
            // The flag is set before init, so it is already in place while the view model
            // initialises.
            viewModel.setFilterDataModel(true);
            viewModel.init(popup, popupViewModel);
            popupViewModelList.add(viewModel);
        }
    }

}
