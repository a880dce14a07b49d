/*
 * Holds a litigation hold setting as three strings: owner, owner name and duration, with the
 * duration starting as Unlimited. init(JSONObject) and serializeToJSONObject share the keys
 * litigationHoldDuration, litigationHoldOwner and litigationHoldOwnerName. getAdmpInputList emits
 * the same three values as labeled FcOptions, which fillMgmtRuleValue reads back by label.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LitigationHold extends Component {

    private String litigationHoldOwner = "";
    private String litigationHoldDuration = "Unlimited";
    private String litigationHoldOwnerName= "";

    /**
     * Keys are read in the order duration, owner, owner name, and toString turns a non-string
     * value such as the number 30 into "30". A missing key throws JSONException, which is printed,
     * leaving that field and any after it unchanged.
     */
    public void init(JSONObject componentJsonObject){
        try {
            this.litigationHoldDuration = componentJsonObject.get("litigationHoldDuration").toString();
            this.litigationHoldOwner = componentJsonObject.get("litigationHoldOwner").toString();
            this.litigationHoldOwnerName = componentJsonObject.get("litigationHoldOwnerName").toString();

        }catch(JSONException jsExp){
            jsExp.printStackTrace();
        }
    }

    public JSONObject serializeToJSONObject(){
        JSONObject litigationHoldJsonObject = new JSONObject();
        try{
            litigationHoldJsonObject.put("litigationHoldDuration",this.litigationHoldDuration);
            litigationHoldJsonObject.put("litigationHoldOwner",this.litigationHoldOwner);
            litigationHoldJsonObject.put("litigationHoldOwnerName",this.litigationHoldOwnerName);
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        return litigationHoldJsonObject;
    }

    public void fillMgmtRuleValue(JSONObject valueObj) {

        try {

            // Only the first fieldValues entry is read. An empty array makes getJSONObject(0)
            // throw, and the broad catch absorbs it with no field changed; a single-valued input
            // is ignored.
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                if (admpInput.getIsMultiple()) {
                    ArrayList<FcOption> inputList = admpInput.getMultipleInput();
                    for (FcOption fcOption : inputList) {
                       String label = fcOption.getLabel();
                        // Labels are matched case-insensitively, so the lower-camel labels written
                        // by getAdmpInputList match. Unknown labels are skipped, and a repeated
                        // label keeps its last value.
                        if(label.equalsIgnoreCase("LitigationHoldDuration")){
                            this.litigationHoldDuration = fcOption.getValue();
                        }
                        if(label.equalsIgnoreCase("LitigationHoldOwner")){
                            this.litigationHoldOwner = fcOption.getValue();
                        }
                        if(label.equalsIgnoreCase("LitigationHoldOwnerName")){
                            this.litigationHoldOwnerName = fcOption.getValue();
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<AdmpInput> getAdmpInputList(){
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {

                AdmpInput admpInput = new AdmpInput();

                // The options go in the order owner, duration, owner name; fillMgmtRuleValue
                // matches them by label, so this order does not affect reading them back.
                ArrayList<FcOption> inputList = new ArrayList<FcOption>();
                FcOption fcOPtion = new FcOption();
                fcOPtion.setLabel("litigationHoldOwner");
                fcOPtion.setValue( this.litigationHoldOwner );
                inputList.add(fcOPtion);

            fcOPtion = new FcOption();
            fcOPtion.setLabel("litigationHoldDuration");
            fcOPtion.setValue( this.litigationHoldDuration );
            inputList.add(fcOPtion);

            fcOPtion = new FcOption();
            fcOPtion.setLabel("litigationHoldOwnerName");
            fcOPtion.setValue( this.litigationHoldOwnerName );
            inputList.add(fcOPtion);

            admpInput.setMultipleInput(inputList);

            admpInputList.add(admpInput);

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return  admpInputList;
    }


}
