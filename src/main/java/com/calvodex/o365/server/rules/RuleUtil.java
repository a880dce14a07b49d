/*
 * Reads and writes rules kept across four tables: the rule row, its ordered rule-condition links,
 * the conditions, and their values. getRule and getRuleFromDO load these rows into Rule and
 * Condition objects in condition-index order, with localized error messages. convertRuleToFilter
 * turns the same rows into a JSON filter description, and updateFilterToRuleDO writes such a
 * description back into rows. convertRuleToDBCriteria loads a rule, builds one Criteria per
 * condition, and joins them by evaluating the rule's index pattern with applyCriteria and
 * hasPrecedence. Every method is static, and the only shared state is the constant operator set.
 */
package com.calvodex.o365.server.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleUtil {

    /**
     * Operators that convertRuleToDBCriteria can turn into a database Criteria. Any condition
     * whose operator is not in this set makes that method throw UnsupportedOperationException
     * before any criteria are combined.
     */
    private static final Set DB_SUPPORTED_OPERATORS = EnumSet.of(Operator.EQUAL,Operator.NOT_EQUAL,Operator.LIKE,Operator.NOT_LIKE,Operator.GREATER_EQUAL,Operator.GREATER_THAN,Operator.LESS_EQUAL,Operator.LESS_THAN,Operator.IN,Operator.NOT_IN,Operator.STARTS_WITH,Operator.ENDS_WITH,Operator.CONTAINS,Operator.NOT_CONTAINS,Operator.BETWEEN,Operator.NOT_BETWEEN);

    /**
     * Resolves the resource bundle for the given user and delegates the lookup. The
     * single-argument public overloads pass a null user id through to this call.
     */
    private static Rule getRule(String ruleName, Long ruleId, Long userId) throws DataAccessException {
        return getRule(ruleName, ruleId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * A rule id takes priority over a name, so when both are given the name is ignored. When both
     * are null, nothing is queried and null is returned.
     */
    private static Rule getRule(String ruleName, Long ruleId, ADSResourceBundle rb) throws DataAccessException {
        Criteria c = null;

        if ( ruleId != null ){
            c =  new Criteria(Column.getColumn("O365Rules", "RULE_ID"), ruleId, 0);
        }
        else if ( ruleName != null) {
            c =  new Criteria(Column.getColumn("O365Rules", "RULE_NAME"), ruleName, 0);
        }else
            return null;

        List<String> tables = new ArrayList<String>();
        List<String> optionalTables = new ArrayList<String>();

        tables.add("O365Rules");

        tables.add("O365Conditions");

        tables.add("O365RuleConditions");

        tables.add("O365ConditionValues");

        optionalTables.add("O365ConditionValues");

        // A single fetch loads the rule together with its links, conditions and values, so
        // getRuleFromDO can resolve everything from this one DataObject.
        DataObject dO = CommonUtil.getPersistenceLite().get(tables, optionalTables, c);

        return getRuleFromDO(dO, rb);
    }

    /**
     * Returns null for an empty DataObject. Otherwise it builds the rule from the first O365Rules
     * row, and builds each condition by joining its link row to its O365Conditions row and to that
     * condition's value rows.
     */
    public static Rule getRuleFromDO(DataObject dObj,ADSResourceBundle rb) throws DataAccessException{
        Rule rule = null;

        if ( !dObj.isEmpty() ) {

            Row r = dObj.getFirstRow("O365Rules");

            rule = new Rule( (String)r.get("RULE_NAME") );

            rule.setRulePattern( (String)r.get("RULE_CONDITION_INDEX_PATTERN") );

            // The stored ERROR_MSG is a resource key and is localized here. Without a key, the
            // rule's error message is left unset.
            if ( r.get("ERROR_MSG") != null )
                rule.setErrorMsg( rb.getString((String)r.get("ERROR_MSG")) );

            int ruleType = ((Integer)r.get("RULE_TYPE")).intValue();

            rule.setRuleType(ruleType);

            // Sorting by CONDITION_INDEX in ascending order makes conditions get added in index
            // order. convertRuleToDBCriteria relies on that order when it maps pattern digits to
            // criteria.
            dObj.sortRows("O365RuleConditions", new SortColumn[]{new SortColumn(Column.getColumn("O365RuleConditions", "CONDITION_INDEX"), true)});

            for ( Iterator<Row> rows = dObj.getRows("O365RuleConditions"); rows.hasNext(); ) {

                Row cRow = rows.next();

                Row cRow1 = dObj.getRow("O365Conditions",
                        new Criteria(Column.getColumn("O365Conditions", "CONDITION_ID"),
                                cRow.get("CONDITION_ID"), 0));

                Iterator<Row> vals = dObj.getRows("O365ConditionValues",
                        new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"),
                                cRow1.get("CONDITION_ID"), 0));

                ArrayList<Object> values = new ArrayList<Object>();

                for ( ; vals.hasNext(); ) {
                    Row v = vals.next();
                    values.add(v.get("CONDITION_VALUE"));
                }

                // Uses the condition name when there is one; otherwise it falls back to the link's
                // index, so index 3 gives the field "3".
                String field = ( cRow1.get("CONDITION_NAME") != null ) ? (String)cRow1.get("CONDITION_NAME") : String.valueOf(cRow.get("CONDITION_INDEX"));//NO I18N

                // The message key is chosen in this order: the condition's own key, then the link
                // row's key, then a default key. For rule type 4 the last fallback is null, so a
                // condition of that type with no key of its own gets no message.
                String errorMsg = ( cRow1.get("ERROR_MSG") != null ) ? (String)cRow1.get("ERROR_MSG") : ( cRow.get("ERROR_MSG") != null ) ? String.valueOf(cRow.get("ERROR_MSG") ) :  ( (ruleType == 4 )?null:"o365.mgmt.error_msg.error.incorrect_value");//NO I18N
                // No value rows give null, and exactly one row gives that value itself. Two or
                // more rows give the whole list, for example ["a","b"], which
                // convertRuleToDBCriteria later turns into an array.
                Object v = values.isEmpty() ? null : values.size() > 1 ? values : values.get(0);
                if (errorMsg != null) {
                    // The field name and the values joined as CSV are passed as message arguments,
                    // so a key can embed both, for example "dept" and "a,b".
                    errorMsg = rb.handleGetObject(errorMsg, new String[] { field, CollectionUtil.listToCSV(values) } );
                }
                int operator = ((Long)cRow1.get("CONDITION_OPERATOR")).intValue();
                Integer dataType = ((Integer)cRow1.get("DATA_TYPE"));
                // date columns compare against a range, so equality becomes a between check
                if (dataType != null && ColumnDataType.getColumnDataType(dataType).isDateColumn()) {
                    Operator operator1 = Operator.getOperator(operator);
                    if (operator1 == Operator.NOT_EQUAL) {
                        operator = Operator.NOT_BETWEEN.getOperator();
                    } else if (operator1 == Operator.EQUAL) {
                        operator = Operator.BETWEEN.getOperator();
                    }
                }
                Condition condition = new Condition(String.valueOf(cRow.get("CONDITION_INDEX")),
                        field,
                        operator,
                        v,
                        errorMsg);
                // A condition is multi-valued only when more than one value row exists, which
                // matches the list case of v above.
                condition.setMultiValue(values.size() > 1);
                condition.setFilterCondition((Boolean)cRow.get("CONDITION_AND"));
                // The table name is copied only when a column name is present. Conditions without
                // a column keep neither value.
                if(cRow1.get("COLUMN_NAME") != null) {

                    condition.setColumnName((String)cRow1.get("COLUMN_NAME"));

                    condition.setTableName((String)cRow1.get("TABLE_NAME"));
                }
                condition.setDataType(dataType);
                condition.setExtendedProperties(cRow1.get("EXTENDED_PROPERTIES"));
                rule.addCondition(condition);
            }

        }
        return rule;
    }

    public static Rule getRuleByName(String ruleName) throws DataAccessException, JSONException{
        return getRuleByName(ruleName,null);
    }

    public static Rule getRuleByName(String ruleName, Long userId) throws DataAccessException, JSONException{
        return getRule(ruleName,null, userId);
    }

    public static Rule getRuleById(Long ruleId) throws DataAccessException, JSONException{
        return getRuleById(ruleId,null);
    }

    public static Rule getRuleById(Long ruleId, Long userId) throws DataAccessException, JSONException{
        return getRule(null,ruleId, userId);
    }

    public static Rule stringToRule(String ruleString){
        return null;
    }

    /**
     * Relies entirely on Rule.toString for the textual form.
     */
    public static String ruleToString(Rule rule){
        return rule.toString();
    }

    /**
     * Builds {PATTERN, FILTERS} from a DataObject that already holds the rule rows. When hashMap
     * is given, it names a column-metadata table (TABLE_NAME) and its columns (COLUMN_NAME,
     * COLUMN_TABLE_NAME, TYPE_COLUMN); rows of that table must also be present in dObj.
     */
    public static JSONObject convertRuleToFilter(DataObject dObj, HashMap hashMap, ADSResourceBundle rb) throws JSONException, DataAccessException {

        // Filters come out in ascending CONDITION_INDEX order, so the n-th filter corresponds to
        // index n in PATTERN.
        dObj.sortRows("O365RuleConditions", new SortColumn[]{new SortColumn(Column.getColumn("O365RuleConditions", "CONDITION_INDEX"), true)});

        Iterator<Row> conditions = dObj.getRows("O365RuleConditions");

        JSONObject rule = new JSONObject();
        Row r = dObj.getFirstRow("O365Rules");

        rule.put("PATTERN", r.get("RULE_CONDITION_INDEX_PATTERN"));

        JSONArray filters = new JSONArray();
        while(conditions.hasNext()) {
            Row indexRow = conditions.next();
            Row condition = dObj.getRow("O365Conditions",new Criteria(Column.getColumn("O365Conditions", "CONDITION_ID"),
                    indexRow.get("CONDITION_ID"), 0));

            JSONObject filter = new JSONObject();

            filter.put("COLUMN_NAME",condition.get("COLUMN_NAME"));
            filter.put("TABLE_NAME",condition.get("TABLE_NAME"));
            filter.put("ATTRIBUTE",condition.get("CONDITION_NAME"));
            filter.put("QUERY_CONSTANT",condition.get("CONDITION_OPERATOR"));
            filter.put("COLUMN_TYPE",condition.get("DATA_TYPE"));
            filter.put("EXTENDED_PROPERTIES", condition.get("EXTENDED_PROPERTIES"));

            // First looks for a metadata row that matches column, table and data type. If none
            // matches, it retries on column and table only. A match must be found, because the
            // calls at the end of this block read from that row.
            if(hashMap!=null){
                    Criteria col = new Criteria(Column.getColumn((String)hashMap.get("TABLE_NAME"), (String)hashMap.get("COLUMN_NAME")),condition.get("COLUMN_NAME"),0);
                    col = col.and(new Criteria(Column.getColumn((String)hashMap.get("TABLE_NAME"), (String)hashMap.get("COLUMN_TABLE_NAME")),condition.get("TABLE_NAME"),0));
                    col = col.and(new Criteria(Column.getColumn((String)hashMap.get("TABLE_NAME"), (String)hashMap.get("TYPE_COLUMN")),condition.get("DATA_TYPE"),0));
                    Row column = dObj.getRow((String)hashMap.get("TABLE_NAME"), col);
                    if(column == null){
                        col = new Criteria(Column.getColumn((String)hashMap.get("TABLE_NAME"), (String)hashMap.get("COLUMN_NAME")),condition.get("COLUMN_NAME"),0);
                        col = col.and(new Criteria(Column.getColumn((String)hashMap.get("TABLE_NAME"), (String)hashMap.get("COLUMN_TABLE_NAME")),condition.get("TABLE_NAME"),0));
                        column = dObj.getRow((String)hashMap.get("TABLE_NAME"), col);
                    }
                    filter.put("COLUMN_DISPLAY_NAME", rb.getString((String)column.get("COLUMN_DISPLAY_NAME")));
                    // This overwrites the stored COLUMN_TYPE with the metadata row's type, so the
                    // date-range check below uses the metadata type when hashMap is given.
                    filter.put("COLUMN_TYPE", column.get((String)hashMap.get("TYPE_COLUMN")));
                    filter.put("COLUMN_ID",column.get("COLUMN_ID"));
            }

            Iterator<Row> values = dObj.getRows("O365ConditionValues",
                    new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"),
                            condition.get("CONDITION_ID"), 0));

            // value collects the condition's values. It stays null for none, is a scalar for one,
            // and becomes a JSONArray for two or more.
            Object value = null;
            boolean isInit = true;
            boolean multi = false;

            // values of these conditions are stored as JSON in EXTENDED_PROPERTIES
            boolean isJson = condition.get("CONDITION_OPERATOR").equals(20L) || 
                             (condition.get("DATA_TYPE").equals(ColumnDataType.AUDIT_TARGETS.getColumnDataType()) && 
                                (condition.get("CONDITION_OPERATOR").equals(8L) || 
                                condition.get("CONDITION_OPERATOR").equals(9L))
                             ) || 
                             (((Integer) condition.get("DATA_TYPE")).intValue() >= ColumnDataType.LICENSE_DETAILS.getColumnDataType() && 
                             ((Integer) condition.get("DATA_TYPE")).intValue() < ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType());
            // Trace for three value rows a, b, c: the first gives "a", the second turns value into
            // ["a","b"], and the third appends to give ["a","b","c"]. When isJson is true, each
            // element is instead parsed from that row's EXTENDED_PROPERTIES string.
            if(values.hasNext()) {
                do {
                    Row valueRow = values.next();
                    if (isInit) {
                        value = isJson ? new JSONObject((String)valueRow.get("EXTENDED_PROPERTIES")) : valueRow.get("CONDITION_VALUE");
                    }else{
                        if(!multi){
                            JSONArray val = new JSONArray();
                            val.put(value);
                            val.put(isJson ? new JSONObject((String)valueRow.get("EXTENDED_PROPERTIES")) : valueRow.get("CONDITION_VALUE"));
                            value = val;
                            multi = true;
                        }else{
                            ((JSONArray)value).put(isJson ? new JSONObject((String)valueRow.get("EXTENDED_PROPERTIES")) : valueRow.get("CONDITION_VALUE"));
                        }
                    }
                    isInit = false;
                }while(values.hasNext());
            }

            ColumnDataType columnDataType = ColumnDataType.getColumnDataType(Integer.parseInt(filter.get("COLUMN_TYPE").toString()));
            // Only column types whose code lies from 4000 up to but not including 5000 get
            // START_DATE and END_DATE entries.
            if(columnDataType.getColumnDataType() >= 4000 && columnDataType.getColumnDataType() < 5000){
                Operator operator = Operator.getOperator(Integer.parseInt(condition.get("CONDITION_OPERATOR").toString()));
                // GREATER_THAN and LESS_THAN store one bound, which updateFilterToRuleDO writes as
                // END_DATE or START_DATE, so the same value fills both keys here. Other operators
                // store a JSON object, which must contain START_DATE and END_DATE;
                // RELATIVE_TIME_PERIOD is optional.
                if(operator.equals(Operator.GREATER_THAN) || operator.equals(Operator.LESS_THAN)){
                    filter.put("START_DATE", value);
                    filter.put("END_DATE", value);
                }else{
                    JSONObject dateTime = new JSONObject(value.toString());
                    filter.put("START_DATE", dateTime.get("START_DATE"));
                    filter.put("END_DATE", dateTime.get("END_DATE"));
                    filter.put("DATE_TIME", dateTime);
                    filter.put("RELATIVE_TIME_PERIOD", dateTime.opt("RELATIVE_TIME_PERIOD"));
                }
            }

            filter.put("FILTER_VALUE", value);
            // The stored CONDITION_AND boolean becomes 1 or 0. updateFilterToRuleDO reads
            // FILTER_CONDITION back into that column.
            filter.put("FILTER_CONDITION", (boolean) indexRow.get("CONDITION_AND") ? 1 : 0);
            filters.put(filter);
        }
        rule.put("FILTERS", filters);
        return rule;
    }

    /**
     * Reverses convertRuleToFilter. It creates or updates the rule row, replaces every condition
     * row, and writes values and one link row per entry of conditionsArray. The returned
     * DataObject holds the pending changes for the caller to persist.
     */
    public static DataObject updateFilterToRuleDO(JSONObject profileDetails, JSONArray conditionsArray, DataObject dObj) throws DataAccessException,JSONException {

        if(dObj == null)
            dObj = new WritableDataObject();
        dObj.getRows("O365RuleConditions");

        Iterator<Row> conditions = dObj.getRows("O365Conditions");

        Row rule = dObj.getRow("O365Rules");

        boolean newRule = false;

        if(rule == null) {
            rule = new Row("O365Rules");
            newRule = true;
        }

        rule.set("RULE_NAME",profileDetails.optString("RULE_NAME", null));
        // The display name falls back to RULE_NAME when it is absent.
        rule.set("RULE_DISPLAY_NAME",profileDetails.optString("RULE_DISPLAY_NAME",profileDetails.optString("RULE_NAME", null)));
        rule.set("RULE_DESCRIPTION",profileDetails.optString("RULE_DESCRIPTION"));
        // When no CRITERIA_PATTERN is supplied, the literal "test" is stored as the index pattern.
        rule.set("RULE_CONDITION_INDEX_PATTERN",profileDetails.optString("CRITERIA_PATTERN", "test"));

        if (newRule)
            dObj.addRow(rule);
        else
            dObj.updateRow(rule);

        // Every existing condition row is removed before the loop, so conditions are always
        // rebuilt from conditionsArray rather than matched to old rows.
        while (conditions.hasNext()) {
            conditions.next();
            conditions.remove();
        }
        for ( int i = 0;i<conditionsArray.length();i++) {
            JSONObject o = conditionsArray.getJSONObject(i);

            Row conditionRow = null;

            boolean newCondition = false;

            conditionRow = new Row("O365Conditions");
            newCondition = true;

            conditionRow.set("CONDITION_OPERATOR",o.get("QUERY_CONSTANT"));
            // The condition name falls back to COLUMN_NAME when ATTRIBUTE is missing.
            conditionRow.set("CONDITION_NAME",o.optString("ATTRIBUTE",o.optString("COLUMN_NAME", null)));
            conditionRow.set("COLUMN_NAME",o.opt("COLUMN_NAME"));
            conditionRow.set("TABLE_NAME",o.opt("TABLE_NAME"));
            conditionRow.set("DATA_TYPE",o.opt("COLUMN_TYPE"));
            conditionRow.set("EXTENDED_PROPERTIES",o.opt("EXTENDED_PROPERTIES"));

            if (newCondition)
                dObj.addRow(conditionRow);
            else
                dObj.updateRow(conditionRow);

            // With IS_DYNAMIC_CONDTION_VALUES set, no value rows are written. Such a condition
            // then has no stored value, and convertRuleToDBCriteria must find a VALUE_PROVIDER in
            // its EXTENDED_PROPERTIES instead.
            if(!profileDetails.optBoolean("IS_DYNAMIC_CONDTION_VALUES", false))
            {
                // This handles a JSONArray, or a string that JSONUtil can parse as one. Each
                // element becomes a value row.
                if(o.opt("FILTER_VALUE") != null && (o.opt("FILTER_VALUE") instanceof JSONArray || JSONUtil.parseToJSONArray(o.opt("FILTER_VALUE").toString()) != null)){
                    JSONArray vals = o.opt("FILTER_VALUE") instanceof JSONArray ? o.getJSONArray("FILTER_VALUE") : JSONUtil.parseToJSONArray(o.opt("FILTER_VALUE").toString());

                    Iterator<Row> conditionValues = dObj.getRows("O365ConditionValues",
                            new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"),
                                    conditionRow.get("CONDITION_ID"), 0));
                    // Value rows already present for this condition id are reused in iteration
                    // order, and new rows are created only once those run out. A JSONObject
                    // element keeps the whole object in EXTENDED_PROPERTIES and stores its
                    // CONDITION_VALUE entry as the value.
                    for ( int j = 0;j<vals.length();j++) {
                        Row cValue = null;

                        boolean newValue = false;

                        if (conditionValues.hasNext())
                            cValue = conditionValues.next();
                        else {
                            newValue = true;

                            cValue = new Row("O365ConditionValues");
                        }
                        cValue.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                        if(vals.get(j) instanceof JSONObject){
                            cValue.set("EXTENDED_PROPERTIES",vals.get(j));
                            cValue.set("CONDITION_VALUE", vals.getJSONObject(j).get("CONDITION_VALUE"));
                        }else{
                            cValue.set("CONDITION_VALUE", vals.get(j));
                        }
                        if (newValue) {
                            cValue.set("CONDITION_VALUE_TYPE", 1);

                            dObj.addRow(cValue);
                        } else {
                            dObj.updateRow(cValue);
                        }
                    }
                } else if (o.optLong("COLUMN_TYPE") < ColumnDataType.DATETIME.getColumnDataType() && o.opt("FILTER_VALUE") != null && (o.opt("FILTER_VALUE") instanceof JSONObject || JSONUtil.parseToJSONObject(o.opt("FILTER_VALUE").toString()) != null)) {
                    JSONObject vals = o.opt("FILTER_VALUE") instanceof JSONObject ? o.getJSONObject("FILTER_VALUE") : JSONUtil.parseToJSONObject(o.opt("FILTER_VALUE").toString());

                    Row cValue = dObj.getRow("O365ConditionValues",
                            new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"),
                                    conditionRow.get("CONDITION_ID"), 0));

                    boolean newValue = false;

                    if (cValue == null) {
                        cValue = new Row("O365ConditionValues");
                        newValue = true;
                    }
                    cValue.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                    cValue.set("EXTENDED_PROPERTIES", vals);
                    cValue.set("CONDITION_VALUE", vals.get("CONDITION_VALUE"));
                    cValue.set("CONDITION_VALUE_TYPE", 1L);
                    if (newValue)
                        dObj.addRow(cValue);
                    else
                        dObj.updateRow(cValue);
                } else {
                    Row cValue = dObj.getRow("O365ConditionValues",
                            new Criteria(Column.getColumn("O365ConditionValues", "CONDITION_ID"),
                                    conditionRow.get("CONDITION_ID"), 0));

                    boolean newValue = false;

                    if (cValue == null) {
                        cValue = new Row("O365ConditionValues");

                        newValue = true;
                    }
                    cValue.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
                    // Date-like columns read DATE_TIME, which must be present. GREATER_THAN keeps
                    // END_DATE and LESS_THAN keeps START_DATE; any other operator keeps the whole
                    // object. In every case the full DATE_TIME object also goes to
                    // EXTENDED_PROPERTIES.
                    if (o.optLong("COLUMN_TYPE") >= ColumnDataType.DATETIME.getColumnDataType()) {
                        if (o.getInt("QUERY_CONSTANT") == Operator.GREATER_THAN.getOperator()) {
                            cValue.set("CONDITION_VALUE", o.getJSONObject("DATE_TIME").get("END_DATE"));
                        } else if (o.getInt("QUERY_CONSTANT") == Operator.LESS_THAN.getOperator()) {
                            cValue.set("CONDITION_VALUE", o.getJSONObject("DATE_TIME").get("START_DATE"));
                        } else {
                            cValue.set("CONDITION_VALUE", o.get("DATE_TIME"));
                        }
                        cValue.set("EXTENDED_PROPERTIES", o.get("DATE_TIME"));
                    } else {
                        // A missing FILTER_VALUE is stored as the string "null".
                        // convertRuleToDBCriteria treats that string as no value, or as false for
                        // boolean columns.
                        cValue.set("CONDITION_VALUE", o.has("FILTER_VALUE") ? o.get("FILTER_VALUE") : "null");
                    }
                    cValue.set("CONDITION_VALUE_TYPE", 1L);
                    if (newValue)
                        dObj.addRow(cValue);
                    else
                        dObj.updateRow(cValue);
                }
            }

            Row rCon = new Row("O365RuleConditions");
            rCon.set("RULE_ID", rule.get("RULE_ID"));
            rCon.set("CONDITION_ID", conditionRow.get("CONDITION_ID"));
            // Indexes are one-based to match the digits of the criteria pattern. The first entry
            // gets index 1.
            rCon.set("CONDITION_INDEX", i + 1);
            // FILTER_CONDITION must be present; get throws JSONException otherwise.
            rCon.set("CONDITION_AND", o.get("FILTER_CONDITION"));

            dObj.addRow(rCon);

        }

        return dObj;
    }

    public static JSONArray getDefaultRegexPatterns(ADSResourceBundle rb) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<String>();

        tables.add("O365Rules");

        tables.add("O365RuleConditions");

        tables.add("O365Conditions");

        tables.add("O365ConditionValues");

        JSONArray patterns = new JSONArray();

        // Loads only rules whose RULE_TYPE equals 1, sorted by RULE_NAME in ascending order.
        Criteria c = new Criteria(Column.getColumn("O365Rules", "RULE_TYPE"),Integer.valueOf(1),0);

        DataObject dO = CommonUtil.getPersistenceLite().get(tables,c);

        dO.sortRows("O365Rules", new SortColumn[]{new SortColumn(Column.getColumn("O365Rules", "RULE_NAME"), true)});

        if(!dO.isEmpty()){

            for ( Iterator<Row> rows = dO.getRows("O365Rules"); rows.hasNext(); ) {

                Row rule = rows.next();

                // One entry is emitted per rule-condition link, not per rule. A rule with two
                // conditions therefore yields two entries with the same PK and different
                // CONDITION_IDs, and a rule with no links yields none.
                for ( Iterator<Row> conditions = dO.getRows("O365RuleConditions", new Criteria(Column.getColumn("O365RuleConditions", "RULE_ID"), rule.get("RULE_ID"), 0));
                                                  conditions.hasNext(); ) {
                    Row ruleCond = conditions.next();
                    JSONArray data = new JSONArray();
                    // DATA holds the localized display name followed by the localized description,
                    // both resolved from resource keys stored on the rule.
                    data.put(rb.getString((String)rule.get("RULE_DISPLAY_NAME")));
                    data.put(rb.getString((String)rule.get("RULE_DESCRIPTION")));
                    JSONObject row = new JSONObject();
                    row.put("PK",rule.get("RULE_NAME"));
                    row.put("UNIQUE_DISPLAY_VALUE",rb.getString((String)rule.get("RULE_DISPLAY_NAME")));
                    row.put("CONDITION_ID", ruleCond.get("CONDITION_ID"));
                    row.put("DATA",data);
                    patterns.put(row);
                }
            }
        }
        return patterns;
    }

    public static Condition getConditionById( Long conditionId ) throws DataAccessException, JSONException{

        List<String> tables = new ArrayList<String>();

        tables.add("O365Conditions");

        tables.add("O365ConditionValues");

        Condition condition = null;

        Criteria criteria = new Criteria( Column.getColumn( "O365Conditions", "CONDITION_ID" ), conditionId, 0);

        DataObject dO = CommonUtil.getPersistenceLite().get( tables, criteria );

        if ( !dO.isEmpty() ) {

            Row conditionRow = dO.getFirstRow("O365Conditions");

            // Value rows are taken in DataObject order without sorting.
            Iterator<Row> values = dO.getRows("O365ConditionValues");

            String pattern = "";

            // All values are concatenated with no separator, so "ab" and "cd" give the pattern
            // "abcd". With no value rows the pattern is the empty string.
            for(;values.hasNext();) {
                pattern += values.next().get("CONDITION_VALUE");
            }

            // Without a name, the field is the string form of CONDITION_TYPE.
            String field = (String) (( conditionRow.get("CONDITION_NAME") != null ) ? conditionRow.get("CONDITION_NAME") : String.valueOf(conditionRow.get("CONDITION_TYPE")));//NO I18N

            Integer operator = ((Long)conditionRow.get("CONDITION_OPERATOR")).intValue();

            condition = new Condition( String.valueOf(conditionId),field,operator,pattern);
        }
        return condition;
    }

    public static JSONObject getRuleAsJSONObject(Long ruleId) throws DataAccessException, JSONException{
        // No user id is passed, so messages are resolved through the bundle returned for a null
        // user.
        return getRuleById( ruleId ).toJSON();
    }

    /**
     * Returns null when the rule has no conditions. Otherwise it builds one Criteria per
     * condition, in getConditions order, and combines them following the rule's index pattern.
     * params and isESQuery are used only by conditions whose values come from a value provider.
     */
    public static Criteria convertRuleToDBCriteria(Long ruleId, JSONObject params, boolean isESQuery) throws Exception{

        Rule rule = getRuleById(ruleId);

        int conditionsSize = rule.getConditions().size();

        if( conditionsSize < 1 ){
            return null;
        }

        ArrayList<Criteria> criteriaArrayList  = new ArrayList();

        for(Condition condition : rule.getConditions()){

            if(!isDBSupportedOperator(condition.getOperator())){
                throw new UnsupportedOperationException(condition.getOperator()+"Operator is not supported to DBCriteria");
            }

            Object value = null;

            if(condition.getValue()!=null){

                // A multi-valued condition holds a list, which is passed as an array for operators
                // such as IN.
                if(condition.getValue() instanceof ArrayList){
                    value = ((ArrayList) condition.getValue()).toArray();
                }else{
                    // The string "null" in any case means no value. For a boolean column,
                    // Boolean.valueOf("null") then gives false; any other column keeps the value
                    // null.
                    if(!condition.getValue().toString().equalsIgnoreCase("null")) {
                        value = condition.getValue();
                    }else if( condition.getDataType().isBooleanColumn() ){
                        value = Boolean.valueOf( condition.getValue().toString() );
                    }
                }

            }else if (condition.getExtendedProperties()!=null){

                JSONObject extendedProperties = new JSONObject(condition.getExtendedProperties().toString());

                if(!extendedProperties.has("VALUE_PROVIDER")){
                    throw new Exception("This condition neither have condition values or ConditionValueProvider method"+condition.toString());
                }

                JSONObject valueProviderProps = extendedProperties.getJSONObject("VALUE_PROVIDER");

                // This flag is added to the provider properties so that ConditionValueProvider
                // receives isESQuery along with them.
                valueProviderProps.put("IS_ES_QUERY",isESQuery);

                value =  ConditionValueProvider.getConditionValue(params, valueProviderProps, condition);

            }else{
                throw new Exception("This condition neither have condition values or ConditionValueProvider method"+condition.toString());
            }

            criteriaArrayList.add(new Criteria(
                    Column.getColumn(condition.getTableName(), condition.getColumnName()),
                    value,
                    condition.getOperator().getOperator()
             ));

        }

        Stack<Criteria> criteriaStack = new Stack<Criteria>();
        Stack<Character> operatorStack = new Stack<Character>();

        // "AND" and "OR" become & and | in any case, and all whitespace is dropped. For example,
        // "1 AND (2 OR 3)" becomes "1&(2|3)". The replacement applies to every occurrence of these
        // letter sequences.
        String rulePattern = rule.getRulePattern().toLowerCase().replaceAll("and","&").replaceAll("or","|").replaceAll("\\s","");

        // evaluate the infix condition index pattern with an operand and an operator stack
        for(int itr=0, patternLength = rulePattern.length();itr<patternLength;itr++){

            char c = rulePattern.charAt(itr);

            if(c == '('){
                operatorStack.push(c);
            }else if(Character.isDigit(c)){
                // Each digit character is read on its own as a one-based position in
                // criteriaArrayList, so digit 2 selects the second condition's criteria.
                criteriaStack.push(criteriaArrayList.get(Integer.parseInt(String.valueOf(c))-1));
            }else if(c == ')'){
                // On a closing parenthesis, pending operators are applied until the matching '('
                // is reached, and then the '(' is discarded. Trace for "1&(2|3)": at ')' the '|'
                // is applied to 3 and 2, and at the end '&' joins that result with 1.
                while (operatorStack.peek() != '(' ){
                    criteriaStack.push(applyCriteria(operatorStack.pop(), criteriaStack.empty() ? null : criteriaStack.pop(), criteriaStack.empty() ? null : criteriaStack.pop()));
                }
                operatorStack.pop();
            }else if(c == '&' || c == '|'){
                // hasPrecedence treats & and | alike, so any pending operator above the nearest
                // '(' is applied first. "1|2&3" therefore evaluates as (1|2)&3, from left to
                // right.
                while (!operatorStack.empty() && hasPrecedence(c, operatorStack.peek())){
                    criteriaStack.push(applyCriteria(operatorStack.pop(), criteriaStack.empty() ? null : criteriaStack.pop(), criteriaStack.empty() ? null : criteriaStack.pop()));
                }
                operatorStack.push(c);
            }

        }

        // Operators still pending after the scan are applied. For a pattern of just "1", nothing
        // is pending and the single criteria is returned unchanged.
        while (!operatorStack.empty()){
            criteriaStack.push(applyCriteria(operatorStack.pop(), criteriaStack.empty() ? null : criteriaStack.pop(), criteriaStack.empty() ? null : criteriaStack.pop()));
        }

        return criteriaStack.pop();
    }

    /**
     * c1 is the most recently pushed operand and c2 the one before it. Either may be null when the
     * stack ran out, and both are passed as they are to DBUtil.
     */
    private static Criteria applyCriteria(char c, Criteria c1, Criteria c2) throws Exception{
        if (c == '&'){
            return DBUtil.andCriteria(c1, c2);
        }
        if (c == '|'){
            return DBUtil.orCriteria(c1, c2);
        }
        throw  new UnsupportedOperationException("Unsupported Criteria Operator specified");
    }

    /**
     * Returns false only when op2 is a parenthesis, which stops unwinding at a group boundary. For
     * any other pair the pending operator is applied first, whatever op1 is.
     */
    public static boolean hasPrecedence(char op1, char op2){
        if (op2 == '(' || op2 == ')')
            return false;
        else
            return true;
    }

    /**
     * Checks membership in DB_SUPPORTED_OPERATORS. convertRuleToDBCriteria calls this check on
     * every condition before using its value.
     */
    public static boolean isDBSupportedOperator(Operator operator){
        return DB_SUPPORTED_OPERATORS.contains(operator);
    }

}
