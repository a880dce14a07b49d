/*
 * Passes a caller-supplied JSON result straight through toJSONObject, which returns null until
 * setResultData is called.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import org.json.JSONObject;

public class GPOSettingsDataModel implements DataModel
{
	private JSONObject returnResult = null;

	public void setResultData(JSONObject resultData)
	{
		returnResult = resultData;
	}

	public JSONObject toJSONObject()
	{
		return this.returnResult;
	}

	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		return null;
	}
}
