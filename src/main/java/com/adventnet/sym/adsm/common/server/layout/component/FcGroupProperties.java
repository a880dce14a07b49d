/*
 * Holds one string value for a form-layout component and uses it in management rules.
 * fillMgmtRuleValue loads the value from the first entry of a "fieldValues" JSON array.
 * isConditionSatisfied compares a candidate value from the same kind of array against it.
 * getAdmpInputList wraps the value in a one-element list. The display methods show the value, or a
 * localized fallback text when it is empty.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instances of this class represents a Group properties component for form creation layout.
 *
 */
public class FcGroupProperties extends com.adventnet.sym.adsm.common.server.layout.component.Component {

    /**
     * Starts as the empty string, which getRuleFieldListDisplayValue treats as "no value saved".
     */
    private String value = "";

    /**
     * A default constructor to create a instance of FcGroupProperties.
     */
    public FcGroupProperties() {

    }

    /**
     * Sets the Group Properties.
     *
     * @param	value -	Properties Value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the selected Group Properties value.
     *
     * @return  String - Group Properties value
     */
    public String getValue() {
        return value;
    }

    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                // Only the first element of fieldValues is read and later entries are ignored; an
                // empty array throws, and the catch below absorbs it, leaving value unchanged.
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                // An entry flagged as multiple is skipped, so value keeps whatever it held before.
                if (!admpInput.getIsMultiple()) {
                    this.value = admpInput.getValue();
                }
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so callers cannot tell a parse error from a
            // missing key.
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {

        try {
            if (!valueObj.has("fieldValues")) {
                return false;
            }
            JSONArray valueArray = valueObj.getJSONArray("fieldValues");
            JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
            AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
            if (admpInput.getIsMultiple()) {
                return false;
            }
            String dbValue = admpInput.getValue();
            // Only the "is" criterion can match, and any other matchCriteriaId returns false; for
            // example, with value "global", a dbValue of "global" under MATCH_CRITERIA_IS returns
            // true.
            if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
                if (dbValue.equals(this.value)) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {

        ArrayList<AdmpInput> admpInputList = new ArrayList<>();
        try {
            AdmpInput admpInput = new AdmpInput();
            admpInput.setValue(this.value);
            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return admpInputList;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // A non-empty value is shown as is; only the empty string falls back to the localized "no
        // value saved" text.
        if (!this.value.equals("")) {
            return this.value;
        }
        return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
    }

    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        return rb.getString("admp.mgmt.fc_layout.component_text.no_value_saved");
    }
}
