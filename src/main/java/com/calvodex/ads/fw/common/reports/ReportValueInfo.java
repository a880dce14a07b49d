/*
 * Holds a report field value together with its display name, image path and condition type as
 * plain strings with no checks; each setter stores its argument for the matching getter.
 */
package com.calvodex.ads.fw.common.reports;

/**
 * Provides details about the report field value and it's representation
 */
public class ReportValueInfo {
	private String fieldValue;
	private String displayName;
	private String imagePath;
	private String conditionType;

	public void setFieldValue(String val) {
		this.fieldValue = val;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}

	public java.lang.String getDisplayName() {
		return displayName;
	}

	public void setImagePath(String path) {
		this.imagePath = path;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Sets the value that getConditionType returns.
	 */
	public void setConditonType(String conditonType) {
		this.conditionType = conditonType;
	}

	public String getConditionType() {
		return conditionType;
	}
}
