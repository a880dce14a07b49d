/*
 * Base for compliance schedule jobs: init fixes the policy, works out which sources to run against
 * and hands them to the subclass's execute. An ERROR flag in execute's reply is turned into an
 * exception. Subclasses report the final state through setComplete, which writes the status for
 * the policy and schedule and sets isComplete, read back by isComplete and getCurrentStatus.
 * setScheduleSourceList, if used, must be called before init, and init must run before setComplete
 * because the status update needs compliancePolicyId.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ComplianceScheduleExecutor {
    protected boolean isComplete = false;
    protected Long scheduleId;
    private static final Logger LOGGER = Logger.getLogger(ComplianceScheduleExecutor.class.getName());
    protected JSONArray scheduleSourceList;
    protected Long compliancePolicyId;
    public ComplianceScheduleExecutor(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public abstract JSONObject execute(JSONObject scheduleData) throws Exception;

    public abstract boolean setResults(JSONObject results);

    public boolean isComplete() {
        return isComplete;
    }

    public void setScheduleSourceList(JSONArray scheduleSourceList) {
        this.scheduleSourceList = scheduleSourceList;
    }

    public void init(Long compliancePolicyId) throws Exception {
        this.compliancePolicyId = compliancePolicyId;
        // With no preset list, sources are gathered from the policy's criteria linked to this
        // schedule; a preset list is instead taken as domain ids, and each entry is replaced in
        // place by its domain name.
        if(scheduleSourceList == null) {
            scheduleSourceList = new JSONArray();
            ComplianceData complianceData = new ComplianceData(compliancePolicyId);
            DataObject dataObject = complianceData.getDataObject();
            Iterator<?> iterator = dataObject.getRows("FwCompliancePolicyVsCriteria", new Criteria(Column.getColumn("FwCompliancePolicyCriteriaVsSchedule", "SCHEDULE_ID"), this.scheduleId, 0), new Join("FwCompliancePolicyCriteriaVsSchedule", "FwCompliancePolicyVsCriteria", new String[]{"POLICY_VS_CRITERIA_ID"}, new String[]{"MAP_ID"}, 2));
            List<String> sourceCriteriaList = new ArrayList<>();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // Rows for other policies sharing the schedule are skipped; the criteria name is
                // read from the FwSourceCriteria row related to each kept row.
                if (row.get("POLICY_ID").equals(compliancePolicyId)) {
                    sourceCriteriaList.add(String.valueOf(dataObject.getRow("FwSourceCriteria", row).get("CRITERIA_NAME")));
                }
            }

            for (String sourceCriteria : sourceCriteriaList) {
                JSONObject selectedSourceData = complianceData.getSelectedSourceData(sourceCriteria);
                if (selectedSourceData != null) {
                    JSONArray groupData = selectedSourceData.optJSONArray("GROUP_DATA");
                    List<String> sourceList = new ArrayList<>();
                    for (int i = 0; i < groupData.length(); i++) {
                        JSONArray elements = groupData.getJSONObject(i).optJSONArray("ELEMENTS");
                        for (int k = 0; k < elements.length(); k++) {
                            // domainList elements resolve ELEMENT_ID to a domain name, windowsList
                            // elements use DETAILS.DOMAIN (empty when absent), and any other
                            // criteria use ELEMENT_ID as it is.
                            String sourceName = sourceCriteria.equals("domainList") ? ComplianceRuleADGPOUtil.getDomainName(elements.getJSONObject(k).getString("ELEMENT_ID")) : sourceCriteria.equals("windowsList") ? elements.getJSONObject(k).optJSONObject("DETAILS", new JSONObject()).optString("DOMAIN") : elements.getJSONObject(k).get("ELEMENT_ID").toString();
                            // Empty names are dropped and duplicates are removed within one
                            // criteria, so elements with ELEMENT_IDs 7, 7 and 9 yield two names.
                            if (!sourceName.isEmpty() && !sourceList.contains(sourceName)) {
                                sourceList.add(sourceName);
                            }
                        }
                    }
                    JSONUtil.concatJSONArray(scheduleSourceList, JSONUtil.convertListToJSONArray(sourceList), false);
                }
            }
        }
        else{
            for(int i=0;i<scheduleSourceList.length();i++) {
                scheduleSourceList.put(i, ComplianceRuleADGPOUtil.getDomainName(scheduleSourceList.getString(i)));
            }
        }
        // A reply with ERROR true becomes an exception naming the concrete class; a missing ERROR
        // key counts as success because optBoolean defaults to false.
        if(this.execute(new JSONObject().put("SOURCE_LIST",scheduleSourceList).put("POLICY_ID" , compliancePolicyId)).optBoolean("ERROR")){
            throw new Exception("Exception in ComplianceScheduleExecutor Impl Class | " + this.getClass().getSimpleName());
        }
    }

    /**
     * A failed status write is only logged, and isComplete is still set afterwards.
     */
    public void setComplete(String status) {
		try {
			ComplianceSchedulerUtil.updateScheduleStatus(compliancePolicyId, scheduleId, status);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while updating schedule status", e);
		}
        isComplete = true;
    }
	
	/**
	 * Reports COMPLETED after any setComplete call, a FAILED one included, so it does not tell
	 * success from failure.
	 */
	public String getCurrentStatus() {
		return isComplete ? "COMPLETED" : "RUNNING";
	}
}
