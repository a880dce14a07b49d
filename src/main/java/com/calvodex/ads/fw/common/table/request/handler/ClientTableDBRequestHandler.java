/*
 * Reads a table request's parameters from the request JSON held by the base handler and turns them
 * into query parts: paging values, an optional partial column list, sort columns, and search, OU
 * and custom criteria. The constructor must run first, because it sets limit, offset, the
 * autocomplete flag and columnArrayList, and getAllSQLColumns later reads that list. Most getters
 * read reqJsonObject again on every call, so their results follow the JSON as it stands at that
 * moment. JSON errors in the constructor or in OU filter building surface as a BaseStatusCode,
 * while the two custom helpers log the error and return null.
 */
package com.calvodex.ads.fw.common.table.request.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.datasource.ClientDBDataFormatter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableDBRequestHandler extends BaseClientTableRequestHandler {
    private static final Logger LOGGER = Logger.getLogger(ClientTableDBRequestHandler.class.getName());


    /**
     * Set only by the constructor, and true only when IS_AUTOCOMPLETE is present and true.
     */
    private boolean isAutoComplete = false;

    /**
     * Stays null unless the request carries PARTIAL; null makes getAllSQLColumns ask the formatter
     * for every column of the table.
     */
    private ArrayList<Column> columnArrayList = null;

    /**
     * The super call has to run first because it supplies reqJsonObject. Autocomplete overrides
     * the paging keys: {"IS_AUTOCOMPLETE":true,"LIMIT":50} still gives limit 7 and offset 1.
     * Otherwise an absent LIMIT or STARTFROM keeps whatever value the base class set.
     */
    public ClientTableDBRequestHandler(JSONObject reqJson, Locale locale) throws BaseStatusCode {
        super(reqJson, locale);
        try{
            // The short-circuit means getBoolean only runs when the key exists; a value that is
            // not a boolean throws JSONException and ends in the status code below.
            isAutoComplete = reqJsonObject.has("IS_AUTOCOMPLETE") && reqJsonObject.getBoolean("IS_AUTOCOMPLETE");
            if(isAutoComplete){
                limit = 7;
                offset = 1;
            }else {
                if(reqJsonObject.has("LIMIT")) {
                    limit = reqJsonObject.getInt("LIMIT");
                }

                if(reqJsonObject.has("STARTFROM")) {
                    offset = reqJsonObject.getInt("STARTFROM");
                }
            }

            // Each PARTIAL entry may omit TABLE_NAME, which gives a null table, but must have
            // COLUMN_LIST or the constructor fails. For example,
            // [{"TABLE_NAME":"T","COLUMN_LIST":["A","B"]}] yields T.A and T.B in that order. An
            // empty PARTIAL array leaves an empty list that is not null.
            if(reqJsonObject.has("PARTIAL")) {

                JSONArray partialList = reqJsonObject.getJSONArray("PARTIAL");
                columnArrayList     = new ArrayList<>();

                for(int index = 0; index < partialList.length(); index++) {

                    JSONObject jsonObject    = partialList.getJSONObject(index);
                    String     tableName       = jsonObject.optString("TABLE_NAME", null);
                    JSONArray  columnArray   = jsonObject.getJSONArray("COLUMN_LIST");

                    for(int colIndex = 0; colIndex < columnArray.length(); colIndex++) {

                        Column column   = Column.getColumn(tableName, columnArray.optString(colIndex, null));
                        columnArrayList.add(column);
                    }
                }

            }
        }catch(JSONException jsonExp){
            // Every JSON parsing failure in the constructor ends in this one status code, the same
            // one getSQLOUFilterCriteria throws.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Returns null for a null array; otherwise each element is converted to text with optString,
     * keeping the original order and length.
     */
    private static String[] getStringArray(JSONArray jArray){

        String[] stringArray = null;

        if (jArray != null) {

            int length = jArray.length();
            stringArray = new String[length];

            for (int i = 0; i < length; i++) {

                stringArray[i] = jArray.optString(i);
            }
        }
        return stringArray;
    }

    /**
     * If the configured implementation lookup or its cast throws, the default formatter singleton
     * is used instead. The partial column list is passed along only when the constructor built
     * one.
     */
    public Map<String, ArrayList<Column>> getAllSQLColumns() throws BaseStatusCode {
        ClientDBDataFormatter clientTableDataFormatter = null;
        try {
            clientTableDataFormatter = (ClientDBDataFormatter) ObjectFactory.getInstance().getImpl("CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS");
        } catch (Exception exp) {
            clientTableDataFormatter = ClientDBDataFormatter.getInstance();
        }
        if (columnArrayList == null) {
            return  clientTableDataFormatter.getAllColumns(tableUniqueIdentifier);
        } else {
            return  clientTableDataFormatter.getAllColumns(tableUniqueIdentifier, columnArrayList);
        }
    }

    /**
     * Returns null both when the parameter is absent and when reading it fails, so callers cannot
     * tell the two cases apart. In multivalue mode "a,b,c" becomes [a, b, c]; String.split drops
     * trailing empty pieces, so "a,b," gives [a, b].
     */
    public List<?> getCustomValues(String customCriteriaKey,String tableName,String columnName,boolean isMultivalue){
        try {
            if(!containsParameter(customCriteriaKey)){
                return null;
            }
            if(isMultivalue)
            {
                String[] lisValue = getString(customCriteriaKey).split(",");
                return Arrays.asList(lisValue);
            }
            else
            {
                String value = getString(customCriteriaKey);
                return Arrays.asList(value);
            }
        }
        catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting custom values", exp);
            return null;
        }
    }

    public boolean isAutoComplete(){
        return isAutoComplete;
    }

    /**
     * Joins all filters with OR. The child filter array becomes one criteria over the whole array,
     * and each parent value becomes its own "*"-prefixed criteria. For example, child ["1","2"]
     * and parent ["5"] give criteria(["1","2"]) OR criteria("*5"). The method returns null when
     * both arrays are absent, JSON null or empty.
     */
    public Criteria getSQLOUFilterCriteria(String tableName, String columnName) throws BaseStatusCode {
        Criteria orCriteria = null;

        try {

            // isNull is true for a missing key as well, so an absent filter is skipped without
            // error; a value that is not an array throws and becomes the status code.
            JSONArray filterListJsonArray = reqJsonObject.isNull("OU_CHILD_FILTER") ? null : reqJsonObject.getJSONArray("OU_CHILD_FILTER");

            if (filterListJsonArray != null && filterListJsonArray.length() > 0) {
                orCriteria = new Criteria(Column.getColumn(tableName, columnName), getStringArray(filterListJsonArray), 8);
            }

            filterListJsonArray = reqJsonObject.isNull("OU_PARENT_FILTER") ? null : reqJsonObject.getJSONArray("OU_PARENT_FILTER");

            if (filterListJsonArray != null && filterListJsonArray.length() > 0) {

                for (int index = 0; index < filterListJsonArray.length(); index++) {

                    if (orCriteria == null) {
                        orCriteria = new Criteria(Column.getColumn(tableName, columnName), "*" + filterListJsonArray.get(index).toString(), 2);
                    } else {
                        orCriteria = orCriteria.or((new Criteria(Column.getColumn(tableName, columnName), "*" + filterListJsonArray.get(index).toString(), 2)));
                    }
                }
            }
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return orCriteria;
    }

    /**
     * Both SEARCHBY and SEARCH_TABLE must be present and not JSON null, otherwise the method
     * returns null.
     */
    public Column getSQLSearchByColumn() throws JSONException {
        String secondaryColName = !reqJsonObject.isNull("SEARCHBY")?reqJsonObject.optString("SEARCHBY", null):null;

        String secondaryTableName = !reqJsonObject.isNull("SEARCH_TABLE")?reqJsonObject.optString("SEARCH_TABLE", null):null;
        if(secondaryColName != null && secondaryTableName != null) {
            return Column.getColumn(secondaryTableName, secondaryColName);
        }
        return null;
    }

    /**
     * The value is trimmed, so a search of "  ab " matches "ab"; the method returns null only when
     * the key is absent.
     */
    public String getSQLSearchActionValue() throws JSONException {
        return reqJsonObject.has("SEARCH_VALUE")?reqJsonObject.optString("SEARCH_VALUE").trim():null;
    }

    public boolean isSearchRequest() throws JSONException {
        // Presence of SEARCH_VALUE alone marks a search request, even when IS_SEARCH_REQUEST is
        // false or absent.
        return reqJsonObject.optBoolean("IS_SEARCH_REQUEST") || reqJsonObject.has("SEARCH_VALUE");
    }

    /**
     * Builds at most one sort column, and an empty list when either name is absent or empty.
     */
    public List<SortColumn> getSQLSortColumns() throws JSONException {
        List<SortColumn> sortColumns = new ArrayList<>();
        String colName = reqJsonObject.optString("SORTBY", null);
        String sortTableName = reqJsonObject.optString("SORTBY_TABLE", null);
        // Ascending when SORTTYPE is absent or its text is exactly "0"; any other value, such as 1
        // or "desc", sorts descending.
        Boolean isAsc =  !reqJsonObject.has("SORTTYPE") || reqJsonObject.get("SORTTYPE").toString().equals("0");

        if(colName != null && sortTableName != null && !colName.equals("") && !sortTableName.equals("")) {
            SortColumn sortColumn = new SortColumn(Column.getColumn(sortTableName,colName), isAsc);
            sortColumns.add(sortColumn);
        }
        return sortColumns;
    }

    public Criteria getSQLSearchCriteria() throws JSONException {
        String colName = reqJsonObject.optString("SEARCHBY", null);
        String colTable = reqJsonObject.optString("SEARCH_TABLE", null);
        // colValue stays null when SEARCH_VALUE is absent, yet a criteria is still built whenever
        // both column keys are present.
        String colValue = reqJsonObject.has("SEARCH_VALUE")?reqJsonObject.optString("SEARCH_VALUE").trim():null;

        if(colName != null && colTable != null) {
            return new Criteria(Column.getColumn(colTable,colName),  colValue,12,false);
        }
        return null;
    }

    /**
     * Takes the search value from the request the same way, but the caller chooses the column
     * instead of SEARCHBY and SEARCH_TABLE.
     */
    public Criteria getSQLSearchCriteria(String colTable, String colName) throws JSONException {
        String colValue = reqJsonObject.has("SEARCH_VALUE")?reqJsonObject.optString("SEARCH_VALUE").trim():null;

        if(colName != null && colTable != null) {
            return new Criteria(Column.getColumn(colTable,colName),  colValue,12,false);
        }
        return null;
    }

    /**
     * Parses the parameter the same way as getCustomValues. A comma list becomes a single criteria
     * over the array with operator 8, and a single value uses operator 0. Any failure is logged
     * and gives null.
     */
    public Criteria getSQLCustomCriteria(String customCriteriaKey, String tableName, String columnName,boolean isMultivalue) {
        try {
            if(!containsParameter(customCriteriaKey)){
                return null;
            }
            if(isMultivalue)
            {
                String[] lisValue = getString(customCriteriaKey).split(",");
                return new Criteria(Column.getColumn(tableName, columnName), lisValue, 8);
            }
            else
            {
                String value = getString(customCriteriaKey);
                return new Criteria(Column.getColumn(tableName, columnName), value, 0);
            }
        }
        catch (Exception exp){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting SQL Custom Criteria",exp);
            return null;
        }
    }
}
