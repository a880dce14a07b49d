package com.adventnet.sym.adsm.common.server.mail;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Restoring a queued mail from the JSON kept in the mail queue table. */
class MsgObjectTest {

	/**
	 * Passes when restoring without "attachmentExtn" neither throws nor loses the other fields.
	 */
	@Test
	void queuedMailWithAttachmentButNoFormatIsRestored() throws Exception {
		// serializetoJSON drops keys whose value is null, so an attachment set with no format
		// type (extension) is stored without "attachmentExtn".
		JSONObject stored = new JSONObject()
				.put("subject", "Weekly report")
				.put("content", "<p>Report</p>")
				.put("priority", "3")
				.put("mailTag", "1700000000001")
				.put("mimeSubType", "html")
				.put("hasAttachment", true)
				.put("isNotification", false)
				.put("retryCount", 1)
				.put("attachmentDir", "reports")
				.put("attachmentType", "LINK")
				.put("attachmentName", "admp-reports.zip")
				.put("attachmentMailName", "Notification.zip")
				.put("isMbxCreateAction", false)
				.put("toIds", new JSONArray().put("admin@corp.local"))
				.put("ccIds", new JSONArray());

		// Built from the stored text, as a queued mail is read back from the table.
		MsgObject mail = new MsgObject(stored.toString());

		assertEquals("1700000000001", mail.getTag());
		assertEquals("Weekly report", mail.getSubject());
	}
}
