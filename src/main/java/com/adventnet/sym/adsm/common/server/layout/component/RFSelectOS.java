/*
 * Holds a list of inputs for a selection and converts them between JSON and AdmpInput objects.
 * init reads the value array of the component JSON and fillMgmtRuleValue reads fieldValues, both
 * appending to the same list. serializeToJSONObject writes the list back under value, and
 * getAdmpInputList hands out a copy of it.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFSelectOS extends Component {

	public ArrayList<AdmpInput> getAdmpInputArray() {
		return admpInputArray;
	}

	private ArrayList<AdmpInput> admpInputArray = new ArrayList<>();
	private AdmpInput admpInput = new AdmpInput();

	ArrayList<FcOption> fcOptionList = new ArrayList<>();

	public ArrayList<FcOption> getFcOptionList() {
		return fcOptionList;
	}

	public void setFcOptionList(ArrayList<FcOption> fcOptionList) {
		this.fcOptionList = fcOptionList;
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// An element that fails to parse stops the loop, and the inputs added before it
			// remain.
			JSONArray inputJsonArr = fcComponentJsonObject.getJSONArray("value");

			for (int i = 0; i < inputJsonArr.length(); i++) {
				JSONObject inputJsonObj = inputJsonArr.getJSONObject(i);

				AdmpInput admpInput = new AdmpInput(inputJsonObj);

				// Appends rather than replaces, so calling init and fillMgmtRuleValue together, or
				// either one twice, adds to the entries already held.
				this.admpInputArray.add(admpInput);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();

		try {
			JSONArray inputJsonArr = new JSONArray();
			for (int i = 0; i < admpInputArray.size(); i++) {
				AdmpInput admpInput = admpInputArray.get(i);

				JSONObject inputJsonObj = admpInput.serializeToJsonObject();

				inputJsonArr.put(inputJsonObj);
			}
			// If serialization throws, the result has no value key.
			rfDuplicateAttribSelJsonObject.put("value", inputJsonArr);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rfDuplicateAttribSelJsonObject;
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");

				// Every element of fieldValues becomes an input, in array order.
				for (int i = 0; i < valueArray.length(); i++) {
					JSONObject admpInputJsonObj = valueArray.getJSONObject(i);

					AdmpInput admpInput = new AdmpInput(admpInputJsonObj);

					this.admpInputArray.add(admpInput);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList(){

		// A new list is returned, so adding to it leaves admpInputArray unchanged, though the
		// AdmpInput objects themselves are shared.
		ArrayList<AdmpInput> admpInputList = new ArrayList<>();

		for (int i = 0; i < admpInputArray.size(); i++) {
			admpInputList.add(admpInputArray.get(i));
		}

		return admpInputList;
	}
}
