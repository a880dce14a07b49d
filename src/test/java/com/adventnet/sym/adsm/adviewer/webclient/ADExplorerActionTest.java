package com.adventnet.sym.adsm.adviewer.webclient;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADExplorerConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The entitlements page of an object found by its GUID. Needs PostgreSQL on localhost (.ci/run). */
class ADExplorerActionTest {

	private static final String GUID = "{0a000000-0000-0000-0000-000000000001}";

	@BeforeAll
	static void oneUser() throws Exception {
		WebRequests.openStore(Path.of("product").toAbsolutePath(), "ad_explorer_action_test");
		WebRequests.objectClasses();
		Row user = new Row("ADSMUserGeneralDetails");
		user.set("UNIQUE_ID", 1001L);
		user.set("OBJECT_GUID", GUID);
		user.set("DISTINGUISHED_NAME", "CN=Ann,OU=Sales,DC=corp,DC=local");
		user.set("DOMAIN_NAME", "corp.local");
		// The class of the GUID mapping table, which the object cache registers for on its start.
		Row mapping = new Row("ADMPObjects");
		mapping.set("OBJECT_ID", 6);
		mapping.set("OBJECT_CLASS", "objectDetails");
		mapping.set("BASE_TABLE_NAME", "ADSMADUVHVsGuidMapping");
		WritableDataObject rows = new WritableDataObject();
		rows.addRow(user);
		rows.addRow(mapping);
		DataAccess.add(rows);
		DirectoryObjectAPI.getInstance().updateDirectoryObject();
	}

	@AfterAll
	static void close() throws Exception {
		PersistenceInitializer.stopDB();
	}

	private static String page(WebRequests web) throws Exception {
		web.param("methodToCall", "showEntitlements").param("objectClass", "user").param("guid", GUID).param("domainName", "corp.local");
		return web.run(new ADExplorerAction(), null, "entitlementsPage").getPath();
	}

	/** Only a technician with the entitlements tab on the object gets the page (and its DN). */
	@Test
	void entitlementsPageNeedsTheEntitlementsTab() throws Exception {
		assertEquals("/entitlementsPage.jsp", page(new WebRequests().signedIn(5L, "corp.local", ADExplorerConstants.ENTITILEMENTS_TAB_ACTION_ID)));
		assertEquals("/403Error.do", page(new WebRequests().signedIn(5L, "corp.local", DelegationUtil.AD_EXPLORER_ACTION_ID)));
	}
}
