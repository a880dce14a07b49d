/*
 * Immutable pair of a unit's internal name and its display name; both are set once in the
 * constructor.
 */
package com.calvodex.ads.fw.common.logtypefields;

public class FieldUnit {

    String unitName;
    String displayName;

    public FieldUnit(String unitName, String displayName) {

        this.unitName = unitName;
        this.displayName = displayName;
    }

    public String getUnitName() {

        return this.unitName;
    }

    public String getDisplayName() {

        return this.displayName;
    }
}
