/*
 * Declares the SoD policy contract. It covers create, update, enable, disable and delete steps,
 * scheduling, access certification, criteria storage and workflow links. The checked exceptions
 * vary by method: Exception, ADSException, ADSADException or none. Several methods take a
 * Persistence argument, so a caller can pass one instance across steps. Validity checks return
 * booleans.
 */
package com.calvodex.ads.fw.grc.adapters;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.models.SODPolicyDetails;
import com.calvodex.ads.fw.ldap.ad.ADSADException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SODPolicyAdapter {
	
	public void preCreateSODPolicy(JSONObject sodPolicy) throws Exception;
	
	public Long scheduleSODPolicy(JSONObject reportJSON) throws Exception;
	
	/**
	 * This method declares the narrower ADSADException instead of Exception.
	 */
	public boolean preUpdateChecks(JSONObject sodPolicy) throws ADSADException;
	
	public  void associateSODPolicyToUserReport(Long reportId, String preDefinedReportName, JSONObject reportJSON, Persistence persistenceInstance);
	
	/**
	 * Takes a Persistence, returns a Long and throws ADSException, whereas the update counterpart
	 * takes no Persistence and throws Exception.
	 */
	public Long addAccForSODPolicy(SODPolicyDetails policyDetails, JSONObject sodPolicy, Persistence persistenceInstance) throws ADSException;
	
	public void updateACCForSODPolicy(Long sodPolicyId, SODPolicyDetails sodPolicyDetails, JSONObject sodPolicyJSON) throws Exception;
	
	public  void updateSODPolicySchedule(SODPolicyDetails policyDetails, JSONObject sodPolicy) throws ADSException;
	
	public void preEnableSODPolicy(Long policyId) throws Exception;
	
	public void enableSODPolicy(Long policyId) throws Exception;
	
	public void preDisableSODPolicy(Long policyId) throws Exception;
	
	public void disableSODPolicy(Long policyId) throws Exception;
	
	public void preDeleteSODPolicy(Long policyId) throws Exception;
	
	/**
	 * Keyed by a schedule id rather than the policy id, so the caller must hold that id when
	 * calling it.
	 */
	public void postDeleteSODPolicy(Long scheduleId) throws Exception;
	
	public void deleteSODUserReport(Long reportId) throws Exception;
	
	/**
	 * Takes a Persistence, so the deletion can use an instance the caller already has.
	 */
	public void deleteACCCampaign(Long accCampaignId, Persistence persistence) throws Exception;
	
	public JSONObject getACCHistory(Long accCampaignId);
	
	public boolean getIsRunningStatus(Long sodPolicyId);
	
	public JSONObject getRFConfig(Long sodPolicyId, Long rfConfigId);
	
	public boolean getSODStatus(Long sodPolicyId);
	
	public String getOrchestrationTemplateName(Long orcTemplateId);
	
	public JSONObject getAccessCertificationJSON(Long reportId) throws Exception;
	
	/**
	 * getSchedule is a boxed Boolean, so null is a possible argument.
	 */
	public JSONObject getScheduleJSON(Long sodPolicyId, Boolean getSchedule);
	
	public boolean isValidOrchestrationTemplateId(Long orcFailureTemplateId);
	
	public boolean isValidCertifierId(Long certifierId);
	
	public boolean isValidRuleId(Long ruleId);
	
	/**
	 * Returns a Long, the same type that getCriteriaJSON takes as its criteria id.
	 */
	public Long saveCriteria(JSONObject sodPolicyJSON, Criteria criteria, Long sodPolicyId) throws Exception;
	
	public JSONObject getCriteriaJSON(Long criteriaId) throws Exception;
	
	/**
	 * The conflict condition type is an SODConstants.ConflictConditionType value.
	 */
	public SelectQuery getAssociatedAccessTemplatesQuery(Long sodPolicyId, SODConstants.ConflictConditionType conflictConditionType, ADSSortObjectList asSortList,Criteria searchCriteria);
	
	public void runSodPolicyNow(Long policyId) throws Exception;
	
	public JSONArray getWorkflowAccessTemplateUserExecutionDetails(Long workflowId, Long accessTemplateId, String attributeName, String attributeOperation, ADSSortObjectList sortList, Criteria searchCriteria, ADSPagination pagination) throws Exception;
	
	/**
	 * Users are passed as a List<String>, and no checked exception is declared.
	 */
	public void associateSODPolicyToUsers(Long reportId, List<String> userList, Persistence persistenceInstance);

	public JSONArray getSODConflictCheckConfigDetails(SODPolicyDetails policyDetails, JSONObject justification, Persistence persistenceInstance);
	
	/**
	 * This is one of the Persistence-taking steps, so it can use the same instance as the other
	 * SoD user and report methods.
	 */
	public void deleteSODUsers(Long sodPolicyId, Persistence persistenceInstance) throws Exception;
	
	public void setSoDPolicyProgress(JSONObject workflowDetails) throws Exception ;
	
	public void setWorkFlowTechnician(Long accessTemplateId, Long workflowId) throws Exception;
	
	
}
