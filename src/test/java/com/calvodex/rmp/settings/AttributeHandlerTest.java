package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
 * The custom attributes of the backup, read from the schema of the domain's directory (the stand-in
 * of the shipped LDIF).
 */
class AttributeHandlerTest {

	private static final long DOMAIN_ID = 1803L;

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void domain() throws Exception {
		System.setProperty("server.home", new File("product").getAbsolutePath());
		directory = LDAPDirectoryService.start(new File("product/conf/directory/corp.ldif"), "127.0.0.18", 389);
		DataObject rows = new WritableDataObject();
		Row domain = new Row("ADSDomainConfiguration");
		domain.set("DOMAIN_ID", DOMAIN_ID);
		domain.set("DOMAIN_NAME", "attributes.corp.local");
		// A flat name distinct from the other classes' domain rows.
		domain.set("DOMAIN_FLAT_NAME", "CORPATTR");
		domain.set("IS_AUTHENTICATION_REQUIRED", "true");
		domain.set("CREDENTIAL_ID", DOMAIN_ID);
		rows.addRow(domain);
		Row credential = new Row("ADSCredentials");
		credential.set("CREDENTIAL_ID", DOMAIN_ID);
		credential.set("USER_NAME", "Administrator@corp.local");
		credential.set("PASSWORD", "StandIn-Admin-1");
		rows.addRow(credential);
		Row dc = new Row("ADSDCConfiguration");
		dc.set("DOMAIN_ID", DOMAIN_ID);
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
	void theOptionalAttributesOfTheUserClassAreAddedAsCustomAttributes() throws Exception {
		// The DOMAIN_NAME passed here, "corp.local", differs from the row's
		// "attributes.corp.local"; only DOMAIN_ID is shared with the row.
		AttributeHandler.loadOptionalAttributes(new JSONObject().put("DOMAIN_ID", DOMAIN_ID).put("DOMAIN_NAME", "corp.local"));
		DataObject attributes = CommonUtil.getPersistence().get("ADSIAMADAttributes",
				new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_NAME"), "employeeID", QueryConstants.EQUAL));
		// If employeeID was not added, this is null and the next line fails with
		// NullPointerException, not an assertion message.
		Row employeeId = attributes.getFirstRow("ADSIAMADAttributes");
		// String.valueOf compares the flag the same way whether the column gives a Boolean or the
		// text "true".
		assertEquals("true", String.valueOf(employeeId.get("IS_CUSTOM")));
		assertEquals("false", String.valueOf(employeeId.get("IS_MULTI_VALUED")));
	}
}
