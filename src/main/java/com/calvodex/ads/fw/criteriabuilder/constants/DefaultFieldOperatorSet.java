/*
 * Describes the built-in operator sets, each with a set name, a numeric id and a UI set name.
 * Lookup goes by set name only, through a static map filled once from values().
 */
package com.calvodex.ads.fw.criteriabuilder.constants;

import java.util.HashMap;
import java.util.Map;

public enum DefaultFieldOperatorSet {

	NUMBER("NUMBER_OPERATORS", 101, "number"),

	TEXT("TEXT_OPERATORS", 102, "text"),

	SELECT("SELECT_OPERATORS", 103, "select"),

	ARRAY("ARRAY_OPERATORS", 104, "array"),

	BOOLEAN("BOOLEAN_OPERATORS", 105, "boolean"),

	MICROS("MICROS_OPERATORS", 106, "number"),

	BYTES("BYTES_OPERATORS", 107, "number"),

	UNINDEXED("UNINDEXED_OPERATORS", 108, "text"),

	DATE("DATE_OPERATORS", 110, "date");

	private final long fieldOperatorSetId;
	private final String fieldOperatorSetName;
	/**
	 * Not unique: NUMBER, MICROS and BYTES all use "number", and TEXT and UNINDEXED both use
	 * "text", so this value cannot identify a set on its own.
	 */
	private final String fieldOperatorUISetName;

	private static final Map<String, DefaultFieldOperatorSet> LOOKUP = new HashMap<String, DefaultFieldOperatorSet>();

	static {
		for (final DefaultFieldOperatorSet defaultFieldOperatorSet : DefaultFieldOperatorSet.values()) {
			LOOKUP.put(defaultFieldOperatorSet.getFieldOperatorSetName(), defaultFieldOperatorSet);
		}
	}

	/**
	 * The id arrives as an int and is widened to the long field.
	 */
	private DefaultFieldOperatorSet(final String fieldOperatorSetName, final int fieldOperatorSetId, final String fieldOperatorUISetName) {
		this.fieldOperatorSetName = fieldOperatorSetName;
		this.fieldOperatorSetId = fieldOperatorSetId;
		this.fieldOperatorUISetName = fieldOperatorUISetName;
	}

	public long getFieldOperatorSetId() {
		return this.fieldOperatorSetId;
	}

	public String getFieldOperatorSetName() {
		return this.fieldOperatorSetName;
	}

	public String getFieldOperatorUISetName() {
		return this.fieldOperatorUISetName;
	}

	/**
	 * Matches the exact set name; "TEXT_OPERATORS" returns TEXT, but the UI name "text" or a null
	 * argument throws a checked Exception, such as "Invalid fieldOperatorSetName null".
	 */
	public static DefaultFieldOperatorSet getFieldOperatorSet(final String fieldOperatorSetName) throws Exception {
		final DefaultFieldOperatorSet defaultFieldOperatorSet = LOOKUP.get(fieldOperatorSetName);
		if (defaultFieldOperatorSet == null) {
			throw new Exception("Invalid fieldOperatorSetName " + fieldOperatorSetName);
		}
		return defaultFieldOperatorSet;
	}
}
