package com.adventnet.sym.adsm.common.webclient.automation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationPolicy;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

class AutomationPolicyActionTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	/**
	 * policyId 0 with action save is expected to create a new row. Both task set arrays are empty.
	 */
	private static JSONObject policy(String name, String domain) {
		return new JSONObject().put("policyId", 0L).put("name", name).put("objectType", 1).put("domainName", domain)
				.put("description", "new joiners").put("instantTaskSetArray", new JSONArray()).put("timeBasedTaskSetArray", new JSONArray());
	}

	private static DataObject stored(String name) throws Exception {
		// This matches the exact name; isEmpty means no policy of that name was stored.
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
		// getFirstValue returns an Object, so the value is compared through Number whatever
		// numeric type the column holds.
		assertEquals(5L, ((Number) row.getFirstValue("ADSMAutomationPolicy", "CREATED_BY")).longValue());
	}

	@Test
	void policyOfTheSameNameOrOfAnUndelegatedDomainIsNotSaved() throws Exception {
		WebRequests first = new WebRequests().signedIn(5L, "corp.local", AutomationConstants.AUTOMATION_POLICY_ACTION_ID)
				.param("automationPolicyJson", policy("Leavers", "corp.local").toString()).param("action", "save");
		new AutomationPolicyAction().savePolicy(first.request(), first.response());

		// A different technician, 6, still gets the same-name error, so the name check is not
		// limited to one creator.
		WebRequests again = new WebRequests().signedIn(6L, "corp.local", AutomationConstants.AUTOMATION_POLICY_ACTION_ID)
				.param("automationPolicyJson", policy("Leavers", "corp.local").toString()).param("action", "save");
		new AutomationPolicyAction().savePolicy(again.request(), again.response());
		JSONObject answer = new JSONObject(again.text());
		assertEquals("error", answer.getString("status"));
		assertEquals("admp.auto.auto_policy.create_policy.text.error_occured_creating_check_policy_with_same_name", answer.getString("message"));
		// Only the first Leavers row may exist.
		assertEquals(1, stored("Leavers").size("ADSMAutomationPolicy"));

		// Login 5 is not delegated sales.local, so the save is expected to be denied and nothing
		// stored.
		WebRequests other = new WebRequests().signedIn(5L, "corp.local", AutomationConstants.AUTOMATION_POLICY_ACTION_ID)
				.param("automationPolicyJson", policy("Movers", "sales.local").toString()).param("action", "save");
		new AutomationPolicyAction().savePolicy(other.request(), other.response());
		assertEquals("admp.mgmt.common.statmsg.access_denied", new JSONObject(other.text()).getString("message"));
		assertTrue(stored("Movers").isEmpty());
	}

	private static JSONObject taskSet(long id, long taskId) {
		// The set id is reused as taskDetailsId and priority. For example, id 2 gives priority 2.
		JSONObject task = new JSONObject().put("taskId", taskId).put("taskSetId", id).put("taskDetailsId", id).put("componentId", 1L)
				.put("priority", 1).put("isDomainSpecificField", false);
		return new JSONObject().put("taskSetId", id).put("taskSetName", "set " + id).put("priority", (int) id)
				.put("isAutomaticExecutionEnabled", true).put("regenerate_report", 0).put("admpTaskArray", new JSONArray().put(task));
	}

	@Test
	void createUserTaskOfAnEarlierInstantTaskSetIsFound() throws Exception {
		// Create user is in set 1 and modify user in set 2. Both must be found, not only the task
		// in the last set.
		JSONObject json = policy("Starters", "corp.local").put("instantTaskSetArray", new JSONArray()
				.put(taskSet(1L, WorkFlowUtil.CREATE_USER_ACTION_ID)).put(taskSet(2L, WorkFlowUtil.MODIFY_USER_ACTION_ID)));
		AutomationPolicy policy = new AutomationPolicy();
		policy.init(json);
		assertTrue(policy.isCreateUserTaskAvailable());
		assertTrue(policy.isModifyUserTaskAvailable());
	}

	@Test
	void timeSummariesOfTaskSetsStoredOutOfPriorityOrderAreAllListed() throws Exception {
		DataObject d = CommonUtil.getPersistence().constructDataObject();
		// Rows are stored with priority 2 before 1, yet the list must come back in priority order,
		// day 1 first.
		for (int priority : new int[] { 2, 1 }) {
			Row set = new Row("ADSMTaskSet");
			set.set("AUTO_POLICY_ID", 77L);
			set.set("TASK_SET_NAME", "after " + priority);
			set.set("IS_TIMEBASED_TASKSET", true);
			set.set("PRIORITY", priority);
			set.set("POLICY_TIME_SUMMARY", "day " + priority);
			d.addRow(set);
		}
		CommonUtil.getPersistence().add(d);
		assertEquals(Arrays.asList("day 1", "day 2"), AutomationUtil.getTimeSummaryList(77L));
	}

	/** A policy of the corp.local domain that technician 5 created, stored as the policy screen stores it. */
	private static Long createdByTechnician5(long id, String name) throws Exception {
		// This is stored directly, not through savePolicy, so technician 6 has no share row unless
		// a test adds one.
		DataObject d = CommonUtil.getPersistence().constructDataObject();
		Row policy = new Row("ADSMAutomationPolicy");
		policy.set("AUTO_POLICY_ID", id);
		policy.set("AUTO_POLICY_NAME", name);
		policy.set("DESCRIPTION", "hr");
		policy.set("DOMAIN_NAME", "corp.local");
		policy.set("OBJECT_TYPE", 1);
		policy.set("CREATED_BY", 5L);
		d.addRow(policy);
		CommonUtil.getPersistence().add(d);
		return id;
	}

	private static JSONObject copyAsTechnician6(Long policyId, String newName) throws Exception {
		WebRequests web = new WebRequests().signedIn(6L, "corp.local", AutomationConstants.AUTOMATION_POLICY_ACTION_ID)
				.param("automationPolicyId", String.valueOf(policyId)).param("newPolicyName", newName);
		new AutomationPolicyAction().copyPolicy(web.request(), web.response());
		return new JSONObject(web.text());
	}

	@Test
	void policyNotSharedWithTheTechnicianIsNotCopied() throws Exception {
		// Fixed ids 9101 and 9102 keep the two copy tests' policies apart in the shared store.
		Long id = createdByTechnician5(9101L, "Payroll");
		JSONObject answer = copyAsTechnician6(id, "My payroll");
		assertEquals("error", answer.getString("status"));
		assertEquals("admp.mgmt.common.statmsg.access_denied", answer.getString("message"));
		assertTrue(stored("My payroll").isEmpty());
	}

	@Test
	void policySharedReadOnlyWithTheTechnicianIsCopied() throws Exception {
		Long id = createdByTechnician5(9102L, "Onboarding");
		DataObject d = CommonUtil.getPersistence().constructDataObject();
		// A read-only share from 5 to 6 is enough for 6 to copy the policy.
		Row share = new Row("AutomationPolicyIdVsLoginIdMapping");
		share.set("AUTO_POLICY_ID", id);
		share.set("LOGIN_ID", 6L);
		share.set("SHARED_BY_LOGIN_ID", 5L);
		share.set("PERMISSION", SchedulerUtil.READ_ONLY);
		share.set("TYPE_OF", 1L);
		d.addRow(share);
		CommonUtil.getPersistence().add(d);
		JSONObject answer = copyAsTechnician6(id, "My onboarding");
		assertEquals("success", answer.getString("status"));
		DataObject copy = stored("My onboarding");
		assertFalse(copy.isEmpty());
		// The copy belongs to the technician who made it, 6, not to the original creator, 5.
		assertEquals(6L, ((Number) copy.getFirstValue("ADSMAutomationPolicy", "CREATED_BY")).longValue());
	}
}
