/*
 * Maps a template component to the function that turns its submitted value into the value stored
 * for a task. getComponentHandlingFunction switches on the component name and returns one of five
 * static lambdas, each implementing MgmtFwComponentDataHandler. Callers then invoke
 * handleComponentData with the component and its raw value. The handlers hold no state, so the
 * same instance goes to every caller.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.component;

import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.wsmfw.apf.templates.uicomponents.PasswordComponent;

import java.util.Objects;

import org.json.JSONObject;

public class ComponentHandlerImpl {
    /**
     * Several popup-style names share managerHandler, and E-MAIL and LOGON_NAME share
     * emailHandler. Any name not listed falls to defaultHandler and comes back as its string form.
     */
    public static MgmtFwComponentDataHandler getComponentHandlingFunction(TemplateComponent templateComponent) {
        switch (templateComponent.getComponentName()) {
        case "PASSWORD":
            return passwordHandler;
        case "MANAGER":
        case "ZOHO_MANAGER_POPUP":
        case "AZURE_LICENSE_POPUP":
        case "AZURE_MANAGER_POPUP":
        case "AZURE_ROLE_POPUP":
        case "AZURE_GROUP_POPUP":
        case "AZURE_ADDRESS_BOOK_POLICY":
        case "AZURE_RETENTION_POLICY":
        case "AZURE_SHARING_POLICY":
        case "GROUP_MEMBERSHIP_POPUP":
            return managerHandler;
        case "E-MAIL":
        case "LOGON_NAME":
            return emailHandler;
        case "TITLE":
        case "OFFICE":
        case "COMPANY":
            return defaultTemplateValueHandler;
        default:
            return defaultHandler;
        }
    }

    public static MgmtFwComponentDataHandler passwordHandler = (templateComponent, value) -> PasswordComponent.getPassword((JSONObject) value);

    // Returns the last key found under the entries of "selectedList".
    public static MgmtFwComponentDataHandler managerHandler = (templateComponent, value) -> {
        // The value is reparsed from its string form, so it may be a JSONObject or its JSON text.
        // Each entry of selectedList must itself be an object whose keys are the candidates. An
        // empty selectedList yields null.
        JSONObject attributeValueJson = new JSONObject(value.toString()).getJSONObject("selectedList");
        String manager = null;
        for (String s : attributeValueJson.keySet()) {
            JSONObject managerObject = attributeValueJson.getJSONObject(s);
            for (String GUID : managerObject.keySet()) {
                manager = GUID;
            }
        }
        return manager;
    };

    // "-1" stands for no selected value.
    public static MgmtFwComponentDataHandler defaultTemplateValueHandler = (templateComponent, value) -> {
        if (!Objects.isNull(value)) {
            if (value.toString().equals("-1")) {
                return null;
            }
            return value.toString();
        } else {
            return null;
        }
    };


    /**
     * Expects a JSONObject with string NAME and DOMAIN entries, so NAME n and DOMAIN d give "n@d".
     * A missing key makes JSONObject.get throw JSONException.
     */
    public static MgmtFwComponentDataHandler emailHandler = (templateComponent, value) -> {
        JSONObject attributeValueJson = (JSONObject) value;
        String domain = (String) attributeValueJson.get("DOMAIN");
        String name = (String) attributeValueJson.get("NAME");
        return name + "@" + domain;
    };

    /**
     * There is no null check here, so a null value makes toString throw NullPointerException.
     */
    public static MgmtFwComponentDataHandler defaultHandler = (templateComponent, value) -> value.toString();

}
