/*
 * LogType holds one log type's ID, name, server value, predefined flag and priority. It is built
 * either from plain values or from a persistence Row, and each property has a getter and a setter.
 */
package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.persistence.Row;

public class LogType {
    private Long logTypeId;
    private String name;
    private String serverValue;
    private Boolean isPredefined;
    private Integer priority;

    /**
     * Leaves logTypeId null; only the Row constructor or setLogTypeId fills it.
     */
    public LogType(String displayGetName, String serverVal, Boolean isPredefined, Integer priority){
        this.name = displayGetName;
        this.serverValue = serverVal;
        this.isPredefined = isPredefined;
        this.priority = priority;
    }

    /**
     * Copies all five columns by cast. Because isPredefined and priority are boxed, null columns
     * stay null here instead of throwing.
     */
    public LogType(Row logTypeRow){
        this.logTypeId = (Long)logTypeRow.get("LOGTYPE_ID");
        this.name = (String)logTypeRow.get("NAME");
        this.serverValue = (String)logTypeRow.get("SERVER_VALUE");
        this.isPredefined = (Boolean)logTypeRow.get("IS_PREDEFINED");
        this.priority = (Integer)logTypeRow.get("PRIORITY");
    }

    public Long getLogTypeId() {
        return logTypeId;
    }

    public void setLogTypeId(Long logTypeId) {
        this.logTypeId = logTypeId;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerValue() {
        return serverValue;
    }

    public void setServerValue(String serverValue) {
        this.serverValue = serverValue;
    }

    /**
     * May return null, so callers that test it in a condition must check for null before unboxing.
     */
    public Boolean getPredefined() {
        return isPredefined;
    }

    public void setPredefined(Boolean predefined) {
        isPredefined = predefined;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
