/*
 * Declares the JIT policy contract. Create, delete, update and status changes each come as a pre
 * and post method pair with matching ids and JSON arguments. Query builders return SelectQuery
 * objects, and getJITPolicyEligibleAccessTemplates accepts a SelectQuery, so a built query can be
 * passed straight into it. Assignment, revocation and workflow lookups return JSONArray results.
 * Two String set/get pairs carry a read table name and a write table name.
 */
package com.calvodex.ads.fw.grc.adapters;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JITPolicyAdapter {

	/**
	 * The create pair takes the same two JSONObjects: the policy JSON and the request details.
	 */
	public void preCreateJITPolicy(JSONObject jitPolicyJSON, JSONObject requestDetails) throws Exception;

	public void postCreateJITPolicy(JSONObject policyJSON, JSONObject requestDetails) throws Exception;

	public void preDeleteJITPolicy(Long policyId) throws Exception ;

	public void postDeleteJITPolicy(Long policyId) throws Exception ;

	/**
	 * The update pair takes a Long policy id plus the same policy JSON and request details.
	 */
	public void preUpdateJITPolicy(Long policyId, JSONObject jitPolicyJSON, JSONObject requestDetails) throws Exception ;

	public void postUpdateJITPolicy(Long jitPolicyId, JSONObject jitPolicyJSON, JSONObject requestDetails) throws Exception;

	/**
	 * The status pair takes only the id and the target enabled flag, with no request details.
	 */
	public void preUpdateJITPolicyStatus(Long jitPolicyId, boolean isEnabled) throws Exception;

	public void postUpdateJITPolicyStatus(Long jitPolicyId, boolean isEnabled) throws Exception;

	public JSONObject getReportObject(Long jitPolicyId) throws Exception;
	
	public String getAssigningRuleName(Long assigningRuleId);
	
	public Criteria getJITEligibleRequestersCurrentUserCriteria();

	public SelectQuery getJITPolicyAssociatedAccessTemplatesBaseQuery(Long policyId, ADSSortObjectList sortList, Criteria searchCriteria);

	/**
	 * Takes no arguments, unlike the associated-templates builder, which needs a policy id, a sort
	 * list and a search criteria.
	 */
	public SelectQuery getJITPolicyEligibleAccessTemplatesBaseQuery();

	public JSONArray getJITPolicyEligibleAccessTemplates(SelectQuery selectQuery) throws Exception;

	/**
	 * The user and entitlement ids are Strings here, while policy ids elsewhere in this interface
	 * are Long.
	 */
	public JSONArray getMyAccess(String userId, String entitlementId, String attributeName, ADSSortObjectList sortList, Criteria searchCriteria, ADSPagination pagination, String[] attributes) throws Exception;
	
	public JSONArray getAssignmentSummary(String attributeName, Long jitPolicyId, String attributeOperation, ADSSortObjectList sortList, Criteria searchCriteria, ADSPagination pagination, String[] attributes) throws Exception;

	/**
	 * The history variant drops the sort list and the attribute names that getAssignmentSummary
	 * takes.
	 */
	public JSONArray getAssignmentSummaryHistory(String attributeName, Long jitPolicyId, String attributeOperation, Criteria searchCriteria, ADSPagination pagination) throws Exception;

	/**
	 * Takes several attribute values in one call and returns a JSONArray.
	 */
	public JSONArray revokeAccess(String userId, Long attributeId, String[] attributeValues) throws Exception;

	public void createJITAccessRequest(JSONObject jitRequestJSON, JSONObject requestDetails) throws Exception;

	/**
	 * This lookup declares no checked exception, unlike the execution-details query below it.
	 */
	public JSONObject getWorkflowRuleDetails(Long workflowId, String userName, Long userId);

	/**
	 * Here loginId is a Long but userId is a String.
	 */
	public JSONArray getWorkflowAccessTemplateUserExecutionDetails(Long workflowId, Long loginId, String userName, String userId, ADSSortObjectList sortList, Criteria searchCriteria, ADSPagination pagination) throws Exception;

	public void addJITEligibleRequestorsColumn(TableDefinition userTable);

	public void setReadTableName(String tableName);

	public String getReadTableName();

	public void setWriteTableName(String tableName);

	public String getWriteTableName();

	/**
	 * Rows are passed as List<Object>, and no throws clause is declared, so a persistence failure
	 * can surface only unchecked.
	 */
	public void writeGUIDToTable(Persistence persistence, String comment, Long id, List<Object> rows);


}
