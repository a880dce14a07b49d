package com.calvodex.ads.fw.onpremise.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * A command whose output is larger than the pipe buffer of the operating system.
 */
class ProcessUtilTest {

	@Test
	void outputLargerThanThePipeIsReadWhole() {
		// seq prints 588,895 bytes for 100000 lines, far beyond a usual pipe buffer. Output left
		// unread blocks the process, so the call is limited to 20 seconds. Needs seq on the path.
		ArrayList<String> lines = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> ProcessUtil.executeAndGetOutput(false, "seq", "100000"));
		assertEquals(100000, lines.size());
		assertEquals("100000", lines.get(lines.size() - 1));
	}
}
