/*
 * Holds a threshold text plus two exclude flags and moves them between three forms. init and
 * serializeToJSONObject read and write component JSON under the same three keys. fillMgmtRuleValue
 * reads saved rule values, and getAdmpInputList writes an AdmpInput list. The input list uses the
 * names that fillMgmtRuleValue recognizes, so each pair round-trips.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.layout.component.Component;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFInactiveFilter extends Component {
	private boolean isExcludeDisabled = false;
	private boolean isExcludeNeverLogged = false;
	/**
	 * Stays in use until init or fillMgmtRuleValue replaces it.
	 */
	private String value = "7";

	public void init(JSONObject fcComponentJsonObject) {
		try {
			// Keys are read in this order, and a missing or mistyped key throws at that point. The
			// fields after it keep their previous values, and the exception is printed and
			// swallowed.
			this.value = fcComponentJsonObject.getString("value");
			isExcludeDisabled = fcComponentJsonObject.getBoolean("isExcludeDisabled");
			isExcludeNeverLogged = fcComponentJsonObject.getBoolean("isExcludeNeverLogged");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject serializeToJSONObject() {
		JSONObject fcSingleLineJsonObject = new JSONObject();
		try {
			fcSingleLineJsonObject.put("value", this.value);
			fcSingleLineJsonObject.put("isExcludeDisabled", this.isExcludeDisabled);
			fcSingleLineJsonObject.put("isExcludeNeverLogged", this.isExcludeNeverLogged);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcSingleLineJsonObject;
	}

	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				for(int i =0;i<valueArray.length();i++) {
					JSONObject admpInputJsonObj	= valueArray.getJSONObject(i);
					AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
					// Names match case-insensitively. Boolean.valueOf yields true only for "true"
					// in any case, so a value such as "yes" clears the flag.
					if(admpInput.getName().equalsIgnoreCase("excludeNeverLogon")){
						isExcludeNeverLogged = Boolean.valueOf(admpInput.getValue());
					} else if(admpInput.getName().equalsIgnoreCase("excludeDisabled")){
						isExcludeDisabled = Boolean.valueOf(admpInput.getValue());
					} else {
						value = admpInput.getValue();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		AdmpInput admpInput = null;
		try {
			// The order is fixed: the never-logged flag, then the disabled flag, then the value
			// under "VAL".
			admpInput = new AdmpInput("excludeNeverLogon", String.valueOf(isExcludeNeverLogged), false);
			admpInputList.add(admpInput);

			admpInput = new AdmpInput("excludeDisabled", String.valueOf(isExcludeDisabled), false);
			admpInputList.add(admpInput);

			admpInput = new AdmpInput("VAL", value, false);
			admpInputList.add(admpInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}


	public boolean isExcludeDisabled() {
		return this.isExcludeDisabled;
	}

	public boolean isExcludeNeverLogged() {
		return this.isExcludeNeverLogged;
	}

	public String getValue() {
		return value;
	}

}
