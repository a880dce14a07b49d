/*
 * Turns a nested JSON criteria object into a tree of builders that the query layer reads back
 * through the getters. fetchCriteriaBuilder recurses over isArr groups, and each leaf becomes a
 * builder holding a CriteriaParam with its key, mapped comparison operator, field type and value.
 * Sibling builders are attached to the first one through addAsGroup, which stamps each with the
 * group logic and the isChild flag. The nested constants interface names the JSON keys and numeric
 * codes the parser reads.
 */
package com.calvodex.ads.fw.common.criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCriteriaBuilder {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Child builders attached by addAsGroup; null until the first group is added, so callers of
     * getList must expect null for a plain leaf.
     */
    private List<JSONCriteriaBuilder> list;
    /**
     * True once this builder has been added into another builder's list.
     */
    private boolean isChild;
    /**
     * Logic code stamped by the parent in addAsGroup; null until this builder is added to a group.
     */
    private Integer logic;
    /**
     * Leaf condition; every constructor path sets it, so a builder always carries one.
     */
    private CriteriaParam crit;

    /**
     * Returns null when the object has no isArr key, and also for a group that is empty or whose
     * children all yield null.
     */
    public static JSONCriteriaBuilder fetchCriteriaBuilder(JSONObject criteria) throws JSONException {
        JSONCriteriaBuilder criteriaBuilder = null;
        if(!criteria.has(JSONCriteriaConstants.IS_ARRAY)) return null;
        boolean isArr = criteria.getBoolean(JSONCriteriaConstants.IS_ARRAY);
        if (isArr) {
            JSONArray critArr = criteria.getJSONArray(JSONCriteriaConstants.CRITERIA);
            for (int i = 0; i < critArr.length(); i++) {
                JSONObject childObj = critArr.getJSONObject(i);
                // Logic is read from every child, including the first, but the first child's value
                // is not used because that child becomes the receiving builder rather than being
                // added.
                int logic = childObj.getInt(JSONCriteriaConstants.LOGIC);
                JSONCriteriaBuilder builder = fetchCriteriaBuilder(childObj);
                // Example: children A, B, C with logic 111, 100, 111 produce A with list [B (logic
                // 100), C (logic 111)]; if A is itself a group, B and C join the same list as A's
                // own nested children.
                if (criteriaBuilder == null) {
                    criteriaBuilder = builder;
                } else if (builder != null) {
                    criteriaBuilder.addAsGroup(logic, builder);
                }
            }
        } else {
            String field = criteria.getString(JSONCriteriaConstants.KEY);
            int condition = criteria.getInt(JSONCriteriaConstants.CONDITION);
            // Field type falls back to 102 when the leaf has no type key.
            Integer fieldType = criteria.optInt(JSONCriteriaConstants.TYPE, 102);
            // Passed as a single varargs element, so the stored value array always has length one
            // on this path, even when the JSON value is an array.
            Object value = criteria.get(JSONCriteriaConstants.VALUE);
            // The JSON condition is translated before storing, so queryCondition holds the query
            // operator rather than the raw JSON code, except for the two empty checks.
            criteriaBuilder = new JSONCriteriaBuilder(getQueryCompareOperator(condition), field, fieldType, value);
        }
        return criteriaBuilder;
    }

    /**
     * JSON keys read from each criteria node, plus the numeric codes carried by the logic and
     * condi keys.
     */
    public interface JSONCriteriaConstants {

        public static final String LOGIC = "logic";
        public static final String IS_ARRAY = "isArr";
        public static final String CRITERIA = "crit";
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String CONDITION = "condi";
        public static final String TYPE = "type";
        public static final String VALUE1 = "value1";
        public static final String VALUE2 = "value2";
        public static final String SAME_GROUP = "sameGroup";

        public final static int AND = 111;
        public final static int OR = 100;

        public static final int EQUALS = 1;
        public static final int NOT_EQUALS = 2;
        public static final int STARTS = 3;
        public static final int CONTAINS = 4;
        public static final int BETWEEN = 5;
        public static final int NOT_CONTAINS = 9;
        public static final int NOT_BETWEEN = 10;
        public static final int LESS_THAN = 11;
        public static final int GREATOR_THAN = 12;
        public static final int ENDS = 15;
        public static final int GREATER_EQUALS = 17;
        public static final int IN = 20;
        public static final int IS_EMPTY = 21;
        public static final int IS_NOT_EMPTY = 22;
    }

    /**
     * Holder for one leaf condition; its fields are written only by processCriteria in the
     * enclosing builder.
     */
    public static class CriteriaParam {

        private Integer logic;

        private Object[] value;
        private String fieldName;
        private Integer fieldType;
        private Integer queryCondition;

        public Integer getCriteriaParamLogic() {
            return logic;
        }

        /**
         * Returns the Object[] built from the constructor's varargs, typed as Object.
         */
        public Object getCriteriaParamValue() {
            return value;
        }

        public String getCriteriaParamFieldName() {
            return fieldName;
        }

        public Integer getCriteriaParamFieldType() {
            return fieldType;
        }

        public Integer getCriteriaParamQueryCondition() {
            return queryCondition;
        }
    }

    /**
     * For Constructing Parent Criteria with Type
     *
     * @param queryCondition
     * @param fieldName
     * @param fieldType
     * @param values
     */
    public JSONCriteriaBuilder(Integer queryCondition, String fieldName, Integer fieldType, Object... values) {
        // Delegates with a null logic, so the CriteriaParam logic stays unset.
        this(null, queryCondition, fieldName, fieldType, values);
    }

    /**
     * For Constructing Parent Criteria with Type
     *
     * @param logic
     * @param queryCondition
     * @param fieldName
     * @param fieldType
     * @param values
     */
    public JSONCriteriaBuilder(Integer logic, Integer queryCondition, String fieldName, Integer fieldType, Object... values) {
        processCriteria(logic, queryCondition, fieldName, fieldType, values);
    }

    /**
     * Adds the given builders as children of this one, marking each as a child and overwriting its
     * logic with the one supplied.
     */
    public void addAsGroup(Integer logic, JSONCriteriaBuilder... criteriaBuilders) {
        processCriteria(true, logic, criteriaBuilders);
    }

    private void processCriteria(Integer logic, Integer queryCondition, String fieldName, Integer fieldType, Object values) {
        crit = new CriteriaParam();
        crit.fieldName = fieldName;
        crit.fieldType = fieldType;
        // The varargs array arrives widened to Object, so this cast recovers it.
        crit.value = (Object[]) values;
        crit.queryCondition = queryCondition;

        if (logic != null) {
            crit.logic = logic;
        }
    }

    private void processCriteria(boolean isChild, Integer logic, JSONCriteriaBuilder... criteriaBuilders) {
        if (list == null) {
            list = new ArrayList<>();
        }

        for (JSONCriteriaBuilder criteriaBuilder : criteriaBuilders) {
            if (isChild) {
                criteriaBuilder.isChild = true;
            }
            // A builder added to two groups keeps the logic of the later call.
            criteriaBuilder.logic = logic;  // set main logic operator to each builder 
            list.add(criteriaBuilder);
        }
    }

    public CriteriaParam getCriteriaParamObj() {
        return crit;
    }

    public List<JSONCriteriaBuilder> getList() {
        return list;
    }

    public boolean getIsChild() {
        return isChild;
    }

    public Integer getLogic() {
        return logic;
    }

    // Maps a JSON criteria condition to the query layer's comparison operator
    public static int getQueryCompareOperator(int condition) {
        switch (condition) {
            case JSONCriteriaConstants.EQUALS:
                return 0;
            case JSONCriteriaConstants.LESS_THAN:
                return 7;
            case JSONCriteriaConstants.GREATOR_THAN:
                return 5;
            case JSONCriteriaConstants.GREATER_EQUALS:
                return 4;
            case JSONCriteriaConstants.STARTS:
                return 10;
            case JSONCriteriaConstants.CONTAINS:
                return 12;
            case JSONCriteriaConstants.NOT_CONTAINS:
                return 13;
            case JSONCriteriaConstants.ENDS:
                return 11;
            case JSONCriteriaConstants.NOT_EQUALS:
                return 1;
            case JSONCriteriaConstants.BETWEEN:
                return 14;
            case JSONCriteriaConstants.NOT_BETWEEN:
                return 15;
            case JSONCriteriaConstants.IN:
                return 8;
            case JSONCriteriaConstants.IS_EMPTY:
            // The two empty checks have no mapped operator and pass through unchanged as 21 and
            // 22.
            case JSONCriteriaConstants.IS_NOT_EMPTY:
                return condition;
            default:
                break;
        }
        // Any unlisted condition, such as 6, falls through to 0, the same result as EQUALS.
        return 0;
    }
}
