/*
 * Holds two flags for a remote mailbox action, whether to disable it and whether to archive it,
 * and converts them between component JSON, serialized JSON and management-rule input.
 * getAdmpInputList writes each flag as an FcOption whose value is the text true or false, and
 * fillMgmtRuleValue reads such options back by label, so the flags round-trip through one
 * AdmpInput.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisableDeleteRemoteMailbox extends Component {

	private Boolean disableRemoteMailbox = true;
	private Boolean archiveMailbox = false;
	

	@Override
	public void init(JSONObject componentJsonObject) {
		try {
			// Going through toString accepts both a JSON boolean and a string. Boolean.valueOf
			// treats only true, in any case, as true, so "TRUE" gives true and "yes" gives false.
			// A missing disableRemoteMailbox key throws before archiveMailbox is read, leaving
			// both at their defaults.
			disableRemoteMailbox = Boolean.valueOf(componentJsonObject.get("disableRemoteMailbox").toString());
			archiveMailbox= Boolean.valueOf(componentJsonObject.get("archiveMailbox").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject disableDeleteJsonObject = new JSONObject();
		try {
			disableDeleteJsonObject.put("disableRemoteMailbox", this.disableRemoteMailbox);
			disableDeleteJsonObject.put("archiveMailbox", this.archiveMailbox);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return disableDeleteJsonObject;
	}

	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				// A single-valued input is ignored and both flags keep their current values.
				if(admpInput.getIsMultiple()){
					ArrayList<FcOption> inputList = admpInput.getMultipleInput();
					for(FcOption fcOption : inputList){
						String label = fcOption.getLabel();
						if(label.equalsIgnoreCase("disableRemoteMailbox")){
							this.disableRemoteMailbox = Boolean.valueOf(fcOption.getValue());
						}
						if(label.equalsIgnoreCase("archiveMailbox")){
							this.archiveMailbox = Boolean.valueOf(fcOption.getValue());
						}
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
			fcOPtion.setLabel("disableRemoteMailbox");
			fcOPtion.setValue(String.valueOf(this.disableRemoteMailbox));
			inputList.add(fcOPtion);

			fcOPtion = new FcOption();
			fcOPtion.setLabel("archiveMailbox");
			fcOPtion.setValue(String.valueOf(this.archiveMailbox));
			inputList.add(fcOPtion);
			
			admpInput.setMultipleInput(inputList);
			admpInputList.add(admpInput);
		}catch(Exception e){
			e.printStackTrace();
		}
		return admpInputList;
	}
}
