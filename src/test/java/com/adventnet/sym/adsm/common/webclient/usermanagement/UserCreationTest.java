package com.adventnet.sym.adsm.common.webclient.usermanagement;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;

import org.apache.struts.upload.FormFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * Bulk user creation from CSV: import, delegation of attributes, the licence gate and applying a
 * template.
 */
class UserCreationTest {

	/** Attributes of the creation screens (ATTRIB_ID below 2000, with a creation table); department needs action 1600. */
	private static final Object[][] ATTRIBUTES = {{1501, "FULL_NAME", "name", null}, {1502, "SAM_ACCOUNT_NAME", "sAMAccountName", null},
			{1503, "DEPARTMENT", "department", 1600L}};

	@BeforeAll
	static void rows() throws Exception {
		WebRequests.home();
		// Templates are read through the relational API, which opens the database of conf/database_params.conf.
		PersistenceInitializer.initializeRelationalAPI(new File("product/conf").getAbsolutePath());
		WebRequests.objectClasses();
		DataObject d = CommonUtil.getPersistence().constructDataObject();
		// A null ACTION_ID needs no extra action: name and sAMAccountName import with no actions
		// delegated.
		for (Object[] a : ATTRIBUTES) {
			Row attribute = new Row("ADSMAttributeDetails");
			attribute.set("ATTRIB_ID", a[0]);
			attribute.set("ATTRIB_COLUMN_NAME", a[1]);
			attribute.set("ATTRIB_LDAP_NAME", a[2]);
			attribute.set("ATTRIB_DISP_NAME", a[2]);
			attribute.set("AU_TABLE_NAME", AddUserHandler.USER_ATTRIBUTE_TABLE);
			attribute.set("TABLE_NAME", "ADSMUserGeneralDetails");
			attribute.set("RELATIONAL_TYPE", 0);
			attribute.set("DATA_HANDLER_TYPE", 1L);
			attribute.set("ATTRIB_VALUE_COUNT", 1L);
			attribute.set("ACTION_ID", a[3]);
			d.addRow(attribute);
		}
		// Every template column is set to null first and every naming column to 1, so the row has
		// a value for each column. Only the name and DEPARTMENT carry real values.
		Row template = new Row("ADSMUserTemplates");
		for (Object group : UserTemplateUtil.allAttributes) {
			for (String column : (String[]) group) {
				template.set(column, null);
			}
		}
		for (String column : UserTemplateUtil.namingTableColumns) {
			template.set(column, 1L);
		}
		template.set("PASSWORD", null);
		template.set("LCS_ENABLED", null);
		template.set("TEMPLATE_ID", 7L);
		template.set("TEMPLATE_NAME", "Sales staff");
		template.set("ITERATE_NAMES", Boolean.FALSE);
		template.set("DEPARTMENT", "Sales");
		d.addRow(template);
		CommonUtil.getPersistence().add(d);
	}

	/**
	 * An upload that answers only its file name, stream and size; every other method returns null.
	 * The size is the character count, which equals the byte count only for ASCII text like the
	 * CSVs here.
	 */
	private static FormFile csv(String text) {
		return (FormFile) Proxy.newProxyInstance(FormFile.class.getClassLoader(), new Class<?>[] {FormFile.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "getFileName": return "users.csv";
			// A new stream on each call, so the file can be read more than once.
			case "getInputStream": return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
			case "getFileSize": return text.length();
			default: return null;
			}
		});
	}

	/** The creation list the user creation screen opens for a technician (session attributes of the page). */
	private static WebRequests creation(Long templateId, Long... actions) {
		// Template id 7 selects the template row added in setup.
		Long creation = AddUserHandler.getInstance().addNewUserList("s1", "corp.local", "OU=Sales,DC=corp,DC=local", templateId, 1L);
		return new WebRequests().signedIn(1L, "corp.local", actions).session("userCreationID", creation).session("userCreationDomain", "corp.local")
				.session("attributeList", new ArrayList<Hashtable>()).session("userCreationGroupList", new ArrayList<>());
	}

	private static UserBean form(String text) {
		UserBean form = WebRequests.form(UserBean.class, "container", "mode", "browse:org.apache.struts.upload.FormFile", "isOUNameInCSV:java.lang.Boolean");
		form.set("isOUNameInCSV", Boolean.FALSE);
		form.set("browse", csv(text));
		return form;
	}

	private static ArrayList<Hashtable> statuses(WebRequests web) {
		return AddUserHandler.getInstance().getCreationStatus((Long) web.sessionAttributes.get("userCreationID"));
	}

	private static void addUsers(WebRequests web, String method) throws Exception {
		UserBean form = WebRequests.form(UserBean.class, "container", "mode");
		// Clears the csvImport parameters so they don't reach the add call.
		web.params.clear();
		web.param("methodToCall", method).param("container", "OU=Sales,DC=corp,DC=local");
		web.run(new UserAction(), form, "status");
		AddUserListener listener = form.getListener();
		// Waits at most 200 × 50 ms = 10 s for the listener's thread to finish.
		for (int i = 0; i < 200 && !listener.isCompleted(); i++) {
			Thread.sleep(50);
		}
		assertTrue(listener.isCompleted());
	}

	@Test
	void usersOfABulkCsvAreListedAndTheirCreationIsRefusedByTheLicence() throws Exception {
		WebRequests web = creation(0L).param("methodToCall", "csvImport").param("fileEncoding", "UTF-8");
		web.run(new UserAction(), form("name,sAMAccountName,employeeType\nAnn Lee,ann,staff\nBob Roe,bob,contractor\n"), "bulkUser");
		assertEquals("Successfully Imported Values", web.attributes.get("importErrorMessage"));
		// A column of no known attribute is carried with each user as a custom attribute.
		Hashtable custom = AddUserHandler.getInstance().getCustomAttributesList((Long) web.sessionAttributes.get("userCreationID"));
		// Custom attributes are keyed by the user index of the first listed user.
		assertEquals("{employeeType=[staff]}", String.valueOf(custom.get(firstIndex(web))));

		addUsers(web, "addUser");
		// The free edition this build reports allows no user creation: each user ends with the licence warning, none reaches the directory.
		ArrayList<Hashtable> status = statuses(web);
		assertEquals(2, status.size());
		for (Hashtable user : status) {
			assertEquals("WARNING", user.get("CREATION_STATUS"));
			assertEquals("admp.mgmt.user_mgmt.cre_bulk_user.statmsg.could_not_create_license_level_exceeded", user.get("CREATION_MESSAGE"));
		}
		// The CSV's row order is kept: its second row, Bob Roe, is the second status.
		assertEquals("Bob Roe", status.get(1).get("FULL_NAME"));
	}

	private static Long firstIndex(WebRequests web) {
		return (Long) statuses(web).get(0).get("USER_INDEX");
	}

	@Test
	void csvWithAnUndelegatedAttributeOrAnEmptyHeaderIsNotImported() throws Exception {
		WebRequests undelegated = creation(0L).param("methodToCall", "csvImport").param("fileEncoding", "UTF-8");
		undelegated.run(new UserAction(), form("name,department\nAnn Lee,Sales\n"), "bulkUser");
		assertEquals("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized", undelegated.attributes.get("importErrorMessage"));
		// A refused import lists no users.
		assertTrue(statuses(undelegated).isEmpty());

		// Action 1600 delegates the department attribute, so the same file imports.
		WebRequests delegated = creation(0L, 1600L).param("methodToCall", "csvImport").param("fileEncoding", "UTF-8");
		delegated.run(new UserAction(), form("name,department\nAnn Lee,Sales\n"), "bulkUser");
		assertEquals("Successfully Imported Values", delegated.attributes.get("importErrorMessage"));

		WebRequests emptyHeader = creation(0L).param("methodToCall", "csvImport").param("fileEncoding", "UTF-8");
		// The empty header sits between two known columns.
		emptyHeader.run(new UserAction(), form("name,,sAMAccountName\nAnn Lee,x,ann\n"), "bulkUser");
		assertEquals("admp.mgmt.user_mgmt.cre_single_user.statmsg.get_empty_header_error", emptyHeader.attributes.get("importErrorMessage"));
		assertTrue(statuses(emptyHeader).isEmpty());
	}

	@Test
	void userOfATemplateIsStoredAndTheTemplateStopsAtTheDomainStatusInTheNativeLibrary() throws Exception {
		// The configured domain is forgotten in finally, because other tests expect no domain to
		// be configured.
		WebRequests.directory();
		try {
			templateStops();
		} finally {
			WebRequests.forgetDirectory();
		}
	}

	private static void templateStops() throws Exception {
		WebRequests web = creation(7L).param("methodToCall", "csvImport").param("fileEncoding", "UTF-8");
		web.run(new UserAction(), form("name,sAMAccountName\nAnn Lee,ann\n"), "bulkUser");
		web.params.clear();
		web.param("methodToCall", "validateAndAddUser");
		// Applying the template reads the configured domain's settings, which asks the native library for the domain's status.
		ServletException stop = assertThrows(ServletException.class, () -> web.run(new UserAction(), WebRequests.form(UserBean.class, "container", "mode"), "status"));
		assertInstanceOf(LinkageError.class, stop.getCause());
		DataObject stored = CommonUtil.getPersistence().get(AddUserHandler.USER_ATTRIBUTE_TABLE, new com.adventnet.ds.query.Criteria(
				com.adventnet.ds.query.Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, "USER_CREATION_ID"), web.sessionAttributes.get("userCreationID"), com.adventnet.ds.query.QueryConstants.EQUAL));
		assertEquals("Ann Lee", stored.getFirstValue(AddUserHandler.USER_ATTRIBUTE_TABLE, "FULL_NAME"));
		// The template's department is not stored because applying the template stops first; the
		// status stays unset as well.
		assertNull(stored.getFirstValue(AddUserHandler.USER_ATTRIBUTE_TABLE, "DEPARTMENT"));
		assertNull(statuses(web).get(0).get("CREATION_STATUS"));
	}
}
