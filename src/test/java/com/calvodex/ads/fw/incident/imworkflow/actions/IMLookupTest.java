package com.calvodex.ads.fw.incident.imworkflow.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

/**
 * A lookup whose configured CSV header is not in the file reports an error: status "false" and only
 * the invalid-header audit.
 */
class IMLookupTest {

	@TempDir
	Path serverDir;

	@Test
	void unknownHeaderIsReportedAsAnError() throws Exception {
		// The lookup finds csvFile under server.dir/data/imworkflow/script, so the file is written
		// there.
		Path scripts = Files.createDirectories(serverDir.resolve("data").resolve("imworkflow").resolve("script"));
		// The file's header is name,dept. The configured header "login" below is in neither
		// column.
		Files.write(scripts.resolve("users.csv"), "name,dept\nalice,HR\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("server.dir", serverDir.toString());
		// The bundle name does not exist. Audits are checked by their key, as in
		// 3:ads.incident_workflow.invalid_header.
		IMBlockAction.rb = new ADSResourceBundle("NoSuchBundle", Locale.ENGLISH, Locale.ENGLISH, null);

		List<String> audits = new ArrayList<>();
		// The audit hook is overridden so each audit is collected as status:message instead of
		// being stored.
		IMLookup lookup = new IMLookup() {
			@Override
			protected void addExecutionAudit(Integer status, String statusMessage) {
				audits.add(status + ":" + statusMessage);
			}
		};
		HashMap<String, String> input = new HashMap<>();
		input.put("csvFile", "users.csv");
		input.put("matchedField", "USERNAME");
		input.put("matchedFieldKey", "ads.incident_workflow.username");
		input.put("log", new JSONObject().put("USERNAME", "alice").toString());
		// RADIO "header" selects the column by headerText, here "login".
		input.put("columnToSelect", new JSONObject().put("RADIO", "header").put("headerText", "login").put("columnNumberText", "").toString());
		input.put("encoding", "UTF-8");
		Properties status = new Properties();

		lookup.execute(input, status);

		assertEquals("false", status.getProperty("status"), audits.toString());
		// There must be exactly one audit. A second audit would mean the run went on after the bad
		// header.
		assertEquals(1, audits.size(), audits.toString());
		assertEquals("3:ads.incident_workflow.invalid_header", audits.get(0));
	}
}
