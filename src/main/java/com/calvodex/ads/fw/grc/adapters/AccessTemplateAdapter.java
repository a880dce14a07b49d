/*
 * Declares, with no implementation, operations on access templates keyed by Long ids. Every method
 * but one declares throws Exception, so callers must handle any checked failure. The listing
 * methods share one parameter shape: attribute names, a Criteria, an ADSPagination and an
 * ADSSortObjectList, plus ids that narrow the result. Single-id operations have Long[] bulk forms,
 * and most of those bulk forms return a JSONArray instead of void.
 */
package com.calvodex.ads.fw.grc.adapters;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AccessTemplateAdapter {
	
	public void updateOwner(Long accessTemplateId, JSONArray ownerDetails) throws Exception;
	
	/**
	 * The trailing entitlementId and accessTemplateIds are boxed types, so an implementation can
	 * receive null for either of them.
	 */
	public JSONArray getAccessTemplates(String[] attributes, Criteria criteria, ADSPagination pagination, ADSSortObjectList sortList, Long entitlementId, Long[] accessTemplateIds) throws Exception;
	
	public JSONArray bulkDeleteAccessTemplates(Long[] accessTemplateIds) throws Exception;
	
	public void deleteAccessTemplate(Long accessTemplateId) throws Exception;
	
	public JSONArray bulkUpdateOwner(Long[] accessTemplateIds, JSONArray ownerDetails) throws Exception;
	
	public JSONArray listEntitlementsAssociatedWithAccessTemplate(String[] attributes, Criteria criteria, ADSPagination pagination, ADSSortObjectList sortList, Long accessTemplateId, Long[] entitlementIds) throws Exception;
	
	public JSONArray listEntitlementsAssociatedWithAccessTemplateGroupBy(Long accessTemplateId, Long[] entitlementIds) throws Exception;
	
	/**
	 * Takes only a Criteria, with no pagination or sort, and returns a JSONObject rather than a
	 * numeric type.
	 */
	public JSONObject getAccessTemplatesCount(Criteria criteria) throws Exception;
	
	public JSONArray getAccessTemplateJITPolicies(String[] attributes, Criteria criteria, ADSPagination pagination, ADSSortObjectList sortList, Long accessTemplateId) throws Exception;
	
	public JSONArray getAccessTemplateSODPolicies(String[] attributes, Criteria criteria, ADSPagination pagination, ADSSortObjectList sortList, Long accessTemplateId) throws Exception;
	
	public boolean changeAccessTemplateCategory(Long accessTemplateId, Integer templateCategory) throws Exception;
	
	/**
	 * The bulk category change returns void, while the single form returns a boolean.
	 */
	public void bulkChangeAccessTemplateCategory(Long[] accessTemplateIds, Integer accessTemplateCategory) throws Exception;
	
	public JSONObject accessTemplateCopy(Long accessTemplateId, String templateName) throws Exception;
	
	public JSONObject getAccessTemplateDetails(Long accessTemplateId) throws Exception;
	
	/**
	 * This is the only method here without a throws clause, so an implementation must handle or
	 * wrap any checked failure itself.
	 */
	public String getAccessTemplateName(Long accessTemplateId);
	
}
