/*
 * Declares audit callbacks that take policy, entitlement or access template details as JSON or a
 * DataObject and return nothing. Two lookups return HashMap<Long, JSONObject>, the same type as
 * the map parameter of the two owner audit methods, so a caller can pass the map from a lookup
 * into them. No method declares a checked exception.
 */
package com.calvodex.ads.fw.grc.adapters;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GRCAdminAuditAdapter {
	
	public void fillSoDPolicyAuditDetails(Integer operation, JSONObject auditDetails, JSONObject requestDetails);
	
	public void fillJITPolicyAuditDetails(Integer operation, JSONObject auditDetails, JSONObject requestDetails);
	
	public void fillEnableDisableJITPolicyAuditDetails(Long jitPolicyId, boolean isEnabled);
	
	public void fillDeleteJITPolicyAuditDetails(Long jitPolicyId, String jitPolicyName);
	
	public void fillEntitlementsOwnerAuditDetails(Long[] entitlementIds, JSONArray requestDetails, HashMap<Long, JSONObject> entitlementIdVsOldOwnerDetails);
	
	/**
	 * Here the operation is a Long, while the SoD and JIT fill methods take an Integer.
	 */
	public void fillEntitlementAuditDetails(Long operation, JSONObject auditDetails, DataObject entitlement);

	public void fillAccessTemplatesOwnerAuditDetails(Long[] accessTemplateIds, JSONArray requestDetails, HashMap<Long, JSONObject> entitlementIdVsOldOwnerDetails);
	
	public HashMap<Long, JSONObject> getOldAccessTemplateIdVsBasicAndOwnerDetails(Long[] accessTemplateIds);
	
	public HashMap<Long, JSONObject> getOldEntitlementIdVsBasicAndOwnerDetails(Long[] accessTemplateIds);
	
	public void fillEnableDisableSoDPolicyAuditDetails(Long policyId, boolean isEnabled);
	
	public void fillDeleteSoDPolicyAuditDetails(Long policyId, String policyName);
}
