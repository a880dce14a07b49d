package com.adventnet.sym.adsm.common.webclient.automation.orchestration;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** An orchestration template delegated to a technician only through the workflow mapping (no helpdesk mapping row). */
class OrchestrationTemplateHandlerTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	/**
	 * Only the template and its FcWFTtoTemplateMapping row are written, so any delegation found
	 * comes from the workflow mapping.
	 */
	private static void templateDelegatedOnlyInWorkflow(long templateId, String name, long loginId) throws Exception {
		DataObject d = CommonUtil.getPersistence().constructDataObject();
		Row template = new Row("ADSIMDataTemplate");
		template.set("TEMPLATE_ID", templateId);
		template.set("TEMPLATE_NAME", name);
		template.set("TEMPLATE_DESCRIPTION", name);
		template.set("CREATED_BY", 1L);
		template.set("STATUS", 1);
		template.set("IS_DEFAULT", Boolean.FALSE);
		d.addRow(template);
		Row workflow = new Row("FcWFTtoTemplateMapping");
		workflow.set("TEMPLATE_ID", templateId);
		workflow.set("LOGIN_ID", loginId);
		d.addRow(workflow);
		CommonUtil.getPersistence().add(d);
	}

	@Test
	void templateDelegatedOnlyInWorkflowIsDelegated() throws Exception {
		// Ids 8101 and 8102 keep the two tests' templates apart in the shared store.
		templateDelegatedOnlyInWorkflow(8101L, "Leaver cleanup", 7L);
		assertTrue(OrchestrationTemplateHandler.isTemplateDelegatedInWorkflow(7L, 8101L));
		// Login 8 has no mapping row, so it must not see the template as delegated.
		assertFalse(OrchestrationTemplateHandler.isTemplateDelegatedInWorkflow(8L, 8101L));
	}

	@Test
	void templateDelegatedOnlyInWorkflowIsAmongTheWorkflowTemplates() throws Exception {
		templateDelegatedOnlyInWorkflow(8102L, "Joiner setup", 7L);
		// The workflow-only template is listed when the last argument is true and must be left out
		// when it is false.
		JSONObject templates = new JSONObject(FcTemplateAuthorization.getAllAuthorizedTemplates(7L, ResourceBundleMgr.getInstance().getBundle(), false, true));
		assertTrue(templates.has("8102"));
		assertFalse(new JSONObject(FcTemplateAuthorization.getAllAuthorizedTemplates(7L, ResourceBundleMgr.getInstance().getBundle(), false, false)).has("8102"));
	}
}
