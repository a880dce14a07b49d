package com.adventnet.sym.adsm.common.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcLayoutAction;

/** The web client's JSON API paths of the shipped ADSMServletAPIMapping rows, through its controller, on the shipped rows. */
class ADSMServletAPIControllerTest {

	/**
	 * Static, so one folder and one store serve every test in the class. Rows written by one test
	 * are seen by the others.
	 */
	@TempDir
	static Path home;

	@BeforeAll
	static void store() throws Exception {
		// Each run starts from the tracked product files, in a schema of its own.
		WebRequests.openStore(WebRequests.shippedHome(home), "jsonapi_controller");
	}

	private static String call(String path, WebRequests w, int status) {
		w.uri = "/api/json/" + path;
		// The path is the assertion message; the body written by the controller is returned.
		assertEquals(status, ADSMServletAPIController.getInstance().execute(w.request(), w.response()), path);
		return w.text();
	}

	/** The admin signed in, with the session's auth object as the sign-in builds it. */
	private static JSONObject admin(String path, WebRequests w) {
		// Replaces the auth object put in the session by signedIn with one built for login 1.
		w.signedIn(1L, "corp.local").session("ADMP_AUTH_OBJECT", new ADMPAuthObject(1L));
		return new JSONObject(call(path, w, 200));
	}

	@Test
	void mappedPathsReachTheirHandlersWithinTheirActions() throws Exception {
		// The signed-in login id comes back as loginId.
		assertEquals(1L, new JSONObject(call("securityTabs/getUserProps", new WebRequests().signedIn(1L, "corp.local"), 200)).getLong("loginId"));
		// a technician who may create users (1001) and open no report
		assertFalse(new JSONObject(call("reports/saveViewColumns", new WebRequests().signedIn(2L, "corp.local", 1001L), 403)).getBoolean("isAuthorized"));
	}

	@Test
	void theTabBarCarriesTheBuildLanguageItsCountryAndTheManagedDomain() {
		JSONObject answer = admin("securityTabs/getTabs", new WebRequests());
		JSONObject pageProps = answer.getJSONObject("pageProps");
		assertEquals("en_US", pageProps.getString("baseBuildLanguage"));
		assertEquals("United States", pageProps.getString("countryName"));
		// the default admin password is not changed yet
		assertEquals(1, pageProps.getInt("showSecurityMsg"));
		assertEquals("corp.local", answer.getJSONArray("domainNameList").getString(0));
		assertFalse(answer.has("enforceDomainAddition"));
	}

	@Test
	void theOUsPickedInAFormComeBackWithTheirPaths() {
		JSONArray ous = admin("getOUDetails", new WebRequests().param("domainName", "corp.local")
				.param("selectedOus", "{\"DC=corp,DC=local\":true,\"OU=Sales,DC=corp,DC=local\":true}").param("excludedOus", "{}")).getJSONArray("selectedOUList");
		assertEquals(2, ous.length());
		// The answer lists the Sales OU before the domain root.
		assertEquals("CORP [corp.local]", ous.getJSONObject(1).getString("ouPath"));
		assertEquals("Sales[corp.local]", ous.getJSONObject(0).getString("ouPath"));
	}

	@Test
	void aTemplateTheAdminSavedIsFoundBySearch() throws Exception {
		// the template editor's page of a user creation template: its form bean is kept in the session under the page's uid
		WebRequests page = new WebRequests().signedIn(1L, "corp.local").session("ADMP_AUTH_OBJECT", new ADMPAuthObject(1L))
				.param("methodToCall", "templateCreation").param("templateCategoryId", "5");
		page.run(new FcLayoutAction(), null, "fcLayout");
		// The page leaves the uid in the request attributes; the save must send the same uid to
		// reach the form bean.
		String uid = (String) page.attributes.get("uid");
		// the page's save under that uid, in the same session
		JSONObject layout = new JSONObject().put("layoutId", 0L).put("layoutName", "Sales starter").put("domainName", "corp.local").put("templateCategoryId", 5L)
				.put("createdTime", 0L).put("description", "").put("modifiedTime", 0L).put("defaultValue", 0).put("FcRhsLayoutTab", new JSONArray());
		JSONObject details = new JSONObject().put("layoutName", "Sales starter").put("domainName", "corp.local").put("description", "")
				.put("defaultValue", 0).put("selectedIamApps", new JSONArray().put(1)).put("selectedSubCat", "");
		WebRequests save = new WebRequests().param("methodToCall", "save").param("uid", uid)
				.param("layoutDetails", details.toString()).param("FcLayoutJsonStr", layout.toString());
		// Copying the page's session carries the form bean over; the save runs in what counts as
		// the same session.
		save.sessionAttributes.putAll(page.sessionAttributes);
		save.run(new FcLayoutAction(), null);
		assertEquals("success", new JSONObject(save.text()).getString("status"));
		// Expects exactly one template in category 5 whose name matches "starter".
		JSONObject answer = admin("mgmt/searchTemplate", new WebRequests().param("params", "{\"domainName\":\"corp.local\",\"templateCategoryId\":5,\"searchText\":\"starter\"}"));
		assertEquals(1, answer.getInt("totalTemplateCount"));
		assertEquals("Sales starter", answer.getJSONArray("templateList").getJSONObject(0).getString("LAYOUT_NAME"));
	}

	@Test
	void aWorkflowTechniciansBoardsAreFoundAndTheMenusComeFromTheActionCatalogue() throws Exception {
		// a technician (login 2) made a workflow technician on the requester and self requester boards, stored as the product stores them
		WorkFlowUserHandler.addWFUserTechnician(2L);
		WorkFlowUserHandler.addBoardMembers(2L, new JSONArray("[1,5]"));
		assertTrue(WorkFlowUserHandler.isWftActive(2L));
		assertTrue(WorkFlowUserHandler.isRequester(2L));
		assertTrue(SelfRequesterUtil.isSelfRequester(2L));
		// no file holds the catalogue of workflow actions (ADSMWorkFlowActions, AutomationActions): no menus
		WebRequests w = new WebRequests().signedIn(2L, "corp.local").param("domainName", "corp.local").param("categoryId", "1");
		assertEquals(0, new JSONObject(call("workflow/getWorkflowActions", w, 200)).getJSONArray("workFlowMenus").length());
	}
}
