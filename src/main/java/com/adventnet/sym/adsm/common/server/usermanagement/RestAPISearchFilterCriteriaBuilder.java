/*
 * Turns a REST filter string into a persistence Criteria. The public entry maps each attribute's
 * LDAP name to a table and column, adding the two special user keys when objectID is 1. The
 * private parser then wraps the text in brackets and scans it with a stack. Brackets group terms,
 * and/or join bracketed groups, and each innermost text of the form name:operator:value becomes a
 * Criteria through createCriteria. Backslash escapes let brackets appear inside values, and
 * malformed input ends in an exception whose message is a key string. fillResult separately copies
 * selected result columns into response properties.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

public class RestAPISearchFilterCriteriaBuilder {

    public static final String EQUAL = "equal";
    public static final String EQUAL_CASE_SENSITIVE = "equalcasesensitive";
    public static final String NOT_EQUAL = "notequal";
    public static final String GREATER_THAN = "greaterthan";
    public static final String GREATER_EQUAL = "greaterequal";
    public static final String LESS_THAN = "lessthan";
    public static final String LESS_EQUAL = "lessequal";
    public static final String ENDS_WITH = "endswith";
    public static final String NOT_ENDS_WITH = "notendswith";
    public static final String STARTS_WITH = "startswith";
    public static final String NOT_STARTS_WITH = "notstartswith";
    public static final String CONTAINS = "contains";
    public static final String NOT_CONTAINS = "notcontains";
    public static final String LIKE = "like";
    public static final String NOT_LIKE = "notlike";

    public static final String AND = "and";
    public static final String OR = "or";
    public static final String OPEN_BRACKET = "(";
    public static final String CLOSE_BRACKET = ")";
    public static final String COLON = ":";
    public static final String REVERSE_SLASH = "\\";

    public static final String MUST_CHANGE_PWD = "mustChangePwd";
    public static final String ACCOUNT_STATUS = "accountStatus";

    /**
     * These keys map to fixed columns and get their own operator checks and value translation in
     * getSpecialSearchKeyCriteria instead of a plain column comparison.
     */
    public static final List<String> SPECIAL_SEARCH_KEYS = Arrays.asList(MUST_CHANGE_PWD, ACCOUNT_STATUS);

    public static Criteria getSearchFilterCriteria(String filterText, List<Properties> searchAttributeProperties, int objectID) throws Exception {
        // A null, empty or blank filter returns null, meaning no criteria; otherwise filterText
        // continues trimmed.
        if (filterText == null || (filterText = filterText.trim()).equals("")) {
            return null;
        }

        Map<String, Map<String, String>> ldapNameTableColumPairMap = new HashMap();
        // A later entry with the same LDAP name replaces an earlier one.
        for (Properties searchProperties : searchAttributeProperties) {
            String filterTable = searchProperties.getProperty("TABLE_NAME");
            String filterColumn = searchProperties.getProperty("ATTRIB_COLUMN_NAME");
            String attribLDAPName = searchProperties.getProperty("ATTRIB_LDAP_NAME");

            Map<String, String> filterTableFilterColumnMap = new HashMap();
            filterTableFilterColumnMap.put("filterTable", filterTable);
            filterTableFilterColumnMap.put("filterColumn", filterColumn);

            ldapNameTableColumPairMap.put(attribLDAPName, filterTableFilterColumnMap);
        }
        if (objectID == 1)   // If executed for user operation, consider special keys in search criteria
        {
            // Added after the properties, so these two entries win over any search attribute that
            // has the same name.
            addSpecialKeyTableColumn(ldapNameTableColumPairMap);
        }
        return RestAPISearchFilterCriteriaBuilder.getSearchFilterCriteria(filterText, ldapNameTableColumPairMap);
    }

    /**
     * Registers the table and column searched for each of the special search keys.
     *
     * @param ldapNameTableColumPairMap
     */
    private static void addSpecialKeyTableColumn(Map<String, Map<String, String>> ldapNameTableColumPairMap) {
        Map<String, String> mustChangePwdTableColumnMap = new HashMap();
        mustChangePwdTableColumnMap.put("filterTable", "ADSMUserAccountDetails");
        mustChangePwdTableColumnMap.put("filterColumn", "PASSWORD_LAST_SET");
        ldapNameTableColumPairMap.put(MUST_CHANGE_PWD, mustChangePwdTableColumnMap);

        Map<String, String> accountStatusTableColumnMap = new HashMap();
        accountStatusTableColumnMap.put("filterTable", "ADSMUserGeneralDetails");
        accountStatusTableColumnMap.put("filterColumn", "ACCOUNT_STATUS");
        ldapNameTableColumPairMap.put(ACCOUNT_STATUS, accountStatusTableColumnMap);
    }

    /**
     * For each attribute, copies the value of its ATTRIB_COLUMN_NAME column into result after
     * converting it with SingleObjectModificationUtil.getvalue. A null or empty
     * selectedResponseParams keeps every column. Null values are skipped, and a failure on one
     * attribute is printed without stopping the others.
     */
    public static void fillResult(DataSet dataSet, Properties result, ArrayList attributeList, AdventNetResourceBundle rb, Long loginId, List<String> selectedResponseParams) {
        for (int i = 0; (attributeList != null && (i < attributeList.size())); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");

                if (selectedResponseParams != null && !selectedResponseParams.isEmpty()) {
                    if (!selectedResponseParams.contains(columnName)) {
                        continue;
                    }
                }
                if (dataSet.getValue(columnName) != null) {
                    Object obj = dataSet.getValue(columnName);
                    obj = SingleObjectModificationUtil.getvalue(rb, columnName, obj.toString(), loginId);
                    result.put(columnName, obj);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shift-reduce parse: unescaped open brackets and and/or words are pushed, plain text collects
     * in currentCriteriaString, and each unescaped close bracket reduces the stack back to its
     * matching open bracket. Example: "(a:equal:1) and (b:equal:2)" is wrapped to "((a:equal:1)
     * and (b:equal:2))". Each inner group pushes a leaf criteria, " and " is pushed between them,
     * and the outer close bracket joins them into one criteria.
     */
    private static Criteria getSearchFilterCriteria(String filterString, Map<String, Map<String, String>> ldapNameTableColumPairMap) throws Exception {
        try {
            filterString = OPEN_BRACKET + filterString + CLOSE_BRACKET;

            Stack<Object> stack = new java.util.Stack<>();
            boolean isReverseSlashVisited = false;
            StringBuilder currentCriteriaString = new StringBuilder();

            // Returning delimiters as tokens lets the loop see each bracket and backslash alone.
            // Because and/or are not delimiters, they only stand apart when brackets surround
            // them, so "a:equal:1 and b:equal:2" is read as a single condition.
            StringTokenizer tokenizer = new java.util.StringTokenizer(filterString, OPEN_BRACKET + CLOSE_BRACKET + REVERSE_SLASH, true);
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken();
                // Two backslashes in a row add one literal backslash.
                if (isReverseSlash(token)) {
                    if (isReverseSlashVisited) {
                        currentCriteriaString.append(token);
                        isReverseSlashVisited = false;
                    } else {
                        isReverseSlashVisited = true;
                    }
                    continue;

                } else if (isOpenBrace(token)) {
                    if (isReverseSlashVisited) {
                        currentCriteriaString.append(token);                    //Need not push as it is continuation of the current criteria string
                        isReverseSlashVisited = false;
                    } else {
                        stack.push(token);
                    }
                    continue;
                } else if (isCloseBrace(token)) {
                    if (isReverseSlashVisited) {
                        currentCriteriaString.append(token);                    //Need not push as it is continuation of the current criteria string
                        isReverseSlashVisited = false;
                    } else {
                        String operator = null;
                        Criteria lastVisitedCriteria = null;

                        // Items come off right to left, and each one joins as left.and(right) or
                        // left.or(right), with no precedence between the two words. For example,
                        // "(x) and (y) or (z)" becomes x and (y or z).
                        while (!isOpenBrace(stack.peek())) {
                            Object top = stack.pop();

                            if (isString(top)) {
                                String stringOperator = (String) top;

                                if (isOperator(stringOperator)) {
                                    operator = stringOperator;
                                } else {
                                    throw new java.lang.RuntimeException("admp.restapi.invalid_filter_operand");
                                }
                            } else if (isCriteria(top)) {
                                Criteria currentCriteria = (Criteria) top;
                                if (lastVisitedCriteria == null) {
                                    lastVisitedCriteria = currentCriteria;
                                } else if (operator == null) {
                                    // Two criteria with no and/or between them, as in
                                    // "(a:equal:1)(b:equal:2)", are rejected.
                                    throw new java.lang.RuntimeException("admp.restapi.invalid_filter");
                                } else {
                                    if (isAnd(operator)) {
                                        currentCriteria = currentCriteria.and(lastVisitedCriteria);
                                    } else if (isOr(operator)) {
                                        currentCriteria = currentCriteria.or(lastVisitedCriteria);
                                    }
                                    lastVisitedCriteria = currentCriteria;
                                    operator = null;
                                }
                            }
                        }
                        // An operator with nothing on its left, as in "and (a:equal:1)", is left
                        // over here and rejected.
                        if (operator != null) {
                            throw new java.lang.RuntimeException("admp.restapi.invalid_filter");
                        }

                        // The group is replaced by its combined criteria, or by a leaf built from
                        // the collected text; an empty group pushes nothing.
                        stack.pop();        //Pop the open brace
                        if (lastVisitedCriteria != null) {
                            stack.push(lastVisitedCriteria);
                        } else if (currentCriteriaString.length() != 0) {
                            Criteria newCriteria = createCriteria(currentCriteriaString.toString(), ldapNameTableColumPairMap);
                            stack.push(newCriteria);
                            currentCriteriaString = new StringBuilder();
                        }
                    }
                } else if (isOperator(token)) {
                    // Operator words are pushed as they are, with surrounding spaces, and any text
                    // collected since the last bracket is discarded.
                    stack.push(token);

                    isReverseSlashVisited = false;
                    currentCriteriaString = new StringBuilder();
                } else {
                    // A backslash before ordinary text is kept, so "\a" stays "\a"; only brackets
                    // and a second backslash are treated as escaped.
                    if (isReverseSlashVisited) {
                        currentCriteriaString.append(REVERSE_SLASH);
                        isReverseSlashVisited = false;
                    }
                    currentCriteriaString.append(token);
                }
            }

            // A well-formed filter reduces to exactly one criteria, left by the outer brackets
            // added above.
            if (stack.size() != 1) {
                throw new java.lang.RuntimeException("admp.restapi.invalid_filter");
            }
            return (Criteria) stack.peek();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new Exception("admp.restapi.invalid_filter");
        }
    }

    /**
     * Splits a condition at colons into name, operator and value, rejoining any further parts, so
     * "name:contains:a:b" searches for "a:b". The name and operator are trimmed and the operator
     * is lower-cased, so "Equal" works. The value is trimmed and must not be empty.
     */
    private static Criteria createCriteria(String token, Map<String, Map<String, String>> ldapNameTableColumPairMap) throws Exception {
        String[] parts = token.split(COLON);
        // String.split drops trailing empty parts, so "name:equal:" also fails here.
        if (parts.length < 3) {
            throw new RuntimeException("admp.restapi.invalid_condition");
        }

        String ldapAttribName = parts[0].trim();
        Map<String, String> tableNameColNameMap = getTableColumnPair(ldapAttribName, ldapNameTableColumPairMap);
        String operator = parts[1].trim().toLowerCase();
        int comparator = getOperator(operator);
        String value = parts[2];

        for (int i = 3; i < parts.length; i++) {
            value += COLON + parts[i];
        }

        value = getTrimmedValue(value);
        boolean toNegate = toNegate(operator);

        boolean isCaseSensitive = isCaseSensitive(operator);

        Criteria criteria;
        String filterTable = tableNameColNameMap.get("filterTable");
        String filterColumn = tableNameColNameMap.get("filterColumn");
        if (isSpecialSearchKey(ldapAttribName)) {
            criteria = getSpecialSearchKeyCriteria(filterTable, filterColumn, ldapAttribName, value, comparator, operator);
        } else {
            // Plain attributes compare the value with the mapped column using the comparator from
            // getOperator; only equalcasesensitive turns on case sensitivity.
            criteria = new Criteria(Column.getColumn(filterTable, filterColumn), value, comparator, isCaseSensitive);
        }

        // notstartswith and notendswith share the comparator of their positive form and are
        // negated here, while notequal, notcontains and notlike have their own comparators.
        if (criteria != null && toNegate) {
            criteria = criteria.negate();
        }
        return criteria;
    }

    /**
     * Returns null for any other name; createCriteria only calls this for names in
     * SPECIAL_SEARCH_KEYS.
     */
    private static Criteria getSpecialSearchKeyCriteria(String filterTable, String filterColumn, String ldapAttribName, String value, int comparator, String operator) throws Exception {
        switch (ldapAttribName) {
            case MUST_CHANGE_PWD:
                return getMustChangeCriteria(filterTable, filterColumn, value, operator);
            case ACCOUNT_STATUS:
                return getAccountStatusCriteria(filterTable, filterColumn, value, comparator, operator);
        }
        return null;
    }

    /**
     * Returns the criteria to search over the account status of the user
     * 
     * The valid operators for this key are equal and notequal. The data field is expected to be 'Enabled' or 'Disabled', other values are not accepted.
     * 
     * @param filterTable 
     * @param filterColumn
     * @param value
     * @param comparator    comparator passed in request ($filter query parameter), along with ':'
     * @param operator      Actual operator passsed in request as '\/filter' query parameter
     * @return
     * @throws RuntimeException 
     */
    private static Criteria getAccountStatusCriteria(String filterTable, String filterColumn, String value, int comparator, String operator) throws RuntimeException {
        if (!operator.equals(EQUAL) && !operator.equals(NOT_EQUAL)) {
            throw new RuntimeException("admp.restapi.invalid_operator_for_ldap");
        }

        if (!value.equalsIgnoreCase("enabled") && !value.equalsIgnoreCase("disabled")) {
            throw new RuntimeException("admp.restapi.invalid_search_value");
        }

        // The column is compared with one of these key strings rather than the raw word, and the 0
        // or 1 comparator from equal or notequal passes through unchanged.
        String valueToSearchInDB = value.equalsIgnoreCase("ENABLED") ? "admp.reports.user.customized_column_values.Enabled" : "admp.reports.user.customized_column_values.Disabled";
        return new Criteria(Column.getColumn(filterTable, filterColumn), valueToSearchInDB, comparator);
    }

    /**
     * Returns the criteria to search over the must change key of the user
     * 
     * The valid operators for this key is equal only and valid data is expected to be equal to true or false, other values are not accepted
     * 
     * @param filterTable   The table to be filtered
     * @param filterColumn  The column name
     * @param value Value passed in request ($filter query parameter)
     * @param operator    Actual operator passsed in request as '\/filter' query parameter
     * @return
     * @throws RuntimeException 
     */
    private static Criteria getMustChangeCriteria(String filterTable, String filterColumn, String value, String operator) throws RuntimeException {
        if (!operator.equals(EQUAL)) {
            throw new RuntimeException("admp.restapi.invalid_operator_for_ldap");
        }
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new RuntimeException("admp.restapi.invalid_search_value");
        }
        // Compares PASSWORD_LAST_SET with 0: true uses comparator 0 and false uses 1, the codes
        // getOperator gives equal and notequal.
        int newComparator = value.equalsIgnoreCase("true") ? 0 : 1;
        return new Criteria(Column.getColumn(filterTable, filterColumn), 0, newComparator);
    }

    /**
     * Returns true if the passed operator indicates that the value is expected to be searched case sensitively
     * 
     * @param operator
     * @return 
     */
    private static boolean isCaseSensitive(String operator) {
        switch (operator) {
            case EQUAL_CASE_SENSITIVE:
                return true;
        }
        return false;
    }

    /**
     * Returns the filtered table and column based on the passed LDAP key
     * 
     * The filtered table and column details of the passed key is returned in the form of map as key value. 'filterTable' contains the table name and 'filterColumn' contains the column name
     * 
     * @param ldapAttribName    LDAP name of the key
     * @param ldapNameTableColumPairMap
     * @return
     * @throws RuntimeException 
     */
    private static Map<String, String> getTableColumnPair(String ldapAttribName, Map<String, Map<String, String>> ldapNameTableColumPairMap) throws RuntimeException {
        // An empty or unknown name is rejected, including a special key when objectID was not 1
        // and the key was therefore never registered.
        if (ldapAttribName == null || ldapAttribName.equals("") || !ldapNameTableColumPairMap.containsKey(ldapAttribName)) {
            throw new RuntimeException("admp.restapi.invalid_ldap_param");
        }
        return ldapNameTableColumPairMap.get(ldapAttribName);
    }

    private static String getTrimmedValue(String value) throws RuntimeException {
        if (value == null || (value = value.trim()).equals("")) {
            throw new RuntimeException("admp.restapi.invalid_filter_data");
        }
        return value;
    }

    private static boolean isSpecialSearchKey(String ldapAttribName) {
        return SPECIAL_SEARCH_KEYS.contains(ldapAttribName);
    }

    /**
     * Returns true if the search criteria has to be negated passed operater is not_ends_with or not_starts_with
     * 
     * @param operator
     * @return 
     */
    private static boolean toNegate(String operator) {
        switch (operator) {
            case NOT_ENDS_WITH:
            case NOT_STARTS_WITH:
                return true;
        }
        return false;
    }

    /**
     * Returns an integer pointed by the operator
     * 
     * Each operator has an unique integer
     * 
     * @param operator
     * @return
     * @throws RuntimeException 
     */
    private static int getOperator(String operator) throws RuntimeException {
        // An operator outside this list, such as "eq", raises invalid_operator.
        switch (operator) {
            case EQUAL:
            case EQUAL_CASE_SENSITIVE:
                return 0;
            case NOT_EQUAL:
                return 1;
            case GREATER_THAN:
                return 5;
            case GREATER_EQUAL:
                return 4;
            case LESS_THAN:
                return 7;
            case LESS_EQUAL:
                return 6;
            case STARTS_WITH:
            case NOT_STARTS_WITH:
                return 10;
            case ENDS_WITH:
            case NOT_ENDS_WITH:
                return 11;
            case CONTAINS:
                return 12;
            case NOT_CONTAINS:
                return 13;
            case LIKE:
                return 2;
            case NOT_LIKE:
                return 3;
            default:
                throw new RuntimeException("admp.restapi.invalid_operator");
        }
    }

    private static boolean isOr(Object token) {
        // Trimming lets tokens such as " and " between brackets match, and case is ignored, so AND
        // and Or also work.
        return token instanceof String && ((String) token).trim().equalsIgnoreCase(OR);
    }

    private static boolean isAnd(Object token) {
        return token instanceof String && ((String) token).trim().equalsIgnoreCase(AND);
    }

    private static boolean isString(Object token) {
        return token instanceof String;
    }

    private static boolean isCriteria(Object token) {
        return token instanceof Criteria;
    }

    private static boolean isCloseBrace(Object token) {
        return token instanceof String && ((String) token).trim().equals(CLOSE_BRACKET);
    }

    private static boolean isOpenBrace(Object token) {
        return token instanceof String && ((String) token).trim().equals(OPEN_BRACKET);
    }

    private static boolean isReverseSlash(Object token) {
        return token instanceof String && ((String) token).trim().equals(REVERSE_SLASH);
    }

    private static boolean isOperator(String operator) {
        return isAnd(operator) || isOr(operator);
    }
}
