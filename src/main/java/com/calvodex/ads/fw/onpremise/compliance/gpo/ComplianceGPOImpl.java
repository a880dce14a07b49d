/*
 * Passes compliance GPO requests to native code: each execute call creates a new PolicyHandlerJNI
 * and returns its configureGPOAuditPolicies result for the request unchanged.
 */
package com.calvodex.ads.fw.onpremise.compliance.gpo;

import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceGPOAdapter;
import com.calvodex.ads.fw.onpremise.jni.modules.libpolicyhandler.PolicyHandlerJNI;

import org.json.JSONObject;

public class ComplianceGPOImpl implements ComplianceGPOAdapter {

	@Override
	public JSONObject execute(JSONObject reqJSON) {
		PolicyHandlerJNI policyHandlerJNI = new PolicyHandlerJNI();
		JSONObject responseJSON = policyHandlerJNI.configureGPOAuditPolicies(reqJSON);
		return responseJSON;
	}

}
