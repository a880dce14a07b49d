/*
 * Holds a list of FcOption entries for a mailbox-creation rule field and moves it between layout
 * JSON and management-rule input. init takes the list straight from the component JSON, and
 * fillMgmtRuleValue replaces it from the first entry of a rule's fieldValues.
 * serializeToJSONObject writes it back out twice: once as the raw list, and once as an array of
 * each option's own JSON.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMailBox extends Component {
	
	private String value = "";
	private String actionType = "";
	/**
	 * Starts empty, so serializeToJSONObject yields an empty fcOptionList when neither init nor
	 * fillMgmtRuleValue has set it.
	 */
	private ArrayList<FcOption> updateValue = new ArrayList<FcOption>();
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			updateValue = (ArrayList<FcOption>)fcComponentJsonObject.get("value");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcSingleLineJsonObject = new JSONObject();
		try {
			fcSingleLineJsonObject.putOpt("value", this.updateValue);
			JSONArray fcOptionList = new JSONArray();

			for (int i = 0; i < updateValue.size(); i++) {
				FcOption fcOption = updateValue.get(i);
				fcOptionList.put(fcOption.serializeToJSONObject());
			}

			fcSingleLineJsonObject.put("fcOptionList", fcOptionList);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcSingleLineJsonObject;
	}

	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				actionType  = admpInput.getName();
				// A single-valued input yields a new empty list rather than keeping the previous
				// options.
				if(!admpInput.getIsMultiple()){
					updateValue = new ArrayList<FcOption>();
				}else{
					updateValue = admpInput.getMultipleInput();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public ArrayList<FcOption> getGroupList(){
		return updateValue;
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList(){
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}
}
