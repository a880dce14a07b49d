/*
 * Reads a popup view model's settings from an XML element and turns them back into JSON. init
 * copies the element's attributes, parses menu items through PopupUtils and looks up the ember
 * component through the popup data handler, so setPopupDataHandler must come first. toJSON writes
 * the stored fields.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class PopupViewModel {
	private String viewModelName;
	private String viewType;
	private String popupViewDisplayName;
	private boolean isMultipleSelection;
	private String viewModelImage;
	private String emberComponent;

	private JSONObject menuItems;
	private String moduleName;
	private boolean isFilterDataModel;
	private String filteredObjectTypeName;
	protected PopupDataHandler popupDataHandler;
	
	/**
	 * With org.json, putting a null value drops the key, so fields left null (for example before
	 * init) are absent from the result.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("viewModelName", this.viewModelName);
		json.put("popupViewDisplayName", this.popupViewDisplayName);
		json.put("isMultipleSelection", this.isMultipleSelection);
		json.put("viewModelImage", this.viewModelImage);
		json.put("emberComponent", this.emberComponent);
		json.put("menuItems", this.menuItems);
		json.put("moduleName", this.moduleName);
		json.put("isFilterDataModel", this.isFilterDataModel);
		json.put("filteredObjectTypeName", this.filteredObjectTypeName);
		// A missing TYPE attribute yields an empty string from getAttribute, not null, so after
		// init viewType is always written.
		if(this.viewType != null) {
			json.put("viewType", this.viewType);
		}
		return json;
	}
	
	/**
	 * The only place isFilterDataModel is set; init never reads it from the element, so it stays
	 * false unless set here.
	 */
	public void setFilterDataModel(boolean filterDataModel) {
		this.isFilterDataModel = filterDataModel;
	}

	public void init(Popup popup, Element popupViewModel) throws Exception {
		this.viewModelName = popupViewModel.getAttribute("VIEW_MODEL_NAME");
		this.popupViewDisplayName = popupViewModel.getAttribute("POPUP_VIEW_DISPLAY_NAME");
		// Only the text "true", in any case, gives true; "yes", "1" or an empty value give false.
		this.isMultipleSelection = Boolean.parseBoolean(popupViewModel.getAttribute("IS_MULTIPLE_SELECTION"));
		this.viewModelImage = popupViewModel.getAttribute("VIEWMODEL_IMAGE");
		this.moduleName = popupViewModel.getAttribute("MODULE_NAME");
		this.filteredObjectTypeName = popupViewModel.getAttribute("FILTERED_OBJECT_TYPE_NAME");
		this.viewType = popupViewModel.getAttribute("TYPE");
		// If the later ember lookup throws, fields assigned up to here keep their new values.
		this.menuItems = PopupUtils.parseMenuItems(popupViewModel);

		
		// Requires popupDataHandler and its popup handler to be set; otherwise this throws
		// NullPointerException. An unknown view model name also fails here.
		this.emberComponent = this.popupDataHandler.getPopupHander().getViewModelInfo(this.viewModelName).get("EMBER_COMPONENT"); 
	}

	public void setPopupDataHandler(PopupDataHandler popupDataHandler) {
		this.popupDataHandler = popupDataHandler;
	}
	
	
}
