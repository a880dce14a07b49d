/*
 * Drives several ModifyUserListener subclasses through modifyUser on one sample user, each time
 * signed in with a different set of action ids. A returned message key marks a refusal, and a
 * LinkageError marks a call that got past the checks to the directory write. The cases cover
 * disabling, deleting, adding to a group, and dial-in, address book and remote control changes
 * limited to an OU. Setup prepares the product home and object classes once for all tests.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

/** The steps the management action thread runs for each selected user (after its licence gate). */
class UserManagementActionsTest {

	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
		WebRequests.objectClasses();
	}

	/**
	 * Gives the listener an English bundle for its messages, plus the domain-to-action map and
	 * auth object of the given sign-in. The type parameter returns the subclass, so callers can
	 * still set its own fields.
	 */
	private static <T extends ModifyUserListener> T listener(T listener, WebRequests web) {
		listener.setRb(ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH));
		listener.setDomainVsIds(web.auth.getDomainActionMap());
		listener.setAuthObject(web.auth);
		return listener;
	}

	/**
	 * A new table on each call, because the delete case writes into it and the others must not see
	 * that write.
	 */
	private static Hashtable ann() {
		Hashtable user = new Hashtable();
		user.put(1144, "S-1-5-21-1-2-3-1105");
		user.put(1004, "CN=Ann Lee,OU=Sales,DC=corp,DC=local");
		user.put(1005, "Ann Lee");
		user.put(1010, "Ann Lee");
		user.put(1145, "{0a1b2c3d-0000-0000-0000-000000000001}");
		user.put("OBJECT_GUID", "{0a1b2c3d-0000-0000-0000-000000000001}");
		return user;
	}

	private static Hashtable audit() {
		Hashtable audit = new Hashtable();
		audit.put("object_id", 1L);
		return audit;
	}

	/**
	 * An empty DataObject built by the persistence layer, passed wherever modifyUser takes one.
	 */
	private static DataObject none() throws Exception {
		return CommonUtil.getPersistence().constructDataObject();
	}

	/**
	 * Routes through the overload that takes an AdmpInput carrying mgmtActionId, with no report
	 * bean.
	 */
	private static String modify(ModifyUserListener listener, String mgmtActionId) throws Exception {
		return listener.modifyUser(ann(), new ArrayList(), new AdmpInput("mgmtActionId", mgmtActionId, false), null, "corp.local", 1L, audit(), none());
	}

	@Test
	void userDisabledOrEnabledFromAReportReachesTheDirectoryWrite() throws Exception {
		WebRequests web = new WebRequests().signedIn(1L, "corp.local", 1014L, 1208L, 1209L);
		// Disable (3) builds the userAccountControl change and hands it to the native library.
		assertThrows(LinkageError.class, () -> modify(listener(new ModifySecurityAttributeListener(), web), "3"));

		// The only difference from the sign-in above is the missing 1014, so the access_denied key
		// shows that the disable path needs that action.
		WebRequests undelegated = new WebRequests().signedIn(1L, "corp.local", 1208L, 1209L);
		assertEquals("admp.mgmt.common.statmsg.access_denied", modify(listener(new ModifySecurityAttributeListener(), undelegated), "3"));
	}

	@Test
	void userDeletedGetsItsContainerBeforeTheDirectoryDelete() throws Exception {
		// Holding 1014 alone is refused for a delete; 1046 below lets it through.
		WebRequests undelegated = new WebRequests().signedIn(1L, "corp.local", 1014L);
		// The same table is reused so that the delete's write into it can be checked after the
		// call.
		Hashtable user = ann();
		assertEquals("admp.mgmt.common.statmsg.access_denied",
				listener(new DeleteUsersListener(), undelegated).modifyUser(user, new ArrayList(), (ReportBean) null, "corp.local", 1L, audit(), none()));

		WebRequests web = new WebRequests().signedIn(1L, "corp.local", 1046L);
		assertThrows(LinkageError.class, () -> listener(new DeleteUsersListener(), web).modifyUser(user, new ArrayList(), (ReportBean) null, "corp.local", 1L, audit(), none()));
		// The delete stored the parent of the DN under key 1004 at key 1012: CN=Ann
		// Lee,OU=Sales,DC=corp,DC=local loses its first part and becomes
		// OU=Sales,DC=corp,DC=local. This happened before the write threw.
		assertEquals("OU=Sales,DC=corp,DC=local", user.get(1012));
	}

	@Test
	void userAddedToAGroupOfTheDomainReachesTheDirectoryWriteOnlyWithTheAddToGroupAction() throws Exception {
		// The group row sits in corp.local with the SID that the add map below names.
		DataObject d = CommonUtil.getPersistence().constructDataObject();
		Row group = new Row("ADSMGroupGeneralDetails");
		group.set("UNIQUE_ID", 900L);
		group.set("OBJECT_GUID", "{9}");
		group.set("DOMAIN_NAME", "corp.local");
		group.set("DISTINGUISHED_NAME", "CN=Sales Team,OU=Sales,DC=corp,DC=local");
		group.set("SID_STRING", "S-1-5-21-1-2-3-2001");
		group.set("GROUPTYPE", -2147483646);
		group.set("GROUP_NAME", "Sales Team");
		group.set("IS_DELETED", 1);
		d.addRow(group);
		CommonUtil.getPersistence().add(d);
		// The page's selection: add to "Sales Team", no primary group change.
		ReportBean bean = WebRequests.form(ReportBean.class, "props:" + BeanMap.class.getName());
		BeanMap props = new BeanMap();
		Hashtable add = new Hashtable();
		// Key is the group's SID and value its name, matching SID_STRING and GROUP_NAME of the row
		// above.
		add.put("S-1-5-21-1-2-3-2001", "Sales Team");
		props.put("addToGroupSidVsNameMap", add);
		props.put("primaryGroup", "");
		props.put("primaryGroupSID", "");
		bean.set("props", props);

		// The group attribute action is held without the add-to-group action, and the result must
		// contain the not-authorized key.
		WebRequests withoutAdd = new WebRequests().signedIn(1L, "corp.local", MgmtActionIdConstants.MODIFY_USER_GROUP_ATTRIBUTES);
		ModifyGroupAttributeListener refused = listener(new ModifyGroupAttributeListener(), withoutAdd);
		// domainName and the bean's common values are set before modifyUser, which runs on them.
		refused.domainName = "corp.local";
		refused.setTaskCommonValues(bean);
		assertTrue(refused.modifyUser(ann(), new ArrayList(), bean, "corp.local", 1L, audit(), none()).contains("mgmt.messages.not_authorized_following_operation"));

		// Adding USER_ADDTOGROUP_ACTIONID is the only change from the refused sign-in, and this
		// call reaches the write.
		WebRequests web = new WebRequests().signedIn(1L, "corp.local", MgmtActionIdConstants.MODIFY_USER_GROUP_ATTRIBUTES, MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID);
		ModifyGroupAttributeListener listener = listener(new ModifyGroupAttributeListener(), web);
		listener.domainName = "corp.local";
		listener.setTaskCommonValues(bean);
		assertThrows(LinkageError.class, () -> listener.modifyUser(ann(), new ArrayList(), bean, "corp.local", 1L, audit(), none()));
	}

	/** Dial-in, offline address book and remote control changes: a technician delegated the action only for another OU is refused, one delegated for the user's OU reaches the directory write. */
	@Test
	void userChangedOnlyWithinTheOUsTheActionIsDelegatedFor() throws Exception {
		ReportBean bean = WebRequests.form(ReportBean.class);
		Properties dialIn = new Properties();
		dialIn.put("msNPAllowDialin", "TRUE");
		Properties addressBook = new Properties();
		addressBook.put("msExchUseOAB", "CN=Default Offline Address Book");
		Properties remoteControl = new Properties();
		remoteControl.put("tsShadowSettings", 1L);
		// Each row holds the listener, its action id, the attribute change and the refusal key
		// expected; two different keys are in use.
		Object[][] cases = { { new DialInListener(), 1050L, dialIn, "admp.mgmt.common.statmsg.access_denied" },
				{ new ModifyOfflineAddressBookListener(), 1048L, addressBook, "client.DomainAction.access_is_denied" },
				{ new TerminalRemoteControlListener(), 1032L, remoteControl, "client.DomainAction.access_is_denied" } };
		for (Object[] c : cases) {
			Long action = (Long) c[1];
			// The action is limited to the Marketing OU, while Ann's DN places her in OU=Sales, so
			// this call is refused.
			WebRequests otherOU = new WebRequests().signedIn(1L, "corp.local", action).onlyInOU(action, "corp.local", "OU=Marketing,DC=corp,DC=local");
			assertEquals(c[3], listener((ModifyUserListener) c[0], otherOU).modifyUser(ann(), new ArrayList(), bean, (Properties) c[2], "corp.local", 1L, audit(), none()));

			// The same listener instance is reused; listener() replaces its auth object and domain
			// map with those of this Sales-OU sign-in.
			WebRequests sameOU = new WebRequests().signedIn(1L, "corp.local", action).onlyInOU(action, "corp.local", "OU=Sales,DC=corp,DC=local");
			assertThrows(LinkageError.class, () -> listener((ModifyUserListener) c[0], sameOU).modifyUser(ann(), new ArrayList(), bean, (Properties) c[2], "corp.local", 1L, audit(), none()));
		}
	}
}
