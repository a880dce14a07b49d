/*
 * Holds one AdmpInput as a layout component, together with an action id and a script configuration
 * id. init reads these three values from component JSON, and serializeToJSONObject writes them
 * back under the same keys "value", "actionId" and "scriptConfigId", so the two round-trip.
 * fillMgmtRuleValue replaces the input from a saved rule. updateScriptConfig picks the
 * configuration id from a module name.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectContainer extends Component
{
    /**
     * Starts as an empty input so that serialization works before init or fillMgmtRuleValue has
     * run.
     */
    private AdmpInput admpInput = new AdmpInput();

    private Long actionId = 4L;
    
    private Long scriptConfigId = 1L;
    
    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public void init(JSONObject fcComponentJsonObject)
    {
        try {
            // The value may arrive as raw JSON, as serializeToJSONObject writes it, or as an
            // AdmpInput object that has already been built.
            if(fcComponentJsonObject.get("value") instanceof JSONObject) {
                this.admpInput = new AdmpInput((JSONObject) fcComponentJsonObject.get("value"));
            }else {
                this.admpInput = (AdmpInput) fcComponentJsonObject.get("value");
            }
            // If a key is missing, getLong throws and the catch below runs. By then admpInput has
            // already been replaced, while actionId or scriptConfigId keep their earlier values.
            this.actionId = fcComponentJsonObject.getLong("actionId");
            this.scriptConfigId = fcComponentJsonObject.getLong("scriptConfigId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }

    public void setAdmpInput(AdmpInput admpInput) {
        this.admpInput = admpInput;
    }

    public JSONObject serializeToJSONObject()
    {
        JSONObject fcSelectContainerJsonObject = new JSONObject();
        try {
            JSONObject admpInputJsonObject = this.admpInput.serializeToJsonObject();
            fcSelectContainerJsonObject.put("value",admpInputJsonObject);
            fcSelectContainerJsonObject.put("actionId",actionId);
            fcSelectContainerJsonObject.put("scriptConfigId",scriptConfigId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return fcSelectContainerJsonObject;
    }

    public AdmpInput getAdmpInput() {
        return admpInput;
    }
    
    
   
    public ArrayList<AdmpInput> getAdmpInputList()
    {
        // Builds a fresh one-element list on each call, so adding to the returned list leaves this
        // component unchanged.
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        admpInputList.add(admpInput);
        return admpInputList;
    }

    public void updateScriptConfig(String moduleName){
        // Matching is exact and case-sensitive. An unrecognised module name leaves scriptConfigId
        // unchanged, and a null name throws from equals.
        if(moduleName.equals( "Automation")){
            this.scriptConfigId=11L;
        } else if(moduleName.equals("AutomationPolicy")){
            this.scriptConfigId=12L;
        }else if(moduleName.equals("Workflow")){
            this.scriptConfigId=13L;
        }else if(moduleName.equals("WorkflowFromReports")){
            this.scriptConfigId=14L;
        }else if(moduleName.equals("ReportsToDirectManagement")){
            this.scriptConfigId=15L;
        }else if(moduleName.equals("WorkflowFromReportsRV")){
            this.scriptConfigId=16L;
        }
       
    }
    
 
    public void fillMgmtRuleValue(JSONObject valueObj)
    {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                // Only the first entry of fieldValues is used. An empty array throws here and is
                // caught, which keeps the current input.
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                this.admpInput = admpInput;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Long getScriptConfigId() {
        return scriptConfigId;
    }

    public void setScriptConfigId(Long scriptConfigId) {
        this.scriptConfigId = scriptConfigId;
    }
    
    
}
