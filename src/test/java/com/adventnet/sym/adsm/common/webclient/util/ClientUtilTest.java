package com.adventnet.sym.adsm.common.webclient.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ClientUtilTest {

	/** A technician delegated one of several accepted actions is authorized, whichever comes last. */
	@Test
	void anyOneDelegatedActionAuthorizes() {
		// Maps each domain to its delegated action ids. Only 1071 is granted in corp.local.
		Hashtable<String, HashSet<Long>> domainVsIds = new Hashtable<>();
		domainVsIds.put("corp.local", new HashSet<>(Arrays.asList(1071L)));
		// 1071 matches and 1072 does not, so the result must not hinge on the last id alone.
		assertTrue(ClientUtil.checkAuthorization(domainVsIds, "corp.local", new long[] {1071L, 1072L}));
	}

	/** Accept-messages pickers list the recipient type two to the 34th. */
	@Test
	void acceptMessagesRecipientTypesHoldTwoToThe34th() {
		String[] types = (String[]) ClientUtil.getObjectClassRecipientType("accept_messages").get("recipientType");
		// 1L << 34 is 17179869184. The shift must be done on a long: an int shifted by 34 uses 34
		// & 31 = 2 and gives 4.
		assertTrue(Arrays.asList(types).contains(String.valueOf(1L << 34)), Arrays.toString(types));
	}
}
