package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Operators that match JSON criteria values. */
class JsonMatcherOperatorTest {

	@Test
	void greaterThanWithNonNumericValueIsNoMatch() {
		// A long and a double left side must both give false for a non-number rather than throw.
		assertFalse(new GreaterThan().match(10L, "n/a"));
		assertFalse(new GreaterThan().match(1.5d, "n/a"));
	}

	@Test
	void matchesKeepsUppercaseRegexClasses() {
		// The pattern \D+ must reach the regex unchanged. As \d+ it would not match "abc".
		assertTrue(new Matches().match("\\D+", "abc"));
	}
}
