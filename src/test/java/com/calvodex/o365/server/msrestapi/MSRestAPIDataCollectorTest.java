package com.calvodex.o365.server.msrestapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The retry decision for a 401 "Unauthorized" reply that a fresh token does not cure.
 */
class MSRestAPIDataCollectorTest {

	@Test
	void aPersistentUnauthorizedReplyStopsBeingRetried() throws Exception {
		int retriesSoFar = 3;

		// After three retries, a repeated 401 gives no retry bits. A result of 0 means the caller
		// stops retrying.
		int retryBits = MSRestAPIDataCollector.isRetryNeeded(401, "Unauthorized", "401", null, null, retriesSoFar, false)
				.getInt("RETRY_ARRAY");

		assertEquals(0, retryBits);
	}
}
