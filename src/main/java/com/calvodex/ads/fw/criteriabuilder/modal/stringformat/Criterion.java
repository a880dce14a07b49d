package com.calvodex.ads.fw.criteriabuilder.modal.stringformat;

/**
 * One condition of a criteria shown as text: "field operator value", with the application the
 * field belongs to ("" when none).
 */
public class Criterion {

    private final String appName;
    private final String fieldName;
    private final Object value;
    private final String operatorName;

    public Criterion(String appName, String fieldName, Object value, String operatorName) {
        // A null application name is stored as "", so getAppName never returns null; the other
        // fields are kept exactly as given.
        this.appName = appName == null ? "" : appName;
        this.fieldName = fieldName;
        this.value = value;
        this.operatorName = operatorName;
    }

    public String getAppName() {
        return appName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }

    public String getOperatorName() {
        return operatorName;
    }
}
