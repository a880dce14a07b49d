/*
 * Describes one view of a popup under an advanced filter: its ids, view model, selection mode and
 * the menu item ids mapped to it. init copies a database row and then collects menu ids from
 * ADSPopupMenuMapping in the popup selection's DataObject. toJSONObject turns the model into
 * client configuration and adds fixed paging settings.
 */
package com.calvodex.ads.fw.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupDataModel {

	private Long advancedFilterId;
	private Long popupDataModelId;
	private Integer viewModelId;
	private Integer priority;
	private boolean isDefaultSelected;
	private Integer isSingleOrMultiple;
	private ArrayList menuItemList;
	private String viewModelName;
	private String viewModelImage;
	private String moduleName = "";

	/**
	 * Any field that init does not reach keeps these defaults.
	 */
	public PopupDataModel() {
		advancedFilterId = 1L;
		popupDataModelId = 1L;
		viewModelId = 1;
		viewModelName = null;
		priority = 1;
		isDefaultSelected = false;
		isSingleOrMultiple = 1;
		menuItemList = new ArrayList();
		viewModelImage = null;
	}

	/**
	 * All reads share one catch of Exception, so a failed cast stops the remaining assignments. If
	 * VIEW_MODEL_ID holds a non-Integer, viewModelName and every later field keep their defaults,
	 * and setMenuList is never called.
	 */
	public void init(Row row, PopupSelection popupSelection) {
		try {
			advancedFilterId = (Long) row.get("ADVANCED_FILTER_ID");
			popupDataModelId = (Long) row.get("POPUP_DATA_MODEL_ID");
			viewModelId = (Integer) row.get("VIEW_MODEL_ID");
			viewModelName = (String) row.get("VIEW_MODEL_NAME");
			priority = (Integer) row.get("PRIORITY");
			isDefaultSelected = (Boolean) row.get("IS_DEFAULT_SELECTED");
			isSingleOrMultiple = (Integer) row.get("IS_SINGLE_OR_MULTIPLE");

			// Must follow the popupDataModelId assignment above, because the menu query filters on
			// that id.
			setMenuList(popupSelection);

			moduleName = (String) row.get("MODULE_NAME");
			viewModelImage = (String) row.get("VIEW_MODEL_IMAGE");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setMenuList(PopupSelection popupSelection) {
		try {
			DataObject popupDO = popupSelection.getPopupDO();
			// comparator 0: equality match on the data model id
			Iterator itr = popupDO.getRows("ADSPopupMenuMapping",
					new Criteria(
							Column.getColumn("ADSPopupMenuMapping",
									"POPUP_DATA_MODEL_ID"), popupDataModelId,
							0));

			// Replaced rather than appended to. If getRows throws, the list keeps its previous
			// contents.
			menuItemList = new ArrayList();
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// A POPUP_MENU_ID that is not an Integer throws ClassCastException here, which the
				// DataAccessException catch does not handle.
				menuItemList.add((Integer) row.get("POPUP_MENU_ID"));
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every model gets the same paging settings: rows 1 to 10, page sizes 10, 25, 50 and 100, and
	 * an empty url.
	 */
	private JSONObject setRangeNavigationConfig() {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("start", 1);
			jsonObj.put("end", 10);
			jsonObj.put("rangeList", new JSONArray("[10,25,50,100]"));
			jsonObj.put("url", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Leaves out moduleName and viewModelImage. On a JSON error the trace is printed and the
	 * partly built object is returned.
	 */
	public Object toJSONObject() {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("advancedFilterId", getAfoId());
			jsonObj.put("popupDataModelId", popupDataModelId);
			jsonObj.put("viewModelId", viewModelId);
			jsonObj.put("priority", priority);
			jsonObj.put("isDefaultSelected", isDefaultSelected);
			jsonObj.put("isSingleOrMultiple", isSingleOrMultiple);
			jsonObj.put("viewModelName", viewModelName);

			JSONArray jsonAFArray = new JSONArray();
			Iterator iterator = menuItemList.iterator();

			while (iterator.hasNext()) {
				Integer menuItem = (Integer) iterator.next();
				jsonAFArray.put(menuItem);
			}

			jsonObj.put("menuItemList", jsonAFArray);
			jsonObj.put("rangeNavigationConfig", setRangeNavigationConfig());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	public Long getAfoId() {
		return advancedFilterId;
	}

	public Long getPopupDataModelId() {
		return popupDataModelId;
	}

	public Integer getViewModelId() {
		return viewModelId;
	}

	public Integer getPriority() {

		return priority;
	}

	public boolean isDefaultSelected() {
		return isDefaultSelected;
	}

	public Integer getIsSingleOrMultiple() {
		return isSingleOrMultiple;
	}

	public ArrayList getMenuItemList() {
		return menuItemList;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getViewModelName() {
		return viewModelName;
	}

	public String getViewModelImage() {
		return this.viewModelImage;
	}
}
