package com.calvodex.aiagent.common.tools.data;

import com.calvodex.aiagent.common.constants.Copyable;

/**
 * A parameter of a tool's function: its name, data type (such as "STRING" or "STRING_ARRAY"),
 * description, whether it is required, its default, and the value the model gave for one call.
 */
public class ToolParameter implements Copyable<ToolParameter> {

    private String name;
    private String classType;
    private String description;
    private boolean required;
    private String defaultValue;
    private Object value;

    public String getName() {
        return this.name;
    }

    public ToolParameter setName(String name) {
        this.name = name;
        return this;
    }

    public String getClassType() {
        return this.classType;
    }

    public ToolParameter setClassType(String classType) {
        this.classType = classType;
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public ToolParameter setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean isRequired() {
        return this.required;
    }

    public ToolParameter setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public ToolParameter setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /** The value for the call; the default when none was given. */
    public Object getValue() {
        // A null value falls back to the default, which is a String whatever the class type.
        // Setting null again brings the default back.
        return this.value != null ? this.value : this.defaultValue;
    }

    public ToolParameter setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public ToolParameter shallowCopy() {
        // The new parameter refers to the same value object; the value itself is not copied.
        return new ToolParameter().setName(this.name).setClassType(this.classType).setDescription(this.description)
                .setRequired(this.required).setDefaultValue(this.defaultValue).setValue(this.value);
    }

    /** A separate parameter object with the same definition and value. */
    @Override
    public ToolParameter deepCopy() {
        // Same as shallowCopy: both copies share the value object.
        return shallowCopy();
    }

    @Override
    public String toString() {
        // Leaves out the description, default and value.
        return this.name + ":" + this.classType + (this.required ? " (required)" : "");
    }
}
