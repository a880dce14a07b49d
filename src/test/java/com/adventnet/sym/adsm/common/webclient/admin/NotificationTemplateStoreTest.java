package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * What a user saves stays saved: persistence opened on the product's database (PostgreSQL of
 * conf/database_params.conf, in a schema of this class's own), notification templates saved through
 * the web client's action, then persistence started again, and listed in the columns of the list's shipped
 * default view (conf/data/customviews.xml). Needs PostgreSQL on localhost (.ci/run).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class NotificationTemplateStoreTest {

	/**
	 * This is an absolute path because initializeDB is given it again when persistence restarts in
	 * the first test.
	 */
	private static final String CONF = new File("product/conf").getAbsolutePath();

	@BeforeAll
	static void open() throws Exception {
		// Rows live in this class's own schema, so the counts below see only what these tests
		// save.
		WebRequests.openStore(java.nio.file.Path.of("product").toAbsolutePath(), "notification_template_store_test");
	}

	@AfterAll
	static void close() throws Exception {
		// This stops persistence whether it was opened in open() or restarted by the first test.
		PersistenceInitializer.stopDB();
	}

	private static String save(String name) throws Exception {
		// Action Create with templateId "0" asks for a new template. Each call adds a row, so
		// names must differ between calls.
		return run("saveTemplate", new JSONObject().put("action", "Create").put("templateId", "0").put("templateName", name)
				.put("description", "to the help desk").put("moduleCategory", "Management").put("templateFormatId", "1")
				.put("customEmails", "helpdesk@corp.local").toString());
	}

	private static String run(String method, String params) throws Exception {
		// This call is signed in as login 1 under the template action id, which save and
		// searchTemplate both go through.
		WebRequests call = new WebRequests().signedIn(1L, "corp.local", AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID).param("methodToCall", method).param("params", params);
		call.run(new NotificationTemplateAction(), null);
		return call.text();
	}

	/**
	 * Under MethodName ordering this test sorts first, so it sees the cold start and a table
	 * holding none of the other tests' templates.
	 */
	@Test
	void savedTemplatesAreReadByTheProductsSqlAndOutlastARestart() throws Exception {
		assertTrue(PersistenceInitializer.isColdStart());
		// the shipped rows (conf/data) came in with the keys their table definitions generate
		java.util.Properties call = new java.util.Properties();
		call.setProperty("mTCall", "getMailSettings");
		// Finding the shipped API by its URL shows that the conf/data rows were loaded with their
		// generated keys.
		assertTrue(com.calvodex.ads.fw.api.RestAPIUtil.getAPIDetails("/RestAPI/WC/MailSettings", call).has("API_ID"));
		for (String name : new String[] {"Password reset", "Account expiry"}) {
			assertEquals("admp.admin.notificationTemplate.createTemplate_success", new JSONObject(save(name)).getString("statusMessage"));
		}
		// Exactly two rows must exist, so the table has to be empty before the two saves.
		assertEquals(2, CommonUtil.getSidListCount("SELECT * FROM MgmtNotifyTemplates"));

		// Persistence stops and starts on the same conf, so the list below has to come from the
		// database.
		PersistenceInitializer.stopDB();
		PersistenceInitializer.initializeDB(CONF);

		// A second start on the same schema must not count as a cold start.
		assertFalse(PersistenceInitializer.isColdStart());
		String list = run("searchTemplate", "{\"pageNumber\":\"1\"}");
		// The page's list and its count must both be 2, the rows saved before the restart.
		assertEquals(2, new JSONObject(list).getJSONArray("templateList").length(), list);
		assertEquals(2, new JSONObject(list).getInt("count"), list);
		assertTrue(list.contains("Account expiry"), list);
	}

	@Test
	void templateListShowsTheSavedTemplatesInTheColumnsOfItsDefaultView() throws Exception {
		// This test runs after the others, so the table also holds their templates. That is why
		// only containsAll is checked for names.
		save("Group added");
		save("Mailbox created");
		// one action instance, as Struts keeps it: listTemplatesRows reads the columns listTemplates read
		NotificationTemplateAction action = new NotificationTemplateAction();
		// listTemplates must run on the same action instance first, because it sets up the columns
		// that listTemplatesRows reads.
		new WebRequests().signedIn(1L, "corp.local", AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)
				.param("methodToCall", "listTemplates").run(action, null, "notificationTemplates");
		WebRequests rows = new WebRequests().signedIn(1L, "corp.local").param("methodToCall", "listTemplatesRows");
		rows.run(action, null, "templatesList");

		ArrayList<String> columns = new ArrayList<>();
		for (Object column : (ArrayList<?>) rows.attributes.get("columnList")) {
			columns.add((String) ((HashMap<?, ?>) column).get("COLUMN_NAME"));
		}
		// These are the columns of the shipped default view, in its order.
		assertEquals(Arrays.asList("MGMT_NOTIFY_TEMPLATE_NAME", "DESCRIPTION", "FORMAT_ID", "MODULE_NAME"), columns);
		JSONArray templates = (JSONArray) rows.attributes.get("templateList");
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < templates.length(); i++) {
			// Every row must carry a value for each listed column.
			assertTrue(templates.getJSONObject(i).keySet().containsAll(columns), templates.toString());
			names.add(templates.getJSONObject(i).getString("MGMT_NOTIFY_TEMPLATE_NAME"));
		}
		assertTrue(names.containsAll(Arrays.asList("Group added", "Mailbox created")), names.toString());
		// The count must equal the number of rows the page returned.
		assertEquals(rows.attributes.get("count"), templates.length());
	}

	@Test
	void technicianWithoutTheTemplateRightCannotDeleteATemplate() throws Exception {
		save("Account locked");
		Long templateId = NotificationTemplateHandler.getTemplateId("Account locked");
		// Login 5 is expected to lack the template right, so the delete is refused.
		WebRequests delete = new WebRequests().signedIn(5L, "corp.local", AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)
				.param("methodToCall", "deleteTemplate").param("templateId", templateId.toString());
		delete.run(new NotificationTemplateAction(), null);
		assertFalse(new JSONObject(delete.text()).getBoolean("isAuthorized"));
		// The template must still be found under the same id after the refused delete.
		assertEquals(templateId, NotificationTemplateHandler.getTemplateId("Account locked"));
	}
}
