package com.calvodex.ads.fw.common.templates.validation;

import com.calvodex.ads.fw.common.templates.TemplateComponent;

/**
 * Helpers for component validation methods.
 */
public class ADSTemplateComponentValidations {

    /** The component of that name among those being validated, or null when there is none. */
    public static TemplateComponent getDependentComponent(ADSComponentValidator componentValidator, String componentName) {
        // Only the components of the validator's current run are searched, and the first with that
        // name wins. A null componentName throws NullPointerException.
        for (TemplateComponent component : componentValidator.getComponents()) {
            if (componentName.equals(component.componentName)) {
                return component;
            }
        }
        return null;
    }
}
