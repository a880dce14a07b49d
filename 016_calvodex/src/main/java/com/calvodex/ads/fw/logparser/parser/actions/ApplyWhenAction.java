/*
 * Decides whether a parsed log record's field meets a rule condition. The constructor fixes the
 * rule id, the field key and the kind of condition. setValue then turns a raw string into an
 * ordered set of accepted values for that kind, and isConditionSatisfied compares the record's
 * field against that set. Call setValue before checking, because while the set is empty every
 * check returns false. For REGEX, the compiled pattern and matcher are cached between checks, and
 * each setValue call clears them.
 */
package com.calvodex.ads.fw.logparser.parser.actions;

import com.calvodex.ads.fw.util.StrUtil;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang3.math.NumberUtils;

public class ApplyWhenAction {

    private final Long ruleID;

    private final String keyField;

    private final CONDITION condition;

    /**
     * Keeps insertion order and drops duplicates. The first entry is therefore the one that
     * EQUALS, CONTAINS and REGEX compare against, and overlapping ranges store each number only
     * once.
     */
    private ListOrderedSet values = new ListOrderedSet();

    /**
     * Built on the first REGEX check and reused afterwards; setValue nulls both so that a new
     * expression gets compiled.
     */
    private Pattern pattern = null;
    private Matcher matcher = null;

    public ApplyWhenAction(Long ruleID, String keyField, CONDITION condition) {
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
     * Replaces the previous values rather than adding to them. A null or empty value leaves the
     * set empty, so no record will match. Returns this so calls can be chained.
     */
    public ApplyWhenAction setValue(String value) {
        this.values.clear();
        this.pattern = null;
        this.matcher = null;
        if (value == null || value.length() == 0) return this;
        switch (condition) {
            case EQUALS:
            case CONTAINS:
            case REGEX:
                this.values.add(value);
                break;
            case MULTI:
                this.values.addAll(StrUtil.commaDelimitedListToSet(value));
                break;
            case RANGE:
            case MULTI_RANGE:
                Set<String> stringValues = StrUtil.commaDelimitedListToSet(value);
                for(String stringValue : stringValues) {
                    // An entry that splits into two parts is treated as a span. For example, "5-2"
                    // is swapped to 2..5 and stores "2", "3", "4" and "5". Entries that do not
                    // split into exactly two parts are kept as written.
                    String[] pair = StrUtil.delimitedListToStringArray(stringValue, "-");
                    if (pair.length == 2) {
                        // NumberUtils.toLong yields 0 for text that is not a number, so "a-3"
                        // expands to the span 0..3.
                        Long startFrom = NumberUtils.toLong(pair[0]);
                        Long endsAt = NumberUtils.toLong(pair[1]);
                        if (startFrom > endsAt) {
                            Long temp = startFrom;
                            startFrom = endsAt;
                            endsAt = temp;
                        }
                        // Every number in the span becomes its own string entry, so a wide span
                        // produces that many entries.
                        for (long index = startFrom; index <= endsAt; index++) {
                            this.values.add(String.valueOf(index));
                        }
                    } else {
                        this.values.add(stringValue);
                    }
                }
                break;
        }
        return this;
    }

    public ListOrderedSet getValues() {
        return this.values;
    }

    public boolean isConditionSatisfied(Map<String, Object> fields) {
        if (this.values.isEmpty()) return false;

        // A missing key or a null value becomes the text "null", which is then compared like any
        // other string.
        String fieldValue = String.valueOf(fields.get(this.keyField));
        String firstValue = String.valueOf(this.values.get(0));
        switch (condition) {
            case EQUALS:
                // Only EQUALS ignores case; CONTAINS and the set lookups below are case-sensitive.
                return fieldValue.equalsIgnoreCase(firstValue);
            case CONTAINS:
                return fieldValue.contains(firstValue);
            case REGEX:
                // The pattern is compiled from the first value only once, and the same matcher is
                // reset onto each new field value.
                if (this.pattern == null) {
                    this.pattern = Pattern.compile(firstValue);
                    this.matcher = this.pattern.matcher(fieldValue);
                }
                if (this.matcher == null) {
                    this.matcher = this.pattern.matcher(fieldValue);
                } else {
                    this.matcher = this.matcher.reset(fieldValue);
                }
                // find(0) resets the matcher and searches from the start, so a match anywhere in
                // the field is enough.
                return matcher.find(0);
            case MULTI:
            case RANGE:
            case MULTI_RANGE:
                for(Object value : this.values) {
                    // Matching is by exact string equality, so a field of "007" does not match a
                    // stored "7".
                    if (value.equals(fieldValue)) return true;
                }
                return false;
        }

        return false;
    }

    public enum CONDITION {
        EQUALS,
        MULTI,
        RANGE,
        MULTI_RANGE,
        CONTAINS,
        REGEX;

        /**
         * Accepts only the exact, case-sensitive constant names; any other name returns null.
         */
        public static CONDITION getConditionType(String type) {
            if(type.equals("EQUALS")) {
                return EQUALS;
            } else if(type.equals("MULTI")) {
                return MULTI;
            } else if(type.equals("RANGE")) {
                return RANGE;
            } else if(type.equals("MULTI_RANGE")) {
                return MULTI_RANGE;
            } else if(type.equals("CONTAINS")) {
                return CONTAINS;
            } else if(type.equals("REGEX")) {
                return REGEX;
            }
            return null;
        }
    }

}
