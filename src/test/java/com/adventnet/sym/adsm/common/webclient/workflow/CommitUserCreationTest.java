package com.adventnet.sym.adsm.common.webclient.workflow;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The user creation step of a workflow request, committed by the task that waits on it. */
class CommitUserCreationTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	@Test
	void aCreationThatCannotRunCompletesWithAnError() throws Exception {
		HashMap resultMap = new HashMap();
		resultMap.put("USER_CREATION_ID", 6801L);
		HashMap inputDetails = new HashMap();
		// the step's inputs name no template category, so no creation listener can be found
		inputDetails.put("MultipleInputs", new ArrayList());
		inputDetails.put("REQUEST_ACTION", 21L);

		CommitUserCreation commit = new CommitUserCreation();
		// A null last argument is passed. The failure must come back through the status, not as an
		// exception.
		commit.commitRequest(resultMap, 1L, inputDetails, new AdventNetResourceBundle(), null);

		// WFTask.executeWfTask polls isCompleted() with no time limit, then reads the status
		assertTrue(commit.isCompleted(), "the waiting task is released");
		// The status is read only after completion, in the same order the waiting task uses.
		assertEquals("error", commit.getCommitStatus());
	}
}
