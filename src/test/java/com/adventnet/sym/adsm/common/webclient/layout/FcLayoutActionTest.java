package com.adventnet.sym.adsm.common.webclient.layout;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Saving a creation form's layout (a template) from the layout editor page. */
class FcLayoutActionTest {

	/**
	 * Runs once for the class; every save below relies on the home and object classes being set up
	 * first.
	 */
	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
		WebRequests.objectClasses();
	}

	/**
	 * Posts the layout editor's save the way the page does: the form bean sits in the session and
	 * the layout travels as two JSON parameters. The template category goes into both the bean and
	 * the layout JSON, so keep the two equal. Returns the JSON the action wrote.
	 */
	private static JSONObject save(String name, Long templateCategoryId) throws Exception {
		FcExecuteFormBean bean = new FcExecuteFormBean();
		bean.setAction("create");
		bean.setTemplateCategoryId(templateCategoryId);
		bean.setNewTemplateGroupCategoryId(0L);
		JSONObject layout = new JSONObject().put("layoutId", 0L).put("layoutName", name).put("domainName", "corp.local")
				.put("templateCategoryId", templateCategoryId).put("createdTime", 0L).put("description", "").put("modifiedTime", 0L)
				.put("defaultValue", 0).put("FcRhsLayoutTab", new JSONArray());
		JSONObject details = new JSONObject().put("layoutName", name).put("domainName", "corp.local").put("description", "new starters of Sales")
				.put("defaultValue", 0).put("selectedIamApps", new JSONArray().put(1)).put("selectedSubCat", "");
		WebRequests web = new WebRequests().signedIn(1L, "corp.local").session("FcExecuteFormBean", bean).param("methodToCall", "save")
				.param("layoutDetails", details.toString()).param("FcLayoutJsonStr", layout.toString());
		web.run(new FcLayoutAction(), null);
		return new JSONObject(web.text());
	}

	@Test
	void layoutOfAUserCreationFormIsSavedUnderItsName() throws Exception {
		JSONObject answer = save("Sales starter", FcExecuteActionConstants.userCreationTemplateCategoryId);
		assertEquals("success", answer.getString("status"));
		// The expected message is the resource key followed by the quoted name, not resolved text.
		assertEquals("admp.mgmt.fc_layout_common.text_status_msg_successfully_saved_the_template 'Sales starter'", answer.getString("message"));
		assertTrue(FcLayoutViewHandler.isTemplateAvailable("Sales starter", FcExecuteActionConstants.userCreationTemplateCategoryId));
	}

	@Test
	void layoutOfATakenNameOrOfAnUnlicensedModuleIsNotSaved() throws Exception {
		// The result is ignored. This save only has to make the name taken, so the test holds
		// whichever test runs first and on a rerun against the same database.
		save("Branch staff", FcExecuteActionConstants.userCreationTemplateCategoryId);
		JSONObject again = save("Branch staff", FcExecuteActionConstants.userCreationTemplateCategoryId);
		assertEquals("warning", again.getString("status"));
		assertEquals("admp.mgmt.user_mgmt.cre_template.statmsg.template_same_name_already_exists", again.getString("message"));

		// OU management is a module of its own, which the free edition this build reports does not include.
		JSONObject ou = save("Branch OU", FcExecuteActionConstants.ouCreationTemplateCategoryId);
		// Only the message and the absence of the template are checked; no status is asserted for
		// this refusal.
		assertEquals("admp.mgmt.fc_layout_title.text_common_license_restriction", ou.getString("message"));
		assertFalse(FcLayoutViewHandler.isTemplateAvailable("Branch OU", FcExecuteActionConstants.ouCreationTemplateCategoryId));
	}
}
