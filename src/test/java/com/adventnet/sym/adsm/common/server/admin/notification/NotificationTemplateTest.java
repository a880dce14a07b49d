/*
 * Builds a template from a details JSON with BOTH_FORMAT_ID, an email subject and body, and a
 * separate SMS text.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A template loaded from its stored details, as the notification triggers load it. */
class NotificationTemplateTest {

	@Test
	void aTemplateInBothFormatsKeepsItsEmailBody() throws Exception {
		NotificationTemplate template = new NotificationTemplate(1L, new JSONObject().put("MODULE_NAME", "Management")
				.put("FORMAT_ID", NotificationConstants.BOTH_FORMAT_ID).put("subject", "Account locked")
				.put("content", "<p>The account is locked.</p>").put("smsContent", "Locked"));
		// The SMS text differs from the content, so this fails if getContent returns the SMS text.
		assertEquals("<p>The account is locked.</p>", template.getContent());
	}
}
