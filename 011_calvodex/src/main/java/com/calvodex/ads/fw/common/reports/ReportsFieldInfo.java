/*
 * Describes one report field by extending the log-type Field with display and behaviour settings.
 * These cover aggregation, icon and colour styles, a redirect target report, size, sort type,
 * several boolean flags and a list of ReportValueInfo entries. Some accessors are aliases over
 * Field state: the field key is Field's name, the client type ID is its es type client ID, and the
 * predefined flag is its predefined field flag. Either accessor of such a pair reads and writes
 * the same value. No method needs another called first.
 */
package com.calvodex.ads.fw.common.reports;

import com.calvodex.ads.fw.common.logtypefields.Field;

import java.util.ArrayList;

public class ReportsFieldInfo extends Field  {

    /**
     * Reads Field's name, so setFieldKey and Field's own name setter change the same value.
     */
    public String getFieldKey() {
        return getName();
    }

    public void setFieldKey(String fieldKey) {
        setName(fieldKey);
    }

    /**
     * Uses the fallback form: a null stored display name is replaced by the field key, so a field
     * named src_port with no display name shows src_port.
     */
    public String getDisplayName() {
        return getDisplayName(false);
    }

    /**
     * With true the stored display name returns as is, even null; with false a non-null stored
     * name still wins and only null falls back to getName(); super is required, since a plain
     * getDisplayName() would re-enter the no-argument override and recurse forever.
     */
    public String getDisplayName(boolean returnOriginalValue) {
        if (returnOriginalValue || super.getDisplayName() != null) {
            return super.getDisplayName();
        }
        return getName();
    }

    /**
     * Delegates to the es type client ID, so both accessor pairs share one value.
     */
    public Integer getFieldTypeClientID() {
        return this.getEsTypeClientID();
    }

    public void setFieldTypeClientID(Integer fieldTypeClientID) {
        this.setEsTypeClientID(fieldTypeClientID);
    }

    /**
     * Delegates to Field's predefined field flag rather than keeping its own field.
     */
    public boolean isPredefined() {
        return super.isPredefinedField();
    }

    public void setPredefined(boolean predefined) {
        super.setPredefinedField(predefined);
    }

    /**
     * Object-typed settings start null; primitive booleans start false except those initialised to
     * true.
     */
    private String aggregationType = null;
    private String iconStyle = null;
    private String colorStyle = null;
    private Long redirectingReportID = null;
    private boolean isEnabled;
    /**
     * Clickable, sortable, aggregatable and filterable start true; every other boolean flag starts
     * false until set.
     */
    private boolean isClickable = true;
    /**
     * Boxed, so it stays null until set; unboxing getSize() into an int before then throws
     * NullPointerException.
     */
    private Integer size;
    private String sortType;
    private boolean isMandatory;
    private boolean isFilterable = true;
    private boolean isSearchable;
    private boolean isHidden;
    private boolean alwaysFetchData;
    private boolean isExcludedInExport;
    private String customExpression = null;
    private String colorCode = null;
 
    /**
     * The setter stores the caller's list reference itself, so later changes to that list show
     * through the getter.
     */
    private ArrayList<ReportValueInfo> reportViewDataRepValue;
    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean showField) {
        this.isEnabled = showField;
    }

    private boolean isSortable = true;
    private boolean isAggregatable = true;

    public boolean isClickable() {
        return isClickable;
    }

    public boolean isSortable() {
        return isSortable;
    }

    public boolean isAggregatable() {
        return isAggregatable;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public void setSortable(boolean sortable) {
        isSortable = sortable;
    }

    public void setAggregatable(boolean aggregatable) {
        this.isAggregatable = aggregatable;
    }

    public void setAggregationType(String aggregationType) {
        this.aggregationType = aggregationType;
    }

    public String getAggregationType() {
        return aggregationType;
    }

    public String getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(String iconStyle) {
        this.iconStyle = iconStyle;
    }

    public String getColorStyle() {
        return colorStyle;
    }

    public void setColorStyle(String colorStyle) {
        this.colorStyle = colorStyle;
    }

    public Long getRedirectingReportID() {
        return redirectingReportID;
    }

    public void setRedirectingReportID(Long redirectingReportID) {
        this.redirectingReportID = redirectingReportID;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getSize() {
        return size;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getSortType() {
        return sortType;
    }

    public boolean isFilterable() {
        return isFilterable;
    }

    public void setFilterable(boolean isFilterable) {
        this.isFilterable = isFilterable;
    }

    public void setSearchable(boolean searchable) {
        this.isSearchable = searchable;
    }

    public boolean isSearchable() {
        return isSearchable;
    }

    public void setHidden(boolean pseudo) {
        isHidden = pseudo;
    }

    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Despite its question-like name this is the setter for alwaysFetchData; isDataBeFetchedAlways
     * reads it back.
     */
    public void shouldDataBeFetchedAlways(boolean value) {
        alwaysFetchData = value;
    }

    public boolean isDataBeFetchedAlways() {
        return alwaysFetchData;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public void setMandatory(boolean isMandatory) {
        this.isMandatory = isMandatory;
    }

    public boolean isExcludedInExport() {
        return isExcludedInExport;
    }

    public void setExcludedInExport(boolean excludedInExport) {
        this.isExcludedInExport = excludedInExport;
    }

    public String getCustomExpression() {
        return customExpression;
    }

    public void setCustomExpression(String customExpression) {
        this.customExpression = customExpression;
    }

    public void setReportViewDataRep(ArrayList<ReportValueInfo> valueInfo) {

        this.reportViewDataRepValue = valueInfo;
    }
    public ArrayList<ReportValueInfo> getReportViewDataRep() {

        return this.reportViewDataRepValue;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

}
