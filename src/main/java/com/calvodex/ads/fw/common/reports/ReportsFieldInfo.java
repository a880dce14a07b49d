/*
 * Holds the settings of one report field in a mutable bean whose plain getters and setters apply
 * no checks. Object fields start as null and boolean flags start as false, so a caller sees only
 * what it has set. The only logic is in the display name, which falls back to the field key when
 * no name was set. The list of ReportValueInfo entries is kept by reference, so the caller that
 * passed it in and any reader share the same list.
 */
package com.calvodex.ads.fw.common.reports;

import java.util.ArrayList;

public class ReportsFieldInfo
{
    /**
     * Null until set; nothing here fills in defaults.
     */
    private Long fieldId=null;
    private String fieldKey=null;
    private String displayName=null;
    private Integer fieldTypeClientID=null;
    private Integer runTimeTypeClientID=null;
    private String aggregationType=null;
    /**
     * Every boolean flag in this class is false until its setter is called, so a new instance
     * reports all of them as false.
     */
    private boolean isPredefined;
    private boolean isEnabled;
    private boolean isClickable;
    /**
     * Boxed and null until set; unboxing it to int while null throws NullPointerException.
     */
    private Integer size;
    private String sortType;
    private boolean isMandatory;
    private boolean isFilterable;
    private boolean isSearchable;
    private boolean isHidden;
    private boolean alwaysFetchData;
    private boolean isExcludedInExport;
    private String customExpression=null;
    /**
     * Holds the exact list passed to setReportViewDataRep, or null if none was set.
     */
    private ArrayList<ReportValueInfo> reportViewDataRepValue;
    private boolean isSortable;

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
     * With displayName null and fieldKey "amount", this returns "amount"; when both are null it
     * returns null.
     */
    public String getDisplayName() {
        if(displayName==null)
        {
            return this.fieldKey;
        }
        return displayName;
    }

    /**
     * With true, the display name as set, which may be null; with false, as getDisplayName().
     */
    public String getDisplayName(boolean returnOriginalValue) {
        return returnOriginalValue ? displayName : getDisplayName();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getFieldTypeClientID() {
        return fieldTypeClientID;
    }

    public void setFieldTypeClientID(Integer fieldTypeClientID) {
        this.fieldTypeClientID = fieldTypeClientID;
    }

    public Integer getRunTimeTypeClientID() {
        return runTimeTypeClientID;
    }

    public void setRunTimeTypeClientID(Integer runTimeTypeClientID) {
        this.runTimeTypeClientID = runTimeTypeClientID;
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

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isClickable() {
        return isClickable;
    }

    public boolean isSortable() {
        return isSortable;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public void setSortable(boolean sortable) {
        isSortable = sortable;
    }

    public void setAggregationType(String aggregationType){
        this.aggregationType=aggregationType;
    }

    public String getAggregationType(){
        return aggregationType;
    }

    public void setSize(Integer size){
        this.size=size;
    }

    public Integer getSize(){
        return size;
    }

    public void setSortType(String sortType){
        this.sortType=sortType;
    }

    public String getSortType(){
        return sortType;
    }

    public boolean isFilterable() {
        return isFilterable;
    }

    public void setFilterable(boolean filterable) {
        isFilterable = filterable;
    }

    public void setSearchable(boolean searchable){
        isSearchable=searchable;
    }

    public boolean isSearchable(){
         return isSearchable;
    }

    public void setHidden(boolean hidden){
        isHidden=hidden;
    }

    public boolean isHidden(){
         return isHidden;
    }

    /**
     * This is the setter for alwaysFetchData; its value is read back through
     * isDataBeFetchedAlways().
     */
    public void shouldDataBeFetchedAlways(boolean value){
        alwaysFetchData=value;
    }

    public boolean isDataBeFetchedAlways(){
        return alwaysFetchData;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }

    public boolean isExcludedInExport() {
        return isExcludedInExport;
    }

    public void setExcludedInExport(boolean excludedInExport) {
        isExcludedInExport = excludedInExport;
    }

    public String getCustomExpression() {
        return customExpression;
    }

    public void setCustomExpression(String customExpression) {
        this.customExpression = customExpression;
    }

    /**
     * Stores the given reference without copying, so later changes to the caller's list show
     * through getReportViewDataRep(); null is accepted.
     */
    public void setReportViewDataRep(ArrayList<ReportValueInfo> valueInfo){
        this.reportViewDataRepValue=valueInfo;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this object's state.
     */
    public ArrayList<ReportValueInfo> getReportViewDataRep(){
       return reportViewDataRepValue;
    }

}
