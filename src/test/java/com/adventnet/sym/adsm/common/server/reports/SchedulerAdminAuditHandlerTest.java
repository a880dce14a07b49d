package com.adventnet.sym.adsm.common.server.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The mail settings of a scheduler as the admin audit shows them. */
class SchedulerAdminAuditHandlerTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	/** A mail body with angle brackets comes out escaped in the HTML view, as the subject does. */
	@Test
	void mailBodyIsEscapedInHtmlView() {
		JSONObject mail = new JSONObject();
		mail.put("mailSubject", "Weekly");
		mail.put("mailContent", "Totals for <all domains>");
		mail.put("disableMailNotification", false);
		mail.put("attachmentType", "ZIP");
		HashMap<String, String> values = new HashMap<>();
		// The handler reads the mail settings as one JSON string under the mailSettings key, not
		// as separate values.
		values.put("mailSettings", mail.toString());
		// The result is HTML, so the angle brackets in mailContent must come out as entities, just
		// as they do in the subject.
		String html = new SchedulerAdminAuditHandler().getMultiValue(values, ResourceBundleMgr.getInstance().getBundle(Locale.ENGLISH), false);
		assertNotNull(html);
		assertTrue(html.contains("Totals for &lt;all domains&gt;"), html);
	}
}
