package com.adventnet.sym.adsm.common.server.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Groups outside what a technician may touch. */
class GroupHandlerTest {

	/** When the OU criteria cannot be built (here an unknown scope), no listed group counts as authorised. */
	@Test
	void groupsAreUnauthorisedWhenTheScopeCriteriaIsMissing() {
		ArrayList<String> dns = new ArrayList<>(Arrays.asList("CN=Sales,OU=Groups,DC=corp,DC=local"));
		assertEquals(dns, GroupHandler.getUnAuthorisedGroups("corp.local", 5L, dns, "ou"));
	}
}
