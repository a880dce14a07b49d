/*
 * Names the search operators, field data types and AND/OR joins used when building search
 * criteria, and maps each name to an integer code. getType and getTypeString classify a field by
 * checking three lists in a fixed order and falling back to TEXT: first the numeric list held
 * here, then the select and unindexed lists in SearchDataFactory. Both methods use the same order,
 * so mapping getTypeString's result through TYPE_OPERATOR_MAPPING gives the same code that getType
 * returns.
 */
package com.calvodex.ads.fw.common.antlr.searchquery.util;

import com.calvodex.ads.fw.common.search.SearchDataFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class CriteriaBuilderUtil {

    // Search Operator
    public static final String EQUAL = "=";
    public static final String NOT_EQUAL = "!=";
    public static final String LESS_THAN = "<";
    public static final String GREATER_THAN = ">";
    public static final String CONTAINS = "CONTAINS";
    public static final String NOT_CONTAINS = "NOT_CONTAINS";
    public static final String BETWEEN = "BETWEEN";
    public static final String NOT_BETWEEN = "NOT_BETWEEN";
    public static final String STARTS_WITH = "STARTS_WITH";
    public static final String NOT_STARTS = "NOT_STARTS";
    public static final String ENDS_WITH = "ENDS_WITH";
    public static final String NOT_ENDS = "NOT_ENDS";
    public static final String MATCHES = "MATCHES";
    public static final String NOT_MATCHES = "NOT_MATCHES";
    public static final String IS_EXISTS = "IS_EXISTS";
    public static final String IS_NOT_EXISTS = "IS_NOT_EXISTS";
    public static final String LESS_THAN_OR_EQUALS = "LESS_THAN_OR_EQUALS";
    public static final String GREATER_THAN_OR_EQUALS = "GREATER_THAN_OR_EQUALS";
    public static final String IN = "IN";
    public static final String IS_EMPTY = "IS_EMPTY";
    public static final String IS_NOT_EMPTY = "IS_NOT_EMPTY";

    // API Search DataTypes
    public static final String NUMBER = "NUMBER";
    public static final String TEXT = "TEXT";
    public static final String SELECT = "SELECT";
    public static final String UNINDEXED_FIELD = "UNINDEXED_FIELD";
    public static final String ARRAY = "ARRAY";
    public static final String BOOLEAN = "BOOLEAN";
    public static final String MICROS = "MICROS";
    public static final String BYTES = "BYTES";
    public static final String DATE = "DATE";

    // Joint operator
    public static final String AND = "AND";
    public static final String OR = "OR";


    /**
     * Keys are the exact operator strings above, so get returns null for any other string,
     * including case variants such as "contains".
     */
    public static final HashMap<String, Integer> CONDITIONAL_OPERATOR_MAPPING = new HashMap() {
        {
            put(EQUAL, 1);
            put(NOT_EQUAL, 2);
            put(STARTS_WITH, 3);
            put(CONTAINS, 4);
            put(BETWEEN, 5);
            put(NOT_STARTS, 8);
            put(NOT_CONTAINS, 9);
            put(NOT_BETWEEN, 10);
            put(LESS_THAN, 11);
            put(GREATER_THAN, 12);
            put(MATCHES, 13);
            put(NOT_MATCHES, 14);
            put(ENDS_WITH, 15);
            put(NOT_ENDS, 16);
            put(LESS_THAN_OR_EQUALS, 17);
            put(GREATER_THAN_OR_EQUALS, 18);
            put(IS_EXISTS, 19);
            put(IN, 20);
            put(IS_EMPTY, 21);
            put(IS_NOT_EMPTY, 22);
            put(IS_NOT_EXISTS, 23);
        }
    };

    /**
     * getType looks up only NUMBER, SELECT, UNINDEXED_FIELD and TEXT, so it returns one of 101,
     * 103, 108 or 102.
     */
    public static final HashMap<String, Integer> TYPE_OPERATOR_MAPPING = new HashMap() {
        {
            put(NUMBER, 101);
            put(TEXT, 102);
            put(SELECT, 103);
            put(ARRAY, 104);
            put(BOOLEAN, 105);
            put(MICROS, 106);
            put(BYTES, 107);
            put(UNINDEXED_FIELD, 108);
            put(DATE, 110);
        }
    };

    public static final HashMap<String, Integer> EXPRESSION_OPERATOR_MAPPING = new HashMap() {
        {
            put(AND, 111);
            put(OR, 100);
        }
    };

    /**
     * Created empty. getType and getTypeString report NUMBER only for field names that have been
     * added to it, and this check runs before the select and unindexed checks.
     */
    public static final ArrayList<String> ALL_NUMERIC_FIELDS = new ArrayList();

    /**
     * The order of the checks sets precedence. A field present in both this class's numeric list
     * and SELECT_TYPE_FIELDS gets 101, not 103, and a field in none of the three lists gets 102
     * (TEXT).
     */
    public static int getType(String field) {

        int type = -1;
        if (CriteriaBuilderUtil.ALL_NUMERIC_FIELDS.contains(field)) {
            type = TYPE_OPERATOR_MAPPING.get(NUMBER);
        } else if (SearchDataFactory.SELECT_TYPE_FIELDS.contains(field)) {
            type = TYPE_OPERATOR_MAPPING.get(SELECT);
        } else if (SearchDataFactory.UNINDEXED_FIELDS.contains(field)) {
            type = TYPE_OPERATOR_MAPPING.get(UNINDEXED_FIELD);
        } else {
            type = TYPE_OPERATOR_MAPPING.get(TEXT);
        }

        return type;
    }

    /**
     * Returns the type name instead of its code, using the same checks in the same order as
     * getType. For example, a field found only in UNINDEXED_FIELDS yields "UNINDEXED_FIELD", which
     * TYPE_OPERATOR_MAPPING maps to 108.
     */
    public static String getTypeString(String field) {

        String type = "";

        if (CriteriaBuilderUtil.ALL_NUMERIC_FIELDS.contains(field)) {
            type = NUMBER;
        } else if (SearchDataFactory.SELECT_TYPE_FIELDS.contains(field)) {
            type = SELECT;
        } else if (SearchDataFactory.UNINDEXED_FIELDS.contains(field)) {
            type = UNINDEXED_FIELD;
        } else {
            type = TEXT;
        }

        return type;

    }

}
