package com.calvodex.ads.fw.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.service.LDAPDirectoryService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.util.Properties;

import javax.naming.directory.SearchControls;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LDAPUtilTest {

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void directory() throws Exception {
		directory = LDAPDirectoryService.start(new File("product/conf/directory/corp.ldif"), "127.0.0.18", 389);
	}

	@AfterAll
	static void stop() {
		// Passing true also closes open client connections, not just the listener.
		directory.shutDown(true);
	}

	@Test
	void theUsersOfAnOUAreReadWithTheirAttributes() throws Exception {
		Properties account = new Properties();
		account.setProperty("SECURITY_AUTHENTICATION", "simple");
		account.setProperty("PRINCIPAL", "Administrator@corp.local");
		account.setProperty("PASSWORD", "StandIn-Admin-1");
		// A filter on one sAMAccountName under the Sales OU must give exactly one user with both
		// attributes.
		JSONArray users = LDAPUtil.getLDAPValues("127.0.0.18", 389, account, "OU=Sales,DC=corp,DC=local", "(&(objectClass=user)(sAMAccountName=alice))",
				new String[] { "mail", "employeeID" }, false, SearchControls.SUBTREE_SCOPE);
		assertEquals(1, users.length());
		assertEquals("alice@corp.local", users.getJSONObject(0).getString("mail"));
		assertEquals("E1001", users.getJSONObject(0).getString("employeeID"));
	}

	@Test
	void aUserLackingOneAttributeDoesNotAbortTheSearch() throws Exception {
		Properties account = new Properties();
		account.setProperty("SECURITY_AUTHENTICATION", "simple");
		account.setProperty("PRINCIPAL", "Administrator@corp.local");
		account.setProperty("PASSWORD", "StandIn-Admin-1");
		// The filter matches every user of the OU, so one missing attribute must not cut the
		// result short.
		JSONArray users = LDAPUtil.getLDAPValues("127.0.0.18", 389, account, "OU=Sales,DC=corp,DC=local", "(objectClass=user)",
				new String[] { "mail", "employeeID" }, false, SearchControls.SUBTREE_SCOPE);
		// Carol Diaz has no employeeID; Alice Moreno has one.
		assertEquals(2, users.length());
	}
}
