/*
 * Lists string comparison modes, each with a numeric code, and applies the chosen comparison to
 * two strings.
 */
package com.calvodex.ads.fw.table.constants;

public enum SearchCondition {
	EQUALS(0), 
	EQUALS_IGNORE_CASE(1), 
	NOT_EQUALS(2), 
	CONTAINS(3), 
	CONTAINS_IGNORE_CASE(4);

	private Integer value = null;

	public int getValue() {
		return this.value;
	}

	SearchCondition(Integer value) {
		this.value = value;
	}

	/**
	 * The first argument is the value being tested and the second is the search term; both must be
	 * non-null.
	 */
	public boolean applyCondition(String one, String two) {

		switch (this) {
		case EQUALS:
			return one.equals(two);
		case EQUALS_IGNORE_CASE:
			return one.equalsIgnoreCase(two);
		case NOT_EQUALS:
			return !one.equals(two);
		case CONTAINS:
			return one.contains(two);
		case CONTAINS_IGNORE_CASE:
		default:
			// Lower-casing uses the default locale, so results can differ between locales.
			return one.toLowerCase().contains(two.toLowerCase());

		}
	}

}
