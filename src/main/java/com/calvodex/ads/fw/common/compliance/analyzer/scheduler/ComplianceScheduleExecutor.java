/*
 * Base class for schedule steps. init loads the source list for a policy when none was set and
 * passes it to the subclass's execute as SOURCE_LIST together with POLICY_ID. It throws when
 * execute reports ERROR true. setComplete passes a status to the schedule status update and marks
 * the step done.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ComplianceScheduleExecutor {
    protected boolean isComplete = false;
    protected Long scheduleId;
    protected static Logger LOGGER;
    /**
     * Holds the sources for execute. Setting it through setCriteria before init skips the database
     * lookup.
     */
    protected JSONArray criteria;

    public ComplianceScheduleExecutor(Long scheduleId){
        this.scheduleId = scheduleId;
        LOGGER = Logger.getLogger(this.getClass().getName());
    }

    public abstract JSONObject execute(JSONObject domainList) throws Exception;

    protected abstract boolean setResults(JSONObject results);

    public boolean isComplete(){
        return isComplete;
    }

    public void setCriteria(JSONArray criteria) {
        this.criteria = criteria;
    }

    public void init(Long policyId) throws Exception {
        if(criteria == null){
            criteria = ComplianceDBUtil.getConfiguredSourceList(policyId);
        }
        // execute must return an ERROR key, because JSONObject.getBoolean throws JSONException
        // when it is missing.
        if(execute(new JSONObject().put("SOURCE_LIST",criteria).put("POLICY_ID",policyId)).getBoolean("ERROR"))
            throw new Exception("Exception in " + this.getClass().getSimpleName());
    }

    public void setComplete(String status){
        try {
            ComplianceSchedulerUtil.updateScheduleStatus(scheduleId, status);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while updating schedule status | {0}", e);
        }
        // Set even when the status update fails or the status is FAILED, so getCurrentStatus then
        // reports COMPLETED.
        isComplete = true;
    }

    public String getCurrentStatus(){
        return isComplete ? "COMPLETED" : "RUNNING";
    }
}
