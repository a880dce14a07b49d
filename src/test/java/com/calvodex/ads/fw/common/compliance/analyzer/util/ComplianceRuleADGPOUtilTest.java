package com.calvodex.ads.fw.common.compliance.analyzer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ComplianceRuleADGPOUtilTest {

	/**
	 * Each user gets an empty STATUS object.
	 */
	private static JSONObject user(String name) {
		return new JSONObject().put("user", name).put("STATUS", new JSONObject());
	}

	@Test
	void consolidatesADomainWithASingleUser() {
		// getResultListForADSync attaches the count table only when a domain has more than one
		// object; the result list is there for any full (non-summary) analysis.
		JSONObject first = new JSONObject().put("STATUS_ID", 1).put("ANALYSIS_STATUS", "ads.common.status.success")
				.put("STATUS_RESULT_TABLE_LIST", new JSONObject().put("ALL", 3).put("SUCCESS", 3).put("FAILED", 0).put("UNABLE_VERIFY", 0))
				.put("RESULT_LIST", new JSONArray().put(user("a1")).put(user("a2")).put(user("a3")));
		// This domain has no STATUS_RESULT_TABLE_LIST because it holds only one user.
		JSONObject second = new JSONObject().put("STATUS_ID", 1).put("ANALYSIS_STATUS", "ads.common.status.success")
				.put("RESULT_LIST", new JSONArray().put(user("b1")));
		JSONObject domainResult = new JSONObject().put("a.example.com", first).put("b.example.com", second);

		// The domains are merged in the order of this list.
		JSONObject merged = ComplianceRuleADGPOUtil.getFullResultList(domainResult,
				new JSONArray().put("a.example.com").put("b.example.com"));

		// The merged list holds 3 users from the first domain and 1 from the second, 4 in all.
		assertEquals(4, merged.getJSONArray("RESULT_LIST").length());
		// STATUS_ID stays 1 when every domain reports 1.
		assertEquals(1, merged.getInt("STATUS_ID"));
	}
}
