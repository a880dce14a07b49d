package com.adventnet.sym.adsm.common.server.objects;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Looking up a directory object class by the name of its base table. */
class DirectoryObjectAPIBaseTableTest {

	@BeforeAll
	static void home() throws Exception {
		// Home and the object classes are loaded once, before any lookup reads the registered
		// classes.
		WebRequests.home();
		WebRequests.objectClasses();
	}

	@Test
	void knownBaseTableGivesItsClass() {
		assertEquals("user", DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMUserGeneralDetails").getObjectClass());
	}

	@Test
	void baseTableWithNoClassGivesNull() {
		// An unknown base table gives null rather than throwing.
		assertNull(DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("NoSuchGeneralDetails"));
	}
}
