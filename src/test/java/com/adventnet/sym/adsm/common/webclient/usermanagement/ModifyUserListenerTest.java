package com.adventnet.sym.adsm.common.webclient.usermanagement;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Bulk user modification: a request that fails before its worker thread starts must not leave the listener busy. */
class ModifyUserListenerTest {

	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
		WebRequests.objectClasses();
	}

	private static ModifyUserListener listener() {
		ModifyUserListener listener = new ModifyUserListener();
		listener.setRb(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH));
		return listener;
	}

	/** The page's status loop returns at once when no run is active; it waits while the listener is busy. */
	private static void statusLoopReturns(ModifyUserListener listener) {
		// controlUI loops while a run is active. The preemptive timeout turns a listener left busy
		// into a failure after 5 seconds instead of a hung build.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> listener.controlUI(new PrintWriter(new StringWriter())));
	}

	@Test
	void modifyWithoutSelectionLeavesTheListenerFree() {
		ModifyUserListener listener = listener();
		// A null selection makes the request fail before any worker thread starts.
		listener.modifyUser(new WebRequests().signedIn(1L, "corp.local", 1204L).request(), null);
		statusLoopReturns(listener);
	}

	@Test
	void csvModifyWithoutSelectionLeavesTheListenerFree() {
		ModifyUserListener listener = listener();
		// The CSV variant must release the listener the same way.
		listener.modifyCSVUser(new WebRequests().signedIn(1L, "corp.local", 1204L).request(), null);
		statusLoopReturns(listener);
	}
}
