/*
 * Holds a single AdmpInput as the component's value. init and fillMgmtRuleValue replace it from
 * JSON, and serializeToJSONObject stores the object itself under "value". getAdmpInputList hands
 * out that same object in a one-element list.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFDuplicateAttribSel extends Component {

	
	private AdmpInput admpInput = new AdmpInput();
	
	

	public AdmpInput getAdmpInput() {
		return admpInput;
	}


	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// The value under "value" may be an AdmpInput itself or its JSON object form.
			Object value = fcComponentJsonObject.get("value");
			// A missing key throws before the assignment, so the previous admpInput is kept.
			admpInput = value instanceof AdmpInput ? (AdmpInput) value : new AdmpInput(fcComponentJsonObject.getJSONObject("value"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {

		JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();
		
		try {
			// Stores the AdmpInput object rather than its JSON form, which is why init must accept
			// an AdmpInput instance. putOpt skips the key if admpInput is null.
			rfDuplicateAttribSelJsonObject.putOpt("value", admpInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rfDuplicateAttribSelJsonObject;
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try
		{
			if(valueObj.has("fieldValues")) {
					JSONArray valueArray = valueObj.getJSONArray("fieldValues");	
					JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
					// An empty "fieldValues" array throws here and is caught, leaving the old
					// value in place.
					admpInput = new AdmpInput(admpInputJsonObj);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		// The list holds this component's own object, so changes made through it are seen by the
		// component.
		admpInputList.add(admpInput);
		return admpInputList;
	}

}
