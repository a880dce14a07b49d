package com.calvodex.ads.fw.ids.selfservice.passwordpolicy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordPolicyValidatorTest {

	@Test
	void acceptsAPasswordThatKeepsTheRepetitionAndPatternRules() {
		String password = "Tr7q#Lw9x";
		assertTrue(PasswordPolicyValidator.isSatisfiesRepetitionRule(password, "John Smith", "RES_REPT_CHAR", "2"));
		assertTrue(PasswordPolicyValidator.isSatisfiesRepetitionRule(password, "John Smith", "RES_REPT_USERNAME", "3"));
		assertTrue(PasswordPolicyValidator.isSatisfiesRepetitionRule(password, "John Smith", "RES_REPT_SEQCHAR", ""));
		assertTrue(PasswordPolicyValidator.isSatisfiesPatternRule(1L, password, "RES_PATTERN_PALINDROME", ""));
		assertTrue(PasswordPolicyValidator.isSatisfiesPatternRule(1L, password, "RES_PATTERN_EXCLUDED_WORDS", "welcome,secret"));
	}

	@Test
	void refusesRunsNamesSequencesPalindromesAndExcludedWords() {
		// 'a' occurs three times in a row, over the limit of 2.
		assertFalse(PasswordPolicyValidator.isSatisfiesRepetitionRule("paaass1!", "John Smith", "RES_REPT_CHAR", "2"));
		// "Smi" repeats three characters of "jsmith", ignoring case.
		assertFalse(PasswordPolicyValidator.isSatisfiesRepetitionRule("Smi99!xz", "jsmith", "RES_REPT_USERNAME", "3"));
		// "cba" is a run of consecutive characters.
		assertFalse(PasswordPolicyValidator.isSatisfiesRepetitionRule("Pq#cba7x", "John Smith", "RES_REPT_SEQCHAR", ""));
		// "Ab1#1bA" reads the same backwards.
		assertFalse(PasswordPolicyValidator.isSatisfiesPatternRule(1L, "Ab1#1bA", "RES_PATTERN_PALINDROME", ""));
		// "Secret" holds the excluded word "secret" in another case.
		assertFalse(PasswordPolicyValidator.isSatisfiesPatternRule(1L, "MySecret#1", "RES_PATTERN_EXCLUDED_WORDS", "welcome,secret"));
	}
}
