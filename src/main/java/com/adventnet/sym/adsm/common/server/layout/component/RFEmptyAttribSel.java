/*
 * Holds a list of AdmpInput entries plus a string flag named isMatchAnyAttributes, and moves them
 * between three shapes. init reads and serializeToJSONObject writes the component JSON, which is a
 * "value" array beside the flag. fillMgmtRuleValue reads a "fieldValues" array of inputs.
 * getAdmpInputList returns a flat list where the flag is one more named entry. Feeding that flat
 * list back as "fieldValues" splits the flag out again by its name.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFEmptyAttribSel  extends Component {

    /**
     * Both init and fillMgmtRuleValue append here without clearing, so calling either one twice,
     * or one after the other, keeps the earlier entries as well.
     */
    private ArrayList<AdmpInput> admpInputArray = new ArrayList();
    /**
     * Kept as text rather than a boolean, and copied exactly as given from the JSON or from the
     * matching input's value.
     */
    private String isMatchAnyAttributes = "false";

    public void init(JSONObject fcComponentJsonObject){
        try {
            // A missing or non-array "value" key throws JSONException, which is caught below, so
            // neither the list nor the flag changes. A failure partway through leaves the entries
            // already added.
            JSONArray inputJsonArr = fcComponentJsonObject.getJSONArray("value");
            for(int i=0;i<inputJsonArr.length();i++){
                JSONObject inputJsonObj = inputJsonArr.getJSONObject(i);
                AdmpInput admpInput = new AdmpInput(inputJsonObj);
                admpInputArray.add(admpInput);
            }
            this.isMatchAnyAttributes = (String) fcComponentJsonObject.get("isMatchAnyAttributes");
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
            rfDuplicateAttribSelJsonObject.put("isMatchAnyAttributes", this.isMatchAnyAttributes);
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
                    // The name match ignores case, so an entry called "ISMATCHANYATTRIBUTES" sets
                    // the flag instead of joining the list.
                    if(admpInput.getName().equalsIgnoreCase("isMatchAnyAttributes")){
                        this.isMatchAnyAttributes = admpInput.getValue();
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
        // The flag is appended last as a new entry on every call, so the result has one more
        // element than admpInputArray. For example, two stored inputs give three entries, with the
        // flag third.
        admpInputList.add(new AdmpInput("isMatchAnyAttributes",this.isMatchAnyAttributes, false));
        return admpInputList;
    }
    public String isMatchAnyAttributes() {
        return isMatchAnyAttributes;
    }
    public ArrayList<AdmpInput> getAdmpInputArray() {
        // Returns the live list, not a copy, so changes made by a caller alter this component's
        // state.
        return admpInputArray;
    }
}
