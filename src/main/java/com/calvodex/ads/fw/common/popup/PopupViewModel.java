/*
 * Describes one selectable view inside a popup tab, which init fills from an XML element and
 * toJSON serializes. Besides its own attributes and menu items, init fetches the view's component
 * name from the popup handler's view model info. So a data handler that holds a popup handler must
 * be set before init.
 */
package com.calvodex.ads.fw.common.popup;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class PopupViewModel {

    private String viewModelName;
    private String popupViewDisplayName;
    private boolean isMultipleSelection;
    private String viewModelImage;
    private String emberComponent;
    private JSONObject menuItems;
    private String moduleName;
    /**
     * Not set by init, so it stays false unless setFilterDataModel is called.
     */
    private boolean isFilterDataModel;
    private String filteredObjectTypeName;
    protected PopupDataHandler popupDataHandler;

    public JSONObject toJSON() {
        JSONObject self = new JSONObject();
        self.put("viewModelName", viewModelName);
        self.put("popupViewDisplayName", popupViewDisplayName);
        self.put("isMultipleSelection", isMultipleSelection);
        self.put("viewModelImage", viewModelImage);
        self.put("emberComponent", emberComponent);
        self.put("menuItems", menuItems);
        self.put("moduleName", moduleName);
        self.put("isFilterDataModel", isFilterDataModel);
        self.put("filteredObjectTypeName", filteredObjectTypeName);
        return self;
    }

    public void setFilterDataModel(boolean filterDataModel) {
        isFilterDataModel = filterDataModel;
    }

    public void init(Popup popup, Element popupViewModel) throws Exception {
        this.viewModelName = popupViewModel.getAttribute("VIEW_MODEL_NAME");
        this.popupViewDisplayName = popupViewModel.getAttribute("POPUP_VIEW_DISPLAY_NAME");
        // parseBoolean gives true only for "true" in any letter case, so "TRUE" yields true while
        // "yes" or a missing attribute yields false.
        this.isMultipleSelection = Boolean.parseBoolean(popupViewModel.getAttribute("IS_MULTIPLE_SELECTION"));
        this.viewModelImage = popupViewModel.getAttribute("VIEWMODEL_IMAGE");
        this.moduleName = popupViewModel.getAttribute("MODULE_NAME");
        this.filteredObjectTypeName = popupViewModel.getAttribute("FILTERED_OBJECT_TYPE_NAME");
        this.menuItems = PopupUtils.parseMenuItems(popupViewModel);
        // Uses the view model name read at the top of init as the lookup key.
        this.emberComponent = popupDataHandler.getPopupHander().getViewModelInfo(this.viewModelName).get("EMBER_COMPONENT");
    }

    public void setPopupDataHandler(PopupDataHandler popupDataHandler) {
        this.popupDataHandler = popupDataHandler;
    }

}
