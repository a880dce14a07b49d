package com.calvodex.ads.fw.incident.imworkflow;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A template run whose block fails to execute. */
class IMExecuteTemplateActionTest {

	@Test
	void runEndsWhenABlockFails() throws Exception {
		// One block of a block type the product does not know, so looking it up fails.
		JSONObject block = new JSONObject().put("dBlockId", 1L).put("blockId", 999999L).put("inputDetails", new JSONObject());
		IMDataTemplate template = new IMDataTemplate(new JSONObject().put("TEMPLATE_ID", 7L).put("CREATED_BY", 1L).put("CREATED_ON", 0L)
				.put("LAST_MODIFIED", 0L).put("STATUS", 1).put("imDBlockArray", new JSONArray().put(block)).put("imDLinkArray", new JSONArray()));
		// The template is not loaded through the constructor. It is injected below, so no stored
		// template is needed.
		IMExecuteTemplateAction action = new IMExecuteTemplateAction(7L, 100L, new HashMap());
		// imDataTemplate is private. Replacing it by reflection makes the run use the one-block
		// template above.
		Field field = IMExecuteTemplateAction.class.getDeclaredField("imDataTemplate");
		field.setAccessible(true);
		field.set(action, template);
		// The timeout is preemptive, so a run that loops or waits after the failing block is cut
		// off at 20 seconds and fails the test.
		assertTimeoutPreemptively(Duration.ofSeconds(20), action::run);
	}
}
