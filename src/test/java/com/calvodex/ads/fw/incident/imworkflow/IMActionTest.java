package com.calvodex.ads.fw.incident.imworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * Orchestration templates saved through the web application's action (/IMAction.do) answer {} once the audit's
 * playbook refresh has read the shipped PlayBookRecommendation.xml, and the template list shows each one under the
 * shipped columns of ADSIMTemplateColumns. Needs PostgreSQL on localhost (.ci/run).
 */
class IMActionTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void store() throws Exception {
		WebRequests.openStore(WebRequests.shippedHome(home), "im_action_test");
		AuthUtil.setUserCredential(new Credential(1L, null, null, null, null, "admin", "System", "en", "US", null, null));
	}

	@AfterAll
	static void close() throws Exception {
		// Credentials are flushed so this administrator does not stay signed in for the next test
		// class.
		AuthUtil.flushCredentials();
		PersistenceInitializer.stopDB();
	}

	@Test
	void savedTemplatesAreListedByName() throws Exception {
		for (String name : new String[] {"Lockout play", "Reset play"}) {
			// A template with no blocks and no links is enough to be saved and listed.
			JSONObject template = new JSONObject().put("TEMPLATE_ID", 0).put("TEMPLATE_NAME", name).put("TEMPLATE_DESCRIPTION", "d")
					.put("imDBlockArray", new JSONArray()).put("imDLinkArray", new JSONArray());
			WebRequests save = new WebRequests().signedIn(1L, "corp.local").param("methodToCall", "saveIMDataTemplate")
					.param("templateData", template.toString());
			save.run(new IMAction(), null);
			// "{}" is the answer of a successful save.
			assertEquals("{}", save.text().trim());
		}
		WebRequests list = new WebRequests().signedIn(1L, "corp.local").param("methodToCall", "getIMWorkflowTemplates")
				.param("params", "{\"IS_INIT\":true}");
		list.run(new IMAction(), null);
		JSONArray templates = new JSONObject(list.text()).getJSONArray("templateList");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < templates.length(); i++) {
			names.add(templates.getJSONObject(i).optString("TEMPLATE_NAME"));
		}
		// Only these two can be listed, as the schema is this class's own; the order they were
		// saved in is compared too.
		assertEquals(List.of("Lockout play", "Reset play"), names, list.text());
	}
}
