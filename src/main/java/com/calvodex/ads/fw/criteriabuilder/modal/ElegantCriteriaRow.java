/*
 * Extends a criteria row with an application display name and a field display name, both
 * defaulting to empty. The inherited init and toJSONObject neither read nor write these two
 * fields.
 */
package com.calvodex.ads.fw.criteriabuilder.modal;

public class ElegantCriteriaRow extends ADSCriteriaRow{

    private String appDisplayName = "";

    private String fieldDisplayName = "";

    public String getAppDisplayName() {
        return appDisplayName;
    }

    public void setAppDisplayName(String appDisplayName) {
        this.appDisplayName = appDisplayName;
    }

    public String getFieldDisplayName() {
        return fieldDisplayName;
    }

    public void setFieldDisplayName(String fieldDisplayName) {
        this.fieldDisplayName = fieldDisplayName;
    }
}
