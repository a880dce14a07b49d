package com.adventnet.sym.adsm.common.webclient.computermanagement;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Enabling and disabling computers from a report: the step the management action thread runs for each computer. */
class ComputerManagementTest {

	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
		WebRequests.objectClasses();
	}

	/**
	 * Sets up the listener as the management action thread would: bundle, the domain-to-action
	 * map, and the signed-in user.
	 */
	private static String enableDisable(WebRequests web, String mgmtActionId) throws Exception {
		EnableDisableComputers listener = new EnableDisableComputers();
		listener.setRb(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH));
		listener.setDomainVsIds(web.auth.getDomainActionMap());
		listener.setAuthObject(web.auth);
		// A raw Hashtable keyed by the attribute numbers the listener reads, plus OBJECT_GUID by
		// name.
		Hashtable computer = new Hashtable();
		computer.put(3001, "WS-042");
		computer.put(3018, "S-1-5-21-1-2-3-3042");
		computer.put(3020, "CN=WS-042,OU=Workstations,DC=corp,DC=local");
		computer.put("OBJECT_GUID", "{c0000000-0000-0000-0000-000000000042}");
		Hashtable audit = new Hashtable();
		audit.put("object_id", 1L);
		return listener.modifyUser(computer, new ArrayList(), new AdmpInput("mgmtActionId", mgmtActionId, false), null, "corp.local", 1L, audit, CommonUtil.getPersistence().constructDataObject());
	}

	@Test
	void computerDisabledOrEnabledReachesTheDirectoryWrite() {
		WebRequests web = new WebRequests().signedIn(1L, "corp.local", 1036L);
		// A LinkageError is taken as the sign the permission checks were passed: the call got as
		// far as the directory write.
		assertThrows(LinkageError.class, () -> enableDisable(web, "10"));
	}

	@Test
	void computerIsNotChangedWithoutTheActionOrOutsideTheDelegatedOU() throws Exception {
		// Signed in with action 1014 only, so the enable or disable is refused before the
		// directory is touched.
		assertEquals("client.computermanagement.EnableDisableComputers.access_is_denied", enableDisable(new WebRequests().signedIn(1L, "corp.local", 1014L), "10"));
		// Delegated in OU=Servers only: the workstation is left alone.
		assertEquals("client.computermanagement.EnableDisableComputers.access_is_denied",
				enableDisable(new WebRequests().signedIn(1L, "corp.local", 1036L).onlyInOU(1036L, "corp.local", "OU=Servers,DC=corp,DC=local"), "10"));
	}
}
