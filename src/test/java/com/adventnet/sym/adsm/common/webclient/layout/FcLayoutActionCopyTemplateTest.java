package com.adventnet.sym.adsm.common.webclient.layout;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Copying a template from the template list (FcLayoutAction copyTemplate). */
class FcLayoutActionCopyTemplateTest {

	@BeforeAll
	static void home() throws Exception {
		// A store of its own for this class, so templates saved here are kept apart from other
		// tests' data.
		WebRequests.openStore(java.nio.file.Path.of("product").toAbsolutePath(), "fc_layout_copy_template_test");
		WebRequests.objectClasses();
	}

	/**
	 * Saves a template through the same action a user would, then looks up its id by name and
	 * category. If the save failed, the assertion message shows the response text.
	 */
	private static Long saveTemplate(String name, Long templateCategoryId) throws Exception {
		FcExecuteFormBean bean = new FcExecuteFormBean();
		bean.setAction("create");
		bean.setTemplateCategoryId(templateCategoryId);
		bean.setNewTemplateGroupCategoryId(0L);
		JSONObject layout = new JSONObject().put("layoutId", 0L).put("layoutName", name).put("domainName", "corp.local")
				.put("templateCategoryId", templateCategoryId).put("createdTime", 0L).put("description", "").put("modifiedTime", 0L)
				.put("defaultValue", 0).put("FcRhsLayoutTab", new JSONArray());
		JSONObject details = new JSONObject().put("layoutName", name).put("domainName", "corp.local").put("description", "")
				.put("defaultValue", 0).put("selectedIamApps", new JSONArray().put(1)).put("selectedSubCat", "");
		WebRequests web = new WebRequests().signedIn(1L, "corp.local").session("FcExecuteFormBean", bean).param("methodToCall", "save")
				.param("layoutDetails", details.toString()).param("FcLayoutJsonStr", layout.toString());
		web.run(new FcLayoutAction(), null);
		Long layoutId = FcLayoutViewHandler.getLayoutId(name, templateCategoryId);
		assertNotNull(layoutId, web.text());
		return layoutId;
	}

	/**
	 * Copies as a technician holding only the given action ids, and returns the JSON the action
	 * writes.
	 */
	private static JSONObject copy(Long layoutId, String newName, Long templateCategoryId, Long... actions) throws Exception {
		FcExecuteFormBean bean = new FcExecuteFormBean();
		bean.setTemplateCategoryId(templateCategoryId);
		WebRequests web = new WebRequests().signedIn(1L, "corp.local", actions).session("FcExecuteFormBean", bean)
				.param("methodToCall", "copyTemplate").param("layoutId", layoutId.toString()).param("newLayoutName", newName);
		web.run(new FcLayoutAction(), null);
		return new JSONObject(web.text());
	}

	@Test
	void userModificationTemplateIsCopiedOnlyWithTheRightToCreateSuchTemplates() throws Exception {
		Long category = FcExecuteActionConstants.userModificationTemplateCategoryId;
		Long layoutId = saveTemplate("Leavers", category);

		// 1141 is the create right of user modification templates (templatecategories.xml).
		JSONObject refused = copy(layoutId, "Leavers copy A", category, FcExecuteActionConstants.VIEW_TEMPLATE_ACTION_ID);
		// The view right alone is not enough: the copy is refused and no template with the new
		// name exists.
		assertEquals("failure", refused.getString("actionStatus"));
		assertFalse(FcLayoutViewHandler.isTemplateAvailable("Leavers copy A", category));

		// Each copy uses its own name, so the refused copy and the granted copy stay apart.
		JSONObject copied = copy(layoutId, "Leavers copy B", category, FcExecuteActionConstants.VIEW_TEMPLATE_ACTION_ID, 1141L);
		assertEquals("success", copied.getString("actionStatus"));
		assertTrue(FcLayoutViewHandler.isTemplateAvailable("Leavers copy B", category));
	}

	@Test
	void userCreationTemplateWhoseCategoryNamesNoCreateRightIsStillCopied() throws Exception {
		Long category = FcExecuteActionConstants.userCreationTemplateCategoryId;
		Long layoutId = saveTemplate("Starters", category);

		// The user creation category names no create right, so the copy goes ahead with the view
		// right alone.
		JSONObject copied = copy(layoutId, "Starters copy", category, FcExecuteActionConstants.VIEW_TEMPLATE_ACTION_ID);
		assertEquals("success", copied.getString("actionStatus"));
		assertTrue(FcLayoutViewHandler.isTemplateAvailable("Starters copy", category));
	}
}
