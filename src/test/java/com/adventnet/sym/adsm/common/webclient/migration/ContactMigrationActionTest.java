package com.adventnet.sym.adsm.common.webclient.migration;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The progress poll of a contact migration (getContactMigrationUpdate). */
class ContactMigrationActionTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	/**
	 * Sends one poll for the given migration id and parses the JSON written to the response.
	 */
	private static JSONObject poll(WebRequests web, long migrationId) throws Exception {
		web.param("migrationId", String.valueOf(migrationId));
		new ContactMigrationAction().getContactMigrationUpdate(web.request(), web.response());
		return new JSONObject(web.text());
	}

	@Test
	void pollForAMigrationNoLongerRunningAnswersWithoutRows() throws Exception {
		// No listener is registered under this id, so the answer carries no rowData.
		JSONObject answer = poll(new WebRequests().signedIn(1L, "corp.local", 1938L), 987654321L);
		assertFalse(answer.has("rowData"));
	}

	@Test
	void technicianWithoutContactMigrationGetsNoRows() throws Exception {
		ContactMigrationListener running = new ContactMigrationListener();
		Properties row = new Properties();
		row.put("distinguishedName", "CN=Carl Vendor,OU=Vendors,DC=corp,DC=local");
		// The running listener has a status row, so an answer without rowData comes from the
		// authorization check and not from an empty status.
		running.statusRowList.add(row);
		MigrationController.getInstance().updateMigrationIdVsListener(987654322L, running);
		try {
			JSONObject answer = poll(new WebRequests().signedIn(1L, "corp.local", 1014L), 987654322L);
			assertFalse(answer.has("rowData"));
			assertFalse(answer.getBoolean("isAuthorized"));
		} finally {
			MigrationController.getInstance().removeListenerForMigrationID(987654322L);
		}
	}
}
