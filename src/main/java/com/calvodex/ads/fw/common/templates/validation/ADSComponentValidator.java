package com.calvodex.ads.fw.common.templates.validation;

import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.TemplateComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the validations configured for each template component: every ComponentValidation that
 * applies to the current execution type names a public static method
 * (ComponentValidation, TemplateComponent, ADSComponentValidator) that throws a ValidationError
 * when the component's value is not valid. Validations run in their order; with
 * stopOnFirstError the run ends at the first error.
 */
public class ADSComponentValidator {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    protected LayoutDataProvider layoutDataProvider;
    protected String executionType = "TEMPLATE_ACTION";
    /**
     * The run stops at the first error unless this is set to false. It must not be set to null,
     * because it is unboxed in validate.
     */
    protected Boolean stopOnFirstError = true;
    private final ArrayList<TemplateComponent> components = new ArrayList<>();

    public ResourceBundle getRb() throws Exception {
        return getLayoutDataProvider().getResourceBundle();
    }

    public LayoutDataProvider getLayoutDataProvider() {
        if (layoutDataProvider == null) {
            layoutDataProvider = new LayoutDataProvider();
        }
        return layoutDataProvider;
    }

    public void setLayoutDataProvider(LayoutDataProvider layoutDataProvider) {
        this.layoutDataProvider = layoutDataProvider;
    }

    public void setStopOnFirstError(Boolean stopOnFirstError) {
        this.stopOnFirstError = stopOnFirstError;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    /** The components being validated, so one component's validation can look at another. */
    public ArrayList<TemplateComponent> getComponents() {
        return components;
    }

    public ValidationResult validateComponents(ADSTemplateComponentContainer templateComponents) {
        return validate(templateComponents.values());
    }

    public ValidationResult validateComponents(TemplateComponent[] templateComponents) {
        ArrayList<TemplateComponent> list = new ArrayList<>();
        Collections.addAll(list, templateComponents);
        return validate(list);
    }

    private ValidationResult validate(Collection<TemplateComponent> templateComponents) {
        // The list is replaced on every run, so getComponents sees only the latest call's
        // components. One instance should not run two validations at once.
        components.clear();
        components.addAll(templateComponents);
        ValidationResult result = new ValidationResult();
        for (TemplateComponent component : components) {
            // The validations are copied before sorting, so the component's own list keeps its
            // order. The sort uses ComponentValidation's natural ordering.
            ArrayList<ComponentValidation> validations = new ArrayList<>(component.getComponentValidations());
            Collections.sort(validations);
            for (ComponentValidation validation : validations) {
                // A validation with no execution type runs for every execution type.
                if (validation.executionType != null && !validation.executionType.isValidationNeeded(executionType)) {
                    continue;
                }
                // A validation that lacks a class or method name is skipped without any log.
                if (StringUtils.isBlank(validation.validationClassName) || StringUtils.isBlank(validation.validationMethodName)) {
                    continue;
                }
                ValidationError error = run(validation, component);
                if (error != null) {
                    result.add(error);
                    if (stopOnFirstError) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    private ValidationError run(ComponentValidation validation, TemplateComponent component) {
        try {
            // The method is looked up by these exact parameter types and invoked with no target.
            // It must therefore be public and static; otherwise the call fails, is logged, and
            // counts as passed.
            Method method = Class.forName(validation.validationClassName).getMethod(validation.validationMethodName,
                    ComponentValidation.class, TemplateComponent.class, ADSComponentValidator.class);
            method.invoke(null, validation, component, this);
        } catch (InvocationTargetException e) {
            // Only a ValidationError thrown by the method counts as a failure, and it is tagged
            // with its validation and component id. Any other exception is logged and yields no
            // error.
            if (e.getCause() instanceof ValidationError) {
                ValidationError error = (ValidationError) e.getCause();
                error.validationObject = validation;
                error.templateComponentId = component.templateComponentId;
                return error;
            }
            LOGGER.log(Level.SEVERE, "Validation " + validation.validationName + " failed to run", e.getCause());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Validation " + validation.validationName + " could not be called", e);
        }
        return null;
    }
}
