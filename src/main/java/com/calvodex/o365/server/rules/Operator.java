package com.calvodex.o365.server.rules;

/**
 * Operators of report filters, rules and query profiles, by the code stored with them
 * (QUERY_CONSTANT, CONDITION_OPERATOR, COLUMN_FUNCTION). The comparison codes are the criteria
 * comparators of the persistence layer (QueryConstants); aggregate functions, date-histogram
 * intervals and paging directions follow in their own ranges. The date intervals run
 * contiguously from YEAR to SECOND, once in the user's zone and once in UTC.
 */
public enum Operator {
	EQUAL(0),
	NOT_EQUAL(1),
	LIKE(2),
	NOT_LIKE(3),
	GREATER_EQUAL(4),
	GREATER_THAN(5),
	LESS_EQUAL(6),
	LESS_THAN(7),
	IN(8),
	NOT_IN(9),
	STARTS_WITH(10),
	ENDS_WITH(11),
	CONTAINS(12),
	NOT_CONTAINS(13),
	BETWEEN(14),
	NOT_BETWEEN(15),
	IS_EMPTY(16),
	IS_NOT_EMPTY(17),
	MATCHES(18),
	REGEX_MATCH(19),
	NOT_STARTS_WITH(20),
	EQUALS_IGNORE_CASE(21),
	NOT_EQUALS_IGNORE_CASE(22),
	CONTAINS_IGNORE_CASE(23),
	NOT_CONTAINS_IGNORE_CASE(24),
	REGEX_CUSTOM(25),
	REGEX_NOT_MATCH(26),
	IN_KEYWORDS(27),
	NOT_IN_KEYWORDS(28),
	DEFAULT_TRUE(29),
	DEFAULT_FALSE(30),
	IS_EMPTY_OR_CHARS_LESS_EQUAL(31),
	CHARS_LESS_EQUAL(32),

	COUNT(101),
	SUM(102),
	MIN(103),
	MAX(104),
	AVG(105),
	TERMS(106),

	DATE_INTERVAL_YEAR(201),
	DATE_INTERVAL_MONTH(202),
	DATE_INTERVAL_WEEK(203),
	DATE_INTERVAL_DAY(204),
	DATE_INTERVAL_HOUR(205),
	DATE_INTERVAL_SECOND(206),
	DATE_INTERVAL_YEAR_UTC(211),
	DATE_INTERVAL_MONTH_UTC(212),
	DATE_INTERVAL_WEEK_UTC(213),
	DATE_INTERVAL_DAY_UTC(214),
	DATE_INTERVAL_HOUR_UTC(215),
	DATE_INTERVAL_SECOND_UTC(216),

	NEXT(301),
	PREV(302),
	NEXT_ALL(303);

	private final int operator;

	Operator(int operator) {
		this.operator = operator;
	}

	public int getOperator() {
		return operator;
	}

	/** The operator with this code; null when none has it. */
	public static Operator getOperator(int operator) {
		for (Operator value : values()) {
			if (value.operator == operator) {
				return value;
			}
		}
		return null;
	}
}
