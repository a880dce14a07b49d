package com.adventnet.sym.adsm.common.webclient.automation;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * Saving automation policies through AutomationPolicyAction: the creator and domain are recorded,
 * and duplicate names and domains outside the signed-in one are refused.
 */
class AutomationPolicyActionTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	private static JSONObject policy(String name, String domain) {
		// policyId 0 stands for a new policy. Both task set arrays are empty, so only the policy
		// row is written.
		return new JSONObject().put("policyId", 0L).put("name", name).put("objectType", 1).put("domainName", domain)
				.put("description", "new joiners").put("instantTaskSetArray", new JSONArray()).put("timeBasedTaskSetArray", new JSONArray());
	}

	private static DataObject stored(String name) throws Exception {
		// Looked up by name alone, so a duplicate would show up as a second row whatever its
		// creator.
		return CommonUtil.getPersistence().get("ADSMAutomationPolicy",
				new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_NAME"), name, QueryConstants.EQUAL));
	}

	@Test
	void policyIsSavedForItsDomainAndCreator() throws Exception {
		WebRequests web = new WebRequests().signedIn(5L, "corp.local", AutomationConstants.AUTOMATION_POLICY_ACTION_ID)
				.param("automationPolicyJson", policy("Joiners", "corp.local").toString()).param("action", "save");
		new AutomationPolicyAction().savePolicy(web.request(), web.response());
		assertEquals("success", new JSONObject(web.text()).getString("status"));
		DataObject row = stored("Joiners");
		assertFalse(row.isEmpty());
		assertEquals("corp.local", row.getFirstValue("ADSMAutomationPolicy", "DOMAIN_NAME"));
		assertEquals(5L, ((Number) row.getFirstValue("ADSMAutomationPolicy", "CREATED_BY")).longValue());
	}

	@Test
	void policyOfTheSameNameOrOfAnUndelegatedDomainIsNotSaved() throws Exception {
		WebRequests first = new WebRequests().signedIn(5L, "corp.local", AutomationConstants.AUTOMATION_POLICY_ACTION_ID)
				.param("automationPolicyJson", policy("Leavers", "corp.local").toString()).param("action", "save");
		new AutomationPolicyAction().savePolicy(first.request(), first.response());

		// A different user, 6, with the same name is still refused: names are unique across
		// creators.
		WebRequests again = new WebRequests().signedIn(6L, "corp.local", AutomationConstants.AUTOMATION_POLICY_ACTION_ID)
				.param("automationPolicyJson", policy("Leavers", "corp.local").toString()).param("action", "save");
		new AutomationPolicyAction().savePolicy(again.request(), again.response());
		JSONObject answer = new JSONObject(again.text());
		assertEquals("error", answer.getString("status"));
		assertEquals("admp.auto.auto_policy.create_policy.text.error_occured_creating_check_policy_with_same_name", answer.getString("message"));
		// Exactly one row means the refused save wrote nothing.
		assertEquals(1, stored("Leavers").size("ADSMAutomationPolicy"));

		// The sign-in covers corp.local only, so a policy for sales.local is refused and nothing
		// is stored.
		WebRequests other = new WebRequests().signedIn(5L, "corp.local", AutomationConstants.AUTOMATION_POLICY_ACTION_ID)
				.param("automationPolicyJson", policy("Movers", "sales.local").toString()).param("action", "save");
		new AutomationPolicyAction().savePolicy(other.request(), other.response());
		assertEquals("admp.mgmt.common.statmsg.access_denied", new JSONObject(other.text()).getString("message"));
		assertTrue(stored("Movers").isEmpty());
	}
}
