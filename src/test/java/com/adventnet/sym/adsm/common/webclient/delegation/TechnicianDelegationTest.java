package com.adventnet.sym.adsm.common.webclient.delegation;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.adventnet.sym.adsm.common.webclient.api.CentralisedTechnicianAPI;

/**
 * Roles saved through ADMPRoleAction and given to technicians through CentralisedTechnicianAPI.
 */
class TechnicianDelegationTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	private static DataObject role(String name) throws Exception {
		return CommonUtil.getPersistence().get("ADMPRoles", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), name, QueryConstants.EQUAL));
	}

	private static WebRequests saveRole(String name) {
		// ADMP_ROLE_ID "0" asks for a new role. The actions are a JSON array of id strings with a
		// single id.
		return new WebRequests().signedIn(1L, "corp.local", DelegationUtil.ROLE_ACTION_ID)
				.param("ADMP_ROLE_NAME", name).param("ADMP_ROLE_DESCRIPTION", "resets passwords").param("ADMP_ROLE_ID", "0")
				.param("ADMP_ROLE_ACTIONS", new JSONArray().put(DelegationUtil.RESET_PASSWORD_USER_ACTION_ID.toString()).toString())
				.param("authorizedFields", "{}");
	}

	@Test
	void roleIsSavedAndTheTechnicianItIsGivenToIsRefusedByTheLicence() throws Exception {
		WebRequests save = saveRole("Help desk");
		// The shared instance from getInstance. Each request carries its own parameters.
		ADMPRoleAction.getInstance().saveADMPRole(save.request(), save.response());
		assertEquals("success", new JSONObject(save.text()).getString("status"));
		assertEquals("resets passwords", role("Help desk").getFirstValue("ADMPRoles", "ADMP_ROLE_DESCRIPTION"));

		WebRequests give = new WebRequests().signedIn(1L, "corp.local", DelegationUtil.TECHNICIAN_ACTION_ID)
				.param("delegations", new JSONObject().put("Domain", new JSONArray().put(new JSONObject().put("name", "corp.local").put("delegatedRoleNames", new JSONArray().put("Help desk")))).toString())
				.param("userDetails", new JSONArray().put(new JSONObject().put("domainName", "corp.local").put("userList", new JSONArray().put("ann"))).toString())
				.param("DESCRIPTION", "first line");
		CentralisedTechnicianAPI.getInstance().createTechnician(give.request(), give.response());
		// The free edition this build reports grants no technician: the licence check refuses before any row is written.
		JSONObject answer = new JSONObject(give.text());
		assertEquals("FAILURE", answer.getString("STATUS"));
		assertEquals("HDT006", answer.getString("ERROR_CODE"));
		// Holds only while no other test in this store has written a role mapping.
		assertTrue(CommonUtil.getPersistence().get("ADMPUsersRoleMapping", (Criteria) null).isEmpty());
	}

	@Test
	void roleOfAnExistingNameIsRejected() throws Exception {
		WebRequests first = saveRole("Auditors");
		ADMPRoleAction.getInstance().saveADMPRole(first.request(), first.response());
		WebRequests again = saveRole("Auditors");
		// Same name from the same user: refused, and the first row stays.
		ADMPRoleAction.getInstance().saveADMPRole(again.request(), again.response());
		JSONObject answer = new JSONObject(again.text());
		assertEquals("error", answer.getString("status"));
		assertEquals("admp.deleg.hdt_deleg.cre_role.statmsg_error_in_creating_helpDesk_role", answer.getString("message"));
		// Exactly one row means the second save wrote nothing.
		assertEquals(1, role("Auditors").size("ADMPRoles"));
	}
}
