/*
 * Mutable holder for one report field: its id, key, display name, types, and boolean flags that
 * describe how the field may be shown, clicked, filtered or searched. Values arrive only through
 * setters. A fresh instance therefore has null text fields and every flag false until it is
 * filled.
 */
package com.calvodex.ads.fw.common.reports;

public class ReportsFieldInfo {
    private Long fieldId = null;
    private String fieldKey = null;
    private String displayName = null;
    private String fieldType = null;
    private String runTimeType = null;
    private boolean isPredefined;
    private boolean isEnabled;
    private boolean isClickable;
    private boolean isMandatory;
    private boolean isFilterable;
    private boolean isSearchable;

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /**
     * Falls back to the field key when no display name was set. For example, key srcIp with no
     * display name shows srcIp. It returns null only when both values are null.
     */
    public String getDisplayName() {
        if(displayName == null)
            return fieldKey;
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getRunTimeType() {
        return runTimeType;
    }

    public void setRunTimeType(String runTimeType) {
        this.runTimeType = runTimeType;
    }

    public boolean isPredefined() {
        return isPredefined;
    }

    public void setPredefined(boolean predefined) {
        isPredefined = predefined;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * The parameter has a different name but sets the same flag that isEnabled returns.
     */
    public void setEnabled(boolean showField) {
        isEnabled = showField;
    }

    public boolean isClickable() {
        return isClickable;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public boolean isFilterable() {
        return isFilterable;
    }

    public void setFilterable(boolean filterable) {
        isFilterable = filterable;
    }

    public void setSearchable(boolean searchable) {
        isSearchable = searchable;
    }

    public boolean isSearchable() {
        return isSearchable;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }
}
