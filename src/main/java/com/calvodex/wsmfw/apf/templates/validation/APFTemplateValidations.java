/*
 * Runs template-level checks that look at the whole set of components in a template rather than
 * one value, and throws ValidationError with a localized message on the first problem.
 * MandatoryComponentDeleted compares the field tray definitions of the apps attached to the
 * template with the components actually present, so a mandatory field missing from the layout is
 * reported with its label and group. SFEmailValidationForModificationTemplate rejects an E-MAIL
 * component that has been changed or given a naming format. Both read messages from the template
 * validator's resource bundle and components from its container.
 */
package com.calvodex.wsmfw.apf.templates.validation;

import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateValidator;
import com.calvodex.ads.fw.common.templates.validation.ValidationError;
import com.calvodex.wsmfw.apf.templates.APFLayoutDataProvider;
import com.calvodex.wsmfw.apf.templates.FieldTrayHandler;
import com.calvodex.wsmfw.apf.templates.namingformat.UIComponentNamingFormatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFTemplateValidations
{
    /**
     * Builds the set of APP_IDs attached to the template from the layout data provider, which must
     * be an APFLayoutDataProvider for the cast to succeed. It also builds the list of component
     * IDs present in the container.
     */
    public static void MandatoryComponentDeleted(ADSTemplateValidator templateValidator) throws Exception {
        ResourceBundle rb = templateValidator.getRb();
        JSONArray fieldTrayList = FieldTrayHandler.getMultiDirectoryFieldTray(templateValidator.templateTypeId);
        HashSet<Long> selectedAppList = new HashSet();
        APFLayoutDataProvider layoutDataProvider = (APFLayoutDataProvider)templateValidator.getLayoutDataProvider();
        ArrayList<HashMap<String, Object>> templateAppDetails = layoutDataProvider.getTemplateAppDetails();

        for (HashMap<String, Object> appDetail : templateAppDetails) {
            selectedAppList.add((Long)appDetail.get("APP_ID"));
        }

        ADSTemplateComponentContainer components = templateValidator.getTemplateComponentContainer();

        List<Long> layoutFieldIds = new ArrayList(components.keySet());
        // Walks each tray of an attached app through TAB_ARRAY, CHILD_ARRAY, GROUPS_ARRAY and
        // COMPONENTS_ARRAY, and skips trays of apps not on the template. The first two arrays are
        // optional, while getJSONArray throws if a child tab lacks GROUPS_ARRAY or a group lacks
        // COMPONENTS_ARRAY.
        for (Object directoryTray : fieldTrayList) {
            JSONObject directoryTrayObj = (JSONObject)directoryTray;

            if(selectedAppList.contains(directoryTrayObj.getLong("APP_ID"))) {
                if (directoryTrayObj.has("TAB_ARRAY")) {
                    JSONArray tabsArray = directoryTrayObj.getJSONArray("TAB_ARRAY");

                    for (Object tabArrayObject : tabsArray) {
                        JSONObject tabArray = (JSONObject)tabArrayObject;
                        if (tabArray.has("CHILD_ARRAY")) {
                            JSONArray childArray = tabArray.getJSONArray("CHILD_ARRAY");

                            for (Object childTabObject : childArray) {
                                JSONArray groupArray = ((JSONObject)childTabObject).getJSONArray("GROUPS_ARRAY");
                                for (Object groupObject : groupArray) {
                                    JSONArray componentsArray = ((JSONObject)groupObject).getJSONArray("COMPONENTS_ARRAY");
                                    for (Object componentObject : componentsArray) {
                                        JSONObject component = (JSONObject)componentObject;
                                        // A tray component flagged IS_MANDATORY or
                                        // HAS_MANDATORY_FIELDS must have its TEMPLATE_COMPONENT_ID
                                        // among the layout's keys; optBoolean gives false when a
                                        // flag is absent. Otherwise the error names the
                                        // component's LABEL and the group's DISPLAY_NAME.
                                        if ((Boolean.valueOf(component.optBoolean("IS_MANDATORY")).booleanValue() || Boolean.valueOf(component.optBoolean("HAS_MANDATORY_FIELDS")).booleanValue()) &&
                                                !layoutFieldIds.contains( (Long)component.get("TEMPLATE_COMPONENT_ID")))
                                            throw new ValidationError(rb.getString("ads.template.validation.mandatory_field_check"), new Object[] { component.get("LABEL") , ((JSONObject)groupObject).get("DISPLAY_NAME") });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void SFEmailValidationForModificationTemplate(ADSTemplateValidator templateValidator) throws Exception {
        ResourceBundle rb = templateValidator.getRb();
        ADSTemplateComponentContainer components = templateValidator.getTemplateComponentContainer();

        for (TemplateComponent component : components.values()) {
            // Fails if the E-MAIL component's value differs from its native value, or if its first
            // UI component has a naming format ID other than 0. The naming format is read only
            // when the value is unchanged, and the cast requires that UI component to implement
            // UIComponentNamingFormatInterface.
            if (component.componentName.equals("E-MAIL") &&
                    (component.isModified(component.value, component.nativeValue) || ((UIComponentNamingFormatInterface)component.getTemplateUIComponents().get(0)).getNamingFormatId().longValue() != 0L))
                throw new ValidationError(rb.getString("idmpod.validation.template.email_cannot_be_modified"), new Object[0]);
        }
    }
}
