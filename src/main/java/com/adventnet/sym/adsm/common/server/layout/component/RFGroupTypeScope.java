/*
 * Carries a group scope and a group type, which default to "Domain Local" and "Security". init and
 * serializeToJSONObject convert them to and from the JSON keys "scope" and "type".
 * fillMgmtRuleValue reads inputs with those names from a "fieldValues" array, matching the two
 * entries that getAdmpInputList produces.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFGroupTypeScope extends Component {
    /**
     * These fields have package access, so other classes in this package can also change them
     * directly.
     */
    String groupScope = "Domain Local";
    String groupType = "Security";

    public String getGroupScope() {
        return groupScope;
    }

    public String getGroupType() {
        return groupType;
    }

    public void init(JSONObject fcComponentJsonObject){
        try {
            // A missing "scope" throws JSONException before "type" is read, leaving both values
            // unchanged. A value that is not a string fails the cast with ClassCastException,
            // which this catch does not handle.
            this.groupScope = (String) fcComponentJsonObject.get("scope");
            this.groupType = (String) fcComponentJsonObject.get("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJSONObject(){
        JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();
        try {
            rfDuplicateAttribSelJsonObject.put("scope", this.groupScope);
            rfDuplicateAttribSelJsonObject.put("type", this.groupType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rfDuplicateAttribSelJsonObject;
    }

    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if(valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                for(int index =0; index < valueArray.length(); index++){
                    JSONObject admpInputJsonObj = valueArray.getJSONObject(index);
                    AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                    // Names are compared ignoring case. Inputs with any other name leave both
                    // fields as they were, so the defaults remain when the array holds neither
                    // name.
                    if(admpInput.getName().equalsIgnoreCase("scope")){
                        this.groupScope = admpInput.getValue();
                    } else if(admpInput.getName().equalsIgnoreCase("type")){
                        this.groupType = admpInput.getValue();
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
            AdmpInput admpInput = new AdmpInput("scope", this.groupScope, false);
            admpInputList.add(admpInput);
            admpInput = new AdmpInput("type", this.groupType, false);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }
}
