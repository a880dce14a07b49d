/*
 * Models one tab of a popup. init copies the tab's attributes from its XML element, then builds a
 * PopupViewModel for each ADSPopupViewModel child and a FilterTab for each ADSPopupFilterTabs
 * child. toJSON emits the attributes with both lists nested. setPopupDataHandler must be called
 * before init, because each view model is given the handler and reads it while initializing.
 */
package com.calvodex.ads.fw.common.popup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class PopupTab {
    private String popupTabName;
    private String popupTabDisplayName;
    private String objectTypeName;
    private String summaryColumnName;
    private ArrayList<PopupViewModel> popupViewModelList;
    private ArrayList<FilterTab> popupFilterTabs;
    public PopupDataHandler popupDataHandler;

    /**
     * Requires init to have run first, since init creates both lists this method iterates.
     */
    public JSONObject toJSON() {
        JSONObject self = new JSONObject();
        self.put("popupTabName", popupTabName);
        JSONArray popupDataModelList = new JSONArray();
        for (PopupViewModel popupViewModel : this.popupViewModelList) {
            popupDataModelList.put(popupViewModel.toJSON());
        }
        self.put("popupViewModelList", popupDataModelList);
        JSONArray popupFilterTabs = new JSONArray();
        for (FilterTab filterTab : this.popupFilterTabs) {
            popupFilterTabs.put(filterTab.toJSON());
        }
        self.put("popupFilterTabs", popupFilterTabs);
        self.put("popupTabDisplayName", popupTabDisplayName);
        self.put("objectTypeName", objectTypeName);
        self.put("summaryColumnName",summaryColumnName);
        return self;
    }

    public void init(Popup popup, Element popupTab) throws Exception {
        this.popupTabName = popupTab.getAttribute("POPUP_TAB_NAME");
        this.popupTabDisplayName = popupTab.getAttribute("POPUP_TAB_DISPLAY_NAME");
        this.objectTypeName = popupTab.getAttribute("OBJECT_TYPE_NAME");
        this.summaryColumnName = popupTab.getAttribute("SUMMARY_COLUMN_NAME");
        // The lists are created again on each init, so calling init again replaces them rather
        // than appending.
        this.popupViewModelList = new ArrayList<>();
        this.popupFilterTabs = new ArrayList<>();

        ArrayList<Element> popupViewModelElementList = PopupUtils.getChildElements(popupTab, "ADSPopupViewModel");
        for (int i = 0; i < popupViewModelElementList.size(); i++) {
            Element popupViewModel = popupViewModelElementList.get(i);
            PopupViewModel viewModel = new PopupViewModel();
            // Set before init because PopupViewModel.init looks up its component through this
            // handler.
            viewModel.setPopupDataHandler(this.popupDataHandler);
            viewModel.init(popup, popupViewModel);
            this.popupViewModelList.add(viewModel);
        }

        ArrayList<Element> filterTabElementList = PopupUtils.getChildElements(popupTab, "ADSPopupFilterTabs");
        for (int i = 0; i < filterTabElementList.size(); i++) {
            Element filterTab = filterTabElementList.get(i);
            FilterTab filter = new FilterTab();
            // Filter tabs get the owning popup but not the data handler.
            filter.init(popup, filterTab);
            this.popupFilterTabs.add(filter);
        }
    }

    public void setPopupDataHandler(PopupDataHandler popupDataHandler) {
        this.popupDataHandler = popupDataHandler;
    }
}
