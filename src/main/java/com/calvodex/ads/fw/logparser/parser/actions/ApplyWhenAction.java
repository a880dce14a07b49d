/*
 * Tests one field of a parsed log record against a condition. setValue parses a value string into
 * an ordered set according to the condition. isConditionSatisfied compares the field's value with
 * that set, compiling a REGEX pattern on first use and reusing its matcher. CONDITION maps type
 * names to conditions.
 */
package com.calvodex.ads.fw.logparser.parser.actions;

import com.calvodex.ads.fw.util.StrUtil;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.math.NumberUtils;

public class ApplyWhenAction {
	private final Long ruleID;
	private final String keyField;
	private final CONDITION condition;
	/**
	 * Keeps insertion order and drops duplicates; index 0 is the single value used by EQUALS,
	 * CONTAINS and REGEX.
	 */
	private ListOrderedSet values = new ListOrderedSet();
	private Pattern pattern = null;
	private Matcher matcher = null;

	public ApplyWhenAction(final Long ruleID, final String keyField, final CONDITION condition) {
		this.ruleID = ruleID;
		this.keyField = keyField;
		this.condition = condition;
	}

	public Long getRuleID() {
		return ruleID;
	}

	public String getKeyField() {
		return keyField;
	}

	public CONDITION getCondition() {
		return condition;
	}

	/**
	 * Clearing the cached pattern makes the next check compile the new value. A null or empty
	 * value leaves the set empty, so every check returns false.
	 */
	public ApplyWhenAction setValue(final String value) {
		values.clear();
		pattern = null;
		matcher = null;
		if (value == null || value.length() == 0) {
			return this;
		}
		switch (condition) {
		case RANGE:
		case MULTI_RANGE:
			Set<String> stringValues = StrUtil.commaDelimitedListToSet(value);
			for (String stringValue: stringValues) {
				// Each comma item that splits into two parts is expanded, e.g. "10-12" or "12-10"
				// gives 10, 11, 12; other items such as "7" are kept as text. NumberUtils.toLong
				// turns non-numeric parts into 0.
				String[] pair = StrUtil.delimitedListToStringArray(stringValue, "-");
				if (pair.length == 2) {
					Long startFrom = NumberUtils.toLong(pair[0]);
					Long endsAt = NumberUtils.toLong(pair[1]);
					if (startFrom > endsAt) {
						Long temp = startFrom;
						startFrom = endsAt;
						endsAt = temp;
					}
					// Every number in the range is stored as a string, so a range of a million
					// numbers adds a million entries.
					for (long index = startFrom; index <= endsAt; index++) {
						values.add(String.valueOf(index));
					}
				} else {
					values.add(stringValue);
				}
			}
			break;
		case MULTI:
			values.addAll(StrUtil.commaDelimitedListToSet(value));
			break;
		case EQUALS:
		case CONTAINS:
		case REGEX:
			values.add(value);
			break;
		}
		return this;
	}
	public ListOrderedSet getValues() {
		return this.values;
	}
	public boolean isConditionSatisfied(final Map<String, Object> fields) {
		if (values.isEmpty()) {
			return false;
		}
		// A missing field becomes the text "null" through String.valueOf.
		final String fieldValue = String.valueOf(fields.get(keyField));
		final String firstValue = String.valueOf(values.get(0));
		switch (condition) {
		case EQUALS:
			// Only EQUALS ignores case; CONTAINS, MULTI and the range conditions compare
			// case-sensitively.
			return fieldValue.equalsIgnoreCase(firstValue);
		case CONTAINS:
			return fieldValue.contains(firstValue);
		case REGEX:
			if (pattern == null) {
				pattern = Pattern.compile(firstValue);
				matcher = pattern.matcher(fieldValue);
			}
			if (matcher == null) {
				matcher = pattern.matcher(fieldValue);
			} else {
				matcher = matcher.reset(fieldValue);
			}
			// find(0) searches the whole input, so a partial match is enough, e.g. "err" matches
			// "server error".
			return matcher.find(0);
		case RANGE:
		case MULTI_RANGE:
		case MULTI:
			for (Object value: values) {
				if (value.equals(fieldValue)) {
					return true;
				}
			}
			break;
		}
		return false;
	}
	public static enum CONDITION {
		EQUALS, MULTI, RANGE, MULTI_RANGE, CONTAINS, REGEX;
		/**
		 * Names must match exactly, case included; an unknown name returns null, and a null name
		 * throws a NullPointerException.
		 */
		public static CONDITION getConditionType(final String type) {
			if (type.equals("EQUALS")) {
				return EQUALS;
			} else if (type.equals("MULTI")) {
				return MULTI;
			} else if (type.equals("RANGE")) {
				return RANGE;
			} else if (type.equals("MULTI_RANGE")) {
				return MULTI_RANGE;
			} else if (type.equals("CONTAINS")) {
				return CONTAINS;
			} else if (type.equals("REGEX")) {
				return REGEX;
			}
			return null;
		}
	}
}
