package com.adventnet.sym.adsm.common.webclient.contacts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;

/** Deleting contacts: the step the management action thread runs for each selected contact. */
class ContactManagementTest {

	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
		WebRequests.objectClasses();
	}

	/**
	 * Same setup as the management thread. The ReportBean carries the listener, as the report's
	 * form does.
	 */
	private static String delete(WebRequests web) throws Exception {
		DeleteContactsListener listener = new DeleteContactsListener();
		listener.setRb(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH));
		listener.setDomainVsIds(web.auth.getDomainActionMap());
		listener.setAuthObject(web.auth);
		ReportBean bean = WebRequests.form(ReportBean.class);
		bean.setListener(listener);
		// Raw Hashtable keyed by the attribute numbers the listener reads: the DN, the GUID and
		// the name.
		Hashtable contact = new Hashtable();
		contact.put(10004, "CN=Carl Vendor,OU=Vendors,DC=corp,DC=local");
		contact.put(10050, "{5c0a0000-0000-0000-0000-000000000001}");
		contact.put(10001, "Carl Vendor");
		Hashtable audit = new Hashtable();
		audit.put("object_id", 1L);
		return listener.modifyUser(contact, new ArrayList(), bean, "corp.local", 1L, audit, CommonUtil.getPersistence().constructDataObject());
	}

	@Test
	void contactDeletedReachesTheDirectoryDelete() {
		WebRequests web = new WebRequests().signedIn(1L, "corp.local", MgmtActionIdConstants.DELETE_CONTACT_ACTION_ID);
		// A LinkageError is taken as the sign the checks were passed and the directory delete was
		// reached.
		assertThrows(LinkageError.class, () -> delete(web));
	}

	@Test
	void contactIsNotDeletedWithoutTheActionOrOutsideTheDelegatedOU() throws Exception {
		// A missing action and an OU outside the delegation give different message keys. Both must
		// leave the contact alone.
		assertEquals("admp.mgmt.contact_mgmt.delete_contacts.access_denied", delete(new WebRequests().signedIn(1L, "corp.local", 1014L)));
		// Delegated in OU=Sales only: the contact in OU=Vendors is left alone.
		assertEquals("mgmt.messages.not_authorized_following_operation", delete(new WebRequests().signedIn(1L, "corp.local", MgmtActionIdConstants.DELETE_CONTACT_ACTION_ID)
				.onlyInOU(MgmtActionIdConstants.DELETE_CONTACT_ACTION_ID, "corp.local", "OU=Sales,DC=corp,DC=local")));
	}
}
