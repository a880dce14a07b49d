/*
 * Keeps a folder path, a level string and an isCustom flag, and exchanges them with JSON in two
 * forms. init and serializeToJSONObject use the named keys "path", "level" and "isCustom".
 * fillMgmtRuleValue reads a "fieldValues" array of name/value inputs, which mirrors the three
 * entries that getAdmpInputList builds. The setters and getters let other code read or replace
 * each value between these conversions.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFFolderSelection extends Component {

    private String path = "";
    private String level = "";
    private boolean isCustom = false;

    /**
     * Keys are read in order, so a missing or mistyped "level" keeps the new path but leaves level
     * and isCustom unchanged after the JSONException is printed.
     */
    public void init(JSONObject fcComponentJsonObject){
        try {
            this.path = fcComponentJsonObject.getString("path");
            this.level = fcComponentJsonObject.getString("level");
            this.isCustom = fcComponentJsonObject.getBoolean("isCustom");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJSONObject(){
        JSONObject fcSingleLineJsonObject = new JSONObject();
        try {
            fcSingleLineJsonObject.put("path",this.path);
            fcSingleLineJsonObject.put("level",this.level);
            fcSingleLineJsonObject.put("isCustom",this.isCustom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcSingleLineJsonObject;
    }

    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if(valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                // Each entry is checked against all three names. Entries with unknown names are
                // skipped, and if a name appears more than once, the last occurrence wins.
                for(int index =0; index < valueArray.length(); index++){
                    JSONObject admpInputJsonObj = valueArray.getJSONObject(index);
                    AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                    if(admpInput.getName().equalsIgnoreCase("path")){
                        this.path = admpInput.getValue();
                    }
                    if(admpInput.getName().equalsIgnoreCase("level")){
                        this.level = admpInput.getValue();
                    }
                    if(admpInput.getName().equalsIgnoreCase("isCustom")){
                        // Boolean.valueOf returns true only for "true" in any letter case; any
                        // other text, including null, gives false.
                        this.isCustom = Boolean.valueOf(admpInput.getValue());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries come out in the order path, level, isCustom, with isCustom written as the text
     * "true" or "false". The fillMgmtRuleValue loop reads this list back to the same state.
     */
    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList();
        try {
            AdmpInput admpInput = new AdmpInput("path", this.path, false);
            admpInputList.add(admpInput);
            admpInput = new AdmpInput("level", this.level, false);
            admpInputList.add(admpInput);
            admpInput = new AdmpInput("isCustom", String.valueOf(this.isCustom), false);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public String getPath() {
        return path;
    }

    public String getLevel() {
        return level;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setLevel(String level) {
        this.level = level;
    }
    public void setIsCustom(boolean isCustom) {
        this.isCustom = isCustom;
    }
}
