package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The retry check of Elasticsearch calls, on the shipped product home. */
class ESUtilsTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	@Test
	void messagelessExceptionWithTimeoutCauseIsRetried() {
		// The outer exception has no message, so the timeout can only be found in the message of
		// its cause.
		assertTrue(ESUtils.isRetryableException(new Exception((String) null, new Exception("Read timeout"))));
	}
}
