/*
 * Turns one SoD policy record, read from a persistence DataObject that holds a policy row and a
 * schedule-mapping row, into a mutable bean, and writes it back out as a JSON object with
 * snake_case keys. The protected constructor and from() both fill the fields through init. init
 * converts the integer columns to SODConstants enums through forValue and parses the RUN_FREQUENCY
 * text as JSON to get the customScheduler flag. Setters let callers build or change an instance
 * without a DataObject, and toJSON reads the fields as they stand when it is called.
 */
package com.calvodex.ads.fw.grc.models;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.grc.constants.SODConstants;

import org.json.JSONObject;

public class SODPolicyDetails {
    private Long sodPolicyId;
    private Long scheduleId;
    private String sodPolicyName;
    private String description;
    private String resolutionNote;
    private SODConstants.Priority priority;
    private SODConstants.ConflictConfig conflictDefnMethod;
    private SODConstants.ConflictCheckMethod conflictCheckMethod;
    private SODConstants.ConflictResolutionConfig conflictResolveMethod;
    /**
     * Comes from the "customScheduler" key of the run-frequency JSON, not from a column of its
     * own.
     */
    private boolean customScheduler;
    /**
     * Raw JSON text exactly as stored in RUN_FREQUENCY; init parses it but keeps the string
     * unchanged.
     */
    private String runFrequency;
    private Long createdBy;
    private Long createdAt;
    private Long modifiedBy;
    /**
     * Stays null when the RECENT_VIOLATIONS column is null, so callers must handle a missing
     * value.
     */
    private org.json.JSONObject recentViolations;
    private Long modifiedAt;

    /**
     * Leaves every reference field null and customScheduler false, so toJSON cannot be called
     * until the four enum fields are set.
     */
    public SODPolicyDetails() {
    }

    /**
     * Throws RESOURCE_NOT_FOUND for an empty DataObject before reading any row; from() has no such
     * check and passes the DataObject straight to init.
     */
    protected SODPolicyDetails(DataObject dataObject) throws Exception {
        if (dataObject.isEmpty()) {
            throw new ADSException(ADSInternalError.RESOURCE_NOT_FOUND, "SOD Policy not found");
        }
        init(dataObject);
    }

    public static SODPolicyDetails from(DataObject dataObject) throws Exception {
        SODPolicyDetails details = new SODPolicyDetails();
        details.init(dataObject);
        return details;
    }

    /**
     * Reads only the first row of the SoDPolicyDetails and SODPolicyVsScheduleMapping tables, so
     * the DataObject must carry both; any extra rows are ignored.
     */
    private void init(DataObject dataObject) throws Exception {
        Row sodPolicyRow = dataObject.getFirstRow("SoDPolicyDetails");
        Row scheduleMappingRow = dataObject.getFirstRow("SODPolicyVsScheduleMapping");

        sodPolicyId = (Long) sodPolicyRow.get("UNIQUE_ID");
        // This is the only field taken from the mapping row, read with getLong; every other field
        // comes from the policy row through casts or getInt.
        scheduleId = scheduleMappingRow.getLong("SCHEDULE_ID");
        sodPolicyName = (String) sodPolicyRow.get("POLICY_NAME");
        description = (String) sodPolicyRow.get("DESCRIPTION");
        resolutionNote = (String) sodPolicyRow.get("RESOLUTION_NOTE");
        // The stored integer codes become enum constants here; the code-to-constant mapping lives
        // in each enum's forValue.
        priority = SODConstants.Priority.forValue(sodPolicyRow.getInt("PRIORITY"));
        conflictDefnMethod = SODConstants.ConflictConfig.forValue(sodPolicyRow.getInt("CONFLICT_DEFN_METHOD"));
        conflictCheckMethod = SODConstants.ConflictCheckMethod.forValue(sodPolicyRow.getInt("CONFLICT_CHECK_METHOD"));
        conflictResolveMethod = SODConstants.ConflictResolutionConfig.forValue(sodPolicyRow.getInt("CONFLICT_RESOLVE_METHOD"));
        createdBy = (Long) sodPolicyRow.get("CREATED_BY");
        createdAt = (Long) sodPolicyRow.get("CREATED_TIME");
        modifiedAt = (Long) sodPolicyRow.get("MODIFIED_TIME");
        modifiedBy = (Long) sodPolicyRow.get("MODIFIED_BY");
        runFrequency = (String) sodPolicyRow.get("RUN_FREQUENCY");
        // RUN_FREQUENCY must hold JSON object text, or the parse throws and construction fails;
        // for example {"customScheduler":true} gives true, while {} gives false through the
        // optBoolean default.
        JSONObject runFrequencyJSON = new JSONObject(runFrequency);
        this.customScheduler = runFrequencyJSON.optBoolean("customScheduler",false);

        // toString lets the stored value be parsed as JSON text whatever type the row returns it
        // as.
        if (sodPolicyRow.get("RECENT_VIOLATIONS") != null) {
            this.recentViolations = new JSONObject(sodPolicyRow.get("RECENT_VIOLATIONS").toString());
        }

    }

    public Long getSodPolicyId() {
        return sodPolicyId;
    }

    public void setSodPolicyId(Long sodPolicyId) {
        this.sodPolicyId = sodPolicyId;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getRunFrequency() {
        return runFrequency;
    }

    public void setRunFrequency(String runFrequency) {
        this.runFrequency = runFrequency;
    }

    public String getSodPolicyName() {
        return sodPolicyName;
    }

    public void setSodPolicyName(String sodPolicyName) {
        this.sodPolicyName = sodPolicyName;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResolutionNote() {
        return resolutionNote;
    }

    public void setResolutionNote(String resolutionNote) {
        this.resolutionNote = resolutionNote;
    }

    public SODConstants.Priority getPriority() {
        return priority;
    }

    public void setPriority(SODConstants.Priority priority) {
        this.priority = priority;
    }

    public SODConstants.ConflictConfig getConflictDefnMethod() {
        return conflictDefnMethod;
    }

    public void setConflictDefnMethod(SODConstants.ConflictConfig conflictDefnMethod) {
        this.conflictDefnMethod = conflictDefnMethod;
    }

    public SODConstants.ConflictCheckMethod getConflictCheckMethod() {
        return conflictCheckMethod;
    }

    public void setConflictCheckMethod(SODConstants.ConflictCheckMethod conflictCheckMethod) {
        this.conflictCheckMethod = conflictCheckMethod;
    }

    public SODConstants.ConflictResolutionConfig getConflictResolveMethod() {
        return conflictResolveMethod;
    }

    public void setConflictResolveMethod(SODConstants.ConflictResolutionConfig conflictResolveMethod) {
        this.conflictResolveMethod = conflictResolveMethod;
    }

    public boolean getCustomScheduler() {
        return customScheduler;
    }

    public void setCustomScheduler(boolean customScheduler) {
        this.customScheduler = customScheduler;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public org.json.JSONObject getRecentViolations() {
        return recentViolations;
    }

    public void setRecentViolations(JSONObject recentViolations) {
        this.recentViolations = recentViolations;
    }

    public Long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /**
     * Enum fields are written with name(), so priority and the three method fields must be
     * non-null here. Fields left null, such as recentViolations, are dropped from the output,
     * because org.json's put removes the key for a null value. runFrequency and customScheduler
     * are not written.
     */
    public org.json.JSONObject toJSON() {
        org.json.JSONObject sodPolicyJSON = new org.json.JSONObject();
        sodPolicyJSON.put("id", sodPolicyId);
        sodPolicyJSON.put("schedule_id", scheduleId);
        sodPolicyJSON.put("name", sodPolicyName);
        sodPolicyJSON.put("description", description);
        sodPolicyJSON.put("resolution_note", resolutionNote);
        sodPolicyJSON.put("priority", priority.name());
        sodPolicyJSON.put("conflict_defn_method", conflictDefnMethod.name());
        sodPolicyJSON.put("conflict_check_method", conflictCheckMethod.name());
        sodPolicyJSON.put("conflict_resolve_method", conflictResolveMethod.name());
        sodPolicyJSON.put("created_by", createdBy);
        sodPolicyJSON.put("created_time", createdAt);
        sodPolicyJSON.put("recent_violation", recentViolations);
        sodPolicyJSON.put("last_modified_time", modifiedAt);
        sodPolicyJSON.put("last_modified_by", modifiedBy);
        return sodPolicyJSON;
    }

}
