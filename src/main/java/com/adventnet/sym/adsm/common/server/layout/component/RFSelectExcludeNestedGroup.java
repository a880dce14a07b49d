/*
 * Stores a list of AdmpInput entries alongside a text flag named isExcludeNestedGroups. init and
 * serializeToJSONObject exchange them with component JSON, which has a "value" array and the flag
 * as a separate key. fillMgmtRuleValue reads a flat "fieldValues" array and separates the flag
 * from the other inputs by its name. getAdmpInputList produces that same flat form with the flag
 * last, so its output can be read back by fillMgmtRuleValue.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFSelectExcludeNestedGroup  extends Component {

    /**
     * Entries accumulate across calls: init and fillMgmtRuleValue add to whatever is already held
     * and never remove entries.
     */
    private ArrayList<AdmpInput> admpInputArray = new ArrayList();
    /**
     * Stored as a string exactly as received, so values such as "true" or "TRUE" are kept without
     * being normalised.
     */
    private String isExcludeNestedGroups = "false";

    public void init(JSONObject fcComponentJsonObject){
        try {
            // A missing "value" array raises JSONException before the flag is read, so the flag
            // keeps its previous value. A flag that is not a string fails the cast with
            // ClassCastException instead.
            JSONArray inputJsonArr = fcComponentJsonObject.getJSONArray("value");
            for(int i=0;i<inputJsonArr.length();i++){
                JSONObject inputJsonObj = inputJsonArr.getJSONObject(i);
                AdmpInput admpInput = new AdmpInput(inputJsonObj);
                admpInputArray.add(admpInput);
            }
            this.isExcludeNestedGroups = (String) fcComponentJsonObject.get("isExcludeNestedGroups");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJSONObject(){
        JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();
        try {
            JSONArray inputJsonArr = new JSONArray();
            for(int i=0;i<this.admpInputArray.size();i++){
                AdmpInput admpInput = this.admpInputArray.get(i);
                JSONObject inputJsonObj = admpInput.serializeToJsonObject();
                inputJsonArr.put(inputJsonObj);
            }
            rfDuplicateAttribSelJsonObject.put("value",inputJsonArr);
            rfDuplicateAttribSelJsonObject.put("isExcludeNestedGroups", this.isExcludeNestedGroups);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rfDuplicateAttribSelJsonObject;
    }

    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if(valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                for(int i =0; i < valueArray.length(); i++){
                    JSONObject admpInputJsonObj = valueArray.getJSONObject(i);
                    AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                    // Matching ignores case, and only the flag entry is kept out of the list. If
                    // the flag appears more than once, the last value wins.
                    if(admpInput.getName().equalsIgnoreCase("isExcludeNestedGroups")){
                        this.isExcludeNestedGroups = admpInput.getValue();
                    } else {
                        admpInputArray.add(admpInput);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList();
        for(int i = 0; i< admpInputArray.size(); i++) {
            admpInputList.add(admpInputArray.get(i));
        }
        // A new flag entry is built on each call, so the returned list holds the stored inputs
        // followed by the flag; for example, three inputs give four entries.
        admpInputList.add(new AdmpInput("isExcludeNestedGroups",this.isExcludeNestedGroups, false));
        return admpInputList;
    }
    public String isExcludeNestedGroups() {
        return isExcludeNestedGroups;
    }
    public ArrayList<AdmpInput> getAdmpInputArray() {
        // Returns the internal list itself, so a caller adding or removing entries changes what
        // this component serializes.
        return admpInputArray;
    }
}
