package com.adventnet.sym.adsm.common.server.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Child exclusion flags for selected containers. */
class OUHandlerTest {

	@Test
	void selectedOUWithOneUnselectedChildIsFlagged() {
		ArrayList<String> selected = new ArrayList<>(Arrays.asList("OU=Sales,DC=corp,DC=com"));
		ArrayList<String> unselected = new ArrayList<>(Arrays.asList("OU=Temp,OU=Sales,DC=corp,DC=com"));
		// The unselected OU sits under OU=Sales in its DN, so Sales must map to TRUE to mark that
		// one of its children is excluded.
		Hashtable flags = OUHandler.getContainersVsChildExclusionHash(selected, unselected);
		assertEquals(Boolean.TRUE, flags.get("OU=Sales,DC=corp,DC=com"));
	}
}
