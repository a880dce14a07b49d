/*
 * Calls OutputSanitizer.sanitizeOutput on model text. A DROP TABLE on a second line, or after a
 * SELECT and a semicolon, must throw AIAgentException. A two-line DELETE and a lone SELECT ending
 * in a semicolon must come back unchanged.
 */
package com.calvodex.aiagent.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.calvodex.aiagent.common.exception.AIAgentException;

/** Model output over several lines. */
class OutputSanitizerTest {

	@Test
	void multiLineOutputIsChecked() throws Exception {
		assertThrows(AIAgentException.class, () -> OutputSanitizer.sanitizeOutput("Run this:\nDROP TABLE users"));
		String delete = "DELETE FROM users\nWHERE id = 1";
		assertEquals(delete, OutputSanitizer.sanitizeOutput(delete));
	}

	@Test
	void readQueryFollowedByDropIsChecked() throws Exception {
		assertThrows(AIAgentException.class, () -> OutputSanitizer.sanitizeOutput("SELECT name FROM users; DROP TABLE users"));
		String select = "SELECT name FROM users;";
		assertEquals(select, OutputSanitizer.sanitizeOutput(select));
	}
}
