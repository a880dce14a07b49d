package com.adventnet.sym.adsm.common.webclient.workflow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Microsoft 365 mailbox requests: the Exchange Online script each one sends. */
class CommitO365MailboxOperationsTest {

	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
		// The installed PowerShell module is taken as known, so no native check runs.
		O365InfoCache.getInstance();
		O365InfoCache.updateCacheData("ExchangeOnlineManagement", true);
	}

	/**
	 * Runs the commit and returns the Add-MailboxPermission script handed to Exchange Online
	 * (logged because it fails here, with no tenant).
	 */
	private static String grantScriptOf(long action, FcOption... options) throws Exception {
		// Scripts are taken from log records, since the commit fails without a tenant and hands
		// nothing back.
		List<String> scripts = new ArrayList<>();
		Logger log = Logger.getLogger("ADMangLogger");
		// The level is saved so the finally block can restore it on this shared logger.
		Level level = log.getLevel();
		Handler handler = new Handler() {
			@Override public void publish(LogRecord record) {
				String text = record.getMessage();
				// getMessage is the raw message before parameters are filled in, so the prefix
				// must sit in the message text itself.
				if (text != null && text.startsWith("executeExchOnlineCommand Command: ")) {
					scripts.add(text);
				}
			}
			@Override public void flush() { }
			@Override public void close() { }
		};
		// A record must pass both the logger's level and the handler's level, so both are opened
		// to ALL.
		handler.setLevel(Level.ALL);
		log.setLevel(Level.ALL);
		log.addHandler(handler);
		try {
			AdmpInput input = new AdmpInput();
			input.setName("mailboxPermission");
			input.setIsMultiple(true);
			input.setMultipleInput(new ArrayList<>(Arrays.asList(options)));
			HashMap requestActionDetails = new HashMap();
			requestActionDetails.put("REQUEST_ACTION", action);
			requestActionDetails.put("MultipleInputs", new ArrayList<>(Arrays.asList(input)));
			HashMap result = new HashMap();
			result.put(17001, "2f0b7c1e-0000-4000-8000-000000000001");
			result.put(17004, "ann@corp.example");
			Hashtable auditInfo = new Hashtable();
			auditInfo.put("object_id", 1L);
			new CommitO365MailboxOperations().commit(result, requestActionDetails, 1L, new AdventNetResourceBundle(), auditInfo,
					CommonUtil.getPersistence().constructDataObject());
		} finally {
			// Removed in finally so a failing commit does not leave the handler on the shared
			// logger.
			log.removeHandler(handler);
			log.setLevel(level);
		}
		// orElseThrow fails the test when no Add-MailboxPermission command was logged.
		return scripts.stream().filter(script -> script.contains("Add-MailboxPermission")).findFirst().orElseThrow();
	}

	private static FcOption fullAccessFor(String user) {
		// Trustee entry: permission id 1 maps to FullAccess, and the user's address maps to a
		// display name.
		JSONObject trustee = new JSONObject();
		trustee.put("type", 0);
		trustee.put("permId", new JSONArray().put(1));
		trustee.put("permissions", new JSONObject().put("1", "FullAccess"));
		trustee.put("users", new JSONObject().put(user, "Bob"));
		return new FcOption(trustee.toString(), "mailboxPermission_0");
	}

	/** Full access is sent with -AutoMapping $False only when "disable auto-mapping" is ticked. */
	@Test
	void autoMappingFollowsTheDisableOption() throws Exception {
		// The disable option is a separate FcOption with the value "true", placed beside the
		// trustee.
		String disabled = grantScriptOf(79L, new FcOption("true", "autoMappingDisable"), fullAccessFor("bob@corp.example"));
		assertTrue(disabled.contains("-User \"bob@corp.example\" -AutoMapping $False"), disabled);
		// Without that option the same grant must carry -AutoMapping $True.
		String kept = grantScriptOf(79L, fullAccessFor("bob@corp.example"));
		assertTrue(kept.contains("-User \"bob@corp.example\" -AutoMapping $True"), kept);
	}
}
