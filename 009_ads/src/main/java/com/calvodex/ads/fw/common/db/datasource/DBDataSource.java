package com.calvodex.ads.fw.common.db.datasource;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.constants.SearchCondition;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that run paged SelectQuery reads and turn each row into a map keyed by Column,
 * capping every page at MAX_LIMIT rows.
 */
public class DBDataSource {

    private static final int MAX_LIMIT = 8000;

    private static final Logger LOGGER = Logger.getLogger(DBDataSource.class.getName());

    public static LinkedList<HashMap<Column, Object>> getRows(SelectQuery selectQuery, int offset, int limit) throws Exception {

        LinkedList<HashMap<Column, Object>> table = new LinkedList<HashMap<Column, Object>>();

        // A zero limit returns an empty list before the null check, so a null query with limit 0
        // does not throw.
        if(limit == 0) {
            return table;
        }
        if (selectQuery == null) {
            throw (BaseStatusCode.getBaseStatusCode(7427));
        }

        // Passing value (MAX_LIMIT) to limit if limit is greater than MAX_LIMIT.
        if( limit > MAX_LIMIT) {
            limit = MAX_LIMIT;      // Only up to 8000 rows can be fetched using this method from db.
        }

        // This mutates the caller's query, so the passed SelectQuery keeps this range after the
        // call.
        selectQuery.setRange(new Range(offset, limit));

        LOGGER.log(Level.FINE, "Table view query : "+ RelationalAPI.getInstance().getSelectSQL(selectQuery));

        loadRequestResult(selectQuery, table);

        return table;
    }

    /**
     * Uses CONTAINS_IGNORE_CASE as the default condition and keeps duplicate keys.
     */
    public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString, SelectQuery selectQuery, Column conditionColumn,  Locale locale, int offset, int limit) throws Exception {

        return getKeyBasedSearchResult(searchColumn, condnString, selectQuery, conditionColumn, locale, offset, limit, SearchCondition.CONTAINS_IGNORE_CASE);
    }

    public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString, SelectQuery selectQuery, Column conditionColumn,  Locale locale, int offset, int limit, SearchCondition searchCondition) throws Exception {
        return getKeyBasedSearchResult(searchColumn, condnString, selectQuery, conditionColumn, locale, offset, limit, searchCondition, false);
    }

    /**
     *
     * @param searchColumn - Actual column name which need to used for search condition
     * @param condnString - Search condition
     * @param selectQuery - SelectQuery Object which has all the condition apart from search condition that should be applied
     * @param conditionColumn - The column on which the search condition to be applied ,
     *                          The conditionColumn may be same as searchColumn or may be different.
     *
     *                          The main usage of searchColumn and conditionColumn is when we have to apply search in column A, but the column should be <code>ReferncedColumn</code> so the searchColumn will be A and conditionColumn will be <code>ReferncedColumn</code>
     * @param locale - locale for the search, using the locale condition will be applied
     * @param offset - Pagination offset, records after the offset will be fetched
     * @param limit - limit to be applied after search
     * @param searchCondition - SearchCondition object
     * @param uniqueResults - boolean whether get the unique values before sorting applied
     * @return - Returns the list of key values (that is the ID of the object that is our index column for respective table)
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString, SelectQuery selectQuery, Column conditionColumn,  Locale locale, int offset, int limit, SearchCondition searchCondition, boolean uniqueResults) throws Exception {

        // A zero limit returns the shared empty result before the query is checked for null.
        if(limit ==0) {
            return KeyBasedSearchResult.getEmptyResultSet();
        }

        if (selectQuery == null) {
            throw (BaseStatusCode.getBaseStatusCode(7427));
        }

        if(limit > MAX_LIMIT) {
            limit = MAX_LIMIT;      // Only upto 8000 rows can be fetched using this method from db.
        }

        // With no sort given, rows are sorted ascending on searchColumn, so the key scan and the
        // final fetch follow a stable order.
        if(selectQuery.getSortColumns().isEmpty()) {
            selectQuery.addSortColumn(new SortColumn(searchColumn, Boolean.TRUE));
        }

        // Below logic is implemented because selectQuery was used further.
        SelectQuery modifiedQuery = (SelectQuery) selectQuery.clone();
        // The key scan runs on a clone because it strips the select columns and adds a not-null
        // criterion, while the original query still has to return the full rows.
        KeyBasedSearchResult initialSearchResult = getKeyBasedSearchList(modifiedQuery, searchColumn, condnString, conditionColumn,locale, offset , limit,  searchCondition, uniqueResults);
        // An empty key list would give an IN criterion with no values, so this returns early.
        if(initialSearchResult.isEmpty())
            return KeyBasedSearchResult.getEmptyResultSet();

        // 8 : IN comparator
        Criteria derivedCriteria = new Criteria(searchColumn, initialSearchResult.getSearchedList().toArray(), 8);

        // The offset was already used while collecting keys, so the final fetch starts at 0 and
        // only limits the row count.
        selectQuery.setRange(new Range(0, limit));
        // This adds the IN criterion to the caller's query in place, so reusing the query later
        // keeps the restriction.
        setCombinedCriteria(selectQuery, derivedCriteria);

        LOGGER.log(Level.FINE, "Table view query : "+RelationalAPI.getInstance().getSelectSQL(selectQuery));

        LinkedList<HashMap<Column, Object>> table = new LinkedList<HashMap<Column, Object>>();

        loadRequestResult(selectQuery, table);

        // The result holds the matched keys, the total match count and the fetched rows.
        initialSearchResult.setResultList(table);

        return initialSearchResult;
    }

    @Deprecated
    private static KeyBasedSearchResult getKeyBasedSearchList(SelectQuery modifiedQuery,  Column searchColumn, String condnString, Column conditionColumn,  Locale locale, int offset, int limit, SearchCondition searchCondition, boolean uniqueResults) {

        // Select query will have sort columns and criteria, so retain them and clear the columns.
        ArrayList<Column> selectColumns = (ArrayList<Column>) modifiedQuery.getSelectColumns();
        // This loops over the query's own list while removing from it; it relies on
        // getSelectColumns returning a separate list.
        for(Column column : selectColumns) {
            modifiedQuery.removeSelectColumn(column);
        }

        // Column 1 is the key and column 2 the flag that decides whether the key is looked up in
        // the resource bundle.
        modifiedQuery.addSelectColumn(searchColumn);
        modifiedQuery.addSelectColumn(conditionColumn);

        // 1 : not equal to null, i.e. not null
        Criteria notnullCriteria = new Criteria(searchColumn, null, 1);
        setCombinedCriteria(modifiedQuery, notnullCriteria);

        // This is resultstring list needs to be affected from offset and limit
        List<String> resultString = new ArrayList<String>();
        Set<String> resultSet = new HashSet<>();
        Set<String> countSet = new HashSet<>();

        Connection connection = null;
        DataSet dataset = null;
        long totalCount = 0;
        try {
            // The search text is lower-cased once here, so a null condnString throws inside the
            // try and gives an empty result.
            String derivedString = condnString.toLowerCase();
            RelationalAPI relInstence = DBUtilHandler.getRelationalAPI();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
            connection = relInstence.getConnection();
            dataset = relInstence.executeQuery(modifiedQuery, connection);

            int counter = 1;

            while(dataset.next()) {
                String key = dataset.getValue(1).toString();

                Boolean condition = Boolean.TRUE;
                // When column 2 is not boolean, condition stays TRUE and the key is always
                // translated before matching.
                if(dataset.isBoolean(2)) {
                    condition = (Boolean) dataset.getValue(2);
                }

                String value = condition ? resourceBundle.getString(key) : key;

                if(searchCondition.applyCondition(value, derivedString)){

                    // In unique mode each distinct key is counted once, and the total is the
                    // number of distinct matches.
                    if(uniqueResults) {
                        countSet.add(key);

                        // offset is compared with the number of distinct keys seen so far, and a
                        // key can still be added while resultSet.size() equals limit.
                        if(offset <= countSet.size() && resultSet.size() <= limit ) {
                            resultSet.add(key);
                        }

                        continue;
                    }

                    // counter starts at 1, so offset 3 skips two matches and starts collecting at
                    // the third; offset 0 or 1 skips none.
                    if ( offset > counter) {
                        counter++;
                    } else {
                        // The check uses <=, so up to limit + 1 keys can be collected.
                        if (resultString.size() <= limit) {
                            resultString.add(key);
                        }
                    }

                    // totalCount includes skipped matches, so it is the full match count and not
                    // the page size.
                    totalCount++;
                }
            }

        } catch (Exception exp) {
            // Any failure is only printed, and the keys gathered up to that point are returned as
            // they are.
            exp.printStackTrace();
        } finally {
            closeResultSetOrDataSet(null, dataset);
            closeStmtAndConnection(null, connection);
        }

        if(uniqueResults) {
            resultString = new ArrayList<>();
            // A HashSet keeps no order, so in unique mode the returned keys lose the sort order of
            // the query.
            resultString.addAll(resultSet);
            totalCount = countSet.size();
        }

        return new KeyBasedSearchResult(resultString, totalCount);
    }

    /**
     * Any existing criteria are ANDed with the new one, so earlier filters are kept.
     */
    private static void setCombinedCriteria(SelectQuery selectQuery, Criteria derivedCriteria) {
        Criteria existingCriteria = selectQuery.getCriteria();
        if(existingCriteria == null) {
            selectQuery.setCriteria(derivedCriteria);
            return;
        }
        selectQuery.setCriteria(existingCriteria.and(derivedCriteria));
    }


    /*
    selectQuery --- modified select Query
    originalTable --- Actual queried table
    table --- List of rows
    This returns the total row count of specified queried table(using the actual queried query).
    */
    public static int loadArchiveRequestResult(String originalTable, SelectQuery selectQuery,
                                               LinkedList<HashMap<Column, Object>> table) throws Exception {

        DataSet dataSet = null;
        Connection connection = null;
        int totalRows = 0;

        try {
            RelationalAPI relapi = DBUtilHandler.getRelationalAPI();
            connection = relapi.getConnection();
            // SQL is generated from the query here and run as a string rather than as a
            // SelectQuery.
            String query = relapi.getDBAdapter().getSQLGenerator().getSQLForSelect(selectQuery);
            dataSet = relapi.executeQuery(query, connection);

            while(dataSet.next()) {
                HashMap<Column, Object> singleRow = new HashMap<Column, Object>();
                List<Column> columnList = selectQuery.getSelectColumns();
                int columnIndex = 0;

                // Values are read by column alias, so every select column needs an alias that
                // matches the result set.
                while (columnIndex < columnList.size()) {
                    Column column = (Column)columnList.get(columnIndex);

                    // For updating the tableName in column because of modifed table name is different than actual table
                    column = Column.getColumn(originalTable, column.getColumnName(), column.getColumnAlias());
                    singleRow.put(column, dataSet.getValue(column.getColumnAlias()));

                    ++columnIndex;
                }

                totalRows++;
                table.add(singleRow);
            }
        } finally {
            closeResultSetOrDataSet(null, dataSet);
            closeStmtAndConnection(null, connection);
        }
        // This counts only the rows returned by this query, which is after any range set on it.
        return totalRows;
    }

    public static int loadRequestResult(SelectQuery selectQuery, LinkedList<HashMap<Column, Object>> table) throws Exception {

        CustomViewRequest customViewRequest = new CustomViewRequest(selectQuery);
        CustomViewManager customViewManager = ObjectFactory.getInstance().getDBAdapter().getCustomViewManager();
        ViewData viewData = customViewManager.getData(customViewRequest);
        // The view model is assumed to be a CVTableModel; any other model type throws
        // ClassCastException.
        CVTableModel model = (CVTableModel) viewData.getModel();
        int rowcount = model.getRowCount();

        for (int rowIndex = 0; rowIndex < rowcount; rowIndex++) {
            HashMap<Column, Object> singleRow = new HashMap<Column, Object>();
            Column[] columnList = model.getColumns();
            for (int columnIndex = 0; columnIndex < columnList.length; columnIndex++) {
                singleRow.put(columnList[columnIndex], model.getValueAt(rowIndex, columnIndex));
            }
            table.add(singleRow);
        }
        return rowcount;
    }

    // Common function for closing the statement and connection
    public static void closeStmtAndConnection(Statement stmt, Connection con) {
        // Each close is tried on its own, so a failing statement close still lets the connection
        // close; both arguments may be null.
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception exp) {
            LOGGER.info("Exception while closing the statement");
        }

        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception exp) {
            LOGGER.info("Exception while closing the connection");
        }
    }

    // Common function for closing the ResultSet and DataSet
    public static void closeResultSetOrDataSet(ResultSet rs, DataSet ds) {
        // Both arguments may be null, and a failure closing one does not stop the other from
        // closing.
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception exp) {
            LOGGER.info("Exception while closing Resultset");
        }

        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception exp) {
            LOGGER.info("Exception while closing DataSet");
        }
    }
    
}
