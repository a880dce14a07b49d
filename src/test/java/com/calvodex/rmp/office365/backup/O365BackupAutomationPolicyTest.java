package com.calvodex.rmp.office365.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class O365BackupAutomationPolicyTest {

	@BeforeAll
	static void serverHome() {
		System.setProperty("server.home", new File("product").getAbsolutePath());
	}

	@Test
	void policyIsSavedListedDisabledAndDeletedForItsAccount() {
		JSONObject filter = new JSONObject().put("CONDITIONS", new JSONArray().put(new JSONObject().put("COLUMN", "UPN").put("OPERATOR", "ENDS_WITH").put("VALUE", "@sales.example")));
		// POLICY_ID from this save is the key that enabling and deleting use below.
		JSONObject saved = O365BackupUtil.saveBackupAutomationSettings(new JSONObject().put("policyName", "Sales mailboxes").put("filter", filter).put("accountId", 7L).put("backupId", 3L));
		assertTrue(saved.getBoolean("status"));
		long policyId = saved.getLong("POLICY_ID");

		JSONArray policies = O365BackupUtil.getBackupAutomationSettings(new JSONObject().put("accountId", 7L)).getJSONArray("policies");
		// Exactly one, so account 7 must have no policy saved before this test.
		assertEquals(1, policies.length());
		assertEquals(3L, policies.getJSONObject(0).getLong("BACKUP_ID"));
		assertEquals("@sales.example", policies.getJSONObject(0).getJSONObject("FILTER_CRITERIA").getJSONArray("CONDITIONS").getJSONObject(0).getString("VALUE"));
		// Listing is by account: account 8 sees none of account 7's policies.
		assertEquals(0, O365BackupUtil.getBackupAutomationSettings(new JSONObject().put("accountId", 8L)).getJSONArray("policies").length());

		assertTrue(O365BackupUtil.enableDisablePolicy(new JSONObject().put("policyId", policyId).put("isEnabled", false)).getBoolean("status"));
		// The disabled policy is still listed, with IS_ENABLED false.
		assertFalse(O365BackupUtil.getBackupAutomationSettings(new JSONObject().put("accountId", 7L)).getJSONArray("policies").getJSONObject(0).getBoolean("IS_ENABLED"));

		assertTrue(O365BackupUtil.deleteAutomationPolicySettings(new JSONObject().put("policyId", policyId)).getBoolean("status"));
		assertEquals(0, O365BackupUtil.getBackupAutomationSettings(new JSONObject().put("accountId", 7L)).getJSONArray("policies").length());
	}
}
