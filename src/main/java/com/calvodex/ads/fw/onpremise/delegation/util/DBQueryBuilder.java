package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBQueryBuilder {

    private static Logger logger = Logger.getLogger(DBQueryBuilder.class.getName());

    public static class QueryConstants {
        // JSON Constants
        public static final String LOGIC = "logic";
        public static final String IS_ARRAY = "isArr";
        public static final String CRITERIA = "crit";
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String CONDITION = "condi";

        // Query Constants
        public static final int SELECT = 103;
        public static final int EQUALS = 1;
        public static final int NOT_EQUALS = 2;
        public static final int STARTS = 3;
        public static final int CONTAINS = 4;
        public static final int NOT_CONTAINS = 9;
        public static final int ENDS = 15;

        // Condition Constraints
        public static final int AND = 111;
        public static final int OR = 100;
    }

    /**
     *
     * @param criteriaJSON JSON object containing all the criteria param of the parsed criteria string
     * @param dbCriteria Base Criteria needed to perform operation
     * @return return DB Criteria object with the query values for DB interaction.
     */
    public static Criteria convertJSONToDBQuery(JSONObject criteriaJSON, Criteria dbCriteria) {
        try {
            // For an array node, each child is converted recursively against the running criteria
            // and combined with the child's own logic. A missing or zero logic falls back to AND.
            if (criteriaJSON.optBoolean(QueryConstants.IS_ARRAY)) {
                // Flow to go through a series of sub criteria, each sub criteria is converted recursively and combined.
                JSONArray criteriaArray = (JSONArray) criteriaJSON.get(QueryConstants.CRITERIA);
                if (criteriaArray.length() >0) {
                    for (int index = 0; index < criteriaArray.length(); index++) {
                        JSONObject criteriaJSONObject = criteriaArray.getJSONObject(index);
                        int criteriaLogic = criteriaJSONObject.optInt(QueryConstants.LOGIC, 0);
                        if (criteriaLogic == 0) {
                            logger.log(Level.INFO, "Logic Missing in Criteria: " + criteriaJSONObject);
                            criteriaLogic = QueryConstants.AND; //Defaulting to AND condition if logic is missing.
                            criteriaJSONObject.put(QueryConstants.LOGIC, criteriaLogic);
                        }
                        // The recursive result already includes dbCriteria, so combineCriteria
                        // receives only that one argument here.
                        dbCriteria = DBUtil.combineCriteria(criteriaLogic == QueryConstants.AND ? " AND " : " OR ", convertJSONToDBQuery(criteriaJSONObject, dbCriteria));
                    }
                }
            }
            else {
                //  Flow to parse the condition key and condition objects and pass on the insert to the dbCriteria object with equivalent constants.
                if (criteriaJSON.optBoolean("selectAll", false) && criteriaJSON.optInt(QueryConstants.CONDITION) != QueryConstants.NOT_EQUALS) {
                    // If selectAll without Not Equals Operator, then no action required
                    return dbCriteria;
                }

                // We fetch all the values required for criteria creation
                String tableAndColumnName = criteriaJSON.optString(QueryConstants.KEY);
                String columnValue = criteriaJSON.optString(QueryConstants.VALUE);
                Object[] columnValueArray = null;
                int columnType = criteriaJSON.optInt("type");
                // The key must have the form "Table:Column". If there is no colon, indexing throws
                // and the method returns null from the catch.
                String[] tableColumnName = tableAndColumnName.split(":");
                String tableName = tableColumnName[0];
                String columnName = tableColumnName[1];
                // Unknown conditions, including EQUALS, map to 0.
                int queryCondition = getDbQueryConstant(criteriaJSON.optInt(QueryConstants.CONDITION));

                // Handle `IN` and `NOT IN` conditions with multiple values
                if(columnType == QueryConstants.SELECT && columnValue.contains(",")) {
                    queryCondition = (queryCondition == 0 ? 8 : 9);
                    columnValueArray = Arrays.stream(columnValue.split(",")).toArray();
                }
                // Only a logic of exactly 111 gives AND; a missing logic gives OR at this leaf.
                return DBUtil.combineCriteria(criteriaJSON.optInt(QueryConstants.LOGIC, 0) ==  QueryConstants.AND ? " AND " : " OR ", new Criteria(Column.getColumn(tableName, columnName), columnValueArray == null ? columnValue :  columnValueArray, queryCondition), dbCriteria);
            }
        } catch (Exception e) {
            // Log the failure and return null.
            logger.log(Level.SEVERE, "Exception while parsing Filter criteria: ", e);
            // Callers must handle a null result on any parse failure, including a malformed nested
            // child.
            return (Criteria) null;
        }

        return dbCriteria;
    }

    // Maps the filter condition to the DB query comparator
    private static int getDbQueryConstant(int condition) {
        switch (condition) {
            case QueryConstants.NOT_EQUALS:
                return 1;
            case QueryConstants.STARTS:
                return 20;
            case QueryConstants.ENDS:
                return 21;
            case QueryConstants.CONTAINS:
                return 22;
            case QueryConstants.NOT_CONTAINS:
                return 23;
            default:
                return 0;
        }
    }

}
