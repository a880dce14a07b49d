/*
 * Holds a value string that defaults to "7", plus two exclusion flags. init and
 * serializeToJSONObject convert these using the JSON keys "value", "isExcludeDisabled" and
 * "isExcludeNeverLogged". The input-list form uses different names: "excludeNeverLogon",
 * "excludeDisabled" and "VAL". Because the names differ, a component JSON object cannot be passed
 * in place of a "fieldValues" list, or the reverse.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFInactiveFilter extends Component {

    private boolean isExcludeDisabled = false;
    private boolean isExcludeNeverLogged = false;
    private String value = "7";

    public void init(JSONObject fcComponentJsonObject){
        try {
           // Fields are assigned one at a time, so a failure on a later key keeps the values
           // assigned before it.
           this.value = fcComponentJsonObject.getString("value");
           this.isExcludeDisabled = fcComponentJsonObject.getBoolean("isExcludeDisabled");
           this.isExcludeNeverLogged = fcComponentJsonObject.getBoolean("isExcludeNeverLogged");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJSONObject(){
        JSONObject fcSingleLineJsonObject = new JSONObject();
        try {
            fcSingleLineJsonObject.put("value",value);
            fcSingleLineJsonObject.put("isExcludeDisabled",isExcludeDisabled);
            fcSingleLineJsonObject.put("isExcludeNeverLogged",isExcludeNeverLogged);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcSingleLineJsonObject;
    }

    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if(valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                for(int index =0; index < valueArray.length(); index++){
                    JSONObject admpInputJsonObj = valueArray.getJSONObject(index);
                    AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                    // Any input not named for one of the two flags is stored in value, so "VAL"
                    // from getAdmpInputList, or any other name, sets it. When several such entries
                    // appear, the last one wins. For example, [excludeDisabled=true, VAL=30] gives
                    // isExcludeDisabled true and value "30".
                    if(admpInput.getName().equalsIgnoreCase("excludeNeverLogon")){
                        this.isExcludeNeverLogged = Boolean.valueOf(admpInput.getValue());
                    } else if(admpInput.getName().equalsIgnoreCase("excludeDisabled")){
                        this.isExcludeDisabled = Boolean.valueOf(admpInput.getValue());
                    } else {
                        this.value = admpInput.getValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList();
        try {
            // Flags are written as the text "true" or "false", which Boolean.valueOf in
            // fillMgmtRuleValue turns back into the same booleans.
            AdmpInput admpInput = new AdmpInput("excludeNeverLogon", String.valueOf(this.isExcludeNeverLogged), false);
            admpInputList.add(admpInput);
            admpInput = new AdmpInput("excludeDisabled", String.valueOf(this.isExcludeDisabled), false);
            admpInputList.add(admpInput);
            admpInput = new AdmpInput("VAL", this.value, false);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }

    public boolean isExcludeDisabled() {
        return isExcludeDisabled;
    }

    public boolean isExcludeNeverLogged() {
        return isExcludeNeverLogged;
    }

    public String getValue() {
        return value;
    }
}
