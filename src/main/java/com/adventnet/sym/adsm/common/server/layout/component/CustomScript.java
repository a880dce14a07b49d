/*
 * Holds a custom-script rule action: the script command, an ignore-warning flag, an action id and
 * a script configuration id, plus a message key for an example script. init reads these from
 * component JSON and picks the example key from a server parameter. serializeToJSONObject writes
 * all five back, and updateScriptConfig sets the configuration id from the calling module's name.
 * fillMgmtRuleValue and getAdmpInputList convert the command and flag to and from a single
 * AdmpInput, carrying the flag in its isMultiple slot.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomScript extends Component {
	
	private String scriptCommand = "";
	private boolean ignoreWarning = true;
	private Long scriptConfigId = 1L;
	private Long actionId = 10L; 
	private String customScriptExample = "";
	
	@Override
	public void init(JSONObject componentJsonObject) {
		try {
			// Keys are read in order, and getString, getBoolean and getLong throw on a missing
			// key. A missing actionId therefore leaves actionId and scriptConfigId at their
			// defaults and customScriptExample empty, while the command and flag already read keep
			// their new values.
			scriptCommand = componentJsonObject.getString("scriptCommand");
			ignoreWarning = componentJsonObject.getBoolean("ignoreWarning");
			actionId = componentJsonObject.getLong("actionId");
			scriptConfigId = componentJsonObject.getLong("scriptConfigId");
			// Any case of the text false selects the key ending in _old; every other parameter
			// value selects the other key.
			if (ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_EXECUTION").equalsIgnoreCase("false"))
				 customScriptExample = "admp.mgmt.user_mgmt.cre_single_user.attribname_eg_cscript_test_vbs_old"; 
			else
				 customScriptExample = "admp.mgmt.user_mgmt.cre_single_user.attribname_eg_cscript_test_vbs"; 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject customScriptJsonObject = new JSONObject();
		try {
			customScriptJsonObject.put("scriptCommand", scriptCommand);
			customScriptJsonObject.put("ignoreWarning", ignoreWarning);
			customScriptJsonObject.put("actionId", actionId);
			customScriptJsonObject.put("scriptConfigId", scriptConfigId);
			customScriptJsonObject.put("customScriptExample", customScriptExample);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return customScriptJsonObject;
	}
	
	// Maps the calling module to its script configuration id
	public void updateScriptConfig(String moduleName) {
		// An unmatched name leaves scriptConfigId unchanged, so its default of 1 or an earlier
		// value stays; both WorkflowFromReports variants map to 4.
		if (moduleName.equals("Automation")) {
			scriptConfigId = 1L;
		} else if(moduleName.equals("AutomationPolicy")) {
			scriptConfigId = 2L;
		} else if(moduleName.equals("Workflow")) {
			scriptConfigId = 3L;
		} else if(moduleName.equals("WorkflowFromReports") || moduleName.equals("WorkflowFromReportsRV")) {
			scriptConfigId = 4L;
		} else if(moduleName.equals("ReportsToDirectManagement")) {
			scriptConfigId = 5L;
		}
			
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				scriptCommand  = admpInput.getValue();
				// The flag travels in the isMultiple field, matching how getAdmpInputList writes
				// it, so the two methods round-trip.
				ignoreWarning = admpInput.getIsMultiple();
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
			admpInput.setValue(this.scriptCommand);
			admpInput.setIsMultiple(ignoreWarning);
			admpInputList.add(admpInput);
		}catch(Exception e){
			e.printStackTrace();
		}
		return admpInputList;
	}

	public void setScriptCommand(String userValue) {
		this.scriptCommand = userValue;
	}
	public void setIgnoreWarning(boolean userValue) {
		this.ignoreWarning = userValue;
	}
	
	public String getScriptCommand() {
		return this.scriptCommand;
	}
	public boolean getIgnoreWarning() {
		return this.ignoreWarning;
	}

	public Long getActionId() {
		return actionId;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}

	public Long getScriptConfigId() {
		return scriptConfigId;
	}

	public void setScriptConfigId(Long scriptConfigId) {
		this.scriptConfigId = scriptConfigId;
	}
}
