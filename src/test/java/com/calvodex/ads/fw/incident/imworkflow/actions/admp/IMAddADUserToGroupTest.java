package com.calvodex.ads.fw.incident.imworkflow.actions.admp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;

/**
 * A block run with a user and domain but no group name adds nobody, so it reports status "false".
 */
class IMAddADUserToGroupTest {

	@Test
	void missingGroupNameIsReportedAsAFailure() {
		// The bundle name does not exist. The test checks only the status, not message text.
		IMBlockAction.rb = new ADSResourceBundle("NoSuchBundle", Locale.ENGLISH, Locale.ENGLISH, null);
		List<String> audits = new ArrayList<>();
		// Audits go to a list instead of being stored, and the list is printed if the assertion
		// fails.
		IMAddADUserToGroup action = new IMAddADUserToGroup() {
			@Override
			protected void addExecutionAudit(Integer status, String statusMessage) {
				audits.add(status + ":" + statusMessage);
			}
		};
		HashMap<String, String> input = new HashMap<>();
		// The input has no group name key, only the user and the domain.
		input.put("userName", "alice");
		input.put("domainName", "corp.example");
		Properties status = new Properties();

		action.execute(input, status);

		assertEquals("false", status.getProperty("status"), audits.toString());
	}
}
