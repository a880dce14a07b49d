/*
 * Holds one string setting for disabling or deleting a mailbox and converts it between component
 * JSON, serialized JSON and management-rule input. fillMgmtRuleValue and getAdmpInputList both
 * carry it as a single FcOption labelled DisableDeleteMailbox inside the multiple-input list of
 * one AdmpInput, so a value written by one is read back by the other.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisableDeleteMailbox extends Component {
	
	private String value = "";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// getString throws on a missing key; the exception is printed and value keeps its
			// earlier content, empty by default.
			value = fcComponentJsonObject.getString("value");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcSingleLineJsonObject = new JSONObject();
		try {
			fcSingleLineJsonObject.put("value", this.value);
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

				ArrayList<FcOption> inputList = admpInput.getMultipleInput();
				// The label is matched ignoring case; when several options match the last one
				// wins, and with none value stays unchanged.
				for(FcOption fcOption : inputList){
					String label = fcOption.getLabel();
					if(label.equalsIgnoreCase("DisableDeleteMailbox")){
						this.value = fcOption.getValue();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public ArrayList<AdmpInput> getAdmpInputList(){
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try{
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> inputList = new ArrayList<FcOption>();
			FcOption fcOPtion = new FcOption();
			fcOPtion.setLabel("DisableDeleteMailbox");
			fcOPtion.setValue(this.value);
			inputList.add(fcOPtion);
			admpInput.setMultipleInput(inputList);
			admpInputList.add(admpInput);
		}catch(Exception e){
			e.printStackTrace();
		}
		return admpInputList;
	}
}
