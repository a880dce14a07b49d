/*
 * Holds one advanced filter read from a database row, together with the popup data models mapped
 * to it. init copies the row's columns and then builds the model list from the popup selection's
 * cached DataObject. Until init runs, getPDM and toJSONObject see only an empty list. toJSONObject
 * nests each model's own JSON to build the filter's part of the client configuration.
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

public class AdvancedFilterObject {

	private Long advancedFilterId = 0L;
	private Integer objectTypeId = 1;
	private String advancedFilterName = "";
	private Integer priority = 1;
	private boolean isDefaultSelected = false;
	private String advancedFilterDesc = "";
	private ArrayList popupDataModelList;
	private String filterButtonName = null;

	public AdvancedFilterObject() {
		popupDataModelList = new ArrayList();
	}

	/**
	 * The casts assume the column types, so a column holding another type throws
	 * ClassCastException, which this method does not catch.
	 */
	public void init(Row row, PopupSelection popupSelection) {

		advancedFilterId = (Long) row.get("ADVANCED_FILTER_ID");
		advancedFilterName = (String) row.get("ADVANCED_FILTER_NAME");
		priority = (Integer) row.get("PRIORITY");
		isDefaultSelected = (Boolean) row.get("IS_DEFAULT_SELECTED");
		objectTypeId = (Integer) row.get("OBJECT_TYPE_ID");
		filterButtonName = (String) row.get("FILTER_BUTTON_NAME");
		setPopupDataModelList(popupSelection);
	}

	/**
	 * Queries ADSFilterToViewModel by this filter's id, so advancedFilterId must already be set by
	 * init.
	 */
	private void setPopupDataModelList(PopupSelection popupSelection) {
		try {
			DataObject popupDO = popupSelection.getPopupDO();
			// comparator 0: equality match on the filter id
			Iterator itr = popupDO.getRows("ADSFilterToViewModel",
					new Criteria(
							Column.getColumn("ADSFilterToViewModel",
									"ADVANCED_FILTER_ID"), advancedFilterId,
							0));

			// Replaced rather than appended to, so a second init does not duplicate models. If
			// getRows throws, the previous list is kept.
			popupDataModelList = new ArrayList();
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				PopupDataModel pdm = new PopupDataModel();
				pdm.init(row, popupSelection);
				popupDataModelList.add(pdm);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search that returns the first model whose id matches by int value. It returns null
	 * when nothing matches or the list is empty.
	 */
	public PopupDataModel getPDM(Long pdmId) {
		PopupDataModel pdmObject = null;
		Iterator iterator = popupDataModelList.iterator();

		while (iterator.hasNext()) {
			PopupDataModel pdm = (PopupDataModel) iterator.next();
			if (pdm.getPopupDataModelId().intValue() == pdmId.intValue()) {
				pdmObject = pdm;
				break;
			}
		}

		return pdmObject;
	}

	/**
	 * Emits only the id, object type, default flag, button name and nested models, leaving name,
	 * priority and description out. The result is always a JSONObject. On a JSON error the trace
	 * is printed and the partly filled object is returned.
	 */
	public Object toJSONObject() {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("objectTypeId", objectTypeId);
			jsonObj.put("isDefaultSelected", isDefaultSelected);
			jsonObj.put("advancedFilterId", advancedFilterId);
			jsonObj.put("filterButtonName", filterButtonName);

			JSONArray jsonAFArray = new JSONArray();
			Iterator iterator = popupDataModelList.iterator();

			while (iterator.hasNext()) {
				PopupDataModel popupDataModel = (PopupDataModel) iterator
						.next();
				jsonAFArray.put(popupDataModel.toJSONObject());
			}

			jsonObj.put("popupDataModelList", jsonAFArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	public String getAfoName() {
		return advancedFilterName;
	}

	public Long getAfoId() {
		return advancedFilterId;
	}

	public Integer getObjectTypeId() {
		return objectTypeId;
	}

	public Integer getPriority() {
		return priority;
	}

	public boolean getIsDefaultSelected() {
		return isDefaultSelected;
	}

	public String getAfoDesc() {
		return advancedFilterDesc;
	}

	public ArrayList getPopupDataModelList() {
		return popupDataModelList;
	}
}
