/*
 * Checks that the audit details action answers only for entries in a domain where the signed-in
 * user holds the audit action. Setup opens a named store under the product directory and adds two
 * ADSMAuditObjs rows, 7001 in corp.local and 7002 in other.local. A helper signs user 5 in for
 * corp.local and asks getAuditDetails about one object id. It then reads the isAuthorized flag of
 * the JSON written to the response.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The details of one audit entry. Needs PostgreSQL on localhost (.ci/run). */
class HDTAuditReportActionTest {

	@BeforeAll
	static void entriesOfTwoDomains() throws Exception {
		// The store has to be open before DataAccess.add below can write rows.
		WebRequests.openStore(Path.of("product").toAbsolutePath(), "hdt_audit_report_action_test");
		WritableDataObject rows = new WritableDataObject();
		String[] domains = {"corp.local", "other.local"};
		// Index i picks both the domain and the id: i = 0 gives 7001 in corp.local, i = 1 gives
		// 7002 in other.local.
		for (int i = 0; i < domains.length; i++) {
			Row entry = new Row("ADSMAuditObjs");
			entry.set("OBJECT_ID", 7001L + i);
			entry.set("AUDIT_ID", 7001L + i);
			entry.set("OBJECT_DOMAIN", domains[i]);
			rows.addRow(entry);
		}
		DataAccess.add(rows);
	}

	@AfterAll
	static void close() throws Exception {
		PersistenceInitializer.stopDB();
	}

	private static boolean authorized(long objectId) {
		// The audit action is granted for corp.local only, so the answer turns on the domain of
		// the entry named by objectId.
		WebRequests web = new WebRequests().signedIn(5L, "corp.local", DelegationUtil.AUDIT_ACTION_ID).param("objectId", String.valueOf(objectId));
		new HDTAuditReportAction().getAuditDetails(web.request(), web.response());
		return new JSONObject(web.text()).getBoolean("isAuthorized");
	}

	/** An audit user sees the details of an entry of their domain, not of a domain the audit is not delegated in. */
	@Test
	void detailsOnlyOfEntriesInTheAuditedDomains() {
		// 7001 is the corp.local entry and 7002 the other.local one.
		assertTrue(authorized(7001L));
		assertFalse(authorized(7002L));
	}
}
