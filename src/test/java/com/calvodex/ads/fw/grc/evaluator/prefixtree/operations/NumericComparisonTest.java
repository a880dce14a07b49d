package com.calvodex.ads.fw.grc.evaluator.prefixtree.operations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.criteriamatcher.core.data.Criterion;

import org.junit.jupiter.api.Test;

/**
 * A numeric criterion of a dynamic group tested against attribute cells that hold text.
 */
class NumericComparisonTest {

	@Test
	void lessThanOrEqualsIsFalseForATextCell() {
		// With a bound of 100, "42" parses and is at most 100. "John" and the empty cell do not
		// parse and must give false rather than throw.
		Criterion criterion = new Criterion("employeeNumber", 100, "LESS_THAN_OR_EQUALS");
		assertTrue(new LessThanOrEquals().formPredicate(criterion).test("42"));
		assertFalse(new LessThanOrEquals().formPredicate(criterion).test("John"));
		assertFalse(new LessThanOrEquals().formPredicate(criterion).test(""));
	}

	@Test
	void otherNumericComparisonsAreFalseForATextCell() {
		// The other three operators must follow the same rule for text that is not a number.
		Criterion criterion = new Criterion("employeeNumber", 100, "NUMBER");
		assertFalse(new LessThan().formPredicate(criterion).test("John"));
		assertFalse(new GreaterThan().formPredicate(criterion).test("John"));
		assertFalse(new GreaterThanOrEquals().formPredicate(criterion).test("John"));
	}
}
