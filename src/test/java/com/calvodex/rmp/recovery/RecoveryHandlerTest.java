package com.calvodex.rmp.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.service.LDAPDirectoryService;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.util.Properties;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecoveryHandlerTest {

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void domain() throws Exception {
		System.setProperty("server.home", new File("product").getAbsolutePath());
		// The same address and port are used by AttributeHandlerTest and DomainSettingsTest, so
		// these classes cannot run at the same time. On Unix, binding port 389 usually needs
		// privileges. The domain controller row below holds only a host.
		directory = LDAPDirectoryService.start(new File("product/conf/directory/corp.ldif"), "127.0.0.18", 389);
		DataObject rows = new WritableDataObject();
		Row domain = new Row("ADSDomainConfiguration");
		domain.set("DOMAIN_ID", 1802L);
		domain.set("DOMAIN_NAME", "recovery.corp.local");
		domain.set("DOMAIN_FLAT_NAME", "CORP");
		// Stored as the text "true", not as a boolean.
		domain.set("IS_AUTHENTICATION_REQUIRED", "true");
		domain.set("CREDENTIAL_ID", 1802L);
		rows.addRow(domain);
		Row credential = new Row("ADSCredentials");
		credential.set("CREDENTIAL_ID", 1802L);
		credential.set("USER_NAME", "CORP\\Administrator");
		credential.set("PASSWORD", "StandIn-Admin-1");
		rows.addRow(credential);
		Row dc = new Row("ADSDCConfiguration");
		dc.set("DOMAIN_ID", 1802L);
		dc.set("DOMAIN_CONTROLLER_NAME", "127.0.0.18");
		dc.set("PRIORITY_ID", 1);
		rows.addRow(dc);
		CommonUtil.getPersistence().add(rows);
	}

	@AfterAll
	static void stop() {
		directory.shutDown(true);
	}

	@Test
	void theUserToRecoverIsReadWithTheDomainAccount() throws Exception {
		Properties domainDetails = ADSDomainHandler.getDomainCredentialValues("recovery.corp.local");
		// The entry to recover is given by its DN in the directory loaded from the LDIF.
		RecoveryHandler recovery = new RecoveryHandler(domainDetails, null, null, "CN=Bob Chen,OU=Engineering,DC=corp,DC=local");
		// Binds with the credential rows added in domain(), read back by the domain name above.
		LdapContext ctx = RecoveryHandler.connect(recovery.domainDetails);
		try {
			Attributes user = ctx.getAttributes(recovery.distinguishedName, new String[] { "sAMAccountName", "department" });
			assertEquals("bob", user.get("sAMAccountName").get());
			assertEquals("Engineering", user.get("department").get());
		} finally {
			// Closed in finally so a failed assertion does not leave the connection open.
			ctx.close();
		}
	}
}
