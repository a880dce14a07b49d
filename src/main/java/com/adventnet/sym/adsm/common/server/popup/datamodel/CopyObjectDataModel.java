/*
 * A popup table data model that also serves as a SelectionTableModel and carries a JSON array of
 * layout tab field data for the selection.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.sym.adsm.common.server.popup.SelectionTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class CopyObjectDataModel extends PopupTableDataModel implements SelectionTableModel {

	private JSONArray layoutTabFieldsJsonArray;

	public CopyObjectDataModel() {
		super();
	}

	public void setFeildSelectionData(JSONArray layoutTabFieldsJsonArray) {
		this.layoutTabFieldsJsonArray = layoutTabFieldsJsonArray;
	}

	public JSONArray getFeildSelectionData() {
		return this.layoutTabFieldsJsonArray;
	}

	/**
	 * Always returns null, so callers must handle a missing info object.
	 */
	@Override
	public JSONObject getAdditionalInfoObj() {
		return null;
	}


}
