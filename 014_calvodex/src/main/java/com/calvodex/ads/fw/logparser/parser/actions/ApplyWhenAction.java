/*
 * Holds one rule condition on a single named field and tests parsed log fields against it.
 * setValue parses the configured text into an ordered set of accepted strings according to the
 * condition kind, expanding numeric ranges along the way. isConditionSatisfied compares the
 * field's string form with that set, and for REGEX it compiles the pattern once and reuses one
 * Matcher across calls. setValue must be called before testing, because an empty set never
 * matches.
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
     * Ordered, so get(0) is the single value used by EQUALS, CONTAINS and REGEX. Duplicate entries
     * collapse into one.
     */
    private ListOrderedSet values = new ListOrderedSet();
    /**
     * Compiled lazily by isConditionSatisfied and cleared by setValue, so a changed value gets a
     * freshly compiled regex.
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
     * Replaces the previous values rather than appending to them. Null or empty input leaves the
     * set empty, which makes every later test return false.
     */
    public ApplyWhenAction setValue(String value) {
        values.clear();
        pattern = null;
        matcher = null;
        if (value == null || value.length() == 0) {
            return this;
        }
        switch (condition) {
            case EQUALS:
            case CONTAINS:
            case REGEX:
                values.add(value);
                break;
            case MULTI:
                values.addAll(StrUtil.commaDelimitedListToSet(value));
                break;
            case RANGE:
            case MULTI_RANGE:
                Set<String> stringValues = StrUtil.commaDelimitedListToSet(value);
                for (String stringValue : stringValues) {
                    // Each comma-separated item that splits into exactly two parts on '-' is
                    // treated as a range, and "5-3" is swapped to 3..5 and adds "3", "4" and "5".
                    // Non-numeric ends become 0 through NumberUtils.toLong. Items that do not
                    // split into two parts are kept as literal text.
                    String[] pair = StrUtil.delimitedListToStringArray(stringValue, "-");
                    if (pair.length == 2) {
                        Long startFrom = NumberUtils.toLong(pair[0]);
                        Long endsAt = NumberUtils.toLong(pair[1]);
                        if (startFrom > endsAt) {
                            Long temp = startFrom;
                            startFrom = endsAt;
                            endsAt = temp;
                        }

                        for (long index = startFrom; index <= endsAt; index++) {
                            values.add(String.valueOf(index));
                        }
                    } else {
                        values.add(stringValue);
                    }
                }
                break;

        }
        return this;
    }

    public ListOrderedSet getValues() {
        return values;
    }

    public boolean isConditionSatisfied(Map<String, Object> fields) {
        if (values.isEmpty()) {
            return false;
        }
        // A missing key gives the text "null", which can then match a value literally written as
        // null.
        String fieldValue = String.valueOf(fields.get(keyField));
        String firstValue = String.valueOf(values.get(0));
        switch (condition) {
            case EQUALS:
                // Only EQUALS ignores case; CONTAINS and the set lookups compare case-sensitively.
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
                // find(0) searches anywhere in the field, so a pattern needs ^ and $ to match the
                // whole value.
                return matcher.find(0);
            case MULTI:
            case RANGE:
            case MULTI_RANGE:
                for (Object value : values) {
                    // Values are stored as strings, so a field value of 05 does not match the
                    // range entry "5".
                    if (value.equals(fieldValue)) {
                        return true;
                    }
                }
                return false;
        }
        return false;
    }

    public static enum CONDITION {

        EQUALS,
        MULTI,
        RANGE,
        MULTI_RANGE,
        CONTAINS,
        REGEX;

        /**
         * Matches exact upper-case names only; any other text returns null.
         */
        public static CONDITION getConditionType(String type) {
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
            }  else if (type.equals("REGEX")) {
                return REGEX;
            }
            return null;
        }
    }

}
