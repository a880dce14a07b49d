/*
 * Maps each criteria operator to a numeric id, a key string, a resource-bundle key for its label,
 * a database operator code and a JSONOperator. Two static maps built at class load resolve a
 * constant by id through getOperator or by key through getElegantOperator, and both throw a
 * checked Exception when nothing matches. DEFAULT_ entries carry an empty key, and the date
 * entries from ON_A_DATE to AFTER_A_DATE carry null for both the database code and the JSON
 * operator.
 */
package com.calvodex.ads.fw.criteriabuilder.constants;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.HashMap;

public enum Operator {

    /**
     * DEFAULT_ entries use ids below 100 and all share the empty key, so only their ids tell them
     * apart.
     */
    DEFAULT_EQUALS(1, "", "ads.equals", 0, JSONOperator.EQUAL),
    DEFAULT_NOT_EQUALS(2, "", "ads.notEqual", 1, JSONOperator.NOT_EQUAL),
    DEFAULT_STARTS_WITH(3, "", "ads.startswith", 10, JSONOperator.STARTS_WITH),
    DEFAULT_CONTAINS(4, "", "ads.contains", 12, JSONOperator.CONTAINS),
    DEFAULT_BETWEEN(5, "", "ads.between", 14, JSONOperator.BETWEEN),
    DEFAULT_NOT_STARTS(8, "", "ads.notstartswith", 10, JSONOperator.NOT_STARTS_WITH),
    DEFAULT_NOT_CONTAINS(9, "", "ads.notcontains", 13, JSONOperator.NOT_CONTAINS),
    DEFAULT_NOT_BETWEEN(10, "", "ads.notbetween", 15, JSONOperator.NOT_BETWEEN),
    DEFAULT_LESS_THAN(11, "", "ads.lessthan", 7, JSONOperator.LESS_THAN),
    DEFAULT_GREATER_THAN(12, "", "ads.greaerthan", 5, JSONOperator.GREATER_THAN),
    DEFAULT_ENDS_WITH(15, "", "ads.endswith", 11, JSONOperator.ENDS_WITH),
    DEFAULT_NOT_ENDS(16, "", "ads.nowendswith", 11, JSONOperator.NOT_ENDS_WITH),
    DEFAULT_LESS_THAN_OR_EQUALS(17, "", "ads.lesserequal", 6, JSONOperator.LESS_EQUAL),
    DEFAULT_GREATER_THAN_OR_EQUALS(18, "", "ads.greaterequal", 4, JSONOperator.GREATER_EQUAL),
    DEFAULT_EXISTS(19, "", "ads.exists", 1, JSONOperator.IS_EXIST),
    DEFAULT_IN(20, "", "ads.in", 8, JSONOperator.IN),
    DEFAULT_IS_EMPTY(21, "", "ads.isempty", 0, JSONOperator.IS_NOT_EXIST),
    DEFAULT_IS_NOT_EMPTY(22, "", "ads.isnotempty", 1, JSONOperator.IS_EXIST),
    /**
     * From here each entry has its own key; several reuse a DEFAULT_ entry's database code and
     * JSON operator, as GREATER_EQUAL and DEFAULT_GREATER_THAN_OR_EQUALS both give 4 and
     * GREATER_EQUAL.
     */
    GREATER_EQUAL(101, "greater_equal", "ads.criteria.greaterequal", 4, JSONOperator.GREATER_EQUAL),
    GREATER_THAN(102, "greater_than", "ads.criteria.greater_than", 5, JSONOperator.GREATER_THAN),
    LESS_EQUAL(103, "less_equal", "ads.criteria.lessequal", 6, JSONOperator.LESS_EQUAL),
    LESS_THAN(104, "less_than", "ads.criteria.lesser_than", 7, JSONOperator.LESS_THAN),
    /**
     * BETWEEN and RANGE map to JSONOperator.BETWEEN, and NOT_BETWEEN maps to NOT_BETWEEN. Check
     * callers before changing these mappings.
     */
    BETWEEN(105, "between", "ads.criteria.between", 14, JSONOperator.BETWEEN),
    NOT_BETWEEN(106, "not_between", "ads.criteria.not_between", 15, JSONOperator.NOT_BETWEEN),

    IS_EMPTY(999,"is_empty","ads.criteria.is_empty",0,JSONOperator.IS_NOT_EXIST),
    IS_NOT_EMPTY(1000,"is_not_empty","ads.criteria.is_not_empty",1,JSONOperator.IS_EXIST),
    IS(1001, "is", "ads.criteria.is", 0, JSONOperator.EQUAL),
    IS_NOT(1002, "is_not", "ads.criteria.is_not", 1, JSONOperator.NOT_EQUAL),
    CONTAINS(1003, "contains", "ads.criteria.contains", 12, JSONOperator.CONTAINS),
    NOT_CONTAINS(1004, "not_contains", "ads.criteria.not_contains", 13, JSONOperator.NOT_CONTAINS),
    LIKE(1005, "like", "ads.criteria.like", 2, JSONOperator.LIKE),
    NOT_LIKE(1006, "not_like", "ads.criteria.not_like", 3, JSONOperator.NOT_LIKE),
    STARTS_WITH(1007, "starts_with", "ads.criteria.startswith", 10, JSONOperator.STARTS_WITH),
    ENDS_WITH(1008, "ends_with", "ads.criteria.endswith", 11, JSONOperator.ENDS_WITH),
    DOES_NOT_STARTS_WITH(1009, "does_not_start_with", "ads.criteria.does_not_start_with", 10, JSONOperator.NOT_STARTS_WITH),
    DOES_NOT_ENDS_WITH(1010, "does_not_end_with", "ads.criteria.does_not_end_with", 11, JSONOperator.NOT_ENDS_WITH),
    RANGE(1100, "range", "ads.criteria.range", 14, JSONOperator.BETWEEN),
    IN(1501, "in", "ads.criteria.in", 8, JSONOperator.IN),
    NOT_IN(1502, "not_in", "ads.criteria.not_in", 9, JSONOperator.NOT_IN),
    /**
     * Date entries pass null for both database code and JSON operator, so getDBOperator and
     * getJSONOperator return null for them and getJSONOperatorString throws NullPointerException.
     */
    ON_A_DATE(2001, "on", "ads.criteria.on", null, null),
    NOT_ON_A_DATE(2002, "not_on", "ads.criteria.is_not", null, null),
    BEFORE_A_DATE(2003, "before", "ads.criteria.before_a_date", null, null),
    YESTERDAY(2004, "yesterday", "ads.criteria.yesterday", null, null),
    TODAY(2005, "today", "ads.criteria.today", null, null),
    THIS_WEEK(2006, "this_week", "ads.criteria.this_week", null, null),
    THIS_MONTH(2007, "this_month", "ads.criteria.this_month", null, null),
    LAST_N_HOURS(2008, "last_n_hours", "ads.criteria.last_n_hours", null, null),
    LAST_1_HOURS(2009, "last_1_hours", "ads.criteria.last_1_hour", null, null),
    LAST_12_HOURS(2010, "last_12_hours", "ads.criteria.last_12_hours", null, null),
    LAST_24_HOURS(2011, "last_24_hours", "ads.criteria.last_24_hours", null, null),
    BEFORE_N_DAYS(2012, "before_n_days", "ads.criteria.before_n_days", null, null),
    LAST_N_DAYS(2013, "last_n_days", "ads.criteria.last_n_days", null, null),
    LAST_90_DAYS(2014, "last_90_days", "ads.criteria.last_90_days", null, null),
    LAST_60_DAYS(2015, "last_60_days", "ads.criteria.last_60_days", null, null),
    LAST_30_DAYS(2016, "last_30_days", "ads.criteria.last_30_days", null, null),
    LAST_7_DAYS(2017, "last_7_days", "ads.criteria.last_7_days", null, null),
    NEXT_N_DAYS(2018, "next_n_days", "ads.criteria.next_n_days", null, null),
    NEXT_7_DAYS(2019, "next_7_days", "ads.criteria.next_7_days", null, null),
    NEXT_30_DAYS(2020, "next_30_days", "ads.criteria.next_30_days", null, null),
    NEXT_MONTH(2021, "next_month", "ads.criteria.next_month", null, null),
    AFTER_A_DATE(2022, "after", "ads.criteria.after", null, null),
    /**
     * IS_NULL and IS_NOT_NULL reuse the label keys, database codes and JSON operators of IS_EMPTY
     * and IS_NOT_EMPTY, differing only in id and key.
     */
    IS_NULL(3000, "is_null", "ads.criteria.is_empty", 0, JSONOperator.IS_NOT_EXIST),
    IS_NOT_NULL(3001, "is_not_null", "ads.criteria.is_not_empty", 1, JSONOperator.IS_EXIST);

    private final int operatorId;
    /**
     * Holds a resource-bundle key, not display text; getDisplayName resolves it.
     */
    private final String displayName;
    /**
     * Integer rather than int so the date entries can hold null.
     */
    private final Integer dbOperator;
    private final JSONOperator jsonOperator;
    private final String operatorKey;

    private static final HashMap<Integer, Operator> LOOKUP = new HashMap<>();
    private static final HashMap<String,Operator> KEY_LOOKUP = new HashMap<>();


    static {
        for (Operator operator : Operator.values()) {
            LOOKUP.put(operator.getOperatorId(), operator);
        }

        // Every key here is non-null, so every entry is added; entries sharing a key leave only
        // the last one in declaration order mapped.
        for (Operator operator : Operator.values()) {
            if(operator.getElegantKey() != null) {
                KEY_LOOKUP.put(operator.getElegantKey(), operator);
            }
        }
    }

    public int getOperatorId() {
        return operatorId;
    }

    public Integer getDBOperator() {
        return this.dbOperator;
    }

    public JSONOperator getJSONOperator() {
        return this.jsonOperator;
    }

    /**
     * Fetches the bundle from I18N on each call and returns its text for the stored key, for
     * example ads.criteria.range for RANGE; checked errors pass to the caller.
     */
    public String getDisplayName() throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        return rb.getString(this.displayName);
    }

    public String getElegantKey() {
        return operatorKey;
    }

    /**
     * Arguments follow the entries above: id, key, resource key, database code, JSON operator,
     * while the fields are assigned in a different order.
     */
    private Operator(int operatorId, String operatorKey, String displayName, Integer dbOperator, JSONOperator jsonOperator) {
        this.operatorId = operatorId;
        this.displayName = displayName;
        this.dbOperator = dbOperator;
        this.jsonOperator = jsonOperator;
        this.operatorKey = operatorKey;
    }

    /**
     * Resolves through LOOKUP, so 1100 gives RANGE; an id not in the table, such as 6, throws a
     * checked Exception naming it.
     */
    public static Operator getOperator(int operatorId) throws Exception {
        Operator operator = LOOKUP.get(operatorId);
        if (operator == null) {
            throw new Exception("Invalid Criteria operatorId " + operatorId);
        }
        return operator;
    }

    /**
     * Resolves through KEY_LOOKUP, so not_in gives NOT_IN with id 1502 and database code 9; an
     * unknown key, null included, throws a checked Exception.
     */
    public static Operator getElegantOperator(String operatorKey) throws Exception {
        Operator operator = KEY_LOOKUP.get(operatorKey);
        if (operator == null) {
            throw new Exception("Invalid Criteria operatorKey " + operatorKey);
        }
        return operator;
    }

    /**
     * Delegates to the JSON operator, so RANGE and BETWEEN both give BETWEEN.
     */
    public String getJSONOperatorString() {
        return this.getJSONOperator().getJSONOperatorString();
    }
}
