/*
 * Declares product-side services for the GRC code. They cover user lookups that map between Long
 * ids, String object ids and names, and validate methods that check ids against a supplied
 * Persistence. Search-engine queries take table and column names as Strings and return rows as
 * List<Map<String, Object>>. Other members cover entitlement sync, i18n text and access template
 * queries.
 */
package com.calvodex.ads.fw.grc.adapters;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GRCProductAdapter {
	
	public String getUserIdentifier(String userObjectId);
	
	public String getUserObjectId(Long userId);
	
	public String getCurrentUserName();
	
	public String getUserName(Long userId);
	
	public Long getUserId(Long loginId);
	
	/**
	 * Each validate method returns void, so a failed check can reach the caller only as an
	 * exception: the declared DataAccessException or an unchecked one.
	 */
	public void validateAdditionalAPFApplications(Long applicationId, List<Long> availableApplicationIds, Persistence persistence) throws DataAccessException;
	
	/**
	 * The ids arrive as List<Object>, so the element type is not fixed by the signature.
	 */
	public void validateAccessTemplates(List<Object> accessTemplateIds, List<Object> entitlementIds, Persistence persistence) throws DataAccessException;

	public void validateUserIds(List<Object> userIds, Persistence persistence) throws DataAccessException;
	
	public void validateNotificationTemplates(List<Long> availableTemplateIds, Persistence persistence) throws DataAccessException;
	
	public void validateAssigningRuleId(Long assigningRuleId, Persistence persistence) throws DataAccessException;
	
	public void validateApprover(Long approverId, Persistence persistence) throws DataAccessException;
	
	public void addEntitlementOwnerJoin(SelectQuery query);
	
	public JSONArray getEntitlementOwnerDetails(Long entitlementId, DataObject dataobject);
	
	public JSONObject triggerEntitlementSync();
	
	public JSONObject getEntitlementSyncStatus(Long id);
	
	/**
	 * Because args is varargs, the method can be called with only a message code.
	 */
	public String translateI18N(String messageCode, Object... args);
	
	public List<Map<String, Object>> queryFromSearchEngine(String columns, String baseTable, Criteria searchCriteria, ADSPagination pagination, String joinColumns, ADSSortObjectList sortList);

	/**
	 * This overload omits the join columns and the sort list of the fuller form above.
	 */
	public List<Map<String, Object>> queryFromSearchEngine(String columns, String baseTable, Criteria searchCriteria, ADSPagination pagination);

	/**
	 * Takes the same columns, table and criteria as the queries but no pagination, and returns a
	 * single Long.
	 */
	public Long getCountFromSearchEngine(String columns, String baseTable, Criteria searchCriteria);
	
	public JSONArray getAccessTemplates(SelectQuery selectQuery, String[] attributes) throws Exception;
	
	public CriteriaService getCriteriaServiceInstance() throws Exception;
	
	/**
	 * Returns void with no throws clause, so it gives the caller no result except through an
	 * unchecked exception.
	 */
	public void isModuleLicensed(String module);
	
	public List<String> getSoDPolicyAssociatedEntitlementIds();
	

}
