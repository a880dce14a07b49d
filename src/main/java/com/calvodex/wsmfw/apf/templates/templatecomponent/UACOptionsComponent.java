/*
 * Converts four account flags between a JSON object and the UI parameters changeAtNextLogon,
 * cannotChange, neverExpires and accountDisabled. The JSON keys are CHANGE_PWD_AT_NEXT_LOGON,
 * CANNOT_CHANGE_PWD, PWD_NEVER_EXPIRES and IS_ACCOUNT_DISABLED. fillUIComponentValues copies
 * string flags into the UI components, and getUIComponentValues collects non-blank UI values into
 * a map. fillComponentNativeValues adopts the native value only while the template value is unset
 * or still at the default flags. getUIDisplayValue renders the current value as labelled booleans,
 * and isModified compares each flag's presence and boolean meaning.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UACOptionsComponent extends TemplateComponent {

    @Override
    public void fillUIComponentValues(Object value) {
        ArrayList<TemplateUIComponent> allLayoutList = this.getAllUIComponents();
        // A null value returns before value or toClientValue is touched.
        if (value == null) {
            return;
        }
        this.value = value;
        this.toClientValue = value;
        JSONObject UACOptions = (JSONObject)value;
        for (TemplateUIComponent templateUIComponent : allLayoutList) {
            String paramName = templateUIComponent.paramName;
            if (paramName == null) {
                continue;
            } else if (paramName.equals("changeAtNextLogon")) {
                if (UACOptions.has("CHANGE_PWD_AT_NEXT_LOGON")) {
                    templateUIComponent.setValue((String) UACOptions
                            .get("CHANGE_PWD_AT_NEXT_LOGON"));
                }
            } else if (paramName.equals("cannotChange")) {
                if (UACOptions.has("CANNOT_CHANGE_PWD")) {
                    templateUIComponent.setValue((String) UACOptions
                            .get("CANNOT_CHANGE_PWD"));
                }
            } else if (paramName.equals("neverExpires")) {
                if (UACOptions.has("PWD_NEVER_EXPIRES")) {
                    templateUIComponent.setValue((String) UACOptions
                            .get("PWD_NEVER_EXPIRES"));
                }
            } else if (paramName.equals("accountDisabled")) {
                if (UACOptions.has("IS_ACCOUNT_DISABLED")) {
                    templateUIComponent.setValue((String) UACOptions
                            .get("IS_ACCOUNT_DISABLED"));
                }
            }
        }
    }

    /**
     * Builds a plain map keyed by the JSON flag names, not a JSONObject. Blank UI values are left
     * out rather than stored as empty, and this.value is not changed here.
     */
    protected Object getUIComponentValues(ArrayList<TemplateUIComponent> layoutList){
        HashMap<String,Object> attributeValue = new HashMap<>();
        for (TemplateUIComponent templateUIComponent : layoutList) {
            String paramName = templateUIComponent.paramName;
            if (paramName == null) {
                continue;
            }
            String value = templateUIComponent.value;
            if(StringUtils.isBlank(value)){
                continue;
            }else if (paramName.equals("changeAtNextLogon")) {
                attributeValue.put("CHANGE_PWD_AT_NEXT_LOGON",value);
            }else if (paramName.equals("cannotChange")) {
                attributeValue.put("CANNOT_CHANGE_PWD",value);
            }else if (paramName.equals("neverExpires")) {
                attributeValue.put("PWD_NEVER_EXPIRES",value);
            }else if (paramName.equals("accountDisabled")) {
                attributeValue.put("IS_ACCOUNT_DISABLED",value);
            }
        }
        return attributeValue;
    }

    @Override
    public void fillComponentNativeValues(Object value) throws DataAccessException {
        this.nativeValue = value;
        if (this.value == null) {
            this.fillUIComponentValues(value);
            this.toClientValue = value;
            this.templateValue = value; 
        } else {
            JSONObject uacOption = (JSONObject) this.value;
            // Under these optBoolean defaults, an empty value counts as the default set: never
            // expires true and the other three flags false. Only a value still at the defaults
            // lets the native value replace it. For example, {"PWD_NEVER_EXPIRES":"true"} is
            // replaced, but {"IS_ACCOUNT_DISABLED":"true"} is kept.
            if (uacOption.optBoolean("PWD_NEVER_EXPIRES", true) &&
                (uacOption.optBoolean("CHANGE_PWD_AT_NEXT_LOGON", false) == false) &&
                (uacOption.optBoolean("CANNOT_CHANGE_PWD", false) == false) &&
                (uacOption.optBoolean("IS_ACCOUNT_DISABLED", false) == false)){
                this.fillUIComponentValues(value);
                this.toClientValue = value;
                this.templateValue = value;
            }
        }

    }

    /**
     * Requires this.value to be set, since it is cast to JSONObject and read without a null check.
     * Each flag missing from it is shown as false, including Password never expires.
     */
    public JSONObject getUIDisplayValue() {
        JSONObject displayValue = new JSONObject();
        displayValue.put("LABEL", "UAC Options");
        JSONObject componentValue = (JSONObject) this.value;
        displayValue.put("TYPE", "MULTI_ATTRIBUTE");
        JSONArray values = new JSONArray();
        JSONObject value = new JSONObject();
        value.put("LABEL", "User must change password at next logon");
        value.put("VALUE", componentValue.optBoolean("CHANGE_PWD_AT_NEXT_LOGON", false));
        values.put(value);
        value = new JSONObject();
        value.put("LABEL", "User cannot change password");
        value.put("VALUE", componentValue.optBoolean("CANNOT_CHANGE_PWD", false));
        values.put(value);
        value = new JSONObject();
        value.put("LABEL", "Password never expires");
        value.put("VALUE", componentValue.optBoolean("PWD_NEVER_EXPIRES", false));
        values.put(value);
        value = new JSONObject();
        value.put("LABEL", "Account is disabled");
        value.put("VALUE", componentValue.optBoolean("IS_ACCOUNT_DISABLED", false));
        values.put(value);
        displayValue.put("VALUE",values);
        return displayValue;
    }

    @Override
    public boolean isModified(Object attributeValue,Object nativeValue){
        // With no native value, any non-null attribute value counts as a change.
        if (nativeValue == null) {
            if (attributeValue == null) {
                return false;
            } else {
                return true;
            }
        }
        // Both values must be JSONObjects holding string flags, as the casts below require.
        JSONObject jsonUserData = (JSONObject) attributeValue;
        JSONObject jsonDirectoryData = (JSONObject) nativeValue;
        // For each flag, presence on only one side counts as a change. When both sides have it,
        // the values are compared with Boolean.parseBoolean, so "TRUE" equals "true" and "no"
        // equals "false".
        if (jsonUserData.has("CHANGE_PWD_AT_NEXT_LOGON") != jsonDirectoryData.has("CHANGE_PWD_AT_NEXT_LOGON")) {
            return true;
        }
        if (jsonUserData.has("CHANGE_PWD_AT_NEXT_LOGON") && (Boolean
                .parseBoolean((String) jsonUserData.get("CHANGE_PWD_AT_NEXT_LOGON")) != Boolean
                .parseBoolean((String) jsonDirectoryData.get("CHANGE_PWD_AT_NEXT_LOGON")))) {
            return true;
        }
        if (jsonDirectoryData.has("CANNOT_CHANGE_PWD") != jsonUserData.has("CANNOT_CHANGE_PWD")) {
            return true;
        }
        if (jsonDirectoryData.has("CANNOT_CHANGE_PWD") && (Boolean
                .parseBoolean((String) jsonDirectoryData.get("CANNOT_CHANGE_PWD")) != Boolean
                .parseBoolean((String) jsonUserData.get("CANNOT_CHANGE_PWD")))) {
            return true;
        }
        if (jsonDirectoryData.has("PWD_NEVER_EXPIRES") != jsonUserData.has("PWD_NEVER_EXPIRES")) {
            return true;
        }
        if (jsonDirectoryData.has("PWD_NEVER_EXPIRES") && (Boolean
                .parseBoolean((String) jsonDirectoryData.get("PWD_NEVER_EXPIRES")) != Boolean
                    .parseBoolean((String) jsonUserData.get("PWD_NEVER_EXPIRES")))) {
            return true;
        }
        if (jsonDirectoryData.has("IS_ACCOUNT_DISABLED") != jsonUserData.has("IS_ACCOUNT_DISABLED")) {
            return true;
        }
        if (jsonDirectoryData.has("IS_ACCOUNT_DISABLED") && (Boolean
                .parseBoolean((String) jsonDirectoryData.get("IS_ACCOUNT_DISABLED")) != Boolean
                .parseBoolean((String) jsonUserData.get("IS_ACCOUNT_DISABLED")))) {
            return true;
        }
        // All four flags matched in both presence and meaning.
        return false;
    }
}
