/*
 * Holds the settings of one input parameter as a plain mutable bean; SubOperationImpl.validate
 * reads them to apply defaults, drop ignored or n_a inputs and choose summary attributes, and its
 * delegation check reads the name and data type.
 */
package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.db.ColumnDataType;

/**
 * Details of parameter of cmdlet represented by SubOperation
 */
public class Parameter {

    /**
     * Key used to read the value from the input JSON; the delegation check looks it up lowercased
     * in the delegated-values map.
     */
    private String name;
    /**
     * Steers validation: IDENTITY_COLLECTION keeps an ignored parameter in play, MULTI_SELECT,
     * ROLE_OBJECT_ID and MULTI_SELECT_UI values are split on commas for the delegation check, and
     * MULTI_SELECT_UI is never listed in the summary attributes.
     */
    private ColumnDataType dataType;
    /**
     * When true, validate lists the parameter in the summary attributes even if its input value is
     * null or absent.
     */
    private boolean nullable;
    private boolean closeWithQuotes;
    private boolean identity;
    private boolean mandatory;
    /**
     * validate removes an ignored parameter's input unless macroReplacementOnly is set and skips
     * its other checks; validate also sets this to true when the input value is n_a, and the
     * change stays on this object.
     */
    private boolean ignored;
    /**
     * Applied by validate only when the input lacks the key and its string form is not blank, so a
     * Boolean false or a 0 is applied but an empty string is not.
     */
    private Object defaultValue;
    private String valueDisplayName;
    private String msgIfNull;
    private String msgIfWrong;
    private Long ruleId;
    private String cmdletParamName;
    private String restApiParamName;
    /**
     * Name written into the ATTRIBUTES list that validate builds, while name is the one used for
     * input lookups.
     */
    private String nameWithCase;
    private boolean includeInSummaryView;

    /**
     * Lets an ignored parameter keep its value in the input instead of being removed.
     */
    private boolean macroReplacementOnly;

    private boolean readOnly = false;
    private boolean isForOutput = false;

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Returns null when no default is set; validate treats null and blank results alike and then
     * applies no default.
     */
    public String getDefaultValueAsString() {
        return (this.defaultValue != null) ? this.defaultValue.toString() : null;
    }

    public String getName() {
        return name;
    }

    public ColumnDataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCloseWithQuotes() {
        return closeWithQuotes;
    }

    public boolean isIdentity() {
        return identity;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public String getMsgIfNull() {
        return msgIfNull;
    }

    public String getMsgIfWrong() {
        return msgIfWrong;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public String getCmdletParamName() {
        return cmdletParamName;
    }

    public String getRestApiParamName() {
        return restApiParamName;
    }

    public String getNameWithCase() {
        return nameWithCase;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDataType(ColumnDataType dataType) {
        this.dataType = dataType;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setCloseWithQuotes(boolean closeWithQuotes) {
        this.closeWithQuotes = closeWithQuotes;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setMsgIfNull(String msgIfNull) {
        this.msgIfNull = msgIfNull;
    }

    public void setMsgIfWrong(String msgIfWrong) {
        this.msgIfWrong = msgIfWrong;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public void setCmdletParamName(String cmdletParamName) {
        this.cmdletParamName = cmdletParamName;
    }

    public void setRestApiParamName(String restApiParamName) {
        this.restApiParamName = restApiParamName;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public void setNameWithCase(String nameWithCase) {
        this.nameWithCase = nameWithCase;
    }

    public boolean isIncludeInSummaryView() {
        return this.includeInSummaryView;
    }

    public void setIncludeInSummaryView(boolean includeInSummaryView) {
        this.includeInSummaryView = includeInSummaryView;
    }

    public boolean isMacroReplacementOnly() {
        return macroReplacementOnly;
    }

    public void setMacroReplacementOnly(boolean macroReplacementOnly) {
        this.macroReplacementOnly = macroReplacementOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isForOutput() {
        return isForOutput;
    }

    public void setForOutput(boolean isForOutput) {
        this.isForOutput = isForOutput;
    }

    public String getValueDisplayName() {
        return valueDisplayName;
    }

    public void setValueDisplayName(String valueDisplayName) {
        this.valueDisplayName = valueDisplayName;
    }

}
