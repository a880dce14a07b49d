/*
 * Holds an inactive-days threshold and the field it applies to, defaulting to "7" and
 * "lastlogontime". init and fillMgmtRuleValue overwrite this pair from JSON or from a rule's field
 * list, and serializeToJSONObject and getAdmpInputList read it back out.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structure
 * 
 * {
 * 
 * "value" : "7" (no of days inactive),
 * 
 * "filter" : "lastlogontime"(filter option for no of inactive days) }
 * 
 *
 */
public class RFInactiveComputerFilter extends Component {

	private String filter = "lastlogontime";

	private String value = "7";

	@Override
	public void init(JSONObject jsonObj) {

		try {
			// getString throws when a key is absent. A missing "value" skips the filter read as
			// well, so both defaults stay. A missing "filter" leaves the new value in place.
			this.value = jsonObj.getString("value");
			this.filter = jsonObj.getString("filter");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject serializeToJSONObject() {

		JSONObject json = new JSONObject();
		try {
			json.put("value", this.value);
			json.put("filter", this.filter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public void fillMgmtRuleValue(JSONObject mgmtRuleJsonObj) {

		try {
			if (mgmtRuleJsonObj.has("fieldValues")) {
				JSONArray fieldValuesArray = mgmtRuleJsonObj.getJSONArray("fieldValues");
				for (int counter = 0; counter < fieldValuesArray.length(); counter++) {

					JSONObject eachFieldJsonObj = fieldValuesArray.getJSONObject(counter);

					AdmpInput fieldInput = new AdmpInput(eachFieldJsonObj);
					// Any field whose name is not "filter" (case-insensitive) is taken as the
					// value. With several such fields, the last one read wins.
					if (fieldInput.getName().equalsIgnoreCase("filter")) {
						this.filter = fieldInput.getValue();
					} else {
						this.value = fieldInput.getValue();
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			AdmpInput nodeTypeIdInput = new AdmpInput("filter", this.filter, false);
			admpInputList.add(nodeTypeIdInput);

			// The value goes out under the name "VAL", not "value", so readers of this list must
			// use that name.
			AdmpInput idInput = new AdmpInput("VAL", this.value, false);
			admpInputList.add(idInput);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return admpInputList;
	}

	/**
	 * @return the filter
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

}
