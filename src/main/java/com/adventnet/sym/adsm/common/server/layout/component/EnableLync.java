/*
 * Holds the settings for enabling a user on a Lync server, namely a server name, a SIP address
 * format and a server value, and converts them between component JSON, serialized JSON and
 * management-rule input. getAdmpInputList packs the three into FcOptions of one AdmpInput and
 * fillMgmtRuleValue unpacks them by label, so the settings round-trip.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnableLync extends Component {
	private String lyncServerName = "";
	/**
	 * Default format, used until init or fillMgmtRuleValue supplies another one.
	 */
	private String sipFormat = "sip:%mail%";
	private String lyncServer = "";
	
	@Override
	public void init(JSONObject componentJsonObject) {
		try {
			// Each key is read in turn and get throws on a missing one, so that field and every
			// field after it keep their earlier values. toString also turns a JSON number or
			// boolean into its text.
			lyncServerName = componentJsonObject.get("lyncServerName").toString();
			sipFormat= componentJsonObject.get("sipFormat").toString();
			lyncServer = componentJsonObject.get("lyncServer").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject enableLyncJsonObject = new JSONObject();
		try {
			enableLyncJsonObject.put("lyncServerName", this.lyncServerName);
			enableLyncJsonObject.put("sipFormat", this.sipFormat);
			enableLyncJsonObject.put("lyncServer", this.lyncServer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return enableLyncJsonObject;
	}

	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(admpInput.getIsMultiple()){
					ArrayList<FcOption> inputList = admpInput.getMultipleInput();
					for(FcOption fcOption : inputList){
						String label = fcOption.getLabel();
						// Labels are compared ignoring case, so lyncServerName as written by
						// getAdmpInputList matches here. Options with other labels are skipped,
						// and a single-valued input changes nothing.
						if(label.equalsIgnoreCase("LyncServerName")){
							this.lyncServerName = fcOption.getValue();
						}
						if(label.equalsIgnoreCase("SipFormat")){
							this.sipFormat = fcOption.getValue();
						}
						if(label.equalsIgnoreCase("lyncServer")){
							this.lyncServer = fcOption.getValue();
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
			fcOPtion.setLabel("lyncServerName");
			fcOPtion.setValue(this.lyncServerName);
			inputList.add(fcOPtion);

			fcOPtion = new FcOption();
			fcOPtion.setLabel("sipFormat");
			fcOPtion.setValue(this.sipFormat);
			inputList.add(fcOPtion);
			
			fcOPtion = new FcOption();
			fcOPtion.setLabel("lyncServer");
			fcOPtion.setValue(this.lyncServer);
			inputList.add(fcOPtion);
			
			admpInput.setMultipleInput(inputList);
			admpInputList.add(admpInput);
		}catch(Exception e){
			e.printStackTrace();
		}
		return admpInputList;
	}
}
