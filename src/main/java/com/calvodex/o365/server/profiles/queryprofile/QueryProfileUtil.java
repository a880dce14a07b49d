/*
 * Turns one query's configuration rows into a ready ProfileQuery. getProfileQuery creates the ES
 * or DB query from QUERY_TYPE. It then sets the rule criteria, select columns, time range,
 * group-by columns, sort columns, post-operations and output names, each read by a helper from the
 * same DataObject. A helper resolves a column by following the source row's COLUMN_ID into
 * PROFILE_COLUMNS_TABLE, which gives the table name, column name and type. sortRows reorders the
 * DataObject in place, and getSelectColumns runs before the group-by and sort helpers re-sort the
 * source column rows.
 */
package com.calvodex.o365.server.profiles.queryprofile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.dataprocessor.operations.ColumnAction;
import com.calvodex.o365.server.dataprocessor.operations.ProcessorOperation;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.rules.Operator;
import com.calvodex.o365.server.rules.RuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QueryProfileUtil {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Expects queryDO to hold a QUERY_TABLE row with non-null QUERY_NAME, BASE_TABLE_NAME and
     * QUERY_TYPE. QUERY_TYPE is cast to int, so it must be stored as an Integer. The order of
     * calls below matters only for getSelectColumns, which must see the source rows before they
     * are re-sorted.
     */
    public static ProfileQuery getProfileQuery(DataObject queryDO,JSONObject params) throws Exception
    {
        Row queryRow = queryDO.getFirstRow(QueryProfileConstants.QUERY_TABLE);
        ProfileQuery profileQuery = new ProfileQuery(queryRow.get(QueryProfileConstants.QUERY_NAME).toString(), queryRow.get(QueryProfileConstants.BASE_TABLE_NAME).toString(), (int) queryRow.get(QueryProfileConstants.QUERY_TYPE));

        //Adding criteria
        Long ruleId = (Long)(queryDO.getFirstRow(QueryProfileConstants.QUERY_TABLE).get(QueryProfileConstants.QUERY_RULE_ID));
        // A null rule id means no criteria are set. A rule that converts to null criteria also
        // leaves the query without criteria. The third argument tells RuleUtil whether to build
        // the criteria for an ES query.
        if (ruleId != null)
        {
            Criteria criteria = RuleUtil.convertRuleToDBCriteria(ruleId, params, profileQuery.getQueryType() == QueryProfileConstants.ES_QUERY);
            if(criteria != null) {
                profileQuery.setCriteria(criteria);
            }
        }
        else
        {
            logger.log(Level.FINE,"No criteria found for query : ");
        }

        // adding select columns //
        profileQuery.addSelectColumns(getSelectColumns(queryDO));

        // adding min max time //
        if(params.has("START_DATE") && params.has("END_DATE"))
        {
            // Both keys must be present for a range to be set, and a request with only START_DATE
            // sets none. optLong returns 0 for a value that is not a number.
            profileQuery.setMinMaxTime(params.optLong("START_DATE"), params.optLong("END_DATE"));
        }

        // adding aggregation params if present //
        List<DBColumn> aggrColumns = getAggregationColumns(queryDO);
        // An empty list leaves the query without group-by columns.
        if (aggrColumns.size() > 0) {
            profileQuery.setGroupByColumns(aggrColumns);
        }

        // setting sort columns if present //
        List<DBColumn> sortColms = getSortColumns(queryDO);

        // Configured sort columns replace any default ordering. Without them, the default sort is
        // switched off.
        if (sortColms.size() > 0)
        {
            profileQuery.setSortColumns(sortColms);
        }
        else
        {
            profileQuery.disableDefaultSort();
        }

        //set post operations; //
        profileQuery.setOperations(getPostOperations(queryDO,params));

        // set output columns; //
        profileQuery.setOutputColumns(getOutputColumns(queryDO));


        return profileQuery;
    }

    /**
     * Returns one DBColumn per source row whose IS_GROUP_BY is true, in ascending GROUP_BY_ORDER.
     * The alias defaults to TABLE_NAME/COLUMN_NAME, so table "Mailbox" and column "Size" give
     * "Mailbox/Size". A select row can override that alias, and for date columns a select row can
     * also set the bucket interval.
     */
    protected static List<DBColumn> getAggregationColumns(DataObject queryDO) throws Exception
    {
        List<DBColumn> aggregationColumns = new ArrayList<>();

        // This sort reorders the DataObject's rows in place, and the filtered iteration below
        // depends on it. getSortColumns later re-sorts the same table by SORT_ORDER.
        queryDO.sortRows(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE, new SortColumn[]{new SortColumn(Column.getColumn(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE, QueryProfileConstants.GROUP_BY_ORDER), true)});
        Iterator<Row> sourceColumnRows = queryDO.getRows(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE,new Criteria(Column.getColumn(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE,QueryProfileConstants.IS_GROUP_BY),true,QueryConstants.EQUAL));
        while(sourceColumnRows.hasNext())
        {
            Row sourceColRow = sourceColumnRows.next();

            Row profileColRow = queryDO.getRow(QueryProfileConstants.PROFILE_COLUMNS_TABLE,new Criteria(Column.getColumn(QueryProfileConstants.PROFILE_COLUMNS_TABLE, "COLUMN_ID"), sourceColRow.get("COLUMN_ID"), QueryConstants.EQUAL));

            String alias = profileColRow.get("TABLE_NAME").toString() + "/" + profileColRow.get("COLUMN_NAME").toString();
            DBColumn column = new DBColumn(profileColRow.get("TABLE_NAME").toString(), profileColRow.get("COLUMN_NAME").toString());
            // COLUMN_TYPE is converted through toString and Long.valueOf, so both Integer and Long
            // storage work here.
            column.setDataType(ColumnDataType.getColumnDataType(Long.valueOf(profileColRow.get(QueryProfileConstants.COLUMN_TYPE).toString())));

            // select column alias //

            Iterator<Row> selectColRows = queryDO.getRows(QueryProfileConstants.SOURCE_VS_SELECT_COLUMN_TABLE,new Criteria(Column.getColumn(QueryProfileConstants.SOURCE_VS_SELECT_COLUMN_TABLE,QueryProfileConstants.SOURCE_COLUMN_ID),sourceColRow.get(QueryProfileConstants.SOURCE_COLUMN_ID),QueryConstants.EQUAL));
            while (selectColRows.hasNext())
            {
                Row row = selectColRows.next();
                // Only a select row that has an alias and no function renames the group key. When
                // several select rows qualify, the last one read wins.
                if (row.get(QueryProfileConstants.ALIAS) != null && row.get(QueryProfileConstants.COLUMN_FUNCTION) == null)
                    alias=(String)row.get(QueryProfileConstants.ALIAS);

                // Date group keys take their bucket interval from a select column's function.
                // A select row with no function sets no interval on the date column.
                if(column.getColumnDataType().isDateColumn() && row.get(QueryProfileConstants.COLUMN_FUNCTION) != null) {
                    int columnFunction = (int) row.get(QueryProfileConstants.COLUMN_FUNCTION);
                    // Codes in the inclusive range DATE_INTERVAL_YEAR to DATE_INTERVAL_SECOND are
                    // taken as the bucket interval. Any other function on a date column is
                    // ignored.
                    if(columnFunction>=Operator.DATE_INTERVAL_YEAR.getOperator() && columnFunction <=Operator.DATE_INTERVAL_SECOND.getOperator())
                    {
                        column.setAggFunction(Operator.getOperator(columnFunction));
                    }
                    else if(columnFunction>=Operator.DATE_INTERVAL_YEAR_UTC.getOperator() && columnFunction <=Operator.DATE_INTERVAL_SECOND_UTC.getOperator())
                    {
                        column.setAggFunction(Operator.getOperator(columnFunction));
                        // The UTC interval range also sets the column's time-zone-offset flag to
                        // false. The plain range leaves that flag as DBColumn had it.
                        column.setTimeZoneOffset(false);
                    }
                }
            }
            // The alias is applied after the loop, so the override chosen by the select rows takes
            // effect.
            column.setColumnAlias(alias);


            aggregationColumns.add(column);

        }

        return  aggregationColumns;
    }
    /**
     * Returns one DBColumn per source row whose SORT_TYPE passes the not-null criterion, in
     * ascending SORT_ORDER. Each column carries its table, name, type and sort direction.
     */
    protected static List<DBColumn> getSortColumns(DataObject queryDO) throws Exception
    {
        List<DBColumn> sortColumns= new ArrayList<>();

        queryDO.sortRows(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE, new SortColumn[]{new SortColumn(Column.getColumn(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE, QueryProfileConstants.SORT_ORDER), true)});
        Iterator<Row> sourceColumnRows = queryDO.getRows(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE,new Criteria(Column.getColumn(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE,"SORT_TYPE"),null,QueryConstants.NOT_EQUAL));
        while(sourceColumnRows.hasNext()) {
            Row sourceColRow = sourceColumnRows.next();
            Row profileColRow = queryDO.getRow(QueryProfileConstants.PROFILE_COLUMNS_TABLE, new Criteria(Column.getColumn(QueryProfileConstants.PROFILE_COLUMNS_TABLE, "COLUMN_ID"), sourceColRow.get("COLUMN_ID"), QueryConstants.EQUAL));

            DBColumn column =new DBColumn(profileColRow.get("TABLE_NAME").toString(),profileColRow.get("COLUMN_NAME").toString());
            column.setDataType(ColumnDataType.getColumnDataType(Long.valueOf(profileColRow.get(QueryProfileConstants.COLUMN_TYPE).toString())));
            // Boolean.parseBoolean returns true only for the text "true", ignoring case. So
            // SORT_TYPE "TRUE" sorts ascending, while "false" or any other text sorts descending.
            column.setSortAsc(Boolean.parseBoolean(sourceColRow.get("SORT_TYPE").toString()));

            sortColumns.add(column);
        }

        return  sortColumns;
    }

    /**
     * Builds one DBColumn per select row, not per source row. A source column with two select
     * rows, such as a plain one and one with a function, yields two columns. A source column with
     * no select rows yields none. Rows are read in whatever order the DataObject currently holds.
     */
    protected static List<DBColumn> getSelectColumns(DataObject queryDo) throws Exception
    {
        List<DBColumn> selectColumns = new ArrayList<>();

        Iterator<Row> sourceColRows = queryDo.getRows(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE);

        while (sourceColRows.hasNext()) {
            Row sourceColRow = sourceColRows.next();
            Row profileColRow = queryDo.getRow(QueryProfileConstants.PROFILE_COLUMNS_TABLE,new Criteria(Column.getColumn(QueryProfileConstants.PROFILE_COLUMNS_TABLE, "COLUMN_ID"), sourceColRow.get("COLUMN_ID"), QueryConstants.EQUAL));

            Iterator<Row> selectcolRows = queryDo.getRows(QueryProfileConstants.SOURCE_VS_SELECT_COLUMN_TABLE,new Criteria(Column.getColumn(QueryProfileConstants.SOURCE_VS_SELECT_COLUMN_TABLE,QueryProfileConstants.SOURCE_COLUMN_ID),sourceColRow.get(QueryProfileConstants.SOURCE_COLUMN_ID),QueryConstants.EQUAL));
            while (selectcolRows.hasNext())
            {
                Row row = selectcolRows.next();

                // A select row without its own alias uses TABLE_NAME/COLUMN_NAME, the same default
                // form used for group-by keys.
                String alias = row.get(QueryProfileConstants.ALIAS) != null ? row.get(QueryProfileConstants.ALIAS).toString() : (profileColRow.get("TABLE_NAME").toString() + "/" + profileColRow.get("COLUMN_NAME").toString());

                DBColumn column = new DBColumn(profileColRow.get("TABLE_NAME").toString(),profileColRow.get("COLUMN_NAME").toString(),alias);
                // COLUMN_TYPE is cast straight to Long here, unlike in the group-by and sort
                // helpers.
                column.setDataType(ColumnDataType.getColumnDataType((Long)profileColRow.get(QueryProfileConstants.COLUMN_TYPE)));

                // adding agg functions //
                if(row.get(QueryProfileConstants.COLUMN_FUNCTION) != null) {
                    // Any stored function code is turned into an Operator and set on the column.
                    // Unlike the group-by path, there is no range check here.
                    column.setAggFunction(Operator.getOperator((Integer) row.get(QueryProfileConstants.COLUMN_FUNCTION)));
                }

                selectColumns.add(column);
            }
        }

        return selectColumns;
    }

    /**
     * Builds the post-processing operations in ascending ORDER, each instantiated by reflection
     * from its stored class name. Each operation receives its type, its input column names grouped
     * by action, the output column's name, type and uniqueness, an optional operation code, and
     * custom params.
     */
    protected static ArrayList<ProcessorOperation> getPostOperations(DataObject queryDO,JSONObject params) throws Exception
    {
        ArrayList<ProcessorOperation> postOperations = new ArrayList<>();

        queryDO.sortRows(QueryProfileConstants.QUERY_VS_OPERATION_TABLE,new SortColumn[]{new SortColumn(Column.getColumn(QueryProfileConstants.QUERY_VS_OPERATION_TABLE,QueryProfileConstants.ORDER),true)});
        Iterator<Row> operationRows = queryDO.getRows(QueryProfileConstants.QUERY_VS_OPERATION_TABLE);
        while (operationRows.hasNext())
        {
            // A new map for each operation keeps input columns from carrying over from one
            // operation to the next.
            HashMap<ColumnAction,ArrayList<String>> columnVsAction = new HashMap<>();
            Row operationRow = operationRows.next();

            Long operationId = (Long)operationRow.get(QueryProfileConstants.OPERATION_ID);
            int type = (int)operationRow.get(QueryProfileConstants.OPERATION_TYPE);

            Long outputColumnId = null;
            ColumnDataType outputDataType = null;
            String outputColumnName = null;
            boolean isUniqueColumn = false;

            Row operationOutputRow = queryDO.getRow(QueryProfileConstants.OPERATION_VS_OUTPUT_COLUMN_TABLE,new Criteria(Column.getColumn(QueryProfileConstants.OPERATION_VS_OUTPUT_COLUMN_TABLE,QueryProfileConstants.OPERATION_ID),operationId,QueryConstants.EQUAL));
            // An operation without an output row is built with a null name, a null type and
            // isUniqueColumn false.
            if(operationOutputRow != null)
            {
                outputColumnId=(Long)operationOutputRow.get(QueryProfileConstants.OUTPUT_COLUMN_ID);

                Row outputColumnRow = queryDO.getRow(QueryProfileConstants.QUERY_VS_OUTPUT_COLUMNS,new Criteria(Column.getColumn(QueryProfileConstants.QUERY_VS_OUTPUT_COLUMNS,QueryProfileConstants.OUTPUT_COLUMN_ID),outputColumnId,QueryConstants.EQUAL));
                outputColumnName=(String)outputColumnRow.get(QueryProfileConstants.OUTPUT_COLUMN_NAME);
                outputDataType = ColumnDataType.getColumnDataType((Long)outputColumnRow.get(QueryProfileConstants.COLUMN_TYPE));
                // IS_UNIQUE_COLUMN is unboxed to boolean, so a null stored value throws a
                // NullPointerException.
                isUniqueColumn=(boolean)outputColumnRow.get(QueryProfileConstants.IS_UNIQUE_COLUMN);
            }

            // The rows are sorted before filtering so that each action's column list is in
            // ascending ACTION_ORDER. The whole table is re-sorted on every pass through the loop.
            queryDO.sortRows(QueryProfileConstants.SELECT_COLUMN_VS_OPERATION_TABLE,new SortColumn[]{new SortColumn(Column.getColumn(QueryProfileConstants.SELECT_COLUMN_VS_OPERATION_TABLE,QueryProfileConstants.ACTION_ORDER),true)});
            Iterator<Row> operationColumnRows = queryDO.getRows(QueryProfileConstants.SELECT_COLUMN_VS_OPERATION_TABLE,new Criteria(Column.getColumn(QueryProfileConstants.SELECT_COLUMN_VS_OPERATION_TABLE,QueryProfileConstants.OPERATION_ID),operationId,QueryConstants.EQUAL));
            while (operationColumnRows.hasNext())
            {
                String columnName;
                Row opColRow = operationColumnRows.next();
                Long selectColId = (Long)opColRow.get(QueryProfileConstants.SELECT_COLUMN_ID);
                int columnActionValue = (int)opColRow.get(QueryProfileConstants.COLUMN_ACTION);

                Row sourceVsSelRow = queryDO.getRow(QueryProfileConstants.SOURCE_VS_SELECT_COLUMN_TABLE, new Criteria(Column.getColumn(QueryProfileConstants.SOURCE_VS_SELECT_COLUMN_TABLE, QueryProfileConstants.SELECT_COLUMN_ID), selectColId, QueryConstants.EQUAL));

                // An alias on the select row is used as is. Otherwise the bare profile COLUMN_NAME
                // is used, for example "Size" rather than "Mailbox/Size".
                if(sourceVsSelRow.get(QueryProfileConstants.ALIAS) == null) {
                    Row sourceColRow = queryDO.getRow(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE, new Criteria(Column.getColumn(QueryProfileConstants.QUERY_VS_SOURCE_COLUMN_TABLE, QueryProfileConstants.SOURCE_COLUMN_ID), (Long) sourceVsSelRow.get(QueryProfileConstants.SOURCE_COLUMN_ID), QueryConstants.EQUAL));
                    Row profileColRow = queryDO.getRow(QueryProfileConstants.PROFILE_COLUMNS_TABLE, new Criteria(Column.getColumn(QueryProfileConstants.PROFILE_COLUMNS_TABLE, "COLUMN_ID"), (Long) sourceColRow.get("COLUMN_ID"), QueryConstants.EQUAL));

                    columnName = (String) profileColRow.get("COLUMN_NAME");
                }
                else
                {
                    columnName = (String)sourceVsSelRow.get(QueryProfileConstants.ALIAS);
                }

                // Names are grouped by ColumnAction. For example, two rows with the same action
                // value give one key with a two-name list in ACTION_ORDER.
                if(columnVsAction.containsKey(ColumnAction.getColumnAction(columnActionValue))){
                    ArrayList<String> columns = columnVsAction.get(ColumnAction.getColumnAction(columnActionValue));
                    columns.add(columnName);
                }
                else{
                    ArrayList<String> columns = new ArrayList<>();
                    columns.add(columnName);
                    columnVsAction.put(ColumnAction.getColumnAction(columnActionValue),columns);
                }
            }

            // The stored class must implement ProcessorOperation and declare a constructor taking
            // (int, HashMap, String, ColumnDataType, boolean). Otherwise a reflection or cast
            // exception propagates and stops the whole profile.
            Class opClass = Class.forName((String)operationRow.get(QueryProfileConstants.OPERATION_CLASS_NAME));
            ProcessorOperation operation = (ProcessorOperation)opClass.getDeclaredConstructor(int.class, HashMap.class, String.class, ColumnDataType.class, boolean.class).newInstance(type,columnVsAction,outputColumnName,outputDataType,isUniqueColumn);

            if (operationRow.get(QueryProfileConstants.OPERATION_CODE) != null) {
                operation.setOperationCode((int)operationRow.get(QueryProfileConstants.OPERATION_CODE));
            }

            // adding custom params //
            JSONObject customParams = new JSONObject();
            // Every operation receives the full request params under QUERY_PARAMS, whether or not
            // it has custom params of its own.
            customParams.put("QUERY_PARAMS",params);

            if(operationRow.get(QueryProfileConstants.CUSTOM_PARAMS) != null)
            {
                // CUSTOM_PARAMS must be the text of a JSON object. For example, a stored value of
                // {"limit":10} produces {"QUERY_PARAMS":{...},"CUSTOM_PARAMS":{"limit":10}}.
                JSONObject value = new JSONObject((String)operationRow.get(QueryProfileConstants.CUSTOM_PARAMS));

                customParams.put("CUSTOM_PARAMS",value);
            }

            operation.setCustomParams(customParams);

            postOperations.add(operation);
        }

        return postOperations;
    }

    /**
     * Returns the OUTPUT_COLUMN_NAME values in the DataObject's row order, with no sort applied. A
     * null name throws a NullPointerException from toString.
     */
    protected static ArrayList<String> getOutputColumns(DataObject queryDo) throws Exception
    {
        ArrayList<String> outputColumns=new ArrayList<>();

        Iterator<Row> outputColumnRows = queryDo.getRows(QueryProfileConstants.QUERY_VS_OUTPUT_COLUMNS);

        while (outputColumnRows.hasNext())
        {
            Row outputColRow =outputColumnRows.next();
            outputColumns.add(outputColRow.get(QueryProfileConstants.OUTPUT_COLUMN_NAME).toString());
        }

        return outputColumns;
    }
}
