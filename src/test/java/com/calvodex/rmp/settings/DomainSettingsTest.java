package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.service.LDAPDirectoryService;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The domain's credentials checked by a bind to its domain controller, the directory stand-in of
 * the shipped LDIF.
 */
class DomainSettingsTest {

	private static final long DOMAIN_ID = 1801L;

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void domain() throws Exception {
		// Set before the directory and persistence are used, so that server.home points at the
		// product folder the LDIF is read from.
		System.setProperty("server.home", new File("product").getAbsolutePath());
		// The controller row below names this host and port 389, so the credential check binds to
		// this in-memory server.
		directory = LDAPDirectoryService.start(new File("product/conf/directory/corp.ldif"), "127.0.0.18", 389);
		DataObject rows = new WritableDataObject();
		Row domain = new Row("ADSDomainConfiguration");
		domain.set("DOMAIN_ID", DOMAIN_ID);
		domain.set("DOMAIN_NAME", "corp.local");
		rows.addRow(domain);
		Row dc = new Row("ADSDCConfiguration");
		dc.set("DOMAIN_ID", DOMAIN_ID);
		dc.set("DOMAIN_CONTROLLER_NAME", "127.0.0.18");
		// This is the only controller row for the domain.
		dc.set("PRIORITY_ID", 1);
		rows.addRow(dc);
		// These rows are stored once for all tests, and the check finds them by DOMAIN_ID.
		CommonUtil.getPersistence().add(rows);
	}

	@AfterAll
	static void stop() {
		// true also closes connections that are still open.
		directory.shutDown(true);
	}

	@Test
	void theDomainAccountBindsAndAWrongPasswordIsReportedAsInvalidCredentials() {
		JSONObject check = new JSONObject().put("domainId", DOMAIN_ID).put("admin", "Administrator");
		assertEquals(DomainSettings.SUCCESS, DomainSettings.checkForCredentialError(check.put("password", "StandIn-Admin-1")));
		// check.put returns the same object, so the second call replaces the password used by the
		// first.
		assertEquals(DomainSettings.INVALID_CREDENTIALS, DomainSettings.checkForCredentialError(check.put("password", "wrong")));
	}

	@Test
	void anAccountNameWithAnEmptyPasswordIsReportedAsInvalidCredentials() {
		// An LDAP simple bind with a name and an empty password can succeed as an unauthenticated
		// bind. It must still be reported as invalid credentials.
		JSONObject check = new JSONObject().put("domainId", DOMAIN_ID).put("admin", "Administrator").put("password", "");
		assertEquals(DomainSettings.INVALID_CREDENTIALS, DomainSettings.checkForCredentialError(check));
	}
}
