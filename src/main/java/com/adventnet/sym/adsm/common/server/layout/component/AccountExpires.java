/*
 * Holds an account-expiry setting as two strings, type and value, and moves them between two
 * forms: component JSON, which init reads and serializeToJSONObject writes under the keys "type"
 * and "value"; and rule input, which fillMgmtRuleValue reads and getAdmpInputList builds. Each
 * conversion catches its exceptions and prints them, so bad input can leave the fields partly
 * updated instead of failing the caller.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountExpires extends Component{

	private String type="NDays";
	private String value="-1";
	
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	@Override
	public void init(JSONObject fcComponentJsonObject) {	
		try {
			// type is read before value, so if the value key is missing, the new type stays and
			// value keeps its earlier content.
			type = fcComponentJsonObject.getString("type");
			value = fcComponentJsonObject.getString("value");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * This method should be overridden bu subclasses. Serialize all the input 
	 * value to JSONObject
	 */
	@Override	
	public JSONObject serializeToJSONObject() {
		JSONObject fcSingleLineJsonObject = new JSONObject();
		try {
			 fcSingleLineJsonObject.put("type", type);
			 fcSingleLineJsonObject.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcSingleLineJsonObject;
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first entry of fieldValues is read; an empty array throws, and the
				// catch below prints it with both fields unchanged.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				// A single input sets only value; type keeps its current setting.
				if (!admpInput.getIsMultiple()) {
					this.value = admpInput.getValue();
				} else {
					ArrayList<FcOption> inputList = admpInput.getMultipleInput();
					for (FcOption fcOption : inputList) {
						String label=fcOption.getLabel();

						// Labels match case-insensitively and other labels are ignored; if a label
						// appears twice, the later option wins.
						if(label.equalsIgnoreCase("type"))
							type=fcOption.getValue();
						if(label.equalsIgnoreCase("value"))
						value=fcOption.getValue();
					}

				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			// Builds one multiple input whose labels match those the multiple branch of
			// fillMgmtRuleValue reads, so each method's output can be fed to the other.
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> inputList = new ArrayList<FcOption>();
			FcOption fcOPtion=new FcOption();
			fcOPtion.setLabel("type");
			fcOPtion.setValue(type);
			inputList.add(fcOPtion);
			fcOPtion=new FcOption();
			fcOPtion.setLabel("value");
			fcOPtion.setValue(value);
			inputList.add(fcOPtion);
			admpInput.setMultipleInput(inputList);
			admpInputList.add(admpInput);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}
	
}
