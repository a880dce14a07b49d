package com.adventnet.sym.adsm.common.webclient.workflow;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** Group membership change for one user across several selected groups. */
class CommitGroupAttributesTest {

	@BeforeAll
	static void home() throws Exception {
		WebRequests.home();
	}

	/** A group that failed before the last, successful one still marks the user's result as failed. */
	@Test
	void anEarlierFailedGroupIsNotHiddenByALaterSuccess() throws Exception {
		String dn = "CN=Ann,OU=Staff,DC=corp,DC=local";
		CommitGroupAttributes commit = new CommitGroupAttributes();

		// The failed group carries error text. The successful one carries an error handler and the
		// SID of the Staff option.
		HashMap failed = new HashMap();
		failed.put("userList", new ArrayList<>(Arrays.asList(dn)));
		failed.put("errorOccurred", "The server is not operational.");
		HashMap succeeded = new HashMap();
		succeeded.put("userList", new ArrayList<>(Arrays.asList(dn)));
		succeeded.put("errHdlr", new NativeError());
		succeeded.put("groupSID", "S-1-5-21-1-2-3-1102");
		// The LinkedHashMap keeps the failed group ahead of the successful one, and this test
		// depends on that order.
		LinkedHashMap<String, HashMap> inputVsObject = new LinkedHashMap<>();
		inputVsObject.put("CN=Sales,OU=Groups,DC=corp,DC=local", failed);
		inputVsObject.put("CN=Staff,OU=Groups,DC=corp,DC=local", succeeded);
		// The name must match the private field. A rename breaks this at run time, not at compile
		// time.
		Field field = CommitGroupAttributes.class.getDeclaredField("inputVsObject");
		field.setAccessible(true);
		field.set(commit, inputVsObject);

		AdmpInput input = new AdmpInput();
		input.setName("RemoveFromGroup");
		input.setIsMultiple(true);
		// Option values are group SIDs, and Staff's SID equals the succeeded entry's groupSID.
		input.setMultipleInput(new ArrayList<>(Arrays.asList(
				new FcOption("S-1-5-21-1-2-3-1101", "Sales"), new FcOption("S-1-5-21-1-2-3-1102", "Staff"))));
		HashMap requestActionDetails = new HashMap();
		requestActionDetails.put("MultipleInputs", new ArrayList<>(Arrays.asList(input)));
		HashMap result = new HashMap();
		// The dn must equal the one in both user lists for the outcomes to apply to this user.
		result.put(1004, dn);
		result.put(1145, "6b1c0e6e-0000-4000-8000-000000000001");
		result.put(1143, "corp.local");
		result.put(1010, "Ann");
		Hashtable auditInfo = new Hashtable();
		auditInfo.put("object_id", 1L);

		commit.commit(result, requestActionDetails, 1L, new AdventNetResourceBundle(), auditInfo,
				CommonUtil.getPersistence().constructDataObject());

		assertTrue(commit.errorOccurred, "the user's result must be recorded as failed");
	}
}
