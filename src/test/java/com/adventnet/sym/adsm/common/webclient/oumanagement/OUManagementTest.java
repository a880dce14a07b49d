package com.adventnet.sym.adsm.common.webclient.oumanagement;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;

/** Deleting and moving OUs: the steps the management action thread runs for each selected OU. */
class OUManagementTest {

	/**
	 * Runs once for the class; the listeners below need the home and object classes in place.
	 */
	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
		WebRequests.objectClasses();
	}

	/**
	 * Wires a listener to the signed-in request's bundle, domain-to-actions map and auth object;
	 * the listener's access decision comes from these.
	 */
	private static <T extends ModifyUserListener> T listener(T listener, WebRequests web) {
		listener.setRb(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH));
		listener.setDomainVsIds(web.auth.getDomainActionMap());
		listener.setAuthObject(web.auth);
		return listener;
	}

	/**
	 * One selected OU. A new table is built per call so that nothing a run writes into it reaches
	 * the next run.
	 */
	private static Hashtable ou() {
		Hashtable ou = new Hashtable();
		ou.put(8001, "Old Projects");
		ou.put(8003, "OU=Old Projects,DC=corp,DC=local");
		ou.put(8007, "{0f000000-0000-0000-0000-000000000001}");
		return ou;
	}

	private static Hashtable audit() {
		Hashtable audit = new Hashtable();
		audit.put("object_id", 1L);
		return audit;
	}

	private static String delete(WebRequests web) throws Exception {
		DeleteOUListener listener = listener(new DeleteOUListener(), web);
		ReportBean bean = WebRequests.form(ReportBean.class);
		bean.setListener(listener);
		// The listener is set on the bean as well as called directly, and the data object passed
		// in starts empty.
		return listener.modifyUser(ou(), new ArrayList(), bean, "corp.local", 1L, audit(), CommonUtil.getPersistence().constructDataObject());
	}

	private static String move(WebRequests web, String target) throws Exception {
		MoveOUListener listener = listener(new MoveOUListener(), web);
		ReportBean bean = WebRequests.form(ReportBean.class);
		bean.setListener(listener);
		Properties layout = new Properties();
		// Leaving OUName out is the case in which move reports an empty string.
		if (target != null) {
			layout.put("OUName", target);
		}
		return listener.modifyUser(ou(), new ArrayList(), bean, layout, "corp.local", 1L, audit(), CommonUtil.getPersistence().constructDataObject());
	}

	@Test
	void ouDeletedOrMovedReachesTheDirectoryCall() {
		// A LinkageError means the call got as far as the native directory library. Action 51027
		// lets delete through and 51028 lets move through.
		assertThrows(LinkageError.class, () -> delete(new WebRequests().signedIn(1L, "corp.local", 51027L)));
		assertThrows(LinkageError.class, () -> move(new WebRequests().signedIn(1L, "corp.local", 51028L), "OU=Archive,DC=corp,DC=local"));
	}

	@Test
	void ouIsNotDeletedOrMovedWithoutItsActionNorMovedWithoutATarget() throws Exception {
		// With the actions swapped, each listener refuses, so each one checks only its own action.
		assertEquals("admp.mgmt.contact_mgmt.delete_contacts.access_denied", delete(new WebRequests().signedIn(1L, "corp.local", 51028L)));
		assertEquals("admp.mgmt.contact_mgmt.delete_contacts.access_denied", move(new WebRequests().signedIn(1L, "corp.local", 51027L), "OU=Archive,DC=corp,DC=local"));
		// No target OU on the form: nothing is handed to the directory and no outcome is reported.
		assertEquals("", move(new WebRequests().signedIn(1L, "corp.local", 51028L), null));
	}
}
