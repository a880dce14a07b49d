package com.adventnet.sym.adsm.common.webclient.delayedtask;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** A room mailbox task that clears a list (no delegates left) is turned into the parameters sent to Exchange. */
class ExchOnlineRoomMailboxDelayedTaskListenerTest {

	/**
	 * Calls a private builder by reflection with an empty starting Properties. The builder appends
	 * one Properties per parameter to the list passed last, and that list is returned.
	 */
	private static ArrayList<Properties> attributes(String method, HashMap<String, Object> details) throws Exception {
		Method m = ExchOnlineRoomMailboxDelayedTaskListener.class.getDeclaredMethod(method, Properties.class, HashMap.class, ArrayList.class);
		m.setAccessible(true);
		ArrayList<Properties> out = new ArrayList<>();
		m.invoke(new ExchOnlineRoomMailboxDelayedTaskListener(), new Properties(), details, out);
		return out;
	}

	@Test
	void clearedDelegatesAreSentAsAnEmptyList() throws Exception {
		HashMap<String, Object> details = new HashMap<>();
		details.put("Identity", "room1");
		details.put("ResourceDelegates", new ArrayList<>());
		details.put("BookInPolicy", new ArrayList<>(Arrays.asList("ann", "bob")));
		ArrayList<Properties> calendar = attributes("getModifyCalendarAttributes", details);
		// One entry per key in details, Identity included, so the empty delegate list still yields
		// a parameter instead of being dropped.
		assertEquals(3, calendar.size());
		for (Properties p : calendar) {
			if ("ResourceDelegates".equals(p.get("PARAMETER"))) {
				// An empty list is sent as the bare "P:" prefix. The values of a non-empty list
				// follow the prefix, joined by spaces.
				assertEquals("P:", p.get("VALUE"));
			} else if ("BookInPolicy".equals(p.get("PARAMETER"))) {
				assertEquals("P:ann bob", p.get("VALUE"));
			}
		}
	}

	@Test
	void clearedSendersAreSentAsAnEmptyList() throws Exception {
		HashMap<String, Object> details = new HashMap<>();
		details.put("Identity", "room1");
		details.put("AcceptMessagesOnlyFromSendersOrMembers", new ArrayList<>());
		ArrayList<Properties> mailbox = attributes("getModifyMailboxAttributes", details);
		// Identity plus the cleared list; the empty list must not be skipped.
		assertEquals(2, mailbox.size());
		for (Properties p : mailbox) {
			if ("AcceptMessagesOnlyFromSendersOrMembers".equals(p.get("PARAMETER"))) {
				assertEquals("P:", p.get("VALUE"));
			}
		}
	}
}
